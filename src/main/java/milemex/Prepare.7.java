package milemex;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Rebuilds the PostgreSQL catalog of replicated Oracle tables and columns. It creates or upgrades
 * the settings tables and release routines, and reads the table list from query4tables. Then it
 * runs one Preparer per table across parallel sessions, removes vanished entries, reloads
 * sequences, and runs the checks and script generators.
 */
public class Prepare {

    /**
     * ps, ps2, rs and rs3 are static, and ps is reassigned for nearly every one-off statement in
     * go().
     */
    static PreparedStatement ps;
    static PreparedStatement ps2;
    PreparedStatement ps3;
    PreparedStatement ps4;
    PreparedStatement ps5;
    PreparedStatement ps6;
    PreparedStatement ps7;
    PreparedStatement ps8;
    PreparedStatement ps9;
    PreparedStatement ps10;
    PreparedStatement ps11;
    PreparedStatement ps12;
    PreparedStatement ps13;
    PreparedStatement ps14;
    PreparedStatement ps15;
    PreparedStatement ps16;
    
    static ResultSet rs;
    static ResultSet rs3;
    ResultSet rs4;
    
    /**
     * The trailing " ::" in the log prefix separates the time from the message.
     */
    public static DateTimeFormatter dtf=DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");
    
    /**
     * The first value is an estimated size in bytes, num_rows*avg_row_len: 10000 rows of 120 bytes
     * give 1200000. It is null when the statistics are null. row_movement becomes Y or N and
     * anything else null, and the other flags are cut to their first letter.
     */
    private static String DBA_TABLES="select num_rows*avg_row_len, substr(partitioned,1,1),iot_type,decode(row_movement,'ENABLED','Y','DISABLED','N',null),status, temporary, SECONDARY,substr(NESTED,1,1),substr(DROPPED,1,1),substr(EXTERNAL,1,1) from sys.dba_tables where owner=? and table_name=?";

    /**
     * format('%I') quotes a name only when needed, so MyTab comes back as "MyTab" and emp as emp.
     * The result is a ready schema.table text.
     */
    private static String PG_TABLES=
"select format('%I',table_schema)||'.'||format('%I',table_name) from information_schema.tables t where t.table_schema=? and t.table_name=?";

private static String X_SUP="select support_mode from sys.DBA_XSTREAM_OUT_SUPPORT_MODE where owner=? and object_name=?";          

 private static String ORA2PG_SCRIPTS="create table if not exists <table> (xout text,destination text,script text,conn_info text,\n" +
"primary key(xout,destination))";

 private static String ORA2PG_SCRIPT_ROWS="create table if not exists <table> (xout text,destination text,script_row text,rown int,error text,\n" +
"primary key(xout,destination,rown))";

    private static String TRUNC_SEQTAB="truncate table <table>";
  
    private static String DBA_SEQ="select s.LAST_NUMBER last_value,s.MAX_VALUE,s.MIN_VALUE,s.INCREMENT_BY incr,s.CACHE_SIZE cch from sys.dba_sequences s where s.SEQUENCE_OWNER=? and s.SEQUENCE_NAME=?";
          
    /**
     * The eight PG values are bound first, then Oracle schema, table and column as the key.
     */
    public static String ORA2PG_COL_UPDATE="update <table> set \n" +
"pg_column=?,pg_column_name=?,pg_type=?,pg_len=?,pg_prec=?,pg_scale=?,pg_nullable=?,pg_tc=?\n" +
"where ora_schema=? and ora_table=? and ora_column=? ";
      
    /**
     * Marking a column as Oracle PK also forces ora_nullable to 'N'. The PG variant does the same
     * for pg_nullable.
     */
    public static String ORA2PG_COL_UPDATE_OPK="update <table> set ora_nullable='N',ora_pk=? where ora_schema=? and ora_table=? and ora_column=?";
    public static String ORA2PG_COL_UPDATE_OUK="update <table> set ora_uk=? where ora_schema=? and ora_table=? and ora_column=?";
    public static String ORA2PG_COL_UPDATE_PPK="update <table> set pg_nullable='N',pg_pk=? where pg_schema=? and pg_table=? and pg_column=?";
    public static String ORA2PG_COL_UPDATE_PUK="update <table> set pg_uk=?,pg_ukh=? where pg_schema=? and pg_table=? and pg_column=?";
    
    

public BufferedWriter repWriter=null;

    static HashMap<String,HashMap<String,String>> UsrColMap=null;
    static HashMap<String,HashMap<String,String>> UsrColExc=null;
    static Connection conn,pgconn,pgtconn,oraconn,oraxconn;
    
