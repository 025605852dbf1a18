/*
 * Prepares an Oracle-to-PostgreSQL replication setup. The constructor opens four shared static
 * connections (catalog PostgreSQL, target PostgreSQL, Oracle, XStream account) and must run before
 * go(). go() drives one pass in a fixed order. It creates or upgrades the catalog tables and
 * installs the release export, import and apply routines. It collects tables and columns through a
 * pool of tasks, prunes entries that vanished and records sequences. It then checks problems,
 * validates conditions and discard queries, assigns slots and generates Oracle scripts, each kept
 * as a file and as catalog rows. Methods share the static ps and rs fields, so they run one after
 * another.
 */
package milemex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import java.sql.Types;
import java.util.ArrayList;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.data.EvaluationValue;
import com.ezylang.evalex.parser.ParseException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Set;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ParseProblem;
import static milemex.Main.cfg;
import static milemex.Main.crypter;
import java.util.LinkedHashMap;
/**
 * Most connections and statement/result fields are static, so every instance and every method
 * share them; the instance fields hold the report and script writers, the catalog version and the
 * answer to the drop prompt.
 */
public class Prepare {


/**
 * Set to true by the timer task in go() once it has taken the future that yields -1; go() polls it
 * once a second to learn that every submitted table task has been collected.
 */
boolean stopFlag=false;
    /**
     * Running sum of the Long results the timer task takes from completed table tasks; only that
     * task adds to it.
     */
    long curCount = 0;
/**
 * Formats as year.month.day hours:minutes:seconds followed by " ::", and callers append their
 * message directly after the formatted text.
 */
public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");
/**
 * Filled from the query4columns result when its fourth column holds a name: the key is
 * "ORA_SCHEMA.ORA_TABLE" and the inner map goes from the PostgreSQL column name to the Oracle
 * column name. It stays null when no such row exists and is handed to every table task.
 */
static HashMap<String, HashMap<String, String>> UsrColMap=null;
    /**
     * Filled from the same query when the fourth column is null, empty or starts with '-': key
     * "ORA_SCHEMA.ORA_TABLE", inner map from Oracle column name to the exclusion note; null when
     * nothing is excluded.
     */
    static HashMap<String, HashMap<String, String>> UsrColExc=null;
    /**
     * pgconn holds the catalog, pgtconn is the target PostgreSQL database, oraconn and oraxconn
     * are the Oracle and XStream accounts; conn is reassigned to whichever of them a user query
     * prefix (PG:, PGT:, ORA:, ORAX:) selects.
     */
    static Connection conn,pgconn,pgtconn,oraconn,oraxconn;
    /**
     * Statement and result used only by toi(), which asks the catalog database to quote a name
     * with format('%I').
     */
    static PreparedStatement pstoi;
    static ResultSet rstoi;

// Embedded scripts
public static final String evalexItemsU=
"create table if not exists <table> (\n" +
" item text not null,\n" +
" description text not null,\n" +
" query text not null,\n" +
" constraint evalex_item_u_pk primary key(item)" +
");";
/**
 * Rebuilds the condition-editor dictionary on every run: the table is created if missing, the
 * engine column is added to tables made before it existed, the rows are truncated and reinserted
 * in several INSERT statements. Engine 'ALL' marks items shared by the EvalEx and JavaScript
 * engines; other rows name one engine. The key is (category, subcategory, item), so two engines
 * cannot list the same item text under the same category and subcategory.
 */
public static final String evalexItems=
"create table if not exists <table> (\n" +
"       engine text not null,\n" +
"	category text NOT NULL,\n"  +
"	subcategory text NOT NULL,\n"  +
"	item text NOT NULL,\n"  +
"	description text NOT NULL,\n"  +
"	CONSTRAINT evalex_item_pk PRIMARY KEY (category, subcategory, item)\n" +
");\n" +
" alter table <table> add column if not exists engine text;" +
"truncate table <table>;"+
"INSERT INTO <table> (engine,category,subcategory,item,description) VALUES" +
// Arithmetic operators
"\n	 ('ALL','Operator','Arithmetic','*','Multiplication (only numbers)')," +
"\n	 ('ALL','Operator','Arithmetic','/','Division (only numbers)')," +
"\n	 ('ALL','Operator','Arithmetic','%','Modulo')," +
// Boolean operators
"\n	 ('ALL','Operator','Boolean','==','Equals')," +
"\n	 ('ALL','Operator','Boolean','!=','Not equals')," +
"\n	 ('ALL','Operator','Boolean','!','Not')," +
"\n	 ('ALL','Operator','Boolean','>','Greater')," +
"\n	 ('ALL','Operator','Boolean','>=','Greater or equals')," +
"\n	 ('ALL','Operator','Boolean','<','Less than')," +
"\n	 ('ALL','Operator','Boolean','<=','Less than or equal');" +
"\nINSERT INTO <table> (engine,category,subcategory,item,description) VALUES" +
"\n	 ('ALL','Operator','Boolean','&&','And')," +
"\n	 ('ALL','Operator','Boolean','||','Or')," +
// Boolean contstants
"\n	 ('EvalEx','Constant','Boolean','FALSE','false')," +
"\n	 ('ALL','Constant','Boolean','INSERT','True if the insert statement is replicated, otherwise false')," +
"\n	 ('ALL','Constant','Boolean','UPDATE','True if the update statement is replicated, otherwise false')," +
"\n	 ('ALL','Constant','Boolean','DELETE','True if the delete statement is replicated, otherwise false')," +
"\n	 ('ALL','Constant','Boolean','I_U_D','\"I\" if insert, \"U\" if update, \"D\" if delete')," +
"\n	 ('EvalEx','Constant','Boolean','TRUE','true')," +
"\n	 ('JavaScript','Constant','Boolean','true','true')," +
// Basic contsants
"\n	 ('EvalEx','Constant','Basic','NULL','null')," +
"\n	 ('JavaScript','Constant','Basic','NaN','null')," +
// Number functions
"\n	 ('EvalEx','Function','Number','ABS( )','Absolute (non-negative) value')," +
"\n	 ('JavaScript','Function','Number','Math.abs( )','Absolute (non-negative) value')," +
"\n	 ('EvalEx','Function','Number','FLOOR( )','FLOOR(3.7)=3 Rounds the given value an integer using the rounding mode FLOOR ')," +
"\n	 ('JavaScript','Function','Number','Math.floor( )','Math.floor(3.7)=3 Rounds the given value an integer using the rounding mode FLOOR ')," +
"\n	 ('EvalEx','Function','Number','CEILING( )','CEILING(2.3)=3 Rounds the given value an integer using the rounding mode CEILING ')," +
"\n	 ('JavaScript','Function','Number','Math.ceil( )','Math.ceil(2.3)=3 Rounds the given value an integer using the rounding mode CEILING ')," +
"\n	 ('EvalEx','Function','Basic','IF( , , )','IF(condition, resultIfTrue, resultIfFalse) Conditional evaluation function. If condition is true, the resultIfTrue is returned, else the resultIfFalse value')," +
"\n	 ('JavaScript','Operator','Basic','if( ) ;else ;','if(condition) resultIfTrue; else resultIfFalse; Conditional evaluation. If condition is true, the resultIfTrue is returned, else the resultIfFalse value')," +
"\n	 ('EvalEx','Function','Number','MAX( , )','MAX(value1,value2 \u2026) Returns the maximum value of all parameters.')," +
"\n	 ('JavaScript','Function','Number','Math.max( , )','Math.max(value1,value2 \u2026) Returns the maximum value of all parameters.');" +
"\nINSERT INTO <table> (engine,category,subcategory,item,description) VALUES" +
"\n	 ('EvalEx','Function','Number','MIN( , )','MIN(value1,value2 \u2026) Returns the minimum value of all parameters.')," +
"\n	 ('JavaScript','Function','Number','Math.min( , )','Math.min(value1,value2 \u2026) Returns the minimum value of all parameters.')," +
"\n	 ('EvalEx','Function','Number','SUM( , )','SUM(value1,value2 \u2026) Returns the sum of all parameters')," +
"\n	 ('JavaScript','Function','Number','Math.sum( , )','Math.sum(value1,value2 \u2026) Returns the sum of all parameters')," +
"\n	 ('EvalEx','Function','Number','ROUND( , )','ROUND(2.5, 0)=3 Rounds the given value to the specified scale')," +
"\n	 ('JavaScript','Function','Number','Math.round( , )','Math.round(2.5, 0)=3 Rounds the given value to the specified scale')," +
"\n	 ('EvalEx','Function','Basic','SWITCH( ,  ,  ,  ,  ,  )','SWITCH(expression, value1, result1, [value2-N, result2-N \u2026], [default]) Returns the result correponding to the first matching value in the specified expression or an optional default value if no match found')," +
"\n	 ('JavaScript','Operator','Basic','switch( ){ case : ; break; case : ; break; default: ;}','Condton is checked for strict equality to the first value, then to the second value, and so on.\n    If compliance is established, the switch starts executing from the corresponding case directive onwards, to the nearest break (or to the end of the switch).\n    If none of the cases match, the default option is executed (if any).')," +
"\n	 ('EvalEx','Function','Basic','COALESCE( , )','COALESCE(value1,value2 \u2026) Returns the first non-null parameter, or NULL if all parameters are null')," +
"\n	 ('EvalEx','Function','String','STR_CONTAINS( , )','STR_CONTAINS(string, substring) Returns true if the string contains the substring (case-insensitive)')," +
"\n	 ('JavaScript','Function','String','.includes( )','string.includes(substring) Returns true if the string contains the substring (case-sensitive)')," +
"\n	 ('EvalEx','Function','String','STR_ENDS_WITH( , )','STR_ENDS_WITH(string, substring) Returns true if the string ends with the substring (case-sensitive)')," +
"\n	 ('JavaScript','Function','String','.endsWith( )','string.endsWith(substring) Returns true if the string ends with the substring (case-sensitive)')," +
"\n	 ('EvalEx','Function','String','STR_LEFT( , )','STR_LEFT(string, n) Returns the first n characters from the left of the given string')," +
"\n	 ('EvalEx','Function','String','STR_LENGTH( )','STR_LENGTH(string) Returns the length of the string')," +
"\n	 ('JavaScript','Function','String','.length','string.length Returns the length of the string')," +
"\n	 ('EvalEx','Function','String','STR_LOWER( )','STR_LOWER(string) Converts the given value to lower case')," +
"\n	 ('JavaScript','Function','String','.toLowerCase()','string.toLowerCase() Converts the given value to lower case');" +
"\nINSERT INTO <table> (engine,category,subcategory,item,description) VALUES" +
"\n	 ('EvalEx','Function','String','STR_MATCHES( , )','STR_MATCHES(string, pattern) Returns true if the string matches the RegEx pattern')," +
"\n	 ('JavaScript','Function','String','.match( )','string.match(pattern) Returns true if the string matches the RegEx pattern')," +
"\n	 ('EvalEx','Function','String','STR_SPLIT( , )','STR_SPLIT(string, separator) Splits the given string into an array, given a separator.')," +
"\n	 ('JavaScript','Function','String','.split(\" \")','string.splt(separator) Splits the given string into an array, given a separator.')," +
"\n	 ('EvalEx','Function','String','STR_STARTS_WITH( , )','STR_STARTS_WITH(string, substring) Returns true if the string starts with the substring (case-sensitive)')," +
"\n	 ('JavaScript','Function','String','.startsWith(\" \")','string.startsWith(substring) Returns true if the string starts with the substring (case-sensitive)')," +
"\n	 ('EvalEx','Function','String','STR_SUBSTRING( , , )','STR_SUBSTRING(string, start[, end]) Returns a substring of the given string, starting at the start index and ending at the end index (the end of the string if not specified)')," +
"\n	 ('JavaScript','Function','String','.substring( , )','string.substring( start[, end]) Returns a substring of the given string, starting at the start index and ending at the end index (the end of the string if not specified)')," +
"\n	 ('EvalEx','Function','String','STR_TRIM( )','STR_TRIM(string) Returns the given string with all leading and trailing space removed')," +
"\n	 ('JavaScript','Function','String','.trim()','string.trim() Returns the given string with all leading and trailing space removed')," +
"\n	 ('EvalEx','Function','String','STR_UPPER( )','STR_UPPER(string) Converts the given value to upper case')," +
"\n	 ('JavaScript','Function','String','.toUpperCase()','string.toUpperCase() Converts the given value to upper case')," +
"\n	 ('EvalEx','Function','String','STR_RIGHT( , )','STR_RIGHT(string, n) Returns the last n characters from the left of the given string')," +
// DateTime functions
"\n	 ('EvalEx','Function','Date','DT_DATE_NEW( , , )','DT_DATE_NEW(year, month, day [,hour, minute, second, millis, nanos] [,zoneId]) Returns a new DATE_TIME value with the given parameters. An optional time zone (string) can be specified, e.g. \u201cEurope/Moscow\u201d, or \u201cGMT+03:00\u201d. If no zone id is specified, the system zone id is used.')," +
"\n	 ('JavaScript','Function','Date','new Date( , , )','new Date(year, month(0-11), day [,hour, minute, second, millis) Returns a new DATE_TIME value with the given parameters. An optional time zone (string) can be specified, e.g. \u201cEurope/Moscow\u201d, or \u201cGMT+03:00\u201d. If no zone id is specified, the system zone id is used.')," +
"\n	 ('ALL','Operator','Arithmetic','+','Plus (number, duration, strings convatination)')," +
"\n	 ('EvalEx','Function','Date','DT_DATE_NEW( )','DT_DATE_NEW(millis) Returns a new DATE_TIME from the epoch of 1970-01-01T00:00:00Z in milliseconds.')," +
"\n	 ('JavaScript','Function','Date','new Date( )','new Date(millis) Returns a new DATE_TIME from the epoch of 1970-01-01T00:00:00Z in milliseconds.');" +
"\nINSERT INTO <table> (engine,category,subcategory,item,description) VALUES" +
"\n	 ('EvalEx','Function','Date','DT_DATE_TO_EPOCH( )','DT_DATE_TO_EPOCH(date_time) Converts the given DATE_TME to epoch timestamp in millisecond.')," +
"\n	 ('JavaScript','Function','Date','.getTime()','date_time.getTime() Converts the given DATE_TME to epoch timestamp in millisecond.')," +
"\n	 ('EvalEx','Function','Date','DT_DURATION_NEW( )','DT_DURATION_NEW(days [,hours, minutes, seconds, nanos]) Returns a new DURATION value with the given parameters.')," +
"\n	 ('EvalEx','Function','Date','DT_DURATION_FROM_MILLIS( )','DT_DURATION_FROM_MILLIS(millis) Returns a new DURATION value with the given milliseconds.')," +
"\n	 ('EvalEx','Function','Date','DT_DURATION_TO_MILLIS(duration)','DT_DURATION_TO_MILLIS(duration) Converts the given duration to a milliseconds value.')," +
"\n	 ('EvalEx','Function','Date','DT_NOW()','Produces a new DATE_TIME that represents the current moment in time.')," +
"\n	 ('EvalEx','Function','Date','DT_TODAY()','DT_TODAY([zoneId]) Produces a new DATE_TIME that represents the current date, at midnight (00:00). An optional time zone (string) can be specified, e.g. \u201cEurope/Moscow\u201d, or \u201cGMT+03:00\u201d. If no zone id is specified, the system zone id is used.')," +
// Arithmetic operators
"\n	 ('ALL','Operator','Arithmetic','-','Minus (number, date_time, duration)');";

/**
 * Used with a Joda Period in the progress line: days, then hours, minutes and seconds, each
 * zero-padded to two digits, so 0 days, 1 hour, 2 minutes and 5 seconds print as "00 01:02:05".
 */
public static final String durationfmt2 = "%02d %02d:%02d:%02d";
    /**
     * Report layout for tables and columns. check() replaces the ORAL and PGL tokens with the
     * longest Oracle and PostgreSQL names plus one, so with 20 and 15 it becomes
     * "%-21s%-16s%-30s%-30s". Because the field is static and the tokens are gone after the first
     * replacement, later calls in the same JVM keep the first widths.
     */
    public static String FRMT1 = "%-ORALs%-PGLs%-30s%-30s";
/**
 * Same layout for the sequence report, widened separately by check() from the sequence name
 * lengths.
 */
public static String FRMT2 = "%-ORALs%-PGLs%-30s%-30s";
/**
 * One row per Oracle table: estimated size as row count times average row length, then one-letter
 * partitioned flag, IOT type, row movement as Y/N, status and several flags. go() swaps the
 * EXTERNAL flag for the constant 'N' when the Oracle major version is below 12.
 */
private static String DBA_TABLES = "select num_rows*avg_row_len, substr(partitioned,1,1),iot_type,decode(row_movement,'ENABLED','Y','DISABLED','N',null),status, temporary, SECONDARY,substr(NESTED,1,1),substr(DROPPED,1,1),substr(EXTERNAL,1,1) from sys.dba_tables where owner=? and table_name=?";

    /**
     * Returns the target table as a quoted "schema"."table" string when information_schema lists
     * it, and no row when it does not.
     */
    private static String PG_TABLES=
"select format('%I',table_schema)||'.'||format('%I',table_name) from information_schema.tables t where t.table_schema=? and t.table_name=?";

/**
 * nullable is 'N' when Oracle declares the column NOT NULL, and also when an enabled check
 * constraint has exactly the text "COLUMN" IS NOT NULL; the scalar subquery yields 'N' if such a
 * constraint exists and 'Y' otherwise. Example: a nullable column guarded by CHECK ("ID" IS NOT
 * NULL) is still reported as 'N'.
 */
private static String DBA_COLUMNS = "select column_name,data_type,data_length,data_precision,data_scale,decode(nullable,'N','N',(select nvl(min('N'),'Y') from sys.dba_constraints con\n" +
"where  con.OWNER=c.OWNER and con.TABLE_NAME=c.TABLE_NAME and con.CONSTRAINT_TYPE='C'\n" +
"and con.SEARCH_CONDITION_VC='\"'||c.column_name||'\" IS NOT NULL'\n" +
"and con.STATUS='ENABLED')) nullable,column_id \n" +
"from sys.dba_tab_columns c where c.OWNER=? and c.TABLE_NAME=?";

/**
 * Lists target columns except one named rowid, ordered by name: raw name, quoted name, the type
 * name with any interval qualifier in lower case (e.g. "interval day to second"), character
 * length, numeric or else datetime precision, scale, is_nullable, the one-letter pg_type category
 * ('-' when the type name is not in pg_type) and the domain name.
 */
private static String PG_COLUMNS = "select \n" +
"c.column_name,\n" +
"format('%I',c.column_name),\n" +
"concat_ws(' ',c.udt_name,lower(c.interval_type)) pg_type,\n" +
"c.character_maximum_length,\n" +
"coalesce(c.numeric_precision,c.datetime_precision),\n" +
"c.numeric_scale,\n" +
"c.is_nullable,\n" +
"(select coalesce(min(t.typcategory),'-')from pg_type t where t.typname=c.udt_name )pgtc,\n" +
"--c.data_type\n" +
"--c.datetime_precision\n" +
"c.domain_name\n" +
" from information_schema.columns c\n" +
" where c.column_name!='rowid' and c.table_schema = ? and c.table_name=? order by 1";
/**
 * Returns the XStream support mode Oracle reports for one table; check() marks the table as a
 * problem when the stored mode is not FULL.
 */
private static String X_SUP="select support_mode from sys.DBA_XSTREAM_OUT_SUPPORT_MODE where owner=? and object_name=?";
/**
 * One script per XStream server and destination, holding its full text and a newline-separated
 * connection triple used to run it.
 */
private static String ORA2PG_SCRIPTS="create table if not exists <table> (xout text,destination text,script text,conn_info text,\n" +
"primary key(xout,destination))";
/**
 * Holds each script split into numbered statements; every generator fills it from the script table
 * with regexp_split_to_table.
 */
private static String ORA2PG_SCRIPT_ROWS="create table if not exists <table> (xout text,destination text,script_row text,rown int,error text,\n" +
"primary key(xout,destination,rown))";
/**
 * Pairs each Oracle sequence with its PostgreSQL counterpart; go() replaces the <table>, <pk> and
 * <uk> tokens, and the two keys make the mapping one-to-one in both directions.
 */
private static String ORA2PG_SEQ = "create  table if not exists <table> (pg_schema text,pg_sequence text,pg_last_value numeric,pg_max_value numeric,pg_min_value numeric,pg_incr numeric, pg_cch numeric,ora_schema text,ora_sequence text,ora_last_value numeric,ora_max_value numeric,ora_min_value numeric,ora_incr numeric,ora_cch numeric,sql4set text, err text,problem text,warning text,exclude text,datestamp timestamp ,dateora2pg timestamp,\n"+
"  constraint <pk> primary key (ora_schema, ora_sequence),\n"+
"  constraint <uk> unique (pg_schema, pg_sequence)\n " +
 ")";
private static String TRUNC_SEQTAB= "truncate table <table>";
/**
 * Fifteen parameters in Oracle-then-PostgreSQL order. Numbers are bound as text and cast to
 * numeric on the server, so values too large for a Java long, such as an Oracle maximum of 28
 * nines, are stored exactly.
 */
private static String INS_SEQTAB = "insert into <table> (ora_schema,ora_sequence,ora_last_value,ora_max_value,ora_min_value,ora_incr,ora_cch,pg_schema, pg_sequence,  pg_last_value, pg_max_value, pg_min_value, pg_incr, pg_cch,datestamp) values (?,?,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?,?,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?)";
/**
 * pg_sequence_last_value gives null for a sequence that has never been called, so the coalesce
 * reports the sequence minimum instead; the lookup is by schema and relation name.
 */
private static String PG_SEQ = "select \n" +
"       coalesce(pg_sequence_last_value(s.seqrelid),s.seqmin::numeric) last_value,\n" +
"       s.seqmax,\n" +
"       s.seqmin,\n" +
"       s.seqincrement,\n" +
"       s.seqcache\n" +
"from \n" +
"               pg_sequence s,\n" +
"               pg_namespace ns,\n" +
"               pg_class c\n" +
"where s.seqrelid=c.oid\n" +
"and c.relnamespace=ns.oid\n" +
"and ns.nspname=? \n" +
"and c.relname=? ";
/**
 * LAST_NUMBER plus the limits, increment and cache size of one Oracle sequence, looked up by owner
 * and name.
 */
private static String DBA_SEQ="select s.LAST_NUMBER last_value,s.MAX_VALUE,s.MIN_VALUE,s.INCREMENT_BY incr,s.CACHE_SIZE cch from sys.dba_sequences s where s.SEQUENCE_OWNER=? and s.SEQUENCE_NAME=?";
private static String UPD_SEQTAB = "update <table> set pg_last_value=?::numeric,pg_incr=?::numeric,pg_cch=?::numeric,pg_min_value=?::numeric,pg_max_value=?::numeric,ora_last_value=?::numeric,ora_incr=?::numeric,ora_cch=?::numeric,ora_min_value=?::numeric,ora_max_value=?::numeric  where ora_schema=? and ora_sequence=?";

	/**
	 * Catalog of replicated tables keyed by the Oracle name, with the PostgreSQL name unique too,
	 * so each Oracle table maps to exactly one target table. Columns ending in _u, and exclude,
	 * notes, condition and discard, are filled by the user; the others are recalculated by each
	 * preparation run.
	 */
	private static String ORA2PG_TAB=
	    "create table if not exists <table>\n"+
	"(\n"+
                    "  ora_schema       varchar(100) not null,\n"+
	"  ora_table        varchar(100) not null,\n"+
	" pg_schema        varchar(100) not null,\n"+
	" pg_table         varchar(100) not null,\n"+
	" pg_name          varchar(100),\n"+
	" ora_xsup text,\n"+
	" ora_iot_type     varchar(100),\n"+
	" ora_part         varchar(3),\n"+
	" ora_part_row_mov varchar(8),\n"+
	" split            text,\n"+
	   " split_u           text,\n"+
	   " slot             varchar(8),\n"+
	   " slot_u             varchar(8),\n"+
	   " problem text,            \n"+
	   " warning text,\n"+
                                  " ratio numeric,\n"+
                                  " exclude text ,\n"+
                                  " notes text ,\n"+
   
	   " ignore_updcnt0 varchar(1),\n"+
	   " condition_engine varchar(20),\n"+
	  " condition text,\n"+
                                  " condition_binds text,\n"+
                                  " condition_error text,\n"+
	  " supp_log_all varchar(1),\n"+
	  " discard text,\n"+
	   " discard_mode varchar(1),\n"+
	   " discard_upd_src varchar(1),\n"+
                                  " discard_binds text,\n"+
	        " discard_cmpld text,\n"+
	        " discard_error text,\n"+
	        " discard_db text ,\n"+
	        " refreshed varchar(1),\n"+
	        " refreshed_notes text,\n"+
   
    "  constraint <pk> primary key (ora_schema, ora_table),\n"+
	   "  constraint <uk> unique (pg_schema, pg_table)\n"+
	   " )"


