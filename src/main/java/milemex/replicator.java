/*
 * Reads Oracle change records from an XStream outbound server or an OLR connection, turns each row
 * change into a PostgreSQL statement with typed binds, and queues it to per-slot queues that
 * slotInstance threads drain. The constructor opens the connections, creates the service tables,
 * loads table, column, parameter and rule definitions, and builds one queue and thread per slot;
 * start() then attaches, loops over incoming records and ends in Shutdown. Per-record state such
 * as DML, DMLTYPE, chunks, SlotSelected and ctx is static and shared by the handler and createDML,
 * and is valid only for the record in hand. After each pass the lowest committed position across
 * the queues is reported back to the source.
 */
package milemex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import oracle.streams.XStreamOut;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import java.io.BufferedWriter;
import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;
import oracle.streams.StreamsException;
import java.util.Map;
import oracle.jdbc.OracleConnection;
import com.ezylang.evalex.Expression;
import java.time.ZonedDateTime;
import java.util.Set;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import java.io.ByteArrayOutputStream;
import java.sql.Types;
import oracle.streams.ChunkColumnValue;
import oracle.streams.ColumnValue;
import oracle.streams.XStreamUtility;
import org.joda.time.DateTime;
import com.ezylang.evalex.data.EvaluationValue;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.streams.RowLCR;
import oracle.streams.DDLLCR;
import oracle.streams.LCR;
import oracle.streams.XStreamLCRCallbackHandler;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import oracle.xdb.XMLType;
// Replication runner: reads the changes from XStream or OLR, turns them into DML and queues them
// to the slots.
public class replicator implements Runnable {
    /**
     * Upper-case hex digits indexed by a 4-bit value; byteToHex and bytesToHex take the high
     * nibble first, so the byte 0x3C yields "3C".
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Compared with the text that Main.updLUIconn returns for the maintainer connection; an exact
     * match sets LUI to true in the constructor and is written to the log.
     */
    public static final String LUIY="LUI available";
    public static final String XSTREAM_SOURCE="XSTREAM", OLR_SOURCE="OLR";
    /**
     * Chooses the input path: XSTREAM by default, OLR when the configured dmlsource equals OLR
     * ignoring case. The value decides how start() attaches and receives and how
     * getSCNFromPosition decodes positions, so it must be settled before the constructor first
     * decodes a position.
     */
    public String dmlSource= XSTREAM_SOURCE;
    public static final String NEW="[NEW]",OLD="[OLD]",XMLTYPE="XMLTYPE",CLOB="CLOB",LONG="LONG",LONG_RAW="LONG RAW",BLOB="BLOB",NCLOB="NCLOB";
    /**
     * Flag names a replication condition can read; readTablesDef, evaluateReplCond and the discard
     * binding in createDML use the same texts as literals.
     */
    public static final String I_U_D="I_U_D",I="I",U="U",D="D";
    public static final String RCF="Replicaton condition = FALSE";
    public static final String SELF_UPDATE="SELF-UPDATE";
    public static final String LO="lo";
    /**
     * Set to this instance at the beginning of start(). While it is null, fixError ends the JVM
     * and log never opens the debug connection, so every error raised during construction ends the
     * process.
     */
    replicator repl;
    public static final char T='t';
    public static final String OID="oid",SELECT="SELECT ";
    public static final String BEXBADCLAUSE = "Call getNextException to see other errors in the batch.";
    public static final String SQLSTATETIMEOUT = "57014";
    /**
     * Session settings for the large-object connection opened by getLoPgConn: an application name,
     * a statement timeout of 100000 ms and session_replication_role set to replica, which in
     * PostgreSQL keeps ordinary triggers from firing. The three updates are sent as one
     * multi-statement text.
     */
    static final String PGLOSETTINGS= "update pg_settings set setting='MileMex:LoWriter' where name='application_name';\n"+
            "update pg_settings set setting='100000' where name='statement_timeout';\n" +
            "update pg_settings set setting='replica' where name='session_replication_role'";
    /**
     * LZ4 factories: the constructor tries the native one first, and creates the one from
     * unsafeInstance only when that attempt throws.
     */
    public  static LZ4Factory lz4fNative;
    public  static LZ4Factory lz4fJAVA;
    /**
     * High compressor used by makebind4chunk for large chunked values; static, so every instance
     * shares it.
     */
    public static LZ4Compressor lz4c;
    /**
     * True only while start() runs its receive loop; log and writeString2Log check it before
     * touching the debug table, so setup and shutdown messages never reach the database.
     */
    public  boolean debugPossible = false;
    /**
     * Error text recorded by fixError; once it is set, processLCR ignores every further record,
     * and Shutdown stores it in the process table's error column.
     */
    String replicatorError = null;
    String replicatorResponse = null;
    Thread thread;
    public Timestamp starttime;
    

    //Timestamp for only new entires in stop point table will be process
    public Timestamp ostarttime;

    /**
     * Counts debug messages since debugging was switched on; zero tells log to open the debug
     * connection and truncate the debug table before writing. readingParamsFromTable resets it to
     * zero when Debug goes off, so the next switch-on starts with an empty debug table.
     */
    long debugmsgNo = 0L;
    
    /**
     * Thresholds below which a transaction's commit is held back instead of queued: TxMinBytes is
     * in kilobytes and multiplied by KBYTE before comparison, TxMinMsec is measured from ctx
     * creation. With TxMinBytes 64 a transaction stays small while it has fewer than 65536 bytes.
     * readingParamsFromTable may replace all three at run time, hence volatile.
     */
    volatile long TxMinBytes=Main.cfg.TxMinBytes;
    volatile long TxMinDMLs = Main.cfg.TxMinDMLs;
    volatile long TxMinMsec = Main.cfg.TxMinMsec;

    /**
     * Batch limits and the memory throttle percentage, taken from the configuration and replaced
     * by readingParamsFromTable; this class only stores them.
     */
    volatile int BatchMaxDMLs = Main.cfg.BatchMaxDMLs;
    volatile long BatchMaxBytes = Main.cfg.BatchMaxBytes;
    volatile int ThrottleMemPct = Main.cfg.ThrottleMemPct;

    /**
     * Binary size units; KBYTE turns the kilobyte settings TxMinBytes and CompressLOB into bytes
     * before they are compared with byte or character counts.
     */
    final static long KBYTE=1024L;
    final static long MBYTE=KBYTE*KBYTE;
    final static long GBYTE=KBYTE*KBYTE*KBYTE;

    final static String TRUNCATE_TABLE="TRUNCATE TABLE", IDLE_COMMIT="IDLE_COMMIT";
    final static String IN="In:", OUT="Out:", QU="Q:", SU="S", RATE="Rate:", LAG="Lag:";
    final static char SLASH='/', SEC='s';
    final static String SS="s",RS="r", ADOT="a.", ASA=" as a", SQLCode="SQLCode",SQLState="SQLState", PgConstraint="PgConstraint",
            OraSchema="OraSchema", OraTable="OraTable", PgSchema="PgSchema", PgTable="PgTable",DMLType="DMLType",
            BatchStmt="BatchStmt", FullStmt="FullStmt", SCN="SCN", Message="Message",
            NoInBatch="NoInBatch",NoInBind="NoInBind", BatchDMLs="BatchDMLs",BatchBytes="BatchBytes", TxDMLs="TxDMLs",TxBytes="TxBytes",
            ConnState="ConnState", RepeatMode="RepeatMode", RepeatPossible="RepeatPossible", SkipPossible="SkipPossible",
            StackTrace="StackTrace", SkipByRuleNo="Skip by rule No ", RepeatTxByRuleNo="Repeat transaction by rule No ",
            UNSUCCESSFUL=" unsuccessful!";
    /**
     * PL/SQL block run on both Oracle sessions in the constructor; it fixes the session's date,
     * timestamp, timestamp-with-zone and numeric formats, with '.' as decimal separator, so values
     * turned into text through these sessions have one layout whatever the database defaults are.
     */
    final static String DTFRMT="begin\n"+
            "  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n"+
            "  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n"+
            "  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n"+
            "  execute immediate q'[alter session set nls_numeric_characters = '. ']';\n"+
            "end;";
    /**
     * Module and client-info calls that label the Oracle sessions: the plain pair runs on oraconn
     * and the C pair on coraconn, each carrying the configured xout name so the two sessions can
     * be told apart.
     */
    final static String SETMODULE="begin dbms_application_info.set_module('MileMex', '"+Main.cfg.xout+"'); end;";
    static final String SETCLINFO = "begin dbms_application_info.set_client_info('MileMex " + Main.cfg.xout + "'); end;";
    static final String SETMODULEC = "begin dbms_application_info.set_module('Ora2PgSyncXc', '" + Main.cfg.xout + "'); end;";
    static final String SETCLINFOC = "begin dbms_application_info.set_client_info('Ora2PgSyncXc " + Main.cfg.xout + "'); end;";
    final static String SETMODULEM="begin dbms_application_info.set_module('Ora2PgSyncXm', '"+Main.cfg.xout+"'); end;";
    final static String SETCLINFOM="begin dbms_application_info.set_client_info('Ora2PgSyncXm "+Main.cfg.xout+"'); end;";
    final static String DISCARD_QUERY="DISCARD_QUERY",DISCARD="DISCARD";
    final static String PGSTATACTIVITY="select pid,state,wait_event,wait_event_type from pg_stat_activity where pid in (";
    final static String Y="Y",N="N", WE=" WE:",WT=" WT:";
    final static String TABLE_="TABLE", PHASE="Phase", UPDCNT0="UPDCNT0", UPDCNT2="UPDCNT2", UPDATECOUNTEQ="Update count = ",UPDATECOUNTSB=" but should be  = ";
    final static String MULTVAL="~~~~(Multiple values: <N> rows)~~~~\n", ACTIVE="ACTIVE", READ_OLR="READ OLR", OLR_LCR="OLR->LCR",DOTS=".",DEBUG="DEBUG";
    static final String TERMINATED="TERMINATED", DUMMY="DUMMY", STOPPOINT="STOP",STOPRESTART="STOP_AND_RESTART";
    static final String REBUILDPROCINFO="Process table rebuilded in maintainer Postgres";
    static final String REBUILDSLOTSINFO="Slots table rebuilded in maintainer Postgres";
    static final String REBUILDSLOTSINFOT="Slots table rebuilded in target Postgres";
    static final String REBUILDSLOTST="Slots table rebuilded in target Postgres";
    static final String REBUILDSTATS="Statistics table rebuilded in maintainer Postgres";
    static final String REBUILDPGDMLSTATS="PgDML statistics table rebuilded in maintainer Postgres";
    final static String COMMAND="<command>", BOOLEAN ="boolean",NUMBER="number";
    final static char SPACE=' ';
    final static String STATUS="STATUS",SPACES=" ",BX="\\\\x", NULL="null",BYTEA="bytea";
    final static char DOT = '.', DDOT=':';
    final static String DEBUGCOMPLETE="DEBUG COMPLETE",ROW_ID="ROW_ID",CLIENTREAD="ClientRead",THROTTLED="THROTTLED",
            SKIPsmall="skip",REPEATtx="repeat transaction",ANSWER="ANSWER TO USER: ",RESTARTING="RESTARTING",
            ARCLOG="Archive log", DELETED="deleted";

    final static String DDOTS=":", EMPTY="", USING=" using ",DONE="done";
    final static String ISNULL=" is null ", IS=" is ", INTO=" into ", VALUES="\nvalues ";
    final static String SET=" set ", FROM=" from ", WHERE=" where ", AND=" and ";
    final static char EQ='=', OPENB='(', CLOSEB=')', COMMA=',', Q = '?', AP='\'', CR='\n';
    final static String  CRS="\n", STARTING="STARTING", IDLE="IDLE", SEEK="SEEK", DDL="DDL",STOP="STOP",ABORT="ABORT", MINUS="-";
    final static String TXQUEUE="txQueue", RESET_PGDMLSTATS="RESET_PGDMLSTATS", RESET_COUNTERS="RESET_COUNTERS", CONTINUE="CONTINUE",RESTART="RESTART",
            SETPARAMS="SET_PARAMS", CLEAR_HISTORY="CLEAR_HISTORY",STOPPING="STOPPING",DCS=";",ERROR="ERROR",PAUSE="PAUSE",
            DBCONNECT="DBConnect",NAME="NAME",XSTREAM="XSTREAM",PGTARGET="PGTARGET",MODE="MODE",COMMON="COMMON",
            USERNAME="USERNAME",PASSWORD="PASSWORD",URL="URL", SCHEMA="SCHEMA";

    /**
     * Per-row accumulators for chunked columns, keyed by Oracle column name: a StringBuilder for
     * text, a ByteArrayOutputStream for binary data or a LoWriter for lo targets. processLCR
     * clears it for every record, processChunk or MakeLCR4LOBWRITE fills it, makebind removes each
     * entry it binds and createDML binds whatever is left, so one row's data never reaches the
     * next row.
     */
    static HashMap<String, Object > chunks = null;
    /**
     * Bytes of non-empty chunks seen for a DUMMY-slot row; createDML adds them to that row's byte
     * count. processLCR resets it with chunks for every record.
     */
    static long chunkSize = 0L;

    /**
     * Ends the inner loop of start(); set by fixError, by a stop-point commit and by a failed OLR
     * request.
     */
    public AtomicBoolean    shutdown                    = new AtomicBoolean(false);
    /**
     * Given to the slot threads by Shutdown, except in the STOP and STOP_AND_RESTART modes, where
     * the slots are joined without it being set.
     */
    public AtomicBoolean    slotsShutdown               = new AtomicBoolean(false);
    /**
     * Set by Shutdown only after every slot thread has ended, so the monitor keeps reporting while
     * the slots finish.
     */
    public AtomicBoolean    monitorShutdown             = new AtomicBoolean(false);
    /**
     * Final mode of the run (empty, ERROR, STOP and so on); Shutdown copies it into status and
     * into the process table row.
     */
    public AtomicReference<String> whatToDoAfterCircle = new AtomicReference<String>("");
    /**
     * Global flags shared by all instances: while either is true and shutdown is not, the main
     * loop stays in PAUSE after each pass and runs a garbage collection every second.
     */
    public static AtomicBoolean pause                   = new AtomicBoolean(false);
    public static AtomicBoolean throttled               = new AtomicBoolean(false);
	/**
	 * Callback object for both sources: XStream calls its processLCR and processChunk through
	 * receiveLCRCallback, while the OLR path calls them directly with what olr returned.
	 */
	public static LCRhandler LCRhdlr = null;

    /**
     * Outbound server handle; it stays null for the OLR source, which sendMinPos and Shutdown
     * check before using it.
     */
    static XStreamOut xOut;

    /**
     * TABLE marks where each template's real table name goes. ORA2PGPRETTY divides by 1000 (1024
     * in byte mode) until the value is at most 10000 (10240) and adds one suffix per step, so
     * 123456 becomes 123K, or 120K in byte mode. READTAB and READCOL are read by position in
     * readTablesDef, so their select lists and those indexes change together. In READCOL, once any
     * column of a table has ident_u 'Y', every column of that table takes ident_u as its key flag,
     * else ident.
     */
    final static String TABLE="<table>",
            OSTARTTIME="SELECT systimestamp FROM dual",
            ORA2PGPRETTY="create or replace function "+Main.cfg.ora2pg_pretty+"(src bigint,byte boolean,pretty boolean)\n"+
            "returns text language 'plpgsql'\n"+
            "immutable\n"+
            "as\n"+
            "$body$\n"+
            "declare \n"+
            " res bigint;\n"+
            " u char(1)='';\n"+
            " rest bigint=10000;\n"+
            " divizor bigint=1000;\n"+
            "begin\n"+
            " if src is null then return null; end if;\n"+
            " res:=src;\n"+
            " if pretty then\n"+
            " if byte then\n"+
            "  rest=10240;\n"+
            "  divizor=1024;\n"+
            " end if;\n"+
            " loop\n"+
            "  if res<=rest then exit; end if;\n"+
            "  res=res/divizor;\n"+
            "  select case u when '' then 'K'\n"+
            "         when 'K' then 'M'\n"+
            "         when 'M' then 'G'\n"+
            "         when 'G' then 'T'\n"+
            "         when 'T' then 'P'\n"+
            "         when 'P' then 'E'\n"+
            "         when 'E' then 'Z'\n"+
            "         when 'Z' then 'Y'\n"+
            "  else '?'\n"+
            "  end into u;\n"+
            " end loop;\n"+
            " end if;\n"+
            "return to_char(res,'FM999G999G999G999G999G990')||u;\n"+
            "end;\n"+
            "$body$;",
            CREATE_DEBUG_LOG="create unlogged table if not exists "+TABLE+
                    " (xout varchar(20),"+
                    "id bigserial not null,"+
                    "log_datetime timestamp not null,"+
                    "log_message text not null,"+
                    "response_datetime timestamp,primary key(id))",
            TRUNC_DEBUG_LOG="truncate table "+Main.cfg.ora2pg_debuglog,
            UPD_DEBUG_LOG="update "+Main.cfg.ora2pg_debuglog+" set response_datetime=current_timestamp where response_datetime is null and id=?",
            INS_DEBUG_LOG="insert into "+Main.cfg.ora2pg_debuglog+" (xout,log_datetime,log_message) values('"+Main.cfg.xout+"',current_timestamp,?) returning id",
            READ_DEBUG_LOG="select response_datetime from "+Main.cfg.ora2pg_debuglog+" where id=? and response_datetime is not null",
            SLOTS="select distinct coalesce(slot_u,slot) from "+TABLE+" where exclude is null and coalesce(slot_u,slot) is not null and problem is null",
            READTAB="select ora_schema||'.'||ora_table,pg_schema,pg_table,pg_name,"+
                    "split_u,split,slot_u,slot,"+
                    "ignore_updcnt0,condition,"+
                    "condition_binds,condition_error,condition_engine,"+
                    "discard,discard_cmpld,"+
                    "discard_binds,discard_error,discard_mode,"+
                    "discard_upd_src,discard_db "+
                    "from "+Main.cfg.ora2pg_tab+" where exclude is null and problem is null and pg_name is not null",
            READCOL="select ora_schema||'.'||ora_table,ora_column,ora_type,"+
                    "ora_nullable,ora_len,ora_prec,ora_scale,ora_pk,ora_uk,"+
                    "pg_column,pg_column_name,pg_type,pg_nullable,"+
                    "pg_len,pg_prec,pg_scale,pg_pk,pg_uk,pg_ukh,"+
                    "case when (select count(*) from "+Main.cfg.ora2pg_col+" c2 "+
                    "where c2.ora_schema=c.ora_schema "+
                    "and c2.ora_table=c.ora_table "+
                    "and c2.ident_u='Y') = 0\n "+
                    "    then c.ident\n "+
                    "    else c.ident_u\n"+
                    "end ident,"+
                    "exclude,ora_tc,pg_tc,pg_func from "+
                    Main.cfg.ora2pg_col+" c where /*exclude is null and */ ora_tc is not null and pg_tc is not null",
            CRTSP="CREATE TABLE "+Main.cfg.ora2pgStopPointTableInOracle+" (xout varchar2(20),command varchar2(20),primary key(xout))";
    /**
     * Adds an always-logged supplemental log group on the XOUT column of the stop-point table, so
     * every update of a row carries the xout value that processLCR compares when it looks for a
     * stop point.
     */
    public static final String SPSL="alter table "+Main.cfg.ora2pgStopPointTableInOracle+" add SUPPLEMENTAL LOG GROUP ora2pg_splg (XOUT) always";
    /**
     * createSP deletes this xout's row and then inserts it again with a null command, so each
     * start begins with exactly one row for the stop-point update to change.
     */
    final static String DELSP="delete from "+Main.cfg.ora2pgStopPointTableInOracle+" where xout=?",
            INSSP="insert into "+Main.cfg.ora2pgStopPointTableInOracle+" (xout,command)values (?,null)";

	/**
	 * Not final: the constructor replaces its placeholder with the rules table name once, and
	 * insErr4Skip relies on that replacement having happened.
	 */
	static String INSERR4SKIP = "insert into <table>(xout,slot_name,ora_schema,ora_table,dml_type,sqlcode,sqlstate,pg_constraint,condition,rule_no)"
			+ "values(?,?,?,?,?,?,?,?,?,?)";
    /**
     * READERR4HNDL orders rules by rule_no, so evalRules4HndlError, which takes the first match,
     * applies the lowest-numbered matching rule. CRTTSLT is the target-side table holding each
     * slot's last committed position and SCN; getStartMinPosAndSCN resumes from it. CRTSLT is the
     * unlogged maintainer-side status table, and its trailing ALTERs add columns to a table that
     * already exists without them.
     */
    final static String READERR4HNDL="select slot_name,ora_schema,ora_table,dml_type,sqlcode,sqlstate,pg_constraint,condition,rule_no,what_to_do from "+
                Main.cfg.ora2pg_errhndl+" order by rule_no",

            CRTERR4HNDL="create table if not exists "+TABLE+"(\n" +
            "xout varchar(20) not null,\n"+
            "id bigserial,\n"+
            "rule_no bigint,\n"+
            "slot_name varchar(20),\n"+
            "ora_schema text,\n"+
            "ora_table text,\n"+
            "dml_type text,\n"+
            "sqlcode text,\n"+
            "sqlstate text,\n"+
            "pg_constraint text,\n"+
            "what_to_do char(1) not null,\n"+
            "condition text,\n"+
            "notes text,\n"+
            "primary key (id)) \n",

