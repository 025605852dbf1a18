/*
 * Exercises the prepare mode end to end. prepare() builds matching and mismatched tables and
 * sequences on the source and the target, runs the program once and keeps its exit status in
 * firstRun. Each test then reads the settings tables, the report and the script files left behind.
 * The static db, cfg and firstRun are shared by every method. The second prepare run and the
 * sequence run change the same settings that the other methods read, so the expectations hold only
 * in the name order the class sets.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The second run comes after the checks of the first, in name order. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PrepareTest {
    static TestDb db;
    static Path cfg;
    static int firstRun;

    @BeforeAll
    static void prepare() throws Exception {
        db = new TestDb("mx_prep");
        db.both("create table hr.emp(id numeric(10) primary key, name varchar(50) not null, code char(3), hired timestamp(0),"
                        + " upd timestamp(6), salary numeric(10,2), note text, pic bytea)",
                "create table hr.ukonly(code varchar(5) not null unique, opt varchar(5) unique, n int)",
                "create table hr.nokey(a varchar(5), b text)",
                "create table hr.flags(id int primary key, ok boolean)");
        // hr.lonely exists only on the source. The source sequence starts at 100 and is advanced
        // twice, so its last value is 101.
        TestDb.exec(db.orcl, "create table hr.lonely(id int primary key)",
                "create sequence hr.emp_seq start 100", "select nextval('hr.emp_seq'), nextval('hr.emp_seq')");
        // The target sequence has increment 1 and cache 5, the figures seqOra2Pg later stores. The
        // target hr.flags gets an extra column z, a primary key on (id, z) and a unique key, so it
        // no longer matches the source table.
        TestDb.exec(db.tgt, "create sequence hr.emp_seq increment 1 cache 5",
                "alter table hr.flags add z int, drop constraint flags_pkey, add primary key (id, z), add unique (z)");
        cfg = db.config("prep", "prepare", "XStreamRuleType", "tables", "query4sequences",
                "ora:select sequence_owner, sequence_name, lower(sequence_owner), lower(sequence_name) from sys.dba_sequences");
        // The status is kept here rather than asserted, so a failing run is reported by the first
        // test instead of failing the whole class in setup.
        firstRun = TestDb.run(cfg, "Y\n");
    }

    @Test
    void prepareFillsTheSettingsAndWritesReportAndScripts() throws Exception {
        assertEquals(0, firstRun, TestDb.output(cfg));
        // Five tables come from emp, ukonly, nokey, flags and lonely, and hr.emp contributes its
        // eight columns.
        assertEquals("5", TestDb.one(db.mnt, "select count(*) from ora2pg_tab"));
        assertEquals("8", TestDb.one(db.mnt, "select count(*) from ora2pg_col where ora_table = 'EMP'"));
        assertTrue(Files.readString(TestDb.WORK.resolve("prep.rep")).contains("Programm complete"));
        // There is one script file for each name, each prefixed with the config name prep.
        for (String s : new String[]{"SYS", "XadmSL", "XadmCX", "XadmRSX", "XadmDX"}) {
            assertTrue(Files.exists(TestDb.WORK.resolve("prep_" + s + ".sql")), s);
        }
        assertEquals("5", TestDb.one(db.mnt, "select count(*) from ora2pg_scripts"));
        // Each of the five scripts has its rows under a destination of its own.
        assertEquals("5", TestDb.one(db.mnt, "select count(distinct destination) from ora2pg_script_rows"));
        assertEquals("3", TestDb.one(db.mnt, "select count(*) from pg_proc where proname in"
                + " ('ora2pg_make_release', 'ora2pg_imp_release_row', 'ora2pg_apply_release')"));
    }

    /**
     * A second run over the same settings, with nothing on standard input, keeps them, adds a new
     * table and writes the script that adds it to the outbound server.
     */
    @Test
    void secondRunWithoutAnswerKeepsTheSettingsAndAddsNewTables() throws Exception {
        // This is a hand edit of the settings, which the second run must not overwrite.
        TestDb.exec(db.mnt, "update ora2pg_tab set notes = 'mine' where ora_table = 'EMP'");
        db.both("create table hr.extra(id int primary key)");
        // a table pair without a ratio takes the Oracle table's own figure
        assertEquals(0, TestDb.run(db.config("prep2", "prepare", "XStreamRuleType", "tables", "query4tables",
                "ora:select owner, table_name, lower(owner), lower(table_name), null from sys.dba_tables where owner='HR'"), null));
        assertEquals("mine", TestDb.one(db.mnt, "select notes from ora2pg_tab where ora_table = 'EMP'"));
        assertEquals("I", TestDb.one(db.mnt, "select refreshed from ora2pg_tab where ora_table = 'EXTRA'"));
        // Only the new table is listed, as element 1 of the script's table list.
        assertTrue(Files.readString(TestDb.WORK.resolve("prep2_XadmAX.sql")).contains("tables(1):='HR.EXTRA'"));
    }

    @Test
    void seqOra2PgMovesTheTargetSequenceUp() throws Exception {
        assertEquals(0, TestDb.run(db.config("seq", "seqOra2Pg"), null));
        // The source sequence's last value is 101, so the target restarts at 102, and its next
        // value is 102.
        assertEquals("102", TestDb.one(db.tgt, "select nextval('hr.emp_seq')"));
        assertEquals("102|1|5|alter sequence hr.emp_seq restart with 102|ok",
                TestDb.one(db.mnt, "select ora_last_value, pg_incr, pg_cch, sql4set, err from ora2pg_seq"));
    }

    @Test
    void columnTypesAndCategories() throws Exception {
        List<String> cols = TestDb.rows(db.mnt, "select ora_column, ora_type, ora_len, ora_prec, ora_scale, ora_tc, pg_type, pg_tc"
                + " from ora2pg_col where ora_table = 'EMP' order by oracolumn_id");
        // timestamp(0) comes back as DATE with length 7, and timestamp(6) as TIMESTAMP with
        // precision 6. text and bytea map to CLOB and BLOB. In every row the Oracle category
        // letter equals the Postgres one.
        assertEquals(List.of("ID|NUMBER|22|10|0|N|numeric|N", "NAME|VARCHAR2|50|null|null|S|varchar|S",
                "CODE|CHAR|3|null|null|S|bpchar|S", "HIRED|DATE|7|null|null|D|timestamp|D",
                "UPD|TIMESTAMP|11|6|null|D|timestamp|D", "SALARY|NUMBER|22|10|2|N|numeric|N",
                "NOTE|CLOB|4000|null|null|S|text|S", "PIC|BLOB|22|null|null|U|bytea|U"), cols);
    }

    /** The row key: the primary key, else a unique key without nullable columns, else the simple columns. */
    @Test
    void keyChoice() throws Exception {
        // Traced: emp and flags use their source primary key id, even though the target key of
        // flags is (id, z). ukonly takes code, its unique column that is not null, over the
        // nullable opt. nokey has no key and keeps only a, because b is text.
        assertEquals(List.of("EMP|ID", "FLAGS|ID", "NOKEY|A", "UKONLY|CODE"), TestDb.rows(db.mnt,
                "select ora_table, ora_column from ora2pg_col where ident = 'Y' order by 1, 2"));
        assertEquals("PK/UK absent", TestDb.one(db.mnt, "select warning from ora2pg_tab where ora_table = 'NOKEY'"));
    }

    @Test
    void missingTargetAndUnknownTypeAreReported() throws Exception {
        assertTrue(TestDb.one(db.mnt, "select problem from ora2pg_tab where ora_table = 'LONELY'").contains("Postgres table not found"));
        // The boolean column gets the category ? together with a datatype warning.
        assertEquals("?|Datatype conflict", TestDb.one(db.mnt, "select ora_tc, warning from ora2pg_col where ora_column = 'OK'"));
        String report = Files.readString(TestDb.WORK.resolve("prep.rep"));
        assertTrue(report.contains("HR.LONELY") && report.contains("Datatype conflict"), report);
        // every line of a table's or a column's problems
        assertTrue(report.contains("Table columns not found") && report.contains("UK hole"), report);
    }
}
