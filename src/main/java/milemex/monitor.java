/*
 * Runs a background loop that roughly once a second reports replicator health to a PostgreSQL
 * maintenance database and applies user commands read back from it. The constructor opens its own
 * PostgreSQL and Oracle connections, seeds the parameter table and prepares the statements that
 * run() then reuses. The target-database connection is passed in and shared with the caller. Each
 * tick run() samples JVM memory, which can switch the replicator into or out of throttled state,
 * and on every second tick it also queries archived-log size and XStream or OLR state. It then
 * writes the process row, whose RETURNING clause yields any pending command, trims archived logs,
 * updates per-slot rows and aggregate stats, and optionally flushes per-table DML statistics; once
 * an hour the info tables are truncated and refilled from memory.
 */
package milemex;

import static milemex.Main.cfg;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

public class monitor implements Runnable {
	/**
	 * Inserts one row per slot with 29 parameters in the same order as UPDINFO, so setPsInfo can
	 * fill either statement. Lag and batch duration are bound as millisecond counts and turned
	 * into intervals by multiplying by one millisecond, so 1500 becomes 1.5 seconds.
	 */
	static final String INSINFO="insert into "+cfg.ora2pg_slots+"(status,in_bytes,in_commits,in_dmls,q_bytes,q_commits,q_dmls,out_bytes,out_commits,out_dmls,lastcommitoriginaldate,lastcommitpos,history,"
					+ "lastcommitscn,rate_out_bytes,when_status_changed,repeat_mode,pgsession_state,lag,rate_in_bytes,executeBatchDuration,seek_scn,in_idle_commits,q_idle_commits,out_idle_commits,discard_bytes,discard_dmls,xout,slot_name)"
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?::bigint*'1 millisecond'::interval,?,?::bigint*'1 millisecond'::interval,?,?,?,?,?,?,?,?)"; 
	
	static final String TRUNCINFO="truncate table "+cfg.ora2pg_slots;										
			
	/**
	 * Lists archived logs whose NEXT_CHANGE# is below the bound SCN, skips sequences LogMiner
	 * still marks keep='YES', and orders them oldest first. Column 1 is the RECID passed to
	 * DELARCHLOG and column 4 is the file size in bytes. cfg.query4arclogs must expose every
	 * column used here.
	 */
	static final String smt2getArch4del = "select recid,name,DICTIONARY_END,BLOCK_SIZE*BLOCKS from (" + cfg.query4arclogs + ")q where q.NEXT_CHANGE#<? and q.SEQUENCE# not in (select mnr.SEQUENCE# from dba_logmnr_log mnr where keep='YES')  order by NEXT_CHANGE# ";

	static final String TRUNCSTATS="truncate table "+cfg.ora2pg_stats;								
	/**
	 * Upsert keyed on (xout,metrica), so each metric keeps exactly one row per xout and later
	 * ticks overwrite its value. xout is spliced into the SQL text when the class loads rather
	 * than bound.
	 */
	static final String INSSTATS="insert into "+cfg.ora2pg_stats+"(metrica,value,xout)values(?,?,'"+cfg.xout+"') on conflict(xout,metrica) do update set value=excluded.value"; 
	
	static final String TRUNCPROCINFO="truncate table "+cfg.ora2pg_proc;								
	/**
	 * The <table> token is replaced with cfg.ora2pg_slots before preparing. Each execution must
	 * hit exactly one existing row per slot, because updateSlotsInfo reports any other count as an
	 * error. That is why run() inserts the rows through rebuildSlotsInfo before its loop starts.
	 */
	static final String UPDINFO="update <table> set status = ?,\n"+
							  "  in_bytes = ?,\n"+
							  "  in_commits = ?,\n"+
							  "  in_dmls = ?,\n"+
							  "  q_bytes = ?,\n"+
							  "  q_commits = ?,\n"+
							  "  q_dmls = ?,\n"+
							  "  out_bytes = ?,\n"+
							  "  out_commits = ?,\n"+
							  "  out_dmls = ?,\n"+
							  "  LastCommitOriginalDate = ?,\n"+
							  "  lastcommitpos=?,history=?,lastcommitscn=?,"+
							  					"rate_out_bytes=?,"+
							  					"when_status_changed=?,"+
							  					"repeat_mode=?,"+
							  					"pgsession_state=?,"+
							  					"lag=?::bigint*'1 millisecond'::interval,"+
							  					"rate_in_bytes=?,"+
							  					"executeBatchDuration=?::bigint*'1 millisecond'::interval,"+
							  					"seek_scn=?, "+
							  					"in_idle_commits=?,"+
							  					"q_idle_commits=?,"+
							  					"out_idle_commits=?,"+
							  					"discard_bytes=?,"+
							  					"discard_dmls=?"+
							  " where xout=? and slot_name=?";
	/**
	 * A non-zero count means an RMAN job is running, and arcLogDelete then deletes nothing on that
	 * tick.
	 */
	static final String ISRMAN="select count(*) from v$rman_status where STATUS like 'RUNNING%'";
	static final String PGMONSETTINGS="update pg_settings set setting='MileMex monitor' where name='application_name';\n";
	/**
	 * The <command> token is replaced with literal text before preparing. The constructor uses a
	 * blank, and STOP or STOPRESTART uses replicator.STOPPOINT.
	 */
	static final String UPDSP ="update "+cfg.ora2pgStopPointTableInOracle+" set command='<command>' where xout=?" ;
	static final String REMOVERECORD = "delete from  <table> where xout=?";
	/**
	 * The do nothing conflict clause keeps values already stored for this xout. arcLogDelete
	 * rewrites this text so that its single row is overwritten instead.
	 */
	static final String INSPARAM = "insert into <table>(xout,param_code,param_value,param_type,minv,maxv,unit)values(?,?,?,?,?,?,?) on conflict(xout,param_code) do nothing";
	static final String REMOVEPARAMS = "delete from <table> where xout=?";
	/**
	 * The process id is written into the SQL text when the class loads, leaving 13 bind
	 * parameters. On a key conflict only connect_info and dmlsource are refreshed.
	 */
	static final String INSRECORD ="INSERT INTO \n"+
							 	   cfg.ora2pg_proc+"\n"+
							 	   "(\n"+
							 	   "  xout,\n"+
							 	   "  start_time,\n"+
							 	   "  jvm_mem_total,\n"+
							 	   "  jvm_mem_used,\n"+
							 	   "  jvm_mem_used_pct,\n"+
							 	   "  status,\n"+
							 	   "  arclog_size,\n"+
							 	   "  connect_info,\n"+
								   " otime_minus_ptime,version,pid,pgconnect_info,config_name,dmlsource)\n"+
							 	   "VALUES (\n"+
							 	   "  ?,\n"+
							 	   "  ?,\n"+
							 	   "  ?,\n"+
							 	   "  ?,\n"+
							 	   "  ?,\n"+
							 	   "  ?,\n"+
							 	   "  ?,?,?,?,"+String.valueOf(ProcessHandle.current().pid())+",?,?,?)"
							 			   +" on conflict(xout) do update set connect_info=excluded.connect_info,dmlsource=excluded.dmlsource";
	/**
	 * duration is computed in SQL as the bound timestamp minus start_time. RETURNING command lets
	 * the heartbeat write and the command poll share one round trip.
	 */
	static final String UPDRECORD ="update <table> set jvm_mem_used=?,jvm_mem_used_pct=?,status=?,arclog_size=?,duration=?-start_time,logmnr_state=?,capture_state=?,xout_state=? where xout=? returning command";							
	/**
	 * Writes the same heartbeat columns but also clears command and stores response, so a handled
	 * command is not returned again by UPDRECORD.
	 */
	static final String UPDCOMMAND ="update <table> set jvm_mem_used=?,jvm_mem_used_pct=?,status=?,arclog_size=?,duration=?-start_time,logmnr_state=?,capture_state=?,xout_state=?,command=null,response=? where xout=? ";							
	/**
	 * The PL/SQL block deletes the archived log with the bound RECID only while it is still
	 * present, available and archived. When no row matches, it does nothing.
	 */
	static final String DELARCHLOG = "begin for c1 in (select  RECID,STAMP,NAME,THREAD#,SEQUENCE#,RESETLOGS_CHANGE#,FIRST_CHANGE#,BLOCK_SIZE\n"+
									 "       from v$archived_log\n"+
									 "where RECID=? and DELETED='NO' and STATUS='A' and ARCHIVED='YES')loop\n"+
									 " sys.dbms_backup_restore.deleteArchivedLog(c1.RECID,c1.STAMP,c1.NAME,c1.THREAD#,c1.SEQUENCE#,c1.RESETLOGS_CHANGE#,c1.FIRST_CHANGE#,c1.BLOCK_SIZE);\n"+
									 " end loop;\n"+
									 "end;";
	/**
	 * Parameter 1 is the outbound server name and parameter 2 the capture name. The outer joins
	 * yield nulls when there is no LogMiner session or outbound server. decode appends " txn=" and
	 * the available transaction count only when the session state is not null.
	 */
	static final String GETXSTATE="select o.STATE xout_state,c.STATE capture_state,l.SESSION_STATE||decode(l.SESSION_STATE,null,null,' txn=')||l.AVAILABLE_TXN lmnr_state from v$xstream_capture c left outer join v$logmnr_session l on c.LOGMINER_ID = l.SESSION_ID\n"+
									 "                                                        left outer join v$xstream_outbound_server o on o.SERVER_NAME=? \n"+
									 "where c.CAPTURE_NAME=?";
	static final String PGDMLSTATSTRUNC ="truncate table "+cfg.ora2pg_pgdmlstats;
	static final String GETSLOTSTDEADS="SELECT n_dead_tup FROM pg_stat_all_tables where relid='"+cfg.ora2pg_slots_t+"'::regclass::oid";
	/**
	 * On conflict over the five-column key, first_change, first_time and split keep the values
	 * from the first insert, while the counters, timings, bytes and last_* columns are
	 * overwritten.
	 */
	static final String PGDMLSTATSUPD="INSERT INTO "+cfg.ora2pg_pgdmlstats+"(xout, slot_name, pg_schema, pg_table, dml_type, cnt, total_time, min_time, max_time, first_change, last_change,split,bytes,last_time,first_time)\n"+
									  "VALUES('"+cfg.xout+"', ?, ?, ?, ?,?,?, ?,?,?, ?,?,?,?,?) on conflict(xout,slot_name,pg_schema,pg_table,dml_type) do update set "+
									  "cnt=excluded.cnt,"+
									  "total_time=excluded.total_time,"+
									  "min_time=excluded.min_time,"+
									  "max_time=excluded.max_time,"+
									  "last_change=excluded.last_change,"+
									  "bytes=excluded.bytes,"+
									  "last_time=excluded.last_time";
	PreparedStatement pdpgdmlstatsUpd = null;
	/**
	 * Runs as one multi-statement script on the target connection. It copies all slot rows into a
	 * temporary table under a share lock, truncates the real table and inserts the rows back. The
	 * explicit truncate of the temporary table empties it even when it already exists with rows
	 * from a failed run, and on commit delete rows empties it at commit.
	 */
	static final String REBUILDSLOTS =  "begin work;\n"
									   +"lock table "+cfg.ora2pg_slots_t+" in share mode;\n"
									   +"create temporary table if not exists ora2pg_slots_tmp on commit delete rows as\n"
									   +"select * from "+cfg.ora2pg_slots_t+" where 1!=1;\n"
									   +"truncate table ora2pg_slots_tmp;\n"
									   +"insert into ora2pg_slots_tmp\n"
									   +"select * from "+cfg.ora2pg_slots_t+";\n"
									   +"truncate table "+cfg.ora2pg_slots_t+";\n"
									   +"insert into "+cfg.ora2pg_slots_t+" \n"
									   +"select * from ora2pg_slots_tmp;\n"
									   +"commit work;";
	static final String SWITCH_LOG_FILE="alter system switch logfile";
	PreparedStatement rebuildTargetSlots = null;
	
	
	/**
	 * Set by run() from the returned command text split at ':', then read by procCommand.
	 */
	String command, command_slot;
	/**
	 * pgconn is opened and owned here, while pgtconn is supplied by the caller.
	 */
	Connection pgconn=null,pgtconn=null;
	PreparedStatement 	ps=null
						,archps=null
						,archps4del=null;
	CallableStatement	archpsDEL = null;
	PreparedStatement   archpsIsRmon = null;
	ResultSet 			archrs=null
						,rs;
	String logmnr_state=null,capture_state=null,xout_state=null;
	PreparedStatement psupdcommand;
	PreparedStatement pscp;
	PreparedStatement ps2Xstate;
	PreparedStatement pspgstatactivity=null;
	ResultSet rspgstatactivity=null;
	/**
	 * Maps a target backend pid to its display state, and getStatActivity refills it before each
	 * slot-info write.
	 */
	HashMap <Integer,String> pgtSesState=new HashMap<Integer,String>();
	
	ResultSet rs2Xstate;
	Thread thread;
	long  jvm_mem_total=0, jvm_mem_used;
	/**
	 * volatile so that getMemUsedPct called from another thread sees the latest sample.
	 */
	volatile int jvm_mem_used_pct=1;

	/**
	 * null means the size is unknown, either because no archive query is configured or because it
	 * failed. arcLogDelete does nothing in that case.
	 */
	Long arclog_size = null;
	replicator repl;
	Connection moraconn=null;
	long whenarchlogdelete=System.currentTimeMillis();
	/**
	 * A single Timestamp whose time is reset before each bind instead of allocating a new one.
	 */
	Timestamp now=new Timestamp(System.currentTimeMillis());
	long whenLastCPsended=System.currentTimeMillis();

	PreparedStatement ps4updInfo,ps4updStats;
	
	StringBuilder consoleout = new StringBuilder();
	/**
	 * Opens the maintenance PostgreSQL connection and the monitoring Oracle connection, labels
	 * both sessions, and prepares the statements run() reuses. Any SQLException is reported
	 * through fixError and rethrown, so the caller never receives a partly built monitor.
	 */
	public monitor(Connection _pgtconn,replicator _r) throws SQLException {
		try {
			repl=_r;
			pgconn= DriverManager.getConnection("jdbc:postgresql://"+cfg.pgdb,cfg.pguser,cfg.pgpassword);
			pgconn.setAutoCommit(true);
			
			// Applies the replicator's maintenance session settings to the new connection before
			// any monitor statement runs on it.
			ps=pgconn.prepareStatement(replicator.PGMAINTAINERSETTINGS);
			ps.execute();
			ps.close();

			pgtconn=_pgtconn;
			rebuildTargetSlots = pgtconn.prepareStatement(REBUILDSLOTS);
			ps4updInfo = pgconn.prepareStatement(UPDINFO.replace(replicator.TABLE, cfg.ora2pg_slots));
			ps4updStats = pgconn.prepareStatement(INSSTATS);

			
			
			pgconn.setAutoCommit(true);
			moraconn=DriverManager.getConnection(cfg.oraxdb,cfg.oraxuser,cfg.oraxpassword);
			moraconn.setAutoCommit(true);

			CallableStatement cs = moraconn.prepareCall(replicator.SETMODULEM);
			cs.execute();
			cs.close();
			cs = moraconn.prepareCall(replicator.SETCLINFOM);
			cs.execute();
			cs.close();
			// Prepared only when an archived-log query is configured. Otherwise archps stays null
			// and arclog_size stays null, which also disables archived-log deletion.
			if(cfg.query4arclogs!=null&&!cfg.query4arclogs.equals(""))
				archps=moraconn.prepareStatement("select sum(BLOCK_SIZE*BLOCKS) from ("+cfg.query4arclogs+")");
			
			pscp = moraconn.prepareStatement(UPDSP.replace(replicator.COMMAND, " "));
			pscp.setString(1,cfg.xout);
			ps2Xstate =	moraconn.prepareStatement(GETXSTATE);
			// Bound once here and reused on every getXstate call. The names are uppercased to
			// match how Oracle stores unquoted identifiers.
			ps2Xstate.setString(2, cfg.xcapture.toUpperCase());
			ps2Xstate.setString(1, cfg.xout.toUpperCase());
			ps=pgconn.prepareStatement(PGMONSETTINGS);ps.close();
			// Recreates the process row now, because UPDRECORD in run() can only update a row that
			// already exists.
			rebuildProcInfo();
			
			
			// One statement is reused for every parameter: xout stays bound at position 1 and
			// positions 2 to 7 are rebound per row. Boolean parameters get null bounds and a null
			// unit, while numeric ones carry a range and a unit, for example 2 to 4096 G for
			// ArclogMaxSize.
			ps=pgconn.prepareStatement(INSPARAM.replace(replicator.TABLE, cfg.ora2pg_proc_par));
			ps.setString(1,cfg.xout);

			ps.setString(2,"ArclogDelete");
			ps.setString(3,replicator.yn(repl.arclogdelete));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"ArclogMaxSize");
			ps.setString(3,String.valueOf(repl.arclogmaxsize));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,2);
			ps.setLong(6,4096);
			ps.setString(7,"G");
			ps.execute();
			
			ps.setString(2,"BatchMaxBytes");
			ps.setString(3,String.valueOf(repl.BatchMaxBytes));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0);
			ps.setLong(6,1024);
			ps.setString(7,"K");
			ps.execute();
			
			ps.setString(2,"BatchMaxDMLs");
			ps.setString(3,String.valueOf(repl.BatchMaxDMLs));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0L);
			ps.setLong(6,100000);
			ps.setString(7,"unit");
			ps.execute();

			ps.setString(2,"TxMinBytes");
			ps.setString(3,String.valueOf(repl.TxMinBytes));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0L);
			ps.setLong(6,1024);
			ps.setString(7,"K");
			ps.execute();

			ps.setString(2,"TxMinDMLs");
			ps.setString(3,String.valueOf(repl.TxMinDMLs));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0L);
			ps.setLong(6,100000);
			ps.setString(7,"unit");
			ps.execute();
			
			ps.setString(2,"TxMinMsec");
			ps.setString(3,String.valueOf(repl.TxMinMsec));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0L);
			ps.setLong(6,60000);
			ps.setString(7,"ms");
			ps.execute();

			ps.setString(2,"Debug");
			ps.setString(3,replicator.yn(repl.debug));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();
			
			ps.setString(2,"DebugBySteps");
			ps.setString(3,replicator.yn(repl.debugBySteps));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"ThrottleMemPct");
			ps.setString(3,String.valueOf(repl.ThrottleMemPct));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,20);
			ps.setLong(6,90);
			ps.setString(7,"%");
			ps.execute();

			ps.setString(2,"OptimizeSelfUpdate");
			ps.setString(3,replicator.yn(repl.OptimizeSelfUpdate));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"MultValInsert");
			ps.setString(3,replicator.yn(repl.MultValInsert));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"MultValUpdate");
			ps.setString(3,replicator.yn(repl.MultValUpdate));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"MultValDelete");
			ps.setString(3,replicator.yn(repl.MultValDelete));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"CompressLOB");
			ps.setString(3,String.valueOf(repl.CompressLOB));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0);
			ps.setLong(6,4096);
			ps.setString(7,"K");
			ps.execute();

			ps.setString(2,"PgDMLStat");
			ps.setString(3,replicator.yn(repl.PgDMLStat));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"ShowDiscardDMLhistory");
			ps.setString(3,replicator.yn(repl.ShowDiscardDMLhistory));
			ps.setString(4,replicator.BOOLEAN);
			ps.setNull(5,Types.BIGINT);
			ps.setNull(6,Types.BIGINT);
			ps.setNull(7,Types.CHAR);
			ps.execute();

			ps.setString(2,"DiscardQueryesResultCache");
			ps.setString(3,String.valueOf(repl.DiscardQueryesResultCacheSize));
			ps.setString(4,replicator.NUMBER);
			ps.setLong(5,0L);
			ps.setLong(6,1000000000000L);
			ps.setString(7,"entry");
			ps.execute();
			
			// ps now holds the heartbeat update that run() executes on every tick.
			ps = pgconn.prepareStatement(UPDRECORD.replace(replicator.TABLE, cfg.ora2pg_proc));
			psupdcommand = pgconn.prepareStatement(UPDCOMMAND.replace(replicator.TABLE, cfg.ora2pg_proc));
			// Prepared only when DML statistics are enabled. run() prepares it later if the option
			// is switched on after start.
			if(repl.PgDMLStat) pdpgdmlstatsUpd=pgconn.prepareStatement(PGDMLSTATSUPD);
		}
		catch(SQLException ex) {
			repl.fixError("Can't create monitor process:", ex);
			throw ex;
		}
	}
	/**
	 * Truncates the process table and inserts a fresh row for this xout with the current memory,
	 * status and archived-log size. A timeout on the truncate returns silently, without the final
	 * log line. Other failures go to fixError, and the log line is still written.
	 */
	private void rebuildProcInfo(){
		PreparedStatement ps1=null;
		try {
			try {
				ps1 = pgconn.prepareStatement(TRUNCPROCINFO);
				ps1.execute();
			}
			catch(SQLException ex) {
				if(replicator.SQLSTATETIMEOUT.equals(ex.getSQLState())) {
					return;
				}
				else
					throw ex; 
			}
			if(ps1!=null) ps1.close();
			
			ps1 = pgconn.prepareStatement(INSRECORD.replace(replicator.TABLE, cfg.ora2pg_proc));
			getJvmMem();
			ps1.setString(1,cfg.xout);
			ps1.setTimestamp(2,repl.starttime);
			ps1.setLong(3,jvm_mem_total);
			ps1.setLong(4,jvm_mem_used);
			ps1.setLong(5,jvm_mem_used_pct);
			ps1.setString(6, repl.status.get());
			if(arclog_size==null) ps1.setNull(7,Types.BIGINT);
			else ps1.setLong(7,arclog_size);
			ps1.setString(8,replicator.XCONNECT_INFO);
			ps1.setLong(9, repl.otimeMinusPtime);
			ps1.setString(10, "5.1.0.0");
			ps1.setString(11, replicator.PGTCONNECT_INFO);
			ps1.setString(12, cfg.config_name);
			// For an XStream source only the source name is stored. Otherwise host and port are
			// appended, giving a value such as X:h:5000.
			if(repl.dmlSource.equals(replicator.XSTREAM_SOURCE)) {
				ps1.setString(13, cfg.dmlsource);
			}
			else {
				ps1.setString(13, cfg.dmlsource.concat(":").concat(cfg.dmlsourcehost).concat(":").concat(String.valueOf(cfg.dmlsourceport)));
			}
			ps1.execute();
			ps1.close();
		} catch (SQLException ex) {
			repl.fixError("Monitor crashed when rebuild process info:", ex);
		}
		repl.log(replicator.REBUILDPROCINFO);		
	}
	/**
	 * A timeout returns without logging. Any other failure is reported through fixError, and the
	 * completion log line is still written.
	 */
	private void rebuildSlotsInfoInTarget(){
		try {
			rebuildTargetSlots.execute();
		}
		catch(SQLException ex) {
			// The script's own transaction is ended, so the target connection stays usable.
			try (PreparedStatement rb = pgtconn.prepareStatement("rollback work")) {
				rb.execute();
			} catch (SQLException ex2) {}
			if(replicator.SQLSTATETIMEOUT.equals(ex.getSQLState())) {
				return;
			}
			else {
				repl.fixError("Monitor crashed when rebuild slots info in target database:", ex);
			}
		} 
		repl.log(replicator.REBUILDSLOTST);		
	}
	/**
	 * Truncates the slot table and reinserts one row per slot through setPsInfo as a single batch.
	 * setPsInfo also writes the aggregate stats batch, so those are refreshed here too. A timeout
	 * on the truncate returns before anything is inserted.
	 */
	private void rebuildSlotsInfo(){
		PreparedStatement ps1=null;
		try {
			try {
				ps1 = pgconn.prepareStatement(TRUNCINFO);
				ps1.execute();
			}
			catch(SQLException ex) {
				if(replicator.SQLSTATETIMEOUT.equals(ex.getSQLState())) {
					return;
				}
				else
					throw ex; 
			}
			if(ps1!=null) ps1.close();
			
			ps1 = pgconn.prepareStatement(INSINFO);
			setPsInfo(ps1);
			ps1.executeBatch();
			ps1.close();
		} catch (SQLException ex) {
			repl.fixError("Monitor crashed when rebuild slots info in maintan database:", ex);
		}
		repl.log(replicator.REBUILDSLOTSINFO);		
	}
	/**
	 * Only truncates the table. The next tick's INSSTATS upserts insert the metric rows again.
	 */
	private void rebuildStatsInfo(){
		PreparedStatement ps1=null;
		try {
			try {
				ps1 = pgconn.prepareStatement(TRUNCSTATS);
				ps1.execute();
			}
			catch(SQLException ex) {
				if(replicator.SQLSTATETIMEOUT.equals(ex.getSQLState())) {
					return;
				}
				else
					throw ex; 
			}
			if(ps1!=null) ps1.close();
		} catch (SQLException ex) {
			repl.fixError("Monitor crashed when rebuild stats info:", ex);
		}
		repl.log(replicator.REBUILDSTATS);		
	}
	/**
	 * Runs the truncate and a full re-flush (all=true) in one transaction, so the commit makes the
	 * emptied and refilled table visible together. The finally block restores autocommit on every
	 * path, including the early timeout return.
	 */
	private void rebuildPgDMLStats(){
		PreparedStatement ps1=null;
		try {
			pgconn.setAutoCommit(false);
			try {
				ps1 = pgconn.prepareStatement(PGDMLSTATSTRUNC);
				ps1.execute();
			}
			catch(SQLException ex) {
				if(replicator.SQLSTATETIMEOUT.equals(ex.getSQLState())) {
					return;
				}
				else
					throw ex;
			}
			flushDMLstat(true);

			pgconn.commit();
		} catch (SQLException ex) {
			repl.fixError("Monitor crashed when rebuild PgDMLStats table:", ex);
		}
		finally {
			try {
				if(ps1!=null) ps1.close();
				pgconn.setAutoCommit(true);
			} catch (SQLException e) {}	
		}
		repl.log(replicator.REBUILDPGDMLSTATS);		
	}
	private void sendCP() {
	}
	
	/**
	 * The maximum heap is read once and cached, and the percentage uses integer division, so 600
	 * MB used of 1000 MB gives 60. Throttling switches on at ThrottleMemPct or above and off only
	 * at ThrottleMemPct minus a twelfth of it. With 60 that release point is 55, which keeps the
	 * status from flapping near the limit.
	 */
	private void getJvmMem() {
		  if(jvm_mem_total==0)
			   jvm_mem_total=Runtime.getRuntime().maxMemory();
		
		  jvm_mem_used=Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
		  jvm_mem_used_pct=(int) (100L*jvm_mem_used/jvm_mem_total);
		  if(!repl.throttled.get()) {
			  if(jvm_mem_used_pct>=repl.ThrottleMemPct) {
				  repl.throttled.set(true);
				  repl.status.set(replicator.THROTTLED);
			  }
		  }
		  else {
			  if(jvm_mem_used_pct<=repl.ThrottleMemPct-repl.ThrottleMemPct/12) {
				  repl.throttled.set(false);
				  repl.status.set(replicator.ACTIVE);
			  }
		  }
	}
	/**
	 * Inserts the slot rows first so that the per-tick UPDINFO batch finds one row per slot. Then
	 * it loops once a second until monitorShutdown is set. Any exception escaping the loop ends
	 * the monitor through fixError, and the finally block closes the Oracle-side statements and
	 * connection.
	 */
	@Override
	public void run() {
		String[] cc;
		rebuildSlotsInfo();
		long ticcounter=0
				;
		repl.log("Monitor started");
		long whenInfoRebuilded = System.currentTimeMillis();
		try {
			while(!repl.monitorShutdown.get()) {
				// 1000*60*60 ms is one hour. All info tables are rebuilt, and the timer restarts
				// only after the rebuilds finish.
				if(System.currentTimeMillis()-whenInfoRebuilded>=1000*60*60) {
					rebuildProcInfo();
					rebuildSlotsInfo();
					rebuildStatsInfo();
					rebuildSlotsInfoInTarget();
					if(repl.PgDMLStat) rebuildPgDMLStats();
					whenInfoRebuilded = System.currentTimeMillis();
				}
				ticcounter++;
				getJvmMem();
				// The Oracle state queries run on even ticks only, so about every two seconds.
				// getOLRstate runs after getXstate, so when an OLR reader exists its status
				// replaces xout_state.
				if(ticcounter%2==0) {
					
					getArcLogSize();
					
					getXstate();
					
					getOLRstate();
				}
				ps.setLong(1, jvm_mem_used);
				ps.setLong(2, jvm_mem_used_pct);
				ps.setString(3, repl.status.get());
				if(arclog_size==null) ps.setNull(4,Types.BIGINT);
				else ps.setLong(4,arclog_size);
				now.setTime(System.currentTimeMillis());
				ps.setTimestamp(5,now);
				ps.setString(6,logmnr_state);
				ps.setString(7,capture_state);
				ps.setString(8,xout_state);
				ps.setString(9, cfg.xout);
				rs =ps.executeQuery();
				if(rs.next()) {
					command=rs.getString(1);
					if(command!=null) {
						command_slot=null;
						repl.log("USER COMMAND=".concat(command));
						// A command of the form NAME:slot is split at ':'. Only the first two
						// parts are used, so RESET_COUNTERS:s1 gives command RESET_COUNTERS and
						// command_slot s1.
						cc=command.split(":");
						if(cc.length>1) {
							command_slot=cc[1];
						}
						command=cc[0];
						procCommand();
					}
				}
				rs.close();
				
				arcLogDelete();
				sendCP();
				updateSlotsInfo();
				if(repl.PgDMLStat) {
					if(pdpgdmlstatsUpd==null) pdpgdmlstatsUpd=pgconn.prepareStatement(PGDMLSTATSUPD);
					flushDMLstat(false);
				}
				
				try {
					// An interrupt only cuts the sleep short. The loop keeps running until
					// monitorShutdown is set.
					Thread.sleep(1000);
				}
				catch (InterruptedException ex) {
					
				}
				
				// When Main.OD is set and today is after it, an error is reported through fixError
				// on each tick. The loop itself does not exit here.
				if(Main.OD!=null) {
					if(new LocalDate().isAfter(Main.OD)) {
						System.out.println("The license period is over.");
						Exception ex = new Exception("The license period is over.");
						repl.fixError("The license period is over.", ex);
					}
				}
			}
		}
		catch(Exception ex) {
			repl.fixError("Monitor crashed:",ex);
		}
		finally {
			try {if(archrs!=null) archrs.close();	} catch (Exception e) {}
			try {if(archps!=null) archps.close();	} catch (Exception e) {}
			try {if(pscp!=null) pscp.close();		} catch (Exception e) {}
			try {if(moraconn!=null) moraconn.close();	} catch (Exception e) {}
			try {if(pdpgdmlstatsUpd!=null) pdpgdmlstatsUpd.close();} catch (Exception e) {}
		}
	}


