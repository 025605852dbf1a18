package milemex;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Connections, statements and result sets are static and shared, so each step closes its
 * statements before the next one reuses the same fields.
 */
public class Prepare {
    static Connection pgconn, oraxconn;
    /**
     * ORAL and PGL are placeholders that check() replaces with column widths before formatting.
     * Because the field is static and the text is rewritten in place, the widths are fixed by the
     * first run in the process.
     */
    public static String FRMT1 = "%-ORALs%-PGLs%-30s%-30s";
    public static File repWorkFile = null;
    public BufferedWriter repWriter = null;

    static Connection conn = null, pgtconn, oraconn;
    static PreparedStatement ps = null, ps2 = null;
    static ResultSet rs = null;
    public static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss ::");




    /* закрываем коннекты и отчет */

    public void close() throws IOException, SQLException {

        // The report is written to repWorkFile and only takes the name outfile + ".rep" at close.
        // An existing file with that name is deleted first so it does not block the rename.
        if (repWriter != null) {

            log("Programm complete");
            try {
	        repWriter.close();
	    } catch (IOException e) {
	    };

	    File outFile = new File(Main.cfg.outfile + ".rep");
	    if (outFile.exists()) {
		outFile.delete();
	    } // if
	    repWorkFile.renameTo(outFile);
        } // if

        pgconn.close();
        pgtconn.close();
        oraconn.close();
    }




   /* split */

   public void split() throws IOException, SQLException {


        log(new DateTime().toString(dtf)+" Start spitting and slots assignment for tables");
        // Clears every previous assignment so that both passes below see all rows as unassigned.
        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_tab + " set split=null , slot=null");
        ps.executeUpdate();
        ps.close();


        //разбиваем на части указанное количество таблиц
        if (Main.cfg.slots4split > 1 && Main.cfg.query4splitTablesByModulo != null) {
            conn = null;
            String stmt = null;
            // The prefix match ignores case, but the stripped query keeps its own case. "PGT:"
            // does not start with "PG:", and "ORAX:" does not start with "ORA:", so at most one
            // branch matches.
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("PG:") == 0) {
                conn = pgconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(3);
            }
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("PGT:") == 0) {
                conn = pgtconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(4);
            }
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("ORA:") == 0) {
                conn = oraconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(4);
            }
            if (Main.cfg.query4splitTablesByModulo.toUpperCase().indexOf("ORAX:") == 0) {
                conn = oraxconn;
                stmt = Main.cfg.query4splitTablesByModulo.substring(5);
            }
            if (conn == null) {
                log("Query for spitting by modulo must begin with ORA: or PG: or ORAX: or PGT:");
                return;
            }
            // Only rows that are not excluded and not yet split or slotted are updated, so a
            // duplicate result row changes nothing. It still counts toward cnt.
            ps2 = pgconn.prepareStatement("update " + Main.cfg.ora2pg_tab + " set split=? where exclude is null and slot is null and split is null and ora_schema=? and ora_table=?");
            ps = conn.prepareStatement(stmt);
            rs = ps.executeQuery();
            int cnt = 0;
            // The query must return schema, table and split value as columns 1, 2 and 3.
            while (rs.next()) {
                ps2.setString(1, rs.getString(3));
                ps2.setString(2, rs.getString(1));
                ps2.setString(3, rs.getString(2));
                ps2.execute();
                cnt = cnt + 1;
            }
            rs.close();
            ps.close();
            ps2.close();
            log(new DateTime().toString(dtf) + cnt + " tables splitted");
        }

        // оставшиеся таблицы раскладываем по слотам, каждый раз в наименее загруженный
        if (Main.cfg.slots4notsplit > 0) {
            long[] arr = new long[Main.cfg.slots4notsplit];

            ps2 = pgconn.prepareStatement("update " + Main.cfg.ora2pg_tab + " set slot=? where split is null and slot is null and exclude is null and ora_schema=? and ora_table=?");
            ps = pgconn.prepareStatement("select ora_schema,ora_table,ratio from " + Main.cfg.ora2pg_tab + " where split is null and slot is null and exclude is null order by ratio desc");
            rs = ps.executeQuery();
            int cnt = 0;
            while (rs.next()) {
                int slotn = getSmallest(arr);
                // Slot labels are "N" plus the 1-based slot number passed through leftPad to width
                // 4.
                ps2.setString(1, "N" + Main.leftPad(String.valueOf(slotn + 1), 4, "0"));
                ps2.setString(2, rs.getString(1));
                ps2.setString(3, rs.getString(2));
                ps2.execute();
                // A NULL ratio is read as 0 by getLong, so such a table adds no load to its slot.
                arr[slotn] = arr[slotn] + rs.getLong(3);
                cnt = cnt + 1;
            }
            rs.close();
            ps.close();
            ps2.close();
            log(new DateTime().toString(dtf) + cnt + " tables not splitted and assigned to one of " + Main.cfg.slots4notsplit + " slots");
        }


    } // split



   /**
    * Returns the index of the first minimum, so ties go to the lowest slot. An empty array returns
    * 0.
    */
   static int getSmallest(long[] arr) {
        long smallest = Long.MAX_VALUE;
        Integer si = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] < smallest) {
                si = i;
                smallest = arr[i];
            }
        }
        if (si == null) {
            si = 0;
        } 
        return si;
    } // getSmallest




    public void log(String s) throws IOException {
	System.out.println(s);
        // Writes to both stdout and the report. Character 10 is the newline, and repWriter must
        // already be open.
        repWriter.write(s); repWriter.write(10);




    }
    static ResultSet rs2 = null;
    public static String FRMT2 = "%-ORALs%-PGLs%-30s%-30s";


    void check() throws SQLException, IOException {
        log(new DateTime().toString(dtf)+" Start checking");


        // Flags are reset first so that each check run starts from a clean state.
        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_seq + " set problem=null,warning=null");
        ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_seq + " set problem='Oracle sequence not found' where ora_last_value is null");
        ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update " + Main.cfg.ora2pg_seq + " set problem='Postgres sequence not found' where pg_last_value is null");
        ps.execute();
	ps.close();


