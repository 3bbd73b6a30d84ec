package javaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the server on 127.0.0.1 with the accounts alice and bob, and talks to it over UDP. */
public class JServerTest {

    static int port;
    /**
     * SQLite assigns these integer primary keys, so they are read back instead of assumed.
     */
    static int alice, bob;

    @BeforeClass
    public static void startServer() throws Exception {
        // Deleting the file makes each run start with empty tables and only the two seeded users.
        new File("jserver.db").delete();
        // Creates the tables before the inserts below need them.
        DBConnect.getInstance();
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:jserver.db");
             PreparedStatement ps = con.prepareStatement("insert into usermain(username,password) values(?,?)")) {
            ps.setString(1, "alice");
            ps.setString(2, "secret");
            ps.execute();
            ps.setString(1, "bob");
            ps.setString(2, "pw");
            ps.execute();
        }
        // getObject may return Integer or Long for an integer column, so the value goes through
        // Number.
        alice = ((Number) value("select userID from usermain where username=?", "alice")).intValue();
        bob = ((Number) value("select userID from usermain where username=?", "bob")).intValue();
        // Binding port 0 makes the OS pick a free port. The socket closes at the end of the try
        // block so jServer can bind that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // main returns while the server keeps serving, so waitUp has to poll until it answers.
        jServer.main(new String[] {"127.0.0.1", String.valueOf(port)});
        waitUp("127.0.0.1");
    }

    // Waits until the server at ip:port answers (VPort for a userID that no row has).
    static void waitUp(String ip) throws Exception {
        // The 200 ms timeout replaces client()'s 5 s, so 100 unanswered tries take about 20 s
        // before failing.
        try (DatagramSocket c = client()) {
            c.setSoTimeout(200);
            for (int i = 0; i < 100; i++) {
                // 8 is the byte length of "VPort&0&", and any reply counts as proof that the
                // server is up.
                c.send(new DatagramPacket("VPort&0&".getBytes(), 8, InetAddress.getByName(ip), port));
                try {
                    receive(c);
                    return;
                } catch (java.net.SocketTimeoutException e) {
                }
            }
        }
        throw new AssertionError("no server at " + ip);
    }

    /**
     * Returns the first column of the first row, or null when no row matches.
     * sendMsgToStoresTheMessage relies on that null to poll.
     */
    static Object value(String sql, Object... args) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:jserver.db");
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    static DatagramSocket client() throws Exception {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        s.setSoTimeout(5000);
        return s;
    }

    static void send(DatagramSocket s, String cmd, int to) throws Exception {
        s.send(new DatagramPacket(cmd.getBytes(), cmd.getBytes().length, InetAddress.getByName("127.0.0.1"), to));
    }

    static String receive(DatagramSocket s) throws Exception {
        // Datagrams longer than 512 bytes are cut off, and only getLength bytes are decoded.
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    static String row(DatagramSocket s, String name) {
        // The expected list entry for a client at the socket's port. The four fields after the
        // name are compared verbatim.
        return "ClientTable&127.0.0.1&" + s.getLocalPort() + "&" + name + "&0&3&1&1&";
    }

    @Test
    public void loginAnswersIdOrErrorAndAddsNoRow() throws Exception {
        try (DatagramSocket c = client()) {
            send(c, "userLogin&alice&secret&", port);
            // A correct password gets the user's ID back. The reply to a wrong password is
            // compared literally, spelling included.
            assertEquals("userOK&" + alice + "&", receive(c));
            send(c, "userLogin&alice&wrong&", port);
            assertEquals("userError&userLigin&", receive(c));
        }
        // A login must not insert a row, and after a successful login stat is 1.
        assertEquals(1, ((Number) value("select count(*) from usermain where username=?", "alice")).intValue());
        assertEquals(1, ((Number) value("select stat from usermain where userID=?", alice)).intValue());
    }

    @Test
    public void addNewSendsTheListToEveryClient() throws Exception {
        try (DatagramSocket a = client(); DatagramSocket b = client()) {
            // Counts this process's open descriptors through /proc, which exists only on Linux.
            int files = new File("/proc/self/fd").list().length;
            send(a, "addNew&alice&", port);
            // Every addNew makes the server send each listed client "Clean&all&" and then one
            // ClientTable row per client, in join order. After bob joins, a and b each get three
            // datagrams: Clean, alice, bob.
            assertEquals("Clean&all&", receive(a));
            assertEquals(row(a, "alice"), receive(a));
            send(b, "addNew&bob&", port);
            for (DatagramSocket s : new DatagramSocket[] {a, b}) {
                assertEquals("Clean&all&", receive(s));
                assertEquals(row(a, "alice"), receive(s));
                assertEquals(row(b, "bob"), receive(s));
            }
            // the server closes the sockets that it sends the list with (8 here)
            assertTrue(new File("/proc/self/fd").list().length < files + 3);
            // Removing both clients keeps them out of the lists that later tests receive.
            send(a, "Delete&alice&", port);
            send(b, "Delete&bob&", port);
        }
    }

    @Test
    public void deleteSendsTheOthersTheListWithoutTheClient() throws Exception {
        try (DatagramSocket a = client(); DatagramSocket b = client()) {
            send(a, "addNew&alice&", port);
            send(b, "addNew&bob&", port);
            for (int i = 0; i < 3; i++) {
                // b gets three datagrams from its own addNew: Clean, alice, bob. a's datagrams
                // stay unread and are dropped when a closes.
                receive(b);
            }
            send(a, "Delete&alice&", port);
            // After alice leaves, the list goes only to b and contains only bob.
            assertEquals("Clean&all&", receive(b));
            assertEquals(row(b, "bob"), receive(b));
            send(b, "Delete&bob&", port);
        }
    }

    @Test
    public void vportAndAportStoreTheSendersPort() throws Exception {
        try (DatagramSocket c = client()) {
            send(c, "APort&" + alice + "&", port);
            send(c, "VPort&" + alice + "&", port);
            // The two commands together are expected to produce a single reply, REOK&OK&. After
            // it, vport and aport hold the sender's port and ipAddress holds its address.
            assertEquals("REOK&OK&", receive(c));
            assertEquals(c.getLocalPort(), ((Number) value("select vport from usermain where userID=?", alice)).intValue());
            assertEquals("127.0.0.1", value("select ipAddress from usermain where userID=?", alice));
            assertEquals(c.getLocalPort(), ((Number) value("select aport from usermain where userID=?", alice)).intValue());
        }
    }

    @Test
    public void myrepStoresTheAddresses() throws Exception {
        try (DatagramSocket c = client()) {
            // The address in the command is stored as localIP. reCeivePort and romotoIP come from
            // where the datagram was sent from.
            send(c, "MYREP&" + bob + "&127.0.0.5&", port);
            assertEquals("MYREPOK&OK&", receive(c));
            assertEquals(c.getLocalPort(), ((Number) value("select reCeivePort from usermain where userID=?", bob)).intValue());
            assertEquals("127.0.0.5", value("select localIP from usermain where userID=?", bob));
            assertEquals("127.0.0.1", value("select romotoIP from usermain where userID=?", bob));
        }
    }

    @Test
    public void meToRtpAsksEveryRegisteredUserToConnect() throws Exception {
        try (DatagramSocket a = client(); DatagramSocket b = client(); DatagramSocket c = client()) {
            // carol's row, made by addNew, has no address or port to send to
            send(c, "addNew&carol&", port);
            // Reads only the Clean datagram. The rest stay queued in c and are never checked.
            receive(c);
            send(c, "Delete&carol&", port);
            send(a, "MYREP&" + alice + "&127.0.0.1&", port);
            assertEquals("MYREPOK&OK&", receive(a));
            send(b, "MYREP&" + bob + "&127.0.0.1&", port);
            assertEquals("MYREPOK&OK&", receive(b));
            // Both users now have a receive address from MYREP, so each gets
            // "ClientConnect&<alice's ID>&". The sender then gets REOKRTP&OK& after its own
            // ClientConnect.
            send(a, "MeToRtp&" + alice + "&", port);
            assertEquals("ClientConnect&" + alice + "&", receive(a));
            assertEquals("ClientConnect&" + alice + "&", receive(b));
            assertEquals("REOKRTP&OK&", receive(a));
        }
    }

    @Test
    public void sendMsgToStoresTheMessage() throws Exception {
        try (DatagramSocket c = client()) {
            // Port 6200 is a separate listener, not the main one. The first message has a
            // non-numeric userID, and the loop then checks that the listener still stores a valid
            // message after it.
            send(c, "sendMsgTo&x&bob&1&not a userID&", 6200);
            // UDP gives no error if the listener is not up yet, so the message is resent every 100
            // ms, up to 50 times, until its row appears.
            for (int i = 0; i < 50 && value("select msgContent from msg where userID=?", alice) == null; i++) {
                send(c, "sendMsgTo&" + alice + "&bob&1&it's me&", 6200);
                Thread.sleep(100);
            }
            assertEquals("it's me", value("select msgContent from msg where userID=?", alice));
            assertEquals("bob", value("select toUSer from msg where userID=?", alice));
            // The stored port is the sender's source port.
            assertEquals(c.getLocalPort(), ((Number) value("select port from msg where userID=?", alice)).intValue());
        }
    }

    @Test
    public void exitEndsTheServerProcess() throws Exception {
        // Running the child in its own directory gives it its own jserver.db instead of the one
        // this JVM uses.
        File dir = new File("exit-run");
        dir.mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "javaserver.jServer", "127.0.0.2", String.valueOf(port)).directory(dir).inheritIO().start();
        waitUp("127.0.0.2");
        try (DatagramSocket c = client()) {
            // The plain "exit" datagram, 4 bytes with no & terminator, is what should stop the
            // child.
            c.send(new DatagramPacket("exit".getBytes(), 4, InetAddress.getByName("127.0.0.2"), port));
        }
        // The child must end within 20 s with exit status 0.
        assertTrue(p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