/**
 * Each slot appends its rows to the shared batch and returns how many it added. The batch runs
 * only when at least one row was added, and all is passed through to every slot unchanged.
 */
void flushDMLstat(boolean all) {
	int cnt=0;
	try {
		for(String s:repl.slots.keySet()) {
			cnt+=repl.slots.get(s).setPsDMLStat(pdpgdmlstatsUpd,all);
		}
		if(cnt>0) pdpgdmlstatsUpd.executeBatch();
	}
	catch (SQLException ex){
		repl.fixError("Monitor crashed when flush PgDMLstats to table:", ex);
	}
}




/**
 * Skipped when there is no XStream outbound server. When no row is returned, all three states
 * become null. On an SQL error the three fields carry an error marker, the SQLState and the
 * message, so the failure appears in the process row instead of stopping the monitor.
 */
void getXstate() {
	if(repl.xOut==null) return;
	try {
		rs2Xstate = ps2Xstate.executeQuery();
		  if(rs2Xstate.next()) {
			  logmnr_state=rs2Xstate.getString(3);
			  capture_state=rs2Xstate.getString(2);
			  xout_state=rs2Xstate.getString(1);
		  }
		  else {
			  logmnr_state=null;
			  capture_state=null;
			  xout_state=null;
		  }
		  rs2Xstate.close();
	}
	catch(SQLException ex) {
		logmnr_state="Error get state";
		capture_state=ex.getSQLState();
		xout_state=ex.toString();
	}

}

