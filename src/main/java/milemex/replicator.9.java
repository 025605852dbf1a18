package milemex;
import com.ezylang.evalex.data.EvaluationValue;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.streams.ColumnValue;
import oracle.streams.RowLCR;
import org.mozilla.javascript.Context;

public class replicator implements Runnable {

	@SuppressWarnings({ "deprecation" })
	public void bind(ColumnValue cv,column c,ArrayList<Object> binds,ArrayList<Integer> bindsTypes,StringBuilder sb)  throws SQLException
	{
		int numberType = Types.DECIMAL;
		// case labels are the LCR column data type codes
		switch(cv.getColumnDataType())
		{
		case 1: // CHAR
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((String)null);
				if(debug)DEBUG("CHAR = null");
			}
			else
			{
				binds.add(cv.getColumnData().stringValue(coraconn));
				if(debug)DEBUG("CHAR = "+cv.getColumnData().stringValue(coraconn));
			}
			break;
		case 2: // NUMBER
			numberType = Types.DECIMAL;
			switch(c.pg_type)
			{
			case "int8": numberType = Types.BIGINT;break;
			case "int4": numberType = Types.INTEGER;break;
			case "int2": numberType = Types.SMALLINT;break;
			}
			bindsTypes.add(numberType);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((BigDecimal)null);
				if(debug)DEBUG("NUMBER = null");
			}
			else
			{
				BigDecimal bd = cv.getColumnData().bigDecimalValue();
				if(c.pg_scale!=null)
					bd = bd.setScale(c.pg_scale, RoundingMode.HALF_UP);
				if(numberType == Types.DECIMAL)
					binds.add(bd);
				else
					if(numberType == Types.BIGINT)
						binds.add(bd.longValue());
					else
						if(numberType == Types.INTEGER)
							binds.add(bd.intValue());
						else
							if(numberType == Types.SMALLINT)
								binds.add(bd.shortValue());
				if(debug)DEBUG("NUMBER = "+String.valueOf(bd));
			}
			break;
		case 12: // DATE
			bindsTypes.add(Types.DATE);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((Timestamp)null);
				if(debug)DEBUG("DATE = null");
			}
			else
			{		
				// This binds as Types.DATE but passes the full Timestamp.
				binds.add(cv.getColumnData().timestampValue());
				if(debug)DEBUG("DATE = "+String.valueOf(cv.getColumnData().timestampValue()));
			}
			break;
		case 23: // RAW
			// A "::pg_type" cast goes after the placeholder in sb unless this is a multi-value
			// UPDATE, sb is null or the target is bytea. RAW is bound as BINARY, so only non-bytea
			// targets need the cast.
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && !c.pg_type.equals("bytea") && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			bindsTypes.add(Types.BINARY);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((byte[])null);
				if(debug)DEBUG("RAW = null");
			}
			else
			{
				binds.add(cv.getColumnData().getBytes());
				if(debug)DEBUG("RAW = "+String.valueOf(cv.getColumnData().getBytes()));
			}
			break;
		case 101: // BINARY_DOUBLE
			bindsTypes.add(Types.DOUBLE);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((Double)null);
				if(debug)DEBUG("BINARY_DOUBLE = null");
			}
			else
			{
				Double d = cv.getColumnData().doubleValue();
				if(c.pg_scale!=null)
				{
					double divizor = Math.pow(10,c.pg_scale);
					// Rounding to pg_scale decimals: 3.14159 with pg_scale 2 gives round(314.159)
					// = 314, and 314 / 100 = 3.14.
					d = (double)Math.round(d * divizor) / divizor;
				}
				binds.add(d);
				if(debug)DEBUG("BINARY_DOUBLE = "+String.valueOf(d));
			}
			break;
		case 100: // BINARY_FLOAT
			bindsTypes.add(Types.FLOAT);
			if(cv.getColumnData()==null ||cv.getColumnData().isNull() )
			{
				binds.add((Float)null);
				if(debug)DEBUG("FLOAT = null");
			}
			else
			{
				Float f = cv.getColumnData().floatValue();
				if(c.pg_scale!=null)
				{
					double divizor = Math.pow(10,c.pg_scale);
					// The rounded double goes through its decimal text, so the Float is the value
					// parsed from that text.
					f = Float.valueOf(String.valueOf((double)Math.round(f * divizor) / divizor));
				}
				binds.add(f);
				if(debug)DEBUG("FLOAT = "+String.valueOf(f));
			}
			break;
		case 181: // TIMESTAMPTZ
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull())
			{
				binds.add((String)null);
				if(debug)DEBUG("TIMESTAMPTZ = null");
			}
			else
			{
				StringBuilder sbtz = new StringBuilder();
				TIMESTAMPTZ tstz = (TIMESTAMPTZ)cv.getColumnData();
				Timestamp ts = tstz.timestampValue(coraconn);
				int nanos = ts.getNanos();
				// This zeroes the last pg_prec digits of the nanoseconds. For example, 123456789
				// ns with pg_prec 3 gives divizor 1000 and 123456000 ns.
				int divizor = (int) Math.pow(10, c.pg_prec);
				nanos = nanos / divizor;
				nanos = nanos * divizor;
				ts.setNanos(nanos);
				// The bound text is the Timestamp string, a space, then the offset, such as
				// "+03:00". The offset is read again from the same value.
				sbtz.append(ts.toString());
				sbtz.append(' ');sbtz.append(tstz.offsetDateTimeValue(coraconn).getOffset().toString());
				binds.add(sbtz.toString());
				if(debug)DEBUG("TIMESTAMPTZ = "+sbtz.toString());
			}
			// The value was bound as text (Types.CHAR), so the placeholder gets a "::pg_type"
			// cast. This is skipped for a multi-value UPDATE or when sb is null.
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		case 231: // TIMESTAMPLTZ
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null||  cv.getColumnData().isNull() )
			{
				binds.add((String)null);
				if(debug)DEBUG("TIMESTAMPLTZ = null");
			}
			else
			{
				StringBuilder sbtz = new StringBuilder();
				TIMESTAMPLTZ tsltz = (TIMESTAMPLTZ)cv.getColumnData();
				Timestamp ts = tsltz.timestampValue(coraconn);
				int nanos = ts.getNanos();
				int divizor = (int) Math.pow(10, c.pg_prec);
				nanos = nanos / divizor;
				nanos = nanos * divizor;
				ts.setNanos(nanos);
				sbtz.append(ts.toString());
				sbtz.append(' ');sbtz.append(tsltz.offsetDateTimeValue(coraconn).getOffset().toString());
				binds.add(sbtz.toString());
				if(debug)DEBUG("TIMESTAMPLTZ = "+sbtz.toString());
			}
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		case 182: // INTERVALYM
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((String)null);
				if(debug)DEBUG("INTERVALYM = null");
			}
			else
			{
				binds.add(cv.getColumnData().stringValue(coraconn));
				if(debug)DEBUG("INTERVALYM = "+cv.getColumnData().stringValue(coraconn));
			}
			// Interval text is bound as CHAR and relies on the same "::pg_type" cast as the
			// timestamp-with-zone cases.
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		case 183: // INTERVALDS
			bindsTypes.add(Types.CHAR);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((String)null);
				if(debug)DEBUG("INTERVALDS = null");
			}
			else
			{
				binds.add(cv.getColumnData().stringValue(coraconn));
				if(debug)DEBUG("INTERVALDS = "+cv.getColumnData().stringValue(coraconn));
			}
			if(!(DML.type.equals("UPDATE") && MultValUpdate) && sb!=null)
			{
				sb.append(':');sb.append(':');sb.append(c.pg_type);
			}
			break;
		case 180: // TIMESTAMP
			bindsTypes.add(Types.TIMESTAMP);
			if(cv.getColumnData()==null || cv.getColumnData().isNull() )
			{
				binds.add((Timestamp)null);
				if(debug)DEBUG("TIMESTAMP = null");
			}
			else
			{
				Timestamp ts = cv.getColumnData().timestampValue();
				int nanos = ts.getNanos();
				int divizor = (int) Math.pow(10, c.pg_prec);
				nanos = nanos / divizor;
				nanos = nanos * divizor;
				ts.setNanos(nanos);
				binds.add(ts);
				if(debug)DEBUG("TIMESTAMP = "+ts.toString());
			}
			break;
		}
	}
	

	public static void byteToHex(byte b,StringBuilder sb) {
		// Masking with 0xFF keeps negative bytes as valid indexes. For example, -1 gives "FF" and
		// 10 gives "0A", with the high nibble first.
		int v = b & 0xFF;
		sb.append(hexArray[v >>> 4]);sb.append(hexArray[v & 0x0F]);
	}

	private void bytesToHex(byte[] bytes,StringBuilder sb) {
		// The Java literal writes two backslashes and then "x" in front of the uppercase hex
		// digits.
		sb.append("\\\\x");
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			sb.append(hexArray[v >>> 4]);sb.append(hexArray[v & 0x0F]);
        }
	}
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	

	/**
	 * Returns true when the table has no bind map or no condition. Returns false when the
	 * condition says to skip or when evaluation throws.
	 */
	public boolean evaluateReplCond(table t,RowLCR lcr)
	{
		if(t.cond_binds!=null && (t.cond_exp!=null || t.scrpt!=null))
		{
			if(debug) DEBUG("Evaluate replcation condition "+(t.cond_exp!=null ? t.cond_exp.getExpressionString() : ""));
			// The operation flags are refreshed on every call before the column binds are filled.
			switch(DMLTYPE)
			{
				case "INSERT":
					t.cond_binds.put("INSERT", true);
					t.cond_binds.put("UPDATE", false);
					t.cond_binds.put("DELETE", false);
					t.cond_binds.put("I_U_D", "I");
				break;
				case "UPDATE":
					t.cond_binds.put("INSERT", false);
					t.cond_binds.put("UPDATE", true);
					t.cond_binds.put("DELETE", false);
					t.cond_binds.put("I_U_D", "U");
				break;
				case "DELETE":
					t.cond_binds.put("INSERT", false);
					t.cond_binds.put("UPDATE", false);
					t.cond_binds.put("DELETE", true);
					t.cond_binds.put("I_U_D", "D");
				break;
			}

			try
			{
				for(String var:t.cond_binds.keySet())
				{
					// Only keys that name a mapped column are refreshed. Other keys, such as the
					// flags above, keep what was put in the map.
					if(!t.o2pCol.containsKey(var))
						continue;
					switch(t.o2pCol.get(var).ora_tc)
					{
						case 'D':
							// Index 0 holds the old value and index 1 the new one. A side that is
							// missing from the LCR or is SQL NULL stays null.
							Long [] da = new Long[2];
							ColumnValue[] oldcolvals = lcr.getOldValues();
							if(oldcolvals!=null)
								for(ColumnValue cv:oldcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											da[0] = D2Long(cv);
										break;
									}
								}
							ColumnValue[] newcolvals = lcr.getNewValues();;
							if(newcolvals!=null)
								for(ColumnValue cv:newcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											da[1] = D2Long(cv);
										break;
									}
								}
							// The EvalEx expression gets a List, and the script gets the raw
							// array.
							if(t.cond_exp!=null)
							{
								ArrayList<Long>dl = new ArrayList<Long>();
								for(Long l:da)
									dl.add(l);
								t.cond_binds.put(var,dl);
							}
							else
								t.cond_binds.put(var, da);
						break;
						case 'N':
							BigDecimal []na = new BigDecimal[2];
							 oldcolvals = lcr.getOldValues();
							if(oldcolvals!=null)
								for(ColumnValue cv:oldcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											na[0]=cv.getColumnData().bigDecimalValue();
										break;
									}
								}
							 newcolvals = lcr.getNewValues();
							if(newcolvals!=null)
								for(ColumnValue cv:newcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											na[1]=cv.getColumnData().bigDecimalValue();
										break;
									}
								}
							if(t.cond_exp!=null)
								t.cond_binds.put(var, new ArrayList<BigDecimal>(Arrays.asList(na)));
							else
								t.cond_binds.put(var, na);
						break;
						case 'S':

							String []sa = new String[2];
							oldcolvals = lcr.getOldValues();
							if(oldcolvals!=null)
								for(ColumnValue cv:oldcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											sa[0] = cv.getColumnData().stringValue();
										break;
									}
								}
							newcolvals = lcr.getNewValues();
							if(newcolvals!=null)
								for(ColumnValue cv:newcolvals)
								{
									if(cv.getColumnName().equals(var))
									{
										if(cv.getColumnData()!=null && !cv.getColumnData().isNull() )
											sa[1] = cv.getColumnData().stringValue();
										break;
									}
								}
							if(t.cond_exp!=null)
								t.cond_binds.put(var, new ArrayList<String>(Arrays.asList(sa)));
							else
								t.cond_binds.put(var, sa);
						break;
					}
				}
				Object o=null;
				if(t.cond_exp!=null)
				{
					EvaluationValue eval = t.cond_exp.withValues(t.cond_binds).evaluate();
					if(eval.isBooleanValue())
						o = eval.getBooleanValue();
					if(eval.isStringValue())
						o = eval.getStringValue();
				}
				else
				{
					Context cx = Context.getCurrentContext();
					// Rhino contexts are bound to a thread, so one is entered when this thread has
					// none or has a different one than the table holds.
					if (cx == null || cx != t.ctx)
						t.ctx = Context.enter();

					for(String v: t.cond_binds.keySet())
						t.scope.put(v,t.scope, t.cond_binds.get(v));
					o = t.scrpt.exec(t.ctx, t.scope);
				}
				if(o !=null && o instanceof Boolean)
				{
					if(debug)DEBUG("Replcaton condition = "+String.valueOf((Boolean)o));
					return (Boolean) o;
				}
				else
				{
					if(o !=null && o instanceof String )
					{
						if(debug)DEBUG("Replcaton condition = \""+(String)o+"\"");
						// The string results mean: "N" skips the row, "I", "U" and "D" request
						// that operation type, and any other string skips the row.
						if("N".equals(((String)o)))
						{
							return false;
						}
						else 
							if("I".equals(((String)o)))
							{
								if(DMLTYPE.equals("INSERT"))
									return true;
								if(DMLTYPE.equals("DELETE"))
									fixError("Error when evaluation replication condition",new Exception("Can't change dml type from DELETE to INSERT"));
								if(debug)DEBUG("Redefne operation type INSERT istead of "+DMLTYPE);
								// DMLTYPE is static, so the rewritten type is seen by every
								// replicator instance.
								DMLTYPE="INSERT";
								return true;
							}
							else
								if("U".equals(((String)o)))
								{
									if(DMLTYPE.equals("UPDATE"))
										return true;
									// "U" is accepted only when the change already is an UPDATE.
									fixError("Error when evaluation replication condition",new Exception("Can't change dml type from "+DMLTYPE+" to "+"UPDATE"));
									return false;
								}
								else
									if("D".equals(((String)o)))
									{
										if(DMLTYPE.equals("DELETE"))
											return true;
										if(DMLTYPE.equals("INSERT"))
											fixError("Error when evaluation replication condition",new Exception("Can't change dml type from "+DMLTYPE+" to "+"DELETE"));
										if(debug)DEBUG("Redefne operation type DELETE istead of "+DMLTYPE);
										DMLTYPE="DELETE";
										return true;
									}
									else
										return false;
					}
					else
						fixError("Error when evaluation replication condition",new Exception("Condition is not boolean or string"));
					return false;
				}
			}
			catch (Exception ex)
			{
				// The error message lists every bind with its current value so the failing input
				// can be reproduced.
				StringBuilder sb = new StringBuilder("Error when evaluation replication condition for table ");sb.append(t.ora_schemaDora_table);sb.append('\n');
				sb.append("Binds:");sb.append('\n');
				for(String bind:t.cond_binds.keySet())
				{ sb.append(bind);sb.append('=');
				if(t.cond_binds.get(bind) == null)
					sb.append("null");
				else
					sb.append(String.valueOf(t.cond_binds.get(bind)));sb.append('\n');
				}
				fixError(sb.toString(),ex);
			}
			return false;
		}
		else
			return true;
	}

	/**
	 * Returns epoch milliseconds for DATE and the TIMESTAMP family. Returns null for no data, for
	 * SQL NULL and for any other type code.
	 */
	public Long D2Long(ColumnValue cv)  throws SQLException
	{
		if(cv.getColumnData()==null )
			return null;
		if(cv.getColumnData().isNull() )
				return null;
		Long lon = null;
		switch(cv.getColumnDataType())
		{
			case 12: // DATE
				lon = cv.getColumnData().timestampValue().getTime();
				break;
			case 180: // TIMESTAMP
				lon = cv.getColumnData().timestampValue().getTime();
				break;
			case 181: // TIMESTAMPTZ
				TIMESTAMPTZ tstz = (TIMESTAMPTZ)cv.getColumnData();
				// The timezone types need coraconn to resolve their value.
				lon = tstz.timestampValue(coraconn).getTime();
				break;
			case 231: // TIMESTAMPLTZ
				TIMESTAMPLTZ tsltz = (TIMESTAMPLTZ)cv.getColumnData();
				lon = tsltz.timestampValue(coraconn).getTime();
		}
		return lon;
	}
	public static Connection coraconn;
	static dml DML=null;
	public volatile boolean debug = Main.cfg.Debug;
	public boolean MultValUpdate = Main.cfg.MultValUpdate;
	static String DMLTYPE;
	static final String DEBUG="DEBUG";
}
