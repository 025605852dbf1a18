package milemex;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import oracle.streams.DDLLCR;
import oracle.streams.LCR;
import oracle.streams.RowLCR;
import oracle.streams.StreamsException;
import oracle.streams.XStreamLCRCallbackHandler;

/**
 * Turns LCRs into dml entries and routes them to per-slot queues. Small commits are delayed so
 * that several short source transactions are flushed as one.
 */
public class replicator implements Runnable{

    replicator repl;

    String replicatorError = null;
    

    //Timestamp for only new entires in stop point table will be process
    public Timestamp ostarttime;
    
    /**
     * Volatile so other threads can change the limits while LCRs are processed. TxMinBytes is in
     * kilobytes (the commit check multiplies it by 1024); TxMinDMLs is a count and TxMinMsec is
     * milliseconds.
     */
    volatile long TxMinBytes=Main.cfg.TxMinBytes;
    volatile long TxMinDMLs=Main.cfg.TxMinDMLs;
    volatile long TxMinMsec=Main.cfg.TxMinMsec;
    
    
    static final String DEBUG = "DEBUG";

    //If LCR have a chunks we will accumulate they to this hash
    static HashMap<String, Object> chunks = null;
    static long chunkSize = 0;

    //if we want to stop or restart replicator we apply this
    public AtomicBoolean shutdown = new AtomicBoolean(false);

    //List of all tables that we will grab
    public HashMap<String, table>  o2ptables;
    //List of all slots
    public HashMap<String, slotQueue> queues = new HashMap<>();
    //List of all Postgres instances
    public HashMap<String, slotInstance> slots = new HashMap<>();
    
    //SCN and Position that have sended to Postgres
    //we use this value after Streams restart and see is next SCN>minSCN
    //if not, then we want to wait real
    //new SCN because we don't want to lose same entries that we already have got
    //and really it help not get duplicate entries
    public volatile byte[] minPos = null;
    public volatile long minSCN = 0;

    //DML that filled with LCR data and will send to queues
    static dml DML = null;


    boolean ReplCond = true;
    String SlotSelected = null;

    //Replicator status displayed to the user
    public AtomicReference status = new AtomicReference<String>("STARTING");


    //Stop point table schema in Oracle
    static String spschema = Main.cfg.oraxuser.toUpperCase();
    //Stop point table name in Oracle
    static String sptable = Main.cfg.ora2pgStopPointTableInOracle.toUpperCase();
    
    public volatile boolean debug = Main.cfg.Debug;


    dml DMLcommitDelayed = null;
  

    boolean wait4chunk = false;
    public volatile long LCR2DML = 0; //This time we spent in process LCR

    /**
     * Counters for the transaction currently being collected. It is not reset on a delayed commit,
     * so bytes, dmls and whenopen add up across every source transaction merged into it.
     */
    public class tx{
        HashSet<String> slots;
        byte[] commitPos;
        long bytes = 0;
        long dmls = 0;
        long whenopen = System.currentTimeMillis();
    }

    tx ctx = null;
    boolean istx = false;

    public class LCRhandler implements XStreamLCRCallbackHandler {
        RowLCR rlcr;
        StringBuilder ot = new StringBuilder();
        boolean globSeek = false;
        boolean slotSeek = false;
        byte[] cpos;
        long scn;
        table tab;
        boolean wait4spcommit = false;


