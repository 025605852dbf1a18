package milemex;

import com.ezylang.evalex.Expression;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

public class replicator implements Runnable {
	static final String NUMBER = "number";

	public HashMap<String, table> o2ptables = null;

	static Connection pgconn;
	static Connection pgtconn;
	static Connection oraconn;

	static ResultSet rs;
	static PreparedStatement ps;

	public ArrayList<Error4Hndl> errors4hndl = null;

	public long otimeMinusPtime = 0;
	public long otimeMinusJtime = 0;
	int splittedCount = 0;
	public String SetPgtTZ;
	public String SetPgTZ;
	HashMap<String, Object> udc= null;
	public HashMap<String, Integer> DiscardQueryMap = null;

	static String INSERR4SKIP = "insert into <table>(xout,slot_name,ora_schema,ora_table,dml_type,sqlcode,sqlstate,pg_constraint,condition,rule_no)"
			+ "values(?,?,?,?,?,?,?,?,?,?)";

	static final String READERR4HNDL = "select slot_name,ora_schema,ora_table,dml_type,sqlcode,sqlstate,pg_constraint,condition,rule_no,what_to_do from "
			+ Main.cfg.ora2pg_errhndl + " order by rule_no";

	public void createProcPar() {
		log("Create params table if not exists");
		try {
			ps = pgconn
					.prepareStatement("CREATE TABLE if not exists <table>(\n xout varchar(20) not null, param_code text not null,\n param_value text not null,\n param_type text not null,\n minv bigint,maxv bigint,unit text, primary key (xout,param_code))"
							.replace("<table>", Main.cfg.ora2pg_proc_par));
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when create params table", ex);
		}
	}

	/**
	 * Returns the first rule in list order that matches, or null when none matches or no rules are
	 * loaded. A null field in a rule matches anything; other fields must equal the error's, so the
	 * error must carry a value wherever the rule sets one.
	 */
	public synchronized Error4Hndl evalRules4HndlError(Error4Hndl es) {
		Error4Hndl eh = null;
		if (errors4hndl != null)
			for (Error4Hndl res : errors4hndl) {
				if (res.slot != null)
					if (!es.slot.equals(res.slot))
						continue;
				if (res.ora_schema != null)
					if (!es.ora_schema.equals(res.ora_schema))
						continue;
				if (res.ora_table != null)
					if (!es.ora_table.equals(res.ora_table))
						continue;
				if (res.dml_type != null)
					if (!es.dml_type.equals(res.dml_type))
						continue;
				if (res.sqlcode != null)
					if (!es.sqlcode.equals(res.sqlcode))
						continue;
				if (res.sqlstate != null)
					if (!es.sqlstate.equals(res.sqlstate))
						continue;
				// A rule's constraint is only compared when the error has a constraint, so an
				// error without one passes this test.
				if (res.constraint != null)
					if (es.constraint != null)
						if (!es.constraint.equals(res.constraint))
							continue;
				eh = res;
				break;
			}
		return eh;
	}

