/*
 * Part of the Oracle stand-in (stubs/orcl.sql): the row images of its change table in column
 * order, with values in Oracle's formats, as the XStream and OLR stand-ins hand them on.
 */
package orastandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

public class ChangeTable {
    static final CharacterSet UTF8 = CharacterSet.make(CharacterSet.AL32UTF8_CHARSET);

    /**
     * One column of a row image: its Oracle type code (1 CHAR, 2 NUMBER, 12 DATE, 100 BINARY_FLOAT,
     * 101 BINARY_DOUBLE, 180 TIMESTAMP) and value, null for SQL NULL. A LOB column (text, bytea)
     * has code 0 and only its text, bytea as "\x..." hex.
     */
    public record Value(String name, String type, int code, Datum datum, String text) {
        public boolean lob() {
            return code == 0;
        }
    }

    private final PreparedStatement columns;
    /** Column name to PostgreSQL type name and typmod, per OWNER.TABLE. */
    private final HashMap<String, LinkedHashMap<String, String>> types = new HashMap<>();

    public ChangeTable(Connection conn) throws SQLException {
        columns = conn.prepareStatement("select upper(a.attname), t.typname, a.atttypmod from pg_attribute a"
                + " join pg_class c on c.oid = a.attrelid join pg_namespace n on n.oid = c.relnamespace"
                + " join pg_type t on t.oid = a.atttypid"
                + " where upper(n.nspname) = ? and upper(c.relname) = ? and a.attnum > 0 and not a.attisdropped order by a.attnum");
    }

    public void close() throws SQLException {
        columns.close();
    }

    private LinkedHashMap<String, String> columnsOf(String owner, String table) throws SQLException {
        LinkedHashMap<String, String> cols = types.get(owner + "." + table);
        if (cols == null) {
            cols = new LinkedHashMap<>();
            columns.setString(1, owner);
            columns.setString(2, table);
            try (ResultSet rs = columns.executeQuery()) {
                while (rs.next()) {
                    cols.put(rs.getString(1), rs.getString(2) + ":" + rs.getInt(3));
                }
            }
            types.put(owner + "." + table, cols);
        }
        return cols;
    }

    /** The columns of a row image (old_values or new_values of the change table) in column order. */
    public List<Value> values(String owner, String table, String json) throws SQLException {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        HashMap<String, JsonElement> byName = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            byName.put(e.getKey().toUpperCase(), e.getValue());
        }
        List<Value> out = new ArrayList<>();
        for (Map.Entry<String, String> c : columnsOf(owner, table).entrySet()) {
            JsonElement v = byName.get(c.getKey());
            if (v == null) {
                continue;
            }
            String type = c.getValue().substring(0, c.getValue().indexOf(':'));
            int typmod = Integer.parseInt(c.getValue().substring(c.getValue().indexOf(':') + 1));
            String text = v.isJsonNull() ? null : v.getAsString();
            Datum d = null;
            int code;
            switch (type) {
                case "text", "bytea" -> code = 0;
                case "int2", "int4", "int8", "numeric" -> {
                    code = 2;
                    d = text == null ? null : new NUMBER(new BigDecimal(text));
                }
                case "float4" -> {
                    code = 100;
                    d = text == null ? null : new BINARY_FLOAT(Float.parseFloat(text));
                }
                case "float8" -> {
                    code = 101;
                    d = text == null ? null : new BINARY_DOUBLE(Double.parseDouble(text));
                }
                case "date" -> {
                    code = 12;
                    d = text == null ? null : new DATE(Timestamp.valueOf(text + " 00:00:00"));
                }
                case "timestamp" -> {
                    code = typmod == 0 ? 12 : 180;
                    Timestamp ts = text == null ? null : Timestamp.valueOf(text.replace('T', ' '));
                    d = ts == null ? null : typmod == 0 ? new DATE(ts) : new TIMESTAMP(ts);
                }
                default -> {
                    code = 1;
                    d = text == null ? null : new CHAR(text, UTF8);
                }
            }
            out.add(new Value(c.getKey(), type, code, d, text));
        }
        return out;
    }
}
