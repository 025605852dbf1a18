/*
 * Records the DMLs of the current transaction as they are taken from the slot queue so they can be
 * replayed. Entries stay in an ordered in-memory set until memory use reaches 90 percent, after
 * which they go to an LZ4-compressed Java object stream in a per-slot .tx file. switchToRepeat
 * makes poll and peak serve the stored entries, memory first and then file, marked repeat, and
 * when both run out switchToXout returns to the live queue. commit forgets the stored transaction,
 * while peak caches the entry it shows in peakDML, which remove records in live mode and poll
 * returns first in repeat mode.
 */
package milemex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4FastDecompressor;

public class slotTxQueue {

    LZ4Compressor lz4c;
    LZ4FastDecompressor lz4dc;

    slotInstance si;

    FileOutputStream fos=null;
    FileInputStream fis=null;

        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

            BufferedOutputStream bos = null;
            LZ4BlockOutputStream lz4bos;

            BufferedInputStream bis = null;
            LZ4BlockInputStream lz4bis=null;

    /**
     * Set once the current transaction has written to the file and cleared only by commit; it
     * decides whether later DMLs go to the file, whether the file is appended to, and whether
     * openInFiles reads it.
     */
    boolean isFileinTx=false;

    /**
     * The LinkedHashSet's insertion order is the replay order for entries kept in memory.
     */
    LinkedHashSet<dml> SetDML = new LinkedHashSet<dml>();
    /**
     * Replay cursor over SetDML, created by switchToRepeat and cleared by switchToXout and commit.
     */
    Iterator<dml> IteratorDML;
    ObjectInput in;
    File myFile, dir;

    /**
     * Count and byte total of the DMLs recorded since the last commit.
     */
    long DMLs=0,Bytes=0;

    /**
     * Entry returned by the last peak and not yet consumed by poll or remove; null when none is
     * pending.
     */
    dml peakDML=null;

    /**
     * A failed directory creation is reported through procError and construction goes on. The
     * native LZ4 factory is used when replicator has one, else the Java one, and any .tx file left
     * for this slot is deleted so the first transaction starts empty.
     */
    public slotTxQueue(slotInstance _si){
        si=_si;

        dir = new File(Main.cfg.path4tmpfiles);
        if(!dir.exists()) {
            if(!dir.mkdir()) {
                Exception ex = new Exception("Error when make directory " + Main.cfg.path4tmpfiles + " for internal DMLs file");
                si.procError(slotInstance.SIIF,ex,null,null,null,null);
            }
        }

        if(replicator.lz4fNative!=null){
          lz4c = replicator.lz4fNative.fastCompressor();
          lz4dc = replicator.lz4fNative.fastDecompressor();
        }else{
          lz4c = replicator.lz4fJAVA.fastCompressor();
          lz4dc = replicator.lz4fJAVA.fastDecompressor();
        }

        myFile = new File(Main.cfg.path4tmpfiles,si.name+".tx");

        delFile();

    }

    /**
     * Output streams are closed first so buffered compressed data reaches the file before it is
     * read; an input left open by an earlier replay is closed so reading restarts at the file's
     * start, and a fresh iterator restarts the memory entries.
     */
    public void switchToRepeat(){

        if(si.debug){ si.DEBUG("Switch to repeating DML's from internal slot array."); }

        closeOutFiles();
        if(si.queue.repeatMode) closeInFiles();
        IteratorDML = SetDML.iterator();

        peakDML=null;

        si.queue.repeatMode=true;

    }
    /**
     * Besides leaving repeat mode, this zeros the queue's transaction tallies through switch2Xout.
     */
    public void switchToXout(){

        if(si.debug){ si.DEBUG("Repeating DML's complele. Switch to XStream slot queue.");  }

        if(si.queue.repeatMode) closeInFiles();

        peakDML=null;

        IteratorDML = null;
        si.queue.repeatMode=false;
        si.queue.switch2Xout();
    }

    /**
     * A failed delete is reported through procError with the canonical path, or the absolute one
     * when that cannot be resolved.
     */
    private void delFile(){
        if(myFile.exists()) {
            if(!myFile.delete()){
                String path;
                try {
                    path = myFile.getCanonicalPath();
                } catch (IOException ex) {
                    path = myFile.getAbsolutePath();
                }
                Exception ex = new Exception("Can't delete file " + path);
                si.procError(slotInstance.SIIF,ex,null, null, null, null);
            }
        }
    }

