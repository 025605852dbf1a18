package milemex;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes one LOB column value into a PostgreSQL large object, chunk by chunk, through the
 * replicator's large-object connection. The object is made at the first non-empty write; loid
 * stays null and bytes 0 while nothing was written.
 */
public class LoWriter {
    replicator repl;
    table tab;
    column col;
    Long loid = null;
    long bytes = 0;

    public LoWriter(replicator repl, table tab, column col) {
        this.repl = repl;
        this.tab = tab;
        this.col = col;
    }

    public void write(String s) throws SQLException {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    public void write(byte[] b) throws SQLException {
        if (b.length == 0) {
            return;
        }
        if (loid == null) {
            try (PreparedStatement ps = repl.getLoPgConn().prepareStatement("select lo_create(0)"); ResultSet rs = ps.executeQuery()) {
                rs.next();
                loid = rs.getLong(1);
            }
        }
        try (PreparedStatement ps = repl.getLoPgConn().prepareStatement("select lo_put(?,?,?)")) {
            ps.setLong(1, loid);
            ps.setLong(2, bytes);
            ps.setBytes(3, b);
            ps.execute();
        }
        bytes += b.length;
    }

    public void close() {
        if (repl.debug) {
            repl.DEBUG("Large object " + loid + " of " + tab.pg_name + "." + col.pg_column + ": " + bytes + " bytes");
        }
    }
}
