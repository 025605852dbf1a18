/*
 * Builds the program's settings from a JSON file, where each key found in the file overwrites the
 * matching field and every absent key leaves the default set in the field initializer. A second
 * JSON file named by the "connections" key can supply connection keys, but only those the main
 * file lacks, so a value in the main file always wins. The oraxdb and pgtdb groups fall back to
 * the oradb and pgdb groups, and an encrypted password value is passed through Main.crypter only
 * when no plain value is known. A pgschema other than "public" is written into the helper table
 * names before the default split query is built from one of them. The constructor does all of this
 * once, in a fixed order, and throws if a required value is still null at the end.
 */
package milemex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * All settings are public mutable fields with no accessors; the constructor fills them once, and
 * after it returns callers read, and may overwrite, them directly.
 */
public class Config {

    /**
     * Key names exactly as they must appear in the JSON file; the public ones can be used by other
     * classes, the private ones only by the constructor below.
     */
    public static final String CHARSET4XMLTYPE = "CharSet4XMLtype";
    public static final String PGDMLSTAT = "PgDMLStat";
    private static final String ERRORPROCESSING = "ErrorProcessing";
    private static final String ORADB = "oradb";
    private static final String ORAUSERNAME = "orausername";
    public static final String ORAPASSWORD = "orapassword";
    public static final String ORAPASSWORDC = "orapasswordc";
    private static final String CONNECTIONS = "connections";
    private static final String ORAXDB = "oraxdb";
    private static final String ORAXUSERNAME = "oraxusername";
    public static final String ORAXPASSWORD = "oraxpassword";
    public static final String ORAXPASSWORDC = "oraxpasswordc";
    private static final String PGDB = "pgdb";
    private static final String PGUSERNAME = "pgusername";
    public static final String PGPASSWORD = "pgpassword";
    public static final String PGPASSWORDC = "pgpasswordc";
    private static final String PGTDB = "pgtdb";
    private static final String PGTUSERNAME = "pgtusername";
    public static final String PGTPASSWORD = "pgtpassword";
    public static final String PGTPASSWORDC = "pgtpasswordc";
    public static final String DROPSYSSUPLLOGGROUP = "DropSysSuplLogGrp";
    public static final String BATCHMAXBYTES = "BatchMaxBytes";
    public static final String BATCHMAXDMLS = "BatchMaxDMLs";
    public static final String TXMINBYTES = "TxMinBytes";
    public static final String TXMINDMLS = "TxMinDMLs";
    public static final String TXMINMSEC = "TxMinMsec";
    private static final String HISTORYDEPTH = "historyDepth";
    private static final String ACTION = "action";
    private static final String OUTFILE = "outfile";
    private static final String XOUT = "xout";
    private static final String XCAPTURE = "xcapture";
    private static final String XQUEUE = "xqueue";
    private static final String DML_SOURCE = "dmlsource";
    private static final String DML_SOURCE_HOST = "dmlsourcehost";
    private static final String DML_SOURCE_PORT = "dmlsourceport";
    private static final String SLOTS4SPLIT = "slots4split";
    private static final String SLOTS4NOTSPLIT = "slots4notsplit";
    public static final String THROTTLEMEMPCT = "ThrottleMemPct";
    private static final String QUERY4ARCLOGS = "query4arclogs";
    public static final String ARCLOGDELETE = "ArclogDelete";
    public static final String ARCLOGMAXSIZE = "ArclogMaxSize";
    private static final String QUERY4TABLES = "query4tables";
    private static final String QUERY4SEQUENCES = "query4sequences";
    /**
     * The JSON key for this setting is spelled "query4colums", so a config file must use that
     * spelling for query4columns to be set.
     */
    private static final String QUERY4COLUMNS = "query4colums";
    private static final String QUERY4SPLITTABLESBYMODULO = "query4splitTablesByModulo";
    /**
     * Default for query4splitTablesByModulo, used only when the config gives none. For each table
     * with a non-null ora_pk, split_part picks the column at position MAX(ora_pk) in the
     * comma-joined column list, in ora_pk order. Example: list "ID,NAME" with MAX(ora_pk)=1 gives "ID". The HAVING
     * clause keeps only tables whose last key column is a NUMBER. The constructor replaces
     * <table> with ora2pg_col.
     */
    private static final String Q4SDEF = "pg:"
            + "select c.ora_schema,c.ora_table,\n"
            + "--string_agg(c.ora_column,','),\n"
            + "--string_agg(c.ora_type,','),\n"
            + "--MAX(c.ora_pk),\n"
            + "       split_part(string_agg(c.ora_column,',' order by c.ora_pk),',',MAX(c.ora_pk)) split\n"
            + "from <table> c\n"
            + "where c.ora_pk is not null \n"
            + "--and   c.ora_type in ('NUMBER')\n"
            + "group by c.ora_schema,c.ora_table\n"
            + "having string_agg(c.ora_type,',' order by c.ora_pk) like '%NUMBER'";
    private static final String SRCDBNAME = "srcdbname";
    public static final String DEBUG = "Debug";
    public static final String DEBUGBYSTEPS = "DebugBySteps";
    public static final String OPTIMIZESELFUPDATE = "OptimizeSelfUpdate";
    private static final String ORA2PG_SLOTS_T = "ora2pg_slots_t";
    private static final String PGSCHEMA = "pgschema";
    private static final String ORA2PGSTOPPOINTTABLEINORACLE = "ora2pgStopPointTableInOracle";
    public static final String COMPRESSLOB = "CompressLOB";
    public static final String SHOWDISCARDDMLHISTORY = "ShowDiscardDMLhistory";
    public static final String PATH4TMPFILES = "path4tmpfiles";
    public static final String APPLYTOPG = "ApplyToPg";
    public static final String REPLSTAT2CONSOLE = "ReplStat2Console";
    public static final String MULTVALINSERT = "MultValInsert";
    public static final String MULTVALUPDATE = "MultValUpdate";
    public static final String MULTVALDELETE = "MultValDelete";
    public static final String XSTREAMRULETYPE = "XStreamRuleType";
    public static final String DISCARDQUERYESRESULTCACHE = "DiscardQueryesResultCache";
    public static final String START_SCN = "startSCN";
    /**
     * Values from here on are defaults; the constructor overwrites a field only when its key is
     * present, so a config file can leave any of these out.
     */
    public boolean PgDMLStat = false;
    public long DiscardQueryesResultCache = 0;
    public boolean ShowDiscardDMLhistory = true;
    public boolean ErrorProcessing = false;
    public boolean ReplStat2Console = true;
    public String path4tmpfiles = "SLOTS_TMP_FILES";
    public boolean ApplyToPg = true;
    public String xout = "ora2pg";
    public String xcapture = "ora2pg_capture";
    public String xqueue = "ora2pg_queue";
    public String dmlsource = "xstream";
    /**
     * dmlsourcehost stays null and dmlsourceport stays 0 unless their keys are given; no fallback
     * value is filled in for them.
     */
    public String dmlsourcehost;
    public int dmlsourceport;
    public int slots4split = 5;
    public int slots4notsplit = 5;
    public String query4arclogs = "select RECID,STAMP,NAME,THREAD#,SEQUENCE#,RESETLOGS_CHANGE#,FIRST_CHANGE#,BLOCK_SIZE,BLOCKS,NEXT_CHANGE#,DICTIONARY_BEGIN,DICTIONARY_END from v$archived_log l\n"
            + "where l.ARCHIVED='YES' and l.DELETED='NO' \n"
            + "and l.STATUS='A'\n"
            + "and l.STATUS!='D'";
    public boolean ArclogDelete = false;
    public long ArclogMaxSize = 1024;
    public boolean OptimizeSelfUpdate = false;
    /**
     * These three queries default to empty strings, not null, so code reading them gets "" when
     * the config gives no query.
     */
    public String query4tables = "";
    public String query4sequences = "";
    public String query4columns = "";
    public boolean Debug = false;
    public boolean DebugBySteps = true;
    public int historyDepth = 40;
    /**
     * Every name below with the "public." prefix is rewritten when pgschema is set to another
     * schema, but ora2pg_slots_t, which is in the target database.
     */
    public String ora2pg_settings_release = "public.ora2pg_settings_release";
    public String ora2pg_settings_release_data = "public.ora2pg_settings_release_data";
    public String ora2pg_settings_release_script_row = "public.ora2pg_settings_release_script_row";
    public String ora2pg_tab = "public.ora2pg_tab";
    public String ora2pg_seq = "public.ora2pg_seq";
    public String ora2pg_col = "public.ora2pg_col";
    public String ora2pg_slots = "public.ora2pg_slots";
    public String ora2pg_slots_t = "public.ora2pg_slots_t";
    public String ora2pg_errlog = "public.ora2pg_errlog";
    public String ora2pg_proc = "public.ora2pg_proc";
    public String ora2pg_proc_par = "public.ora2pg_proc_par";
    public String ora2pg_errhndl = "public.ora2pg_errhndl";
    /**
     * Has no "public." prefix, so the pgschema rewrite leaves it alone; only the
     * ora2pgStopPointTableInOracle key can change it.
     */
    public String ora2pgStopPointTableInOracle = "ora2pg_stoppoint";
    public String ora2pg_pretty = "public.ora2pg_pretty";
    public String ora2pg_scripts = "public.ora2pg_scripts";
    public String ora2pg_script_rows = "public.ora2pg_script_rows";
    public String ora2pg_debuglog = "public.ora2pg_debuglog";
    public String ora2pg_stats = "public.ora2pg_stats";
    public String ora2pg_pgdmlstats = "public.ora2pg_pgdmlstats";
    public String ora2pg_evalex_items = "public.ora2pg_evalex_items";
    public String ora2pg_evalex_items_u = "public.ora2pg_evalex_items_u";
    public boolean DropSysSuplLogGrp = false;
    /**
     * Read together with the table names above: any value other than "public" is written into
     * their schema prefix by the constructor.
     */
    public String pgschema = "public";
    public String CharSet4XMLtype = "";
    public String XStreamRuleType = "schemas";
    /**
     * Stays null unless srcdbname is given; unlike the connection fields, it has no fallback.
     */
    public String srcdbname = null;
    /**
     * Set from the config file path with ".json" removed, then replaced whole if an outfile key is
     * present.
     */
    public String outfile;
    public String action;
    public String pgdb;
    public String pguser;
    public String pgpassword;
    public String pgpasswordc;
    public String pgtdb;
    public String pgtuser;
    public String pgtpassword;
    public String pgtpasswordc;
    public boolean MultValInsert = false;
    public boolean MultValUpdate = false;
    public boolean MultValDelete = false;
    public long BatchMaxBytes = 100;
    public long CompressLOB = 1024;
    public int BatchMaxDMLs = 200;
    public long TxMinBytes = 0;
    public int TxMinDMLs = 0;
    public long TxMinMsec = 0;
    /**
     * Left at 0 when startSCN is absent from the config.
     */
    public long startSCN = 0;
    public String oradb;
    public String orauser;
    public String orapassword;
    public String orapasswordc;
    public String oraxdb;
    public String oraxuser;
    public String oraxpassword;
    public String oraxpasswordc;
    /**
     * Null until the end of the constructor, where it becomes either the configured query or
     * Q4SDEF with <table> replaced; it is never null after construction succeeds.
     */
    public String query4splitTablesByModulo;
    public int ThrottleMemPct = 90;
    /**
     * Keeps the path exactly as passed to the constructor.
     */
    public String config_name;

