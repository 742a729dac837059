package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.net.FriendSource;

/** The server connections as App opens them at log in, and the game packets of the slots. */
public class NetTest {
    private static ChatClient app;

    @BeforeClass
    public static void startApp() throws Exception {
        app = AppHarness.start();
    }

    /**
     * The status form's first item holds the text that follows a login.
     */
    private static String statusText() throws Exception {
        Form status = (Form) AppHarness.waitFor(app, Form.class);
        return ((StringItem) status.get(0)).getText();
    }

    @Test
    public void logsInOverTcp() throws Exception {
        AppHarness.Server server = AppHarness.login(app, "tina");
        try {
            assertTrue(statusText().startsWith("Connected!"));
        } finally {
            // Frees port 8182 for the next test's login.
            server.close();
        }
    }

    @Test
    public void logsInOverHttp() throws Exception {
        // The handler runs on the HttpServer's threads, so the list is guarded by locking on
        // itself.
        final List<byte[]> bodies = new ArrayList<byte[]>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        http.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0;) body.write(b);
            byte[] answer = new byte[0];
            DataInputStream packets = new DataInputStream(new java.io.ByteArrayInputStream(body.toByteArray()));
            // The request body is a run of frames, each a 4-byte length and then that many bytes.
            while (packets.available() > 0) {
                byte[] data = new byte[packets.readInt()];
                packets.readFully(data);
                // A login packet is answered with 31 carrying 1 and then 43; where tcp's 31 with 0
                // gives Connected!, this gives Registered!.
                if (new FriendSource(data).readInt() == 1) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    frame(out, AppHarness.bytes(31, 1));
                    frame(out, AppHarness.bytes(43, (short) 0, (short) 0, (short) 0, 0));
                    answer = out.toByteArray();
                }
                synchronized (bodies) {
                    bodies.add(data);
                }
            }
            // -1 tells HttpServer that no body follows; writing the empty answer and closing still
            // ends the exchange.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        http.start();
        try {
            AppHarness.setup(app, "hugo", "pw", 0);
            AppHarness.select((javax.microedition.lcdui.List) AppHarness.waitFor(app, LoginScreen.class), 0);
            assertTrue(statusText().startsWith("Registered!"));
            synchronized (bodies) {
                // The first packet App posted is the login, type 1; statusText above has already
                // waited for it to be answered.
                assertEquals(1, new FriendSource(bodies.get(0)).readInt());
            }
        } finally {
            http.stop(0);
        }
    }

    /**
     * Same framing as AppHarness.Server.send: a length, then the bytes.
     */
    private static void frame(ByteArrayOutputStream out, byte[] data) throws java.io.IOException {
        new java.io.DataOutputStream(out).writeInt(data.length);
        out.write(data);
    }

    @Test
    public void unreachableServerShowsErrorAndSkipsSends() throws Exception {
        // No Server is started here, so the tcp connect to 8182 fails.
        AppHarness.setup(app, "nobody", "pw", 1);
        // connect() goes on to send login, refresh and games: they must be skipped, not thrown.
        AppHarness.select((javax.microedition.lcdui.List) AppHarness.waitFor(app, LoginScreen.class), 0);
        Alert alert = (Alert) AppHarness.waitFor(app, Alert.class);
        // Another Alert may be current first, so the loop keeps looking for up to about 5 seconds
        // more.
        for (int i = 0; i < 100 && !"Connection error".equals(alert.getTitle()); i++) {
            Thread.sleep(50);
            alert = (Alert) AppHarness.waitFor(app, Alert.class);
        }
        assertEquals("Connection error", alert.getTitle());
        // Any exception from these calls fails the test.
        app.sendGameCancel(0);
        app.sendSubscription("bob", true);
    }

    @Test
    public void disconnectPacketClosesTheConnection() throws Exception {
        AppHarness.Server server = AppHarness.login(app, "dora");
        // Packet 34 has no fields; the client then closes its socket, so the Server's readInt hits
        // end of stream and run ends, which join waits up to 5 s to see.
        server.send(34);
        server.join(5000);
        assertFalse("the client closed its socket", server.isAlive());
        server.close();
    }

    @Test
    public void gamePacketsTravelAsFiftyPlusSlot() throws Exception {
        AppHarness.Server server = AppHarness.login(app, "gina");
        try {
            server.send(36, 0, 1, "bob", "bships");
            // The new session in slot 1 sends its board as game data of slot 1.
            assertEquals(101, server.next(51).readInt());
            // Answers on the same type, 51, and polls the slot 1 session's private state field by
            // reflection until it reaches 3.
            server.send(51, 101, 1, 0, 0, 0, 0, 0, 0, 0);
            Object session = app.getGameSlot(1).connection;
            java.lang.reflect.Field state = session.getClass().getDeclaredField("state");
            state.setAccessible(true);
            for (int i = 0; i < 100 && state.getInt(session) != 3; i++) Thread.sleep(50);
            assertEquals("the board reached the session of slot 1", 3, state.getInt(session));
        } finally {
            server.close();
        }
    }
}
