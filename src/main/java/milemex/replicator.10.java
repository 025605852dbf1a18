package milemex;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import oracle.streams.ColumnValue;
import oracle.streams.RowLCR;

public class replicator implements Runnable {

    static HashMap<String, Object> chunks = null;
    public HashMap<String, table> o2ptables;
    public static Connection coraconn;
    static ResultSet rs;

    String SlotSelected = null;
    public volatile boolean debug = Main.cfg.Debug;
    static String DMLTYPE;



    /**
     * Re-reads the LOB and LONG columns of the changed row from the source table and collects
     * their values in chunks by column name: a StringBuilder for character types, a
     * ByteArrayOutputStream for binary ones.
     */
    public void MakeLCR4LOBWRITE(RowLCR lcr) {
        // Keeps the incoming type, because DMLTYPE is set to "UPDATE" once the row is found, and
        // error messages should report the type that arrived.
        String dmltype = DMLTYPE;
        PreparedStatement ps = null;
        // Started afresh on each call, so values from an earlier row never carry over.
        chunks = new HashMap<>();

        if (debug) {
            log("Process " + DMLTYPE);
        }
        try {
                StringBuilder ot = new StringBuilder();
                ot.setLength(0);
                ot.append(lcr.getObjectOwner()).append('.').append(lcr.getObjectName());
                /**
                 * Lets build statement for SELECT data from tables. Include LOB columns.
                 * WHERE condition we build from key or unikue columns 
                 */
                
                table t = o2ptables.get(ot.toString());
                
                StringBuilder select = new StringBuilder("SELECT ");
                StringBuilder where = new StringBuilder(" where ");

                int wheremembers = 0;
                int selectmembers = 0;

                ColumnValue[] cvals = lcr.getNewValues();
                int incvals = 0;
                for (ColumnValue cv : cvals) {
                    String colname = cv.getColumnName();
                    if (t.o2pCol.containsKey(colname)) {
                        column c = t.o2pCol.get(colname);
                        if (c.ora_pk != null || c.ora_uk != null) {
                            {
                                if (wheremembers > 0) where.append(" and ");
                                wheremembers++;

                                where.append(colname);
                                // A null key gets "is null" with no placeholder, so the binding
                                // loop below must skip the same columns to keep parameter numbers
                                // aligned.
                                if (cv.getColumnData() == null || cv.getColumnData().isNull()) {
                                    where.append(" is null ");
                                } else {
                                    where.append('=');
                                    where.append('?');
                                }
                            }
                        } else {
                            switch (c.ora_type) {
                                case "XMLTYPE":
                                case "LONG":
                                case "CLOB":
                                case "NCLOB": {
                                    chunks.put(c.ora_column, new StringBuilder());
                                    if (selectmembers > 0) select.append(',');
                                    selectmembers++;
                                    select.append(colname);
                                    break;
                                }
                                case "BLOB":
                                case "LONG RAW": {
                                    chunks.put(c.ora_column, new ByteArrayOutputStream(1024));
                                    if (selectmembers > 0) select.append(',');
                                    selectmembers++;
                                    select.append(colname);
                                    break;
                                }
                                default: {

                                }
                            }


                        }

                    }
                }
                select.append(" from ");
                select.append(ot);
                select.append(where);
                        ps = coraconn.prepareStatement(select.toString());
                        int i = 0;
                        // Walks cvals in the same order as the WHERE build, so the n-th non-null
                        // key value fills the n-th '?'. Keys A=1, B=null, C=3 give "A=? and B is
                        // null and C=?", with 1 bound to parameter 1 and 3 bound to parameter 2.
                        for (ColumnValue cv : cvals) {
                            String colname = cv.getColumnName();
                            column c = t.o2pCol.get(colname);
                            // columns not mapped for this table were left out of the WHERE clause
                            if (c != null && (c.ora_pk != null || c.ora_uk != null)) {
                                if (cv.getColumnData() != null && !cv.getColumnData().isNull()) {
                                    i++;
                                    ps.setObject(i, cv.getColumnData(), cv.getColumnDataType());

                                }
                            }
                        }
                        ResultSet rs = ps.executeQuery();
                        // Only the first matching row is read.
                        if (rs.next()) {
                            DMLTYPE = "UPDATE";
                            // The new values also become the old values.
                            lcr.setOldValues(cvals);
                            int colcount = rs.getMetaData().getColumnCount();
                            for (i = 0; i < colcount; i++) {
                                // Result columns are matched to chunks by name, so only a column
                                // whose returned name equals its ora_column gets filled.
                                if (chunks.containsKey(rs.getMetaData().getColumnName(i + 1))) {
                                    Object o = chunks.get(rs.getMetaData().getColumnName(i + 1));
                                    if (o instanceof StringBuilder) {
                                        StringBuilder sb = (StringBuilder) o;
                                        sb.append(rs.getString(i + 1));
                                    } else {
                                        ByteArrayOutputStream bb = (ByteArrayOutputStream) o;
                                        bb.write(rs.getBytes(i + 1));
                                    }
                                }
                            }
                        } else {
                            // When no row matches, no chunks are filled.
                            SlotSelected = "DUMMY";

                        }

            } catch (SQLException ex) {
                fixError("Error when process " + dmltype, ex);
            } catch (IOException ex) {
                fixError("Error when process " + dmltype, ex);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }

}
