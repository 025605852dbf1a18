/*
 * Prepares the column mapping for one table pair that objs describes: Oracle schema and table,
 * Postgres schema and table, and an optional ratio. call() first claims a free slot by locking one
 * entry of locks, then uses that slot's Oracle connection, Postgres connection and prepared
 * statements, which all share the slot number. It reads table properties and columns from both
 * sides through ps[1] to ps[5], ps[9] and ps[10], and pairs the columns by name or through
 * UsrColMap. It then writes one row per column through ps[6] and one summary row through ps[0].
 * Problems are gathered as text in problem and stored in the summary row rather than thrown.
 */
package milemex;

import java.io.BufferedWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Runs as a task; the Long result is -1 when objs is null and 1 otherwise, also when the work
 * failed and was only logged.
 */
public class Preparer implements Callable<Long>
{
    /**
     * Collects messages through setProblem; a non-null value skips column matching but is still
     * written to the summary row.
     */
    String problem;
    /**
     * Needs the four names at indexes 0 to 3 and the ratio text, or null, at index 4.
     */
    String[] objs;
    /**
     * Parallel arrays: slot i pairs oraconns[i], pgconns[i], psps[i] and locks[i], so each must be
     * at least as long as locks.
     */
    java.sql.Connection[] oraconns;
    java.sql.Connection[] pgconns;
    /**
     * Each inner array holds the statements call() uses at indexes 0 to 6, 9 and 10, so it needs
     * at least 11 entries.
     */
    java.sql.PreparedStatement[][] psps;
    java.util.concurrent.locks.ReentrantLock[] locks;
    /**
     * The slot lock taken in call() and released in its finally block.
     */
    java.util.concurrent.locks.ReentrantLock lock = null;
    java.sql.Connection oraconn;
    java.sql.Connection pgconn;
    java.sql.PreparedStatement[] ps;
    java.sql.ResultSet[] rs;
    /**
     * Slot number of lock, which picks the matching connections and statements.
     */
    int index;
    /**
     * Holds keys of column rows; each key rebuilt here is removed, so afterwards the set holds
     * only keys this table did not produce.
     */
    HashSet<String> oc4d;
    HashSet<String> pc4d;
    public BufferedWriter bw = null;
    /**
     * Keyed by Oracle schema.table and then by column name; the value becomes column.exclude.
     */
    java.util.HashMap<String,java.util.HashMap<String,String>> UsrColExc;
    /**
     * Keyed by Oracle schema.table and then by Postgres column, giving the Oracle column to pair
     * with. It is static, so every instance reads the map from the most recent constructor call.
     */
    static java.util.HashMap<String,java.util.HashMap<String,String>> UsrColMap;


    public Preparer(
        String[] _objs
    ,   java.sql.Connection[] _oraconns
    ,   java.sql.Connection[] _pgconns
    ,   java.sql.PreparedStatement[][] _psps
    ,   java.util.concurrent.locks.ReentrantLock[] _locks
    ,   java.io.BufferedWriter _bw
    ,   java.util.HashMap<String,java.util.HashMap<String,String>> _UsrColExc
    ,   java.util.HashMap<String,java.util.HashMap<String,String>> _UsrColMap
    ,   HashSet<String> _oc4d
    ,   HashSet<String> _pc4d
    )
    {
        objs = _objs;
        oraconns = _oraconns;
        pgconns = _pgconns;
        psps = _psps;
        locks = _locks;
        bw = _bw;
        UsrColExc = _UsrColExc;
        UsrColMap = _UsrColMap;
        oc4d = _oc4d;
        pc4d = _pc4d;
    }

