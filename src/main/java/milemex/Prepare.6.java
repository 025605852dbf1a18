package milemex;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/*
 class Prepare

 Prepares replication.
*/

public class Prepare {

    //connections
    static Connection pgconn, pgtconn, oraconn, oraxconn;
    static PreparedStatement pstoi;
    //for replicator report
    public static File repWorkFile = null;
    public BufferedWriter repWriter = null;
    //for preparation sql
    public BufferedWriter sqlSysWriter = null;
    public BufferedWriter sqlXadmSLWriter = null;
    public BufferedWriter sqlXadmCXWriter = null;
    public BufferedWriter sqlXadmAXWriter = null;
    public BufferedWriter sqlXadmRSXWriter = null;
    public BufferedWriter sqlXadmDXWriter = null;

    //prepared statements and result sets
    static PreparedStatement ps, ps2;
    PreparedStatement ps3, ps4, ps5, ps6, ps7, ps8, ps9, ps10, ps11, ps12, ps13, ps14, ps15, ps16;
    static ResultSet rs, rs2, rs3;
    ResultSet rs4, rs5, rs6, rs7, rs8, rs11, rs12;

    String problem12 = null;

    boolean dropold = true;
    char ver = '1';

    //prepare the configuration
    public Prepare(char _ver) throws FileNotFoundException, SQLException, IOException {
        ver = _ver;

        // The report is first written to this ".rep.work" file next to the configured output file;
        // any file left from an earlier run is deleted first.
        repWorkFile = new File(Main.cfg.outfile + ".rep.work");
        if (repWorkFile.exists()) {
            repWorkFile.delete();
        }

        repWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(repWorkFile))));
        repWriter.write("MileMex v5.1.0.0 (c)2025 Sample Corp. This utility replicates data changes from Oracle to PostgreSQL using Oracle XStream Outbound server or Oracle Logical Replicator (OLR).");
        repWriter.write('\n');

        //Prepare PG statements for configuration
        pgconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgdb, Main.cfg.pguser, Main.cfg.pgpassword);
        pgconn.setAutoCommit(true);
        //can use this statement now
        pstoi = pgconn.prepareStatement("select format('%I',?)");

        //postgres DB to replicate
        pgtconn = DriverManager.getConnection("jdbc:postgresql://" + Main.cfg.pgtdb, Main.cfg.pgtuser, Main.cfg.pgtpassword);
        pgtconn.setAutoCommit(true);
        ps = pgtconn.prepareStatement("select version()");
        rs = ps.executeQuery();
        rs.next();
        log("Connected to " + rs.getString(1));
        log("pgdb=" + Main.cfg.pgdb);
        log("pguser=" + Main.cfg.pguser);
        rs.close();
        ps.close();
        // Runs on the configuration database (pgconn), not on the replication target; with
        // autocommit on, it takes effect at once.
        ps = pgconn.prepareStatement(replicator.CRTPROC);
        ps.execute();
        ps.close();

        //put initial replication record into LUI
        ps = pgconn.prepareStatement(monitor.INSRECORD);
        ps.setString(1, Main.cfg.xout);
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        ps.setLong(3, 0L);
        ps.setLong(4, 0L);
        ps.setLong(5, 0L);
        ps.setString(6, "");
        // -5 is java.sql.Types.BIGINT, so this parameter is stored as a typed null.
        ps.setNull(7, -5);
        ps.setString(8, replicator.XCONNECT_INFO);
        ps.setLong(9, 0L);
        ps.setString(10, "5.1.0.0");
        ps.setString(11, replicator.PGTCONNECT_INFO);
        ps.setString(12, Main.cfg.config_name);
        ps.setString(13, Main.cfg.dmlsource);
        ps.execute();
        ps.close();

        //PG 14 and older do not support "nulls not distinct" for UNIQUE indexes
        if (pgtconn.getMetaData().getDatabaseMajorVersion() < 15) {
            // Replaces the column reference with the literal false, so the query text no longer
            // names a pg_index column that 14 and older lack.
            PG_CON = PG_CON.replace("i.indnullsnotdistinct", "false");
        }

        //Oracle
        oraconn = DriverManager.getConnection(Main.cfg.oradb, Main.cfg.orauser, Main.cfg.orapassword);
        oraconn.setAutoCommit(true);
        //Oracle XStream connection
        oraxconn = DriverManager.getConnection(Main.cfg.oraxdb, Main.cfg.oraxuser, Main.cfg.oraxpassword);
        oraxconn.setAutoCommit(true);

        ps = oraconn.prepareStatement("select * from v$version");
        rs = ps.executeQuery();
        rs.next();
        log("Connected to " + rs.getString(1));
        log("oradb=" + Main.cfg.oradb);
        log("orauser=" + Main.cfg.orauser);
        rs.close();
        ps.close();

        log(Main.updLUIconn(pgconn));

        //set the session's application_name
        ps = pgconn.prepareStatement("update pg_settings set setting='MileMex prepare' where name='application_name'");
        ps.execute();
        ps.close();
    }

}
