package milemex;

import static milemex.Main.cfg;
import static milemex.Main.crypter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Builds the Oracle XStream admin scripts to create, extend and restart the outbound server. Each
 * script is written to a file and stored whole in ora2pg_scripts, and split per block in
 * ora2pg_script_rows.
 */
public class Prepare {

	/**
	 * Prefix for log lines: a timestamp followed by "::".
	 */
	public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");

	static Connection pgconn, oraconn;
	
	public BufferedWriter sqlXadmCXWriter = null;
	public BufferedWriter sqlXadmAXWriter = null;
	public BufferedWriter sqlXadmRSXWriter = null;

	static PreparedStatement ps;
	static ResultSet rs;

	public void sqlRSX() throws IOException, SQLException {
		String scriptDest = "4.XSTRMADMIN:Restart XStream outbound server";
		log(new DateTime().toString(dtf) + " make sql-script to restart streams capture and xstream outbound server");

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_scripts + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_script_rows + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (!cfg.dmlsource.equals("xstream"))
			return;

		File sqlXadmRSXWorkFile = new File(cfg.outfile + "_XadmRSX.sql.work");
		if (sqlXadmRSXWorkFile.exists())
			sqlXadmRSXWorkFile.delete();

		if (cfg.srcdbname == null) {
			ps = oraconn.prepareStatement("select name from v$database");
			rs = ps.executeQuery();
			rs.next();
			cfg.srcdbname = rs.getString(1);
			rs.close();
			ps.close();
		}

		sqlXadmRSXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmRSXWorkFile))));

		sqlXadmRSXWriter.write("-- run this script by xstream-admin user\n");

		StringBuilder sb = new StringBuilder();
		sb.append("--restart outbound:\n");
		// The restart point is the capture's first SCN, read inside the generated block, so no SCN
		// is fixed when the script is written.
		sb.append("DECLARE new_start_scn number:=null;\n");
		sb.append("BEGIN\n");
		sb.append("-- new_start_scn must be greater then first scn of the capture process\n");
		// The upper-casing covers the capture name and the closing "';\n"; only the name is
		// affected. The later calls pass cfg.xcapture unchanged.
		sb.append(" select first_scn into new_start_scn from dba_capture where capture_name='" + (cfg.xcapture + "';\n").toUpperCase());
		sb.append("DBMS_XSTREAM_ADM.STOP_OUTBOUND('" + cfg.xout + "',false);\n");
		sb.append("DBMS_CAPTURE_ADM.STOP_CAPTURE('" + cfg.xcapture + "');\n");
		sb.append("DBMS_CAPTURE_ADM.ALTER_CAPTURE(\n");
		sb.append("capture_name=>'" + cfg.xcapture + "',\n");
		sb.append("start_scn=>new_start_scn");
		sb.append(");\n");
		sb.append("DBMS_CAPTURE_ADM.START_CAPTURE('" + cfg.xcapture + "');\n");
		sb.append("DBMS_XSTREAM_ADM.START_OUTBOUND('" + cfg.xout + "');\n");
		sb.append("END;\n");
		sb.append("/\n");
		sqlXadmRSXWriter.write(sb.toString());

		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_scripts + "(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());

		// conn_info holds three newline-separated lines: the Oracle instance, the xstream user and
		// the encrypted password.
		sb.setLength(0);
		sb.append(cfg.oraxdb); // oracle instance
		sb.append('\n');
		sb.append(cfg.oraxuser);
		sb.append('\n');
		sb.append(crypter.encrypt(cfg.oraxpassword));
		ps.setString(4, sb.toString());

		ps.execute();
		ps.close();

		// Splits the stored script on a line holding only "/" so each PL/SQL block becomes its own
		// row; the empty piece after the final "/\n" is dropped by script_row!=''. For example
		// "A\n/\nB\n/\n" yields the rows "A" and "B".
		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_script_rows + "(xout,destination,rown,script_row)"
				+ "select xout,destination,row_number()OVER()rown,script_row FROM(\n"
				+ "select s.xout,s.destination,  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from " + cfg.ora2pg_scripts + " s\n"
				+ "where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmRSXWriter != null) {
			try {
				sqlXadmRSXWriter.close();
			} catch (IOException ex) {
			}
			File outFile = new File(cfg.outfile + "_XadmRSX.sql");
			if (outFile.exists())
				outFile.delete();
			sqlXadmRSXWorkFile.renameTo(outFile);
			log(new DateTime().toString(dtf) + outFile.toString() + " prepared");
		}
	}

	public void sqlAX() throws IOException, SQLException {
		if (!cfg.XStreamRuleType.equals("tables"))
			return;

		String scriptDest="3.1. XSTRMADMIN:Alter XStream outbound server to add new tables";
		
		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_scripts + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		
		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_script_rows + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		
		// The finished alter script is removed up front as well, so an older one does not survive
		// the early returns below.
		File sqlXadmAXWorkFile = new File(cfg.outfile + "_XadmAX.sql");
		if (sqlXadmAXWorkFile.exists())
			sqlXadmAXWorkFile.delete();
		
		sqlXadmAXWorkFile = new File(cfg.outfile + "_XadmAX.sql.work");
		if (sqlXadmAXWorkFile.exists())
			sqlXadmAXWorkFile.delete();
		
		// Only non-excluded tables flagged 'I' count as new.
		ps=pgconn.prepareStatement("select count(*) from "+cfg.ora2pg_tab+" where refreshed='I' and exclude is null" );
		rs=ps.executeQuery();
		rs.next();
		int newt=rs.getInt(1);
		rs.close();
		ps.close();
		
		if(newt==0) return;
		
		ps=pgconn.prepareStatement("select count(*) from "+cfg.ora2pg_tab+" where refreshed!='I' and exclude is null" );
		rs=ps.executeQuery();
		rs.next();
		int NONnewt=rs.getInt(1);
		rs.close();
		ps.close();
		
		// When every included table is new, there is no existing outbound server to alter; sqlCX
		// lists all non-excluded tables when it creates the server.
		if(NONnewt==0) return;
		
		log(new DateTime().toString(dtf) + " make sql-script to alter xstream outbound server to add new tables");
		if (cfg.srcdbname == null) {
			ps = oraconn.prepareStatement("select name from v$database");
			rs = ps.executeQuery();
			rs.next();
			cfg.srcdbname = rs.getString(1);
			rs.close();
			ps.close();
		}

		sqlXadmAXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmAXWorkFile))));
		sqlXadmAXWriter.write("-- run this script by xstream-admin user\n");
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("tables  DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("schemas DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("BEGIN\n");
		// The schema list needs one null entry so that only the listed tables are added.
		sb.append("schemas(1):=null;\n");
		// Ordering by name gives the same table indexes on every run.
		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table from "+cfg.ora2pg_tab+" where exclude is null and refreshed='I' order by 1");
		rs = ps.executeQuery();
		int cnt=0;
		while (rs.next()) {
			cnt++;
			sb.append("tables(" + (cnt) + "):='" + rs.getString(1) + "';\n");
		}
		sb.append("DBMS_XSTREAM_ADM.ALTER_OUTBOUND(\n");
        sb.append("server_name       =>  '"+cfg.xout+"',\n");
        sb.append("table_names     =>  tables,\n");
        sb.append("schema_names    =>  schemas,\n");
        sb.append("add             =>  true,\n");
        sb.append("inclusion_rule  =>  true,\n");
        sb.append("include_dml     =>  true,\n");
        sb.append("include_ddl     =>  true);\n");
		sb.append("END;\n");
		sb.append("/\n");
		sqlXadmAXWriter.write(sb.toString());
		
		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_scripts + "(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		sb.setLength(0);
		sb.append(cfg.oraxdb); // oracle instance
		sb.append('\n');
		sb.append(cfg.oraxuser);
		sb.append('\n');
		sb.append(crypter.encrypt(cfg.oraxpassword));
		ps.setString(4, sb.toString());
		ps.execute();
		ps.close();
		
	    ps= pgconn.prepareStatement("insert into "+cfg.ora2pg_script_rows+"(xout,destination,rown,script_row)"
				+ "select xout,destination,row_number()OVER()rown,script_row FROM(\n"
				+ "select s.xout,s.destination,  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+cfg.ora2pg_scripts+" s\n"
				+ "where s.xout=? and s.destination=?) q where script_row!=''");
	    ps.setString(1,cfg.xout);
		ps.setString(2,scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmAXWriter != null) {
			try {
				sqlXadmAXWriter.close();
			} catch (IOException ex) {
			}
			File outFile = new File(cfg.outfile + "_XadmAX.sql");
			if (outFile.exists())
				outFile.delete();
			sqlXadmAXWorkFile.renameTo(outFile);
			log(new DateTime().toString(dtf) + outFile.toString() + " prepared");
		}
	}

	public void sqlCX() throws IOException, SQLException {
		// This text is the key for the delete and insert in both script tables; changing it leaves
		// rows stored under the old text in place.
		String scriptDest = "3.XSTRMADMIN:Create XStream outbound server";
		log(new DateTime().toString(dtf) + " make sql-script to create streams capture and xstream outbound server");

		// Old rows for this server and destination are removed before the xstream check, so a
		// non-xstream run leaves no outdated script behind.
		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_scripts + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("delete from " + cfg.ora2pg_script_rows + " where xout=? and destination =?");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (!cfg.dmlsource.equals("xstream"))
			return;

		// The script is written to a .work file and renamed only after it is complete, so the
		// final file name never points at a partial script.
		File sqlXadmCXWorkFile = new File(cfg.outfile + "_XadmCX.sql.work");
		if (sqlXadmCXWorkFile.exists())
			sqlXadmCXWorkFile.delete();

		// The database name is read from Oracle only once, then kept in cfg; it fills
		// source_database in the generated calls.
		if (cfg.srcdbname == null) {
			ps = oraconn.prepareStatement("select name from v$database");
			rs = ps.executeQuery();
			rs.next();
			cfg.srcdbname = rs.getString(1);
			rs.close();
			ps.close();
		}

		sqlXadmCXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmCXWorkFile))));

		sqlXadmCXWriter.write("-- run this script by xstream-admin user\n");

		StringBuilder sb = new StringBuilder();

		sb.append("BEGIN DBMS_XSTREAM_ADM.SET_UP_QUEUE(queue_table => '" + cfg.oraxuser + "." + cfg.xqueue + "_tab',queue_name=> '" + cfg.oraxuser + "."
				+ cfg.xqueue + "');END;\n");
		sb.append("/\n");
		sb.append("BEGIN DBMS_CAPTURE_ADM.CREATE_CAPTURE(source_database=>'" + cfg.srcdbname + "',queue_name=>'" + cfg.oraxuser + "." + cfg.xqueue
				+ "',capture_name=> '" + cfg.xcapture + "',capture_class=>'xstream');END;\n");
		sb.append("/\n");
		sb.append("BEGIN\n" + "DBMS_CAPTURE_ADM.include_extra_attribute(capture_name=>'" + cfg.xcapture
				+ "',attribute_name=>'row_id',include=>true);\n" + "DBMS_XSTREAM_ADM.ENABLE_GG_XSTREAM_FOR_STREAMS(enable=>true);\n"
				+ "DBMS_CAPTURE_ADM.SET_PARAMETER(capture_name=>'" + cfg.xcapture + "',parameter=>'capture_idkey_objects',value=>'Y');\n"
				+ "DBMS_CAPTURE_ADM.SET_PARAMETER(capture_name=>'" + cfg.xcapture + "',parameter=>'inline_lob_optimization',value=>'Y');\n"
				+ "--DBMS_CAPTURE_ADM.SET_PARAMETER(capture_name=>'" + cfg.xcapture + "',parameter=>'parallelism',value=>'2');\n" + "END;\n");
		sb.append("/\n");
		sb.append("DECLARE\n");
		sb.append("tables  DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("schemas DBMS_UTILITY.UNCL_ARRAY;\n");
		sb.append("BEGIN\n");
		// add special table to export stop-point
		sb.append("tables(1):='" + cfg.oraxuser + "." + cfg.ora2pgStopPointTableInOracle + "';\n");

		if (cfg.XStreamRuleType.equals("tables")) {
			ps = pgconn.prepareStatement("select ora_schema||'.'||ora_table from " + cfg.ora2pg_tab + " where exclude is null order by 1");
			rs = ps.executeQuery();
			// Starts at 1 because tables(1) is already taken by the stop-point table.
			int cnt = 1;
			while (rs.next()) {
				cnt++;
				sb.append("tables(" + cnt + "):='" + rs.getString(1) + "';\n");
			}
			// In tables mode the schema list gets one null entry, so the rules come from the table
			// list alone.
			sb.append("schemas(1):=null;\n");
		} else {
			ps = pgconn.prepareStatement("select distinct ora_schema from " + cfg.ora2pg_tab + " where exclude is null order by 1");
			rs = ps.executeQuery();
			int cnt = 0;
			while (rs.next()) {
				cnt++;
				sb.append("schemas(" + cnt + "):='" + rs.getString(1) + "';\n");
			}
		}
		rs.close();
		ps.close();

		sb.append("DBMS_XSTREAM_ADM.ADD_OUTBOUND(\n");
		sb.append("server_name     =>  '" + cfg.xout + "',\n");
		sb.append("queue_name      =>  '" + cfg.oraxuser + "." + cfg.xqueue + "',\n");
		sb.append("source_database =>  '" + cfg.srcdbname + "',\n");
		sb.append("include_ddl =>  true,\n");
		sb.append("table_names     =>  tables,\n");
		sb.append("schema_names    =>  schemas);\n");
		sb.append("END;\n");
		sb.append("/\n");
		sqlXadmCXWriter.write(sb.toString());

		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_scripts + "(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());

		sb.setLength(0);
		sb.append(cfg.oraxdb); // oracle instance
		sb.append('\n');
		sb.append(cfg.oraxuser);
		sb.append('\n');
		sb.append(crypter.encrypt(cfg.oraxpassword));
		ps.setString(4, sb.toString());

		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("insert into " + cfg.ora2pg_script_rows + "(xout,destination,rown,script_row)"
				+ "select xout,destination,row_number()OVER()rown,script_row FROM(\n"
				+ "select s.xout,s.destination,  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from " + cfg.ora2pg_scripts + " s\n"
				+ "where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		// A failure while closing is ignored, and the work file is still renamed over the final
		// file.
		if (sqlXadmCXWriter != null) {
			try {
				sqlXadmCXWriter.close();
			} catch (IOException ex) {
			}
			File outFile = new File(cfg.outfile + "_XadmCX.sql");
			if (outFile.exists())
				outFile.delete();
			sqlXadmCXWorkFile.renameTo(outFile);
			log(new DateTime().toString(dtf) + outFile.toString() + " prepared");
		}
	}

}
