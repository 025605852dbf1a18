package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** How a replication run ends or waits: errors without a rule, STOP_AND_RESTART, debug steps, throttling, licence limits. */
class RunControlTest {
    static TestDb db;

    @BeforeAll
    static void prepare() throws Exception {
        db = new TestDb("mx_run");
        db.both("create table hr.emp(id numeric(10) primary key, name varchar(50))");
        assertEquals(0, TestDb.run(db.config("run-prep", "prepare"), "Y\n"));
    }

    @AfterEach
    void killLeftovers() throws Exception {
        TestDb.killAll();
        // the parameters a run stored win over the next run's config
        TestDb.exec(db.mnt, "delete from ora2pg_proc_par");
    }

    @Test
    void errorWithoutRuleEndsTheRunInError() throws Exception {
        TestDb.exec(db.tgt, "insert into hr.emp values (-1, 'there')");
        Path cfg = db.config("run-err", "replicate");
        Process p = db.replicate(cfg);
        TestDb.exec(db.orcl, "insert into hr.emp values (-1, 'again')");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, p.exitValue());
        assertEquals("ERROR", TestDb.one(db.mnt, "select status from ora2pg_proc"));
        assertEquals("23505|N", TestDb.one(db.mnt, "select sql_state, skip_possible from ora2pg_errlog"));
        TestDb.exec(db.tgt, "delete from hr.emp where id = -1");
        TestDb.exec(db.mnt, "truncate ora2pg_errlog");
    }

    @Test
    void stopAndRestartStopsAtTheStopPointAndStartsAgain() throws Exception {
        Path cfg = db.config("run-sar", "replicate");
        Process p = db.replicate(cfg);
        Thread.sleep(1100);
        TestDb.exec(db.mnt, "update ora2pg_proc set command = 'STOP_AND_RESTART'");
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
        Process p = TestDb.start(db.config("run-dbg", "replicate", "Debug", true, "DebugBySteps", true), null);
        try {
            TestDb.await(db.mnt, "select count(*) from pg_tables where tablename = 'ora2pg_debuglog'", "1");
            TestDb.await(db.mnt, "select count(*) from ora2pg_debuglog where response_datetime is null", "1");
            String first = TestDb.one(db.mnt, "select max(id) from ora2pg_debuglog");
            Thread.sleep(1000);
            assertEquals(first, TestDb.one(db.mnt, "select max(id) from ora2pg_debuglog"));
            TestDb.exec(db.mnt, "update ora2pg_debuglog set response_datetime = now() where id = " + first);
            TestDb.await(db.mnt, "select count(*) > 0 from ora2pg_debuglog where id > " + first, "t");
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void throttlingPausesUntilMemoryUseIsBelowTheLimit() throws Exception {
        Path cfg = db.config("run-thr", "replicate", "ThrottleMemPct", 3);
        Process p = TestDb.start(cfg, null, "-Xmx64m", "milemex.Main");
        TestDb.await(db.mnt, "select count(*) from pg_tables where tablename = 'ora2pg_proc'", "1");
        // the monitor sets THROTTLED, and the replicator's wait sets PAUSE each second after it
        TestDb.await(db.mnt, "select status in ('THROTTLED', 'PAUSE') from ora2pg_proc", "t");
        TestDb.exec(db.orcl, "insert into hr.emp values (2, 'throttled')");
        Thread.sleep(2000);
        assertEquals("0", TestDb.one(db.tgt, "select count(*) from hr.emp where id = 2"));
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
            TestDb.exec(db.orcl, "insert into hr.emp values (10, 'over the size') on conflict do nothing");
            Process p = TestDb.start(cfg, null, "milemex.LicenceLimitsMain", limit);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), limit);
            assertNotEquals(0, p.exitValue(), limit);
        }
        assertTrue(TestDb.output(db.config("run-OD", "replicate")).contains("The license period is over."));
        assertTrue(TestDb.output(db.config("run-MAXSLOTS", "replicate")).contains("License Max_slots exceeded"));
        assertTrue(TestDb.output(db.config("run-MAXREPLSIZE", "replicate")).contains("License Max_rep_size exceeded"));
    }
}
