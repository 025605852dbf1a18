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

// Replication runner: constants, configuration defaults, SQL statement texts,
// shared counters and connection fields.
public class replicator implements Runnable {
    /**
     * Hex digit for each nibble value 0 to 15, for example index 10 gives 'A' and index 15 gives
     * 'F'.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static final String LUIY="LUI available";
    public static final String XSTREAM_SOURCE="XSTREAM", OLR_SOURCE="OLR";
    /**
     * An instance reads DML from XStream unless dmlSource is set to OLR_SOURCE.
     */
    public String dmlSource= XSTREAM_SOURCE;
    public static final String NEW="[NEW]",OLD="[OLD]",XMLTYPE="XMLTYPE",CLOB="CLOB",LONG="LONG",LONG_RAW="LONG RAW",BLOB="BLOB",NCLOB="NCLOB";
    public static final String I_U_D="I_U_D",I="I",U="U",D="D";
    public static final String RCF="Replicaton condition = FALSE";
    public static final String SELF_UPDATE="SELF-UPDATE";
    public static final String LO="lo";
    replicator repl;
    public static final char T='t';
    public static final String OID="oid",SELECT="SELECT ";
    /**
     * This matches the sentence the PostgreSQL JDBC driver appends to BatchUpdateException
     * messages. The remaining errors of the batch are chained behind getNextException.
     */
    public static final String BEXBADCLAUSE = "Call getNextException to see other errors in the batch.";
    /**
     * PostgreSQL reports SQLSTATE 57014 (query_canceled) when statement_timeout expires or a
     * statement is cancelled.
     */
    public static final String SQLSTATETIMEOUT = "57014";
    /**
     * Writing pg_settings changes the setting for the current session only, like SET.
     * statement_timeout 100000 is 100 s. With session_replication_role set to replica, ordinary
     * triggers, including foreign-key triggers, do not fire for this session. The three statements
     * are sent as one text.
     */
    static final String PGLOSETTINGS= "update pg_settings set setting='MileMex:LoWriter' where name='application_name';\n"+
            "update pg_settings set setting='100000' where name='statement_timeout';\n" +
            "update pg_settings set setting='replica' where name='session_replication_role'";
    public  static LZ4Factory lz4fNative;
    public  static LZ4Factory lz4fJAVA;
    public  static LZ4Compressor lz4c;
    public  boolean debugPossible = false;
    String replicatorError = null;
    String replicatorResponse = null;
    Thread thread;
    public Timestamp starttime;
    public Timestamp ostarttime;

    long debugmsgNo = 0L;

    // Transaction and batch limits, initialised from the configuration
    volatile long TxMinBytes = Main.cfg.TxMinBytes;
    volatile long TxMinDMLs = Main.cfg.TxMinDMLs;
    volatile long TxMinMsec = Main.cfg.TxMinMsec;

    /**
     * These limits are copied from Main.cfg when the instance is created, so later changes to
     * Main.cfg do not reach them. volatile makes a new value written by one thread visible to the
     * others without locking.
     */
    volatile int BatchMaxDMLs = Main.cfg.BatchMaxDMLs;
    volatile long BatchMaxBytes = Main.cfg.BatchMaxBytes;
    volatile int ThrottleMemPct = Main.cfg.ThrottleMemPct;

    /**
     * KBYTE is long, so GBYTE = 1073741824 is computed in long arithmetic and cannot overflow int.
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
     * This fixes the Oracle session formats so dates, timestamps and numbers turned into text
     * always have one shape, with '.' as the decimal sign and a space as the group separator.
     * q'[...]' quoting avoids doubling the inner quotes.
     */
    final static String DTFRMT="begin\n"+
            "  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n"+
            "  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n"+
            "  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n"+
            "  execute immediate q'[alter session set nls_numeric_characters = '. ']';\n"+
            "end;";
    /**
     * These strings are built once when the class is initialised, so Main.cfg.xout must already be
     * set by then. The c and m suffixes give the other Oracle sessions of the same xout a distinct
     * module and client info.
     */
    final static String SETMODULE="begin dbms_application_info.set_module('MileMex', '"+Main.cfg.xout+"'); end;";
    final static String SETCLINFO="begin dbms_application_info.set_client_info('MileMex "+Main.cfg.xout+"'); end;";
    final static String SETMODULEC="begin dbms_application_info.set_module('Ora2PgSyncXc', '"+Main.cfg.xout+"'); end;";
    final static String SETCLINFOC="begin dbms_application_info.set_client_info('Ora2PgSyncXc "+Main.cfg.xout+"'); end;";
    final static String SETMODULEM="begin dbms_application_info.set_module('Ora2PgSyncXm', '"+Main.cfg.xout+"'); end;";
    final static String SETCLINFOM="begin dbms_application_info.set_client_info('Ora2PgSyncXm "+Main.cfg.xout+"'); end;";
    final static String DISCARD_QUERY="DISCARD_QUERY",DISCARD="DISCARD";
    final static String PGSTATACTIVITY="select pid,state,wait_event,wait_event_type from pg_stat_activity where pid in (";
    final static String Y="Y",N="N", WE=" WE:",WT=" WT:";
    final static String TABLE_="TABLE", PHASE="Phase", UPDCNT0="UPDCNT0", UPDCNT2="UPDCNT2", UPDATECOUNTEQ="Update count = ",UPDATECOUNTSB=" but should be  = ";
    /**
     * <N> is literal text inside MULTVAL.
     */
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
    /**
     * BX holds two backslash characters followed by x; the source needs four because Java escapes
     * each backslash.
     */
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

