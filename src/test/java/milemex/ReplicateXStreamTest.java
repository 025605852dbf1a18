/*
 * Tests replication through XStream. prepare() builds the source and target tables, runs prepare
 * with Y on standard input, and writes the shared replicate config cfg once. The first two tests
 * start the replicate process, change source rows, and poll the target and the control tables
 * until the changes land. positionOrder checks replicator.isLCR1ltOrEqLCR2 on positions built from
 * OLRLCR, with no database involved. killLeftovers runs after every test.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReplicateXStreamTest {
    static TestDb db;
    static Path cfg;

    @BeforeAll
    static void prepare() throws Exception {
        db = new TestDb("mx_xs");
        db.both("create table hr.emp(id numeric(10) primary key, name varchar(50) not null, code char(3), hired timestamp(0),"
                + " upd timestamp(6), salary numeric(10,2))", "create table hr.dept(id integer primary key, title varchar(30))");
        // a number that the target keeps as text
        TestDb.exec(db.orcl, "create table hr.conv(id integer primary key, n numeric(10))");
        // The target keeps n as varchar(10) while the source has numeric(10), so applying a change
        // needs a conversion.
        TestDb.exec(db.tgt, "create table hr.conv(id integer primary key, n varchar(10))");
        assertEquals(0, TestDb.run(db.config("xs-prep", "prepare"), "Y\n"));
        cfg = db.config("xs", "replicate");
    }

    @AfterEach
    void killLeftovers() throws Exception {
        TestDb.killAll();
    }

    @Test
    void replicateAppliesChangesStopsAndResumes() throws Exception {
        Process p = db.replicate(cfg);
        TestDb.exec(db.orcl, "insert into hr.emp values (1, 'Ann', 'A', '2024-01-02 03:04:05', '2024-01-02 03:04:05.123456', 10.5),"
                + " (2, 'Bob', null, null, null, null); insert into hr.dept values (10, 'Sales'); insert into hr.conv values (1, 5), (2, null)");
        TestDb.exec(db.orcl, "update hr.emp set name = 'Anna', salary = 11 where id = 1", "delete from hr.emp where id = 2");
        TestDb.await(db.tgt, "select count(*) from hr.emp", "1");
        // If the stop status is not 0, the run's output becomes the failure message.
        assertEquals(0, db.stop(p), TestDb.output(cfg));
        assertEquals(List.of("1|Anna|A  |2024-01-02 03:04:05|2024-01-02 03:04:05.123456|11.00"),
                TestDb.rows(db.tgt, "select * from hr.emp"));
        assertEquals("10|Sales", TestDb.one(db.tgt, "select * from hr.dept"));
        // The number 5 arrives as the text 5, and a null stays null.
        assertEquals(List.of("1|5", "2|null"), TestDb.rows(db.tgt, "select * from hr.conv order by id"));
        assertEquals("STOP", TestDb.one(db.mnt, "select status from ora2pg_proc"));
        // every slot has the position of the last commit
        assertEquals("1", TestDb.one(db.tgt, "select count(distinct lastcommitpos) from ora2pg_slots_t where lastcommitscn is not null"));
        // There is more than one slot, so the single distinct position checked above covers
        // several slots.
        assertTrue(Integer.parseInt(TestDb.one(db.tgt, "select count(*) from ora2pg_slots_t")) > 1);

        // These changes are made while the replicator is stopped, so the next run must resume from
        // the stored positions.
        TestDb.exec(db.orcl, "insert into hr.emp(id, name) values (3, 'Cid')", "update hr.dept set title = 'Sale' where id = 10");
        // the slots of another outbound server stay
        TestDb.exec(db.tgt, "insert into ora2pg_slots_t(xout, slot_name) values ('other', 'S0009')");
        p = db.replicate(cfg);
        TestDb.await(db.tgt, "select string_agg(name, ',' order by id) from hr.emp", "Anna,Cid");
        TestDb.await(db.tgt, "select title from hr.dept", "Sale");
        assertEquals(0, db.stop(p));
        assertEquals("0", TestDb.one(db.mnt, "select count(*) from ora2pg_errlog"));
        assertEquals("S0009", TestDb.one(db.tgt, "select slot_name from ora2pg_slots_t where xout = 'other'"));
    }

    /** RESTART through the process table: Main starts the replicator again. */
    @Test
    void restartCommandStartsTheReplicatorAgain() throws Exception {
        Process p = db.replicate(cfg);
        // RESTART is given through ora2pg_proc, the same row from which the status is read.
        TestDb.exec(db.mnt, "update ora2pg_proc set command = 'RESTART'");
        // The command column goes back to null once the replicator runs again.
        TestDb.await(db.mnt, "select count(*) from ora2pg_proc where status in ('ACTIVE', 'IDLE') and command is null", "1");
        TestDb.exec(db.orcl, "insert into hr.dept values (20, 'Ops')");
        TestDb.await(db.tgt, "select title from hr.dept where id = 20", "Ops");
        // The same process is still running, so the restart happened inside it.
        assertFalse(!p.isAlive());
        assertEquals(0, db.stop(p));
        // Splitting with limit -1 keeps trailing pieces. Two attach lines therefore give three
        // pieces, and the count is 2.
        assertEquals(2, TestDb.output(cfg).split("Attached to ora2pg XStream outbound server", -1).length - 1);
    }

    /** Positions sort as the commit SCN grows, then as the SCN within the transaction grows. */
    @Test
    void positionOrder() throws Exception {
        Main.crypter = new Crypter();
        // Main's static state is set before OLRLCR and replicator are used in this JVM.
        Main.cfg = new Config(cfg.toString());
        OLRLCR a = new OLRLCR(), b = new OLRLCR(), c = new OLRLCR();
        a.setLCSCN(300); a.setLSCN(10);
        b.setLCSCN(300); b.setLSCN(200);
        c.setLCSCN(0x1_0000_0000L); c.setLSCN(5);
        // a and b share commit SCN 300, so their LSCNs 10 and 200 decide the order.
        assertTrue(replicator.isLCR1ltOrEqLCR2(a.getPosition(), b.getPosition()));
        assertFalse(replicator.isLCR1ltOrEqLCR2(b.getPosition(), a.getPosition()));
        // c's commit SCN 0x1_0000_0000 needs more than 32 bits. b still sorts first, although its
        // LSCN 200 exceeds c's 5, because the commit SCN is compared first.
        assertTrue(replicator.isLCR1ltOrEqLCR2(b.getPosition(), c.getPosition()));
        assertTrue(replicator.isLCR1ltOrEqLCR2(a.getPosition(), a.getPosition()));
        // A null position sorts before any other, and no position sorts before null.
        assertTrue(replicator.isLCR1ltOrEqLCR2(null, a.getPosition()));
        assertFalse(replicator.isLCR1ltOrEqLCR2(a.getPosition(), null));
        // a position that extends another comes after it
        assertFalse(replicator.isLCR1ltOrEqLCR2(a.getPosition(), java.util.Arrays.copyOf(a.getPosition(), 8)));
        assertTrue(replicator.isLCR1ltOrEqLCR2(java.util.Arrays.copyOf(a.getPosition(), 8), a.getPosition()));
        // The whole commit SCN, beyond 32 bits, is recovered from the position.
        assertEquals(0x1_0000_0000L, OLRLCR.positionToScn(c.getPosition()));
        assertEquals(0, OLRLCR.positionToScn(new byte[33]));
    }
}