	public void checkTimes() {
		log("Checking synchronization of oracle and postgres clocks");
		try {
			ps = oraconn
					.prepareStatement("select systimestamp,to_char(systimestamp,'TZH:TZM') from dual");
			// Local time is taken just before the Oracle query, so otimeMinusJtime includes the
			// query round trip.
			long now = System.currentTimeMillis();
			ZonedDateTime znow = ZonedDateTime.now();
			String jtz = znow.getOffset().toString();
			rs = ps.executeQuery();
			rs.next();
			String otz = rs.getString(2);
			if (!otz.equals(jtz)) {

			}

			Timestamp otime = rs.getTimestamp(1);
			otimeMinusJtime = otime.getTime() - now;
			rs.close();
			ps.close();
			// postgres
			ps = pgtconn
					.prepareStatement("select clock_timestamp(),to_char(clock_timestamp(),'TZH:TZM')");
			rs = ps.executeQuery();
			rs.next();
			Timestamp ptime = rs.getTimestamp(1);
			String ptz = rs.getString(2);

			rs.close();
			// With false as the third argument the setting lasts for the session, not only the
			// current transaction. The statement text is kept in the field.
			SetPgtTZ = "select set_config('TimeZone','" + otz + "',false)";
			PreparedStatement pstz = pgtconn.prepareStatement(SetPgtTZ);
			pstz.execute();
			pstz.close();
			rs = ps.executeQuery();
			rs.next();
			ptime = rs.getTimestamp(1);
			ptz = rs.getString(2);

			rs.close();
			// PostgreSQL can read a bare numeric offset with the POSIX sign convention, which
			// flips its direction. The second try turns '+' into '-'.
			if (!otz.equals(ptz)) {

				SetPgtTZ = SetPgtTZ.replace("+", "-");

				pstz = pgtconn.prepareStatement(SetPgtTZ);
				pstz.execute();
				pstz.close();
				rs = ps.executeQuery();
				rs.next();
				ptime = rs.getTimestamp(1);
				ptz = rs.getString(2);
				rs.close();
				if (!otz.equals(ptz)) {

				}
			}
			ps.close();

			ps = pgconn
					.prepareStatement("select clock_timestamp(),to_char(clock_timestamp(),'TZH:TZM')");
			rs = ps.executeQuery();
			rs.next();
			ptime = rs.getTimestamp(1);
			ptz = rs.getString(2);
			rs.close();
			// Measured before the zone is changed. Epoch milliseconds do not depend on the session
			// zone, but the value is measured again after the second try.
			otimeMinusPtime = otime.getTime() - ptime.getTime();
			SetPgTZ = "select set_config('TimeZone','" + otz + "',false)";
			pstz = pgconn.prepareStatement(SetPgTZ);
			pstz.execute();
			pstz.close();
			rs = ps.executeQuery();
			rs.next();
			ptime = rs.getTimestamp(1);
			ptz = rs.getString(2);

			rs.close();
			if (!otz.equals(ptz)) {

				SetPgTZ = SetPgTZ.replace("+", "-");

				pstz = pgconn.prepareStatement(SetPgTZ);
				pstz.execute();
				pstz.close();
				rs = ps.executeQuery();
				rs.next();
				ptime = rs.getTimestamp(1);
				ptz = rs.getString(2);
				rs.close();
				otimeMinusPtime = otime.getTime() - ptime.getTime();
				if (!otz.equals(ptz)) {

				}
			}
		} catch (SQLException ex) {

			fixError(
					"Error when checking synchronization of oracle and postgres clocks",
					ex);

		} catch (Exception ex) {

			fixError(
					"Error when checking synchronization of oracle and postgres clocks",
					ex);

		}
	}

	public synchronized Long insErr4Skip(Connection epgconn, Error4Hndl es) {
		Long rc = null;
		try {

			// A local statement, so the shared static ps used by the other methods is left alone.
			PreparedStatement ps = epgconn.prepareStatement(INSERR4SKIP);
			ps.setString(1, Main.cfg.xout);
			ps.setString(2, es.slot);
			ps.setString(3, es.ora_schema);
			ps.setString(4, es.ora_table);
			ps.setString(5, es.dml_type);
			ps.setString(6, String.valueOf(es.sqlcode));
			ps.setString(7, es.sqlstate);
			ps.setString(8, es.constraint);
			ps.setString(9, es.condition);
			ps.setLong(10, es.rule_no);
			ps.execute();
		} catch (SQLException ex) {
			fixError("Error when store scip error rule", ex);

		}
		return rc;
	}