// Проверка таблиц
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem=null,warning=null,split=null,slot=null");
	ps.execute();
	ps.close();
	
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set ident=null,warning=null,problem=null");
	ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem='Oracle table not found' where ora_part is null");
	ps.execute();
	ps.close();

        // In Postgres, problem||... is NULL when problem is NULL, so coalesce stores just the new
        // text. Otherwise the text is appended on a new line. For example, NULL becomes 'Postgres
        // table not found', and 'Oracle table not found' becomes 'Oracle table not found\nPostgres
        // table not found'.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem=coalesce(problem||chr(10)||'Postgres table not found','Postgres table not found') where pg_name is null");
	ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" set problem=coalesce(problem||chr(10)||'XStream and OLR not full support','Xstream and OLR not full support') where ora_xsup !='FULL'");
	ps.execute();
	ps.close();


        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" t set problem=coalesce(problem||chr(10)||'Table columns not found','Table columns not found')\n"+
	"where  not exists (select 1 from "+Main.cfg.ora2pg_col+" c\n"+
	" where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table  \n"+
	" )");
	ps.execute();
	ps.close();


        // This warning is set only on tables that have no problem.
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_tab+" t set warning='PK/UK absent'\n"+
	"where problem is null and not exists (select 1 from "+Main.cfg.ora2pg_col+" c\n"+
	" where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and \n"+
	" (c.pg_pk is not null or c.pg_uk is not null))");
	ps.execute();
	ps.close();


// Проверка колонок PK/UK
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
	" set problem='PK hole'\n  where \n"+
	"        pg_pk is not null and (\n"+
	"        ora_column is null or\n"+
	"        exclude is not null or\n"+
	"        ora_nullable ='Y')");
	ps.execute();
	ps.close();

        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
	" set problem=coalesce(problem||chr(10)||'UK hole','UK hole')\n  where \n"+
	"  pg_ukh is not null and (\n"+
	"   ora_column is null or\n"+
	"   exclude is not null or\n"+
	"   (ora_nullable ='Y' and pg_nullable='N' ))");

	ps.execute();
	ps.close();
        // NOT NULL колонка в PG, которой нет или которая nullable в Oracle
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set problem=coalesce(problem||chr(10)||'Column hard hole','Column hard hole')\n  where \n"+
	"  pg_column is not null and \n"+
	"  pg_pk is NULL and\n"+
	"  pg_ukh is null and\n"+
	"  pg_nullable='N' and (\n"+
	"  ora_column is null or\n"+
	"  exclude is not null or\n"+
	"  ora_nullable ='Y' )");

	ps.execute();
	ps.close();

        // nullable колонка в PG, которой нет в Oracle или которая исключена
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set warning='Column soft hole'\n  where \n"+
	"  pg_column is not null and \n"+
	"  pg_pk is NULL and\n"+
	"  pg_ukh is null and\n"+
	"  pg_nullable='Y' and (\n"+
	"  ora_column is null or\n"+
	"  exclude is not null )");

	ps.execute();
	ps.close();
	ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set warnng = coalesce(warning||chr(10)||'Datatype conflict','Datatype conflict')\n  where \n"+
	"  pg_column is not null and \n"+
	"  ora_column is not null and\n"+
	"  (ora_tc!=pg_tc or (ora_type like 'INTERVAL YEAR TO MONTH' and pg_type='interval day to second') or (ora_type like 'INTERVAL DAY TO SECOND' and pg_type='interval year to month'))\n"+
	"  exclude is null )");

        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" set warning=coalesce(warning||chr(10)||'Column not found in Postgres','Column not found in Postgres')\n  where \n"+
	"  pg_column is null and \n"+
	"  ora_column is not null and \n"+
	"  exclude is null ");

	ps.execute();
	ps.close();

