package milemex;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import oracle.streams.StreamsException;
import oracle.streams.XStreamOut;

public class replicator implements Runnable {

    public String dmlSource = "XSTREAM";

    replicator repl;
    public static LZ4Factory lz4fNative;
    public static LZ4Factory lz4fJAVA;
    public static LZ4Compressor lz4c;

    String replicatorError = null;
    String replicatorResponse = null;

    Thread thread;

    public Timestamp starttime;

    /**
     * The "c" variants tag the coraconn session, so the two Oracle sessions can be told apart by
     * module and client_info.
     */
    static final String SETMODULE = "begin dbms_application_info.set_module('MileMex', '" + Main.cfg.xout + "'); end;";
    static final String SETCLINFO = "begin dbms_application_info.set_client_info('MileMex " + Main.cfg.xout + "'); end;";
    static final String SETMODULEC = "begin dbms_application_info.set_module('Ora2PgSyncXc', '" + Main.cfg.xout + "'); end;";
    static final String SETCLINFOC = "begin dbms_application_info.set_client_info('Ora2PgSyncXc " + Main.cfg.xout + "'); end;";
    public AtomicBoolean shutdown = new AtomicBoolean(false);
    public AtomicBoolean slotsShutdown = new AtomicBoolean(false);
    public AtomicBoolean monitorShutdown = new AtomicBoolean(false);
    /**
     * Holds the mode chosen for the end of the run, such as STOP, STOP_AND_RESTART or ERROR.
     * Shutdown copies it into status.
     */
    public AtomicReference whatToDoAfterCircle = new AtomicReference("");

    public static LCRhandler LCRhdlr;

    static XStreamOut xOut;

    static String INSERR4SKIP = "insert into <table>(xout,slot_name,ora_schema,ora_table,dml_type,sqlcode,sqlstate,pg_constraint,condition,rule_no)values(?,   ?,        ?          ?,        ?,  ?,      ?,       ?,              ?,              ?,        ?,       ?,  ?)";
    public HashMap<String, slotQueue> queues = new HashMap();
    public HashMap<String, slotInstance> slots = new HashMap();

    static Connection pgconn;
    static Connection pgtconn;
    static Connection lopgtconn = null;
    static Connection oraconn;
    public static Connection coraconn;
    static ResultSet rs;
    static PreparedStatement ps;
    public volatile byte[] minPos = null;
    public volatile long minSCN = 0;

    public monitor Monitor = null;

    public static File logWorkFile = null;
    public static BufferedWriter logWriter = null;

    public AtomicReference status = new AtomicReference("STARTING");

    /**
     * A configured size of 0 means no discard result cache is built.
     */
    public volatile long DiscardQueryesResultCacheSize = Main.cfg.DiscardQueryesResultCache;
    public long otimeMinusJtime = 0;
    int splittedCount = 0;

    OLR olr;

    public class tx {

        HashSet<String> slots;
        byte[] commitPos;
        long bytes = 0;
        long dmls = 0;
        /**
         * Creation time of the transaction record, in milliseconds since the epoch.
         */
        long whenopen = System.currentTimeMillis();
    }

    /**
     * Built at class load from Main.cfg and Main.crypter, so both must be set up before this class
     * is first touched. ":oci:" in the URL is replaced by ":thin:".
     */
    public static final String XCONNECT_INFO = Main.crypter.encrypt("DBConnect:" + "XSTREAM" + ";"
            + "NAME" + ":" + "XSTREAM" + ";"
            + "USERNAME" + ":" + Main.cfg.oraxuser + ";"
            + "PASSWORD" + ":" + Main.cfg.oraxpassword + ";"
            + "URL" + ":" + Main.cfg.oraxdb.replace(":oci:", ":thin:") + ";"
            + "SCHEMA" + ":" + Main.cfg.oraxuser + ";");

