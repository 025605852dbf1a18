/*
 * Runs its tests in a fixed order against one shared replication, each relying on the state the
 * earlier ones leave. In turn they cover error rules and user decisions, commands through
 * ora2pg_proc, statistics, deletion of archived logs, and releases carried to a second settings
 * database. The ABORT test comes last because it ends the process.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Errors and their rules, commands, statistics, archived logs and releases, around one replication. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OperationsTest {
    static TestDb db;
    static Path cfg;
    static Process repl;
    /**
     * Bytes in a GiB. With 512-byte blocks, 6291456 blocks make 3 GiB and 524288 make a quarter.
     */
    static final long GIB = 1024L * 1024 * 1024;

    @BeforeAll
    static void start() throws Exception {
        db = new TestDb("mx_ops");
        db.both("create table hr.emp(id numeric(10) primary key, name varchar(50))",
                "create table hr.dups(id numeric(10) primary key)", "create table hr.dec(id numeric(10) primary key)");
        // Id 1 already at the target makes the source's insert of 1 into dups and dec a unique
        // violation.
        TestDb.exec(db.tgt, "insert into hr.dups values (1)", "insert into hr.dec values (1)");
        assertEquals(0, TestDb.run(db.config("ops-prep", "prepare"), "Y\n"));
        // Only DUPS gets a rule, which skips 23505. DEC has none, so its error waits for a user
        // decision.
        TestDb.exec(db.mnt, "insert into ora2pg_errhndl(xout, rule_no, ora_table, sqlstate, what_to_do) values ('ora2pg', 1, 'DUPS', '23505', 'S')");
        // archived logs: 3 GiB below anything replicated, two of 0.25 GiB newer
        TestDb.exec(db.orcl, "insert into \"v$archived_log\"(recid, stamp, name, \"sequence$\", \"first_change$\", \"next_change$\", blocks)"
                + " values (1, 1, 'arc1', 1, 0, 1, 6291456), (2, 2, 'arc2', 2, 1, 999999998, 524288), (3, 3, 'arc3', 3, 2, 999999999, 524288)");
        cfg = db.config("ops", "replicate", "PgDMLStat", true, "ErrorProcessing", true, "ArclogDelete", true, "ArclogMaxSize", 1,
                "DebugBySteps", false);
        repl = db.replicate(cfg);
    }

    @AfterAll
    static void end() throws Exception {
        TestDb.killAll();
    }

    @Test
    @Order(1)
    void errorsAreLoggedAndHandledByRulesOrDecisions() throws Exception {
        TestDb.exec(db.orcl, "insert into hr.dups values (1), (2)");
        TestDb.await(db.tgt, "select count(*) from hr.dups", "2");
        // The skipped duplicate is logged with its SQLSTATE, the number of the rule that skipped
        // it, the DML type and the table.
        assertEquals("23505|1|INSERT|DUPS", TestDb.one(db.mnt, "select sql_state, skip_by_rule_no, dmltype, ora_table from ora2pg_errlog"));
        assertTrue(TestDb.one(db.mnt, "select srcstmt from ora2pg_errlog").startsWith("INSERT  into hr.dups"));

        // no rule: the slot waits for the decision written to user_decision
        TestDb.exec(db.orcl, "insert into hr.dec values (1), (2)");
        TestDb.await(db.mnt, "select count(*) from ora2pg_errlog where ora_table = 'DEC' and skip_possible = 'Y'", "1");
        TestDb.exec(db.mnt, "update ora2pg_errlog set user_decision = 's' where ora_table = 'DEC'");
        // The decision 's' skips the failed insert, so the target holds the old 1 and the new 2.
        TestDb.await(db.tgt, "select count(*) from hr.dec", "2");
    }

    /**
     * Writes a command into ora2pg_proc and waits until the replicator has cleared the command
     * column of its single row. It then returns the response written there.
     */
    static String command(String command) throws Exception {
        TestDb.exec(db.mnt, "update ora2pg_proc set command = '" + command + "'");
        TestDb.await(db.mnt, "select count(*) from ora2pg_proc where command is null", "1");
        return TestDb.one(db.mnt, "select response from ora2pg_proc");
    }

    @Test
    @Order(2)
    void commandsAreAnsweredAndActedOn() throws Exception {
        assertEquals("PAUSE done", command("PAUSE"));
        TestDb.await(db.mnt, "select status from ora2pg_proc", "PAUSE");
        TestDb.exec(db.orcl, "insert into hr.emp values (100, 'paused')");
        // Two seconds pass while paused, and the row must still be absent.
        Thread.sleep(2000);
        assertEquals("0", TestDb.one(db.tgt, "select count(*) from hr.emp where id = 100"));
        assertEquals("CONTINUE done", command("CONTINUE"));
        TestDb.await(db.tgt, "select count(*) from hr.emp where id = 100", "1");

        // Debug is switched on through ora2pg_proc_par and takes effect only with SET_PARAMS. It
        // is switched back off once debug rows appear.
        TestDb.exec(db.mnt, "update ora2pg_proc_par set param_value = 'Y' where param_code = 'Debug'");
        assertEquals("SET_PARAMS done", command("SET_PARAMS"));
        TestDb.await(db.mnt, "select count(*) > 0 from ora2pg_debuglog", "t");
        TestDb.exec(db.mnt, "update ora2pg_proc_par set param_value = 'N' where param_code = 'Debug'");
        command("SET_PARAMS");

        assertEquals("CLEAR_HISTORY done", command("CLEAR_HISTORY"));
        TestDb.await(db.mnt, "select count(*) from ora2pg_slots where coalesce(history, '') <> ''", "0");
        assertEquals("RESET_COUNTERS done", command("RESET_COUNTERS"));
        TestDb.await(db.mnt, "select sum(out_dmls) from ora2pg_slots", "0");
        assertEquals("RESET_PGDMLSTATS done", command("RESET_PGDMLSTATS"));
        TestDb.await(db.mnt, "select count(*) from ora2pg_pgdmlstats", "0");
    }

    @Test
    @Order(3)
    void statisticsMatchTheChanges() throws Exception {
        command("RESET_COUNTERS");
        // each slot resets its counters at its next turn, after a poll of up to one second
        Thread.sleep(1500);
        TestDb.exec(db.orcl, "insert into hr.emp select g, 'n' || g from generate_series(1, 10) g");
        TestDb.exec(db.orcl, "update hr.emp set name = 'x' where id <= 3");
        // 10 inserted rows plus 3 updated ones give 13 DMLs, summed over every slot except DUMMY.
        TestDb.await(db.mnt, "select sum(out_dmls) from ora2pg_slots where slot_name <> 'DUMMY'", "13");
        TestDb.await(db.mnt, "select sum(cnt) from ora2pg_pgdmlstats where pg_table = 'emp' and dml_type = 'UPDATE'", "3");
        TestDb.await(db.mnt, "select value from ora2pg_stats where metrica = 'OutDMLs'", "13");
        // Start time plus duration must fall within the last 3 seconds, so the duration is kept up
        // to date while running.
        TestDb.await(db.mnt, "select start_time + duration > localtimestamp - interval '3 seconds' from ora2pg_proc", "t");
        // 1610612736 bytes are 1.5 GiB, shown as 1,536M, and 43980465111040 bytes are 40 TiB,
        // shown as 40T.
        assertEquals("1,536M", TestDb.one(db.mnt, "select ora2pg_pretty(1610612736, true, true)"));
        assertEquals("40T", TestDb.one(db.mnt, "select ora2pg_pretty(43980465111040, true, true)"));
    }

    /** Over ArclogMaxSize, logs below the applied SCN go; newer ones stay; nothing goes while RMAN runs. */
    @Test
    @Order(4)
    void archivedLogsAreDeletedOverTheLimit() throws Exception {
        String deleted = "select string_agg(name, ',' order by recid) from \"v$archived_log\" where deleted = 'YES'";
        // arc1, 3 GiB and below anything replicated, goes first. That leaves arc2 and arc3, 0.5
        // GiB together.
        TestDb.await(db.orcl, deleted, "arc1");
        TestDb.await(db.mnt, "select arclog_size from ora2pg_proc", String.valueOf(GIB / 2));
        // A running RMAN job is recorded, and arc4 is added: 4194304 blocks, or 2 GiB, with
        // next_change$ 2. The size rises to 2.5 GiB while nothing may be deleted.
        TestDb.exec(db.orcl, "insert into \"v$rman_status\" values ('RUNNING')",
                "insert into \"v$archived_log\"(recid, stamp, name, \"sequence$\", \"first_change$\", \"next_change$\", blocks)"
                        + " values (4, 4, 'arc4', 4, 1, 2, 4194304)");
        TestDb.await(db.mnt, "select arclog_size from ora2pg_proc", String.valueOf(GIB * 5 / 2));
        Thread.sleep(3000);
        // After three seconds with RMAN running, arc1 must still be the only deleted log.
        assertEquals("arc1", TestDb.one(db.orcl, deleted));
        TestDb.exec(db.orcl, "delete from \"v$rman_status\"");
        // Once RMAN is gone, arc4 is deleted. arc2 and arc3 stay, because their next_change$
        // values, 999999998 and 999999999, are newer.
        TestDb.await(db.orcl, deleted, "arc1,arc4");
    }

    /** Imports the rows into the settings database, applies the last release imported and gives its apply_error. */
    static String importAndApply(String database, List<String> rows) throws Exception {
        try (Connection c = TestDb.connect(database)) {
            for (String row : rows) {
                var ps = c.prepareStatement("select ora2pg_imp_release_row(?, 'ora2pg')");
                ps.setString(1, row);
                ps.execute();
            }
            c.createStatement().execute("select ora2pg_apply_release(max(release_id)) from ora2pg_settings_release where imp_exp = 'i'");
        }
        return TestDb.one(database, "select apply_error from ora2pg_settings_release where imp_exp = 'i' order by release_id desc limit 1");
    }

    /** A release made here, imported into another settings database and applied there; one with a part missing changes nothing. */
    @Test
    @Order(5)
    void releasesCarrySettingsToAnotherDatabase() throws Exception {
        TestDb.exec(db.mnt, "update ora2pg_tab set notes = 'released' where ora_table = 'EMP'",
                "call ora2pg_make_release(null, 'ora2pg', 1, now()::timestamp, 'first')");
        List<String> rows = TestDb.rows(db.mnt, "select data from ora2pg_settings_release_data order by destination");
        // The release is made of five data rows, read in destination order.
        assertEquals(5, rows.size());
        String other = "mx_ops_mnt2";
        TestDb.exec("postgres", "drop database if exists " + other + " with (force)", "create database " + other);
        Path cfg2 = db.config("ops-prep2", "prepare", "pgdb", "127.0.0.1:" + TestDb.PORT + "/" + other);
        // Prepare, run against the new database, makes its settings tables before the import.
        assertEquals(0, TestDb.run(cfg2, "Y\n"));
        importAndApply(other, rows);
        assertEquals("released", TestDb.one(other, "select notes from ora2pg_tab where ora_table = 'EMP'"));
        assertEquals("1|DUPS|S", TestDb.one(other, "select rule_no, ora_table, what_to_do from ora2pg_errhndl"));

        TestDb.exec(db.mnt, "update ora2pg_tab set notes = 'second' where ora_table = 'EMP'",
                "call ora2pg_make_release(null, 'ora2pg', 2, now()::timestamp, 'second')");
        List<String> second = TestDb.rows(db.mnt, "select data from ora2pg_settings_release_data where destination <> '02-tab-001'"
                + " and release_id = (select max(release_id) from ora2pg_settings_release) order by destination");
        // The second release lacks the part '02-tab-001' while its header still counts one, so the
        // apply is refused.
        assertEquals("Not all parts of the tables array are loaded. Header=1 Real=0", importAndApply(other, second));
        // Nothing from the second release lands: notes stays 'released', with 3 tables (EMP, DUPS,
        // DEC) and 4 columns.
        assertEquals("released|3|4", TestDb.one(other, "select max(notes), count(*), (select count(*) from ora2pg_col) from ora2pg_tab"));
    }

    @Test
    @Order(6)
    void abortEndsTheRunWithAnErrorStatus() throws Exception {
        TestDb.exec(db.mnt, "update ora2pg_proc set command = 'ABORT'");
        repl.waitFor();
        // Main exits with status 1 when the replicator ends with status ABORT.
        assertNotEquals(0, repl.exitValue());
        assertEquals("ABORT", TestDb.one(db.mnt, "select status from ora2pg_proc"));
    }
}