 ;
	/**
	 * Upsert for a table found by the tables query, with thirteen parameters. A new row gets
	 * refreshed 'I'. An existing row is rewritten and marked 'U' only when one of the listed
	 * derived values differs, IS DISTINCT FROM treating two nulls as equal. User columns such as
	 * exclude, split_u, slot_u, condition and discard are not in the update list, so they survive
	 * a rerun.
	 */
	private static String ORA2PG_TAB_INSERT =
	"INSERT INTO \n"+
	"  <table> \n"+
	"(\n"+
                    "  ora_schema,\n"+
	"  ora_table,\n"+
	"  pg_schema,\n"+
                    "  pg_table,\n"+
	"  pg_name,\n"+
	"  ora_xsup,\n"+
	"  ora_iot_type,\n"+
	"  ora_part,\n"+
	"  ora_part_row_mov,\n"+
	"  split,\n"+
	   "  slot,\n"+
	   "  problem,\n"+
                    "  ratio,\n"+
                    " refreshed,\n"+
                    " refreshed_notes)\n"+
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,'I','New table definition') on conflict (ora_schema, ora_table) do update set\n"+
    " pg_schema=excluded.pg_schema,\n"+
    " pg_table=excluded.pg_table,\n"+
    " ora_xsup=excluded.ora_xsup,\n"+
    " ora_iot_type=excluded.ora_iot_type,\n"+
    " ora_part=excluded.ora_part,\n"+
    " ora_part_row_mov=excluded.ora_part_row_mov,\n"+
    " problem=excluded.problem,\n"+
    " ratio=excluded.ratio,\n"+
    " refreshed='U',refreshed_notes='Changes definition'\n"+
    " where\n"+
    "    <table>.pg_schema is distinct from excluded.pg_schema\n"+
    " or <table>.pg_table is distinct from excluded.pg_table\n"+
    " or <table>.ora_xsup is distinct from excluded.ora_xsup\n"+
    " or <table>.ora_iot_type is distinct from excluded.ora_iot_type\n"+
    " or <table>.ora_part is distinct from excluded.ora_part\n"+
    " or <table>.ora_part_row_mov is distinct from excluded.ora_part_row_mov\n"+
    " or <table>.problem is distinct from excluded.problem\n"+
    " or <table>.ratio is distinct from excluded.ratio\n";

	/**
	 * Catalog of column pairs. A row can carry only the Oracle side, only the PostgreSQL side, or
	 * both, which is why both name triples are nullable and each triple has its own unique
	 * constraint.
	 */
	private static String ORA2PG_COL=
	"create table if not exists <table>\n"+
	"(\n"+
                    "  id bigserial not null,\n"+
                    "  ora_schema       varchar(100) not null,\n"+
	"  ora_table        varchar(100) not null,\n"+
	"  ora_column       varchar(100),\n"+
	"  ora_type         varchar(100), \n"+
	"  ora_len          integer,\n"+
	   "  ora_prec         integer,\n"+
	   "  ora_scale        integer,\n"+
	   "  ora_nullable     varchar(1),\n"+
        "  ora_pk           integer,\n"+
                    "  ora_uk           integer, \n"+
	   "  ora_tc           varchar(1),\n"+
	   "  pg_schema        varchar(100) not null,\n"+
	   "  pg_table         varchar(100) not null,\n"+
	   "  pg_column        varchar(100),\n"+
	   "  pg_column_name   varchar(100),\n"+
	   "  pg_type          varchar(100),\n"+
	   "  pg_len           integer,\n"+
	   "  pg_prec          integer,\n"+
                    "  pg_scale         integer,\n"+
                    "  pg_nullable       varchar(1),\n"+
	   "  pg_func    text,\n"+
	   "  pg_pk            integer,\n"+
	   "  pg_uk            integer,\n"+
	   "  pg_ukh           varchar(1),\n"+
	   "  pg_tc            varchar(1),\n"+
	   "  problem          text,\n"+
                    "  warning          text,\n"+
                    "  ident            varchar(1),\n"+
                    "  ident_u          varchar(1),\n"+
	   "  exclude          text,\n"+
	   "  expression       text,\n"+
	   "  expression_binds text,\n"+
	   "  expression_error text,\n"+
    "  notes            text,\n"+
   
	"  primary key(id),\n"+
	   "  oracolumn_id integer,\n"+
                    "  refreshed varchar(1),\n"+
	   "  refreshed_notes text,\n"+
                    "  slg_member varchar(1),\n"+
	   "  constraint <ouk> unique (ora_schema, ora_table,ora_column),\n"+
	   "  constraint <puk> unique (pg_schema, pg_table,pg_column)\n"+
	   ")";

	  /**
	   * Fills the PostgreSQL half of a row already keyed by its Oracle triple.
	   */
	  public static String  ORA2PG_COL_UPDATE=
	  "update <table> set \n"+
	  "pg_column=?,pg_column_name=?,pg_type=?,pg_len=?,pg_prec=?,pg_scale=?,pg_nullable=?,pg_tc=?\n"+
	  "where ora_schema=? and ora_table=? and ora_column=? ";

	  /**
	   * A column in an Oracle primary key is forced to nullable 'N' while its key position is
	   * stored.
	   */
	  public static String  ORA2PG_COL_UPDATE_OPK=
	  "update <table> set ora_nullable='N',ora_pk=? where ora_schema=? and ora_table=? and ora_column=?";

	  public static String  ORA2PG_COL_UPDATE_OUK=
	  "update <table> set ora_uk=? where ora_schema=? and ora_table=? and ora_column=?";

	  /**
	   * Same for the PostgreSQL primary key, matched by the PostgreSQL triple.
	   */
	  public static String  ORA2PG_COL_UPDATE_PPK=
	   "update <table> set pg_nullable='N',pg_pk=? where pg_schema=? and pg_table=? and pg_column=?";

	  /**
	   * Stores the column's position in the chosen unique key together with the flag that it
	   * belongs to some unique key.
	   */
	  public static String  ORA2PG_COL_UPDATE_PUK=
	  "update <table> set pg_uk=?,pg_ukh=? where pg_schema=? and pg_table=? and pg_column=?";

	/**
	 * Catalog version 2 upsert with 28 parameters, keyed by oracpgc_uk, the six-part dotted name
	 * that go() builds. A changed definition sets refreshed 'U' and rewrites both halves. An
	 * identical one leaves the row alone, so it keeps the 'N' it was reset to before the pass.
	 */
	public static String ORA2PG_COL_INSERT3=
	"INSERT INTO <table>\n"+
	"( oracpgc_uk, ora_schema, ora_table, ora_column, ora_type, ora_len, ora_prec, ora_scale, ora_nullable, ora_pk, ora_uk, ora_tc, oracolumn_id, pg_schema, pg_table, pg_column, pg_column_name, pg_type, pg_len, pg_prec, pg_scale, pg_nullable, pg_func, pg_pk, pg_uk, pg_ukh, pg_tc, exclude, refreshed, refreshed_notes)\n"+
	"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'I','New column description')"+
	"on conflict(oracpgc_uk) do update set refreshed='U',refreshed_notes='Change defintition', ora_schema=excluded.ora_schema, ora_table=excluded.ora_table, ora_column=excluded.ora_column, ora_type=excluded.ora_type, ora_len=excluded.ora_len, ora_prec=excluded.ora_prec, ora_scale=excluded.ora_scale, ora_nullable=excluded.ora_nullable, ora_pk=excluded.ora_pk, ora_uk=excluded.ora_uk, ora_tc=excluded.ora_tc, oracolumn_id=excluded.oracolumn_id, pg_schema=excluded.pg_schema, pg_table=excluded.pg_table, pg_column=excluded.pg_column, pg_column_name=excluded.pg_column_name, pg_type=excluded.pg_type, pg_len=excluded.pg_len, pg_prec=excluded.pg_prec, pg_scale=excluded.pg_scale, pg_nullable=excluded.pg_nullable, pg_pk=excluded.pg_pk, pg_uk=excluded.pg_uk, pg_ukh=excluded.pg_ukh, pg_tc=excluded.pg_tc"+
	" where "+
	" <table>.ora_schema is distinct from excluded.ora_schema"+
	" or <table>.ora_table is distinct from excluded.ora_table"+
	" or <table>.ora_column is distinct from excluded.ora_column"+
	" or <table>.ora_type is distinct from excluded.ora_type"+
	" or <table>.ora_len is distinct from excluded.ora_len"+
	" or <table>.ora_prec is distinct from excluded.ora_prec"+
	" or <table>.ora_scale is distinct from excluded.ora_scale"+
	" or <table>.ora_nullable is distinct from excluded.ora_nullable"+
	" or <table>.ora_pk is distinct from excluded.ora_pk"+
	" or <table>.ora_uk is distinct from excluded.ora_uk"+
	" or <table>.ora_tc is distinct from excluded.ora_tc"+
	" or <table>.oracolumn_id is distinct from excluded.oracolumn_id"+
	" or <table>.pg_schema is distinct from excluded.pg_schema"+
	" or <table>.pg_table is distinct from excluded.pg_table"+
	" or <table>.pg_column is distinct from excluded.pg_column"+
	" or <table>.pg_column_name is distinct from excluded.pg_column_name"+
	" or <table>.pg_type is distinct from excluded.pg_type"+
	" or <table>.pg_len is distinct from excluded.pg_len"+
	" or <table>.pg_prec is distinct from excluded.pg_prec"+
	" or <table>.pg_scale is distinct from excluded.pg_scale"+
	" or <table>.pg_nullable is distinct from excluded.pg_nullable"+
	" or <table>.pg_pk is distinct from excluded.pg_pk"+
	" or <table>.pg_uk is distinct from excluded.pg_uk"+
	" or <table>.pg_ukh is distinct from excluded.pg_ukh"+
	" or <table>.pg_tc is distinct from excluded.pg_tc"
	
	;
	
    /**
     * Version 1 upsert for the PostgreSQL side, keyed by the PostgreSQL triple; it also rewrites
     * the Oracle schema and table, so a target column found later links to its source table.
     */
    public static String ORA2PG_COL_INSERT2=
    "insert into <table> (\n"+
    	"ora_schema,ora_table,pg_schema,pg_table,pg_column,pg_column_name,pg_type,pg_len,pg_prec,pg_scale,pg_nullable,pg_tc,refreshed,refreshed_notes)\n"+
    	"values(?,  ?,        ?,        ?,       ?,        ?,             ?,      ?,     ?,       ?,      ?,          ?   ,'I','New column definition')\n"+
        " on conflict(pg_schema, pg_table,pg_column) do update set\n"+
        " ora_schema=excluded.ora_schema,\n"+
        " ora_table=excluded.ora_table,\n"+
        " pg_schema=excluded.pg_schema,\n"+
        " pg_table=excluded.pg_table,\n"+
        " pg_column=excluded.pg_column,\n"+
        " pg_column_name=excluded.pg_column_name,\n"+
        " pg_type=excluded.pg_type,\n"+
        " pg_len=excluded.pg_len,\n"+
        " pg_prec=excluded.pg_prec,\n"+
        " pg_scale=excluded.pg_scale,\n"+
        " pg_nullable=excluded.pg_nullable,\n"+
        " pg_tc=excluded.pg_tc,\n"+
        " refreshed='U',refreshed_notes='Changes definition' where \n"+
        "    <table>.ora_schema is distinct from excluded.ora_schema\n"+
        " or <table>.ora_table is distinct from excluded.ora_table\n"+
        " or <table>.pg_schema is distinct from excluded.pg_schema\n"+
        " or <table>.pg_table is distinct from excluded.pg_table\n"+
        " or <table>.pg_column is distinct from excluded.pg_column\n"+
        " or <table>.pg_column_name is distinct from excluded.pg_column_name\n"+
        " or <table>.pg_type is distinct from excluded.pg_type\n"+
        " or <table>.pg_len is distinct from excluded.pg_len\n"+
        " or <table>.pg_prec is distinct from excluded.pg_prec\n"+
        " or <table>.pg_scale is distinct from excluded.pg_scale\n"+
        " or <table>.pg_nullable is distinct from excluded.pg_nullable\n"+
        " or <table>.pg_tc is distinct from excluded.pg_tc\n"
        ;

	/**
	 * Version 1 upsert for the Oracle side, keyed by the Oracle triple. A new row takes exclude
	 * from its parameter, but on conflict only the Oracle attributes and the table link are
	 * refreshed, so a user's exclude value stays.
	 */
	public static String ORA2PG_COL_INSERT=
	"INSERT INTO \n"+
	"  <table>\n"+
	"(\n"+
	"  ora_schema,\n"+
	"  ora_table,\n"+
	"  ora_column,\n"+
	"  ora_type,\n"+
	"  ora_len,\n"+
	"  ora_prec,\n"+
	"  ora_scale,\n"+
	"  ora_nullable,\n"+
	"  ora_tc,\n"+
	"  pg_schema,\n"+
	"  pg_table,\n"+
	"  exclude,\n"+
	"  oracolumn_id,\n"+
    " refreshed,refreshed_notes\n"+
	")\n"+
    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,'I','New column definition') on conflict(ora_schema, ora_table, ora_column) do update set\n"+
    " ora_type=excluded.ora_type,\n"+
    " ora_len=excluded.ora_len,\n"+
    " ora_prec=excluded.ora_prec,\n"+
    " ora_scale=excluded.ora_scale,\n"+
    " ora_nullable=excluded.ora_nullable,\n"+
    " ora_tc=excluded.ora_tc,\n"+
    " pg_schema=excluded.pg_schema,\n"+
    " pg_table=excluded.pg_table,\n"+
    " oracolumn_id=excluded.oracolumn_id,\n"+
    " refreshed='U',refreshed_notes='Changes definition' where \n"+
    "    <table>.ora_type is distinct from excluded.ora_type\n"+
    " or <table>.ora_len is distinct from excluded.ora_len\n"+
    " or <table>.ora_prec is distinct from excluded.ora_prec\n"+
    " or <table>.ora_scale is distinct from excluded.ora_scale\n"+
    " or <table>.ora_nullable is distinct from excluded.ora_nullable\n"+
    " or <table>.ora_tc is distinct from excluded.ora_tc\n"+
    " or <table>.pg_schema is distinct from excluded.pg_schema\n"+
    " or <table>.pg_table is distinct from excluded.pg_table\n"+
    " or <table>.oracolumn_id is distinct from excluded.oracolumn_id\n";

  /**
   * Lists the columns of enabled primary and unique Oracle constraints. nulcol counts the nullable
   * columns in each constraint. Ordering by type, nulcol and position puts the primary key first,
   * then unique keys with the fewest nullable columns, so the first constraint read is the best
   * identifying key.
   */
  public static String DBA_CON=
	 "select c.CONSTRAINT_NAME,\n"+
	  "    (select count(*) from sys.dba_tab_columns tc,\n"+
	      "                          sys.dba_cons_columns tcc\n"+
	      "                          where tc.OWNER=tcc.OWNER\n"+
	      "                          and tc.TABLE_NAME=tcc.TABLE_NAME\n"+
	      "                          and tc.COLUMN_NAME=tcc.COLUMN_NAME\n"+
	      "                          and tc.NULLABLE='Y'\n"+
	      "                          and tc.OWNER=c.OWNER\n"+
	      "                          and tc.TABLE_NAME=c.TABLE_NAME\n"+
	      "                          and tcc.CONSTRAINT_NAME=c.CONSTRAINT_NAME) nulcol,\n"+
	  "    c.CONSTRAINT_TYPE,cc.COLUMN_NAME,cc.POSITION from sys.dba_constraints c,\n"+
	      "                  sys.dba_cons_columns cc\n"+
	      "    where c.OWNER=cc.OWNER and c.TABLE_NAME=cc.TABLE_NAME\n"+
	      "    and c.CONSTRAINT_NAME=cc.CONSTRAINT_NAME\n"+
	      "    and c.CONSTRAINT_TYPE in ('P','U') and c.STATUS='ENABLED'\n"+
	      "  --  and c.DEFERRABLE='NOT DEFERRABLE'\n"+
	      "  --  and c.DEFERRED='IMMEDIATE'\n"+
	      "    and c.OWNER=?\n"+
	      "    and c.TABLE_NAME=?\n"+
	      "    order by \n"+
	      "           CONSTRAINT_TYPE,\n"+
	      "           nulcol,\n"+
	      "           POSITION"
        ;

   /**
    * PostgreSQL counterpart built from pg_index. indtype is lower-case 'p' or 'u', pos is the
    * column's place in the index key, and nulcol counts nullable key columns unless the index
    * treats nulls as not distinct. The indnullsnotdistinct reference is replaced by false on
    * servers before version 15.
    */
   public static String PG_CON=
     "select ic.relname\n"+
     ",(select count(*) from pg_attribute a2\n"+
     "   where \n"+
     "   a2.attnotnull=false and \n"+
     "   i.indnullsnotdistinct=false and \n"+
     "   a2.attrelid=t.oid\n"+
     "   and array_position(i.indkey::INT[],a2.attnum::int) is not NULL) nulcol\n"+
     "   ,case when i.indisprimary then 'p' else 'u' end indtype\n"+
     "   ,a.attname\n"+
     "   , array_position(i.indkey::INT[],a.attnum::int)+1 pos\n"+
     "from pg_index i,\n"+
     "                          pg_class t,\n"+
     "                          pg_class ic,\n"+
     "                          pg_namespace ns,\n"+
     "                          pg_attribute a\n"+
     "where (i.indisprimary or i.indisunique)\n"+
     "and t.oid=i.indrelid\n"+
     "and ic.oid=i.indexrelid\n"+
     "and t.relnamespace=ns.oid\n"+
     "and t.oid=a.attrelid\n"+
     "and array_position(i.indkey::INT[],a.attnum::int) is not null\n"+
     "and ns.nspname=?\n"+
     "and t.relname=?";
     ;
   
   static String PG_SET_IDENT_BY_PK=
     "update <table> set ident='Y' where pg_pk is not null and ora_schema=? and ora_table=?"
     ;

   static String PG_SET_IDENT_BY_UK=
     "update <table> set ident='Y' where pg_uk is not null and ora_schema=? and ora_table=?"
     ;

   static String PG_SET_IDENT_BY_OTHER=
     "update <table> set ident='Y' where ora_schema=? and ora_table=?  and ora_column is not null and pg_column is not null and ora_type in ('VARCHAR2',\n"+
     "'NVARCHAR2',\n"+
     "'NUMBER',\n"+
     "'DATE',\n"+
     "'TIMESTAMP',\n"+
     "'RAW',\n"+
     "'ROWID',\n"+
     "'UROWID',\n"+
     "'CHAR',\n"+
     "'NCHAR')"
   ;

	
	
	
	/**
	 * 
	 * SQL код функции применения релиза
	 */
	public final static String APPLY_RELEASE="CREATE OR REPLACE FUNCTION public.ora2pg_apply_release(p_id bigint)\n"
	+ " RETURNS void\n"
	+ " LANGUAGE plpgsql\n"
	+ " SECURITY DEFINER\n"
	+ "AS $function$\n"
	+ "declare\n"
	+ "reldatarec record;\n"
	+ "rec record;\n"
	+ "rec2 record;\n"
	+ "jsrec record;\n"
	+ "itmp int;\n"
	+ "itmp2 int;\n"
	+ "error_text text=null;\n"
	+ "report_text text='';\n"
	+ "script_text text='';\n"
	+ "rxout text;\n"
	+ "parrec public.ora2pg_proc_par%rowtype;\n"
	+ "tabrec public.ora2pg_tab%rowtype;\n"
	+ "colrec public.ora2pg_col%rowtype;\n"
	+ "erhrec public.ora2pg_errhndl%rowtype;\n"
	+ "new_sch int=0;\n"
	+ "new_tab int=0;\n"
	+ "--chg_cond int=0; -- изменённнных условий\n"
	+ "--сhg_disc int=0; -- изменённнных запростов фильтрации\n"
	+ "dis_tab int=0;\n"
	+ "new_col int=0;\n"
	+ "dis_col int=0;\n"
	+ "slg_col int=0;\n"
	+ "alter_xout text='';\n"
	+ "drop_slg text='';\n"
	+ "add_slg1 text='';\n"
	+ "add_slg2 text='';\n"
	+ "rlgn int=0;\n"
	+ "alter_stmt text='';\n"
	+ "XStreamRuleType text;\n"
	+ "rel_no text;\n"
	+ "script_row_n int=0;\n"
	+ "cr varchar(1)=chr(10);\n"
	+ "begin\n"
	+ "create table if not exists public.ora2pg_tab_tmp (like public.ora2pg_tab including all);\n"
	+ "create table if not exists public.ora2pg_col_tmp (like public.ora2pg_col including all);\n"
	+ "truncate table public.ora2pg_tab_tmp;\n"
	+ "truncate table public.ora2pg_col_tmp;\n"
	+ "truncate table public.ora2pg_settings_release_script_row;\n"
	+ " -- контроль количества записей о таблицах\n"
	+ " for reldatarec in (select * from public.ora2pg_settings_release_data where release_id=p_id order by destination)\n"
	+ " loop\n"
	+ "-- raise notice 'dest=%',reldatarec.destination;\n"
	+ "  if reldatarec.destination='01-header' then\n"
	+ "   itmp=((reldatarec.data::json)->>'tab_parts')::int;\n"
	+ "   rxout=((reldatarec.data::json)->>'xout')::text;\n"
	+ "   XStreamRuleType=((reldatarec.data::json)->>'XStreamRuleType')::text;\n"
	+ "   rel_no=((reldatarec.data::json)->>'release_no')::text;\n"
	+ "   select count(*) into itmp2 from public.ora2pg_settings_release_data where release_id=p_id\n"
	+ "   and destination like '02-tab%';\n"
	+ "   if itmp!=itmp2 then\n"
	+ "   error_text='Not all parts of the tables array are loaded. Header='||itmp||' Real='||itmp2;\n"
	+ "   update public.ora2pg_settings_release set apply_date=now()::timestamp,apply_error=error_text where release_id=p_id;\n"
	+ "   return;\n"
	+ "   end if;\n"
	+ "   select count(*) into itmp2 from public.ora2pg_settings_release_data where release_id=p_id\n"
	+ "   and destination like '03-col%';\n"
	+ "   if itmp!=itmp2 then\n"
	+ "   error_text='Not all parts of the columns array are loaded. Header='||itmp||' Real='||itmp2;\n"
	+ "   update public.ora2pg_settings_release set apply_date=now()::timestamp,apply_error=error_text where release_id=p_id;\n"
	+ "   return;\n"
	+ "   end if;\n"
	+ "  end if;\n"
	+ "  if reldatarec.destination like '02-tab%' then\n"
	+ "--   raise notice 'here2';\n"
	+ "   for jsrec in (select * from json_to_recordset(reldatarec.data::json) as (\n"
	+ "ora_schema character varying,\n"
	+ "ora_table character varying,\n"
	+ "pg_schema character varying,\n"
	+ "pg_table character varying,\n"
	+ "pg_name character varying,\n"
	+ "ora_xsup text,\n"
	+ "ora_iot_type character varying,\n"
	+ "ora_part character varying,\n"
	+ "ora_part_row_mov character varying,\n"
	+ "split text,\n"
	+ "split_u text,\n"
	+ "slot character varying,\n"
	+ "slot_u character varying,\n"
	+ "problem text,\n"
	+ "warning text,\n"
	+ "ratio numeric,\n"
	+ "exclude text,\n"
	+ "notes text,\n"
	+ "ignore_updcnt0 character varying,\n"
	+ "condition_engine character varying,\n"
	+ "condition text,\n"
	+ "condition_binds text,\n"
	+ "condition_error text,\n"
	+ "supp_log_all character varying,\n"
	+ "discard text,\n"
	+ "discard_mode character varying,\n"
	+ "discard_upd_src character varying,\n"
	+ "discard_binds text,\n"
	+ "discard_cmpld text,\n"
	+ "discard_error text,\n"
	+ "discard_db text,\n"
	+ "refreshed character varying,\n"
	+ "refreshed_notes text\n"
	+ "   )\n"
	+ "   ) loop\n"
	+ "   --raise notice 'ora_schema.ora_table=%.%',jsrec.ora_schema,jsrec.ora_table;\n"
	+ "tabrec.ora_schema=jsrec.ora_schema;\n"
	+ "tabrec.ora_table=jsrec.ora_table;\n"
	+ "tabrec.pg_schema=jsrec.pg_schema;\n"
	+ "tabrec.pg_table=jsrec.pg_table;\n"
	+ "tabrec.pg_name=jsrec.pg_name;\n"
	+ "tabrec.ora_xsup=jsrec.ora_xsup;\n"
	+ "tabrec.ora_iot_type=jsrec.ora_iot_type;\n"
	+ "tabrec.ora_part=jsrec.ora_part;\n"
	+ "tabrec.ora_part_row_mov=jsrec.ora_part_row_mov;\n"
	+ "tabrec.split=jsrec.split;\n"
	+ "tabrec.split_u=jsrec.split_u;\n"
	+ "tabrec.slot=jsrec.slot;\n"
	+ "tabrec.slot_u=jsrec.slot_u;\n"
	+ "tabrec.problem=jsrec.problem;\n"
	+ "tabrec.warning=jsrec.warning;\n"
	+ "tabrec.ratio=jsrec.ratio;\n"
	+ "tabrec.exclude=jsrec.exclude;\n"
	+ "tabrec.notes=jsrec.notes;\n"
	+ "tabrec.ignore_updcnt0=jsrec.ignore_updcnt0;\n"
	+ "tabrec.condition_engine=jsrec.condition_engine;\n"
	+ "tabrec.condition=jsrec.condition;\n"
	+ "tabrec.condition_binds=jsrec.condition_binds;\n"
	+ "tabrec.condition_error=jsrec.condition_error;\n"
	+ "tabrec.supp_log_all=jsrec.supp_log_all;\n"
	+ "tabrec.discard=jsrec.discard;\n"
	+ "tabrec.discard_mode=jsrec.discard_mode;\n"
	+ "tabrec.discard_upd_src=jsrec.discard_upd_src;\n"
	+ "tabrec.discard_binds=jsrec.discard_binds;\n"
	+ "tabrec.discard_cmpld=jsrec.discard_cmpld;\n"
	+ "tabrec.discard_error=jsrec.discard_error;\n"
	+ "tabrec.discard_db=jsrec.discard_db;\n"
	+ "tabrec.refreshed=jsrec.refreshed;\n"
	+ "tabrec.refreshed_notes=jsrec.refreshed_notes;\n"
	+ "insert into public.ora2pg_tab_tmp values(tabrec.*);\n"
	+ "   end loop;\n"
	+ "  end if; \n"
	+ "  if reldatarec.destination like '03-col%' then\n"
	+ "  for jsrec in (select * from json_to_recordset(reldatarec.data::json) as (\n"
	+ "id bigint,\n"
	+ "ora_schema character varying,\n"
	+ "ora_table character varying,\n"
	+ "ora_column character varying,\n"
	+ "ora_type character varying,\n"
	+ "ora_len integer,\n"
	+ "ora_prec integer,\n"
	+ "ora_scale integer,\n"
	+ "ora_nullable character varying,\n"
	+ "ora_pk integer,\n"
	+ "ora_uk integer,\n"
	+ "ora_tc character varying,\n"
	+ "pg_schema character varying,\n"
	+ "pg_table character varying,\n"
	+ "pg_column character varying,\n"
	+ "pg_column_name character varying,\n"
	+ "pg_type character varying,\n"
	+ "pg_len integer,\n"
	+ "pg_prec integer,\n"
	+ "pg_scale integer,\n"
	+ "pg_nullable character varying,\n"
	+ "pg_func text,\n"
	+ "pg_pk integer,\n"
	+ "pg_uk integer,\n"
	+ "pg_ukh character varying,\n"
	+ "pg_tc character varying,\n"
	+ "problem text,\n"
	+ "warning text,\n"
	+ "ident character varying,\n"
	+ "ident_u character varying,\n"
	+ "exclude text,\n"
	+ "expression text,\n"
	+ "expression_binds text,\n"
	+ "expression_error text,\n"
	+ "notes text,\n"
	+ "oracolumn_id integer,\n"
	+ "refreshed character varying,\n"
	+ "refreshed_notes text,\n"
	+ "oracpgc_uk text,\n"
	+ "slg_member character varying)\n"
	+ "   ) loop\n"
	+ "colrec.id=jsrec.id;\n"
	+ "colrec.ora_schema=jsrec.ora_schema;\n"
	+ "colrec.ora_table=jsrec.ora_table;\n"
	+ "colrec.ora_column=jsrec.ora_column;\n"
	+ "colrec.ora_type=jsrec.ora_type;\n"
	+ "colrec.ora_len=jsrec.ora_len;\n"
	+ "colrec.ora_prec=jsrec.ora_prec;\n"
	+ "colrec.ora_scale=jsrec.ora_scale;\n"
	+ "colrec.ora_nullable=jsrec.ora_nullable;\n"
	+ "colrec.ora_pk=jsrec.ora_pk;\n"
	+ "colrec.ora_uk=jsrec.ora_uk;\n"
	+ "colrec.ora_tc=jsrec.ora_tc;\n"
	+ "colrec.pg_schema=jsrec.pg_schema;\n"
	+ "colrec.pg_table=jsrec.pg_table;\n"
	+ "colrec.pg_column=jsrec.pg_column;\n"
	+ "colrec.pg_column_name=jsrec.pg_column_name;\n"
	+ "colrec.pg_type=jsrec.pg_type;\n"
	+ "colrec.pg_len=jsrec.pg_len;\n"
	+ "colrec.pg_prec=jsrec.pg_prec;\n"
	+ "colrec.pg_scale=jsrec.pg_scale;\n"
	+ "colrec.pg_nullable=jsrec.pg_nullable;\n"
	+ "colrec.pg_func=jsrec.pg_func;\n"
	+ "colrec.pg_pk=jsrec.pg_pk;\n"
	+ "colrec.pg_uk=jsrec.pg_uk;\n"
	+ "colrec.pg_ukh=jsrec.pg_ukh;\n"
	+ "colrec.pg_tc=jsrec.pg_tc;\n"
	+ "colrec.problem=jsrec.problem;\n"
	+ "colrec.warning=jsrec.warning;\n"
	+ "colrec.ident=jsrec.ident;\n"
	+ "colrec.ident_u=jsrec.ident_u;\n"
	+ "colrec.exclude=jsrec.exclude;\n"
	+ "colrec.expression=jsrec.expression;\n"
	+ "colrec.expression_binds=jsrec.expression_binds;\n"
	+ "colrec.expression_error=jsrec.expression_error;\n"
	+ "colrec.notes=jsrec.notes;\n"
	+ "colrec.oracolumn_id=jsrec.oracolumn_id;\n"
	+ "colrec.refreshed=jsrec.refreshed;\n"
	+ "colrec.refreshed_notes=jsrec.refreshed_notes;\n"
	+ "colrec.oracpgc_uk=jsrec.oracpgc_uk;\n"
	+ "colrec.slg_member=jsrec.slg_member;\n"
	+ "insert into public.ora2pg_col_tmp values(colrec.*);\n"
	+ "  end loop;\n"
	+ "  end if;\n"
	+ "  if reldatarec.destination like '04-params' then\n"
	+ "   delete from public.ora2pg_proc_par where xout=rxout;\n"
	+ "   for jsrec in (select * from json_to_recordset(nullif(reldatarec.data,'null')::json) \n"
	+ "    as r(xout text,param_code text,param_value text,param_type text,\n"
	+ "         minv bigint, maxv bigint,unit text))\n"
	+ "   loop\n"
	+ "     parrec.xout=jsrec.xout;\n"
	+ "     parrec.param_code=jsrec.param_Code;\n"
	+ "     parrec.param_value=jsrec.param_value;\n"
	+ "     parrec.minv=jsrec.minv;\n"
	+ "     parrec.maxv=jsrec.maxv;\n"
	+ "     parrec.unit=jsrec.unit;\n"
	+ "     parrec.param_type=jsrec.param_type;\n"
	+ "     insert into public.ora2pg_proc_par values(parrec.*);\n"
	+ "   end loop; \n"
	+ "  end if; \n"
	+ "  if reldatarec.destination like '05-errhndl' then\n"
	+ "   delete from public.ora2pg_errhndl where xout=rxout;\n"
	+ "   for jsrec in (select * from json_to_recordset(nullif(reldatarec.data,'null')::json)\n"
	+ "   as r(xout text,id bigint,rule_no bigint,slot_name varchar,ora_schema text,ora_table text,\n"
	+ "   dml_type text,sqlcode text,sqlstate text,pg_constraint text,what_to_do char,condition text,\n"
	+ "   notes text))\n"
	+ "   loop\n"
	+ "   erhrec.xout=jsrec.xout;\n"
	+ "   erhrec.id=jsrec.id;\n"
	+ "   erhrec.rule_no=jsrec.rule_no;\n"
	+ "   erhrec.slot_name=jsrec.slot_name;\n"
	+ "   erhrec.ora_schema=jsrec.ora_schema;\n"
	+ "   erhrec.ora_table=jsrec.ora_table;\n"
	+ "   erhrec.dml_type=jsrec.dml_type;\n"
	+ "   erhrec.sqlcode=jsrec.sqlcode;\n"
	+ "   erhrec.sqlstate=jsrec.sqlstate;\n"
	+ "   erhrec.pg_constraint=jsrec.pg_constraint; \n"
	+ "   erhrec.what_to_do=jsrec.what_to_do;\n"
	+ "   erhrec.condition=jsrec.condition;\n"
	+ "   erhrec.notes=jsrec.notes;\n"
	+ "   insert into public.ora2pg_errhndl values(erhrec.*); \n"
	+ "   end loop;\n"
	+ "  end if;\n"
	+ " end loop;\n"
	+ " -- теперь начнём готовиться сравнивать\n"
	+ " update public.ora2pg_tab_tmp set refreshed='N',refreshed_notes=null;\n"
	+ " update public.ora2pg_col_tmp set refreshed='N',refreshed_notes=null;\n"
	+ " \n"
	+ " -- выявим новые таблицы\n"
	+ " update public.ora2pg_tab_tmp tmp set refreshed='I',refreshed_notes='New table'\n"
	+ " where tmp.problem is null and tmp.exclude is null and not exists \n"
	+ "(select 1 from public.ora2pg_tab t where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n"
	+ "and t.problem is null and t.exclude is null);\n"
	+ " GET DIAGNOSTICS new_tab = ROW_COUNT;\n"
	+ " report_text=report_text||'New tables:'||new_tab||cr;\n"
	+ " \n"
	+ " -- выявим исчезающие таблицы\n"
	+ " update public.ora2pg_tab t set refreshed='D',refreshed_notes='Disappeared table'\n"
	+ " where t.problem is null and t.exclude is null and\n"
	+ "not exists (select 1 from public.ora2pg_tab_tmp tmp where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n"
	+ "and tmp.problem is null and tmp.exclude is null);\n"
	+ " GET DIAGNOSTICS dis_tab = ROW_COUNT;\n"
	+ " report_text=report_text||'Disappeared tables:'||dis_tab||cr;\n"
	+ " -- выявим новые столбцы\n"
	+ " update public.ora2pg_col_tmp tmp set refreshed='I',refreshed_notes='New column'\n"
	+ " where  tmp.problem is null and tmp.exclude is null and not exists (select 1 from public.ora2pg_col t where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n"
	+ " and t.oracpgc_uk=tmp.oracpgc_uk and t.problem is null and t.exclude is null) and\n"
	+ "exists (select 1 from public.ora2pg_col t2 where t2.ora_schema=tmp.ora_schema and t2.ora_table=tmp.ora_table\n"
	+ "and t2.problem is null and t2.exclude is null);\n"
	+ " GET DIAGNOSTICS new_col = ROW_COUNT;\n"
	+ " report_text=report_text||'New columns:'||new_col||cr;\n"
	+ " -- выявим исчезающие столбцы\n"
	+ " update public.ora2pg_col t set refreshed='D',refreshed_notes='Disappeared column'\n"
	+ " where  t.problem is null and t.exclude is null and\n"
	+ "not exists (select 1 from public.ora2pg_col_tmp tmp where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n"
	+ " and t.oracpgc_uk=tmp.oracpgc_uk\n"
	+ "and tmp.problem is null and tmp.exclude is null)\n"
	+ " and exists (select 1 from public.ora2pg_col_tmp tmp2 where t.ora_schema=tmp2.ora_schema and t.ora_table=tmp2.ora_table\n"
	+ "and tmp2.problem is null and tmp2.exclude is null);\n"
	+ " GET DIAGNOSTICS dis_col = ROW_COUNT;\n"
	+ " report_text=report_text||'Disappeared columns:'||dis_col||cr;\n"
	+ " -- выявим столбцы с изменившимся SLG\n"
	+ " update public.ora2pg_col_tmp tmp set refreshed='U',refreshed_notes='Change log membership'\n"
	+ " where refreshed='N' and tmp.problem is null and tmp.exclude is null and not exists (select 1 \n"
	+ "from public.ora2pg_col t where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n"
	+ "and t.problem is null and t.exclude is null\n"
	+ " and t.oracpgc_uk=tmp.oracpgc_uk and coalesce(t.slg_member,'N')=coalesce(tmp.slg_member,'N')\n"
	+ ") and exists (select 1 from public.ora2pg_col t2 where t2.ora_schema=tmp.ora_schema and t2.ora_table=tmp.ora_table\n"
	+ "and t2.problem is null and t2.exclude is null);\n"
	+ "GET DIAGNOSTICS slg_col = ROW_COUNT;\n"
	+ "report_text=report_text||'Change log membership columns:'||slg_col||cr;\n"
	+ " -- если таблица не менялась, а есть изменения в столбцах то пометим её как изменившуюся\n"
	+ "update public.ora2pg_tab_tmp t set refreshed='C',refreshed_notes='Changes in columns'\n"
	+ "where refreshed='N' \n"
	+ "and (exists (select 1 from public.ora2pg_col_tmp c where \n"
	+ " c.ora_schema=t.ora_schema and c.ora_table=t.ora_table\n"
	+ " and c.refreshed!='N')\n"
	+ " or exists (select 1 from public.ora2pg_col c where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and c.refreshed='D'));\n"
	+ " -- генерация alter xout\n"
	+ "if new_Tab>0 and XStreamRuleType='schemas' then\n"
	+ " alter_xout='DECLARE'||cr;\n"
	+ "  alter_xout=alter_xout||'tables   DBMS_UTILITY.UNCL_ARRAY;'||cr;\n"
	+ "  alter_xout=alter_xout||'schemas  DBMS_UTILITY.UNCL_ARRAY;'||cr;\n"
	+ "  alter_xout=alter_xout||'BEGIN'||cr;\n"
	+ "  alter_xout=alter_xout||'tables(1):=null;'||cr;\n"
	+ "  new_sch=0;\n"
	+ "  -- выявим новые схемы\n"
	+ " for rec in( select distinct ora_schema from public.ora2pg_tab_tmp tmp\n"
	+ " where tmp.problem is null and tmp.exclude is null and \n"
	+ "  not exists (select 1 from public.ora2pg_tab t where t.ora_schema=tmp.ora_schema\n"
	+ "and t.problem is null and t.exclude is null\n"
	+ ") order by 1)loop\n"
	+ "  new_sch=new_sch+1;\n"
	+ "  alter_xout=alter_xout||'schemas('||new_sch::text||'):='''||rec.ora_schema||''';'||cr;\n"
	+ " end loop;\n"
	+ "if new_sch=0 then\n"
	+ " alter_xout='';\n"
	+ "else\n"
	+ " alter_xout=alter_xout||'DBMS_XSTREAM_ADM.ALTER_OUTBOUND('||cr;\n"
	+ "  alter_xout=alter_xout||'server_name       =>  '''||rxout||''','||cr;\n"
	+ "  alter_xout=alter_xout||'table_names       =>  tables,'||cr;\n"
	+ "  alter_xout=alter_xout||'schema_names      =>  schemas,'||cr;\n"
	+ "  alter_xout=alter_xout||'add               =>  true,'||cr;\n"
	+ "  alter_xout=alter_xout||'inclusion_rule    =>  true,'||cr;\n"
	+ "  alter_xout=alter_xout||'include_dml       =>  true,'||cr;\n"
	+ "  alter_xout=alter_xout||'include_ddl       =>  true);'||cr;\n"
	+ "  alter_xout=alter_xout||'END;';\n"
	+ "insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'1 alter outbound',alter_xout);\n"
	+ "  alter_xout=alter_xout||cr||'/'||cr;\n"
	+ "end if;\n"
	+ "end if;\n"
	+ " if new_Tab>0 and XStreamRuleType='tables' then\n"
	+ "  alter_xout='DECLARE'||cr;\n"
	+ "  alter_xout=alter_xout||'tables   DBMS_UTILITY.UNCL_ARRAY;'||cr;\n"
	+ "  alter_xout=alter_xout||'schemas  DBMS_UTILITY.UNCL_ARRAY;'||cr;\n"
	+ "  alter_xout=alter_xout||'BEGIN'||cr;\n"
	+ "  alter_xout=alter_xout||'schemas(1):=null;'||cr;\n"
	+ "  itmp=0;\n"
	+ "  for rec in (select ora_schema||'.'||ora_table otable from public.ora2pg_tab_tmp where refreshed='I' \n"
	+ "and problem is null and exclude is null  \n"
	+ "order by 1) loop\n"
	+ "  itmp=itmp+1;\n"
	+ "  alter_xout=alter_xout||'tables('||itmp::text||'):='''||rec.otable||''';'||cr;\n"
	+ "  end loop;\n"
	+ "  alter_xout=alter_xout||'DBMS_XSTREAM_ADM.ALTER_OUTBOUND('||cr;\n"
	+ "  alter_xout=alter_xout||'server_name       =>  '''||rxout||''','||cr;\n"
	+ "  alter_xout=alter_xout||'table_names       =>  tables,'||cr;\n"
	+ "  alter_xout=alter_xout||'schema_names      =>  schemas,'||cr;\n"
	+ "  alter_xout=alter_xout||'add               =>  true,'||cr;\n"
	+ "  alter_xout=alter_xout||'inclusion_rule    =>  true,'||cr;\n"
	+ "  alter_xout=alter_xout||'include_dml       =>  true,'||cr;\n"
	+ "  alter_xout=alter_xout||'include_ddl       =>  true);'||cr;\n"
	+ "  alter_xout=alter_xout||'END;';\n"
	+ "insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'1 alter outbound',alter_xout);\n"
	+ "  alter_xout=alter_xout||cr||'/'||cr;\n"
	+ " end if;\n"
	+ " -- генерация alter table \n"
	+ " -- 1 новые таблицы\n"
	+ " for rec in (select ora_schema||'.'||ora_table otable,ora_schema,ora_table from public.ora2pg_tab_tmp \n"
	+ " where refreshed='I' and problem is null and exclude is null order by 1) loop\n"
	+ "  alter_stmt='';\n"
	+ "  itmp=0;\n"
	+ "  for rec2 in (select ora_column from public.ora2pg_col_tmp where slg_member='Y' and ora_schema=rec.ora_schema\n"
	+ "  and ora_table=rec.ora_table order by oracolumn_id) loop\n"
	+ "  itmp=itmp+1;\n"
	+ "  if alter_stmt='' then \n"
	+ "  rlgn=rlgn+1;\n"
	+ "  alter_stmt='alter table '||rec.otable||' add supplemental log group '||rxout||'_R'||rel_no||'_'||rlgn::text||'(';\n"
	+ "  end if;\n"
	+ "  if itmp>1 then alter_stmt=alter_stmt||', ';end if;\n"
	+ "  alter_stmt=alter_stmt||rec2.ora_column;\n"
	+ "  if itmp>=32 then\n"
	+ "  alter_stmt=alter_stmt||') always';\n"
	+ "  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'2 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n"
	+ "  alter_stmt=alter_stmt||cr||'/'||cr;\n"
	+ "  add_slg1=add_slg1||alter_stmt;\n"
	+ "  itmp=0;\n"
	+ "  alter_stmt='';\n"
	+ "  end if;\n"
	+ "  end loop;\n"
	+ "  --raise notice 'stmt=%',alter_stmt;\n"
	+ "  if alter_stmt!='' then\n"
	+ "   alter_stmt=alter_stmt||') always';\n"
	+ "  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'2 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n"
	+ "   alter_stmt=alter_stmt||cr||'/'||cr;\n"
	+ "   add_slg1=add_slg1||alter_stmt;\n"
	+ "   itmp=0;\n"
	+ "   alter_stmt='';\n"
	+ "  end if;\n"
	+ " end loop;\n"
	+ " -- 2 изменившиеся таблицы\n"
	+ "  -- 2.1 drop\n"
	+ " itmp=0;\n"
	+ " for rec in (select ora_schema||'.'||ora_table otable,ora_schema,ora_table from public.ora2pg_tab_tmp where \n"
	+ " refreshed not in ('I','N') and problem is null and exclude is null order by 1) loop\n"
	+ " itmp=itmp+1;\n"
	+ "  if drop_slg='' then\n"
	+ "  drop_slg='begin'||cr;\n"
	+ "  drop_slg=drop_slg||'for c in (select log_group_name,owner,table_name from sys.dba_log_groups lg'||cr;\n"
	+ "  drop_slg=drop_slg||'where lg.log_group_name like '''||upper(rxout)||'%'' and lg.owner||''.''||lg.table_name in(';\n"
	+ "  end if;\n"
	+ "  if itmp>1 then drop_slg=drop_slg||',';end if;\n"
	+ "  drop_slg=drop_slg||cr||''''||rec.otable||'''';\n"
	+ " end loop;\n"
	+ " if itmp>0 then\n"
	+ "  drop_slg=drop_slg||')) loop'||cr;\n"
	+ "  drop_slg=drop_slg||'execute immediate ''alter table ''||c.owner||''.''||c.table_name||'' drop supplemental log group ''||c.log_group_name;'||cr;\n"
	+ "  drop_slg=drop_slg||'end loop;'||cr;\n"
	+ "drop_slg=drop_slg||'end;';\n"
	+ "  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'3 drop log group for changed tables',drop_slg);\n"
	+ "drop_slg=drop_slg||cr||'/'||cr;\n"
	+ " end if;\n"
	+ "-- 2.2 add\n"
	+ "for rec in (select ora_schema||'.'||ora_table otable,ora_schema,ora_table from public.ora2pg_tab_tmp where\n"
	+ " refreshed not in ('I','N') and problem is null and exclude is null order by 1) loop\n"
	+ "  alter_stmt='';\n"
	+ "  itmp=0;\n"
	+ "  for rec2 in (select ora_column from public.ora2pg_col_tmp where slg_member='Y' and ora_schema=rec.ora_schema\n"
	+ "  and ora_table=rec.ora_table order by oracolumn_id) loop\n"
	+ "  itmp=itmp+1;\n"
	+ "  if alter_stmt='' then \n"
	+ "  rlgn=rlgn+1;\n"
	+ "  alter_stmt='alter table '||rec.otable||' add supplemental log group '||rxout||'_R'||rel_no||'_'||rlgn::text||'(';\n"
	+ "  end if;\n"
	+ "  if itmp>1 then alter_stmt=alter_stmt||', ';end if;\n"
	+ "  alter_stmt=alter_stmt||rec2.ora_column;\n"
	+ "  if itmp>=32 then\n"
	+ "  alter_stmt=alter_stmt||') always';\n"
	+ "  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'4 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n"
	+ "  alter_stmt=alter_stmt||cr||'/'||cr;\n"
	+ "  add_slg2=add_slg2||alter_stmt;\n"
	+ "  itmp=0;\n"
	+ "  alter_stmt='';\n"
	+ "  end if;\n"
	+ "  end loop;\n"
	+ "  if alter_stmt!='' then\n"
	+ "   alter_stmt=alter_stmt||') always';\n"
	+ "  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n"
	+ "  values(p_id,'4 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n"
	+ "   alter_stmt=alter_stmt||cr||'/'||cr;\n"
	+ "   add_slg2=add_slg2||alter_stmt;\n"
	+ "   itmp=0;\n"
	+ "   alter_stmt='';\n"
	+ "  end if;\n"
	+ " end loop;\n"
	+ "script_text=alter_xout||add_slg1||drop_slg||add_slg2;\n"
	+ "  \n"
	+ " -- ну и в конце\n"
	+ " -- усекаем боевые таблицы\n"
	+ "truncate table public.ora2pg_tab;\n"
	+ "truncate table public.ora2pg_col;\n"
	+ " -- переносим данные\n"
	+ "insert into public.ora2pg_tab select * from public.ora2pg_tab_tmp;\n"
	+ "insert into public.ora2pg_col select * from public.ora2pg_col_tmp;\n"
	+ "\n"
	+ " update public.ora2pg_settings_release set apply_date=now()::timestamp,apply_error=error_text,\n"
	+ " apply_report=nullif(report_text,''),\n"
	+ " apply_sql_script=nullif(script_text,'')\n"
	+ " where release_id=p_id;\n"
	+ " /*exception when others then\n"
	+ "  GET STACKED DIAGNOSTICS error_text = MESSAGE_TEXT;\n"
	+ " update public.ora2pg_settings_release set apply_date=now()::timestamp,apply_error=error_text where release_id=p_id; \n"
	+ "*/\n"
	+ "end;\n"
	+ "$function$\n"
	+ ";";

	/**
	 * Imports one exported line per call. A header line creates the release row and saves its id
	 * in the session setting ORA2PG.RELEASE_ID. It refuses a file for another XStream server, or a
	 * release number not above the highest one already imported. Later lines in the same session
	 * read that id and are stored under their key. Table and column parts are found by probing
	 * keys 001 to 100, so a part numbered above 100 is not matched and nothing is stored for it.
	 */
	static public final String READ_RELEASE="CREATE OR REPLACE FUNCTION public.ora2pg_imp_release_row(p_row text, p_xout text)\n" + 
			" RETURNS void\n" + 
			" LANGUAGE plpgsql\n" + 
			" SECURITY DEFINER\n" + 
			"AS $function$\n" + 
			"declare\n" + 
			"jsr json;\n" + 
			"relrec public.ora2pg_settings_release%rowtype;\n" + 
			"reldatarec public.ora2pg_settings_release_data%rowtype;\n" + 
			"tabpart_key text;\n" + 
			"maxrn bigint;\n" + 
			"tmp text;\n" + 
			"tabparts int;\n" + 
			"begin\n" + 
			"  if substring(p_row,1,12)='{\"01-header\"' then\n" + 
			"   jsr=(p_row::json)->'01-header';\n" + 
			"   tabparts=jsr->>'tab_parts';\n" + 
			"  -- raise notice 'tp=%',tabparts;\n" + 
			"   relrec.xout=jsr->>'xout';\n" + 
			"   relrec.imp_exp='i';\n" + 
			"   relrec.release_no=jsr->>'release_no';\n" + 
			"   relrec.release_date=jsr->>'release_date';\n" + 
			"   relrec.import_date=now()::timestamp;\n" + 
			"   relrec.notes=jsr->>'notes';\n" + 
			"   relrec.release_id=jsr->>'release_id';\n" + 
			"   if p_xout!=relrec.xout then\n" + 
			"    raise exception using MESSAGE ='Relese Xout = '||relrec.xout||', but current Xout='||p_xout ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" + 
			"   end if;\n" + 
			"   select max(release_no) into maxrn from public.ora2pg_settings_release where xout=relrec.xout and imp_exp='i';\n" + 
			"   if maxrn>=relrec.release_no then\n" + 
			"    raise exception using MESSAGE ='Relese № = '||relrec.release_no||', but Release №'||maxrn||' already imported' ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" + 
			"   end if;\n" + 
			"   insert into public.ora2pg_settings_release(xout,imp_exp,release_no,release_date,import_date,notes) \n" + 
			"   values(relrec.xout,relrec.imp_exp,relrec.release_no,relrec.release_date,relrec.import_date,relrec.notes)\n" + 
			"   returning release_id into reldatarec.release_id;\n" + 
			"   reldatarec.data=jsr::text;\n" + 
			"   reldatarec.destination='01-header';\n" + 
			"   insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			"   perform set_config('ORA2PG.RELEASE_ID',reldatarec.release_id::text,false);\n" + 
			"   --raise notice 'id=%',current_setting('ORA2PG.RELEASE_ID',false);\n" + 
			"   return;\n" + 
			"  else\n" + 
			"   select current_setting('ORA2PG.RELEASE_ID',false) into tmp;\n" + 
			"   if tmp is null or tmp='' then\n" + 
			"    raise exception using MESSAGE ='Release header not found' ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" + 
			"   else\n" + 
			"    reldatarec.release_id=tmp::bigint;\n" + 
			"   end if;\n" + 
			"  end if;\n" 
			+ "if substring(p_row,1,9)='{\"02-tab-' then\n"
			+ "   for i in 1..100 loop\n"
			+ "    tabpart_key='02-tab-'||lpad(i::text,3,'0');\n" 
			+ "    jsr=p_row::json->tabpart_key;\n" + 
			"    if (jsr::text!='[NULL]' and jsr::text is not null ) then\n" + 
			"     reldatarec.destination=tabpart_key;\n" + 
			"     reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			"     return;\n" + 
			"    end if;\n" + 
			"   end loop;\n" + 
			"end if;\n" + 
			"if substring(p_row,1,9)='{\"03-col-' then\n" + 
			"   for i in 1..100 loop\n" + 
			"    tabpart_key='03-col-'||lpad(i::text,3,'0');\n" + 
			"    jsr=p_row::json->tabpart_key;\n" + 
			"    if (jsr::text!='[NULL]' and jsr::text is not null ) then\n" + 
			"     reldatarec.destination=tabpart_key;\n" + 
			"     reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			"     return;\n" + 
			"    end if;\n" + 
			"   end loop;\n" + 
			"end if;\n" +
			
			"if substring(p_row,1,12)='{\"04-params\"' then\n" + 
			" reldatarec.destination='04-params';\n" + 
			" jsr=p_row::json->'04-params';\n" + 
			" reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			" return; \n" +
			"end if;\n" + 
			
			"if substring(p_row,1,13)='{\"05-errhndl\"' then\n" + 
			" reldatarec.destination='05-errhndl';\n" + 
			" jsr=p_row::json->'05-errhndl';\n" + 
			" reldatarec.data=jsr::text;\n" + 
			"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" + 
			" return;\n" +
			"end if;\n" +
			"end;\n" + 
			"$function$\n" + 
			";";
	/**
	 * Exports the catalog as release rows. Tables go in portions of 500, ordered by name, under
	 * keys 02-tab-001, 002 and so on; then come the columns of the same 500-table windows under
	 * 03-col-nnn. The header is written last, with tab_parts set to one less than the final column
	 * portion counter. XStreamRuleType is 'schemas' when no stored create script contains
	 * "schemas(1):=null;", otherwise 'tables'. Passing an existing release id replaces that
	 * release's data instead of adding a release.
	 */
	static public final String MAKE_RELEASE="CREATE OR REPLACE PROCEDURE public.ora2pg_make_release(IN p_id bigint, IN p_xout text, IN p_no bigint, IN p_date timestamp without time zone DEFAULT (now())::timestamp without time zone, IN p_notes text DEFAULT NULL::text)\n" + 
			" LANGUAGE plpgsql\n" + 
			" SECURITY DEFINER\n" + 
			"AS $procedure$\n" + 
			"declare\n" + 
			" relrec public.ora2pg_settings_release%rowtype;\n" + 
			" reldatarec public.ora2pg_settings_release_data%rowtype;\n" + 
			" tabcnt int=0;\n" + 
			" ofst int=0;\n" + 
			" portion int=500;\n" + 
			" tabrec record; \n" + 
			" colrec record;\n" + 
			" portion_no int=0;\n" + 
			" XStreamRuleType text='tables';\n" +
			"begin\n" +
			
			"select case count(*)::text when '0' then 'schemas' \n" + 
			"else 'tables' end into XStreamRuleType\n" + 
			"from public.ora2pg_scripts s where xout=p_xout\n" + 
			"and destination like '%Create XStream outbound server'\n" + 
			"and script like '%schemas(1):=null;%';\n" + 
			"if not found then  XStreamRuleType='tables';end if;\n" +
			
			"  relrec.xout=p_xout;\n" + 
			"  relrec.imp_exp='e';\n" + 
			"  relrec.release_no=p_no;\n" + 
			"  relrec.release_date=p_date;\n" + 
			"  relrec.notes=p_notes;\n" + 
			"  if p_id is not null then\n" + 
			"   reldatarec.release_id=p_id;\n" + 
			"   update public.ora2pg_settings_release set \n" + 
			"    release_no=relrec.release_no,\n" + 
			"    release_date=relrec.release_date,\n" + 
			"    notes=relrec.notes\n" + 
			"   where release_id=p_id;\n" + 
			"   delete from  public.ora2pg_settings_release_data where release_id=p_id;\n" + 
			"  else\n" + 
			"  insert into public.ora2pg_settings_release(release_no,imp_exp,xout,release_date,notes) \n" + 
			"  values (relrec.release_no,relrec.imp_exp,relrec.xout,relrec.release_date,relrec.notes)\n" + 
			"  returning release_id into reldatarec.release_id;\n" + 
			"  end if;\n" + 
			"  --reldatarec.destination='01-header';\n" + 
			"  --reldatarec.data=json_object('01-header' value json_strip_nulls(to_json(relrec)))::text;\n" + 
			"  --insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			"  <<L>>\n" + 
			"  loop\n" + 
			"  portion_no=portion_no+1;\n" + 
			"  for tabrec in (\n" + 
			"select json_agg(row_to_json(t.*)) tjs from \n" + 
			" (select * from public.ora2pg_tab  order by ora_schema,ora_table offset ofst limit portion)t\n" + 
			")\n" + 
			"loop\n" + 
			"--raise notice 'tls=%',tabrec.tjs;\n" + 
			"  if tabrec.tjs is null or  tabrec.tjs::text is null or \n" + 
			" tabrec.tjs::text='null' or  tabrec.tjs::text='NULL' or  tabrec.tjs::text='[NULL]'\n" + 
			" then exit L;end if;\n"+
			"  reldatarec.destination='02-tab-'||lpad(portion_no::text,3,'0');\n" + 
			"  reldatarec.data=json_object(('02-tab-'||lpad(portion_no::text,3,'0')) value tabrec.tjs)::text;\n" + 
			"  insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			"end loop;\n" + 
			"  ofst=ofst+portion;\n" + 
			"  end loop;\n" + 
			"portion_no=0;\n" + 
			"ofst=0;\n" + 
			"<<C>>\n" + 
			"loop\n" + 
			" portion_no=portion_no+1;\n" + 
			" for colrec in (select json_agg(row_to_json(c.*)) tjs from public.ora2pg_col c\n" + 
			"where exists (select 1 from (\n" + 
			"select t.ora_schema,t.ora_table from public.ora2pg_tab t order by ora_schema,ora_table offset ofst limit portion\n" + 
			")q \n" + 
			"where q.ora_schema=c.ora_schema and q.ora_table=c.ora_table\n" + 
			"order by c.ora_schema,c.ora_table,c.ora_column)\n" + 
			") loop\n"+
			"    if colrec.tjs is null or  colrec.tjs::text is null or \n"+
			" colrec.tjs::text='null' or  colrec.tjs::text='NULL' or  colrec.tjs::text='[NULL]'\n"+
			" then exit C;end if;\n"+
			"  reldatarec.destination='03-col-'||lpad(portion_no::text,3,'0');\n" + 
			"  reldatarec.data=json_object(('03-col-'||lpad(portion_no::text,3,'0')) value colrec.tjs)::text;\n" + 
			" insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			"  end loop;\n" + 
			"  ofst=ofst+portion;\n" + 
			"end loop;\n" +
			"  reldatarec.destination='01-header';\n" + 
			"  reldatarec.data=json_object('01-header' value json_strip_nulls((to_jsonb(relrec)\n" + 			
			"||json_object('XStreamRuleType' value XStreamRuleType)::jsonb\n"+
			"||json_object('tab_parts' value portion_no-1)::jsonb)::json))::text;\n" + 
			"  insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
			
			"reldatarec.destination='04-params';\n" + 
			"select \n" + 
			"json_object('04-params' value\n" + 
			"json_agg(row_to_json(p.*))) into reldatarec.data from public.ora2pg_proc_par p where xout=p_xout;\n" + 
			"insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" + 
			
			"reldatarec.destination='05-errhndl';\n" + 
			"select \n" + 
			"json_object('05-errhndl' value\n" + 
			"json_agg(row_to_json(h.*))) into reldatarec.data from public.ora2pg_errhndl h where xout=p_xout;\n" + 
			"insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
			
			"end;\n" + 
			"$procedure$\n" + 
			";";

	
	/**
	 * These DDL strings are built in the static initializer from Main.cfg, so the configuration
	 * must be loaded before Prepare is first used. Release ids are serial and (xout, imp_exp,
	 * release_no) is unique.
	 */
	static public final String RELEASE_TAB="create table if not exists "+Main.cfg.ora2pg_settings_release+"("
			+ "release_id serial not null,"
			+ "xout varchar(20) not null,"
			+ "imp_exp varchar(1) not null,"
			+ "release_no bigint not null,"
			+ "release_date timestamp not null,"
			+ "import_date timestamp,"
			+ "apply_date timestamp,"
			+ "apply_error text," 
			+ "notes text,"
			+ "apply_report text,"
			+ "apply_sql_script text,"
			+ "constraint release_pk primary key(release_id),"
			+ "constraint release_uk unique (xout,imp_exp,release_no))";
	/**
	 * Each release keeps one data row per destination key, such as 01-header or 02-tab-001;
	 * deleting the release removes them through the cascading foreign key.
	 */
	static public final String RELEASE_DATA_TAB="create table if not exists "+Main.cfg.ora2pg_settings_release_data+"("
			+ "release_id int not null,"
			+ "data text not null,"
			+ "destination text not null,"
			+ "constraint release_data_pk primary key(release_id,destination),"
			+ "CONSTRAINT release_data_fk FOREIGN KEY (release_id) REFERENCES "+Main.cfg.ora2pg_settings_release+"(release_id) ON DELETE CASCADE)";
			
	/**
	 * Statements produced when a release is applied, one per destination label; they are deleted
	 * with their release.
	 */
	static public final String RELEASE_SCRPT_ROW_TAB="create table if not exists "+Main.cfg.ora2pg_settings_release_script_row+"("
			+ "release_id int not null,"
			+ "data text not null,"
			+ "error text,"
			+ "destination text not null,"
			+ "constraint release_script_pk primary key(release_id,destination),"
			+ "CONSTRAINT release_script_fk FOREIGN KEY (release_id) REFERENCES "+Main.cfg.ora2pg_settings_release+"(release_id) ON DELETE CASCADE)";



	/**
	 * Also built at class load from Main.cfg names. The text holds many statements, and go() runs
	 * it in one call, logging a failure and carrying on.
	 */
	public static final String COMMENTS="COMMENT ON TABLE " + Main.cfg.ora2pg_settings_release + " IS 'Версии настроек"
			+ " утилиты для экспорта и импорта';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".release_id IS 'id версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".xout IS 'XStream out server';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".imp_exp IS 'e - export,i-import';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".release_no IS 'N версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".release_date IS 'дата и время формирования';\n"
			+ "COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".import_date IS 'дата и время импорта';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".notes IS 'описание релиза';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_date IS 'дата и время применения';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_error IS 'ошибка применения';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_report IS 'Отчёт о применении релиза';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_sql_script IS 'SQL-скрип сгенерированный при"
			+ " применении релиза';\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_settings_release_data + " IS 'Данные версии настроек утилиты для экспорта и"
			+ " импорта';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_data + ".release_id IS 'id версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_data + ".destination IS 'назначение данных';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_data + ".data IS 'данные';\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_settings_release_script_row + " IS 'Операторы SQL скрипта сгенерированного при"
			+ " применении релиэа';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".release_id IS 'id версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".destination IS 'назначение данных';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".data IS 'данные';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".error IS 'ошибка';\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_tab + " IS 'Описание реплицируемых таблиц';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_schema IS 'Схема в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_table IS 'Таблица в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".pg_schema IS 'Схема в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".pg_table IS 'Таблица в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".pg_name IS 'Имя таблицы в Postgres по правилам Postgres';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_xsup IS 'Возможна ли репликация таблицы черех XStream out или"
			+ " OLR\n" +
			"FULL - да\n" +
			"Все остальные значения - нет';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_iot_type IS 'Тип Index Organized Table';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_part IS 'Признак секционированности таблицы в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_part_row_mov IS 'Row movement опция для секционированной таблицы"
			+ " в Oracle';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".split IS " +
			"'Перечень имён столбцов таблицы (через запятую) для разделения таблицы на параллельные сеансы" +
			" (слоты) репликации';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".split_u IS " +
			"'Перечень имён столбцов таблицы для разделения таблицы на параллельные сеансы (слоты) репликации" +
			" введённый пользователем';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".slot IS 'Имя слота привязки для неразделяемой по слотам таблицы';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".slot_u IS 'Имя слота привязки для неразделяемой по сеансам таблицы,"
			+ " указанный пользователем';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".problem IS 'Описание проблемы, которая делает невозможной репликацию"
			+ " таблицы';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".warning IS 'Описание проблемы, которая может мешать репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ratio IS 'Числовой рейтинг нагрузки. Чем больше, тем выше.';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".\"exclude\" IS 'Признак исключения таблицы из репликации.\n" +
			"Любой текст, введённый пользователем в это поле, исключит таблицу из репликации.';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".notes IS 'Примечание пользователя';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ignore_updcnt0 IS 'Игнорировать ошибки updcnt=0';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition IS 'Условие репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition_engine IS 'Парсер условий репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition_binds IS 'Переменные условия репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard IS 'Условие отбрасывания';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_cmpld IS 'Условие отбрасывания компилированное';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_mode IS 'Y:If exists;N:If Not exists';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_upd_src IS 'Source data for query binds in case update statement- O:Old record;N:New record;';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_binds IS 'Переменные условия отбрасывания';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_error IS 'Ошибка при проверке условия отбрасывания';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_db IS 'В какой БД выполнять запрос';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition_error IS 'Ошибка при проверке условия репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".supp_log_all IS 'Необходимость наличия данных всех столбцов в redolog';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".refreshed IS 'Статус обновления:I-новый,U-обновлён,N-без изменений';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".refreshed_notes IS 'Описание обновления';\n" +

			"---\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".id IS 'ID описания';\n" +
			"COMMENT ON TABLE " + Main.cfg.ora2pg_col + " IS 'Описание столбцов реплицируемых таблиц';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_schema IS 'Схема в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_table IS 'Таблица в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_column IS 'Столбец в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_type IS 'Тип данных в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_len IS 'Макс.длина в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_prec IS 'Точность чисел и времени в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_scale IS 'Размер дробной части чисел в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_nullable IS 'Возможность null в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_pk IS 'Порядок столбца в первичном ключе в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_uk IS 'П орядок столбца в уникальном ключе в Oracle." +
			" (Первый встречный uk без nullabe столбцов)';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_tc IS 'Категория типов данных в Oracle\n" +
			"S - строки символов\n" +
			"N - числа\n" +
			"D - дата/время\n" +
			"T - интервал даты/времени\n" +
			"U - двоичные данные';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_schema IS 'Схема в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_table IS 'Таблица в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_column IS 'Столбец в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_column_name IS 'Имя столбца в Postgres по правилам в Postgres';\n"
			+

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_type IS 'Тип данных в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_len IS 'Макс.длина в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_prec IS 'Точность чисел и времени в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_scale IS 'Точность чисел и времени в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_nullable IS 'Возможность null в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_pk IS 'Порядок столбца в первичном ключе в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_uk IS 'П орядок столбца в уникальном ключе в Postgres. (Первый"
			+ " встречный uk без nullabe столбцов)';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_ukh IS 'Признак вхождения столбца в какой-нибудь уникальный ключ"
			+ " в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_tc IS 'Категория типов данных в Postgres\n" +
			"S - строки символов\n" +
			"N - числа\n" +
			"D - дата/время\n" +
			"T - интервал даты/времени\n" +
			"U - двоичные данные';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".problem IS 'Описание проблемы, которая не даёт возможности"
			+ " реплицировать данные столбца или таблицы вцелом.';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".oracolumn_id IS 'Порядковый номер столбца при создании таблицы в"
			+ " Oracle';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".notes IS 'Примечания пользователя';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".\"expression\" IS 'Выражение для синтеза значения столбца';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".expression_binds IS 'Переменные выражения для синтеза значения"
			+ " столбца';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".\"exclude\" IS 'Признак исключения столбца из репликации." +
			" Любой текст, введённый в это поле исключает столбец из репликации';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".warning IS 'Описание проблемы рискованной репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ident IS 'Признак вхождения столбца в индентификатор,"
			+ " используемый для идентификации строки в целевой базе';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ident_u IS 'Признак вхождения столбца в индентификатор," +
			" используемый для идентификации строки в целевой базе." +
			"\nУказывается пользователем.';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_func IS 'Функция - обёртка в целевой БД над данными столбца';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".refreshed IS 'Статус обновления:I-новый,U-обновлён,N-без"
			+ " изменений';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".refreshed_notes IS 'Описание обновления';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".slg_member IS 'Y-столбец должен быть членом supplemental log group';\n"
			+
			"---\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_seq + " IS 'Описание последовательностей реплицируемых таблиц';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_schema IS 'Схема в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_sequence IS 'Sequence в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_last_value IS 'Последнее значение в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_max_value IS 'Максимальное значение в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_min_value IS 'Минимальное значение в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_incr IS 'Инкремент в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_cch IS 'Размер кэш в Postgres';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_schema IS 'Схема в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_sequence IS 'Sequence в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_last_value IS 'Последнее значение в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_max_value IS 'Максимальное значение в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_min_value IS 'Минимальное значение в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_incr IS 'Инкремент в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_cch IS 'Размер кэш в Oracle';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".sql4set IS 'Оператор SQL для установки значения в"
			+ " Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".err IS 'Ошибка установки значения в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".problem IS 'Описание проблемы выявленной на этапе"
			+ " подготовки';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".warning IS 'Предупреждение о возможных проблемах';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".\"exclude\" IS 'Признак исключения последовательности из процесса"
			+ " установки значений в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".datestamp IS 'Время и дата изучения последовательности';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".dateora2pg IS 'Время и дата установки значения в postgres';\n" +
			"--\n" +
			"\n" +
			"COMMENT ON TABLE " + Main.cfg.ora2pg_scripts + " IS 'Скрипты для выполнения в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_scripts + ".xout IS 'XStrream server';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_scripts + ".destination IS 'Назначение скрипта';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_scripts + ".script IS 'Текст скрипта';\n";
    //for replicator report
    public static File repWorkFile = null;
    /**
     * The constructor opens this writer on the .rep.work file; log() writes every message to it,
     * and close() or seqOra2Pg() renames the file to .rep.
     */
    public BufferedWriter repWriter = null;
    //for preparation sql
    public BufferedWriter sqlSysWriter = null;
    /**
     * Writers for the generated Oracle scripts; each generator opens its own on a .work file and
     * renames it to .sql when done.
     */
    public  BufferedWriter sqlXadmSLWriter = null;
    public BufferedWriter sqlXadmCXWriter = null;
    public BufferedWriter sqlXadmAXWriter = null;
    public BufferedWriter sqlXadmRSXWriter = null;
    public  BufferedWriter sqlXadmDXWriter = null;

    //prepared statements and result sets
    static PreparedStatement ps, ps2;
    /**
     * Extra statements used by the check and script methods; go() closes whichever are non-null
     * after the table tasks finish.
     */
    PreparedStatement ps3, ps4, ps5, ps6, ps7, ps8, ps9, ps10, ps11, ps12, ps13, ps14, ps15, ps16;
    static ResultSet rs, rs2, rs3;
    ResultSet rs4, rs5, rs6, rs7, rs8, rs11, rs12;

    /**
     * Problem text collected by setProblem(), one problem per line.
     */
    String problem12 = null;

    /**
     * Starts true. go() clears it when the catalog already holds tables and the user does not
     * answer Y or y; old rows are then kept and only their refreshed flags reset.
     */
    boolean dropold = true;
    
    /**
     * Catalog layout version passed to the constructor: '2' keys columns by oracpgc_uk, any other
     * value uses the separate Oracle and PostgreSQL name keys.
     */
    char ver='1';

    //prepare the configuration
    public Prepare(char _ver) throws FileNotFoundException, SQLException, IOException {
        // Opens the report and all four shared connections, installs the replicator procedure and
        // the monitoring record, and logs the server versions; go() and every later step rely on
        // these fields being set.
        ver = _ver;

        // The report is written to a .work file and renamed in close(), so a .rep file appears
        // only once the run has finished writing it; a .work file left by an earlier run is
        // removed first.
        repWorkFile = new File(Main.cfg.outfile + ".rep.work");
        if (repWorkFile.exists()) {
            repWorkFile.delete();
        }

        repWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(repWorkFile))));
        repWriter.write("MileMex v5.1.0.0 (c)2025 Sample Corp. This utility replicates data changes from Oracle to PostgreSQL using Oracle XStream Outbound server or Oracle Logical Replicator (OLR).");
        repWriter.write('\n');

        //Prepare PG statements for configuration
        pgconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb, Main.cfg.pguser, Main.cfg.pgpassword);
        // Autocommit is on for the shared connections, so each catalog statement takes effect as
        // soon as it runs.
        pgconn.setAutoCommit(true);
        //can use this statement now
        pstoi = pgconn.prepareStatement("select format('%I',?)");

        //postgres DB to replicate
        pgtconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgtdb, Main.cfg.pgtuser, Main.cfg.pgtpassword);
        // The target connection also autocommits; go() and seqOra2Pg() run statements on it
        // directly.
        pgtconn.setAutoCommit(true);
        // version() returns one row, which is logged along with the target URL and user.
        ps = pgtconn.prepareStatement("select version()");
        rs = ps.executeQuery();
        rs.next();
        log("Connected to " + rs.getString(1));
        log("pgtdb=" + Main.cfg.pgtdb);
        log("pgtuser=" + Main.cfg.pgtuser);
        rs.close();
        ps.close();
        // Runs the replicator's CRTPROC script on the catalog database before anything else uses
        // it.
        ps = pgconn.prepareStatement(replicator.CRTPROC);
        ps.execute();
        ps.close();

        //put initial replication record into LUI
        ps = pgconn.prepareStatement(monitor.INSRECORD);
        ps.setString(1, Main.cfg.xout);
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        ps.setLong(3, 0L);
        ps.setLong(4, 0L);
        ps.setLong(5, 0L);
        ps.setString(6, "");
        ps.setNull(7, Types.BIGINT);
        ps.setString(8, replicator.XCONNECT_INFO);
        ps.setLong(9, 0L);
        ps.setString(10, "5.1.0.0");
        ps.setString(11, replicator.PGTCONNECT_INFO);
        ps.setString(12, Main.cfg.config_name);
        ps.setString(13, Main.cfg.dmlsource);
        ps.execute();
        ps.close();

        //PG 14 and older do not support "nulls not distinct" for UNIQUE indexes
        if (pgtconn.getMetaData().getDatabaseMajorVersion() < 15) {
            PG_CON = PG_CON.replace("i.indnullsnotdistinct", "false");
        }

        //Oracle
        oraconn = DriverManager.getConnection(Main.cfg.oradb, Main.cfg.orauser, Main.cfg.orapassword);
        oraconn.setAutoCommit(true);
        //Oracle XStream connection
        oraxconn = DriverManager.getConnection(Main.cfg.oraxdb, Main.cfg.oraxuser, Main.cfg.oraxpassword);
        // The XStream connection serves the column, sequence and split queries whose prefix is
        // ORAX:.
        oraxconn.setAutoCommit(true);

        // v$version returns banner rows; only the first is logged.
        ps = oraconn.prepareStatement("select * from v$version");
        rs = ps.executeQuery();
        rs.next();
        log("Connected to " + rs.getString(1));
        log("oradb=" + Main.cfg.oradb);
        log("orauser=" + Main.cfg.orauser);
        rs.close();
        ps.close();

        // Logs whatever text Main.updLUIconn returns for the catalog connection.
        log(Main.updLUIconn(pgconn));

        //set the session's application_name
        ps = pgconn.prepareStatement("update pg_settings set setting='MileMex prepare' where name='application_name'");
        // Updating pg_settings changes application_name for this session only, the same as
        // set_config with is_local false, so server views show the preparation connection by name.
        ps.execute();
        ps.close();
    }
    /**
     * Runs the whole preparation in a fixed order. It creates and upgrades the catalog DDL, asks
     * whether to drop old definitions, installs the release routines and reads the user column
     * rules. Then come the parallel table pass, pruning and sequences, followed by the checks and
     * script generation. A user query without a recognised prefix ends the method early with a log
     * line.
     */
    public void go() throws SQLException,FileNotFoundException,IOException,InterruptedException,Exception
    {
      // Each catalog object is created with IF NOT EXISTS, so rerunning on an existing catalog
      // changes nothing here; the table names come from the configuration.
      ps=pgconn.prepareStatement(evalexItems.replace("<table>",Main.cfg.ora2pg_evalex_items));
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement(evalexItemsU.replace("<table>",Main.cfg.ora2pg_evalex_items_u));
      ps.execute();
      ps.close();
      // The release table comes first, because the data and script row tables reference it by
      // foreign key.
      ps=pgconn.prepareStatement(RELEASE_TAB);
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement(RELEASE_DATA_TAB);
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement(RELEASE_SCRPT_ROW_TAB);
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement(ORA2PG_SCRIPTS.replace("<table>",Main.cfg.ora2pg_scripts));
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement(ORA2PG_SCRIPT_ROWS.replace("<table>",Main.cfg.ora2pg_script_rows));
      ps.execute();
      ps.close();
      // Constraint names come from the table part of a qualified name: "repl.ora2pg_tab" gives
      // "ora2pg_tab_pk" and "ora2pg_tab_uk", while an unqualified name is used whole.
      String ta[]=Main.cfg.ora2pg_tab.split("\\.");
      String pk="";
      String uk="";
      if(ta.length<2){pk=Main.cfg.ora2pg_tab+"_pk";uk=Main.cfg.ora2pg_tab+"_uk";}
      else
      {  pk=ta[1]+"_pk";      
          uk=ta[1]+"_uk";
          
      }
      String stmt=ORA2PG_TAB.replace("<table>",Main.cfg.ora2pg_tab);
      stmt=stmt.replace("<pk>",pk);
      stmt=stmt.replace("<uk>",uk);
      // A newly created table gets the constraint names built above; for a table that already
      // exists only the ALTER statements below change it.
      ps=pgconn.prepareStatement(stmt);
      ps.execute();
      // Adds columns introduced after a catalog may have been created, so older catalogs gain them
      // in place; IF NOT EXISTS makes each one a no-op on a current catalog.
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists refreshed varchar(1)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists refreshed_notes text");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists condition_binds text");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists condition_engine varchar(20)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists condition_error text");
      ps.execute();
      ps.close();
      // Removes columns spelled codition_* if an older catalog has them, now that the condition_*
      // columns exist.
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" drop column if exists codition_binds");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" drop column if exists codition_engine");
      ps.execute();
      ps.close();
        ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" drop column if exists codition_error");
        ps.execute();
        ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists supp_log_all varchar(1)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard text");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard_cmpld text");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard_mode varchar(1)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard_upd_src varchar(1)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard_binds text");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard_error text");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists discard_db text");
      ps.execute();
      ps.close();
      
      
      // Conditions stored before the engine column existed are treated as EvalEx;
      // checkReplicationCondition() needs an engine on every row that has a condition.
      ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set condition_engine='EvalEx' where condition is not null and condition_engine is null");
      ps.execute();
      ps.close();
      
      // Same naming rule for the column catalog, whose two unique constraints use the _puk and
      // _ouk suffixes.
      ta=Main.cfg.ora2pg_col.split("\\.");
      String puk="";
      String ouk="";
      if(ta.length<2)
      {
          puk=Main.cfg.ora2pg_col+"_puk";
          ouk=Main.cfg.ora2pg_col+"_ouk";
      }
      else
      {
          puk=ta[1]+"_puk";
          ouk=ta[1]+"_ouk";
      }
      stmt=ORA2PG_COL.replace("<table>",Main.cfg.ora2pg_col);
      stmt=stmt.replace("<puk>",puk);
      stmt=stmt.replace("<ouk>",ouk);
      ps=pgconn.prepareStatement(stmt);
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_col+" add column if not exists slg_member varchar(1)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_col+" add column if not exists refreshed varchar(1)");
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_col+" add column if not exists refreshed_notes text");
      ps.execute();
      ps.close();
      // Every column row starts the run as unchanged 'N'; the upserts then switch new rows to 'I'
      // and changed rows to 'U'.
      ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set refreshed='N',refreshed_notes=null");
      ps.execute();
      ps.close();
      // Version 2 needs the oracpgc_uk column. The probe query fails with SQLSTATE 42703,
      // PostgreSQL's undefined-column code, on a catalog that lacks it; any other error is
      // rethrown.
      if(ver=='2')
      {
          ps=pgconn.prepareStatement("select oracpgc_uk from "+Main.cfg.ora2pg_col+" limit 1");
          try{rs=ps.executeQuery();}
          catch(SQLException ex)
          {rs.close();
          if(!ex.getSQLState().equals("42703"))throw ex;
            // Adds the key, fills it from the six name parts with nulls as empty strings, then
            // makes it NOT NULL and unique. Example: HR, EMP, ID on the Oracle side and hr, emp,
            // id on the PostgreSQL side give "HR.EMP.ID.hr.emp.id"; an Oracle-only row gives
            // "HR.EMP.ID...".
            ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_col+" add column oracpgc_uk text");
            ps.execute();
            ps.close();
            ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set oracpgc_uk = coalesce(ora_schema,'')||'.'||coalesce(ora_table,'')||'.'||coalesce(ora_column,'')||'.'||coalesce(pg_schema,'')||'.'||coalesce(pg_table,'')||'.'||coalesce(pg_column,'')");
            ps.execute();
            ps.close();
            ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_col+" alter column oracpgc_uk set not null");
            ps.execute();
            ps.close();
            ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_col+" add constraint oracpgc_uk_uk unique(oracpgc_uk) ");
            ps.execute();
            ps.close();
          }
          rs.close();
      }
      // If the catalog already lists tables, the user is asked whether to drop them. Input is read
      // one character at a time: newlines are skipped, Y/y, N/n or the end of input ends the
      // prompt, and anything else is queried again.
      ps=pgconn.prepareStatement("select count(*) from "+Main.cfg.ora2pg_tab);
      // count(*) without GROUP BY returns one row, so the result of next() is not tested.
      rs=ps.executeQuery();
      rs.next();
      if (rs.getInt(1)>0){
          log("Table list already consists of "+rs.getString(1)+" tables.");
          log("Do you want to delete old table definitions? (Y/N)");        
          char r=0;
          do{
          r=(char)System.in.read();
          // end of input: no answer, so the old definitions are kept
          if(r==(char)-1)break;
          if(r=='\n')continue;
          if(r==('Y') || r==('y') ) {break;}
          if(r==('N') || r==('n') ) {break;}
          log("What is \""+r+"\"?");
          }while(true);
          // Only Y or y keeps dropold true; N, n and end of input all keep the old definitions.
          if(r!='Y' && r!='y')dropold=false;
          
      }
      rs.close();
      ps.close();
      log(new DateTime().toString(dtf)+" Start preparing");
      // Dropping truncates the table catalog. Keeping resets every refreshed flag to 'N', so the
      // upsert pass marks only new and changed tables.
      if(dropold)
      {
      ps=pgconn.prepareStatement("truncate table "+Main.cfg.ora2pg_tab);
      ps.execute();
      ps.close();
      }
      else{ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set refreshed='N',refreshed_notes=null");
      ps.execute();
      ps.close();
      }
      
      // Per-server processing parameters, exported and imported with releases under the 04-params
      // key.
      ps=pgconn.prepareStatement(("CREATE TABLE if not exists <table>(\n" +
" xout varchar(20) not null, param_code text not null,\n" +
" param_value text not null,\n param_type text not null,\n" +
" minv bigint,maxv bigint,unit text, primary key (xout,param_code))").replace("<table>",Main.cfg.ora2pg_proc_par));
      ps.execute();
      ps.close();
     
      // Installs the export procedure from an inline copy of MAKE_RELEASE. replace() rewrites
      // every "public." in the text, including the %rowtype references, so with pgschema "repl"
      // the routine and all the tables it touches live in repl.
      ps=pgconn.prepareStatement(("CREATE OR REPLACE PROCEDURE public.ora2pg_make_release(IN p_id bigint, IN p_xout text, IN p_no bigint, IN p_date timestamp without time zone DEFAULT (now())::timestamp without time zone, IN p_notes text DEFAULT NULL::text)\n" +
" LANGUAGE plpgsql\n" +
" SECURITY DEFINER\n" +
"AS $procedure$\n" +
"declare\n" +
" relrec public.ora2pg_settings_release%rowtype;\n" +
" reldatarec public.ora2pg_settings_release_data%rowtype;\n" +
" tabcnt int=0;\n" +
" ofst int=0;\n" +
" portion int=500;\n" +
" tabrec record; \n" +
" colrec record;\n" +
" portion_no int=0;\n" +
" XStreamRuleType text='tables';\n" +
"begin\n" +
"select case count(*)::text when '0' then 'schemas' \n" +
"else 'tables' end into XStreamRuleType\n" +
"from public.ora2pg_scripts s where xout=p_xout\n" +
"and destination like '%Create XStream outbound server'\n" +
"and script like '%schemas(1):=null;%';\n" +
"if not found then  XStreamRuleType='tables';end if;\n" +
"  relrec.xout=p_xout;\n" +
"  relrec.imp_exp='e';\n" +
"  relrec.release_no=p_no;\n" +
"  relrec.release_date=p_date;\n" +
"  relrec.notes=p_notes;\n" +
"  if p_id is not null then\n" +
"   reldatarec.release_id=p_id;\n" +
"   update public.ora2pg_settings_release set \n" +
"    release_no=relrec.release_no,\n" +
"    release_date=relrec.release_date,\n" +
"    notes=relrec.notes\n" +
"   where release_id=p_id;\n" +
"   delete from  public.ora2pg_settings_release_data where release_id=p_id;\n" +
"  else\n" +
"  insert into public.ora2pg_settings_release(release_no,imp_exp,xout,release_date,notes) \n" +
"  values (relrec.release_no,relrec.imp_exp,relrec.xout,relrec.release_date,relrec.notes)\n" +
"  returning release_id into reldatarec.release_id;\n" +
"  end if;\n" +
"  --reldatarec.destination='01-header';\n" +
"  --reldatarec.data=json_object('01-header' value json_strip_nulls(to_json(relrec)))::text;\n" +
"  --insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
"  <<L>>\n" +
"  loop\n" +
"  portion_no=portion_no+1;\n" +
"  for tabrec in (\n" +
"select json_agg(row_to_json(t.*)) tjs from \n" +
" (select * from public.ora2pg_tab  order by ora_schema,ora_table offset ofst limit portion)t\n" +
")\n" +
"loop\n" +
"--raise notice 'tls=%',tabrec.tjs;\n" +
"  if tabrec.tjs is null or  tabrec.tjs::text is null or \n" +
" tabrec.tjs::text='null' or  tabrec.tjs::text='NULL' or  tabrec.tjs::text='[NULL]'\n" +
" then exit L;end if;\n" +
"  reldatarec.destination='02-tab-'||lpad(portion_no::text,3,'0');\n" +
"  reldatarec.data=json_object(('02-tab-'||lpad(portion_no::text,3,'0')) value tabrec.tjs)::text;\n" +
"  insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
"end loop;\n" +
"  ofst=ofst+portion;\n" +
"  end loop;\n" +
"portion_no=0;\n" +
"ofst=0;\n" +
"<<C>>\n" +
"loop\n" +
" portion_no=portion_no+1;\n" +
" for colrec in (select json_agg(row_to_json(c.*)) tjs from public.ora2pg_col c\n" +
"where exists (select 1 from (\n" +
"select t.ora_schema,t.ora_table from public.ora2pg_tab t order by ora_schema,ora_table offset ofst limit portion\n" +
")q \n"+
"where q.ora_schema=c.ora_schema and q.ora_table=c.ora_table\n" +
"order by c.ora_schema,c.ora_table,c.ora_column)\n" +
") loop\n" +
"    if colrec.tjs is null or  colrec.tjs::text is null or \n" +
" colrec.tjs::text='null' or  colrec.tjs::text='NULL' or  colrec.tjs::text='[NULL]'\n" +
" then exit C;end if;\n" +
"  reldatarec.destination='03-col-'||lpad(portion_no::text,3,'0');\n" +
"  reldatarec.data=json_object(('03-col-'||lpad(portion_no::text,3,'0')) value colrec.tjs)::text;\n" +
" insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
"  end loop;\n" +
"  ofst=ofst+portion;\n" +
"end loop;\n" +
"  reldatarec.destination='01-header';\n" +
"  reldatarec.data=json_object('01-header' value json_strip_nulls((to_jsonb(relrec)\n" +
"||json_object('XStreamRuleType' value XStreamRuleType)::jsonb\n" +
"||json_object('tab_parts' value portion_no-1)::jsonb)::json))::text;\n" +
"  insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
"reldatarec.destination='04-params';\n" +
"select \n" +
"json_object('04-params' value\n" +
"json_agg(row_to_json(p.*))) into reldatarec.data from public.ora2pg_proc_par p where xout=p_xout;\n" +
"insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
"reldatarec.destination='05-errhndl';\n" +
"select \n" +
"json_object('05-errhndl' value\n" +
"json_agg(row_to_json(h.*))) into reldatarec.data from public.ora2pg_errhndl h where xout=p_xout;\n" +
"insert into public.ora2pg_settings_release_data values (reldatarec.*);\n" +
"end;\n" +
"$procedure$\n" +
";").replace("public.",Main.cfg.pgschema+"."));
      ps.execute();
      ps.close();
      // Installs the import function the same way, from an inline copy of READ_RELEASE.
      ps=pgconn.prepareStatement(("CREATE OR REPLACE FUNCTION public.ora2pg_imp_release_row(p_row text, p_xout text)\n" +
" RETURNS void\n" +
" LANGUAGE plpgsql\n" +
" SECURITY DEFINER\n" +
"AS $function$\n" +
"declare\n" +
"jsr json;\n" +
"relrec public.ora2pg_settings_release%rowtype;\n" +
"reldatarec public.ora2pg_settings_release_data%rowtype;\n" +
"tabpart_key text;\n" +
"maxrn bigint;\n" +
"tmp text;\n" +
"tabparts int;\n" +
"begin\n" +
"  if substring(p_row,1,12)='{\"01-header\"' then\n" +
"   jsr=(p_row::json)->'01-header';\n" +
"   tabparts=jsr->>'tab_parts';\n" +
"  -- raise notice 'tp=%',tabparts;\n" +
"   relrec.xout=jsr->>'xout';\n" +
"   relrec.imp_exp='i';\n" +
"   relrec.release_no=jsr->>'release_no';\n" +
"   relrec.release_date=jsr->>'release_date';\n" +
"   relrec.import_date=now()::timestamp;\n" +
"   relrec.notes=jsr->>'notes';\n" +
"   relrec.release_id=jsr->>'release_id';\n" +
"   if p_xout!=relrec.xout then\n" +
"    raise exception using MESSAGE ='Relese Xout = '||relrec.xout||', but current Xout='||p_xout ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" +
"   end if;\n" +
"   select max(release_no) into maxrn from public.ora2pg_settings_release where xout=relrec.xout and imp_exp='i';\n" +
"   if maxrn>=relrec.release_no then\n" +
"    raise exception using MESSAGE ='Relese № = '||relrec.release_no||', but Release №'||maxrn||' already imported' ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" +
"   end if;\n" +
"   insert into public.ora2pg_settings_release(xout,imp_exp,release_no,release_date,import_date,notes) \n" +
"   values(relrec.xout,relrec.imp_exp,relrec.release_no,relrec.release_date,relrec.import_date,relrec.notes)\n" +
"   returning release_id into reldatarec.release_id;\n" +
"   reldatarec.data=jsr::text;\n" +
"   reldatarec.destination='01-header';\n" +
"   insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" +
"   perform set_config('ORA2PG.RELEASE_ID',reldatarec.release_id::text,false);\n" +
"   --raise notice 'id=%',current_setting('ORA2PG.RELEASE_ID',false);\n" +
"   return;\n" +
"  else\n" +
"   select current_setting('ORA2PG.RELEASE_ID',false) into tmp;\n" +
"   if tmp is null or tmp='' then\n" +
"    raise exception using MESSAGE ='Release header not found' ,DETAIL = '',HINT = '', ERRCODE = 'data_exception';\n" +
"   else\n" +
"    reldatarec.release_id=tmp::bigint;\n" +
"   end if;\n" +
"  end if;\n" +
"if substring(p_row,1,9)='{\"02-tab-' then\n" +
"   for i in 1..100 loop\n" +
"    tabpart_key='02-tab-'||lpad(i::text,3,'0');\n" +
"    jsr=p_row::json->tabpart_key;\n" +
"    if (jsr::text!='[NULL]' and jsr::text is not null ) then\n" +
"     reldatarec.destination=tabpart_key;\n" +
"     reldatarec.data=jsr::text;\n" +
"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" +
"     return;\n" +
"    end if;\n" +
"   end loop;\n" +
"end if;\n" +
"if substring(p_row,1,9)='{\"03-col-' then\n" +
"   for i in 1..100 loop\n" +
"    tabpart_key='03-col-'||lpad(i::text,3,'0');\n" +
"    jsr=p_row::json->tabpart_key;\n" +
"    if (jsr::text!='[NULL]' and jsr::text is not null ) then\n" +
"     reldatarec.destination=tabpart_key;\n" +
"     reldatarec.data=jsr::text;\n" +
"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" +
"     return;\n" +
"    end if;\n" +
"   end loop;\n" +
"end if;\n" +
"if substring(p_row,1,12)='{\"04-params\"' then\n" +
" reldatarec.destination='04-params';\n" +
" jsr=p_row::json->'04-params';\n" +
" reldatarec.data=jsr::text;\n" +
"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" +
" return; \n" +
"end if;\n" +
"if substring(p_row,1,13)='{\"05-errhndl\"' then\n" +
" reldatarec.destination='05-errhndl';\n" +
" jsr=p_row::json->'05-errhndl';\n" +
" reldatarec.data=jsr::text;\n" +
"     insert into public.ora2pg_settings_release_data values(reldatarec.*);\n" +
" return;\n" +
"end if;\n" +
"end;\n" +
"$function$\n" +
";").replace("public.",Main.cfg.pgschema+"."));
      ps.execute();
      ps.close();
      
    // the apply function takes its row type from the error rules table, which replicate makes too
    ps=pgconn.prepareStatement(replicator.CRTERR4HNDL.replace("<table>",Main.cfg.ora2pg_errhndl));
    // The apply function is created after the error rule table, because its declarations take a
    // row type from that table.
    ps.execute();ps.close();
    // APPLY_RELEASE goes through the same schema substitution as the other release routines.
    ps=pgconn.prepareStatement(APPLY_RELEASE.replace("public.",Main.cfg.pgschema+"."));
    ps.execute();ps.close();
      // Optional user rules for columns. The query must start with a prefix naming the connection;
      // the prefix is matched case-insensitively and cut off by its length. Each row gives the
      // Oracle schema, table and column, and in the fourth column either the PostgreSQL column to
      // map to or an exclusion marker.
      if(Main.cfg.query4columns!=null && !Main.cfg.query4columns.equals(""))
      {
      conn=null;
      if(Main.cfg.query4columns.toUpperCase().indexOf("PGT:")==0){conn=pgtconn;stmt=Main.cfg.query4columns.substring(4);}
      if(Main.cfg.query4columns.toUpperCase().indexOf("ORA:")==0){conn=oraconn;stmt=Main.cfg.query4columns.substring(4);}
      if(Main.cfg.query4columns.toUpperCase().indexOf("ORAX:")==0){conn=oraxconn;stmt=Main.cfg.query4columns.substring(5);}      
      if(Main.cfg.query4columns.toUpperCase().indexOf("PG:")==0){conn=pgconn;stmt=Main.cfg.query4columns.substring(3);}
      // A query without a recognised prefix stops go() here, before any table is processed.
      if(conn==null)
      {
          log("Query for column must begin with ORA: or PG: or ORAX: or PGT:");
          return;
      }
      ps=conn.prepareStatement(stmt);
      rs=ps.executeQuery();
      // Each row lands in exactly one of the two maps, and the per-table inner map is created the
      // first time its table appears.
      while(rs.next())
      {
          // an empty fourth column or one starting with '-' excludes the column, otherwise it maps it
          if(rs.getString(4)==null ||rs.getString(4).equals("") || rs.getString(4).charAt(0)=='-' )
          {   
              String excNote="Excluded by query4columns in json config";
              // The note is the fourth column itself unless that is exactly "-": "-" gives the
              // default note, while "-legacy field" is stored as the note "-legacy field".
              if(rs.getString(4)!=null && !rs.getString(4).equals("") && !rs.getString(4).equals("-")) excNote=rs.getString(4);
              if(UsrColExc==null)UsrColExc=new HashMap<>();
              String OraSchemaOraTable=rs.getString(1)+"."+rs.getString(2);
              HashMap<String,String> ColExc=null;
              if(UsrColExc.containsKey(OraSchemaOraTable))ColExc=UsrColExc.get(OraSchemaOraTable);
              else ColExc=new HashMap<>();
              ColExc.put(rs.getString(3),excNote);
              UsrColExc.put(OraSchemaOraTable,ColExc);
              
          }
          else 
          {
              if(UsrColMap==null)UsrColMap=new HashMap<>();
              String OraSchemaOraTable=rs.getString(1)+"."+rs.getString(2);
              HashMap<String,String> ColMap=null;
              if(UsrColMap.containsKey(OraSchemaOraTable))ColMap=UsrColMap.get(OraSchemaOraTable);
              else ColMap=new HashMap<>();
              // The map is keyed by PostgreSQL column, so when two rows map different Oracle
              // columns to one PostgreSQL column only the later row is kept.
              ColMap.put(rs.getString(4),rs.getString(3));
              UsrColMap.put(OraSchemaOraTable,ColMap);
          }
      }
      rs.close();
      ps.close();
      }
      // Column rows follow the same choice as the table rows: truncated when old definitions are
      // dropped, otherwise reset to 'N'.
      if(dropold){
      ps=pgconn.prepareStatement("truncate table "+Main.cfg.ora2pg_col);
      ps.execute();
      ps.close();
      }
      else{ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set refreshed='N',refreshed_notes=null");
      ps.execute();
      ps.close();
      }
      // Snapshots of what the catalog held before the pass. t4d has "schema.table" for every table
      // row, and each table the source query returns is removed from it, so whatever remains has
      // vanished from the source and is deleted later. After a truncation this set starts empty.
      HashSet<String> t4d=new HashSet<>();
      HashSet<String> oc4d=new HashSet<>();
      HashSet<String> pc4d=new HashSet<>();
      HashSet<String> ocpc4d=new HashSet<>();
      ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table from "+Main.cfg.ora2pg_tab);
      rs=ps.executeQuery();
      while(rs.next())
      {
          t4d.add(rs.getString(1));
      }
      rs.close();
      ps.close();
      // Version 1 tracks Oracle and PostgreSQL column triples in separate sets; version 2 tracks
      // the six-part oracpgc_uk keys. The PostgreSQL set and the version 2 set are handed to the
      // table tasks, and a delete is run for every key still in a set after the pass.
      if(ver!='2'){
      ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table||'.'||ora_column from "+Main.cfg.ora2pg_col+" where ora_column is not null");
      rs=ps.executeQuery();
      while(rs.next())
      {
          oc4d.add(rs.getString(1));
      }
      rs.close();
      ps.close();
      
      ps=pgconn.prepareStatement("select pg_schema||'.'||pg_table||'.'||pg_column from "+Main.cfg.ora2pg_col+" where pg_column is not null");
      rs=ps.executeQuery();
      while(rs.next())
      {
          pc4d.add(rs.getString(1));
      }
      rs.close();
      ps.close();
      }
   else{
       ps=pgconn.prepareStatement("select oracpgc_uk from "+Main.cfg.ora2pg_col);
      rs=ps.executeQuery();
      while(rs.next())
      {
          ocpc4d.add(rs.getString(1));
      }
      rs.close();
      ps.close();
        }

      // The tables query is required, and the same prefix rules choose its connection. Its result
      // must have exactly five columns, the first two being the Oracle schema and table.
      conn=null;
      if(Main.cfg.query4tables.toUpperCase().indexOf("PGT:")==0){conn=pgtconn;stmt=Main.cfg.query4tables.substring(4);}
      if(Main.cfg.query4tables.toUpperCase().indexOf("PG:")==0){conn=pgconn;stmt=Main.cfg.query4tables.substring(3);}
      if(Main.cfg.query4tables.toUpperCase().indexOf("ORA:")==0){conn=oraconn;stmt=Main.cfg.query4tables.substring(4);}
      if(Main.cfg.query4tables.toUpperCase().indexOf("ORAX:")==0){conn=oraconn;stmt=Main.cfg.query4tables.substring(5);}
      if(conn==null)
      {
          log("Query for tables must begin with ORA: or PG: or ORAX: or PGT:");
          return;
      }
      int tot=0;
      // The query is wrapped as a subquery to count its rows first; the total feeds the progress
      // line and decides the pool size.
      ps=conn.prepareStatement("select count(*) from(".concat(stmt).concat(")"));
      rs=ps.executeQuery();
      if(rs.next())
      {tot=rs.getInt(1);}
          
      rs.close();
      ps.close();
      // get tabs list      
      
      ps=conn.prepareStatement(stmt);
      rs=ps.executeQuery();
      rs.getMetaData().getColumnCount();
      // Any column count other than five stops the program with exit status -1.
      if(rs.getMetaData().getColumnCount()!= 5) {System.out.println("Coumn count="+String.valueOf(rs.getMetaData().getColumnCount()));
              System.out.println("Bad query for tables!\n"+stmt);
              System.out.println("Coumn count="+String.valueOf(rs.getMetaData().getColumnCount()));
              System.exit(-1);
          }
      long startms;
      
      Period p;
      String dur;
      Duration d;
      
      // Up to 20 parallel sessions, but a source list shorter than that uses one session: 7 tables
      // run on 1 session, 25 tables on 20.
      int sessions=20;

      startms=System.currentTimeMillis();

      if(tot<sessions)sessions=1;
      // Each session slot gets its own catalog, target and Oracle connections plus 15 statements
      // prepared on them, so work for different slots can run on different JDBC connections; one
      // lock per slot is handed to the tasks with these arrays.
      Connection[] pgconns=new Connection[sessions];
      Connection[] pgtconns=new Connection[sessions];
      Connection[] oraconns=new Connection[sessions];
      PreparedStatement[][] psps=new  PreparedStatement[sessions][];

      ExecutorService rThreadPool = Executors.newFixedThreadPool(sessions);
      ReentrantLock[] locks=new ReentrantLock[sessions];
      // Repeats the constructor's rewrite of PG_CON under the same version test; after the first
      // rewrite the text no longer contains the column, so this changes nothing.
      if(pgtconn.getMetaData().getDatabaseMajorVersion()<15)
      {
          PG_CON=PG_CON.replace("i.indnullsnotdistinct","false");
      }
      for(int i=0;i<sessions;i++)
      {      
          locks[i]=new ReentrantLock();
          // Statement layout per slot: 0 table upsert, 1 Oracle table facts, 2 XStream support, 3
          // target table lookup, 4 and 5 Oracle and target columns, 6 Oracle-side column upsert, 7
          // target-side upsert, 8 target half update, 9 and 10 target and Oracle keys, 11 to 14
          // key position updates.
          psps[i]=new  PreparedStatement[15];
          // Every slot connection labels itself, as application_name in PostgreSQL and as module
          // and action in Oracle, so database views show which sessions belong to this step.
          pgconns[i]=DriverManager.getConnection("jdbc:postgresql://"+Main.cfg.pgdb,Main.cfg.pguser,Main.cfg.pgpassword);
          ps2=pgconns[i].prepareStatement("select set_config('application_name','MileMex:Prepare',false)");
          ps2.execute();
          ps2.close();
          pgtconns[i]=DriverManager.getConnection("jdbc:postgresql://"+Main.cfg.pgtdb,Main.cfg.pgtuser,Main.cfg.pgtpassword);
          ps2=pgconns[i].prepareStatement("select set_config('application_name','MileMex:Prepare',false)");
          ps2.execute();
          ps2.close();
          oraconns[i]=DriverManager.getConnection(Main.cfg.oradb,Main.cfg.orauser,Main.cfg.orapassword);
          ps2=oraconns[i].prepareStatement("begin dbms_application_info.set_module(module_name => 'MileMex',action_name=>'Prepare');end;" );
          ps2.execute();
          ps2.close();
          psps[i][0]=pgconns[i].prepareStatement(ORA2PG_TAB_INSERT.replace("<table>",Main.cfg.ora2pg_tab));
          // Each slot checks its own Oracle connection's major version when choosing the table
          // query.
          if(oraconns[i].getMetaData().getDatabaseMajorVersion()<12)
            psps[i][1]=oraconns[i].prepareStatement(DBA_TABLES.replace("substr(EXTERNAL,1,1)","'N'"));
          else psps[i][1]=oraconns[i].prepareStatement(DBA_TABLES);
          
          psps[i][2]=oraconns[i].prepareStatement(X_SUP);
          psps[i][3]=pgtconns[i].prepareStatement(PG_TABLES);
          psps[i][4]=oraconns[i].prepareStatement(DBA_COLUMNS);
          psps[i][5]=pgtconns[i].prepareStatement(PG_COLUMNS);
          
          // The Oracle-side column upsert depends on the catalog version: keyed by oracpgc_uk for
          // '2', by the Oracle triple otherwise.
          if(ver=='2')psps[i][6]=pgconns[i].prepareStatement(ORA2PG_COL_INSERT3.replace("<table>",Main.cfg.ora2pg_col));
          else psps[i][6]=pgconns[i].prepareStatement(ORA2PG_COL_INSERT.replace("<table>",Main.cfg.ora2pg_col));
          
          psps[i][7]=pgconns[i].prepareStatement(ORA2PG_COL_INSERT2.replace("<table>",Main.cfg.ora2pg_col));
          psps[i][8]=pgconns[i].prepareStatement(ORA2PG_COL_UPDATE.replace("<table>",Main.cfg.ora2pg_col));
          psps[i][9]=pgtconns[i].prepareStatement(PG_CON);
          psps[i][10]=oraconns[i].prepareStatement(DBA_CON);
          psps[i][11]=pgconns[i].prepareStatement(ORA2PG_COL_UPDATE_PPK.replace("<table>",Main.cfg.ora2pg_col));
          psps[i][12]=pgconns[i].prepareStatement(ORA2PG_COL_UPDATE_PUK.replace("<table>",Main.cfg.ora2pg_col));
          psps[i][13]=pgconns[i].prepareStatement(ORA2PG_COL_UPDATE_OPK.replace("<table>",Main.cfg.ora2pg_col));
          psps[i][14]=pgconns[i].prepareStatement(ORA2PG_COL_UPDATE_OUK.replace("<table>",Main.cfg.ora2pg_col));
      }

      // Futures are queued in submission order. With a capacity of 20000, put() blocks when the
      // queue is full, so the reading loop waits for the timer task to drain it.
      final BlockingQueue<Future<Long>> results = new LinkedBlockingQueue<>(20000);
      Timer tmr=new Timer();
      // A one-shot timer task, started after 100 ms, is the consumer: it takes futures in order
      // and waits on each. A failed task (ExecutionException) is skipped and y keeps its previous
      // value. The loop ends only when a future yields -1, after which the task raises stopFlag.
      tmr.schedule(new TimerTask() {
          @Override
          public void run() {
              long y=0;
              do {
                  try {
                      y =(Long) results.take().get();
                      curCount+=y;
                  } catch (InterruptedException ex) {
                      ex.printStackTrace();
                  } catch (ExecutionException ex) {
                  }
              } while (y != -1);
              stopFlag=true;
          }
      }, 100);

      // cols holds the five values of the current source row, copied because the result set moves
      // on while the task may still be waiting to run.
      String[] cols;
      StringBuilder tk;
      
      int bwi=0;
      // Source rows are read on this thread, one task per table; put() may pause here while the
      // queue is full.
      while (rs.next())
      {        
          tk=new StringBuilder();
          cols=new String[5];
          for(int i=1,j=0;i<6;i++,j++)
          {cols[j]=rs.getString(i);}
          // The "schema.table" key matches the entries in t4d, so a table the source still returns
          // is not deleted later.
          tk.append(rs.getString(1));tk.append('.');tk.append(rs.getString(2));
          if(t4d.contains(tk.toString())){t4d.remove(tk.toString());}
         
          // The whole per-slot arrays are passed to each task; no slot index is chosen here.
          results.put(rThreadPool.submit(new Preparer(
                          cols,
                          oraconns,
                          pgconns,
                          psps,
                          locks,
                          repWriter,
                          UsrColExc,
                          UsrColMap,
                          ocpc4d,
                          pc4d)));
          // bwi cycles through 0 to sessions-1 as tables are read.
          if (++bwi >= sessions) {bwi=0;}
          
      }
      // a Preparer without data closes the queue
      results.put(rThreadPool.submit(new Preparer(null,null,null,null,null,null,null,null,null,null)));
      // Progress is printed once a second until the timer task has seen the final result; the done
      // and error counts come from Main.doneCount and Main.errCount. With a console the line ends
      // in a carriage return so it overwrites itself, otherwise each report is a new line.
      while(!stopFlag)
      {
          d=new Duration(startms,System.currentTimeMillis());
          p=d.toPeriod();
          dur=String.format(durationfmt2,p.getDays(),p.getHours(),p.getMinutes(),p.getSeconds());
          System.out.print("Prepare tables");
          System.out.print(" Duration:");                    
           System.out.print(dur);
          System.out.print(" Total:");                    
          System.out.print(tot);                    
          System.out.print(" Current:");
          System.out.print(String.valueOf(Main.doneCount.get()));
          System.out.print(" Errors:");
          System.out.print(String.valueOf(Main.errCount.get()));
          if(Main.console!=null)
          {
              System.out.print('\r');
          }
          else System.out.print('\n');
          Thread.sleep(1000);
      }
      // Keeps reporting while any future is still queued after stopFlag has been raised.
      while(!results.isEmpty())
      {
         d=new Duration(startms,System.currentTimeMillis());
          p=d.toPeriod();
          dur=String.format(durationfmt2,p.getDays(),p.getHours(),p.getMinutes(),p.getSeconds());
          System.out.print("Prepare tables");
          System.out.print(" Duration:");                    
          System.out.print(dur);
          System.out.print(" Total:");                    
          System.out.print(tot);                    
          System.out.print(" Current:");
          System.out.print(String.valueOf(Main.doneCount.get()));
          System.out.print(" Errors:");
          System.out.print(String.valueOf(Main.errCount.get()));
          if(Main.console!=null)
          {
              System.out.print('\r');
          }
          else System.out.print('\n');
          Thread.sleep(1000);
      }
      // shutdown() stops new submissions and awaitTermination with Long.MAX_VALUE waits for
      // running tasks; the polling loop below returns only once the pool reports termination.
      rThreadPool.shutdown();
      rThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
      while(!rThreadPool.isTerminated())
      {Thread.sleep(100);}
      // Stops the timer thread; its one task has finished by the time stopFlag was set.
      tmr.cancel();
      for(int i=0;i<sessions;i++)
      {
          try{        
              // Statements and connections are closed slot by slot; an exception ends work on that
              // slot only, and the loop goes on to the next one.
              for(int j=0;j<14;j++)psps[i][j].close();
          oraconns[i].close();
          pgconns[i].commit();
          pgconns[i].close();
          pgtconns[i].close();
          }catch(Exception e){}
      }
      // Closes any statements left open by earlier steps in the shared fields.
      if(ps2!=null)ps2.close();
      if(ps3!=null)ps3.close();
      if(ps4!=null)ps4.close();
      if(ps5!=null)ps5.close();
      if(ps6!=null)ps6.close();
      if(ps7!=null)ps7.close();
      if(ps8!=null)ps8.close();
      if(ps9!=null)ps9.close();
      if(ps10!=null)ps10.close();
      if(ps11!=null)ps11.close();
      if(ps12!=null)ps12.close();
      if(ps13!=null)ps13.close();
      if(ps14!=null)ps14.close();
      if(ps15!=null)ps15.close();
      if(ps16!=null)ps16.close();
        // отметим изменившиеся таблицы
        ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" t set refreshed='U',refreshed_notes='Changes in column' where t.refreshed='N'\n" +
        "and exists (select 1 from "+Main.cfg.ora2pg_col+" c where c.refreshed in ('I','U') and c.ora_table=t.ora_table and c.ora_schema=t.ora_schema )");
        // A table that is unchanged itself but has a new or changed column is marked 'U'; the
        // count is kept in n but not logged.
        int n=ps.executeUpdate();
        ps.close();
      
          // удаляем записи об исчезнувших таблицах
          ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_tab+" where ora_schema=? and ora_table=?;\ndelete from "+Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=?;\n");
          // Removes tables the source query no longer returns, together with their columns; one
          // prepared text holds both DELETE statements and takes four parameters. The key is split
          // at ".", so neither name may contain a dot.
          int cnt=0;
          for(String t:t4d)
          {cnt++;
              ps.setString(1,t.split("\\.")[0]);
              ps.setString(2,t.split("\\.")[1]);
              ps.setString(3,t.split("\\.")[0]);
              ps.setString(4,t.split("\\.")[1]);
              ps.execute();
          }         
          if(cnt>0) log(cnt+" delete table definition");
          ps.close();
          // Version 2 deletes column rows whose oracpgc_uk was not seen in this pass, and notes
          // each removal on its table, but only on tables still marked 'N'.
          if(ver=='2')
          {
            cnt=0;
            ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_col+" where oracpgc_uk=?\n");
            ps2=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set refreshed='U',refreshed_notes=coalesce(refreshed_notes||chr(10)||'Delete column '||?,'Delete column '||?) where refreshed='N'  and ora_schema=? and ora_table=?");

            for(String ocpc:ocpc4d)
            {
                ps.setString(1,ocpc);
                n=ps.executeUpdate();
                cnt+=n;
                if(n>0)
                {
                    // The note names the Oracle column, part 2 of the six-part key, and falls back
                    // to the PostgreSQL column, part 5, for a target-only row:
                    // "HR.EMP..hr.emp.note" splits into HR, EMP, "", hr, emp, note and gives
                    // "Delete column note".
                    if(ocpc.split("\\.")[2]!=null && !"".equals(ocpc.split("\\.")[2]))
                    {
                        ps2.setString(1,ocpc.split("\\.")[2]);
                        ps2.setString(2,ocpc.split("\\.")[2]);
                    }
                    else
                    {
                        ps2.setString(1,ocpc.split("\\.")[5]);
                        ps2.setString(2,ocpc.split("\\.")[5]);
                    }
                    // refreshed_notes gets a new line appended, or starts with the text when it
                    // was null, because null || text is null in SQL.
                    ps2.setString(3,ocpc.split("\\.")[0]);
                    ps2.setString(4,ocpc.split("\\.")[1]);
                    ps2.execute();
                }
            }
          }
          else
          {
            // Version 1 does the same in two passes, first by Oracle triple and then by PostgreSQL
            // triple, each matching the table by the names on its own side.
            cnt=0;
          ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=? and ora_column=?\n");
          ps2=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set refreshed='U',refreshed_notes=coalesce(refreshed_notes||chr(10)||'Delete column '||?,'Delete column '||?) where refreshed='N'  and ora_schema=? and ora_table=?");


          for(String oc:oc4d)
          {
              ps.setString(1,oc.split("\\.")[0]);
              ps.setString(2,oc.split("\\.")[1]);
              ps.setString(3,oc.split("\\.")[2]);
              n=ps.executeUpdate();cnt+=n;
             if(n>0)
                {
                    ps2.setString(1,oc.split("\\.")[2]);
                    ps2.setString(2,oc.split("\\.")[2]);
                    ps2.setString(3,oc.split("\\.")[0]);
                    ps2.setString(4,oc.split("\\.")[1]);
                    ps2.execute();
                }
          }
          ps2.close();
                
          ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_col+" where pg_schema=? and pg_table=? and pg_column=?\n");
          ps2=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set refreshed='U',refreshed_notes=coalesce(refreshed_notes||chr(10)||'Delete column '||?,'Delete column '||?) where refreshed='N'  and pg_schema=? and pg_table=?");

          for(String pc:pc4d)
          {cnt++;
              ps.setString(1,pc.split("\\.")[0]);
              ps.setString(2,pc.split("\\.")[1]);
              ps.setString(3,pc.split("\\.")[2]);
              n=ps.executeUpdate();cnt+=n;
              if(n>0)
                {
                    ps2.setString(1,pc.split("\\.")[2]);
                    ps2.setString(2,pc.split("\\.")[2]);
                    ps2.setString(3,pc.split("\\.")[0]);
                    ps2.setString(4,pc.split("\\.")[1]);
                    ps2.execute();
                }
          }
        }
