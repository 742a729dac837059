package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import app.chat.AppHarness;
import app.chat.ChatClient;
import app.net.ChatConnection;
import app.net.Connection;
import app.net.ConnectionListener;
import app.net.FriendSource;

/** One side of two sessions joined back to back: what one sends, the other receives. */
public class Pipe extends Connection {
    private static ChatClient app;
    private ChatConnection peer;
    private Vector<byte[]> held = new Vector<>();
    int sent;

    /** Opens and starts a (it moves first) and b on the Display of a running App. */
    public static Pipe[] open(ChatConnection a, ChatConnection b, String game) throws Exception {
        if (app == null) app = AppHarness.start();
        Display display = Display.getDisplay(app);
        Pipe[] pipes = {new Pipe(), new Pipe()};
        a.open(display, pipes[0], app, game, "b", 0, true);
        b.open(display, pipes[1], app, game, "a", 0, false);
        a.init();
        b.init();
        a.run();
        b.run();
        return pipes;
    }

    /** Hands what was sent so far, and all that follows, to the peer. */
    public void connect(ChatConnection peer) {
        this.peer = peer;
        flush();
    }

    public void open(String server, int port, ConnectionListener listener) {
    }

    public void send(FriendSource packet) {
        sent++;
        held.add(packet.getBytes());
        if (peer != null) flush();
    }

    private void flush() {
        while (!held.isEmpty()) {
            FriendSource p = new FriendSource(held.remove(0));
            p.readInt();
            peer.receive(p);
        }
    }

    public void close() {
    }
}
