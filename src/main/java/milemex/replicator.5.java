package milemex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import oracle.jdbc.OracleConnection;
import oracle.streams.StreamsException;
import oracle.streams.XStreamOut;

public class replicator implements Runnable {

	public String dmlSource = "XSTREAM";
	replicator repl;
	public boolean debugPossible = false;
	long debugmsgNo = 0L;
	public Timestamp ostarttime;

	/**
	 * Per-instance settings start from Main.cfg and can be overwritten later by
	 * readingParamsFromTable.
	 */
	volatile long TxMinBytes = Main.cfg.TxMinBytes;
	volatile long TxMinDMLs = Main.cfg.TxMinDMLs;
	volatile long TxMinMsec = Main.cfg.TxMinMsec;
	volatile int BatchMaxDMLs = Main.cfg.BatchMaxDMLs;
	volatile long BatchMaxBytes = Main.cfg.BatchMaxBytes;
	volatile int ThrottleMemPct = Main.cfg.ThrottleMemPct;
	final static String DEBUG = "DEBUG";
	public AtomicBoolean shutdown = new AtomicBoolean(false);
	public static AtomicBoolean pause = new AtomicBoolean(false);
	public static AtomicBoolean throttled = new AtomicBoolean(false);
	public static LCRhandler LCRhdlr = null;
	static XStreamOut xOut = null;

	/**
	 * These statements are built from Main.cfg when the class is initialised, so the configuration
	 * must be loaded before this class is first used.
	 */
	static final String CRTSP = "CREATE TABLE " + Main.cfg.ora2pgStopPointTableInOracle
			+ " (xout varchar2(20),command varchar2(20),primary key(xout))";
	public final static String SPSL = "alter table " + Main.cfg.ora2pgStopPointTableInOracle
			+ " add SUPPLEMENTAL LOG GROUP ora2pg_splg (XOUT) always";
	static final String DELSP = "delete from " + Main.cfg.ora2pgStopPointTableInOracle + " where xout=?";
	static final String INSSP = "insert into " + Main.cfg.ora2pgStopPointTableInOracle + " (xout,command)values (?,null)";
	static final String CRTSTATS = "CREATE unlogged TABLE if not exists " + Main.cfg.ora2pg_stats + "(\n"
			+ "xout varchar(20),metrica text,value bigint,primary key(xout,metrica))";
	/**
	 * The xout value is placed into the SQL text once, at class initialisation.
	 */
	static final String PARAMSFROMTABLE = "select param_code,param_value from " + Main.cfg.ora2pg_proc_par
		+ " where xout= '" + Main.cfg.xout + "'";

	public HashMap<String, slotQueue> queues = new HashMap<>();
	public HashMap<String, slotInstance> slots = new HashMap<>();
	static Connection pgconn = null;
	static Connection pgconnDEBUG = null;

	PreparedStatement psDEBUGINS = null;
	PreparedStatement psDEBUGREAD = null;
	PreparedStatement psDEBUGUPD = null;

	static Connection pgtconn = null;
	static Connection oraconn = null;

	static ResultSet rs = null;
	static PreparedStatement ps = null;
	public volatile byte[] minPos = null;
	public volatile long minSCN = 0L;
	public static volatile boolean isAnySlotNotActive = false;
	public static volatile boolean NeedCalcNewPos = true;

	public monitor Monitor = null;

	static dml DML = null;
	public AtomicReference status = new AtomicReference<>("STARTING");
	
	public volatile boolean arclogdelete = Main.cfg.ArclogDelete;
	public volatile long arclogmaxsize = Main.cfg.ArclogMaxSize;
	public volatile boolean debug = Main.cfg.Debug;
	public volatile boolean debugBySteps = Main.cfg.DebugBySteps;
	public volatile boolean OptimizeSelfUpdate = Main.cfg.OptimizeSelfUpdate;
	public volatile long CompressLOB = Main.cfg.CompressLOB;
	public volatile long DiscardQueryesResultCacheSize = Main.cfg.DiscardQueryesResultCache;
	public boolean MultValInsert = Main.cfg.MultValInsert;
	public boolean MultValUpdate = Main.cfg.MultValUpdate;
	public boolean MultValDelete = Main.cfg.MultValDelete;
	public boolean PgDMLStat = Main.cfg.PgDMLStat;
	public boolean ShowDiscardDMLhistory = Main.cfg.ShowDiscardDMLhistory;