    /**
     * Nothing is recorded in repeat mode, so replayed DMLs are not stored twice. Once the file is
     * used in the transaction, every later DML goes there. That keeps memory entries ahead of file
     * entries, the order poll replays them in.
     */
    public void addDML(dml DML){

        // Nothing is recorded unless error processing is configured.
        if(!Main.cfg.ErrorProcessing) return;
        if(si.queue.repeatMode) return;

        DMLs+=1;
        Bytes+=DML.bytes;

        //spill to the file when memory is short or the file is already in use
        if(si.repl.Monitor!=null && (si.repl.Monitor.getMemUsedPct(DML.bytes)>=90 || isFileinTx)) {
            try {
                // fos is null both before the first spill and after switchToRepeat closed the
                // streams; in the second case isFileinTx is already set, so the file is appended
                // to rather than truncated.
                if (fos == null) {
                    if (isFileinTx) {
                        openOutFiles(true);
                    } else {
                        openOutFiles(false);
                        isFileinTx=true;
                    }
                }
                oos.writeObject(DML);
                // the stream keeps no reference to the written DML, so spilling frees its memory
                oos.reset();
            } catch (IOException ex) {
                si.procError(slotInstance.SIIF, ex, null, null, null, null);
            }
        }else {
            // Without a Monitor the memory check is skipped and every DML stays in memory.
            SetDML.add(DML);
        }
    }

    /**
     * Does nothing while an object stream is open. The chain is file, buffer, LZ4 blocks of 65536
     * bytes, then object stream; an error goes to procError and leaves the later streams null.
     */
    private void openOutFiles(boolean reuse){
        if(oos!=null) return;
        try {
            fos = new FileOutputStream(myFile,reuse);

                bos = new BufferedOutputStream(fos);

                        lz4bos = new LZ4BlockOutputStream(bos,65536,lz4c);

                    // Appended to the transaction's file, the stream starts with a reset, not a
                    // second header, and is read on as one stream.
                    oos = reuse ? new ObjectOutputStream(lz4bos) {
                        @Override
                        protected void writeStreamHeader() throws IOException {
                            reset();
                        }
                    } : new ObjectOutputStream(lz4bos);

        } catch (FileNotFoundException ex) {
            si.procError(slotInstance.SIIF,ex,null, null, null, null);
        } catch (IOException ex) {
            si.procError(slotInstance.SIIF,ex,null, null, null, null);
        }
    }

    /**
     * The .tx file is not deleted here: clearing isFileinTx keeps openInFiles from reading it, and
     * the next spill opens it without append, which truncates it.
     */
    public void commit(){

        DMLs=0;
        Bytes=0;
        isFileinTx=false;
        SetDML.clear();
        IteratorDML=null;

        closeInFiles();

        closeOutFiles();
    }

    /**
     * Streams are closed from the outermost inward so each layer flushes into the next; the first
     * IOException stops the rest and goes to procError.
     */
    private void closeOutFiles(){

        try {

        if(oos!=null) {
            oos.flush();
            oos.close();
            oos=null;
        }
                if(lz4bos!=null) {
                    lz4bos.flush();
                    lz4bos.close();
                    lz4bos=null;
                }
                        if(bos!=null) {
                            bos.flush();
                            bos.close();
                            bos=null;
                        }
                    if(fos!=null) {
                        fos.flush();
                        fos.close();
                        fos=null;
                    }

        } catch (IOException ex) {
            si.procError(slotInstance.SIIF,ex,null, null, null, null);
        }
    }

    private void closeInFiles(){
        try {
            if(ois!=null) {
                ois.close();
                ois=null;
            }
                    if(lz4bis!=null) {
                        lz4bis.close();
                        lz4bis=null;
                    }
                            if(bis!=null) {
                                bis.close();
                                bis=null;
                            }
                        if(fis!=null) {
                            fis.close();
                            fis=null;
                        }
        } catch (IOException ex) {
            si.procError(slotInstance.SIIF,ex,null, null, null, null);
        }
    }

