/*
 * Connects to the chat server over HTTP by polling. open builds a URL whose path is a random
 * non-negative number, runs one exchange at once, and only if it succeeds tells the listener and
 * starts the polling thread. send queues packets in outbox and wakes the thread; run exchanges
 * after a send or after a one-second wait. Each exchange drains outbox under its lock, POSTs the
 * packets length-prefixed, reads length-prefixed packets from the answer until it ends, and hands
 * them to the listener after the HTTP connection is closed.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The http connection: each exchange POSTs the packets waiting to be sent to
 * http://server:port/ID and reads the packets waiting for this client from the answer. A thread
 * exchanges about once a second, and at once after a send.
 */
public class PrimaryConnection extends Connection implements Runnable {
    private String url;
    private Vector outbox = new Vector();
    private boolean closed = false;

    public void open(String server, int port, ConnectionListener listener) {
        this.listener = listener;
        // Masking the sign bit keeps the number in the path non-negative.
        url = "http://" + server + ":" + port + "/" + (new Random().nextInt() & 0x7fffffff);
        try {
            // This first exchange must succeed; on failure the listener gets the error and no
            // thread is started.
            exchange();
        } catch (IOException e) {
            listener.onConnectionError(this, e);
            return;
        }
        listener.onConnectionOpened(this);
        new Thread(this).start();
    }

    public void send(FriendSource packet) {
        synchronized (outbox) {
            outbox.addElement(packet);
            // Wakes the wait in run so the packet goes out at once instead of after up to a
            // second.
            outbox.notify();
        }
    }

    public void run() {
        try {
            while (!closed) {
                synchronized (outbox) {
                    // The wait happens only when nothing is queued, so idle clients still exchange
                    // about once a second to fetch packets.
                    if (outbox.isEmpty()) outbox.wait(1000);
                }
                if (!closed) exchange();
            }
        } catch (Exception e) {
            // Any failure ends the polling thread; after close no error is reported.
            if (!closed) listener.onConnectionError(this, e);
        }
    }

    /** One POST: the waiting packets go out, the server's packets come back. */
    private void exchange() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Copying and clearing happen under the lock that send uses, so a packet queued meanwhile
        // goes in the next exchange.
        synchronized (outbox) {
            for (int i = 0; i < outbox.size(); i++) {
                writePacket(out, (FriendSource) outbox.elementAt(i));
            }
            outbox.removeAllElements();
        }
        byte[] data = body.toByteArray();
        HttpConnection http = (HttpConnection) Connector.open(url);
        Vector received = new Vector();
        try {
            http.setRequestMethod(HttpConnection.POST);
            OutputStream os = http.openOutputStream();
            os.write(data);
            os.close();
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            DataInputStream in = http.openDataInputStream();
            FriendSource packet;
            while ((packet = readPacket(in)) != null) {
                received.addElement(packet);
            }
            in.close();
        } finally {
            http.close();
        }
        // Listeners run on the calling thread, after the HTTP connection is closed.
        for (int i = 0; i < received.size(); i++) {
            listener.onPacketReceived((FriendSource) received.elementAt(i), this);
        }
    }

    /** Sends what still waits, then stops the exchanges. */
    public void close() {
        // close runs once; closed is set first so run stops looping and keeps quiet about errors.
        if (closed) return;
        closed = true;
        synchronized (outbox) {
            outbox.notify();
        }
        try {
            // A last exchange sends what is still queued; its failure is ignored and the close is
            // still reported.
            if (!outbox.isEmpty()) exchange();
        } catch (IOException e) {
        }
        listener.onConnectionClosed(this);
    }
}