	dml DMLcommitDelayed = null;
	boolean wait4chunk = false;
	OLR olr = null;
	PreparedStatement psScn2Timestamp;
	ResultSet rsScn2Timestamp;

	/**
	 * Only the exact string "Y" is true. "y", "N" and any other value give false; a null argument
	 * throws NullPointerException.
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
	 * Unknown param codes are ignored. Numeric values go through Long.valueOf or Integer.valueOf,
	 * so a non-numeric value throws NumberFormatException, which the SQLException handler does not
	 * catch.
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
						boolean olddebug = debug;
						debug = YN(rs.getString(2));
						// Turning debug off closes the debug statements and the debug connection
						// and restarts message numbering. Errors while closing are ignored.
						if (!debug) {
							if (olddebug) {
								log("DEBUG COMPLETE");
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
						// Every slot gets the new debug value whether it changed or not.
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

	public void createDebugLogTable() {
		log("Create debug log table");
		try {
			ps = pgconn.prepareStatement(
					( "create unlogged table if not exists <table> (xout varchar(20),"
					+ "id bigserial not null,"
					+ "log_datetime timestamp not null,"
					+ "log_message text not null,"
					+ "response_datetime timestamp,"
					+ "primary key(id))").replace("<table>", Main.cfg.ora2pg_debuglog));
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

	public void createSlotTable() {
		log("Create slots table in maintainer Postgres");
		try {
			ps = pgconn.prepareStatement(("CREATE unlogged TABLE if not exists <table>(\n" 
				+ "  xout      varchar(20) not null,\n"
				+ "  slot_name varchar(20) not null,\n" 
				+ "  status    varchar(20),\n" 
				+ "  in_bytes     bigint,\n" 
				+ "  in_commits   bigint,\n" 
				+ "  in_idle_commits bigint,\n" 
				+ "  in_dmls      bigint,\n"
				+ "  q_bytes      bigint,\n" 
				+ "  q_commits    bigint,\n" 
				+ "  q_idle_commits    bigint,\n" 
				+ "  q_dmls       bigint,\n"
				+ "  out_bytes    bigint,\n" 
				+ "  out_commits  bigint,\n"
				+ "  out_idle_commits  bigint,\n" 
				+ "  out_dmls      bigint,\n"
				+ "  discard_bytes    bigint,\n" 
				+ "  discard_dmlss    bigint,\n" 
				+ "  LastCommitOriginalDate timestamp,\n"
				+ "  LastCommitPos bytea,\n" 
				+ "  LastCommitSCN bigint,\n" 
				+ "  history text,\n" 
				+ "  rate_out_bytes bigint,\n"
				+ "  when_status_changed timestamp,\n" 
				+ "  repeat_mode varchar(1),\n"
				+ "  pgsession_state text,\n" 
				+ " lag interval,\n" 
				+ " rate_in_bytes bigint,\n" 
				+ " executeBatchDuration interval,\n" 
				+ " seek_scn bigint,\n"
				+ "  primary key (xout,slot_name)\n" + "  );\n"
				+ "alter table <table> add column if not exists executeBatchDuration interval;\n"
				+ "alter table <table> add column if not exists in_idle_commits bigint;\n" 
				+ "alter table <table> add column if not exists q_idle_commits bigint;\n"
				+ "alter table <table> add column if not exists out_idle_commits bigint;\n").replace("<table>", Main.cfg.ora2pg_slots));
			ps.execute();
			ps.close();
			
			// CREATE TABLE IF NOT EXISTS leaves an older table as it is. Columns added later are
			// therefore ensured separately here.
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
			ps = pgtconn.prepareStatement(("CREATE TABLE if not exists <table>(\n" 
				+ "  xout      varchar(20) not null,\n"
				+ "  slot_name varchar(20) not null,\n" 
				+ "  LastCommitPos bytea,\n" + "  LastCommitSCN bigint,\n"
				+ "  primary key (xout,slot_name)\n" + "  )").replace("<table>", Main.cfg.ora2pg_slots_t));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create slot table in target Postgres", ex);
		}
	}

	/**
	 * Deletes target rows for slot names not configured in this run. Names are quoted inline, and
	 * a comma goes before every name but the first.
	 */
	public void removeUnnecessarySlots() {
		log("Removing unnecessary slots from target Postgres");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE");
			sb.append(' ');
			sb.append(" from ");
			sb.append(Main.cfg.ora2pg_slots_t);
			sb.append(' '); 
			sb.append(" where "); 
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
			int cnt = ps.executeUpdate();
			ps.close();
			log(String.valueOf(cnt).concat(" slots deleted"));
		} catch (Exception ex) {
			fixError("Error when removing unnecessary slots from target Postgres", ex);
		}
	}

	public void createSP() {
		log("Create stop point table");
		try { 
			// A failed delete is taken to mean the stop point table is missing, so it is created.
			ps = oraconn.prepareStatement(DELSP);
			ps.setString(1, Main.cfg.xout);
			ps.execute();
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
			// Each run leaves exactly one row for this xout with a null command, because the
			// delete above runs first.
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

	public void createErrLog() {
		log("Create error log table if not exists");
		try {
			ps = pgconn.prepareStatement(("CREATE TABLE if not exists <table>(\n" 
				   + " xout varchar(20) not null,\n" 
				   + " slot_name varchar(20) not null,\n"
				 + " err_timestamp timestamp not null,\n" + " sql_code text,\n" 
				 + " sql_state text,\n"
				 + " ora_schema text,\n" 
				 + " ora_table text,\n"
				 + " pg_schema text,\n"
				 + " pg_table text,\n"
				 + " pg_constraint text,\n" 
				 + " dmlType text,\n" 
				 + " message text,\n"
				 + " srcstmt text,\n" 
				 + " synstmt text,\n" 
				 + " noinbatch int,\n" 
				 + " noinbind  int,\n"
				 + " position bytea,\n" 
				 + " scn bigint,\n" 
				 + " repeat_tx_by_rule_no int,\n"
				 + " repeat_unsuccessful varchar(1), skip_by_rule_no int\n"
				 + ", phase text,\n"
				 + " batchDMLs bigint ,\n" + " batchBytes bigint ,\n" + " txDMLs bigint ,\n" + " txBytes bigint ,\n"
				 + " pgsession_state text ,\n" 
				 + " repeat_mode varchar(1),\n" 
				 + " stack_trace text,\n"
				 + " repeat_possible varchar(1) not null,\n" 
				 + " skip_possible varchar(1) not null,\n" 
				 + " notes text,\n"
				 + " user_decision text,\n" 
				 + " pg_maintainer_pid int,\n" 
				 + " id bigserial not null,\n"
				 + " primary key (id)\n"
				 + " )").replace("<table>", Main.cfg.ora2pg_errlog));
			ps.execute();
			ps.close();
			// These columns are added separately for error log tables created before they existed.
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

	public void createErrHndl() {
		log("Create error handle rules table if not exists");
		// The unique-key name comes from the table part after the first dot. Both "s.errhndl" and
		// "errhndl" give "errhndl_uk".
		String[] ta = Main.cfg.ora2pg_errhndl.split("\\.");
		String uk = "";
		if (ta.length < 2) uk = Main.cfg.ora2pg_errhndl + "_uk";
		else uk = ta[1] + "_uk";
		try {
			ps = pgconn.prepareStatement(("create table if not exists <table>(\n" 
		  + "xout varchar(20) not null,\n" 
		  + "id bigserial,\n"
				   + "rule_no bigint,\n" + "slot_name varchar(20),\n" + "ora_schema text,\n" + "ora_table text,\n"
				   + "dml_type text,\n" + "sqlcode text,\n" + "sqlstate text,\n" + "pg_constraint text,\n"
				   + "what_to_do char(1) not null,\n" + "condition text,\n" + "notes text,\n"
				   + "primary key (id)) \n").replace("<uk>", uk).replace("<table>", Main.cfg.ora2pg_errhndl));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create error skip rules table", ex);
		}
	}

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

	public void start() {
		// The source name is compared case-insensitively. Any value other than OLR keeps XSTREAM.
		if (Main.cfg.dmlsource.toUpperCase().equals("OLR")) {
			dmlSource = "OLR";
		}
		byte[] fpos = null;
		repl = this;
		try {
			ps = oraconn.prepareStatement("SELECT systimestamp FROM dual");
			rs = ps.executeQuery();
			rs.next();
			ostarttime = rs.getTimestamp(1);
			rs.close();
			ps.close();
		} catch (Exception ex) {
			fixError("Error when get startTime from oracle", ex);
		}

		// The monitor and slot threads are started before the source is attached, so they are
		// running when the first changes are queued.
		Monitor.thread.start();

		for (String s : slots.keySet()) {
			slots.get(s).thread.start();
		}
		switch (dmlSource) {
			case "XSTREAM":
				try {
					log("Attach to XStream outbound server ...");
					// Reading starts from minPos; a null minPos is passed unchanged to attach.
					xOut = XStreamOut.attach((OracleConnection) oraconn, Main.cfg.xout, minPos, 768);
				} catch (Exception ex) {
					fixError("Error when attach to xStream outbound server", ex);
				}
				log("Attached to " + Main.cfg.xout + " XStream outbound server");
				break;
			case "OLR":
				olr = new OLR(this, Main.cfg.dmlsourcehost, Main.cfg.dmlsourceport);
				log("Attach to OLR ...");
				try {
					if (!olr.connect()) {
						log("Error when attach to OLR. No connection.");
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

		// b is cleared on entry, so the outer loop runs once.
		boolean b = true;
		while (b) {
			debugPossible = true;
			b = false;
			while (!shutdown.get()) {
				fpos = null;
				switch (dmlSource) {
					case "XSTREAM":
						try {
							xOut.receiveLCRCallback(LCRhdlr, 0);
						} catch (Exception ex) {
							fixError("Error when receive LCR", ex);
						}
						// The low watermark is read only between transactions and only when
						// XStream reports batch status 0.
						if (!istx) {
							if (xOut.getBatchStatus() == 0) {
								fpos = xOut.getFetchLowWatermark();
								// A held-back commit whose position is behind the new low
								// watermark is moved forward to the watermark, so releasing it
								// advances the queues that far.
								if (DMLcommitDelayed != null && !isLCR1ltOrEqLCR2(fpos, DMLcommitDelayed.position)) {
									DMLcommitDelayed.position = fpos;
								}
							}
						}
						break;
					case "OLR":
						try {
							// minSCN is recomputed only when a new position was requested, every
							// slot is active and no chunk is pending. Otherwise the previous
							// minSCN is requested again.
							if (NeedCalcNewPos && !isAnySlotNotActive && !wait4chunk) {
								getNewMinSCN();
							}
							if (!olr.requestDml(3, minSCN)) {
								log("Error when receive DML data.");
								Shutdown();
							}
							if (olr.getLCR() != null) {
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
								// nothing received yet
								Thread.sleep(100);
								continue;
							}
						} catch (Exception ex) {
							fixError("Error when receive DML data", ex);
						}

					// The OLR case falls through into default, which only breaks.
					default:
						break;
				}

				// While a chunk is awaited, no commits are enqueued, minPos is not sent and pause
				// is not checked.
				if (!wait4chunk) {
					// The held-back commit is released once any one threshold is reached.
					// TxMinBytes is in kilobytes, so with TxMinBytes=64 the trigger is 64*1024 =
					// 65536 bytes; TxMinMsec is measured from when the transaction opened.
					if (DMLcommitDelayed != null && (ctx.bytes >= TxMinBytes * 1024
							|| ctx.dmls >= TxMinDMLs
							|| System.currentTimeMillis() - ctx.whenopen >= TxMinMsec)) {
						for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
							slotQueue sq = en.getValue();
							// A queue gets the commit only if its highest enqueued position is
							// still before the commit position. A queue already at or past it is
							// skipped, so no queue receives the same commit twice.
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
								// Queues that lag behind the low watermark get an IDLE_COMMIT, so
								// their recorded position keeps moving even when no transactions
								// arrive for their tables.
								if (!isLCR1ltOrEqLCR2(fpos, sq.maxpos)) { // idle commit
									// One idle-commit object is built per pass and the same
									// instance is added to every lagging queue. DML is reset to
									// null above so a fresh one is built on the next pass.
									if (DML == null) {
										DML = new dml();
										DML.type = "IDLE_COMMIT";
										DML.stmt = "COMMIT";
										DML.position = fpos;
										DML.scn = getSCNFromPosition(fpos);

										// If the SCN-to-timestamp lookup fails or returns no row,
										// the idle commit is enqueued without a source timestamp.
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

					sendMinPos();

					status.set("IDLE");
					
					// Pause or throttling is polled every second. Shutdown ends the wait even if
					// pause or throttling is still set.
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
			debugPossible = false;
			// The SCN-to-timestamp statement is closed before Shutdown. Close errors are ignored.
			try {
				if (rsScn2Timestamp != null) rsScn2Timestamp.close();
				if (psScn2Timestamp != null) psScn2Timestamp.close();
			} catch (Exception ex) {
			}
			Shutdown();
		}
	}

	/**
	 * istx is checked before the low watermark is read. ctx supplies the byte, DML and open-time
	 * counts for the held-back commit thresholds.
	 */
	boolean istx = false;
	tx ctx = null;

}