    /**
     * Returns true when a stream is open or was just opened, and false when the transaction has no
     * file entries, which callers take as the end of the replay.
     */
    private boolean openInFiles(){
        if(ois!=null) return true;
        // A file left by an earlier transaction is not read.
        if(isFileinTx && myFile.exists()) {
            try {
                fis = new FileInputStream(myFile);

                    bis = new BufferedInputStream(fis);

                            // reads on over the LZ4 streams appended to the file
                            lz4bis  = new LZ4BlockInputStream(bis, false);

                        ois = new ObjectInputStream(lz4bis);

            } catch (IOException ex) {
                si.procError(slotInstance.SIIF,ex,null, null, null, null);
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * In live mode this waits up to one second and may return null; in repeat mode the live queue
     * is touched only after both stores are used up.
     */
    public dml poll() throws InterruptedException {
        dml DML=null;
        if(!si.queue.repeatMode) {
            try {
                while (true) {
                    DML = si.queue.queue.poll(1, TimeUnit.SECONDS);
                    // Discarded entries are counted as taken from the queue, sent and discarded,
                    // then logged with -1; incrementDiscardDML takes them out of the transaction
                    // tallies so a replay does not restore them.
                    if (!si.isDiscard(DML)) break;
                    si.queue.decrementQDML(DML.bytes);
                    si.queue.incrementOutDML(DML.bytes, 1L, DML.sourceTimestamp);
                    si.queue.incrementDiscardDML(DML.bytes, 1L);
                    si.add2history(DML, -1, DML.bytes);
                }
            }catch(InterruptedException ex){
                throw ex;
            }
            if(DML!=null ) {
                // Commit entries are not recorded, so a replay holds only the DMLs of the open
                // transaction.
                if( !DML.type.equals("COMMIT") && !DML.type.equals("IDLE_COMMIT")){ addDML(DML); };
            }
        }else{

            // A peeked entry is served first so peak and poll agree on the next entry.
            if(peakDML!=null) {
                DML=peakDML;
                peakDML=null;
                return DML;
            }

            if( IteratorDML.hasNext()) {
                DML=IteratorDML.next();
                DML.repeat=true;
            }else if(openInFiles()) {
                try {
                    DML = (dml) ois.readObject();
                    DML.repeat = true;
                } catch(EOFException ex) {
                    // End of the file ends the replay, and the call is repeated in live mode, so
                    // the caller gets a live entry or null after the one-second wait.
                    switchToXout();
                    DML = poll();
                    return DML;
                } catch (IOException ex) {
                    si.procError(slotInstance.SIIF, ex, null, null, null, null);
                } catch (ClassNotFoundException ex) {
                    si.procError(slotInstance.SIIF, ex, null, null, null, null);
                }
            }else{
                switchToXout();
                DML = poll();
            }
        }
        return DML;
    }

    /**
     * Live mode removes the live queue's head, which throws NoSuchElementException on an empty
     * queue, and records the peeked entry whatever its type; repeat mode only drops the peeked
     * entry, since peak already advanced the replay.
     */
    public void remove(){

        if(!si.queue.repeatMode) {
            si.queue.queue.remove();
            if(peakDML!=null){
              addDML(peakDML);
              peakDML=null;
            }
        }else{
            if(peakDML!=null){
                peakDML=null;
            }
        }
    }

    /**
     * In live mode the head is not removed unless discarded; discarded heads are removed and
     * counted as in poll until a kept entry or an empty queue is reached, and that entry or null
     * becomes peakDML.
     */
    public dml peak(){
        dml DML=null;

        if(!si.queue.repeatMode) {

            while (true) {
                DML = si.queue.queue.peek();
                if (DML != null && si.isDiscard(DML)) {
                    si.queue.queue.remove();
                    si.queue.decrementQDML(DML.bytes);
                    si.queue.incrementOutDML(DML.bytes, 1L, DML.sourceTimestamp);
                    si.queue.incrementDiscardDML(DML.bytes, 1L);
                    si.add2history(DML, -1, DML.bytes);
                } else {
                    peakDML=DML;
                    return DML;
                }
            }
        }else if(peakDML!=null) return peakDML;    //it need for repeatMode too !!

          // The next stored entry is loaded into peakDML, so repeated peaks return the same entry
          // until poll or remove consumes it.
          if(IteratorDML.hasNext()) {
              peakDML=IteratorDML.next();
              peakDML.repeat=true;
              return peakDML;
          }else if(openInFiles()) {
              try {
                  peakDML=(dml)ois.readObject();
                  peakDML.repeat = true;
                  return peakDML;
              } catch(EOFException ex) {
                switchToXout();
                return peak();
            } catch (IOException ex) {
                  si.procError(slotInstance.SIIF, ex, null, null, null, null);
              } catch (ClassNotFoundException ex) {
                  si.procError(slotInstance.SIIF, ex, null, null, null, null);
              }
            }

        // When memory entries are used up and no file exists, null is returned and repeat mode
        // stays on; the next poll makes the switch.
        return DML;
    }

    /**
     * Close errors are ignored so the file deletion and set cleanup below still run.
     */
    public void shutdown() {

        try {
        if(oos!=null) {
            oos.flush();
            oos.close();
            oos=null;
        }
                if(bos!=null) {
                    bos.flush();
                    bos.close();
                    bos=null;
                }
            if(fos!=null) {
                fos.flush();
                fos.close();
                fos=null;
            }
        } catch (IOException ex) {  }

        try {
        if(ois!=null) {
            ois.close();
            ois=null;
        }
                if(bis!=null) {
                    bis.close();
                    bis=null;
                }
            if(fis!=null) {
                fis.close();
                fis=null;
            }
        } catch (IOException ex) {  }
        if(myFile.exists()) myFile.delete();

        SetDML.clear();
        SetDML=null;

    }

}
