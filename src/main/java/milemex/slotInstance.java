/*
 * Applies the change stream of one replication slot to a target Postgres database, on a thread of
 * its own. The constructor opens two connections. The maintainer connection (pgconn) runs in
 * autocommit mode and takes error-log rows, user decisions and the final status. The target
 * connection (pgtconn) is committed by hand. The constructor then restores or inserts the slot's
 * saved commit position. run() drains DMLs from a slotTxQueue: getBatch groups consecutive
 * compatible DMLs, procBatch binds and executes them, and each COMMIT first writes the position
 * through updTInfo, so data and position commit together. Any failure goes through procError,
 * which logs a row and then settles on skip, repeat, restart or abort by rule, by a database
 * column or by console input. The per-transaction state TxErrors4Skip and TxErr4Repeat is cleared
 * at every successful commit.
 */
package milemex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.postgresql.PGConnection;
import org.postgresql.util.PSQLException;

/**
 * One object per slot; its thread runs run(). The fields below are shared state between the
 * queue-draining loop and the error handling, and several are reset at each commit or batch.
 */
public class slotInstance implements Runnable {
    /**
     * Guards history. add2history and clearHistory lock it only when the current thread does not
     * already hold it, and unlock it in finally whenever it is held.
     */
    ReentrantLock lockhistory=new ReentrantLock();
    /**
     * Guards PgDMLStat for setPsDMLStat and setPgDMLStat, using the same check-before-lock pattern
     * as lockhistory.
     */
    public ReentrantLock lockPgDMLstat  =new ReentrantLock();
    
    /**
     * Execution time of the current batch in milliseconds. procBatch sets it to -1 first and
     * leaves it there when nothing is executed, for example when every DML was skipped or
     * ApplyToPg is off; the update-count checks and the statistics update then do not run, since
     * they need a value of zero or more.
     */
    long batchexedur=0;
    /**
     * Set true just before a batch executes and false only by the BatchUpdateException handler;
     * counters and statistics are updated only while it is true.
     */
    boolean batchok=false;
    /**
     * Running byte total of the DMLs in ListDML. getBatch adds to it, and run and procBatch reset
     * it to 0; bytes of DMLs skipped inside the batch stay counted.
     */
    long ListDMLBytes=0;
    /**
     * Handed out at most once: getSCN2Skip returns a copy and clears this field.
     */
    private HashSet<Long> SCN2Skip=null;
    
    static final String SIIF="Slot instance internal DMLs file";
    
    //Where At text
    static final String WOTHER   ="Other operatons in utility code";
    /**
     * Phase labels used as the where argument of procError and stored in the phase column of the
     * error log. Only WEXE can make an error skippable. WPRST, WBIND, WABTC, WEXE, WCLO, WUPDTI
     * and the literal COMMIT make it repeatable, and only for SQL exceptions with error processing
     * enabled.
     */
    static final String WUPDTI   ="Update SCN and position info in target Postgres";
    static final String WPRST    ="Prepare statement";
    static final String WBIND    ="Bind";
    static final String WABTC    ="Add batch";
    static final String WEXE     ="Execute batch";
    static final String WCLO     ="CloseBatch";
    static final String WSDI     ="Set ORA2PG.DISCARD";
    static final String WGDI     ="Get ORA2PG.DISCARD";
    static final String WCDI     ="Execute discard query";
    
    /**
     * format('%I', name) returns the name quoted as an identifier only when quoting is needed; tos
     * uses it.
     */
    static final String PSTOI="select format('%I',?)";
    /**
     * The <table> placeholder is replaced with Main.cfg.ora2pg_slots_t at prepare time; bind 1 is
     * xout and bind 2 is the slot name.
     */
    static final String GETTPOS="select lastcommitpos,lastcommitscn from <table> where xout=? and slot_name=?";
    static final String TABLE="<table>";
    /**
     * Slot-row insert with the same placeholder; binds 3 and 4 take the position bytes and SCN, or
     * NULLs when no starting point is known.
     */
    static final String INSTINFO="insert into <table> (xout,slot_name,lastcommitpos,lastcommitscn) values(?,?,?,?)";
    /**
     * Polled by procError every 200 ms while it waits for an operator to fill user_decision on the
     * logged error row.
     */
    static final String GETUSRSOL="select user_decision from "+Main.cfg.ora2pg_errlog+" where id=?";
    /**
     * set_config with is_local true sets the custom counter to 0 for the current transaction only;
     * procBatch runs it before batches on tables in mode 'C'.
     */
    static final String SETORA2PG_DISCARD="select set_config('ORA2PG.DISCARD','0',true)";
    /**
     * Read back after execution and added to the update count, so rows counted in ORA2PG.DISCARD
     * by the target session count as affected.
     */
    static final String GETORA2PG_DISCARD="select current_setting('ORA2PG.DISCARD',false)::int";
    
    /**
     * Thirty binds, numbered in the SQL comments to match the setters in procError. xout is
     * inlined as a literal, and returning id supplies IdInErrorLog, which the skip and repeat
     * records and the decision poll refer to.
     */
    static final String INSERR="INSERT INTO \n"
             +"  "+Main.cfg.ora2pg_errlog+"\n"
             +"(\n"
             +"  xout,\n"
             +"  err_timestamp,\n"
             +"  slot_name,\n"
             +"  sql_code,\n"
             +"  sql_state,\n"
             +"  ora_schema,\n"
             +"  ora_table,\n"
             +"  pg_schema,\n"
             +"  pg_table,\n"
             +"  pg_constraint,\n"
             +"  dmltype,\n"
             +"  message,\n"
             +"  srcstmt,\n"
             +"  synstmt,\n"
             +"  noinbatch,\n"
             +"  noinbind,\n"
             +"  position,\n"
             +"  scn,\n"
             +"  phase,\n"
             +"  batchdmls,\n"
             +"  batchbytes,\n"
             +"  txdmls,\n"
             +"  txbytes,\n"
             +"  pgsession_state,\n"
             +"  repeat_mode,\n"
             +"  stack_trace,\n"
             +"  repeat_possible,\n"
             +"  skip_possible,\n"
             +"  skip_by_rule_no,\n"
             +"  pg_maintainer_pid,\n"
             +"  repeat_tx_by_rule_no,\n"
             +"  repeat_unsuccessful)\n"
             +"VALUES (\n"
             +"  '"+Main.cfg.xout+"',\n"
             +"  clock_timestamp(),\n"
             +"  ?,-- 1 slot_name\n"
             +"  ?,-- 2 sql_code\n"
             +"  ?,-- 3 sql_state\n"
             +"  ?,-- 4 ora_schema\n"
             +"  ?,-- 5 ora_table\n"
             +"  ?,-- 6 pg_schema\n"
             +"  ?,-- 7 pg_table\n"
             +"  ?,-- 8 pg_constraint,\n"
             +"  ?,-- 9 dmltype\n"
             +"  ?,--10 message\n"
             +"  ?,--11 srcstmt\n"
             +"  ?,--12 synstmt\n"
             +"  ?,--13 noinbatch,\n"
             +"  ?,--14 noinbind\n"
             +"  ?,--15 position\n"
             +"  ?,--16 scn\n"
             +"  ?,--17 phase\n"
             +"  ?,--18 batchdmls\n"
             +"  ?,--19 batchbytes\n"
             +"  ?,--20 txdmls\n"
             +"  ?,--21 txbytes\n"
             +"  ?,--22 pgsession_state\n"
             +"  ?,--23 repeat_mode\n"
             +"  ?,--24 stack_trace\n"
             +"  ?,--25 repeat_possible\n"
             +"  ?,--26 skip_possible\n"
             +"  ?,--27 skip_by_rule_no\n"
             +"  ?, --28 pg_maintainer_pid\n"
             +"  ?, --29 repeat_tx_by_rule_no\n"
             +"  ? --30 repeat_unsuccessful\n"
             +") returning id";
    
    /**
     * Updating pg_settings works like SET in Postgres. These four statements run as one prepared
     * text, and only the first has binds: application name, a 100000 ms statement timeout,
     * idle-session timeout off, and the replica replication role, under which ordinary triggers do
     * not fire. Because pgtconn does not autocommit, the settings last only after a commit.
     */
    static final String PGSLOTSETTINGS="update pg_settings set setting='MileMex '||?||' slot:'||? where name='application_name';\n"
                                       +"update pg_settings set setting='100000' where name='statement_timeout';\n"
                                       +"update pg_settings set setting='0' where name='idle_session_timeout';\n"
                                       +"update pg_settings set setting='replica' where name='session_replication_role'";
    
    /**
     * Final status write run on pgconn when run() exits: bind 1 is the status, bind 2 the slot
     * name, and the rate and session-state columns are cleared.
     */
    static final String UPDINFOLAST="update "+Main.cfg.ora2pg_slots_t
                                           +" set pgsession_state=null,rate_out_bytes=0,when_status_changed=clock_timestamp(),status=? "
                                           +"where xout='"+Main.cfg.xout+"'"
                                           +"and slot_name=?";//1slot name
    /**
     * Binds 3 and 4 are set once, when the statement is prepared; binds 1 and 2 get the commit
     * position and SCN on each updTInfo call.
     */
    static final String UPDTINFO="update "+Main.cfg.ora2pg_slots_t
                                        +" set  lastcommitpos=?,lastcommitscn=?"
                                        +" where xout=?"//3
                                        +" and slot_name=?";//4
    /**
     * Oracle session tagging, run only on the connection that isDiscard opens for discard queries.
     */
    static final String SETMODULED="begin dbms_application_info.set_module('Ora2PgSyncXd', '"+Main.cfg.xout+"'); end;";
    /**
     * The slot name is appended to the client info through the single bind.
     */
    static final String SETCLINFOD="begin dbms_application_info.set_client_info('Ora2PgSyncXd "+Main.cfg.xout+" '||?); end;";
    
    //slot connection
    Thread thread;
    /**
     * Maintainer connection in autocommit mode: error-log inserts, decision polling, the final
     * status update and tos identifier quoting.
     */
    Connection pgconn;
    /**
     * Target connection with autocommit off. Batches and the position update share its open
     * transaction until updTInfo commits; procError rolls it back, and restorePgTconn replaces it.
     */
    Connection pgtconn;
    /**
     * Opened lazily by the first discard query whose table has disc_db 'o', and closed at the end
     * of run().
     */
    Connection oraconn=null;
    /**
     * Prepared on pgtconn so that the position update commits in the same transaction as the
     * applied DMLs.
     */
    PreparedStatement ps4updTInfo;
    ResultSet rs;
    String name;
    /**
     * Per-slot counters, status, repeat mode and commit position, updated here as DMLs are
     * dequeued and applied.
     */
    slotQueue queue;
    /**
     * Set by a stop-point commit or by abort; the run loop and the decision poll in procError both
     * end when it is true.
     */
    AtomicBoolean slotShutdown=new AtomicBoolean(false);
    /**
     * Text lines of recent activity, capped at Main.cfg.historyDepth entries by add2history.
     */
    ArrayList<String> history=new ArrayList<String>();
    /**
     * Slot name plus a colon, used as the prefix of every log line.
     */
    String sndd;//slot name double dot
    /**
     * True after a COMMIT has been written to history; any applied batch resets it, so a run of
     * empty commits adds one history line.
     */
    Boolean isLastLCRcommit=false;
    
