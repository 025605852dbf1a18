/*
 * Implements a client for a framed TCP protocol with an OLR service, which reports row changes as
 * DML messages; the client turns them into LCR objects and LOB chunk values for the replicator.
 * connect opens the socket, sends a SQL query that selects the tables to replicate, then sends a
 * start SCN. After that the caller loops on requestDml and picks up the result through getLCR or
 * getChunk. Each frame is a 4-byte big-endian length, a 2-byte opcode and a payload; a reply is
 * read whole into Reader.bytes and consumed field by field. Parse state lives in the static
 * holders Msg, Dml and Column and in chunkedColumns, which links chunked columns announced by a
 * row DML to the CHUNK messages that follow it.
 */
package milemex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.streams.DefaultChunkColumnValue;
import oracle.streams.DefaultColumnValue;
import oracle.xdb.XMLType;

/**
 * The instance holds no locks, and Msg, Dml and Column are static, so every OLR instance in the
 * process shares one parse state.
 */
public class OLR {

    /**
     * Applied as the socket's SO_TIMEOUT, so any blocking read throws SocketTimeoutException after
     * 30000 ms with no data. This covers status replies as well as DML replies.
     */
    private final int CONNECTION_TIMEOUT = 30000;//таймаут для чтения из сокета, задаётся при подключении
    /**
     * Checked only when a socket read returns no bytes (0, or -1 at end of stream). The read loops
     * then retry until 5000 ms have passed since the last byte arrived.
     */
    private final int READ_TIMEOUT = 5000;//таймаут ожидания данных при чтении из сокета

    /**
     * Also caps the first buffer that readSocketBytes allocates and the step size that readString
     * uses when decoding.
     */
    private final int MAX_STRING_READ_BYTES = 20000;//макс. количество байт, которое может прочитать за 1 раз функция readString()

    private final String BINXML = "dmlsource";

    /*opcodes, которые отправляются в OLR*/
    private static final short SEND_TABLELIST_OPCODE = 1;//список таблиц (передаётся SQL-запрос, а не сам список таблиц)
    private static final short SEND_STARTSCN_OPCODE = 2;//Начальный SCN
    /**
     * requestDml writes whatever opCode it is given, followed by an 8-byte SCN, which is the frame
     * shape these two public codes fit.
     */
    public static final short SEND_LASTCOMMITEDSCN_OPCODE = 3;
    public static final short SEND_BACKTOSCN_OPCODE = 4;
    private static final short SEND_LOGOFF_OPCODE = 5;
    private static final short REQUEST_STATUS_OPCODE = 6;//Получить статус
    private static final short REQUEST_SAVED_STARTSCN_OPCODE = 7;//Запросить стартовый SCN, сохранённый при предыдущей работе

    /*opcodes, которые отправляет OLR*/
    private static final short RECEIVE_OK_OPCODE = 1;//ok
    /**
     * On this reply requestDml clears lcr and chunk and still returns true, so the caller simply
     * polls again.
     */
    private static final short RECEIVE_NODATA_OPCODE = 2;//no data
    /**
     * Has no branch of its own: requestDml's default case handles it and logs the UTF-8 text that
     * follows the opcode.
     */
    private static final short RECEIVE_ERROR_OPCODE = 3;//ошибка
    /**
     * Only this reply carries a DML payload, starting with a 1-byte DML opcode.
     */
    private static final short RECEIVE_DML_OPCODE = 4;//DML
    /**
     * Followed by a 2-byte status value, which requestStatus stores in status.
     */
    private static final short RECEIVE_STATUS_OPCODE = 5;//статус
    /**
     * Followed by a 2-byte flag and, when the flag is 1, an 8-byte SCN.
     */
    private static final short RECEIVE_SAVED_STARTSCN_OPCODE = 6;//значение стартового SCN, которое сохранилось при предыдущей работе

    /*opcodes DML, получаемые от OLR*/
    private static final short START_DML_OPCODE = 1;
    private static final short COMMIT_DML_OPCODE = 2;
    private static final short INSERT_DML_OPCODE = 4;
    private static final short DELETE_DML_OPCODE = 5;
    private static final short UPDATE_DML_OPCODE = 6;
    /**
     * Carries one piece of a LOB or XMLType column that an earlier row DML announced as chunked.
     */
    private static final short CHUNK_OPCODE = 7;

    /*Внутреннее состояние. Возвращается при запросе статуса*/
    public static final short UNKNOWN_STATUS = (short) 0;
    public static final short WAIT_TABLE_LIST_STATUS = (short) 1;
    public static final short WAIT_START_SCN_STATUS = (short) 2;
    public static final short REPLICATING_STATUS = (short) 3;
    public static final short WAIT_ARCHIVE_LOG_STATUS = (short) 4;
    public static final short WAIT_DML_STATUS = (short) 5;
    public static final String UNKNOWN_STATUSNAME = "UNKNOWN";
    public static final String WAIT_TABLE_LIST_STATUSNAME = "WAITING FOR TABLE LIST";
    public static final String WAIT_START_SCN_STATUSNAME = "WAITING FOR START SCN";
    public static final String REPLICATING_STATUSNAME = "REPLICATING";
    public static final String WAIT_ARCHIVE_LOG_STATUSNAME = "WAITING FOR ARCHIVE LOG";
    public static final String WAIT_DML_STATUSNAME = "WAITING FOR DML";

    /**
     * Supplies logging, error reporting, debug switches, the table map, SCN settings, timing
     * counters and the status indicator that this class updates.
     */
    private final replicator repl;

    private final String host;
    private final int port;

    /**
     * Stays null until connect succeeds in creating it; disconnect checks for this.
     */
    private Socket socket;
    private BufferedInputStream in;
    /**
     * Buffered, so nothing reaches the socket until flush; this is why every request ends with
     * out.flush().
     */
    private BufferedOutputStream out;

    /**
     * Result of the last requestDml. It is null after a transaction start, a chunk or a no-data
     * reply, and it is replaced by a new object for every other DML.
     */
    private OLRLCR lcr;
    /**
     * Set only when a CHUNK message is parsed; cleared by START, by row DMLs and by no-data
     * replies.
     */
    private DefaultChunkColumnValue chunk;

    private final ArrayList<DefaultColumnValue> columnsValues = new ArrayList<>();//заполняется при чтении DML. Объекты переносятся в oldValues или newValues LCR.
    /**
     * Keyed by column name, so a second chunked column with the same name replaces the first one's
     * metadata.
     */
    private final HashMap<String, ChunkedColumn> chunkedColumns = new HashMap<>();//заполняется при чтении DML. Объекты используются при чтении чанков.

    private final Reader reader = new Reader();
    private final Writer writer = new Writer();

    /**
     * Shared by the outer class and Reader. readString, readAscii2String and readRaw2String reset
     * it, so text built here must be turned into a String before any of them is called.
     */
    private final StringBuilder sb = new StringBuilder();

    /**
     * Cycles 0..100: at 0 a status request is sent, and the value 100 is reset to 0 at the start
     * of the next call.
     */
    private int requestDmlCounter = 0;//каждый 100-й запрос DML запрашиваем статус
    /**
     * Changed only by requestStatus; getStatus and getStatusName just read it.
     */
    private short status = UNKNOWN_STATUS;

    /**
     * A single timer shared by the write, read and parse phases of requestDml. Each phase restarts
     * it before adding its elapsed time to a replicator counter.
     */
    long measureStart = 0;//для замера времени

    /**
     * Only stores the settings; no socket exists until connect is called.
     */
    public OLR(replicator pRepl, String pHost, int pPort) {
        repl = pRepl;
        host = pHost;
        port = pPort;
    }

    /**
     * Closing the socket also closes the streams taken from it. Failures are logged, not thrown,
     * and the field keeps the closed socket.
     */
    public void disconnect() {
        // no socket when the connection was refused
        if (socket == null) return;
        try {
            socket.close();
            repl.log("Disconect from OLR");
        } catch (IOException ex) {
            repl.log("Error when disconnect from OLR:" + ex.toString());
        }
    }