    /**
     * ver '2' tracks columns by the oracpgc_uk key; any other value uses separate Oracle and PG
     * name keys. dropold is cleared only by a negative answer to the prompt.
     */
    char ver='1';
    boolean dropold=true;
    /**
     * The steps run in a fixed order: settings and catalog tables, the drop prompt (reads stdin
     * when the catalog is not empty), release routines, user column rules, parallel preparation,
     * removal of vanished entries, then sequences and checks.
     */
    public void go() throws SQLException,FileNotFoundException,IOException,InterruptedException,Exception
    {
      // This table is rebuilt from scratch on each run. It is created if absent, given the engine
      // column if it lacks it, then truncated and filled. The key (category, subcategory, item)
      // leaves out engine, so entries for different engines must differ in item, as 'TRUE' and
      // 'true' do. The statements in this one text run in order in a single execute.
      ps=pgconn.prepareStatement(("create table if not exists <table> (\n" +
"       engine text not null,\n" +
"	category text NOT NULL,\n" +
"	subcategory text NOT NULL,\n" +
"	item text NOT NULL,\n" +
"	description text NOT NULL,\n" +
"	CONSTRAINT evalex_item_pk PRIMARY KEY (category, subcategory, item)\n" +
");\n" +
" alter table <table> add column if not exists engine text;"+
"truncate table <table>;"+
"INSERT INTO <table> (engine,category,subcategory,item,description) VALUES\n" +
"	 ('ALL','Operator','Arithmetic','*','Multiplication (only numbers)'),\n" +
"	 ('ALL','Operator','Arithmetic','/','Division (only numbers)'),\n" +
"	 ('ALL','Operator','Arithmetic','%','Modulo'),\n" +
"	 ('ALL','Operator','Boolean','==','Equals'),\n" +
"	 ('ALL','Operator','Boolean','!=','Not equals'),\n" +         
"	 ('ALL','Operator','Boolean','!','Not'),\n" +
"	 ('ALL','Operator','Boolean','>','Greater'),\n" +
"	 ('ALL','Operator','Boolean','>=','Greater or equals'),\n" +
"	 ('ALL','Operator','Boolean','<','Less than'),\n" +
"	 ('ALL','Operator','Boolean','<=','Less than or equal');\n" +
"INSERT INTO <table> (engine,category,subcategory,item,description) VALUES\n" +
"	 ('ALL','Operator','Boolean','&&','And'),\n" +
"	 ('ALL','Operator','Boolean','||','Or'),\n" +
"	 ('EvalEx','Constant','Boolean','FALSE','false'),\n" +
"	 ('ALL','Constant','Boolean','INSERT','True if the insert statement is replicated, otherwise false'),\n" +
"	 ('ALL','Constant','Boolean','UPDATE','True if the update statement is replicated, otherwise false'),\n" +
"	 ('ALL','Constant','Boolean','DELETE','True if the delete statement is replicated, otherwise false'),\n" +
"	 ('ALL','Constant','Boolean','I_U_D','\"I\" if insert, \"U\" if update, \"D\" if delete'),\n" +
"	 ('EvalEx','Constant','Boolean','TRUE','true'),\n" +
"	 ('JavaScript','Constant','Boolean','true','true'),\n" +    
"	 ('EvalEx','Constant','Basic','NULL','null'),\n" +
"	 ('JavaScript','Constant','Basc','NaN','null'),\n" +    
"	 ('EvalEx','Function','Number','ABS( )','Absolute (non-negative) value'),\n" +
"	 ('JavaScript','Function','Number','Math.abs( )','Absolute (non-negative) value'),\n" +
"	 ('EvalEx','Function','Number','FLOOR( )','FLOOR(3.7)=3 Rounds the given value an integer using the rounding mode FLOOR '),\n" +
"	 ('JavaScript','Function','Number','Math.floor( )','Math.floor(3.7)=3 Rounds the given value an integer using the rounding mode FLOOR '),\n" +
"	 ('EvalEx','Function','Number','CEILING( )','CEILING(2.3)=3 Rounds the given value an integer using the rounding mode CEILING '),\n" +
"	 ('JavaScript','Function','Number','Math.ceil( )','Math.ceil(2.3)=3 Rounds the given value an integer using the rounding mode CEILING '),\n" +
"	 ('EvalEx','Function','Basic','IF( , , )','IF(condition, resultIfTrue, resultIfFalse) Conditional evaluation function. If condition is true, the resultIfTrue is returned, else the resultIfFalse value'),\n" +
"	 ('JavaScript','Operator','Basic','if( ) ;else ;','if(condition) resultIfTrue; else resultIfFalse; Conditional evaluation. If condition is true, the resultIfTrue is returned, else the resultIfFalse value'),\n" +
"	 ('EvalEx','Function','Number','MAX( , )','MAX(value1,value2 …) Returns the maximum value of all parameters.'),\n" +
"	 ('JavaScript','Function','Number','Math.max( , )','Math.max(value1,value2 …) Returns the maximum value of all parameters.');\n" +
"INSERT INTO <table> (engine,category,subcategory,item,description) VALUES\n" +
"	 ('EvalEx','Function','Number','MIN( , )','MIN(value1,value2 …) Returns the minimum value of all parameters.'),\n" +
"	 ('JavaScript','Function','Number','Math.min( , )','Math.min(value1,value2 …) Returns the minimum value of all parameters.'),\n" +
"	 ('EvalEx','Function','Number','SUM( , )','SUM(value1,value2 …) Returns the sum of all parameters'),\n" +
"	 ('JavaScript','Function','Number','Math.sum( , )','Math.sum(value1,value2 …) Returns the sum of all parameters'),\n" +
"	 ('EvalEx','Function','Number','ROUND( , )','ROUND(2.5, 0)=3 Rounds the given value to the specified scale'),\n" +
"	 ('JavaScript','Function','Number','Math.round( , )','Math.round(2.5, 0)=3 Rounds the given value to the specified scale'),\n" +
"	 ('EvalEx','Function','Basic','SWITCH( ,  ,  ,  ,  ,  )','SWITCH(expression, value1, result1, [value2-N, result2-N …], [default]) Returns the result correponding to the first matching value in the specified expression or an optional default value if no match found'),\n" +
"	 ('JavaScript','Operator','Basic','swith( ){ case : ; break; case : ; break; default: ;}','Condton is checked for strict equality to the first value, then to the second value, and so on.\n" +
"    If compliance is established, the switch starts executing from the corresponding case directive onwards, to the nearest break (or to the end of the switch).\n" +
"    If none of the cases match, the default option is executed (if any).'),\n" +
"	 ('EvalEx','Function','Basic','COALESCE( , )','COALESCE(value1,value2 …) Returns the first non-null parameter, or NULL if all parameters are null'),\n" +
"	 ('EvalEx','Function','String','STR_CONTAINS( , )','STR_CONTAINS(string, substring) Returns true if the string contains the substring (case-insensitive)'),\n" +
"	 ('JavaScript','Function','String','.includes( )','string.includes(substring) Returns true if the string contains the substring (case-sensitive)'),\n" +
"	 ('EvalEx','Function','String','STR_ENDS_WITH( , )','STR_ENDS_WITH(string, substring) Returns true if the string ends with the substring (case-sensitive)'),\n" +
"	 ('JavaScript','Function','String','.endsWith( )','string.endsWith(substring) Returns true if the string ends with the substring (case-sensitive)'),\n" +
"	 ('EvalEx','Function','String','STR_LEFT( , )','STR_LEFT(string, n) Returns the first n characters from the left of the given string'),\n" +
"	 ('EvalEx','Function','String','STR_LENGTH( )','STR_LENGTH(string) Returns the length of the string'),\n" +
"	 ('JavaScript','Function','String','.length','string.length Returns the length of the string'),\n" +
"	 ('EvalEx','Function','String','STR_LOWER( )','STR_LOWER(string) Converts the given value to lower case'),\n" +
"	 ('JavaScript','Function','String','.toLowerCase()','string.toLowerCase() Converts the given value to lower case');\n" +
"INSERT INTO <table> (engine,category,subcategory,item,description) VALUES\n" +
"	 ('EvalEx','Function','String','STR_MATCHES( , )','STR_MATCHES(string, pattern) Returns true if the string matches the RegEx pattern'),\n" +
"	 ('JavaScript','Function','String','.match( )','string.match(pattern) Returns true if the string matches the RegEx pattern'),\n" +
"	 ('EvalEx','Function','String','STR_SPLIT( , )','STR_SPLIT(string, separator) Splits the given string into an array, given a separator.'),\n" +
"	 ('JavaScript','Function','String','.split(\" \")','string.splt(separator) Splits the given string into an array, given a separator.'),\n" +
"	 ('EvalEx','Function','String','STR_STARTS_WITH( , )','STR_STARTS_WITH(string, substring) Returns true if the string starts with the substring (case-sensitive)'),\n" +
"	 ('JavaScript','Function','String','.startsWith(\" \")','string.startsWith(substring) Returns true if the string starts with the substring (case-sensitive)'),\n" +
"	 ('EvalEx','Function','String','STR_SUBSTRING( , , )','STR_SUBSTRING(string, start[, end]) Returns a substring of the given string, starting at the start index and ending at the end index (the end of the string if not specified)'),\n" +
"	 ('JavaScript','Function','String','.substring( , )','string.substring( start[, end]) Returns a substring of the given string, starting at the start index and ending at the end index (the end of the string if not specified)'),\n" +
"	 ('EvalEx','Function','String','STR_TRIM( )','STR_TRIM(string) Returns the given string with all leading and trailing space removed'),\n" +
"	 ('JavaScript','Function','String','.trim()','string.trim() Returns the given string with all leading and trailing space removed'),\n" +
"	 ('EvalEx','Function','String','STR_UPPER( )','STR_UPPER(string) Converts the given value to upper case'),\n" +
"	 ('JavaScript','Function','String','.toUpperCase()','string.toUpperCase() Converts the given value to upper case'),\n" +
"	 ('EvalEx','Function','String','STR_RIGHT( , )','STR_RIGHT(string, n) Returns the last n characters from the left of the given string'),\n" +
"	 ('EvalEx','Function','Date','DT_DATE_NEW( , , )','DT_DATE_NEW(year, month, day [,hour, minute, second, millis, nanos] [,zoneId]) Returns a new DATE_TIME value with the given parameters. An optional time zone (string) can be specified, e.g. “Europe/Moscow”, or “GMT+03:00”. If no zone id is specified, the system zone id is used.'),\n" +
"	 ('JavaScript','Function','Date','new Date( , , )','new Date(year, month(0-11), day [,hour, minute, second, millis) Returns a new DATE_TIME value with the given parameters. An optional time zone (string) can be specified, e.g. “Europe/Moscow”, or “GMT+03:00”. If no zone id is specified, the system zone id is used.'),\n" +
"	 ('ALL','Operator','Arithmetic','+','Plus (number, duration, strings convatination)'),\n" + 
"	 ('EvalEx','Function','Date','DT_DATE_NEW( )','DT_DATE_NEW(millis) Returns a new DATE_TIME from the epoch of 1970-01-01T00:00:00Z in milliseconds.'),\n" +
"	 ('JavaScript','Function','Date','new Date( )','new Date(millis) Returns a new DATE_TIME from the epoch of 1970-01-01T00:00:00Z in milliseconds.');\n" +
"INSERT INTO <table> (engine,category,subcategory,item,description) VALUES\n" +
"	 ('EvalEx','Function','Date','DT_DATE_TO_EPOCH( )','DT_DATE_TO_EPOCH(date_time) Converts the given DATE_TME to epoch timestamp in millisecond.'),\n" +
"	 ('JavaString','Function','Date','.getTime()','date_time.getTime() Converts the given DATE_TME to epoch timestamp in millisecond.'),\n" +
"	 ('EvalEx','Function','Date','DT_DURATION_NEW( )','DT_DURATION_NEW(days [,hours, minutes, seconds, nanos]) Returns a new DURATION value with the given parameters.'),\n" +    
"	 ('EvalEx','Function','Date','DT_DURATION_FROM_MILLIS( )','DT_DURATION_FROM_MILLIS(millis) Returns a new DURATION value with the given milliseconds.'),\n" +
"	 ('EvalEx','Function','Date','DT_DURATION_TO_MILLIS(duration)','DT_DURATION_TO_MILLIS(duration) Converts the given duration to a milliseconds value.'),\n" +    
"	 ('EvalEx','Function','Date','DT_NOW()','Produces a new DATE_TIME that represents the current moment in time.'),\n" +
"	 ('EvalEx','Function','Date','DT_TODAY()','DT_TODAY([zoneId]) Produces a new DATE_TIME that represents the current date, at midnight (00:00). An optional time zone (string) can be specified, e.g. “Europe/Moscow”, or “GMT+03:00”. If no zone id is specified, the system zone id is used.'),\n" +    
"	 ('ALL','Operator','Arithmetic','-','Minus (number, date_time, duration)');").replace("<table>",Main.cfg.ora2pg_evalex_items));
      ps.execute();
      ps.close();
      ps=pgconn.prepareStatement(("create table if not exists <table> (\n" +
" item text not null,\n" +
" description text not null,\n" +
" query text not null,\n" +
" constraint evalex_item_u_pk primary key(item));").replace("<table>",Main.cfg.ora2pg_evalex_items_u));
      ps.execute();
      ps.close();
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
      // Constraint names take the part after the first dot, so "repl.ora2pg_tab" gives
      // ora2pg_tab_pk and ora2pg_tab_uk. Without a dot, the whole name is used.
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
      ps=pgconn.prepareStatement(stmt);
      ps.execute();
      // Each ALTER uses IF [NOT] EXISTS, so rerunning against a table that already has the current
      // columns changes nothing.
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
      // Columns spelled codition_* are dropped; the condition_* columns added above stay.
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
      
      
      // A condition with no engine is taken as EvalEx.
      ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set condition_engine='EvalEx' where condition is not null and condition_engine is null");
      ps.execute();
      ps.close();
      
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
      // Every column row starts the run as 'N'.
      ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set refreshed='N',refreshed_notes=null");
      ps.execute();
      ps.close();
      // In layout '2', each column row carries oracpgc_uk: the six names joined by dots, with null
      // as empty. That gives HR.EMP.ID.hr.emp.id, or HR.EMP.OLD_ID... when there is no PG side.
      // SQLSTATE 42703 (undefined column) from the probe means the column is missing. It is then
      // added, backfilled, made not null and made unique. Any other error is rethrown.
      if(ver=='2')
      {
          ps=pgconn.prepareStatement("select oracpgc_uk from "+Main.cfg.ora2pg_col+" limit 1");
          try{rs=ps.executeQuery();}
          catch(SQLException ex)
          {rs.close();
          if(!ex.getSQLState().equals("42703"))throw ex;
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
      // one character at a time: newlines are skipped, Y/y or N/n ends the prompt, and anything
      // else is queried again.
      ps=pgconn.prepareStatement("select count(*) from "+Main.cfg.ora2pg_tab);
      rs=ps.executeQuery();
      rs.next();
      if (rs.getInt(1)>0){
          log("Table list already consists of "+rs.getString(1)+" tables.");
          log("Do you want to delete old table definitions? (Y/N)");        
          char r=0;
          do{
          r=(char)System.in.read();
          if(r=='\n')continue;
          if(r==('Y') || r==('y') ) {break;}
          if(r==('N') || r==('n') ) {break;}
          log("What is \""+r+"\"?");
          }while(true);
          // Only Y or y keeps dropold true.
          if(r!='Y' && r!='y')dropold=false;
          
      }
      rs.close();
      ps.close();
      log(new DateTime().toString(dtf)+" Start preparing");
      // Dropping truncates the table list. Keeping it marks every row 'N', which is the baseline
      // that later steps move to U or I.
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
      
      // Processing parameters are kept per xout. They are exported as '04-params', and applying a
      // release replaces all rows of that xout.
      ps=pgconn.prepareStatement(("CREATE TABLE if not exists <table>(\n" +
" xout varchar(20) not null, param_code text not null,\n" +
" param_value text not null,\n param_type text not null,\n" +
" minv bigint,maxv bigint,unit text, primary key (xout,param_code))").replace("<table>",Main.cfg.ora2pg_proc_par));
      ps.execute();
      ps.close();
     
      // Exports the catalog as a release. Table rows go out in windows of 500, ordered by
      // ora_schema and ora_table, stored as '02-tab-001', '02-tab-002' and so on. Columns of the
      // same table windows go out as '03-col-NNN'. After those come '01-header', '04-params' and
      // '05-errhndl'. Each loop stops at the first window where json_agg returns null. tab_parts
      // is portion_no-1 after the column loop, because the empty window has already been counted:
      // 1200 tables fill windows 1 to 3, window 4 is empty, so tab_parts is 3. The three-digit
      // lpad keeps destinations sorting in numeric order up to 999 parts. XStreamRuleType is
      // 'tables' only if a 'Create XStream outbound server' script for this xout contains
      // 'schemas(1):=null;'; otherwise it is 'schemas'. A non-null p_id rewrites that release: its
      // header is updated and its data rows are deleted before the new ones go in.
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
      // Imports one exported row per call. The '01-header' row must come first in the same
      // session. It stores the new release_id with set_config('ORA2PG.RELEASE_ID', ..., false),
      // which lasts for the session, and every later row reads the id back from there. A header is
      // rejected when its xout differs from p_xout, or when its release_no is not above the
      // highest one already imported for that xout. Rows are recognised by their leading text,
      // such as '{"02-tab-'. Part keys are searched only from 001 to 100, and a row matching none
      // of the prefixes is not stored.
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
      
    ps=pgconn.prepareStatement(("CREATE OR REPLACE FUNCTION public.ora2pg_apply_release(p_id bigint)\n" +
" RETURNS void\n" +
" LANGUAGE plpgsql\n" +
" SECURITY DEFINER\n" +
"AS $function$\n" +
"declare\n" +
"reldatarec record;\n" +
"rec record;\n" +
"rec2 record;\n" +
"jsrec record;\n" +
"itmp int;\n" +
"itmp2 int;\n" +
"error_text text=null;\n" +
"report_text text='';\n" +
"script_text text='';\n" +
"rxout text;\n" +
"parrec public.ora2pg_proc_par%rowtype;\n" +
"tabrec public.ora2pg_tab%rowtype;\n" +
"colrec public.ora2pg_col%rowtype;\n" +
"erhrec public.ora2pg_errhndl%rowtype;\n" +
"new_sch int=0;\n" +
"new_tab int=0;\n" +
"--chg_cond int=0; -- изменённных условий\n" +
"--сhg_disc int=0; -- изменённых запростов фильтрации\n" +
"dis_tab int=0;\n" +
"new_col int=0;\n" +
"dis_col int=0;\n" +
"slg_col int=0;\n" +
"alter_xout text='';\n" +
"drop_slg text='';\n" +
"add_slg1 text='';\n" +
"add_slg2 text='';\n" +
"rlgn int=0;\n" +
"alter_stmt text='';\n" +
"XStreamRuleType text;\n" +
"rel_no text;\n" +
"script_row_n int=0;\n" +
"cr varchar(1)=chr(10);\n" +
"begin\n" +
"create table if not exists public.ora2pg_tab_tmp (like public.ora2pg_tab including all);\n" +
"create table if not exists public.ora2pg_col_tmp (like public.ora2pg_col including all);\n" +
"truncate table public.ora2pg_tab_tmp;\n" +
"truncate table public.ora2pg_col_tmp;\n" +
"truncate table public.ora2pg_settings_release_script_row;\n" +
" -- контроль количества записей о таблицах\n" +
" for reldatarec in (select * from public.ora2pg_settings_release_data where release_id=p_id order by destination)\n" +
" loop\n" +
"-- raise notice 'dest=%',reldatarec.destination;\n" +
"  if reldatarec.destination='01-header' then\n" +
"   itmp=((reldatarec.data::json)->>'tab_parts')::int;\n" +
"   rxout=((reldatarec.data::json)->>'xout')::text;\n" +
"   XStreamRuleType=((reldatarec.data::json)->>'XStreamRuleType')::text;\n" +
"   rel_no=((reldatarec.data::json)->>'release_no')::text;\n" +
"   select count(*) into itmp2 from public.ora2pg_settings_release_data where release_id=p_id\n" +
"   and destination like '02-tab%';\n" +
"   if itmp!=itmp2 then\n" +
"   error_text='Not all parts of the tables array are loaded. Header='||itmp||' Real='||itmp2;\n" +
"   exit; \n" +
"   end if;\n" +
"   select count(*) into itmp2 from public.ora2pg_settings_release_data where release_id=p_id\n" +
"   and destination like '03-col%';\n" +
"   if itmp!=itmp2 then\n" +
"   error_text='Not all parts of the columns array are loaded. Header='||itmp||' Real='||itmp2;\n" +
"   exit; \n" +
"   end if;\n" +
"  end if;\n" +
"  if reldatarec.destination like '02-tab%' then\n" +
"--   raise notice 'here2';\n" +
"   for jsrec in (select * from json_to_recordset(reldatarec.data::json) as (\n" +
"ora_schema character varying,\n" +
"ora_table character varying,\n" +
"pg_schema character varying,\n" +
"pg_table character varying,\n" +
"pg_name character varying,\n" +
"ora_xsup text,\n" +
"ora_iot_type character varying,\n" +
"ora_part character varying,\n" +
"ora_part_row_mov character varying,\n" +
"split text,\n" +
"split_u text,\n" +
"slot character varying,\n" +
"slot_u character varying,\n" +
"problem text,\n" +
"warning text,\n" +
"ratio numeric,\n" +
"exclude text,\n" +
"notes text,\n" +
"ignore_updcnt0 character varying,\n" +
"condition_engine character varying,\n" +
"condition text,\n" +
"condition_binds text,\n" +
"condition_error text,\n" +
"supp_log_all character varying,\n" +
"discard text,\n" +
"discard_mode character varying,\n" +
"discard_upd_src character varying,\n" +
"discard_binds text,\n" +
"discard_cmpld text,\n" +
"discard_error text,\n" +
"discard_db text,\n" +
"refreshed character varying,\n" +
"refreshed_notes text\n" +
"   )\n" +
"   ) loop\n" +
"   --raise notice 'ora_schema.ora_table=%.%',jsrec.ora_schema,jsrec.ora_table;\n" +
"tabrec.ora_schema=jsrec.ora_schema;\n" +
"tabrec.ora_table=jsrec.ora_table;\n" +
"tabrec.pg_schema=jsrec.pg_schema;\n" +
"tabrec.pg_table=jsrec.pg_table;\n" +
"tabrec.pg_name=jsrec.pg_name;\n" +
"tabrec.ora_xsup=jsrec.ora_xsup;\n" +
"tabrec.ora_iot_type=jsrec.ora_iot_type;\n" +
"tabrec.ora_part=jsrec.ora_part;\n" +
"tabrec.ora_part_row_mov=jsrec.ora_part_row_mov;\n" +
"tabrec.split=jsrec.split;\n" +
"tabrec.split_u=jsrec.split_u;\n" +
"tabrec.slot=jsrec.slot;\n" +
"tabrec.slot_u=jsrec.slot_u;\n" +
"tabrec.problem=jsrec.problem;\n" +
"tabrec.warning=jsrec.warning;\n" +
"tabrec.ratio=jsrec.ratio;\n" +
"tabrec.exclude=jsrec.exclude;\n" +
"tabrec.notes=jsrec.notes;\n" +
"tabrec.ignore_updcnt0=jsrec.ignore_updcnt0;\n" +
"tabrec.condition_engine=jsrec.condition_engine;\n" +
"tabrec.condition=jsrec.condition;\n" +
"tabrec.condition_binds=jsrec.condition_binds;\n" +
"tabrec.condition_error=jsrec.condition_error;\n" +
"tabrec.supp_log_all=jsrec.supp_log_all;\n" +
"tabrec.discard=jsrec.discard;\n" +
"tabrec.discard_mode=jsrec.discard_mode;\n" +
"tabrec.discard_upd_src=jsrec.discard_upd_src;\n" +
"tabrec.discard_binds=jsrec.discard_binds;\n" +
"tabrec.discard_cmpld=jsrec.discard_cmpld;\n" +
"tabrec.discard_error=jsrec.discard_error;\n" +
"tabrec.discard_db=jsrec.discard_db;\n" +
"tabrec.refreshed=jsrec.refreshed;\n" +
"tabrec.refreshed_notes=jsrec.refreshed_notes;\n" +
"insert into public.ora2pg_tab_tmp values(tabrec.*);\n" +
"   end loop;\n" +
"  end if; \n" +
"  if reldatarec.destination like '03-col%' then\n" +
"  for jsrec in (select * from json_to_recordset(reldatarec.data::json) as (\n" +
"id bigint,\n" +
"ora_schema character varying,\n" +
"ora_table character varying,\n" +
"ora_column character varying,\n" +
"ora_type character varying,\n" +
"ora_len integer,\n" +
"ora_prec integer,\n" +
"ora_scale integer,\n" +
"ora_nullable character varying,\n" +
"ora_pk integer,\n" +
"ora_uk integer,\n" +
"ora_tc character varying,\n" +
"pg_schema character varying,\n" +
"pg_table character varying,\n" +
"pg_column character varying,\n" +
"pg_column_name character varying,\n" +
"pg_type character varying,\n" +
"pg_len integer,\n" +
"pg_prec integer,\n" +
"pg_scale integer,\n" +
"pg_nullable character varying,\n" +
"pg_func text,\n" +
"pg_pk integer,\n" +
"pg_uk integer,\n" +
"pg_ukh character varying,\n" +
"pg_tc character varying,\n" +
"problem text,\n" +
"warning text,\n" +
"ident character varying,\n" +
"ident_u character varying,\n" +
"exclude text,\n" +
"expression text,\n" +
"expression_binds text,\n" +
"expression_error text,\n" +
"notes text,\n" +
"oracolumn_id integer,\n" +
"refreshed character varying,\n" +
"refreshed_notes text,\n" +
"oracpgc_uk text,\n" +
"slg_member character varying)\n" +
"   ) loop\n" +
"colrec.id=jsrec.id;\n" +
"colrec.ora_schema=jsrec.ora_schema;\n" +
"colrec.ora_table=jsrec.ora_table;\n" +
"colrec.ora_column=jsrec.ora_column;\n" +
"colrec.ora_type=jsrec.ora_type;\n" +
"colrec.ora_len=jsrec.ora_len;\n" +
"colrec.ora_prec=jsrec.ora_prec;\n" +
"colrec.ora_scale=jsrec.ora_scale;\n" +
"colrec.ora_nullable=jsrec.ora_nullable;\n" +
"colrec.ora_pk=jsrec.ora_pk;\n" +
"colrec.ora_uk=jsrec.ora_uk;\n" +
"colrec.ora_tc=jsrec.ora_tc;\n" +
"colrec.pg_schema=jsrec.pg_schema;\n" +
"colrec.pg_table=jsrec.pg_table;\n" +
"colrec.pg_column=jsrec.pg_column;\n" +
"colrec.pg_column_name=jsrec.pg_column_name;\n" +
"colrec.pg_type=jsrec.pg_type;\n" +
"colrec.pg_len=jsrec.pg_len;\n" +
"colrec.pg_prec=jsrec.pg_prec;\n" +
"colrec.pg_scale=jsrec.pg_scale;\n" +
"colrec.pg_nullable=jsrec.pg_nullable;\n" +
"colrec.pg_func=jsrec.pg_func;\n" +
"colrec.pg_pk=jsrec.pg_pk;\n" +
"colrec.pg_uk=jsrec.pg_uk;\n" +
"colrec.pg_ukh=jsrec.pg_ukh;\n" +
"colrec.pg_tc=jsrec.pg_tc;\n" +
"colrec.problem=jsrec.problem;\n" +
"colrec.warning=jsrec.warning;\n" +
"colrec.ident=jsrec.ident;\n" +
"colrec.ident_u=jsrec.ident_u;\n" +
"colrec.exclude=jsrec.exclude;\n" +
"colrec.expression=jsrec.expression;\n" +
"colrec.expression_binds=jsrec.expression_binds;\n" +
"colrec.expression_error=jsrec.expression_error;\n" +
"colrec.notes=jsrec.notes;\n" +
"colrec.oracolumn_id=jsrec.oracolumn_id;\n" +
"colrec.refreshed=jsrec.refreshed;\n" +
"colrec.refreshed_notes=jsrec.refreshed_notes;\n" +
"colrec.oracpgc_uk=jsrec.oracpgc_uk;\n" +
"colrec.slg_member=jsrec.slg_member;\n" +
"insert into public.ora2pg_col_tmp values(colrec.*);\n" +
"  end loop;\n" +
"  end if;\n" +
"  if reldatarec.destination like '04-params' then\n" +
"   delete from public.ora2pg_proc_par where xout=rxout;\n" +
"   for jsrec in (select * from json_to_recordset(reldatarec.data::json) \n" +
"    as r(xout text,param_code text,param_value text,param_type text,\n" +
"         minv bigint, maxv bigint,unit text))\n" +
"   loop\n" +
"     parrec.xout=jsrec.xout;\n" +
"     parrec.param_code=jsrec.param_Code;\n" +
"     parrec.param_value=jsrec.param_value;\n" +
"     parrec.minv=jsrec.minv;\n" +
"     parrec.maxv=jsrec.maxv;\n" +
"     parrec.unit=jsrec.unit;\n" +
"     parrec.param_type=jsrec.param_type;\n" +
"     insert into public.ora2pg_proc_par values(parrec.*);\n" +
"   end loop; \n" +
"  end if; \n" +
"  if reldatarec.destination like '05-errhndl' then\n" +
"   delete from public.ora2pg_errhndl where xout=rxout;\n" +
"   for jsrec in (select * from json_to_recordset(reldatarec.data::json)\n" +
"   as r(xout text,id bigint,rule_no bigint,slot_name varchar,ora_schema text,ora_table text,\n" +
"   dml_type text,sqlcode text,sqlstate text,pg_constraint text,what_to_do char,condition text,\n" +
"   notes text))\n" +
"   loop\n" +
"   erhrec.xout=jsrec.xout;\n" +
"   erhrec.id=jsrec.id;\n" +
"   erhrec.rule_no=jsrec.rule_no;\n" +
"   erhrec.slot_name=jsrec.slot_name;\n" +
"   erhrec.ora_schema=jsrec.ora_schema;\n" +
"   erhrec.ora_table=jsrec.ora_table;\n" +
"   erhrec.dml_type=jsrec.dml_type;\n" +
"   erhrec.sqlcode=jsrec.sqlcode;\n" +
"   erhrec.sqlstate=jsrec.sqlstate;\n" +
"   erhrec.pg_constraint=jsrec.pg_constraint; \n" +
"   erhrec.what_to_do=jsrec.what_to_do;\n" +
"   erhrec.condition=jsrec.condition;\n" +
"   erhrec.notes=jsrec.notes;\n" +
"   insert into public.ora2pg_errhndl values(erhrec.*); \n" +
"   end loop;\n" +
"  end if;\n" +
" end loop;\n" +
" -- теперь начнём готовиться сравнивать\n" +
" update public.ora2pg_tab_tmp set refreshed='N',refreshed_notes=null;\n" +
" update public.ora2pg_col_tmp set refreshed='N',refreshed_notes=null;\n" +
" \n" +
" -- выявим новые таблицы\n" +
" update public.ora2pg_tab_tmp tmp set refreshed='I',refreshed_notes='New table'\n" +
" where tmp.problem is null and tmp.exclude is null and not exists \n" +
"(select 1 from public.ora2pg_tab t where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n" +
"and t.problem is null and t.exclude is null);\n" +
" GET DIAGNOSTICS new_tab = ROW_COUNT;\n" +
" report_text=report_text||'New tables:'||new_tab||cr;\n" +
" \n" +
" -- выявим исчезающие таблицы\n" +
" update public.ora2pg_tab t set refreshed='D',refreshed_notes='Disappeared table'\n" +
" where t.problem is null and t.exclude is null and\n" +
"not exists (select 1 from public.ora2pg_tab_tmp tmp where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n" +
"and tmp.problem is null and tmp.exclude is null);\n" +
" GET DIAGNOSTICS dis_tab = ROW_COUNT;\n" +
" report_text=report_text||'Disappeared tables:'||dis_tab||cr;\n" +
" -- выявим новые столбцы\n" +
" update public.ora2pg_col_tmp tmp set refreshed='I',refreshed_notes='New column'\n" +
" where  tmp.problem is null and tmp.exclude is null and not exists (select 1 from public.ora2pg_col t where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n" +
" and t.oracpgc_uk=tmp.oracpgc_uk and t.problem is null and t.exclude is null) and\n" +
"exists (select 1 from public.ora2pg_col t2 where t2.ora_schema=tmp.ora_schema and t2.ora_table=tmp.ora_table\n" +
"and t2.problem is null and t2.exclude is null);\n" +
" GET DIAGNOSTICS new_col = ROW_COUNT;\n" +
" report_text=report_text||'New columns:'||new_col||cr;\n" +
" -- выявим исчезающие столбцы\n" +
" update public.ora2pg_col t set refreshed='D',refreshed_notes='Disappeared column'\n" +
" where  t.problem is null and t.exclude is null and\n" +
"not exists (select 1 from public.ora2pg_col_tmp tmp where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n" +
" and t.oracpgc_uk=tmp.oracpgc_uk\n" +
"and tmp.problem is null and tmp.exclude is null)\n" +
" and exists (select 1 from public.ora2pg_col_tmp tmp2 where t.ora_schema=tmp2.ora_schema and t.ora_table=tmp2.ora_table\n" +
"and tmp2.problem is null and tmp2.exclude is null);\n" +
" GET DIAGNOSTICS dis_col = ROW_COUNT;\n" +
" report_text=report_text||'Disappeared columns:'||dis_col||cr;\n" +
" -- выявим столбцы с изменившимся SLG\n" +
" update public.ora2pg_col_tmp tmp set refreshed='U',refreshed_notes='Change log membership'\n" +
" where refreshed='N' and tmp.problem is null and tmp.exclude is null and not exists (select 1 \n" +
"from public.ora2pg_col t where t.ora_schema=tmp.ora_schema and t.ora_table=tmp.ora_table\n" +
"and t.problem is null and t.exclude is null\n" +
" and t.oracpgc_uk=tmp.oracpgc_uk and coalesce(t.slg_member,'N')=coalesce(tmp.slg_member,'N')\n" +
");\n" +
"GET DIAGNOSTICS slg_col = ROW_COUNT;\n" +
"report_text=report_text||'Change log membership columns:'||slg_col||cr;\n" +
" -- если таблица не менялась, а есть изменения в столбцах то пометим её как изменившуюся\n" +
"update public.ora2pg_tab_tmp t set refreshed='C',refreshed_notes='Changes in columns'\n" +
"where refreshed='N' \n" +
"and exists (select 1 from public.ora2pg_col_tmp c where \n" +
" c.ora_schema=t.ora_schema and c.ora_table=t.ora_table\n" +
" and c.refreshed!='N');\n" +
" -- генерация alter xout\n" +
"if new_Tab>0 and XStreamRuleType='schemas' then\n" +
" alter_xout='DECLARE'||cr;\n" +
"  alter_xout=alter_xout||'tables   DBMS_UTILITY.UNCL_ARRAY;'||cr;\n" +
"  alter_xout=alter_xout||'schemas  DBMS_UTILITY.UNCL_ARRAY;'||cr;\n" +
"  alter_xout=alter_xout||'BEGIN'||cr;\n" +
"  alter_xout=alter_xout||'tables(1):=null;'||cr;\n" +
"  new_sch=0;\n" +
"  -- выявим новые схемы\n" +
" for rec in( select distinct ora_schema from public.ora2pg_tab_tmp tmp\n" +
" where tmp.problem is null and tmp.exclude is null and \n" +
"  not exists (select 1 from public.ora2pg_tab t where t.ora_schema=tmp.ora_schema\n" +
"and t.problem is null and t.exclude is null\n" +
") order by 1)loop\n" +
"  new_sch=new_sch+1;\n" +
"  alter_xout=alter_xout||'schemas('||new_sch::text||'):='''||rec.ora_schema||''';'||cr;\n" +
" end loop;\n" +
"if new_sch=0 then\n" +
" alter_xout='';\n" +
"else\n" +
" alter_xout=alter_xout||'DBMS_XSTREAM_ADM.ALTER_OUTBOUND('||cr;\n" +
"  alter_xout=alter_xout||'server_name       =>  '''||rxout||''','||cr;\n" +
"  alter_xout=alter_xout||'table_names       =>  tables,'||cr;\n" +
"  alter_xout=alter_xout||'schema_names      =>  schemas,'||cr;\n" +
"  alter_xout=alter_xout||'add               =>  true,'||cr;\n" +
"  alter_xout=alter_xout||'inclusion_rule    =>  true,'||cr;\n" +
"  alter_xout=alter_xout||'include_dml       =>  true,'||cr;\n" +
"  alter_xout=alter_xout||'include_ddl       =>  true);'||cr;\n" +
"  alter_xout=alter_xout||'END;';\n" +
"insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'1 alter outbound',alter_xout);\n" +
"  alter_xout=alter_xout||cr||'/'||cr;\n" +
"end if;\n" +
"end if;\n" +
" if new_Tab>0 and XStreamRuleType='tables' then\n" +
"  alter_xout='DECLARE'||cr;\n" +
"  alter_xout=alter_xout||'tables   DBMS_UTILITY.UNCL_ARRAY;'||cr;\n" +
"  alter_xout=alter_xout||'schemas  DBMS_UTILITY.UNCL_ARRAY;'||cr;\n" +
"  alter_xout=alter_xout||'BEGIN'||cr;\n" +
"  alter_xout=alter_xout||'schemas(1):=null;'||cr;\n" +
"  itmp=0;\n" +
"  for rec in (select ora_schema||'.'||ora_table otable from public.ora2pg_tab_tmp where refreshed='I' \n" +
"and problem is null and exclude is null  \n" +
"order by 1) loop\n" +
"  itmp=itmp+1;\n" +
"  alter_xout=alter_xout||'tables('||itmp::text||'):='''||rec.otable||''';'||cr;\n" +
"  end loop;\n" +
"  alter_xout=alter_xout||'DBMS_XSTREAM_ADM.ALTER_OUTBOUND('||cr;\n" +
"  alter_xout=alter_xout||'server_name       =>  '''||rxout||''','||cr;\n" +
"  alter_xout=alter_xout||'table_names       =>  tables,'||cr;\n" +
"  alter_xout=alter_xout||'schema_names      =>  schemas,'||cr;\n" +
"  alter_xout=alter_xout||'add               =>  true,'||cr;\n" +
"  alter_xout=alter_xout||'inclusion_rule    =>  true,'||cr;\n" +
"  alter_xout=alter_xout||'include_dml       =>  true,'||cr;\n" +
"  alter_xout=alter_xout||'include_ddl       =>  true);'||cr;\n" +
"  alter_xout=alter_xout||'END;';\n" +
"insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'1 alter outbound',alter_xout);\n" +
"  alter_xout=alter_xout||cr||'/'||cr;\n" +
" end if;\n" +
" -- генерация alter table \n" +
" -- 1 новые таблицы\n" +
" for rec in (select ora_schema||'.'||ora_table otable,ora_schema,ora_table from public.ora2pg_tab_tmp \n" +
" where refreshed='I' and problem is null and exclude is null order by 1) loop\n" +
"  alter_stmt='';\n" +
"  itmp=0;\n" +
"  for rec2 in (select ora_column from public.ora2pg_col_tmp where slg_member='Y' and ora_schema=rec.ora_schema\n" +
"  and ora_table=rec.ora_table order by oracolumn_id) loop\n" +
"  itmp=itmp+1;\n" +
"  if alter_stmt='' then \n" +
"  rlgn=rlgn+1;\n" +
"  alter_stmt='alter table '||rec.otable||' add supplemental log group '||rxout||'_R'||rel_no||'_'||rlgn::text||'(';\n" +
"  end if;\n" +
"  if itmp>1 then alter_stmt=alter_stmt||', ';end if;\n" +
"  alter_stmt=alter_stmt||rec2.ora_column;\n" +
"  if itmp>=32 then\n" +
"  alter_stmt=alter_stmt||') always';\n" +
"  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'2 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n" +
"  alter_stmt=alter_stmt||cr||'/'||cr;\n" +
"  add_slg1=add_slg1||alter_stmt;\n" +
"  itmp=0;\n" +
"  alter_stmt='';\n" +
"  end if;\n" +
"  end loop;\n" +
"  --raise notice 'stmt=%',alter_stmt;\n" +
"  if alter_stmt!='' then\n" +
"   alter_stmt=alter_stmt||') always';\n" +
"  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'2 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n" +
"   alter_stmt=alter_stmt||cr||'/'||cr;\n" +
"   add_slg1=add_slg1||alter_stmt;\n" +
"   itmp=0;\n" +
"   alter_stmt='';\n" +
"  end if;\n" +
" end loop;\n" +
" -- 2 изменившиеся таблицы\n" +
"  -- 2.1 drop\n" +
" itmp=0;\n" +
" for rec in (select ora_schema||'.'||ora_table otable,ora_schema,ora_table from public.ora2pg_tab_tmp where \n" +
" refreshed not in ('I','N') and problem is null and exclude is null order by 1) loop\n" +
" itmp=itmp+1;\n" +
"  if drop_slg='' then\n" +
"  drop_slg='begin'||cr;\n" +
"  drop_slg=drop_slg||'for c in (select log_group_name,owner,table_name from sys.dba_log_groups lg'||cr;\n" +
"  drop_slg=drop_slg||'where lg.log_group_name like '''||upper(rxout)||'%'' and lg.owner||''.''||lg.table_name in(';\n" +
"  if itmp>1 then drop_slg=drop_slg||',';end if;\n" +
"  drop_slg=drop_slg||cr||''''||rec.otable||'''';\n" +
"  end if;\n" +
" end loop;\n" +
" if itmp>0 then\n" +
"  drop_slg=drop_slg||')) loop'||cr;\n" +
"  drop_slg=drop_slg||'execute immediate ''alter table ''||c.owner||''.''||c.table_name||'' drop supplemental log group ''||c.log_group_name;'||cr;\n" +
"  drop_slg=drop_slg||'end loop;'||cr;\n" +
"drop_slg=drop_slg||'end;';\n" +
"  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'3 drop log group for changed tables',drop_slg);\n" +
"drop_slg=drop_slg||cr||'/'||cr;\n" +
" end if;\n" +
"-- 2.2 add\n" +
"for rec in (select ora_schema||'.'||ora_table otable,ora_schema,ora_table from public.ora2pg_tab_tmp where\n" +
" refreshed not in ('I','N') and problem is null and exclude is null order by 1) loop\n" +
"  alter_stmt='';\n" +
"  itmp=0;\n" +
"  for rec2 in (select ora_column from public.ora2pg_col_tmp where slg_member='Y' and ora_schema=rec.ora_schema\n" +
"  and ora_table=rec.ora_table order by oracolumn_id) loop\n" +
"  itmp=itmp+1;\n" +
"  if alter_stmt='' then \n" +
"  rlgn=rlgn+1;\n" +
"  alter_stmt='alter table '||rec.otable||' add supplemental log group '||rxout||'_R'||rel_no||'_'||rlgn::text||'(';\n" +
"  end if;\n" +
"  if itmp>1 then alter_stmt=alter_stmt||', ';end if;\n" +
"  alter_stmt=alter_stmt||rec2.ora_column;\n" +
"  if itmp>=32 then\n" +
"  alter_stmt=alter_stmt||') always';\n" +
"  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'4 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n" +
"  alter_stmt=alter_stmt||cr||'/'||cr;\n" +
"  add_slg2=add_slg2||alter_stmt;\n" +
"  itmp=0;\n" +
"  alter_stmt='';\n" +
"  end if;\n" +
"  end loop;\n" +
"  if alter_stmt!='' then\n" +
"   alter_stmt=alter_stmt||') always';\n" +
"  insert into public.ora2pg_settings_release_script_row(release_id,destination,data)\n" +
"  values(p_id,'4 add log group '||rxout||'_R'||rel_no||'_'||rlgn::text||' for '||rec.otable,alter_stmt);\n" +
"   alter_stmt=alter_stmt||cr||'/'||cr;\n" +
"   add_slg2=add_slg2||alter_stmt;\n" +
"   itmp=0;\n" +
"   alter_stmt='';\n" +
"  end if;\n" +
" end loop;\n" +
"script_text=alter_xout||add_slg1||drop_slg||add_slg2;\n" +
"  \n" +
" -- ну и в конце\n" +
" -- усекаем боевые таблицы\n" +
"truncate table public.ora2pg_tab;\n" +
"truncate table public.ora2pg_col;\n" +
" -- переносим данные\n" +
"insert into public.ora2pg_tab select * from public.ora2pg_tab_tmp;\n" +
"insert into public.ora2pg_col select * from public.ora2pg_col_tmp;\n" +
"\n" +
" update public.ora2pg_settings_release set apply_date=now()::timestamp,apply_error=error_text,\n" +
" apply_report=nullif(report_text,''),\n" +
" apply_sql_script=nullif(script_text,'')\n" +
" where release_id=p_id;\n" +
" /*exception when others then\n" +
"  GET STACKED DIAGNOSTICS error_text = MESSAGE_TEXT;\n" +
" update public.ora2pg_settings_release set apply_date=now()::timestamp,apply_error=error_text where release_id=p_id; \n" +
"*/\n" +
"end;\n" +
"$function$\n" +
";").replace("public.",Main.cfg.pgschema+"."));
    ps.execute();ps.close();
      // query4columns starts with a prefix choosing the connection: PGT:, PG:, ORA: or ORAX:,
      // compared case-insensitively. The rest is the SQL. Its rows give Oracle schema, table,
      // column and a fourth value.
      if(Main.cfg.query4columns!=null && !Main.cfg.query4columns.equals(""))
      {
      conn=null;
      // The prefix tests cannot overlap: "PGT:" does not start with "PG:", and "ORAX:" does not
      // start with "ORA:".
      if(Main.cfg.query4columns.toUpperCase().indexOf("PGT:")==0){conn=pgtconn;stmt=Main.cfg.query4columns.substring(4);}
      if(Main.cfg.query4columns.toUpperCase().indexOf("ORA:")==0){conn=oraconn;stmt=Main.cfg.query4columns.substring(4);}
      if(Main.cfg.query4columns.toUpperCase().indexOf("ORAX:")==0){conn=oraxconn;stmt=Main.cfg.query4columns.substring(5);}      
      if(Main.cfg.query4columns.toUpperCase().indexOf("PG:")==0){conn=pgconn;stmt=Main.cfg.query4columns.substring(3);}
      if(conn==null)
      {
          // An unknown prefix ends go() here, and nothing after this point runs, close() included.
          log("Query for column must begin with ORA: or PG: or ORAX: or PGT:");
          return;
      }
      ps=conn.prepareStatement(stmt);
      rs=ps.executeQuery();
      while(rs.next())
      {
          // an empty fourth column or one starting with '-' excludes the column, otherwise it maps it
          if(rs.getString(4)==null ||rs.getString(4).equals("") || rs.getString(4).charAt(0)=='-' )
          {   
              String excNote="Excluded by query4columns in json config";
              // The note is the fourth value itself unless that value is exactly "-". A "-" gives
              // the default note, while "-legacy" gives "-legacy".
              if(rs.getString(4)!=null && !rs.getString(4).equals("") && !rs.getString(4).equals("-")) excNote=rs.getString(4);
              if(UsrColExc==null)UsrColExc=new HashMap<>();
              // Both maps are keyed by "schema.table", such as "HR.EMP", each holding one inner
              // map per table.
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
              // The fourth value is the inner key and the Oracle column the value. Two Oracle
              // columns given the same fourth value keep only the last one read.
              ColMap.put(rs.getString(4),rs.getString(3));
              UsrColMap.put(OraSchemaOraTable,ColMap);
          }
      }
      rs.close();
      ps.close();
      }
      // The same choice applies to the column list, made after the user rules are loaded and
      // before the old keys are read.
      if(dropold){
      ps=pgconn.prepareStatement("truncate table "+Main.cfg.ora2pg_col);
      ps.execute();
      ps.close();
      }
      else{ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set refreshed='N',refreshed_notes=null");
      ps.execute();
      ps.close();
      }
      // These sets hold what the catalog held before this run. t4d has "schema.table", oc4d Oracle
      // "schema.table.column", pc4d PG "schema.table.column", and ocpc4d the oracpgc_uk keys.
      // Tables returned by query4tables are removed from t4d below, and pc4d and ocpc4d are handed
      // to every Preparer. Keys still in the sets after the pool has finished are deleted from the
      // catalog at the end. With dropold, both catalog tables are already truncated, so the sets
      // start empty.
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
      // tot feeds only the progress display and the session count.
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
      // The table query must return exactly five columns, and columns 1 and 2 form the
      // "schema.table" key checked against t4d. Any other column count prints the query and ends
      // the process with status -1.
      if(rs.getMetaData().getColumnCount()!= 5) {System.out.println("Coumn count="+String.valueOf(rs.getMetaData().getColumnCount()));
              System.out.println("Bad query for tables!\n"+stmt);
              System.out.println("Coumn count="+String.valueOf(rs.getMetaData().getColumnCount()));
              System.exit(-1);
          }
      long startms;
      
      Period p;
      String dur;
      Duration d;
      
      // At most 20 parallel sessions are used, but fewer than 20 tables run on one: tot=15 gives 1
      // session, tot=20 gives 20.
      int sessions=20;

      startms=System.currentTimeMillis();

      if(tot<sessions)sessions=1;
      Connection[] pgconns=new Connection[sessions];
      Connection[] pgtconns=new Connection[sessions];
      Connection[] oraconns=new Connection[sessions];
      PreparedStatement[][] psps=new  PreparedStatement[sessions][];

      ExecutorService rThreadPool = Executors.newFixedThreadPool(sessions);
      ReentrantLock[] locks=new ReentrantLock[sessions];
      // pg_index.indnullsnotdistinct exists from PostgreSQL 15 on. For an older target server,
      // PG_CON reads the constant false in its place.
      if(pgtconn.getMetaData().getDatabaseMajorVersion()<15)
      {
          PG_CON=PG_CON.replace("i.indnullsnotdistinct","false");
      }
      // Each session gets its own PG, target PG and Oracle connection, its own lock, and 15
      // statements. 0 is the table insert, 1 dba_tables, 2 XStream support, 3 target table lookup,
      // 4 Oracle columns, 5 target columns, 6 and 7 column inserts, and 8 the column update. 9
      // reads target constraints, 10 Oracle constraints, and 11 to 14 are the PG and Oracle PK/UK
      // updates.
      for(int i=0;i<sessions;i++)
      {      
          locks[i]=new ReentrantLock();
          psps[i]=new  PreparedStatement[15];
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
          // For an Oracle major version below 12, the EXTERNAL flag is replaced by the constant
          // 'N', so the query does not read that column there.
          if(oraconns[i].getMetaData().getDatabaseMajorVersion()<12)
            psps[i][1]=oraconns[i].prepareStatement(DBA_TABLES.replace("substr(EXTERNAL,1,1)","'N'"));
          else psps[i][1]=oraconns[i].prepareStatement(DBA_TABLES);
          
          psps[i][2]=oraconns[i].prepareStatement(X_SUP);
          psps[i][3]=pgtconns[i].prepareStatement(PG_TABLES);
          psps[i][4]=oraconns[i].prepareStatement(DBA_COLUMNS);
          psps[i][5]=pgtconns[i].prepareStatement(PG_COLUMNS);
          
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

      // Futures are queued in submission order. put blocks once 20000 are waiting, which limits
      // how far table reading runs ahead of the timer thread that drains them.
      final BlockingQueue<Future<Long>> results = new LinkedBlockingQueue<>(20000);
      Timer tmr=new Timer();
      // Runs once, 100 ms after scheduling, and stays in this loop. It waits on each future in
      // turn and adds its result to curCount until a result of -1 arrives. Then it sets stopFlag,
      // which ends the progress loop below. An ExecutionException is dropped and y keeps the
      // previous value.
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

      String[] cols;
      StringBuilder tk;
      
      int bwi=0;
      while (rs.next())
      {        
          tk=new StringBuilder();
          cols=new String[5];
          for(int i=1,j=0;i<6;i++,j++)
          {cols[j]=rs.getString(i);}
          tk.append(rs.getString(1));tk.append('.');tk.append(rs.getString(2));
          // A table the query still returns has not vanished, so it leaves t4d.
          if(t4d.contains(tk.toString())){t4d.remove(tk.toString());}
         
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
          if (++bwi >= sessions) {bwi=0;}
          
      }
      // a Preparer without data closes the queue
      results.put(rThreadPool.submit(new Preparer(null,null,null,null,null,null,null,null,null,null)));
      // The progress line prints once a second. With a console, '\r' rewrites it in place;
      // otherwise each update is a new line.
      while(!stopFlag)
      {
          d=new Duration(startms,System.currentTimeMillis());
          p=d.toPeriod();
          dur=String.format("%02d %02d:%02d:%02d",p.getDays(),p.getHours(),p.getMinutes(),p.getSeconds());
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
      while(!results.isEmpty())
      {
         d=new Duration(startms,System.currentTimeMillis());
          p=d.toPeriod();
          dur=String.format("%02d %02d:%02d:%02d",p.getDays(),p.getHours(),p.getMinutes(),p.getSeconds());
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
      rThreadPool.shutdown();
      rThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
      while(!rThreadPool.isTerminated())
      {Thread.sleep(100);}
      tmr.cancel();
      // pgconns are committed before they close. An exception on one session is ignored, so the
      // remaining sessions are still closed.
      for(int i=0;i<sessions;i++)
      {
          try{        
              for(int j=0;j<14;j++)psps[i][j].close();
          oraconns[i].close();
          pgconns[i].commit();
          pgconns[i].close();
          pgtconns[i].close();
          }catch(Exception e){}
      }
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
        int n=ps.executeUpdate();
        ps.close();
      
          // удаляем записи об исчезнувших таблицах
          ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_tab+" where ora_schema=? and ora_table=?;\ndelete from "+Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=?;\n");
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
          if(ver=='2')
          {
            cnt=0;
            ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_col+" where oracpgc_uk=?\n");
            // Only tables still 'N' get the note; a table already marked keeps its own. coalesce
            // gives 'Delete column ID' when the notes are null. Otherwise it gives the old notes,
            // a newline, and that text.
            ps2=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set refreshed='U',refreshed_notes=coalesce(refreshed_notes||chr(10)||'Delete column '||?,'Delete column '||?) where refreshed='N'  and ora_schema=? and ora_table=?");

            for(String ocpc:ocpc4d)
            {
                ps.setString(1,ocpc);
                n=ps.executeUpdate();
                cnt+=n;
                if(n>0)
                {
                    // ocpc is the six-part oracpgc_uk key: indexes 0 to 2 are the Oracle schema,
                    // table and column, and index 5 is the PG column. The note names the Oracle
                    // column and falls back to the PG column when the Oracle part is empty.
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
                    ps2.setString(3,ocpc.split("\\.")[0]);
                    ps2.setString(4,ocpc.split("\\.")[1]);
                    ps2.execute();
                }
            }
          }
          else
          {
            cnt=0;
          ps=pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=? and ora_column=?\n");
          ps2=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set refreshed='U',refreshed_notes=coalesce(refreshed_notes||chr(10)||'Delete column '||?,'Delete column '||?) where refreshed='N'  and ora_schema=? and ora_table=?");


          // In layout 1, every Oracle key left in oc4d is deleted. n>0 means a row existed, and
          // only then is the owning table flagged.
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
ps=pgconn.prepareStatement("select count(*),case refreshed when 'I' then ' new tables definition'  when 'U' then ' updates table definition'  when 'N' " +
"then ' non-changes table definition' end from "+Main.cfg.ora2pg_tab+" group by refreshed");
rs=ps.executeQuery();
while(rs.next())log(rs.getString(1)+rs.getString(2));
ps.close();
      if(cnt>0) log(cnt+" delete column definition");
    
      log("work with sequence...");
      // The sequence table names its constraints the same way as ora2pg_tab: "s.ora2pg_seq" gives
      // ora2pg_seq_pk and ora2pg_seq_uk.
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
      // The sequence list is rebuilt on every run that has query4sequences, whatever dropold says.
      // Rows are Oracle owner, Oracle name, PG schema and PG name. Each is looked up on both
      // sides, and a sequence missing on one side leaves its five values null. All rows of one run
      // share the timestamp sds.
      if(Main.cfg.query4sequences!=null && !Main.cfg.query4sequences.equals(""))
      {
      ps=pgconn.prepareStatement(TRUNC_SEQTAB.replace("<table>",Main.cfg.ora2pg_seq));
      ps.execute();
      ps.close();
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
         if(rs3.next()){
          // PG_SEQ and DBA_SEQ both return last value, max, min, increment and cache, in that
          // order.
          plv=rs3.getString(1);pmaxv=rs3.getString(2);pminv=rs3.getString(3);pincr=rs3.getString(4);pcch=rs3.getString(5);
         }rs3.close();
          ps4.setString(1,rs.getString(1));
          ps4.setString(2,rs.getString(2));
          rs4=ps4.executeQuery();
          if(rs4.next()){
              olv=rs4.getString(1);omaxv=rs4.getString(2);ominv=rs4.getString(3);oincr=rs4.getString(4);occh=rs4.getString(5);
          }rs4.close();
          // INS_SEQTAB binds run Oracle owner and name, five Oracle values, PG schema and name,
          // five PG values, then the timestamp.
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
      // Only the 'public.ora2pg_tab' text in COMMENTS is pointed at the configured table. A
      // failure is logged and preparation goes on.
      try{ps=pgconn.prepareStatement(COMMENTS.replace("public.ora2pg_tab",Main.cfg.ora2pg_tab));
      ps.execute();
      }
      catch(SQLException ex){this.log("Cah't create comments:"+ex.toString());
      
      }   
      ps.close();
      check();
      checkReplicationCondition();
      checkDiscardQuery();
      split();
      sqlAsSys();
      // The four script generators run only when sqlSL2() returns true.
      if(sqlSL2())
       {  
      sqlCX();
      sqlAX();
      sqlRSX();
      sqlDX();
       }
    close();
    }


/**
 * stopFlag is set by the timer thread once the terminating -1 result is taken, and curCount sums
 * the task results.
 */
boolean stopFlag=false;
long curCount=0;

}
