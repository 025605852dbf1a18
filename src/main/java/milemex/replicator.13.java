package milemex;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import oracle.streams.ChunkColumnValue;
import oracle.streams.LCR;
import oracle.streams.RowLCR;
import oracle.streams.StreamsException;
import oracle.streams.XStreamLCRCallbackHandler;
import oracle.xdb.XMLType;

public class replicator implements Runnable {

    public String dmlSource = "XSTREAM";

    replicator repl;
    static final String DEBUG = "DEBUG";

    /**
     * Static, so all replicator instances share one buffer map and one chunkSize.
     */
    static HashMap<String, Object > chunks = null;
    static long chunkSize = 0;
    public HashMap<String, slotQueue> queues = new HashMap<String, slotQueue>();
    /**
     * Static and opened lazily. A single PostgreSQL connection serves LoWriter for every instance.
     */
    static Connection lopgtconn = null;
    static dml DML = null;
    String SlotSelected = null;
    public volatile boolean debug = Main.cfg.Debug;
    public volatile long CompressLOB = Main.cfg.CompressLOB;

    boolean wait4chunk = false;
    tx ctx = null;

    static String DMLTYPE;

    /**
     * Empties every slot queue but keeps the slots in the map.
     */
    public synchronized void clearQueues() {
        for (Map.Entry<String, slotQueue> en : queues.entrySet()) {
            en.getValue().queue.clear();
        }
    }

    public synchronized void setCompressLOB(long v) {
        CompressLOB = v;
    }

    /**
     * Callback handler for chunked column values. It sorts each chunk into a text, binary or
     * large-object sink by the column mapping in tab.
     */
    public class LCRhandler implements XStreamLCRCallbackHandler {

        RowLCR rlcr;

        boolean globSeek = false;

        boolean slotSeek = false;
        boolean slotNotActive = false;

        byte[] cpos;
        long scn;
        table tab;