    @Override
    public Long call() throws Exception
    {
        // Without objs there is no work, so nothing is locked and the done counter is not touched.
        if (objs==null)
        {
            return (long)-1;
        }

        // wait until one of the connection slots is free
        lock = null;
        // Scans all slots and reuses a lock this thread already holds instead of treating it as
        // busy. tryLock does not block, so the thread only waits in the 100 ms sleep between full
        // scans.
        while (lock==null)
        {
            for (int i=0;i<locks.length;i++)
            {
                if (locks[i].isHeldByCurrentThread())
                {
                    lock = locks[i];
                    index = i;
                    break;
                }
                if (locks[i].tryLock())
                {
                    lock = locks[i];
                    index = i;
                    break;
                }
            }
            if (lock==null)
            {
                Thread.sleep(100);
            }
        }

        // All three come from the same slot, so the statements run on the connections that slot
        // owns.
        oraconn = oraconns[index];
        pgconn = pgconns[index];
        ps = psps[index];
        // One result set per statement, indexed the same way, so the finally block can close
        // whatever is still open.
        rs = new ResultSet[ps.length];


        try
        {    
            String ora_schema = objs[0];
            String ora_table = objs[1];
            String pg_schema = objs[2];
            String pg_table = objs[3];

            String pg_name = null;
            String ora_xsup = null;
            String ora_iot_type = null;
            String ora_part = null;
            String ora_part_row_mov = null;
            String split = null;
            String slot = null;
            problem = null;
            // An explicit ratio in objs[4] wins, and null leaves it to be read from the Oracle
            // table row below. Long.valueOf throws on text that is not a number, which lands in
            // the catch block.
            Long ratio = objs[4] == null ? null : Long.valueOf(objs[4]);

            ps[1].setString(1, ora_schema);
            ps[1].setString(2, ora_table);
            rs[1] = ps[1].executeQuery();
            if (rs[1].next())
            {
                if (ratio==null)    ratio =rs[1].getLong(1);
                ora_part = rs[1].getString(2);
                ora_part_row_mov = rs[1].getString(4);
                ora_iot_type = rs[1].getString(3);
                // Each later check overwrites an earlier one, so when several flags are set the
                // last match is kept; for example, a row flagged both temporary and external gets
                // EXTERNAL TABLE.
                if (rs[1].getString(5).equals("UNUSABLE"))  ora_xsup = "STATUS=UNUSABLE";
                if (rs[1].getString(6).equals("Y"))         ora_xsup = "TEMPORARY TABLE";
                if (rs[1].getString(7).equals("Y"))         ora_xsup = "SECONDARY TABLE";
                if (rs[1].getString(8).equals("Y"))         ora_xsup = "NESTED";
                if (rs[1].getString(9).equals("Y"))         ora_xsup = "DROPPED TABLE";
                if (rs[1].getString(10).equals("Y"))        ora_xsup = "EXTERNAL TABLE";
                // Only when no flag matched is ps[2] asked for the value; if it returns no row the
                // value becomes ?.
                if (ora_xsup==null)
                {
                    ps[2].setString(1, ora_schema);
                    ps[2].setString(2, ora_table);
                    rs[2] = ps[2].executeQuery();
                    if (rs[2].next())
                    {
                        ora_xsup = rs[2].getString(1);
                    }
                    else
                    {
                        ora_xsup = "?";
                    }
                    rs[2].close();
                }
            }
            else
            {
                // The Postgres lookup still runs, so when both tables are missing both messages
                // are stored, joined by a newline.
                setProblem("Table not found in oracle");
            }
            
            rs[1].close();

            ps[3].setString(1, pg_schema);
            ps[3].setString(2, pg_table);
            rs[3] = ps[3].executeQuery();
            if (rs[3].next())
            {
                pg_name = rs[3].getString(1);
            }
            else
            {
                setProblem("Table not found in postgres");
            }
            rs[3].close();

            // Column work needs both tables; otherwise only the summary row with the problem text
            // is written.
            if (problem == null)
            {
                ps[4].setString(1, ora_schema);
                ps[4].setString(2, ora_table);
                ps[5].setString(1, pg_schema);
                ps[5].setString(2, pg_table);
                
                rs[4] = ps[4].executeQuery();
                // Keyed by Oracle column name; unmatched Postgres columns are added to it later.
                java.util.HashMap<String,column> OraCols = new HashMap<String,column>();
                while (rs[4].next())
                {
                    column OraCol = new column();
                    OraCol.ora_column = rs[4].getString(1);
                    OraCol.ora_type = rs[4].getString(2);
                    OraCol.ora_len = Main.RStoInteger(rs[4], 3);
                    OraCol.ora_prec = Main.RStoInteger(rs[4], 4);
                    OraCol.ora_scale = Main.RStoInteger(rs[4], 5);
                    OraCol.ora_nullable = replicator.YN(rs[4].getString(6));
                    OraCol.oracolumn_id = rs[4].getInt(7);
                    // Type names are normalised so the category lookup below sees a fixed key; for
                    // example, INTERVAL DAY(2) TO SECOND(6) becomes INTERVAL DAY TO SECOND.
                    if (rs[4].getString(2).indexOf("INTERVAL YEAR")!=-1)
                    {
                        OraCol.ora_type = "INTERVAL YEAR TO MONTH";
                    }
                    if (rs[4].getString(2).indexOf("INTERVAL DAY")!=-1)
                    {
                        OraCol.ora_type = "INTERVAL DAY TO SECOND";
                    }
                    // For timestamps the value read as scale moves to ora_prec and ora_scale is
                    // cleared. The type keeps only its base name and zone variant, so TIMESTAMP(6)
                    // WITH TIME ZONE becomes TIMESTAMP WITH TIME ZONE. WITH LOCAL TIME ZONE does
                    // not contain WITH TIME ZONE, so the two checks do not overlap.
                    if (rs[4].getString(2).indexOf("TIMESTAMP")!=-1)
                    {
                        OraCol.ora_prec = OraCol.ora_scale;
                        OraCol.ora_scale = null;
                        OraCol.ora_type = "TIMESTAMP";
                        if (rs[4].getString(2).indexOf("WITH TIME ZONE")!=-1)
                        {
                            OraCol.ora_type = "TIMESTAMP WITH TIME ZONE";
                        }
                        if (rs[4].getString(2).indexOf("WITH LOCAL TIME ZONE")!=-1)
                        {
                            OraCol.ora_type = "TIMESTAMP WITH LOCAL TIME ZONE";
                        }
                    }

                    if (UsrColExc != null && UsrColExc.containsKey(ora_schema+"."+ora_table))
                    {
                        if (UsrColExc.get(ora_schema+"."+ora_table).containsKey(OraCol.ora_column))
                        {
                            OraCol.exclude =  UsrColExc.get(ora_schema+"."+ora_table).get(OraCol.ora_column);
                        }
                    }

                    // The first character of the category is used as the type class; types with no
                    // category get ?.
                    if (Main.OraTypesCategory.containsKey(OraCol.ora_type))
                    {
                        OraCol.ora_tc = Main.OraTypesCategory.get(OraCol.ora_type).charAt(0);
                    }
                    else
                    {
                        OraCol.ora_tc = '?';
                    }

                    OraCols.put(OraCol.ora_column, OraCol);
                }
                rs[4].close();


                ps[10].setString(1, ora_schema);
                ps[10].setString(2, ora_table);
                rs[10] = ps[10].executeQuery();
                // Name of the unique key being read; it stays empty until the first unique row.
                String olduk = "";
                while (rs[10].next())
                {
                    // Rows not marked U are treated as primary key rows, which set the key
                    // position and force the column to not nullable.
                    if (rs[10].getString(3).equals("U"))
                    {
                        // only the first matching unique key is used
                        if ((!olduk.equals("") && !olduk.equals(rs[10].getString(1))) || !rs[10].getString(2).equals("0"))
                        {
                            // break ends the whole loop, so no later rows are read, primary key
                            // rows included; for example, rows for keys A, A, B stop at B.
                            break;
                        }
                        olduk = rs[10].getString(1);
                        if (OraCols.containsKey(rs[10].getString(4)))
                        {
                            OraCols.get(rs[10].getString(4)).ora_uk = rs[10].getInt(5);
                        }
                    }
                    else
                    {
                        if (OraCols.containsKey(rs[10].getString(4)))
                        {
                            OraCols.get(rs[10].getString(4)).ora_pk = rs[10].getInt(5);
                            OraCols.get(rs[10].getString(4)).ora_nullable = false;
                        }
                    }
                }
                rs[10].close();

                // ps[5] got its parameters earlier, together with ps[4].
                rs[5] = ps[5].executeQuery();
                java.util.HashMap<String,column> PgCols = new HashMap<String,column>();
                while (rs[5].next())
                {
                    column PgCol = new column();
                    PgCol.pg_column = rs[5].getString(1);
                    PgCol.pg_column_name = rs[5].getString(2);
                    PgCol.pg_type = rs[5].getString(3);
                    // The type class comes from the first character of column 8. An xml type is
                    // then forced to S, and a column 9 value of lo replaces both the type and the
                    // class.
                    PgCol.pg_tc = rs[5].getString(8).charAt(0);
                    if (PgCol.pg_type.equals("xml"))               PgCol.pg_tc = 'S';
                    if (rs[5].getString(9)!=null&&rs[5].getString(9).equals("lo"))  {PgCol.pg_type  = "lo"; PgCol.pg_tc = 'U';}
                    
                    PgCol.pg_len = Main.RStoInteger(rs[5], 4);
                    PgCol.pg_prec = Main.RStoInteger(rs[5], 5);
                    PgCol.pg_scale = Main.RStoInteger(rs[5], 6);
                    // Only the first character of column 7 is passed on.
                    PgCol.pg_nullable = replicator.YN(String.valueOf(rs[5].getString(7).charAt(0)));
                    PgCols.put(PgCol.pg_column, PgCol);
                }
                rs[5].close();


                ps[9].setString(1, pg_schema);
                ps[9].setString(2, pg_table);
                rs[9] = ps[9].executeQuery();
                // Reset so the Postgres unique key scan starts fresh.
                olduk = "";
                while (rs[9].next())
                {
                    // Key rows for columns not returned by ps[5] are skipped.
                    if (!PgCols.containsKey(rs[9].getString(4))) continue;
                    
                    column PgCol = PgCols.get(rs[9].getString(4));
                    // Every unique key row sets pg_ukh, but pg_uk is only set when column 2 starts
                    // with 0 and the key is either the first one or the same as the previous
                    // row's. olduk follows every unique row, so with keys A, B, A the third row,
                    // which is A again, gets no pg_uk.
                    if (rs[9].getString(3).toLowerCase().equals("u"))
                    {
                        PgCol.pg_ukh = true;
                        if (rs[9].getString(2).charAt(0)=='0')
                        {
                            if (olduk.equals("") || olduk.equals(rs[9].getString(1)))
                            {
                                PgCol.pg_uk = rs[9].getInt(5);
                            }
                        }
                        olduk = rs[9].getString(1);
                        PgCol.pg_ukh = true;
                    }
                    else
                    {
                        // Other rows are primary key rows and force the column to not nullable, as
                        // on the Oracle side.
                        PgCol.pg_pk = rs[9].getInt(5);
                        PgCol.pg_nullable = false;
                    }
                }
                rs[9].close();

                // Counts Postgres columns without an Oracle partner, which gives each of them a
                // distinct key.
                int absent = 0;
                for(String pgc : PgCols.keySet())
                {
                    column PgCol = PgCols.get(pgc);
                    // Defaults to the Postgres column name itself; a UsrColMap entry for
                    // schema.table and this column names the Oracle column instead.
                    String oracol4find = pgc;
                    if (UsrColMap!=null && 
                        UsrColMap.containsKey(ora_schema+"."+ora_table) &&
                        UsrColMap.get(ora_schema+"."+ora_table).containsKey(PgCol.pg_column))
                    {
                        oracol4find = UsrColMap.get(ora_schema+"."+ora_table).get(PgCol.pg_column);
                    } 
                    // The OraCols keys are the names as read from Oracle, while the candidate is
                    // upper-cased. So a Postgres column emp_id finds EMP_ID, but a mixed-case
                    // Oracle name is not found.
                    if (OraCols.containsKey(oracol4find.toUpperCase()))
                    {
                        column OraCol = OraCols.get(oracol4find.toUpperCase());
                        // The two objects take each other's fields, so the merged data is complete
                        // in either map; ps[6] reads the OraCols copy.
                        OraCol.pg_column          = PgCol.pg_column        ;      
                        OraCol.pg_column_name     = PgCol.pg_column_name   ;      
                        OraCol.pg_len             = PgCol.pg_len           ;      
                        OraCol.pg_nullable        = PgCol.pg_nullable      ;      
                        OraCol.pg_pk              = PgCol.pg_pk            ;      
                        OraCol.pg_prec            = PgCol.pg_prec          ;      
                        OraCol.pg_scale           = PgCol.pg_scale         ;      
                        OraCol.pg_tc              = PgCol.pg_tc            ;      
                        OraCol.pg_type            = PgCol.pg_type          ;      
                        OraCol.pg_uk              = PgCol.pg_uk            ;      
                        OraCol.pg_ukh             = PgCol.pg_ukh           ;      

                        PgCol.exclude           = OraCol.exclude         ;
                        PgCol.ora_column        = OraCol.ora_column      ;      
                        PgCol.ora_len           = OraCol.ora_len         ;      
                        PgCol.ora_nullable      = OraCol.ora_nullable    ;      
                        PgCol.ora_pk            = OraCol.ora_pk          ;      
                        PgCol.ora_prec          = OraCol.ora_prec        ;      
                        PgCol.ora_scale         = OraCol.ora_scale       ;      
                        PgCol.ora_tc            = OraCol.ora_tc          ;      
                        PgCol.ora_type          = OraCol.ora_type        ;      
                        PgCol.ora_uk            = OraCol.ora_uk          ;      

                        PgCol.oracolumn_id      = OraCol.oracolumn_id;
                                          
                    }
                    else
                    {
                        absent++;
                        // Unmatched Postgres columns join OraCols under keys made of a space and a
                        // count, such as " 1" and " 2", so they are written out too, with no
                        // Oracle values.
                        OraCols.put(" "+String.valueOf(absent), PgCol);
                    }
                }

                // Every entry, whether matched, Oracle-only or Postgres-only, gives one ps[6] row.
                for(String orac : OraCols.keySet())
                {
                    column OraCol = OraCols.get(orac);
                    // The row key is the six names joined by dots, and a missing part leaves an
                    // empty segment; for example, HR.EMP.ID.hr.emp. for an Oracle column with no
                    // Postgres partner.
                    StringBuilder oracpgc_uk=new StringBuilder();
                    setOracPgcUk(oracpgc_uk, ora_schema);
                    setOracPgcUk(oracpgc_uk, ora_table);
                    setOracPgcUk(oracpgc_uk, OraCol.ora_column);
                    setOracPgcUk(oracpgc_uk, pg_schema);
                    setOracPgcUk(oracpgc_uk, pg_table);
                    setOracPgcUk(oracpgc_uk, OraCol.pg_column);
                    // Removing the key marks it as seen, whether or not it was in the set.
                    if (oc4d.contains(oracpgc_uk.toString()))
                    {
                        oc4d.remove(oracpgc_uk.toString());
                    }

                    // Parameters 2 to 13 hold Oracle values and 14 to 28 hold Postgres values plus
                    // the exclusion. A char field of 0, as on a side with no partner, is bound as
                    // NULL.
                    ps[6].setString(1, oracpgc_uk.toString());
                    setPSOBJ(ps[6], 2, ora_schema, 'S');
                    setPSOBJ(ps[6], 3, ora_table, 'S');
                    setPSOBJ(ps[6], 4, OraCol.ora_column, 'S');
                    setPSOBJ(ps[6], 5, OraCol.ora_type, 'S');
                    setPSOBJ(ps[6], 6, OraCol.ora_len, 'I');
                    setPSOBJ(ps[6], 7, OraCol.ora_prec, 'I');
                    setPSOBJ(ps[6], 8, OraCol.ora_scale, 'I');
                    setPSOBJ(ps[6], 9, OraCol.ora_nullable, 'B');
                    setPSOBJ(ps[6], 10, OraCol.ora_pk, 'I');
                    setPSOBJ(ps[6], 11, OraCol.ora_uk, 'I');
                    setPSOBJ(ps[6], 12, OraCol.ora_tc, 'C');
                    setPSOBJ(ps[6], 13, OraCol.oracolumn_id, 'I');
                    
                    setPSOBJ(ps[6], 14, pg_schema, 'S');
                    setPSOBJ(ps[6], 15, pg_table, 'S');
                    setPSOBJ(ps[6], 16, OraCol.pg_column, 'S');
                    setPSOBJ(ps[6], 17, OraCol.pg_column_name, 'S');
                    setPSOBJ(ps[6], 18, OraCol.pg_type, 'S');
                    setPSOBJ(ps[6], 19, OraCol.pg_len, 'I');
                    setPSOBJ(ps[6], 20, OraCol.pg_prec, 'I');
                    setPSOBJ(ps[6], 21, OraCol.pg_scale, 'I');
                    setPSOBJ(ps[6], 22, OraCol.pg_nullable, 'B');
                    // pg_func keeps its null default here, so parameter 23 is NULL.
                    setPSOBJ(ps[6], 23, OraCol.pg_func, 'S');
                    setPSOBJ(ps[6], 24, OraCol.pg_pk, 'I');
                    setPSOBJ(ps[6], 25, OraCol.pg_uk, 'I');
                    setPSOBJ(ps[6], 26, OraCol.pg_ukh, 'B');
                    setPSOBJ(ps[6], 27, OraCol.pg_tc, 'C');
                    setPSOBJ(ps[6], 28, OraCol.exclude, 'S');

                    ps[6].execute();
                }
            }
            
            // Written whether or not a problem was found. pg_name stays null when the Postgres
            // table is missing, and split and slot are null here.
            ps[0].setString(1, ora_schema);
            ps[0].setString(2, ora_table);
            ps[0].setString(3, pg_schema);
            ps[0].setString(4, pg_table);
            ps[0].setString(5, pg_name);
            ps[0].setString(6, ora_xsup);
            ps[0].setString(7, ora_iot_type);
            ps[0].setString(8, ora_part);
            ps[0].setString(9, ora_part_row_mov);
            ps[0].setString(10, split);
            ps[0].setString(11, slot);
            ps[0].setString(12, problem);
            // setObject with an INTEGER type lets a null ratio be stored as NULL.
            ps[0].setObject(13, ratio, java.sql.Types.INTEGER);
            ps[0].execute();

        }
        catch (Exception ex) {
            // Failures are counted and logged but not rethrown, so call() still returns 1.
            Main.errCount.incrementAndGet();
            Main.log(ex.toString(), bw);
        }            
        finally
        {
            // Counted for every task that reached this point, whether it failed or not.
            Main.doneCount.incrementAndGet();

            // Releases the slot so other tasks can claim it.
            if (lock.isHeldByCurrentThread())
            {
                lock.unlock();
            }
            for (int i=0;i<rs.length;i++)
            {
                try
                {
                    // Close errors are ignored so that one failing result set does not stop the
                    // others from closing.
                    if (rs[i]!=null&&!rs[i].isClosed()) rs[i].close();
                }
                catch (Exception ags)
                {
                    
                }
            }
        }




        return (long)1;
    }

