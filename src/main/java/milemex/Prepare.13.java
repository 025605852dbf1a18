package milemex;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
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

public class Prepare {
	public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");
	//all connections fields are STATIC!
	static Connection pgconn;
	static Connection pgtconn;
	static Connection oraconn;
	private static String DBA_SEQ="select s.LAST_NUMBER last_value,s.MAX_VALUE,s.MIN_VALUE,s.INCREMENT_BY incr,s.CACHE_SIZE cch from sys.dba_sequences s where s.SEQUENCE_OWNER=? and s.SEQUENCE_NAME=?";
	public static File repWorkFile=null;
	public BufferedWriter repWriter = null;
	public BufferedWriter sqlSysWriter = null;
	public BufferedWriter sqlXadmSLWriter = null;
	static PreparedStatement ps;
	static PreparedStatement ps2;
	PreparedStatement ps3;
	PreparedStatement ps4;
	PreparedStatement ps5;
	static ResultSet rs;
	static ResultSet rs2;
	static ResultSet rs3;
	
public void sqlSL() throws IOException,SQLException{
	String scriptDest="2.XSTRMADMIN:Add necessary supplemental logging";
	this.log(new DateTime().toString(dtf)+" make sql-script to add supplemental logging");
	//delete current destination data
	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

	File sqlXadmSLWorkFile=new File(Main.cfg.outfile+"_XadmSL.sql.work");
	if (sqlXadmSLWorkFile.exists()){sqlXadmSLWorkFile.delete();}

	sqlXadmSLWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlXadmSLWorkFile))));
	sqlXadmSLWriter.write("-- run this script by xstream-admin user\n");
	StringBuilder sb= new StringBuilder();
	// Minimal database-level logging is added, while key-based database-level logging is dropped,
	// so the per-table groups below decide what is logged.
	sb.append("ALTER DATABASE ADD SUPPLEMENTAL LOG DATA\n");
	sb.append("/\n");
	sb.append("ALTER DATABASE DROP SUPPLEMENTAL LOG DATA (PRIMARY KEY, UNIQUE, FOREIGN KEY) COLUMNS\n");
	sb.append("/\n");
	int cnt=0;
	int lgn=0;
	// The passes run in the order N, U, I. lgn is carried across passes so log group names stay
	// unique: after 3 groups in the N pass, the U pass starts at xout_00004.
	for(int ri=2;ri>=0;ri--){
		String refreshed="";
		String ref="";
		if(ri==0){refreshed="I";ref=" new tables ";}
		if(ri==1){refreshed="U";ref=" changed tables ";}
		if(ri==2){refreshed="N";ref=" non-changed tabled ";}
		// Closes the statements left open by the previous pass before they are prepared again.
		ps.close();ps2.close();
		ps=pgconn.prepareStatement("select ora_schema,ora_table from "+Main.cfg.ora2pg_tab+" where exclude is null and refreshed='"+refreshed+"' order by 1");
		ps2=oraconn.prepareStatement("SELECT log_group_name FROM DBA_LOG_GROUPS WHERE OWNER=? and TABLE_NAME=?");
		rs=ps.executeQuery();
		int cntr=0;
		while(rs.next()){
			ps2.setString(1, rs.getString(1));
			ps2.setString(2, rs.getString(2));
			rs2=ps2.executeQuery();
			while(rs2.next()){
				if (cntr==0){sb.append("-- drop existing log groups for"+ref);sb.append('\n');}
				cnt++;
				cntr++;
				sb.append("alter table "+rs.getString(1)+"."+rs.getString(2)+" drop SUPPLEMENTAL LOG GROUP "+rs2.getString(1)+'\n');
				sb.append("/\n");
			}
			rs2.close();
		}
		rs.close();
		ps.close();

		// Tables with up to 32 chosen columns get a named log group. Wider tables, and tables
		// flagged supp_log_all, get ALL-column logging instead. A table whose flag is set to 'Y'
		// appears only in the last branch.
		String stmt="select 'alter table '||c.ora_schema||'.'||c.ora_table|| "+
			"' add SUPPLEMENTAL LOG GROUP "+Main.cfg.xout+"_'||to_char("+String.valueOf(lgn)+"+row_number() OVER(),'FM00000')||' ('||string_agg(c.ora_column,',')||') always' "+'\n'+ 
			"from "+Main.cfg.ora2pg_col+" c,"+Main.cfg.ora2pg_tab+" t where ((c.exclude is null and (" +'\n'+
			"((c.ident='Y' and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 where c2.ora_table=c.ora_table and c2.ident_u is not null ))" +'\n'+
			"or" +'\n'+
			"(c.ident_u='Y' and exists (select 1 from "+Main.cfg.ora2pg_col+" c3 where c3.ora_table=c.ora_table and c3.ident_u is not null ))" +'\n'+
			")" +'\n'+
			//bing col is always included
			")) or (','||t.condition_binds||',' like  '%,'||c.ora_column||',%' and t.condition_error is null)) and coalesce(t.supp_log_all,'N')!='Y' and t.refreshed='"+refreshed+"'"+ 
			" and t.ora_schema=c.ora_schema and t.ora_table=c.ora_table and t.exclude is null"+'\n'+ //table not excluded
            "group by c.ora_schema,c.ora_table having count(*)<=32"+'\n'+
            "union all"+'\n'+
            "select 'alter table '||c.ora_schema||'.'||c.ora_table|| ' add SUPPLEMENTAL LOG DATA (ALL) columns'"+'\n'+
            "from "+Main.cfg.ora2pg_col+" c,"+Main.cfg.ora2pg_tab+" t where ((c.exclude is null and ("+'\n'+
            "((c.ident='Y' and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 where c2.ora_table=c.ora_table and c2.ident_u is not null ))"+'\n'+
            "or"+'\n'+
            "(c.ident_u='Y' and exists (select 1 from "+Main.cfg.ora2pg_col+" c3 where c3.ora_table=c.ora_table and c3.ident_u is not null ))"+'\n'+
            ")"+'\n'+
            ")) or (','||t.condition_binds||',' like  '%,'||c.ora_column||',%' and t.condition_error is null)) and coalesce(t.supp_log_all,'N')!='Y' and t.refreshed='"+refreshed+"'"+
            " and t.ora_schema=c.ora_schema and t.ora_table=c.ora_table and t.exclude is null"+'\n'+
            "group by c.ora_schema,c.ora_table having count(*)>32"+'\n'+
            "union all"+'\n'+
            "select 'alter table '||t.ora_schema||'.'||t.ora_table|| ' add SUPPLEMENTAL LOG DATA (ALL) columns'"+'\n'+
            " from "+Main.cfg.ora2pg_tab+" t where supp_log_all='Y' and t.refreshed='"+refreshed+"'";
        ps = pgconn.prepareStatement(stmt);

        rs=ps.executeQuery();
        // cnt restarts in every pass, so the count logged at the end covers only the last pass
        // (new tables).
        cnt=0;
    	cntr=0;
    	while(rs.next()){
    		if (cntr==0){sb.append("-- create supplemental log groups for"+ref);}
    		sb.append('\n');
    		cnt++;
			cntr++;
			lgn++;
			sb.append(rs.getString(1));
			sb.append('\n');
			sb.append("/\n");
    	}
	}//for(int ri=2;ri>=0;ri--)
	
	sqlXadmSLWriter.write(sb.toString());
	//store the script in the scripts tables
	ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts +"(xout,destination,script,conn_info)values(?,?,?,?)");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.setString(3, sb.toString());
	// The script text is already bound, so the builder can be reused for conn_info: database, user
	// and encrypted password, one per line.
	sb.setLength(0);
	
	sb.append(Main.cfg.oradb);sb.append('\n');
	sb.append(Main.cfg.orauser);sb.append('\n');
	sb.append(Main.crypter.encrypt(Main.cfg.orapassword));
	ps.setString(4, sb.toString());

	ps.execute();
	ps.close();
	// This splits the stored script on newline-slash-newline, so every statement must be followed
	// by "\n/\n". Heading comment lines stay attached to the statement after them, and empty
	// pieces are dropped.
	ps=pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_script_rows +"(xout,destination,rown,script_row)select xout,destination,row_number()OVER()rown,script_row FROM(\n"+
	        "select s.xout,s.destination,"+
	        "  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts +" s\n"+
	        "where s.xout=? and s.destination=?) q where script_row!=''");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

	if (sqlXadmSLWriter != null){try{sqlXadmSLWriter.close();}catch(java.io.IOException e){}
		File outFile=new File(Main.cfg.outfile+"_XadmSL.sql");
		if(outFile.exists()){outFile.delete();}
		// The final file replaces the old one only after the database inserts succeed. An earlier
		// failure leaves just the .work file.
		sqlXadmSLWorkFile.renameTo(outFile);
		this.log(new DateTime().toString(dtf)+outFile.toString()+" prepared for "+cnt+" tables");
	}
}	//sqlSL