    public static final String PGTCONNECT_INFO = Main.crypter.encrypt("DBConnect:" + "PGTARGET" + ";"
            + "NAME" + ":" + "PGTARGET" + ";"
            + "USERNAME" + ":" + Main.cfg.pgtuser + ";"
            + "PASSWORD" + ":" + Main.cfg.pgtpassword + ";"
            + "URL" + ":" + "jdbc:postgresql://" + Main.cfg.pgtdb + ";"
            + "SCHEMA" + ":" + "public" + ";");

    public static final String SCN2TIMESTAMP = "select scn_to_timestamp(?) from dual";
    PreparedStatement psScn2Timestamp;
    ResultSet rsScn2Timestamp;

    tx ctx = null;
    boolean istx = false;
    public boolean LUI = false;

    public HashMap<String, Integer> DiscardQueryMap = null;
    public volatile Cache<String, Boolean> DiscardQueryesResultCache = null;
    public AtomicLong DiscardQueryesResultChacheAttempts = new AtomicLong(0);
    public AtomicLong DiscardQueryesResultChacheHit = new AtomicLong(0);
    public volatile boolean DiscardQueryesResultChacheRebulding = false;

    public volatile long OLRnetreadBytes = 0;

    public volatile long OLRnetread = 0;
    public volatile long OLRnetwrite = 0;
    public volatile long OLR2LCR = 0;
    public volatile long LCR2DML = 0;

    static String DMLTYPE;