/**
 * Overwrites xout_state with the OLR reader's status name whenever a reader exists.
 */
void getOLRstate() {
	if(repl==null) return;
	if(repl.olr==null) return;
	xout_state = repl.olr.getStatusName();
}

/**
 * getLong returns 0 for an SQL NULL sum, so an empty log list gives 0. After any error the
 * statement is closed and set to null, so the size is never queried again for the life of this
 * monitor, and arclog_size stays null.
 */
void getArcLogSize() {
	if(archps!=null)
		try {archrs =archps.executeQuery();
	  if(archrs.next()) arclog_size=archrs.getLong(1);
	  else arclog_size=Long.valueOf(0);
	   archrs.close();
		} catch (SQLException ex) {
			try {
				if(archrs!=null) archrs.close();
				archps.close();
			} catch (SQLException e) {}
			arclog_size=null;
			archps=null;
		}
}
/**
 * Locks every slot's DML-stat lock before clearing any slot's statistics. The in-memory maps are
 * dropped and the table is truncated while no slot can record. All locks are released in finally.
 */
void resetPgDMLStats(){
	PreparedStatement ps11=null;
	try {
		
		for(String key:repl.slots.keySet()) {
			
			repl.slots.get(key).lockPgDMLstat.lock();
		}
		for(String key:repl.slots.keySet()) {
			repl.slots.get(key).PgDMLStat=null;
		}
		ps11= pgconn.prepareStatement(PGDMLSTATSTRUNC);
		ps11.execute();
	} catch (Exception ex) {
		repl.fixError("Monitor crashed when reset PgDMLStats:", ex);
	}
	finally {
		for(String key:repl.slots.keySet())
			repl.slots.get(key).lockPgDMLstat.unlock();
		if (ps11!=null) try {ps11.close();} catch(Exception ex) {}
	}
}
/**
 * The default answer is the command, then ":slot" when a slot was given, then DONE, for example
 * "CLEAR_HISTORY:s1 DONE". An unknown command falls through to default and still gets that answer.
 */
