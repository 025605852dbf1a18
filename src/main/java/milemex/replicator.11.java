package milemex;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import oracle.streams.RowLCR;

public class replicator implements java.lang.Runnable {

    /**
     * Per-transaction bookkeeping; whenopen is the creation time in epoch milliseconds.
     */
    public class tx {
        HashSet<String> slots;
        byte[] commitPos;
        long bytes = 0;
        long dmls = 0;
        long whenopen = System.currentTimeMillis();
    }

    public class LCRhandler implements oracle.streams.XStreamLCRCallbackHandler {
        RowLCR rlcr;
        StringBuilder ot = new StringBuilder();
        boolean globSeek = false;
        boolean slotSeek = false;
        boolean slotNotActive = false;
        byte[] cpos; // current position
        long scn;
        table tab;
        boolean wait4spcommit = false;
    }

    final static String DEBUG = "DEBUG";
    static HashMap<String, Object> chunks = null;
    static long chunkSize = 0;

    public HashMap<String, slotInstance> slots = new HashMap<String, slotInstance>();

    static Connection oraconn;
    public static Connection coraconn;
    static dml DML = null;
    boolean ReplCond = true;
    String SlotSelected = null;

    public volatile boolean debug = Main.cfg.Debug;
    public volatile boolean OptimizeSelfUpdate = Main.cfg.OptimizeSelfUpdate;
    public boolean MultValInsert = Main.cfg.MultValInsert;
    public boolean MultValUpdate = Main.cfg.MultValUpdate;
    public boolean MultValDelete = Main.cfg.MultValDelete;

    static String DMLTYPE;