    public replicator() {

        // The comparison ignores case, and any value other than OLR keeps XSTREAM.
        if (Main.cfg.dmlsource.toUpperCase().equals("OLR")) {
            dmlSource = "OLR";
        }
        try {

            // getSCNFromPosition is called once on a zero-filled 33-byte position. A failure is
            // only printed to stdout and does not stop construction. minPos goes back to null
            // whatever the outcome.
            minPos = new byte[33];
            try {
                minSCN = getSCNFromPosition(minPos);
            } catch (Exception ex) {
                System.out.println("Error:"+ex.toString());
            }
            minPos = null;

            // The work log is recreated on every start. Output appears under the .rep name only
            // after closeLog.
            logWorkFile = new File(Main.cfg.outfile + ".rep.work");
            if (logWorkFile.exists()) {
                logWorkFile.delete();
            }
            logWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logWorkFile))));
            logWriter.write("MileMex v5.1.0.0 (c)2025 Sample Software Company. This utility replicates data changes from Oracle to PostgreSQL using Oracle XStream Outbound server or Oracle Logical Replicator (OLR).");
            logWriter.write('\n');

            try {
                lz4fNative = LZ4Factory.nativeInstance();

            } catch (UnsatisfiedLinkError | ExceptionInInitializerError e) {
                // UnsatisfiedLinkError and ExceptionInInitializerError are Errors, not Exceptions,
                // so they need their own catch. Every failure path falls back to the pure-Java
                // unsafe factory.
                lz4fNative = null;
                log("Warning:lz4 native decompressor was disabled for this platform.");
                lz4fJAVA = LZ4Factory.unsafeInstance();

            } catch (Exception ex) {
                lz4fNative = null;
                log("Warning:lz4 native decompressor was disabled for this platform.");
                lz4fJAVA = LZ4Factory.unsafeInstance();
            }

            // Both checks run in turn, so when lz4fJAVA is set its compressor replaces the native
            // one. The native compressor is kept only while lz4fJAVA is still null.
            if (lz4fNative != null) {
                lz4c = lz4fNative.highCompressor();
            }

            if (lz4fJAVA != null) {
                lz4c = lz4fJAVA.highCompressor();
            }

            pgconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb, Main.cfg.pguser, Main.cfg.pgpassword);
            pgconn.setAutoCommit(true);
            // Both settings go in one statement text, split by a semicolon. Updating pg_settings
            // changes them for this session only. statement_timeout is in milliseconds, so 20000
            // means 20 s.
            ps = pgconn.prepareStatement("update pg_settings set setting='MileMex maintainer connection' where name='application_name';\n"
                    + "update pg_settings set setting='20000' where name='statement_timeout';");
            ps.execute();
            ps.close();
            // "if not exists" makes this safe to run on every start.
            ps = pgconn.prepareStatement("alter table " + Main.cfg.ora2pg_tab + " add column if not exists discard_db text");
            ps.execute();
            ps.close();

            // LUI stays false unless the reply is exactly "LUI available".
            if (Main.updLUIconn(pgconn).equals("LUI available")) {
                log("LUI available");
                LUI = true;
            }

            pgtconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgtdb, Main.cfg.pgtuser, Main.cfg.pgtpassword);
            pgtconn.setAutoCommit(true);
            ps = pgtconn.prepareStatement("update pg_settings set setting='MileMex maintainer connection' where name='application_name';\n"
                    + "update pg_settings set setting='20000' where name='statement_timeout';");
            ps.execute();
            ps.close();
            ps = pgtconn.prepareStatement("select version()");
            rs = ps.executeQuery();
            rs.next();
            log("Connected to " + rs.getString(1));
            log("pgdb=" + Main.cfg.pgdb);
            log("pguser=" + Main.cfg.pguser);

            rs.close();
            ps.close();

            oraconn = DriverManager.getConnection(Main.cfg.oraxdb, Main.cfg.oraxuser, Main.cfg.oraxpassword);
            coraconn = DriverManager.getConnection(Main.cfg.oraxdb, Main.cfg.oraxuser, Main.cfg.oraxpassword);

            CallableStatement cs;
            // Both Oracle sessions get the same NLS settings, so dates, timestamps and numbers
            // come back as text in one fixed format. Numbers use '.' as the decimal mark and a
            // space as the group separator.
            cs = oraconn.prepareCall("begin\n"
                    + "  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n"
                    + "  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n"
                    + "  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n"
                    + "  execute immediate q'[alter session set nls_numeric_characters = '. ']';\n"
                    + "end;"
            );
            cs.execute();
            cs.close();

            cs = coraconn.prepareCall("begin\n"
                    + "  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n"
                    + "  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n"
                    + "  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n"
                    + "  execute immediate q'[alter session set nls_numeric_characters = '. ']';\n"
                    + "end;"
            );
            cs.execute();
            cs.close();

            cs = oraconn.prepareCall(SETMODULE);
            cs.execute();
            cs.close();

            cs = coraconn.prepareCall(SETMODULEC);
            cs.execute();
            cs.close();

            cs = oraconn.prepareCall(SETCLINFO);
            cs.execute();
            cs.close();

            cs = coraconn.prepareCall(SETCLINFOC);
            cs.execute();
            cs.close();

            ps = oraconn.prepareStatement("select * from v$version");
            rs = ps.executeQuery();
            rs.next();
            log("Connected to " + rs.getString(1));
            log("oradb=" + Main.cfg.oradb);
            log("orauser=" + Main.cfg.orauser);

            rs.close();
            ps.close();

            // Runs only when no charset is configured. Any NLS_CHARACTERSET containing "1251" maps
            // to Windows-1251; every other value maps to UTF-8.
            if (Main.cfg.CharSet4XMLtype.equals("")) {
                ps = oraconn.prepareStatement("SELECT value FROM nls_database_parameters WHERE parameter = 'NLS_CHARACTERSET'");
                rs = ps.executeQuery();
                rs.next();

                log("Database characterset=" + rs.getString(1));
                if (rs.getString(1).contains("1251")) {
                    Main.cfg.CharSet4XMLtype = "Windows-1251";
                } else {
                    Main.cfg.CharSet4XMLtype = "UTF-8";
                }

                rs.close();
                ps.close();

            }

            psScn2Timestamp = coraconn.prepareStatement(SCN2TIMESTAMP);

            createSP();
            createProc();
            createProcPar();
            createErrLog();
            createErrHndl();
            createSlotTable();
            createPrettyFunc();
            createDebugLogTable();
            createStats();
            createPgDMLStat();
            createComments();

            readTablesDef();
            readingParamsFromTable();
            readError4Hndl();
            checkTimes();
            getStartMinPosAndSCN();

            // A size of 0 or below leaves the cache null, and a cache that already exists is kept.
            if ((DiscardQueryesResultCache == null) && (DiscardQueryesResultCacheSize > 0)) {
                DiscardQueryesResultCache = Caffeine.newBuilder().maximumSize(DiscardQueryesResultCacheSize).build();
            }

            // Only rows with no exclude and no problem marker produce slots. slot_u takes
            // precedence over slot, and distinct drops repeated names.
            ps = pgconn.prepareStatement("select distinct coalesce(slot_u,slot) from <table> where exclude is null and coalesce(slot_u,slot) is not null and problem is null".replace("<table>", Main.cfg.ora2pg_tab));
            rs = ps.executeQuery();
            while (rs.next()) {

                // otimeMinusJtime is a long passed by value, so each queue keeps the offset it had
                // at construction. Later changes to the field do not reach existing queues.
                slotQueue sq = new slotQueue(otimeMinusJtime);

                // queues and slots share the same key. A name that appears both here and among the
                // generated S-names below keeps only the later entry.
                queues.put(rs.getString(1), sq);

                slotInstance si = new slotInstance(rs.getString(1), sq, this);
                // Threads are created as daemons but not started here. Daemon threads do not keep
                // the JVM alive.
                si.thread = new Thread(si);
                si.thread.setDaemon(true);
                si.thread.setName("ora2pg_" + rs.getString(1));
                slots.put(rs.getString(1), si);
            }
            rs.close();
            ps.close();

            // INSERR4SKIP is static, so after the first replacement no placeholder remains and
            // later constructions leave it as it is.
            INSERR4SKIP = INSERR4SKIP.replace("<table>", Main.cfg.ora2pg_errhndl);

            if ((splittedCount <= 0) || (Main.cfg.slots4split >= 1)) {
                // With slots4split below 1 no numbered slots are made. Names are "S" plus i
                // left-padded with "0" to four characters, so i=12 gives S0012.
                for (int i = 1; i <= Main.cfg.slots4split; i++) {
                    String slotName = "S" + Main.leftPad(String.valueOf(i), 4, "0");
                    slotQueue sq = new slotQueue(otimeMinusJtime);
                    queues.put(slotName, sq);
                    slotInstance si = new slotInstance(slotName, sq, this);
                    si.thread = new Thread(si);
                    si.thread.setDaemon(true);
                    si.thread.setName("ora2pg_" + slotName);
                    slots.put(slotName, si);
                }
            }

            // DUMMY is registered last, so it replaces any configured or generated slot of the
            // same name in both maps.
            slotQueue sq = new slotQueue(otimeMinusJtime);
            queues.put("DUMMY", sq);
            slotInstance si = new slotInstance("DUMMY", sq, this);
            si.thread = new Thread(si);
            si.thread.setDaemon(true);
            si.thread.setName("ora2pg_DUMMY");
            slots.put("DUMMY", si);

            removeUnnecessarySlots();

            starttime = new Timestamp(System.currentTimeMillis());

            Monitor = new monitor(pgtconn, this);
            Monitor.thread = new Thread(Monitor);
            Monitor.thread.setDaemon(true);

            LCRhdlr = new LCRhandler();

        } catch (Exception ex) {
            log("Error when create replicator:" + ex.toString());
            fixError("Error when create replicator:", ex);
            System.exit(-1);
        }
    }

    /**
     * Closes the work log and renames it to outfile.rep, replacing an older file of that name. A
     * close error is ignored and the rename is still attempted.
     */
    static void closeLog() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException ex) {
            }
            File outFile = new File(Main.cfg.outfile + ".rep");
            if (outFile.exists()) {
                outFile.delete();
            }
            logWorkFile.renameTo(outFile);
        }

    }

    void Shutdown() {
        // In STOP and STOP_AND_RESTART modes slotsShutdown stays false. The joins below then wait
        // until each slot thread ends on its own.
        if ((!((String) whatToDoAfterCircle.get()).equals("STOP")) && (!((String) whatToDoAfterCircle.get()).equals("STOP_AND_RESTART"))) {
            log("Shutdown ".concat((String) whatToDoAfterCircle.get()).concat(" mode"));
            slotsShutdown.set(true);
        } else {
            log("Shutdown in STOP_POINT mode");

        }
        log("Waiting for slots complete work");
        if (slots != null) {
            for (String s : slots.keySet()) {

                slotInstance si = slots.get(s);
                if ((si.thread != null) && si.thread.isAlive()) {
                    try {
                        si.thread.join();
                    } catch (InterruptedException ex) {

                    }
                }

            }
        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
        }

        log("Waiting for monitor complete work");
        // The monitor is told to stop only after every slot thread has been joined.
        monitorShutdown.set(true);
        if ((Monitor != null) && (Monitor.thread != null) && Monitor.thread.isAlive()) {
            try {
                Monitor.thread.join();
            } catch (InterruptedException ex) {
            }
        }

        if (xOut != null) {
            log("Detach from ".concat(Main.cfg.xout).concat(" outbound server"));
            try {
                xOut.detach(0);
            } catch (StreamsException ex) {
            }
        }

        if (olr != null) {
            olr.disconnect();
        }

        // status takes the final mode, for example ERROR after fixError. It is stored with the
        // last error and response text, and the state and command columns are cleared.
        try {
            status.set((String) whatToDoAfterCircle.get());
            ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_proc + " set logmnr_state=null,capture_state=null,xout_state=null,command=null,error=?, status=?,response=? where xout=?");
            ps.setString(1, replicatorError);
            ps.setString(2, (String) status.get());
            ps.setString(3, replicatorResponse);
            ps.setString(4, Main.cfg.xout);
            ps.execute();
            ps.close();
            // A commit is needed only if autocommit was turned off since this connection opened,
            // because it opened with autocommit on.
            if (!pgconn.getAutoCommit()) {
                pgconn.commit();
            }
        } catch (Exception ex) {
            log("Error when update monitor table :" + ex.toString());
        }

        try {
            log("Logoff from Oracle and PostgreSQL");
            // One failing close skips every close after it in this block.
            if (lopgtconn != null) {
                lopgtconn.close();
            }
            pgconn.close();
            pgtconn.close();
            oraconn.close();
            coraconn.close();
        } catch (Exception ex) {
            log("Error when closing connection :" + ex.toString());
        }

        log("Progamm complete");
        // closeLog runs last so every log line above reaches the file before the rename.
        closeLog();

    }

    /**
     * Logs the location, SQLState, message and stack trace, marks the run as ERROR and raises
     * shutdown. It exits the JVM with -1 when repl is null. A non-SQL exception with no message is
     * logged as "null pointer exception", whatever its type.
     */
    public void fixError(String where, Exception ex) {
        String sqlCode = null;
        String message = null;

        if (ex instanceof java.sql.SQLException) {
            SQLException sex = (SQLException) ex;
            sqlCode = sex.getSQLState();
            message = sex.getMessage();
        } else {
            message = ex.getMessage();
            if (message == null) {
                message = "null pointer exception";
            }
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.flush();

        String stackTrace = writer.toString();

        StringBuilder sb = new StringBuilder();
        sb.append(where);
        sb.append('\n');
        if (sqlCode != null) {
            sb.append("SQLState:" + sqlCode);
            sb.append('\n');

        }
        if (message != null) {
            sb.append("MESSAGE:" + message);
            sb.append('\n');
        }

        if (stackTrace != null) {
            sb.append("StackTrace:" + stackTrace);

        }
        log(sb.toString());

        // ERROR is neither STOP nor STOP_AND_RESTART, so a later Shutdown raises slotsShutdown and
        // stores ERROR as the status.
        whatToDoAfterCircle.set("ERROR");

        replicatorError = sb.toString();
        shutdown.set(true);

        if (repl == null) {
            log("Programm complete.");
            System.exit(-1);
        }

    }
}