            CRTTSLT=
            "CREATE TABLE if not exists "+TABLE+"(\n" +
            "  xout      varchar(20) not null,\n"+
            "  slot_name varchar(20) not null,\n"+
                    "  LastCommitPos bytea,\n" + //Position od last committed transaction to output db
                    "  LastCommitSCN bigint,\n" + //SCN od last committed transaction to output db
                    "  primary key (xout,slot_name)\n"+
            "  )",
            CRTSLT=
            "CREATE unlogged TABLE if not exists "+TABLE+"(\n" +
            "  xout      varchar(20) not null,\n"+
            "  slot_name varchar(20) not null,\n"+
            "  status    varchar(20),\n"
                    +"  in_bytes     bigint,\n"  //number of bytes readed from LCR
                    +"  in_commits   bigint,\n"  //number of commits readed from LCR
                    +"  in_idle_commits bigint,\n" //number of idle commits readed from LCR
                    +"  in_dmls      bigint,\n"  //number of DMLs readed from LCR and added to queue
                    +"  q_bytes      bigint,\n"  //number of bytes added to queue last time from LCR
                    +"  q_commits    bigint,\n"  //number of commits added to queue last time from LCR
                    +"  q_idle_commits    bigint,\n" //number of idle commits added to queue
                    +"  q_dmls       bigint,\n"  //number of DMLs added to queue last time from LCR
                    +"  out_bytes    bigint,\n"  //number of bytes writed to output db from queue
                    +"  out_commits  bigint,\n"  //number of commits written to output db from queue
                    +"  out_idle_commits  bigint,\n" //number of idle commits written to output db
                    +"  out_dmls      bigint,\n"   //number of DMLs written to output db from queue
                    +"  discard_bytes    bigint,\n"  //number of discarded bytes 
                    +"  discard_dmls    bigint,\n"   //number of discarded DMLs
                    +"  LastCommitOriginalDate timestamp,\n"//datetime of last commit to Oracle database
                    +"  LastCommitPos bytea,\n" //Position od last committed transaction to output db
                    +"  LastCommitSCN bigint,\n" //SCN od last committed transaction to output db
                    +"  history text,\n"
                    +"  rate_out_bytes bigint,\n" //average rate (byte per second)
                    +"  when_status_changed timestamp,\n" //datetime when status was changed 
                    +"  repeat_mode varchar(1),\n" //N-no repeat now,P-partial (repeat tx without this table),F-full (repeat tx for all tables)
                    +"  pgsession_state text,\n" //pg_stat_activity.state
	                +" lag interval,\n" //latency between last commit in oracle and max(last commit,commit date)
	                +" rate_in_bytes bigint,\n" //average rate (byte per second) for input (bytes/seconds)
	                +" executeBatchDuration interval,\n" //duration of executeBatch
                    +" seek_scn bigint,\n"
                    +"  primary key (xout,slot_name)\n" +
                    "  );\n"+
                    "alter table "+TABLE+" add column if not exists executeBatchDuration interval;\n"+
                    "alter table "+TABLE+" add column if not exists in_idle_commits bigint;\n"+
                    "alter table "+TABLE+" add column if not exists q_idle_commits bigint;\n"+
                    "alter table "+TABLE+" add column if not exists out_idle_commits bigint;\n",
            CRTERRLOG="CREATE TABLE if not exists "+TABLE+"(\n"+
            " xout varchar(20) not null,\n"+
            " slot_name varchar(20) not null,\n"+
            " err_timestamp timestamp not null,\n"+
            " sql_code text,\n"+
            " sql_state text,\n"+
            " ora_schema text,\n"+
            " ora_table text,\n"+
            " pg_schema text,\n"+
            " pg_table text,\n"+
            " pg_constraint text,\n"+
            " dmlType text,\n"+
            " message text,\n"+
            " srcstmt text,\n"+
            " synstmt text,\n"+
            " noinbatch int,\n"+
            " noinbind  int,\n"+
            " position bytea,\n"+
            " scn bigint,\n"+
            " repeat_tx_by_rule_no int,\n"+ // 0-there is no rule, 99-tx repeated but could not be skiped, other value - tx skiped by rule (because repeated)
            " repeat_unsuccessful varchar(1), skip_by_rule_no int\n"+
            ", phase text,\n"+
            " batchDMLs bigint ,\n"+
            " batchBytes bigint ,\n"+
            " txDMLs bigint ,\n"+
            " txBytes bigint ,\n"+
            " pgsession_state text ,\n"+
            " repeat_mode varchar(1),\n"+
            " stack_trace text,\n"+
            " repeat_possible varchar(1) not null,\n"+
            " skip_possible varchar(1) not null,\n"+
            " notes text,\n"+
            " user_decision text,\n"+
            " pg_maintainer_pid int,\n"+
            " id bigserial not null,\n"+
                    " primary key (id)\n"+
                    " )",

            CRTPROC="CREATE unlogged TABLE if not exists "+Main.cfg.ora2pg_proc+"(\n"+
                    " xout varchar(20) not null, start_time timestamp not null,\n"+
                    " duration interval,\n"+
                    " arclog_size bigint,\n" +
                    " jvm_mem_total bigint not null,\n"+ // bytes
                    " jvm_mem_used  bigint not null,\n"+ // bytes
                    " jvm_mem_used_pct bigint not null,\n"+ // percent
                    " status varchar(20) not null,\n" +
                    " command text,\n"+
                    " response text,"+
                    "error text,"+
                    "logmnr_state text,"+
                    "capture_state text,"+
                    "xout_state text,"+
                    "connect_info text,"+
                    "otime_minus_ptime bigint,"+
                    "version varchar(10),"+
                    "pid bigint,"+
                    "pgconnect_info text,"+
                    "config_name text,"+
                    "primary key(xout))"+
                    ";alter table "+Main.cfg.ora2pg_proc+" "+
                    " add column if not exists version varchar(10)"+
                    ";alter table "+Main.cfg.ora2pg_proc+
                    " add column if not exists pid bigint"+
                    ";alter table "+Main.cfg.ora2pg_proc+
                    " add column if not exists pgconnect_info text"+
                    ";alter table "+Main.cfg.ora2pg_proc+
                    " add column if not exists dmlsource text not null default 'xstream'"+
                    ";alter table "+Main.cfg.ora2pg_proc+
                    " add column if not exists config_name text"+
                    ";";

    /**
     * Runtime parameter rows keyed by xout and code; readingParamsFromTable reads code and value
     * through PARAMSFROMTABLE, which embeds the configured xout as a literal.
     */
    public static final String CRTPROCPAR="CREATE TABLE if not exists "+
                    TABLE+"(\n xout varchar(20) not null, param_code text not null,\n param_value text not null,\n param_type text not null,\n minv bigint,maxv bigint,unit text,"+
                    " primary key (xout,param_code))";
    /**
     * CRTPGDMLSTATS ends with a TRUNCATE, so the per-table DML statistics restart empty on every
     * construction, while the rows of CRTSTATS are kept.
     */
    final static String CRTSTATS="CREATE unlogged TABLE if not exists "+Main.cfg.ora2pg_stats+"(\n"+
                    "xout varchar(20),metrica text,value bigint,primary key(xout,metrica))",
            CRTPGDMLSTATS="CREATE unlogged TABLE if not exists "+Main.cfg.ora2pg_pgdmlstats+"(\n"+
                    "xout varchar(20),slot_name varchar(20),pg_schema text,pg_table text,dml_type varchar(20),"+
                    "cnt bigint,total_time bigint,min_time bigint,max_time bigint,"+
                    "first_time bigint,last_time bigint,first_change timestamp,last_change timestamp,split char(1),bytes bigint,primary key(xout,slot_name,pg_schema,pg_table,dml_type));"+
                    "truncate table "+Main.cfg.ora2pg_pgdmlstats+";",
            PARAMSFROMTABLE="select param_code,param_value from "+
                    Main.cfg.ora2pg_proc_par+" where xout= '"+Main.cfg.xout+"'";

    /**
     * Session settings for the maintainer, target and debug connections: an application name and a
     * 20000 ms statement timeout.
     */
    static final String PGMAINTAINERSETTINGS="update pg_settings set setting='MileMex maintainer connection' where name='application_name';\n"+
            "update pg_settings set setting='20000' where name='statement_timeout';";

    public static String InBytes ="InBytes",InCommits="InCommits", InIdleCommits="InIdleCommits", InDMLs="InDMLs",InRate="InRate(bytes/sec)",
            Q_Bytes="Q_Bytes",Q_Commits="Q_Commits",Q_IdleCommits="Q_IdleCommits",Q_DMLs="Q_DMLs",
            OutBytes="OutBytes",DiscardBytes="DiscardBytes",OutCommits="OutCommits", OutIdleCommits="OutIdleCommits", OutDMLs="OutDMLs",DiscardDMLs="DiscardDMLs",
            OutRate="OutRate(bytes/sec)",LagMs="Lag(ms)",ExBatchDurMs="ExBatchDur(ms)",
            OLRnetWriteTime="OLR NetWriteTime(ms)",OLRnetReadTime="OLR NetReadTime(ms)",
            OLRnetReadBytes="OLR NetReadBytes",
            OLR2LCRTime="OLR2LCR Time(ms)",LCR2DMLTime="LCR2DML Time(ms)",DiscardQueryesResultCacheAttempts="DiscardQueryesResultCacheAttempts",
            DiscardQueryesResultCacheHits="DiscardQueryesResultCacheHits",DiscardQueryesResultCacheHitRatio="DiscardQueryesResultCacheHitRatio(%)"
            ;

    /**
     * Joda pattern that prefixes every log line with the local date and time followed by " ::".
     */
    public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");

    //List of all tables that we will grab
    public HashMap<String, table>  o2ptables;
    //List of all slots
    public HashMap<String, slotQueue> queues = new HashMap<>();
    //List of all Postgres instances
    public HashMap<String, slotInstance> slots = new HashMap<>();
  /**
   * Maintainer Postgres connection for service tables, parameters, rules and status; it runs in
   * autocommit except while readTablesDef reads.
   */
  static Connection pgconn;
	/**
	 * Separate maintainer connection for the debug table, opened by log on the first debug message
	 * and closed when Debug is turned off.
	 */
	static Connection pgconnDEBUG = null;
  /**
   * Insert, read and update statements on the debug connection; writeString2Log uses the id
   * returned by the insert for the read and the update.
   */
  PreparedStatement psDEBUGINS=null, psDEBUGREAD=null;

PreparedStatement psDEBUGUPD = null;

ResultSet rsDEBUG = null;

/**
 *  Connection used for SQL queries
 */
static Connection pgtconn;
    /**
     * Target connection for large objects, opened on first request by getLoPgConn and closed in
     * Shutdown when it exists.
     */
    static Connection lopgtconn = null;
	/**
	 * Oracle session for setup queries, the XStream attach and the text conversion of split
	 * values.
	 */
	static Connection oraconn = null;

// Oracle connection - common for xstream & olr source
    public static Connection coraconn;

	/**
	 * Statement and result set reused by the setup methods and by Shutdown; each method assigns
	 * and closes them before the next one runs.
	 */
	static ResultSet rs = null;
	static PreparedStatement ps = null;

/**
 * List of errors(like violation not null contraint ) which may be happenned when one or multiliple changes are applyed to PostgreSQL
 */
public ArrayList<Error4Hndl> errors4hndl = null;
    
    //SCN and Position that have sended to Postgres
    //we use this value after Streams restart and see is next SCN>minSCN
    //if not, then we want to wait real
    //new SCN because we don't want to lose same entries that we already have got
    //and really it help not get duplicate entries
    public volatile byte[] minPos = null;


/**
 *  Most oldest SCN  in this current replicator
 */

public volatile long minSCN = 0;

/**
 *  Most SCN or trail file position  in this current replicator atm was created at the previous state
 */

public volatile boolean isMinScnFromPreviousState  = false;


/**
 *  Flag which set when at least one real-time slot stops
 */

public static volatile boolean  isAnySlotNotActive  = false;

/**
 * slotQueue for which minPos and minSCN was.
 */
public static slotQueue minQueue = null;

/**
 *  newly calculated min position
 */
public static byte[] newminPos = null;

/**
 *  newly calculated min SCN
 */
public volatile long newminSCN = 0;

/**
 * Queue that held the lowest position or SCN at the last recalculation; sendMinPos copies it into
 * minQueue when it adopts the new position.
 */
public static slotQueue newminQueue = null;

    /**
     * Requests a new minimum calculation; getNewMinPosAndSCN and getNewMinSCN clear it, and
     * sendMinPos and the OLR loop skip recalculating while it is false.
     */
    public static volatile boolean NeedCalcNewPos = true;

/**
 * Monitor built on the target connection in the constructor; its thread is started in start() and
 * joined in Shutdown.
 */
public monitor Monitor = null;

/**
 * Work log <outfile>.rep.work, flushed after every line; closeLog renames it to <outfile>.rep,
 * replacing an older file of that name.
 */
public static File logWorkFile = null;
public static BufferedWriter logWriter = null;

    //DML that filled with LCR data and will send to queues
    static dml DML = null;


/**
 * replicate  condition, false when replicator should stop processing
 */
boolean ReplCond = true;


/**
 * Queue name  for which replicator works
 */
String SlotSelected = null;
/**
 * The replicator's state as the monitor shows it: STARTING, ACTIVE, IDLE ..., at the end the final mode.
 */
public AtomicReference<String> status = new AtomicReference<String>("STARTING");


/**
 * Upper-cased Oracle user and stop-point table name, compared with the owner and name of each row
 * record to recognise the stop point.
 */
static String spschema =  Main.cfg.oraxuser.toUpperCase();
    //Stop point table name in Oracle
    static String sptable = Main.cfg.ora2pgStopPointTableInOracle.toUpperCase();

/**
 * Archive log settings from the configuration, replaced by readingParamsFromTable; this class only
 * stores them.
 */
public volatile boolean arclogdelete = Main.cfg.ArclogDelete;

public volatile long arclogmaxsize = Main.cfg.ArclogMaxSize;

/**
 * Debug switch: when it is on during the receive loop, each log line is also inserted into the
 * debug table and, with debugBySteps, waits for an answer before returning.
 */
public volatile boolean debug = Main.cfg.Debug;

public volatile boolean debugBySteps = Main.cfg.DebugBySteps;

/**
 * When on, UPDATE columns whose old and new values match are left out of the SET list, and an
 * update with no column left becomes a SELF-UPDATE with an empty statement.
 */
public volatile boolean OptimizeSelfUpdate = Main.cfg.OptimizeSelfUpdate;

/**
 * Compression threshold in kilobytes for chunked values; 0 or less turns text compression off, and
 * binary values are compressed only when it is at least 1024. With 64, text longer than 65536
 * characters is tried.
 */
public volatile long CompressLOB = Main.cfg.CompressLOB;

    /**
     * Maximum entry count of the discard-query result cache; the constructor builds the Caffeine
     * cache only when this is above zero after the parameter table has been read.
     */
    public volatile long DiscardQueryesResultCacheSize = Main.cfg.DiscardQueryesResultCache;

/**
 * Switch each statement type to the multi-value form built in createDML, whose values tuple is
 * marked by valPosB and valPosE.
 */
public boolean MultValInsert = Main.cfg.MultValInsert;
public boolean MultValUpdate = Main.cfg.MultValUpdate;
public boolean MultValDelete = Main.cfg.MultValDelete;
public boolean PgDMLStat = Main.cfg.PgDMLStat;
public boolean ShowDiscardDMLhistory = Main.cfg.ShowDiscardDMLhistory;

    /**
     * Columns whose trial compression did not shrink to a ratio of 0.6 or less; makebind4chunk
     * does not try them again during this run. Created on first use.
     */
    HashSet<column> doNotCompressColumn= null;

/**
 * Clock differences in milliseconds measured by checkTimes: Oracle time minus maintainer Postgres
 * time, and Oracle time minus JVM time. The second one is passed to every slotQueue the
 * constructor creates.
 */
public long otimeMinusPtime = 0;
public long otimeMinusJtime = 0;


/**
 * Number of tables that have split columns and no fixed slot, counted by readTablesDef.
 */
int splittedCount = 0;
/**
 * set_config statements that gave the target and maintainer sessions Oracle's offset, kept after
 * checkTimes with whichever sign it applied last.
 */
public String SetPgtTZ;
public String SetPgTZ;


/**
 * Commit of a small transaction held back instead of queued. ctx stays alive with it, so the next
 * transactions keep adding to the same counters until a threshold is crossed; then the main loop
 * queues it, or a later real commit replaces it.
 */
dml DMLcommitDelayed = null;
/**
 * True while the current row's chunks are still arriving; the main loop then neither releases
 * commits nor queues idle commits, and the OLR loop keeps its minimum SCN.
 */
boolean wait4chunk = false;
/**
 * User-defined constants for conditions, loaded from Oracle once, when the first table with a
 * condition is read.
 */
HashMap<String,Object> udc = null;
	/**
	 * OLR client created in start() for the OLR source and disconnected in Shutdown.
	 */
	OLR olr = null;

	// SQL COMMENT statements for the service tables of the replication process
	public static final String COMMENTS =
	"COMMENT ON TABLE public.ora2pg_debuglog IS 'Журнал сообщений отладки';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.id IS 'id записи';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.log_datetime IS 'дата и время';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.log_message IS 'сообщение пользователю';\n"+
	"---\n"+
	"COMMENT ON TABLE public.ora2pg_errlog IS 'Журнал ошибок';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.slot_name IS 'Slot';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.err_timestamp IS 'Дата и время ошибки';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.sql_code IS 'SQL error code';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.sql_state IS 'SQL error state';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.ora_schema IS 'Имя схемы Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.ora_table IS 'Имя таблицы Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.pg_schema IS 'Имя схемы Postgres';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.pg_table IS 'Имя таблицы Postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.pg_constraint IS 'Нарушенное ограничение целостности в Postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.dmltype IS 'Тип DML: INSERT/UPDATE/DELETE/COMMIT';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.message IS 'Error message';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.srcstmt IS 'SQL оператор для подстановки переменных batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.synstmt IS 'Cинтезированный полный текст SQL оператора';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.noinbatch IS 'Порядковый номер оператора в batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.noinbind IS 'Прядковый номер bind-переменной (ели ошибка вызвана в процессе bind)';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.\"position\" IS 'LCR position';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.scn IS 'SCN';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.skip_by_rule_no IS 'ошибка игнорирована в соответствии с правилом указанного номера';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_unsuccessful IS '=Y если повторение по правилу обработки ошибок было неуспешным';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_tx_by_rule_no IS 'ошибка вызвала повторение транзакции в соответствии с правилом указанного номера';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.phase IS 'фаза возникновения ошибки';\n"+		
	"COMMENT ON COLUMN public.ora2pg_errlog.batchdmls IS 'Количество DML в batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.batchbytes IS 'Количество байтов в batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.txdmls IS 'Количество DML от начала транзакции';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.txbytes IS 'Количество байт от начала транзакции';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.pgsession_state IS 'Состояние сенаса в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_mode IS 'Режим повтора транзакции';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.stack_trace IS 'Стек вызовов в JVM';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_possible IS 'Возможна ли поворная обработка транзакции';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.skip_possible IS 'Возможность игнорировать ошибку';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.notes IS 'Примечания пользователя';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.user_decision IS 'Решение пользователя:\n"+
	                                            "A-abort program\n"+
	                                            "R-restart program\n"+
	                                            "r-repeat transaction\n"+
	                                            "s-skip error (ignore)"+
	                                                 "';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.id IS 'id записи';\n"+
    "COMMENT ON COLUMN public.ora2pg_errlog.pg_maintainer_pid IS 'backend pid в служебном Postgres';\n"+		
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_errhndl IS 'Правила обработки ошибок';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.id IS 'id правила';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.rule_no IS 'Порядковый номер правила';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errhndl.slot_name IS 'Слот';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.ora_schema IS 'Схема';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.ora_table IS 'Таблица';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.dml_type IS 'Тип DML';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.\"sqlcode\" IS 'SQL Error Code';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.\"sqlstate\" IS 'SQL Error State';\n"+ 
	"COMMENT ON COLUMN public.ora2pg_errhndl.pg_constraint IS 'Ограничение нарушенное в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.what_to_do IS 'S-игнорировать ошибку, R-repeat transacton';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.notes IS 'Примечание';\n"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_proc IS 'Состояние процесса репликации';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.xout IS 'Xstream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.start_time IS 'Время старта';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.duration IS 'Продолжительность работы';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.arclog_size IS 'Суммарные размер архивных журналов Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_total IS 'Память в распоряжении JVM';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_used IS 'Используемая память JVM';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_used_pct IS '% используемой памяти JVM';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.status IS 'Состояние процесса:\n"+
	                                                                  "ACTIVE - выполняется обработка LCR\n"+
	                                                                  "ERROR - процесс остановлен из-за ошибки\n"+
	                                                                  "ABORT - процесс срочно остановлен по команде пользователя\n"+
	                                                                  "STOP - процесс планово остановле по комане пользователя\n"+
	                                                                  "IDLE - простой\n"+
	                                                                  "STARTING - процесс в состоянии запуска\n"+
	                                                                  "STOPPING - процесс в состоянии плановой остановки\n"+
	                                                                  "RESTARTING - процесс в состоянии перезапуска"+
	                                                                  "';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.command IS 'Команда пользователя';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.response IS 'Ответ на команду пользователя';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.error IS 'Ошибка процесса';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.logmnr_state IS 'Состояние сеанса LogMiner';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.capture_state IS 'Состояние процесса захвата по V$XSTREAM_CAPTURE';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.xout_state IS 'Состояние процесса XStream out по \n V$XSTREAM_OUTBOUND_SERVER';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.connect_info IS 'Данные сеанса в Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.pgconnect_info IS 'Данные сеанса в целевом PG';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.otime_minus_ptime IS 'Разница во времени исходной и целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.pid IS 'PID процесса репликации в ОС';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.version IS 'Версия MileMex';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.config_name IS 'Имя конфиг-файла';\n"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_proc_par IS 'Параметрф процесса репликации, которые могут меняться во время выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.param_code IS 'Код параметра';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.param_value IS 'Значение параметра';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.param_type IS 'Тип анных параметра';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.minv IS 'Минимальное возможное значение';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.maxv IS 'Максимальное возможное значение';\n"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_slots IS 'Состояние слотов репликации';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.slot_name IS 'Имя слота';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.status IS 'Состояние:\n"+
	                                             "ACTIVE - процесс читает DML из очереди и применяет их в Postgres\n"+
                                                 "IDLE - простой (очередь DML пуста)\n"+
                                                 "ERROR - прочесс в состоянии ошибки\n"+
                                                 "ABORT - процесс срочно остановлен \n"+
                                                 "STOP - процесс остановлен штатно\n"+
                                                 "STARTING - процесс запускается"+
	"';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.in_bytes IS 'Количество байтов записанных в очередь процессом чтения из Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.in_commits IS 'Количество операторов COMMIT записанных в очередь процессом чтения из Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.in_dmls IS 'Количество операторов insert/update/delete записанных в очередь процессом чтения из Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.q_bytes IS 'Количество байтов в очереди';\n"+	
	"COMMENT ON COLUMN public.ora2pg_slots.q_commits IS 'Количество commit в очереди';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.q_dmls IS 'Количество insert/update/delete в очереди';\n"+	
	"COMMENT ON COLUMN public.ora2pg_slots.out_bytes IS 'Количество байтов переданных в целевую БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.out_commits IS 'Количество commit выполненных в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.out_dmls IS 'Количество insert/update/delete выполненных в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.lastcommitoriginaldate IS 'Время завершения транзакции в исхоной БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.lastcommitpos IS 'LCR позиция последнего commit, который выполнен в целевой БД';\n"+	
	"COMMENT ON COLUMN public.ora2pg_slots.lastcommitscn IS 'SCN последнего commit, который выполнен в целевой БД';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.history IS 'Информация о последних 50-ти операциях в целевой БД';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.rate_out_bytes IS 'Текущая скорость выполнения операций в целевой БД в байт/сек';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.executeBatchDuration IS 'Длительность c точностью до миллисекунд выполнения в целевой БД текущего batch. Пусто если сейчас ничего не выполняется.';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.rate_in_bytes IS 'Текущая скорость записи данных из Oracle в очередь в байт/сек';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.when_status_changed IS 'Время последнего изменения состояния';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.repeat_mode IS 'Находится ли процесс в состянии повтора транзакции при обработке ошибки';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.pgsession_state IS 'Текущее состояние сеанса в целевой БД';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.seek_scn IS 'Последний полученный SCN в режиме SEEK';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.\"lag\" IS 'Временной лаг c точностью до миллисекунд между исхожней и целевой БД по последнему применённому  "+
                                                          "в целевой БД commit.';\n"+
	"--\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.slot_name IS 'Слот';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.pg_schema IS 'Имя схемы в postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.pg_table IS 'Имя таблицы в postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.dml_type IS 'Тип DML-оператора';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.cnt IS 'Количество выполнений';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.total_time IS 'Общее время';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.min_time IS 'Минимальное время';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.max_time IS 'Максимальное время';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.first_time IS 'Длительность первого выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.last_time IS 'Длительность последнего выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.first_change IS 'Дата и время первого выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.last_change IS 'Дата и время последнего выполнения';"+
    "COMMENT ON COLUMN public.ora2pg_pgdmlstats.split IS 'Признак разделяемости таблицы по слотам';"+
    "COMMENT ON COLUMN public.ora2pg_pgdmlstats.bytes IS 'Общее количество реплицированных байтов';"+  
	"COMMENT ON TABLE public.ora2pg_pgdmlstats IS 'Статистика DML в Postgres';"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_stats IS 'Накопительная общая статистика процесса репликации с момента последнего запуска';\n"+
	"COMMENT ON COLUMN public.ora2pg_stats.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_stats.metrica IS 'Метрика';\n"+
	"COMMENT ON COLUMN public.ora2pg_stats.value IS 'Значение';";
 //This time we spent in process LCR