    //flags
    replicator repl;
    /**
     * Volatile so that setDebug from another thread takes effect in the loop without further
     * locking.
     */
    public volatile boolean debug=Main.cfg.Debug;
    /**
     * Checked after each loop iteration; run() resets the queue counters and clears the flag.
     */
    public volatile boolean resetCounters=false;
    /**
     * Time of the last updInfo; run() calls updInfo again once more than 2000 ms have passed.
     */
    long whenupdateinfo=System.currentTimeMillis();
    /**
     * Start of the current rate sample, together with the two byte counters below it.
     */
    long lastupdateRate=System.currentTimeMillis();
    long lastOutBytes4Rate=0;
    long lastInBytes4Rate=0;
    /**
     * Refreshed by restorePgTconn so that it always names the current target session.
     */
    public int pgPID=0;//target Postgres backend PID
    /**
     * Rebuilt at the start of every procError call and passed to repl.evalRules4HndlError for rule
     * matching.
     */
    Error4Hndl lastError4Skip=null;
    /**
     * These factories and the decompressor are static, so every slot instance shares them and each
     * constructor reassigns them.
     */
    public static LZ4Factory lz4fNative;
    public static LZ4Factory lz4fJAVA;
    public static LZ4FastDecompressor lz4d;
    /**
     * Transaction-level queue: getElement polls it, getBatch peeks and removes from it, commits
     * call commit(), and repeat decisions call switchToRepeat().
     */
    slotTxQueue stxq;
    /**
     * Error-log insert prepared once on pgconn and reused; ers holds its returned id.
     */
    PreparedStatement eps;
    ResultSet ers;
    
    // When transaction is processing and need skip errors - add record in HashMap by DML SeqNo
    public class TxErr4Skip{
        /**
         * Id returned by the error-log insert for the failing DML.
         */
        long IdInErrorLog;
        /**
         * SCN and position of the failing DML. For a repeat, the position is compared with the
         * next failure to detect a repeat that did not help.
         */
        long scn;
        byte[] pos;
        Integer ruleno;//can be NULL if error skipped by user decision, not by rule
    }
    //current skipped errors in transaction
    HashMap<Long,TxErr4Skip> TxErrors4Skip=null;
    
    // Current DMLs in batch
    List<dml> ListDML=null;
    
    //Current repeated transaction
    TxErr4Skip TxErr4Repeat=null;
    
    //Tables statistics
    HashMap<String,tablestat> PgDMLStat=null;
    
    /**
     * Prepared lazily on pgtconn by procBatch and set back to null by restorePgTconn, so they are
     * prepared again on a new connection.
     */
    PreparedStatement PsSetOra2PgDiscard=null;
    PreparedStatement PsGetOra2PgDiscard=null;
    /**
     * Discard queries prepared once per Oracle schema.table key, on oraconn or pgtconn depending
     * on the table's disc_db; restorePgTconn empties the cache.
     */
    HashMap<String,PreparedStatement> DiscardQueryes=null;
    ResultSet RsOra2PgDiscard=null;
    
    //constructor
    public slotInstance(String _slotName, slotQueue _slotQueue,replicator _repl)throws IOException,SQLException{
        // Settings are copied from the replicator before any connection opens, because errors
        // below are logged through repl.
        repl=_repl;
        name=_slotName;
        debug=repl.debug;
        sndd=name+':';
        queue=_slotQueue;
        //Create tables stat hash map
       if(repl.PgDMLStat)PgDMLStat=new HashMap<String,tablestat>();
        //Set up LZ4 factory;
        try {
                // Loading the native LZ4 library can fail with an Error rather than an Exception,
                // which is why UnsatisfiedLinkError and ExceptionInInitializerError are caught on
                // their own; either way the code falls back to the unsafe Java factory.
                lz4fNative=LZ4Factory.nativeInstance();
        } catch (java.lang.UnsatisfiedLinkError | ExceptionInInitializerError e ) {
                lz4fNative=null;
                lz4fJAVA=LZ4Factory.unsafeInstance();
        }catch(Exception e) {
            lz4fNative=null;
            lz4fJAVA=LZ4Factory.unsafeInstance();
        }
        // The second assignment runs after the first, so when both factories are set the Java
        // decompressor is the one used.
        if(lz4fNative!=null)lz4d=lz4fNative.fastDecompressor();
        if(lz4fJAVA!=null)  lz4d=lz4fJAVA.fastDecompressor();
        try {
            // The maintainer connection autocommits, so every error-log row is visible at once to
            // whoever sets user_decision.
            pgconn=DriverManager.getConnection("jdbc:postgresql://"+Main.cfg.pgdb,Main.cfg.pguser,Main.cfg.pgpassword);
            pgconn.setAutoCommit(true);
            pgtconn=DriverManager.getConnection("jdbc:postgresql://"+Main.cfg.pgtdb,Main.cfg.pgtuser,Main.cfg.pgtpassword);
            // The cast to PGConnection relies on the PostgreSQL JDBC driver; the backend PID
            // identifies this slot's target session.
            pgPID=((PGConnection) pgtconn).getBackendPID();
            // From here on the session settings, the position read or insert, and later batches
            // run inside explicit transactions.
            pgtconn.setAutoCommit(false);
            
            // SET application_name PREPARED STATEMT
            PreparedStatement ps=pgtconn.prepareStatement(PGSLOTSETTINGS);
            ps.setString(1, Main.cfg.xout);
            ps.setString(2, name);
            // execute() runs all four statements of PGSLOTSETTINGS in one call.
            ps.execute();
            ps.close();
            
            // SET TIME ZONE
            ps=pgtconn.prepareStatement(repl.SetPgtTZ);
            ps.execute();
            ps.close();
            
            //LOG TO errlog PS
            eps=pgconn.prepareStatement(INSERR);
            
            //PS UPDTINFO
            ps4updTInfo=pgtconn.prepareStatement(UPDTINFO);
            ps4updTInfo.setString(3, Main.cfg.xout);
            ps4updTInfo.setString(4, name);
            
            // PS for read  pos info from Postgres
            ps=pgtconn.prepareStatement(GETTPOS.replace(TABLE, Main.cfg.ora2pg_slots_t));
            ps.setString(1, Main.cfg.xout);
            ps.setString(2, name);
            // At most one row is expected per xout and slot name; only the first is read.
            rs=ps.executeQuery();
            if(rs.next()) {
                // saved position found - apply it
                queue.setStatus("STARTING");
                // A saved position is restored into the queue with no source timestamp, and the
                // status becomes STARTING.
                queue.setLastCommitPosition(rs.getBytes(1),rs.getLong(2),null);
                rs.close();
                ps.close();
                // The commit ends the transaction that holds the session settings, so a later
                // rollback in procError cannot undo them.
                pgtconn.commit();
            }else{
                // no saved position - insert slot record
                rs.close();
                ps.close();
                ps=pgtconn.prepareStatement(INSTINFO.replace(TABLE, Main.cfg.ora2pg_slots_t));
                ps.setString(1, Main.cfg.xout);
                ps.setString(2, name);
                // A starting point is written only when both minSCN is non-zero and minPos is
                // present; otherwise the row gets NULLs and the queue position is left as it was.
                if((repl.minSCN!=0)&&(repl.minPos!=null)) {
                    ps.setBytes(3, repl.minPos);
                    ps.setLong (4, repl.minSCN);
                    queue.setLastCommitPosition(repl.minPos, repl.minSCN,null);
                }else {
                    ps.setNull(3, Types.BINARY);
                    ps.setNull(4, Types.BIGINT);
                }
                ps.execute();
                // Commits the new slot row together with the session settings.
                pgtconn.commit();
            }
            // Created last, after the queue position is settled.
            stxq=new slotTxQueue(this);
        }catch(SQLException sex) {
            // The failure is logged under the slot name and rethrown, so the caller does not get a
            // half-built slot.
            repl.log("Error when create slot "+name);
            throw sex;
        }
    }
    
    /**
     * Adds one batch entry with fourteen binds to the caller's statement for each statistics key,
     * and marks the key flushed. With all false, keys already flushed are left out. Returns the
     * number of entries added; executing the batch is the caller's job. Keys have the form
     * schema.table.TYPE, so public.orders.INSERT splits into public, orders and INSERT.
     */
    int setPsDMLStat(PreparedStatement ps4upd,boolean all)throws SQLException{
        // The DUMMY slot applies nothing, so it has no statistics.
        if(name.equals("DUMMY"))return 0;
        
        int rc=0;
        
        if(!lockPgDMLstat.isHeldByCurrentThread())lockPgDMLstat.lock();
        try{
            if(PgDMLStat==null)PgDMLStat=new HashMap<String,tablestat>();
            for(String key:PgDMLStat.keySet()) {
                // Flushed keys are written again only when all is true; setPgDMLStat clears the
                // flag whenever a key changes.
                if(PgDMLStat.get(key).flushed&&(!all)) continue;
                rc++;
                ps4upd.setString(1, name);
                String[] std=key.split("\\.");
                ps4upd.setString(2,std[0]);//schema
                ps4upd.setString(3,std[1]);//table
                ps4upd.setString(4,std[2]);//DML type
                ps4upd.setLong(5,PgDMLStat.get(key).count);
                ps4upd.setLong(6,PgDMLStat.get(key).totaltme);
                ps4upd.setLong(7,PgDMLStat.get(key).mintime);
                ps4upd.setLong(8,PgDMLStat.get(key).maxtime);
                ps4upd.setTimestamp(9,new Timestamp(PgDMLStat.get(key).first_change));
                ps4upd.setTimestamp(10,new Timestamp(PgDMLStat.get(key).last_change));
                ps4upd.setString(11,replicator.yn(PgDMLStat.get(key).split));
                ps4upd.setLong(12,PgDMLStat.get(key).bytes);
                ps4upd.setLong(13,PgDMLStat.get(key).lasttime);
                ps4upd.setLong(14,PgDMLStat.get(key).firsttime);
                ps4upd.addBatch();
                // The key counts as flushed once it is in the batch, before the caller executes
                // it.
                PgDMLStat.get(key).flushed=true;
            }
        } finally {
            if(lockPgDMLstat.isHeldByCurrentThread()) lockPgDMLstat.unlock();
        }
        return rc;
    }
    
    /**
     * Merges one measurement into the statistics for pg_schema.pg_table.dml_type. The per-DML time
     * is dur/cnt in integer milliseconds: cnt 4 with dur 10 records 2 as min, max and last.
     * Callers pass cnt of at least 1. procBatch calls only when batchexedur is above -1, which
     * implies a non-empty batch.
     */
    void setPgDMLStat(String ora_schema,String ora_table,String pg_schema,String pg_table,String dml_type,int cnt,long dur,long bytes) {
        if(name.equals("DUMMY"))return;
        
        String pg_table_name_DML_type=new StringBuilder(pg_schema).append('.')
                                                                  .append(pg_table).append('.')
                                                                  .append(dml_type).toString();
        if(!lockPgDMLstat.isHeldByCurrentThread())lockPgDMLstat.lock();
        if(PgDMLStat==null)PgDMLStat=new HashMap<String,tablestat>();
        // An existing key only accumulates: count, total time and bytes grow, min and max widen,
        // the last time is replaced, and the key is marked unflushed.
        if(PgDMLStat.containsKey(pg_table_name_DML_type)) {
            tablestat ts=PgDMLStat.get(pg_table_name_DML_type);
            ts.count+=cnt;
            ts.last_change=System.currentTimeMillis();
            ts.flushed=false;
            ts.maxtime=Math.max(ts.maxtime, dur/cnt);
            ts.mintime=Math.min(ts.mintime, dur/cnt);
            ts.lasttime=dur/cnt;
            ts.totaltme+=dur;
            ts.bytes+=bytes;
        }else{
            tablestat ts=new tablestat();
            String ora_name=new StringBuilder(ora_schema).append('.').
                                               append(ora_table).toString();
            // The split flag is looked up once, when the key is first seen, using the Oracle
            // schema.table name; the table must be in repl.o2ptables.
            if(repl.o2ptables.get(ora_name).split!=null) {
                ts.split=true;
            }else ts.split=false;
            ts.count=cnt;
            ts.first_change=System.currentTimeMillis();
            ts.last_change=ts.first_change;
            ts.flushed=false;
            ts.maxtime=dur/cnt;
            ts.mintime=dur/cnt;
            ts.lasttime=dur/cnt;
            // firsttime keeps the per-DML time of the first measurement and is never updated
            // afterwards.
            ts.firsttime=dur/cnt;
            ts.totaltme=dur;
            ts.bytes=bytes;
            PgDMLStat.put(pg_table_name_DML_type,ts);
        }
        if(lockPgDMLstat.isHeldByCurrentThread())lockPgDMLstat.unlock();
    }
    
