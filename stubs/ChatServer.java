// A plain stand-in for the chat and game server, for trying the app locally.
// Everything is kept in memory and lost when it stops. Run: java stubs/ChatServer.java
// tcp/ip on 127.0.0.1:8182, http on 127.0.0.1:80 (POST /ID, body and answer are framed packets).
// Every packet is a 4-byte big-endian length and its bytes; inside, DataOutputStream encoding.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ChatServer {
    static final String HOST = "127.0.0.1";
    static final int TCP_PORT = 8182, HTTP_PORT = 80;
    static final long HTTP_IDLE_MS = 30_000;

    /** All state below is used only while holding LOCK. */
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Client> online = new HashMap<>();
    static final Map<String, HttpClient> polls = new HashMap<>();
    static final Random random = new Random();

    static class Account {
        String password;
        final List<String> friends = new ArrayList<>();
        final String[] forward = {"", "", "", "", "", "", "", ""}; // email, sms, msn, icq pairs
        Account(String password) { this.password = password; }
    }

    /** One side of a game: who is on the other side, in which of its slots. */
    static class Slot {
        final Client peer; final int peerSlot; final String game; final boolean requester;
        boolean paired;
        Slot(Client peer, int peerSlot, String game, boolean requester) {
            this.peer = peer; this.peerSlot = peerSlot; this.game = game; this.requester = requester;
        }
    }

    /** One tcp socket or one http ID; the user is bound to it at login. */
    static abstract class Client {
        String user;
        List<String> games = List.of();
        final Slot[] slots = new Slot[3];
        abstract void send(byte[] packet);
        abstract String label();
    }

    static class TcpClient extends Client {
        final Socket socket;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        TcpClient(Socket socket) { this.socket = socket; }
        void send(byte[] packet) { out.add(packet); }
        String label() { return "tcp " + socket.getPort(); }
    }

    static class HttpClient extends Client {
        final String id;
        final List<byte[]> waiting = new ArrayList<>();
        long lastPoll = System.currentTimeMillis();
        HttpClient(String id) { this.id = id; }
        void send(byte[] packet) { waiting.add(packet); }
        String label() { return "http " + id; }
    }

    public static void main(String[] args) throws Exception {
        ServerSocket tcp = new ServerSocket(TCP_PORT, 50, InetAddress.getByName(HOST));
        System.out.println("tcp/ip on " + HOST + ":" + TCP_PORT);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            http.createContext("/", ChatServer::exchange);
            http.start();
            System.out.println("http on " + HOST + ":" + HTTP_PORT);
            Thread reaper = new Thread(ChatServer::reap);
            reaper.setDaemon(true);
            reaper.start();
        } catch (IOException e) {
            System.out.println("no http on port " + HTTP_PORT + ": " + e);
        }
        while (true) {
            Socket s = tcp.accept();
            new Thread(() -> serveTcp(new TcpClient(s))).start();
        }
    }

    // ---- transports ----

    static void serveTcp(TcpClient c) {
        Thread writer = new Thread(() -> {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.socket.getOutputStream()));
                while (true) {
                    byte[] p = c.out.take();
                    out.writeInt(p.length);
                    out.write(p);
                    if (c.out.isEmpty()) out.flush();
                }
            } catch (Exception e) { /* socket closed */ }
        });
        writer.setDaemon(true);
        writer.start();
        System.out.println("connected " + c.label());
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()))) {
            while (true) {
                byte[] p = new byte[in.readInt()];
                in.readFully(p);
                synchronized (LOCK) { handle(c, p); }
            }
        } catch (IOException e) {
            // end of stream or a broken socket
        } finally {
            System.out.println("closed " + c.label() + (c.user != null ? " (" + c.user + ")" : ""));
            synchronized (LOCK) { offline(c); }
            writer.interrupt();
            try { c.socket.close(); } catch (IOException e) { }
        }
    }

    static void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String id = ex.getRequestURI().getPath().replaceAll("^/+", "");
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            synchronized (LOCK) {
                HttpClient c = polls.computeIfAbsent(id, HttpClient::new);
                c.lastPoll = System.currentTimeMillis();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
                try {
                    while (in.available() >= 4) {
                        byte[] p = new byte[in.readInt()];
                        in.readFully(p);
                        handle(c, p);
                    }
                } catch (IOException e) {
                    System.out.println("bad http body from " + c.label());
                }
                DataOutputStream out = new DataOutputStream(answer);
                for (byte[] p : c.waiting) { out.writeInt(p.length); out.write(p); }
                c.waiting.clear();
            }
            ex.sendResponseHeaders(200, answer.size() == 0 ? -1 : answer.size());
            if (answer.size() > 0) ex.getResponseBody().write(answer.toByteArray());
        }
    }

    /** An http client that has not polled for a while is taken offline and forgotten. */
    static void reap() {
        while (true) {
            try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            synchronized (LOCK) {
                long now = System.currentTimeMillis();
                polls.values().removeIf(c -> {
                    if (now - c.lastPoll < HTTP_IDLE_MS) return false;
                    System.out.println("gone " + c.label() + (c.user != null ? " (" + c.user + ")" : ""));
                    offline(c);
                    return true;
                });
            }
        }
    }

    // ---- packets ----

    /** A packet from fields: Integer as int, Short as short, String as UTF. */
    static byte[] pkt(Object... fields) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            for (Object f : fields) {
                if (f instanceof Short s) out.writeShort(s);
                else if (f instanceof Integer i) out.writeInt(i);
                else out.writeUTF(String.valueOf(f));
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void handle(Client c, byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int type = in.readInt();
            System.out.println("packet " + type + " from " + (c.user != null ? c.user : c.label()));
            if (c.user == null && type != 1) {
                System.out.println("  not logged in, ignored");
                return;
            }
            switch (type) {
                case 1 -> login(c, in.readInt(), in.readInt(), in.readUTF(), in.readUTF());
                case 4 -> {
                    List<String> g = new ArrayList<>();
                    for (int n = in.readInt(); n > 0; n--) g.add(in.readUTF());
                    c.games = g;
                }
                case 5 -> offline(c);
                case 6 -> request(c, in.readUTF(), in.readUTF());
                case 8 -> cancel(c, in.readInt());
                case 10 -> {
                    String to = in.readUTF(), text = in.readUTF();
                    Client o = online.get(to);
                    if (o != null) o.send(pkt(38, c.user, "msg", text));
                    else c.send(pkt(40, to, "is offline"));
                }
                case 11, 12 -> {
                    String name = in.readUTF();
                    List<String> friends = accounts.get(c.user).friends;
                    friends.remove(name);
                    if (type == 11 && !name.isEmpty()) friends.add(name);
                    sendFriends(c);
                }
                case 13 -> {
                    List<Object> f = new ArrayList<>(List.of(43, (short) 0, (short) 0, (short) 0, 4));
                    f.addAll(List.of(accounts.get(c.user).forward));
                    c.send(pkt(f.toArray()));
                }
                case 14 -> {
                    int kind = in.readInt();
                    String address = in.readUTF(), password = in.readUTF();
                    if (kind >= 0 && kind < 4) {
                        String[] fw = accounts.get(c.user).forward;
                        fw[kind * 2] = address;
                        fw[kind * 2 + 1] = password;
                    }
                }
                case 50, 51, 52 -> game(c, type - 50, data);
                default -> System.out.println("  not handled");
            }
        } catch (IOException e) {
            System.out.println("  short packet, ignored");
        }
    }

    static void login(Client c, int v1, int v2, String user, String password) {
        System.out.println("  login " + user);
        if (v1 != 3 || v2 != 1) { c.send(pkt(31, 3)); return; }
        Account a = accounts.get(user);
        int result = 0;
        if (a == null) {
            accounts.put(user, new Account(password));
            result = 1;
        } else if (!a.password.equals(password)) {
            c.send(pkt(31, 2));
            return;
        }
        offline(c); // a second login on the same client
        Client old = online.get(user);
        if (old != null) { // the user logs in elsewhere: the old client is told to disconnect
            old.send(pkt(34));
            offline(old);
        }
        c.user = user;
        online.put(user, c);
        c.send(pkt(31, result));
        c.send(pkt(39, 0, ""));
        sendFriends(c);
        tellWatchers(user, 1);
    }

    /** Takes the client's user offline: frees its slots and tells opponents and watchers. */
    static void offline(Client c) {
        if (c.user == null) return;
        String user = c.user;
        for (int i = 0; i < 3; i++) {
            Slot s = c.slots[i];
            if (s == null) continue;
            c.slots[i] = null;
            s.peer.slots[s.peerSlot] = null;
            s.peer.send(pkt(37, s.peerSlot));
        }
        c.user = null;
        c.games = List.of();
        online.remove(user);
        tellWatchers(user, 0);
        System.out.println("  " + user + " offline");
    }

    static int status(String name) {
        return online.containsKey(name) ? 1 : accounts.containsKey(name) ? 0 : 3;
    }

    static void sendFriends(Client c) {
        List<String> friends = accounts.get(c.user).friends;
        List<Object> f = new ArrayList<>(List.of(41, friends.size()));
        for (String name : friends) { f.add(name); f.add(status(name)); }
        c.send(pkt(f.toArray()));
    }

    static void tellWatchers(String user, int status) {
        for (Client o : online.values())
            if (!o.user.equals(user) && accounts.get(o.user).friends.contains(user))
                o.send(pkt(42, user, status));
    }

    static int freeSlot(Client c) {
        for (int i = 0; i < 3; i++) if (c.slots[i] == null) return i;
        return -1;
    }

    static void request(Client c, String who, String game) {
        Client o;
        if (who.equals(".random")) {
            List<Client> any = online.values().stream()
                .filter(x -> x != c && x.games.contains(game) && freeSlot(x) >= 0).toList();
            o = any.isEmpty() ? null : any.get(random.nextInt(any.size()));
        } else {
            o = online.get(who);
        }
        int mine = freeSlot(c), theirs = o == null ? -1 : freeSlot(o);
        if (o == null || o == c || mine < 0 || theirs < 0) {
            System.out.println("  no game: " + (o == null ? "no opponent" : o == c ? "self" : "no free slot"));
            c.send(pkt(36, 3, -1, who, game));
            return;
        }
        c.slots[mine] = new Slot(o, theirs, game, true);
        o.slots[theirs] = new Slot(c, mine, game, false);
        c.send(pkt(36, 2, mine, o.user, game));
        o.send(pkt(35, theirs, c.user, game));
        System.out.println("  " + game + ": " + c.user + " slot " + mine + ", " + o.user + " slot " + theirs);
    }

    static void cancel(Client c, int slot) {
        Slot s = slot >= 0 && slot < 3 ? c.slots[slot] : null;
        if (s == null) { System.out.println("  slot " + slot + " is free"); return; }
        c.slots[slot] = null;
        s.peer.slots[s.peerSlot] = null;
        c.send(pkt(37, slot));
        s.peer.send(pkt(37, s.peerSlot));
    }

    static void game(Client c, int slot, byte[] data) {
        Slot s = c.slots[slot];
        if (s == null) { System.out.println("  no game in slot " + slot + ", dropped"); return; }
        if (!s.paired) {
            if (s.requester) { System.out.println("  opponent has not accepted yet, dropped"); return; }
            // the invitee's first game packet: the requester opens its session now
            s.paired = true;
            s.peer.slots[s.peerSlot].paired = true;
            s.peer.send(pkt(36, 0, s.peerSlot, c.user, s.game));
        }
        byte[] copy = data.clone();
        ByteBuffer.wrap(copy).putInt(50 + s.peerSlot);
        s.peer.send(copy);
    }
}