    /**
     * Appends after a newline when there is an earlier non-empty message; a null or empty earlier
     * value is simply replaced.
     */
    void setProblem(String p)
    {
        if (problem!=null&&!problem.equals(""))
        {
            problem = problem+"\n"+p;
        }
        else
        {
            problem = p;
        }
    }

    /**
     * Adds a dot before each value once the builder is non-empty, even when the value is null, so
     * every part keeps its position. A null first value adds nothing, not even a dot.
     */
    void setOracPgcUk(StringBuilder sb, String v)
    {
        if (sb.length()>0)
        {
            sb.append('.');
        }
        if (v!=null)
        {
            sb.append(v);
        }
    }

    void setPSOBJ(java.sql.PreparedStatement ps, int n, Object obj, char t) throws java.sql.SQLException
    {
        switch(t)
        {
            case 'S':
                if (obj==null)
                {
                    ps.setNull(n, java.sql.Types.CHAR);
                }
                else
                {
                    ps.setString(n, (String)obj);
                }
                break;
            case 'I':
                if (obj == null)
                {
                    ps.setNull(n, java.sql.Types.INTEGER);
                }
                else
                {
                    ps.setInt(n, (int)obj);
                }
                break;
            case 'B':
                if (obj == null)
                {
                    ps.setNull(n, java.sql.Types.CHAR);
                }
                else
                {
                    ps.setString(n, replicator.yn((boolean)obj));
                }
                break;
            case 'C':
                if (obj==null || (char)obj==0)
                {
                    ps.setNull(n, java.sql.Types.CHAR);
                }
                else
                {
                    ps.setString(n, String.valueOf((char)obj));
                }
                break;
        }
    }
}