    void clearHistory() {
        if(!lockhistory.isHeldByCurrentThread())lockhistory.lock();
        try {
            // A null or empty list needs no clearing; the finally block still releases the lock.
            if(history==null) {
                return;
            }else if(history.size()==0) {
                return;
            }
            history.clear();
        } finally {
            if(lockhistory.isHeldByCurrentThread()) lockhistory.unlock();
        }
    }
    
    /**
     * Appends one line describing a batch or commit, evicting the oldest line first when the list
     * is full. A batchDmls of -1 marks a discarded DML, shown as one DML with a DISCARD tag and
     * only when ShowDiscardDMLhistory is on.
     */
    void add2history(dml DML,int batchDmls,long batchBytes) {
        boolean discard=false;
        
        if(batchDmls==-1) {// Discard DML
            if(!repl.ShowDiscardDMLhistory) return;
            discard=true;
            batchDmls=1;
        }
        
        // A depth below 1 turns history off; the check comes before locking.
        if(Main.cfg.historyDepth<1)return;
        if(!lockhistory.isHeldByCurrentThread())lockhistory.lock();
        try {
            StringBuilder sb=new StringBuilder();
            
            // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff; substring(11) drops the date
            // and the space and keeps the time of day.
            sb.append(DML.sourceTimestamp.toString().substring(11));
            sb.append(':');
            if(discard) {
                sb.append("DISCARD");
                sb.append(':');
            }
            
            // Evicting before adding keeps the size at most historyDepth.
            if(history.size()>=Main.cfg.historyDepth)history.remove(0);
            
            // For a truncate the statement text itself is the line; the return still releases the
            // lock through finally.
            if(DML.type.equals("TRUNCATE TABLE")) {
                sb.append(DML.stmt);
                history.add(sb.toString());
                return;
            }
            
            sb.append(DML.type);
            sb.append(' ');
            
            // INSERT falls through to the DELETE and UPDATE cases. The type check adds " from "
            // only for DELETE, and all of these then append schema.table, preferring Postgres
            // names, with the counts in brackets. Example: hh:mm:ss.f:INSERT  into s.t(3)(420)(7),
            // meaning 3 DMLs, 420 bytes and 7 ms of execution; a discard-query time in a fourth
            // bracket appears only when present.
            switch(DML.type) {
                case "DDL":
                                    if(DML.pg_schema!=null) sb.append(DML.pg_schema);
                                    else sb.append(DML.ora_schema);
                                    sb.append('.');
                                    if(DML.pg_table!=null) sb.append(DML.pg_table);
                                    else sb.append(DML.ora_table);
                                    if(DML.stmt!=null) {
                                        sb.append(':');
                                        sb.append(DML.stmt);
                                    }
                                    break;                                
                case "INSERT":
                                    sb.append(" into ");
                case "DELETE":
                                    if((DML.type.equals("DELETE")))sb.append(" from ");
                case "UPDATE":
                case "SELF-UPDATE":
                    
                                    if(DML.pg_schema!=null) sb.append(DML.pg_schema);
                                    else sb.append(DML.ora_schema);
                                    sb.append('.');
                                    if(DML.pg_table!=null) sb.append(DML.pg_table);
                                    else sb.append(DML.ora_table);
                                    sb.append('(');sb.append(String.valueOf(batchDmls));sb.append(')');
                                    sb.append('(');sb.append(String.valueOf(batchBytes));sb.append(')');
                                    sb.append('(');if(DML.exedur!=null) sb.append(DML.exedur.toString());sb.append(')');
                                    if(DML.disQdur!=null){
                                                 sb.append('(');sb.append(DML.disQdur.toString());sb.append(')');
                                    }
                                    
                                    break;
                // COMMIT and STOP lines carry only the time and the type.
                case "COMMIT":
                case "STOP":
            }
            // The DUMMY slot never executes anything, so its history shows the raw statement text
            // of every DML except commits.
            if(name.equals("DUMMY")) {
                if((!(DML.stmt==null))&&(!DML.type.equals("COMMIT")) ) {
                    sb.append(' ');sb.append(DML.stmt);
                }
            }
            history.add(sb.toString());
        } finally {
            if(lockhistory.isHeldByCurrentThread()) lockhistory.unlock();
        }
    }
    
    /**
     * Returns the next DML from stxq, or null when none is ready, and keeps the queue counters and
     * status in step. An interrupted poll is retried; any other outcome returns after one poll.
     */
    dml getElement() {
        dml DML=null;
        while (true) {
            try {
                DML=stxq.poll();
            }catch(InterruptedException ex) {
                continue;
            }
            if(DML!=null) {
                // Any dequeued element, including a commit, marks the slot ACTIVE.
                queue.setStatus("ACTIVE");
                
                // Commits and idle commits have their own pending counters; every other type
                // decreases the pending DML count and bytes.
                if(DML.type.equals("COMMIT") )queue.decrementQCOMMIT();
                else if(DML.type.equals("IDLE_COMMIT"))queue.decrementQIdleCOMMIT();
                else {
                     queue.decrementQDML(DML.bytes);
                     // Stop markers are consumed here: counted as one output DML of zero bytes and
                     // returned as null, so the caller sees an empty poll.
                     if(DML.type.equals("STOP")) {
                        queue.incrementOutDML(0,1,DML.sourceTimestamp);
                        DML=null;
                     }
                }
            }else {
                // Only ACTIVE turns into IDLE, so states such as STARTING, SEEK or ERROR are not
                // overwritten by an empty poll.
                if(queue.status.equals("ACTIVE"))queue.setStatus("IDLE");
            }
            return DML;
        }
    }
    