// Logs how many tables carry each refreshed status.
ps=pgconn.prepareStatement("select count(*),case refreshed when 'I' then ' new tables definition'  when 'U' then ' updates table definition'  when 'N' " +
"then ' non-changes table definition' end from "+Main.cfg.ora2pg_tab+" group by refreshed");
rs=ps.executeQuery();
while(rs.next())log(rs.getString(1)+rs.getString(2));
ps.close();
      if(cnt>0) log(cnt+" delete column definition");
    
      // The sequence catalog comes next and uses the same constraint naming rule as the other
      // catalogs.
      log("work with sequence...");
      ta=Main.cfg.ora2pg_seq.split("\\.");
      pk="";
      uk="";
      if(ta.length<2){pk=Main.cfg.ora2pg_seq+"_pk";uk=Main.cfg.ora2pg_seq+"_uk";}
      else
      {
          pk=ta[1]+"_pk";
          uk=ta[1]+"_uk";
      }
      stmt=ORA2PG_SEQ.replace("<table>",Main.cfg.ora2pg_seq);
      stmt=stmt.replace("<pk>",pk);
      stmt=stmt.replace("<uk>",uk);
      ps=pgconn.prepareStatement(stmt);
      ps.execute();
      ps.close();
      // Sequences are compared only when query4sequences is set. The sequence catalog is truncated
      // each time, so user values such as exclude do not survive a run that lists sequences.
      if(Main.cfg.query4sequences!=null && !Main.cfg.query4sequences.equals(""))
      {
      ps=pgconn.prepareStatement(TRUNC_SEQTAB.replace("<table>",Main.cfg.ora2pg_seq));
      ps.execute();
      ps.close();
      // ps3 and ps4 look up the PostgreSQL and Oracle facts for each listed pair. The query's
      // columns are Oracle schema, Oracle sequence, PostgreSQL schema and PostgreSQL sequence.
      ps2=pgconn.prepareStatement(INS_SEQTAB.replace("<table>",Main.cfg.ora2pg_seq));
      ps3=pgtconn.prepareStatement(PG_SEQ);
      ps4=oraconn.prepareStatement(DBA_SEQ);
        conn=null;
      if(Main.cfg.query4sequences.toUpperCase().indexOf("PGT:")==0){conn=pgtconn;stmt=Main.cfg.query4sequences.substring(4);}
      if(Main.cfg.query4sequences.toUpperCase().indexOf("PG:")==0){conn=pgconn;stmt=Main.cfg.query4sequences.substring(3);}
      if(Main.cfg.query4sequences.toUpperCase().indexOf("ORA:")==0){conn=oraconn;stmt=Main.cfg.query4sequences.substring(4);}
      if(Main.cfg.query4sequences.toUpperCase().indexOf("ORAX:")==0){conn=oraxconn;stmt=Main.cfg.query4sequences.substring(5);}      
      if(conn==null)
      {
          log("Query for sequences must begin with ORA: or PG: or ORAX: or PGT:");
          return;
      }

      ps=conn.prepareStatement(stmt);
      rs=ps.executeQuery();
      // One timestamp is taken for the whole pass and stored as datestamp on every row.
      Timestamp sds=new Timestamp(System.currentTimeMillis());
      String plv,pminv,pmaxv,pincr,pcch;
      String olv,ominv,omaxv,oincr,occh;
      cnt=0;
      while(rs.next())
      {
          cnt++;
          plv=null;pminv=null;pmaxv=null;pincr=null;pcch=null;
          olv=null;ominv=null;omaxv=null;oincr=null;occh=null;
          ps3.setString(1,rs.getString(3));
          ps3.setString(2,rs.getString(4));
          rs3=ps3.executeQuery();
         // A side that is not found leaves its values null; check() later turns a null last value
         // into a "sequence not found" problem.
         if(rs3.next()){
          plv=rs3.getString(1);pmaxv=rs3.getString(2);pminv=rs3.getString(3);pincr=rs3.getString(4);pcch=rs3.getString(5);
         }rs3.close();
          ps4.setString(1,rs.getString(1));
          ps4.setString(2,rs.getString(2));
          rs4=ps4.executeQuery();
          if(rs4.next()){
              olv=rs4.getString(1);omaxv=rs4.getString(2);ominv=rs4.getString(3);oincr=rs4.getString(4);occh=rs4.getString(5);
          }rs4.close();
          // Oracle values fill parameters 3 to 7 and PostgreSQL values 10 to 14, matching the
          // column order of INS_SEQTAB.
          ps2.setString(1,rs.getString(1));
          ps2.setString(2,rs.getString(2));
          ps2.setString(3,olv);
          ps2.setString(4,omaxv);
          ps2.setString(5,ominv);
          ps2.setString(6,oincr);
          ps2.setString(7,occh);
          ps2.setString(8,rs.getString(3));
          ps2.setString(9,rs.getString(4));
          ps2.setString(10,plv);
          ps2.setString(11,pmaxv);
          ps2.setString(12,pminv);
          ps2.setString(13,pincr);
          ps2.setString(14,pcch);
          ps2.setTimestamp(15,sds);
         ps2.execute();
      }
      log(cnt+" sequences");
      }
      // Table and column comments are written last; a failure here is logged and preparation
      // carries on.
      try{ps=pgconn.prepareStatement(COMMENTS.replace("public.ora2pg_tab",Main.cfg.ora2pg_tab));
      ps.execute();
      }
      catch(SQLException ex){this.log("Cah't create comments:"+ex.toString());
      
      }   
      ps.close();
      // check() must run first because it resets problems, split and slot. The condition and
      // discard checks then fill the bind lists that sqlSL2() uses to choose logged columns, and
      // split() assigns slots from the checked rows.
      check();
      checkReplicationCondition();
      checkDiscardQuery();
      split();
      sqlAsSys();
      // sqlSL2() returns false when no table is free of problems; the XStream create, alter,
      // restart and drop scripts are then not produced.
      if(sqlSL2())
       {  
      sqlCX();
      sqlAX();
      sqlRSX();
      sqlDX();
       }
    // Renames the report and closes the shared connections.
    close();
    }




    /* закрываем коннекты и отчет */

    public void close() throws IOException, SQLException {

        // The report is finalised only when the constructor opened its writer; an existing .rep
        // file is replaced by the .work file.
        if (repWriter != null) {

            log("Programm complete");
            try {
	        repWriter.close();
	    } catch (IOException e) {
	    };

	    File outFile = new File(Main.cfg.outfile + ".rep");
	    if (outFile.exists()) {
		outFile.delete();
	    } // if
	    repWorkFile.renameTo(outFile);
        } // if

        // Closes the three main shared connections; no further step can run on this instance
        // afterwards.
        pgconn.close();
        pgtconn.close();
        oraconn.close();
    }




   /* split */

   public void split() throws IOException, SQLException {


        // Gives each table either a split definition from the user query or one fixed slot, and
        // starts by clearing both for every table.
        log(new DateTime().toString(dtf)+" Start spitting and slots assignment for tables");
        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_tab + " set split=null , slot=null");
        ps.executeUpdate();
        ps.close();


        //разбиваем на части указанное количество таблиц
        if (Main.cfg.slots4split > 1 && Main.cfg.query4splitTablesByModulo != null) {
            // Splitting runs only with more than one split slot and a split query; the query's
            // columns are Oracle schema, Oracle table and the split value to store.
            conn = null;
            String stmt = null;
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("PG:") == 0) {
                conn = pgconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(3);
            }
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("PGT:") == 0) {
                conn = pgtconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(4);
            }
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("ORA:") == 0) {
                conn = oraconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(4);
            }
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("ORAX:") == 0) {
                conn = oraxconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(5);
            }
            if (conn == null) {
                log("Query for spitting by modulo must begin with ORA: or PG: or ORAX: or PGT:");
                return;
            }
            // Only tables that are not excluded and have no split or slot yet are updated, so when
            // the query returns a table twice the first value wins; cnt counts returned rows, not
            // updated ones.
            ps2 = pgconn.prepareStatement("update " + Main.cfg.ora2pg_tab + " set split=? where exclude is null and slot is null and split is null and ora_schema=? and ora_table=?");
            ps = conn.prepareStatement(stmt);
            rs = ps.executeQuery();
            int cnt = 0;
            while (rs.next()) {
                ps2.setString(1, rs.getString(3));
                ps2.setString(2, rs.getString(1));
                ps2.setString(3, rs.getString(2));
                ps2.execute();
                cnt = cnt + 1;
            }
            rs.close();
            ps.close();
            ps2.close();
            log(new DateTime().toString(dtf) + cnt + " tables splitted");
        }

        // оставшиеся таблицы раскладываем по слотам, каждый раз в наименее загруженный
        if (Main.cfg.slots4notsplit > 0) {
            // Running load of each fixed slot, starting at zero.
            long[] arr = new long[Main.cfg.slots4notsplit];

            ps2 = pgconn.prepareStatement("update " + Main.cfg.ora2pg_tab + " set slot=? where split is null and slot is null and exclude is null and ora_schema=? and ora_table=?");
            // Tables are taken by ratio from highest to lowest, and each goes to the slot with the
            // smallest load so far. With two slots and ratios 10, 7 and 5, the tables go to N0001,
            // N0002 and N0002, ending with loads 10 and 12. In PostgreSQL a descending order puts
            // null ratios first, and getLong reads them as 0.
            ps = pgconn.prepareStatement("select ora_schema,ora_table,ratio from " + Main.cfg.ora2pg_tab + " where split is null and slot is null and exclude is null order by ratio desc");
            rs = ps.executeQuery();
            int cnt = 0;
            while (rs.next()) {
                int slotn = getSmallest(arr);
                // Slot names are "N" plus the one-based slot number padded to four digits by
                // Main.leftPad, so index 0 gives N0001.
                ps2.setString(1, "N" + Main.leftPad(String.valueOf(slotn + 1), 4, "0"));
                ps2.setString(2, rs.getString(1));
                ps2.setString(3, rs.getString(2));
                ps2.execute();
                arr[slotn] = arr[slotn] + rs.getLong(3);
                cnt = cnt + 1;
            }
            rs.close();
            ps.close();
            ps2.close();
            log(new DateTime().toString(dtf) + cnt + " tables not splitted and assigned to one of " + Main.cfg.slots4notsplit + " slots");
        }


    }
 // split



   static int getSmallest(long[] arr) {
        // Returns the index of the first minimum, so ties go to the lowest index: {5, 3, 3} gives
        // 1. An empty array, or one where every value equals Long.MAX_VALUE, has no value below
        // the starting bound and yields 0.
        long smallest = Long.MAX_VALUE;
        Integer si = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] < smallest) {
                si = i;
                smallest = arr[i];
            }
        }
        if (si == null) {
            si = 0;
        } 
        return si;
    }
 // getSmallest




    public void log(String s) throws IOException {
	// Every message is printed and also written to the report followed by a line feed (char 10);
	// the report stays buffered until it is closed.
	System.out.println(s);
        repWriter.write(s); repWriter.write(10);




    }


    /**
     * Recomputes problems and warnings for sequences, tables and columns from the catalog alone,
     * marks identifying columns and prints a report of everything flagged. The order of the
     * updates matters, because later ones append to or test values written by earlier ones.
     */
    void check() throws SQLException, IOException {
        log(new DateTime().toString(dtf)+" Start checking");


        // Sequence flags are reset, then a missing last value on either side becomes a problem;
        // the PostgreSQL message replaces the Oracle one when both are missing.
        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_seq + " set problem=null,warning=null");
        ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_seq + " set problem='Oracle sequence not found' where ora_last_value is null");
        ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_seq + " set problem='Postgres sequence not found' where pg_last_value is null");
        ps.execute();
	ps.close();


