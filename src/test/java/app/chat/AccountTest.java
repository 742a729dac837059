/*
 * Account setup and login tests that share one ChatClient started once, and run in name order. The
 * first test gives a name with a space, checks the alert, fixes the name in the form and checks
 * that the login list and a fresh LoginScreen show the stored account with its default server and
 * port. The second logs in against a test Server, checks the fields of the login packet, answers
 * with packets 31 and 43 and checks the status form built from them.
 */
package app.chat;

import static app.chat.AppHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.net.FriendSource;

/** Account setup and log in, on one App. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    static ChatClient app;

    @BeforeClass
    public static void startApp() throws Exception {
        app = start();
    }

    @Test
    public void badNameAlertsAndGoodAccountIsStored() throws Exception {
        setup(app, "a b", "pw", 1);
        Alert alert = (Alert) waitFor(app, Alert.class);
        assertTrue(alert.getString().startsWith("Username and password must"));

        Form form = (Form) waitFor(app, Form.class);
        ((TextField) form.get(0)).setString("ann");
        press(form, "Save");
        List lobby = (List) waitFor(app, LoginScreen.class);
        assertEquals(" Login as ann", lobby.getString(0));
        // the next start reads the record store
        until("stored account", () -> "ann".equals(new LoginScreen(app).getUserId()));
        LoginScreen next = new LoginScreen(app);
        assertEquals(" Login as ann", next.getString(0));
        assertEquals("localhost", next.getServer());
        assertEquals(8182, next.getPort());
    }

    @Test
    public void loginEndsOnTheStatusForm() throws Exception {
        Server server = new Server();
        setup(app, "bob", "pw", 1);
        select((List) waitFor(app, LoginScreen.class), 0);
        // The login packet carries 3, 1, the user name and the password, in that order.
        FriendSource login = server.next(1);
        assertEquals(3, login.readInt());
        assertEquals(1, login.readInt());
        assertEquals("bob", login.readString());
        assertEquals("pw", login.readString());
        server.next(13);
        assertEquals(2, server.next(4).readInt());

        server.send(31, 1);
        // The 5 and 3 in this packet appear in the status text as credits and days.
        server.send(43, (short) 5, (short) 0, (short) 3, 4, "", "", "", "", "", "", "", "");
        Form status = (Form) waitFor(app, Form.class);
        assertEquals("bob", status.getTitle());
        assertEquals("Registered!\nYou have 5 credits. Without further payments your account"
            + " will be closed in 3 days", ((StringItem) status.get(0)).getText());
        server.close();
    }
}