	public synchronized void readError4Hndl() {
		errors4hndl = null;
		log("Read error skip rules");
		try {
			ps = pgconn.prepareStatement(READERR4HNDL);

			rs = ps.executeQuery();
			// If the table has no rows, errors4hndl stays null and evalRules4HndlError matches
			// nothing. Rows arrive ordered by rule_no, which fixes which rule is matched first.
			while (rs.next()) {
				if (errors4hndl == null) {
					errors4hndl = new ArrayList<Error4Hndl>();
				}
				Error4Hndl es = new Error4Hndl();
				es.slot = rs.getString(1);
				es.ora_schema = rs.getString(2);
				es.ora_table = rs.getString(3);
				es.dml_type = rs.getString(4);
				if (rs.getString(5) != null)
					es.sqlcode = Integer.valueOf(rs.getString(5));
				es.sqlstate = rs.getString(6);
				es.constraint = rs.getString(7);
				es.condition = rs.getString(8);
				es.rule_no = rs.getInt(9);
				es.what_to_do = rs.getString(10);

				errors4hndl.add(es);

			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {

			fixError("Error when reading error skip rules", ex);

		}
	}

	/**
	 * Runs each configured query on Oracle and keeps only column 1 of the first row. A query that
	 * returns no rows leaves its item out. Numbers become BigDecimal, and dates and timestamps
	 * become epoch milliseconds. Any other type throws and stops the whole load.
	 */
	public static HashMap<String, Object> getUserDefinedConstants4EvalEx(Connection pgc, Connection oc) throws SQLException, Exception {
		HashMap<String, Object> udc = new HashMap<String, Object>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		try {
			ps = pgc.prepareStatement("select item,query from " + Main.cfg.ora2pg_evalex_items_u);
			rs = ps.executeQuery();
			while (rs.next()) {
				ps2 = oc.prepareStatement(rs.getString(2));
				rs2 = ps2.executeQuery();
				if (rs2.next()) {
					Object o = rs2.getObject(1);
					if (o == null)
						udc.put(rs.getString(1), o);
					else if (o instanceof String) {
						udc.put(rs.getString(1), (String) o);
					} else if (o instanceof oracle.sql.CHAR) {
						udc.put(rs.getString(1), (String) o);
					} else if (o instanceof oracle.sql.NUMBER) {
						udc.put(rs.getString(1), ((oracle.sql.NUMBER) o).bigDecimalValue());
					} else if (o instanceof oracle.sql.BINARY_DOUBLE) {
						udc.put(rs.getString(1), ((oracle.sql.BINARY_DOUBLE) o).bigDecimalValue());
					} else if (o instanceof oracle.sql.BINARY_FLOAT) {
						udc.put(rs.getString(1), ((oracle.sql.BINARY_FLOAT) o).bigDecimalValue());
					} else if (o instanceof oracle.sql.DATE) {
						udc.put(rs.getString(1), ((oracle.sql.DATE) o).timestampValue().getTime());
					} else if (o instanceof Timestamp) {
						udc.put(rs.getString(1), ((Timestamp) o).getTime());
					} else if (o instanceof oracle.sql.TIMESTAMP) {
						udc.put(rs.getString(1), ((oracle.sql.TIMESTAMP) o).timestampValue().getTime());
					} else if (o instanceof oracle.sql.TIMESTAMPLTZ) {
						// Zone-aware Oracle timestamps need the connection to convert to an
						// instant.
						udc.put(rs.getString(1), ((oracle.sql.TIMESTAMPLTZ) o).timestampValue(oc).getTime());
					} else if (o instanceof oracle.sql.TIMESTAMPTZ) {
						udc.put(rs.getString(1), ((oracle.sql.TIMESTAMPTZ) o).timestampValue(oc).getTime());
					} else {
						String s = "Unsupported data type for user-defined constant " + rs.getString(1) + " " + ps2.getMetaData().getColumnTypeName(1);
						throw new Exception(s);
					}
				}
				rs2.close();
				ps2.close();
			}
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (rs2 != null)
					rs2.close();
				if (ps2 != null)
					ps2.close();
			} catch (SQLException e) {
			}
		}
		return udc;
	}

	public void readTablesDef() {
		Parser parser = null;
		HashSet<String> varsJS = new HashSet<String>();
		log("Read tables definitions from " + Main.cfg.ora2pg_tab);
		try {
			// The PostgreSQL driver only fetches by cursor with autocommit off, so setFetchSize
			// takes effect here. The finally block turns autocommit back on.
			pgconn.setAutoCommit(false);
			ps = pgconn.prepareStatement(READTAB);
			ps.setFetchSize(1000);
			rs = ps.executeQuery();
			while (rs.next()) {
				table t = new table();
				t.ora_schemaDora_table = rs.getString(1);

				t.pg_schema = rs.getString(2);
				t.pg_table = rs.getString(3);
				t.pg_name = rs.getString(4);
				// split,slot
				String split_u = rs.getString(5);
				String split = rs.getString(6);
				String slot_u = rs.getString(7);
				String slot = rs.getString(8);
				// Values from the _u columns override the defaults, and slot beats split when both
				// are set. At most one of split and slot ends up on the table.
				if (split_u != null && slot_u != null) {
					slot = slot_u;
					split = null;
				} else {
					if (split_u != null) {
						split = split_u;
						slot = null;
					} else if (slot_u != null) {
						split = null;
						slot = slot_u;
					}
				}
				if (split != null && slot != null) {
					split = null;
				}
				t.slot = slot;
				if (split != null)
					t.split = split.split(",");

				if (t.split != null)
					if (t.slot == null) {
						splittedCount++;
					}

				if ("Y".equals(rs.getString(9))) {
					t.ignore_updcnt0 = 'Y';
				}

				if ("C".equals(rs.getString(9))) {
					t.ignore_updcnt0 = 'C';
				}
				String cond = rs.getString(10);
				String cond_engine = rs.getString(13);

				// User-defined constants are loaded once, for the first table that has a
				// condition.
				if (cond != null) {
					if (udc == null) {
						udc = getUserDefinedConstants4EvalEx(pgconn, oraconn);
					}
					String cond_binds = rs.getString(11);
					String cond_error = rs.getString(12);
					if (cond_error != null) {
						Exception ex = new Exception("Replicaton condition has error for table " + t.ora_schemaDora_table);
						fixError("Please change replication condition for " + t.ora_schemaDora_table + " and start prepare_scrpts.sh", ex);
					}
					if (cond_binds == null) {
						Exception ex = new Exception("Replicaton condition not checked for table " + t.ora_schemaDora_table);
						fixError("Please start prepare_scrpts.sh", ex);
					}
					if (cond_engine.equals("EvalEx")) {
						t.cond_exp = new Expression(cond);
					} else {
						// Rhino's top optimization level is 9.
						t.ctx = Context.enter();
						t.scope = t.ctx.initStandardObjects();
						t.ctx.setOptimizationLevel(9);
					}
					// Each bind holds two slots, indexed by the OLD (0) and NEW (1) constants set
					// below.
					t.cond_binds = new HashMap<String, Object>();
					for (String b : cond_binds.split(",")) {
						if (cond_engine.equals("EvalEx")) {
							ArrayList<Object> al = new ArrayList<Object>();
							al.add(null);
							al.add(null);
							t.cond_binds.put(b, al);
						} else {
							Object[] aa= new Object[2];
							aa[0]=null;
							aa[1]=null;
							t.cond_binds.put(b, aa);
						}
					}
					Set<String> vars = null;
					if (cond_engine.equals("EvalEx")) {
						vars = t.cond_exp.getUsedVariables();
					} else {
						// A Rhino Parser can parse only once, so each condition gets a new one.
						if (parser == null) {
							parser = new org.mozilla.javascript.Parser();
						} else {
							parser.eof();
							parser = new org.mozilla.javascript.Parser();
						}
						vars = new HashSet<String>();

						AstNode node = parser.parse(cond, "<cmd>", 1);
						varsJS.clear();
						// collects the names used in the JavaScript condition
						class RJSVisitor implements NodeVisitor {
							public boolean visit(AstNode node) {
								if (node instanceof Name)
									varsJS.add(node.getString());
								return true;
							}
						}
						NodeVisitor visitor = new RJSVisitor();
						node.visit(visitor);
						for (String v : varsJS)
							vars.add(v);
					}

					for (String v : vars) {
						if (t.cond_binds.containsKey(v)) {

						} else {
							if (udc.containsKey(v))
								t.cond_binds.put(v, udc.get(v));
						}
					}
					// These go in after the binds and constants, so they replace any entry with
					// the same name.
					t.cond_binds.put("OLD", 0);
					t.cond_binds.put("NEW", 1);
					t.cond_binds.put("INSERT", false);
					t.cond_binds.put("UPDATE", false);
					t.cond_binds.put("DELETE", false);
					t.cond_binds.put("I_U_D", "");

					if (cond_engine.equals("JavaScript")) {
						// All binds must be in scope before compiling. The table name is the
						// script's source name in error messages.
						for (String v : t.cond_binds.keySet()) {
							t.scope.put(v, t.scope, t.cond_binds.get(v));
						}
						
						t.scrpt = t.ctx.compileString(cond, t.ora_schemaDora_table, 1, null);
					}
				}
				String discard = rs.getString(14);
				String discard_cmpld = rs.getString(15);
				String discard_binds = rs.getString(16);
				String discard_error = rs.getString(17);
				String discard_mode = rs.getString(18);
				String discard_upd_src = rs.getString(19);
				String discard_db = rs.getString(20);
				// A missing target database counts as PostgreSQL.
				if (discard_db == null || discard_db.equals("")) {
					discard_db = "pg";
				}
				if (discard != null) {
					if (discard_error != null) {
						Exception ex = new Exception("Discard query has error for table "
								+ t.ora_schemaDora_table);
						fixError("Please change discard query for " + t.ora_schemaDora_table + " and start prepare_scrpts.sh", ex);
					}
					if (discard_cmpld == null) {
						Exception ex = new Exception("Discard query not checked for table " + t.ora_schemaDora_table);
						fixError("Please start prepare_scrpts.sh", ex);
					}
					t.disc_cmpld = discard_cmpld;
					if (DiscardQueryMap == null) {
						DiscardQueryMap = new HashMap<String, Integer>();
					}
					// identical discard queries on the same database share one number
					if (DiscardQueryMap.containsKey(String.valueOf(discard_db.charAt(0)) + ":" + t.disc_cmpld)) {
						t.discQno = DiscardQueryMap.get(String.valueOf(discard_db.charAt(0)) + ":" + t.disc_cmpld);
					} else {
						int dqmsize = DiscardQueryMap.size();
						DiscardQueryMap.putIfAbsent(String.valueOf(discard_db.charAt(0)) + ":" + t.disc_cmpld, dqmsize);
						t.discQno = dqmsize;
					}
					t.disc_binds = discard_binds.split(",");
					// Mode, database and update source are kept as their first character only, so
					// each value must be non-empty.
					t.disc_mode = discard_mode.charAt(0);
					t.disc_db = discard_db.charAt(0);
					t.disc_upd_src = discard_upd_src.charAt(0);
				}
				if (o2ptables == null) {
					o2ptables = new HashMap<String, table>();
				}
				o2ptables.put(rs.getString(1), t);
			}
			rs.close();
			ps.close();
			ps = pgconn.prepareStatement(READCOL);
			ps.setFetchSize(1000);
			rs = ps.executeQuery();
			while (rs.next()) {
				column c = new column();
				c.ora_column = rs.getString(2);
				c.ora_type = rs.getString(3);
				c.ora_nullable = true;
				// Column 4 must be non-null, and only 'N' makes the Oracle column not nullable. A
				// null PostgreSQL flag counts as nullable.
				if (rs.getString(4).charAt(0) == 'N') {
					c.ora_nullable = false;
				}
				c.ora_len = Main.RStoInteger(rs, 5);
				c.ora_prec = Main.RStoInteger(rs, 6);
				c.ora_scale = Main.RStoInteger(rs, 7);
				c.ora_pk = Main.RStoInteger(rs, 8);
				c.ora_uk = Main.RStoInteger(rs, 9);
				c.pg_column = rs.getString(10);
				c.pg_column_name = rs.getString(11);
				c.pg_type = rs.getString(12);
				c.pg_nullable = true;
				if (rs.getString(13) != null) {
					if (rs.getString(13).charAt(0) == 'N') {
						c.pg_nullable = false;
					}
				}
				c.pg_len = Main.RStoInteger(rs, 14);
				c.pg_prec = Main.RStoInteger(rs, 15);
				c.pg_scale = Main.RStoInteger(rs, 16);
				c.pg_pk = Main.RStoInteger(rs, 17);
				c.pg_uk = Main.RStoInteger(rs, 18);
				c.pg_ukh = false;
				if (rs.getString(19) != null)
					if (rs.getString(19).charAt(0) == 'Y')
						c.pg_ukh = true;
				c.ident = false;
				if (rs.getString(20) != null)
					if (rs.getString(20).charAt(0) == 'Y')
						c.ident = true;
				c.ora_tc = rs.getString(22).charAt(0);
				c.pg_tc = rs.getString(23).charAt(0);

				c.pg_func = rs.getString(24);

				// Columns of tables that were not loaded are dropped.
				if (o2ptables.containsKey(rs.getString(1))) {
					table t = o2ptables.get(rs.getString(1));
					if (t.p2oCol == null)
						t.p2oCol = new HashMap<String, String>();
					t.p2oCol.put(c.pg_column, c.ora_column);
					if (t.o2pCol == null)
						t.o2pCol = new HashMap<String, column>();
					t.o2pCol.put(c.ora_column, c);
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			fixError("Error when reading table definitions", ex);
		}

		catch (Exception ex) {
			fixError("Error when reading table definitions", ex);
		}
		finally {
			// The map only lives for one read, so discard numbers start again at 0 on the next
			// call.
			if (DiscardQueryMap != null) {
				DiscardQueryMap.clear();
			}
			DiscardQueryMap = null;
			try {
				pgconn.setAutoCommit(true);
			} catch (SQLException e) {
			}
		}

		log(String.valueOf(o2ptables.size()) + " tables definitons readed.");
		int errcnt = 0;
		for (String tk : o2ptables.keySet()) {
			String[] splt = o2ptables.get(tk).split;
			if (splt != null)
				for (int si = 0; si < splt.length; si++) {
					// ROW_ID is accepted as a split key without being a column. Any other key must
					// be an Oracle column name of the table.
					if (splt[si].equals("ROW_ID") == false)
						if (o2ptables.get(tk).o2pCol.containsKey(splt[si]) == false) {
							log("Error: Table " + tk
									+ " spitted by unknown column " + splt[si]);

							errcnt++;
						}
				}
		}
		if (errcnt > 0) {
			Exception ex = new Exception(String.valueOf(errcnt) + " errors found");
			fixError("Tables uncorrect splitted", ex);
		}
	}

}