// проставляем идентифицирующие колонки: PK, иначе UK, иначе колонки простых типов
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
        	" set ident='Y'\nwhere pg_pk is not NULL\n"+
		"and ora_column is not null\n"+
		"and ora_nullable='N'\n"+
		 "and exclude is null");

	ps.execute();
	ps.close();
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+
         " c\nset ident='Y'\n"+
	"where c.pg_uk is not NULL\n"+
	"and c.ora_column is not null\n"+
	"and c.ora_nullable='N'\n"+
	"and c.exclude is null\n"+
	"and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 "+
	"where c2.ident='Y'\n"+
        "and c2.pg_schema=c.pg_schema and c2.pg_table=c.pg_table)");

	ps.execute();
	ps.close();
	
        ps = pgconn.prepareStatement("update "+Main.cfg.ora2pg_col+" c\n"+
	"set ident='Y'\nwhere c.pg_column is not NULL\n"+
	"and c.ora_column is not null\n"+
	"and c.exclude is null\n"+
	"and c.ora_type in (\n"+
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
	")\n"+
	"and not exists (select 1 from "+Main.cfg.ora2pg_col+" c2 "+
	"where c2.ident='Y'\n"+
        "and c2.pg_schema=c.pg_schema and c2.pg_table=c.pg_table)");

	ps.execute();
	ps.close();

