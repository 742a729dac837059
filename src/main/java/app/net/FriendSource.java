package app.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One packet of the server protocol: ints of 4 bytes, shorts of 2 bytes and strings as UTF.
 * A new packet is written, a received one is read.
 */
public class FriendSource {
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    /** A packet to write. */
    public FriendSource() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    /** A received packet to read. */
    public FriendSource(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The bytes written so far. */
    public byte[] getBytes() {
        return bytes.toByteArray();
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void writeString(String value) {
        try {
            out.writeUTF(value);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Friends list: the number of entries. */
    public int getCount() {
        return readInt();
    }

    /** Friends list: the name of the next entry. */
    public String getName() {
        return readString();
    }

    /** Friends list: the status of the entry whose name was read last. */
    public int getStatus() {
        return readInt();
    }
}
