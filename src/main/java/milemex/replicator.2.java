package milemex;
import java.io.BufferedWriter;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This file shows part of the class replicator, which holds the database
 * connections, replication state, and configuration flags used while
 * copying changes from Oracle to PostgreSQL.
 */
public class replicator  implements Runnable  {

PreparedStatement psDEBUGUPD = null;

ResultSet rsDEBUG = null;

/**
 *  Connection used for SQL queries
 */
static Connection pgtconn;

/**
 * Static, so one connection is shared by every replicator instance.
 */
static Connection lopgtconn = null;

static Connection oraconn;

public static  Connection coraconn;

static ResultSet rs;

static PreparedStatement ps;

/**
 * List of errors(like violation not null contraint ) which may be happenned when one or multiliple changes are applyed to PostgreSQL
 */
public ArrayList<Error4Hndl> errors4hndl = null;

/**
 *  Most oldest trailfile position  in this current replicator
 */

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

public static slotQueue newminQueue = null;

/**
 * Need full recalculate min pos/scn.
 */
public static volatile boolean NeedCalcNewPos = true;

public monitor Monitor = null;

public static File logWorkFile = null;
public static BufferedWriter logWriter = null;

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
 * Declared raw, so get() returns Object and callers must cast to String.
 */
public AtomicReference status = new AtomicReference<String>("STARTING");


/**
 * Both names are read from Main.cfg when the class is first loaded, so the config must be in place
 * before any use of replicator; if it is null, class loading fails with
 * ExceptionInInitializerError.
 */
static String spschema =  Main.cfg.oraxuser.toUpperCase();
static String sptable =  Main.cfg.ora2pgStopPointTableInOracle.toUpperCase();

/**
 * Per-instance copies of config values taken when the replicator is created, so later changes to
 * Main.cfg don't reach it. volatile lets changes written from another thread be seen by the
 * running thread.
 */
public volatile boolean arclogdelete = Main.cfg.ArclogDelete;

public volatile long arclogmaxsize = Main.cfg.ArclogMaxSize;

public volatile boolean debug = Main.cfg.Debug;

public volatile boolean debugBySteps = Main.cfg.DebugBySteps;

public volatile boolean OptimizeSelfUpdate = Main.cfg.OptimizeSelfUpdate;

public volatile long CompressLOB = Main.cfg.CompressLOB;

public volatile long DiscardQueryesResultCacheSize = Main.cfg.DiscardQueryesResultCache;

/**
 * Copied from config at construction but not volatile, so these are meant to be set before the
 * thread starts.
 */
public boolean MultValInsert = Main.cfg.MultValInsert;
public boolean MultValUpdate = Main.cfg.MultValUpdate;
public boolean MultValDelete = Main.cfg.MultValDelete;
public boolean PgDMLStat = Main.cfg.PgDMLStat;
public boolean ShowDiscardDMLhistory = Main.cfg.ShowDiscardDMLhistory;
HashSet<column> doNotCompressColumn = null;

public long otimeMinusPtime = 0;
public long otimeMinusJtime = 0;


int splittedCount = 0;
public String SetPgtTZ;
public String SetPgTZ;


dml DMLcommitDelayed = null;
boolean wait4chunk = false;
HashMap<String,Object> udc = null;
OLR olr;
}