    /**
     * Returns true when the table's discard query says the DML should be dropped. Mode 'N' drops
     * when the query finds no rows; mode 'Y' drops when it finds at least one; any other mode
     * keeps the DML. The DML must be flagged for checking and its Oracle table must be configured
     * with a compiled query. A SQL error is logged through procError and the DML is kept.
     */
    public boolean isDiscard(dml DML) {
        if(DML==null) return false;
        if(!DML.need_check_discard)return false;
        // Without an Oracle schema the DML is not tied to a table, so there is no discard query to
        // look up.
        if(DML.ora_schema==null) return false;
        String otn=DML.ora_schema.concat(".").concat(DML.ora_table);
        if(!repl.o2ptables.containsKey(otn))return false;
        table t=repl.o2ptables.get(otn);
        if(t.disc_cmpld==null) return false;
        if(debug)DEBUG("Process discard query for "+t.pg_name);
        if(DiscardQueryes==null)DiscardQueryes=new HashMap<String,PreparedStatement>();
        try {
            PreparedStatement ps;
            if(!DiscardQueryes.containsKey(otn)) {
               if(t.disc_db=='o') {
                   // The Oracle connection is opened once per slot, on first need. The block fixes
                   // the session's date, timestamp and number text formats, with '.' as the
                   // decimal separator, so the query's implicit conversions follow known patterns.
                   if(oraconn==null) {
                       if(debug)DEBUG("Connect to Oracle to execute discard query for "+t.pg_name);
                       oraconn=DriverManager.getConnection(Main.cfg.oradb,Main.cfg.orauser,Main.cfg.orapassword);
                       CallableStatement cs=oraconn.prepareCall("begin\n"
                               +"  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n"
                               +"  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n"
                               +"  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n"
                               +"  execute immediate q'[alter session set nls_numeric_characters = '. ']';\n"
                               +"end;");
                       cs.execute();
                       cs.close();
                       cs=oraconn.prepareCall(SETMODULED);
                       cs.execute();
                       cs.close();
                       cs=oraconn.prepareCall(SETCLINFOD);
                       cs.setString(1, name);
                       cs.execute();
                       cs.close();
                   }
                   // A Postgres-side discard query runs on pgtconn, inside the transaction that is
                   // currently open.
                   ps=oraconn.prepareStatement(t.disc_cmpld);
               }else{
                   ps=pgtconn.prepareStatement(t.disc_cmpld);
               }
               DiscardQueryes.put(otn, ps);
            }else ps=DiscardQueryes.get(otn);
            
            Boolean norows=null;
            StringBuilder key=null;
            // The shared result cache is used only while it exists and is not being rebuilt. The
            // key is the query number, a colon and the binds joined by commas, with null written
            // as null: query 7 with binds 42 and null gives 7:42,null.
            if((repl.DiscardQueryesResultCache!=null)&&(!repl.DiscardQueryesResultChacheRebulding)) {
                key=new StringBuilder(String.valueOf(t.discQno)).append(':');
                if(DML.discard_binds!=null)
                for(int i=0;i<DML.discard_binds.length;i++) {
                    if(i>0)key.append(',');
                    if(DML.discard_binds[i]==null)key.append("null");
                    else key.append(DML.discard_binds[i].toString());
                }
                norows=repl.DiscardQueryesResultCache.getIfPresent(key.toString());
                // Every lookup counts as an attempt and every non-null result as a hit.
                repl.DiscardQueryesResultChacheAttempts.incrementAndGet();
                if(norows!=null) repl.DiscardQueryesResultChacheHit.incrementAndGet();
            }
            
            // A null here means a cache miss or no cache, so the query must run.
            if(norows==null) {
                norows=true;
                if(DML.discard_binds!=null) {
                    // JDBC parameters start at 1, so bind k goes to index k+1.
                    int j=0;
                    for(int k=0;k<DML.discard_binds.length;k++) {
                        j++;
                        Object o=DML.discard_binds[k];
                        if (DML.discard_bindsTypes[k]==Types.CHAR) {
                            // An empty string is bound as NULL, matching Oracle's treatment of
                            // empty strings; empty byte arrays below are treated the same way.
                            if ((o==null)||(((String)o).length()==0)) {
                                ps.setNull(j, Types.CHAR);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setString(j, (String)o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+o);
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.BINARY) {
                            if ((o==null)||(((byte[])o).length==0)) {
                                ps.setNull(j, Types.BINARY);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setBytes(j, (byte[])o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+o);
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.DOUBLE) {
                            if(o==null) {
                                ps.setNull(j, Types.DOUBLE);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setDouble(j,(Double) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.FLOAT) {
                            if(o==null) {
                                ps.setNull(j, Types.FLOAT);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setFloat(j,(Float) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.DECIMAL) {
                            if(o==null) {
                                ps.setNull(j, Types.DECIMAL);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setBigDecimal(j,(BigDecimal) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.BIGINT) {
                            if(o==null) {
                                ps.setNull(j, Types.BIGINT);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setLong(j,(Long) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.INTEGER) {
                            if(o==null) {
                                ps.setNull(j, Types.INTEGER);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setInt(j,(Integer) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.SMALLINT) {
                            if(o==null) {
                                ps.setNull(j, Types.SMALLINT);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setShort(j,(Short) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.DATE) {
                            // Oracle DATE values arrive as Timestamp objects and are bound as
                            // TIMESTAMP.
                            if(o==null) {
                                ps.setNull(j, Types.TIMESTAMP);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setTimestamp(j,(Timestamp) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }else if(DML.discard_bindsTypes[k]==Types.BOOLEAN) {
                            ps.setBoolean(j,(Boolean) o);
                            if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                        }else if(DML.discard_bindsTypes[k]==Types.TIMESTAMP) {
                            if(o==null) {
                                ps.setNull(j, Types.TIMESTAMP);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+"null");
                            }else {
                                ps.setTimestamp(j,(Timestamp) o);
                                if(debug)DEBUG(t.pg_name+": Discard query bind "+j+":"+t.disc_binds[k]+"="+String.valueOf(o));
                            }
                        }
                    }
                }
                
                // The queue's batch start time also times the discard query; finally resets it to
                // 0 on every exit.
                queue.timeWhenStartExecuteBatch=System.currentTimeMillis();
                ResultSet rs=ps.executeQuery();
                // Only the existence of a row matters; the row's content is never read.
                if(rs.next())norows=false;
                if(repl.PgDMLStat) {
                    //Discard query duration
                    DML.disQdur=System.currentTimeMillis()-queue.timeWhenStartExecuteBatch;
                    setPgDMLStat(DML.ora_schema,DML.ora_table,DML.pg_schema,DML.pg_table,"DISCARD_QUERY"
                                 ,1,DML.disQdur,0);
                }
                rs.close();
                // The answer is stored only when a cache key was built, that is, when the cache
                // was in use.
                if(key!=null)repl.DiscardQueryesResultCache.put(key.toString(), norows);
            }
            // Example: in mode 'N', an empty result gives true; in mode 'Y', the same empty result
            // gives false.
            if((t.disc_mode=='N'&&norows)||(t.disc_mode=='Y'&&!norows)) {
                if(debug)log(DML.type+" for "+t.pg_name+" discarded");
                return true;
            }else {
                return false;
            }
        }catch(SQLException ex) {
            procError(WCDI,ex, DML,0,0,t.disc_cmpld);
            return false;
        } finally {
           queue.timeWhenStartExecuteBatch=0;
        }
    }

    @Override
    public void run() {
        boolean wait4commitsp=false;
        // The first updInfo sets the 2-second refresh baseline before the loop starts.
        queue.setStatus("ACTIVE");
        updInfo(null);
        
        log("ACTIVE");
        try {
            // Вынимаем из очереди и передаем в PG
            while (!repl.slotsShutdown.get()&&!slotShutdown.get()) {
                dml DML=null;
                DML=null;
                // Batch state is cleared at the top of every iteration, so a batch abandoned by an
                // error return is not carried over.
                ListDML=null;
                ListDMLBytes=0;
                //Вынимаем 1 элемент
                DML=getElement();
                if(DML!=null) {
                    if(debug)DEBUG("DML dequeued");
                    if(DML.type.compareTo("STOP")==0) {//пришел стоп-поинт
                        if(debug)DEBUG("This is stop point DML");
                        wait4commitsp=true;
                    }else if(DML.type.compareTo("COMMIT")==0) {//Получен коммит
                        if(debug)DEBUG("This is COMMIT DML");
                        //Сначала флушим накопленное
                        if(ListDML!=null) {//Есть накопленные dml
                            if(!name.equals("DUMMY"))procBatch();//обрабатываем пакет
                        }
                        // procCommit calls updInfo itself, so continue can skip the periodic
                        // refresh below.
                        procCommit(DML);
                        continue;
                    }else if(DML.type.compareTo("IDLE_COMMIT")==0) {//Получен idle коммит
                        if(debug)DEBUG("This is idle COMMIT DML");
                        //Сначала флушим накопленное
                        if(ListDML!=null) {//Есть накопленные dml
                            if(!name.equals("DUMMY"))procBatch();//обрабатываем пакет
                        }
                        procIdleCommit(DML);
                        continue;
                    }else{
                        // The DUMMY slot applies nothing: each DML is written to history and
                        // counted as both output and discarded.
                        if(name.equals("DUMMY")) {
                            if(debug)DEBUG("DUMMY slot throw DML");
                            if(!(DML.type.compareTo("COMMIT")==0)) isLastLCRcommit=false;
                            add2history(DML, 1,DML.bytes);
                            queue.incrementOutDML(DML.bytes,1,DML.sourceTimestamp);
                            queue.incrementDiscardDML(DML.bytes,1);
                        }else{
                            //получаем пакет
                            getBatch(DML);
                            if(ListDML!=null)procBatch();//обрабатываем пакет
                        }
                    }
                }
                // Rates and timestamps are refreshed at most every 2 seconds while DMLs flow.
                if(System.currentTimeMillis()-whenupdateinfo>2000)updInfo(null);
                if(resetCounters) {
                    queue.resetCounters();
                    setResetCounters(false);
                }
            }
            // Перед выходом - поменять статус слота
            replicator.setIsAnySlotNotActive(true);
            // A slot that was still running when the loop ended is reported as ABORT; STOP and
            // ERROR are kept.
            if(queue.status.equals("ACTIVE")||
               queue.status.equals("IDLE")  ||
               queue.status.equals("SEEK")  ) queue.setStatus("ABORT");
            // last update of slot info
            try {
                PreparedStatement ps4updInfo;
                ps4updInfo=pgconn.prepareStatement(UPDINFOLAST);
                ps4updInfo.setString(1,queue.status);
                ps4updInfo.setString(2,name);
                ps4updInfo.execute();
                updInfo((long) 0);
            }catch(Exception ex) {;}
            stxq.shutdown();
        }catch (Exception ex){
            // An unexpected exception is reported with no DML and the WOTHER phase, which allows
            // neither skip nor repeat.
            procError(WOTHER,ex,null,null,null,null);
        } finally {
            try {
               pgconn.close();
               pgtconn.close();
               // The Oracle connection exists only if a discard query needed it.
               if(oraconn!=null) oraconn.close();
            }catch(SQLException e) {;}
        }
        log("STATUS".concat(":").concat(queue.status));
    }
    
    
    /**
     * Builds ListDML from firstDML, which getElement already dequeued and counted, plus the
     * following DMLs in stxq that share its type, Postgres table, schema, bind count and statement
     * text. Each matching DML is peeked, added, then removed and counted. The batch stops at
     * BatchMaxDMLs DMLs or BatchMaxBytes kilobytes: with a limit of 3 and four identical inserts
     * waiting, the first plus two more are taken.
     */
    void getBatch(dml firstDML) {
        if(debug) DEBUG("Get Batch");
        
        // 1 - вычисляем батч
        ListDML=null;
        dml DML=null;
        while (true) {
            DML=stxq.peak();
            if(DML==null) {
                if(debug) DEBUG("Queue have't next DML");
                break;
            }
            // The checks run from cheapest to costliest; the statement text comparison comes last.
            if(!DML.type.equals(firstDML.type)) {
                 if(debug)DEBUG("Next DML have another type");
                 break;
            }
            if(!DML.pg_table.equals(firstDML.pg_table)) {
                 if(debug)DEBUG("Next DML about another table");
                 break;
            }
            if(!DML.pg_schema.equals(firstDML.pg_schema)) {
                 if(debug)DEBUG("Next DML about another schema");
                 break;
            }
            
            if(DML.binds.length!=firstDML.binds.length) {
                 if(debug)DEBUG("Next DML have binds another length");
                 break;
            }
            
            if(DML.stmt.compareTo(firstDML.stmt)!=0) {
                if(debug) DEBUG("Next DML have another statement text");
                break;
            }
            // The first DML enters the list only once a second match is found; a lone DML is
            // handled by the fallback at the end.
            if(ListDML==null) {//Если первый элемент добавим первый элемент
                ListDML=new ArrayList<dml>();
                ListDML.add(firstDML);
                ListDMLBytes+=firstDML.bytes;
                if(debug)DEBUG("Add first dml to batch");
                //Проверка count/bytes
                if(ListDML.size()>=repl.BatchMaxDMLs) {
                    if(debug)DEBUG("Batch count "+String.valueOf(ListDML.size())+
                                 ">="+String.valueOf(repl.BatchMaxDMLs));
                    break;
                }
                // BatchMaxBytes is in kilobytes, hence the multiplication by replicator.KBYTE.
                if(ListDMLBytes>=repl.BatchMaxBytes*replicator.KBYTE) {
                    if(debug)DEBUG("Batch bytes "+String.valueOf(ListDML.size())+
                                 ">="+String.valueOf(repl.BatchMaxBytes*replicator.KBYTE));
                    break;
                }
            }
            ListDMLBytes+=DML.bytes;
            ListDML.add(DML);
            
            if(debug)DEBUG("New DML added to batch. Size="+String.valueOf(ListDMLBytes)+
                              " count="+String.valueOf(ListDML.size()));
            // Removal happens only after the DML joined the batch; a DML that fails a check stays
            // at the head of the queue for the next iteration.
            stxq.remove();
            queue.decrementQDML(DML.bytes);
            //Проверка count/bytes
            if(ListDML.size()>=repl.BatchMaxDMLs) {
                if(debug)DEBUG("Batch count "+String.valueOf(ListDML.size())+
                                 ">="+String.valueOf(repl.BatchMaxDMLs));
                break;
            }
            if(ListDMLBytes>=repl.BatchMaxBytes*replicator.KBYTE) {
                if(debug)DEBUG("Batch bytes "+String.valueOf(ListDML.size())+
                                 ">="+String.valueOf(repl.BatchMaxBytes*replicator.KBYTE));
                break;
            }
        }
        //Если не определился батч - в коллекцию попадает 1 этот же первый DML
        if(ListDML==null) {
            // No compatible follower, so the batch is the first DML alone.
            ListDML=new ArrayList<dml>();
            ListDML.add(firstDML);
            ListDMLBytes+=firstDML.bytes;
            if(debug)DEBUG("First DML added to ListDML. Size="+String.valueOf(ListDMLBytes)+" count="+String.valueOf(ListDML.size()));
        }
    }
    
    /**
     * Prepares, binds and executes the DMLs in ListDML on pgtconn, then checks update counts and
     * updates counters, statistics and history. Errors go to procError, and the method then
     * returns without clearing ListDML. DMLs whose SeqNo is in TxErrors4Skip are counted but
     * neither bound nor executed. Batches of more than one DML that mark a values clause run as
     * one multi-row statement; all others use JDBC batching.
     */
    void procBatch() {
        batchexedur=-1;
        StringBuilder MultSb=null;
        boolean MultVal=false;
        int SkippedDMLs=0;
        long SkippedBytes=0;
        if(debug)DEBUG("Proc Batch");
        PreparedStatement ps=null;
        int bi;//bindsTypes index
        // The last DML's source time stands for the whole batch in the output counters.
        Timestamp lt=ListDML.get(ListDML.size()-1).sourceTimestamp;
        
        // Если self-update - не надо применять в PG, имеют значение только SCN и pos
        if(ListDML.get(0).type.equals("SELF-UPDATE")) {
            // Self-updates are counted and recorded without touching Postgres; the existing
            // comment gives the reason.
            queue.incrementOutDML(ListDMLBytes,ListDML.size(),lt);
            add2history(ListDML.get(0),ListDML.size(),ListDMLBytes);
            ListDML=null;
            ListDMLBytes=0;
            isLastLCRcommit=false;
            return;
        }
        
        // Multi-row mode takes the text before valPosB, repeats the group between valPosB and
        // valPosE once per non-skipped DML separated by commas, and adds the rest. If the group is
        // (?,?), three DMLs give values(?,?),(?,?),(?,?). Skipped DMLs are left out so that the
        // number of placeholders matches the binds set below.
        if((ListDML.size())>1&&(ListDML.get(0).valPosB!=0)&&
            (ListDML.get(0).valPosE!=0)) {
            //там где заполнено ValP... формируем строку со множественными значениями
            MultVal=true;
            MultSb=new StringBuilder(ListDML.get(0).stmt.substring(0, ListDML.get(0).valPosB));
            String valr=ListDML.get(0).stmt.substring(ListDML.get(0).valPosB,ListDML.get(0).valPosE);
            for(int i=0;i<ListDML.size();i++){
                if(TxErrors4Skip!=null&&TxErrors4Skip.containsKey(ListDML.get(i).SeqNo)) continue;
                // A comma goes in only once the builder is longer than the prefix, that is, before
                // every group except the first.
                if(MultSb.length()>ListDML.get(0).valPosB)MultSb.append(',');//запятая-разделитель значений
                MultSb.append(valr);
            }
            MultSb.append(ListDML.get(0).stmt.substring(ListDML.get(0).valPosE));
        }
        try {
            if(!MultVal) {
                ps=pgtconn.prepareStatement(ListDML.get(0).stmt);
            }else {
                ps=pgtconn.prepareStatement(MultSb.toString());
            }
        }catch(Exception ex) {
                // A failed prepare is reported with the first DML as position 0 in the batch.
                procError(WPRST,ex,ListDML.get(0),0,null,null);
                return;
        }
        
        // j is the JDBC parameter index. It is reset per DML in batch mode and keeps counting
        // across DMLs in multi-row mode, so three DMLs with two binds each use indexes 1 to 6.
        bi=0;
        int j=0;
        HashSet<Integer> SkippedDMLsidx=null;
        if(TxErrors4Skip!=null)SkippedDMLsidx=new HashSet<Integer>();
        Long ListDMLdiscQdur=null;
        for(int i=0;i<ListDML.size();i++) {
            // A skipped DML is only remembered by its index and counted; its bytes stay in
            // ListDMLBytes.
            if(TxErrors4Skip!=null&&
               TxErrors4Skip.containsKey(ListDML.get(i).SeqNo)) {
                SkippedDMLs++;
                SkippedDMLsidx.add(i);
                SkippedBytes+=ListDML.get(i).bytes;
            }else {
                // Discard-query times of the DMLs that are applied are summed for the history
                // line.
                if(ListDML.get(i).disQdur!=null) {
                    if(ListDMLdiscQdur==null) ListDMLdiscQdur=ListDML.get(i).disQdur;
                    else ListDMLdiscQdur=ListDMLdiscQdur+ListDML.get(i).disQdur;
                }
                if(!MultVal)j=0;
                Object o;
                bi=0;
                try {
                    int[] bindsTypes=ListDML.get(i).bindsTypes;
                    if(ListDML.get(i).binds!=null)
                    for(Object fo:ListDML.get(i).binds) {
                        j++;o=fo;
                        // Compressed binds are decompressed with their recorded source length;
                        // anything other than binary is bound as a String built with the platform
                        // default charset.
                        if (o instanceof lz4bind) {
                            if (bindsTypes[bi]==Types.BINARY) ps.setBytes(j, lz4d.decompress(((lz4bind)o).b, ((lz4bind)o).srclen));
                            else {
                                ps.setString(j, new String(lz4d.decompress(((lz4bind)o).b, ((lz4bind)o).srclen)));
                            }
                        }else{
                            //STRING
                            if (bindsTypes[bi]==Types.CHAR) {
                                // As in isDiscard, an empty string or empty byte array is bound as
                                // NULL.
                                if ((o==null)||(((String)o).length()==0)) {
                                    ps.setNull(j, Types.CHAR);
                                }else {
                                    ps.setString(j, (String)o);
                                }
                            //RAW/BINARY
                            }else if(bindsTypes[bi]==Types.BINARY) {
                                if ((o==null)||(((byte[])o).length==0)) {
                                    ps.setNull(j, Types.BINARY);
                                }else {
                                    ps.setBytes(j, (byte[])o);
                                }
                            //BINARY_DOUBLE
                            }else if(bindsTypes[bi]==Types.DOUBLE) {
                                if(o==null) {
                                    ps.setNull(j, Types.DOUBLE);
                                }else {
                                    ps.setDouble(j,(Double) o);
                                }
                            //BINARY_FLOAT
                            }else if(bindsTypes[bi]==Types.FLOAT) {
                                if(o==null) {
                                    ps.setNull(j, Types.FLOAT);
                                }else {
                                    ps.setFloat(j,(Float) o);
                                }
                            //NUMBER
                            }else if(bindsTypes[bi]==Types.DECIMAL) {
                                if(o==null) {
                                    ps.setNull(j, Types.DECIMAL);
                                }else {
                                    ps.setBigDecimal(j,(BigDecimal) o);
                                }
                            //INTEGER
                            }else if(bindsTypes[bi]==Types.BIGINT) {
                                if(o==null) {
                                    ps.setNull(j, Types.BIGINT);
                                }else {
                                    ps.setLong(j,(Long) o);
                                }
                            }else if(bindsTypes[bi]==Types.INTEGER) {
                                if(o==null) {
                                    ps.setNull(j, Types.INTEGER);
                                }else {
                                    ps.setInt(j,(Integer) o);
                                }
                            }else if(bindsTypes[bi]==Types.SMALLINT) {
                                if(o==null) {
                                    ps.setNull(j, Types.SMALLINT);
                                }else {
                                    ps.setShort(j,(Short) o);
                                }
                            //TIMESTAMP
                            }else if(bindsTypes[bi]==Types.DATE) {
                                if(o==null) {
                                    ps.setNull(j, Types.TIMESTAMP);
                                }else {
                                    ps.setTimestamp(j,(Timestamp) o);
                                }
                            }else if(bindsTypes[bi]==Types.TIMESTAMP) {
                                if(o==null) {
                                    ps.setNull(j, Types.TIMESTAMP);
                                }else {
                                    ps.setTimestamp(j,(Timestamp) o);
                                }
                            }
                        }
                        // bi indexes bindsTypes in step with the bind values of the current DML.
                        bi++;
                    }
                }catch(Exception ex) {
                    // Bind errors record the DML's index in the batch and the parameter index
                    // reached.
                    procError(WBIND,ex,ListDML.get(i),i,j,null);
                    return;
                }
                // In multi-row mode all rows belong to one statement, so nothing is added to a
                // JDBC batch.
                if(!MultVal) {
                    try {
                        ps.addBatch();
                        if(debug)DEBUG("Proc batch: sent to Pg ("+String.valueOf(i+1)+"):"+makeSQL(ListDML.get(i),ListDML.size()));
                    }catch(Exception ex) {
                        procError(WABTC,ex,ListDML.get(i),i,null,null);
                        return;
                    }
                }
            }
        }
        // remove skipped DMLs from batch
        if(SkippedDMLsidx!=null) {
            // ListDML is rebuilt without the skipped DMLs, so the update counts below are compared
            // against DMLs that actually ran.
            List<dml> ListDMLn=new ArrayList<dml>();
            for(int i=0;i<ListDML.size();i++) {
                if(!SkippedDMLsidx.contains(i))ListDMLn.add(ListDML.get(i));
            }
            ListDML=ListDMLn;
        }
        
        int[] updateCounts=null;
        int   updateCount=0;
        batchok=true;
            // Execute batch;ListDML
        try {
            table t=null;
            // Nothing is executed when every DML was skipped or ApplyToPg is off; batchexedur then
            // stays -1 and the checks that follow do not run.
            if(ListDML.size()>0&&Main.cfg.ApplyToPg) {
                // The table is looked up by the first DML's Oracle schema.table; every DML in a
                // batch shares the table.
                t=repl.o2ptables.get(ListDML.get(0).ora_schema.concat(".").concat(ListDML.get(0).ora_table));
                // In mode 'C' the transaction-local ORA2PG.DISCARD counter is zeroed first and
                // read afterwards, so its value can be added to the rows the statements report.
                if(t.ignore_updcnt0=='C') {
                    // set ORA2PG.DISCARD to 0 for current transaction
                    try {
                        if(PsSetOra2PgDiscard==null) PsSetOra2PgDiscard=pgtconn.prepareStatement(SETORA2PG_DISCARD);
                        RsOra2PgDiscard=PsSetOra2PgDiscard.executeQuery();
                        RsOra2PgDiscard.next();
                        RsOra2PgDiscard.close();
                    }catch(SQLException discardex) {
                        procError(WSDI,discardex,ListDML.get(0),0,null,SETORA2PG_DISCARD);
                        return;
                    }
                }
                
                queue.timeWhenStartExecuteBatch=System.currentTimeMillis();
                
                // A truncate is executed directly and counts as one affected row.
                if(ListDML.size()==1&&ListDML.get(0).type.equals("TRUNCATE TABLE")) {
                    ps.execute();
                    updateCount=1;
                }else if(!MultVal) {
                    // Per-statement counts are summed only in mode 'C'. In other modes updateCount
                    // stays 0, so the per-row check below runs whenever the list is non-empty.
                    updateCounts=ps.executeBatch();
                    if(t.ignore_updcnt0=='C') {
                        for(int cnt:updateCounts)updateCount+=cnt;
                    }
                }else {
                    // A multi-row statement returns the total number of affected rows.
                    updateCount=ps.executeUpdate();
                }
                
                // Сколько выполнялся батч
                batchexedur=System.currentTimeMillis()-queue.timeWhenStartExecuteBatch;
                queue.timeWhenStartExecuteBatch=0;
                
                if(t.ignore_updcnt0=='C') {
                    // add rows counted in ORA2PG.DISCARD
                    try {
                        if(PsGetOra2PgDiscard==null) PsGetOra2PgDiscard=pgtconn.prepareStatement(GETORA2PG_DISCARD);
                        RsOra2PgDiscard=PsGetOra2PgDiscard.executeQuery();
                        RsOra2PgDiscard.next();
                        updateCount+=RsOra2PgDiscard.getInt(1);
                        RsOra2PgDiscard.close();
                    }catch(SQLException discardex) {
                        procError(WGDI,discardex,ListDML.get(0),0,null,GETORA2PG_DISCARD);
                        return;
                    }
                }
            }
            if(debug) DEBUG("Batch executed without exception");
            // In multi-row mode the total must equal the number of DMLs. Fewer rows raise an
            // UPDCNT0 error only in mode 'N'; more rows always raise UPDCNT2. With 5 DMLs and 4
            // rows in mode 'N', an error is reported. Error code 99990 tells procError not to roll
            // back. Any answer but 's' returns before counters, statistics and history are
            // updated.
            if(MultVal&&updateCount!=ListDML.size()&&batchexedur>=0) {
                SQLException ex=null;
                if(updateCount<ListDML.size()) {
                    if(t.ignore_updcnt0=='N')ex=new SQLException(replicator.UPDATECOUNTEQ+String.valueOf(updateCount)
                                               +replicator.UPDATECOUNTSB+String.valueOf(ListDML.size()),replicator.UPDCNT0,99990);
                }else{
                    ex=new SQLException(replicator.UPDATECOUNTEQ+String.valueOf(updateCount)
                                               +replicator.UPDATECOUNTSB+String.valueOf(ListDML.size()),replicator.UPDCNT2,99990);
                }
                if(ex!=null) {
                    char usrSol=procError(WEXE,ex,ListDML.get(0),0,null,null);
                    if(usrSol!='s') {
                        try{
                            ps.close();
                            return;
                        }catch(Exception eex1) {
                            return;
                        }
                    }
                }
            }
            
            // In batch mode outside 'C', every count other than 1 is examined. A 0 is an error
            // only in mode 'N'; any other value, including the driver's SUCCESS_NO_INFO of -2,
            // raises UPDCNT2. Counts [1,0,1] in mode 'N' report the DML at index 1.
            if(updateCounts!=null&&batchexedur>=0&&t.ignore_updcnt0!='C'&&updateCount!=ListDML.size()) {
                char usrSol=' ';
                for(int i=0;i<updateCounts.length;i++) {
                    if(updateCounts[i]!=1) {
                        if(debug)DEBUG("UpdateCount["+String.valueOf(i)+"]="+String.valueOf(updateCounts[i]));
                        SQLException ex=null;
                        if(updateCounts[i]==0) {
                           if(t.ignore_updcnt0=='N')ex=new SQLException(replicator.UPDATECOUNTEQ+String.valueOf(updateCounts[i]),replicator.UPDCNT0,99990);
                        }else{
                            ex=new SQLException(replicator.UPDATECOUNTEQ+String.valueOf(updateCounts[i]),replicator.UPDCNT2,99990);
                        }
                        if(ex!=null) {
                            usrSol=procError(WEXE,ex,ListDML.get(i),i,null,null);
                            if(usrSol!='s') {
                                try{
                                    ps.close();
                                    return;
                                }catch(Exception eex1) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            
            // update statistics
            if(batchok) {
                // Timings are attached to the first DML because history prints that DML for the
                // whole batch.
                if(batchexedur>=0&&ListDML.size()>0) {
                    ListDML.get(0).exedur=batchexedur;
                    if(ListDMLdiscQdur!=null)ListDML.get(0).disQdur=ListDMLdiscQdur;
                }
                
                // The output count includes skipped DMLs, so the in and out counters still match
                // for the transaction.
                queue.incrementOutDML(ListDMLBytes, ListDML.size()+SkippedDMLs,lt);
                // batchexedur above -1 implies the batch was not empty, which keeps the division
                // by count in setPgDMLStat away from zero.
                if(repl.PgDMLStat&&batchexedur>-1)setPgDMLStat(ListDML.get(0).ora_schema,ListDML.get(0).ora_table,ListDML.get(0).pg_schema,ListDML.get(0).pg_table,ListDML.get(0).type,ListDML.size(),batchexedur,ListDMLBytes);
            }
            if(ListDML.size()>0)add2history(ListDML.get(0),ListDML.size()+SkippedDMLs,ListDMLBytes);
            // The batch is cleared only on this path; error returns leave it to the next run
            // iteration.
            ListDML=null;
            ListDMLBytes=0;
            isLastLCRcommit=false;
        }catch(BatchUpdateException bex) {
            queue.timeWhenStartExecuteBatch=0;
            batchok=false;
            try{
                ps.close();
            }catch(Exception eex) {;}
            updateCounts=bex.getUpdateCounts();
            for(int i=0;i<updateCounts.length;i++) {
                if(updateCounts[i]==Statement.EXECUTE_FAILED) {
                    procError(WEXE,bex,ListDML.get(i),i,null,null);
                    return;
                }
            }
        }catch(SQLException sex) {
            queue.timeWhenStartExecuteBatch=0;
            try{
                ps.close();
            }catch(Exception eex) {;}
            procError(WEXE,sex,ListDML.get(0),0,null,null);
            return;
        } finally {
            queue.timeWhenStartExecuteBatch=0;
            try{
                ps.close();
            }catch(SQLException ex) {
                procError(WCLO,ex,ListDML.get(0),null,null,null);
            }
        }
    }
    
    /**
     * Handles an idle commit the way procCommit handles a commit, without stop-point handling or a
     * history line. A failed position update returns early, so the queue position, the skip set
     * and the repeat record stay as they were.
     */
    void procIdleCommit(dml DML) {
        if(debug)DEBUG("Proc idle COMMIT SCN="+String.valueOf(DML.scn));
        
        // обновляем таблицу с позициями; on failure the error handling has decided what follows
        if(!updTInfo(DML.position,DML.scn)) return;
        
        // The skip set and the repeat record belong to a single transaction, so both are cleared
        // once it commits.
        TxErrors4Skip=null;
        TxErr4Repeat=null;
        
        // меняем указатель последней позиции
        queue.setLastCommitPosition(DML.position,DML.scn,DML.sourceTimestamp);
        
        //обновляем количественные параметры
        queue.incrementOutIdleCommit();
        
        // Refreshes rates and the update time right after the commit.
        updInfo(null);
        
        //Чистим память
        stxq.commit();
        
        //Объявляем нужду в пересчете минимальной позиции
        replicator.setNeedCalcNewPos(true);
    }
    
    void procCommit(dml DML) {
        if(debug)DEBUG("Proc COMMIT SCN="+String.valueOf(DML.scn));
        
        // A commit whose statement text is STOP is a stop point. The slot is marked STOP and its
        // flag is set, but the commit itself is still applied below before the loop ends.
        if(DML.stmt.compareTo("STOP")==0) {
            if(debug)DEBUG("This is stop point commit");
            queue.setStatus("STOP");
            slotShutdown.set(true);
        }
        
        // обновляем таблицу с позициями; on failure the error handling has decided what follows
        if(!updTInfo(DML.position,DML.scn)) return;
        
        TxErrors4Skip=null;
        TxErr4Repeat=null;
        
        // меняем указатель последней позиции
        queue.setLastCommitPosition(DML.position,DML.scn,DML.sourceTimestamp);
        
        //обновляем количественные параметры
        queue.incrementOutCommit();
        //добавить в историю, если последним в истории не коммит
        if(!isLastLCRcommit) {
                // Only the first of several commits in a row reaches history.
                add2history(DML,0,0);
            isLastLCRcommit=true;
        }
        
        updInfo(null);
        
        //Чистим память
        stxq.commit();
        
        //Объявляем нужду в пересчете минимальной позиции
        replicator.setNeedCalcNewPos(true);
    }
    
    /**
     * Returns false when the position update or the commit failed.
     */
    public synchronized boolean updTInfo(byte[] pos,long scn) {
        // Both steps are always attempted. After a failed update, procError has already rolled
        // back, so the commit that follows ends an empty transaction. On success the batch DMLs
        // and the position row become durable together. synchronized keeps calls from other
        // threads from interleaving on the shared statement and connection.
        boolean ok=true;
        try {
            ps4updTInfo.setBytes(1, pos);
            ps4updTInfo.setLong(2,scn);
            ps4updTInfo.execute();
        }catch(SQLException ex) {
            procError(WUPDTI,ex,null,null,null,UPDTINFO);
            ok=false;
        }
        try {
            pgtconn.commit();
        }catch(SQLException ex) {
            procError("COMMIT",ex,null,null,null,"COMMIT");
            ok=false;
        }
        return ok;
    }
    
    /**
     * Recomputes byte rates as growth times 1000 divided by elapsed milliseconds, at most once
     * every 2000 ms: 10000 bytes over 2500 ms gives 4000 per second. A non-null rate overrides
     * both values; run passes 0 at exit. Negative results, seen when counters were reset, are
     * clamped to 0.
     */
    public synchronized void updInfo(Long rate) {
        long now=System.currentTimeMillis();
        if(rate!=null) {//Значит последняя порция
            queue.lastOutBytesRate=rate;
            queue.lastInBytesRate=rate;
        }else if((now-lastupdateRate)>=2000) {
            queue.lastOutBytesRate=((queue.out_bytes-lastOutBytes4Rate)*1000)/(now-lastupdateRate);
            queue.lastInBytesRate= ((queue.in_bytes -lastInBytes4Rate )*1000)/(now-lastupdateRate);
            if(queue.lastOutBytesRate<0)queue.lastOutBytesRate=0;
            if(queue.lastInBytesRate <0)queue.lastInBytesRate=0;
            lastOutBytes4Rate=queue.out_bytes;
            lastInBytes4Rate=queue.in_bytes;
            lastupdateRate=now;
        }
        whenupdateinfo=now;
    }
    
    /**
     * Logs the error, writes an error-log row on pgconn, then decides what happens next. It
     * returns 'r' or 's' from a matching rule, or waits for an operator's A, R, r or s. It returns
     * 'A' when it aborts and '?' when shutdown ends the wait but another slot already set
     * whatToDoAfterCircle. forceStmt, when given, replaces the statement rendered from the DML.
     */
    char procError(String where, Exception ex, dml DML, Integer noinbatch, Integer noinbind,
                   String forceStmt){
        
        boolean connvalid=false;
        boolean rolled=false;
        boolean needrollback=true;
        boolean skipPossible=false;
        boolean repeatPossible=false;
        Long IdInErrorLog=null;
        Error4Hndl hndlByRule=null;
        SQLException sex=null;
        Integer batchDMLs=null;
        Long batchBytes=null;
        
        if((ex!=null)&&(ex instanceof SQLException))sex=(SQLException) ex;
        
        // Code 99990 marks the update-count errors built by procBatch. No statement failed, so the
        // open transaction is not rolled back and rolled stays false.
        if((sex!=null)&&(sex.getErrorCode()==99990))needrollback=false;
        //Выполняем rollback только когда он нужен
        if(needrollback) {
            try{
                // A failed rollback is ignored; validity is checked next either way.
                pgtconn.rollback();
            }catch(SQLException sex2) {;}
            rolled=true;
        }
        try{
            // The isValid timeout is in seconds, so the check may wait up to 200 seconds on a dead
            // connection.
            connvalid=pgtconn.isValid(200);
        }catch(SQLException ex1) {;}
        
        //Logika skipping
        if (connvalid){
            if(Main.cfg.ErrorProcessing){
                if(sex!=null) {
                    if(where.equals(WEXE)) {
                        skipPossible=true;
                    }
                }
            }
        } 
        // Logika repeat
        if(Main.cfg.ErrorProcessing) {
            if(sex!=null) {
                switch(where) {
                    case WPRST:
                    case WBIND:
                    case WABTC:
                    case WEXE:
                    case WCLO:
                    case WUPDTI:
                    case "COMMIT":
                                repeatPossible=true;
                                break;
                    default:
                                repeatPossible=false;
                }
            }
        }

        Integer sqlCode=null;
        String sqlState=null;
        String ora_schema=null;
        String ora_table=null;
        String pg_schema=null;
        String pg_table=null;
        String pg_constraint=null;
        String dmlType=null;
        String message=null;
        String srcStmt=null;
        String synteticStmt=forceStmt;
        byte[] Pos=null;
        Long   SeqNo=null;
        Long   scn=null;
        String stackTrace=null;
        StringBuilder esb=new StringBuilder();
        
        // Collects the fields that skip rules match on: slot, codes, constraint, Oracle table and
        // DML type.
        lastError4Skip=new Error4Hndl();
        lastError4Skip.slot=name;
        
        try{
            esb.append(replicator.PHASE).append(':').append(where).append('\n');
            if(sex!=null) {
                sqlCode=sex.getErrorCode();
                lastError4Skip.sqlcode=sqlCode;
                esb.append(replicator.SQLCode);esb.append(':');esb.append(String.valueOf(sex.getErrorCode()));esb.append('\n');
                sqlState=sex.getSQLState();
                lastError4Skip.sqlstate=sqlState;
                esb.append(replicator.SQLState);esb.append(':');esb.append(sex.getSQLState());esb.append('\n');
                // The constraint name comes from the server error details when the driver provides
                // them.
                if(sex instanceof PSQLException) {
                    PSQLException pex=(PSQLException) sex;
                    if(pex.getServerErrorMessage()!=null) {
                        pg_constraint=pex.getServerErrorMessage().getConstraint();
                        lastError4Skip.constraint=pg_constraint;
                        esb.append(replicator.PgConstraint);esb.append(':');esb.append(pg_constraint);esb.append('\n');
                    }
                }
            }
            if(DML!=null) {
                // Batch size and bytes are recorded only while a batch is current.
                if(ListDML!=null) {
                    batchDMLs=ListDML.size();
                    batchBytes=ListDMLBytes;
                }
                ora_schema=DML.ora_schema;
                lastError4Skip.ora_schema=ora_schema;
                lastError4Skip.dml_type=DML.type;
                esb.append(replicator.OraSchema);esb.append(':');esb.append(ora_schema);esb.append('\n');
                ora_table=DML.ora_table;
                lastError4Skip.ora_table=ora_table;
                esb.append(replicator.OraTable);esb.append(':');esb.append(ora_table);esb.append('\n');
                pg_schema=DML.pg_schema;
                esb.append(replicator.PgSchema);esb.append(':');esb.append(pg_schema);esb.append('\n');
                pg_table=DML.pg_table;
                esb.append(replicator.PgTable);esb.append(':');esb.append(pg_table);esb.append('\n');
                dmlType=DML.type;
                esb.append(replicator.DMLType);esb.append(':');esb.append(dmlType);esb.append('\n');
                srcStmt=DML.stmt;
                esb.append(replicator.BatchStmt);esb.append(':');esb.append(srcStmt);esb.append('\n');
                if(forceStmt!=null) {
                    synteticStmt=forceStmt;
                }else{
                    // The rendered statement inlines the binds so the log row shows the values.
                    synteticStmt=makeSQL(DML,batchDMLs);
                }
                esb.append(replicator.FullStmt);esb.append(':');esb.append(synteticStmt);esb.append('\n');
                Pos=DML.position;
                SeqNo=DML.SeqNo;
                scn=DML.scn;
                esb.append(replicator.SCN);esb.append(':');esb.append(String.valueOf(scn));esb.append('\n');
            }
            if(ex!=null) {
                message=ex.getMessage();
                // For batch errors the driver's explanatory clause is removed, and the constraint
                // is taken from the chained exception when it was not found directly; any failure
                // there is ignored.
                if(ex instanceof java.sql.BatchUpdateException) {
                    message=message.replace(replicator.BEXBADCLAUSE, "");
                    if(pg_constraint==null) {
                        try {
                            Exception nex=((java.sql.BatchUpdateException) ex).getNextException();
                            pg_constraint=((PSQLException) nex).getServerErrorMessage().getConstraint();
                        }catch(Exception ign_ex) {;}
                    }
                }
                esb.append(replicator.Message);esb.append(':');esb.append(message);esb.append('\n');
            }
            if(noinbatch!=null) {
                esb.append(replicator.NoInBatch);esb.append(':');esb.append(String.valueOf(noinbatch));esb.append('\n');
            }
            if(noinbind!=null) {
                esb.append(replicator.NoInBind);esb.append(':');esb.append(String.valueOf(noinbind));esb.append('\n');
            }
            if(batchDMLs!=null) {
                esb.append(replicator.BatchDMLs);esb.append(':');esb.append(String.valueOf(batchDMLs));esb.append('\n');
            }
            if(batchBytes!=null) {
                esb.append(replicator.BatchBytes);esb.append(':');esb.append(String.valueOf(batchBytes));esb.append('\n');
            }
            esb.append(replicator.TxDMLs);esb.append(':');esb.append(String.valueOf(queue.txDecrQDMLs));esb.append('\n');
            esb.append(replicator.TxBytes);esb.append(':');esb.append(String.valueOf(queue.txDecrQBytes));esb.append('\n');
            
            if(connvalid) {
                esb.append(replicator.ConnState);esb.append(':');esb.append(replicator.ACTIVE);esb.append('\n');
            }else{
                esb.append(replicator.ConnState);esb.append(':');esb.append(replicator.TERMINATED);esb.append('\n');
            }
            
            //RepeatMode
            if(queue.repeatMode||((DML!=null)&&(DML.repeat))){
                esb.append(replicator.RepeatMode);esb.append(':');esb.append(replicator.Y);esb.append('\n');
            }else{
                esb.append(replicator.RepeatMode);esb.append(':');esb.append(replicator.N);esb.append('\n');
            }
            if(repeatPossible) {
                esb.append(replicator.RepeatPossible);esb.append(':');esb.append(replicator.Y);esb.append('\n');
            }else{
                esb.append(replicator.RepeatPossible);esb.append(':');esb.append(replicator.N);esb.append('\n');
            }
            if(skipPossible) {
                esb.append(replicator.SkipPossible);esb.append(':');esb.append(replicator.Y);esb.append('\n');
            }else{
                esb.append(replicator.SkipPossible);esb.append(':');esb.append(replicator.N);esb.append('\n');
            }
            //STACK TRACE
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.flush();
            stackTrace = writer.toString();
            printWriter.close(); printWriter = null; writer = null;
            esb.append(replicator.StackTrace);esb.append(':');esb.append(stackTrace);esb.append('\n');
            // Rules are consulted only for skippable errors, so for any other error hndlByRule
            // stays null.
            if(skipPossible) hndlByRule=repl.evalRules4HndlError(lastError4Skip);
            //FINAL ERROR MESSAGE
            StringBuilder fesb=new StringBuilder("ERROR");
            if(hndlByRule!=null) {
               if(hndlByRule.what_to_do.equals("s")) {
                   fesb.append('(').append(replicator.SkipByRuleNo).append(hndlByRule.rule_no).append(')').append('\n');
               }else if((TxErr4Repeat!=null)&&(Arrays.compare(Pos,TxErr4Repeat.pos)==0)) {
                   fesb.append('(').append(replicator.RepeatTxByRuleNo).append(hndlByRule.rule_no)
                                    .append(replicator.UNSUCCESSFUL).append(')').append('\n');
               }else{
                   fesb.append('(').append(replicator.RepeatTxByRuleNo).append(hndlByRule.rule_no).append(')').append('\n');
               }
            }else fesb.append('\n');
            fesb.append(esb);
            esb=null;
            log(fesb.toString());
        } catch(Exception eex) {
            // Здесь НЕТ связи с Postgres Maintainer - вылетаем из слота с ошибкой
            log("Error when insert record to errlog in maintainer Postgres:"+eex.getMessage());
            abort("ERROR");
            return 'A';
        }
        try{
            //insert in errors-log
            eps.setString(1, name);
            if(sqlCode==null)eps.setNull(2,Types.INTEGER);
            else eps.setInt(2,sqlCode);
            eps.setString(3,sqlState);
            eps.setString(4,ora_schema);
            eps.setString(5,ora_table);
            eps.setString(6,pg_schema);
            eps.setString(7,pg_table);
            eps.setString(8,pg_constraint);
            eps.setString(9,dmlType);
            eps.setString(10,message);
            eps.setString(11,srcStmt);
            eps.setString(12,synteticStmt);
            if(noinbatch==null)   eps.setNull(13,Types.INTEGER);
            else               eps.setInt(13,noinbatch);
            if(noinbind==null)   eps.setNull(14,Types.INTEGER);
            else               eps.setInt(14,noinbind);
            if(Pos==null)     eps.setNull(15,Types.BINARY);
            else              eps.setBytes(15,Pos);
            if(scn==null)     eps.setNull(16,Types.BIGINT);
            else              eps.setLong(16,scn);
            eps.setString(17,where);
            if(batchDMLs==null)eps.setNull(18,Types.INTEGER);
            else               eps.setInt(18,batchDMLs);
            if(batchBytes==null)   eps.setNull(19,Types.BIGINT);
            else                   eps.setLong(19,batchBytes);
            eps.setLong(20,queue.txDecrQDMLs);
            eps.setLong(21,queue.txDecrQBytes);
            if(connvalid){
                eps.setString(22, "ACTIVE");
            }else {
                eps.setString(22, "TERMINATED");
            }
            
            if(queue.repeatMode||((DML!=null)&&(DML.repeat)))eps.setString(23, "Y");
            else eps.setString(23,replicator.yn(queue.repeatMode));
            eps.setString(24,stackTrace);
            eps.setString(25, replicator.yn(repeatPossible));
            eps.setString(26, replicator.yn(skipPossible));
            // Column 27 takes the rule number for a rule skip, column 29 for a rule repeat, and
            // column 30 marks an unsuccessful repeat.
            if(hndlByRule==null) {
                eps.setNull(27,Types.INTEGER);
                eps.setNull(29,Types.INTEGER);
                eps.setNull(30,Types.CHAR);
            }else if(hndlByRule.what_to_do.equals("s")) {
                eps.setInt(27,hndlByRule.rule_no);
                eps.setNull(29,Types.INTEGER);
                eps.setNull(30,Types.CHAR);
            }else{
                eps.setInt(29,hndlByRule.rule_no);
                eps.setNull(27,Types.INTEGER);
                // repeat by rule on the same position already failed - repeat unsuccessful
                if((TxErr4Repeat!=null)&&(Arrays.compare(TxErr4Repeat.pos,Pos)==0)) {
                    eps.setString(30,"Y");
                    TxErr4Repeat=null;
                    hndlByRule=null;
                }else{//данная транзакция вызвала ошибку впервые
                    eps.setNull(30,Types.CHAR);
                }
            }
            // The maintainer PID is stored only when an operator decision will be awaited, which
            // matches the condition that avoids the abort further down.
            if((hndlByRule==null)&&
               (skipPossible||
               repeatPossible||
               (repl.LUI&&Main.cfg.ErrorProcessing))) {
                eps.setInt(28, ((PGConnection) pgconn).getBackendPID());
            }else eps.setNull(28, Types.INTEGER);
            ers=eps.executeQuery();
            // The id returned by the insert links skip and repeat records and the decision poll to
            // this row.
            if(ers.next()) IdInErrorLog=ers.getLong(1);
            else throw new Exception("Can't get id after insert into errlog table");
            ers.close();
        }catch(Exception ex2) {
            // Здесь НЕТ связи с Postgres Maintainer - вылетаем из слота с ошибкой
            log("Error when insert record to errlog in maintainer Postgres:"+ex2.getMessage());
            abort("ERROR");
            return 'A';
        }
        
        //LOGIC for repeat by rule
        if(hndlByRule!=null&&hndlByRule.what_to_do.equals("r")) {
            if(!connvalid) restorePgTconn();
            
            queue.switch2repeat();
            stxq.switchToRepeat();
            TxErr4Repeat=new TxErr4Skip();
            TxErr4Repeat.IdInErrorLog=IdInErrorLog;
            TxErr4Repeat.pos=Pos;
            TxErr4Repeat.scn=scn;
            TxErr4Repeat.ruleno=hndlByRule.rule_no;
            return 'r';
        }else if(hndlByRule!=null&&hndlByRule.what_to_do.equals("s")) {
                // Only a rolled-back transaction is replayed with this DML's SeqNo excluded. For
                // the 99990 update-count errors nothing was rolled back, and 's' lets procBatch
                // carry on with the batch.
                if(rolled) {
                    //Добавить в список skip - он сбрасывается при коммите
                    if(TxErrors4Skip==null)TxErrors4Skip=new HashMap<>();
                    TxErr4Skip err4Skip=new TxErr4Skip();
                    err4Skip.IdInErrorLog=IdInErrorLog;
                    err4Skip.pos=Pos;
                    err4Skip.scn=scn;
                    err4Skip.ruleno=hndlByRule.rule_no;
                    TxErrors4Skip.put(SeqNo, err4Skip);
                    if(!connvalid) restorePgTconn();
                    queue.switch2repeat();
                    stxq.switchToRepeat();
                }
            return 's';
        }
        
        // With no skip, no repeat and no manual mode, the only outcome is to abort.
        if((!(skipPossible||repeatPossible))&&!(repl.LUI&&Main.cfg.ErrorProcessing)) {
            abort("ERROR");
            return 'A';
        }
        
        queue.setStatus("ERROR");
        
        //Usual prosessing and skip decision
        PreparedStatement ps=null;
        ResultSet rs=null;
        try{//try to flush console input buffer
            // Pending console bytes are discarded so that earlier keystrokes cannot answer this
            // error.
            System.in.skipNBytes(System.in.available());
        }catch (IOException e){;}
        char usrSol=' ';
        try {
            ps=pgconn.prepareStatement(GETUSRSOL);
            ps.setLong(1, IdInErrorLog);
            System.out.print("Enter your decision (A-abort, R-restart");
            if(repeatPossible)System.out.print(", r-repeat transaction");
            if(skipPossible)System.out.print(" ,s-skip error");
            System.out.print(")\n=>");
            // Polls the user_decision column and the console every 200 ms until an accepted answer
            // arrives or shutdown starts. Since && binds tighter than ||, 's' is accepted only
            // when skipping is possible and 'r' only when repeating is possible. When console
            // input is waiting, its byte replaces the column's answer in the same pass.
            while((!slotShutdown.get())&&(!repl.slotsShutdown.get())) {
                rs=ps.executeQuery();
                if(rs.next()&&(rs.getString(1)!=null)&&(!rs.getString(1).equals(""))) {
                    if((rs.getString(1).charAt(0)=='A')||
                       (rs.getString(1).charAt(0)=='R')||
                       (rs.getString(1).charAt(0)=='s')&&(skipPossible)||
                       (rs.getString(1).charAt(0)=='r')&&(repeatPossible)) {
                        usrSol=rs.getString(1).charAt(0);
                    }
                }
                rs.close();
                try{
                    if(System.in.available()>0) {
                        usrSol=(char) System.in.read();
                    }
                }catch (IOException e){;}
                if((usrSol!=' ')&&((usrSol=='A')||
                                   (usrSol=='R')||
                                   (usrSol=='s')&&(skipPossible)||
                                   (usrSol=='r')&&(repeatPossible))) break;
                try{
                    Thread.sleep(200);
                } catch(InterruptedException iex){;}
            }
        } catch(SQLException ex2){
            // A failed poll query counts as abort.
            usrSol='A';
        } finally {
            if(rs!=null)try{rs.close();}catch(SQLException eex) {;}
            if(ps!=null) try{ps.close();}catch(SQLException eex) {;}
        }
        log("User's decision on error handling:"+String.valueOf(usrSol));
        switch(usrSol) {
            case 'A':
                        if(debug)DEBUG("User desicion on error handling:".concat("ABORT"));
                        abort("ERROR");
                        return 'A';
            case 'R':
                        if(debug)DEBUG("User desicion on error handling:".concat("RESTART"));
                        abort("RESTART");
                        return 'R';
            // If the transaction was rolled back, only the connection may need restoring.
            // Otherwise it is rolled back now, or the connection is replaced, so the replay starts
            // from a clean transaction.
            case 'r':  
                        repl.readError4Hndl();
                        if(debug)DEBUG("User desicion on error handling:".concat(replicator.REPEATtx));
                        if(rolled) {
                            try{
                                if((!connvalid)||(!pgtconn.isValid(200))) restorePgTconn();
                            }catch(SQLException ex2) {
                                log("Error when reconnect to Postgres:"+ex2.getMessage());
                                abort("ERROR");
                                return 'A';
                            }
                            queue.switch2repeat();
                            stxq.switchToRepeat();
                        }else{//rollback не выполнялся ранее
                            try{
                                if(!pgtconn.isValid(200)) restorePgTconn();
                                else pgtconn.rollback();
                            }catch(SQLException rex) {
                                log("Error when rollback in Postgres:"+rex.getMessage());
                                abort("ERROR");
                                return 'A';
                            }
                            queue.switch2repeat();
                            stxq.switchToRepeat();
                        }
                        return 'r';
            case 's':
                        if(debug)DEBUG("User desicion on error handling:".concat(replicator.SKIPsmall));
                        repl.readError4Hndl();
                        
                        // Without an earlier rollback the skip needs no replay: procBatch
                        // continues with the batch as it was executed.
                        if(rolled) {
                            if(TxErrors4Skip==null)TxErrors4Skip=new HashMap<>();
                            TxErr4Skip err4Skip=new TxErr4Skip();
                            err4Skip.IdInErrorLog=IdInErrorLog;
                            err4Skip.pos=Pos;
                            err4Skip.scn=scn;
                            if((hndlByRule!=null)&&(hndlByRule.what_to_do.equals("s")))err4Skip.ruleno=hndlByRule.rule_no;
                            TxErrors4Skip.put(SeqNo, err4Skip);
                            if(!connvalid) restorePgTconn();
                            queue.switch2repeat();
                            stxq.switchToRepeat();
                        }
                        return 's';
            default:
                        
                        // No answer arrived before shutdown. The slot aborts unless another slot
                        // already chose the replicator's next step.
                        if(repl.whatToDoAfterCircle.get().equals("")) {
                            abort("ERROR");
                            return 'A';
                        }else return '?';
        }
    }
    
    /**
     * Fatal stop for this slot and for the replicator. Pending DMLs are dropped, and the code is
     * stored before the slot and replicator shutdown flags are set.
     */
    void abort(String code) {
        if(debug) DEBUG("Fatal error");
        
        if(debug)DEBUG("Clear self queue");
        queue.queue.clear();
        
        repl.whatToDoAfterCircle.set(code);
        if(debug) DEBUG("Breaking replicator circle");
        queue.setStatus("ERROR");
        slotShutdown.set(true);
        repl.shutdown.set(true);
    }
    
    /**
     * Opens a fresh target session and applies the same settings as the constructor. The PID and
     * the position statement are refreshed. Any failure aborts the slot.
     */
    void restorePgTconn() {
        try{
            pgtconn=DriverManager.getConnection("jdbc:postgresql://"+Main.cfg.pgtdb,Main.cfg.pgtuser,Main.cfg.pgtpassword);
            pgPID=((PGConnection) pgtconn).getBackendPID();
            pgtconn.setAutoCommit(false);
            // SET application_name
            PreparedStatement ps=pgtconn.prepareStatement(PGSLOTSETTINGS);
            ps.setString(1, Main.cfg.xout);
            ps.setString(2, name);
            ps.execute();
            ps.close();
            // SET TIME ZONE
            ps=pgtconn.prepareStatement(repl.SetPgtTZ);
            ps.execute();
            ps.close();
            // The settings are committed, so a later rollback keeps them, as in the constructor.
            pgtconn.commit();
            // Statements prepared on the lost connection are prepared again on the new one.
            DiscardQueryes=null;
            PsSetOra2PgDiscard=null;
            PsGetOra2PgDiscard=null;
            eps=pgconn.prepareStatement(INSERR);
            // The position statement is prepared again on the new connection with its fixed xout
            // and slot-name binds.
            ps4updTInfo=pgtconn.prepareStatement(UPDTINFO.replace(TABLE, Main.cfg.ora2pg_slots_t));
            ps4updTInfo.setString(3, Main.cfg.xout);
            ps4updTInfo.setString(4, name);
        }catch(SQLException ex1) {
            log("Error when restore connection to target Postgres:"+ex1.getMessage());
            abort("ERROR");
        }
    }
    
    /**
     * Binds from whereIndexInBinds onward belong to the WHERE clause, where = null never matches,
     * so the rendering becomes is null. The '=' just before the placeholder is overwritten with a
     * space: where id=? becomes where id  is null. An index of -1 means there is no such clause.
     */
    void appendNULL(StringBuilder sb,dml DML,int bi) {
        if((DML.whereIndexInBinds!=-1)&&(bi>=DML.whereIndexInBinds)) {
            sb.setCharAt(sb.length()-1, ' ');
            sb.append(" is ");
            sb.append("null");
        }else sb.append("null");
    }
    
    /**
     * Renders a DML as SQL text for logs, with binds inlined in placeholder order. Strings are
     * quoted with inner quotes doubled and cut at 100 characters plus an ellipsis. Binary values
     * become hex bytea literals, also cut at 100 bytes. For a multi-row batch a header gives the
     * row count, but only this DML's values appear. Example: update t set a=? where id=? with
     * binds it's and 5 renders as update t set a='it''s' where id=5.
     */
    String makeSQL(dml DML,int listDMLsize) {
        if(DML.type.compareTo("COMMIT")==0) return "COMMIT";
        if(DML.type.compareTo("TRUNCATE TABLE")==0) {
            return DML.stmt;
        }else{
            StringBuilder sb=new StringBuilder();
            if((DML.valPosB!=0)&&(DML.valPosE!=0)&&(listDMLsize>1)) {
                sb.append("~~~~(Multiple values: <N> rows)~~~~\n".replace("<N>", String.valueOf(listDMLsize)));
            }
            int bi=0;//bindsType index
            String s;byte[] b;
            int[] bindsTypes=DML.bindsTypes;
            for(int i=0;i<DML.stmt.length();i++){
                if(DML.stmt.charAt(i)=='?') {
                    Object o=DML.binds[bi];
                    //STRING
                    if(bindsTypes[bi]==Types.CHAR) {
                        if (o instanceof lz4bind) {
                            s = new String(lz4d.decompress(((lz4bind) o).b, ((lz4bind) o).srclen));
                        } else {
                            s= (String) o;
                        }
                        if ((s==null)||(s.length()==0)) appendNULL(sb,DML,bi);
                        else{
                            sb.append('\'');
                            for(int j=0;j<Math.min(100, s.length());j++) {
                                sb.append(s.charAt(j));
                                if(s.charAt(j)=='\'') sb.append('\'');
                            }
                            if(s.length()>100) {
                                sb.append('.');sb.append('.');sb.append('.');
                            }
                            sb.append('\'');
                        }
                    //bytea
                    }else if(bindsTypes[bi]==Types.BINARY) {
                            if(o instanceof lz4bind) {
                                b=lz4d.decompress(((lz4bind) o).b, ((lz4bind) o).srclen);
                            }else{
                                b=(byte[]) o;
                            }
                            if ((b==null)||(b.length==0)) appendNULL(sb,DML,bi);
                            else {
                                sb.append('\'');
                                // The Java literal yields two backslashes and x before the hex
                                // digits.
                                sb.append("\\\\x");
                                for(int j=0;j<Math.min(100, b.length);j++) {
                                    replicator.byteToHex(b[j],sb);
                                }
                                if(b.length>100) {
                                    sb.append('.');sb.append('.');sb.append('.');
                                }
                                sb.append('\'');
                            }
                    }else if(bindsTypes[bi]==Types.DOUBLE) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.FLOAT) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.DECIMAL) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.BIGINT) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.INTEGER) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.SMALLINT) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.DATE) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }else if(bindsTypes[bi]==Types.TIMESTAMP) {
                        if(o==null) appendNULL(sb,DML,bi);
                        else sb.append(String.valueOf(o));
                    }
                    bi++;
                }else{
                    sb.append(DML.stmt.charAt(i));
                }
            }
            return sb.toString();
        }
    }
    
    /*
    returned string is safe for using as table/column name
    case specifed during create table preserved
    */
    String tos(String name) {
        // Returns the name as format('%I') quotes it: a lower-case simple name comes back
        // unchanged, while a mixed-case name such as MyTable comes back in double quotes. On any
        // SQL error the input is returned as it was. Each call is one round trip to the maintainer
        // database.
        String rc=name;
        ResultSet rstoi=null;
        PreparedStatement pstoi=null;
        try {
            pstoi=pgconn.prepareStatement(PSTOI);
            pstoi.setString(1, name);
            rstoi=pstoi.executeQuery();rstoi.next();rc=rstoi.getString(1);
        }catch(SQLException ex) {
        }finally {
            try {
              if(rstoi!=null)rstoi.close();
              if(pstoi!=null)pstoi.close();
            }catch(SQLException ex) {;}
        }
        return rc;
    }
    
    void log(String s) {
        // Every line carries the slot-name prefix built in the constructor.
        repl.log(sndd+s);
    }
    
    
    // Sets debug mode on or off
    public synchronized void setDebug(boolean v) {
        debug=v;
    }
    
    public  void DEBUG(String s) {
        // Debug lines use the slot name followed by two colons.
        repl.DEBUG(name.concat(":").concat(":").concat(s));
    }
    
    /**
     * Returns a copy of the pending SCN set and clears the field, so each set is returned once;
     * null means there is nothing pending.
     */
    public HashSet<Long> getSCN2Skip() {
        if(SCN2Skip!=null) {
            HashSet<Long> SCN2SKIP=new HashSet<Long>();
            for(Long lscn:SCN2Skip) {
                SCN2SKIP.add(lscn);
            }
            SCN2Skip=null;
            return SCN2SKIP;
        }else return null;
    }
    
    public synchronized void setResetCounters(boolean v) {
        // synchronized so that a request from another thread and the run loop's reset to false
        // write the flag one at a time.
        resetCounters=v;
    }
}