// Проверка таблиц
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem=null,warning=null,split=null,slot=null");
	ps.execute();
	ps.close();
	
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set ident=null,warning=null,problem=null");
	ps.execute();
	ps.close();

        // A null ora_part is taken to mean the Oracle table was not found.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem='Oracle table not found' where ora_part is null");
	ps.execute();
	ps.close();

        // coalesce(problem||chr(10)||text, text) appends on a new line, or starts with the text
        // when problem is null: null gives "Postgres table not found", while "Oracle table not
        // found" gives both lines.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem=coalesce(problem||chr(10)||'Postgres table not found','Postgres table not found') where pg_name is null");
	ps.execute();
	ps.close();

        // Comparing with != skips rows whose ora_xsup is null, so only a known mode other than
        // FULL is flagged.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem=coalesce(problem||chr(10)||'XStream and OLR not full support','Xstream and OLR not full support') where ora_xsup !='FULL'");
	ps.execute();
	ps.close();


        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" t set problem=coalesce(problem||chr(10)||'Table columns not found','Table columns not found')\n"+
	"where  not exists (select 1 from "+Main.cfg.ora2pg_col+" c\n"+
	" where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table  \n"+
	" )");
	ps.execute();
	ps.close();


        // Tables without problems but with no PostgreSQL primary or unique key column get a
        // warning, replacing any earlier one.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" t set warning='PK/UK absent'\n"+
	"where problem is null and not exists (select 1 from "+Main.cfg.ora2pg_col+" c\n"+
	" where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and \n"+
	" (c.pg_pk is not null or c.pg_uk is not null))");
	ps.execute();
	ps.close();


