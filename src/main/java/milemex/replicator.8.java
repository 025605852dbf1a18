package milemex;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.jpountz.lz4.LZ4Compressor;
import oracle.streams.ChunkColumnValue;
import oracle.streams.ColumnValue;
import oracle.streams.StreamsException;
import oracle.streams.XStreamOut;
import oracle.streams.XStreamUtility;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class replicator implements Runnable {

    public String dmlSource = "XSTREAM";
    replicator repl;
    /**
     * The shared compressor must be assigned before any chunked value exceeds the compression
     * threshold.
     */
    public static LZ4Compressor lz4c;
    long debugmsgNo = 0L;

    static HashMap<String, Object> chunks = null;

    public HashMap<String, slotQueue> queues = new HashMap<>();

    static Connection pgconnDEBUG = null;
    PreparedStatement psDEBUGINS = null;
    PreparedStatement psDEBUGREAD = null;
    PreparedStatement psDEBUGUPD = null;
    ResultSet rsDEBUG = null;

// Oracle connection - common for xstream & olr source
    public static Connection coraconn;
    
// PostgreSQL connection
    static Connection pgtconn;

    static ResultSet rs;
    static PreparedStatement ps;

// Compares two LCR positions byte by byte as unsigned values
    static boolean isLCR1ltOrEqLCR2(byte[] lcr1, byte[] lcr2) {

        // A null second position is never reached; a null first position precedes any non-null
        // one.
        if (lcr2 == null)
            return false;

        if (lcr1 == null)
            return true;

        // The first differing byte decides the order. Positions compare as unsigned bytes.
        for (int i = 0; i < lcr1.length; i++) {
            if (i >= lcr2.length)
                return true;

            int b1 = lcr1[i];
            int b2 = lcr2[i];

            if (b1 == b2)
                continue;

            // Masking turns a signed Java byte into 0..255. For example, (byte)0x80 reads as -128
            // but ranks as 128, above 0x7F.
            if (b1 < 0) b1 = b1 & 0xFF;

            if (b2 < 0) b2 = b2 & 0xFF;

            if (b1 < b2)
                return true;
            else
                return false;
        }

        return true;

    }

    public volatile byte[] minPos = null;

    public volatile long minSCN = 0;

    public volatile boolean isMinScnFromPreviousState = false;

    public volatile static boolean isAnySlotNotActive = false;

    public static slotQueue minQueue = null;

    public static byte[] newminPos = null;

    public volatile long newminSCN = 0;

    public static slotQueue newminQueue = null;

    /**
     * Starts true so the first sendMinPos call computes a minimum.
     */
    public static volatile boolean NeedCalcNewPos = true;

    void getStartMinPosAndSCN() {

        log("Get min LCR SCN and LCR position");

        if (Main.cfg.startSCN != 0)
            log("Start SCN from config = " + Main.cfg.startSCN);

        try {

            // Ordering by column 2 (lastcommitpos) with limit 1 returns the lowest stored position
            // for this outbound server.
            ps = pgtconn.prepareStatement("select lastcommitscn,lastcommitpos,slot_name from " + Main.cfg.ora2pg_slots_t
                    + " where lastcommitscn is not null and xout='" + Main.cfg.xout + "' order by 2 limit 1");

            rs = ps.executeQuery();

            if (rs.next()) {
                minSCN = (rs.getLong(1));

                log("Start SCN from previous slots state = " + minSCN);

                minPos = (rs.getBytes(2));

                isMinScnFromPreviousState = true;
            }

            rs.close();
            ps.close();

            if (dmlSource.equals("OLR")) {

                // For OLR the start SCN comes from the previous slot state, then the config, then
                // the newest archived log's next_change#. For XSTREAM a zero result stays zero
                // here.
                if (minSCN == 0)
                    minSCN = Main.cfg.startSCN;

                if (minSCN == 0) {

                    // sequence# desc puts the most recent archived log first.
                    ps = coraconn.prepareStatement(
                            "select next_change# from v$archived_log order by sequence# desc");

                    rs = ps.executeQuery();

                    if (rs.next()) {
                        minSCN = (rs.getLong(1));

                        log("Start SCN from last record of v$archived_log = " + minSCN);
                    }

                    rs.close();
                    ps.close();

                }

            }

        } catch (SQLException ex) {
            fixError("Error when get min LCR SCN and LCR position",ex);
        }

    }

    void getMinPosAndSCN() {

        minQueue = null;

        // The queue with the lowest last commit position wins. On a tie the later entry wins,
        // because the comparison is <=. With no queues, minQueue stays null and minPos/minSCN keep
        // their old values.
        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {

            if (minQueue == null) {
                minQueue = (en.getValue());
            } else if (isLCR1ltOrEqLCR2((en.getValue()).getLastCommitPosition(), minQueue.getLastCommitPosition()))
                minQueue = (en.getValue());

            minPos = minQueue.getLastCommitPosition();
            minSCN = minQueue.getLastCommitSCN();

        }

    }

    void getNewMinPosAndSCN() {

        newminQueue = null;

        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {

            if (newminQueue == null)
                newminQueue = (en.getValue());
            else if (isLCR1ltOrEqLCR2((en.getValue()).getLastCommitPosition(), newminQueue.getLastCommitPosition()))
                newminQueue = (en.getValue());

            newminPos = newminQueue.getLastCommitPosition();
            newminSCN = newminQueue.getLastCommitSCN();

        }

        // Clearing the flag means sendMinPos will not recalculate again until the flag is set back
        // to true.
        setNeedCalcNewPos(false);

    }

    public long getMinSCN() {

        return minSCN;

    }

    void getNewMinSCN() {

        newminQueue = null;

        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {

            if (newminQueue == null)
                newminQueue = (en.getValue());
            else if ((en.getValue()).getLastCommitSCN() < newminQueue.getLastCommitSCN())
                newminQueue = (en.getValue());

            newminSCN = newminQueue.getLastCommitSCN();

        }

        setNeedCalcNewPos(false);

    }

    private long getSCNFromPosition(byte[] pos) throws StreamsException, SQLException {

        switch (dmlSource) {

        case "XSTREAM":
            return (XStreamUtility.getSCNFromPosition(pos)).longValue();

        // Any source other than XSTREAM converts positions through OLRLCR.
        case "OLR":
        default:
            return OLRLCR.positionToScn(pos);

        }

    }

    static synchronized void setIsAnySlotNotActive(boolean v) {

        isAnySlotNotActive = v;

    }

    static synchronized void setNeedCalcNewPos(boolean v) {

        NeedCalcNewPos = v;

    }

    synchronized void sendMinPos() {

// check in synchronized method - if recalc is needed
        if (!NeedCalcNewPos)
            return;

        // Nothing is sent while any slot is inactive.
        if (!isAnySlotNotActive) {

// recalculate
            getNewMinPosAndSCN();

            // Advance only when the new minimum is strictly past the current one. If
            // setProcessedLowWatermark throws, minSCN and minPos stay unchanged, but
            // getNewMinPosAndSCN has already cleared NeedCalcNewPos, so no retry happens until
            // someone sets it true again.
            if (newminPos == null)
                ;

            else if (!isLCR1ltOrEqLCR2(newminPos, minPos)) {

                if (debug)
                    DEBUG("New min SCN " + newminSCN + ">" + minSCN + " old min SCN ");

                try {

                    // With no XStream outbound server, only the local minimum advances.
                    if (xOut != null)
                        xOut.setProcessedLowWatermark(newminPos, 0);

                    minSCN = newminSCN;
                    minPos = newminPos;
                    minQueue = newminQueue;

                    if (debug) {
                        if (xOut != null)
                            DEBUG("~~~~ New position sent to " + Main.cfg.xout + " XStream outbound server" + " ~~~~");
                    }

                } catch (StreamsException ex) {

                    fixError("Error when sent last commited SCN",ex);

                }

            }

        }

    }

// +++++++++++++++++++++++++++++++++++++++++++
// Debug subroutines
// +++++++++++++++++++++++++++++++++++++++++++

    public void log(String s) {
        log(s, false);
    }

    public static BufferedWriter logWriter = null;

    public synchronized void log(String s, boolean debug) {

        if (repl != null) {
            if (repl.debugPossible) {
                if (repl.debug) {
                    // One-time setup on the first debug-enabled message. If setup throws before
                    // debugmsgNo is incremented, it is attempted again on the next call.
                    if (debugmsgNo == 0) {

                        StringBuilder sbl = new StringBuilder();

                        try {

                            pgconnDEBUG = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb,
                                    Main.cfg.pguser, Main.cfg.pgpassword);
                            pgconnDEBUG.setAutoCommit(true);

                            // Updating pg_settings applies only to this connection's session.
                            // statement_timeout 20000 is in milliseconds, which is 20 seconds.
                            psDEBUGINS = pgconnDEBUG.prepareStatement(
                                    "update pg_settings set setting='MileMex maintainer connection' where name='application_name';" +
                                            "\n" + "update pg_settings set setting='20000' where name='statement_timeout';" );

                            psDEBUGINS.execute();

                            psDEBUGINS.close();

                            // The debug log table is emptied once at setup.
                            psDEBUGINS = pgconnDEBUG.prepareStatement(TRUNC_DEBUG_LOG);

                            psDEBUGINS.execute();

                            psDEBUGINS.close();

                            psDEBUGINS = pgconnDEBUG.prepareStatement(INS_DEBUG_LOG);

                            psDEBUGREAD = pgconnDEBUG.prepareStatement(READ_DEBUG_LOG);

                            psDEBUGUPD = pgconnDEBUG.prepareStatement(UPD_DEBUG_LOG);

                            debugmsgNo++;

                            sbl.append(DEBUG);
                            sbl.append(' ');
                            sbl.append("ACTIVE");

                            writeString2Log(sbl.toString(), debug);

                        } catch (SQLException ex) {

                            fixError("Error when debug",ex);

                        }

                    }

                }

            }

        }

        writeString2Log(s, debug);

    }

    static final String DEBUG = "DEBUG";
    /**
     * These strings are built from Main.cfg when the class is initialised, so the configuration
     * must be loaded before this class is first used.
     */
    static final String TRUNC_DEBUG_LOG = "truncate table " + Main.cfg.ora2pg_debuglog;

    static final String UPD_DEBUG_LOG = "update " + Main.cfg.ora2pg_debuglog
            + " set response_datetime=current_timestamp where response_datetime is null and id=?";

    static final String INS_DEBUG_LOG = "insert into " + Main.cfg.ora2pg_debuglog
            + " (xout,log_datetime,log_message) values('" + Main.cfg.xout + "',current_timestamp,?) returning id";

    static final String READ_DEBUG_LOG = "select response_datetime from " + Main.cfg.ora2pg_debuglog
            + " where id=? and response_datetime is not null";

    public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");

    public void writeString2Log(String s, boolean debug) {

        Long recID = null;

        DateTime dt = new DateTime();

        StringBuilder sbl = new StringBuilder();
        sbl.append(dt.toString(dtf));

        if (debug) {

            sbl.append(DEBUG);
            sbl.append(':');

        }

        sbl.append(s);

        System.out.println(sbl.toString());

        try {

            // The log is flushed after each line. A write failure is only reported to stdout.
            logWriter.write(sbl.toString());
            logWriter.write('\n');
            logWriter.flush();

        }
        catch (IOException ex) {
            System.out.println("Error when write to log");
        }

        if (repl != null)
            if (repl.debugPossible)
                if (repl.debug) {

                    sbl.setLength(0);
                    sbl.append(s);

                    try {

                        psDEBUGINS.setString(1,sbl.toString());
                        // The inserted row's id is kept so the step-wait below can poll for that
                        // row's response.
                        rsDEBUG = psDEBUGINS.executeQuery();
                        rsDEBUG.next();
                        recID = rsDEBUG.getLong(1);
                        rsDEBUG.close();

                        psDEBUGREAD.setLong(1, recID);

                    }
                    catch (SQLException ex) {
                        fixError("Error when debug",ex);
                    }

                }

        if (repl != null)
            if (repl.debugPossible)
                if (repl.debug) {

                    if (repl.debugBySteps) {

                        // In step mode this blocks until either a key press consumes one byte and
                        // stamps the row itself, or response_datetime is set on this row from
                        // outside.
                        while (true) {
                            try {

                                if (System.in.available() > 0) {
                                    System.in.read();
                                    psDEBUGUPD.setLong(1, recID);
                                    psDEBUGUPD.execute();
                                    return;
                                }

                                rsDEBUG = psDEBUGREAD.executeQuery();

                                if (rsDEBUG.next()) {
                                    rsDEBUG.close();
                                    return;
                                }

                                rsDEBUG.close();

                            }
                            catch (Exception ex) {
                                fixError("Error when debug",ex);
                            }

                        }

                    }

                }

    }

    public void DEBUG(String s) {
        log(s, true);
    }

