/*
 * Drives App's main screen as ann against the harness server: logIn logs in once and keeps the
 * main list in a static field that all four tests share. The test plays the server by hand,
 * sending numbered packets with server.send and checking what the client sends with
 * server.next(type), while screen, shown and slot poll until the display catches up. Tests run in
 * name order, so friendsListAndNewFriend runs first and slotsFollowTheServer last, each starting
 * where the one before left the client.
 */
package app.chat;

import static app.chat.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.net.FriendSource;

/** The main screen, friends, messages and slots, logged in once as ann. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenTest {
    static ChatClient app;
    static Server server;
    static GamesScreen games;

    @BeforeClass
    public static void logIn() throws Exception {
        app = start();
        server = login(app, "ann");
        // login returns once the status form shows, and its OK leads to the main list.
        press(app.display.getCurrent(), "OK");
        games = (GamesScreen) waitFor(app, GamesScreen.class);
    }

    /**
     * Matches by title rather than class, because the main, options and friends screens are all
     * Lists; until polls every 50 ms, up to 200 times.
     */
    static Displayable screen(String title) throws InterruptedException {
        until(title, () -> title.equals(app.display.getCurrent().getTitle()));
        return app.display.getCurrent();
    }

    /**
     * Compares by identity, so it can tell that Chats reopened the very same ChatScreen.
     */
    static void shown(Displayable d) throws InterruptedException {
        until(d.toString(), () -> app.display.getCurrent() == d);
    }

    /**
     * Rows 0 and 1 are Friends and Chats, so slot n sits on row 2 + n: slot 2 is row 4.
     */
    static void slot(int slot, String text) throws InterruptedException {
        until(text, () -> text.equals(games.getString(2 + slot)));
    }

    /** The text the chat screen paints; a line wider than the screen is marked. */
    static String painted(ChatScreen chat) {
        StringBuilder text = new StringBuilder();
        // paint is called directly with a recording Graphics whose other calls do nothing, so the
        // text can be read back at once without a repaint.
        chat.paint(new Graphics() {
            Font font;
            public void setFont(Font f) { font = f; }
            public Font getFont() { return font; }
            public void setColor(int c) { }
            public void fillRect(int x, int y, int w, int h) { }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 0; }
            public int getClipHeight() { return 0; }
            public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); }
            public void drawChars(char[] c, int o, int n, int x, int y, int a) {
                // Measured with the font that paint last set; the long-line check below looks for
                // this mark.
                if (x + font.charsWidth(c, o, n) > chat.getWidth()) text.append("(too wide) ");
                text.append(c, o, n).append('\n');
            }
        });
        return text.toString();
    }

    @Test
    public void mainScreenAndOptions() throws Exception {
        assertEquals("ann", games.getTitle());
        String[] items = new String[games.size()];
        for (int i = 0; i < items.length; i++) items[i] = games.getString(i);
        // Options is row 7 and Play four is row 6.
        assertEquals(Arrays.asList("Friends", "Chats", "[free]", "[free]", "[free]",
            "Play bships", "Play four", "Options"), Arrays.asList(items));

        select(games, 7);
        select((List) screen("options"), 0);
        Form status = (Form) waitFor(app, Form.class);
        assertTrue(((StringItem) status.get(0)).getText().startsWith("Connected!\nYou have 0 credits"));
        press(status, "OK");
        waitFor(app, GamesScreen.class);

        select(games, 7);
        select((List) screen("options"), 1);
        Form email = (Form) screen("Email");
        ((TextField) email.get(1)).setString("ann@mail");
        press(email, "Save");
        // Save sends packet 14 carrying 0, the typed address and an empty string, in that order.
        FriendSource forward = server.next(14);
        assertEquals(0, forward.readInt());
        assertEquals("ann@mail", forward.readString());
        assertEquals("", forward.readString());
        waitFor(app, GamesScreen.class);
    }

    @Test
    public void friendsListAndNewFriend() throws Exception {
        select(games, 0);
        List friends = (List) screen("My friends");
        // Packet 41 is a count, then name and number pairs; bob and carl become rows 1 and 2,
        // below row 0, which adds a friend.
        server.send(41, 2, "bob", 1, "carl", 0);
        until("friends", () -> friends.size() == 3);
        assertEquals("bob", friends.getString(1));
        assertEquals("carl", friends.getString(2));
        assertSame(app.itemIconActive, friends.getImage(1));
        assertSame(app.inboxIconActive, games.getImage(0));
        // With bob at 0 nobody is at 1, so both icons drop back.
        server.send(42, "bob", 0);
        until("nobody online", () -> games.getImage(0) == app.inboxIconNormal);
        assertSame(app.itemIconDisabled, friends.getImage(1));

        select(friends, 0);
        TextBox name = (TextBox) screen("Username");
        // OK on the empty box must leave it up and send nothing: a packet 11 sent here would be
        // read first by server.next(11) below and give an empty name instead of dan.
        press(name, "OK");
        Thread.sleep(300);
        assertSame(name, app.display.getCurrent());
        name.setString("dan");
        press(name, "OK");
        assertEquals("dan", server.next(11).readString());
        shown(friends);
        press(friends, "Back");
    }

    @Test
    public void messagesGoOutAndComeIn() throws Exception {
        waitFor(app, GamesScreen.class);
        select(games, 1);
        TextBox name = (TextBox) screen("Username");
        name.setString("bob");
        press(name, "OK");
        TextBox input = (TextBox) screen("to bob");
        input.setString("hi bob");
        press(input, "Send");
        // Send puts the recipient and the text into packet 10, then shows the ChatScreen.
        FriendSource out = server.next(10);
        assertEquals("bob", out.readString());
        assertEquals("hi bob", out.readString());
        ChatScreen chat = (ChatScreen) waitFor(app, ChatScreen.class);

        // Packet 38 is the sender, the word msg and the text.
        server.send(38, "bob", "msg", "hello ann");
        until("bob's line", () -> painted(chat).contains("hello ann"));
        assertTrue(painted(chat).contains("chat with bob\n"));
        assertTrue(painted(chat).contains("hi bob"));
        // a line wrapped at a space keeps within the screen
        server.send(38, "bob", "msg", "x yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
        until("the long line", () -> painted(chat).contains("yyyyyyyy"));
        // The message argument is the painted text, so a failure shows every line drawn.
        assertFalse(painted(chat), painted(chat).contains("(too wide)"));

        // carl's message waits until Chats opens it
        server.send(38, "carl", "msg", "from carl");
        // A message from someone other than the open chat's partner raises an Alert, then the chat
        // with bob comes back.
        waitFor(app, Alert.class);
        waitFor(app, ChatScreen.class);
        assertFalse(painted(chat).contains("from carl"));
        press(chat, "Back");
        shown(games);
        // This time Chats asks for no name and paints carl's line right before the header for
        // carl.
        select(games, 1);
        shown(chat);
        assertTrue(painted(chat).contains("from carl\nchat with carl"));
        press(chat, "Back");
    }

    @Test
    public void slotsFollowTheServer() throws Exception {
        waitFor(app, GamesScreen.class);
        select(games, 6);
        FriendSource request = server.next(6);
        assertEquals(".random", request.readString());
        assertEquals("four", request.readString());

        // As this test shows, packet 36 is a code, a slot, a name and a game: code 2 gives
        // waiting, 1 frees the slot, 0 starts the game, and 3 raises a failure alert.
        server.send(36, 2, 0, "carl", "four");
        slot(0, "waiting for carl");
        games.setSelectedIndex(2, true);
        // Cancel acts on the selected row; row 2 is slot 0, so packet 8 carries 0.
        press(games, "Cancel");
        assertEquals(0, server.next(8).readInt());
        server.send(36, 1, 0, "carl", "four");
        slot(0, "[free]");

        // Packet 35 puts an invitation into slot 1, and packet 37 frees that slot.
        server.send(35, 1, "bob", "bships");
        slot(1, "bob invites to bships");
        server.send(37, 1);
        slot(1, "[free]");

        server.send(36, 0, 2, "dan", "bships");
        slot(2, "bships: dan");
        assertSame(app.gameIconActive, games.getImage(4));
        until("board", () -> app.display.getCurrent() instanceof Canvas);
        games.setSelectedIndex(4, true);
        // This Cancel frees slot 2 with no answer from the server; press reaches the main list's
        // listener even though the board is current.
        press(games, "Cancel");
        assertEquals(2, server.next(8).readInt());
        slot(2, "[free]");

        server.send(36, 3, 1, "eve", "four");
        until("failure alert", () -> app.display.getCurrent() instanceof Alert
            && "Game request failed!".equals(((Alert) app.display.getCurrent()).getString()));
        assertEquals("[free]", games.getString(3));
    }
}