// Проверка колонок PK/UK
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
	" set problem='PK hole'\n  where \n"+
	"        pg_pk is not null and (\n"+
	"        ora_column is null or\n"+
	"        exclude is not null or\n"+
	"        ora_nullable ='Y')");
	// PK hole: a PostgreSQL primary key column with no Oracle source, an excluded source, or a
	// source that Oracle allows to be null.
	ps.execute();
	ps.close();

        // UK hole: a column of any PostgreSQL unique key that is missing or excluded on the Oracle
        // side, or nullable in Oracle while NOT NULL in PostgreSQL.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
	" set problem=coalesce(problem||chr(10)||'UK hole','UK hole')\n  where \n"+
	"  pg_ukh is not null and (\n"+
	"   ora_column is null or\n"+
	"   exclude is not null or\n"+
	"   (ora_nullable ='Y' and pg_nullable='N' ))");

	ps.execute();
	ps.close();
        // NOT NULL колонка в PG, которой нет или которая nullable в Oracle
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set problem=coalesce(problem||chr(10)||'Column hard hole','Column hard hole')\n  where \n"+
	"  pg_column is not null and \n"+
	"  pg_pk is NULL and\n"+
	"  pg_ukh is null and\n"+
	"  pg_nullable='N' and (\n"+
	"  ora_column is null or\n"+
	"  exclude is not null or\n"+
	"  ora_nullable ='Y' )");

	// Hard hole: a NOT NULL PostgreSQL column outside every key whose Oracle source is missing,
	// excluded or nullable.
	ps.execute();
	ps.close();

        // nullable колонка в PG, которой нет в Oracle или которая исключена
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set warning='Column soft hole'\n  where \n"+
	"  pg_column is not null and \n"+
	"  pg_pk is NULL and\n"+
	"  pg_ukh is null and\n"+
	"  pg_nullable='Y' and (\n"+
	"  ora_column is null or\n"+
	"  exclude is not null )");

	// Soft hole: a nullable PostgreSQL column without a usable source only gets a warning.
	ps.execute();
	ps.close();
	// Datatype conflict: the one-letter categories differ, or an Oracle year-to-month interval
	// meets a PostgreSQL day-to-second interval or the reverse; LIKE without wildcards works as
	// equality here.
	ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set warning = coalesce(warning||chr(10)||'Datatype conflict','Datatype conflict')\n  where \n"+
	"  pg_column is not null and \n"+
	"  ora_column is not null and\n"+
	"  (ora_tc!=pg_tc or (ora_type like 'INTERVAL YEAR TO MONTH' and pg_type='interval day to second') or (ora_type like 'INTERVAL DAY TO SECOND' and pg_type='interval year to month')) and\n"+
	"  exclude is null ");
	ps.execute();
	ps.close();

        // An Oracle column without a PostgreSQL counterpart is only a warning.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set warning=coalesce(warning||chr(10)||'Column not found in Postgres','Column not found in Postgres')\n  where \n"+
	"  pg_column is null and \n"+
	"  ora_column is not null and \n"+
	"  exclude is null ");

	ps.execute();
	ps.close();

