/*
 * Tests replication with OLR as the change source in two ways. The end-to-end tests run
 * olrstandin.Server on a port found free in prepare(), point the replicate config at it, and check
 * the target rows, the slot positions and the process status. olrMessagesAndValuesAreDecoded
 * instead drives OLR directly in this JVM against FakeOlr. It builds each binary message with
 * dmlHead and column, queues the message as the fake's next reply, and checks what getLCR decodes.
 * killLeftovers runs after every test so no replicate process outlives it.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.streams.ColumnValue;
import olrstandin.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReplicateOlrTest {
    static TestDb db;
    static int port;

    @BeforeAll
    static void prepare() throws Exception {
        db = new TestDb("mx_olr");
        db.both("create table hr.emp(id numeric(10) primary key, name varchar(50) not null, code char(3), hired timestamp(0),"
                + " upd timestamp(6), salary numeric(10,2))", "create table hr.dept(id integer primary key, title varchar(30))");
        assertEquals(0, TestDb.run(db.config("olr-prep", "prepare"), "Y\n"));
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, for the
        // server thread to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String url = "jdbc:orastandin://127.0.0.1:" + TestDb.PORT + "/" + db.orcl + "?user=hr&password=hr";
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[]{String.valueOf(port), url});
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // As a daemon, the server thread does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
    }

    Path config(String name, int serverPort) throws Exception {
        // startSCN is the highest commit SCN in sys.stb_commit when the config is written, or 1
        // when the table is empty. A run therefore starts from changes made after that point.
        return db.config(name, "replicate", "dmlsource", "OLR", "dmlsourcehost", "127.0.0.1", "dmlsourceport", serverPort,
                "startSCN", Long.parseLong(TestDb.one(db.orcl, "select coalesce(max(scn), 1) from sys.stb_commit")));
    }

    @AfterEach
    void killLeftovers() throws Exception {
        TestDb.killAll();
    }

    @Test
    void replicateThroughOlrStopsAndResumes() throws Exception {
        Path cfg = config("olr", port);
        Process p = db.replicate(cfg);
        TestDb.exec(db.orcl, "insert into hr.emp values (1, 'Ann', 'A', '2024-01-02 03:04:05', '2024-01-02 03:04:05.123456', 10.5),"
                + " (2, 'Bob', null, null, null, null); insert into hr.dept values (10, 'Sales')");
        TestDb.exec(db.orcl, "update hr.emp set name = 'Anna', salary = 11 where id = 1", "delete from hr.emp where id = 2");
        TestDb.await(db.tgt, "select count(*) from hr.emp", "1");
        assertEquals(0, db.stop(p), TestDb.output(cfg));
        // CHAR(3) pads A to three characters, and salary keeps scale 2, so 11 reads as 11.00.
        assertEquals(List.of("1|Anna|A  |2024-01-02 03:04:05|2024-01-02 03:04:05.123456|11.00"),
                TestDb.rows(db.tgt, "select * from hr.emp"));
        assertEquals("10|Sales", TestDb.one(db.tgt, "select * from hr.dept"));
        // After a clean stop, all slots must report the same last commit SCN.
        String scn = TestDb.one(db.tgt, "select max(lastcommitscn) from ora2pg_slots_t");
        assertEquals(scn, TestDb.one(db.tgt, "select min(lastcommitscn) from ora2pg_slots_t"));

        // This insert is made while no replicator runs, so the second run must pick it up from the
        // stored position.
        TestDb.exec(db.orcl, "insert into hr.emp(id, name) values (3, 'Cid')");
        // a small short transaction's commit is held back, and released once TxMinMsec is up though nothing follows
        TestDb.exec(db.mnt, "update ora2pg_proc_par set param_value = case param_code when 'TxMinMsec' then '8000' else '100' end"
                + " where param_code in ('TxMinBytes', 'TxMinDMLs', 'TxMinMsec')");
        // This run uses the thresholds just stored in ora2pg_proc_par, because stored parameters
        // win over the config.
        p = db.replicate(cfg);
        TestDb.await(db.tgt, "select string_agg(name, ',' order by id) from hr.emp", "Anna,Cid");
        assertEquals(0, db.stop(p));
        assertEquals("0", TestDb.one(db.mnt, "select count(*) from ora2pg_errlog"));
        // The smallest slot SCN has passed the first run's value, so every slot moved forward.
        assertTrue(Long.parseLong(TestDb.one(db.tgt, "select min(lastcommitscn) from ora2pg_slots_t")) > Long.parseLong(scn));
    }

    @Test
    void noServerEndsWithAnErrorStatus() throws Exception {
        int free;
        // Nothing listens on this freed port, so attaching fails.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Path cfg = config("olr-none", free);
        assertNotEquals(0, TestDb.run(cfg, null));
        assertTrue(TestDb.output(cfg).contains("Error when attach to OLR"));
        assertEquals("ERROR", TestDb.one(db.mnt, "select status from ora2pg_proc"));
    }

    /** A scripted OLR server: answers status, table list and start SCN, and each DML request with the next reply. */
    static class FakeOlr implements Runnable {
        /**
         * Field initializers run before the constructor body, so the socket is bound before the
         * thread starts, and getLocalPort is valid as soon as the constructor returns. With
         * backlog 1 and a single accept, each FakeOlr serves one connection.
         */
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

        FakeOlr() throws Exception {
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            try (Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    // Each request is a length followed by a two-byte operation code that the
                    // length counts, so len - 2 bytes of body remain to be skipped.
                    int len = in.readInt();
                    short op = in.readShort();
                    in.readFully(new byte[len - 2]);
                    byte[] reply = switch (op) {
                        case 6 -> new byte[]{0, 5, 0, 3};
                        case 7 -> new byte[]{0, 6, 0, 0};
                        // take blocks until the test queues a reply. A reply must therefore be
                        // added before requestDml is called, or the request never gets an answer.
                        case 3 -> replies.take();
                        default -> new byte[]{0, 1};
                    };
                    // Replies go out with the same length prefix, which counts only the reply
                    // bytes.
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                }
            } catch (Exception ex) {
                // client gone
            }
        }
    }

    /**
     * Writes the header shared by every DML message and returns the stream so the caller can
     * append the table and the columns. Opcode 4 is read back as INSERT and 2 as COMMIT. The longs
     * 500 and 501 come back as the LSCN and as the SCN held in the position.
     */
    static DataOutputStream dmlHead(ByteArrayOutputStream b, int opcode) throws Exception {
        DataOutputStream m = new DataOutputStream(b);
        m.writeShort(4);
        m.writeByte(opcode);
        m.writeLong(500);
        m.writeLong(501);
        m.write(new byte[]{1, 0, 2, 0, 3, 0, 0, 0});
        m.writeInt(1000);
        return m;
    }

    /**
     * Encodes one column in this order: a one-byte name length, the data length as a long, the
     * type, two zero longs, the AL32UTF8 charset id for types 1 and 106 (0 otherwise), a byte 1, a
     * flag set only for type 112, then the ASCII name and the raw data. Because the name length is
     * a single byte, names must stay under 256 characters.
     */
    static void column(DataOutputStream m, String name, int type, byte[] data) throws Exception {
        m.writeByte(name.length());
        m.writeLong(data.length);
        m.writeShort(type);
        m.writeLong(0);
        m.writeLong(0);
        m.writeLong(type == 1 || type == 106 ? CharacterSet.AL32UTF8_CHARSET : 0);
        m.writeByte(1);
        m.writeByte(type == 112 ? 1 : 0);
        m.write(name.getBytes(StandardCharsets.US_ASCII));
        m.write(data);
    }

    /** An INSERT message: the header, the table, and a value of each type OLR.java decodes. */
    @Test
    void olrMessagesAndValuesAreDecoded() throws Exception {
        // OLR runs inside this JVM here, so Main's static crypter and cfg are set before the
        // replicator and the OLR are built.
        Main.crypter = new Crypter();
        Main.cfg = new Config(config("olr-unit", port).toString());
        replicator repl = new replicator();
        repl.minSCN = 1;
        FakeOlr fake = new FakeOlr();
        OLR olr = new OLR(repl, "127.0.0.1", fake.ss.getLocalPort());
        assertTrue(olr.connect());

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream m = dmlHead(b, 4);
        m.writeInt(77);
        // 2 and 3 are the lengths that split HREMP into owner HR and table EMP, as the assertions
        // read them back.
        m.writeByte(2);
        m.writeByte(3);
        m.writeByte(0);
        m.write("HREMP".getBytes(StandardCharsets.US_ASCII));
        // This is the count of the columns that follow, matching the eleven column calls below.
        m.writeShort(11);
        Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05.123456");
        // BigDecimal.equals compares scale, so the expected 12.5 shows that the decoded value has
        // scale 1, not the scale 2 of 12.50.
        column(m, "ID", 2, new NUMBER(new BigDecimal("12.50")).getBytes());
        column(m, "NAME", 1, "Жанна".getBytes(StandardCharsets.UTF_8));
        // DATE holds no fractions of a second, so HIRED comes back as 03:04:05 while UPD keeps
        // .123456.
        column(m, "HIRED", 12, new DATE(ts).getBytes());
        column(m, "UPD", 180, new TIMESTAMP(ts).getBytes());
        column(m, "F", 100, new BINARY_FLOAT(1.5f).getBytes());
        column(m, "D", 101, new BINARY_DOUBLE(2.25).getBytes());
        column(m, "R", 23, new byte[]{1, (byte) 0xff});
        column(m, "DS", 183, new INTERVALDS("1 2:3:4.5").getBytes());
        column(m, "B", 252, new byte[]{1});
        // longer than one 20000-byte decoding step, with a 2-byte character across its end
        column(m, "LONGNAME", 1, ("a" + "Ж".repeat(12000)).getBytes(StandardCharsets.UTF_8));
        // A zero-length text value decodes to the empty string, not to null.
        column(m, "EMPTY", 106, new byte[0]);
        fake.replies.add(b.toByteArray());
        assertTrue(olr.requestDml(3, 1));

        OLRLCR lcr = olr.getLCR();
        assertEquals("INSERT", lcr.getCommandType());
        assertEquals("HR", lcr.getObjectOwner());
        assertEquals("EMP", lcr.getObjectName());
        assertEquals(500, lcr.getLSCN());
        assertEquals(501, OLRLCR.positionToScn(lcr.getPosition()));
        // Values are keyed by column name, so the order in which they come back does not matter.
        HashMap<String, ColumnValue> v = new HashMap<>();
        for (ColumnValue cv : lcr.getNewValues()) {
            v.put(cv.getColumnName(), cv);
        }
        // The type 252 column is not among the decoded new values.
        assertFalse(v.containsKey("B"));
        assertEquals(new BigDecimal("12.5"), v.get("ID").getColumnData().bigDecimalValue());
        assertEquals("Жанна", v.get("NAME").getColumnData().stringValue());
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), v.get("HIRED").getColumnData().timestampValue());
        assertEquals(ts, v.get("UPD").getColumnData().timestampValue());
        assertEquals(1.5f, v.get("F").getColumnData().floatValue());
        assertEquals(2.25, v.get("D").getColumnData().doubleValue());
        assertArrayEquals(new byte[]{1, (byte) 0xff}, v.get("R").getColumnData().getBytes());
        assertEquals(new INTERVALDS("1 2:3:4.5").stringValue(), v.get("DS").getColumnData().stringValue());
        assertEquals("a" + "Ж".repeat(12000), v.get("LONGNAME").getColumnData().stringValue());
        assertEquals("", v.get("EMPTY").getColumnData().stringValue());

        // a row with a chunked column (type 112, a CLOB), then one without: only the first has chunk data
        for (boolean lob : new boolean[]{true, false}) {
            b = new ByteArrayOutputStream();
            m = dmlHead(b, 4);
            m.writeInt(77);
            m.writeByte(2);
            m.writeByte(3);
            m.writeByte(0);
            m.write("HREMP".getBytes(StandardCharsets.US_ASCII));
            m.writeShort(lob ? 2 : 1);
            column(m, "ID", 2, new NUMBER(1).getBytes());
            if (lob) {
                column(m, "NOTE", 112, new byte[0]);
            }
            fake.replies.add(b.toByteArray());
            assertTrue(olr.requestDml(3, 1));
            assertEquals(lob, olr.getLCR().hasChunkData());
        }

        // a COMMIT, then no data, then an error answer
        b = new ByteArrayOutputStream();
        // A header with opcode 2 and nothing after it reads as a COMMIT.
        dmlHead(b, 2);
        fake.replies.add(b.toByteArray());
        assertTrue(olr.requestDml(3, 1));
        assertEquals("COMMIT", olr.getLCR().getCommandType());
        // After a reply with no data, requestDml still succeeds while both getLCR and getChunk
        // return null.
        fake.replies.add(new byte[]{0, 2});
        assertTrue(olr.requestDml(3, 1));
        assertNull(olr.getLCR());
        assertNull(olr.getChunk());
        b = new ByteArrayOutputStream();
        // A reply made of a short followed by a message text makes requestDml return false.
        new DataOutputStream(b).writeShort(3);
        b.write("bad SCN".getBytes(StandardCharsets.UTF_8));
        fake.replies.add(b.toByteArray());
        assertFalse(olr.requestDml(3, 1));
    }
}