void procCommand() {
	StringBuilder response = new StringBuilder(command);
	if(command_slot!=null) {
		response.append(':');
		response.append(command_slot);
	}
	response.append(' ');
	response.append(replicator.DONE);
	boolean doupdate=true;
	
	
	switch(command) {
	case replicator.RESET_PGDMLSTATS:
		resetPgDMLStats();
		break;
	case replicator.RESET_COUNTERS:
		// With a slot name, only that slot is reset, and an unknown name is ignored. Without one,
		// the global cache and timing counters are zeroed and every slot is reset.
		if(command_slot!=null) {
			if(repl.slots.containsKey(command_slot))
				repl.slots.get(command_slot).setResetCounters(true);
		}
		else {
			repl.DiscardQueryesResultChacheAttempts.set(0);
			repl.DiscardQueryesResultChacheHit.set(0);
			repl.LCR2DML=0;
			repl.OLR2LCR=0;
			repl.OLRnetread=0;
			repl.OLRnetwrite=0;
			for(Map.Entry<String, slotInstance> en: repl.slots.entrySet()) {
				en.getValue().setResetCounters(true);
			}
		}
		break;
	case replicator.CLEAR_HISTORY:
		if(command_slot!=null) {
			if(repl.slots.containsKey(command_slot))
				repl.slots.get(command_slot).clearHistory();
		}
		else {
			for(Map.Entry<String, slotInstance> en: repl.slots.entrySet()) {
				en.getValue().clearHistory();
				
			}
		}
		break;
	case replicator.SETPARAMS:
		// The cache is rebuilt only when the size changes: 0 to N builds an empty cache, N to 0
		// drops it, and N to M copies the existing entries into a new cache of size M. The
		// rebuilding flag stays set for the whole swap.
		long oldDiscardQueryResultCacheSize = repl.DiscardQueryesResultCacheSize;

        repl.readingParamsFromTable();
        if(oldDiscardQueryResultCacheSize != repl.DiscardQueryesResultCacheSize) {
            repl.DiscardQueryesResultChacheRebulding = true;
        	if(oldDiscardQueryResultCacheSize == 0 && repl.DiscardQueryesResultCacheSize > 0)
        		repl.DiscardQueryesResultCache = Caffeine.newBuilder()
        				.maximumSize(repl.DiscardQueryesResultCacheSize)
        				.build();
        	else
        	if(oldDiscardQueryResultCacheSize > 0 && repl.DiscardQueryesResultCacheSize == 0)
        		repl.DiscardQueryesResultCache = null;
        	else {
        		Cache<String, Boolean> tmp = 
    				Caffeine.newBuilder()
    				.maximumSize(repl.DiscardQueryesResultCacheSize)
    				.build();
        		tmp.putAll(repl.DiscardQueryesResultCache.asMap());
        		repl.DiscardQueryesResultCache = tmp;
        	}
        	repl.DiscardQueryesResultChacheRebulding = false;
        }
		break;
	case replicator.ABORT:
		// No response is written to the process table by the monitor, so command is not cleared
		// here. The DONE text is handed to the replicator through replicatorResponse, and the text
		// in response becomes STOPPING.
		doupdate=false;
		repl.whatToDoAfterCircle.set(replicator.ABORT);
		repl.replicatorResponse = response.toString();
		repl.shutdown.set(true);
		response.setLength(0);
		response.append(replicator.STOPPING);
		break;
	case replicator.PAUSE:
		repl.pause.set(true);
		repl.status.set(replicator.PAUSE);
		break;
	case replicator.CONTINUE:
		repl.pause.set(false);
		if(repl.status.get().equals(replicator.PAUSE)) repl.status.set(replicator.ACTIVE);
		break;
	case replicator.STOP:
	case replicator.STOPRESTART :
		Connection orasrcconn;
		PreparedStatement ps;
		try {
			// When both URLs are equal the monitoring connection is reused. Otherwise a separate
			// source connection is opened and then closed after use.
			if(cfg.oraxdb.equals(cfg.oradb))
				orasrcconn = moraconn;
			else {
				orasrcconn = DriverManager.getConnection(cfg.oradb,cfg.orauser,cfg.orapassword);
				orasrcconn.setAutoCommit(true);
			}
			// The mode is set before the stop point is written: the replicator may read the stop
			// point and shut down before the update below returns.
			if(command.equals(replicator.STOPRESTART))
				repl.whatToDoAfterCircle.set(replicator.STOPRESTART);
			else
				repl.whatToDoAfterCircle.set(replicator.STOP);
			ps = orasrcconn.prepareStatement(monitor.UPDSP.replace(replicator.COMMAND, replicator.STOPPOINT));
			ps.setString(1,cfg.xout);
			ps.execute();
			ps.close();
			if(!orasrcconn.getAutoCommit()) orasrcconn.commit();
			// For an OLR source a redo log switch is forced right after the stop point is written.
			if(repl.dmlSource.equals(replicator.OLR_SOURCE)) {
				ps = orasrcconn.prepareStatement(monitor.SWITCH_LOG_FILE);
				ps.execute();
				ps.close();
			}
			if(!cfg.oraxdb.equals(cfg.oradb)) orasrcconn.close();
			repl.replicatorResponse = response.toString();
			response.setLength(0);;
			response.append(replicator.STOPPING);
		} catch (SQLException ex) {
			response.setLength(0);
			response.append(command).append(':').append(ex.toString());
		}
		break;
	// Shuts down directly, without writing a stop point.
	case replicator.RESTART: 
		repl.whatToDoAfterCircle.set(replicator.RESTART);
		repl.shutdown.set(true);
		repl.replicatorResponse = replicator.RESTARTING;
		response.setLength(0);;
		response.append(replicator.RESTARTING);
		break;
	default:
	}
	// Clears command and stores the answer in the same update that writes the heartbeat columns.
	if(doupdate) {
		repl.log(replicator.ANSWER.concat(response.toString()));
		try {
			psupdcommand.setLong(1,jvm_mem_used);
			psupdcommand.setLong(2,jvm_mem_used_pct);
			psupdcommand.setString(3,repl.status.get());
			if(arclog_size==null) psupdcommand.setNull(4,Types.BIGINT);
			else psupdcommand.setLong(4,arclog_size);
			now.setTime(System.currentTimeMillis());
			psupdcommand.setTimestamp(5,now);
			psupdcommand.setString(6,logmnr_state);
			psupdcommand.setString(7,capture_state);
			psupdcommand.setString(8,xout_state);
			psupdcommand.setString(9, response.toString());
			psupdcommand.setString(10, cfg.xout);
			psupdcommand.execute();
		} catch (SQLException ex) {
			repl.fixError("Monitor crashed when set response after command:", ex);
		}
	}
}
/**
 * Does nothing unless the archived-log size is known, deletion is enabled, a query exists and the
 * total exceeds the limit. With a limit of 100 GB and 105 GB of logs, must_delete is 5 GB, and
 * logs below the replicator's minimum SCN are deleted oldest first until the summed sizes reach
 * it.
 */