// отчет: ширина колонок по самым длинным именам
        ps = pgconn.prepareStatement("select max(length(ora_schema||'.'||ora_table)),max(length(pg_schema||'.'||pg_table)) from "+Main.cfg.ora2pg_tab+
		" t where t.problem is not null or t.warning is not null or exists (select 1 from "+Main.cfg.ora2pg_col+" c where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and (c.problem is not null or c.warning is not null)) order by 1,2");

	rs=ps.executeQuery();
	int ORAL=0;
	int PGL=0;
	if (rs.next()) {
		ORAL=rs.getInt(1);
		PGL=rs.getInt(2);
	}
	rs.close();
	ps.close();
	if (ORAL==0 || PGL==0) {
		log(new DateTime().toString(dtf) + "Tables: No problem, No warning");
	} else {
		ps=pgconn.prepareStatement("select max(length(coalesce(ora_column,''))),max(length(coalesce(pg_column,''))) from "+Main.cfg.ora2pg_col+" where problem is not null or warning is not null");

		rs=ps.executeQuery();
		int CORAL=0;
		int CPGL=0;
		if (rs.next()) {
			CORAL=rs.getInt(1);
			CPGL=rs.getInt(2);
		}
                // Table and column names share the first two report columns, so each width is the
                // larger of the two. The +1 leaves a space, so a longest name of 12 gives "%-13s".
                ORAL=Math.max(ORAL,CORAL);
                PGL=Math.max(PGL,CPGL);
                FRMT1=FRMT1.replace("ORAL", String.valueOf(ORAL+1));
                FRMT1=FRMT1.replace("PGL", String.valueOf(PGL+1));
	        rs.close();
	        ps.close();

		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_table,pg_schema||'.'||pg_table,coalesce(problem,''),coalesce(warning,''),ora_schema,ora_table from "+Main.cfg.ora2pg_tab+" t where t.problem is not null or t.warning is not null or exists (select 1 from "+Main.cfg.ora2pg_col+" c where c.ora_schema=t.ora_schema and c.ora_table=t.ora_table and (c.problem is not null or c.warning is not null)) order by 1,2");


		ps2=pgconn.prepareStatement("select coalesce(ora_column,'-'),coalesce(pg_column,'-'),coalesce(problem,''),coalesce(warning,'') from "+Main.cfg.ora2pg_col+" where (problem is not null or warning is not null) and  ora_schema=? and ora_table=?");


		rs=ps.executeQuery();
		int cnt=0;
                String tmp="";
		while (rs.next()) {
			if (cnt==0) {
			   tmp=String.format(FRMT1,"Ora_table","Pg_table","Problem","Warning");
                           log(tmp);
                        }

			cnt=cnt+1;

                   
	                // Multi-line problem and warning texts are printed one line per row. Only the
	                // first row carries the table names.
	                String[] prArray=rs.getString(3).split("\\n");
			String[] wrArray=rs.getString(4).split("\\n");
        	        for (int i=0; i<Math.max(prArray.length,wrArray.length); i++) {
                	    String w="";
	                    String p="";
        	            if (i<prArray.length) {
                	        p=prArray[i];
			    }		
	                    if (i<wrArray.length) {
        	                w=wrArray[i];
		            }

			    if (i==0) {
				tmp=String.format(FRMT1,rs.getString(1),rs.getString(2),p,w);
				log(tmp);
			    } else {
				    if ( (! w.equals("")) && (! p.equals("")) ) {
					tmp=String.format(FRMT1,"","",p,w);
					log(tmp);
				    }
			    }
			}



			// детализация по колонкам таблицы
			ps2.setString(1,rs.getString(5));
			ps2.setString(2,rs.getString(6));
			rs2=ps2.executeQuery();
			while (rs2.next()) {
		                prArray=rs2.getString(3).split("\\n");
				wrArray=rs2.getString(4).split("\\n");
        		        for (int i=0; i<Math.max(prArray.length,wrArray.length); i++) {
                		    String w="";
				    String p="";
        		            if (i<prArray.length) {
                		        p=prArray[i];
				    }		
			            if (i<wrArray.length) {
        			        w=wrArray[i];
				    }

				    if (i==0) {
					// Column detail rows are indented with a tab under their table.
					tmp="\t"+String.format(FRMT1,rs2.getString(1),rs2.getString(2),p,w);
					log(tmp);
				    } else {
					    if ( (! w.equals("")) && (! p.equals("")) ) {
						tmp="\t"+String.format(FRMT1,"","",p,w);
						log(tmp);
					    }
				    }
				}


			}
			rs2.close();
		}
		log(new DateTime().toString(dtf) + cnt + " tables with problem or warning");
	}



        ps=pgconn.prepareStatement("select max(length(ora_schema||'.'||ora_sequence)),max(length(pg_schema||'.'||pg_sequence)) from "+Main.cfg.ora2pg_seq+" t where t.problem is not null or t.warning is not null order by 1,2");
	rs=ps.executeQuery();
	ORAL=0;
	PGL=0;
	if (rs.next()) {
		ORAL=rs.getInt(1);
		PGL=rs.getInt(2);
	}	
        // The widths are substituted even when nothing is reported. In that case they become
        // "%-1s".
        FRMT2=FRMT2.replace("ORAL", String.valueOf(ORAL+1));
        FRMT2=FRMT2.replace("PGL", String.valueOf(PGL+1));
	rs.close();
	ps.close();
	
	if (ORAL==0 || PGL==0) {
		log(new DateTime().toString(dtf) + "Sequences: No problem, No warning");
	} else {

		ps=pgconn.prepareStatement("select ora_schema||'.'||ora_sequence, pg_schema||'.'||pg_sequence,coalesce(problem,''),coalesce(warning,'') from "+Main.cfg.ora2pg_seq+" t where t.problem is not null or t.warning is not null order by 1,2");
		rs=ps.executeQuery();
		int cnt=0;
        	String tmp="";
		while (rs.next()) {
			if (cnt==0) {
			   tmp=String.format(FRMT2,"Ora_Sequence","Pg_Sequence","Problem","Warning");
                           log(tmp);
                        }
			tmp=String.format(FRMT2,rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4));
			log(tmp);
			cnt=cnt+1;
		}
		log(cnt+" sequences whith problem.");
	}

    } // check

} // class Prepare
