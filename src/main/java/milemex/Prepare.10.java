package milemex;

import com.ezylang.evalex.Expression;
import com.ezylang.evalex.data.EvaluationValue;
import com.ezylang.evalex.parser.ParseException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

public class Prepare {

	static Connection pgconn;
	static Connection oraconn;
	static PreparedStatement pstoi;
	static ResultSet rstoi;
	
	static PreparedStatement ps;
	static PreparedStatement ps2;
	PreparedStatement ps3, ps4;
	static ResultSet rs, rs2;
	ResultSet rs4;

	String problem12 = null;
	
	/**
	 * Checks each replication condition against its column metadata and up to three sample rows,
	 * then stores binds, error, supp_log_all and refreshed.
	 */
	void checkReplicationCondition() throws SQLException, IOException, Exception {

		HashSet<String> varsl = new HashSet<String>();
		Parser parser = null;
		CompilerEnvirons CE = null;
		ErrorCollector EC = null;
		
		ps=pgconn.prepareStatement("alter table "+Main.cfg.ora2pg_tab+" add column if not exists condition_error text");
		ps.execute();
		ps.close();
		
		HashMap<String, Object> udc = null;
		Script scr;
		Context cx;
		ScriptableObject scope;
		Expression exp;
		// A cleared condition must not keep its supplemental-logging flag or engine.
		ps=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set supp_log_all=null, condition_engine=null where (supp_log_all is not null or condition_engine is not null) and (condition is null or condition='')");
		ps.execute();
		ps.close();
		ps=pgconn.prepareStatement("select ora_schema,ora_table,problem,exclude,condition,condition_error,condition_binds,supp_log_all,refreshed,condition_engine from "+Main.cfg.ora2pg_tab+" where condition is not null ");
		ps2=pgconn.prepareStatement("select ora_column,ora_tc,ora_type from "+Main.cfg.ora2pg_col+" where ora_schema=? and ora_table=?");
		ps3=pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set condition_binds=?,condition_error=?,supp_log_all=?,refreshed=? where ora_schema=? and ora_table=?");
		rs=ps.executeQuery();
		String engine;
		String old_cond_binds, cond_binds;
		String old_cond_err, cond_err;
		String old_supp_log_all, supp_log_all;
		String badTypes;
		String old_refreshed;
		int cnt = 0;
		int cnterr = 0;
		while (rs.next()) {
			engine = rs.getString(10);
			old_cond_err = rs.getString(6);
			old_cond_binds = rs.getString(7);
			old_supp_log_all = rs.getString(8);
			old_refreshed = rs.getString(9);
			cnt++;
			// Constants are loaded once, only when the first condition exists.
			if (cnt==1) { 
				log("Check replication conditions");
				udc = replicator.getUserDefinedConstants4EvalEx(pgconn, oraconn);
			}
			// Parameters 3 to 6 are preset from the stored row so that every error path, which
			// sets only 1 and 2, keeps supp_log_all and refreshed as they were.
			ps3.setString(3, old_supp_log_all);
			ps3.setString(4, old_refreshed);
			ps3.setString(5, rs.getString(1));
			ps3.setString(6, rs.getString(2));
			ps2.setString(1, rs.getString(1));
			ps2.setString(2, rs.getString(2));
			cond_binds = null;
			cond_err = null;
			supp_log_all = null;
			HashMap<String, String> oratc = new HashMap<String, String>();
			HashMap<String, String> oratype = new HashMap<String, String>();
			rs2 = ps2.executeQuery();
			while (rs2.next()) {
				oratc.put(rs2.getString(1), rs2.getString(2));
				oratype.put(rs2.getString(1), rs2.getString(3));
			}
			rs2.close();

			exp = new Expression(rs.getString(5));
			Set<String> vars = null;
			if (engine.equals("EvalEx")) {
				try {
					Set<String> varsl1 = exp.getUsedVariables();
					if (varsl1!=null) {
						vars = new HashSet<String>();
						for (String vl : varsl1) {
							// Names are upper-cased to match the column keys, so user-defined
							// constants are found only under upper-case keys.
							vars.add(vl.toUpperCase());
						}
					}
				}
				catch (ParseException pex) {
					ps3.setNull(1, Types.CHAR);
					ps3.setString(2, pex.getMessage());
					ps3.execute();
					cnterr++;
					continue;
				}				
			}
			else {
				try {
					CE = CompilerEnvirons.ideEnvirons();
					EC = new ErrorCollector();
					CE.setErrorReporter(EC);
					parser = new Parser(CE, EC);
					AstNode node = parser.parse(rs.getString(5), "<"+rs.getString(1)+"."+rs.getString(2)+">", 1);
					// The set is shared between rows and must be emptied before each parse. Every
					// Name node counts, so any identifier that is not a column, constant or
					// reserved name is reported as an unknown column.
					varsl.clear();
					// collects every name used in the script
					class RJSVisitor implements NodeVisitor {
						public boolean visit(AstNode node) {
							if (node instanceof Name) {
								varsl.add(node.getString());
							}
							return true;
						}
					}
					node.visit(new RJSVisitor());
					if (varsl!=null && varsl.size()>0) {
						vars = new HashSet<String>();
						for (String vl : varsl) {
							vars.add(vl.toUpperCase());
						}
					}

				}
				catch (Exception pex) {
					ps3.setNull(1, Types.CHAR);
					ps3.setString(2, pex.getMessage());
					ps3.execute();
					cnterr++;
					continue;		
				}
				
			}
			

			HashMap<String, Object> vars2eval = new HashMap<String, Object>();
			if (vars==null) {
				ps3.setNull(1, Types.CHAR);
				ps3.setString(2, "Condition not contains variables");
				ps3.execute();
				cnterr++;
				continue;		
			}
			
			badTypes = null;
			for (String var : vars) {
				// These reserved names are bound per sample row below and are never columns.
				if (var.toUpperCase().equals("OLD") || var.toUpperCase().equals("NEW") || var.toUpperCase().equals("INSERT") || var.toUpperCase().equals("UPDATE") || var.toUpperCase().equals("DELETE") || var.toUpperCase().equals("I_U_D")) {
					continue;
				}
				if (!oratc.containsKey(var.toUpperCase())) {
					if (udc!=null && udc.containsKey(var)) {
						vars2eval.put(var, udc.get(var));
						continue;
					}
					if (cond_err==null) {
						cond_err = var;
					}
					else {
						cond_err+= ", " + var;
					}
					continue;
				}
				// Only type classes S, N and D can be bound, and CLOB, NCLOB and LONG are rejected
				// even inside them.
				if (!(oratc.get(var.toUpperCase()).equals("S") || oratc.get(var.toUpperCase()).equals("N") || oratc.get(var.toUpperCase()).equals("D")) || oratype.get(var.toUpperCase()).equals("CLOB") || oratype.get(var.toUpperCase()).equals("NCLOB")  || oratype.get(var.toUpperCase()).equals("LONG")) {
					if (badTypes==null) {
						badTypes = var;
					}
					else {
						badTypes+= ", " + var;
					}
					continue;
				}
				// The null is a placeholder filled from the sample rows; binds are joined without
				// spaces, as in "A,B", in set order.
				vars2eval.put(var,null);
				if (cond_binds==null) {
					cond_binds = var;
				}
				else {
					cond_binds+= "," + var;
				}
			}
			// Unknown names are reported before type problems, and a failed check stores no binds.
			if (cond_err != null) {
				cond_err = "Unknown column: " + cond_err;
				ps3.setNull(1, Types.CHAR);
				ps3.setString(2, cond_err);
				ps3.execute();
				cnterr++;
				continue;
			}

			if (badTypes != null) {
				cond_err = "Unsupported datatype column: " + badTypes;
				ps3.setNull(1, Types.CHAR);
				ps3.setString(2, cond_err);
				ps3.execute();
				cnterr++;
				continue;
			}
			
			// Each column is aliased in quotes to its own name so the sample row can be read by
			// that exact name, for example select AMOUNT "AMOUNT" from S.T where rownum<4.
			StringBuilder stmt = new StringBuilder("select ");
			int i=0;
			for (String c : vars2eval.keySet()) {
				if (!oratc.containsKey(c)) {
					continue;
				}
				if (i>0) {
					stmt.append(", ");
				}
				i++;
				stmt.append(c);
				stmt.append(" \"");
				stmt.append(c);
				stmt.append("\"");
			}
			stmt.append(" from ");
			stmt.append(rs.getString(1));
			stmt.append(".");
			stmt.append(rs.getString(2));
			// Oracle 12 and later accept the fetch-first clause; older versions limit the sample
			// with rownum.
			if (oraconn.getMetaData().getDatabaseMajorVersion()>=12) {
				stmt.append(" fetch first 3 rows only");	
			}
			else {
				stmt.append(" where rownum<4");
			}
			// An SQLException in here leaves the table row as it was and is not counted as an
			// error.
			try {
				ps4 = oraconn.prepareStatement(stmt.toString());
				rs4 = ps4.executeQuery();
				// NEW and OLD are the indexes into each column's two-element pair: index 0 holds
				// the old value and index 1 the new one, so an insert has a null old value, an
				// update has equal values and a delete has a null new value.
				vars2eval.put("NEW", 1);
				vars2eval.put("OLD", 0);
				int rn=0;
				// sample rows 1..3 are tested as insert, update and delete
				while (rs4.next()) {
					// At most three rows are fetched, so the default branch never runs.
					switch (++rn) {
					case 1:
						vars2eval.put("INSERT",true);
						vars2eval.put("UPDATE",false);
						vars2eval.put("DELETE",false);
						vars2eval.put("I_U_D","I");
						break;
					case 2:
						vars2eval.put("INSERT",false);
						vars2eval.put("UPDATE",true);
						vars2eval.put("DELETE",false);
						vars2eval.put("I_U_D","U");
						break;
					case 3:
						vars2eval.put("INSERT",false);
						vars2eval.put("UPDATE",false);
						vars2eval.put("DELETE",true);
						vars2eval.put("I_U_D","D");
						break;
					default:
					}
					// Only values of keys that already exist are replaced during this iteration,
					// so the map is not structurally changed.
					for (String var : vars2eval.keySet()) {
						if (!oratc.containsKey(var)) {
							continue;
						}
						String tc = oratc.get(var.toUpperCase());
						switch (tc) {
						case "S":
							if (engine.equals("EvalEx")) {					
								ArrayList<String> sl = new ArrayList<String>();
								if (rn==1) {
									sl.add(null);
									sl.add(rs4.getString(var));
								}
								if (rn==2) {
									sl.add(rs4.getString(var));
									sl.add(rs4.getString(var));
								}
								if (rn==3) {
									sl.add(rs4.getString(var));
									sl.add(null);
								}
								vars2eval.put(var, sl);
							}
							else {
								String[] sa = new String[2];
								if (rn==1) {
									sa[0] = null;
									sa[1] = rs4.getString(var);
								}
								if (rn==2) {
									sa[0] = rs4.getString(var);
									sa[1] = rs4.getString(var);
								}
								if (rn==3) {
									sa[0] = rs4.getString(var);
									sa[1] = null;
								}
								vars2eval.put(var, sa);
							}
							break;
						case "N":
							if (engine.equals("EvalEx")) {					
								ArrayList<BigDecimal> nl = new ArrayList<BigDecimal>();
								if (rn==1) {
									nl.add(null);
									nl.add(rs4.getBigDecimal(var));
								}
								if (rn==2) {
									nl.add(rs4.getBigDecimal(var));
									nl.add(rs4.getBigDecimal(var));
								}
								if (rn==3) {
									nl.add(rs4.getBigDecimal(var));
									nl.add(null);
								}
								vars2eval.put(var, nl);
							}
							else {
								BigDecimal[] na = new BigDecimal[2];
								if (rn==1) {
									na[0] = null;
									na[1] = rs4.getBigDecimal(var);
								}
								if (rn==2) {
									na[0] = rs4.getBigDecimal(var);
									na[1] = rs4.getBigDecimal(var);
								}
								if (rn==3) {
									na[0] = rs4.getBigDecimal(var);
									na[1] = null;
								}
								vars2eval.put(var, na);
							}
							break;
						case "D":
							if (engine.equals("EvalEx")) {					
								ArrayList<Long> dl = new ArrayList<Long>();
								if (rn==1) {
									dl.add(null);
									dl.add(rs4.getTimestamp(var).getTime());
								}
								if (rn==2) {
									dl.add(rs4.getTimestamp(var).getTime());
									dl.add(rs4.getTimestamp(var).getTime());
								}
								if (rn==3) {
									dl.add(rs4.getTimestamp(var).getTime());
									dl.add(null);
								}
								vars2eval.put(var, dl);
							}
							else {
								Long[] da = new Long[2];
								if (rn==1) {
									da[0] = null;
									da[1] = rs4.getTimestamp(var).getTime();
								}
								if (rn==2) {
									da[0] = rs4.getTimestamp(var).getTime();
									da[1] = rs4.getTimestamp(var).getTime();
								}
								if (rn==3) {
									da[0] = rs4.getTimestamp(var).getTime();
									da[1] = null;
								}
								vars2eval.put(var, da);
							}
							break;
						}
					}
					// The result must be boolean or one of the strings I, U, D or N; any of these
					// strings sets supp_log_all to "Y".
					if (engine.equals("EvalEx")) {					
						try {
							EvaluationValue eval = exp.withValues(vars2eval).evaluate();
							if (!eval.isBooleanValue() && !eval.isStringValue()) {
								cond_err = "Condition is not boolean or string expression: " + eval.getDataType();
							}
							if (eval.isStringValue()) {
								if ("I".equals(eval.getStringValue()) || "U".equals(eval.getStringValue()) || "D".equals(eval.getStringValue())|| "N".equals(eval.getStringValue())) {
									supp_log_all = "Y";
								}
								else {
									cond_err = "String expression must be equals \"I\" or \"U\" or \"D\" or \"N\""; 
								}
							}
							
							// This moves on to the next sample row even when a check above set
							// cond_err; only an exception reaches the break below.
							continue;
						}
						catch (Exception pex) {
					    	// The full stack trace is stored as the error text.
					    	StringWriter writer = new StringWriter();
					    	PrintWriter printWriter = new PrintWriter(writer);
					    	pex.printStackTrace(printWriter);
					    	printWriter.flush();
					    	cond_err = writer.toString();
						}
		
					}
					else {
						try {
							cx = Context.enter();
				            scope = cx.initStandardObjects();
				            cx.setOptimizationLevel(9);
				            for (String v : vars2eval.keySet()) {
				                scope.put(v, scope, vars2eval.get(v));
				            }
				            // The script is compiled again for each sample row.
				            scr = cx.compileString(rs.getString(5), "", 1, null);
				            Object o2 = scr.exec(cx, scope);
				            if (!(o2 instanceof Boolean) && !(o2 instanceof String)) {
								cond_err = "Condition is not boolean or string expression: " + o2.getClass().getName();
							}
				            if (o2 instanceof String) {
				            	if ("I".equals((String)o2) || "U".equals((String)o2) || "D".equals((String)o2) || "N".equals((String)o2)) {
									supp_log_all = "Y";
								}
								else {
									cond_err = "String expression must be equals \"I\" or \"U\" or \"D\" or \"N\""; 
								}
				            }

				            continue;
						}
						catch (Exception pex) {
					    	StringWriter writer = new StringWriter();
					    	PrintWriter printWriter = new PrintWriter(writer);
					    	pex.printStackTrace(printWriter);
					    	printWriter.flush();
					    	cond_err = writer.toString();
						}
					}
					// Reached only after an exception, so the first failing row ends the test.
					break;
				}
				rs4.close();
				ps4.close();
				ps3.setString(1, cond_binds);
				ps3.setString(2, cond_err);
				ps3.setString(3, supp_log_all);
				// Refreshed becomes "U" only when it was "N" and at least one of binds, error or
				// supp_log_all changed; otherwise the stored value is written back.
				if (old_refreshed.equals("N") && (!CompareStr(old_cond_binds,cond_binds) || !CompareStr(old_cond_err,cond_err) || !CompareStr(old_supp_log_all,supp_log_all))) {
					ps3.setString(4, "U");
				}
				ps3.executeUpdate();
			}
			catch (SQLException sqlex) {
			}
		}
		log(cnt+" conditions found. "+cnterr+" with errors.");
		ps.close();
		ps2.close();
		ps3.close();
		if (ps4!=null) {
			ps4.close();
		}

		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table,condition,condition_error from "+Main.cfg.ora2pg_tab+" where condition_error is not null order by 1");
		rs=ps.executeQuery();
		cnt = 0;
		while (rs.next()) {
			if (cnt==0) {
				log("ERRORS:");
			}
			cnt++;
			log(" ");
    		log("   Table:     " + rs.getString(1));
    		log("   Condition: " + rs.getString(2));
    		log("   Error:     " + rs.getString(3));
		}
		rs.close();
		ps.close();

	}

    /**
     * Null-safe equality; two nulls are equal.
     */
    static boolean CompareStr(String s1, String s2) {
    	if (s1==null && s2==null) return true;
    	if (s1!=null && s2==null) return false;
    	if (s1==null && s2!=null) return false;
    	if (s1.equals(s2)) return true;
		return false;    		
    }

 	/**
 	 * Returns the first column of the first row of pstoi for this name, or the name itself when
 	 * the query fails or returns no row.
 	 */
 	static String toi(String name) {
		String rc = name;
		try {
			pstoi.setString(1, name);
			rstoi = pstoi.executeQuery();
			rstoi.next();
			rc = rstoi.getString(1);
		} catch (SQLException ex) {
			try {
				rc = name;
				rstoi.close();
			} catch (SQLException ey) {}
		}
		finally {
			try {
				rstoi.close();
			} catch (SQLException ex) {}
		}
		return rc;
	}

	/**
	 * Appends the message on a new line, or starts over when nothing is held yet.
	 */
	void setProblem(String p) {
		if (problem12==null || problem12.equals("")) {
			problem12=p;
		}
		else {
			problem12+="\n"+p;
		}
	}

}