// проставляем идентифицирующие колонки: PK, иначе UK, иначе колонки простых типов
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
        	" set ident='Y'\nwhere pg_pk is not NULL\n"+
		"and ora_column is not null\n"+
		"and ora_nullable='N'\n"+
		 "and exclude is null");

	// Identity columns are chosen in three steps: primary key columns, then unique key columns,
	// then columns of simple types. Each later step applies only to tables that still have no
	// ident column. Inside one UPDATE the NOT EXISTS sees the table as it was before the
	// statement, so every qualifying column of a table is marked, not just the first.
	ps.execute();
	ps.close();
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
         " c\nset ident='Y'\n"+
	"where c.pg_uk is not NULL\n"+
	"and c.ora_column is not null\n"+
	"and c.ora_nullable='N'\n"+
	"and c.exclude is null\n"+
	"and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 "+
	"where c2.ident='Y'\n"+
        "and c2.pg_schema=c.pg_schema and c2.pg_table=c.pg_table)");

	ps.execute();
	ps.close();
	
        // Only the listed scalar Oracle types qualify in this last step; LOB, LONG and object
        // columns are left out.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" c\n"+
	"set ident='Y'\nwhere c.pg_column is not NULL\n"+
	"and c.ora_column is not null\n"+
	"and c.exclude is null\n"+
	"and c.ora_type in (\n"+
	"'VARCHAR2',\n"+
	"'NVARCHAR2',\n"+
	"'NUMBER',\n"+
	"'FLOAT',\n"+
	"'BINARY_FLOAT',\n"+
	"'BINARY_DOUBLE',\n"+
	"'DATE', \n"+
	"'TIMESTAMP',\n"+
	"'TIMESTAMP WITH TIME ZONE',\n"+
	"'TIMESTAMP WITH LOCAL TIME ZONE',\n"+
	"'INTERVAL YEAR TO MONTH',\n"+
	"'INTERVAL DAY TO SECOND',\n"+
	"'RAW',\n"+
	"'ROWID',\n"+
	"'UROWID',\n"+
	"'CHAR',\n"+
	"'NCHAR'\n"+
	")\n"+
	"and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 "+
	"where c2.ident='Y'\n"+
        "and c2.pg_schema=c.pg_schema and c2.pg_table=c.pg_table)");

	ps.execute();
	ps.close();