// +++++++++++++++++++++++++++++++++++++++++++
// Make bind variable subroutine
// +++++++++++++++++++++++++++++++++++++++++++
    static XStreamOut xOut;
    public volatile boolean debug = Main.cfg.Debug;
    public volatile long CompressLOB = Main.cfg.CompressLOB;
    public boolean MultValUpdate = Main.cfg.MultValUpdate;
    public boolean MultValDelete = Main.cfg.MultValDelete;

    /**
     * This set only grows during the life of the instance.
     */
    HashSet<column> doNotCompressColumn= null;

    static dml DML = null;

    void makebind4chunk(StringBuilder sb, table t, ArrayList<Object> binds, ArrayList<Integer> bindsTypes,
            String OracleColName, Object o, StringBuilder sb2) {

        try {

            column c = t.o2pCol.get(OracleColName);

            if (debug)
                DEBUG("Make bind for chunked column " + c.ora_column);

            if(o instanceof LoWriter) {

                if (debug)
                    DEBUG("This is a lo chunked column");

                // A missing large object id, or zero bytes, binds NULL cast to oid. Otherwise the
                // id is bound as a string and cast to oid in SQL.
                if (((LoWriter) o).loid == null || ((LoWriter) o).bytes == 0) {

                    bindsTypes.add(Types.CHAR);
                    binds.add(null);

                    if (DML.type.equals("UPDATE") && MultValUpdate) {
                        sb.append("a.").append(c.pg_column_name).append(':').append(':').append("oid");
                        sb2.append('?');
                    }
                    else {
                        sb.append('?');
                        sb.append(':');
                        sb.append(':');
                        sb.append("oid");
                    }

                    if (debug)
                        DEBUG("Chunked column value=null");

                }
                else {

                    bindsTypes.add(Types.CHAR);
                    binds.add(String.valueOf(((LoWriter) o).loid));

                    // DML.bytes counts the large object's size, not the length of the bound id
                    // string.
                    DML.bytes = DML.bytes + ((LoWriter) o).bytes;

                    if (DML.type.equals("UPDATE") && MultValUpdate) {
                        sb.append("a.").append(c.pg_column_name).append(':'). append (':').append("oid");
                        sb2.append('?');
                    }
                    else {
                        sb2.append('?');
                    }

                    sb.append(':');
                    sb.append(':');
                    sb.append("oid");

                    if (debug)
                        DEBUG("Bind added DML bytes=" + DML.bytes);

                }

            }
            else if(o instanceof StringBuilder) {

                if (debug)
                    DEBUG("This is a string chunked column");

                StringBuilder osb = (StringBuilder) o;

                if (c.pg_func != null)
                    sb.append(c.pg_func);
                else if (DML.type.equals("UPDATE") && MultValUpdate) {
                    sb.append("a.").append(c.pg_column_name).append(':').append(':').append(c.pg_type);
                    sb2.append('?');
                }
                else if (DML.type.equals("INSERT")) {
                    sb2.append('?');
                    sb2.append(':').append(':').append(c.pg_type);
                }
                else {

                    // When sb is null or shorter than 6 characters the placeholder goes to sb2;
                    // otherwise it goes to sb.
                    if (sb == null || sb.length() < 6) {
                        sb2.append('?');
                        sb2.append(':').append(':').append(c.pg_type);
                    }
                    else {
                        sb.append('?');
                        sb.append(':').append(':').append(c.pg_type);
                    }

                }

                // Empty text is bound as SQL NULL, the same as a missing value.
                if (osb == null || osb.length() == 0) {

                    if (debug)
                        DEBUG("Chunked column value=null");

                    bindsTypes.add(Types.CHAR);
                    binds.add(null);

                }
                else {

                    boolean compressed = false;

                    if ( CompressLOB > 0 && (doNotCompressColumn == null || !doNotCompressColumn.contains(c)) ) {

                        // CompressLOB is a size in KiB. The text check uses the character count,
                        // but the compressed bytes come from getBytes() with the platform default
                        // charset, so the two lengths can differ.
                        if (osb.length() > CompressLOB * 1024 ) {

                            byte [] byteasrc = osb.toString().getBytes();

                            byte[] bytealz4 = lz4c.compress(byteasrc);

                            // The compressed form is kept only if it is no more than 60% of the
                            // source. A 100000-byte source must shrink to 60000 bytes or less.
                            // Otherwise the column goes into doNotCompressColumn and is never
                            // tried again by this instance.
                            if( (double) bytealz4.length/(double) byteasrc.length <= 0.6 ) {

                                if (debug)
                                    DEBUG("Compressed length = "+bytealz4.length+" Source length = "+byteasrc.length);

                                // The lz4bind carries the uncompressed length along with the
                                // compressed bytes.
                                binds.add( new lz4bind(bytealz4,byteasrc.length) );

                                bindsTypes.add(Types.CHAR);

                                compressed = true;

                            }
                            else {

                                if (doNotCompressColumn == null)
                                    doNotCompressColumn= new HashSet<column>();

                                doNotCompressColumn.add(c);

                            }

                        }

                    }

                    if (!compressed) {

                        bindsTypes.add(Types.CHAR);
                        binds.add(osb.toString());

                    }

                    int l = osb.length();

                    if (debug)
                        DEBUG("Bind added=" + osb.substring(0, Math.min(100, l)));

                    // DML.bytes counts the uncompressed character length, even when a compressed
                    // bind was used.
                    DML.bytes = DML.bytes + l;

                    if (debug)
                        DEBUG("DML bytes=" + DML.bytes);

                }

            }
            else {

                if (debug)
                    DEBUG("This is a binary chunked column");

                ByteArrayOutputStream obb = (ByteArrayOutputStream) o;

                if ( DML.type.equals("UPDATE") && MultValUpdate ) {

                    sb.append("a.").append(c.pg_column_name).append(':').append(':').append(c.pg_type);
                    sb2.append('?');

                }
                else if (DML.type.equals("INSERT"))
                    sb2.append('?');
                else {

                    if (sb == null || sb.length() < 6)
                        sb2.append('?');
                    else
                        sb.append('?');

                }

                if (obb == null || obb.size() == 0) {

                    bindsTypes.add(Types.BINARY);
                    binds.add(null);

                    if (debug)
                        DEBUG("Chunked column value=null");

                }
                else {

                    boolean compressed = false;

                    // Binary data is compressed only when CompressLOB is at least 1024, while text
                    // needs only CompressLOB > 0. With CompressLOB=512, text longer than 524288
                    // characters is compressed, but binary data never is.
                    if ( CompressLOB >= 1024 && (doNotCompressColumn == null || !doNotCompressColumn.contains(c)) ) {

                        if (obb.size() > CompressLOB * 1024 ) {

                            byte [] byteasrc = obb.toByteArray();

                            byte[] bytealz4 = lz4c.compress( byteasrc );

                            if( (double) bytealz4.length/(double) byteasrc.length <= 0.6 ) {

                                if (debug)
                                    DEBUG("Compressed length = "+bytealz4.length+" Source length = "+byteasrc.length);

                                binds.add( new lz4bind(bytealz4,byteasrc.length) );
                                bindsTypes.add(Types.BINARY);

                                compressed = true;

                            }
                            else {

                                if (doNotCompressColumn == null)
                                    doNotCompressColumn= new HashSet<column>();

                                doNotCompressColumn.add(c);

                            }

                        }

                    }

                    if( !compressed ) {
                        bindsTypes.add(Types.BINARY);
                        binds.add(obb.toByteArray());
                    }

                    DML.bytes = DML.bytes + obb.size();

                    if (debug)
                        DEBUG("Bind added");

                    if (debug)
                        DEBUG("DML bytes=" + DML.bytes);

                }

            }

        }
        catch (Exception ex) {
            // Failures are reported with the Oracle table and column name.
            fixError("Error when make bind variable for chunked column " + t.ora_schemaDora_table + '.' + OracleColName , ex);
        }

    }

    void makebind(StringBuilder sb, table t, ArrayList<Object> binds, ArrayList<Integer> bindsTypes, ColumnValue cv,
            boolean where, StringBuilder sb2) {

        try {

            column c = t.o2pCol.get(cv.getColumnName());

            if (cv instanceof ChunkColumnValue) {

                // The chunk map is shared across instances. It is created lazily and reset to null
                // when empty.
                if (chunks == null)
                    chunks = new HashMap<>();

// Search & remove column from chunks HashMap

                if (!chunks.containsKey(c.ora_column)) {

                    ChunkColumnValue ccv = (ChunkColumnValue) cv;

                    // Types 1, 3, 4 and 5 accumulate into a StringBuilder; every other type
                    // accumulates into a ByteArrayOutputStream. A column with no accumulated data
                    // gets an empty holder, which makebind4chunk binds as NULL.
                    switch (ccv.getChunkType()) {

                    case 1:
                    case 3:
                    case 4:
                    case 5:

                        { Object o = new StringBuilder();
                            chunks.put(ccv.getColumnName(), o);
                        }

                        break;

                    default:

                        { Object o = new ByteArrayOutputStream();
                            chunks.put(ccv.getColumnName(), o);
                        }

                        break;

                    }

                }

                // The builders are passed in swapped order: this method's sb2 becomes the sb
                // parameter of makebind4chunk, and this method's sb becomes its sb2. Any change to
                // either signature must keep that in mind.
                makebind4chunk(sb2, t, binds, bindsTypes, c.ora_column, chunks.get(c.ora_column), sb);

                chunks.remove(c.ora_column);

                if ( chunks.size() == 0 )
                    chunks = null;

                return;

            }

            if (debug)
                DEBUG("Make bind for " + c.ora_column);

            // whereIndexInBinds is -1 until set. It is recorded once per DML as the index the
            // first WHERE bind will take.
            if (where)
                if (DML.whereIndexInBinds == -1) {

                    if (debug)
                        DEBUG("Bind for where");

                    DML.whereIndexInBinds = binds.size();

                }

            if (debug)
                DEBUG("Make bind for ordinar column");

            // When a pg_func exists or the Oracle and PostgreSQL type classes differ, the value is
            // bound as a string. PostgreSQL then converts it through the function or the ::type
            // cast.
            if (c.pg_func != null || c.ora_tc != c.pg_tc) {

                if (debug)
                    if (c.pg_func != null)
                        DEBUG("Pg_func = " + c.pg_func + "->string bind");
                    else if (c.ora_tc != c.pg_tc)
                        DEBUG("Conflict datatypes " + "->string bind");

                if (where)
                    sb.append('=');

                // The bind is added before the SQL text, so binds stays in the same order as the
                // placeholders.
                binds.add(cv.getColumnData().stringValue());

                if (debug)
                    DEBUG("Bind added=" + cv.getColumnData().stringValue());

                bindsTypes.add(Types.CHAR);

                DML.bytes = DML.bytes + cv.getColumnData().stringValue().length();

                if (debug)
                    DEBUG("DML bytes=" + DML.bytes);

                if (c.pg_func != null) {

                    if (debug)
                        DEBUG("Pg_func " + c.pg_func + " added");

                    sb.append(c.pg_func);

                }
                else if (DML.type.equals("UPDATE") && MultValUpdate) {
                    sb.append("a.").append(c.pg_column_name);
                    sb2.append('?');
                    sb2.append(':').append(':').append(c.pg_type);
                }
                else {
                    sb.append('?');
                    sb.append(':').append(':').append(c.pg_type);
                }

                return;

            }
            else {

                if (debug)
                    DEBUG("No pg_func, no datatypes conflict");

            }

            // A null value in a WHERE clause becomes "is null" with no bind added, because "= ?"
            // bound to NULL never matches in SQL.
            if ((cv.getColumnData() == null || cv.getColumnData().isNull()) && where) {

                if (debug)
                    DEBUG("Null data -> 'is null' added");

                sb.append(" is null ");

                return;

            }
            else {

                if (where)
                    sb.append('=');

                // For multi-value UPDATE or DELETE, the main text refers to the column through
                // alias a with a cast, and the placeholder goes to sb2.
                if ( ( DML.type.equals("UPDATE") && MultValUpdate ) || ( DML.type.equals("DELETE") && MultValDelete ) ) {

                    sb.append("a.").append(c.pg_column_name).append(':').append(':').append(c.pg_type);
                    sb2.append('?');

                }
                else {
                    sb.append('?');
                }

            }

            // Only non-null values count toward DML.bytes.
            if (cv.getColumnData() != null && !cv.getColumnData().isNull()) {

                DML.bytes = DML.bytes + cv.getColumnData().getLength();

                if (debug)
                    DEBUG("DML bytes=" + DML.bytes);

            }

            bind(cv, c, binds, bindsTypes, sb);

        }
        catch (Exception ex) {
            fixError("Error when make bind variable for column " + t.ora_schemaDora_table + '.' + cv.getColumnName(), ex);
        }

    }


}