void arcLogDelete() {
	if(arclog_size==null||!repl.arclogdelete||cfg.query4arclogs==null||cfg.query4arclogs.equals("")) return;
	if((repl.arclogmaxsize*replicator.GBYTE)>arclog_size) return;
	
	try {
		if(archpsIsRmon==null)
			archpsIsRmon=moraconn.prepareStatement(ISRMAN);
		// Deletion waits while any RMAN job is running.
		rs=archpsIsRmon.executeQuery();rs.next();
		if(rs.getInt(1)!=0) {
			rs.close();return;
		}
		rs.close();
		
		if(archps4del==null)
			archps4del=moraconn.prepareStatement(smt2getArch4del);
		long must_delete = arclog_size-(repl.arclogmaxsize*replicator.GBYTE), deleted=0;
		long minscn = repl.getMinSCN();
		archps4del.setLong(1,minscn);
		rs =archps4del.executeQuery();
		while(rs.next()) {
			
			if(archpsDEL==null)
				archpsDEL=moraconn.prepareCall( DELARCHLOG);
			archpsDEL.setLong(1, rs.getLong(1));
			archpsDEL.execute();
			deleted+=rs.getLong(4);
			
			if(deleted>=must_delete) break;
			repl.log(replicator.ARCLOG.concat(" ").concat(rs.getString(2)).concat(" ").concat(replicator.DELETED));
		}
		rs.close();
	} catch(SQLException ex) {
		repl.log("Error when remove archived log:"+ex.toString());
		repl.log("\"ArcLogDelete\" option switched to off");
		repl.arclogdelete=false;
		try {
			PreparedStatement psap = pgconn.prepareStatement(INSPARAM.replace(replicator.TABLE, cfg.ora2pg_proc_par).replace("do nothing", "do update set param_value=excluded.param_value"));
			psap.setString(1,cfg.xout);
			psap.setString(2,"ArclogDelete");
			psap.setString(3,replicator.yn(repl.arclogdelete));
			psap.setString(4,replicator.BOOLEAN);
			psap.setNull(5,Types.BIGINT);
			psap.setNull(6,Types.BIGINT);
			psap.setNull(7,Types.CHAR);
			psap.execute();
			
			psap.close();
		}
		catch(SQLException ex2) {
		}
	}
	
}
/**
 * With null it returns the last sampled percentage. Otherwise it projects usage after allocating
 * the given bytes, so 500 MB used plus 100 MB of a 1000 MB heap gives 60.
 */