    /**
     * Returns false at the first failed step. The socket stays assigned in that case, so
     * disconnect can still close it.
     */
    public boolean connect() {
        repl.log("Connecting to OLR...");
        try {
            socket = new Socket(host, port);
            // The timeout applies to every later blocking read on in, including the replies to the
            // table list and start SCN.
            socket.setSoTimeout(CONNECTION_TIMEOUT);//таймаут для операции read
            socket.setTcpNoDelay(true);// disable the Nagle algorithm
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (SocketException e) {
            repl.fixError("Error when connecting to OLR", e);
            return false;
        } catch (IOException e) {
            repl.fixError("Error when connecting to OLR", e);
            return false;
        }

        // The table list goes out before the start SCN; each of the two steps first refreshes
        // status.
        if (!sendTableList()) {
            return false;
        }
        if (!sendStartScn()) {
            return false;
        }

        repl.log("Connection to OLR established.");
        return true;
    }

    /**
     * Returns the value cached by the last requestStatus without any network call.
     */
    public short getStatus() {
        return status;
    }

    /**
     * Maps the cached code to its display text; 0 and any other value give "UNKNOWN".
     */
    public String getStatusName() {
        switch (status) {
            case WAIT_TABLE_LIST_STATUS:
                return WAIT_TABLE_LIST_STATUSNAME;
            case WAIT_START_SCN_STATUS:
                return WAIT_START_SCN_STATUSNAME;
            case REPLICATING_STATUS:
                return REPLICATING_STATUSNAME;
            case WAIT_ARCHIVE_LOG_STATUS:
                return WAIT_ARCHIVE_LOG_STATUSNAME;
            case WAIT_DML_STATUS:
                return WAIT_DML_STATUSNAME;
            default:
                return UNKNOWN_STATUSNAME;
        }
    }

    /*Сообщение в OLR:
    1. Длина сообщения (4 байта).
    2. Код операции 1 (2 байта)
    3. Сама операция (sql-запрос)
    Ответ от OLR:
        1. Длина ответа
        2. Код ответа
     */
    private boolean sendTableList() {
        // Refreshes status first. A failed status request is logged inside requestStatus but does
        // not stop the send, because its result is ignored here.
        requestStatus();
        repl.log("Sending table list to OLR...");
        sb.setLength(0);

        sb.append("select owner as owner, table_name as name from all_tables where temporary = 'N' and (owner||'.'||table_name in (");
        // Every 500th table closes the current IN list and opens a new one joined by OR, because
        // Oracle rejects IN lists with more than 1000 expressions. With 1200 tables: i = 1..499
        // fill the first list, i = 500 opens the second (500 items), and i = 1000 opens the third
        // (201 items). No comma is written right after a list opens.
        int i = 1;
        for (table tab : repl.o2ptables.values()) {
            if ((i % 500) == 0) {
                sb.append(")").append(" or ").append("owner||'.'||table_name in (");
            } else {//Если значение не первое в списке, добавляем запятую перед ним.
                if (i > 1) {
                    sb.append(",");
                }
            }
            // Each table is written as a quoted literal built from tab.ora_schemaDora_table and
            // compared with owner||'.'||table_name.
            sb.append("'").append(tab.ora_schemaDora_table).append("'");
            i++;
        }
        // The stop-point table in the configured Oracle user's schema is always appended to the
        // last IN list. It is upper-cased so it matches dictionary names.
        sb.append(',');
        sb.append('\'');
        sb.append(Main.cfg.orauser.toUpperCase());
        sb.append('.');
        sb.append(Main.cfg.ora2pgStopPointTableInOracle.toUpperCase());
        sb.append('\'');

        // Closes the last IN list and the parenthesis opened after "temporary = 'N' and".
        sb.append("))");

        try {
            // isOutputShutdown only reports a local shutdownOutput, not a peer that has gone away;
            // a dead connection shows up as an IOException on write or flush.
            if (socket.isOutputShutdown()) {
                repl.log("Error when sending table list to OLR. Socket is closed for sending command.");
                return false;
            }
            // The length counts the 2 opcode bytes plus the query's UTF-8 byte count, not its
            // character count. A query of 100 ASCII characters gives 102; non-ASCII names add more
            // bytes.
            writer.writeInt(2 + sb.toString().getBytes("UTF-8").length);//short + utf-8
            writer.writeShort(SEND_TABLELIST_OPCODE);
            writer.writeString(sb.toString());
            out.flush();
        } catch (IOException e) {
            repl.fixError("Error when sending table list to OLR (sending list).", e);
            return false;
        }

        try {
            if (socket.isInputShutdown()) {
                repl.log("Error when sending table list to OLR. Socket is closed for reading answer.");
                return false;
            }
            // The reply length excludes its own 4 bytes. Exactly that many bytes are read into
            // reader.bytes, and every later reader call consumes from that array.
            int len = reader.readSocketInt();
            reader.bytes = reader.readSocketBytes(len);
            short opcode = reader.readShort();// 1 - OK
            if (opcode != RECEIVE_OK_OPCODE) {
                sb.setLength(0);
                // A payload longer than the opcode is taken as an error message in UTF-8.
                // Otherwise only the opcode number is logged.
                if (len > 2) {
                    sb.append(reader.readString(len - 2, Charset.forName("UTF-8")));
                } else {
                    sb.append("res=").append(opcode).toString();
                }
                repl.log(new StringBuilder("Error when sending table list to OLR. Received answer: ").append(sb).toString());
                return false;
            }
        } catch (IOException | InterruptedException e) {
            repl.fixError("Error when sending table list to OLR (reading answer). ", e);
            return false;
        }

        repl.log("Sending table list to OLR is successful.");
        return true;
    }

    /**
     * Picks the start SCN in this order: the value saved by OLR if repl.isMinScnFromPreviousState
     * is set, then repl.minSCN if the saved value is 0, and aborts if it is still 0. A negative
     * value from requestStartScn means the request failed.
     */
    private boolean sendStartScn() {
        requestStatus();
        repl.log("Sending startScn to OLR...");
        long startScn = 0;

        //начало стартовый SCN
        if (repl.isMinScnFromPreviousState) {//startScn, сохранённый в OLR
            startScn = requestStartScn();
            if (startScn < 0) {
                return false;
            }
        }
        if (startScn == 0) {
            startScn = repl.minSCN;
        }
        if (startScn == 0) {
            repl.log("Error when sending startScn to OLR: startScn=0");
            return false;
        }
        repl.log(new StringBuilder("startScn=").append(String.valueOf(startScn)).toString());
        //конец стартовый SCN

        try {
            writer.writeInt(6 + 4);// 2 байта opcode + 8 байт SCN
            writer.writeShort(SEND_STARTSCN_OPCODE);
            writer.writeLong(startScn);
            out.flush();
        } catch (IOException e) {
            repl.fixError("Error when sending startScn to OLR (sending value). ", e);
            return false;
        }

        try {
            // The reply is read the same way as in sendTableList: a length, then that many bytes,
            // with only opcode 1 accepted.
            int len = reader.readSocketInt();
            reader.bytes = reader.readSocketBytes(len);
            short opcode = reader.readShort();
            if (opcode != RECEIVE_OK_OPCODE) {
                sb.setLength(0);
                if (len > 2) {
                    sb.append(reader.readString(len - 2, Charset.forName("UTF-8")));
                } else {
                    sb.append("opcode=").append(opcode).toString();
                }
                repl.log(new StringBuilder("Error when sending startScn to OLR. Received answer: ").append(sb).toString());
                return false;
            }
        } catch (IOException | InterruptedException e) {
            repl.fixError("Error when sending startScn to OLR (reading answer).", e);
            return false;
        }

        repl.log("Sending startScn to OLR is successful.");
        return true;
    }

    /**
     * Returns -1 when sending or reading fails or the reply opcode is wrong. It returns 0 when OLR
     * reports no saved SCN, and the saved SCN otherwise.
     */
    private long requestStartScn() {
        repl.log("Requesting for OLR-saved startScn value...");
        long startScn = 0;
        try {
            // The request is only an opcode, so the length field is 2.
            writer.writeInt(2);
            writer.writeShort(REQUEST_SAVED_STARTSCN_OPCODE);
            out.flush();
        } catch (IOException e) {
            repl.fixError("Error when requesting for OLR-saved startScn value (sending request)", e);
            return -1;
        }

        try {
            int len = reader.readSocketInt();
            reader.bytes = reader.readSocketBytes(len);
            short opcode = reader.readShort();
            if (opcode != RECEIVE_SAVED_STARTSCN_OPCODE) {
                sb.setLength(0);
                if (len > 2) {
                    sb.append(reader.readString(len - 2, Charset.forName("UTF-8")));
                } else {
                    sb.append("opcode=").append(opcode).toString();
                }
                repl.log(new StringBuilder("Error when requesting for OLR-saved startScn value. Received answer: ").append(sb).toString());
                return -1;
            } else {
                short flag = reader.readShort();//1 - SCN сохранён, далее следуют 8 байт SCN
                if (flag == 1) {
                    // readLong returns 0 if fewer than 8 bytes remain, which the caller treats the
                    // same as "nothing saved".
                    startScn = reader.readLong();
                }
            }
        } catch (IOException | InterruptedException e) {
            repl.fixError("Error when request for OLR-saved startScn value (reading answer)", e);
            return -1;
        }

        repl.log(new StringBuilder("Requesting for OLR-saved startScn value is successful (startScn=").append(String.valueOf(startScn)).append(").").toString());
        return startScn;
    }

    /**
     * Returns false only when sending fails, reading fails or the reply opcode is not 5. An
     * unrecognised status value still returns true, with status set to 0. Every caller in this
     * class ignores the result.
     */
    private boolean requestStatus() {
        if (repl.debug) {
            repl.DEBUG("Requesting OLR status...");
        }
        try {
            writer.writeInt(2);
            writer.writeShort(REQUEST_STATUS_OPCODE);
            out.flush();
        } catch (IOException e) {
            repl.fixError("Error when requesting OLR status (sending request)", e);
            return false;
        }

        try {
            int len = reader.readSocketInt();
            reader.bytes = reader.readSocketBytes(len);
            short opcode = reader.readShort();
            if (opcode != RECEIVE_STATUS_OPCODE) {
                sb.setLength(0);
                if (len > 2) {
                    sb.append(reader.readString(len - 2, Charset.forName("UTF-8")));
                } else {
                    sb.append("opcode=").append(opcode).toString();
                }
                repl.log(new StringBuilder("Error when requesting OLR status. Received answer: ").append(sb).toString());
                return false;
            } else {
                // A reply shorter than 4 bytes makes readShort return 0, which lands in the
                // default branch below.
                status = reader.readShort();
                switch (status) {
                    case WAIT_TABLE_LIST_STATUS:
                    case WAIT_START_SCN_STATUS:
                    case REPLICATING_STATUS:
                    case WAIT_ARCHIVE_LOG_STATUS:
                    case WAIT_DML_STATUS:
                        break;
                    default:
                        repl.log(new StringBuilder("Requesting OLR status is undefined (status=").append(String.valueOf(status)).append(").").toString());
                        // Resets to UNKNOWN_STATUS so getStatusName never sees a code outside the
                        // known set.
                        status = 0;
                        return true;
                }
            }
        } catch (IOException | InterruptedException e) {
            repl.fixError("Error when requesting OLR status (reading answer)", e);
            return false;
        }

        if (repl.debug) {
            repl.DEBUG(new StringBuilder("Requesting OLR status is successful (status=").append(String.valueOf(status)).append(").").toString());
        }
        return true;
    }

    /*Отправка в OLR запроса на получение DML и разбор полученного DML*/
    public boolean requestDml(int opCode, long scn) {
        // Status is requested on calls 1, 101, 201 and so on. Call 1 sees 0, the counter then
        // reaches 100 on call 100, and call 101 resets it to 0 before the check.
        if (requestDmlCounter >= 100) {
            requestDmlCounter = 0;
        }
        if (requestDmlCounter == 0) {
            requestStatus();//каждое 100 событие статус запрашиваем
        }
        if (repl.debug) {
            repl.DEBUG("Requesting DML...");
        }
        requestDmlCounter++;
        try {
            // Time from the start of the write to the flush is added to repl.OLRnetwrite.
            measureStart = System.currentTimeMillis();
            // The request frame is opCode plus SCN, whatever opcode the caller passes.
            writer.writeInt(6 + 4);// 2 байта opcode + 8 байт SCN
            writer.writeShort(opCode);
            writer.writeLong(scn);
            out.flush();

            repl.OLRnetwrite += System.currentTimeMillis() - measureStart;

        } catch (IOException e) {
            repl.fixError("Error when requesting DML.", e);
            return false;
        }

        if (repl.debug) {
            repl.DEBUG("Requesting DML is OK.");
        }

        if (repl.debug) {
            repl.DEBUG("Requesting DML. Receving answer...");
        }
        try {
            measureStart = System.currentTimeMillis();
            /*
            Ответ:
                1. Длина ответа (4 байта)
                2. Код ответа (2 байта)
                3. Данные
             */
            Msg.clear();
            // Marks the replicator as waiting on OLR until the reply is in.
            repl.status.set(replicator.READ_OLR);

            // Msg.len excludes the length field itself, which is why 4 is added back to the byte
            // counter below.
            Msg.len = reader.readSocketInt();

            reader.bytes = reader.readSocketBytes(Msg.len);

            repl.OLRnetreadBytes += 4 + Msg.len;
            repl.OLRnetread += System.currentTimeMillis() - measureStart;
            // The timer restarts here, so the finally block adds only the parse time to
            // repl.OLR2LCR.
            measureStart = System.currentTimeMillis();
            Msg.opcode = reader.readShort();

            if (repl.debug) {
                repl.DEBUG(new StringBuilder("answer len=").append(Msg.len).toString());
            }
            if (repl.debug) {
                repl.DEBUG(new StringBuilder("answer opcode=").append(Msg.opcode).toString());
            }

            // Needed before every parse because xid, schemaName, tableName and rowid are appended
            // to rather than assigned.
            Dml.clear();

            try {
                /*
                    Код ответа.
                    1 - OK
                    2 - Nodata
                    3 - Error
                    4 - dml detected
                 */
                switch (Msg.opcode) {
                    case RECEIVE_DML_OPCODE:
                        // Marks the replicator as converting the received DML.
                        repl.status.set(replicator.OLR_LCR);
                        if (repl.debug) {
                            repl.DEBUG(new StringBuilder("DML received succesfully.").toString());
                        }
                        /*    DML:
                        Заголовок:
                        1. 1 байт - DML opcode
                        2. 8 байт - SCN
                        3. 8 байт - commit SCN
                        4. 8 байт - XID
                        5. 4 байта - время
                         */
                        Dml.opcode = reader.readSmall();
                        // The common header is read for the six known DML opcodes only. An unknown
                        // opcode leaves the remaining bytes unread and its header fields at their
                        // cleared values.
                        switch (Dml.opcode) {
                            case START_DML_OPCODE:
                            case COMMIT_DML_OPCODE:
                            case INSERT_DML_OPCODE:
                            case DELETE_DML_OPCODE:
                            case UPDATE_DML_OPCODE:
                            case CHUNK_OPCODE: {
                                Dml.scn = reader.readLong();
                                Dml.commitScn = reader.readLong();
                                // The XID is three fields of 2, 2 and 4 bytes, each written as hex
                                // with its bytes reversed and joined with no separator. For
                                // example, bytes 0A 00 give "000A", and the whole XID is 16 hex
                                // digits.
                                Dml.xid.append(reader.readRaw2String(2, false)).append(reader.readRaw2String(2, false)).append(reader.readRaw2String(4, false));
                                // A 4-byte packed value decoded by readTimestamp into Moscow local
                                // time.
                                Dml.timestamp = reader.readTimestamp();
                                break;
                            }
                        }

                        if (repl.debug) {
                            repl.DEBUG(new StringBuilder("dml opcode=").append(Dml.opcode).toString());
                        }

                        switch (Dml.opcode) {
                            case INSERT_DML_OPCODE:
                            case DELETE_DML_OPCODE:
                            case UPDATE_DML_OPCODE: {
                                //id объекта
                                Dml.objectID = reader.readInt();
                                Dml.schemaNameLen = reader.readSmall();
                                Dml.tableNameLen = reader.readSmall();
                                Dml.rowidLen = reader.readSmall();
                                // readString returns null for a zero length, and
                                // StringBuilder.append(null) then adds the text "null".
                                Dml.schemaName.append(reader.readString(Dml.schemaNameLen, Charset.forName("UTF-8")));//schemaName
                                Dml.tableName.append(reader.readString(Dml.tableNameLen, Charset.forName("UTF-8")));//tableName
                                // Each rowid byte becomes one character with the same code.
                                Dml.rowid.append(reader.readAscii2String(Dml.rowidLen));
                                break;
                            }
                        }

                        //OLRLCR создаётся для всех DML, кроме начала транзакции и чанков.
                        switch (Dml.opcode) {
                            case START_DML_OPCODE:
                                // A transaction start clears the chunk metadata collected by
                                // earlier DMLs.
                                lcr = null;
                                chunk = null;
                                chunkedColumns.clear();
                                break;
                            // chunkedColumns is kept so readChunkData can find the metadata
                            // announced by the preceding row DML; lcr is cleared so the caller
                            // sees only getChunk.
                            case CHUNK_OPCODE:
                                lcr = null;
                                break;
                            default:
                                // Every opcode other than START and CHUNK gets a fresh LCR,
                                // including COMMIT and any unrecognised opcode. The previous LCR
                                // and the chunk metadata of the previous DML are dropped here.
                                lcr = new OLRLCR();
                                chunk = null;
                                chunkedColumns.clear();
                                break;
                        }

                        switch (Dml.opcode) {
                            case START_DML_OPCODE: {
                                // Serial (2 bytes) and session (4 bytes) are stored in Dml, but no
                                // LCR is built, so getLCR returns null after a start.
                                Dml.serialN = reader.readShort();
                                Dml.sessionN = reader.readInt();
                                return true;
                            }
                            case COMMIT_DML_OPCODE: {
                                //транзакция завершена
                                lcr.setCommandType("COMMIT");
                                lcr.setLSCN(Dml.scn);
                                lcr.setLCSCN(Dml.commitScn);
                                // The LocalDateTime goes through java.sql.Timestamp to build an
                                // Oracle DATE.
                                lcr.setSourceTime(new DATE(Timestamp.valueOf(Dml.timestamp)));
                                return true;
                            }
                            case INSERT_DML_OPCODE: {
                                //регистрация insert
                                lcr.setCommandType("INSERT");
                                lcr.setTransactionId(Dml.xid.toString());
                                lcr.setLSCN(Dml.scn);
                                lcr.setLCSCN(Dml.commitScn);
                                lcr.setSourceTime(new DATE(Timestamp.valueOf(Dml.timestamp)));
                                lcr.setObjectOwner(Dml.schemaName.toString());
                                lcr.setObjectName(Dml.tableName.toString());
                                //значения столбцов
                                Dml.columnsCount = reader.readShort();
                                columnsValues.clear();
                                for (int i = 0; i < Dml.columnsCount; i++) {
                                    // A column that fails to read (for example an unsupported
                                    // type) is left out of the values. Its bytes were already
                                    // consumed, so the next column starts in the right place.
                                    if (readColumnData()) {
                                        if (Column.isChunked) {
                                            // A chunked column contributes only metadata here; its
                                            // data comes later in CHUNK messages, matched by name.
                                            chunkedColumns.put(Column.name.toString(), new ChunkedColumn(Column.name.toString(), Column.type, Column.precision, Column.scale, Column.charsetID, Column.charsetForm));
                                        } else {
                                            DefaultColumnValue colval = new DefaultColumnValue(Column.name.toString(), Column.value, Column.type);
                                            colval.setCharsetId((int)Column.charsetID);
                                            columnsValues.add(colval);
                                        }
                                    }
                                }

                                // The list is copied into a fresh array because columnsValues is
                                // cleared and reused by the next section and the next DML.
                                Dml.columnsValues = new DefaultColumnValue[columnsValues.size()];
                                for (int i = 0; i < columnsValues.size(); i++) {
                                    Dml.columnsValues[i] = columnsValues.get(i);
                                }

                                lcr.setNewValues(Dml.columnsValues);
                                // The flag tells the consumer that CHUNK messages for this row
                                // follow. It is set whenever this DML recorded chunk metadata.
                                if (chunkedColumns.size() > 0) {
                                    lcr.setChunkDataFlag(true);
                                }
                                return true;
                            }
                            // Old values come first and then new values, each with its own count.
                            // Chunked columns from both sections go into the same map, so a name
                            // in both keeps the new-values metadata.
                            case UPDATE_DML_OPCODE: {
                                //регистрация update
                                lcr.setCommandType("UPDATE");
                                lcr.setTransactionId(Dml.xid.toString());
                                lcr.setLSCN(Dml.scn);
                                lcr.setLCSCN(Dml.commitScn);
                                lcr.setSourceTime(new DATE(Timestamp.valueOf(Dml.timestamp)));
                                lcr.setObjectOwner(Dml.schemaName.toString());
                                lcr.setObjectName(Dml.tableName.toString());
                                //old-values
                                Dml.columnsCount = reader.readShort();
                                columnsValues.clear();
                                for (int i = 0; i < Dml.columnsCount; i++) {
                                    if (readColumnData()) {
                                        if (Column.isChunked) {
                                            chunkedColumns.put(Column.name.toString(), new ChunkedColumn(Column.name.toString(), Column.type, Column.precision, Column.scale, Column.charsetID, Column.charsetForm));
                                        } else {
                                            DefaultColumnValue colval = new DefaultColumnValue(Column.name.toString(), Column.value, Column.type);
                                            colval.setCharsetId((int)Column.charsetID);
                                            columnsValues.add(colval);
                                        }
                                    }
                                }

                                Dml.columnsValues = new DefaultColumnValue[columnsValues.size()];
                                for (int i = 0; i < columnsValues.size(); i++) {
                                    Dml.columnsValues[i] = columnsValues.get(i);
                                }

                                lcr.setOldValues(Dml.columnsValues);

                                //new-values
                                Dml.columnsCount = reader.readShort();
                                columnsValues.clear();
                                for (int i = 0; i < Dml.columnsCount; i++) {
                                    if (readColumnData()) {
                                        if (Column.isChunked) {
                                            chunkedColumns.put(Column.name.toString(), new ChunkedColumn(Column.name.toString(), Column.type, Column.precision, Column.scale, Column.charsetID, Column.charsetForm));
                                        } else {
                                            DefaultColumnValue colval = new DefaultColumnValue(Column.name.toString(), Column.value, Column.type);
                                            colval.setCharsetId((int)Column.charsetID);
                                            columnsValues.add(colval);
                                        }
                                    }
                                }

                                Dml.columnsValues = new DefaultColumnValue[columnsValues.size()];
                                for (int i = 0; i < columnsValues.size(); i++) {
                                    Dml.columnsValues[i] = columnsValues.get(i);
                                }

                                lcr.setNewValues(Dml.columnsValues);

                                if (chunkedColumns.size() > 0) {
                                    lcr.setChunkDataFlag(true);
                                }

                                return true;

                            }
                            // Only old values are read. No chunk flag is set here, even if chunked
                            // columns were recorded.
                            case DELETE_DML_OPCODE: {
                                //регистрация delete
                                lcr.setCommandType("DELETE");
                                lcr.setTransactionId(Dml.xid.toString());
                                lcr.setLSCN(Dml.scn);
                                lcr.setLCSCN(Dml.commitScn);
                                lcr.setSourceTime(new DATE(Timestamp.valueOf(Dml.timestamp)));
                                lcr.setObjectOwner(Dml.schemaName.toString());
                                lcr.setObjectName(Dml.tableName.toString());
                                //значения столбцов
                                Dml.columnsCount = reader.readShort();
                                columnsValues.clear();
                                for (int i = 0; i < Dml.columnsCount; i++) {
                                    if (readColumnData()) {
                                        if (Column.isChunked) {
                                            chunkedColumns.put(Column.name.toString(), new ChunkedColumn(Column.name.toString(), Column.type, Column.precision, Column.scale, Column.charsetID, Column.charsetForm));
                                        } else {
                                            DefaultColumnValue colval = new DefaultColumnValue(Column.name.toString(), Column.value, Column.type);
                                            colval.setCharsetId((int)Column.charsetID);
                                            columnsValues.add(colval);
                                        }
                                    }
                                }

                                Dml.columnsValues = new DefaultColumnValue[columnsValues.size()];
                                for (int i = 0; i < columnsValues.size(); i++) {
                                    Dml.columnsValues[i] = columnsValues.get(i);
                                }

                                lcr.setOldValues(Dml.columnsValues);

                                return true;
                            }
                            case CHUNK_OPCODE: {
                                /*
                                    Flags:
                                    1 - последний чанк столбца
                                    3 - последний чанк столбца и конец строки
                                 */
                                if (!readChunkData()) {
                                    repl.log("Error when reading chunk data.");
                                    return false;
                                }

                                // By this point readChunkData has replaced Column.type with the
                                // column's declared type. getChunkType4ColumnType maps that type
                                // to the chunk type code.
                                chunk = new DefaultChunkColumnValue(Column.name.toString(), Column.value, getChunkType4ColumnType(Column.type, Column.charsetForm));
                                // The charset id comes from the metadata recorded with the row
                                // DML; readChunkData has already confirmed the entry exists.
                                chunk.setCharSetId((int) chunkedColumns.get(Column.name.toString()).charsetID);
                                // Any flag other than 1 or 3 leaves both markers false, meaning
                                // more chunks of this column follow.
                                if (Column.chunkFlags == 1 || Column.chunkFlags == 3) {
                                    //This chunk is the end of the piecewise data.
                                    chunk.setLastChunk(true);
                                    if (Column.chunkFlags == 3) {
                                        chunk.setEndOfRow(true);
                                    }
                                }
                                return true;
                            }
                            default:
                                // An unknown DML opcode still returns true, with the empty LCR
                                // made in the default branch above and no header or values read.
                                return true;
                        }
                    case RECEIVE_NODATA_OPCODE://no data
                        // The replicator's status is set to "IDLE" between polls.
                        repl.status.set("IDLE");
                        if (repl.debug) {
                            repl.DEBUG(new StringBuilder("DML received no data.").toString());
                        }
                        lcr = null;
                        chunk = null;
                        return true;
                    default:
                        // OK, ERROR and any unknown reply code all fall through to the error text
                        // handling below.
                        break;
                }

            } catch (Exception e) {
                // Any exception while parsing, including SQLException from LOB creation or runtime
                // errors from malformed data, is reported and turns into false.
                repl.fixError(new StringBuilder("DML receiving ERROR: ").append(e.getMessage()).toString(), e);
                e.printStackTrace();
                return false;
            }

            //ошибка или неизвестный код ответа
            sb.setLength(0);
            // The opcode has already been consumed, so exactly Msg.len - 2 bytes remain for the
            // message text.
            if (Msg.len > 2) {
                sb.append(reader.readString(Msg.len - 2, Charset.forName("UTF-8")));
            } else {
                sb.append("opcode=").append(Msg.opcode).toString();
            }
            repl.log(new StringBuilder("DML received result = ERROR: ").append(sb).toString());
            return false;
        } catch (SocketTimeoutException e) {
            // Raised either by the 30000 ms socket timeout or by the 5000 ms no-progress check in
            // Reader.
            repl.log("Error when receiving DML. No response from OLR.");
            return false;
        } catch (IOException | InterruptedException e) {
            repl.fixError("Error when receiving DML.", e);
            return false;
        } finally {
            // Runs on every exit path, including the returns inside the try, so the parse time is
            // always added.
            repl.OLR2LCR += System.currentTimeMillis() - measureStart;
        }
    }

    /**
     * Reads one column record in a fixed field order. It returns true for a chunked column without
     * reading a value, true for a decoded value, and false when the value is null or the read was
     * interrupted.
     */
    public boolean readColumnData() throws IOException, SQLException {
        Column.clear();
        try {
            /*
            13. 1 байт - длина имени столбца
            14. 8 байт - размер данных
            15. 2 байта - тип
            16. 8 байт - precision
            17. 8 байт - scale
            18. 8 байт - charset id
            19. 1 байт - charset form (1,2)
            20. 1 байт - признак "chunked" данных
            21. X bytes - column name
            22. Y bytes - column data
             */
            Column.nameLen = reader.readSmall();//13
            Column.dataSize = reader.readLong();//14
            Column.type = reader.readShort();//15
            Column.precision = reader.readLong();//16
            Column.scale = reader.readLong();//17
            Column.charsetID = reader.readLong();//18
            Column.charsetForm = reader.readSmall();//19
            // readSmall returns the byte as signed, so only values 1..127 mark the column as
            // chunked.
            Column.isChunked = (reader.readSmall() > 0);//20
            Column.name.append(reader.readString(Column.nameLen, Charset.forName("UTF-8")));//21

            // A chunked column has no data bytes here, so nothing more is consumed for it.
            if (Column.isChunked) {//данные читаются позже как chunk
                return true;
            } else {
                Column.value = readColumnValue(Column.dataSize, Column.type, Column.precision, Column.scale, Column.charsetID, Column.charsetForm);//22
                if (Column.value == null) {
                    repl.log(new StringBuilder("Error when reading column data (").append(Column.name).append("). Value is not defined.").toString());
                    return false;
                }
                return true;
            }
        } catch (InterruptedException e) {
            return false;
        }

    }

    /**
     * Unlike a column record, the name comes before the type, and the record has 2-byte flags. It
     * returns false when the name has no entry in chunkedColumns.
     */
    public boolean readChunkData() throws IOException, SQLException {
        Column.clear();
        try {
            /*
            6. 1 байт - длина имени столбца
            7. X байт - имя столбца
            8. 2 байта - тип
            9. 2 байта - Flags
            10. 8 байт - размер данных
            11. Y bytes - chunk data
             */
            Column.nameLen = reader.readSmall();//6
            Column.name.append(reader.readString(Column.nameLen, Charset.forName("UTF-8")));//7
            // This is the chunk's own wire type. It is passed to readChunkValue as chunkType and
            // is replaced by the declared column type after reading.
            Column.type = reader.readShort();//8
            Column.chunkFlags = reader.readShort();//9
            Column.dataSize = reader.readLong();//10

            ChunkedColumn cc = null;
            if (!(chunkedColumns.isEmpty())) {
                // The metadata was recorded by the preceding INSERT or UPDATE in this same
                // transaction flow; a START or a new row DML clears it.
                cc = chunkedColumns.get(Column.name.toString());//метаданные chunked-столбца, полученные при чтении DML
            }
            if (cc == null) {
                repl.log(new StringBuilder("Found no data about chunked column '").append(Column.name).append("'.").toString());
                return false;
            }

            Column.value = readChunkValue(Column.dataSize, cc.type, Column.type, cc.precision, cc.scale, cc.charsetID, cc.charsetForm);
            // Overwriting these makes requestDml build the chunk value from the column's declared
            // type and charset form.
            Column.type = cc.type;
            Column.charsetForm = cc.charsetForm;
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Fixed-format types wrap the raw bytes in the matching oracle.sql class. Character types
     * decode text with the Java charset for the Oracle charset id. Every other type yields null,
     * after its bytes have been skipped.
     */
    public Datum readColumnValue(long pColumnDataSize, short columnType, long columnPrecision, long columnScale, long columnCharsetID, short columnCharsetForm)
            throws IOException, SQLException {

        // Rejected before the cast to int. For example, 3000000000 would otherwise wrap to a
        // negative size.
        if (pColumnDataSize > Integer.MAX_VALUE) {
            repl.log(new StringBuilder("Error when reading column value. В columnDataSize присутствует слишком большое значение = ").append(pColumnDataSize).toString());
            return null;
        }
        int columnDataSize = (int) pColumnDataSize;

        try {
            Object val;
            switch (columnType) {
                case 1://SQLT_CHR
                case 8://SQLT_LNG
                case 9://SQLT_VCS
                case 96: {//SQLT_AFC
                    // The charset id is turned into an Oracle CharacterSet, and its string form is
                    // passed to getCharsetByOraName to find the Java decoder.
                    CharacterSet cs = CharacterSet.make((int) columnCharsetID);
                    // Zero length is handled apart because readString returns null for a length of
                    // 0.
                    if (columnDataSize == 0) {
                        val = new CHAR("", cs);
                    } else {
                        val = new CHAR(reader.readString(columnDataSize, getCharsetByOraName(cs.toString())), cs);
                    }
                    break;
                }
                case 2: {//SQLT_NUM
                    val = new NUMBER(reader.readBytes(columnDataSize));
                    break;
                }
                case 12: //SQLT_DAT
                {
                    val = new DATE(reader.readBytes(columnDataSize));
                    break;
                }
                case 23: //RAW
                case 24: //LONG RAW
                {
                    val = new RAW(reader.readBytes(columnDataSize));
                    break;
                }
                case 69: {//ROWID
                    val = new ROWID(reader.readBytes(columnDataSize));
                    break;
                }
                case 208: //UROWID
                {
                    val = new ROWID(reader.readBytes(columnDataSize));
                    break;
                }
                case 181: //SQLT_TIMESTAMP_TZ
                {
                    val = new TIMESTAMPTZ(reader.readBytes(columnDataSize));
                    break;
                }
                case 180: //SQLT_TIMESTAMP
                {
                    val = new TIMESTAMP(reader.readBytes(columnDataSize));
                    break;
                }
                case 231: //TIMESTAMP_LTZ
                {
                    val = new TIMESTAMPLTZ(reader.readBytes(columnDataSize));
                    break;
                }
                case 100: {//BINARY_FLOAT
                    val = new BINARY_FLOAT(reader.readBytes(columnDataSize));
                    break;
                }
                case 101: {//BINARY_DOUBLE
                    val = new BINARY_DOUBLE(reader.readBytes(columnDataSize));
                    break;
                }
                case 182: //SQLT_INTERVAL_YM
                {
                    val = new INTERVALYM(reader.readBytes(columnDataSize));
                    break;
                }
                case 183:  //SQLT_INTERVAL_DS
                {
                    val = new INTERVALDS(reader.readBytes(columnDataSize));
                    break;
                }
                // These three codes are decoded exactly like the character types above.
                case 105:
                case 106:
                case 119: {
                    CharacterSet cs = CharacterSet.make((int) columnCharsetID);
                    if (columnDataSize == 0) {
                        val = new CHAR("", cs);
                    } else {
                        val = new CHAR(reader.readString(columnDataSize, getCharsetByOraName(cs.toString())), cs);
                    }
                    break;
                }
                case 114: {//SQLT_BFILEE
                    val = null;
                    repl.log("Обработка данных типа BFILE не поддерживается.");
                    break;
                }
                case 115: {//SQLT_CFILEE
                    val = null;
                    repl.log("Обработка данных типа CFILE не поддерживается.");
                    break;
                }
                case 252: {//SQLT_BOL
                    val = null;
                    repl.log("Обработка данных типа BOOLEAN не поддерживается.");
                    break;
                }
                case 178: {//SQLT_TIME
                    val = null;
                    repl.log("Обработка данных типа TIME не поддерживается.");
                    break;
                }
                case 179: {//SQLT_TIME_TZ
                    val = null;
                    repl.log("Обработка данных типа TIME WITH TIME ZONE не поддерживается.");
                    break;
                }
                // Unlisted types and the unsupported types above return null, which makes
                // readColumnData return false for the column. Their data is skipped, so the next
                // column is read from its own start.
                default:
                    val = null;
                    break;
            }
            if (val == null) {
                reader.readBytes(columnDataSize);
            }
            return (Datum) val;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Each chunk becomes its own temporary LOB on replicator.coraconn with session duration.
     * columnType picks CLOB, BLOB or XMLType, and chunkType matters only for XMLType. A type
     * outside these yields null.
     */
    public Datum readChunkValue(long pColumnDataSize, short columnType, short chunkType, long columnPrecision, long columnScale, long columnCharsetID, short columnCharsetForm)
            throws IOException, SQLException {

        if (pColumnDataSize > Integer.MAX_VALUE) {
            repl.log(new StringBuilder("Error when reading column value. В columnDataSize присутствует слишком большое значение = ").append(pColumnDataSize).toString());
            return null;
        }
        int columnDataSize = (int) pColumnDataSize;

        try {
            BLOB blob;
            switch (columnType) {
                case 112: {//SQLT_CLOB
                    CharacterSet cs = CharacterSet.make((int) columnCharsetID);
                    CLOB clob;
                    java.io.Writer clobWriter;
                    // A session-duration temporary CLOB lasts until it is freed or the database
                    // session ends.
                    clob = CLOB.createTemporary(replicator.coraconn, false, CLOB.DURATION_SESSION);
                    // LOB positions start at 1, so the text is written from the beginning.
                    clobWriter = clob.setCharacterStream(1L);
                    if (columnDataSize > 0) {
                        clobWriter.write(reader.readString(columnDataSize, getCharsetByOraName(cs.toString())));
                    }
                    clobWriter.close();
                    // Returns here directly, while the BLOB branch breaks to the shared return
                    // blob after the switch.
                    return clob;                    
                }
                case 113:{//SQLT_BLOB
                    blob = BLOB.createTemporary(replicator.coraconn, false, BLOB.DURATION_SESSION);
                    OutputStream blobWriter = blob.setBinaryStream(0);                    
                    if (columnDataSize > 0) {
                        blobWriter.write(reader.readBytes(columnDataSize));
                    }                    
                    blobWriter.close();
                    break;
                }
                case 58: {//XMLType
                    XMLType xml = null;
                    // For XMLType, the chunk's wire type decides whether the data is XML text or
                    // binary XML.
                    switch (chunkType) {
                        case 112: {//SQLT_CLOB
                            CharacterSet cs = CharacterSet.make((int) columnCharsetID);
                            CLOB xmlclob = CLOB.createTemporary(replicator.coraconn, false, BLOB.DURATION_SESSION);
                            java.io.Writer xmlWriter = xmlclob.setCharacterStream(1L);                            
                            if (columnDataSize > 0) {
                                xmlWriter.write(reader.readString(columnDataSize, getCharsetByOraName(cs.toString())));
                            }
                            xmlWriter.close();
                            xml = new XMLType(replicator.coraconn, xmlclob);
                            break;
                        }
                        case 113: {//SQLT_BLOB (binary XML)
                            // Empty binary XML produces an XMLType over an empty CLOB instead of
                            // an empty BLOB.
                            if (columnDataSize == 0) {//пустые данные - XMLType на пустом CLOB
                                CLOB xmllob = CLOB.createTemporary(replicator.coraconn, false, BLOB.DURATION_SESSION);
                                java.io.Writer xmlbWriter = xmllob.setCharacterStream(1L);                            
                                xmlbWriter.close();
                                xml = new XMLType(replicator.coraconn, xmllob);
                                break;
                            }
                            BLOB xmlbclob = BLOB.createTemporary(replicator.coraconn, false, BLOB.DURATION_SESSION);
                            OutputStream xmlbWriter = xmlbclob.setBinaryStream(0);
                            if (columnDataSize > 0) {
                                xmlbWriter.write(reader.readBytes(columnDataSize));
                            }
                            xmlbWriter.close();
                            xml = new XMLType(replicator.coraconn, xmlbclob, 871);
                            // Marks the value as binary XML so it is not treated as text.
                            xml.setBinaryXML();
                            break;
                        }
                        default: {
                            // Any other chunk type gives a null XMLType, which is returned as
                            // null.
                            xml = null;
                        }
                    }
                    return xml;
                }                
                default:
                    // A null here does not fail readChunkData, which still returns true, so the
                    // chunk is built with a null value.
                    return null;
            }
            return blob;
        } catch (InterruptedException e) {
            return null;
        }

    }

    /**
     * Gives 1 for CLOB (112), or 3 when the charset form is 2, for example a CLOB column with form
     * 2 gives 3. It gives 2 for BLOB (113), 4 for XMLType (58) and 0 for anything else.
     */
    private int getChunkType4ColumnType(short columnType, int columnCharsetForm) {
        switch (columnType) {
            case 112:
                return (columnCharsetForm == 2 ? 3 : 1);
            case 113:
                return 2;
            case 58:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Prefixes the Oracle name with "X-ORACLE-". Charset.forName throws
     * UnsupportedCharsetException when no installed provider offers that name.
     */
    public Charset getCharsetByOraName(String charsetName) {
        return Charset.forName(new StringBuilder("X-ORACLE-").append(charsetName).toString());
    }

    /**
     * Two kinds of reads: socket reads that block and fill fresh arrays, and in-memory reads that
     * take fields from the front of bytes and shrink it by copying the remainder.
     */
    private class Reader {

        /**
         * Holds the unread rest of the current message; each readSocketBytes result replaces it.
         */
        public byte[] bytes;

        /**
         * Scratch arrays reused by every read so single fields need no allocation.
         */
        private final byte[] b2 = new byte[2];
        private final byte[] b4 = new byte[4];
        private final byte[] b8 = new byte[8];

        /**
         * Loop state shared by readSocketBytes, readSocketInt and readString; none of them may be
         * in progress while another runs.
         */
        private int bytesRead;
        private int bytesToRead;
        private int read;
        private long startTimestamp;

        /**
         * Caches the database time zone after the first successful or failed lookup.
         */
        private final StringBuilder oraTzr = new StringBuilder();

        /**
         * The buffer starts at min(len, 20000) and doubles as it fills, up to len. For 50000 bytes
         * it grows 20000, 40000, 50000. The returned array is always exactly len bytes, which the
         * in-memory readers rely on for their bounds checks.
         */
        public byte[] readSocketBytes(int len) throws SocketTimeoutException, IOException, InterruptedException {
            if (len < 0) {
                throw new IOException("Invalid message length: " + len);
            }
            //буфер растёт по мере фактического поступления данных
            byte[] b = new byte[Math.min(len, MAX_STRING_READ_BYTES)];
            read = 0;
            bytesRead = 0;
            bytesToRead = len;
            startTimestamp = System.currentTimeMillis();
            while (true) {
                // Grows only when the buffer is full and the message is not complete yet.
                if (bytesRead == b.length && b.length < len) {
                    b = Arrays.copyOf(b, (int) Math.min((long) len, 2L * b.length));
                }
                // Asks for no more than the bytes still missing and no more than the free space in
                // the buffer.
                read = in.read(b, bytesRead, Math.min(bytesToRead, b.length - bytesRead));
                if (read > 0) {
                    if (read == bytesToRead) {
                        return b;
                    } else {
                        bytesRead += read;
                        bytesToRead -= read;
                        // The timer restarts after each bit of progress, so 5000 ms limits a
                        // single stall, not the whole message.
                        startTimestamp = System.currentTimeMillis();
                    }
                } else {
                    if ((System.currentTimeMillis() - startTimestamp) > READ_TIMEOUT) {
                        throw new SocketTimeoutException();
                    }
                }
            }
        }

        /**
         * Reads exactly 4 bytes as a big-endian int, with the same stall rule as readSocketBytes.
         * For example, 00 00 01 2C gives 300.
         */
        public int readSocketInt() throws SocketTimeoutException, IOException, InterruptedException {
            read = 0;
            bytesRead = 0;
            bytesToRead = b4.length;
            startTimestamp = System.currentTimeMillis();
            while (true) {
                read = in.read(b4, bytesRead, bytesToRead);
                if (read > 0) {
                    if (read == bytesToRead) {
                        return ((b4[0] & 0xFF) << 24)
                                | ((b4[1] & 0xFF) << 16)
                                | ((b4[2] & 0xFF) << 8)
                                | (b4[3] & 0xFF);
                    } else {
                        bytesRead += read;
                        bytesToRead -= read;
                        startTimestamp = System.currentTimeMillis();
                    }
                } else {
                    if ((System.currentTimeMillis() - startTimestamp) > READ_TIMEOUT) {
                        throw new SocketTimeoutException();
                    }
                }
            }
        }

        //чтение из уже полученного сообщения
        public byte[] readBytes(int len) {
            if (bytes.length < len) {
                return null;
            }
            byte[] b = new byte[len];
            ByteBuffer.wrap(bytes).get(b, 0, len);
            bytes = Arrays.copyOfRange(bytes, len, bytes.length);
            return b;
        }

        /**
         * Returns the byte sign-extended, so 0xFF gives -1. It returns 0 on an empty buffer.
         */
        public short readSmall() {
            if (bytes.length < 1) {
                return 0;
            }
            short i = (short) bytes[0];
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
            return i;
        }

        /**
         * Returns 0 when fewer than 2 bytes remain, which cannot be told apart from a real 0.
         */
        public short readShort() {
            if (bytes.length < b2.length) {
                return 0;
            }
            ByteBuffer.wrap(bytes).get(b2, 0, b2.length);
            bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
            return (short) (((b2[0] & 0xFF) << 8) | (b2[1] & 0xFF));
        }

        /**
         * Big-endian; it returns 0 when fewer than 4 bytes remain.
         */
        public int readInt() {
            if (bytes.length < b4.length) {
                return 0;
            }
            ByteBuffer.wrap(bytes).get(b4, 0, b4.length);
            bytes = Arrays.copyOfRange(bytes, 4, bytes.length);
            return ((b4[0] & 0xFF) << 24)
                    | ((b4[1] & 0xFF) << 16)
                    | ((b4[2] & 0xFF) << 8)
                    | (b4[3] & 0xFF);
        }

        /**
         * Big-endian; it returns 0 when fewer than 8 bytes remain.
         */
        public long readLong() throws IOException, InterruptedException {
            if (bytes.length < b8.length) {
                return 0;
            }
            ByteBuffer.wrap(bytes).get(b8, 0, b8.length);
            bytes = Arrays.copyOfRange(bytes, 8, bytes.length);
            return ((long) (b8[0] & 0xFF) << 56)
                    | ((long) (b8[1] & 0xFF) << 48)
                    | ((long) (b8[2] & 0xFF) << 40)
                    | ((long) (b8[3] & 0xFF) << 32)
                    | ((long) (b8[4] & 0xFF) << 24)
                    | ((long) (b8[5] & 0xFF) << 16)
                    | ((long) (b8[6] & 0xFF) << 8)
                    | (long) (b8[7] & 0xFF);
        }

        /**
         * Returns null for a zero length or when fewer than pLen bytes remain. The ByteBuffer
         * walks forward through bytes, and bytes is trimmed by pLen only once at the end.
         */
        public String readString(long pLen, Charset pCharset) throws IOException, InterruptedException {
            if (pLen == 0) {
                return null;
            }
            if (bytes.length < pLen) {
                return null;
            }
            long len = pLen;
            byte[] b = new byte[(int) Math.min(len, MAX_STRING_READ_BYTES)];
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            sb.setLength(0);
            bytesRead = 0;
            // Decodes at most MAX_STRING_READ_BYTES bytes per step, so the temporary array never
            // exceeds 20000 bytes. For example, 45000 bytes decode as 20000, 20000 and then 5000.
            // A UTF-8 character is not cut at the end of a step: its bytes go to the next one.
            boolean utf8 = pCharset.name().replace("-", "").endsWith("UTF8");
            while (len > MAX_STRING_READ_BYTES) {
                bytesToRead = MAX_STRING_READ_BYTES;
                // A UTF-8 continuation byte has the form 10xxxxxx. If the first byte of the next
                // step is one, the step shrinks by up to 3 bytes so that a character of up to 4
                // bytes stays whole. For example, a step that would start mid-character at 20000
                // drops to 19999, 19998 or 19997.
                while (utf8 && bytesToRead > MAX_STRING_READ_BYTES - 3
                        && (bytes[bytesRead + bytesToRead] & 0xC0) == 0x80) {
                    bytesToRead--;
                }
                bb.get(b, 0, bytesToRead);
                bytesRead += bytesToRead;
                sb.append(new String(b, 0, bytesToRead, pCharset));
                len -= bytesToRead;
            }
            // The last step takes whatever remains, at most 20000 bytes, which always fits in b.
            bytesToRead = (int) len;
            bb.get(b, 0, bytesToRead);
            sb.append(new String(b, 0, bytesToRead, pCharset));

            bytes = Arrays.copyOfRange(bytes, (int) pLen, bytes.length);
            return sb.toString();
        }

        /**
         * Each byte becomes the character with its unsigned value; the hex round trip maps a
         * negative byte such as 0xC1 to 193 (U+00C1). sb is cleared before the bounds check, and
         * the result is null when bytes are short.
         */
        public String readAscii2String(int pLen) {
            sb.setLength(0);
            byte[] b = new byte[pLen];
            if (bytes.length < pLen) {
                return null;
            }
            ByteBuffer.wrap(bytes).get(b, 0, b.length);

            bytes = Arrays.copyOfRange(bytes, pLen, bytes.length);
            for (int j = 0; j < b.length; j++) {
                sb.append((char) Integer.parseInt(String.format("%02X", b[j]), 16));
            }
            return sb.toString();
        }

        /**
         * With true the bytes keep their order, and with false they are reversed. For example, 0A
         * 00 gives "0A00" or "000A".
         */
        public String readRaw2String(int pLen, boolean BigEndianResultByteOrder) {
            sb.setLength(0);
            byte[] b = new byte[pLen];
            if (bytes.length < pLen) {
                return null;
            }
            ByteBuffer.wrap(bytes).get(b, 0, b.length);
            bytes = Arrays.copyOfRange(bytes, pLen, bytes.length);
            if (BigEndianResultByteOrder) {//байты в исходном порядке
                for (int j = 0; j < b.length; j++) {
                    sb.append(String.format("%02X", b[j]));
                }
            } else {//байты в обратном порядке
                for (int j = b.length - 1; j >= 0; j--) {
                    sb.append(String.format("%02X", b[j]));
                }
            }
            return sb.toString();
        }

        public LocalDateTime readTimestamp() {
            //время в секундах в упакованном формате Oracle (месяц = 31 день, отсчёт от 1988 года)
            int i = readInt();
            short ss = (short) (i % 60);
            i = (int) (i / 60);
            short mi = (short) (i % 60);
            i = (int) (i / 60);
            short hh = (short) (i % 24);
            i = (int) (i / 24);
            short dd = (short) ((i % 31) + 1);
            i = (int) (i / 31);
            short mm = (short) ((i % 12) + 1);
            i = (int) (i / 12);
            short yy = (short) (i + 1988);

            // The decoded time is read as being in the database's TZR offset and converted to
            // Moscow local time. ZoneOffset.of accepts only offset text such as +03:00.
            return LocalDateTime.of(yy, mm, dd, hh, mi, ss).atOffset(ZoneOffset.of(getOraTZR())).toInstant().atZone(ZoneId.of("Europe/Moscow")).toLocalDateTime();
        }

        /**
         * Queries the database once; when the query fails or returns no row, it caches "+00:00".
         * Every later call returns the cached text without querying.
         */
        private String getOraTZR() {
            if (oraTzr.length() == 0) {
                oraTzr.setLength(0);
                try {
                    PreparedStatement ps = replicator.coraconn.prepareStatement("select to_char(systimestamp,'TZR') from dual");
                    ps.executeQuery();
                    ResultSet rs = ps.getResultSet();
                    if (rs.next()) {
                        oraTzr.append(rs.getString(1));
                        return oraTzr.toString();
                    }
                } catch (SQLException ex) {}
                return oraTzr.append("+00:00").toString();
            }
            return oraTzr.toString();
        }

    }

    /**
     * Writes big-endian values into the buffered stream; nothing is sent until the caller flushes
     * out.
     */
    private class Writer {

        private final byte[] b2 = new byte[2];
        private final byte[] b4 = new byte[4];
        private final byte[] b8 = new byte[8];

        /**
         * Writes the low 16 bits only, so 6 becomes 00 06.
         */
        public void writeShort(int i) throws IOException {
            b2[0] = (byte) (i >> 8);
            b2[1] = (byte) i;
            out.write(b2);
        }

        /**
         * Reused by every frame to write its 4-byte length field first.
         */
        public void writeInt(int i) throws IOException {
            b4[0] = (byte) (i >> 24);
            b4[1] = (byte) (i >> 16);
            b4[2] = (byte) (i >> 8);
            b4[3] = (byte) (i);
            out.write(b4);
        }

        public void writeLong(long l) throws IOException {
            b8[0] = (byte) (l >> 56);
            b8[1] = (byte) (l >> 48);
            b8[2] = (byte) (l >> 40);
            b8[3] = (byte) (l >> 32);
            b8[4] = (byte) (l >> 24);
            b8[5] = (byte) (l >> 16);
            b8[6] = (byte) (l >> 8);
            b8[7] = (byte) (l);
            out.write(b8);
        }

        /**
         * Writes the UTF-8 bytes with no length prefix, so the frame length written before it must
         * already include their count.
         */
        public void writeString(String s) throws IOException {
            out.write(s.getBytes("UTF-8"));
        }
    }

    /**
     * Static, so it holds only the header of the latest reply across all instances.
     */
    private static class Msg {

        public static int len;//4 байта
        public static short opcode;//2 байта

        public static void clear() {
            len = 0;
            opcode = 0;
        }
    }

    /**
     * Filled once per DML message and read right after by requestDml. Its StringBuilders are
     * appended to, so clear must run before each parse.
     */
    private static class Dml {

        public static short opcode = 0;
        public static long scn = 0;
        public static long commitScn = 0;
        public static StringBuilder xid = new StringBuilder();
        public static LocalDateTime timestamp = null;
        public static int sessionN;
        public static short serialN;
        public static int objectID;
        public static short schemaNameLen;
        public static short tableNameLen;
        public static short rowidLen;
        public static StringBuilder schemaName = new StringBuilder();
        public static StringBuilder tableName = new StringBuilder();
        public static StringBuilder tableFullName = new StringBuilder();
        public static StringBuilder rowid = new StringBuilder();
        public static short columnsCount;
        /**
         * Points at the last array handed to the LCR; the next section or message replaces the
         * reference instead of changing the array.
         */
        public static DefaultColumnValue[] columnsValues;//(oldValues, newValues)

        public static void clear() {
            opcode = 0;
            scn = 0;
            commitScn = 0;
            xid.setLength(0);
            timestamp = null;
            sessionN = 0;
            serialN = 0;
            objectID = 0;
            schemaNameLen = 0;
            tableNameLen = 0;
            rowidLen = 0;
            schemaName.setLength(0);
            tableName.setLength(0);
            tableFullName.setLength(0);
            rowid.setLength(0);
            columnsCount = 0;
            columnsValues = null;
        }
    }

    /**
     * Returns the same object until the next requestDml, which either replaces it or sets it to
     * null.
     */
    public OLRLCR getLCR() {
        return lcr;
    }

    /**
     * Non-null only right after a CHUNK message, until the next START, row DML or no-data reply.
     */
    public DefaultChunkColumnValue getChunk() {
        return chunk;
    }

    /**
     * Reused for each column record and chunk record; readColumnData and readChunkData both clear
     * it first.
     */
    private static class Column {

        public static short nameLen;
        public static long dataSize;
        public static short type;
        public static int chunkType;//1 - CLOB, 2 - BLOB, 3 - NCLOB
        public static long precision;
        public static long scale;
        public static long charsetID;
        public static short charsetForm;
        public static short chunkFlags;
        public static boolean isChunked;
        public static StringBuilder name = new StringBuilder();
        public static Datum value = null;

        public static void clear() {
            nameLen = 0;
            dataSize = 0;
            type = 0;
            chunkType = 0;
            precision = 0;
            scale = 0;
            charsetID = 0;
            charsetForm = 0;
            chunkFlags = 0;
            isChunked = false;
            name.setLength(0);
            value = null;
        }
    }

    /**
     * Metadata captured from a row DML's chunked column, so later CHUNK messages can be decoded
     * with the declared type and charset.
     */
    class ChunkedColumn {

        String name;
        short type;
        long precision;
        long scale;
        long charsetID;
        short charsetForm;

        ChunkedColumn(String name, short type, long precision, long scale, long charsetID, short charsetForm) {
            this.name = name;
            this.type = type;
            this.precision = precision;
            this.scale = scale;
            this.charsetID = charsetID;
            this.charsetForm = charsetForm;
        }
    }
}
