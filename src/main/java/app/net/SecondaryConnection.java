/*
 * Connects to the chat server over a TCP socket. open connects, reports success or failure to the
 * listener, and on success starts a thread whose run reads length-prefixed packets and passes each
 * to the listener until the stream ends. send writes a packet directly from the caller's thread.
 * close runs once, shuts the socket and streams, and tells the listener.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** The tcp/ip connection: socket://server:port, one stream each way. */
public class SecondaryConnection extends Connection implements Runnable {
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean closed = false;

    public void open(String server, int port, ConnectionListener listener) {
        this.listener = listener;
        try {
            socket = (StreamConnection) Connector.open("socket://" + server + ":" + port);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
        } catch (IOException e) {
            listener.onConnectionError(this, e);
            return;
        }
        listener.onConnectionOpened(this);
        new Thread(this).start();
    }

    public void send(FriendSource packet) {
        try {
            // Locking on the stream keeps packets sent from different threads from mixing their
            // bytes.
            synchronized (out) {
                writePacket(out, packet);
                out.flush();
            }
        } catch (IOException e) {
            // A failed write is reported to the listener, not thrown to the caller.
            listener.onConnectionError(this, e);
        }
    }

    /** Reads the packets from the server until the stream ends. */
    public void run() {
        try {
            FriendSource packet;
            while ((packet = readPacket(in)) != null) {
                listener.onPacketReceived(packet, this);
            }
            // A clean end of the stream closes the connection, which reports it as closed.
            close();
        } catch (IOException e) {
            // An error caused by close shutting the socket is not reported.
            if (!closed) listener.onConnectionError(this, e);
        }
    }

    public void close() {
        if (closed) return;
        closed = true;
        try {
            socket.close();
            in.close();
            out.close();
        } catch (IOException e) {
        }
        listener.onConnectionClosed(this);
    }
}
