/*
 * Checks that inserts, updates and deletes batched into multi-value statements leave the target
 * equal to the source, with an error rule still applied inside a batch. A table lock at the target
 * holds back the first change while the others queue up. A statement-level trigger records one row
 * per statement applied.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MultValTest {

    /** Several rows go in one statement, and the target ends as the source. */
    @AfterEach
    void killLeftovers() throws Exception {
        // killAll runs after each test so no replicator outlives a failed one.
        TestDb.killAll();
    }

    @Test
    void multiValueStatementsApplyManyRowsAtOnce() throws Exception {
        TestDb db = new TestDb("mx_mv");
        db.both("create table hr.item(code varchar(10) primary key, n numeric(10), note text)");
        // the first row of the batched INSERT is in the target already, and a rule skips it
        TestDb.exec(db.tgt, "insert into hr.item values ('c1', 1, 'new')", "create table hr.stmts(op text)",
                "create function hr.count_stmt() returns trigger language plpgsql as"
                        + " 'begin insert into hr.stmts values (tg_op); return null; end'",
                "create trigger count_stmt after insert or update or delete on hr.item for each statement execute function hr.count_stmt()",
                "alter table hr.item enable always trigger count_stmt");
        assertEquals(0, TestDb.run(db.config("mv-prep", "prepare"), "Y\n"));
        // Rule 1 skips unique violations, SQLSTATE 23505, on ITEM, which covers the duplicate c1.
        TestDb.exec(db.mnt, "insert into ora2pg_errhndl(xout, rule_no, ora_table, sqlstate, what_to_do) values ('ora2pg', 1, 'ITEM', '23505', 'S')");
        Path cfg = db.config("mv", "replicate", "MultValInsert", true, "MultValUpdate", true, "MultValDelete", true, "ErrorProcessing", true);
        Process p = db.replicate(cfg);
        // the slot waits on the first row while the others queue up behind it
        try (Connection lock = TestDb.connect(db.tgt)) {
            lock.setAutoCommit(false);
            // SHARE mode conflicts with row writes, so the replicator's writes wait until this
            // session commits.
            lock.createStatement().execute("lock table hr.item in share mode");
            TestDb.exec(db.orcl, "insert into hr.item values ('c0', 0, 'first')");
            TestDb.exec(db.orcl, "insert into hr.item select 'c' || g, g, 'new' from generate_series(1, 6) g");
            TestDb.exec(db.orcl, "update hr.item set n = n * 10, note = 'ten' where code in ('c1', 'c2', 'c3')");
            TestDb.exec(db.orcl, "update hr.item set code = 'c9' where code in ('c4')");
            TestDb.exec(db.orcl, "update hr.item set note = null where code in ('c0')");
            TestDb.exec(db.orcl, "delete from hr.item where code in ('c5', 'c6')");
            // The three seconds let the later changes queue behind the blocked first row.
            Thread.sleep(3000);
            lock.commit();
        }
        String source = "select string_agg(code || ':' || n || ':' || coalesce(note, '-'), ',' order by code) from hr.item";
        // The expected text is read from the source: c0:0:-, c1:10:ten, c2:20:ten, c3:30:ten and
        // c9:4:new.
        TestDb.await(db.tgt, source, TestDb.one(db.orcl, source));
        assertEquals(0, db.stop(p), TestDb.output(cfg));
        // The trigger counts statements, not rows: 7 inserted, 5 updated and 2 deleted rows must
        // arrive as 2, 3 and 1 statements.
        assertEquals("DELETE:1,INSERT:2,UPDATE:3", TestDb.one(db.tgt, "select string_agg(op || ':' || n, ',' order by op)"
                + " from (select op, count(*) n from hr.stmts group by op) s"));
    }
}
