/*
 * Keeps one slot's queue of dml objects together with counters for what came in, what is still
 * queued, what went out and what was discarded, plus the highest commit position seen, the last
 * commit position, a status and the lag. Producers call incrementInDML and incrementInCOMMIT as
 * entries arrive; consumers call decrementQDML, incrementOutDML and the commit methods as entries
 * leave. The tx counters collect what the current transaction has taken out, so switch2repeat can
 * put it back before a replay, and switch2Xout or a commit drops it. Every method that changes the
 * in, q, out, discard or tx counters is synchronized on the instance.
 */
package milemex;

import java.sql.Timestamp;
import java.util.concurrent.LinkedBlockingQueue;

public class slotQueue {

    LinkedBlockingQueue<dml> queue = new LinkedBlockingQueue<dml>();

    volatile String status="ACTIVE";
    volatile long in_bytes=0,in_commits=0,in_idle_commits=0,in_dmls=0;
    volatile long q_bytes=0,q_commits=0,q_idle_commits=0,q_dmls=0;
    volatile long out_bytes=0,out_commits=0,out_idle_commits=0,out_dmls=0;
    volatile long discard_bytes=0,discard_dmls=0;
    volatile byte[] lcp=null;
    volatile byte[] maxpos={00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
    volatile long maxscn=0,lscn=0;
    volatile Timestamp lcod=null,whenStatusCnanged = new Timestamp(System.currentTimeMillis());
    volatile boolean repeatMode=false;
    volatile long lag=0;
    /**
     * Added to every lag computation; set once by the constructor.
     */
    long oTimeMinusJTime=0;
    volatile long lastOutBytesRate,lastInBytesRate;
    volatile long timeWhenStartExecuteBatch=0;
    volatile Long seek_scn=null;

    /**
     * Per-transaction tallies of what decrementQDML took from the q counters and what
     * incrementOutDML added to the out counters since the last commit or switch.
     */
    long txDecrQDMLs=0, txDecrQBytes=0, txIncrOutDMLs=0, txIncrOutBytes=0;

    long totalSTMTs=0L;

    public slotQueue(long _oTimeMinusJtime){
        oTimeMinusJTime=_oTimeMinusJtime;
    }

    /**
     * The q_ counters are left alone, so the amounts still queued survive a reset.
     */
    public synchronized void resetCounters() {
        in_bytes=0;
        in_commits=0;
        in_dmls=0;
        in_idle_commits=0;

        out_bytes=0;
        out_commits=0;
        out_dmls=0;
        out_idle_commits=0;

        lastOutBytesRate=0;
        lastInBytesRate=0;

        discard_bytes=0;
        discard_dmls=0;
    }

    public synchronized void incrementInDML(long bytes) {
      in_bytes+=bytes;
      in_dmls++;

      q_bytes+=bytes;
      q_dmls++;
    }
    
    /**
     * Only these four statuses count as active; any other string yields false.
     */
    public boolean isSlotActive(){
        switch (status) {
            case "ACTIVE":
                return true;
            case "SEEK":
                return true;
            case "IDLE":
                return true;
            case "PAUSE":
                return true;
            default:
                return false;
        }
    }

    /**
     * A queued commit closes the transaction on the queue side, so the tally of DMLs taken from
     * the queue restarts.
     */
    public synchronized void decrementQCOMMIT() {
        q_commits--;
        txDecrQDMLs=0;
        txDecrQBytes=0;
    }
    public synchronized void decrementQIdleCOMMIT() {
        q_idle_commits--;
    }

    public synchronized void incrementInCOMMIT(byte[] ppos,long pscn) {
        q_commits++;
        in_commits++;
        if(ppos==null){
            // Without a position only the SCN is tracked, and only upward: maxscn 100 with pscn 90
            // stays 100.
            if(maxscn < pscn){
                maxscn=pscn;
            }
        }
        else {
            // maxpos and maxscn move together, only when replicator.isLCR1ltOrEqLCR2(ppos, maxpos)
            // is false; the SCN is then taken as given, even if lower.
            if (!replicator.isLCR1ltOrEqLCR2(ppos, maxpos)) {
                maxpos = ppos;
                maxscn = pscn;
            }
        }
    }
    public synchronized void incrementInIdleCOMMIT(byte[] ppos,long pscn) {
        q_idle_commits++;
        in_idle_commits++;
        if(!replicator.isLCR1ltOrEqLCR2(ppos,maxpos)){
            maxpos=ppos;
            maxscn=pscn;
        }
    }

    /**
     * whenStatusCnanged is one Timestamp updated in place, not replaced; setting the current
     * status again changes nothing, and any status other than SEEK clears seek_scn.
     */
    public synchronized void setStatus(String s) {
        if(!s.equals(status)){
            status=s;
            whenStatusCnanged.setTime(System.currentTimeMillis());
            if(!s.equals("SEEK")) seek_scn=null;
        }

    }

    public synchronized void setSeekSCN(long sscn) {
        seek_scn=sscn;
    }

    /**
     * The tx tallies get the full amount even when the clamp below stops q_dmls or q_bytes at
     * zero.
     */
    public synchronized void decrementQDML(long bytes) {
        q_dmls--;
        q_bytes-=bytes;

        txDecrQDMLs++;
        txDecrQBytes+=bytes;

        if(q_dmls<0) q_dmls=0;
        if(q_bytes<0) q_bytes=0;
    }

    public synchronized void incrementOutDML(long bytes,long dmls, Timestamp t) {
        out_bytes+=bytes;
        out_dmls+=dmls;

        //keep out counters equal to what has left the queue
        if(out_dmls!=(in_dmls-q_dmls)) out_dmls=in_dmls-q_dmls;
        if(out_bytes!=(in_bytes-q_bytes)) out_bytes=in_bytes-q_bytes;

        // The tallies take the argument values, not the corrected difference: with in_dmls 10,
        // q_dmls 4 and dmls 1, out_dmls is forced to 6 while txIncrOutDMLs grows by 1.
        txIncrOutDMLs+=dmls;
        txIncrOutBytes+=bytes;

        if(t!=null) {
            // Lag in milliseconds: now 10000, t 9000 and offset 500 give 1500.
            lag=System.currentTimeMillis()-t.getTime()+oTimeMinusJTime;
        }
    }
    public synchronized void incrementDiscardDML(long bytes,long dmls) {
      discard_bytes+=bytes;
      discard_dmls+=dmls;
      //discarded DMLs are not part of the transaction to repeat:
      //undo what incrementOutDML and decrementQDML added to the transaction counters
      txIncrOutDMLs-=dmls;
      txIncrOutBytes-=bytes;
      txDecrQDMLs-=dmls;
      txDecrQBytes-=bytes;

    }

    /**
     * An output commit ends the transaction on the output side, so its tallies restart.
     */
    public synchronized void incrementOutCommit() {
        out_commits++;
        txIncrOutDMLs=0;
        txIncrOutBytes=0;
    }

    public synchronized void incrementOutIdleCommit() {
        out_idle_commits++;
    }

    public synchronized void switch2Xout() {
        txDecrQDMLs=0;
        txDecrQBytes=0;
        txIncrOutDMLs=0;
        txIncrOutBytes=0;
    }
    /**
     * Undoes the current transaction before a replay: q_dmls 5 with txDecrQDMLs 3 becomes 8, and
     * out_dmls drops by txIncrOutDMLs; the tallies then restart, so a second call changes nothing.
     */
    public synchronized void switch2repeat() {
        q_dmls+=txDecrQDMLs;
        q_bytes+=txDecrQBytes;
        out_dmls-=txIncrOutDMLs;
        out_bytes-=txIncrOutBytes;

        txDecrQDMLs=0;
        txDecrQBytes=0;
        txIncrOutDMLs=0;
        txIncrOutBytes=0;
    }

    public synchronized void setLastCommitPosition(byte[] p,long scn,Timestamp t) {

        lcp=p;
        lscn=scn;
        lcod=t;

        // With a null commit time the lag keeps its previous value.
        if(lcod!=null) {
            lag=System.currentTimeMillis()-lcod.getTime()+oTimeMinusJTime;
        }
    }

    public byte[] getLastCommitPosition() {
      return lcp;
    }

    public long getLastCommitSCN() {
      return lscn;
    }

    /**
     * Sequence numbers start at 0 and rise by one per call, so SeqNo follows the order of Add
     * calls.
     */
    public void Add(dml DML) {
        DML.SeqNo = totalSTMTs;
        queue.add(DML);
        totalSTMTs++;
    }


}
