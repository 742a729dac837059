package app.net;

/** Receives the events of a server connection. */
public interface ConnectionListener {
    void onConnectionOpened(Connection conn);
    void onConnectionClosed(Connection conn);
    void onConnectionError(Connection conn, Exception e);
    void onPacketReceived(FriendSource packet, Connection conn);
}