        /**
         * Order matters: the per-LCR state is reset first, then LCRs already replicated are
         * skipped, and only after that is the LCR classified as commit, stop-point row, ordinary
         * row or DDL.
         */
        public void processLCR(LCR lcr) throws StreamsException {
            boolean isOLRLCR = (lcr instanceof OLRLCR);

            long tmp2tt = System.currentTimeMillis();
            try {
                // Once an error is recorded, every later LCR is ignored.
                if (replicatorError != null) return;
                if (debug) DEBUG("New LCR");

                // A new tx is opened only after the previous one was really flushed; after a
                // delayed commit ctx keeps collecting.
                if (ctx == null) {
                    if (debug) DEBUG("New transaction");
                    ctx = new tx();
                }
                istx = true;




                // SlotSelected defaults to "DUMMY". Rows of unmapped tables, rows that fail
                // ReplCond, and tables with neither slot nor split are enqueued to the "DUMMY"
                // queue, so queues must contain that key. Otherwise the lookup throws and the
                // error lands in fixError.
                SlotSelected = "DUMMY";
                globSeek = false;
                slotSeek = false;
                chunks = null;
                chunkSize = 0;
                tab = null;
                DML = null;
                ReplCond = true;

                cpos = lcr.getPosition();

                // An OLRLCR carries its SCN directly; for other LCRs the SCN is derived from the
                // position bytes.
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
                    // Positions at or before minPos, or SCNs below startSCN, are dropped before
                    // anything is enqueued. This keeps a restarted stream from sending entries
                    // twice.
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
                        // The commit is delayed only while no stop point is pending and all three
                        // limits are still below their thresholds. For example, with TxMinBytes=64
                        // a transaction of 65536 bytes or more is flushed at once.
                        if (
                            !wait4spcommit
                            && (ctx.bytes<TxMinBytes*1024) 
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
                            // Each delayed commit overwrites the previous one, so only the latest
                            // commit position is kept. It is not enqueued here.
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
                                // A STOP goes to every slot. An ordinary commit goes only to slots
                                // whose last commit position is before this one, so a slot that
                                // committed further in an earlier session gets no duplicate.
                                if (DML.stmt.equals("STOP") || !isLCR1ltOrEqLCR2(cpos, sq.getLastCommitPosition())) {
                                    if (debug) DEBUG("Enqueue commit to " + en.getKey());
                                    sq.incrementInCOMMIT(DML.position, DML.scn);
                                    sq.Add(DML);
                                }
                            }

                            // This commit also covers any delayed one, so both are discarded.
                            ctx = null;
                            DMLcommitDelayed = null;
                        }
                        // Cleared after every commit, delayed or not.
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
                        // A newer update of the stop-point table with xout and "STOP" among its
                        // first two new values makes the next commit flush as "STOP" and sets
                        // shutdown. The stop dml itself goes to every slot.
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
                            // dmls grows once per slot, not once per row. chunkSize is always 0
                            // here because it is reset for each LCR.
                            ctx.dmls++;
                            sq.incrementInDML(chunkSize);
                            sq.Add(DML);
                            if (debug) DEBUG("Enqueue stop point dml to " + en.getKey());
                        }

                    } else { //Only ordinar DMLs and they may be splitted
                        if (debug) DEBUG("This is ordinar dml");
                        //find out in which slot we want to write it
                        ot.setLength(0);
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
                            // The slot already committed past this LCR in an earlier session, so
                            // the row is dropped for this slot only and the slot reports SEEK.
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
                                // Only unchunked LCRs become a dml here; for chunked ones nothing
                                // is enqueued.
                                wait4chunk = false;
                                if (debug) DEBUG("LCR have't chunks");
                                createDML(tab, rlcr, cpos, scn);

                            // DML is reset for every LCR, so only a dml that createDML built for
                            // this LCR can be enqueued.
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
                    DDLLCR ddlcr = (DDLLCR)lcr;
                    // This local shadows the static DML, which stays null for DDL LCRs.
                    dml DML = new dml();
                    DML.ora_schema = ddlcr.getBaseTableOwner();
                    DML.ora_table = ddlcr.getBaseTableName();

                    if(DML.ora_schema == null){
                        DML.ora_schema = ddlcr.getObjectOwner();
                    }
                    if(DML.ora_table == null) {
                        DML.ora_table = ddlcr.getObjectName();
                    }

                    // The byte count uses the full DDL text, even when stmt is cut below.
                    DML.bytes = ddlcr.getDDLText().length();
                    DML.position = cpos;
                    DML.scn = scn;
                    DML.sourceTimestamp = ddlcr.getSourceTime().timestampValue();
                    DML.type = "DDL";

                    // Only a TRUNCATE of a mapped table with a fixed slot is rewritten to
                    // "TRUNCATE TABLE <pg_name>" and routed to that slot. A split or unmapped
                    // table keeps the raw DDL text and goes to "DUMMY".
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
                                }
                            }
                        }
                        if(DML.stmt == null) DML.stmt = ddlcr.getDDLText();
                    }else{
                        String ddlText = ddlcr.getDDLText();
                        // Non-table DDL is kept to at most 499 characters: a 499-character text
                        // stays whole, while a 500-character text is cut to 499.
                        if(ddlText.length()<500)
                            DML.stmt = ddlText;
                        else
                            DML.stmt = ddlcr.getDDLText().substring(0,499);
                    }
                    // DDL counts toward the transaction limits, so it can force the next commit
                    // out at once.
                    queues.get(SlotSelected).incrementInDML(DML.bytes);
                    ctx.bytes += DML.bytes;
                    ctx.dmls++;
                    queues.get(SlotSelected).Add(DML);
                    if(debug) DEBUG("DDL LCR enqueued");
                }
            } catch (Exception ex) {
                fixError("Error when LCR processing", ex);
            }finally {
                // Runs on every path, including seek and error. Time is added to repl's total, so
                // repl must be set before LCRs arrive.
                repl.LCR2DML = repl.LCR2DML + (System.currentTimeMillis() - tmp2tt);
            }
        }
    }

    static String DMLTYPE;

}
