/*
 * Tests how a replicate run ends, waits or resumes under error rules, lost connections, control
 * commands, debugging, throttling and licence limits. prepare() builds one table per scenario on
 * both sides and runs prepare. It then edits ora2pg_tab to put LOST and DISC on slot S0001, adds a
 * discard query on DISC, and runs prepare again. Each test starts its own run from a config named
 * after it and drives that run through ora2pg_proc, ora2pg_proc_par, ora2pg_errlog and
 * ora2pg_debuglog. Tests that leave error rows truncate ora2pg_errlog themselves, and
 * killLeftovers ends stray processes and clears stored parameters.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How a replication run ends or waits: errors without a rule, a failed commit, a lost target
 * connection, STOP_AND_RESTART, debug steps, throttling, licence limits.
 */
class RunControlTest {
    static TestDb db;

    @BeforeAll
    static void prepare() throws Exception {
        db = new TestDb("mx_run");
        db.both("create table hr.emp(id numeric(10) primary key, name varchar(50))",
                "create table hr.deferred(id numeric(10) primary key, k numeric(10))",
                "create table hr.lost(id numeric(10) primary key, name varchar(50))",
                "create table hr.disc(id numeric(10) primary key)", "create table hr.blocked(id numeric(10) primary key)");
        // a key checked at commit also in a replicating session, and a trigger that such a session does not fire
        TestDb.exec(db.tgt, "create function hr.no_twin() returns trigger language plpgsql as $$ begin"
                        + " if (select count(*) from hr.deferred where k = new.k) > 1 then raise exception 'twin' using errcode = '23505'; end if;"
                        + " return null; end $$",
                "create constraint trigger no_twin after insert on hr.deferred deferrable initially deferred for each row execute function hr.no_twin()",
                "alter table hr.deferred enable always trigger no_twin", "create table hr.audit(id numeric)",
                "create function hr.audit() returns trigger language plpgsql as 'begin insert into hr.audit values (new.id); return null; end'",
                "create trigger audit after insert on hr.lost for each row execute function hr.audit()");
        assertEquals(0, TestDb.run(db.config("run-prep", "prepare"), "Y\n"));
        // The discard query on DISC runs on Postgres against hr.blocked, with the row's id bound
        // to :id.
        TestDb.exec(db.mnt, "update ora2pg_tab set slot_u = 'S0001' where ora_table in ('LOST', 'DISC')",
                "update ora2pg_tab set discard = 'select 1 from hr.blocked where id = :id', discard_db = 'pg', discard_mode = 'Y',"
                        + " discard_upd_src = 'N' where ora_table = 'DISC'");
        // A prepare run with nothing on standard input keeps the settings just edited.
        assertEquals(0, TestDb.run(db.config("run-prep2", "prepare"), null));
    }

    @AfterEach
    void killLeftovers() throws Exception {
        TestDb.killAll();
        // the parameters a run stored win over the next run's config
        TestDb.exec(db.mnt, "delete from ora2pg_proc_par");
    }

    @Test
    void errorWithoutRuleEndsTheRunInError() throws Exception {
        // The target already holds id -1, so the replicated insert of -1 breaks the primary key
        // with SQL state 23505.
        TestDb.exec(db.tgt, "insert into hr.emp values (-1, 'there')");
        Path cfg = db.config("run-err", "replicate");
        Process p = db.replicate(cfg);
        TestDb.exec(db.orcl, "insert into hr.emp values (-1, 'again')");
        // Without ErrorProcessing the run ends by itself, and 60 seconds bounds the wait.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, p.exitValue());
        assertEquals("ERROR", TestDb.one(db.mnt, "select status from ora2pg_proc"));
        assertEquals("23505|N", TestDb.one(db.mnt, "select sql_state, skip_possible from ora2pg_errlog"));
        // Cleanup, so later tests start without the conflicting row or the old error rows.
        TestDb.exec(db.tgt, "delete from hr.emp where id = -1");
        TestDb.exec(db.mnt, "truncate ora2pg_errlog");
    }

