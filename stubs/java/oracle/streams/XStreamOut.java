/*
 * Stand-in for Oracle's XStream client library (oracle.streams): the outbound server client. It
 * reads the change table of the Oracle stand-in (stubs/orcl.sql) through the connection it is
 * given and hands each committed transaction to the handler: its row LCRs (LOB values as chunks
 * after them), a DDL LCR for a TRUNCATE, then a COMMIT LCR.
 */
package oracle.streams;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import oracle.jdbc.OracleConnection;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.RAW;
import orastandin.ChangeTable;

public class XStreamOut {
    /** Characters of a CLOB or bytes of a BLOB in one chunk. */
    static final int CHUNK = 8192;
    private final Connection conn;
    private final PreparedStatement nextCommit, changes;
    private final ChangeTable table;
    /** Position of the last commit handed on, or the one attached at. */
    private byte[] fetched;
    private long lastCommitScn;

    private XStreamOut(Connection conn, byte[] position) throws SQLException {
        this.conn = conn;
        fetched = position;
        if (position != null) {
            ByteBuffer b = ByteBuffer.wrap(position);
            long scn = b.getLong(), within = b.getLong();
            // a position inside a transaction hands that transaction on again
            lastCommitScn = within < scn ? scn - 1 : scn;
        }
        nextCommit = conn.prepareStatement("select xid, scn, commit_time from sys.stb_commit where scn > ? order by scn limit 1");
        changes = conn.prepareStatement("select scn, op, owner, table_name, change_time, old_values::text, new_values::text"
                + " from sys.stb_change where xid = ? order by scn");
        table = new ChangeTable(conn);
    }

    public static XStreamOut attach(OracleConnection conn, String server, byte[] position, int mode) throws StreamsException {
        try {
            try (PreparedStatement ps = conn.prepareStatement("select set_config('application_name', ?, false)")) {
                ps.setString(1, "XStreamOut " + server);
                ps.execute();
            }
            return new XStreamOut(conn, position);
        } catch (SQLException ex) {
            throw new StreamsException("Can't attach to outbound server " + server, ex);
        }
    }

    /** Hands on the next committed transaction; waits a little and returns when there is none. */
    public void receiveLCRCallback(XStreamLCRCallbackHandler handler, int mode) throws StreamsException {
        try {
            long xid, commitScn;
            DATE commitTime;
            nextCommit.setLong(1, lastCommitScn);
            try (ResultSet rs = nextCommit.executeQuery()) {
                if (!rs.next()) {
                    Thread.sleep(200);
                    return;
                }
                xid = rs.getLong(1);
                commitScn = rs.getLong(2);
                commitTime = new DATE(rs.getTimestamp(3));
            }
            changes.setLong(1, xid);
            ArrayList<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = changes.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getTimestamp(5), rs.getString(6), rs.getString(7)});
                }
            }
            for (Object[] r : rows) {
                byte[] pos = XStreamUtility.position(commitScn, (Long) r[0]);
                String op = (String) r[1], owner = (String) r[2], table = (String) r[3];
                DATE time = new DATE((Timestamp) r[4]);
                if (op.equals("TRUNCATE")) {
                    handler.processLCR(new DefaultDDLLCR(pos, owner, table, time));
                    continue;
                }
                DefaultRowLCR lcr = new DefaultRowLCR();
                lcr.setPosition(pos);
                lcr.setCommandType(op);
                lcr.setTransactionId(String.valueOf(xid));
                lcr.setObjectOwner(owner);
                lcr.setObjectName(table);
                lcr.setSourceTime(time);
                ArrayList<DefaultChunkColumnValue> chunks = new ArrayList<>();
                if (r[5] != null) {
                    lcr.setOldValues(values(this.table.values(owner, table, (String) r[5]), null));
                }
                if (r[6] != null) {
                    lcr.setNewValues(values(this.table.values(owner, table, (String) r[6]), chunks));
                }
                lcr.setChunkDataFlag(!chunks.isEmpty());
                handler.processLCR(lcr);
                for (int i = 0; i < chunks.size(); i++) {
                    if (i == chunks.size() - 1) {
                        chunks.get(i).setEndOfRow(true);
                    }
                    handler.processChunk(chunks.get(i));
                }
            }
            DefaultRowLCR commit = new DefaultRowLCR();
            commit.setPosition(XStreamUtility.position(commitScn, commitScn));
            commit.setCommandType("COMMIT");
            commit.setTransactionId(String.valueOf(xid));
            commit.setSourceTime(commitTime);
            handler.processLCR(commit);
            lastCommitScn = commitScn;
            fetched = commit.getPosition();
        } catch (SQLException ex) {
            throw new StreamsException("Can't read the change table", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The column values of one row image. CLOB and BLOB values (text, bytea) go to chunks when
     * chunks is given, and are left out; a NULL one stays as a chunk column with no data.
     */
    private static ColumnValue[] values(List<ChangeTable.Value> values, ArrayList<DefaultChunkColumnValue> chunks)
            throws SQLException {
        ArrayList<ColumnValue> out = new ArrayList<>();
        for (ChangeTable.Value v : values) {
            if (!v.lob()) {
                out.add(new DefaultColumnValue(v.name(), v.datum(), v.code()));
            } else if (chunks != null && v.text() != null) {
                addChunks(chunks, v.name(), v.type(), v.text());
            } else if (chunks != null) {
                out.add(new DefaultChunkColumnValue(v.name(), null, v.type().equals("text") ? 1 : 2));
            }
        }
        return out.toArray(new ColumnValue[0]);
    }

    private static void addChunks(ArrayList<DefaultChunkColumnValue> chunks, String column, String type, String text)
            throws SQLException {
        boolean clob = type.equals("text");
        byte[] bytes = clob ? null : HexFormat.of().parseHex(text.substring(2));
        int length = clob ? text.length() : bytes.length;
        int from = 0;
        do {
            int to = Math.min(length, from + CHUNK);
            Datum d = clob ? new CHAR(text.substring(from, to), CharacterSet.make(CharacterSet.AL32UTF8_CHARSET)) : new RAW(java.util.Arrays.copyOfRange(bytes, from, to));
            DefaultChunkColumnValue ch = new DefaultChunkColumnValue(column, d, clob ? 1 : 2);
            ch.setLastChunk(to == length);
            chunks.add(ch);
            from = to;
        } while (from < length);
    }

    public byte[] getFetchLowWatermark() {
        return fetched;
    }

    /** 0: no transaction is half handed on; each call hands on whole transactions. */
    public int getBatchStatus() {
        return 0;
    }

    /** The change table is kept whole, so there is nothing to release. */
    public void setProcessedLowWatermark(byte[] position, int mode) throws StreamsException {
    }

    public void detach(int mode) throws StreamsException {
        try {
            nextCommit.close();
            changes.close();
            table.close();
            try (PreparedStatement ps = conn.prepareStatement("select set_config('application_name', '', false)")) {
                ps.execute();
            }
        } catch (SQLException ex) {
            throw new StreamsException("Can't detach", ex);
        }
    }
}
