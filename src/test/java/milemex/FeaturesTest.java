/*
 * Drives one shared replication through the table features set in the maintainer database: row
 * conditions in both engines, discard queries on either database, rows spread over split slots,
 * LOBs, an excluded column and TRUNCATE. start makes the tables, runs prepare, edits the settings
 * it wrote, runs prepare again and only then starts the replicator. stop ends that process and
 * kills whatever is left. Each test writes rows no other test writes, then waits for the target.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Conditions, discard queries, split slots, LOBs, TRUNCATE and excluded columns, in one replication. */
class FeaturesTest {
    static TestDb db;
    static Process repl;

    @BeforeAll
    static void start() throws Exception {
        db = new TestDb("mx_feat");
        db.both("create table hr.cond_e(id numeric(10) primary key, amount numeric(10,2))",
                "create table hr.cond_j(id numeric(10) primary key, amount numeric(10,2))",
                "create table hr.disc_p(id numeric(10) primary key, name varchar(20))",
                "create table hr.disc_o(id numeric(10) primary key, name varchar(20))",
                "create table hr.disc_d(id numeric(10) primary key, name varchar(20))",
                "create table hr.disc_n(id numeric(10) primary key)",
                "create table hr.blacklist(id numeric(10) primary key)",
                "create table hr.split_t(id numeric(10) primary key, n int)",
                "create table hr.split_n(id numeric(10) primary key, n numeric(10))",
                "create table hr.cond_d(id numeric(10) primary key, hired timestamp(0))",
                "create table hr.codes(code varchar(10) primary key, n int, note varchar(20))",
                "create table hr.bad(id numeric(10) primary key, amount numeric(10,2))",
                "create table hr.bad_j(id numeric(10) primary key, qty numeric(10))",
                "create table hr.bad_n(id numeric(10) primary key, qty numeric(10))");
        // docs is made separately on each side because pic is bytea at the source but the lo type
        // at the target. Each blacklist gets its own id: 13 at the source and 7 at the target.
        TestDb.exec(db.orcl, "create table hr.docs(id numeric(10) primary key, body text, data bytea, pic bytea)",
                "insert into hr.blacklist values (13)", "insert into hr.disc_d values (1, 'trial')");
        TestDb.exec(db.tgt, "create extension lo", "create table hr.docs(id numeric(10) primary key, body text, data bytea, pic lo)",
                "insert into hr.blacklist values (7)");
        // The first prepare gets "Y" as its console input and must end with status 0 before its
        // settings rows can be edited.
        assertEquals(0, TestDb.run(db.config("feat-prep", "prepare"), "Y\n"));
        // discard_db picks which blacklist a discard query reads: 'pg' reads the target one
        // holding 7, and 'ora' reads the source one holding 13. So disc_p keeps 6 and 8 of 6, 7
        // and 8, and disc_o keeps 12 of 12 and 13. disc_n's query matches no id at all.
        TestDb.exec(db.mnt,
                "update ora2pg_tab set condition = 'AMOUNT[NEW] > 100', condition_engine = 'EvalEx' where ora_table = 'COND_E'",
                "update ora2pg_tab set condition = 'AMOUNT[NEW] > 100', condition_engine = 'JavaScript' where ora_table = 'COND_J'",
                "update ora2pg_tab set discard = 'select 1 from hr.blacklist where id = :id', discard_db = 'pg',"
                        + " discard_mode = 'Y', discard_upd_src = 'N' where ora_table = 'DISC_P'",
                "update ora2pg_tab set discard = 'select 1 from hr.blacklist where id = :ID', discard_db = 'ora',"
                        + " discard_mode = 'Y', discard_upd_src = 'N' where ora_table = 'DISC_O'",
                "update ora2pg_tab set discard = 'select 1 from hr.blacklist where id = :ID and :DELETE', discard_db = 'ora',"
                        + " discard_mode = 'Y', discard_upd_src = 'N' where ora_table = 'DISC_D'",
                "update ora2pg_tab set discard = 'select 1 from hr.blacklist where id = 0', discard_db = 'pg',"
                        + " discard_mode = 'Y', discard_upd_src = 'N' where ora_table = 'DISC_N'",
                "update ora2pg_col set exclude = 'not wanted' where ora_table = 'CODES' and ora_column = 'NOTE'",
                "update ora2pg_tab set split_u = 'N' where ora_table = 'SPLIT_N'");
        // A second prepare, with no console input, runs over the edited conditions and discard
        // queries before replication starts.
        assertEquals(0, TestDb.run(db.config("feat-prep2", "prepare"), null));
        // PgDMLStat turns on the per-table DML statistics that the split test reads.
        repl = db.replicate(db.config("feat", "replicate", "PgDMLStat", true, "CompressLOB", 1024, "DiscardQueryesResultCache", 100));
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            // stop gives the process's exit status. killAll sits in finally so the processes end
            // even when that status is wrong.
            assertEquals(0, db.stop(repl));
        } finally {
            TestDb.killAll();
        }
    }

    @Test
    void evalExConditionKeepsOnlyTrueRows() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.cond_e values (1, 50), (2, 150)");
        // Row 1 fails AMOUNT > 100 and never arrives, so its absence can't be awaited. The test
        // waits instead for a later split_t row, then reads cond_e, which must hold only id 2.
        TestDb.exec(db.orcl, "insert into hr.split_t values (1000, 0)");
        TestDb.await(db.tgt, "select count(*) from hr.split_t where id = 1000", "1");
        assertEquals("2", TestDb.one(db.tgt, "select string_agg(id::text, ',') from hr.cond_e"));
    }

    @Test
    void javaScriptConditionKeepsOnlyTrueRows() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.cond_j values (1, 50), (2, 150)");
        // The marker row has its own id, 1001, so this test does not wait on the EvalEx test's
        // row.
        TestDb.exec(db.orcl, "insert into hr.split_t values (1001, 0)");
        TestDb.await(db.tgt, "select count(*) from hr.split_t where id = 1001", "1");
        assertEquals("2", TestDb.one(db.tgt, "select string_agg(id::text, ',') from hr.cond_j"));
    }

    @Test
    void discardQueryOnPostgresDropsMatchingRows() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.disc_p values (6, 'a'), (7, 'b'), (8, 'c')");
        TestDb.await(db.tgt, "select string_agg(id::text, ',' order by id) from hr.disc_p", "6,8");
        // The slots count each dropped row in discard_dmls.
        TestDb.await(db.mnt, "select sum(discard_dmls) > 0 from ora2pg_slots", "t");
        // a query without binds, its results cached too
        TestDb.exec(db.orcl, "insert into hr.disc_n values (1)");
        TestDb.await(db.tgt, "select count(*) from hr.disc_n", "1");
    }

    @Test
    void discardQueryOnOracleDropsMatchingRows() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.disc_o values (12, 'a'), (13, 'b')");
        TestDb.await(db.tgt, "select string_agg(id::text, ',' order by id) from hr.disc_o", "12");
    }

    /** :DELETE is true for DELETEs alone: the insert of a blocked id arrives, its delete is discarded. */
    @Test
    void discardQueryWithDmlTypePseudoBind() throws Exception {
        // Prepare must have accepted :DELETE as a bind without a discard_error.
        assertEquals("t", TestDb.one(db.mnt, "select discard_error is null from ora2pg_tab where ora_table = 'DISC_D'"));
        TestDb.exec(db.orcl, "insert into hr.disc_d values (13, 'a'), (14, 'b')");
        TestDb.await(db.tgt, "select string_agg(id::text, ',' order by id) from hr.disc_d where id > 1", "13,14");
        TestDb.exec(db.orcl, "delete from hr.disc_d where id > 1");
        // Both ids are deleted at the source. 13 is in the source blacklist and the query is true
        // only for DELETEs, so that delete is dropped and 13 stays, while 14 goes.
        TestDb.await(db.tgt, "select string_agg(id::text, ',' order by id) from hr.disc_d where id > 1", "13");
    }

    @Test
    void splitTableRowsSpreadOverTheSlots() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.split_t select g, g from generate_series(1, 40) g");
        TestDb.await(db.tgt, "select count(*) from hr.split_t where id <= 40", "40");
        // Once all 40 rows are through, ora2pg_pgdmlstats must hold split_t rows under more than
        // one slot name.
        TestDb.await(db.mnt, "select count(distinct slot_name) > 1 from ora2pg_pgdmlstats where pg_table = 'split_t'", "t");
        // a NULL split key still gives a slot
        TestDb.exec(db.orcl, "insert into hr.split_n values (1, null), (2, 7)");
        TestDb.await(db.tgt, "select count(*) from hr.split_n", "2");
    }

    @Test
    void lobsReachTextByteaAndLargeObjects() throws Exception {
        // Row 2 carries 1,200,000 characters of text, 700,000 bytes in data (from 1,400,000 hex
        // digits) and 10,000 bytes in pic.
        TestDb.exec(db.orcl, "insert into hr.docs values (1, 'short text', '\\x0102', '\\xcafe'),"
                + " (2, repeat('long text ', 120000), decode(repeat('ab', 700000), 'hex'), decode(repeat('00ff', 5000), 'hex'))");
        TestDb.await(db.tgt, "select count(*) from hr.docs", "2");
        // At the target, pic holds a large-object id, so lo_get reads the bytes back for the
        // comparison.
        assertEquals("1|short text|\\x0102|\\xcafe", TestDb.one(db.tgt,
                "select id, body, data, lo_get(pic) from hr.docs where id = 1"));
        assertEquals("t|t|t", TestDb.one(db.tgt, "select body = repeat('long text ', 120000), data = decode(repeat('ab', 700000), 'hex'),"
                + " lo_get(pic) = decode(repeat('00ff', 5000), 'hex') from hr.docs where id = 2"));
        // Setting the LOBs to NULL must clear them at the target too, the lo column included.
        TestDb.exec(db.orcl, "update hr.docs set body = null, pic = null where id = 1");
        TestDb.await(db.tgt, "select body is null and pic is null from hr.docs where id = 1", "t");
    }

    /**
     * Conditions that do not compile (EvalEx, or JavaScript on a table without rows) or fail on a
     * sample row, a discard query that does not compile and one binding a CLOB are reported by
     * prepare, which still ends normally; a condition on a sample row's NULL date is no error.
     */
    @Test
    void badConditionAndDiscardQueryAreReportedByPrepare() throws Exception {
        // Sample rows go into bad, bad_n and cond_d. bad_j stays empty, which the javadoc lists
        // among the error cases for JavaScript.
        TestDb.exec(db.orcl, "insert into hr.bad values (1, 1)", "insert into hr.bad_n values (1, 1)", "insert into hr.cond_d values (1, null)");
        // BAD gets a broken condition and a discard query on a missing table, and BAD_J gets an
        // unfinished condition. BAD_N gets one that compiles but fails on its sample row, and DOCS
        // a discard query binding the body CLOB. COND_D gets a condition that must cope with a
        // NULL date.
        TestDb.exec(db.mnt, "update ora2pg_tab set condition = 'AMOUNT[NEW] >', condition_engine = 'EvalEx',"
                + " discard = 'select 1 from hr.nowhere where id = :id', discard_db = 'pg' where ora_table = 'BAD'",
                "update ora2pg_tab set condition = 'QTY[NEW] >', condition_engine = 'JavaScript' where ora_table = 'BAD_J'",
                "update ora2pg_tab set condition = 'QTY[NEW] + 1', condition_engine = 'EvalEx' where ora_table = 'BAD_N'",
                "update ora2pg_tab set discard = 'select 1 from hr.docs where length(:body) > 3', discard_db = 'pg' where ora_table = 'DOCS'",
                "update ora2pg_tab set condition = 'HIRED[NEW] == null || HIRED[NEW] > 0', condition_engine = 'JavaScript' where ora_table = 'COND_D'");
        Path cfg = db.config("feat-bad", "prepare");
        // Prepare still ends with status 0 although it found these errors.
        assertEquals(0, TestDb.run(cfg, null));
        assertEquals("t|t", TestDb.one(db.mnt, "select condition_error is not null, discard_error is not null from ora2pg_tab where ora_table = 'BAD'"));
        assertEquals("BAD_J|BAD_N", TestDb.one(db.mnt, "select string_agg(ora_table, '|' order by ora_table) from ora2pg_tab"
                + " where condition_error is not null and ora_table like 'BAD_%'"));
        assertEquals("t", TestDb.one(db.mnt, "select condition_error is null from ora2pg_tab where ora_table = 'COND_D'"));
        assertEquals("Unsupported datatypes for body", TestDb.one(db.mnt, "select discard_error from ora2pg_tab where ora_table = 'DOCS'"));
        // The totals: condition errors in BAD, BAD_J and BAD_N make 3, and discard errors in BAD
        // and DOCS make 2.
        assertTrue(TestDb.output(cfg).contains("conditions found. 3 with errors."), TestDb.output(cfg));
        assertTrue(TestDb.output(cfg).contains("discarding query found. 2 with errors."), TestDb.output(cfg));
    }

    @Test
    void truncateEmptiesTheTargetTable() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.codes values ('a', 1, 'x'), ('b', 2, 'y')");
        TestDb.await(db.tgt, "select count(*) from hr.codes", "2");
        // NOTE is excluded, so neither of the source values 'x' and 'y' reaches the target.
        assertEquals("0", TestDb.one(db.tgt, "select count(note) from hr.codes"));
        TestDb.exec(db.orcl, "truncate hr.codes");
        TestDb.await(db.tgt, "select count(*) from hr.codes", "0");
    }
}
