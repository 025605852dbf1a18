package milemex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Prepare {
    boolean stopFlag = false;
    long curCount = 0;
/**
 * Joda formatters are immutable, so this shared static instance can be used from any thread.
 */
public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");
/**
 * Starts as null, so readers must handle null.
 */
static HashMap<String, HashMap<String, String>> UsrColMap=null;
    static HashMap<String, HashMap<String, String>> UsrColExc=null;
    /**
     * Static, so one set of connections is shared by every instance. Closing one affects all
     * users.
     */
    static Connection conn,pgconn,pgtconn,oraconn,oraxconn;
    /**
     * Only one shared statement and result set can be held at a time.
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
 * Every <table> must be replaced before running. This is several statements: create, add the
 * engine column to a table that already existed without it, empty the table, then refill it. The
 * rows are rebuilt on every run. The key leaves out engine, so items for two engines must differ
 * in text within one category and subcategory. Descriptions must not hold an unescaped single
 * quote.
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
"\n	 ('JavaScript','Constant','Basc','NaN','null')," +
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
"\n	 ('JavaScript','Operator','Basic','swith( ){ case : ; break; case : ; break; default: ;}','Condton is checked for strict equality to the first value, then to the second value, and so on.\n    If compliance is established, the switch starts executing from the corresponding case directive onwards, to the nearest break (or to the end of the switch).\n    If none of the cases match, the default option is executed (if any).')," +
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
"\n	 ('JavaString','Function','Date','.getTime()','date_time.getTime() Converts the given DATE_TME to epoch timestamp in millisecond.')," +
"\n	 ('EvalEx','Function','Date','DT_DURATION_NEW( )','DT_DURATION_NEW(days [,hours, minutes, seconds, nanos]) Returns a new DURATION value with the given parameters.')," +
"\n	 ('EvalEx','Function','Date','DT_DURATION_FROM_MILLIS( )','DT_DURATION_FROM_MILLIS(millis) Returns a new DURATION value with the given milliseconds.')," +
"\n	 ('EvalEx','Function','Date','DT_DURATION_TO_MILLIS(duration)','DT_DURATION_TO_MILLIS(duration) Converts the given duration to a milliseconds value.')," +
"\n	 ('EvalEx','Function','Date','DT_NOW()','Produces a new DATE_TIME that represents the current moment in time.')," +
"\n	 ('EvalEx','Function','Date','DT_TODAY()','DT_TODAY([zoneId]) Produces a new DATE_TIME that represents the current date, at midnight (00:00). An optional time zone (string) can be specified, e.g. \u201cEurope/Moscow\u201d, or \u201cGMT+03:00\u201d. If no zone id is specified, the system zone id is used.')," +
// Arithmetic operators
"\n	 ('ALL','Operator','Arithmetic','-','Minus (number, date_time, duration)');";

/**
 * Takes four ints. For example 1,2,3,4 gives "01 02:03:04". Values over 99 widen the field rather
 * than being cut.
 */
public static final String durationfmt2 = "%02d %02d:%02d:%02d";
/**
 * ORAL and PGL must be replaced with widths before String.format, e.g. ORAL as 40 gives %-40s.
 * Left as they are, the pattern is not a valid format.
 */
public static String FRMT1 = "%-ORALs%-PGLs%-30s%-30s";
/**
 * Same rule as FRMT1: ORAL and PGL must become numbers first.
 */
public static String FRMT2 = "%-ORALs%-PGLs%-30s%-30s";
/**
 * Size is num_rows*avg_row_len from optimizer statistics, e.g. 1000 rows of 120 bytes give 120000.
 * It is null when statistics were never gathered. The YES/NO and ENABLED/DISABLED columns are cut
 * to Y/N, and other row_movement values give null. Owner and name are matched exactly, so they
 * must be passed in stored case.
 */
private static String DBA_TABLES = "select num_rows*avg_row_len, substr(partitioned,1,1),iot_type,decode(row_movement,'ENABLED','Y','DISABLED','N',null),status, temporary, SECONDARY,substr(NESTED,1,1),substr(DROPPED,1,1),substr(EXTERNAL,1,1) from sys.dba_tables where owner=? and table_name=?";

/**
 * format('%I') quotes a name only when it needs it, e.g. "Sales".orders, so the result can go
 * straight into SQL. A missing table returns no row.
 */
private static String PG_TABLES = "select format('%I',table_schema)||'.'||format('%I',table_name) from information_schema.tables t where t.table_schema=? and t.table_name=?";

/**
 * Nullable is N when the column is declared NOT NULL. Otherwise it is N only if an enabled check
 * constraint has exactly the text "COL" IS NOT NULL. With no such row, min() gives null and nvl
 * turns it into Y. There is no ORDER BY, so use column_id for order.
 */
private static String DBA_COLUMNS = "select column_name,data_type,data_length,data_precision,data_scale,decode(nullable,'N','N',(select nvl(min('N'),'Y') from sys.dba_constraints con\n" +
"where  con.OWNER=c.OWNER and con.TABLE_NAME=c.TABLE_NAME and con.CONSTRAINT_TYPE='C'\n" +
"and con.SEARCH_CONDITION_VC='\"'||c.column_name||'\" IS NOT NULL'\n" +
"and con.STATUS='ENABLED')) nullable,column_id \n" +
"from sys.dba_tab_columns c where c.OWNER=? and c.TABLE_NAME=?";

/**
 * The lines starting with -- are SQL comments. Each ends in \n, and dropping that newline would
 * comment out the next column. concat_ws skips nulls, so a plain type gives just udt_name, e.g.
 * "int4", while an interval gives "interval day to second". pgtc is '-' when pg_type has no match.
 * Rows come ordered by name, not position, and rowid is left out.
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
private static String X_SUP="select support_mode from sys.DBA_XSTREAM_OUT_SUPPORT_MODE where owner=? and object_name=?";
/**
 * Holds one script per xout and destination pair. An existing table keeps its current shape.
 */
private static String ORA2PG_SCRIPTS="create table if not exists <table> (xout text,destination text,script text,conn_info text,\n" +
"primary key(xout,destination))";
/**
 * rown orders the rows of one script. Repeating it for the same pair breaks the key.
 */
private static String ORA2PG_SCRIPT_ROWS="create table if not exists <table> (xout text,destination text,script_row text,rown int,error text,\n" +
"primary key(xout,destination,rown))";
/**
 * <table>, <pk> and <uk> must all be replaced. Constraint names must be unique in the schema, so a
 * second table needs its own names. The unique pair still allows several rows whose PostgreSQL
 * schema and name are null.
 */
private static String ORA2PG_SEQ = "create  table if not exists <table> (pg_schema text,pg_sequence text,pg_last_value numeric,pg_max_value numeric,pg_min_value numeric,pg_incr numeric, pg_cch numeric,ora_schema text,ora_sequence text,ora_last_value numeric,ora_max_value numeric,ora_min_value numeric,ora_incr numeric,ora_cch numeric,sql4set text, err text,problem text,warning text,exclude text,datestamp timestamp ,dateora2pg timestamp,\n"+
"  constraint <pk> primary key (ora_schema, ora_sequence),\n"+
"  constraint <uk> unique (pg_schema, pg_sequence)\n " +
 ")";
private static String TRUNC_SEQTAB= "truncate table <table>";
/**
 * The ::numeric casts let values be bound as strings, so numbers wider than a long, such as a
 * 28-digit sequence maximum, keep all digits. There are 15 binds: Oracle schema and name, five
 * Oracle numbers, PostgreSQL schema and name, five PostgreSQL numbers, then the stamp.
 */
private static String INS_SEQTAB = "insert into <table> (ora_schema,ora_sequence,ora_last_value,ora_max_value,ora_min_value,ora_incr,ora_cch,pg_schema, pg_sequence,  pg_last_value, pg_max_value, pg_min_value, pg_incr, pg_cch,datestamp) values (?,?,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?,?,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?)";
/**
 * pg_sequence_last_value gives null until the sequence is first used, so seqmin stands in for the
 * last value then. Schema and name are matched exactly, unquoted.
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
 * LAST_NUMBER is the value saved to disk, which counts the cache. It can be ahead of the last
 * value handed out by up to cache times increment, e.g. 20 with cache 20 and increment 1.
 */
private static String DBA_SEQ="select s.LAST_NUMBER last_value,s.MAX_VALUE,s.MIN_VALUE,s.INCREMENT_BY incr,s.CACHE_SIZE cch from sys.dba_sequences s where s.SEQUENCE_OWNER=? and s.SEQUENCE_NAME=?";
/**
 * There are 12 binds. Numbers go in the order last, incr, cache, min, max, first for PostgreSQL
 * and then for Oracle, then the Oracle schema and name. This order is not the one the insert uses.
 */
private static String UPD_SEQTAB = "update <table> set pg_last_value=?::numeric,pg_incr=?::numeric,pg_cch=?::numeric,pg_min_value=?::numeric,pg_max_value=?::numeric,ora_last_value=?::numeric,ora_incr=?::numeric,ora_cch=?::numeric,ora_min_value=?::numeric,ora_max_value=?::numeric  where ora_schema=? and ora_sequence=?";

}