    /**
     * Reads configFile and, if named, the connections file; a file that cannot be opened throws
     * FileNotFoundException, malformed JSON throws from the parser, and a required value that is
     * still null throws Exception.
     */
    public Config(String configFile) throws FileNotFoundException, Exception {
        this.config_name = configFile;
        // The top level of the file must be a JSON object, since the parsed element is cast to
        // JsonObject.
        JsonObject j = (JsonObject) new JsonParser().parse(new FileReader(configFile));
        // The connections value must be a JSON primitive; an empty string is treated as no
        // connections file and nothing is merged.
        if (j.has(CONNECTIONS)) {
            String conn = j.getAsJsonPrimitive(CONNECTIONS).getAsString();
            if (conn != null && !conn.equals("")) {
                JsonObject jconn = (JsonObject) new JsonParser().parse(new FileReader(conn));
                // Each block copies one key from the connections file into j only when j lacks it.
                // Example: main file has pgdb A, connections file has pgdb B and pgusername U, so
                // j keeps pgdb A and gains pgusername U. Only the keys listed in these blocks are
                // merged, and they are copied as strings.
                if (jconn.has(PGDB) && !j.has(PGDB)) {
                    j.addProperty(PGDB, jconn.getAsJsonPrimitive(PGDB).getAsString());
                }
                if (jconn.has(PGTDB) && !j.has(PGTDB)) {
                    j.addProperty(PGTDB, jconn.getAsJsonPrimitive(PGTDB).getAsString());
                }
                if (jconn.has(PGUSERNAME) && !j.has(PGUSERNAME)) {
                    j.addProperty(PGUSERNAME, jconn.getAsJsonPrimitive(PGUSERNAME).getAsString());
                }
                if (jconn.has(PGTUSERNAME) && !j.has(PGTUSERNAME)) {
                    j.addProperty(PGTUSERNAME, jconn.getAsJsonPrimitive(PGTUSERNAME).getAsString());
                }
                if (jconn.has(PGPASSWORD) && !j.has(PGPASSWORD)) {
                    j.addProperty(PGPASSWORD, jconn.getAsJsonPrimitive(PGPASSWORD).getAsString());
                }
                if (jconn.has(PGPASSWORDC) && !j.has(PGPASSWORDC)) {
                    j.addProperty(PGPASSWORDC, jconn.getAsJsonPrimitive(PGPASSWORDC).getAsString());
                }
                if (jconn.has(PGTPASSWORD) && !j.has(PGTPASSWORD)) {
                    j.addProperty(PGTPASSWORD, jconn.getAsJsonPrimitive(PGTPASSWORD).getAsString());
                }
                if (jconn.has(PGTPASSWORDC) && !j.has(PGTPASSWORDC)) {
                    j.addProperty(PGTPASSWORDC, jconn.getAsJsonPrimitive(PGTPASSWORDC).getAsString());
                }
                if (jconn.has(ORADB) && !j.has(ORADB)) {
                    j.addProperty(ORADB, jconn.getAsJsonPrimitive(ORADB).getAsString());
                }
                if (jconn.has(ORAXDB) && !j.has(ORAXDB)) {
                    j.addProperty(ORAXDB, jconn.getAsJsonPrimitive(ORAXDB).getAsString());
                }
                if (jconn.has(ORAUSERNAME) && !j.has(ORAUSERNAME)) {
                    j.addProperty(ORAUSERNAME, jconn.getAsJsonPrimitive(ORAUSERNAME).getAsString());
                }
                if (jconn.has(ORAXUSERNAME) && !j.has(ORAXUSERNAME)) {
                    j.addProperty(ORAXUSERNAME, jconn.getAsJsonPrimitive(ORAXUSERNAME).getAsString());
                }
                if (jconn.has(ORAPASSWORD) && !j.has(ORAPASSWORD)) {
                    j.addProperty(ORAPASSWORD, jconn.getAsJsonPrimitive(ORAPASSWORD).getAsString());
                }
                if (jconn.has(ORAPASSWORDC) && !j.has(ORAPASSWORDC)) {
                    j.addProperty(ORAPASSWORDC, jconn.getAsJsonPrimitive(ORAPASSWORDC).getAsString());
                }
                if (jconn.has(ORAXPASSWORD) && !j.has(ORAXPASSWORD)) {
                    j.addProperty(ORAXPASSWORD, jconn.getAsJsonPrimitive(ORAXPASSWORD).getAsString());
                }
                if (jconn.has(ORAXPASSWORDC) && !j.has(ORAXPASSWORDC)) {
                    j.addProperty(ORAXPASSWORDC, jconn.getAsJsonPrimitive(ORAXPASSWORDC).getAsString());
                }
                if (jconn.has(PGSCHEMA) && !j.has(PGSCHEMA)) {
                    j.addProperty(PGSCHEMA, jconn.getAsJsonPrimitive(PGSCHEMA).getAsString());
                }
            }
        }
        // action, oradb, orausername, pgdb and pgusername are read without a has check, so each
        // must be present in the merged object.
        action = j.getAsJsonPrimitive(ACTION).getAsString();
        oradb = j.getAsJsonPrimitive(ORADB).getAsString();
        orauser = j.getAsJsonPrimitive(ORAUSERNAME).getAsString();
        if (j.has(ORAPASSWORD)) {
            orapassword = j.getAsJsonPrimitive(ORAPASSWORD).getAsString();
        }
        if (j.has(ORAPASSWORDC)) {
            orapasswordc = j.getAsJsonPrimitive(ORAPASSWORDC).getAsString();
        }
        if (j.has(ORAXDB)) {
            oraxdb = j.getAsJsonPrimitive(ORAXDB).getAsString();
        }
        if (j.has(ORAXUSERNAME)) {
            oraxuser = j.getAsJsonPrimitive(ORAXUSERNAME).getAsString();
        }
        if (j.has(ORAXPASSWORD)) {
            oraxpassword = j.getAsJsonPrimitive(ORAXPASSWORD).getAsString();
        }
        if (j.has(ORAXPASSWORDC)) {
            oraxpasswordc = j.getAsJsonPrimitive(ORAXPASSWORDC).getAsString();
        }
        // Any oraxdb value still missing falls back to its oradb counterpart. This runs before
        // decryption, so oraxpasswordc copied from orapasswordc is later decrypted on its own for
        // oraxpassword.
        if (oraxdb == null) {
            oraxdb = oradb;
        }
        if (oraxuser == null) {
            oraxuser = orauser;
        }
        if (oraxpassword == null) {
            oraxpassword = orapassword;
        }
        if (oraxpasswordc == null) {
            oraxpasswordc = orapasswordc;
        }

        pgdb = j.getAsJsonPrimitive(PGDB).getAsString();
        pguser = j.getAsJsonPrimitive(PGUSERNAME).getAsString();

        if (j.has(PGPASSWORD)) {
            pgpassword = j.getAsJsonPrimitive(PGPASSWORD).getAsString();
        }
        if (j.has(PGPASSWORDC)) {
            pgpasswordc = j.getAsJsonPrimitive(PGPASSWORDC).getAsString();
        }
        if (j.has(PGTDB)) {
            pgtdb = j.getAsJsonPrimitive(PGTDB).getAsString();
        }
        if (j.has(PGTUSERNAME)) {
            pgtuser = j.getAsJsonPrimitive(PGTUSERNAME).getAsString();
        }
        if (j.has(PGTPASSWORD)) {
            pgtpassword = j.getAsJsonPrimitive(PGTPASSWORD).getAsString();
        }
        if (j.has(PGTPASSWORDC)) {
            pgtpasswordc = j.getAsJsonPrimitive(PGTPASSWORDC).getAsString();
        }
        // Same fallback for the pgt group. Example: only pgpasswordc is given, so pgtpassword
        // stays null and pgtpasswordc becomes the same encrypted value; both passwords are then
        // decrypted separately below.
        if (pgtdb == null) {
            pgtdb = pgdb;
        }
        if (pgtuser == null) {
            pgtuser = pguser;
        }
        if (pgtpassword == null) {
            pgtpassword = pgpassword;
        }
        if (pgtpasswordc == null) {
            pgtpasswordc = pgpasswordc;
        }
        // A plain password always takes precedence over its encrypted form. Because the fallbacks
        // above ran first, a plain pgpassword plus a pgtpasswordc with no pgtpassword leaves
        // pgtpassword equal to pgpassword, and pgtpasswordc is not decrypted.
        if (pgpassword == null && pgpasswordc != null) {
            pgpassword = Main.crypter.decrypt(pgpasswordc);
        }
        if (pgtpassword == null && pgtpasswordc != null) {
            pgtpassword = Main.crypter.decrypt(pgtpasswordc);
        }
        if (orapassword == null && orapasswordc != null) {
            orapassword = Main.crypter.decrypt(orapasswordc);

        }
        if (oraxpassword == null && oraxpasswordc != null) {
            oraxpassword = Main.crypter.decrypt(oraxpasswordc);
        }
        // String.replace removes every ".json" in the path, not only a trailing one; for example
        // "conf/run1.json" gives "conf/run1".
        outfile = configFile.replace(".json", "");
        if (j.has(PATH4TMPFILES)) {
            path4tmpfiles = j.getAsJsonPrimitive(PATH4TMPFILES).getAsString();
        }
        // Numeric settings go through Gson's getAsLong or getAsInt, so a value that is not a
        // number, including a numeric string that does not parse, throws and aborts construction.
        if (j.has(BATCHMAXBYTES)) {
            BatchMaxBytes = j.getAsJsonPrimitive(BATCHMAXBYTES).getAsLong();
        }

        if (j.has(BATCHMAXDMLS)) {
            BatchMaxDMLs = j.getAsJsonPrimitive(BATCHMAXDMLS).getAsInt();
        }

        if (j.has(TXMINBYTES)) {
            TxMinBytes = j.getAsJsonPrimitive(TXMINBYTES).getAsLong();
        }

        if (j.has(TXMINDMLS)) {
            TxMinDMLs = j.getAsJsonPrimitive(TXMINDMLS).getAsInt();
        }

        if (j.has(TXMINMSEC)) {
            TxMinMsec = j.getAsJsonPrimitive(TXMINMSEC).getAsLong();
        }
        if (j.has(SRCDBNAME)) {
            srcdbname = j.getAsJsonPrimitive(SRCDBNAME).getAsString();
        }
        if (j.has(OUTFILE)) {
            outfile = j.getAsJsonPrimitive(OUTFILE).getAsString();
        }
        if (j.has(XOUT)) {
            xout = j.getAsJsonPrimitive(XOUT).getAsString();
        }
        if (j.has(XCAPTURE)) {
            xcapture = j.getAsJsonPrimitive(XCAPTURE).getAsString();
        }
        if (j.has(XQUEUE)) {
            xqueue = j.getAsJsonPrimitive(XQUEUE).getAsString();
        }
        if (j.has(DML_SOURCE)) {
            dmlsource = j.getAsJsonPrimitive(DML_SOURCE).getAsString();
        }
        if (j.has(DML_SOURCE_HOST)) {
            dmlsourcehost = j.getAsJsonPrimitive(DML_SOURCE_HOST).getAsString();
        }
        if (j.has(DML_SOURCE_PORT)) {
            dmlsourceport = j.getAsJsonPrimitive(DML_SOURCE_PORT).getAsInt();
        }
        if (j.has(SLOTS4SPLIT)) {
            slots4split = j.getAsJsonPrimitive(SLOTS4SPLIT).getAsInt();
        }
        if (j.has(SLOTS4NOTSPLIT)) {
            slots4notsplit = j.getAsJsonPrimitive(SLOTS4NOTSPLIT).getAsInt();
        }
        if (j.has(QUERY4TABLES)) {
            query4tables = j.getAsJsonPrimitive(QUERY4TABLES).getAsString();
        }
        if (j.has(QUERY4COLUMNS)) {
            query4columns = j.getAsJsonPrimitive(QUERY4COLUMNS).getAsString();
        }
        if (j.has(QUERY4SEQUENCES)) {
            query4sequences = j.getAsJsonPrimitive(QUERY4SEQUENCES).getAsString();
        }
        // For booleans, Gson turns a JSON string through Boolean.parseBoolean, so "true" in quotes
        // works while "1" or "yes" gives false.
        if (j.has(DEBUG)) {
            Debug = j.getAsJsonPrimitive(DEBUG).getAsBoolean();
        }
        if (j.has(DEBUGBYSTEPS)) {
            DebugBySteps = j.getAsJsonPrimitive(DEBUGBYSTEPS).getAsBoolean();
        }
        if (j.has(HISTORYDEPTH)) {
            historyDepth = j.getAsJsonPrimitive(HISTORYDEPTH).getAsInt();
        }
        if (j.has(ARCLOGDELETE)) {
            ArclogDelete = j.getAsJsonPrimitive(ARCLOGDELETE).getAsBoolean();
        }
        if (j.has(ARCLOGMAXSIZE)) {
            ArclogMaxSize = j.getAsJsonPrimitive(ARCLOGMAXSIZE).getAsLong();
        }
        if (j.has(QUERY4ARCLOGS)) {
            query4arclogs = j.getAsJsonPrimitive(QUERY4ARCLOGS).getAsString();
        }
        // The schema name replaces every "public" in each table name. Example: pgschema "repl"
        // turns "public.ora2pg_tab" into "repl.ora2pg_tab"; ora2pg_slots_t keeps "public.".
        if (j.has(PGSCHEMA)) {
            pgschema = j.getAsJsonPrimitive(PGSCHEMA).getAsString();
            if (!pgschema.equals("public")) {
                this.ora2pg_settings_release = ora2pg_settings_release.replace("public", pgschema);
                this.ora2pg_settings_release_data = ora2pg_settings_release_data.replace("public", pgschema);
                this.ora2pg_settings_release_script_row = ora2pg_settings_release_script_row.replace("public", pgschema);
                this.ora2pg_tab = ora2pg_tab.replace("public", pgschema);
                this.ora2pg_col = ora2pg_col.replace("public", pgschema);
                this.ora2pg_seq = ora2pg_seq.replace("public", pgschema);
                this.ora2pg_slots = ora2pg_slots.replace("public", pgschema);
                this.ora2pg_errlog = ora2pg_errlog.replace("public", pgschema);
                this.ora2pg_errhndl = ora2pg_errhndl.replace("public", pgschema);
                this.ora2pg_proc = ora2pg_proc.replace("public", pgschema);
                this.ora2pg_proc_par = ora2pg_proc_par.replace("public", pgschema);
                this.ora2pg_pretty = ora2pg_pretty.replace("public", pgschema);
                this.ora2pg_scripts = ora2pg_scripts.replace("public", pgschema);
                this.ora2pg_script_rows = ora2pg_script_rows.replace("public", pgschema);
                this.ora2pg_debuglog = ora2pg_debuglog.replace("public", pgschema);
                this.ora2pg_stats = ora2pg_stats.replace("public", pgschema);
                this.ora2pg_pgdmlstats = ora2pg_pgdmlstats.replace("public", pgschema);
                this.ora2pg_evalex_items = ora2pg_evalex_items.replace("public", pgschema);
                this.ora2pg_evalex_items_u = ora2pg_evalex_items_u.replace("public", pgschema);
            }
        }

        // Settings from here to the end are independent optional overrides; their order does not
        // matter, except that all must be read before the default split query below.
        if (j.has(DROPSYSSUPLLOGGROUP)) {
            DropSysSuplLogGrp = j.getAsJsonPrimitive(DROPSYSSUPLLOGGROUP).getAsBoolean();
        }
        if (j.has(DISCARDQUERYESRESULTCACHE)) {
            DiscardQueryesResultCache = j.getAsJsonPrimitive(DISCARDQUERYESRESULTCACHE).getAsLong();
        }
        if (j.has(SHOWDISCARDDMLHISTORY)) {
            ShowDiscardDMLhistory = j.getAsJsonPrimitive(SHOWDISCARDDMLHISTORY).getAsBoolean();
        }
        if (j.has(ORA2PGSTOPPOINTTABLEINORACLE)) {
            ora2pgStopPointTableInOracle = j.getAsJsonPrimitive(ORA2PGSTOPPOINTTABLEINORACLE).getAsString();
        }
        if (j.has(QUERY4SPLITTABLESBYMODULO)) {
            query4splitTablesByModulo = j.getAsJsonPrimitive(QUERY4SPLITTABLESBYMODULO).getAsString();
        }
        if (j.has(THROTTLEMEMPCT)) {
            ThrottleMemPct = j.getAsJsonPrimitive(THROTTLEMEMPCT).getAsInt();
        }
        if (j.has(REPLSTAT2CONSOLE)) {
            ReplStat2Console = j.getAsJsonPrimitive(REPLSTAT2CONSOLE).getAsBoolean();
        }
        if (j.has(OPTIMIZESELFUPDATE)) {
            OptimizeSelfUpdate = j.getAsJsonPrimitive(OPTIMIZESELFUPDATE).getAsBoolean();
        }
        if (j.has(COMPRESSLOB)) {
            CompressLOB = j.getAsJsonPrimitive(COMPRESSLOB).getAsLong();
        }
        if (j.has(APPLYTOPG)) {
            ApplyToPg = j.getAsJsonPrimitive(APPLYTOPG).getAsBoolean();
        }
        if (j.has(ERRORPROCESSING)) {
            ErrorProcessing = j.getAsJsonPrimitive(ERRORPROCESSING).getAsBoolean();
        }
        if (j.has(MULTVALINSERT)) {
            MultValInsert = j.getAsJsonPrimitive(MULTVALINSERT).getAsBoolean();
        }
        if (j.has(MULTVALUPDATE)) {
            MultValUpdate = j.getAsJsonPrimitive(MULTVALUPDATE).getAsBoolean();
        }
        if (j.has(MULTVALDELETE)) {
            MultValDelete = j.getAsJsonPrimitive(MULTVALDELETE).getAsBoolean();
        }
        if (j.has(PGDMLSTAT)) {
            PgDMLStat = j.getAsJsonPrimitive(PGDMLSTAT).getAsBoolean();
        }
        if (j.has(XSTREAMRULETYPE)) {
            XStreamRuleType = j.getAsJsonPrimitive(XSTREAMRULETYPE).getAsString();
        }
        if (j.has(CHARSET4XMLTYPE)) {
            CharSet4XMLtype = j.getAsJsonPrimitive(CHARSET4XMLTYPE).getAsString();
        }
        if (j.has(START_SCN)) {
            startSCN = j.getAsJsonPrimitive(START_SCN).getAsLong();
        }
        // Must run after the pgschema rewrite so the default query uses the rewritten ora2pg_col
        // name. Example: pgschema "repl" makes the FROM clause read "repl.ora2pg_col c".
        if (query4splitTablesByModulo == null) {
            query4splitTablesByModulo = Q4SDEF.replace("<table>", ora2pg_col);
        }
        // Checked after the decryption step, so orapassword and pgpassword may come from either
        // their plain or their encrypted keys.
        if (action == null || oradb == null || orauser == null || orapassword == null || pgdb == null || pguser == null || pgpassword == null) {
            throw new Exception("Must provide \"action\", \"pgdb\", \"pgusername\",\"pgpassword\",\"pgtables\", \"oradb\", \"orausername\",\"orapassword\" parameters in your config file");
        }

    }

}
