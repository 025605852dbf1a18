package milemex;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import org.joda.time.LocalDate;

/**
 * The start: reads the config named by the first argument and runs its action.
 */
public class Main {
    static Config cfg;
    static Crypter crypter;
    /**
     * Oracle type names, as Preparer normalizes them, to their category: S strings, N numbers,
     * D date/time, T intervals, U binary.
     */
    static HashMap<String, String> OraTypesCategory = new HashMap<>();
    static {
        for (String t : new String[]{"VARCHAR2", "NVARCHAR2", "CHAR", "NCHAR", "CLOB", "NCLOB", "LONG", "XMLTYPE", "ROWID", "UROWID"})
            OraTypesCategory.put(t, "S");
        for (String t : new String[]{"NUMBER", "FLOAT", "BINARY_FLOAT", "BINARY_DOUBLE"})
            OraTypesCategory.put(t, "N");
        for (String t : new String[]{"DATE", "TIMESTAMP", "TIMESTAMP WITH TIME ZONE", "TIMESTAMP WITH LOCAL TIME ZONE"})
            OraTypesCategory.put(t, "D");
        for (String t : new String[]{"INTERVAL YEAR TO MONTH", "INTERVAL DAY TO SECOND"})
            OraTypesCategory.put(t, "T");
        for (String t : new String[]{"RAW", "LONG RAW", "BLOB"})
            OraTypesCategory.put(t, "U");
    }
    /** Tables done and failed by the Preparer threads. */
    static AtomicInteger doneCount = new AtomicInteger(), errCount = new AtomicInteger();
    static Console console = System.console();
    /** Licence limits that monitor checks. */
    static LocalDate OD;
    static Integer MAXSLOTS;
    static Long MAXREPLSIZE;

    public static void main(String[] args) {
        crypter = new Crypter();
        if (args.length == 2 && args[0].equals("-encrypt")) {
            System.out.println(crypter.encrypt(args[1]));
            return;
        }
        if (args.length < 1) {
            System.out.println("Usage: java -jar milemex.jar <config.json> | -encrypt TEXT");
            System.exit(1);
        }
        try {
            cfg = new Config(args[0]);
        } catch (Exception ex) {
            System.out.println(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            System.exit(1);
        }
        String end = null;
        try {
            switch (cfg.action.toLowerCase()) {
                case "prepare":
                    new Prepare('2').go();
                    break;
                case "seqora2pg":
                    new Prepare('2').seqOra2Pg();
                    break;
                case "replicate":
                    do {
                        replicator repl = new replicator();
                        repl.start();
                        end = repl.status.get();
                    } while (end.equals("RESTART") || end.equals("STOP_AND_RESTART"));
                    break;
                default:
                    System.out.println("Unknown action \"" + cfg.action + "\": use prepare, seqOra2Pg or replicate");
                    System.exit(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit("ERROR".equals(end) || "ABORT".equals(end) ? 1 : 0);
    }

    static String leftPad(String s, int len, String pad) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() + s.length() < len) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    /** The int of column i, null for SQL NULL. */
    static Integer RStoInteger(ResultSet rs, int i) throws SQLException {
        int v = rs.getInt(i);
        return rs.wasNull() ? null : v;
    }

    /** A report line, to the console and to bw, as Prepare.log writes it. */
    static synchronized void log(String s, BufferedWriter bw) {
        System.out.println(s);
        try {
            bw.write(s);
            bw.write(10);
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Turns each bind of a discard query, written ":name" with a name of names, into "?" in sql,
     * and returns the bind names, without the colon, in their order. Quoted text and "::" casts
     * are left alone.
     */
    static ArrayList<String> SQLCondParser(HashSet<String> names, StringBuilder sql) {
        ArrayList<String> binds = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int j = sql.indexOf(String.valueOf(c), i + 1);
                j = j < 0 ? n : j + 1;
                out.append(sql, i, j);
                i = j;
            } else if (c == ':' && i + 1 < n && sql.charAt(i + 1) == ':') {
                out.append("::");
                i += 2;
            } else if (c == ':') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#".indexOf(sql.charAt(j)) >= 0)) {
                    j++;
                }
                String name = sql.substring(i, j);
                if (names.contains(name)) {
                    binds.add(name.substring(1));
                    out.append('?');
                } else {
                    out.append(name);
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        sql.setLength(0);
        sql.append(out);
        return binds;
    }

    /** Whether the user interface can follow this replication: it reads the process table. */
    static String updLUIconn(Connection pgconn) {
        try (PreparedStatement ps = pgconn.prepareStatement("select to_regclass(?)")) {
            ps.setString(1, cfg.ora2pg_proc);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return replicator.LUIY;
                }
            }
            return "LUI not available: no " + cfg.ora2pg_proc;
        } catch (SQLException ex) {
            return "LUI not available: " + ex.getMessage();
        }
    }
}
