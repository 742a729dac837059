package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A connection to the chat server. open() connects before it returns and reports a failure
 * through the listener; packets arrive on the connection's own thread. On the wire every packet
 * is a 4-byte length and its bytes.
 */
public abstract class Connection {
    protected ConnectionListener listener;

    public abstract void open(String server, int port, ConnectionListener listener);

    public abstract void send(FriendSource packet);

    public abstract void close();

    /** Writes one packet with its length. */
    protected static void writePacket(DataOutputStream out, FriendSource packet) throws IOException {
        byte[] data = packet.getBytes();
        out.writeInt(data.length);
        out.write(data);
    }

    /** Reads one packet, or gives null at the end of the stream. */
    protected static FriendSource readPacket(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;
        int len = (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        byte[] data = new byte[len];
        in.readFully(data);
        return new FriendSource(data);
    }
}