public int getMemUsedPct(Long addThisBytes){
	if(addThisBytes==null) return this.jvm_mem_used_pct;
	return (int) (100L*(jvm_mem_used+addThisBytes)/jvm_mem_total);
}


/**
 * The query is built once by appending the slots' PostgreSQL pids, comma-separated, to
 * replicator.PGSTATACTIVITY and closing the bracket. The statement is then cached. Each call
 * rebuilds pgtSesState from the result, keyed by the pid in column 1.
 */
private void getStatActivity() {
	try {
		if(pspgstatactivity==null) {
			StringBuilder sb=new StringBuilder();
			sb.append(replicator.PGSTATACTIVITY);
			int i=0;
			for(Map.Entry<String, slotInstance> en: repl.slots.entrySet()) {
				if(++i>1) sb.append(',');
				sb.append(String.valueOf(en.getValue().pgPID));
			}
			sb.append(')');
			pspgstatactivity = pgtconn.prepareStatement(sb.toString());
		}
		rspgstatactivity=pspgstatactivity.executeQuery();
		pgtSesState.clear();
		while(rspgstatactivity.next()) {
			StringBuilder state = new StringBuilder(rspgstatactivity.getString(2));
			// The wait event and wait type are appended only when an event exists and it is not
			// CLIENTREAD.
			if(rspgstatactivity.getString(3)!=null&&!rspgstatactivity.getString(3).equals(replicator.CLIENTREAD)) {
				state.append(replicator.WE).append(rspgstatactivity.getString(3));
				if(rspgstatactivity.getString(4)!=null) 
					state.append(replicator.WT).append(rspgstatactivity.getString(4));
			}
			pgtSesState.put(rspgstatactivity.getInt(1), state.toString());
		}
		rspgstatactivity.close();

	}
	catch (SQLException ex) {
		repl.fixError("Monitor crashed when get sessions activity:", ex);
	}

}
/**
 * Adds one row per slot to psi with that slot's counters and sums them into totals. Lag is the
 * maximum over all slots. The aggregate metrics are upserted into the stats table and executed
 * here, while psi's batch is left for the caller to execute.
 */
