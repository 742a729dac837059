package app.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.ChoiceGroup;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.net.FriendSource;

/** Starts App in MicroEmulator as the tests need it, and plays the server on 127.0.0.1:8182. */
public class AppHarness {
    /** Starts App headless with an in-memory record store; gives the running MIDlet. */
    public static ChatClient start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "App"});
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof ChatClient); i++) {
            Thread.sleep(50);
        }
        ChatClient app = (ChatClient) MIDletBridge.getCurrentMIDlet();
        waitFor(app, LoginScreen.class);
        return app;
    }

    /** Fires the screen's command with this label, as the device does when the user picks it. */
    public static void press(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                press(d, c);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Fires a command at a screen. */
    public static void press(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** Selects an item of an implicit list. */
    public static void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        press(list, List.SELECT_COMMAND);
    }

    /** Waits until the current screen is of the given class, and gives it. */
    public static Displayable waitFor(ChatClient app, Class type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = app.display.getCurrent();
            if (type.isInstance(d)) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " on screen but " + app.display.getCurrent());
    }

    /** Waits until the condition holds. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + what);
    }

    /** Fills the account form (type 0 http, 1 tcp/ip) and saves it. */
    public static void setup(ChatClient app, String user, String password, int type) throws Exception {
        app.startApp();
        List lobby = (List) waitFor(app, LoginScreen.class);
        select(lobby, 1);
        Form form = (Form) waitFor(app, Form.class);
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(type, true);
        ((TextField) form.get(3)).setString("localhost");
        press(form, "Save");
    }

    /** Sets up a tcp/ip account, logs in against a new server and answers up to the status form. */
    public static Server login(ChatClient app, String user) throws Exception {
        Server server = new Server();
        setup(app, user, "pw", 1);
        select((List) waitFor(app, LoginScreen.class), 0);
        server.next(1);
        server.send(31, 0);
        server.send(43, (short) 0, (short) 0, (short) 0, 4, "", "", "", "", "", "", "", "");
        waitFor(app, Form.class);
        return server;
    }

    /** The bytes of a packet. Each value is an Integer (int), a Short (short) or a String. */
    public static byte[] bytes(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) out.writeUTF((String) values[i]);
            else if (values[i] instanceof Short) out.writeShort(((Short) values[i]).intValue());
            else out.writeInt(((Integer) values[i]).intValue());
        }
        return bytes.toByteArray();
    }

    /** The server end: accepts one client on 127.0.0.1:8182 and keeps what it sends. */
    public static class Server extends Thread {
        private ServerSocket listener;
        private Socket socket;
        private final BlockingQueue packets = new LinkedBlockingQueue();

        public Server() throws IOException {
            listener = new ServerSocket(8182, 1, InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                socket = listener.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (;;) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    packets.add(new FriendSource(data));
                }
            } catch (IOException e) {
                // the client or the test closed the socket
            }
        }

        /** The next packet of this type from the client, its type already read. */
        public FriendSource next(int type) throws InterruptedException {
            for (;;) {
                FriendSource p = (FriendSource) packets.poll(10, TimeUnit.SECONDS);
                if (p == null) throw new AssertionError("no packet " + type);
                if (p.readInt() == type) return p;
            }
        }

        public void send(Object... values) throws IOException {
            byte[] data = bytes(values);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        public void close() throws IOException {
            listener.close();
            if (socket != null) socket.close();
        }
    }
}