// отчет: ширина колонок по самым длинным именам
        ps = pgconn.prepareStatement("select max(length(ora_schema||'.'||ora_table)),max(length(pg_schema||'.'||pg_table)) from "+Main.cfg.ora2pg_tab+
		" t where t.problem is not null or t.warning is not null or exists (select 1 from "+Main.cfg.ora2pg_col+" c where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and (c.problem is not null or c.warning is not null)) order by 1,2");

	// max() without GROUP BY returns one row; with nothing flagged it is null, getInt reads 0, and
	// the short "No problem" line is logged.
	rs=ps.executeQuery();
	int ORAL=0;
	int PGL=0;
	if (rs.next()) {
		ORAL=rs.getInt(1);
		PGL=rs.getInt(2);
	}
	rs.close();
	ps.close();
	if (ORAL==0 || PGL==0) {
		log(new DateTime().toString(dtf) + "Tables: No problem, No warning");
	} else {
		ps=pgconn.prepareStatement("select max(length(coalesce(ora_column,''))),max(length(coalesce(pg_column,''))) from "+Main.cfg.ora2pg_col+" where problem is not null or warning is not null");

		rs=ps.executeQuery();
		int CORAL=0;
		int CPGL=0;
		if (rs.next()) {
			CORAL=rs.getInt(1);
			CPGL=rs.getInt(2);
		}
                // The widths cover both table and column names, since column lines use the same
                // layout.
                ORAL=Math.max(ORAL,CORAL);
                PGL=Math.max(PGL,CPGL);
                FRMT1=FRMT1.replace("ORAL", String.valueOf(ORAL+1));
                FRMT1=FRMT1.replace("PGL", String.valueOf(PGL+1));
	        rs.close();
	        ps.close();

		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table,pg_schema||'.'||pg_table,coalesce(problem,''),coalesce(warning,''),ora_schema,ora_table from "+Main.cfg.ora2pg_tab+" t where t.problem is not null or t.warning is not null or exists (select 1 from "+Main.cfg.ora2pg_col+" c where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and (c.problem is not null or c.warning is not null)) order by 1,2");


		ps2=pgconn.prepareStatement("select coalesce(ora_column,'-'),coalesce(pg_column,'-'),coalesce(problem,''),coalesce(warning,'') from "+Main.cfg.ora2pg_col+" where (problem is not null or warning is not null) and  ora_schema=? and ora_table=?");


		rs=ps.executeQuery();
		int cnt=0;
                String tmp="";
		while (rs.next()) {
			if (cnt==0) {
			   tmp=String.format(FRMT1,"Ora_table","Pg_table","Problem","Warning");
                           log(tmp);
                        }

			cnt=cnt+1;

                   
	                // Multi-line problem and warning texts are printed side by side: problem
	                // "A\nB" with warning "W" gives a line with the names, A and W, then a line
	                // with empty names, B and an empty warning. Further lines where both parts are
	                // empty are skipped.
	                String[] prArray=rs.getString(3).split("\\n");
			String[] wrArray=rs.getString(4).split("\\n");
        	        for (int i=0; i<Math.max(prArray.length,wrArray.length); i++) {
                	    String w="";
	                    String p="";
        	            if (i<prArray.length) {
                	        p=prArray[i];
			    }		
	                    if (i<wrArray.length) {
        	                w=wrArray[i];
		            }

			    if (i==0) {
				tmp=String.format(FRMT1,rs.getString(1),rs.getString(2),p,w);
				log(tmp);
			    } else {
				    if ( (! w.equals("")) || (! p.equals("")) ) {
					tmp=String.format(FRMT1,"","",p,w);
					log(tmp);
				    }
			    }
			}



			// детализация по колонкам таблицы
			ps2.setString(1,rs.getString(5));
			// Column details for the same Oracle table follow, each line indented with a tab.
			ps2.setString(2,rs.getString(6));
			rs2=ps2.executeQuery();
			while (rs2.next()) {
		                prArray=rs2.getString(3).split("\\n");
				wrArray=rs2.getString(4).split("\\n");
        		        for (int i=0; i<Math.max(prArray.length,wrArray.length); i++) {
                		    String w="";
				    String p="";
        		            if (i<prArray.length) {
                		        p=prArray[i];
				    }		
			            if (i<wrArray.length) {
        			        w=wrArray[i];
				    }

				    if (i==0) {
					tmp="\t"+String.format(FRMT1,rs2.getString(1),rs2.getString(2),p,w);
					log(tmp);
				    } else {
					    if ( (! w.equals("")) || (! p.equals("")) ) {
						tmp="\t"+String.format(FRMT1,"","",p,w);
						log(tmp);
					    }
				    }
				}


			}
			rs2.close();
		}
		log(new DateTime().toString(dtf) + cnt + " tables with problem or warning");
	}



        // Sequence widths are computed the same way, and the report lists every sequence with a
        // problem or warning.
        ps=pgconn.prepareStatement("select max(length(ora_schema||'.'||ora_sequence)),max(length(pg_schema||'.'||pg_sequence)) from "+Main.cfg.ora2pg_seq+" t where t.problem is not null or t.warning is not null order by 1,2");
	rs=ps.executeQuery();
	ORAL=0;
	PGL=0;
	if (rs.next()) {
		ORAL=rs.getInt(1);
		PGL=rs.getInt(2);
	}	
        // The tokens are replaced even when nothing is flagged, in which case both widths become
        // 1.
        FRMT2=FRMT2.replace("ORAL", String.valueOf(ORAL+1));
        FRMT2=FRMT2.replace("PGL", String.valueOf(PGL+1));
	rs.close();
	ps.close();
	
	if (ORAL==0 || PGL==0) {
		log(new DateTime().toString(dtf) + "Sequences: No problem, No warning");
	} else {

		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_sequence, pg_schema||'.'||pg_sequence,coalesce(problem,''),coalesce(warning,'') from "+Main.cfg.ora2pg_seq+" t where t.problem is not null or t.warning is not null order by 1,2");
		rs=ps.executeQuery();
		int cnt=0;
        	String tmp="";
		while (rs.next()) {
			if (cnt==0) {
			   tmp=String.format(FRMT2,"Ora_Sequence","Pg_Sequence","Problem","Warning");
                           log(tmp);
                        }
			tmp=String.format(FRMT2,rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4));
			log(tmp);
			cnt=cnt+1;
		}
		log(cnt+" sequences whith problem.");
	}

    }

    /**
     * Validates each table's discard query. It resolves the binds against the table's columns,
     * rejects unsupported types, then runs the query once with values from one real row to catch
     * SQL errors. Results go to discard_binds, discard_cmpld and discard_error, and a change to
     * any of them marks the table 'U'.
     */
    void checkDiscardQuery() throws SQLException, IOException {
        // Derived discard fields are cleared for tables without a discard query, so stale values
        // do not remain.
        ps=Prepare.pgconn.prepareStatement("update "+ Main.cfg.ora2pg_tab +" set discard_mode=null,discard_error=null,discard_cmpld=null,discard_upd_src=null where discard is null"); 
        ps.execute();ps.close();
        ps=Prepare.pgconn.prepareStatement("select ora_schema,ora_table,problem,exclude,discard,discard_error,discard_binds,discard_cmpld,refreshed,discard_mode,pg_name,discard_db from "+ Main.cfg.ora2pg_tab +" where discard is not null ");
        // Bind names are PostgreSQL column names when the query runs on the target, Oracle column
        // names otherwise; both lists skip excluded and one-sided columns.
        ps2=Prepare.pgconn.prepareStatement("select pg_column,ora_type,ora_tc from "+ Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=? and exclude is null and pg_column is not null and ora_column is not null");
        ps8=Prepare.pgconn.prepareStatement("select ora_column,ora_type,ora_tc from "+ Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=? and exclude is null and pg_column is not null and ora_column is not null");
        ps3=Prepare.pgconn.prepareStatement("update "+ Main.cfg.ora2pg_tab +" set discard_binds=?,discard_cmpld=?,discard_error=?,refreshed=? where ora_schema=? and ora_table=?");

        rs=ps.executeQuery();
        int cnt=0;
        int cnterr=0;
        while(rs.next()) {
            // discard_db picks the database: null or empty means "pg" and the target connection,
            // "ora" means the Oracle connection. Any other value keeps the target connection but
            // uses Oracle column names and the schema.table form in the trial run.
            Connection ddb=pgtconn;
            String discard_db=rs.getString(12);
            if(discard_db==null || discard_db.equals(""))
                discard_db="pg";
            if(discard_db.equals("ora"))
                ddb=oraconn;
            String discard=rs.getString(5);
            String old_disc_err=rs.getString(6);
            String old_disc_binds=rs.getString(7);
            String old_disc_cmpld=rs.getString(8);
            String old_refreshed=rs.getString(9);
            String disc_err=null;
            String disc_binds=null;
            String disc_cmpld=null;
            if(++cnt==1)
                log("Check discarding queryes");
            // The refreshed value starts as the table's current one and is replaced only by 'U'
            // below.
            ps3.setString(4,old_refreshed);
            ps3.setString(5,rs.getString(1));
            ps3.setString(6,rs.getString(2));
            // The pseudo-binds INSERT, UPDATE, DELETE and I_U_D are always accepted alongside the
            // column names.
            HashSet<String> names=new HashSet<>();
            names.add(":INSERT");
            names.add(":UPDATE");
            names.add(":DELETE");
            names.add(":I_U_D");
            HashMap<String,String> oratc=new HashMap<>();
            HashMap<String,String> oratype=new HashMap<>();
            if(discard_db.equals("pg")) {
                ps2.setString(1,rs.getString(1));
                ps2.setString(2,rs.getString(2));
                rs2=ps2.executeQuery();
            }
            else {
                ps8.setString(1,rs.getString(1));
                ps8.setString(2,rs.getString(2));
                rs2=ps8.executeQuery();
            }
            while(rs2.next()) {
                String name=":"+rs2.getString(1);
                oratc.put(name, rs2.getString(3));
                oratype.put(name, rs2.getString(2));
                names.add(name);
            }
            rs2.close();
            // The parser rewrites the query in place and returns the bind names it found
            StringBuilder cmpld=new StringBuilder(discard);
            ArrayList<String> binds=Main.SQLCondParser(names, cmpld);
            HashSet<String> badtypes=new HashSet<>();
            // A bind is rejected when its column category is not S, N or D, or when the column is
            // a CLOB, NCLOB or LONG; every rejected name goes into the error text.
            for(int i=0;i<binds.size();i++) {
                String bind=":"+binds.get(i);
                if(oratc.containsKey(bind) && !oratc.get(bind).equals("S") && !oratc.get(bind).equals("N") && !oratc.get(bind).equals("D")) {
                    badtypes.add(bind);
                }
                if(oratype.containsKey(bind) && (oratype.get(bind).equals("CLOB") || oratype.get(bind).equals("NCLOB") || oratype.get(bind).equals("LONG"))) {
                    badtypes.add(bind.substring(1).replace("[NEW]","").replace("[OLD]",""));
                }
            }
            if(badtypes.size()>0) {
                disc_err="Unsupported datatypes for ";
                int i=0;
                for(String b:badtypes) {
                    if(++i>1)
                        disc_err+=", ";
                    disc_err+=b;
                }
            }
            // disc_binds is the comma list of bind names in the order the parser returned them;
            // sqlSL2() later matches columns against it.
            disc_binds="";int i=0;
            String trial_cols="";
            for(String bn:binds) {
                if(++i>1)
                    disc_binds+=",";
                disc_binds+=bn;
                // A pseudo-bind is no column: the trial run selects a value of its type instead
                trial_cols+=(i>1 ? "," : "")+(oratc.containsKey(":"+bn) ? bn : bn.equals("I_U_D") ? "'I'" : "true");
            }
            disc_cmpld=cmpld.toString();
            // The trial runs only when no type error was found. On the target it reads one row
            // from the quoted target table; on Oracle it reads schema.table and uses the first
            // row. An empty table skips the trial and leaves no error.
            if(disc_err==null) {
                // Trial run of the compiled query with values taken from one source row
                try {
                    if(discard_db.equals("pg"))
                        ps4=ddb.prepareStatement("select " + trial_cols + " from " + rs.getString(11) + " limit 1");
                    else
                        ps4=ddb.prepareStatement("select " + trial_cols + " from " + rs.getString(1)+"."+rs.getString(2));
                    rs4=ps4.executeQuery();
                    if(rs4.next()) {
                        ps5=ddb.prepareStatement(disc_cmpld);
                        // Each selected value is bound to the compiled query at the same position,
                        // using the setter for its JDBC type and a typed null for nulls; a type
                        // not listed here leaves that position unset.
                        for(int ic=0;ic<rs4.getMetaData().getColumnCount();ic++) {
                            switch(rs4.getMetaData().getColumnType(ic+1)) {
                                case Types.LONGNVARCHAR:
                                case Types.NCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.CHAR);
                                    else
                                        ps5.setString(ic+1, rs4.getString(ic+1));
                                    break;
                                case Types.BIT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BIT);
                                    else
                                        ps5.setBoolean(ic+1, rs4.getBoolean(ic+1));
                                    break;
                                case Types.TINYINT:
                                case Types.SMALLINT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.SMALLINT);
                                    else
                                        ps5.setShort(ic+1, rs4.getShort(ic+1));
                                    break;
                                case Types.BIGINT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BIGINT);
                                    else
                                        ps5.setLong(ic+1, rs4.getLong(ic+1));
                                    break;
                                case Types.BINARY:
                                    if(rs4.getBytes(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BINARY);
                                    else
                                        ps5.setBytes(ic+1, rs4.getBytes(ic+1));
                                    break;
                                case Types.NUMERIC:
                                    if(rs4.getBigDecimal(ic+1)==null)
                                        ps5.setNull(ic+1,Types.NUMERIC);
                                    else
                                        ps5.setBigDecimal(ic+1, rs4.getBigDecimal(ic+1));
                                    break;
                                case Types.DECIMAL:
                                    if(rs4.getBigDecimal(ic+1)==null)
                                        ps5.setNull(ic+1,Types.DECIMAL);
                                    else
                                        ps5.setBigDecimal(ic+1, rs4.getBigDecimal(ic+1));
                                    break;
                                case Types.INTEGER:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.INTEGER);
                                    else
                                        ps5.setInt(ic+1, rs4.getInt(ic+1));
                                    break;
                                case Types.FLOAT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.FLOAT);
                                    else
                                        ps5.setFloat(ic+1, rs4.getFloat(ic+1));
                                    break;
                                case Types.DOUBLE:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.DOUBLE);
                                    else
                                        ps5.setDouble(ic+1, rs4.getDouble(ic+1));
                                    break;
                                case Types.BOOLEAN:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BOOLEAN);
                                    else
                                        ps5.setBoolean(ic+1, rs4.getBoolean(ic+1));
                                    break;
                                case Types.DATE:
                                    if(rs4.getDate(ic+1)==null)
                                        ps5.setNull(ic+1,Types.DATE);
                                    else
                                        ps5.setDate(ic+1, rs4.getDate(ic+1));
                                    break;
                                case Types.TIME:
                                case Types.TIME_WITH_TIMEZONE:
                                    if(rs4.getTime(ic+1)==null)
                                        ps5.setNull(ic+1,Types.TIME);
                                    else
                                        ps5.setTime(ic+1, rs4.getTime(ic+1));
                                    break;
                                case Types.TIMESTAMP:
                                case Types.TIMESTAMP_WITH_TIMEZONE:
                                    if(rs4.getTimestamp(ic+1)==null)
                                        ps5.setNull(ic+1,Types.TIMESTAMP);
                                    else
                                        ps5.setTimestamp(ic+1, rs4.getTimestamp(ic+1));
                                    break;
                                default:
                                    break;
                            }
                        }
                        rs5=ps5.executeQuery();
                        // Only whether the query executes matters; its result is not inspected.
                        rs5.next();
                }}
                catch(SQLException ex) {
                    // Any SQL failure in the trial, including a malformed discard query, becomes
                    // the stored error text.
                    disc_err=ex.toString();
                }
                finally {
                    // This table's trial resources are closed before the next table, in reverse
                    // order of opening.
                    if(rs5!=null)
                        rs5.close();
                    if(ps5!=null)
                        ps5.close();
                    if(rs4!=null)
                        rs4.close();
                    if(ps4!=null)
                        ps4.close(); 
                }
            }

            if(disc_err!=null)
                cnterr++;

            ps3.setString(1, disc_binds);
            ps3.setString(2, disc_cmpld);
            ps3.setString(3, disc_err);
            // Unlike the condition check, 'U' is set whatever the earlier status, so a new table
            // marked 'I' becomes 'U' when its discard values change.
            if(!CompareStr(disc_binds, old_disc_binds) || !CompareStr(disc_err, old_disc_err) || !CompareStr(disc_cmpld, old_disc_cmpld)) {
                ps3.setString(4, "U");
            }
            ps3.execute();
        }
        rs.close();
        ps.close();
        ps2.close();
        ps8.close();
       ps3.close();
        log(cnt+" discarding query found. " + cnterr + " with errors.");
        ps.close();
        ps2.close();
        ps3.close();
        if(ps4!=null)
            ps4.close();

        // Prints each table whose discard check failed, with its query and error.
        ps=Prepare.pgconn.prepareStatement("select ora_schema||'.'||ora_table,discard,discard_error from "+ Main.cfg.ora2pg_tab +" where discard_error is not null order by 1"); 
        rs=ps.executeQuery();
        cnt=0;
        while(rs.next()) {
            if(cnt==0)
                log("ERRORS:");
            cnt++;
            log(" ");
            log("   Table:     "+rs.getString(1));
            log("   Discarding query: "+rs.getString(2));
            log("   Error:     "+rs.getString(3));
        }
        rs.close();
        ps.close();
    }
	
	/**
	 * Validates each table's replication condition with its engine, EvalEx or JavaScript through
	 * Rhino. It collects the variables and checks them against the table's Oracle columns and user
	 * constants. It then evaluates the condition on up to three sample rows treated as an insert,
	 * an update and a delete. It stores the bind list, any error, and supp_log_all 'Y' when the
	 * condition yields a status letter instead of a boolean.
	 */
	void checkReplicationCondition() throws SQLException, IOException, Exception {

		// Shared by every JavaScript condition: cleared before each parse and filled by the
		// visitor.
		HashSet<String> varsl = new HashSet<String>();
		Parser parser = null;
		CompilerEnvirons CE = null;
		ErrorCollector EC = null;
		
		ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists condition_error text");
		ps.execute();
		ps.close();
		
		HashMap<String, Object> udc = null;
		Script scr;
		Context cx;
		ScriptableObject scope;
		Expression exp;
		// Removes supp_log_all and the engine from tables whose condition was emptied, so they
		// stop asking for full logging.
		ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set supp_log_all=null, condition_engine=null where (supp_log_all is not null or condition_engine is not null) and (condition is null or condition='')");
		ps.execute();
		ps.close();
		ps=pgconn.prepareStatement("select ora_schema,ora_table,problem,exclude,condition,condition_error,condition_binds,supp_log_all,refreshed,condition_engine from "+Main.cfg.ora2pg_tab+" where condition is not null ");
		ps2=pgconn.prepareStatement("select ora_column,ora_tc,ora_type from "+Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=?");
		ps3=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set condition_binds=?,condition_error=?,supp_log_all=?,refreshed=? where ora_schema=? and ora_table=?");
		rs=ps.executeQuery();
		String engine;
		String old_cond_binds, cond_binds;
		String old_cond_err, cond_err;
		String old_supp_log_all, supp_log_all;
		String badTypes;
		String old_refreshed;
		int cnt = 0;
		int cnterr = 0;
		while (rs.next()) {
			engine = rs.getString(10);
			old_cond_err = rs.getString(6);
			old_cond_binds = rs.getString(7);
			old_supp_log_all = rs.getString(8);
			old_refreshed = rs.getString(9);
			cnt++;
			if (cnt==1) { 
				log("Check replication conditions");
				// User-defined constants are fetched once, when the first condition is found, and
				// reused for the rest.
				udc = replicator.getUserDefinedConstants4EvalEx(pgconn, oraconn);
			}
			// Parameters 3 and 4 start with the stored values, so an early error keeps
			// supp_log_all and refreshed unchanged; parameters 5 and 6 select the table.
			ps3.setString(3, old_supp_log_all);
			ps3.setString(4, old_refreshed);
			ps3.setString(5, rs.getString(1));
			ps3.setString(6, rs.getString(2));
			ps2.setString(1, rs.getString(1));
			ps2.setString(2, rs.getString(2));
			cond_binds = null;
			cond_err = null;
			supp_log_all = null;
			// Column categories and types keyed by Oracle column name, which for unquoted Oracle
			// names is upper case and so matches the upper-cased variable names.
			HashMap<String, String> oratc = new HashMap<String, String>();
			HashMap<String, String> oratype = new HashMap<String, String>();
			rs2 = ps2.executeQuery();
			while (rs2.next()) {
				oratc.put(rs2.getString(1), rs2.getString(2));
				oratype.put(rs2.getString(1), rs2.getString(3));
			}
			rs2.close();

			// The EvalEx expression is created for both engines but used only when the engine is
			// EvalEx.
			exp = new Expression(rs.getString(5));
			Set<String> vars = null;
			if (engine.equals("EvalEx")) {
				try {
					// Variable names are upper-cased so id and ID both match the Oracle column ID;
					// a parse failure is stored as the condition error and counted.
					Set<String> varsl1 = exp.getUsedVariables();
					if (varsl1!=null) {
						vars = new HashSet<String>();
						for (String vl : varsl1) {
							vars.add(vl.toUpperCase());
						}
					}
				}
				catch (ParseException pex) {
					ps3.setNull(1, Types.CHAR);
					ps3.setString(2, pex.getMessage());
					ps3.execute();
					cnterr++;
					continue;
				}				
			}
			else {
				try {
					// A fresh compiler environment and error collector for each condition keep one
					// table's errors out of the next.
					CE = CompilerEnvirons.ideEnvirons();
					EC = new ErrorCollector();
					CE.setErrorReporter(EC);
					parser = new Parser(CE, EC);
					AstNode node = parser.parse(rs.getString(5), "<"+rs.getString(1)+"."+rs.getString(2)+">", 1);
					// In IDE mode syntax errors are collected with the warnings, not thrown
					for (ParseProblem pp : EC.getErrors()) if (pp.getType()==ParseProblem.Type.Error) throw new Exception(pp.getMessage());
					varsl.clear();
					// collects every name used in the script
					class RJSVisitor implements NodeVisitor {
						public boolean visit(AstNode node) {
							if (node instanceof Name) {
								varsl.add(node.getString());
							}
							return true;
						}
					}
					// Every Name node the parser produced is collected, and each collected name is
					// then checked like a variable.
					node.visit(new RJSVisitor());
					if (varsl!=null && varsl.size()>0) {
						vars = new HashSet<String>();
						for (String vl : varsl) {
							vars.add(vl.toUpperCase());
						}
					}

				}
				catch (Exception pex) {
					ps3.setNull(1, Types.CHAR);
					ps3.setString(2, pex.getMessage());
					ps3.execute();
					cnterr++;
					continue;		
				}
				
			}
			

			HashMap<String, Object> vars2eval = new HashMap<String, Object>();
			// A condition that uses no names at all is rejected.
			if (vars==null) {
				ps3.setNull(1, Types.CHAR);
				ps3.setString(2, "Condition not contains variables");
				ps3.execute();
				cnterr++;
				continue;		
			}
			
			badTypes = null;
			for (String var : vars) {
				// OLD and NEW serve as indexes, and INSERT, UPDATE, DELETE and I_U_D get values in
				// the sample run below, so none of them is looked up as a column.
				if (var.toUpperCase().equals("OLD") || var.toUpperCase().equals("NEW") || var.toUpperCase().equals("INSERT") || var.toUpperCase().equals("UPDATE") || var.toUpperCase().equals("DELETE") || var.toUpperCase().equals("I_U_D")) {
					continue;
				}
				if (!oratc.containsKey(var.toUpperCase())) {
					// A name that is not a column may be a user-defined constant, whose value is
					// then used in the sample run; any other name is an unknown column.
					if (udc!=null && udc.containsKey(var)) {
						vars2eval.put(var, udc.get(var));
						continue;
					}
					if (cond_err==null) {
						cond_err = var;
					}
					else {
						cond_err+= ", " + var;
					}
					continue;
				}
				// The same type rule as for discard queries: only categories S, N and D, and no
				// CLOB, NCLOB or LONG columns.
				if (!(oratc.get(var.toUpperCase()).equals("S") || oratc.get(var.toUpperCase()).equals("N") || oratc.get(var.toUpperCase()).equals("D")) || oratype.get(var.toUpperCase()).equals("CLOB") || oratype.get(var.toUpperCase()).equals("NCLOB")  || oratype.get(var.toUpperCase()).equals("LONG")) {
					if (badTypes==null) {
						badTypes = var;
					}
					else {
						badTypes+= ", " + var;
					}
					continue;
				}
				// Accepted columns start with a null value and are listed in cond_binds,
				// comma-separated, in the set's iteration order.
				vars2eval.put(var,null);
				if (cond_binds==null) {
					cond_binds = var;
				}
				else {
					cond_binds+= "," + var;
				}
			}
			// Unknown columns are reported before unsupported types, and either error skips the
			// sample run.
			if (cond_err != null) {
				cond_err = "Unknown column: " + cond_err;
				ps3.setNull(1, Types.CHAR);
				ps3.setString(2, cond_err);
				ps3.execute();
				cnterr++;
				continue;
			}

			if (badTypes != null) {
				cond_err = "Unsupported datatype column: " + badTypes;
				ps3.setNull(1, Types.CHAR);
				ps3.setString(2, cond_err);
				ps3.execute();
				cnterr++;
				continue;
			}
			
			// The sample query selects each bound column under a quoted alias equal to its
			// upper-case name, so getString(var) finds it by that name. Binds ID and NAME on
			// HR.EMP give select ID "ID", NAME "NAME" from HR.EMP fetch first 3 rows only.
			StringBuilder stmt = new StringBuilder("select ");
			int i=0;
			for (String c : vars2eval.keySet()) {
				if (!oratc.containsKey(c)) {
					continue;
				}
				if (i>0) {
					stmt.append(", ");
				}
				i++;
				stmt.append(c);
				stmt.append(" \"");
				stmt.append(c);
				stmt.append("\"");
			}
			stmt.append(" from ");
			stmt.append(rs.getString(1));
			stmt.append(".");
			stmt.append(rs.getString(2));
			// Oracle 12 and later take FETCH FIRST; older versions use rownum<4 for the same three
			// rows.
			if (oraconn.getMetaData().getDatabaseMajorVersion()>=12) {
				stmt.append(" fetch first 3 rows only");	
			}
			else {
				stmt.append(" where rownum<4");
			}
			// An SQL failure in the sample query or the final update is swallowed: the table's
			// stored values stay as they were and it is not counted as failed.
			try {
				ps4 = oraconn.prepareStatement(stmt.toString());
				rs4 = ps4.executeQuery();
				// NEW and OLD index each column's two-element value, 0 holding the old image and 1
				// the new, so NAME[NEW] reads the new image.
				vars2eval.put("NEW", 1);
				vars2eval.put("OLD", 0);
				int rn=0;
				// sample rows 1..3 are tested as insert, update and delete
				while (rs4.next()) {
					// Fewer than three rows test fewer operations, and an empty table tests none
					// and leaves no error.
					switch (++rn) {
					case 1:
						vars2eval.put("INSERT",true);
						vars2eval.put("UPDATE",false);
						vars2eval.put("DELETE",false);
						vars2eval.put("I_U_D","I");
						break;
					case 2:
						vars2eval.put("INSERT",false);
						vars2eval.put("UPDATE",true);
						vars2eval.put("DELETE",false);
						vars2eval.put("I_U_D","U");
						break;
					case 3:
						vars2eval.put("INSERT",false);
						vars2eval.put("UPDATE",false);
						vars2eval.put("DELETE",true);
						vars2eval.put("I_U_D","D");
						break;
					default:
					}
					// Only real columns get sample values; pseudo-variables and constants keep the
					// values already set.
					for (String var : vars2eval.keySet()) {
						if (!oratc.containsKey(var)) {
							continue;
						}
						String tc = oratc.get(var.toUpperCase());
						switch (tc) {
						case "S":
							if (engine.equals("EvalEx")) {					
								ArrayList<String> sl = new ArrayList<String>();
								// Insert: old image null, new image the row value. Update: both
								// images the row value. Delete: new image null. EvalEx receives a
								// List, JavaScript a Java array.
								if (rn==1) {
									sl.add(null);
									sl.add(rs4.getString(var));
								}
								if (rn==2) {
									sl.add(rs4.getString(var));
									sl.add(rs4.getString(var));
								}
								if (rn==3) {
									sl.add(rs4.getString(var));
									sl.add(null);
								}
								vars2eval.put(var, sl);
							}
							else {
								String[] sa = new String[2];
								if (rn==1) {
									sa[0] = null;
									sa[1] = rs4.getString(var);
								}
								if (rn==2) {
									sa[0] = rs4.getString(var);
									sa[1] = rs4.getString(var);
								}
								if (rn==3) {
									sa[0] = rs4.getString(var);
									sa[1] = null;
								}
								vars2eval.put(var, sa);
							}
							break;
						case "N":
							if (engine.equals("EvalEx")) {					
								ArrayList<BigDecimal> nl = new ArrayList<BigDecimal>();
								if (rn==1) {
									nl.add(null);
									nl.add(rs4.getBigDecimal(var));
								}
								if (rn==2) {
									nl.add(rs4.getBigDecimal(var));
									nl.add(rs4.getBigDecimal(var));
								}
								if (rn==3) {
									nl.add(rs4.getBigDecimal(var));
									nl.add(null);
								}
								vars2eval.put(var, nl);
							}
							else {
								BigDecimal[] na = new BigDecimal[2];
								if (rn==1) {
									na[0] = null;
									na[1] = rs4.getBigDecimal(var);
								}
								if (rn==2) {
									na[0] = rs4.getBigDecimal(var);
									na[1] = rs4.getBigDecimal(var);
								}
								if (rn==3) {
									na[0] = rs4.getBigDecimal(var);
									na[1] = null;
								}
								vars2eval.put(var, na);
							}
							break;
						// Dates are passed as epoch milliseconds, so a condition compares them as
						// numbers.
						case "D":
							// a NULL date is taken as null, as a missing image is
							Long tm = rs4.getTimestamp(var) == null ? null : rs4.getTimestamp(var).getTime();
							if (engine.equals("EvalEx")) {					
								ArrayList<Long> dl = new ArrayList<Long>();
								if (rn==1) {
									dl.add(null);
									dl.add(tm);
								}
								if (rn==2) {
									dl.add(tm);
									dl.add(tm);
								}
								if (rn==3) {
									dl.add(tm);
									dl.add(null);
								}
								vars2eval.put(var, dl);
							}
							else {
								Long[] da = new Long[2];
								if (rn==1) {
									da[0] = null;
									da[1] = tm;
								}
								if (rn==2) {
									da[0] = tm;
									da[1] = tm;
								}
								if (rn==3) {
									da[0] = tm;
									da[1] = null;
								}
								vars2eval.put(var, da);
							}
							break;
						}
					}
					// The result must be a boolean or one of the strings I, U, D or N; a valid
					// string also sets supp_log_all 'Y', and sqlSL2() then logs every eligible
					// column of the table. continue moves on to the next sample row.
					if (engine.equals("EvalEx")) {					
						try {
							EvaluationValue eval = exp.withValues(vars2eval).evaluate();
							if (!eval.isBooleanValue() && !eval.isStringValue()) {
								cond_err = "Condition is not boolean or string expression: " + eval.getDataType();
							}
							if (eval.isStringValue()) {
								if ("I".equals(eval.getStringValue()) || "U".equals(eval.getStringValue()) || "D".equals(eval.getStringValue())|| "N".equals(eval.getStringValue())) {
									supp_log_all = "Y";
								}
								else {
									cond_err = "String expression must be equals \"I\" or \"U\" or \"D\" or \"N\""; 
								}
							}
							
							continue;
						}
						catch (Exception pex) {
					    	// On an evaluation exception the full stack trace becomes the stored
					    	// error, and the break below stops testing further rows.
					    	StringWriter writer = new StringWriter();
					    	PrintWriter printWriter = new PrintWriter(writer);
					    	pex.printStackTrace(printWriter);
					    	printWriter.flush();
					    	cond_err = writer.toString();
						}
		
					}
					else {
						try {
							// A Rhino context is entered for each evaluation and exited in
							// finally. Variables, including the two-element arrays, go into a
							// fresh standard scope, the condition text is compiled again for each
							// sample row, and the script's completion value is the result.
							cx = Context.enter();
				            scope = cx.initStandardObjects();
				            cx.setOptimizationLevel(9);
				            for (String v : vars2eval.keySet()) {
				                scope.put(v, scope, vars2eval.get(v));
				            }
				            scr = cx.compileString(rs.getString(5), "", 1, null);
				            Object o2 = scr.exec(cx, scope);
				            if (!(o2 instanceof Boolean) && !(o2 instanceof String)) {
								cond_err = "Condition is not boolean or string expression: " + o2.getClass().getName();
							}
				            if (o2 instanceof String) {
				            	if ("I".equals(o2) || "U".equals(o2) || "D".equals(o2) || "N".equals(o2)) {
									supp_log_all = "Y";
								}
								else {
									cond_err = "String expression must be equals \"I\" or \"U\" or \"D\" or \"N\""; 
								}
				            }

				            continue;
						}
						catch (Exception pex) {
					    	StringWriter writer = new StringWriter();
					    	PrintWriter printWriter = new PrintWriter(writer);
					    	pex.printStackTrace(printWriter);
					    	printWriter.flush();
					    	cond_err = writer.toString();
						}
						finally {
							Context.exit();
						}
					}
					// Reached only after an evaluation exception, since each evaluation without an
					// exception continues the loop.
					break;
				}
				rs4.close();
				ps4.close();
				ps3.setString(1, cond_binds);
				ps3.setString(2, cond_err);
				ps3.setString(3, supp_log_all);
				// The table is marked 'U' only when it was unchanged before and the bind list,
				// error or logging flag differ from the stored values; a new table keeps 'I'.
				if (old_refreshed.equals("N") && (!CompareStr(old_cond_binds,cond_binds) || !CompareStr(old_cond_err,cond_err) || !CompareStr(old_supp_log_all,supp_log_all))) {
					ps3.setString(4, "U");
				}
				// An error from any sample row stays in cond_err, so the table counts as failed.
				if (cond_err!=null) cnterr++;
				ps3.executeUpdate();
			}
			catch (SQLException sqlex) {
			}
		}
		// cnt counts every table with a condition, cnterr those whose check produced an error.
		log(cnt+" conditions found. "+cnterr+" with errors.");
		ps.close();
		ps2.close();
		ps3.close();
		if (ps4!=null) {
			ps4.close();
		}

		// Lists every table whose stored condition error is set after this pass.
		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table,condition,condition_error from "+Main.cfg.ora2pg_tab+" where condition_error is not null order by 1");
		rs=ps.executeQuery();
		cnt = 0;
		while (rs.next()) {
			if (cnt==0) {
				log("ERRORS:");
			}
			cnt++;
			log(" ");
    		log("   Table:     " + rs.getString(1));
    		log("   Condition: " + rs.getString(2));
    		log("   Error:     " + rs.getString(3));
		}
		rs.close();
		ps.close();

	}

    /**
     * Null-safe string equality: two nulls are equal, a null and a non-null are not, and otherwise
     * String.equals decides.
     */
    static boolean CompareStr(String s1, String s2) {
    	if (s1==null && s2==null) return true;
    	if (s1!=null && s2==null) return false;
    	if (s1==null && s2!=null) return false;
    	if (s1.equals(s2)) return true;
		return false;    		
    }

 	/**
 	 * Quotes a name the way PostgreSQL's format('%I') does, on the catalog connection: emp stays
 	 * emp, while MyTab becomes "MyTab". On an SQL error the name comes back unchanged. The
 	 * constructor must have prepared pstoi first.
 	 */
 	static String toi(String name) {
		String rc = name;
		try {
			pstoi.setString(1, name);
			rstoi = pstoi.executeQuery();
			rstoi.next();
			rc = rstoi.getString(1);
		} catch (SQLException ex) {
			try {
				rc = name;
				rstoi.close();
			} catch (SQLException ey) {}
		}
		finally {
			try {
				rstoi.close();
			} catch (SQLException ex) {}
		}
		return rc;
	}

	/**
	 * Appends to problem12 on a new line, starting fresh when it is null or empty: "A" then "B"
	 * gives "A\nB".
	 */
	void setProblem(String p) {
		if (problem12==null || problem12.equals("")) {
			problem12=p;
		}
		else {
			problem12+="\n"+p;
		}
	}

	/**
	 * Produces the restart script for the capture process and the outbound server. Like every
	 * generator, it first deletes the stored script and its rows for this server and destination,
	 * so a rerun replaces them; with a DML source other than xstream it stops after that deletion.
	 */
	public void sqlRSX() throws IOException, SQLException {
		String scriptDest = "4.XSTRMADMIN:Restart XStream outbound server";
		log(new DateTime().toString(dtf) + " make sql-script to restart streams capture and xstream outbound server");

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_scripts + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_script_rows + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (!cfg.dmlsource.equals("xstream"))
			return;

		File sqlXadmRSXWorkFile = new File(cfg.outfile + "_XadmRSX.sql.work");
		if (sqlXadmRSXWorkFile.exists())
			sqlXadmRSXWorkFile.delete();

		// The source database name is read from v$database only when the configuration lacks one,
		// and is then kept in cfg for the other generators.
		if (cfg.srcdbname == null) {
			ps = oraconn.prepareStatement("select name from v$database");
			rs = ps.executeQuery();
			rs.next();
			cfg.srcdbname = rs.getString(1);
			rs.close();
			ps.close();
		}

		sqlXadmRSXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmRSXWorkFile))));

		sqlXadmRSXWriter.write("-- run this script by xstream-admin user\n");

		StringBuilder sb = new StringBuilder();
		sb.append("--restart outbound:\n");
		sb.append("DECLARE new_start_scn number:=null;\n");
		sb.append("BEGIN\n");
		sb.append("-- new_start_scn must be greater then first scn of the capture process\n");
		// The script reads the capture's first SCN into new_start_scn, stops the outbound server
		// and the capture, moves the capture start to that SCN and starts both again; the capture
		// name is upper-cased for the dictionary lookup.
		sb.append(" select first_scn into new_start_scn from dba_capture where capture_name='" + (cfg.xcapture + "';\n").toUpperCase());
		sb.append("DBMS_XSTREAM_ADM.STOP_OUTBOUND('" + cfg.xout + "',false);\n");
		sb.append("DBMS_CAPTURE_ADM.STOP_CAPTURE('" + cfg.xcapture + "');\n");
		sb.append("DBMS_CAPTURE_ADM.ALTER_CAPTURE(\n");
		sb.append("capture_name=>'" + cfg.xcapture + "',\n");
		sb.append("start_scn=>new_start_scn");
		sb.append(");\n");
		sb.append("DBMS_CAPTURE_ADM.START_CAPTURE('" + cfg.xcapture + "');\n");
		sb.append("DBMS_XSTREAM_ADM.START_OUTBOUND('" + cfg.xout + "');\n");
		sb.append("END;\n");
		sb.append("/\n");
		sqlXadmRSXWriter.write(sb.toString());

		// conn_info holds the URL, the user and the password encrypted by Main.crypter, one per
		// line; the stored script has the same text as the file.
		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_scripts + "(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());

		sb.setLength(0);
		sb.append(cfg.oraxdb); // oracle instance
		sb.append('\n');
		sb.append(cfg.oraxuser);
		sb.append('\n');
		sb.append(crypter.encrypt(cfg.oraxpassword));
		ps.setString(4, sb.toString());

		ps.execute();
		ps.close();

		// Splits the stored script at every "\n/\n" into numbered rows and drops empty pieces:
		// "A\n/\nB\n/\n" gives rows A and B. row_number() numbers the pieces in the order the
		// split returns them.
		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_script_rows + "(xout,destination,rown,script_row)"
				+ "select xout,destination,row_number()OVER()rown,script_row FROM(\n"
				+ "select s.xout,s.destination,  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from " + cfg.ora2pg_scripts + " s\n"
				+ "where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmRSXWriter != null) {
			try {
				sqlXadmRSXWriter.close();
			} catch (IOException ex) {
			}
			File outFile = new File(cfg.outfile + "_XadmRSX.sql");
			if (outFile.exists())
				outFile.delete();
			// The .work file is renamed only after its writer is closed, so the final .sql name
			// always refers to a complete file.
			sqlXadmRSXWorkFile.renameTo(outFile);
			log(new DateTime().toString(dtf) + outFile.toString() + " prepared");
		}
	}

	/**
	 * Produces a script that adds newly found tables to an existing outbound server; it applies
	 * only to the tables rule type.
	 */
	public void sqlAX() throws IOException, SQLException {
		if (!cfg.XStreamRuleType.equals("tables"))
			return;

		String scriptDest="3.1. XSTRMADMIN:Alter XStream outbound server to add new tables";
		
		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_scripts + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		
		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_script_rows + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		
		// Both the final and the work file are removed first, so an old script cannot remain when
		// this run writes none.
		File sqlXadmAXWorkFile = new File(cfg.outfile + "_XadmAX.sql");
		if (sqlXadmAXWorkFile.exists())
			sqlXadmAXWorkFile.delete();
		
		sqlXadmAXWorkFile = new File(cfg.outfile + "_XadmAX.sql.work");
		if (sqlXadmAXWorkFile.exists())
			sqlXadmAXWorkFile.delete();
		
		ps=pgconn.prepareStatement("select count(*) from "+cfg.ora2pg_tab+" where refreshed='I' and exclude is null" );
		rs=ps.executeQuery();
		rs.next();
		int newt=rs.getInt(1);
		rs.close();
		ps.close();
		
		// No new tables means nothing to add. If every table is new, the catalog was built from
		// scratch and the create script already covers them, so again no script is written.
		if(newt==0) return;
		
		ps=pgconn.prepareStatement("select count(*) from "+cfg.ora2pg_tab+" where refreshed!='I' and exclude is null" );
		rs=ps.executeQuery();
		rs.next();
		int NONnewt=rs.getInt(1);
		rs.close();
		ps.close();
		
		if(NONnewt==0) return;
		
		log(new DateTime().toString(dtf) + " make sql-script to alter xstream outbound server to add new tables");
		if (cfg.srcdbname == null) {
			ps = oraconn.prepareStatement("select name from v$database");
			rs = ps.executeQuery();
			rs.next();
			cfg.srcdbname = rs.getString(1);
			rs.close();
			ps.close();
		}

		sqlXadmAXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmAXWorkFile))));
		sqlXadmAXWriter.write("-- run this script by xstream-admin user\n");
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("tables  DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("schemas DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("BEGIN\n");
		// With table rules the schema list holds one null entry and the new tables are numbered
		// from 1, as in tables(1):='HR.EMP'.
		sb.append("schemas(1):=null;\n");
		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table from "+cfg.ora2pg_tab+" where exclude is null and refreshed='I' order by 1");
		rs = ps.executeQuery();
		int cnt=0;
		while (rs.next()) {
			cnt++;
			sb.append("tables(" + (cnt) + "):='" + rs.getString(1) + "';\n");
		}
		rs.close();
		ps.close();
		sb.append("DBMS_XSTREAM_ADM.ALTER_OUTBOUND(\n");
        sb.append("server_name       =>  '"+cfg.xout+"',\n");
        sb.append("table_names     =>  tables,\n");
        sb.append("schema_names    =>  schemas,\n");
        sb.append("add             =>  true,\n");
        sb.append("inclusion_rule  =>  true,\n");
        sb.append("include_dml     =>  true,\n");
        sb.append("include_ddl     =>  true);\n");
		sb.append("END;\n");
		sb.append("/\n");
		sqlXadmAXWriter.write(sb.toString());
		
		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_scripts + "(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		sb.setLength(0);
		sb.append(cfg.oraxdb); // oracle instance
		sb.append('\n');
		sb.append(cfg.oraxuser);
		sb.append('\n');
		sb.append(crypter.encrypt(cfg.oraxpassword));
		ps.setString(4, sb.toString());
		ps.execute();
		ps.close();
		
	    ps= pgconn.prepareStatement("insert into "+cfg.ora2pg_script_rows+"(xout,destination,rown,script_row)"
				+ "select xout,destination,row_number()OVER()rown,script_row FROM(\n"
				+ "select s.xout,s.destination,  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+cfg.ora2pg_scripts+" s\n"
				+ "where s.xout=? and s.destination=?) q where script_row!=''");
	    ps.setString(1,cfg.xout);
		ps.setString(2,scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmAXWriter != null) {
			try {
				sqlXadmAXWriter.close();
			} catch (IOException ex) {
			}
			File outFile = new File(cfg.outfile + "_XadmAX.sql");
			if (outFile.exists())
				outFile.delete();
			sqlXadmAXWorkFile.renameTo(outFile);
			log(new DateTime().toString(dtf) + outFile.toString() + " prepared");
		}
	}

	/**
	 * Produces the script that sets up the queue, the capture process and the outbound server from
	 * the current catalog.
	 */
	public void sqlCX() throws IOException, SQLException {
		String scriptDest = "3.XSTRMADMIN:Create XStream outbound server";
		log(new DateTime().toString(dtf) + " make sql-script to create streams capture and xstream outbound server");

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_scripts + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_script_rows + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (!cfg.dmlsource.equals("xstream"))
			return;

		File sqlXadmCXWorkFile = new File(cfg.outfile + "_XadmCX.sql.work");
		if (sqlXadmCXWorkFile.exists())
			sqlXadmCXWorkFile.delete();

		if (cfg.srcdbname == null) {
			ps = oraconn.prepareStatement("select name from v$database");
			rs = ps.executeQuery();
			rs.next();
			cfg.srcdbname = rs.getString(1);
			rs.close();
			ps.close();
		}

		sqlXadmCXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmCXWorkFile))));

		sqlXadmCXWriter.write("-- run this script by xstream-admin user\n");

		StringBuilder sb = new StringBuilder();

		sb.append("BEGIN DBMS_XSTREAM_ADM.SET_UP_QUEUE(queue_table => '" + cfg.oraxuser + "." + cfg.xqueue + "_tab',queue_name=> '" + cfg.oraxuser + "."
				+ cfg.xqueue + "');END;\n");
		sb.append("/\n");
		sb.append("BEGIN DBMS_CAPTURE_ADM.CREATE_CAPTURE(source_database=>'" + cfg.srcdbname + "',queue_name=>'" + cfg.oraxuser + "." + cfg.xqueue
				+ "',capture_name=> '" + cfg.xcapture + "',capture_class=>'xstream');END;\n");
		sb.append("/\n");
		// Makes the capture include row ids and sets several capture parameters; the parallelism
		// line is written commented out.
		sb.append("BEGIN\n" + "DBMS_CAPTURE_ADM.include_extra_attribute(capture_name=>'" + cfg.xcapture
				+ "',attribute_name=>'row_id',include=>true);\n" + "DBMS_XSTREAM_ADM.ENABLE_GG_XSTREAM_FOR_STREAMS(enable=>true);\n"
				+ "DBMS_CAPTURE_ADM.SET_PARAMETER(capture_name=>'" + cfg.xcapture + "',parameter=>'capture_idkey_objects',value=>'Y');\n"
				+ "DBMS_CAPTURE_ADM.SET_PARAMETER(capture_name=>'" + cfg.xcapture + "',parameter=>'inline_lob_optimization',value=>'Y');\n"
				+ "--DBMS_CAPTURE_ADM.SET_PARAMETER(capture_name=>'" + cfg.xcapture + "',parameter=>'parallelism',value=>'2');\n" + "END;\n");
		sb.append("/\n");
		// tables(1) is always the stop-point table in the XStream user's schema.
		sb.append("DECLARE\n");
		sb.append("tables  DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("schemas DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("BEGIN\n");
		// add special table to export stop-point
		sb.append("tables(1):='" + cfg.oraxuser + "." + cfg.ora2pgStopPointTableInOracle + "';\n");

		// With table rules the non-excluded tables follow from tables(2) on, and the schema list
		// holds one null. With schema rules each distinct schema of a non-excluded table is listed
		// instead, and only the stop-point table is named.
		if (cfg.XStreamRuleType.equals("tables")) {
			ps = pgconn.prepareStatement("select ora_schema||'.'||ora_table from " + cfg.ora2pg_tab + " where exclude is null order by 1");
			rs = ps.executeQuery();
			int cnt = 1;
			while (rs.next()) {
				cnt++;
				sb.append("tables(" + cnt + "):='" + rs.getString(1) + "';\n");
			}
			sb.append("schemas(1):=null;\n");
		} else {
			ps = pgconn.prepareStatement("select distinct ora_schema from " + cfg.ora2pg_tab + " where exclude is null order by 1");
			rs = ps.executeQuery();
			int cnt = 0;
			while (rs.next()) {
				cnt++;
				sb.append("schemas(" + cnt + "):='" + rs.getString(1) + "';\n");
			}
		}
		rs.close();
		ps.close();

		sb.append("DBMS_XSTREAM_ADM.ADD_OUTBOUND(\n");
		sb.append("server_name     =>  '" + cfg.xout + "',\n");
		sb.append("queue_name      =>  '" + cfg.oraxuser + "." + cfg.xqueue + "',\n");
		sb.append("source_database =>  '" + cfg.srcdbname + "',\n");
		sb.append("include_ddl =>  true,\n");
		sb.append("table_names     =>  tables,\n");
		sb.append("schema_names    =>  schemas);\n");
		sb.append("END;\n");
		sb.append("/\n");
		sqlXadmCXWriter.write(sb.toString());

		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_scripts + "(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());

		sb.setLength(0);
		sb.append(cfg.oraxdb); // oracle instance
		sb.append('\n');
		sb.append(cfg.oraxuser);
		sb.append('\n');
		sb.append(crypter.encrypt(cfg.oraxpassword));
		ps.setString(4, sb.toString());

		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_script_rows + "(xout,destination,rown,script_row)"
				+ "select xout,destination,row_number()OVER()rown,script_row FROM(\n"
				+ "select s.xout,s.destination,  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from " + cfg.ora2pg_scripts + " s\n"
				+ "where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmCXWriter != null) {
			try {
				sqlXadmCXWriter.close();
			} catch (IOException ex) {
			}
			File outFile = new File(cfg.outfile + "_XadmCX.sql");
			if (outFile.exists())
				outFile.delete();
			sqlXadmCXWorkFile.renameTo(outFile);
			log(new DateTime().toString(dtf) + outFile.toString() + " prepared");
		}
	}


	/**
	 * Produces the teardown script for the outbound server, the capture process and the XStream
	 * configuration.
	 */
	public  void sqlDX() throws IOException, SQLException {


		String scriptDest="5.XSTRMADMIN:Drop XStream outbound server";

		log(new DateTime().toString(dtf)+ " make sql-script to drop streams capture and xstream outbound server");
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		if (!Main.cfg.dmlsource.equals("xstream")) return;

        File sqlXadmDXWorkFile = new File(Main.cfg.outfile + "_XadmDX.sql.work");
        if(sqlXadmDXWorkFile.exists())sqlXadmDXWorkFile.delete();
        sqlXadmDXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmDXWorkFile))));
        
    	sqlXadmDXWriter.write("-- run this script by xstream-admin user\n");
		StringBuilder sb=new StringBuilder();
				
		sb.append("BEGIN DBMS_XSTREAM_ADM.DROP_OUTBOUND('"+Main.cfg.xout+"');END;\n");
		sb.append("/\n");
		sb.append("BEGIN DBMS_CAPTURE_ADM.STOP_CAPTURE('"+Main.cfg.xcapture+"');DBMS_CAPTURE_ADM.DROP_CAPTURE('"+Main.cfg.xcapture+"');END;\n");
		sb.append("/\n");
		// REMOVE_XSTREAM_CONFIGURATION is called twice, once plainly and once with container
		// 'ALL'.
		sb.append("BEGIN DBMS_XSTREAM_ADM.REMOVE_XSTREAM_CONFIGURATION();DBMS_XSTREAM_ADM.REMOVE_XSTREAM_CONFIGURATION(container => 'ALL');END;\n");
		sb.append("/\n");

		sqlXadmDXWriter.write(sb.toString());


		ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts+"(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		sb.setLength(0);
		sb.append(Main.cfg.oraxdb);sb.append('\n');
		sb.append(Main.cfg.oraxuser);sb.append('\n');
		sb.append(Main.crypter.encrypt(Main.cfg.oraxpassword));
		ps.setString(4, sb.toString());
		ps.execute();
		ps.close();

		// split the stored script into rows at each "/" line
		ps = pgconn.prepareStatement(
				"insert into "+Main.cfg.ora2pg_script_rows+"(xout,destination,rown,script_row)select xout,destination,row_number()OVER()rown,script_row FROM(\n" +
				"select s.xout,s.destination, "+
						" regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts+" s\n" +
						"where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmDXWriter!=null) {
    		try {sqlXadmDXWriter.close();} catch (IOException e) {}

			File outFile=new File(Main.cfg.outfile + "_XadmDX.sql");
			if(outFile.exists())outFile.delete();
			sqlXadmDXWorkFile.renameTo(outFile);
    		log(new DateTime().toString(dtf)+outFile.toString() + " prepared");
       	}
	}
	/**
	 * Decides which columns of each clean table belong in supplemental log groups and marks them
	 * slg_member in the catalog. It writes a script that drops the server's old groups and creates
	 * new ones. Returns false when no table is free of problems and exclusions.
	 */
	public  boolean sqlSL2() throws IOException, SQLException {

		// Drop statements for existing groups, kept apart by the table's refreshed status so the
		// script can handle new, changed and unchanged tables in separate blocks.
		ArrayList <String>Drop4New=new ArrayList <String>();
		ArrayList <String>Drop4Change=new ArrayList <String>();
		ArrayList <String>Drop4NonChange=new ArrayList <String>();

		// id is the catalog row id used to set slg_member; ident and ident_u hold the first letter
		// of those flags, or '\0' when null.
		class ColDef{
			long id;
			String colname;
			char ident;
			char ident_u;
			boolean cond_member=false;
			boolean disc_member=false;
		}
		class LG{
			String name;
			ArrayList<String>cols=new ArrayList<>();
		}
		// ident_type selects the logging rule: 'I' uses the computed ident flags, 'U' the user's
		// ident_u flags, 'A' logs every eligible column. disc_db is the first letter of
		// discard_db, 'p' when empty.
		class TabDef{
			char refresh;
			char ident_type='I';
			String cond_binds;
			String disc_binds;
			char disc_db;
			ArrayList<ColDef> cols=new ArrayList<>();
			ArrayList<LG> LGS=new ArrayList<>();
		}
		// Insertion-ordered by schema and table, so groups are numbered and written in name order.
		LinkedHashMap<String,TabDef>Tables=null;
		Set<String>Schemas=null;

		ps2 = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set slg_member='Y' where id=?");
		// Every slg_member flag is cleared before the new set is batched in, so a column no longer
		// logged loses its flag.
		ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set slg_member=null where slg_member is not null");
		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("select ora_schema,ora_table,refreshed,supp_log_all,"+
				"condition_binds,discard_binds,discard_db from "+Main.cfg.ora2pg_tab+" where problem is null and exclude is null order by 1,2");
		rs = ps.executeQuery();
		while(rs.next()) {
			if(Schemas==null)Schemas=new HashSet<>();
			Schemas.add(rs.getString(1));
			if(Tables==null)Tables=new LinkedHashMap<>();
			TabDef td=new TabDef();
			// refreshed is read by its first letter; a table with supp_log_all 'Y' switches to the
			// all-columns rule.
			td.refresh=rs.getString(3).charAt(0);
			
			
			td.cond_binds=rs.getString(5);
			td.disc_binds=rs.getString(6);

			if(rs.getString(7)==null || rs.getString(7).equals("")){
				td.disc_db='p';
			}else {
				td.disc_db=rs.getString(7).charAt(0);
			}
			if (rs.getString(4)!=null && "Y".equals(rs.getString(4))){
				td.ident_type='A';
			}
			Tables.put(rs.getString(1)+"."+rs.getString(2), td);

		}
		rs.close();
		ps.close();

		if (Schemas==null){
    		log("ERROR:Cah't genegate scripts: no tables whiout problem!");
    		ps2.close();
    		return false;
    	}

		StringBuilder sb=new StringBuilder("");
		// Existing groups are found by name: those starting with the server name and an
		// underscore, plus the SYS_ ones when DropSysSuplLogGrp is set. The backslash escapes the
		// underscore, which LIKE would otherwise treat as a wildcard. Only the schemas of the
		// tables found above are searched.
		if(Main.cfg.DropSysSuplLogGrp){
			sb.append("select owner||'.'||table_name,log_group_name from sys.dba_log_groups  where (log_group_name like 'SYS\\_%' escape '\\' or log_group_name like '"+Main.cfg.xout.toUpperCase()+"\\_%' escape '\\') and owner in ("); 
		}else{
			sb.append("select owner||'.'||table_name,log_group_name from sys.dba_log_groups  where (" +
					"                                             log_group_name like '"+Main.cfg.xout.toUpperCase()+"\\_%' escape '\\') and owner in ("); 
		}
		int i=0;
		for(String s:Schemas){
			if (i>0)sb.append(',');
			sb.append('\'');
			sb.append(s);
			sb.append('\'');
			i++;
		}
		sb.append(") order by 1,2");
		ps = oraconn.prepareStatement(sb.toString());
		rs = ps.executeQuery();
		while(rs.next()) {
			// Groups on tables outside the clean table map are left alone; the rest go to the drop
			// list for their table's status.
			if(Tables.containsKey(rs.getString(1))) {
				ArrayList <String> drop;
		        switch (Tables.get(rs.getString(1)).refresh){
		        	case 'I': drop=Drop4New;break;
		        	case 'U': drop=Drop4Change;break;
		        	default: drop=Drop4NonChange;break;
		        }
				drop.add("alter table "+rs.getString(1)+" drop supplemental log group "+rs.getString(2));
			}
		}
		rs.close();
		ps.close();

		// Candidates are columns present in Oracle, not excluded, without problems and of a simple
		// type, in Oracle column order.
		ps = pgconn.prepareStatement("select ora_schema||'.'||ora_table,ora_column,ident,ident_u,pg_column,id from "+Main.cfg.ora2pg_col+" c where "+
				"c.exclude is null and c.problem is null and c.ora_column is not null\n"+
				"and c.ora_type in (\n" +
				"'VARCHAR2',\n"+
				"'NVARCHAR2',\n"+
				"'NUMBER',\n"+
				"'FLOAT',\n"+
				"'BINARY_FLOAT',\n"+
				"'BINARY_DOUBLE',\n"+
				"'DATE', \n"+
				"'TIMESTAMP',\n"+
				"'TIMESTAMP WITH TIME ZONE',\n"+
				"'TIMESTAMP WITH LOCAL TIME ZONE',\n"+
				"'INTERVAL YEAR TO MONTH',\n"+
				"'INTERVAL DAY TO SECOND',\n"+
				"'RAW',\n"+
				"'ROWID',\n"+
				"'UROWID',\n"+
				"'CHAR',\n"+
				"'NCHAR'\n"+
				") order by 1,c.oracolumn_id");
		rs = ps.executeQuery();
		String tn;
		TabDef td;
		ColDef cd;
		while(rs.next()) {
			tn=rs.getString(1);
			if(Tables.containsKey(tn)) {
				td=Tables.get(tn);
				// One user-chosen identity column switches the whole table from the computed
				// identity to the user's choice, unless the table already logs all columns.
				if(rs.getString(4)!=null){
					if(rs.getString(4).charAt(0)=='Y'){
						if (td.ident_type=='I'){
							td.ident_type='U';
						}
					}
				}
				cd=new ColDef();
				cd.id=rs.getLong(6);
				cd.colname=rs.getString(2);
				if (td.cond_binds!=null){
					// Membership is tested with commas around both sides, so "ID" is found in
					// ",ID,NAME," but not inside ",PID,".
					if (("," + td.cond_binds+",").indexOf( ","+cd.colname+",")>=0){
						cd.cond_member=true;
					}
				}
				if (td.disc_binds!=null){
					// Discard binds are matched by PostgreSQL column name when the query runs on
					// the target, by Oracle name otherwise.
					if (td.disc_db=='p'){
						if (("," + td.disc_binds+",").indexOf( ","+rs.getString(5)+",")>=0){
							cd.disc_member=true;
						}
					}else {
						if (("," + td.disc_binds+",").indexOf( ","+rs.getString(2)+",")>=0){
							cd.disc_member=true;
						}
					}
				}
				if(rs.getString(3)!=null){
					cd.ident=rs.getString(3).charAt(0);
				}
				if(rs.getString(4)!=null){
					cd.ident_u=rs.getString(4).charAt(0);
				}
				td.cols.add(cd);
			}
		}
		rs.close();
		ps.close();

		// group the logged columns into log groups of at most 32 columns each
		int lgn=0,lgm,cbsize=0;
		LG lg;
		for (String tkey:Tables.keySet()){
			td=Tables.get(tkey);
			lg=null;
			lgm=0;
			for (i=0;i<td.cols.size();i++){
				cd=td.cols.get(i);
				// A column is logged if the table logs all columns, if the condition or discard
				// query uses it, or if it is part of the identity under the table's rule.
				if(       td.ident_type=='A'
						|| cd.cond_member
						|| cd.disc_member
						|| (td.ident_type=='I' && cd.ident=='Y')
						|| (td.ident_type=='U' && cd.ident_u=='Y')
						){
					ps2.setLong(1,cd.id);
					ps2.addBatch();
					cbsize++;
					// A group is closed once it holds 32 columns and the next logged column opens
					// a new one: 70 logged columns give groups of 32, 32 and 6.
					if(lg!=null && lgm>=32) {
						td.LGS.add(lg);
						lg=null;
						lgm=0;
					}
					if(lg==null) {
						lg=new LG();
						lgn++;
				        String lgns=String.valueOf(lgn);
						// Group names are the upper-case server name, an underscore and a
						// five-digit number counted across all tables, so the 7th group ends in
						// _00007; the padding supports up to 99999 groups.
						lg.name=Main.cfg.xout.toUpperCase()+'_'+"00000".substring(lgns.length())+lgns;
					}
					lg.cols.add(cd.colname);
					lgm++;
				}
			}
			if(lg!=null) {
				td.LGS.add(lg);
			}
		}
		// All slg_member updates go in one batch, run only when at least one column was chosen.
		if(cbsize>0) ps2.executeBatch();
		ps2.close();

		String scriptDest="2.XSTRMADMIN:Add necessary supplemental logging";
		log(new DateTime().toString(dtf)+ " make sql-script to add supplemental logging");
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();


        File sqlXadmSLWorkFile = new File(Main.cfg.outfile + "_XadmSL.sql.work");
        if(sqlXadmSLWorkFile.exists())sqlXadmSLWorkFile.delete();
        sqlXadmSLWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmSLWorkFile))));
    	sqlXadmSLWriter.write("-- run this script by xstream-admin user\n");

		sb=new StringBuilder();
		// Minimal database-level supplemental logging is turned on and database-wide key column
		// logging is turned off, leaving the table groups below to decide which columns are
		// logged.
		sb.append("ALTER DATABASE ADD SUPPLEMENTAL LOG DATA\n");
		sb.append("/\n");
		sb.append("ALTER DATABASE DROP SUPPLEMENTAL LOG DATA (PRIMARY KEY, UNIQUE, FOREIGN KEY) COLUMNS\n");
		sb.append("/\n");


		String ref;
		ArrayList <String> drop;
		char refreshed;
		int cnt,cntt=0;
		// Three passes, for new, changed and unchanged tables. Each pass writes its drop
		// statements first and then the create statements for tables of that status, so each
		// table's old groups are dropped before its new ones are added.
		for (int ri=0;ri<=2;ri++){
	        refreshed='I';
	        ref=" new tables ";
	        drop=Drop4New;
			if(ri==1) {
				refreshed='U';
		        ref=" changed tables ";
		        drop=Drop4Change;
			}
			if(ri==2) {
				refreshed='N';
		        ref=" non-changed tabled ";
		        drop=Drop4NonChange;
			}
			for(i=0;i<drop.size();i++) {
				if(i==0) {
					sb.append("-- drop existing log groups for"+ref);
					sb.append('\n');
				}
				sb.append(drop.get(i));
				sb.append('\n');
				sb.append('/');
				sb.append('\n');
			}

			cnt=0;
			for (String tkey:Tables.keySet()){
				td=Tables.get(tkey);
				// Tables with no chosen columns get no group statements.
				if(td.LGS.size()==0 || td.refresh!=refreshed) continue;
				if (cnt==0){
					sb.append("-- create log groups for"+ref);
					sb.append('\n');
				}
				cnt++;
				cntt++;
				
				for(i=0;i<td.LGS.size();i++) {
					lg=td.LGS.get(i);
					sb.append("alter table ");
					sb.append(tkey);
					sb.append(' ');
					sb.append(" add supplemental log group ");
					sb.append(lg.name);
					sb.append('(');
					for(int j=0;j<lg.cols.size();j++) {
						if(j>0)sb.append(',');
						sb.append(lg.cols.get(j));
					}
					sb.append(')');
					sb.append(" always");
					sb.append('\n');
					sb.append('/');
					sb.append('\n');
				}
			}
		}


		sqlXadmSLWriter.write(sb.toString());


		ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts+"(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		sb.setLength(0);
		// Unlike the XStream scripts, the stored connection info names the main Oracle account.
		sb.append(Main.cfg.oradb);sb.append('\n');
		sb.append(Main.cfg.orauser);sb.append('\n');
		sb.append(Main.crypter.encrypt(Main.cfg.orapassword));
		ps.setString(4, sb.toString());
		ps.execute();
		ps.close();

		// split the stored script into rows at each "/" line
		ps = pgconn.prepareStatement(
				"insert into "+Main.cfg.ora2pg_script_rows+"(xout,destination,rown,script_row)select xout,destination,row_number()OVER()rown,script_row FROM(\n" +
				"select s.xout,s.destination, "+
						" regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts+" s\n" +
						"where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmSLWriter!=null) {
    		try {sqlXadmSLWriter.close();} catch (IOException e) {}

			File outFile=new File(Main.cfg.outfile + "_XadmSL.sql");
			if(outFile.exists())outFile.delete();
			sqlXadmSLWorkFile.renameTo(outFile);
    		// cntt counts the tables that received at least one group.
    		log(new DateTime().toString(dtf)+outFile.toString() + " prepared for "+cntt+" tables");
		}
		return true;
	}
	
