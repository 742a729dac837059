package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.net.ChatConnection;
import app.net.Connection;
import app.net.ConnectionListener;
import app.net.FriendSource;
import app.net.PrimaryConnection;
import app.net.SecondaryConnection;
import app.net.SessionListener;

/** The main application class */
public abstract class ChatClient extends MIDlet implements ConnectionListener, SessionListener {
    Display display;

    // Icons
    Image lobbyIconNormal, lobbyIconActive, lobbyIconTab;
    Image inboxIconNormal, inboxIconActive, chatsIconNormal, chatsIconActive;
    Image gameIconNormal, gameIconActive;
    Image itemIconNormal, itemIconActive, itemIconDisabled;
    Image composeIconNormal, optionsIconNormal;
    Image userAvatarActive, userAvatarDisabled;

    // Common commands
    Command backCommand = new Command("Back",
        Command.BACK, 3);
    Command cancelCommand = new Command("Cancel",
        Command.CANCEL, 2);
    Command okCommand = new Command("OK",
        Command.OK, 1);
    Command selectCommand = new Command("Select",
        Command.OK, 1);
    Command useCommand = new Command("Use",
        Command.SCREEN, 3);

    // The four main screens
    private LoginScreen lobbyScreen;
    private FriendList inboxScreen;
    private GamesScreen gamesScreen;
    private ChatScreen chatScreen;

    // The server connection and game sessions
    private Connection connection;
    private ConversationState[] gameSlots;
    private boolean registered = false;

    // Used to return to the previous screen from alerts
    private Displayable previousScreen;

    // Supplied by the concrete application
    public abstract String getTitle();
    public abstract String[] getGameNames();
    public abstract ChatConnection createSession(String game);

    /** Constructor */
    public ChatClient() {
        display = Display.getDisplay(this);

        try {
            lobbyIconNormal = Image.createImage("/lobby_n.png");
            lobbyIconActive = Image.createImage("/lobby_a.png");
            inboxIconNormal = Image.createImage("/inbox_n.png");
            inboxIconActive = Image.createImage("/inbox_a.png");
            chatsIconNormal = Image.createImage("/chats_n.png");
            chatsIconActive = Image.createImage("/chats_a.png");
            // Loads the same file as lobbyIconNormal into a separate Image.
            lobbyIconTab = Image.createImage("/lobby_n.png");
            gameIconNormal = Image.createImage("/game_n.png");
            gameIconActive = Image.createImage("/game_a.png");
            itemIconNormal = Image.createImage("/item_n.png");
            itemIconActive = Image.createImage("/item_a.png");
            itemIconDisabled = Image.createImage("/item_d.png");
            composeIconNormal = Image.createImage("/compose_n.png");
            optionsIconNormal = Image.createImage("/options_n.png");
            userAvatarActive = Image.createImage("/usera1.png");
            userAvatarDisabled = Image.createImage("/userd1.png");
        } catch (Exception e) {
            // A failing image stops the loading, and every icon after it stays null.
            e.printStackTrace();
        }

        // There are exactly three slots. findGameSlot and the packet types 50-52 both assume this
        // count.
        gameSlots = new ConversationState[3];
        for (int i=0; i<3; i++) {
            gameSlots[i] = new ConversationState();
            // Each slot's slotId equals its index.
            gameSlots[i].slotId = i;
        }

        lobbyScreen = new LoginScreen(this);
        inboxScreen = new FriendList(this);
        gamesScreen = new GamesScreen(this);
        chatScreen = new ChatScreen(this);
    }

    /** Start the app */
    public void startApp() {
        display.setCurrent(lobbyScreen);
    }

    /** Suspend the app */
    public void pauseApp() {
    }

    /** Destroy the app */
    public void destroyApp(boolean unconditional) {
        if (connection != null) {
            FriendSource packet = new FriendSource();
            // A type-5 packet is sent before closing, but only if a connection exists.
            packet.writeInt(5);
            connection.send(packet);
            connection.close();
	}
    }

    /** Show an alert without losing the screen to return to. */
    void showAlert(Alert a, Displayable d) {
        // A null target means return to whatever is on screen now.
        if (d == null) d = display.getCurrent();
        // MIDP does not accept an Alert as the screen to return to after an alert. So when an
        // alert is already showing, the new one returns to the last remembered non-alert screen.
        // If no screen was ever remembered, the new alert is not shown at all.
        if (d instanceof Alert) {
            if (previousScreen == null) return;
            d = previousScreen;
        } else {
            // Only non-alert screens are remembered, so chained alerts still lead back to a real
            // screen.
            previousScreen = d;
        }
        display.setCurrent(a, d);
    }

    /** Get game slot number 'slotId'. It holds the session (or
        null), the game, the opponent, and whether an invitation
        or a registered request waits */
    ConversationState getGameSlot(int slotId) {
        // There is no bounds check here, so callers must pass 0, 1 or 2.
        return gameSlots[slotId];
    }