    public class tx{
        /**
         * Counters of the open transaction: slots gets each slot that was given a row, bytes and
         * dmls add up what was queued, and whenopen is when the first record arrived. processLCR
         * compares bytes with TxMinBytes*KBYTE, dmls with TxMinDMLs and the age with TxMinMsec to
         * decide whether the commit may be held.
         */
        HashSet<String> slots;
        byte[] commitPos;
        long bytes = 0;
        long dmls = 0;
        long whenopen = System.currentTimeMillis();
    }

    /**
     * Connection descriptor made of NAME:VALUE; pairs, with the URL's oci driver switched to thin,
     * passed through Main.crypter.encrypt when the class loads; PGTCONNECT_INFO builds the same
     * shape for the target.
     */
    public static final String XCONNECT_INFO = Main.crypter.encrypt(DBCONNECT + DDOTS + XSTREAM + DCS
            + NAME + DDOTS + XSTREAM + DCS
            + USERNAME + DDOTS + Main.cfg.oraxuser + DCS
            + PASSWORD + DDOTS + Main.cfg.oraxpassword + DCS
            + URL + DDOTS + Main.cfg.oraxdb.replace(":oci:", ":thin:") + DCS
            + SCHEMA + DDOTS + Main.cfg.oraxuser + DCS);

    public static final String PGTCONNECT_INFO = Main.crypter.encrypt(DBCONNECT + DDOTS + PGTARGET + DCS
            + NAME + DDOTS + PGTARGET + DCS
            + USERNAME + DDOTS + Main.cfg.pgtuser + DCS
            + PASSWORD + DDOTS + Main.cfg.pgtpassword + DCS
            + URL + DDOTS + "jdbc:postgresql://" + Main.cfg.pgtdb + DCS
            + SCHEMA + DDOTS + "public" + DCS);

    /**
     * Gives an idle commit the source time of its SCN; a failed lookup is ignored and leaves that
     * time unset.
     */
    public static final String SCN2TIMESTAMP = "select scn_to_timestamp(?) from dual";
    PreparedStatement psScn2Timestamp;
    ResultSet rsScn2Timestamp;

    /**
     * Current transaction; null between transactions, created on the first record after a commit,
     * and cleared when a commit is queued.
     */
    tx ctx = null;

	/**
	 * True from a transaction's first record until its commit; the XStream branch of the loop
	 * reads the fetch low watermark only when it is false.
	 */
	boolean istx = false;
    public boolean LUI = false;

    /**
     * Numbers distinct discard queries while readTablesDef runs; its finally block clears it and
     * sets it to null.
     */
    public HashMap<String, Integer> DiscardQueryMap = null;
    public volatile Cache<String, Boolean> DiscardQueryesResultCache = null;
    public AtomicLong DiscardQueryesResultChacheAttempts = new AtomicLong(0);
    public AtomicLong DiscardQueryesResultChacheHit = new AtomicLong(0);
    public volatile boolean DiscardQueryesResultChacheRebulding = false;

    public volatile long OLRnetreadBytes = 0;

    public volatile long OLRnetread = 0;
    public volatile long OLRnetwrite = 0;
    public volatile long OLR2LCR = 0;
    /**
     * processLCR adds its elapsed milliseconds to LCR2DML on every call.
     */
    public volatile long LCR2DML = 0;

    /**
     * Command type of the record in hand. evaluateReplCond may change it to INSERT or DELETE and
     * MakeLCR4LOBWRITE to UPDATE, and createDML builds from the changed value.
     */
    static String DMLTYPE;