/**
 * Another generator for the same destination that derives groups in SQL. For each status it drops
 * every existing group of each table. It then builds one named group per table from identity and
 * condition columns when there are at most 32, and requests ALL-column logging above 32 or when
 * supp_log_all is 'Y'.
 */
public void sqlSL() throws IOException,SQLException{
	String scriptDest="2.XSTRMADMIN:Add necessary supplemental logging";
	this.log(new DateTime().toString(dtf)+" make sql-script to add supplemental logging");
	//delete current destination data
	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

	File sqlXadmSLWorkFile=new File(Main.cfg.outfile+"_XadmSL.sql.work");
	if (sqlXadmSLWorkFile.exists()){sqlXadmSLWorkFile.delete();}

	sqlXadmSLWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmSLWorkFile))));
	sqlXadmSLWriter.write("-- run this script by xstream-admin user\n");
	StringBuilder sb= new StringBuilder();
	sb.append("ALTER DATABASE ADD SUPPLEMENTAL LOG DATA\n");
	sb.append("/\n");
	sb.append("ALTER DATABASE DROP SUPPLEMENTAL LOG DATA (PRIMARY KEY, UNIQUE, FOREIGN KEY) COLUMNS\n");
	sb.append("/\n");
	int cnt=0;
	int lgn=0;
	// Passes run from unchanged to new tables, the reverse of sqlSL2().
	for(int ri=2;ri>=0;ri--){
		String refreshed="";
		String ref="";
		if(ri==0){refreshed="I";ref=" new tables ";}
		if(ri==1){refreshed="U";ref=" changed tables ";}
		if(ri==2){refreshed="N";ref=" non-changed tabled ";}
		ps.close();if(ps2!=null)ps2.close();
		ps=pgconn.prepareStatement("select ora_schema,ora_table from "+Main.cfg.ora2pg_tab+" where exclude is null and refreshed='"+refreshed+"' order by 1");
		ps2=oraconn.prepareStatement("SELECT log_group_name FROM DBA_LOG_GROUPS WHERE OWNER=? and TABLE_NAME=?");
		rs=ps.executeQuery();
		int cntr=0;
		while(rs.next()){
			ps2.setString(1, rs.getString(1));
			ps2.setString(2, rs.getString(2));
			rs2=ps2.executeQuery();
			while(rs2.next()){
				if (cntr==0){sb.append("-- drop existing log groups for"+ref);sb.append('\n');}
				cnt++;
				cntr++;
				sb.append("alter table "+rs.getString(1)+"."+rs.getString(2)+" drop SUPPLEMENTAL LOG GROUP "+rs2.getString(1)+'\n');
				sb.append("/\n");
			}
			rs2.close();
		}
		rs.close();
		ps.close();

		// lgn, the number of statements written so far, is added to row_number() so group numbers
		// continue across passes; to_char with FM00000 pads to five digits, so lgn 4 and row 3
		// give _00007.
		String stmt="select 'alter table '||c.ora_schema||'.'||c.ora_table|| "+
			"' add SUPPLEMENTAL LOG GROUP "+Main.cfg.xout+"_'||to_char("+String.valueOf(lgn)+"+row_number() OVER(),'FM00000')||' ('||string_agg(c.ora_column,',')||') always' "+'\n'+ 
			"from "+Main.cfg.ora2pg_col+" c,"+Main.cfg.ora2pg_tab+" t where ((c.exclude is null and (" +'\n'+
			"((c.ident='Y' and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 where c2.ora_table=c.ora_table and c2.ident_u is not null ))" +'\n'+
			"or" +'\n'+
			"(c.ident_u='Y' and exists (select 1 from "+Main.cfg.ora2pg_col+" c3 where c3.ora_table=c.ora_table and c3.ident_u is not null ))" +'\n'+
			")" +'\n'+
			//bing col is always included
			")) or (','||t.condition_binds||',' like  '%,'||c.ora_column||',%' and t.condition_error is null)) and coalesce(t.supp_log_all,'N')!='Y' and t.refreshed='"+refreshed+"'"+ 
			" and t.ora_schema=c.ora_schema and t.ora_table=c.ora_table and t.exclude is null"+'\n'+ //table not excluded
            "group by c.ora_schema,c.ora_table having count(*)<=32"+'\n'+
            "union all"+'\n'+
            "select 'alter table '||c.ora_schema||'.'||c.ora_table|| ' add SUPPLEMENTAL LOG DATA (ALL) columns'"+'\n'+
            "from "+Main.cfg.ora2pg_col+" c,"+Main.cfg.ora2pg_tab+" t where ((c.exclude is null and ("+'\n'+
            "((c.ident='Y' and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 where c2.ora_table=c.ora_table and c2.ident_u is not null ))"+'\n'+
            "or"+'\n'+
            "(c.ident_u='Y' and exists (select 1 from "+Main.cfg.ora2pg_col+" c3 where c3.ora_table=c.ora_table and c3.ident_u is not null ))"+'\n'+
            ")"+'\n'+
            ")) or (','||t.condition_binds||',' like  '%,'||c.ora_column||',%' and t.condition_error is null)) and coalesce(t.supp_log_all,'N')!='Y' and t.refreshed='"+refreshed+"'"+
            " and t.ora_schema=c.ora_schema and t.ora_table=c.ora_table and t.exclude is null"+'\n'+
            "group by c.ora_schema,c.ora_table having count(*)>32"+'\n'+
            "union all"+'\n'+
            "select 'alter table '||t.ora_schema||'.'||t.ora_table|| ' add SUPPLEMENTAL LOG DATA (ALL) columns'"+'\n'+
            " from "+Main.cfg.ora2pg_tab+" t where supp_log_all='Y' and t.refreshed='"+refreshed+"'";
        ps = pgconn.prepareStatement(stmt);

        rs=ps.executeQuery();
        cnt=0;
    	cntr=0;
    	while(rs.next()){
    		if (cntr==0){sb.append("-- create supplemental log groups for"+ref);}
    		sb.append('\n');
    		cnt++;
			cntr++;
			// lgn counts every statement returned, ALL-column ones included, so the numbering also
			// advances for them.
			lgn++;
			sb.append(rs.getString(1));
			sb.append('\n');
			sb.append("/\n");
    	}
	}//for(int ri=2;ri>=0;ri--)
	
	sqlXadmSLWriter.write(sb.toString());
	//store the script in the scripts tables
	ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts +"(xout,destination,script,conn_info)values(?,?,?,?)");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.setString(3, sb.toString());
	sb.setLength(0);
	
	sb.append(Main.cfg.oradb);sb.append('\n');
	sb.append(Main.cfg.orauser);sb.append('\n');
	sb.append(Main.crypter.encrypt(Main.cfg.orapassword));
	ps.setString(4, sb.toString());

	ps.execute();
	ps.close();
	ps=pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_script_rows +"(xout,destination,rown,script_row)select xout,destination,row_number()OVER()rown,script_row FROM(\n"+
	        "select s.xout,s.destination,"+
	        "  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts +" s\n"+
	        "where s.xout=? and s.destination=?) q where script_row!=''");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

	if (sqlXadmSLWriter != null){try{sqlXadmSLWriter.close();}catch(java.io.IOException e){}
		File outFile=new File(Main.cfg.outfile+"_XadmSL.sql");
		if(outFile.exists()){outFile.delete();}
		sqlXadmSLWorkFile.renameTo(outFile);
		this.log(new DateTime().toString(dtf)+outFile.toString()+" prepared for "+cnt+" tables");
	}
}
	//sqlSL

public void sqlAsSys() throws FileNotFoundException, IOException,SQLException{
	// Produces the SYS script that creates the XStream user's tablespace and account, grants its
	// privileges and sets enable_goldengate_replication; it is meant to be run by SYS.
	String scriptDest="1.SYS as SYSDBA:Create user and grants";
	this.log(new DateTime().toString(dtf)+" make sql-script for SYS user ");
	//delete current destination data
	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();
	
	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

		File sqlSysWorkFile=new File(Main.cfg.outfile+"_SYS.sql.work");
		if (sqlSysWorkFile.exists()){sqlSysWorkFile.delete();}
		sqlSysWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlSysWorkFile))));
		sqlSysWriter.write("-- run this script by SYS as SYSDBA\n");
		// The new datafile goes in the directory of the first USERS datafile returned, reusing the
		// path separator found there: "/data/db/users01.dbf" gives "/data/db/" plus the user name
		// and ".dbf". Without a USERS datafile only the bare file name is used.
		ps=oraconn.prepareStatement("select file_name from dba_data_files where tablespace_name='USERS'");
		rs=ps.executeQuery();
		String[] farr=null;
		String slash="/";
		if(rs.next()){
			if(rs.getString(1).indexOf("/")>-1){farr=rs.getString(1).split("/");}
			else{farr=rs.getString(1).split("\\\\");slash="\\";}
		}
		rs.close();ps.close();
		String fn="";
		if (farr!=null){
			for(int i=0;i<farr.length-1;i++){fn=fn+farr[i]+slash;}
		}
		fn=fn+Main.cfg.oraxuser+".dbf";
		StringBuilder sb= new StringBuilder();
		sb.append("CREATE TABLESPACE "+Main.cfg.oraxuser+"_tbs DATAFILE '"+fn+"' SIZE 25M REUSE AUTOEXTEND ON MAXSIZE "+ 
			"UNLIMITED" +'\n');
		sb.append("/\n");
		sb.append("alter session set \"_ORACLE_SCRIPT\"=true\n");
		sb.append("/\n");
		sb.append("CREATE USER "+Main.cfg.oraxuser+" IDENTIFIED BY "+Main.cfg.oraxpassword+" DEFAULT TABLESPACE "+
			Main.cfg.oraxuser+"_tbs QUOTA UNLIMITED ON "+Main.cfg.oraxuser+"_tbs"+'\n');
		sb.append("/\n");
		sb.append("GRANT CREATE SESSION TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("GRANT DBA TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("GRANT SELECT ANY TABLE TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("GRANT ALTER ANY TABLE TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("BEGIN DBMS_XSTREAM_AUTH.GRANT_ADMIN_PRIVILEGE("+
				"grantee=>'"+Main.cfg.oraxuser+"',"+
				"privilege_type=>'CAPTURE',"+					
				"grant_select_privileges => TRUE);END;\n");
		sb.append("/\n"+
			"alter system set enable_goldengate_replication=true\n"
			);
		sb.append("/\n");

		sqlSysWriter.write(sb.toString());
		//store the script in the scripts tables
		ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts +"(xout,destination,script)values(?,?,?)");
		// Stored without conn_info, unlike the other scripts.
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		ps.execute();
		ps.close();
		ps=pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_script_rows +"(xout,destination,rown,script_row)"+
				"select xout,destination,row_number()OVER()rown,script_row FROM(\n"+
		        "select s.xout,s.destination,"+
		        "  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts +" s\n"+
		        "where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlSysWriter != null){try{sqlSysWriter.close();}catch(java.io.IOException e){}
			File outFile=new File(Main.cfg.outfile+"_SYS.sql");
			if(outFile.exists()){outFile.delete();}
			sqlSysWorkFile.renameTo(outFile);
			this.log(new DateTime().toString(dtf)+outFile.toString()+" prepared.");
	}
}
/**
 * Pushes sequence positions to the target. For each catalog sequence without exclusion or problem,
 * it rereads both sides. When Oracle's last number is greater than PostgreSQL's, it restarts the
 * PostgreSQL sequence there and records the statement and its outcome. It then finalises the
 * report and closes the connections as close() does.
 */
public void seqOra2Pg() throws SQLException,IOException{
	this.log("Altering postgres sequence");
	pgtconn.setAutoCommit(true);
	ps=pgconn.prepareStatement("select ora_schema,ora_sequence,pg_schema,pg_sequence"+
		",format('%I',pg_schema)||'.'||format('%I',pg_sequence)"+
		" from "+Main.cfg.ora2pg_seq+" where exclude is null and problem is null");
	rs=ps.executeQuery();
	ps2=oraconn.prepareStatement(DBA_SEQ);
	ps3=pgtconn.prepareStatement(PG_SEQ);
	ps4=pgconn.prepareStatement("update "+Main.cfg.ora2pg_seq+
		" set  ora_last_value=?::numeric, ora_max_value=?::numeric, ora_min_value=?::numeric,"+
		" ora_incr=?::numeric, ora_cch=?::numeric," +
		" pg_last_value=?::numeric, pg_max_value=?::numeric, pg_min_value=?::numeric,"+
		" pg_incr=?::numeric, pg_cch=?::numeric," +
		" sql4set=?, err=?,dateora2pg=current_timestamp "+
		"where ora_schema=? and ora_sequence=?");
	int cnt=0;
	int errcnt=0;
	int okcnt=0;
	while(rs.next()){
		cnt++;
		String plv=null;	String pminv=null;	String pmaxv=null;	String pincr=null;	String pcch=null; 
		String olv=null;	String ominv=null;	String omaxv=null;	String oincr=null;  String occh=null;                      
		String sql4set=null;
		String err=null;
		ps2.setString(1, rs.getString(1));
		ps2.setString(2, rs.getString(2));
		rs2=ps2.executeQuery();
		//last_number returns oracle current max sequence value (if nocache)
		//Otherwise it returns next available cached value
		if(rs2.next()){
			olv=rs2.getString(1);omaxv=rs2.getString(2);ominv=rs2.getString(3);oincr=rs2.getString(4);occh=rs2.getString(5);
		}
		rs2.close();
        ps3.setString(1, rs.getString(3));
        ps3.setString(2, rs.getString(4));
        rs3=ps3.executeQuery();
        if(rs3.next()){
        	plv=rs3.getString(1);pmaxv=rs3.getString(2);pminv=rs3.getString(3);pincr=rs3.getString(4);pcch=rs3.getString(5);
        }
        rs3.close();
		// Values are compared as BigDecimal, so any magnitude works: Oracle 1500 against
		// PostgreSQL 1200 gives "alter sequence <quoted name> restart with 1500", while an equal
		// or smaller Oracle value leaves the row untouched.
		if(olv!=null && plv!=null && new java.math.BigDecimal(olv).compareTo(new java.math.BigDecimal(plv))>0){
			sql4set="alter sequence "+rs.getString(5)+" restart with "+olv;
			try{
				ps5 = pgtconn.prepareStatement(sql4set);
				ps5.execute();
				okcnt++;
				err="ok";
			}catch(SQLException ex){
				err=ex.toString();
				errcnt++;
			}finally{
				try{ps5.close();}catch(SQLException ex){}
			}
			// Only sequences that needed a restart get their catalog row refreshed, with the new
			// values and "ok" or the error text.
			ps4.setString(1, olv);
			ps4.setString(2, omaxv);
			ps4.setString(3, ominv);
			ps4.setString(4, oincr);
			ps4.setString(5, occh);
			ps4.setString(6, plv);
			ps4.setString(7, pmaxv);
			ps4.setString(8, pminv);
			ps4.setString(9, pincr);
			ps4.setString(10, pcch);
			ps4.setString(11, sql4set);
			ps4.setString(12, err);
			
			ps4.setString(13, rs.getString(1));
			ps4.setString(14, rs.getString(2));
			
			ps4.execute();
    	}
	}
	// okcnt and errcnt count restart attempts; sequences that needed none are in neither count.
	this.log(okcnt+" sequences successfully altered. "+errcnt+" with errors");
	if (repWriter != null){
		this.log("Programm complete");
		
		try{repWriter.close();}catch(java.io.IOException e){}
		File outFile=new File(Main.cfg.outfile+".rep");
		if(outFile.exists()){outFile.delete();}
		repWorkFile.renameTo(outFile);
	}
	pgconn.close();pgtconn.close();oraconn.close();
}
}
