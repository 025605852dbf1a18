package milemex;

import com.google.gson.GsonBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: databases on the test PostgreSQL (127.0.0.1, port MILEMEX_PGPORT), the Oracle
 * stand-in database, configs, and MileMex started as a user starts it.
 */
class TestDb {
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("MILEMEX_PGPORT", "5432"));
    static final Path WORK = Path.of("target", "test-work");
    /** Every MileMex process a test started; killAll ends those a failed test left running. */
    static final List<Process> STARTED = new ArrayList<>();
    final String orcl, mnt, tgt;

    /** Fresh databases prefix_orcl (the Oracle stand-in), prefix_mnt (maintainer), prefix_tgt (target). */
    TestDb(String prefix) throws Exception {
        orcl = prefix + "_orcl";
        mnt = prefix + "_mnt";
        tgt = prefix + "_tgt";
        for (String db : new String[]{orcl, mnt, tgt}) {
            exec("postgres", "drop database if exists " + db + " with (force)", "create database " + db);
        }
        exec(orcl, Files.readString(Path.of("stubs", "orcl.sql")));
        Files.createDirectories(WORK);
    }

    static Connection connect(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PORT + "/" + db, "postgres", "");
    }

    static void exec(String db, String... sqls) throws SQLException {
        try (Connection c = connect(db); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The rows of a query, their columns joined by '|'. */
    static List<String> rows(String db, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    static String one(String db, String sql) throws SQLException {
        List<String> r = rows(db, sql);
        return r.isEmpty() ? null : r.get(0);
    }

    /** The same statements in the source (as the Oracle user) and the target. */
    void both(String... sqls) throws SQLException {
        exec(orcl, sqls);
        exec(tgt, "create schema if not exists hr");
        exec(tgt, sqls);
    }

    /** A config for these databases, the tables of schema HR, and the given keys. */
    Path config(String name, String action, Object... keys) throws IOException {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("action", action);
        c.put("oradb", "jdbc:orastandin://127.0.0.1:" + PORT + "/" + orcl);
        c.put("orausername", "hr");
        c.put("orapassword", "hr");
        c.put("pgdb", "127.0.0.1:" + PORT + "/" + mnt);
        c.put("pgusername", "postgres");
        c.put("pgpassword", "postgres");
        c.put("pgtdb", "127.0.0.1:" + PORT + "/" + tgt);
        c.put("query4tables", "ora:select owner, table_name, lower(owner), lower(table_name), 1 from sys.dba_tables where owner='HR' and table_name<>'ORA2PG_STOPPOINT'");
        c.put("outfile", WORK.resolve(name).toAbsolutePath().toString());
        c.put("ReplStat2Console", false);
        c.put("path4tmpfiles", WORK.resolve("tmp").toAbsolutePath().toString());
        for (int i = 0; i < keys.length; i += 2) {
            c.put((String) keys[i], keys[i + 1]);
        }
        Path p = WORK.resolve(name + ".json");
        Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(c));
        return p;
    }

    /** MileMex started as a user starts it: a new JVM with the config, its output in name.out. */
    static Process start(Path config, String stdin) throws IOException {
        return start(config, stdin, "milemex.Main");
    }

    /** The same with a main class and JVM options of the test's own, as in "-Xmx64m", "milemex.Main". */
    static Process start(Path config, String stdin, String... java) throws IOException {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp));
        cmd.addAll(List.of(java));
        cmd.add(config.toString());
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(config.toString().replace(".json", ".out")));
        Process p = pb.start();
        STARTED.add(p);
        if (stdin != null) {
            p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        p.getOutputStream().close();
        return p;
    }

    static void killAll() throws InterruptedException {
        for (Process p : STARTED) {
            p.destroyForcibly().waitFor();
        }
        STARTED.clear();
    }

    /** Runs MileMex to its end and gives its exit status. */
    static int run(Path config, String stdin) throws Exception {
        Process p = start(config, stdin);
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("MileMex did not end: " + output(config));
        }
        return p.exitValue();
    }

    static String output(Path config) throws IOException {
        return Files.readString(Path.of(config.toString().replace(".json", ".out")));
    }

    /** Waits until the query on db gives the expected value; fails after 60 s. */
    static void await(String db, String sql, String expected) throws Exception {
        String got = null;
        for (int i = 0; i < 300; i++) {
            got = one(db, sql);
            if (expected.equals(got)) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError(sql + ": expected " + expected + " but was " + got);
    }

    /** Starts replicate and waits until it is ready to take changes. */
    Process replicate(Path config, String... java) throws Exception {
        Process p = java.length == 0 ? start(config, null) : start(config, null, java);
        await(mnt, "select count(*) from pg_tables where tablename = 'ora2pg_proc'", "1");
        await(mnt, "select count(*) from ora2pg_proc where status in ('ACTIVE', 'IDLE')", "1");
        return p;
    }

    /** Stops replicate through the process table and gives its exit status. */
    int stop(Process p) throws Exception {
        // the stop point counts when its change is later than the start, in Oracle DATE seconds
        Thread.sleep(1100);
        exec(mnt, "update ora2pg_proc set command='STOP'");
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("replicate did not stop");
        }
        return p.exitValue();
    }
}