    /**
     * Prepares everything start() needs: connections, service tables, definitions, clock offsets,
     * starting position and one queue and thread per slot. The order matters: definitions fill
     * splittedCount before the split slots are made, parameters may change the cache size before
     * the cache is built, and checkTimes sets the offset each queue receives. Any exception ends
     * the process.
     */
    public replicator() {

        // Same source check as in start(); it has to happen here so that getStartMinPosAndSCN
        // applies the OLR starting rules.
        if (Main.cfg.dmlsource.toUpperCase().equals(OLR_SOURCE)) {
            dmlSource = OLR_SOURCE;
        }
        try {

            // A throwaway array is decoded once; a failure is only printed, and minPos is set back
            // to null so that only a saved slot state can give the attach a starting position.
            minPos = new byte[33];
            try {
                minSCN = getSCNFromPosition(minPos);
            } catch (Exception ex) {
                System.out.println("Error:"+ex.toString());
            }
            minPos = null;

            // Any work file left from a previous run is deleted so the log starts empty.
            logWorkFile = new File(Main.cfg.outfile + ".rep.work");
            if (logWorkFile.exists()) {
                logWorkFile.delete();
            }
            logWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logWorkFile))));
            logWriter.write("MileMex v5.1.0.0 (c)2025 Sample Software Company. This utility replicates data changes from Oracle to PostgreSQL using Oracle XStream Outbound server or Oracle Logical Replicator (OLR).");
            logWriter.write('\n');

            try {
                // nativeInstance fails where the native library cannot load; both catch branches
                // fall back to the factory from unsafeInstance and log a warning.
                lz4fNative = LZ4Factory.nativeInstance();

            } catch (UnsatisfiedLinkError | ExceptionInInitializerError e) {
                lz4fNative = null;
                log("Warning:lz4 native decompressor was disabled for this platform.");
                lz4fJAVA = LZ4Factory.unsafeInstance();

            } catch (Exception ex) {
                lz4fNative = null;
                log("Warning:lz4 native decompressor was disabled for this platform.");
                lz4fJAVA = LZ4Factory.unsafeInstance();
            }

            // lz4fJAVA is assigned only in the fallback branches above, so the compressor comes
            // from the native factory unless loading it failed.
            if (lz4fNative != null) {
                lz4c = lz4fNative.highCompressor();
            }

            if (lz4fJAVA != null) {
                lz4c = lz4fJAVA.highCompressor();
            }

            // Maintainer connection in autocommit; its session settings are applied first, then
            // discard_db is added to the tables table because READTAB selects that column.
            pgconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb, Main.cfg.pguser, Main.cfg.pgpassword);
            pgconn.setAutoCommit(true);
            ps = pgconn.prepareStatement(PGMAINTAINERSETTINGS);
            ps.execute();
            ps.close();
            ps = pgconn.prepareStatement("alter table " + Main.cfg.ora2pg_tab + " add column if not exists discard_db text");
            ps.execute();
            ps.close();

            if (Main.updLUIconn(pgconn).equals(LUIY)) {
                log(LUIY);
                LUI = true;
            }

            // Target connection in autocommit with the same session settings; the text of its
            // version() query is logged.
            pgtconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgtdb, Main.cfg.pgtuser, Main.cfg.pgtpassword);
            pgtconn.setAutoCommit(true);
            ps = pgtconn.prepareStatement(PGMAINTAINERSETTINGS);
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

            // Two Oracle sessions: oraconn for setup and the XStream attach, coraconn for
            // SCN-to-time lookups, LOB re-reads and the text conversion of values. Each receives
            // the NLS block and its own module and client info.
            oraconn = DriverManager.getConnection(Main.cfg.oraxdb, Main.cfg.oraxuser, Main.cfg.oraxpassword);
            coraconn = DriverManager.getConnection(Main.cfg.oraxdb, Main.cfg.oraxuser, Main.cfg.oraxpassword);

            CallableStatement cs;
            cs = oraconn.prepareCall(DTFRMT);
            cs.execute();
            cs.close();

            cs = coraconn.prepareCall(DTFRMT);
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

            // When no XMLTYPE character set is configured it is derived from the database set: any
            // name containing 1251, such as CL8MSWIN1251, gives Windows-1251, and every other one,
            // such as AL32UTF8, gives UTF-8. processChunk uses it to decode XMLTYPE chunks from
            // XStream.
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

            // Prepared once on coraconn and closed when the receive loop ends.
            psScn2Timestamp = coraconn.prepareStatement(SCN2TIMESTAMP);

            // The stop-point table in Oracle comes first, then the service tables in the
            // maintainer Postgres and the slots table in the target; the target slots table must
            // exist before getStartMinPosAndSCN reads it.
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

            // readTablesDef fills o2ptables and splittedCount, readingParamsFromTable may change
            // flags and the cache size, readError4Hndl loads the rules, checkTimes sets
            // otimeMinusJtime, and getStartMinPosAndSCN sets minSCN and minPos.
            readTablesDef();
            readingParamsFromTable();
            readError4Hndl();
            checkTimes();
            getStartMinPosAndSCN();

            // Built once and only for a positive size, so a size of 0 leaves the cache null.
            if ((DiscardQueryesResultCache == null) && (DiscardQueryesResultCacheSize > 0)) {
                DiscardQueryesResultCache = Caffeine.newBuilder().maximumSize(DiscardQueryesResultCacheSize).build();
            }

            // One queue and one slot thread for each distinct slot name of the active mapped
            // tables; the threads are named ora2pg_<slot>, marked daemon and started only in
            // start().
            ps = pgconn.prepareStatement(SLOTS.replace(TABLE, Main.cfg.ora2pg_tab));
            rs = ps.executeQuery();
            while (rs.next()) {

                slotQueue sq = new slotQueue(otimeMinusJtime);

                queues.put(rs.getString(1), sq);

                slotInstance si = new slotInstance(rs.getString(1), sq, this);
                si.thread = new Thread(si);
                si.thread.setDaemon(true);
                si.thread.setName("ora2pg_" + rs.getString(1));
                slots.put(rs.getString(1), si);
            }
            rs.close();
            ps.close();

            INSERR4SKIP = INSERR4SKIP.replace("<table>", Main.cfg.ora2pg_errhndl);

            // Creates the split slots: S plus the number padded by Main.leftPad to four digits, so
            // slots4split 3 gives S0001, S0002 and S0003, the names getSlotBySplit returns. The
            // loop body runs only when slots4split is at least 1.
            if ((splittedCount <= 0) || (Main.cfg.slots4split >= 1)) {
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

            // The DUMMY queue and thread receive rows of unmapped tables, rows the condition
            // rejected, DDL of other objects and commits, so positions also move forward for
            // changes no table needs.
            slotQueue sq = new slotQueue(otimeMinusJtime);
            queues.put("DUMMY", sq);
            slotInstance si = new slotInstance("DUMMY", sq, this);
            si.thread = new Thread(si);
            si.thread.setDaemon(true);
            si.thread.setName("ora2pg_DUMMY");
            slots.put("DUMMY", si);

            // Runs after every slot name, DUMMY included, is in slots, so the delete keeps exactly
            // the target rows of this run's slots.
            removeUnnecessarySlots();

            starttime = new Timestamp(System.currentTimeMillis());

            // The monitor shares the target connection; its thread is started in start().
            Monitor = new monitor(pgtconn, this);
            Monitor.thread = new Thread(Monitor);
            Monitor.thread.setDaemon(true);

            // The handler is created last, after every queue it will write to exists.
            LCRhdlr = new LCRhandler();

        } catch (Exception ex) {
            // A setup failure is logged and handed to fixError, which ends the process because
            // repl is still null.
            log("Error when create replicator:" + ex.toString());
            fixError("Error when create replicator:", ex);
            System.exit(-1);
        }
    }

    /**
     * Closes the work log and renames it to <outfile>.rep, deleting an existing file of that name
     * first; close errors are ignored.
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

    /**
     * Ends the run in a fixed order: slot threads are joined so their last work finishes, the
     * monitor is stopped after a two-second pause, the source is detached, the final status is
     * written to the process table, and the connections and log are closed. In the STOP and
     * STOP_AND_RESTART modes slotsShutdown is not set, so slot threads are waited for without
     * being told to stop.
     */
    void Shutdown() {
        if ((!whatToDoAfterCircle.get().equals(STOP)) && (!whatToDoAfterCircle.get().equals(STOPRESTART))) {
            log("Shutdown ".concat(whatToDoAfterCircle.get()).concat(" mode"));
            slotsShutdown.set(true);
        } else {
            log("Shutdown in STOP_POINT mode");

        }
        log("Waiting for slots complete work");
        if (slots != null) {
            for (String s : slots.keySet()) {

                slotInstance si = slots.get(s);
                // Only live threads are joined; an interrupt while waiting is ignored and the loop
                // goes on to the next slot.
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
                // Detach errors are ignored so that the rest of the shutdown still runs.
                xOut.detach(0);
            } catch (StreamsException ex) {
            }
        }

        if (olr != null) {
            olr.disconnect();
        }

        try {
            status.set(whatToDoAfterCircle.get());
            // Clears the command and the Oracle-side state columns of this xout's row and stores
            // the final error, status and response.
            ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_proc + " set logmnr_state=null,capture_state=null,xout_state=null,command=null,error=?, status=?,response=? where xout=?");
            ps.setString(1, replicatorError);
            ps.setString(2, status.get());
            ps.setString(3, replicatorResponse);
            ps.setString(4, Main.cfg.xout);
            ps.execute();
            ps.close();
            // Commits only when autocommit was switched off; in autocommit the update is already
            // committed.
            if (!pgconn.getAutoCommit()) {
                pgconn.commit();
            }
        } catch (Exception ex) {
            log("Error when update monitor table :" + ex.toString());
        }

        try {
            log("Logoff from Oracle and PostgreSQL");
            // The large-object connection exists only if getLoPgConn was called during the run.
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
        closeLog();

    }

    /**
     * Logs where, the SQLState for SQL errors, the message ("null pointer exception" for a non-SQL
     * exception without one) and the stack trace, then marks the run as ERROR and sets shutdown.
     * Before start() has set repl it ends the JVM; afterwards it returns, so the caller's
     * following lines still run and the loop stops at its next check.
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

        whatToDoAfterCircle.set("ERROR");

        replicatorError = sb.toString();
        shutdown.set(true);

        if (repl == null) {
            log("Programm complete.");
            System.exit(-1);
        }

    }

	/**
	 * Only the exact text "Y" is true: "y", "N" and every other value give false, and null throws
	 * NullPointerException.
	 */
	public static boolean YN(String s) {
		if (s.equals("Y")) return true;
		return false;
	}

	public static String yn(boolean b) {
		if (b) return "Y";
		return "N";
	}

	/**
	 * Applies the parameter rows of this xout by code; unknown codes are ignored and later rows
	 * override earlier ones. Numbers are parsed with Long.valueOf or Integer.valueOf, so a
	 * non-numeric value throws NumberFormatException, which the SQLException handler does not
	 * catch. Synchronized so that two reloads do not interleave.
	 */
	public synchronized void readingParamsFromTable() {
		log("Reading params from table");
		try {
			ps = pgconn.prepareStatement(PARAMSFROMTABLE);
			rs = ps.executeQuery();
			while (rs.next()) {
				switch (rs.getString(1)) {
					case "MultValInsert":
						MultValInsert = YN(rs.getString(2));
						break;
					case "MultValUpdate":
						MultValUpdate = YN(rs.getString(2));
						break;
					case "PgDMLStat":
						PgDMLStat = YN(rs.getString(2));
						break;
					case "ShowDiscardDMLhistory":
						ShowDiscardDMLhistory = YN(rs.getString(2));
						break;
					case "MultValDelete":
						MultValDelete = YN(rs.getString(2));
						break;
					case "CompressLOB":
						CompressLOB = Long.valueOf(rs.getString(2));
						break;
					case "ArclogMaxSize":
						arclogmaxsize = Long.valueOf(rs.getString(2));
						break;
					case "ArclogDelete":
						arclogdelete = YN(rs.getString(2));
						break;
					case "Debug":
						// Turning Debug off logs DEBUG COMPLETE if it was on, closes the debug
						// statements and connection and resets the counter; in both directions the
						// new value is passed to every slot.
						boolean olddebug = debug;
						debug = YN(rs.getString(2));
						if (!debug) {
							if (olddebug) {
								log(DEBUGCOMPLETE);
							}
							debugmsgNo=0;
							if (pgconnDEBUG != null) {
								try {
									if (psDEBUGINS != null) {
										psDEBUGINS.close();
										psDEBUGINS = null;
									}
									if (psDEBUGREAD != null) {
										psDEBUGREAD.close();
										psDEBUGREAD = null;
									}
									if (psDEBUGUPD != null) {
										psDEBUGUPD.close();
										psDEBUGUPD = null;
									}
									pgconnDEBUG.close();
									pgconnDEBUG = null;
								} catch (SQLException ex) {
								}
							}
						}
						if (slots != null) {
							for (String s : slots.keySet()) {
								slots.get(s).setDebug(debug);
							}
						}
						break;
					case "DebugBySteps":
						debugBySteps = YN(rs.getString(2));
						break;
					case "BatchMaxBytes":
						BatchMaxBytes = Long.valueOf(rs.getString(2));
						break;
					case "BatchMaxDMLs":
						BatchMaxDMLs = Integer.valueOf(rs.getString(2));
						break;
					case "TxMinBytes":
						TxMinBytes = Long.valueOf(rs.getString(2));
						break;
					case "TxMinDMLs":
						TxMinDMLs = Long.valueOf(rs.getString(2));
						break;
					case "TxMinMsec":
						TxMinMsec = Long.valueOf(rs.getString(2));
						break;
					case "ThrottleMemPct":
						ThrottleMemPct = Integer.valueOf(rs.getString(2));
						break;
					case "OptimizeSelfUpdate":
						OptimizeSelfUpdate = YN(rs.getString(2));
						break;
					case "DiscardQueryesResultCache":
						DiscardQueryesResultCacheSize = Long.valueOf(rs.getString(2));
						break;
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when reading params from table " + Main.cfg.ora2pg_proc_par, ex);
		}
	}

	/**
	 * Creates or replaces the number-formatting function in the maintainer database; its rules are
	 * those of ORA2PGPRETTY.
	 */
	public void createPrettyFunc() {
		log("Create function for format statistics");
		try {
			ps = pgconn.prepareStatement(ORA2PGPRETTY.replace("<function>", Main.cfg.ora2pg_pretty));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create function", ex);
		}
	}

	/**
	 * Creates the unlogged debug table if it is absent, then tries the column rename, whose
	 * failure is ignored.
	 */
	public void createDebugLogTable() {
		log("Create debug log table");
		try {
			ps = pgconn.prepareStatement(CREATE_DEBUG_LOG.replace(TABLE, Main.cfg.ora2pg_debuglog));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create debug log tasble", ex);
		}
		// the column may already carry its new name
		try {
			ps = pgconn.prepareStatement(
				  "ALTER TABLE " + Main.cfg.ora2pg_debuglog + " RENAME COLUMN responce_datetime TO response_datetime;");
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Creates the status table in the maintainer database and adds the columns it may lack, then
	 * the position table in the target; failures go to fixError.
	 */
	public void createSlotTable() {
		log("Create slots table in maintainer Postgres");
		try {
			ps = pgconn.prepareStatement(CRTSLT.replace(TABLE, Main.cfg.ora2pg_slots));
			ps.execute();
			ps.close();
			
			ps = pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_slots+" add column if not exists seek_scn bigint");
			ps.execute();
			ps.close();
			ps = pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_slots+" add column if not exists discard_bytes bigint");
			ps.execute();
			ps.close();
			ps = pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_slots+" add column if not exists discard_dmls bigint");
			ps.execute();
			ps.close();
			
		} catch (SQLException ex) {
			fixError("Error when create slot table in maintainer Postgres", ex);
		}
		log("Create slots table in target Postgres");
		try {
			ps = pgtconn.prepareStatement(CRTTSLT.replace(TABLE, Main.cfg.ora2pg_slots_t));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create slot table in target Postgres", ex);
		}
	}

	/**
	 * Deletes this xout's target rows for slot names not configured in this run. Names are quoted
	 * inline, and a comma goes before every name but the first.
	 */
	public void removeUnnecessarySlots() {
		log("Removing unnecessary slots from target Postgres");
		try {
			// Example: with slots S0001 and DUMMY the statement ends "slot_name not in
			// ('S0001','DUMMY')", in HashMap order.
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE");
			sb.append(' ');
			sb.append(" from ");
			sb.append(Main.cfg.ora2pg_slots_t);
			sb.append(' '); 
			sb.append(" where xout = ? and "); 
			sb.append(" slot_name not in (");
			int i = 0;
			for (String sn : slots.keySet()) {
				if (++i > 1) { 
					sb.append(',');
				}
				sb.append('\''); 
				sb.append(sn); 
				sb.append('\'');
			}
			sb.append(')');
			ps = pgtconn.prepareStatement(sb.toString());
			ps.setString(1, Main.cfg.xout);
			int cnt = ps.executeUpdate();
			ps.close();
			log(String.valueOf(cnt).concat(" slots deleted"));
		} catch (Exception ex) {
			fixError("Error when removing unnecessary slots from target Postgres", ex);
		}
	}

	/**
	 * Prepares the Oracle stop-point table: a failed delete creates the table, then the row for
	 * this xout is inserted and the supplemental log group added.
	 */
	public void createSP() {
		log("Create stop point table");
		try { 
			// A delete that finds no row still succeeds, so the create is tried only when the
			// statement itself fails.
			ps = oraconn.prepareStatement(DELSP);
			ps.setString(1, Main.cfg.xout);
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			try {
				ps.close();
				ps = oraconn.prepareStatement(CRTSP);
				ps.execute();
				ps.close();
			} catch (SQLException ex2) {
				fixError("Error when create stop point table", ex2);
			}
		}
		try {
			ps = oraconn.prepareStatement(INSSP);
			ps.setString(1, Main.cfg.xout);
			ps.execute();
			ps.close();
			try {
				ps = oraconn.prepareStatement(SPSL);
				ps.execute();
				ps.close();
			} catch (SQLException slex) {
				// 30567: the log group already exists
				if (slex.getErrorCode() == 30567) {
				} else {
					throw (slex);
				}
			}
		} catch (SQLException ex) {
			fixError("Error when prepare check point table", ex);
		}
	}

	/**
	 * Creates the error log table, then adds two columns to a table that exists without them.
	 */
	public void createErrLog() {
		log("Create error log table if not exists");
		try {
			ps = pgconn.prepareStatement(CRTERRLOG.replace(TABLE, Main.cfg.ora2pg_errlog));
			ps.execute();
			ps.close();
			ps = pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_errlog+" add column if not exists repeat_tx_by_rule_no int4");
			ps.execute();
			ps.close();
			ps = pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_errlog+" add column if not exists repeat_unsuccessful varchar(1)");
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create error log table", ex);
		}
	}

	/**
	 * Derives the unique-key name from the rules table name: schema.rules gives rules_uk, and a
	 * name without a dot gets _uk appended to the whole name.
	 */
	public void createErrHndl() {
		log("Create error handle rules table if not exists");
		String[] ta = Main.cfg.ora2pg_errhndl.split("\\.");
		String uk = "";
		if (ta.length < 2) uk = Main.cfg.ora2pg_errhndl + "_uk";
		else uk = ta[1] + "_uk";
		try {
			ps = pgconn.prepareStatement(CRTERR4HNDL.replace("<uk>", uk).replace(TABLE, Main.cfg.ora2pg_errhndl));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create error skip rules table", ex);
		}
	}

	/**
	 * Creates the process table, with its ALTERs, in one multi-statement text, then tries the
	 * column rename and ignores its failure.
	 */
	public void createProc() {
		log("Create process table if not exists");
		try {
			ps = pgconn.prepareStatement(CRTPROC);
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create monitor table", ex);
		}
		// the column may already carry its new name
		try {
			ps = pgconn.prepareStatement("ALTER TABLE " + Main.cfg.ora2pg_proc + " RENAME COLUMN responce TO response;");
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
		}
		
	}

	public void createStats() {
		log("Create cummulatve statistics table if not exists");
		try {
			ps = pgconn.prepareStatement(CRTSTATS);
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when cummulatve statistics table", ex);
		}
	}
	
	public void createPgDMLStat() {
		log("Create Postgres DML executing statistics table if not exists");
		try {
			ps = pgconn.prepareStatement(CRTPGDMLSTATS);
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create Postgres DML executing statistics table", ex);
		}
	}

	/**
	 * Runs the replication: reads Oracle's start time, starts the monitor and slot threads,
	 * attaches to the source, loops over incoming records until shutdown and then calls Shutdown.
	 * Each pass may release a held commit or queue idle commits, reports the minimum position and
	 * waits while paused or throttled.
	 */
	public void start() {
		if (Main.cfg.dmlsource.toUpperCase().equals(OLR_SOURCE)) {
			dmlSource = OLR_SOURCE;
		}
		byte[] fpos = null;
		// From here on fixError returns instead of ending the JVM, and log can reach the debug
		// table once the loop sets debugPossible.
		repl = this;
		try {
			// Oracle's current time; stop-point updates with an earlier source time are not
			// treated as stop points, so an old STOP in the log does not end a new run.
			ps = oraconn.prepareStatement(OSTARTTIME);
			rs = ps.executeQuery();
			rs.next();
			ostarttime = rs.getTimestamp(1);
			rs.close();
			ps.close();
		} catch (Exception ex) {
			fixError("Error when get startTime from oracle", ex);
		}

		// The consumers run before the source is attached, so the queues are drained from the
		// first record on.
		Monitor.thread.start();

		for (String s : slots.keySet()) {
			slots.get(s).thread.start();
		}
		switch (dmlSource) {
			case XSTREAM_SOURCE:
				try {
					log("Attach to XStream outbound server ...");
					// minPos, taken from the target slots table and null when no saved state
					// exists, is passed as the starting position.
					xOut = XStreamOut.attach((OracleConnection) oraconn, Main.cfg.xout, minPos, 768);
				} catch (Exception ex) {
					fixError("Error when attach to xStream outbound server", ex);
				}
				log("Attached to " + Main.cfg.xout + " XStream outbound server");
				break;
			case OLR_SOURCE:
				// A failed OLR connect sets ERROR, runs Shutdown and returns at once.
				olr = new OLR(this, Main.cfg.dmlsourcehost, Main.cfg.dmlsourceport);
				log("Attach to OLR ...");
				try {
					if (!olr.connect()) {
						log("Error when attach to OLR. No connection.");
						whatToDoAfterCircle.set("ERROR");
						Shutdown();
						return;
					}
				} catch (Exception ex) {
					fixError("Error when attach to OLR", ex);
				}
				log("Attached to OLR.");
				break;
			default:
				break;
		}
		status.set("ACTIVE"); 

		// The outer loop runs once, since b is cleared at its start; the inner loop runs until
		// shutdown is set.
		boolean b = true;
		while (b) {
			debugPossible = true;
			b = false;
			while (!shutdown.get()) {
				fpos = null;
				switch (dmlSource) {
					case XSTREAM_SOURCE:
						try {
							// Hands the next records to the handler; a failure goes to fixError,
							// which sets shutdown.
							xOut.receiveLCRCallback(LCRhdlr, 0);
						} catch (Exception ex) {
							fixError("Error when receive LCR", ex);
						}
						// Outside a transaction, once getBatchStatus returns 0, the fetch low
						// watermark becomes fpos; a held commit whose position lies before it is
						// moved up to it.
						if (!istx) {
							if (xOut.getBatchStatus() == 0) {
								fpos = xOut.getFetchLowWatermark();
								if (DMLcommitDelayed != null && !isLCR1ltOrEqLCR2(fpos, DMLcommitDelayed.position)) {
									DMLcommitDelayed.position = fpos;
								}
							}
						}
						break;
					case OLR_SOURCE:
						try {
							// For OLR, the lowest last-commit SCN across queues is recomputed only
							// when a recalculation was requested, every slot is active and no row
							// is waiting for chunks; that SCN is sent with every request.
							if (NeedCalcNewPos && !isAnySlotNotActive && !wait4chunk) {
								getNewMinSCN();
								minSCN = newminSCN;
							}
							// A failed request leaves the last LCR in olr: nothing is processed and
							// the loop ends in ERROR.
							if (!olr.requestDml(OLR.SEND_LASTCOMMITEDSCN_OPCODE, minSCN)) {
								log("Error when receive DML data.");
								whatToDoAfterCircle.set("ERROR");
								shutdown.set(true);
							} else if (olr.getLCR() != null) {
								try {
									LCRhdlr.processLCR(olr.getLCR());
								} catch (Exception ex) {
									fixError("Error when process DML data", ex);
								}
							} else if (olr.getChunk() != null) {
								try {
									LCRhdlr.processChunk(olr.getChunk());
								} catch (Exception ex) {
									fixError("Error when process chunk data", ex);
								}
							} else {
								// nothing received yet; a held-back commit is still released below
								// once its time is up
								Thread.sleep(100);
								// With nothing received and no held commit, the rest of the pass
								// is skipped.
								if (DMLcommitDelayed == null) continue;
							}
						} catch (Exception ex) {
							fixError("Error when receive DML data", ex);
						}

					// The OLR case has no break and falls into default, which only leaves the
					// switch.
					default:
						break;
				}

				// While a row's chunks are outstanding no commit is released, since that row is
				// not yet in its queue.
				if (!wait4chunk) {
					// Example with TxMinBytes 100, TxMinDMLs 50 and TxMinMsec 2000: 10 rows of 20
					// KB give 200 KB and pass the byte test, so the held commit goes to each queue
					// whose highest position is before it, and ctx ends.
					if (DMLcommitDelayed != null && (ctx.bytes >= TxMinBytes * KBYTE
							|| ctx.dmls >= TxMinDMLs
							|| System.currentTimeMillis() - ctx.whenopen >= TxMinMsec)) {
						for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
							slotQueue sq = en.getValue();
							if (!isLCR1ltOrEqLCR2(DMLcommitDelayed.position, sq.maxpos)) {
								if (debug)
									DEBUG("Enqueue delayed commit to " + en.getKey());
								sq.incrementInCOMMIT(DMLcommitDelayed.position, DMLcommitDelayed.scn);
								sq.Add(DMLcommitDelayed);
							}
						}
						DMLcommitDelayed = null;
						ctx = null;
					} else if (fpos != null && DMLcommitDelayed == null) {
						DML = null;
						try {
							for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
								slotQueue sq = en.getValue();
								if (!isLCR1ltOrEqLCR2(fpos, sq.maxpos)) { // idle commit
									if (DML == null) {
										DML = new dml();
										DML.type = "IDLE_COMMIT";
										DML.stmt = "COMMIT";
										DML.position = fpos;
										// The SCN is decoded from fpos and its source time looked
										// up through coraconn; a failed lookup leaves the time
										// unset.
										DML.scn = getSCNFromPosition(fpos);

										try {
											psScn2Timestamp.setLong(1, DML.scn);
											rsScn2Timestamp = psScn2Timestamp.executeQuery();
											if (rsScn2Timestamp.next()) DML.sourceTimestamp = rsScn2Timestamp.getTimestamp(1);
											rsScn2Timestamp.close();
										} catch (SQLException e) {
										}
									}
									if (debug) DEBUG("Enqueue idle commit to " + en.getKey());
									sq.incrementInIdleCOMMIT(DML.position, DML.scn);
									sq.Add(DML);
								}
							}
						} catch (StreamsException | SQLException ex) {
							fixError("Error when equeue idle commit to slot queue", ex);
						}
					}

					// Reports a new minimum position if one was requested.
					sendMinPos();

					status.set("IDLE");
					
					// Waits here one second per pass while paused or throttled, unless shutdown
					// arrives.
					while ((pause.get() || throttled.get()) && !shutdown.get()) {
						try {
							status.set("PAUSE");
							System.gc();
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
			// Receiving is over: debug writing stops and the SCN lookup is closed before Shutdown.
			debugPossible = false;
			try {
				if (rsScn2Timestamp != null) rsScn2Timestamp.close();
				if (psScn2Timestamp != null) psScn2Timestamp.close();
			} catch (Exception ex) {
			}
			Shutdown();
		}
	}

    /**
     * Comments every service table and column; the text names the tables by their default names,
     * and only the schema is replaced by the configured one, so with pgschema repl "
     * public.ora2pg_slots" becomes " repl.ora2pg_slots".
     */
    public void createComments() {
    	/*
    	 * Create tables comments in maintainer Postgres
    	 */
    	log ("Create tables comments in maintainer Postgres");
    	try {
    		ps = pgconn.prepareStatement((
    				"COMMENT ON TABLE public.ora2pg_debuglog IS 'Журнал сообщений отладки';\n"+
    				"COMMENT ON COLUMN public.ora2pg_debuglog.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_debuglog.id IS 'id записи';\n"+
    				"COMMENT ON COLUMN public.ora2pg_debuglog.log_datetime IS 'дата и время';\n"+
    				"COMMENT ON COLUMN public.ora2pg_debuglog.log_message IS 'сообщение пользователю';\n"+
    				"---\n"+

    				"COMMENT ON TABLE public.ora2pg_errlog IS 'Журнал ошибок';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.slot_name IS 'Slot';\n"+

    				"COMMENT ON COLUMN public.ora2pg_errlog.err_timestamp IS 'Дата и время ошибки';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.sql_code IS 'SQL error code';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.sql_state IS 'SQL error state';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.ora_schema IS 'Имя схемы Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.ora_table IS 'Имя таблицы Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.pg_schema IS 'Имя схемы Postgres';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.pg_table IS 'Имя таблицы Postgres';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.pg_constraint IS 'Нарушенное ограничение целостности в Postgres';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.dmltype IS 'Тип DML: INSERT/UPDATE/DELETE/COMMIT';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.message IS 'Error message';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.srcstmt IS 'SQL оператор для подстановки переменных batch';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.synstmt IS 'Cинтезированный полный текст SQL оператора';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.noinbatch IS 'Порядковый номер оператора в batch';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.noinbind IS 'Прядковый номер bind-переменной (ели ошибка вызвана в процессе bind)';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.\"position\" IS 'LCR position';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.scn IS 'SCN';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.skip_by_rule_no IS 'ошибка игнорирована в соответствии с правилом указанного номера';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.repeat_unsuccessful IS '=Y если повторение по правилу обработки ошибок было неуспешным';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.repeat_tx_by_rule_no IS 'ошибка вызвала повторение транзакции в соответствии с правилом указанного номера';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.phase IS 'фаза возникновения ошибки';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.batchdmls IS 'Количество DML в batch';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.batchbytes IS 'Количество байтов в batch';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.txdmls IS 'Количество DML от начала транзакции';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.txbytes IS 'Количество байт от начала транзакции';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.pgsession_state IS 'Состояние сенаса в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.repeat_mode IS 'Режим повтора транзакции';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.stack_trace IS 'Стек вызовов в JVM';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.repeat_possible IS 'Возможна ли поворная обработка транзакции';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.skip_possible IS 'Возможность игнорировать ошибку';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.notes IS 'Примечания пользователя';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.user_decision IS 'Решение пользователя:\n"+
				    "A-abort program\n"+
    				"R-restart program\n"+
				    "r-repeat transaction\n"+
				    "s-skip error (ignore)';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.id IS 'id записи';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errlog.pg_maintainer_pid IS 'backend pid в служебном Postgres';\n"+
    				"--\n"+

    				"COMMENT ON TABLE public.ora2pg_errhndl IS 'Правила обработки ошибок';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.id IS 'id правила';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.rule_no IS 'Порядковый номер правила';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.slot_name IS 'Слот';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.ora_schema IS 'Схема';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.ora_table IS 'Таблица';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.dml_type IS 'Тип DML';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.\"sqlcode\" IS 'SQL Error Code';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.\"sqlstate\" IS 'SQL Error State';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.pg_constraint IS 'Ограничение нарушенное в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.what_to_do IS 'S-игнорировать ошибку, R-repeat transacton';\n"+
    				"COMMENT ON COLUMN public.ora2pg_errhndl.notes IS 'Примечание';\n"+
    				"--\n"+

    				"COMMENT ON TABLE public.ora2pg_proc IS 'Состояние процесса репликации';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.xout IS 'Xstream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.start_time IS 'Время старта';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.duration IS 'Продолжительность работы';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.arclog_size IS 'Суммарные размер архивных журналов Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_total IS 'Память в распоряжении JVM';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_used IS 'Используемая память JVM';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_used_pct IS '% используемой памяти JVM';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.status IS 'Состояние процесса:\n"+
    				"ACTIVE - выполняется обработка LCR\n"+
    				"ERROR - процесс остановлен из-за ошибки\n"+
    				"ABORT - процесс срочно остановлен по команде пользователя\n"+
    				"STOP - процесс планово остановле по комане пользователя\n"+
    				"IDLE - простой\n"+
    				"STARTING - процесс в состоянии запуска\n"+
    				"STOPPING - процесс в состоянии плановой остановки\n"+
    				"RESTARTING - процесс в состоянии перезапуска';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.command IS 'Команда пользователя';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.response IS 'Ответ на команду пользователя';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.error IS 'Ошибка процесса';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.logmnr_state IS 'Состояние сеанса LogMiner';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.capture_state IS 'Состояние процесса захвата по V$XSTREAM_CAPTURE';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.xout_state IS 'Состояние процесса XStream out по \n V$XSTREAM_OUTBOUND_SERVER';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.connect_info IS 'Данные сеанса в Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.pgconnect_info IS 'Данные сеанса в целевом PG';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.otime_minus_ptime IS 'Разница во времени исходной и целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.pid IS 'PID процесса репликации в ОС';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.version IS 'Версия MileMex';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc.config_name IS 'Имя конфиг-файла';\n"+
    				"--\n"+

    				"COMMENT ON TABLE public.ora2pg_proc_par IS 'Параметрф процесса репликации, которые могут меняться во время выполнения';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc_par.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc_par.param_code IS 'Код параметра';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc_par.param_value IS 'Значение параметра';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc_par.param_type IS 'Тип анных параметра';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc_par.minv IS 'Минимальное возможное значение';\n"+
    				"COMMENT ON COLUMN public.ora2pg_proc_par.maxv IS 'Максимальное возможное значение';\n"+
    				"--\n"+

    				"COMMENT ON TABLE public.ora2pg_slots IS 'Состояние слотов репликации';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.slot_name IS 'Имя слота';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.status IS 'Состояние:\n"+
    				"ACTIVE - процесс читает DML из очереди и применяет их в Postgres\n"+
    				"IDLE - простой (очередь DML пуста)\n"+
    				"ERROR - прочесс в состоянии ошибки\n"+
    				"ABORT - процесс срочно остановлен \n"+
    				"STOP - процесс остановлен штатно\n"+
    				"STARTING - процесс запускается';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.in_bytes IS 'Количество байтов записанных в очередь процессом чтения из Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.in_commits IS 'Количество операторов COMMIT записанных в очередь процессом чтения из Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.in_dmls IS 'Количество операторов insert/update/delete записанных в очередь процессом чтения из Oracle';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.q_bytes IS 'Количество байтов в очереди';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.q_commits IS 'Количество commit в очереди';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.q_dmls IS 'Количество insert/update/delete в очереди';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.out_bytes IS 'Количество байтов переданных в целевую БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.out_commits IS 'Количество commit выполненных в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.out_dmls IS 'Количество insert/update/delete выполненных в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.lastcommitoriginaldate IS 'Время завершения транзакции в исхоной БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.lastcommitpos IS 'LCR позиция последнего commit, который выполнен в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.lastcommitscn IS 'SCN последнего commit, который выполнен в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.history IS 'Информация о последних 50-ти операциях в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.rate_out_bytes IS 'Текущая скорость выполнения операций в целевой БД в байт/сек';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.executeBatchDuration IS 'Длительность c точностью до миллисекунд выполнения в целевой БД текущего batch. Пусто если сейчас ничего не выполняется.';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.rate_in_bytes IS 'Текущая скорость записи данных из Oracle в очередь в байт/сек';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.when_status_changed IS 'Время последнего изменения состояния';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.repeat_mode IS 'Находится ли процесс в состянии повтора транзакции при обработке ошибки';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.pgsession_state IS 'Текущее состояние сеанса в целевой БД';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.seek_scn IS 'Последний полученный SCN в режиме SEEK';\n"+
    				"COMMENT ON COLUMN public.ora2pg_slots.\"lag\" IS 'Временной лаг c точностью до миллисекунд между исхожной и целевой БД по последнему применённому  в целевой БД commit.';\n"+
    				"--\n"+

    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.slot_name IS 'Слот';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.pg_schema IS 'Имя схемы в postgres';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.pg_table IS 'Имя таблицы в postgres';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.dml_type IS 'Тип DML-оператора';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.cnt IS 'Количество выполнений';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.total_time IS 'Общее время';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.min_time IS 'Минимальное время';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.max_time IS 'Максимальное время';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.first_time IS 'Длительность первого выполнения';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.last_time IS 'Длительность последнего выполнения';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.first_change IS 'Дата и время первого выполнения';\n"+
    				"COMMENT ON COLUMN public.ora2pg_pgdmlstats.last_change IS 'Дата и время последнего выполнения';"+
                    "COMMENT ON COLUMN public.ora2pg_pgdmlstats.split IS 'Признак разделяемости таблицы по слотам';"+
                    "COMMENT ON COLUMN public.ora2pg_pgdmlstats.bytes IS 'Общее количество реплицированных байтов';"+

    				"COMMENT ON TABLE public.ora2pg_pgdmlstats IS 'Статистика DML в Postgres';"+

    				"--\n"+

    				"COMMENT ON TABLE public.ora2pg_stats IS 'Накопительная общая статистика процесса репликации с момента последнего запуска';\n"+
    				"COMMENT ON COLUMN public.ora2pg_stats.xout IS 'XStream server';\n"+
    				"COMMENT ON COLUMN public.ora2pg_stats.metrica IS 'Метрика';\n"+
    				"COMMENT ON COLUMN public.ora2pg_stats.value IS 'Значение';"
                    ).replace(" public.", " "+Main.cfg.pgschema+"."));
    		ps.execute();
    		ps.close();
    	} catch(SQLException ex) {
			fixError("Error when create tables comments", ex);
    	}
    }

	public void createProcPar() {
		log("Create params table if not exists");
		try {
			ps = pgconn.prepareStatement(CRTPROCPAR.replace(TABLE, Main.cfg.ora2pg_proc_par));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create params table", ex);
		}
	}

	/**
	 * Returns the first rule, in rule_no order, whose every non-null field equals the error's; a
	 * null rule field matches anything, and the constraint is compared only when the error has
	 * one. A rule holding only sqlstate 23505 matches a unique violation in any slot or table.
	 * Null when no rule matches.
	 */
	public synchronized Error4Hndl evalRules4HndlError(Error4Hndl es) {
		Error4Hndl eh = null;
		if (errors4hndl != null)
			for (Error4Hndl res : errors4hndl) {
				if (res.slot != null)
					if (!es.slot.equals(res.slot))
						continue;
				if (res.ora_schema != null)
					if (!es.ora_schema.equals(res.ora_schema))
						continue;
				if (res.ora_table != null)
					if (!es.ora_table.equals(res.ora_table))
						continue;
				if (res.dml_type != null)
					if (!es.dml_type.equals(res.dml_type))
						continue;
				if (res.sqlcode != null)
					if (!es.sqlcode.equals(res.sqlcode))
						continue;
				if (res.sqlstate != null)
					if (!es.sqlstate.equals(res.sqlstate))
						continue;
				if (res.constraint != null)
					if (es.constraint != null)
						if (!es.constraint.equals(res.constraint))
							continue;
				eh = res;
				break;
			}
		return eh;
	}

	/**
	 * Measures clock offsets and gives both Postgres sessions Oracle's time zone offset. JVM and
	 * Oracle times give otimeMinusJtime; the maintainer clock gives otimeMinusPtime, read again
	 * after any time zone change.
	 */
	public void checkTimes() {
		log("Checking synchronization of oracle and postgres clocks");
		try {
			ps = oraconn
					.prepareStatement("select systimestamp,to_char(systimestamp,'TZH:TZM') from dual");
			long now = System.currentTimeMillis();
			ZonedDateTime znow = ZonedDateTime.now();
			String jtz = znow.getOffset().toString();
			rs = ps.executeQuery();
			rs.next();
			String otz = rs.getString(2);
			if (!otz.equals(jtz)) {

			}

			Timestamp otime = rs.getTimestamp(1);
			otimeMinusJtime = otime.getTime() - now;
			rs.close();
			ps.close();
			// postgres
			ps = pgtconn
					.prepareStatement("select clock_timestamp(),to_char(clock_timestamp(),'TZH:TZM')");
			rs = ps.executeQuery();
			rs.next();
			Timestamp ptime = rs.getTimestamp(1);
			String ptz = rs.getString(2);

			rs.close();
			// If the Postgres session then reports a different offset from Oracle's, the plus sign
			// in the setting is turned into a minus and it is applied again, so +03:00 becomes
			// -03:00. The maintainer session gets the same treatment below.
			SetPgtTZ = "select set_config('TimeZone','" + otz + "',false)";
			PreparedStatement pstz = pgtconn.prepareStatement(SetPgtTZ);
			pstz.execute();
			pstz.close();
			rs = ps.executeQuery();
			rs.next();
			ptime = rs.getTimestamp(1);
			ptz = rs.getString(2);

			rs.close();
			if (!otz.equals(ptz)) {

				SetPgtTZ = SetPgtTZ.replace("+", "-");

				pstz = pgtconn.prepareStatement(SetPgtTZ);
				pstz.execute();
				pstz.close();
				rs = ps.executeQuery();
				rs.next();
				ptime = rs.getTimestamp(1);
				ptz = rs.getString(2);
				rs.close();
				if (!otz.equals(ptz)) {

				}
			}
			ps.close();

			ps = pgconn
					.prepareStatement("select clock_timestamp(),to_char(clock_timestamp(),'TZH:TZM')");
			rs = ps.executeQuery();
			rs.next();
			ptime = rs.getTimestamp(1);
			ptz = rs.getString(2);
			rs.close();
			otimeMinusPtime = otime.getTime() - ptime.getTime();
			SetPgTZ = "select set_config('TimeZone','" + otz + "',false)";
			pstz = pgconn.prepareStatement(SetPgTZ);
			pstz.execute();
			pstz.close();
			rs = ps.executeQuery();
			rs.next();
			ptime = rs.getTimestamp(1);
			ptz = rs.getString(2);

			rs.close();
			if (!otz.equals(ptz)) {

				SetPgTZ = SetPgTZ.replace("+", "-");

				pstz = pgconn.prepareStatement(SetPgTZ);
				pstz.execute();
				pstz.close();
				rs = ps.executeQuery();
				rs.next();
				ptime = rs.getTimestamp(1);
				ptz = rs.getString(2);
				rs.close();
				otimeMinusPtime = otime.getTime() - ptime.getTime();
				if (!otz.equals(ptz)) {

				}
			}
		} catch (SQLException ex) {

			fixError(
					"Error when checking synchronization of oracle and postgres clocks",
					ex);

		} catch (Exception ex) {

			fixError(
					"Error when checking synchronization of oracle and postgres clocks",
					ex);

		}
	}

	/**
	 * Stores one rule row through the connection passed in, with this xout and the error's fields;
	 * sqlcode is bound as its text and the rule number as a long.
	 */
	public synchronized Long insErr4Skip(Connection epgconn, Error4Hndl es) {
		Long rc = null;
		try {

			PreparedStatement ps = epgconn.prepareStatement(INSERR4SKIP);
			ps.setString(1, Main.cfg.xout);
			ps.setString(2, es.slot);
			ps.setString(3, es.ora_schema);
			ps.setString(4, es.ora_table);
			ps.setString(5, es.dml_type);
			ps.setString(6, String.valueOf(es.sqlcode));
			ps.setString(7, es.sqlstate);
			ps.setString(8, es.constraint);
			ps.setString(9, es.condition);
			ps.setLong(10, es.rule_no);
			ps.execute();
		} catch (SQLException ex) {
			fixError("Error when store scip error rule", ex);

		}
		return rc;
	}

	/**
	 * Reloads the rules ordered by rule_no into a new list, which stays null when the table is
	 * empty. sqlcode is parsed to an integer when present, and what_to_do is lower-cased, so a
	 * stored S becomes s.
	 */
	public synchronized void readError4Hndl() {
		errors4hndl = null;
		log("Read error skip rules");
		try {
			ps = pgconn.prepareStatement(READERR4HNDL);

			rs = ps.executeQuery();
			while (rs.next()) {
				if (errors4hndl == null) {
					errors4hndl = new ArrayList<Error4Hndl>();
				}
				Error4Hndl es = new Error4Hndl();
				es.slot = rs.getString(1);
				es.ora_schema = rs.getString(2);
				es.ora_table = rs.getString(3);
				es.dml_type = rs.getString(4);
				if (rs.getString(5) != null)
					es.sqlcode = Integer.valueOf(rs.getString(5));
				es.sqlstate = rs.getString(6);
				es.constraint = rs.getString(7);
				es.condition = rs.getString(8);
				es.rule_no = rs.getInt(9);
				es.what_to_do = rs.getString(10).toLowerCase();

				errors4hndl.add(es);

			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {

			fixError("Error when reading error skip rules", ex);

		}
	}

	/**
	 * Builds the user constants for conditions: each row of the items table gives a name and an
	 * Oracle query, and the first column of its first row becomes the value. Text becomes String,
	 * numbers BigDecimal, DATE and timestamp types epoch milliseconds; a query with no row adds no
	 * entry, NULL adds the name with null, and any other type throws.
	 */
	public static HashMap<String, Object> getUserDefinedConstants4EvalEx(Connection pgc, Connection oc) throws SQLException, Exception {
		HashMap<String, Object> udc = new HashMap<String, Object>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		try {
			ps = pgc.prepareStatement("select item,query from " + Main.cfg.ora2pg_evalex_items_u);
			rs = ps.executeQuery();
			while (rs.next()) {
				ps2 = oc.prepareStatement(rs.getString(2));
				rs2 = ps2.executeQuery();
				if (rs2.next()) {
					Object o = rs2.getObject(1);
					if (o == null)
						udc.put(rs.getString(1), o);
					else if (o instanceof String) {
						udc.put(rs.getString(1), o);
					} else if (o instanceof oracle.sql.CHAR) {
						udc.put(rs.getString(1), ((oracle.sql.CHAR) o).stringValue());
					} else if (o instanceof oracle.sql.NUMBER) {
						udc.put(rs.getString(1), ((oracle.sql.NUMBER) o).bigDecimalValue());
					} else if (o instanceof oracle.sql.BINARY_DOUBLE) {
						udc.put(rs.getString(1), ((oracle.sql.BINARY_DOUBLE) o).bigDecimalValue());
					} else if (o instanceof oracle.sql.BINARY_FLOAT) {
						udc.put(rs.getString(1), ((oracle.sql.BINARY_FLOAT) o).bigDecimalValue());
					} else if (o instanceof oracle.sql.DATE) {
						udc.put(rs.getString(1), ((oracle.sql.DATE) o).timestampValue().getTime());
					} else if (o instanceof Timestamp) {
						udc.put(rs.getString(1), ((Timestamp) o).getTime());
					} else if (o instanceof oracle.sql.TIMESTAMP) {
						udc.put(rs.getString(1), ((oracle.sql.TIMESTAMP) o).timestampValue().getTime());
					} else if (o instanceof oracle.sql.TIMESTAMPLTZ) {
						udc.put(rs.getString(1), ((oracle.sql.TIMESTAMPLTZ) o).timestampValue(oc).getTime());
					} else if (o instanceof oracle.sql.TIMESTAMPTZ) {
						udc.put(rs.getString(1), ((oracle.sql.TIMESTAMPTZ) o).timestampValue(oc).getTime());
					} else {
						String s = "Unsupported data type for user-defined constant " + rs.getString(1) + " " + ps2.getMetaData().getColumnTypeName(1);
						throw new Exception(s);
					}
				}
				rs2.close();
				ps2.close();
			}
		}
		finally {
			// Closes the outer cursor and the last inner statement even when a conversion threw
			// midway.
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (rs2 != null)
					rs2.close();
				if (ps2 != null)
					ps2.close();
			} catch (SQLException e) {
			}
		}
		return udc;
	}

	/**
	 * Loads table mappings and then column mappings from the maintainer database into o2ptables,
	 * prepares replication conditions and numbers the discard queries; at the end it checks every
	 * split column and reports the unknown ones together.
	 */
	public void readTablesDef() {
		Parser parser = null;
		HashSet<String> varsJS = new HashSet<String>();
		log("Read tables definitions from " + Main.cfg.ora2pg_tab);
		try {
			// Autocommit is off while reading so that the PostgreSQL driver honours the fetch size
			// and reads in portions of 1000 rows; finally switches it back on.
			pgconn.setAutoCommit(false);
			ps = pgconn.prepareStatement(READTAB);
			ps.setFetchSize(1000);
			rs = ps.executeQuery();
			while (rs.next()) {
				table t = new table();
				t.ora_schemaDora_table = rs.getString(1);

				t.pg_schema = rs.getString(2);
				t.pg_table = rs.getString(3);
				t.pg_name = rs.getString(4);
				// split,slot
				String split_u = rs.getString(5);
				String split = rs.getString(6);
				String slot_u = rs.getString(7);
				String slot = rs.getString(8);
				// Settings ending in _u take precedence: slot_u wins over everything, otherwise
				// split_u replaces split and clears slot. If both a split and a slot remain, the
				// slot wins. Example: split_u ID with slot S1 gives split ID and no slot; split ID
				// with slot A and nothing in the _u columns gives slot A.
				if (split_u != null && slot_u != null) {
					slot = slot_u;
					split = null;
				} else {
					if (split_u != null) {
						split = split_u;
						slot = null;
					} else if (slot_u != null) {
						split = null;
						slot = slot_u;
					}
				}
				if (split != null && slot != null) {
					split = null;
				}
				t.slot = slot;
				// Split columns are comma separated, e.g. REGION,ID; ROW_ID takes the record's
				// ROW_ID attribute.
				if (split != null)
					t.split = split.split(",");

				if (t.split != null)
					if (t.slot == null) {
						splittedCount++;
					}

				// ignore_updcnt0 takes Y or C from the table row; any other value leaves its
				// default.
				if ("Y".equals(rs.getString(9))) {
					t.ignore_updcnt0 = 'Y';
				}

				if ("C".equals(rs.getString(9))) {
					t.ignore_updcnt0 = 'C';
				}
				String cond = rs.getString(10);
				String cond_engine = rs.getString(13);

				// A condition needs a checked bind list and no stored error; otherwise fixError
				// ends the process.
				if (cond != null) {
					if (udc == null) {
						udc = getUserDefinedConstants4EvalEx(pgconn, oraconn);
					}
					String cond_binds = rs.getString(11);
					String cond_error = rs.getString(12);
					if (cond_error != null) {
						Exception ex = new Exception("Replicaton condition has error for table " + t.ora_schemaDora_table);
						fixError("Please change replication condition for " + t.ora_schemaDora_table + " and start prepare_scrpts.sh", ex);
					}
					if (cond_binds == null) {
						Exception ex = new Exception("Replicaton condition not checked for table " + t.ora_schemaDora_table);
						fixError("Please start prepare_scrpts.sh", ex);
					}
					// EvalEx compiles the expression here; any other engine value uses JavaScript
					// through a Rhino context at optimisation level 9 with a fresh standard scope.
					if (cond_engine.equals("EvalEx")) {
						t.cond_exp = new Expression(cond);
					} else {
						t.ctx = Context.enter();
						t.scope = t.ctx.initStandardObjects();
						t.ctx.setOptimizationLevel(9);
					}
					// Each column bind starts as a pair of nulls, old then new: a list for EvalEx
					// and an array for JavaScript, the same shapes evaluateReplCond later stores.
					t.cond_binds = new HashMap<String, Object>();
					for (String b : cond_binds.split(",")) {
						if (cond_engine.equals("EvalEx")) {
							ArrayList<Object> al = new ArrayList<Object>();
							al.add(null);
							al.add(null);
							t.cond_binds.put(b, al);
						} else {
							Object[] aa= new Object[2];
							aa[0]=null;
							aa[1]=null;
							t.cond_binds.put(b, aa);
						}
					}
					// Collects the variable names used by the condition: EvalEx reports them
					// itself, while for JavaScript the parsed tree is walked and every Name node
					// recorded.
					Set<String> vars = null;
					if (cond_engine.equals("EvalEx")) {
						vars = t.cond_exp.getUsedVariables();
					} else {
						if (parser == null) {
							parser = new org.mozilla.javascript.Parser();
						} else {
							// Each JavaScript condition gets a new parser; the previous one gets
							// eof first.
							parser.eof();
							parser = new org.mozilla.javascript.Parser();
						}
						vars = new HashSet<String>();

						AstNode node = parser.parse(cond, "<cmd>", 1);
						varsJS.clear();
						// collects the names used in the JavaScript condition
						class RJSVisitor implements NodeVisitor {
							public boolean visit(AstNode node) {
								if (node instanceof Name)
									varsJS.add(node.getString());
								return true;
							}
						}
						NodeVisitor visitor = new RJSVisitor();
						node.visit(visitor);
						for (String v : varsJS)
							vars.add(v);
					}

					// A used name that is not a column bind but is a user constant gets the
					// constant's value.
					for (String v : vars) {
						if (t.cond_binds.containsKey(v)) {

						} else {
							if (udc.containsKey(v))
								t.cond_binds.put(v, udc.get(v));
						}
					}
					// OLD and NEW are the indexes 0 and 1 of each pair, so a condition can read
					// AMOUNT[NEW]; the three DML flags start false and I_U_D empty, and
					// evaluateReplCond sets them per record.
					t.cond_binds.put("OLD", 0);
					t.cond_binds.put("NEW", 1);
					t.cond_binds.put("INSERT", false);
					t.cond_binds.put("UPDATE", false);
					t.cond_binds.put("DELETE", false);
					t.cond_binds.put("I_U_D", "");

					// For JavaScript every bind is put into the scope and the condition compiled
					// once, with the table name as its source name in error messages.
					if (cond_engine.equals("JavaScript")) {
						for (String v : t.cond_binds.keySet()) {
							t.scope.put(v, t.scope, t.cond_binds.get(v));
						}
						
						t.scrpt = t.ctx.compileString(cond, t.ora_schemaDora_table, 1, null);
					}
				}
				String discard = rs.getString(14);
				String discard_cmpld = rs.getString(15);
				String discard_binds = rs.getString(16);
				String discard_error = rs.getString(17);
				String discard_mode = rs.getString(18);
				String discard_upd_src = rs.getString(19);
				String discard_db = rs.getString(20);
				// Discard queries run on Postgres unless discard_db says otherwise; only its first
				// letter is kept, so pg gives p.
				if (discard_db == null || discard_db.equals("")) {
					discard_db = "pg";
				}
				if (discard != null) {
					if (discard_error != null) {
						Exception ex = new Exception("Discard query has error for table "
								+ t.ora_schemaDora_table);
						fixError("Please change discard query for " + t.ora_schemaDora_table + " and start prepare_scrpts.sh", ex);
					}
					if (discard_cmpld == null) {
						Exception ex = new Exception("Discard query not checked for table " + t.ora_schemaDora_table);
						fixError("Please start prepare_scrpts.sh", ex);
					}
					t.disc_cmpld = discard_cmpld;
					if (DiscardQueryMap == null) {
						DiscardQueryMap = new HashMap<String, Integer>();
					}
					// identical discard queries on the same database share one number
					if (DiscardQueryMap.containsKey(String.valueOf(discard_db.charAt(0)) + ":" + t.disc_cmpld)) {
						t.discQno = DiscardQueryMap.get(String.valueOf(discard_db.charAt(0)) + ":" + t.disc_cmpld);
					} else {
						// New queries get the next number in order of first appearance, the first
						// distinct one 0 and the next 1; the key is the database letter, a colon
						// and the compiled text, so the same text on Oracle and on Postgres gets
						// two numbers.
						int dqmsize = DiscardQueryMap.size();
						DiscardQueryMap.putIfAbsent(String.valueOf(discard_db.charAt(0)) + ":" + t.disc_cmpld, dqmsize);
						t.discQno = dqmsize;
					}
					// prepare stores an empty list for a query without binds
					t.disc_binds = discard_binds == null || discard_binds.equals("") ? null : discard_binds.split(",");
					// Only the first letters of mode, database and UPDATE source are kept; an
					// UPDATE source of O makes createDML bind old values.
					t.disc_mode = discard_mode.charAt(0);
					t.disc_db = discard_db.charAt(0);
					t.disc_upd_src = discard_upd_src.charAt(0);
				}
				if (o2ptables == null) {
					o2ptables = new HashMap<String, table>();
				}
				// Keyed by OWNER.TABLE, the same form processLCR builds from each record.
				o2ptables.put(rs.getString(1), t);
			}
			rs.close();
			ps.close();
			// Column rows of tables that were not loaded above are skipped.
			ps = pgconn.prepareStatement(READCOL);
			ps.setFetchSize(1000);
			rs = ps.executeQuery();
			while (rs.next()) {
				column c = new column();
				c.ora_column = rs.getString(2);
				c.ora_type = rs.getString(3);
				c.ora_nullable = true;
				// The Oracle nullable flag must be present, and N means NOT NULL; the Postgres
				// flag may be null, which counts as nullable.
				if (rs.getString(4).charAt(0) == 'N') {
					c.ora_nullable = false;
				}
				c.ora_len = Main.RStoInteger(rs, 5);
				c.ora_prec = Main.RStoInteger(rs, 6);
				c.ora_scale = Main.RStoInteger(rs, 7);
				c.ora_pk = Main.RStoInteger(rs, 8);
				c.ora_uk = Main.RStoInteger(rs, 9);
				c.pg_column = rs.getString(10);
				c.pg_column_name = rs.getString(11);
				c.pg_type = rs.getString(12);
				c.pg_nullable = true;
				if (rs.getString(13) != null) {
					if (rs.getString(13).charAt(0) == 'N') {
						c.pg_nullable = false;
					}
				}
				c.pg_len = Main.RStoInteger(rs, 14);
				c.pg_prec = Main.RStoInteger(rs, 15);
				c.pg_scale = Main.RStoInteger(rs, 16);
				c.pg_pk = Main.RStoInteger(rs, 17);
				c.pg_uk = Main.RStoInteger(rs, 18);
				c.pg_ukh = false;
				if (rs.getString(19) != null)
					if (rs.getString(19).charAt(0) == 'Y')
						c.pg_ukh = true;
				c.ident = false;
				if (rs.getString(20) != null)
					if (rs.getString(20).charAt(0) == 'Y')
						c.ident = true;
				c.exclude = rs.getString(21);
				// Type category letters of both sides; a difference between them, like a pg_func,
				// makes the column bind as text.
				c.ora_tc = rs.getString(22).charAt(0);
				c.pg_tc = rs.getString(23).charAt(0);

				c.pg_func = rs.getString(24);

				// p2oCol maps a Postgres column to its Oracle column for discard binds; o2pCol
				// maps an Oracle column to its definition for everything else.
				if (o2ptables.containsKey(rs.getString(1))) {
					table t = o2ptables.get(rs.getString(1));
					if (t.p2oCol == null)
						t.p2oCol = new HashMap<String, String>();
					t.p2oCol.put(c.pg_column, c.ora_column);
					if (t.o2pCol == null)
						t.o2pCol = new HashMap<String, column>();
					t.o2pCol.put(c.ora_column, c);
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when reading table definitions", ex);
		}

		catch (Exception ex) {
			fixError("Error when reading table definitions", ex);
		}
		finally {
			// Runs after errors too: the numbering map is dropped and autocommit restored.
			if (DiscardQueryMap != null) {
				DiscardQueryMap.clear();
			}
			DiscardQueryMap = null;
			try {
				pgconn.setAutoCommit(true);
			} catch (SQLException e) {
			}
		}

		log(String.valueOf(o2ptables.size()) + " tables definitons readed.");
		int errcnt = 0;
		// Every split column must be ROW_ID or a mapped column of its table; all unknown ones are
		// logged first, and a single fixError reports their count.
		for (String tk : o2ptables.keySet()) {
			String[] splt = o2ptables.get(tk).split;
			if (splt != null)
				for (int si = 0; si < splt.length; si++) {
					if (splt[si].equals("ROW_ID") == false)
						if (o2ptables.get(tk).o2pCol.containsKey(splt[si]) == false) {
							log("Error: Table " + tk
									+ " spitted by unknown column " + splt[si]);

							errcnt++;
						}
				}
		}
		if (errcnt > 0) {
			Exception ex = new Exception(String.valueOf(errcnt) + " errors found");
			fixError("Tables uncorrect splitted", ex);
		}
	}

// Compares two LCR positions byte by byte as unsigned values
    static boolean isLCR1ltOrEqLCR2(byte[] lcr1, byte[] lcr2) {

        // Returns whether lcr1 is at or before lcr2. A null lcr2 gives false even when lcr1 is
        // null as well, so a queue with no committed position never makes a record count as
        // already applied.
        if (lcr2 == null)
            return false;

        // A null lcr1 lies before any non-null position.
        if (lcr1 == null)
            return true;

        // The first differing byte decides the order, and a position that extends the other comes
        // after it. Positions compare as unsigned bytes.
        for (int i = 0; i < lcr1.length; i++) {
            if (i >= lcr2.length)
                return false;

            int b1 = lcr1[i];
            int b2 = lcr2[i];

            if (b1 == b2)
                continue;

            // Negative bytes are masked to 0..255, so -1 (0xFF) counts as 255: [01,FF] against
            // [01,02] gives false, and [01] against [01,00] gives true because it is a prefix.
            if (b1 < 0) b1 = b1 & 0xFF;

            if (b2 < 0) b2 = b2 & 0xFF;

            if (b1 < b2)
                return true;
            else
                return false;
        }

        return true;

    }

    /**
     * Sets the starting position from the target slots table: the row of this xout with the lowest
     * saved position, Postgres ordering bytea byte by byte. For OLR without saved state the
     * configured start SCN is used, and without that the next_change# of the newest archived log.
     */
    void getStartMinPosAndSCN() {

        log("Get min LCR SCN and LCR position");

        if (Main.cfg.startSCN != 0)
            log("Start SCN from config = " + Main.cfg.startSCN);

        try {

            ps = pgtconn.prepareStatement("select lastcommitscn,lastcommitpos,slot_name from " + Main.cfg.ora2pg_slots_t
                    + " where lastcommitscn is not null and xout='" + Main.cfg.xout + "' order by 2 limit 1");

            rs = ps.executeQuery();

            // Only the first row is used; without a saved row minSCN and minPos keep their values.
            if (rs.next()) {
                minSCN = (rs.getLong(1));

                log("Start SCN from previous slots state = " + minSCN);

                minPos = (rs.getBytes(2));

                isMinScnFromPreviousState = true;
            }

            rs.close();
            ps.close();

            if (dmlSource.equals(OLR_SOURCE)) {

                if (minSCN == 0)
                    minSCN = Main.cfg.startSCN;

                if (minSCN == 0) {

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

    /**
     * Picks the queue with the lowest last committed position; a tie goes to the later queue in
     * iteration order because the comparison includes equality. minPos and minSCN end with that
     * queue's values.
     */
    void getMinPosAndSCN() {

        minQueue = null;

        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {

            if (minQueue == null) {
                minQueue = (en.getValue());
            } else if (isLCR1ltOrEqLCR2((en.getValue()).getLastCommitPosition(), minQueue.getLastCommitPosition()))
                minQueue = (en.getValue());

            minPos = minQueue.getLastCommitPosition();
            minSCN = minQueue.getLastCommitSCN();

        }

    }

    /**
     * Same search as getMinPosAndSCN, but into the new* fields, and NeedCalcNewPos is cleared
     * afterwards.
     */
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

        setNeedCalcNewPos(false);

    }

    public long getMinSCN() {

        return minSCN;

    }

    /**
     * Picks the queue with the lowest last committed SCN; the strict comparison lets the first
     * lowest queue win. The OLR loop copies the result into minSCN and sends it.
     */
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

    /**
     * XStream positions are decoded by XStreamUtility; OLR positions, and any other source, by
     * OLRLCR.positionToScn.
     */
    private long getSCNFromPosition(byte[] pos) throws StreamsException, SQLException {

        switch (dmlSource) {

        case XSTREAM_SOURCE:
            return (XStreamUtility.getSCNFromPosition(pos)).longValue();

        case OLR_SOURCE:
        default:
            return OLRLCR.positionToScn(pos);

        }

    }

    /**
     * Synchronized setters for flags that the main loop and sendMinPos read.
     */
    static synchronized void setIsAnySlotNotActive(boolean v) {

        isAnySlotNotActive = v;

    }

    static synchronized void setNeedCalcNewPos(boolean v) {

        NeedCalcNewPos = v;

    }

    /**
     * Moves the reported minimum forward. It does nothing until a recalculation is requested or
     * while any slot is inactive; otherwise it recomputes and, when the new position lies strictly
     * beyond the old one, reports it to the outbound server as the processed low watermark and
     * adopts the new values. With minPos null any non-null new position is adopted.
     */
    synchronized void sendMinPos() {

// check in synchronized method - if recalc is needed
        if (!NeedCalcNewPos)
            return;

        if (!isAnySlotNotActive) {

// recalculate
            getNewMinPosAndSCN();

            if (newminPos == null)
                ;

            else if (!isLCR1ltOrEqLCR2(newminPos, minPos)) {

                if (debug)
                    DEBUG("New min SCN " + newminSCN + ">" + minSCN + " old min SCN ");

                try {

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

    /**
     * On the first message after debugging starts, opens the debug connection, truncates the debug
     * table, prepares its statements and writes DEBUG ACTIVE; every message is then written by
     * writeString2Log. Synchronized so that this setup happens once.
     */
    public synchronized void log(String s, boolean debug) {

        if (repl != null) {
            if (repl.debugPossible) {
                if (repl.debug) {
                    if (debugmsgNo == 0) {

                        StringBuilder sbl = new StringBuilder();

                        try {

                            pgconnDEBUG = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb,
                                    Main.cfg.pguser, Main.cfg.pgpassword);
                            pgconnDEBUG.setAutoCommit(true);

                            psDEBUGINS = pgconnDEBUG.prepareStatement(PGMAINTAINERSETTINGS);

                            psDEBUGINS.execute();

                            psDEBUGINS.close();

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

    /**
     * Writes the line, timestamp first and DEBUG: for debug messages, to standard output and the
     * work log, flushing each time. While debugging, the plain message is also inserted into the
     * debug table; in step mode the call then waits until a key arrives on standard input, which
     * marks the row answered, or another session fills the row's response time.
     */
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

                        // Polls with no pause between checks; an error inside goes to fixError and
                        // polling continues.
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

    /**
     * Logs s as a debug message, which the debug table receives while debugging is on.
     */
    public void DEBUG(String s) {
        log(s, true);
    }

// +++++++++++++++++++++++++++++++++++++++++++
// Make bind variable subroutine
// +++++++++++++++++++++++++++++++++++++++++++
    void makebind4chunk(StringBuilder sb, table t, ArrayList<Object> binds, ArrayList<Integer> bindsTypes,
            String OracleColName, Object o, StringBuilder sb2) {

        // Adds the placeholder and bind for one accumulated chunk column. For INSERT the
        // placeholder goes to sb2, the values list; for a multi-value UPDATE sb gets
        // a.<column>::<type> and sb2 the placeholder; otherwise sb gets the placeholder and cast.
        // Each branch adds one bind and one type, and the value's size to DML.bytes.
        try {

            column c = t.o2pCol.get(OracleColName);

            if (debug)
                DEBUG("Make bind for chunked column " + c.ora_column);

            if(o instanceof LoWriter) {

                if (debug)
                    DEBUG("This is a lo chunked column");

                // An lo column with no object or no bytes binds NULL cast to oid; otherwise the
                // object id is bound as text and its byte count added.
                if (((LoWriter) o).loid == null || ((LoWriter) o).bytes == 0) {

                    bindsTypes.add(Types.CHAR);
                    binds.add(null);

                    if (DML.type.equals("UPDATE") && MultValUpdate) {
                        sb.append("a.").append(c.pg_column_name).append(':').append(':').append("oid");
                        sb2.append('?');
                    }
                    else if (DML.type.equals("INSERT")) {
                        sb2.append('?').append("::oid");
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

                    DML.bytes = DML.bytes + ((LoWriter) o).bytes;

                    if (DML.type.equals("UPDATE") && MultValUpdate) {
                        sb.append("a.").append(c.pg_column_name).append(':'). append (':').append("oid");
                        sb2.append('?');
                    }
                    else if (DML.type.equals("INSERT")) {
                        sb2.append('?').append("::oid");
                    }
                    else {
                        sb.append('?');
                        sb.append(':');
                        sb.append(':');
                        sb.append("oid");
                    }

                    if (debug)
                        DEBUG("Bind added DML bytes=" + DML.bytes);

                }

            }
            else if(o instanceof StringBuilder) {

                if (debug)
                    DEBUG("This is a string chunked column");

                StringBuilder osb = (StringBuilder) o;

                // With pg_func set, its text is appended to sb in place of the placeholder and
                // cast.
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

                    // When sb is null or shorter than six characters the placeholder and cast go
                    // to sb2 instead.
                    if (sb == null || sb.length() < 6) {
                        sb2.append('?');
                        sb2.append(':').append(':').append(c.pg_type);
                    }
                    else {
                        sb.append('?');
                        sb.append(':').append(':').append(c.pg_type);
                    }

                }

                // An empty builder binds NULL, which is how a chunk column without data ends up.
                if (osb == null || osb.length() == 0) {

                    if (debug)
                        DEBUG("Chunked column value=null");

                    bindsTypes.add(Types.CHAR);
                    binds.add(null);

                }
                else {

                    boolean compressed = false;

                    // Text is compressed only above CompressLOB kilobytes and kept only if it
                    // shrinks to 60 percent or less: with CompressLOB 64, 100000 characters
                    // compressing to 55000 bytes (0.55) are sent as an lz4bind, while 70000 bytes
                    // (0.7) are sent plain and the column is not tried again.
                    if ( CompressLOB > 0 && (doNotCompressColumn == null || !doNotCompressColumn.contains(c)) ) {

                        if (osb.length() > CompressLOB * KBYTE ) {

                            // getBytes uses the platform's default charset, and the bind keeps the
                            // uncompressed byte length.
                            byte [] byteasrc = osb.toString().getBytes();

                            byte[] bytealz4 = lz4c.compress(byteasrc);

                            if( (double) bytealz4.length/(double) byteasrc.length <= 0.6 ) {

                                if (debug)
                                    DEBUG("Compressed length = "+bytealz4.length+" Source length = "+byteasrc.length);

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

                    // DML.bytes grows by the uncompressed length in characters whether or not the
                    // value was compressed.
                    int l = osb.length();

                    if (debug)
                        DEBUG("Bind added=" + osb.substring(0, Math.min(100, l)));

                    DML.bytes = DML.bytes + l;

                    if (debug)
                        DEBUG("DML bytes=" + DML.bytes);

                }

            }
            else {

                if (debug)
                    DEBUG("This is a binary chunked column");

                // Anything that is neither LoWriter nor StringBuilder is handled as a
                // ByteArrayOutputStream.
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

                    // Binary values are tried only when CompressLOB is at least 1024, a threshold
                    // of at least 1 MB, with the same 0.6 ratio rule as text.
                    if ( CompressLOB >= 1024 && (doNotCompressColumn == null || !doNotCompressColumn.contains(c)) ) {

                        if (obb.size() > CompressLOB * KBYTE ) {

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
            fixError("Error when make bind variable for chunked column " + t.ora_schemaDora_table + '.' + OracleColName , ex);
        }

    }

    void makebind(StringBuilder sb, table t, ArrayList<Object> binds, ArrayList<Integer> bindsTypes, ColumnValue cv,
            boolean where, StringBuilder sb2) {

        // Adds the SQL text and bind for one record column. Chunked columns bind from their
        // accumulator; where values mark DML.whereIndexInBinds; a pg_func or a type category
        // mismatch binds the value as text; a NULL where value becomes is null with no bind; other
        // values get a typed bind from bind().
        try {

            column c = t.o2pCol.get(cv.getColumnName());

            // Chunked columns bind and return here; everything after handles ordinary values.
            if (cv instanceof ChunkColumnValue) {

                // A chunked value with nothing accumulated gets an empty holder, so it binds as
                // NULL; an lo target always gets a LoWriter.
                if (chunks == null)
                    chunks = new HashMap<>();

// Search & remove column from chunks HashMap

                if (!chunks.containsKey(c.ora_column) && c.pg_type.equals("lo"))
                    chunks.put(c.ora_column, new LoWriter(this, t, c));

                if (!chunks.containsKey(c.ora_column)) {

                    ChunkColumnValue ccv = (ChunkColumnValue) cv;

                    // Types 1, 3, 4 and 5 accumulate into a StringBuilder; every other type
                    // accumulates into a ByteArrayOutputStream. A column with no accumulated data
                    // gets an empty holder, which makebind4chunk binds as NULL (for a lo column
                    // the LoWriter above).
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

                // For an INSERT the builders are passed in swapped order: this method's sb2 (the
                // column list) becomes the sb parameter of makebind4chunk, and this method's sb
                // (the values) becomes its sb2. Other statements pass them as they are, as
                // createDML does for the chunks it collected. Any change to either signature must
                // keep that in mind.
                if (DML.type.equals("INSERT"))
                    makebind4chunk(sb2, t, binds, bindsTypes, c.ora_column, chunks.get(c.ora_column), sb);
                else
                    makebind4chunk(sb, t, binds, bindsTypes, c.ora_column, chunks.get(c.ora_column), sb2);

                // Removing the entry keeps createDML's loop over the remaining chunks from binding
                // this column twice; the map becomes null once empty.
                chunks.remove(c.ora_column);

                if ( chunks.size() == 0 )
                    chunks = null;

                return;

            }

            if (debug)
                DEBUG("Make bind for " + c.ora_column);

            // Records the index of the first where bind, once per statement: "set a=?,b=? where
            // id=?" gives 2.
            if (where)
                if (DML.whereIndexInBinds == -1) {

                    if (debug)
                        DEBUG("Bind for where");

                    DML.whereIndexInBinds = binds.size();

                }

            if (debug)
                DEBUG("Make bind for ordinar column");

            // Text path: the value is bound as CHAR and the statement casts it or passes it
            // through pg_func, so Postgres performs the conversion.
            if (c.pg_func != null || c.ora_tc != c.pg_tc) {

                if (debug)
                    if (c.pg_func != null)
                        DEBUG("Pg_func = " + c.pg_func + "->string bind");
                    else if (c.ora_tc != c.pg_tc)
                        DEBUG("Conflict datatypes " + "->string bind");

                if (where)
                    sb.append('=');

                // The bind is added before the SQL text, so binds stays in the same order as the
                // placeholders. A null value is bound as NULL.
                String sv = cv.getColumnData() == null || cv.getColumnData().isNull() ? null : cv.getColumnData().stringValue();
                binds.add(sv);

                if (debug)
                    DEBUG("Bind added=" + sv);

                bindsTypes.add(Types.CHAR);

                DML.bytes = DML.bytes + (sv == null ? 0 : sv.length());

                if (debug)
                    DEBUG("DML bytes=" + DML.bytes);

                if (c.pg_func != null) {

                    if (debug)
                        DEBUG("Pg_func " + c.pg_func + " added");

                    sb.append(c.pg_func);

                }
                else if (DML.type.equals("UPDATE") && MultValUpdate) {
                    // In a multi-value UPDATE both sides read the alias a; key columns use their
                    // k_ alias so that a column can be both set and matched.
                    sb.append("a.").append(where ? keyAlias(c) : c.pg_column_name);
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

            // A NULL key cannot match with =, so is null is written and no bind added, keeping
            // binds and placeholders aligned.
            if ((cv.getColumnData() == null || cv.getColumnData().isNull()) && where) {

                if (debug)
                    DEBUG("Null data -> 'is null' added");

                sb.append(" is null ");

                return;

            }
            else {

                if (where)
                    sb.append('=');

                // Multi-value forms reference the alias with a cast, such as a.qty::int4, and put
                // the placeholder into the values list sb2.
                if ( ( DML.type.equals("UPDATE") && MultValUpdate ) || ( DML.type.equals("DELETE") && MultValDelete ) ) {

                    sb.append("a.").append(where && DML.type.equals("UPDATE") ? keyAlias(c) : c.pg_column_name).append(':').append(':').append(c.pg_type);
                    sb2.append('?');

                }
                else {
                    sb.append('?');
                }

            }

            // Only non-null values add their length to DML.bytes.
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

	/**
	 * The name of a key value in the alias list of a multi-value UPDATE, apart from a SET column
	 * of the same name: code as k_code, "Code" as "k_Code".
	 */
	static String keyAlias(column c) {
		// The pattern matches an optional leading double quote and $0 puts it back before k_, so a
		// quoted name stays quoted.
		return c.pg_column_name.replaceFirst("^\"?", "$0k_");
	}

	/**
	 * Adds one bind and one JDBC type for the value by its data type code, and for some types a
	 * cast to sb; a code with no case adds nothing. createDML also calls it with a null sb for
	 * discard binds, where only the value and type matter.
	 */
	@SuppressWarnings({ "deprecation" })
	public void bind(ColumnValue cv,column c,ArrayList<Object> binds,ArrayList<Integer> bindsTypes,StringBuilder sb)  throws SQLException
	{
		int numberType = Types.DECIMAL;
		// case labels are the LCR column data type codes
		switch(cv.getColumnDataType())
		{
		case 1: // CHAR
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add(null);
				if(debug)DEBUG("CHAR = null");
			}
			else
			{
				binds.add(cv.getColumnData().stringValue(coraconn));
				if(debug)DEBUG("CHAR = "+cv.getColumnData().stringValue(coraconn));
			}
			break;
		// NUMBER binds by pg_type: int8 as BIGINT with longValue, int4 as INTEGER, int2 as
		// SMALLINT, else DECIMAL. With pg_scale set the value is first rounded half up: scale 2
		// turns 2.345 into 2.35, and int4 with scale 0 turns 7.5 into 8.
		case 2: // NUMBER
			numberType = Types.DECIMAL;
			switch(c.pg_type)
			{
			case "int8": numberType = Types.BIGINT;break;
			case "int4": numberType = Types.INTEGER;break;
			case "int2": numberType = Types.SMALLINT;break;
			}
			bindsTypes.add(numberType);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((BigDecimal)null);
				if(debug)DEBUG("NUMBER = null");
			}
			else
			{
				BigDecimal bd = cv.getColumnData().bigDecimalValue();
				if(c.pg_scale!=null)
					bd = bd.setScale(c.pg_scale, RoundingMode.HALF_UP);
				if(numberType == Types.DECIMAL)
					binds.add(bd);
				else
					if(numberType == Types.BIGINT)
						binds.add(bd.longValue());
					else
						if(numberType == Types.INTEGER)
							binds.add(bd.intValue());
						else
							if(numberType == Types.SMALLINT)
								binds.add(bd.shortValue());
				if(debug)DEBUG("NUMBER = "+String.valueOf(bd));
			}
			break;
		case 12: // DATE
			bindsTypes.add(Types.DATE);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((Timestamp)null);
				if(debug)DEBUG("DATE = null");
			}
			else
			{		
				binds.add(cv.getColumnData().timestampValue());
				if(debug)DEBUG("DATE = "+String.valueOf(cv.getColumnData().timestampValue()));
			}
			break;
		case 23: // RAW
			// RAW binds bytes and gets a cast unless the target is bytea or the UPDATE is
			// multi-value.
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && !c.pg_type.equals("bytea") && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			bindsTypes.add(Types.BINARY);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((byte[])null);
				if(debug)DEBUG("RAW = null");
			}
			else
			{
				binds.add(cv.getColumnData().getBytes());
				if(debug)DEBUG("RAW = "+String.valueOf(cv.getColumnData().getBytes()));
			}
			break;
		case 101: // BINARY_DOUBLE
			bindsTypes.add(Types.DOUBLE);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((Double)null);
				if(debug)DEBUG("BINARY_DOUBLE = null");
			}
			else
			{
				// With pg_scale set the double is rounded to that many decimals: scale 3 turns
				// 2.71828 into 2.718.
				Double d = cv.getColumnData().doubleValue();
				if(c.pg_scale!=null)
				{
					double divizor = Math.pow(10,c.pg_scale);
					d = (double)Math.round(d * divizor) / divizor;
				}
				binds.add(d);
				if(debug)DEBUG("BINARY_DOUBLE = "+String.valueOf(d));
			}
			break;
		case 100: // BINARY_FLOAT
			bindsTypes.add(Types.FLOAT);
			if(cv.getColumnData()==null ||cv.getColumnData().isNull() )
			{
				binds.add((Float)null);
				if(debug)DEBUG("FLOAT = null");
			}
			else
			{
				// BINARY_FLOAT uses the same rounding through a double and its decimal text.
				Float f = cv.getColumnData().floatValue();
				if(c.pg_scale!=null)
				{
					double divizor = Math.pow(10,c.pg_scale);
					f = Float.valueOf(String.valueOf((double)Math.round(f * divizor) / divizor));
				}
				binds.add(f);
				if(debug)DEBUG("FLOAT = "+String.valueOf(f));
			}
			break;
		// Bound as text: the timestamp with its fraction cut to pg_prec digits, a space and the
		// offset such as +03:00, cast to pg_type in the statement. pg_prec must be set and lie
		// between 0 and 9.
		case 181: // TIMESTAMPTZ
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull())
			{
				binds.add(null);
				if(debug)DEBUG("TIMESTAMPTZ = null");
			}
			else
			{
				StringBuilder sbtz = new StringBuilder();
				TIMESTAMPTZ tstz = (TIMESTAMPTZ)cv.getColumnData();
				Timestamp ts = tstz.timestampValue(coraconn);
				int nanos = ts.getNanos();
				// This keeps pg_prec digits of the fraction. For example, 123456789 ns with
				// pg_prec 3 gives divizor 1000000 and 123000000 ns.
				int divizor = (int) Math.pow(10, 9 - c.pg_prec);
				nanos = nanos / divizor;
				nanos = nanos * divizor;
				ts.setNanos(nanos);
				sbtz.append(ts.toString());
				sbtz.append(' ');sbtz.append(tstz.offsetDateTimeValue(coraconn).getOffset().toString());
				binds.add(sbtz.toString());
				if(debug)DEBUG("TIMESTAMPTZ = "+sbtz.toString());
			}
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		case 231: // TIMESTAMPLTZ
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null||  cv.getColumnData().isNull() )
			{
				binds.add(null);
				if(debug)DEBUG("TIMESTAMPLTZ = null");
			}
			else
			{
				StringBuilder sbtz = new StringBuilder();
				// Same text form as TIMESTAMPTZ, with the offset taken from the value read through
				// coraconn.
				TIMESTAMPLTZ tsltz = (TIMESTAMPLTZ)cv.getColumnData();
				Timestamp ts = tsltz.timestampValue(coraconn);
				int nanos = ts.getNanos();
				int divizor = (int) Math.pow(10, 9 - c.pg_prec);
				nanos = nanos / divizor;
				nanos = nanos * divizor;
				ts.setNanos(nanos);
				sbtz.append(ts.toString());
				sbtz.append(' ');sbtz.append(tsltz.offsetDateTimeValue(coraconn).getOffset().toString());
				binds.add(sbtz.toString());
				if(debug)DEBUG("TIMESTAMPLTZ = "+sbtz.toString());
			}
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		// Interval types are bound as their text through coraconn and cast to pg_type.
		case 182: // INTERVALYM
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add(null);
				if(debug)DEBUG("INTERVALYM = null");
			}
			else
			{
				binds.add(cv.getColumnData().stringValue(coraconn));
				if(debug)DEBUG("INTERVALYM = "+cv.getColumnData().stringValue(coraconn));
			}
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		case 183: // INTERVALDS
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add(null);
				if(debug)DEBUG("INTERVALDS = null");
			}
			else
			{
				binds.add(cv.getColumnData().stringValue(coraconn));
				if(debug)DEBUG("INTERVALDS = "+cv.getColumnData().stringValue(coraconn));
			}
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		// TIMESTAMP is bound as a Timestamp with its fraction cut to pg_prec digits; pg_prec 0
		// drops the fraction entirely.
		case 180: // TIMESTAMP
			bindsTypes.add(Types.TIMESTAMP);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((Timestamp)null);
				if(debug)DEBUG("TIMESTAMP = null");
			}
			else
			{
				Timestamp ts = cv.getColumnData().timestampValue();
				int nanos = ts.getNanos();
				int divizor = (int) Math.pow(10, 9 - c.pg_prec);
				nanos = nanos / divizor;
				nanos = nanos * divizor;
				ts.setNanos(nanos);
				binds.add(ts);
				if(debug)DEBUG("TIMESTAMP = "+ts.toString());
			}
			break;
		}
	}
	

	/**
	 * Appends two hex digits for b: 0x0A gives 0A and -1 gives FF.
	 */
	public static void byteToHex(byte b,StringBuilder sb) {
		int v = b & 0xFF;
		sb.append(hexArray[v >>> 4]);sb.append(hexArray[v & 0x0F]);
	}

	/**
	 * Appends two backslashes and x, then two hex digits per byte, so bytes 1 and -1 add 01FF.
	 */
	private void bytesToHex(byte[] bytes,StringBuilder sb) {
		sb.append("\\\\x");
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			sb.append(hexArray[v >>> 4]);sb.append(hexArray[v & 0x0F]);
        }
	}
	

	/**
	 * Decides whether the record replicates; without a compiled condition it is true. Otherwise
	 * the DML flags are set, each column bind receives its old and new values, and the condition
	 * runs: a Boolean result is returned as is, a string N, I, U or D may reject the record or
	 * change DMLTYPE, and anything else is an error. Errors go to fixError and give false.
	 */
	public boolean evaluateReplCond(table t,RowLCR lcr)
	{
		if(t.cond_binds!=null && (t.cond_exp!=null || t.scrpt!=null))
		{
			if(debug) DEBUG("Evaluate replcation condition "+(t.cond_exp!=null ? t.cond_exp.getExpressionString() : ""));
			switch(DMLTYPE)
			{
				case "INSERT":
					t.cond_binds.put("INSERT", true);
					t.cond_binds.put("UPDATE", false);
					t.cond_binds.put("DELETE", false);
					t.cond_binds.put("I_U_D", "I");
				break;
				case "UPDATE":
					t.cond_binds.put("INSERT", false);
					t.cond_binds.put("UPDATE", true);
					t.cond_binds.put("DELETE", false);
					t.cond_binds.put("I_U_D", "U");
				break;
				case "DELETE":
					t.cond_binds.put("INSERT", false);
					t.cond_binds.put("UPDATE", false);
					t.cond_binds.put("DELETE", true);
					t.cond_binds.put("I_U_D", "D");
				break;
			}

			try
			{
				for(String var:t.cond_binds.keySet())
				{
					// Constants, OLD, NEW and the flags are not columns and keep their values.
					if(!t.o2pCol.containsKey(var))
						continue;
					// Categories D, N and S take epoch milliseconds, BigDecimal and text; a side
					// that is absent or NULL stays null.
					switch(t.o2pCol.get(var).ora_tc)
					{
						case 'D':
							Long [] da = new Long[2];
							ColumnValue[] oldcolvals = lcr.getOldValues();
							if(oldcolvals!=null)
								for(ColumnValue cv:oldcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											da[0] = D2Long(cv);
										break;
									}
								}
							ColumnValue[] newcolvals = lcr.getNewValues();;
							if(newcolvals!=null)
								for(ColumnValue cv:newcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											da[1] = D2Long(cv);
										break;
									}
								}
							// EvalEx gets a list and JavaScript an array, the holders
							// readTablesDef created.
							if(t.cond_exp!=null)
							{
								ArrayList<Long>dl = new ArrayList<Long>();
								for(Long l:da)
									dl.add(l);
								t.cond_binds.put(var,dl);
							}
							else
								t.cond_binds.put(var, da);
						break;
						case 'N':
							BigDecimal []na = new BigDecimal[2];
							 oldcolvals = lcr.getOldValues();
							if(oldcolvals!=null)
								for(ColumnValue cv:oldcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											na[0]=cv.getColumnData().bigDecimalValue();
										break;
									}
								}
							 newcolvals = lcr.getNewValues();
							if(newcolvals!=null)
								for(ColumnValue cv:newcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											na[1]=cv.getColumnData().bigDecimalValue();
										break;
									}
								}
							if(t.cond_exp!=null)
								t.cond_binds.put(var, new ArrayList<BigDecimal>(Arrays.asList(na)));
							else
								t.cond_binds.put(var, na);
						break;
						case 'S':

							String []sa = new String[2];
							oldcolvals = lcr.getOldValues();
							if(oldcolvals!=null)
								for(ColumnValue cv:oldcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											sa[0] = cv.getColumnData().stringValue();
										break;
									}
								}
							newcolvals = lcr.getNewValues();
							if(newcolvals!=null)
								for(ColumnValue cv:newcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											sa[1] = cv.getColumnData().stringValue();
										break;
									}
								}
							if(t.cond_exp!=null)
								t.cond_binds.put(var, new ArrayList<String>(Arrays.asList(sa)));
							else
								t.cond_binds.put(var, sa);
						break;
					}
				}
				Object o=null;
				if(t.cond_exp!=null)
				{
					EvaluationValue eval = t.cond_exp.withValues(t.cond_binds).evaluate();
					// A result that is neither Boolean nor string leaves o null.
					if(eval.isBooleanValue())
						o = eval.getBooleanValue();
					if(eval.isStringValue())
						o = eval.getStringValue();
				}
				else
				{
					// Rhino contexts belong to a thread, so the table's context is entered again
					// when the current thread holds a different one; binds are copied into the
					// scope before each run.
					Context cx = Context.getCurrentContext();
					if (cx == null || cx != t.ctx)
						t.ctx = Context.enter();

					for(String v: t.cond_binds.keySet())
						t.scope.put(v,t.scope, t.cond_binds.get(v));
					o = t.scrpt.exec(t.ctx, t.scope);
				}
				if(o !=null && o instanceof Boolean)
				{
					if(debug)DEBUG("Replcaton condition = "+String.valueOf(o));
					return (Boolean) o;
				}
				else
				{
					if(o !=null && o instanceof String )
					{
						if(debug)DEBUG("Replcaton condition = \""+o+"\"");
						if("N".equals(o))
						{
							return false;
						}
						else 
							if("I".equals(o))
							{
								if(DMLTYPE.equals("INSERT"))
									return true;
								if(DMLTYPE.equals("DELETE"))
									fixError("Error when evaluation replication condition",new Exception("Can't change dml type from DELETE to INSERT"));
								if(debug)DEBUG("Redefne operation type INSERT istead of "+DMLTYPE);
								DMLTYPE="INSERT";
								return true;
							}
							else
								if("U".equals(o))
								{
									if(DMLTYPE.equals("UPDATE"))
										return true;
									fixError("Error when evaluation replication condition",new Exception("Can't change dml type from "+DMLTYPE+" to "+"UPDATE"));
									return false;
								}
								else
									if("D".equals(o))
									{
										if(DMLTYPE.equals("DELETE"))
											return true;
										if(DMLTYPE.equals("INSERT"))
											fixError("Error when evaluation replication condition",new Exception("Can't change dml type from "+DMLTYPE+" to "+"DELETE"));
										if(debug)DEBUG("Redefne operation type DELETE istead of "+DMLTYPE);
										DMLTYPE="DELETE";
										return true;
									}
									else
										return false;
					}
					else
						fixError("Error when evaluation replication condition",new Exception("Condition is not boolean or string"));
					return false;
				}
			}
			catch (Exception ex)
			{
				// The message lists every bind with its current value, showing what the condition
				// saw.
				StringBuilder sb = new StringBuilder("Error when evaluation replication condition for table ");sb.append(t.ora_schemaDora_table);sb.append('\n');
				sb.append("Binds:");sb.append('\n');
				for(String bind:t.cond_binds.keySet())
				{ sb.append(bind);sb.append('=');
				if(t.cond_binds.get(bind) == null)
					sb.append("null");
				else
					sb.append(String.valueOf(t.cond_binds.get(bind)));sb.append('\n');
				}
				fixError(sb.toString(),ex);
			}
			return false;
		}
		else
			return true;
	}

	/**
	 * Converts DATE and timestamp values to epoch milliseconds; NULL, and type codes other than
	 * these four, give null.
	 */
	public Long D2Long(ColumnValue cv)  throws SQLException
	{
		if(cv.getColumnData()==null )
			return null;
		if(cv.getColumnData().isNull() )
				return null;
		Long lon = null;
		switch(cv.getColumnDataType())
		{
			case 12: // DATE
				lon = cv.getColumnData().timestampValue().getTime();
				break;
			case 180: // TIMESTAMP
				lon = cv.getColumnData().timestampValue().getTime();
				break;
			case 181: // TIMESTAMPTZ
				TIMESTAMPTZ tstz = (TIMESTAMPTZ)cv.getColumnData();
				lon = tstz.timestampValue(coraconn).getTime();
				break;
			case 231: // TIMESTAMPLTZ
				TIMESTAMPLTZ tsltz = (TIMESTAMPLTZ)cv.getColumnData();
				lon = tsltz.timestampValue(coraconn).getTime();
		}
		return lon;
	}



    /**
     * Handles LOB WRITE, TRIM and ERASE records, which carry no full row: the LOB columns are read
     * from Oracle by the key columns into chunks, and the record becomes an UPDATE whose old
     * values are its new values, so the key where clause uses them. When no row matches, it goes
     * to DUMMY. The row is read as it is now in Oracle, through coraconn.
     */
    public void MakeLCR4LOBWRITE(RowLCR lcr) {
        String dmltype = DMLTYPE;
        PreparedStatement ps = null;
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

                // These counts decide where and and commas go.
                int wheremembers = 0;
                int selectmembers = 0;

                ColumnValue[] cvals = lcr.getNewValues();
                int incvals = 0;
                for (ColumnValue cv : cvals) {
                    String colname = cv.getColumnName();
                    if (t.o2pCol.containsKey(colname)) {
                        column c = t.o2pCol.get(colname);
                        // Primary or unique key columns form the where clause; a NULL key is
                        // written as is null and gets no bind.
                        if (c.ora_pk != null || c.ora_uk != null) {
                            {
                                if (wheremembers > 0) where.append(" and ");
                                wheremembers++;

                                where.append(colname);
                                if (cv.getColumnData() == null || cv.getColumnData().isNull()) {
                                    where.append(" is null ");
                                } else {
                                    where.append('=');
                                    where.append('?');
                                }
                            }
                        } else {
                            // Text LOB types get a StringBuilder and binary ones a
                            // ByteArrayOutputStream; other non-key columns are not selected.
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
                        // Binds follow the where placeholders: only non-null key columns of the
                        // table, in record order.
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
                        // A found row makes this an UPDATE; each selected LOB value is appended to
                        // its holder, and a NULL leaves it empty.
                        if (rs.next()) {
                            DMLTYPE = "UPDATE";
                            lcr.setOldValues(cvals);
                            int colcount = rs.getMetaData().getColumnCount();
                            for (i = 0; i < colcount; i++) {
                                if (chunks.containsKey(rs.getMetaData().getColumnName(i + 1))) {
                                    Object o = chunks.get(rs.getMetaData().getColumnName(i + 1));
                                    // A null value leaves its holder empty, which is bound as NULL.
                                    if (o instanceof StringBuilder) {
                                        StringBuilder sb = (StringBuilder) o;
                                        String s = rs.getString(i + 1);
                                        if (s != null)
                                            sb.append(s);
                                    } else {
                                        ByteArrayOutputStream bb = (ByteArrayOutputStream) o;
                                        byte[] b = rs.getBytes(i + 1);
                                        if (b != null)
                                            bb.write(b);
                                    }
                                }
                            }
                        } else {
                            // With no matching row the record goes to DUMMY.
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

    /**
     * Receives records and chunks from either source and keeps the per-record state that
     * processLCR sets and the processChunk calls of the same row use.
     */
    public class LCRhandler implements oracle.streams.XStreamLCRCallbackHandler {
        /**
         * rlcr, cpos, scn and tab describe the current row for processChunk; globSeek and slotSeek
         * mark a record already applied; wait4spcommit stays set from a stop-point update until
         * its commit.
         */
        RowLCR rlcr;
        StringBuilder ot = new StringBuilder();
        boolean globSeek = false;
        boolean slotSeek = false;
        boolean slotNotActive = false;
        byte[] cpos; // current position
        long scn;
        table tab;
        boolean wait4spcommit = false;


        /**
         * Classifies one record as seek, COMMIT, stop-point update, ordinary row change or DDL,
         * and queues the resulting DML. A row with chunks is only prepared here; processChunk
         * builds and queues it after its last chunk. The elapsed time is added to LCR2DML.
         */
        public void processLCR(LCR lcr) throws StreamsException {
            boolean isOLRLCR = (lcr instanceof OLRLCR);

            long tmp2tt = System.currentTimeMillis();
            try {
                // After the first error every further record is ignored.
                if (replicatorError != null) return;
                if (debug) DEBUG("New LCR");

                if (ctx == null) {
                    if (debug) DEBUG("New transaction");
                    ctx = new tx();
                }
                istx = true;




                // Per-record state is reset; DUMMY is the slot until a mapped table chooses
                // another.
                SlotSelected = "DUMMY";
                globSeek = false;
                slotSeek = false;
                chunks = null;
                chunkSize = 0;
                tab = null;
                DML = null;
                ReplCond = true;

                cpos = lcr.getPosition();

                // OLR records carry their SCN; XStream positions are decoded.
                if(isOLRLCR){
                    scn =((OLRLCR)lcr).getLSCN();
                }else {
                    scn = getSCNFromPosition(cpos);
                }
                if (debug) DEBUG("SCN:" + scn);


                //if we replicate this LCR before, we don't need do any things with it
                //nevertheless after STREAMS restart, it give to us a minPos that have makeE2P
                //so, we need seek it
                if (isLCR1ltOrEqLCR2(cpos, minPos) || Main.cfg.startSCN > scn) {
                    if (debug)
                        if (Main.cfg.startSCN > scn) DEBUG("SCN<" + "startSCN " + Main.cfg.startSCN + " ->seek");
                        else DEBUG("SCN<" + minSCN + " ->seek");
                    // A record at or before minPos, or below the configured start SCN, is marked
                    // SEEK and skipped.
                    status.set("SEEK");
                    globSeek = true;
                    return;
                }

                status.set("ACTIVE");

                DMLTYPE = lcr.getCommandType();

//We have 4 blocks for process it :
// 1. is commit
// 2. is stop dml
// 3. is ordinar dml (row LCR)
// 4. is DDL (DDL LCR)

                //If this is the row LCR
                if (lcr instanceof RowLCR) {
                    if (debug) DEBUG("This is RowLCR");
                    if(isOLRLCR){
                        rlcr = (OLRLCR) lcr;
                    }else {
                        rlcr = (RowLCR) lcr;
                    }

                    if (DMLTYPE.compareTo("COMMIT") == 0) {
                        //1. IS simply commit
                        if (debug) DEBUG("This is COMMIT RowLCR");
                        // A commit is held only when no stop point is pending and none of the
                        // three thresholds is reached. With TxMinBytes 100, TxMinDMLs 50 and
                        // TxMinMsec 2000, a transaction of 3 rows, 2 KB and 40 ms is held; one of
                        // 60 rows is queued.
                        if (
                            !wait4spcommit
                            && (ctx.bytes<TxMinBytes*KBYTE) 
                            && (ctx.dmls<TxMinDMLs) 
                            && ((System.currentTimeMillis()-ctx.whenopen)<TxMinMsec)
                        ) {
                            if(DMLcommitDelayed==null){
                                DMLcommitDelayed = new dml();
                            }
                            DMLcommitDelayed.type = "COMMIT";
                            DMLcommitDelayed.stmt = "COMMIT";
                            DMLcommitDelayed.position = cpos;
                            DMLcommitDelayed.scn = scn;
                            DMLcommitDelayed.sourceTimestamp = rlcr.getSourceTime().timestampValue();
                            //small and short transaction: its commit is delayed
                        } else {
                            if (debug) {
                                if (wait4spcommit) {
                                    DEBUG(" We are wait this stop point COMMIT");
                                } else if (ctx.bytes >= TxMinBytes) {
                                    DEBUG("Tx bytes " + ctx.bytes + ">=" + TxMinBytes);
                                } else if (ctx.dmls >= TxMinDMLs) {
                                    DEBUG("Tx DMLs " + ctx.dmls + ">=" + Main.cfg.TxMinDMLs);
                                } else {
                                    DEBUG("Tx too long time");
                                }
                            }
                            DML = new dml();
                            DML.type = "COMMIT";
                            // The commit after a stop-point update becomes STOP and sets shutdown,
                            // so the loop ends after queuing it.
                            if (wait4spcommit) {
                                if (debug) DEBUG("Make stop point commit");
                                DML.stmt = "STOP";
                                shutdown.set(true);
                            } else {
                                if (debug) DEBUG("Make ordinar commit");
                                DML.stmt = "COMMIT";
                            }
                            DML.position = cpos;
                            DML.scn = scn;
                            DML.sourceTimestamp = rlcr.getSourceTime().timestampValue();

                            //NOW we send this commit to all slots
                            for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
                                slotQueue sq = en.getValue();
                                // A commit goes only to queues whose last committed position is
                                // before it, so after a restart a slot that already has it is
                                // passed over; STOP goes to every queue.
                                if (DML.stmt.equals("STOP") || !isLCR1ltOrEqLCR2(cpos, sq.getLastCommitPosition())) {
                                    if (debug) DEBUG("Enqueue commit to " + en.getKey());
                                    sq.incrementInCOMMIT(DML.position, DML.scn);
                                    sq.Add(DML);
                                }
                            }

                            // The transaction ends; a held commit is dropped, since this later
                            // commit is queued in its place.
                            ctx = null;
                            DMLcommitDelayed = null;
                        }
                        // The transaction counts as closed whether its commit was queued or held.
                        istx = false;

                    } else if (
                            //If this stop row
                            rlcr.getObjectOwner().equals(spschema) &&
                                    rlcr.getObjectName().equals(sptable) &&
                                    
                                    rlcr.getSourceTime().timestampValue().after(ostarttime) &&
                                    DMLTYPE.equals("UPDATE") &&
                                    (
                                            (rlcr.getNewValues()[0].getColumnData().stringValue().equals(Main.cfg.xout)
                                                    ||
                                                    rlcr.getNewValues()[1].getColumnData().stringValue().equals(Main.cfg.xout)
                                            ) &&
                                                    (
                                                            rlcr.getNewValues()[0].getColumnData().stringValue().equals("STOP")
                                                                    ||
                                                                    rlcr.getNewValues()[1].getColumnData().stringValue().equals("STOP")
                                                    )
                                    )) {
                        //This is the stop point DML
                        if (debug) DEBUG("This is stop point dml we will wait stop point commit");
                        // Stop point: an UPDATE of the stop-point table newer than this run's
                        // start whose first two new values hold this xout and STOP in either
                        // order. A STOP DML goes to every queue, is counted in ctx, and the next
                        // commit is awaited.
                        wait4spcommit = true;
                        DML = new dml();
                        DML.type = "STOP";
                        DML.position = cpos;
                        DML.scn = scn;
                        DML.sourceTimestamp = rlcr.getSourceTime().timestampValue();

                        //Add it to all slot queue
                        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
                            slotQueue sq = en.getValue();
                            if (ctx.slots == null) ctx.slots = new HashSet<>();
                            ctx.slots.add(en.getKey());
                            ctx.dmls++;
                            // incrementInDML receives chunkSize, which processLCR reset to zero
                            // for this record.
                            sq.incrementInDML(chunkSize);
                            sq.Add(DML);
                            if (debug) DEBUG("Enqueue stop point dml to " + en.getKey());
                        }

                    } else { //Only ordinar DMLs and they may be splitted
                        if (debug) DEBUG("This is ordinar dml");
                        //find out in which slot we want to write it
                        ot.setLength(0);
                        // The slot comes from the table's fixed slot or from its split columns; an
                        // unmapped table or a rejected condition leaves DUMMY.
                        ot.append(rlcr.getObjectOwner()).append('.').append(rlcr.getObjectName());
                        if (o2ptables.containsKey(ot.toString())) {
                            if (debug) DEBUG("This is our table " + ot.toString());
                            tab = o2ptables.get(ot.toString());
                            ReplCond = evaluateReplCond(tab, rlcr);
                            if (ReplCond) {
                                if (tab.slot != null) {
                                    SlotSelected = tab.slot;
                                    if (debug) DEBUG("Not splitted slot " + SlotSelected);
                                } else if (tab.split != null) {
                                    SlotSelected = getSlotBySplit(tab, rlcr);
                                    if (debug) DEBUG("Calculated slot=" + SlotSelected);
                                }
                            }
                        } else {
                            if (debug) DEBUG("DUMMY slot for not our table " + ot.toString());
                        }

                        //if LCR contain data that we already have committed in our previously Streams session
                        //then we have wait other commit as some wait and this is seek
                        if (isLCR1ltOrEqLCR2(cpos, queues.get(SlotSelected).getLastCommitPosition())) {
                            // Position at or before this slot's last commit: the slot seeks, the
                            // record is not queued, and its chunks are skipped too.
                            slotSeek = true;
                            queues.get(SlotSelected).setStatus("SEEK");
                            queues.get(SlotSelected).setSeekSCN(scn);
                            if (debug)
                                DEBUG("LCR scn " + scn + "<=" + queues.get(SlotSelected).getLastCommitSCN() + " slot scn ->slot seek");
                        } else {
                            if (debug)
                                DEBUG("LCR scn " + scn + ">" + queues.get(SlotSelected).getLastCommitSCN() + " slot scn");

                            if (ctx.slots == null) ctx.slots = new HashSet<>();
                            ctx.slots.add(SlotSelected);

                            //Have or not LCR chunks?
                            if (!rlcr.hasChunkData()) {
                                // Without chunks the DML is built and queued now; with chunks
                                // wait4chunk holds commits until processChunk finishes the row.
                                wait4chunk = false;
                                if (debug) DEBUG("LCR have't chunks");
                                createDML(tab, rlcr, cpos, scn);

                            // createDML leaves DML null after some errors, and then nothing is
                            // queued.
                            if (DML != null) {
                                queues.get(SlotSelected).incrementInDML(DML.bytes);
                                ctx.bytes += DML.bytes;
                                ctx.dmls++;
                                queues.get(SlotSelected).Add(DML);
                                if (debug) DEBUG("DML enqueued");
                            }
                            } else {
                                if (debug) DEBUG("LCR have a chunks");
                                wait4chunk = true;
                            }
                        }

                    }
                    //if this is non Row LCR
                }else{
                    //This is DDL LCR
                    if(debug) DEBUG("DDL LCR");
                    // DDL: this local DML hides the static field, which stays null. Owner and
                    // table prefer the base table and fall back to the object.
                    DDLLCR ddlcr = (DDLLCR)lcr;
                    dml DML = new dml();
                    DML.ora_schema = ddlcr.getBaseTableOwner();
                    DML.ora_table = ddlcr.getBaseTableName();

                    if(DML.ora_schema == null){
                        DML.ora_schema = ddlcr.getObjectOwner();
                    }
                    if(DML.ora_table == null) {
                        DML.ora_table = ddlcr.getObjectName();
                    }

                    DML.bytes = ddlcr.getDDLText().length();
                    DML.position = cpos;
                    DML.scn = scn;
                    DML.sourceTimestamp = ddlcr.getSourceTime().timestampValue();
                    DML.type = "DDL";

                    // A TRUNCATE of a mapped table with a fixed slot becomes TRUNCATE TABLE
                    // <pg_name> for that slot; any other table DDL keeps its text and goes to
                    // DUMMY.
                    if(ddlcr.getObjectType().equals("TABLE")){
                        //if this is TRUNCATE then search slot DDL and execute it on PG
                        if(DMLTYPE.equals("TRUNCATE TABLE")) {
                            ot.setLength(0);
                            ot.append(ddlcr.getObjectOwner()).append('.').append(ddlcr.getObjectName());
                            if (o2ptables.containsKey(ot.toString())) {
                                tab = o2ptables.get(ot.toString());
                                if(tab.slot!=null){
                                    SlotSelected = tab.slot;
                                    //Make SQL statement
                                    DML.stmt = "TRUNCATE TABLE"+" "+tab.pg_name;
                                    DML.type = "TRUNCATE TABLE";
                                    DML.pg_schema = tab.pg_schema;
                                    DML.pg_table = tab.pg_table;
                                }
                            }
                        }
                        if(DML.stmt == null) DML.stmt = ddlcr.getDDLText();
                    }else{
                        // DDL of other object types is cut to its first 499 characters once it
                        // reaches 500, so 600 characters keep 499.
                        String ddlText = ddlcr.getDDLText();
                        if(ddlText.length()<500)
                            DML.stmt = ddlText;
                        else
                            DML.stmt = ddlcr.getDDLText().substring(0,499);
                    }
                    queues.get(SlotSelected).incrementInDML(DML.bytes);
                    ctx.bytes += DML.bytes;
                    ctx.dmls++;
                    queues.get(SlotSelected).Add(DML);
                    if(debug) DEBUG("DDL LCR enqueued");
                }
            } catch (Exception ex) {
                fixError("Error when LCR processing", ex);
            }finally {
                // Runs on seeks and errors too, so LCR2DML counts every call.
                repl.LCR2DML = repl.LCR2DML + (System.currentTimeMillis() - tmp2tt);
            }
        }

        /**
         * Only the callbacks that deliver data are used; both create methods throw.
         */
        @Override
        public LCR createLCR() throws StreamsException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ChunkColumnValue createChunk() throws StreamsException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Adds one chunk to the current row. Seeking, inactive or unselected rows and LOB WRITE,
         * ERASE and TRIM records only consume it; DUMMY rows count its size; mapped columns
         * accumulate text, bytes or lo data. The last chunk of the row builds and queues the DML.
         */
        @Override
        public void processChunk(ChunkColumnValue ccv) throws StreamsException {

            StringBuilder sb = null;
            ByteArrayOutputStream bb = null;
            InputStream is;
            Reader r;
            LoWriter lw = null;

            try {
                if (debug) {
                    DEBUG("Process chunks");
                }

                //bypass
                if (globSeek || slotSeek || slotNotActive || SlotSelected == null || DMLTYPE.equals("LOB WRITE") || DMLTYPE.equals("LOB ERASE") || DMLTYPE.equals("LOB TRIM")) {
                    if (debug) {
                        if (globSeek) {
                            DEBUG("glob seek->seek chunk");
                        } else if (slotSeek) {
                            DEBUG("slot seek->seek chunk");
                        } else if (slotNotActive) {
                            DEBUG("slot not active->seek chunk");
                        } else if (SlotSelected == null) {
                            DEBUG("slot not selected->seek chunk");
                        } else if (DMLTYPE.equals("LOB WRITE")) {
                            DEBUG("LOB WRITE ->seek chunk");

                        } else if (DMLTYPE.equals("LOB TRIM")) {
                            DEBUG("LOB TRIM ->seek chunk");

                        } else if (DMLTYPE.equals("LOB ERASE")) {
                            DEBUG("LOB ERASE ->seek chunk");
                        }
                    }
                    ccv.getColumnData();
                    // A LOB WRITE row of a selected slot that is not seeking ends here: on its last
                    // chunk the DML is built and queued, although the chunk contents were not kept.
                    if (DMLTYPE.equals("LOB WRITE") && !globSeek && !slotSeek && SlotSelected != null && ccv.isLastChunk() && ccv.isEndOfRow()) {
                        if (debug) {
                            DEBUG("This is last chunk and end of row");
                        }
                        createDML(tab, rlcr, cpos, scn);
                        wait4chunk = false;
                        if (DML != null) {
                            queues.get(SlotSelected).incrementInDML(DML.bytes);
                            ctx.bytes += DML.bytes;
                            ctx.dmls++;
                            queues.get(SlotSelected).Add(DML);
                            if (debug) {
                                DEBUG("DML enqueued");
                            }
                        }
                    }
                } else {
                    // For DUMMY only the size matters; createDML adds chunkSize to the row's
                    // bytes.
                    if (SlotSelected.equals("DUMMY")) {
                        if (debug) {
                            DEBUG("chunk for DUMMY slot");
                        }

                        if (!ccv.isEmptyChunk()) {
                            chunkSize += ccv.getColumnData().getLength();
                            if (debug) {
                                DEBUG("chunk not empty increment chunksSize=" + String.valueOf(chunkSize));
                            }
                        } else {
                            ccv.getColumnData();
                            if (debug) {
                                DEBUG("chunk empty");
                            }
                        }

                    } else {
                        if (debug) {
                            DEBUG("chunk for " + SlotSelected + " slot");
                        }

                        if (tab.o2pCol.containsKey(ccv.getColumnName())) {
                            if (debug) {
                                DEBUG(" chunk for " + ccv.getColumnName());
                            }
                            if (chunks == null) {
                                chunks = new HashMap<String, Object>();
                            }

                            if (chunks.containsKey(ccv.getColumnName())) {
                                if (debug) {
                                    DEBUG("We already have info about chunk for " + ccv.getColumnName());
                                }
                                // A column already in chunks keeps its holder type for all of its
                                // chunks.
                                if (chunks.get(ccv.getColumnName()) instanceof LoWriter) {
                                    lw = (LoWriter) chunks.get(ccv.getColumnName());
                                    if (debug) {
                                        DEBUG("This is lo chunk ");
                                    }
                                } else if (chunks.get(ccv.getColumnName()) instanceof StringBuilder) {
                                    sb = (StringBuilder) chunks.get(ccv.getColumnName());
                                    if (debug) {
                                        DEBUG("This is string chunk ");
                                    }
                                } else {
                                    bb = (ByteArrayOutputStream) chunks.get(ccv.getColumnName());
                                    if (debug) {
                                        DEBUG("This is binary chunk ");
                                    }
                                }
                            } else {
                                if (debug) {
                                    DEBUG("We have't info about chunk for " + ccv.getColumnName());
                                }
                                // lo targets get a LoWriter; a column with no pg_func and equal
                                // type categories gets text or binary by chunk type; any other
                                // gets text, so Postgres converts it.
                                if (tab.o2pCol.get(ccv.getColumnName()).pg_type.equals("lo")) {
                                    lw = new LoWriter(repl, tab, tab.o2pCol.get(ccv.getColumnName()));
                                    chunks.put(ccv.getColumnName(), lw);
                                    if (debug) {
                                        DEBUG("LoWriter created");
                                    }
                                } else if (tab.o2pCol.get(ccv.getColumnName()).pg_func == null && tab.o2pCol.get(ccv.getColumnName()).ora_tc == tab.o2pCol.get(ccv.getColumnName()).pg_tc) {
                                    switch (ccv.getChunkType()) {
                                        case 1:
                                        case 3:
                                        case 4:
                                        case 5:
                                            sb = new StringBuilder();
                                            chunks.put(ccv.getColumnName(), sb);
                                            if (debug) {
                                                DEBUG("String chunk");
                                            }
                                            break;
                                        default:
                                            bb = new ByteArrayOutputStream(1024);
                                            chunks.put(ccv.getColumnName(), bb);
                                            if (debug) {
                                                DEBUG("Binary chunk");
                                            }
                                    }
                                } else {
                                    sb = new StringBuilder();
                                    chunks.put(ccv.getColumnName(), sb);
                                    if (debug) {
                                        if (tab.o2pCol.get(ccv.getColumnName()).pg_func != null) {
                                            DEBUG("chunk column have pg_func -> string chunk");
                                        } else if (tab.o2pCol.get(ccv.getColumnName()).ora_tc != tab.o2pCol.get(ccv.getColumnName()).pg_tc) {
                                            DEBUG("chunk column confliting datatypes -> string chunk");
                                        }
                                    }
                                }
                            }

                            // Text is read character by character; XMLTYPE from XStream is decoded
                            // with CharSet4XMLtype, and from OLR as binary or character XML.
                            if (sb != null && !tab.o2pCol.get(ccv.getColumnName()).pg_type.equals("bytea")) {
                                if (tab.o2pCol.get(ccv.getColumnName()).ora_type.equals("XMLTYPE")) {
                                    switch (dmlSource) {
                                        case XSTREAM_SOURCE:
                                            is = ccv.getColumnData().binaryStreamValue();
                                            r = new BufferedReader(new InputStreamReader(is, Charset.forName(Main.cfg.CharSet4XMLtype)));
                                            break;
                                        case OLR_SOURCE:
                                            if (((XMLType) ccv.getColumnData()).isBinXml()) {
                                                r = new BufferedReader(new InputStreamReader(((XMLType) ccv.getColumnData()).getBinaryStream()));
                                            } else {
                                                r = ((XMLType) ccv.getColumnData()).getCharacterStream();
                                            }
                                            break;
                                        default:
                                            r = ccv.getColumnData().characterStreamValue();
                                            break;
                                    }
                                } else {
                                    r = ccv.getColumnData().characterStreamValue();
                                }
                                int c;
                                while ((c = r.read()) != -1) {
                                    // a space is put in front of every NUL character
                                    if (c == '\0') {
                                        sb.append(' ');
                                    }
                                    sb.append((char) c);
                                }
                                r.close();
                                if (debug) {
                                    DEBUG("chunk characters readed " + String.valueOf(sb.length()));
                                }

                            }
                            // A bytea column held as text gets two hex digits per byte with no
                            // prefix, so bytes 0x0A and 0xFF add 0AFF.
                            if (sb != null && tab.o2pCol.get(ccv.getColumnName()).pg_type.equals("bytea")) {
                                is = ccv.getColumnData().binaryStreamValue();
                                for (int c; (c = is.read()) != -1;) {
                                    byteToHex((byte) c, sb);
                                }
                                is.close();
                                if (debug) {
                                    DEBUG("chunk bytes readed " + String.valueOf(sb.length()));
                                }
                            }

                            if (bb != null) {
                                is = ccv.getColumnData().binaryStreamValue();
                                for (int c; (c = is.read()) != -1;) {
                                    bb.write((byte) c);
                                }
                                is.close();
                                if (debug) {
                                    DEBUG("chunk bytes readed " + String.valueOf(bb.size()));
                                }
                            }
                            if (lw != null) {
                                switch (ccv.getChunkType()) {

                                    case 1:
                                    case 3:
                                    case 4:
                                    case 5:
                                        lw.write(ccv.getColumnData().stringValue());
                                        break;
                                    default:
                                        lw.write(ccv.getColumnData().getBytes());
                                }
                            }
                        } else {
                            if (debug) {
                                DEBUG("chunk for ignored column ");
                            }
                            ccv.getColumnData();
                        }
                    }

                    // A LoWriter is closed after the last chunk of its column.
                    if (ccv.isLastChunk()) {
                        if (lw != null) {
                            lw.close();
                        }
                    }

                    // Last chunk of the row's last column: the row is complete, so the DML is
                    // built and queued and commits may be released again.
                    if (ccv.isLastChunk() && ccv.isEndOfRow()) {
                        if (debug) {
                            DEBUG("This is last chunk and end of row");
                        }
                        createDML(tab, rlcr, cpos, scn);
                        wait4chunk = false;
                        if (DML != null) {
                            queues.get(SlotSelected).incrementInDML(DML.bytes);
                            ctx.bytes += DML.bytes;
                            ctx.dmls++;
                            queues.get(SlotSelected).Add(DML);
                            if (debug) {
                                DEBUG("DML enqueued");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                fixError("Error when chunk process for " + tab.ora_schemaDora_table + "."
                        + ccv.getColumnName(), ex);
            }
        }
    }

    /**
     * Builds DML for the current record into the static field. DUMMY records get type, position
     * and byte count, plus a description when the condition rejected them; mapped records get
     * statement text, typed binds and, when a discard query applies, its binds.
     */
    public void createDML(table t, RowLCR lcr,  byte[] cpos, long scn) {

    // LOB operations are first rebuilt by MakeLCR4LOBWRITE, which may turn DMLTYPE into UPDATE or
    // SlotSelected into DUMMY before the branch below.
    if (DMLTYPE.equals("LOB WRITE") || DMLTYPE.equals("LOB TRIM") || DMLTYPE.equals("LOB ERASE")) {
        MakeLCR4LOBWRITE(lcr);
    }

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
            // Bytes are the chunks counted for this row plus every non-null new and old value.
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
                // Each column bind is shown as old and new, e.g. QTY=[5][7] for JavaScript or
                // QTY=[5, 7] for EvalEx; dates appear as timestamps.
                StringBuilder sb = new StringBuilder("Replicaton condition = FALSE");
                for (String var : t.cond_binds.keySet()) {
                    if (t.o2pCol.containsKey(var) == false) continue;

                    sb.append('\n');
                    sb.append(var);
                    sb.append('=');
                    switch (t.o2pCol.get(var).ora_tc) {
                        case 'S':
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

            // sb builds the statement, sb2 the values tuple, sb3 the alias column list and sb4 the
            // multi-value where clause.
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

            DML.position = lcr.getPosition();
            DML.sourceTimestamp = lcr.getSourceTime().timestampValue();
            if (debug) {
                DEBUG("DML source timestamp=" + DML.sourceTimestamp.toString());
            }
            // INSERT gives e.g. INSERT  into s.t(a,b) with values (?,?) on a new line; with
            // MultValInsert, valPosB and valPosE enclose exactly the tuple (?,?).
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
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).exclude == null) {
                        if (i > 0) {
                            sb.append(',');
                            sb2.append(',');
                        }
                        sb.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                        // For INSERT makebind receives the values builder as sb and the column
                        // list as sb2.
                        makebind(sb2, t, binds, bindsTypes, cv, false, sb);
                        i++;
                    }
                }

                // LONG columns
                if (chunks != null) {
                    // Chunked columns still in chunks are appended after the plain ones.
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
                    DML.valPosB = sb.length();
                }

                sb2.append(')');
                sb.append(sb2);

                if (MultValInsert) {
                    DML.valPosE = sb.length();
                }
            } else if (DML.type.compareTo("UPDATE") == 0) {
                sb.append(t.pg_name);

                // A multi-value UPDATE aliases the table as t and collects the SET columns in sb3
                // for the alias list.
                if (MultValUpdate) {
                    sb3.append('(');
                    sb.append(' ').append('t').append(' ');
                }

                sb.append(" set ");

                int i = 0;
                oracle.streams.ColumnValue[] cvals = lcr.getNewValues();
                oracle.streams.ColumnValue[] ocvals = null;
                // Old values are only needed for the self-update check.
                if (OptimizeSelfUpdate) ocvals = lcr.getOldValues();

                for (oracle.streams.ColumnValue cv : cvals) {
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).exclude == null) {

                        // self update optimization (compare old and new column value)
                        if (OptimizeSelfUpdate 
                            && !(cv instanceof oracle.streams.ChunkColumnValue)) // skip LONGs
                            {
                                
                            boolean eq = false; // equals ?
                            // Finds the old value of the same column; NULL on one side only is not
                            // equal. Both NULL, or equal text through coraconn, skips the column
                            // but still counts its length. Old 5 and new 5 skip; old NULL and new
                            // 5 are set.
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

                        if (MultValUpdate) {
                            if (i > 0) {
                                sb3.append(',');
                                sb2.append(',');
                            }
                            sb3.append(t.o2pCol.get(en.getKey()).pg_column_name);
                        }

                        sb.append(t.o2pCol.get(en.getKey()).pg_column_name).append('=');
                        makebind4chunk(sb, t, binds, bindsTypes, en.getKey(), en.getValue(), sb2);
                        i++;
                    }
                }

                // nothing left to set: self update only
                if (i == 0) {
                    // With no column left the DML is a SELF-UPDATE with an empty statement and no
                    // binds; its bytes include the non-null old key values.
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

                // Multi-value UPDATE example: UPDATE s.t t  set a=a.a::int4 from (values (?,?)) as
                // a(a,k_id) where t.id=a.k_id::int8, with a line break before values; valPosB
                // marks the opening bracket of (?,?) and valPosE the position after its closing
                // one.
                if (MultValUpdate) {
                    sb.append(" from ").append('(').append("\nvalues ").append('(');
                    DML.valPosB = sb.length() - 1;
                }

                if (MultValUpdate == false) {
                    sb.append(" where ");
                }

                cvals = lcr.getOldValues();                //   UPDATE: old values of ident columns
                i = 0;
                // Key (ident) columns of the old image form the where clause, e.g. where id=? in
                // the plain form, with and between several.
                for (oracle.streams.ColumnValue cv : cvals) {
                    if (t.o2pCol.containsKey(cv.getColumnName()) && t.o2pCol.get(cv.getColumnName()).ident) {
                        if (MultValUpdate) {
                            if (i > 0) sb4.append(" and ");
                            sb4.append('t').append('.');
                            sb4.append(t.o2pCol.get(cv.getColumnName()).pg_column_name);
                            // The comma always comes first because at least one SET value is
                            // already in sb2 and sb3: the SELF-UPDATE return above stops the
                            // method when none was added.
                            sb2.append(',');
                            sb3.append(',').append(keyAlias(t.o2pCol.get(cv.getColumnName())));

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
                // Multi-value DELETE gives e.g. DELETE  from s.t t using (values (?)) as a(id)
                // where t.id=a.id::int8; the plain form gives DELETE  from s.t where id=?.
                sb.append(" from ");
                sb.append(t.pg_name);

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

            // Binds and types become arrays of equal length in placeholder order.
            DML.binds = binds.toArray();

            DML.bindsTypes = new int[bindsTypes.size()];
            for (int i = 0; i < bindsTypes.size(); i++) {
                DML.bindsTypes[i] = bindsTypes.get(i);
            }

            DML.stmt = sb.toString();

            // chunk columns get a bind placeholder
            if (lcr.hasChunkData()) {
                if (DML.type.compareTo("UPDATE") == 0) {
                    // For a chunked UPDATE an empty right-hand side gets its placeholder: "a=
                    // where " becomes "a=? where " and "a=," becomes "a=?,".
                    if (DML.stmt.indexOf("= where ") > 0) DML.stmt = DML.stmt.replace("= where ", "=? where ");
                    if (DML.stmt.indexOf("=,") > 0) DML.stmt = DML.stmt.replace("=,", "=?,");
                }
            }

            // check discard
            if (t.disc_cmpld != null && DML.type.equals("SELF-UPDATE") == false) {
                // The discard query is checked for every statement except SELF-UPDATE; its binds
                // come from the DML flags or from the image chosen by type.
                DML.need_check_discard = true;

                // make binds for condition check
                if (t.disc_binds != null) {
                    if (debug) DEBUG("Create binds for discard query");
                    int bi = 0;
                    oracle.streams.ColumnValue[] cvs = null;
                    for (String bind : t.disc_binds) {
                        if (DML.discard_binds == null) DML.discard_binds = new Object[t.disc_binds.length];
                        if (DML.discard_bindsTypes == null) DML.discard_bindsTypes = new int[t.disc_binds.length];

                        // Flag binds: INSERT, UPDATE and DELETE are booleans for the current type,
                        // and I_U_D is its first letter, so UPDATE gives U.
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
                            DML.discard_bindsTypes[bi] = Types.CHAR;
                            DML.discard_binds[bi] = DML.type.substring(0, 1);
                        } else {

                            // real columns
                            cvs = null;
                            ArrayList<Object> bindsl = new ArrayList<Object>();
                            ArrayList<Integer> bindsTypesl = new ArrayList<Integer>();

                            // INSERT reads new values and DELETE old ones; UPDATE reads old ones
                            // when disc_upd_src is O and new ones otherwise.
                            switch (DML.type) {
                                case "INSERT":
                                    cvs = lcr.getNewValues();
                                    break;
                                case "DELETE":
                                    cvs = lcr.getOldValues();
                                    break;
                                case "UPDATE":
                                    if (t.disc_upd_src == 'O') cvs = lcr.getOldValues(); else cvs = lcr.getNewValues();
                                    break;
                                default:
                                    cvs = null;
                                    break;
                            }

                            // No image for this type: discard checking is off for this DML and the
                            // remaining binds are not built.
                            if (cvs == null) {
                                DML.need_check_discard = false;
                                break;
                            }

                            // Discard bind names are Postgres column names, mapped back to the
                            // Oracle column to find the LCR value, or Oracle column names for a
                            // query on Oracle.
                            String obind = t.disc_db == 'o' ? bind : t.p2oCol.get(bind);
                            column c = t.o2pCol.get(obind);
                            for (oracle.streams.ColumnValue cv : cvs) {
                                if (cv.getColumnName().equals(obind) == false) continue;

                                try {
                                    // bind() with a null sb adds only value and type, which are
                                    // copied into this bind's place.
                                    bind(cv, c, bindsl, bindsTypesl, null);
                                } catch (SQLException ex) {
                                    DML = null;
                                    fixError("Error when make bind variable for discard query. Column " + t.ora_schemaDora_table + "." + cv.getColumnName(), ex);
                                }
                                DML.discard_binds[bi] = bindsl.get(0);
                                DML.discard_bindsTypes[bi] = bindsTypesl.get(0);
                                break;
                            }

                            // A bind column absent from the image drops the DML and reports
                            // through fixError.
                            if (bindsl.isEmpty()) {
                                DML = null;
                                java.lang.Exception ex = new java.lang.Exception("No data in LCR for column " + t.ora_schemaDora_table + "." + c.ora_column + " to make bind for discard query");
                                fixError("Error when make bind variable for discard query.", ex);
                            }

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
     * Maps a row to a split slot. INSERT reads new values, other types old ones. ROW_ID adds the
     * hash of the record's ROW_ID attribute, numeric categories add the rounded value, and others
     * add the text hash modulo slots4split; the absolute sum modulo slots4split, plus one, names
     * the slot. With slots4split 4, ID 10 gives 10 % 4 = 2, so S0003; ID -7 gives 7 % 4 = 3, so
     * S0004.
     */
    public String getSlotBySplit(table t, RowLCR lcr) {

        long n = 0;
        try {

            oracle.streams.ColumnValue[] colvals;
            if (DMLTYPE.compareTo("INSERT") == 0) {
                colvals = lcr.getNewValues();
            } else {
                colvals = lcr.getOldValues();
            }

            for (String colname : t.split) {
                oracle.streams.ColumnValue ocv = null;
                
                if (colname.equals("ROW_ID")) {
                    n += lcr.getAttribute("ROW_ID").toString().hashCode();
                } else {
                
                for (oracle.streams.ColumnValue cv : colvals) {
                    if (cv.getColumnName().equals(colname)) {
                        ocv = cv;
                        break;
                    }
                }
                // A split column missing from the chosen image, or NULL there, adds nothing to n.
                if (ocv != null && ocv.getColumnData() != null && !ocv.getColumnData().isNull()) {
                    
                    String typeCat;        
                    // Types unknown to Main.OraTypesCategory count as X, which is not numeric.
                    if (Main.OraTypesCategory.containsKey(t.o2pCol.get(colname).ora_type)) {
                        typeCat = Main.OraTypesCategory.get(t.o2pCol.get(colname).ora_type);
                    } else {
                        typeCat = "X";                    
                    }
                    if (typeCat.charAt(0) == 'N') {
                        // Numbers pass through their text and a double, so 2.5 rounds to 3.
                        Double d = Double.valueOf(ocv.getColumnData().stringValue(oraconn));
                        n += Math.round(d);
                    } else {
                       n += ocv.getColumnData().stringValue(oraconn).hashCode() % Main.cfg.slots4split;
                    }

                }
                
                }
            }

            n = Math.abs(n);
            n = n % Main.cfg.slots4split;
            return "S" + Main.leftPad(String.valueOf(n + 1), 4, "0");

        } catch (Exception ex) {
            fixError("Error when define slot for table " + t.ora_schemaDora_table, ex);
        }

        return null;
    }

    /**
     * Thread entry that runs start() on this thread.
     */
    @Override
    public void run() {
        start();
    }

    /**
     * Empties every slot queue while holding this instance's lock.
     */
    public synchronized void clearQueues() {
        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
            en.getValue().queue.clear();
        }
    }

    public synchronized void setCompressLOB(long v) {
        CompressLOB = v;
    }

    /**
     * Opens the large-object target connection on the first call, in autocommit with PGLOSETTINGS
     * applied; later calls return the same connection. A failed open goes to fixError and null is
     * returned.
     */
    public Connection getLoPgConn() {
        if (lopgtconn == null) {
            try {
                lopgtconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgtdb, Main.cfg.pgtuser, Main.cfg.pgtpassword);
                lopgtconn.setAutoCommit(true);
                PreparedStatement lops = lopgtconn.prepareStatement(PGLOSETTINGS);
                lops.execute();
            } catch (SQLException ex) {
                fixError("Error when get PGConnection for lo", ex);
            }
        }
        return lopgtconn;
    }
}