public void sqlAsSys() throws FileNotFoundException, IOException,SQLException{
	String scriptDest="1.SYS as SYSDBA:Create user and grants";
	this.log(new DateTime().toString(dtf)+" make sql-script for SYS user ");
	//delete current destination data
	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_scripts +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();
	
	ps = pgconn.prepareStatement("delete from "+Main.cfg.ora2pg_script_rows +" where xout=? and destination =?");
	ps.setString(1, Main.cfg.xout);
	ps.setString(2, scriptDest);
	ps.execute();
	ps.close();

		File sqlSysWorkFile=new File(Main.cfg.outfile+"_SYS.sql.work");
		if (sqlSysWorkFile.exists()){sqlSysWorkFile.delete();}
		sqlSysWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sqlSysWorkFile))));
		sqlSysWriter.write("-- run this script by SYS as SYSDBA\n");
		// The new datafile goes into the directory of the first USERS datafile. For example,
		// /u01/data/users01.dbf gives /u01/data/<oraxuser>.dbf. If no row is found, the bare file
		// name is used.
		ps=oraconn.prepareStatement("select file_name from dba_data_files where tablespace_name='USERS'");
		rs=ps.executeQuery();
		String[] farr=null;
		String slash="/";
		if(rs.next()){
			// Paths without '/' are treated as Windows paths and rebuilt with '\'.
			if(rs.getString(1).indexOf("/")>-1){farr=rs.getString(1).split("/");}
			else{farr=rs.getString(1).split("\\\\");slash="\\";}
		}
		rs.close();ps.close();
		String fn="";
		if (farr!=null){
			// Stops before the last element, so the original file name is dropped.
			for(int i=0;i<farr.length-1;i++){fn=fn+farr[i]+slash;}
		}
		fn=fn+Main.cfg.oraxuser+".dbf";
		StringBuilder sb= new StringBuilder();
		sb.append("CREATE TABLESPACE "+Main.cfg.oraxuser+"_tbs DATAFILE '"+fn+"' SIZE 25M REUSE AUTOEXTEND ON MAXSIZE "+ 
			"UNLIMITED" +'\n');
		sb.append("/\n");
		sb.append("alter session set \"_ORACLE_SCRIPT\"=true\n");
		sb.append("/\n");
		sb.append("CREATE USER "+Main.cfg.oraxuser+" IDENTIFIED BY "+Main.cfg.oraxpassword+" DEFAULT TABLESPACE "+
			Main.cfg.oraxuser+"_tbs QUOTA UNLIMITED ON "+Main.cfg.oraxuser+"_tbs"+'\n');
		sb.append("/\n");
		sb.append("GRANT CREATE SESSION TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("GRANT DBA TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("GRANT SELECT ANY TABLE TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("GRANT ALTER ANY TABLE TO "+Main.cfg.oraxuser+'\n');
		sb.append("/\n");
		sb.append("BEGIN DBMS_XSTREAM_AUTH.GRANT_ADMIN_PRIVILEGE("+
				"grantee=>'"+Main.cfg.oraxuser+"',"+
				"privilege_type=>'CAPTURE',"+					
				"grant_select_privileges => TRUE);END;\n");
		sb.append("/\n"+
			"alter system set enable_goldengate_replication=true\n"
			);
		sb.append("/\n");

		sqlSysWriter.write(sb.toString());
		//store the script in the scripts tables
		ps = pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_scripts +"(xout,destination,script)values(?,?,?)");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.setString(3, sb.toString());
		ps.execute();
		ps.close();
		ps=pgconn.prepareStatement("insert into "+Main.cfg.ora2pg_script_rows +"(xout,destination,rown,script_row)"+
				"select xout,destination,row_number()OVER()rown,script_row FROM(\n"+
		        "select s.xout,s.destination,"+
		        "  regexp_split_to_table( s.script,chr(10)||'/'||chr(10)) script_row from "+Main.cfg.ora2pg_scripts +" s\n"+
		        "where s.xout=? and s.destination=?) q where script_row!=''");
		ps.setString(1, Main.cfg.xout);
		ps.setString(2, scriptDest);
		ps.execute();
		ps.close();

		if (sqlSysWriter != null){try{sqlSysWriter.close();}catch(java.io.IOException e){}
			File outFile=new File(Main.cfg.outfile+"_SYS.sql");
			if(outFile.exists()){outFile.delete();}
			sqlSysWorkFile.renameTo(outFile);
			this.log(new DateTime().toString(dtf)+outFile.toString()+" prepared.");
	}
}
public void seqOra2Pg() throws SQLException,IOException{
	this.log("Altering postgres sequence");
	// With autocommit on, each restart takes effect on its own, so one failing sequence does not
	// undo the others.
	pgtconn.setAutoCommit(true);
	ps=pgconn.prepareStatement("select ora_schema,ora_sequence,pg_schema,pg_sequence"+
		",format('%I',pg_schema)||'.'||format('%I',pg_sequence)"+
		" from "+Main.cfg.ora2pg_seq+" where exclude is null and problem is null");
	rs=ps.executeQuery();
	ps2=oraconn.prepareStatement(DBA_SEQ);
	ps3=pgtconn.prepareStatement(PG_SEQ);
	ps4=pgconn.prepareStatement("update "+Main.cfg.ora2pg_seq+
		" set  ora_last_value=?::numeric, ora_max_value=?::numeric, ora_min_value=?::numeric,"+
		" ora_incr=?::numeric, ora_cch=?::numeric," +
		" pg_last_value=?::numeric, pg_max_value=?::numeric, pg_min_value=?::numeric,"+
		" pg_incr=?::numeric, pg_cch=?::numeric," +
		" sql4set=?, err=?,dateora2pg=current_timestamp "+
		"where ora_schema=? and ora_sequence=?");
	int cnt=0;
	int errcnt=0;
	int okcnt=0;
	while(rs.next()){
		cnt++;
		String plv=null;	String pminv=null;	String pmaxv=null;	String pincr=null;	String pcch=null; 
		String olv=null;	String ominv=null;	String omaxv=null;	String oincr=null;  String occh=null;                      
		String sql4set=null;
		String err=null;
		ps2.setString(1, rs.getString(1));
		ps2.setString(2, rs.getString(2));
		rs2=ps2.executeQuery();
		//last_number returns oracle current max sequence value (if nocache)
		//Otherwise it returns next available cached value
		if(rs2.next()){
			olv=rs2.getString(1);omaxv=rs2.getString(2);ominv=rs2.getString(3);oincr=rs2.getString(4);occh=rs2.getString(5);
		}
		rs2.close();
        ps3.setString(1, rs.getString(3));
        ps3.setString(2, rs.getString(4));
        rs3=ps3.executeQuery();
        if(rs3.next()){
        	plv=rs3.getString(1);pmaxv=rs3.getString(2);pminv=rs3.getString(3);pincr=rs3.getString(2);pcch=rs3.getString(4);
        }
        rs3.close();
		// The values are compared as BigDecimal, not as text or long: "1001" sorts below "950" as
		// a string, and sequence limits can exceed the long range. The Postgres sequence is only
		// ever moved forward, for example to restart with 1001 when it stands at 950.
		if(olv!=null && plv!=null && new java.math.BigDecimal(olv).compareTo(new java.math.BigDecimal(plv))>0){
			sql4set="alter sequence "+rs.getString(5)+" restart with "+olv;
			try{
				ps5 = pgtconn.prepareStatement(sql4set);
				ps5.execute();
				okcnt++;
				err="ok";
			}catch(SQLException ex){
				err=ex.toString();
				errcnt++;
			}finally{
				try{ps5.close();}catch(SQLException ex){}
			}
			// Only sequences that are actually restarted get their Oracle and Postgres figures
			// recorded. Rows where either side is missing or Postgres is already ahead stay
			// untouched.
			ps4.setString(1, olv);
			ps4.setString(2, omaxv);
			ps4.setString(3, ominv);
			ps4.setString(4, oincr);
			ps4.setString(5, occh);
			ps4.setString(6, plv);
			ps4.setString(7, pmaxv);
			ps4.setString(8, pminv);
			ps4.setString(9, pincr);
			ps4.setString(10, pcch);
			ps4.setString(11, sql4set);
			ps4.setString(12, err);
			
			ps4.setString(13, rs.getString(1));
			ps4.setString(14, rs.getString(2));
			
			ps4.execute();
    	}
	}
	this.log(okcnt+" sequences successfully altered. "+errcnt+" with errors");
	if (repWriter != null){
		this.log("Programm complete");
		
		try{repWriter.close();}catch(java.io.IOException e){}
		File outFile=new File(Main.cfg.outfile+".rep");
		if(outFile.exists()){outFile.delete();}
		repWorkFile.renameTo(outFile);
	}
	// This closes the shared static connections, so no method of this class can use them
	// afterwards.
	pgconn.close();pgtconn.close();oraconn.close();
}



}
