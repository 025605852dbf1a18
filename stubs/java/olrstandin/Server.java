/*
 * Stand-in for the OLR log-reader server: there is no Oracle redo to read here. It serves the
 * change table of the Oracle stand-in (stubs/orcl.sql) over TCP, speaking the protocol as
 * MileMex's OLR.java implements it: 4-byte big-endian length, 2-byte opcode, payload; one message
 * a DML request (START, INSERT, UPDATE, DELETE, COMMIT) or NODATA. Values are in Oracle's internal
 * formats, made by ojdbc's own oracle.sql classes, character data in AL32UTF8. LOB columns and
 * TRUNCATE are not served (they need a real Oracle's temporary LOBs and DDL records).
 *
 * Start: java -cp <MileMex jar> olrstandin.Server <port> <Oracle stand-in JDBC URL, with user and password>
 * It listens on 127.0.0.1 only and serves one client at a time.
 */
package olrstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import oracle.sql.CharacterSet;
import orastandin.ChangeTable;

public class Server {
    static final short TABLELIST = 1, STARTSCN = 2, LASTCOMMITTEDSCN = 3, LOGOFF = 5, STATUS = 6, SAVEDSTARTSCN = 7;
    static final short OK = 1, NODATA = 2, ERROR = 3, DML = 4, STATUSANSWER = 5, SAVEDSTARTSCNANSWER = 6;
    static final byte START = 1, COMMIT = 2, INSERT = 4, DELETE = 5, UPDATE = 6;
    static final short WAIT_TABLE_LIST = 1, WAIT_START_SCN = 2, REPLICATING = 3;
    static final int AL32UTF8 = CharacterSet.AL32UTF8_CHARSET;

