package milemex;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Checks the user-written discard queries stored in the ora2pg table against the live source
 * databases and records the outcome per table.
 */
public class Prepare {
    static Connection pgtconn;
    static Connection oraconn;
    static Connection pgconn;

    static PreparedStatement ps;

    static ResultSet rs;

    PreparedStatement ps4;

    PreparedStatement ps5;

    static PreparedStatement ps2;

    static ResultSet rs2;

    ResultSet rs5;

    PreparedStatement ps8;

    ResultSet rs4;

    PreparedStatement ps3;

    /**
     * Recompiles every discard query, test-runs it once, and writes binds, compiled text and error
     * back. Afterwards it logs every table whose discard query has an error.
     */
    void checkDiscardQuery() throws SQLException, IOException {
        // Clears results left over from a removed discard query, so the error report at the end
        // only shows tables that still have one.
        ps=Prepare.pgconn.prepareStatement("update "+ Main.cfg.ora2pg_tab +" set discard_mode=null,discard_error=null,discard_cmpld=null,discard_upd_src=null where discard is null"); 
        ps.execute();ps.close();
        ps=Prepare.pgconn.prepareStatement("select ora_schema,ora_table,problem,exclude,discard,discard_error,discard_binds,discard_cmpld,refreshed,discard_mode,pg_name,discard_db from "+ Main.cfg.ora2pg_tab +" where discard is not null ");
        ps2=Prepare.pgconn.prepareStatement("select pg_column,ora_type,ora_tc from "+ Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=? and exclude is null and pg_column is not null and ora_column is not null");
        ps8=Prepare.pgconn.prepareStatement("select ora_column,ora_type,ora_tc from "+ Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=? and exclude is null and pg_column is not null and ora_column is not null");
        ps3=Prepare.pgconn.prepareStatement("update "+ Main.cfg.ora2pg_tab +" set discard_binds=?,discard_cmpld=?,discard_error=?,refreshed=? where ora_schema=? and ora_table=?");

        rs=ps.executeQuery();
        int cnt=0;
        int cnterr=0;
        while(rs.next()) {
            Connection ddb=pgtconn;
            String discard_db=rs.getString(12);
            // An empty or missing discard_db means the query runs on the PostgreSQL side. Any
            // value other than pg uses the ora_column lookup and the schema.table select below.
            if(discard_db==null || discard_db.equals(""))
                discard_db="pg";
            if(discard_db.equals("ora"))
                ddb=oraconn;
            String discard=rs.getString(5);
            String old_disc_err=rs.getString(6);
            String old_disc_binds=rs.getString(7);
            String old_disc_cmpld=rs.getString(8);
            String old_refreshed=rs.getString(9);
            String disc_err=null;
            String disc_binds=null;
            String disc_cmpld=null;
            if(++cnt==1)
                log("Check discarding queryes");
            // ps3 is reused across rows, so the old refreshed value is reset here each time.
            // Otherwise a "U" set for an earlier row would carry over.
            ps3.setString(4,old_refreshed);
            ps3.setString(5,rs.getString(1));
            ps3.setString(6,rs.getString(2));
            // Pseudo-binds the parser accepts besides column names. They have no type entries, so
            // the type checks below never reject them.
            HashSet<String> names=new HashSet<>();
            names.add(":INSERT");
            names.add(":UPDATE");
            names.add(":DELETE");
            names.add(":I_U_D");
            HashMap<String,String> oratc=new HashMap<>();
            HashMap<String,String> oratype=new HashMap<>();
            // The pg path binds by pg_column names and the other path by ora_column names. The
            // names must match the columns of the table queried in the trial run.
            if(discard_db.equals("pg")) {
                ps2.setString(1,rs.getString(1));
                ps2.setString(2,rs.getString(2));
                rs2=ps2.executeQuery();
            }
            else {
                ps8.setString(1,rs.getString(1));
                ps8.setString(2,rs.getString(2));
                rs2=ps8.executeQuery();
            }
            while(rs2.next()) {
                // Prefixed with a colon so the names match the bind syntax the parser looks for.
                String name=":"+rs2.getString(1);
                oratc.put(name, rs2.getString(3));
                oratype.put(name, rs2.getString(2));
                names.add(name);
            }
            rs2.close();
            // The parser rewrites the query in place and returns the bind names it found
            StringBuilder cmpld=new StringBuilder(discard);
            ArrayList<String> binds=Main.SQLCondParser(names, cmpld);
            HashSet<String> badtypes=new HashSet<>();
            for(int i=0;i<binds.size();i++) {
                // Only the type classes S, N and D are accepted. A bind without an ora_tc entry
                // passes this check.
                if(oratc.containsKey(binds.get(i)) && !oratc.get(binds.get(i)).equals("S") && !oratc.get(binds.get(i)).equals("N") && !oratc.get(binds.get(i)).equals("D")) {
                    badtypes.add(binds.get(i));
                }
                // CLOB, NCLOB and LONG are rejected whatever their type class is.
                if(oratype.containsKey(binds.get(i)) && (oratype.get(binds.get(i)).equals("CLOB") || oratype.get(binds.get(i)).equals("NCLOB") || oratype.get(binds.get(i)).equals("LONG"))) {
                    badtypes.add(binds.get(i).substring(1).replace("[NEW]","").replace("[OLD]",""));
                }
            }
            if(badtypes.size()>0) {
                // HashSet order is unspecified, so for the same query the name order in this
                // message can differ between runs.
                disc_err="Unsupported datatypes for ";
                int i=0;
                for(String b:badtypes) {
                    if(++i>1)
                        disc_err+=", ";
                    disc_err+=b;
                }
            }
            // The comma list doubles as the select list of the trial query, for example "A,B"
            // gives "select A,B from ...". With no binds it is an empty string.
            disc_binds="";int i=0;
            for(String bn:binds) {
                if(++i>1)
                    disc_binds+=",";
                disc_binds+=bn;
            }
            disc_cmpld=cmpld.toString();
            if(disc_err==null) {
                // Trial run of the compiled query with values taken from one source row
                try {
                    // Column 11 is pg_name. The other path reads schema.table and only uses the
                    // first row fetched.
                    if(discard_db.equals("pg"))
                        ps4=ddb.prepareStatement("select " + disc_binds + " from " + rs.getString(11) + " limit 1");
                    else
                        ps4=ddb.prepareStatement("select " + disc_binds + " from " + rs.getString(1)+"."+rs.getString(2));
                    rs4=ps4.executeQuery();
                    // If the source table is empty the compiled query is not executed and no error
                    // is recorded.
                    if(rs4.next()) {
                        ps5=ddb.prepareStatement(disc_cmpld);
                        // Parameters are bound by position. The compiled query's placeholders must
                        // follow the same order as the bind list.
                        for(int ic=0;ic<rs4.getMetaData().getColumnCount();ic++) {
                            switch(rs4.getMetaData().getColumnType(ic+1)) {
                                case Types.LONGNVARCHAR:
                                case Types.NCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                    // The null check comes before the typed getter, because
                                    // getShort, getInt and similar getters return 0 for SQL NULL.
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.CHAR);
                                    else
                                        ps5.setString(ic+1, rs4.getString(ic+1));
                                    break;
                                case Types.BIT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BIT);
                                    else
                                        ps5.setBoolean(ic+1, rs4.getBoolean(ic+1));
                                    break;
                                case Types.TINYINT:
                                case Types.SMALLINT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.SMALLINT);
                                    else
                                        ps5.setShort(ic+1, rs4.getShort(ic+1));
                                    break;
                                case Types.BIGINT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BIGINT);
                                    else
                                        ps5.setLong(ic+1, rs4.getLong(ic+1));
                                    break;
                                case Types.BINARY:
                                    if(rs4.getBytes(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BINARY);
                                    else
                                        ps5.setBytes(ic+1, rs4.getBytes(ic+1));
                                    break;
                                case Types.NUMERIC:
                                    if(rs4.getBigDecimal(ic+1)==null)
                                        ps5.setNull(ic+1,Types.NUMERIC);
                                    else
                                        ps5.setBigDecimal(ic+1, rs4.getBigDecimal(ic+1));
                                    break;
                                case Types.DECIMAL:
                                    if(rs4.getBigDecimal(ic+1)==null)
                                        ps5.setNull(ic+1,Types.DECIMAL);
                                    else
                                        ps5.setBigDecimal(ic+1, rs4.getBigDecimal(ic+1));
                                    break;
                                case Types.INTEGER:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.INTEGER);
                                    else
                                        ps5.setInt(ic+1, rs4.getInt(ic+1));
                                    break;
                                case Types.FLOAT:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.FLOAT);
                                    else
                                        ps5.setFloat(ic+1, rs4.getFloat(ic+1));
                                    break;
                                case Types.DOUBLE:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.DOUBLE);
                                    else
                                        ps5.setDouble(ic+1, rs4.getDouble(ic+1));
                                    break;
                                case Types.BOOLEAN:
                                    if(rs4.getString(ic+1)==null)
                                        ps5.setNull(ic+1,Types.BOOLEAN);
                                    else
                                        ps5.setBoolean(ic+1, rs4.getBoolean(ic+1));
                                    break;
                                case Types.DATE:
                                    if(rs4.getDate(ic+1)==null)
                                        ps5.setNull(ic+1,Types.DATE);
                                    else
                                        ps5.setDate(ic+1, rs4.getDate(ic+1));
                                    break;
                                case Types.TIME:
                                case Types.TIME_WITH_TIMEZONE:
                                    if(rs4.getTime(ic+1)==null)
                                        ps5.setNull(ic+1,Types.TIME);
                                    else
                                        ps5.setTime(ic+1, rs4.getTime(ic+1));
                                    break;
                                case Types.TIMESTAMP:
                                case Types.TIMESTAMP_WITH_TIMEZONE:
                                    if(rs4.getTimestamp(ic+1)==null)
                                        ps5.setNull(ic+1,Types.TIMESTAMP);
                                    else
                                        ps5.setTimestamp(ic+1, rs4.getTimestamp(ic+1));
                                    break;
                                // Column types not listed leave their parameter unbound.
                                default:
                                    break;
                            }
                        }
                        rs5=ps5.executeQuery();
                        // Fetching one row forces execution. The result itself is ignored, and any
                        // SQLException becomes the stored error.
                        rs5.next();
                }}
                catch(SQLException ex) {
                    disc_err=ex.toString();
                }
                finally {
                    // These are fields kept across rows, so they may hold objects already closed
                    // for an earlier row. Closing a closed JDBC object has no effect.
                    if(rs5!=null)
                        rs5.close();
                    if(ps5!=null)
                        ps5.close();
                    if(rs4!=null)
                        rs4.close();
                    if(ps4!=null)
                        ps4.close(); 
                }
            }

            if(disc_err!=null)
                cnterr++;

            ps3.setString(1, disc_binds);
            ps3.setString(2, disc_cmpld);
            ps3.setString(3, disc_err);
            // refreshed is set to "U" only when binds, compiled text or error differ from the
            // stored values. Otherwise the old value is written back.
            if(!CompareStr(disc_binds, old_disc_binds) || !CompareStr(disc_err, old_disc_err) || !CompareStr(disc_cmpld, old_disc_cmpld)) {
                ps3.setString(4, "U");
            }
            ps3.execute();
        }
        rs.close();
        ps.close();
        ps2.close();
        ps8.close();
       ps3.close();
        log(cnt+" discarding query found. " + cnterr + " with errors.");
        ps.close();
        ps2.close();
        ps3.close();
        if(ps4!=null)
            ps4.close();

        // Lists errors across the whole table. Since every row with a discard query was just
        // rechecked, this reflects the current run.
        ps=Prepare.pgconn.prepareStatement("select ora_schema||'.'||ora_table,discard,discard_error from "+ Main.cfg.ora2pg_tab +" where discard_error is not null order by 1"); 
        rs=ps.executeQuery();
        cnt=0;
        while(rs.next()) {
            if(cnt==0)
                log("ERRORS:");
            cnt++;
            log(" ");
            log("   Table:     "+rs.getString(1));
            log("   Discarding query: "+rs.getString(2));
            log("   Error:     "+rs.getString(3));
        }
        rs.close();
        ps.close();
    }

}
