package milemex;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Prepare {

	public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");
	static Connection pgconn;
	static Connection oraconn;
    public  BufferedWriter sqlXadmSLWriter = null;
    public  BufferedWriter sqlXadmDXWriter = null;

    static PreparedStatement ps;
	static PreparedStatement ps2;
	static ResultSet rs;


	/**
	 * Stores and writes the script that drops the outbound server, the capture and the XStream
	 * configuration.
	 */
	public  void sqlDX() throws IOException, SQLException {


		String scriptDest="5.XSTRMADMIN:Drop XStream outbound server";

		log(new DateTime().toString(dtf)+ " make sql-script to drop streams capture and xstream outbound server");
		// Removes the previous script and its rows for this xout before regenerating, so a rerun
		// replaces them; this happens even when dmlsource is not xstream.
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		if (!Main.cfg.dmlsource.equals("xstream")) return;

        // Output goes to a .work file and is renamed at the end, so the final file appears only
        // once fully written.
        File sqlXadmDXWorkFile = new File(Main.cfg.outfile + "_XadmDX.sql.work");
        if(sqlXadmDXWorkFile.exists())sqlXadmDXWorkFile.delete();
        sqlXadmDXWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmDXWorkFile))));
        
    	sqlXadmDXWriter.write("-- run this script by xstream-admin user\n");
		StringBuilder sb=new StringBuilder();
				
		sb.append("BEGIN DBMS_XSTREAM_ADM.DROP_OUTBOUND('"+Main.cfg.xout+"');END;\n");
		sb.append("/\n");
		// Capture is stopped before it is dropped.
		sb.append("BEGIN DBMS_CAPTURE_ADM.STOP_CAPTURE('"+Main.cfg.xcapture+"');DBMS_CAPTURE_ADM.DROP_CAPTURE('"+Main.cfg.xcapture+"');END;\n");
		sb.append("/\n");
		sb.append("BEGIN DBMS_XSTREAM_ADM.REMOVE_XSTREAM_CONFIGURATION();DBMS_XSTREAM_ADM.REMOVE_XSTREAM_CONFIGURATION(container => 'ALL');END;\n");
		sb.append("/\n");

		sqlXadmDXWriter.write(sb.toString());


		ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts+"(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		// The buffer is reused for conn_info: database, user and encrypted password, one per line.
		sb.setLength(0);
		sb.append(Main.cfg.oraxdb);sb.append('\n');
		sb.append(Main.cfg.oraxuser);sb.append('\n');
		sb.append(Main.crypter.encrypt(Main.cfg.oraxpassword));
		ps.setString(4, sb.toString());
		ps.execute();
		ps.close();

		// split the stored script into rows at each "/" line
		ps = pgconn.prepareStatement(
				"insert into "+Main.cfg.ora2pg_script_rows+"(xout,destination,rown,script_row)select xout,destination,row_number()OVER()rown,script_row FROM(\n" +
				"select s.xout,s.destination, "+
						" regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts+" s\n" +
						"where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmDXWriter!=null) {
    		try {sqlXadmDXWriter.close();} catch (IOException e) {}

			File outFile=new File(Main.cfg.outfile + "_XadmDX.sql");
			if(outFile.exists())outFile.delete();
			sqlXadmDXWorkFile.renameTo(outFile);
    		log(new DateTime().toString(dtf)+outFile.toString() + " prepared");
       	}
	}
	/**
	 * Builds the supplemental logging script; returns false when no table qualifies.
	 */
	public  boolean sqlSL2() throws IOException, SQLException {

		ArrayList <String>Drop4New=new ArrayList <String>();
		ArrayList <String>Drop4Change=new ArrayList <String>();
		ArrayList <String>Drop4NonChange=new ArrayList <String>();

		class ColDef{
			long id;
			String colname;
			char ident;
			char ident_u;
			boolean cond_member=false;
			boolean disc_member=false;
		}
		class LG{
			String name;
			ArrayList<String>cols=new ArrayList<>();
		}
		class TabDef{
			char refresh;
			/**
			 * 'I' keys on ident columns, 'U' on ident_u columns, 'A' logs all columns.
			 */
			char ident_type='I';
			String cond_binds;
			String disc_binds;
			char disc_db;
			ArrayList<ColDef> cols=new ArrayList<>();
			ArrayList<LG> LGS=new ArrayList<>();
		}
		LinkedHashMap<String,TabDef>Tables=null;
		Set<String>Schemas=null;

		ps2 = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set slg_member='Y' where id=?");
		// Clears every flag first so that, after the batch below, only the columns chosen in this
		// run carry slg_member 'Y'.
		ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set slg_member=null where slg_member is not null");
		ps.execute();
		ps.close();

		ps = pgconn.prepareStatement("select ora_schema,ora_table,refreshed,supp_log_all,"+
				"condition_binds,discard_binds,discard_db from "+Main.cfg.ora2pg_tab+" where problem is null and exclude is null order by 1,2");
		rs = ps.executeQuery();
		while(rs.next()) {
			if(Schemas==null)Schemas=new HashSet<>();
			Schemas.add(rs.getString(1));
			if(Tables==null)Tables=new LinkedHashMap<>();
			TabDef td=new TabDef();
			// Assumes refreshed is never null or empty.
			td.refresh=rs.getString(3).charAt(0);
			
			
			td.cond_binds=rs.getString(5);
			td.disc_binds=rs.getString(6);

			// A null or empty discard_db defaults to 'p', which matches disc_binds against
			// pg_column; any other value matches against ora_column.
			if(rs.getString(7)==null || rs.getString(7).equals("")){
				td.disc_db='p';
			}else {
				td.disc_db=rs.getString(7).charAt(0);
			}
			if (rs.getString(4)!=null && "Y".equals(rs.getString(4))){
				td.ident_type='A';
			}
			Tables.put(rs.getString(1)+"."+rs.getString(2), td);

		}
		rs.close();
		ps.close();

		// Returns before any stored script is deleted, so earlier scripts stay in place.
		if (Schemas==null){
    		log("ERROR:Cah't genegate scripts: no tables whiout problem!");
    		return false;
    	}

		StringBuilder sb=new StringBuilder("");
		if(Main.cfg.DropSysSuplLogGrp){
			// The underscore is escaped so it matches literally; the xout prefix catches groups
			// this method created on an earlier run, so a rerun drops them before recreating.
			sb.append("select owner||'.'||table_name,log_group_name from sys.dba_log_groups  where (log_group_name like 'SYS\\_%' escape '\\' or log_group_name like '"+Main.cfg.xout.toUpperCase()+"\\_%' escape '\\') and owner in ("); 
		}else{
			sb.append("select owner||'.'||table_name,log_group_name from sys.dba_log_groups  where (" +
					"                                             log_group_name like '"+Main.cfg.xout.toUpperCase()+"\\_%' escape '\\') and owner in ("); 
		}
		int i=0;
		for(String s:Schemas){
			if (i>0)sb.append(',');
			sb.append('\'');
			sb.append(s);
			sb.append('\'');
			i++;
		}
		sb.append(") order by 1,2");
		ps = oraconn.prepareStatement(sb.toString());
		rs = ps.executeQuery();
		while(rs.next()) {
			// Only groups on tables that are neither excluded nor problematic are dropped,
			// bucketed by the table's refresh value.
			if(Tables.containsKey(rs.getString(1))) {
				ArrayList <String> drop;
		        switch (Tables.get(rs.getString(1)).refresh){
		        	case 'I': drop=Drop4New;break;
		        	case 'U': drop=Drop4Change;break;
		        	default: drop=Drop4NonChange;break;
		        }
				drop.add("alter table "+rs.getString(1)+" drop supplemental log group "+rs.getString(2));
			}
		}
		rs.close();
		ps.close();

		ps = pgconn.prepareStatement("select ora_schema||'.'||ora_table,ora_column,ident,ident_u,pg_column,id from "+Main.cfg.ora2pg_col+" c where "+
				"c.exclude is null and c.problem is null and c.ora_column is not null\n"+
				"and c.ora_type in (\n" +
				"'VARCHAR2',\n"+
				"'NVARCHAR2',\n"+
				"'NUMBER',\n"+
				"'FLOAT',\n"+
				"'BINARY_FLOAT',\n"+
				"'BINARY_DOUBLE',\n"+
				"'DATE', \n"+
				"'TIMESTAMP',\n"+
				"'TIMESTAMP WITH TIME ZONE',\n"+
				"'TIMESTAMP WITH LOCAL TIME ZONE',\n"+
				"'INTERVAL YEAR TO MONTH',\n"+
				"'INTERVAL DAY TO SECOND',\n"+
				"'RAW',\n"+
				"'ROWID',\n"+
				"'UROWID',\n"+
				"'CHAR',\n"+
				"'NCHAR'\n"+
				") order by 1,c.oracolumn_id");
		rs = ps.executeQuery();
		String tn;
		TabDef td;
		ColDef cd;
		while(rs.next()) {
			tn=rs.getString(1);
			if(Tables.containsKey(tn)) {
				td=Tables.get(tn);
				// One column flagged ident_u 'Y' moves the whole table from 'I' to 'U' keying; an
				// 'A' table stays 'A'. The flag is read again in the grouping loop, so column
				// order does not matter.
				if(rs.getString(4)!=null){
					if(rs.getString(4).charAt(0)=='Y'){
						if (td.ident_type=='I'){
							td.ident_type='U';
						}
					}
				}
				cd=new ColDef();
				cd.id=rs.getLong(6);
				cd.colname=rs.getString(2);
				if (td.cond_binds!=null){
					// Wrapping both sides in commas matches whole names only: binds "A,B" match
					// column A but not AB.
					if (("," + td.cond_binds+",").indexOf( ","+cd.colname+",")>=0){
						cd.cond_member=true;
					}
				}
				if (td.disc_binds!=null){
					if (td.disc_db=='p'){
						if (("," + td.disc_binds+",").indexOf( ","+rs.getString(5)+",")>=0){
							cd.disc_member=true;
						}
					}else {
						if (("," + td.disc_binds+",").indexOf( ","+rs.getString(2)+",")>=0){
							cd.disc_member=true;
						}
					}
				}
				if(rs.getString(3)!=null){
					cd.ident=rs.getString(3).charAt(0);
				}
				if(rs.getString(4)!=null){
					cd.ident_u=rs.getString(4).charAt(0);
				}
				td.cols.add(cd);
			}
		}
		rs.close();
		ps.close();

		// group the logged columns into log groups of at most 32 columns each
		int lgn=0,lgm,cbsize=0;
		LG lg;
		for (String tkey:Tables.keySet()){
			td=Tables.get(tkey);
			lg=null;
			lgm=0;
			for (i=0;i<td.cols.size();i++){
				cd=td.cols.get(i);
				// A column is logged when the table logs all columns, when it appears in condition
				// or discard binds, or when it is a key column for the table's keying mode.
				if(       td.ident_type=='A'
						|| cd.cond_member
						|| cd.disc_member
						|| (td.ident_type=='I' && cd.ident=='Y')
						|| (td.ident_type=='U' && cd.ident_u=='Y')
						){
					ps2.setLong(1,cd.id);
					ps2.addBatch();
					cbsize++;
					// A new group starts once the current one already holds 32 columns, so 70
					// logged columns on one table give groups of 32, 32 and 6.
					if(lg!=null && lgm>=32) {
						td.LGS.add(lg);
						lg=null;
						lgm=0;
					}
					if(lg==null) {
						lg=new LG();
						lgn++;
				        String lgns=String.valueOf(lgn);
						// lgn counts across all tables, so names are unique within a run and
						// zero-padded to five digits: xout "abc" and lgn 7 give ABC_00007.
						lg.name=Main.cfg.xout.toUpperCase()+'_'+"00000".substring(lgns.length())+lgns;
					}
					lg.cols.add(cd.colname);
					lgm++;
				}
			}
			if(lg!=null) {
				td.LGS.add(lg);
			}
		}
		// executeBatch runs only when at least one column was added.
		if(cbsize>0) ps2.executeBatch();
		ps2.close();

		String scriptDest="2.XSTRMADMIN:Add necessary supplemental logging";
		log(new DateTime().toString(dtf)+ " make sql-script to add supplemental logging");
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();
		ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows+ " where xout=? and destination =?");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();


        File sqlXadmSLWorkFile = new File(Main.cfg.outfile + "_XadmSL.sql.work");
        if(sqlXadmSLWorkFile.exists())sqlXadmSLWorkFile.delete();
        sqlXadmSLWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmSLWorkFile))));
    	sqlXadmSLWriter.write("-- run this script by xstream-admin user\n");

		sb=new StringBuilder();
		// Adds minimal database-level logging and drops automatic key-column logging, so columns
		// are logged only through the groups below.
		sb.append("ALTER DATABASE ADD SUPPLEMENTAL LOG DATA\n");
		sb.append("/\n");
		sb.append("ALTER DATABASE DROP SUPPLEMENTAL LOG DATA (PRIMARY KEY, UNIQUE, FOREIGN KEY) COLUMNS\n");
		sb.append("/\n");


		String ref;
		ArrayList <String> drop;
		char refreshed;
		int cnt,cntt=0;
		// Three passes in a fixed order (refresh 'I', 'U', 'N'); each pass writes its drop
		// statements before its create statements, so a dropped group name can be reused.
		for (int ri=0;ri<=2;ri++){
	        refreshed='I';
	        ref=" new tables ";
	        drop=Drop4New;
			if(ri==1) {
				refreshed='U';
		        ref=" changed tables ";
		        drop=Drop4Change;
			}
			if(ri==2) {
				refreshed='N';
		        ref=" non-changed tabled ";
		        drop=Drop4NonChange;
			}
			for(i=0;i<drop.size();i++) {
				if(i==0) {
					sb.append("-- drop existing log groups for"+ref);
					sb.append('\n');
				}
				sb.append(drop.get(i));
				sb.append('\n');
				sb.append('/');
				sb.append('\n');
			}

			cnt=0;
			for (String tkey:Tables.keySet()){
				td=Tables.get(tkey);
				// Tables without groups are skipped; the header is written only before the first
				// table of a pass.
				if(td.LGS.size()==0 || td.refresh!=refreshed) continue;
				if (cnt==0){
					sb.append("-- create log groups for"+ref);
					sb.append('\n');
				}
				cnt++;
				cntt++;
				
				for(i=0;i<td.LGS.size();i++) {
					lg=td.LGS.get(i);
					sb.append("alter table ");
					sb.append(tkey);
					sb.append(' ');
					sb.append(" add supplemental log group ");
					sb.append(lg.name);
					sb.append('(');
					for(int j=0;j<lg.cols.size();j++) {
						if(j>0)sb.append(',');
						sb.append(lg.cols.get(j));
					}
					sb.append(')');
					// "always" logs the group's columns on every update, not only when they
					// change.
					sb.append(" always");
					sb.append('\n');
					sb.append('/');
					sb.append('\n');
				}
			}
		}


		sqlXadmSLWriter.write(sb.toString());


		ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts+"(xout,destination,script,conn_info)values(?,?,?,?)");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		sb.setLength(0);
		sb.append(Main.cfg.oradb);sb.append('\n');
		sb.append(Main.cfg.orauser);sb.append('\n');
		sb.append(Main.crypter.encrypt(Main.cfg.orapassword));
		ps.setString(4, sb.toString());
		ps.execute();
		ps.close();

		// split the stored script into rows at each "/" line
		ps = pgconn.prepareStatement(
				"insert into "+Main.cfg.ora2pg_script_rows+"(xout,destination,rown,script_row)select xout,destination,row_number()OVER()rown,script_row FROM(\n" +
				"select s.xout,s.destination, "+
						" regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts+" s\n" +
						"where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlXadmSLWriter!=null) {
    		try {sqlXadmSLWriter.close();} catch (IOException e) {}

			File outFile=new File(Main.cfg.outfile + "_XadmSL.sql");
			if(outFile.exists())outFile.delete();
			sqlXadmSLWorkFile.renameTo(outFile);
    		log(new DateTime().toString(dtf)+outFile.toString() + " prepared for "+cntt+" tables");
		}
		return true;
	}
}