    /**
     * Waits until the table has exactly the given count of repeatable errors, then answers the
     * newest error row of any table with r. Passing 2 on the second call makes the wait cover the
     * new error rather than the one already answered.
     */
    static void decide(String table, int errors) throws Exception {
        TestDb.await(db.mnt, "select count(*) from ora2pg_errlog where ora_table = '" + table + "' and repeat_possible = 'Y'", String.valueOf(errors));
        TestDb.exec(db.mnt, "update ora2pg_errlog set user_decision = 'r' where id = (select max(id) from ora2pg_errlog)");
    }

    /** A commit that fails waits for a decision; repeated, its rows reach the target with the next commit. */
    @Test
    void failedCommitIsRepeated() throws Exception {
        // The target row with k = 1 makes the replicated (1, 1) a twin, which the deferred trigger
        // rejects at commit. The error therefore has phase COMMIT and no table.
        TestDb.exec(db.tgt, "insert into hr.deferred values (-1, 1)");
        // With ErrorProcessing set, the run waits in ora2pg_errlog for a decision instead of
        // ending.
        Process p = db.replicate(db.config("run-commit", "replicate", "ErrorProcessing", true));
        TestDb.exec(db.orcl, "insert into hr.deferred values (1, 1)");
        TestDb.await(db.mnt, "select phase from ora2pg_errlog where ora_table is null", "COMMIT");
        // The conflicting row is removed before the answer r, so the repeated commit can succeed.
        TestDb.exec(db.tgt, "delete from hr.deferred where id = -1");
        TestDb.exec(db.mnt, "update ora2pg_errlog set user_decision = 'r'");
        TestDb.exec(db.orcl, "insert into hr.deferred values (2, 2)");
        TestDb.await(db.tgt, "select string_agg(id::text, ',' order by id) from hr.deferred", "1,2");
        assertEquals(0, db.stop(p));
        TestDb.exec(db.mnt, "truncate ora2pg_errlog");
    }

    /**
     * A lost target connection is opened again with the session's settings, which a later
     * rollback keeps, and with its own discard query.
     */
    @Test
    void lostTargetConnectionIsRestored() throws Exception {
        Process p = db.replicate(db.config("run-lost", "replicate", "ErrorProcessing", true));
        TestDb.exec(db.orcl, "insert into hr.disc values (1)");
        TestDb.await(db.tgt, "select count(*) from hr.disc", "1");
        // With the replica role, the test's own insert skips the audit trigger, and row 5 is
        // already in the target before the source insert.
        TestDb.exec(db.tgt, "set session_replication_role = replica", "insert into hr.lost values (5, 'there')");
        // Ends the replicator's connection for slot S0001, found by its application name.
        TestDb.exec(db.tgt, "select pg_terminate_backend(pid) from pg_stat_activity where application_name = 'MileMex ora2pg slot:S0001'");
        TestDb.exec(db.orcl, "insert into hr.lost values (5, 'again')");
        decide("LOST", 1);
        // the repeat after the reconnection meets the row in the target and is rolled back
        TestDb.await(db.mnt, "select count(*) from ora2pg_errlog where ora_table = 'LOST' and sql_state = '23505'", "1");
        TestDb.exec(db.tgt, "delete from hr.lost");
        // With the row gone, the second decision lets the repeat through.
        decide("LOST", 2);
        TestDb.await(db.tgt, "select string_agg(name, ',') from hr.lost", "again");
        // The audit trigger is an ordinary one, so sessions in replica role, as the restored
        // connection keeps, leave hr.audit empty.
        assertEquals("0", TestDb.one(db.tgt, "select count(*) from hr.audit"));
        // DISC shares slot S0001, so its discard query must work on the reopened connection.
        TestDb.exec(db.orcl, "insert into hr.disc values (2)");
        TestDb.await(db.tgt, "select count(*) from hr.disc", "2");
        assertEquals(0, db.stop(p));
        TestDb.exec(db.mnt, "truncate ora2pg_errlog");
    }

    @Test
    void stopAndRestartStopsAtTheStopPointAndStartsAgain() throws Exception {
        Path cfg = db.config("run-sar", "replicate");
        Process p = db.replicate(cfg);
        Thread.sleep(1100);
        TestDb.exec(db.mnt, "update ora2pg_proc set command = 'STOP_AND_RESTART'");
        // Waits up to 300 rounds of 200 ms, 60 seconds in all, until the attach line has appeared
        // at least twice, meaning the run attached again after the stop.
        for (int i = 0; i < 300 && TestDb.output(cfg).split("Attached to ora2pg").length < 3; i++) {
            Thread.sleep(200);
        }
        assertTrue(TestDb.output(cfg).contains("Shutdown in STOP_POINT mode"));
        TestDb.await(db.mnt, "select count(*) from ora2pg_proc where status in ('ACTIVE', 'IDLE')", "1");
        TestDb.exec(db.orcl, "insert into hr.emp values (1, 'after restart')");
        TestDb.await(db.tgt, "select name from hr.emp where id = 1", "after restart");
        assertEquals(0, db.stop(p));
    }