        /**
         * This handler only receives LCRs and chunks, so the factory callbacks throw.
         */
        @Override
        public LCR createLCR() throws StreamsException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ChunkColumnValue createChunk() throws StreamsException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void processChunk(ChunkColumnValue ccv) throws StreamsException {

            StringBuilder sb = null;
            ByteArrayOutputStream bb = null;
            InputStream is;
            Reader r;
            LoWriter lw = null;

            try {
                if (debug) {
                    DEBUG("Process chunks");
                }

                //bypass
                if (globSeek || slotSeek || slotNotActive || SlotSelected == null || DMLTYPE.equals("LOB WRITE") || DMLTYPE.equals("LOB ERASE") || DMLTYPE.equals("LOB TRIM")) {
                    if (debug) {
                        if (globSeek) {
                            DEBUG("glob seek->seek chunk");
                        } else if (slotSeek) {
                            DEBUG("slot seek->seek chunk");
                        } else if (slotNotActive) {
                            DEBUG("slot not active->seek chunk");
                        } else if (SlotSelected == null) {
                            DEBUG("slot not selected->seek chunk");
                        } else if (DMLTYPE.equals("LOB WRITE")) {
                            DEBUG("LOB WRITE ->seek chunk");

                        } else if (DMLTYPE.equals("LOB TRIM")) {
                            DEBUG("LOB TRIM ->seek chunk");

                        } else if (DMLTYPE.equals("LOB ERASE")) {
                            DEBUG("LOB ERASE ->seek chunk");
                        }
                    }
                    ccv.getColumnData();
                    // A LOB WRITE row still ends here whatever the other bypass flags say: on its
                    // last chunk the DML is built and queued, although the chunk contents were not
                    // kept.
                    if (DMLTYPE.equals("LOB WRITE") && ccv.isEndOfRow() && ccv.isLastChunk() && ccv.isEndOfRow()) {
                        if (debug) {
                            DEBUG("This is last chunk and end of row");
                        }
                        createDML(tab, rlcr, cpos, scn);
                        wait4chunk = false;
                        if (DML != null) {
                            // The slot counter and the transaction's bytes and DML count are
                            // raised before the DML is added to the queue.
                            queues.get(SlotSelected).incrementInDML(DML.bytes);
                            ctx.bytes += DML.bytes;
                            ctx.dmls++;
                            queues.get(SlotSelected).Add(DML);
                            if (debug) {
                                DEBUG("DML enqueued");
                            }
                        }
                    }
                } else {
                    if (SlotSelected.equals("DUMMY")) {
                        if (debug) {
                            DEBUG("chunk for DUMMY slot");
                        }

                        // For the DUMMY slot only the data length is summed into the static
                        // chunkSize. The content is not stored.
                        if (!ccv.isEmptyChunk()) {
                            chunkSize += ccv.getColumnData().getLength();
                            if (debug) {
                                DEBUG("chunk not empty increment chunksSize=" + String.valueOf(chunkSize));
                            }
                        } else {
                            ccv.getColumnData();
                            if (debug) {
                                DEBUG("chunk empty");
                            }
                        }

                    } else {
                        if (debug) {
                            DEBUG("chunk for " + SlotSelected + " slot");
                        }

                        // Chunks for columns not mapped in o2pCol are fetched and dropped.
                        if (tab.o2pCol.containsKey(ccv.getColumnName())) {
                            if (debug) {
                                DEBUG(" chunk for " + ccv.getColumnName());
                            }
                            if (chunks == null) {
                                chunks = new HashMap<String, Object>();
                            }

                            // chunks is static and keyed by column name only. A buffer found here
                            // is extended by this chunk, so all chunks of one column end up in one
                            // buffer.
                            if (chunks.containsKey(ccv.getColumnName())) {
                                if (debug) {
                                    DEBUG("We already have info about chunk for " + ccv.getColumnName());
                                }
                                if (chunks.get(ccv.getColumnName()) instanceof LoWriter) {
                                    lw = (LoWriter) chunks.get(ccv.getColumnName());
                                    if (debug) {
                                        DEBUG("This is lo chunk ");
                                    }
                                } else if (chunks.get(ccv.getColumnName()) instanceof StringBuilder) {
                                    sb = (StringBuilder) chunks.get(ccv.getColumnName());
                                    if (debug) {
                                        DEBUG("This is string chunk ");
                                    }
                                } else {
                                    bb = (ByteArrayOutputStream) chunks.get(ccv.getColumnName());
                                    if (debug) {
                                        DEBUG("This is binary chunk ");
                                    }
                                }
                            } else {
                                if (debug) {
                                    DEBUG("We have't info about chunk for " + ccv.getColumnName());
                                }
                                if (tab.o2pCol.get(ccv.getColumnName()).pg_type.equals("lo")) {
                                    lw = new LoWriter(repl, tab, tab.o2pCol.get(ccv.getColumnName()));
                                    if (debug) {
                                        DEBUG("LoWriter created");
                                    }
                                } else if (tab.o2pCol.get(ccv.getColumnName()).pg_func == null && tab.o2pCol.get(ccv.getColumnName()).ora_tc == tab.o2pCol.get(ccv.getColumnName()).pg_tc) {
                                    // Chunk types 1, 3, 4 and 5 are collected as characters, and
                                    // every other type as bytes. The lo path below splits them the
                                    // same way.
                                    switch (ccv.getChunkType()) {
                                        case 1:
                                        case 3:
                                        case 4:
                                        case 5:
                                            sb = new StringBuilder();
                                            chunks.put(ccv.getColumnName(), sb);
                                            if (debug) {
                                                DEBUG("String chunk");
                                            }
                                            break;
                                        default:
                                            bb = new ByteArrayOutputStream(1024);
                                            chunks.put(ccv.getColumnName(), bb);
                                            if (debug) {
                                                DEBUG("Binary chunk");
                                            }
                                    }
                                } else {
                                    sb = new StringBuilder();
                                    chunks.put(ccv.getColumnName(), sb);
                                    if (debug) {
                                        if (tab.o2pCol.get(ccv.getColumnName()).pg_func != null) {
                                            DEBUG("chunk column have pg_func -> string chunk");
                                        } else if (tab.o2pCol.get(ccv.getColumnName()).ora_tc != tab.o2pCol.get(ccv.getColumnName()).pg_tc) {
                                            DEBUG("chunk column confliting datatypes -> string chunk");
                                        }
                                    }
                                }
                            }

                            // This block and the bytea block below exclude each other by pg_type.
                            // A text buffer for a bytea column gets hex text instead of
                            // characters.
                            if (sb != null && !tab.o2pCol.get(ccv.getColumnName()).pg_type.equals("bytea")) {
                                if (tab.o2pCol.get(ccv.getColumnName()).ora_type.equals("XMLTYPE")) {
                                    switch (dmlSource) {
                                        case "XSTREAM":
                                            is = ccv.getColumnData().binaryStreamValue();
                                            r = new BufferedReader(new InputStreamReader(is, Charset.forName(Main.cfg.CharSet4XMLtype)));
                                            break;
                                        case "OLR":
                                            // The OLR path reads the value as an XMLType. Binary
                                            // XML goes through an InputStreamReader with no
                                            // charset, so the platform default charset decodes it.
                                            if (((XMLType) ccv.getColumnData()).isBinXml()) {
                                                r = new BufferedReader(new InputStreamReader(((XMLType) ccv.getColumnData()).getBinaryStream()));
                                            } else {
                                                r = ((XMLType) ccv.getColumnData()).getCharacterStream();
                                            }
                                            break;
                                        default:
                                            r = ccv.getColumnData().characterStreamValue();
                                            break;
                                    }
                                } else {
                                    r = ccv.getColumnData().characterStreamValue();
                                }
                                int c;
                                while ((c = r.read()) != -1) {
                                    // a space is put in front of every NUL character
                                    if (c == '\0') {
                                        sb.append(' ');
                                    }
                                    sb.append((char) c);
                                }
                                r.close();
                                if (debug) {
                                    DEBUG("chunk characters readed " + String.valueOf(sb.length()));
                                }

                            }
                            if (sb != null && tab.o2pCol.get(ccv.getColumnName()).pg_type.equals("bytea")) {
                                is = ccv.getColumnData().binaryStreamValue();
                                for (int c; (c = is.read()) != -1;) {
                                    // Every byte is appended to sb as hex text, so the text grows
                                    // with each byte read and never holds raw bytes.
                                    byteToHex((byte) c, sb);
                                }
                                is.close();
                                if (debug) {
                                    DEBUG("chunk bytes readed " + String.valueOf(sb.length()));
                                }
                            }

                            if (bb != null) {
                                is = ccv.getColumnData().binaryStreamValue();
                                for (int c; (c = is.read()) != -1;) {
                                    bb.write((byte) c);
                                }
                                is.close();
                                if (debug) {
                                    DEBUG("chunk bytes readed " + String.valueOf(bb.size()));
                                }
                            }
                            if (lw != null) {
                                switch (ccv.getChunkType()) {

                                    case 1:
                                    case 3:
                                    case 4:
                                    case 5:
                                        lw.write(ccv.getColumnData().stringValue());
                                        break;
                                    default:
                                        lw.write(ccv.getColumnData().getBytes());
                                }
                            }
                        } else {
                            if (debug) {
                                DEBUG("chunk for ignored column ");
                            }
                            ccv.getColumnData();
                        }
                    }

                    // A LoWriter is closed at the last chunk of its column, not at the end of the
                    // row.
                    if (ccv.isLastChunk()) {
                        if (lw != null) {
                            lw.close();
                        }
                    }

                    // The DML is built only once the last chunk of the whole row has arrived.
                    // Before that, column values wait in chunks or in a LoWriter.
                    if (ccv.isLastChunk() && ccv.isEndOfRow()) {
                        if (debug) {
                            DEBUG("This is last chunk and end of row");
                        }
                        createDML(tab, rlcr, cpos, scn);
                        wait4chunk = false;
                        if (DML != null) {
                            queues.get(SlotSelected).incrementInDML(DML.bytes);
                            ctx.bytes += DML.bytes;
                            ctx.dmls++;
                            queues.get(SlotSelected).Add(DML);
                            if (debug) {
                                DEBUG("DML enqueued");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                fixError("Error when chunk process for " + tab.ora_schemaDora_table + "."
                        + ccv.getColumnName(), ex);
            }
        }

    }

    public Connection getLoPgConn() {
        // If getConnection fails, lopgtconn stays null after fixError, and the next call tries to
        // open it again.
        if (lopgtconn == null) {
            try {
                lopgtconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb, Main.cfg.pguser, Main.cfg.pgpassword);
                // With autocommit on, each large-object write commits on its own, apart from the
                // transactions being replicated.
                lopgtconn.setAutoCommit(true);
                // In PostgreSQL, updating pg_settings changes the setting for this session only,
                // like SET. statement_timeout is in milliseconds, so 100000 is 100 seconds. The
                // replica role keeps ordinarily enabled triggers from firing on this connection.
                PreparedStatement lops = lopgtconn.prepareStatement("update pg_settings set setting='MileMex:LoWriter' where name='application_name';\n"
                        + "update pg_settings set setting='100000' where name='statement_timeout';\n"
                        + "update pg_settings set setting='replica' where name='session_replication_role'");
                lops.execute();
            } catch (SQLException ex) {
                // If only the settings update fails, the connection is still kept and returned,
                // without those settings.
                fixError("Error when get PGConnection for lo", ex);
            }
        }
        return lopgtconn;
    }

}