    static HashMap<String,Object> chunks = null;
    static long chunkSize = 0L;

    /**
     * Each instance has its own shutdown flags. whatToDoAfterCircle starts as the empty string.
     */
    public AtomicBoolean    shutdown                    = new AtomicBoolean(false);
    public AtomicBoolean    slotsShutdown               = new AtomicBoolean(false);
    public AtomicBoolean    monitorShutdown             = new AtomicBoolean(false);
    public AtomicReference  whatToDoAfterCircle         = new AtomicReference<>("");
    /**
     * pause and throttled are static, so one flag is shared by every replicator instance in the
     * JVM.
     */
    public static AtomicBoolean pause                   = new AtomicBoolean(false);
    public static AtomicBoolean throttled               = new AtomicBoolean(false);
    static public LCRhandler LCRhdlr;
    static XStreamOut xOut;

    /**
     * TABLE is the literal text <table>, and CRTDEBUG-style templates such as CREATE_DEBUG_LOG,
     * SLOTS, CRTERR4HNDL, CRTTSLT, CRTSLT, CRTERRLOG and CRTPROCPAR contain it, so they are not
     * valid SQL until it is replaced by a table name. ORA2PGPRETTY returns null for null input
     * and, with pretty false, only the grouped number. With pretty true it divides (integer,
     * truncating) until the value is at most 10000 (10240 for bytes): 12345678 gives 12345K and
     * then "12M", 20480 bytes gives "20K", and 10000 stays unscaled. Past Y the unit letter
     * becomes '?'. READCOL takes ident_u only when some column of the same table has ident_u='Y',
     * otherwise ident.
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
            "         when 'G' then 'P'\n"+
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
     * The supplemental log group with ALWAYS puts XOUT into the redo for every change to a
     * stop-point row, even when XOUT itself is not modified. Each captured change to that table
     * therefore carries the xout it belongs to.
     */
    public static final String SPSL="alter table "+Main.cfg.ora2pgStopPointTableInOracle+" add SUPPLEMENTAL LOG GROUP ora2pg_splg (XOUT) always";
    /**
     * A stop-point row is inserted with its command column null.
     */
    final static String DELSP="delete from "+Main.cfg.ora2pgStopPointTableInOracle+" where xout=?",
            INSSP="insert into "+Main.cfg.ora2pgStopPointTableInOracle+" (xout,command)values (?,null)";

    static String INSERR4SKIP="insert into "+TABLE+"(xout,slot_name,ora_schema,ora_table,dml_type,sqlcode,sqlstate,pg_constraint,condition,rule_no)values(?,"+
                "   ?,"+"        ?          ?,        ?,  ?,      ?,       ?,              ?,              ?,        ?,       ?,  ?)";
    /**
     * Handling rules are read in rule_no order. CRTSLT is an unlogged table, so PostgreSQL empties
     * it after a crash, while CRTTSLT is logged and keeps LastCommitPos and LastCommitSCN. Because
     * "create if not exists" leaves an existing table unchanged, the "add column if not exists"
     * statements bring an existing slots or process table up to the full column set. CRTSLT and
     * CRTPROC hold several statements in one string.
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
                    +"  discard_dmlss    bigint,\n"   //number of discarded DMLs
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
     * The parameter table is keyed by xout and param_code, so each xout holds at most one value
     * per parameter.
     */
    public static final String CRTPROCPAR="CREATE TABLE if not exists "+
                    TABLE+"(\n xout varchar(20) not null, param_code text not null,\n param_value text not null,\n param_type text not null,\n minv bigint,maxv bigint,unit text,"+
                    " primary key (xout,param_code))";
    /**
     * Every run of CRTPGDMLSTATS also truncates the table, so PgDML statistics start empty each
     * time it is executed. PARAMSFROMTABLE has the xout fixed into its text at class
     * initialisation.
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
     * The maintainer session gets a shorter timeout than the LoWriter session: 20000 ms, which is
     * 20 s.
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
     * ':' is not a Joda pattern letter, so the trailing " ::" is printed as literal text after the
     * time.
     */
    public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");

    public HashMap<String,table> o2ptables;
    public HashMap<String,slotQueue> queues =  new HashMap<>();
    public HashMap<String,slotInstance> slots   = new HashMap<>();
  /**
   * pgconn and pgconnDEBUG are static, so all instances share one connection of each kind. The
   * debug connection is null until it is assigned.
   */
  static Connection pgconn;
  static Connection pgconnDEBUG=null;
  PreparedStatement psDEBUGINS=null, psDEBUGREAD=null;

}