private void setPsInfo(PreparedStatement psi) throws SQLException {
	getStatActivity();
	long InBytes=0,
		 InCommits=0, InIdleCommits = 0,
		 InDMLs=0,Q_Bytes=0,Q_Commits=0,
		 Q_IdleCommits = 0,
		 Q_DMLs=0,OutBytes=0,OutCommits=0,
		 OutIdleCommits = 0,OutDMLs=0,
		 OutRateBytes=0, InRateBytes=0, Lag=0, 
		 DiscardBytes=0, DiscardDMLs=0;
	Long executeBatchDuration = null;
	Long exBaDur = null;
	StringBuilder sb;
	int i;
    // The process exits when the slot count exceeds Main.MAXSLOTS, or when the running OutBytes
    // total passes Main.MAXREPLSIZE.
    if(Main.MAXSLOTS!=null) {
    	if(Main.MAXSLOTS<repl.slots.size()) {
    		System.out.println("License Max_slots exceeded");
			System.exit(-1);
    	}
    }
	for(Map.Entry<String, slotInstance> en: repl.slots.entrySet()) {
		exBaDur = null;
		slotInstance si = en.getValue();
		slotQueue queue = si.queue;
		InBytes+=queue.in_bytes;
		InCommits+=queue.in_commits;
		InIdleCommits+=queue.in_idle_commits;
		InDMLs+=queue.in_dmls;
		Q_Bytes+=queue.q_bytes;
		Q_Commits+=queue.q_commits;
		Q_IdleCommits+=queue.q_idle_commits;
		Q_DMLs+=queue.q_dmls;
		OutBytes+=queue.out_bytes;
		if(Main.MAXREPLSIZE!=null) {
			if(Main.MAXREPLSIZE<OutBytes) {
				System.out.println("License Max_rep_size exceeded");
				System.exit(-1);
			}
		}
		DiscardBytes+=queue.discard_bytes;
		OutCommits+=queue.out_commits;
		OutIdleCommits += queue.out_idle_commits;
		OutDMLs+=queue.out_dmls;
		DiscardDMLs+=queue.discard_dmls;
		OutRateBytes+=queue.lastOutBytesRate;
		InRateBytes+=queue.lastInBytesRate;
		Lag = Math.max(Lag, queue.lag);
		



		psi.setString(1, queue.status);
		psi.setLong(2,queue.in_bytes);
		psi.setLong(3,queue.in_commits);
		psi.setLong(4,queue.in_dmls);
		psi.setLong(5,queue.q_bytes);
		psi.setLong(6,queue.q_commits);
		psi.setLong(7,queue.q_dmls);
		psi.setLong(8,queue.out_bytes);
		psi.setLong(9,queue.out_commits);
		psi.setLong(10,queue.out_dmls);
		psi.setTimestamp(11,queue.lcod);
		
		psi.setBytes(12,queue.getLastCommitPosition());
		
		if(si.history!=null&&!si.history.isEmpty()) {
			
			sb=new StringBuilder();

			// History entries are joined with newlines. An entry whose get throws is skipped, so
			// the history field still gets written.
			for(i=0; i<si.history.size(); i++) {
				if(i>0) sb.append('\n');
				try {
					sb.append(si.history.get(i));
				}catch(Exception ex) {}
			}
			
			psi.setString(13,sb.toString());
		}
		else
			psi.setNull(13,Types.CHAR);
		psi.setLong(14,queue.getLastCommitSCN());
		
		
		psi.setLong(15,queue.lastOutBytesRate);
		psi.setTimestamp(16,queue.whenStatusCnanged);
		psi.setString(17,replicator.yn(queue.repeatMode));
		// A slot whose backend pid was not found in the activity query is reported as TERMINATED.
		if(pgtSesState.containsKey(si.pgPID))
			psi.setString(18, pgtSesState.get(si.pgPID));
		else
			psi.setString(18,replicator.TERMINATED);
		psi.setLong(19, queue.lag);

		psi.setLong(20, queue.lastInBytesRate);
		
		// A start time of 0 means no batch is running. Otherwise the duration is now minus the
		// start, so a batch started 10 s ago gives 10000. The longest running batch across slots
		// becomes the aggregate value.
		exBaDur = queue.timeWhenStartExecuteBatch;
		if(exBaDur.longValue()!=0) {
			exBaDur = System.currentTimeMillis()-exBaDur;
			if(executeBatchDuration!=null) {
				if(exBaDur>executeBatchDuration)
					executeBatchDuration=exBaDur;
			}
			else
				executeBatchDuration=exBaDur;
		}
		else 
			exBaDur=null;
		if(exBaDur!=null)
			psi.setLong(21,exBaDur);
		else psi.setNull(21,Types.BIGINT);
		
		if(queue.seek_scn==null) psi.setNull(22, Types.BIGINT);
		else psi.setLong(22, queue.seek_scn);
		
		psi.setLong(23,queue.in_idle_commits);
		psi.setLong(24,queue.q_idle_commits);
		psi.setLong(25,queue.out_idle_commits);
		psi.setLong(26,queue.discard_bytes);
		psi.setLong(27,queue.discard_dmls);

		psi.setString(28, cfg.xout);
		psi.setString(29, si.name);
		
		psi.addBatch();
	}
	

	ps4updStats.setString(1,replicator.InBytes);ps4updStats.setLong(2,InBytes);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.InCommits);ps4updStats.setLong(2,InCommits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.InIdleCommits);ps4updStats.setLong(2,InIdleCommits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.InDMLs);ps4updStats.setLong(2,InDMLs);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.InRate);ps4updStats.setLong(2,InRateBytes);ps4updStats.addBatch();
	
	ps4updStats.setString(1,replicator.Q_Bytes);ps4updStats.setLong(2,Q_Bytes);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.Q_Commits);ps4updStats.setLong(2,Q_Commits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.Q_IdleCommits);ps4updStats.setLong(2,Q_IdleCommits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.Q_DMLs	);ps4updStats.setLong(2,Q_DMLs);ps4updStats.addBatch();
	
	ps4updStats.setString(1,replicator.OutBytes);ps4updStats.setLong(2,OutBytes);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OutCommits);ps4updStats.setLong(2,OutCommits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OutIdleCommits);ps4updStats.setLong(2,OutIdleCommits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OutDMLs);ps4updStats.setLong(2,OutDMLs);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OutRate);ps4updStats.setLong(2,OutRateBytes);ps4updStats.addBatch();
	
	ps4updStats.setString(1,replicator.DiscardBytes);ps4updStats.setLong(2,DiscardBytes);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.DiscardDMLs);ps4updStats.setLong(2,DiscardDMLs);ps4updStats.addBatch();

	ps4updStats.setString(1,replicator.LagMs);ps4updStats.setLong(2,Lag);ps4updStats.addBatch();
	
	long attempts = repl.DiscardQueryesResultChacheAttempts.get();
	long hits = repl.DiscardQueryesResultChacheHit.get();
	long ratio=0;
	// The hit ratio is an integer percentage, so 37 hits out of 50 attempts gives 74. It stays 0
	// when there were no attempts.
	if(attempts>0) ratio = 100*hits/attempts;
	ps4updStats.setString(1,replicator.DiscardQueryesResultCacheAttempts);ps4updStats.setLong(2,attempts);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.DiscardQueryesResultCacheHits);ps4updStats.setLong(2,hits);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.DiscardQueryesResultCacheHitRatio);ps4updStats.setLong(2,ratio);ps4updStats.addBatch();

	ps4updStats.setString(1,replicator.ExBatchDurMs); if(executeBatchDuration!=null)ps4updStats.setLong(2, executeBatchDuration); else ps4updStats.setNull(2,Types.BIGINT);
	ps4updStats.addBatch();
	
	ps4updStats.setString(1,replicator.OLRnetWriteTime);ps4updStats.setLong(2,repl.OLRnetwrite);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OLRnetReadTime);ps4updStats.setLong(2,repl.OLRnetread);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OLRnetReadBytes);ps4updStats.setLong(2,repl.OLRnetreadBytes);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.OLR2LCRTime);ps4updStats.setLong(2,repl.OLR2LCR);ps4updStats.addBatch();
	ps4updStats.setString(1,replicator.LCR2DMLTime);ps4updStats.setLong(2,repl.LCR2DML);ps4updStats.addBatch();
	ps4updStats.addBatch();
	ps4updStats.executeBatch();
	// The status line is padded to 120 characters and ends with a carriage return without a
	// newline, so each tick overwrites the previous line on the console.
	if(Main.console!=null&&cfg.ReplStat2Console){
		consoleout.setLength(0);
		consoleout.append(repl.status).append(' ');
		consoleout.append(replicator.IN);  pretty(InBytes, true, consoleout); consoleout.append(replicator.SLASH);pretty(InCommits, false, consoleout); consoleout.append(replicator.SLASH);pretty(InDMLs, false, consoleout);
		consoleout.append(' ').append(replicator.QU);pretty(Q_Bytes, true, consoleout); consoleout.append(replicator.SLASH);pretty(Q_Commits, false, consoleout); consoleout.append(replicator.SLASH);pretty(Q_DMLs, false, consoleout);
		consoleout.append(' ').append(replicator.OUT);pretty(OutBytes, true, consoleout); consoleout.append(replicator.SLASH);pretty(OutCommits, false, consoleout); consoleout.append(replicator.SLASH);pretty(OutDMLs, false, consoleout);
		consoleout.append(' ').append(replicator.RATE);pretty(OutRateBytes, true, consoleout);
		consoleout.append(' ').append(replicator.LAG).append(String.valueOf(Lag/1000));consoleout.append(replicator.SEC);
		if(consoleout.length()<120)
			for(i=consoleout.length(); i<120; i++) consoleout.append(' ');
		
		consoleout.append('\r');
		System.out.print(consoleout.toString());
	}



}
/**
 * Divides by 1000, or by 1024 for bytes, while the value is at or above 10000, or 10240 for bytes,
 * and steps the unit letter each time. The division truncates, so 52428800 bytes gives 50M and
 * 12345 gives 12K. After Y the unit becomes '?'.
 */