    /**
     * The result is published through the static DML field, not returned, so callers read DML
     * after this call. LOB write, trim and erase LCRs are converted before the statement is built.
     */
    public void createDML(table t, RowLCR lcr,  byte[] cpos, long scn) {

    if (DMLTYPE.equals("LOB WRITE") || DMLTYPE.equals("LOB TRIM") || DMLTYPE.equals("LOB ERASE")) {
        MakeLCR4LOBWRITE(lcr);
    }

        // The DUMMY slot gets no SQL, only identity, position, timestamp and size. The size starts
        // at chunkSize and adds the lengths of the non-null new and old values.
        if (SlotSelected.equals("DUMMY")) {
            if (debug) {
                DEBUG("Create DML for DUMMY slot");
            }
            DML = new dml();
            DML.ora_schema = lcr.getObjectOwner();
            DML.ora_table = lcr.getObjectName();
            DML.type = DMLTYPE;
            DML.position = cpos;

            DML.scn = scn;
            DML.sourceTimestamp = lcr.getSourceTime().timestampValue();
            DML.bytes = chunkSize;
            if (lcr.getNewValues() != null) {
                oracle.streams.ColumnValue[] cvals = lcr.getNewValues();
                for (oracle.streams.ColumnValue cv : cvals) {
                    if (cv.getColumnData() != null && cv.getColumnData().isNull() == false) {
                        DML.bytes += cv.getColumnData().getLength();
                    }
                }
            }
            if (lcr.getOldValues() != null) {
                oracle.streams.ColumnValue[] cvals = lcr.getOldValues();
                for (oracle.streams.ColumnValue cv : cvals) {
                    if (cv.getColumnData() != null && cv.getColumnData().isNull() == false) {
                        DML.bytes += cv.getColumnData().getLength();
                    }
                }
            }

            // describe the condition limits when the replication condition is false
            if (ReplCond == false) {
                StringBuilder sb = new StringBuilder("Replicaton condition = FALSE");
                for (String var : t.cond_binds.keySet()) {
                    if (t.o2pCol.containsKey(var) == false) continue;

                    sb.append('\n');
                    sb.append(var);
                    sb.append('=');
                    switch (t.o2pCol.get(var).ora_tc) {
                        case 'S':
                            // With cond_exp set, the binds are lists; otherwise each is a
                            // two-element array printed as [first][second], with "null" for an
                            // empty end.
                            if (t.cond_exp != null) {
                                ArrayList<String> sl = (ArrayList<String>) t.cond_binds.get(var);
                                sb.append(sl.toString());
                            } else {
                                String[] sa = (String[]) t.cond_binds.get(var);
                                sb.append('[');
                                if (sa[0] == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(sa[0].toString());
                                }
                                sb.append(']');
                                sb.append('[');
                                if (sa[1] == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(sa[1].toString());
                                }
                                sb.append(']');
                            }
                            break;
                        case 'D':
                            if (t.cond_exp != null) {
                                ArrayList<Long> dl = (ArrayList<Long>) t.cond_binds.get(var);
                                sb.append('[');
                                if (dl.get(0) == null) {
                                    sb.append("null");
                                } else {
                                    // Date binds are millisecond values shown as Timestamp.
                                    sb.append(new Timestamp(dl.get(0)));
                                }
                                sb.append(']');
                                sb.append('[');
                                if (dl.get(1) == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(new Timestamp(dl.get(1)));
                                }
                                sb.append(']');
                            } else {
                                Long[] da = (Long[]) t.cond_binds.get(var);
                                sb.append('[');
                                if (da[0] == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(new Timestamp(da[0]));
                                }
                                sb.append(']');
                                sb.append('[');
                                if (da[1] == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(new Timestamp(da[1]));
                                }
                                sb.append(']');
                            }
                            break;
                        case 'N':
                            if (t.cond_exp != null) {
                                ArrayList<BigDecimal> nl = (ArrayList<BigDecimal>) t.cond_binds.get(var);
                                sb.append(nl.toString());
                            } else {
                                BigDecimal[] na = (BigDecimal[]) t.cond_binds.get(var);
                                sb.append('[');
                                if (na[0] == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(na[0].toString());
                                }
                                sb.append(']');
                                sb.append('[');
                                if (na[1] == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(na[1].toString());
                                }
                                sb.append(']');
                            }
                            break;
                    }
                }
                DML.stmt = sb.toString();
            }

        } else {
            if (debug) {
                DEBUG("Create ordinar DML");
            }

            ArrayList<Object> binds = new ArrayList<Object>();
            ArrayList<Integer> bindsTypes = new ArrayList<Integer>();
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            StringBuilder sb3 = new StringBuilder();
            StringBuilder sb4 = new StringBuilder();

            DML = new dml();
            DML.ora_schema = lcr.getObjectOwner();
            DML.ora_table = lcr.getObjectName();
            if (debug) {
                DEBUG("Oracle table = " + DML.ora_schema + "." + DML.ora_table);
            }
            DML.pg_schema = t.pg_schema;
            DML.pg_table = t.pg_table;

            if (debug) {
                DEBUG("Postgres table = " + DML.pg_schema + "." + DML.pg_table);
            }

            DML.type = DMLTYPE;
            if (debug) {
                DEBUG("DML type=" + DML.type);
            }

            DML.scn = scn;
            if (debug) {
                DEBUG("DML scn=" + DML.scn);
            }

            // Ordinary DMLs take their position from the LCR itself, while the DUMMY branch uses
            // the cpos argument.
            DML.position = lcr.getPosition();
            DML.sourceTimestamp = lcr.getSourceTime().timestampValue();
            if (debug) {
                DEBUG("DML source timestamp=" + DML.sourceTimestamp.toString());
            }
            sb.append(DML.type).append(' ');
            if (DML.type.compareTo("INSERT") == 0) {
                sb.append(" into ");
                sb.append(t.pg_name);

                // insert into <table> (
                sb.append('(');
                sb2.append('(');

                oracle.streams.ColumnValue[] cvals = lcr.getNewValues();
                int i = 0;
                for (oracle.streams.ColumnValue cv : cvals) {
                    // Columns not mapped in o2pCol, or with exclude set, are left out of the
                    // statement.
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).exclude == null) {
                        if (i > 0) {
                            sb.append(',');
                            sb2.append(',');
                        }
                        sb.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                        makebind(sb2, t, binds, bindsTypes, cv, false, sb);
                        i++;
                    }
                }

                // LONG columns
                if (chunks != null) {
                    for (Map.Entry<String, Object> en : chunks.entrySet()) {
                        if (i > 0) {
                            sb.append(',');
                            sb2.append(',');
                        }
                        sb.append(t.o2pCol.get(en.getKey()).pg_column_name);
                        makebind4chunk(sb, t, binds, bindsTypes, en.getKey(), en.getValue(), sb2);
                        i++;
                    }
                }

                // ) values (
                sb.append(')');
                sb.append("\nvalues ");

                if (MultValInsert) {
                    // The span from valPosB to valPosE is exactly the "(...)" values tuple that is
                    // appended next.
                    DML.valPosB = sb.length();
                }

                sb2.append(')');
                sb.append(sb2);

                if (MultValInsert) {
                    DML.valPosE = sb.length();
                }
            } else if (DML.type.compareTo("UPDATE") == 0) {
                sb.append(t.pg_name);

                // In multi-value form the statement is "update tab t set ... from (values (...))
                // as a(cols) where ...". sb2 holds the tuple, sb3 the alias column list and sb4
                // the key predicate.
                if (MultValUpdate) {
                    sb3.append('(');
                    sb.append(' ').append('t').append(' ');
                }

                sb.append(" set ");

                int i = 0;
                oracle.streams.ColumnValue[] cvals = lcr.getNewValues();
                oracle.streams.ColumnValue[] ocvals = null;
                if (OptimizeSelfUpdate) ocvals = lcr.getOldValues();

                for (oracle.streams.ColumnValue cv : cvals) {
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).exclude == null) {

                        // self update optimization (compare old and new column value)
                        if (OptimizeSelfUpdate 
                            && !(cv instanceof oracle.streams.ChunkColumnValue)) // skip LONGs
                            {
                                
                            boolean eq = false; // equals ?
                            // The first old value with the same name and the same null state
                            // decides equality, and the loop stops there. If no such old value
                            // exists, eq stays false and the column is set.
                            for (oracle.streams.ColumnValue ocv : ocvals) {
                                // skip other columns and values whose null state differs
                                if (ocv.getColumnName().equals(cv.getColumnName()) == false
                                        || (ocv.getColumnData() != null && cv.getColumnData() == null)
                                        || (ocv.getColumnData() == null && cv.getColumnData() != null)
                                        || (ocv.getColumnData() != null && cv.getColumnData() != null 
                                            && (
                                                (ocv.getColumnData().isNull() && cv.getColumnData().isNull() == false)
                                                || 
                                                (ocv.getColumnData().isNull() == false && cv.getColumnData().isNull()))))
                                {
                                    continue;
                                }

                                if (ocv.getColumnData() == null && cv.getColumnData() == null) {
                                    eq = true;
                                } else if (ocv.getColumnData().isNull() && cv.getColumnData().isNull()) {
                                    eq = true;
                                } else { //    at same time columns value not null !
                                    try {
                                        String os = ocv.getColumnData().stringValue(coraconn);
                                        String ns = cv.getColumnData().stringValue(coraconn);
                                        if (os.equals(ns)) eq = true;
                                    } catch (SQLException compareex) {
                                        DML = null;
                                        fixError("Error when compare values to optimize self update " + t.ora_schemaDora_table + "." + cv.getColumnName(), compareex);
                                    }
                                }
                                break;
                            } // ocvals

                            // A skipped column still adds its length to DML.bytes, so the size
                            // reflects the whole change.
                            if (eq) {
                                if (debug) {
                                    DEBUG("Self update optimization: skip set for column " + t.ora_schemaDora_table + "." + cv.getColumnName());
                                }
                                if (cv.getColumnData() != null) {
                                    DML.bytes += cv.getColumnData().getLength();
                                }
                                continue;
                            }
                        }

                        if (i > 0) {
                            sb.append(',');
                        }

                        if (MultValUpdate) {
                            if (i > 0) {
                                sb3.append(',');
                                sb2.append(',');
                            }
                            sb3.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                        }

                        sb.append(t.o2pCol.get(cv.getColumnName()).pg_column_name).append('=');
                        makebind(sb, t, binds, bindsTypes, cv, false, sb2);
                        i++;
                    }
                }

                if (chunks != null) {
                    for (Map.Entry<String, Object> en : chunks.entrySet()) {
                        if (i > 0) {
                            sb.append(',');
                        }
                        sb.append(t.o2pCol.get(en.getKey()).pg_column_name).append('=');
                        makebind4chunk(sb, t, binds, bindsTypes, en.getKey(), en.getValue(), sb2);
                        i++;
                    }
                }

                // nothing left to set: self update only
                if (i == 0) {
                    if (debug) DEBUG("Self update optimization: empty update for " + t.ora_schemaDora_table);
                    DML.type = "SELF-UPDATE";
                    for (oracle.streams.ColumnValue cv : lcr.getOldValues()) {
                        if (t.o2pCol.containsKey(cv.getColumnName())
                                && t.o2pCol.get(cv.getColumnName()).ident) {
                            if (cv.getColumnData() != null && cv.getColumnData().isNull() == false) {
                                DML.bytes += cv.getColumnData().getLength();
                            }
                        }
                    }
                    DML.binds = new Object[0];
                    DML.stmt = "";
                    return;
                }

                if (MultValUpdate) {
                    sb.append(" from ").append('(').append("\nvalues ").append('(');
                    // valPosB points at the '(' just appended. Together with valPosE it marks the
                    // span of the values tuple inside stmt, matching the INSERT case where sb2
                    // starts with '('.
                    DML.valPosB = sb.length() - 1;
                }

                if (MultValUpdate == false) {
                    sb.append(" where ");
                }

                // The old values of ident columns form the key that finds the target row.
                cvals = lcr.getOldValues();                //   UPDATE: old values of ident columns
                i = 0;
                for (oracle.streams.ColumnValue cv : cvals) {
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).ident) {
                        if (MultValUpdate) {
                            if (i > 0) sb4.append(" and ");
                            sb4.append('t').append('.');
                            sb4.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                            // The comma always comes first because at least one SET value is
                            // already in sb2: the SELF-UPDATE return above stops the method when
                            // none was added.
                            sb2.append(',');

                            makebind(sb4, t, binds, bindsTypes, cv, true, sb2);
                        } else {
                            if (i > 0) sb.append(" and ");
                            sb.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);                     
                            makebind(sb, t, binds, bindsTypes, cv, true, null);
                        }

                        i++;
                    }
                }

                if (MultValUpdate) {
                    sb.append(sb2);
                    sb.append(')');
                    DML.valPosE = sb.length();
                    sb.append(')');

                    sb.append(" as a");
                    sb.append(sb3);
                    sb.append(')');

                    // where
                    sb.append(" where ").append(sb4);
                }

            } else if (DML.type.compareTo("DELETE") == 0) {
                sb.append(" from ");
                sb.append(t.pg_name);

                // In multi-value form the statement is "delete from tab t using (values (...)) as
                // a(cols) where ...". sb3 holds the key column list, sb2 the tuple and sb4 the
                // "t.col" predicate.
                if (MultValDelete) {
                    sb3.append('(');
                    sb.append(' ').append('t');

                    sb.append(" using ");
                    sb.append('(').append("\nvalues ").append('(');
                    DML.valPosB = sb.length() - 1;
                }

                if (MultValDelete == false) {
                    sb.append(" where ");
                }

                oracle.streams.ColumnValue[] cvals = lcr.getOldValues();
                int i = 0;
                for (oracle.streams.ColumnValue cv : cvals) {
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).ident) {
                        if (MultValDelete) {
                            if (i > 0) {
                                sb4.append(" and ");
                                sb3.append(',');

                                sb2.append(',');
                            }
                            sb4.append('t').append('.');
                            sb3.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                            sb4.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);

                            makebind(sb4, t, binds, bindsTypes, cv, true, sb2);
                        } else {
                            if (i > 0) sb.append(" and ");
                            sb.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                            makebind(sb, t, binds, bindsTypes, cv, true, null);
                        }
                        i++;
                    }
                }

                if (MultValDelete) {
                    sb.append(sb2);
                    sb.append(')');
                    DML.valPosE = sb.length();
                    sb.append(')').append(" as a").append(sb3);
                    sb.append(')').append(" where ").append(sb4);

                }

            }

            DML.binds = binds.toArray();

            // The Integer list is copied to a primitive array of the same length and order as
            // binds.
            DML.bindsTypes = new int[bindsTypes.size()];
            for (int i = 0; i < bindsTypes.size(); i++) {
                DML.bindsTypes[i] = bindsTypes.get(i);
            }

            DML.stmt = sb.toString();

            // chunk columns get a bind placeholder
            if (lcr.hasChunkData()) {
                if (DML.type.compareTo("UPDATE") == 0) {
                    // For an UPDATE that carries chunk data, a column name followed directly by
                    // '=' with no value gets a '?' placeholder. For example "c= where " becomes
                    // "c=? where " and "c=," becomes "c=?,".
                    if (DML.stmt.indexOf("= where ") > 0) DML.stmt = DML.stmt.replace("= where ", "=? where ");
                    if (DML.stmt.indexOf("=,") > 0) DML.stmt = DML.stmt.replace("=,", "=?,");
                }
            }

            // check discard
            if (t.disc_cmpld != null && DML.type.equals("SELF-UPDATE") == false) {
                DML.need_check_discard = true;

                // make binds for condition check
                if (t.disc_binds != null) {
                    if (debug) DEBUG("Create binds for discard query");
                    int bi = 0;
                    oracle.streams.ColumnValue[] cvs = null;
                    for (String bind : t.disc_binds) {
                        // Both discard arrays are allocated on the first bind with one slot per
                        // name in disc_binds.
                        if (DML.discard_binds == null) DML.discard_binds = new Object[t.disc_binds.length];
                        if (DML.discard_bindsTypes == null) DML.discard_bindsTypes = new int[t.disc_binds.length];

                        // The pseudo-binds INSERT, UPDATE and DELETE are booleans that are true
                        // only when they match the DML type.
                        if (bind.equals("INSERT")) {
                            DML.discard_bindsTypes[bi] = Types.BOOLEAN;
                            if (DML.type.equals("INSERT")) {
                                DML.discard_binds[bi] = true;
                            } else {
                                DML.discard_binds[bi] = false;
                            }
                        } else if (bind.equals("UPDATE")) {
                            DML.discard_bindsTypes[bi] = Types.BOOLEAN;
                            if (DML.type.equals("UPDATE")) {
                                DML.discard_binds[bi] = true;
                            } else {
                                DML.discard_binds[bi] = false;
                            }
                        } else if (bind.equals("DELETE")) {
                            DML.discard_bindsTypes[bi] = Types.BOOLEAN;
                            if (DML.type.equals("DELETE")) {
                                DML.discard_binds[bi] = true;
                            } else {
                                DML.discard_binds[bi] = false;
                            }
                        } else if (bind.equals("I_U_D")) {
                            // I_U_D gets the first letter of the type, such as "I", "U" or "D".
                            DML.discard_binds[bi] = DML.type.substring(0, 1);
                        } else {

                            // real columns
                            cvs = null;
                            ArrayList<Object> bindsl = new ArrayList<Object>();
                            ArrayList<Integer> bindsTypesl = new ArrayList<Integer>();

                            switch (DML.type) {
                                case "INSERT":
                                    cvs = lcr.getNewValues();
                                    break;
                                case "DELETE":
                                    cvs = lcr.getOldValues();
                                    break;
                                case "UPDATE":
                                    // For UPDATE, disc_upd_src 'O' takes the discard value from
                                    // the old image; any other value takes it from the new image.
                                    if (t.disc_upd_src == 'O') cvs = lcr.getOldValues(); else cvs = lcr.getNewValues();
                                    break;
                                default:
                                    cvs = null;
                                    break;
                            }

                            if (cvs == null) {
                                DML.need_check_discard = false;
                                // This break leaves the loop over disc_binds, not the switch. A
                                // SELF-UPDATE or other type gets no discard check.
                                break;
                            }

                            // Discard bind names are Postgres column names and are mapped back to
                            // the Oracle column to find the LCR value.
                            String obind = t.p2oCol.get(bind);
                            column c = t.o2pCol.get(obind);
                            for (oracle.streams.ColumnValue cv : cvs) {
                                if (cv.getColumnName().equals(obind) == false) continue;

                                try {
                                    bind(cv, c, bindsl, bindsTypesl, null);
                                } catch (SQLException ex) {
                                    DML = null;
                                    fixError("Error when make bind variable for discard query. Column " + t.ora_schemaDora_table + "." + cv.getColumnName(), ex);
                                }
                                DML.discard_binds[bi] = bindsl.get(0);
                                DML.discard_bindsTypes[bi] = bindsTypesl.get(0);
                                break;
                            }

                            if (bindsl.isEmpty()) {
                                DML = null;
                                java.lang.Exception ex = new java.lang.Exception("No data in LCR for column " + t.ora_schemaDora_table + "." + c.ora_column + " to make bind for discard query");
                                fixError("Error when make bind variable for discard query.", ex);
                            }

                            // bindsl and bindsTypesl are reused for every name, so they are
                            // cleared after each one, keeping get(0) tied to the current bind.
                            bindsl.clear();
                            bindsTypesl.clear();
                        }

                        bi++;
                    }
                }
            }

        }

        if (debug) {
            if (DML.stmt == null)
                DEBUG("DML statement=NULL");
            else
                DEBUG("DML statement=" + DML.stmt);
        }
    }

    /**
     * Returns the slot name for a row of a split table, or null after fixError reports a failure.
     */
    public String getSlotBySplit(table t, RowLCR lcr) {

        long n = 0;
        try {

            oracle.streams.ColumnValue[] colvals;
            // INSERT has only a new image, so its split key comes from the new values. UPDATE and
            // DELETE use the old values, so all changes to a row are keyed by its earlier key
            // values.
            if (DMLTYPE.compareTo("INSERT") == 0) {
                colvals = lcr.getNewValues();
            } else {
                colvals = lcr.getOldValues();
            }

            for (String colname : t.split) {
                oracle.streams.ColumnValue ocv = null;
                
                // ROW_ID is not among the column values; it is read from the LCR attribute and
                // hashed.
                if (colname.equals("ROW_ID")) {
                    n += lcr.getAttribute("ROW_ID").toString().hashCode();
                } else {
                
                for (oracle.streams.ColumnValue cv : colvals) {
                    if (cv.getColumnName().equals(colname)) {
                        ocv = cv;
                        break;
                    }
                }
                // A split column missing from the chosen image adds nothing to n.
                if (ocv != null) {
                    
                    String typeCat;        
                    if (Main.OraTypesCategory.containsKey(t.o2pCol.get(colname).ora_type)) {
                        typeCat = Main.OraTypesCategory.get(t.o2pCol.get(colname).ora_type);
                    } else {
                        typeCat = "X";                    
                    }
                    // Numeric split columns add their rounded value, so nearby keys fall into
                    // neighbouring slots. Other columns add the string hashCode modulo
                    // slots4split, which can be negative until the abs below.
                    if (typeCat.charAt(0) == 'N') {
                        Double d = Double.valueOf(ocv.getColumnData().stringValue(oraconn));
                        n += Math.round(d);
                    } else {
                       n += ocv.getColumnData().stringValue(oraconn).hashCode() % Main.cfg.slots4split;
                    }

                }
                
                }
            }

            // Math.abs runs before the modulo so the slot number is never below zero for ordinary
            // sums. With slots4split = 8 and n = -21: abs gives 21, 21 % 8 = 5, and the slot is
            // "S" followed by 6 padded by Main.leftPad to four characters.
            n = Math.abs(n);
            n = n % Main.cfg.slots4split;
            return "S" + Main.leftPad(String.valueOf(n + 1), 4, "0");

        } catch (Exception ex) {
            fixError("Error when define slot for table " + t.ora_schemaDora_table, ex);
        }

        return null;
    }

    /**
     * The thread entry point delegates to start().
     */
    @Override
    public void run() {
        start();
    }

}