    /** With DebugBySteps each debug line waits until its ora2pg_debuglog row is answered. */
    @Test
    void debugRowsAndSteps() throws Exception {
        // The run is started directly and killed at the end, because each debug step holds it
        // until the step is answered.
        Process p = TestDb.start(db.config("run-dbg", "replicate", "Debug", true, "DebugBySteps", true), null);
        try {
            TestDb.await(db.mnt, "select count(*) from pg_tables where tablename = 'ora2pg_debuglog'", "1");
            TestDb.await(db.mnt, "select count(*) from ora2pg_debuglog where response_datetime is null", "1");
            String first = TestDb.one(db.mnt, "select max(id) from ora2pg_debuglog");
            // A second with no answer adds no row, so the run is held at the first step.
            Thread.sleep(1000);
            assertEquals(first, TestDb.one(db.mnt, "select max(id) from ora2pg_debuglog"));
            TestDb.exec(db.mnt, "update ora2pg_debuglog set response_datetime = now() where id = " + first);
            TestDb.await(db.mnt, "select count(*) > 0 from ora2pg_debuglog where id > " + first, "t");
        } finally {
            // The process is killed in finally, so a failed assertion does not leave a held run
            // behind.
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void throttlingPausesUntilMemoryUseIsBelowTheLimit() throws Exception {
        // With -Xmx64m, 3 percent is about 1.9 MB, which the running JVM passes at once, so the
        // run throttles from the start.
        Path cfg = db.config("run-thr", "replicate", "ThrottleMemPct", 3);
        Process p = TestDb.start(cfg, null, "-Xmx64m", "milemex.Main");
        TestDb.await(db.mnt, "select count(*) from pg_tables where tablename = 'ora2pg_proc'", "1");
        // the monitor sets THROTTLED, and the replicator's wait sets PAUSE each second after it
        TestDb.await(db.mnt, "select status in ('THROTTLED', 'PAUSE') from ora2pg_proc", "t");
        TestDb.exec(db.orcl, "insert into hr.emp values (2, 'throttled')");
        Thread.sleep(2000);
        // Two seconds later the row still has not reached the target.
        assertEquals("0", TestDb.one(db.tgt, "select count(*) from hr.emp where id = 2"));
        // Raising the limit to 99 and sending SET_PARAMS lets the held row through.
        TestDb.exec(db.mnt, "update ora2pg_proc_par set param_value = '99' where param_code = 'ThrottleMemPct'",
                "update ora2pg_proc set command = 'SET_PARAMS'");
        TestDb.await(db.tgt, "select count(*) from hr.emp where id = 2", "1");
        assertEquals(0, db.stop(p));
    }

    /** The limits act only when test code gives them values. */
    @Test
    void licenceLimitsEndTheRun() throws Exception {
        for (String limit : new String[]{"OD", "MAXSLOTS", "MAXREPLSIZE"}) {
            Path cfg = db.config("run-" + limit, "replicate");
            // on conflict do nothing lets the same row be inserted on each pass of the loop.
            TestDb.exec(db.orcl, "insert into hr.emp values (10, 'over the size') on conflict do nothing");
            // LicenceLimitsMain is the main class here and receives the limit to act on as its
            // argument.
            Process p = TestDb.start(cfg, null, "milemex.LicenceLimitsMain", limit);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), limit);
            assertNotEquals(0, p.exitValue(), limit);
        }
        assertTrue(TestDb.output(db.config("run-OD", "replicate")).contains("The license period is over."));
        assertTrue(TestDb.output(db.config("run-MAXSLOTS", "replicate")).contains("License Max_slots exceeded"));
        assertTrue(TestDb.output(db.config("run-MAXREPLSIZE", "replicate")).contains("License Max_rep_size exceeded"));
    }
}