    /** Whether 'slotId' names one of the game slots */
    private boolean isGameSlot(int slotId) {
        return slotId >= 0 && slotId < gameSlots.length;
    }

    /** Show the main screen, titled with the user ID. */
    void showMainScreen() {
        gamesScreen.refresh(lobbyScreen.getUserId());
    }

    /** Open the inbox screen. */
    void showInbox() {
        inboxScreen.show();
    }

    /** Show the contact menu of a friend: messages, friendship and games */
    void showContactMenu(String name, Displayable d) {
        inboxScreen.showContactMenu(name, d);
    }

    /** Ask a friend's name, then chat (0), show the chat (1) or add the friend (2) */
    void promptUsername(int action, Displayable d) {
        inboxScreen.promptUsername(action, d);
    }

    /** Open a screen with the last message of this chat/friend */
    void showChat(String name, String uid, Displayable d) {
        chatScreen.open(name, uid, d);
    }

    void closeChat() {
        chatScreen.close();
    }

    void refreshChat() {
        chatScreen.refresh();
    }

    void showChatHistory(String uid, Displayable d) {
        chatScreen.showHistory(uid, d);
    }

    /** Open the options list of the lobby screen */
    void showOptions() {
        lobbyScreen.showOptions();
    }

    /** Set the status of a slot (unused here) */
    void setGameStatus(int slotId, int color) {
        gamesScreen.setStatus(slotId, color);
    }

    /** Open the show-game-slots screen */
    void showGameSlot(int slot) {
        gamesScreen.show(slot);
    }

    /** Update the Friends item of the main screen with the friend counts */
    void updateFriends(int online, int unknown) {
        gamesScreen.update(online, unknown);
    }

