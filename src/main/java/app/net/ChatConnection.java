package app.net;

import javax.microedition.lcdui.Display;

/**
 * One game session in a slot. The game puts its data on the server connection as packet type
 * 50 + slot, and gets the packets of that type from the server.
 */
public abstract class ChatConnection {
    protected Display display;
    private Connection connection;
    private SessionListener listener;
    private String name;
    private String opponentName;
    private int slotId;
    private boolean ownTurn;

    public void open(Display display, Connection connection, SessionListener listener,
            String name, String opponentName, int slotId, boolean requestChallenges) {
        this.display = display;
        this.connection = connection;
        this.listener = listener;
        this.name = name;
        this.opponentName = opponentName;
        this.slotId = slotId;
        // The side that the server opened with result 0 moves first.
        ownTurn = requestChallenges;
    }

    public void init() {
        initGame();
    }

    public void run() {
        showBoard();
    }

    public void close() {
        destroyGame();
    }

    /** A game packet from the server; its type has been read. */
    public void receive(FriendSource packet) {
        receiveMessage(packet);
    }

    /** A packet that already holds this slot's game data type. */
    public FriendSource createMessage() {
        FriendSource packet = new FriendSource();
        packet.writeInt(50 + slotId);
        return packet;
    }

    public void send(FriendSource packet) {
        connection.send(packet);
    }

    /** The game, such as "bships". */
    public String getName() {
        return name;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public boolean isOwnTurn() {
        return ownTurn;
    }

    public void setTurn(boolean ownTurn) {
        this.ownTurn = ownTurn;
        listener.onSessionEvent(this, 2);
    }

    /** true: back to the main screen (event 3); false: the opponent's menu (event 4). */
    public void setMainScreen(boolean main) {
        listener.onSessionEvent(this, main ? 3 : 4);
    }

    /** n other games wait for the player's move; a game shows it as "Main(!)". */
    public void setScreen(int n) {
    }

    public abstract void initGame();

    public abstract void showBoard();

    public abstract void destroyGame();

    public abstract void receiveMessage(FriendSource packet);
}
