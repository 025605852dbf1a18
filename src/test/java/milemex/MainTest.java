/*
 * Checks how Main handles its arguments: a value printed by -encrypt is read back as a password by
 * Config, and bad configs end with their message and a nonzero status.
 */
package milemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class MainTest {

    /** A value made with -encrypt, given as pgpasswordc, works as the plain password. */
    @Test
    void encryptedPasswordIsReadThroughMainsCrypter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // For -encrypt, main prints the result and returns without System.exit, so it can run
        // inside this JVM. System.out is swapped to catch the text and restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[]{"-encrypt", "s3cret"});
        } finally {
            System.setOut(stdout);
        }
        // trim drops the line end that println adds.
        String encrypted = out.toString().trim();
        assertNotEquals("s3cret", encrypted);
        Files.createDirectories(TestDb.WORK);
        Path cfg = TestDb.WORK.resolve("start.json");
        Files.writeString(cfg, "{\"action\":\"prepare\",\"oradb\":\"jdbc:orastandin://127.0.0.1:1/orcl\",\"orausername\":\"hr\","
                + "\"orapassword\":\"hr\",\"pgdb\":\"127.0.0.1:1/mnt\",\"pgusername\":\"postgres\",\"pgpasswordc\":\"" + encrypted + "\"}");
        Config c = new Config(cfg.toString());
        assertEquals("s3cret", c.pgpassword);
        // The target password is expected to take the same value when only pgpasswordc is given.
        assertEquals("s3cret", c.pgtpassword);
    }

    @Test
    void badConfigsEndWithTheirMessageAndAnErrorStatus() throws Exception {
        Files.createDirectories(TestDb.WORK);
        Path noPassword = TestDb.WORK.resolve("nopassword.json");
        Files.writeString(noPassword, "{\"action\":\"prepare\",\"oradb\":\"jdbc:orastandin://127.0.0.1:1/orcl\",\"orausername\":\"hr\","
                + "\"orapassword\":\"hr\",\"pgdb\":\"127.0.0.1:1/mnt\",\"pgusername\":\"postgres\"}");
        assertNotEquals(0, TestDb.run(noPassword, null));
        assertTrue(TestDb.output(noPassword).contains("Must provide \"action\""), TestDb.output(noPassword));

        Path unknown = TestDb.WORK.resolve("unknown.json");
        // Adding a password and changing the action to "export" lets the config load. Main then
        // reaches its action switch, whose default branch prints the list of known actions.
        Files.writeString(unknown, Files.readString(noPassword).replace("\"prepare\"", "\"export\"")
                .replace("\"postgres\"}", "\"postgres\",\"pgpassword\":\"x\"}"));
        assertNotEquals(0, TestDb.run(unknown, null));
        assertTrue(TestDb.output(unknown).contains("prepare, seqOra2Pg or replicate"), TestDb.output(unknown));

        Path missing = TestDb.WORK.resolve("missing.json");
        // With the file absent, Main prints the exception's message, which must name the file.
        Files.deleteIfExists(missing);
        assertNotEquals(0, TestDb.run(missing, null));
        assertTrue(TestDb.output(missing).contains("missing.json"));
    }
}