    void quit() {
        // Runs destroyApp first so the closing packet goes out before the MIDlet ends.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Open the connection and send the credentials, a refresh
        request and the user list to the server. */
    void connect() {
        Alert a = new Alert("Connect",
            "Connecting to the server...", null, AlertType.INFO);
        // Stays up for up to 30 seconds while connecting.
        a.setTimeout(30000);
        showAlert(a, lobbyScreen);

        // Create the connection based on the user's choice; an earlier one is closed first
        if (connection != null) connection.close();
        int type = lobbyScreen.getTypeIndex();
        if (type == 0) {
            connection = new PrimaryConnection();
        } else if (type == 1) {
            connection = new SecondaryConnection();
        }

        connection.open(lobbyScreen.getServer(),
            lobbyScreen.getPort(), this);
        // Login, refresh request and user list are sent in this order right after opening. Each
        // one is skipped if the connection field is null.
        sendLogin(lobbyScreen.getUserId(), lobbyScreen.getPassword());
        sendRefreshRequest();
        sendUserList(getGameNames());
    }

    /** Send the userid and password */
    private void sendLogin(String user, String password) {
        FriendSource packet = new FriendSource();
        // The login packet starts with three ints ahead of the user id and password.
        packet.writeInt(1);
        packet.writeInt(3);
        packet.writeInt(1);
        packet.writeString(user);
        packet.writeString(password);
        if (connection != null) connection.send(packet);
    }

    /** Subscribe to or unsubscribe from a user */
    void sendSubscription(String user, boolean subscribe) {
        FriendSource packet = new FriendSource();
        if (subscribe) {
            packet.writeInt(11);
        } else {
            packet.writeInt(12);
        }
        packet.writeString(user);
        if (connection != null) connection.send(packet);
    }

    private void sendRefreshRequest() {
        FriendSource packet = new FriendSource();
        packet.writeInt(13);
        if (connection != null) connection.send(packet);
    }

    private void sendUserList(String[] list) {
        // An empty list sends nothing. A null list throws here.
        if (list.length == 0) return;
        FriendSource packet = new FriendSource();
        packet.writeInt(4);
        packet.writeInt(list.length);
        for (int i=0; i<list.length; i++)
            packet.writeString(list[i]);
        if (connection != null) connection.send(packet);
    }

    /** Send where messages are forwarded: type 0-3 (email, sms, msn, icq), address, password */
    void sendForwarding(int type, String address, String password) {
        FriendSource packet = new FriendSource();
        packet.writeInt(14);
        // The cast keeps only the low byte and sign-extends it, so type 200 is written as -56.
        packet.writeInt((byte)type);
        packet.writeString(address);
        packet.writeString(password);
        if (connection != null) connection.send(packet);
    }

    /** Ask an opponent to play a game (or a random user). */
    void requestGame(String opponent, String game, Displayable ret) {
        String text = "Requesting a game of " + game + " with ";
        // The name ".random" asks the server for any opponent.
        if (opponent.equals(".random")) {
            text += "a random user";
        } else {
            text += opponent;
        }
        Alert a = new Alert("New game", text, null,
            AlertType.INFO);
        a.setTimeout(2000);
        showAlert(a, ret);
        FriendSource packet = new FriendSource();
        packet.writeInt(6);
        packet.writeString(opponent);
        packet.writeString(game);
        if (connection != null) connection.send(packet);
    }

    /** Send a game option, switched on or off */
    void sendGameOption(boolean onOff, int option) {
        FriendSource packet = new FriendSource();
        packet.writeInt(7);
        // true is written as 0 and false as 1.
        packet.writeInt(onOff ? 0 : 1);
        packet.writeInt(option);
        if (connection != null) connection.send(packet);
    }

    /** Cancel the game in a slot */
    void sendGameCancel(int slotId) {
        FriendSource packet = new FriendSource();
        packet.writeInt(8);
        packet.writeInt(slotId);
        if (connection != null) connection.send(packet);
    }

    /** Send a chat message */
    void sendMessage(String nick, String cmd, String message) {
        FriendSource packet = new FriendSource();
        packet.writeInt(9);
        packet.writeString(nick);
        packet.writeString(cmd);
        packet.writeString(message);
        if (connection != null) connection.send(packet);
    }

    /** Send a private message to a friend */
    void sendPrivateMessage(String usr, String message) {
        FriendSource packet = new FriendSource();
        packet.writeInt(10);
        packet.writeString(usr);
        packet.writeString(message);
        if (connection != null) connection.send(packet);
    }

    /** The server assigned a game with another player to a slot */
    private void assignGameSlot(String opponent, String game, int slotId) {
        ConversationState state = gameSlots[slotId];
        state.game = game;
        state.opponent = opponent;
        state.invited = true;
        gamesScreen.refreshSlot(slotId);
    }

    /** Sync game states with the server */
    private void applyGameState(int result, String opponent, String game, int slotId) {
        ConversationState state = gameSlots[slotId];
        state.game = game;
        state.opponent = opponent;
	switch (result) {
            // Result 0 clears the request mark and starts a new session that moves first.
            // Result 1 clears the slot. Result 2 marks the request as registered.
            case 0:
                state.requested = false;
                openGameSlot(slotId, true);
		break;
            case 1:
                state.reset();
		break;
            case 2:
                state.requested = true;
		break;
        }
        gamesScreen.refreshSlot(slotId);
    }

    /** Close the session of a slot and clear it */
    private void closeGameSlot(int slotId) {
        // Closes the slot's session if it has one, then clears the slot and refreshes both
        // screens.
        ChatConnection conn = gameSlots[slotId].connection;
        if (conn != null) conn.close();
        gameSlots[slotId].reset();
        gamesScreen.refreshSlot(slotId);
        showMainScreen();
    }

    /** Pass a packet to the session of a slot, if there is one */
    private boolean routeGamePacket(FriendSource packet, int slotId) {
        ChatConnection conn = gameSlots[slotId].connection;
        if (conn == null) return false;
        conn.receive(packet);
        return true;
    }

    /** Open a game slot */
    void openGameSlot(int slotId, boolean requestChallenges) {
        ConversationState state = gameSlots[slotId];

        // The slot is cleared before its new session is created and opened with the slot id, so
        // later session events can be matched back to this slot.
        state.reset();
        state.connection = createSession(state.game);

        state.connection.open(display, connection, this,
            state.game, state.opponent, slotId,
            requestChallenges);
        state.connection.init();
        state.connection.run();
    }

    void stopGame(int slotId) {
        ChatConnection conn = gameSlots[slotId].connection;
        if (conn != null) {
            conn.close();
            // Raises event 0 itself, so a locally stopped game follows the same path as a
            // session-ended one: the slot is reset, the server gets a cancel and the screens
            // refresh.
            onSessionEvent(conn, 0);
        }
    }

    /** Many slot functions need a slot id */
    int findGameSlot(ChatConnection conn) {
        // Sessions are matched by reference. The result is -1 when the session is in none of the
        // three slots.
        if (gameSlots[0].connection == conn) return 0;
        if (gameSlots[1].connection == conn) return 1;
        if (gameSlots[2].connection == conn) return 2;
        return -1;
    }

    /** React to events generated by slots. */
    public void onSessionEvent(ChatConnection conn, int event) {
        int slotId = findGameSlot(conn);
        // Events from sessions that are not in any slot are ignored, and so are event numbers not
        // listed below.
        if (slotId < 0) return;
        switch (event) {
            case 0:
                gameSlots[slotId].reset();
                // The cancel carries the slot index, which is still valid after the reset.
                sendGameCancel(slotId);
                gamesScreen.refreshSlot(slotId);
                showMainScreen();
                break;
            case 2:
                gamesScreen.refreshSlot(slotId);
                break;
            case 3:
                gamesScreen.onSlotEvent(slotId, conn, true);
                break;
            case 4:
                gamesScreen.onSlotEvent(slotId, conn, false);
                break;
        }
    }

    /** Connection events */
    public void onConnectionOpened(Connection conn) {
    }
    public void onConnectionClosed(Connection conn) {
        // Only the current connection clears the field. A late event from an older connection
        // leaves a newer one in place.
        if (conn == connection) connection = null;
    }
    public void onConnectionError(Connection conn, Exception e) {
        if (conn == connection) {
            // Once this is cleared, the send methods that check for null skip their packets until
            // connect() runs again.
            connection = null;
            Alert a = new Alert("Connection error", null, null,
                AlertType.ERROR);
            a.setString(e.toString());
            a.setTimeout(10000);
            showAlert(a, lobbyScreen);
        }
    }

    /** Handle a packet from the server connection. Packets 50-52
        belong to the sessions of game slots 0-2. */
    public void onPacketReceived(FriendSource packet, Connection conn) {
        Alert a;
        int type = packet.readInt();
        System.out.println("  got packet " + type);
        switch (type) {
            case 38:
                // Session message
                String nick = packet.readString();
                String cmd = packet.readString();
                String message = packet.readString();
                chatScreen.addMessage(nick, cmd, message);
                break;
            case 31:
                int loginResult = packet.readInt();
                if (loginResult == 0) {
                    registered = false;
                } else if (loginResult == 1) {
                    registered = true;
                } else if (loginResult == 2) {
                    a = new Alert("Connection",
                        "Wrong username or password",
                        null, AlertType.INFO);
                    a.setTimeout(2000);
                    showAlert(a, lobbyScreen);
                } else if (loginResult == 3) {
                    a = new Alert("Connection",
                        "Wrong app version. Download an upgrade from downloads.example",
                        null, AlertType.INFO);
                    a.setTimeout(2000);
                    showAlert(a, lobbyScreen);
                }
                break;
            case 34:
                conn.close();
                break;
            case 35:
                int slotId = packet.readInt();
                String opponent = packet.readString();
                String game = packet.readString();
                // All fields are read before the range check, so a slot id from the server outside
                // 0-2 is ignored rather than used as an array index.
                if (isGameSlot(slotId)) {
                    assignGameSlot(opponent, game, slotId);
                }
                break;
            case 36:
                int result = packet.readInt();
                slotId = packet.readInt();
                opponent = packet.readString();
                game = packet.readString();
                // Any result other than 0, 1 or 2 only shows a failure alert over the current
                // screen, and no slot is touched.
                if (result != 0
                && result != 1
                && result != 2) {
                    a = new Alert("New game",
                        "Game request failed!", null,
                        AlertType.INFO);
                    a.setTimeout(2000);
                    showAlert(a, null);
                } else if (isGameSlot(slotId)) {
                    applyGameState(result, opponent, game, slotId);
                }
                break;
            case 37:
                slotId = packet.readInt();
                if (isGameSlot(slotId)) {
                    closeGameSlot(slotId);
                }
                break;
            case 39:
                int status = packet.readInt();
                packet.readString();
                // Status 0 or 1 counts as connected. The string is read and discarded to move past
                // it in the packet.
                chatScreen.setConnected(status == 0 || status == 1);
                break;
            case 40:
                nick = packet.readString();
                message = packet.readString();
                chatScreen.addStatus(nick, message);
                break;
            case 41:
                inboxScreen.loadFriends(packet);
                break;
            case 42:
                String name = packet.readString();
                // The status is narrowed to a byte, so 300 arrives as 44.
                byte st = (byte)packet.readInt();
                inboxScreen.updateStatus(name, st);
                break;
            case 43:
                // The list count gives pairs of strings, so a count of 3 yields an array of 6
                // entries, alternating first and second string of each pair.
                int credits = packet.readShort();
                int unlimitedDays = packet.readShort();
                int daysLeft = packet.readShort();
                int count = packet.readInt();
                Vector entries = new Vector();
                for (int i=0; i<count; i++) {
                    entries.addElement(packet.readString());
                    entries.addElement(packet.readString());
                }
                String[] items = new String[entries.size()];
                entries.copyInto(items);
                lobbyScreen.setAccountInfo(credits, unlimitedDays,
                    daysLeft, items);
                // Uses registered as last set by a type-31 packet, or false if none has arrived.
                lobbyScreen.showResult(registered);
                break;
            case 50:
            case 51:
            case 52:
                // Packet types 50, 51 and 52 go to the sessions of slots 0, 1 and 2, so type 51
                // becomes slot 1. The type int has already been read when the session receives the
                // packet. If the slot has no session, the packet is dropped.
                routeGamePacket(packet, type - 50);
                break;
        }
    }
}