public void pretty(Long src,boolean bytes,StringBuilder sb) {
	char u=' ';
	long rest=10000, divizor=1000, res=src;
	if(bytes)  {
		rest=1024*10;
		divizor=1024;
	}
	
	while(true) {
		if(res<rest) {
			sb.append(String.valueOf(res));
			sb.append(u);
			return;
		}
		res=res/divizor;
		switch(u) {
			case ' ': u='K'; break;
			case 'K': u='M'; break;
			case 'M': u='G'; break;
			case 'G': u='T'; break;
			case 'T': u='P'; break;
			case 'P': u='E'; break;
			case 'E': u='Z'; break;
			case 'Z': u='Y'; break;
			default:  u='?';
		}
	}
	

}
/**
 * Executes the slot-row batch built by setPsInfo. Any count other than 1, such as 0 for a slot
 * that has no row yet, is reported through fixError.
 */
private void updateSlotsInfo() {

	
	try {
		setPsInfo(ps4updInfo);
		int[] counts=ps4updInfo.executeBatch();
		for(int i=0; i<counts.length; i++)
			if(counts[i]!=1)
				throw new Exception("Can't update slot info. Update count=".concat(String.valueOf(counts[i])));
	} catch (Exception ex) {
		repl.fixError("Monitor crashed when update slots info:", ex);
	}

}
}