    private final Connection conn;
    private final PreparedStatement nextCommit, changes;
    /** Row images of the change table; a new one, with fresh table shapes, for each client. */
    private ChangeTable table;
    /** The last committed SCN a client reported; kept for the next client. */
    private long savedScn;
    private short status;
    private final HashSet<String> tables = new HashSet<>();
    private long cursor;
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    Server(Connection conn) throws SQLException {
        this.conn = conn;
        nextCommit = conn.prepareStatement("select xid, scn from sys.stb_commit where scn > ? order by scn limit 1");
        changes = conn.prepareStatement("select scn, op, owner, table_name, change_time, old_values::text, new_values::text"
                + " from sys.stb_change where xid = ? and op <> 'TRUNCATE' order by scn");
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(DriverManager.getConnection(args[1]));
        try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
            System.out.println("OLR stand-in listening on 127.0.0.1:" + args[0]);
            while (true) {
                try (Socket s = ss.accept()) {
                    server.serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
                } catch (IOException ex) {
                    System.out.println("Client gone: " + ex);
                }
            }
        }
    }

    /** Answers the requests of one client until it logs off or goes. */
    void serve(DataInputStream in, DataOutputStream out) throws IOException {
        status = WAIT_TABLE_LIST;
        try {
            if (table != null) {
                table.close();
            }
            table = new ChangeTable(conn);
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
        tables.clear();
        pending.clear();
        while (true) {
            int len;
            try {
                len = in.readInt();
            } catch (EOFException ex) {
                return;
            }
            short opcode = in.readShort();
            byte[] payload = new byte[len - 2];
            in.readFully(payload);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream a = new DataOutputStream(answer);
            try {
                switch (opcode) {
                    case TABLELIST -> {
                        tables.clear();
                        try (PreparedStatement ps = conn.prepareStatement(new String(payload, StandardCharsets.UTF_8));
                             ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                tables.add(rs.getString(1) + "." + rs.getString(2));
                            }
                        }
                        status = WAIT_START_SCN;
                        a.writeShort(OK);
                    }
                    case STARTSCN -> {
                        cursor = java.nio.ByteBuffer.wrap(payload).getLong();
                        pending.clear();
                        status = REPLICATING;
                        a.writeShort(OK);
                    }
                    case STATUS -> {
                        a.writeShort(STATUSANSWER);
                        a.writeShort(status);
                    }
                    case SAVEDSTARTSCN -> {
                        a.writeShort(SAVEDSTARTSCNANSWER);
                        a.writeShort(savedScn > 0 ? 1 : 0);
                        if (savedScn > 0) {
                            a.writeLong(savedScn);
                        }
                    }
                    case LASTCOMMITTEDSCN -> {
                        long scn = java.nio.ByteBuffer.wrap(payload).getLong();
                        if (scn > 0) {
                            savedScn = scn;
                        }
                        if (status != REPLICATING) {
                            error(a, "No start SCN");
                        } else if (pending.isEmpty() && !loadNextTransaction()) {
                            a.writeShort(NODATA);
                        } else {
                            a.writeShort(DML);
                            a.write(pending.poll());
                        }
                    }
                    case LOGOFF -> {
                        return;
                    }
                    default -> error(a, "Unknown opcode " + opcode);
                }
            } catch (SQLException ex) {
                answer.reset();
                error(a, ex.getMessage());
            }
            out.writeInt(answer.size());
            out.write(answer.toByteArray());
            out.flush();
        }
    }

    private static void error(DataOutputStream a, String message) throws IOException {
        a.writeShort(ERROR);
        a.write(message.getBytes(StandardCharsets.UTF_8));
    }

    /** Queues the messages of the next committed transaction that changed a listed table. */
    private boolean loadNextTransaction() throws SQLException, IOException {
        while (true) {
            long xid, commitScn;
            nextCommit.setLong(1, cursor);
            try (ResultSet rs = nextCommit.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                xid = rs.getLong(1);
                commitScn = rs.getLong(2);
            }
            cursor = commitScn;
            changes.setLong(1, xid);
            Timestamp last = null;
            try (ResultSet rs = changes.executeQuery()) {
                while (rs.next()) {
                    String owner = rs.getString(3), table = rs.getString(4);
                    if (!tables.contains(owner + "." + table)) {
                        continue;
                    }
                    if (pending.isEmpty()) {
                        Msg m = message(START, rs.getLong(1), commitScn, xid, rs.getTimestamp(5));
                        m.writeShort(0);
                        m.writeInt(0);
                        pending.add(m.bytes());
                    }
                    last = rs.getTimestamp(5);
                    String op = rs.getString(2);
                    Msg m = message(op.equals("INSERT") ? INSERT : op.equals("UPDATE") ? UPDATE : DELETE,
                            rs.getLong(1), commitScn, xid, last);
                    byte[] o = owner.getBytes(StandardCharsets.UTF_8), t = table.getBytes(StandardCharsets.UTF_8);
                    m.writeInt(0);
                    m.writeByte(o.length);
                    m.writeByte(t.length);
                    m.writeByte(0);
                    m.write(o);
                    m.write(t);
                    // Updates and deletes carry the whole old row and updates the whole new row,
                    // both read from the change table, whereas Oracle's redo for an UPDATE records
                    // only the changed columns plus any columns that supplemental logging adds.
                    if (!op.equals("INSERT")) {
                        writeColumns(m, this.table.values(owner, table, rs.getString(6)));
                    }
                    if (!op.equals("DELETE")) {
                        writeColumns(m, this.table.values(owner, table, rs.getString(7)));
                    }
                    pending.add(m.bytes());
                }
            }
            if (!pending.isEmpty()) {
                pending.add(message(COMMIT, commitScn, commitScn, xid, last).bytes());
                return true;
            }
        }
    }

    /** One message being written. */
    static class Msg extends DataOutputStream {
        Msg() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** A DML message head: opcode, SCN, commit SCN, XID and the time in Oracle's packed seconds. */
    private static Msg message(byte opcode, long scn, long commitScn, long xid, Timestamp time) throws IOException {
        Msg m = new Msg();
        m.writeByte(opcode);
        m.writeLong(scn);
        m.writeLong(commitScn);
        // undo segment, slot and sequence, each little-endian
        m.writeShort(Short.reverseBytes((short) (xid >>> 48)));
        m.writeShort(Short.reverseBytes((short) (xid >>> 32)));
        m.writeInt(Integer.reverseBytes((int) xid));
        LocalDateTime t = time.toLocalDateTime();
        m.writeInt((((((t.getYear() - 1988) * 12 + t.getMonthValue() - 1) * 31 + t.getDayOfMonth() - 1) * 24
                + t.getHour()) * 60 + t.getMinute()) * 60 + t.getSecond());
        return m;
    }

    /** A column block: the count, then each column's head and value; LOB columns are left out. */
    private static void writeColumns(DataOutputStream m, List<ChangeTable.Value> values) throws IOException {
        Msg b = new Msg();
        short count = 0;
        for (ChangeTable.Value v : values) {
            if (v.lob()) {
                continue;
            }
            String name = v.name();
            int code = v.code();
            byte[] data = v.datum() == null ? null : v.datum().getBytes();
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            b.writeByte(n.length);
            b.writeLong(data == null ? 0 : data.length);
            b.writeShort(code);
            b.writeLong(0);
            b.writeLong(0);
            // Every value of type code 1 is tagged AL32UTF8 here, whereas a real Oracle database
            // keeps NCHAR and NVARCHAR2 data in its national character set, which can only be
            // AL16UTF16 or UTF8.
            b.writeLong(code == 1 ? AL32UTF8 : 0);
            b.writeByte(1);
            b.writeByte(0);
            b.write(n);
            if (data != null) {
                b.write(data);
            }
            count++;
        }
        m.writeShort(count);
        m.write(b.bytes());
    }
}
