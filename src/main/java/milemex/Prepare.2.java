package milemex;

/**
 * SQL text used by the sync, with names in angle brackets to be filled in before use.
 */
public class Prepare{

	/**
	 * Name placeholders must be replaced before this runs. The primary key is the conflict target
	 * of ORA2PG_TAB_INSERT. "if not exists" lets setup run repeatedly.
	 */
	private static String ORA2PG_TAB=
	    "create table if not exists <table>\n"+
	"(\n"+
                    "  ora_schema       varchar(100) not null,\n"+
	"  ora_table        varchar(100) not null,\n"+
	" pg_schema        varchar(100) not null,\n"+
	" pg_table         varchar(100) not null,\n"+
	" pg_name          varchar(100),\n"+
	" ora_xsup text,\n"+
	" ora_iot_type     varchar(100),\n"+
	" ora_part         varchar(3),\n"+
	" ora_part_row_mov varchar(8),\n"+
	" split            text,\n"+
	   " split_u           text,\n"+
	   " slot             varchar(8),\n"+
	   " slot_u             varchar(8),\n"+
	   " problem text,            \n"+
	   " warning text,\n"+
                                  " ratio numeric,\n"+
                                  " exclude text ,\n"+
                                  " notes text ,\n"+
   
	   " ignore_updcnt0 varchar(1),\n"+
	   " condition_engine varchar(20),\n"+
	  " condition text,\n"+
                                  " condition_binds text,\n"+
                                  " condition_error text,\n"+
	  " supp_log_all varchar(1),\n"+
	  " discard text,\n"+
	   " discard_mode varchar(1),\n"+
	   " discard_upd_src varchar(1),\n"+
                                  " discard_binds text,\n"+
	        " discard_cmpld text,\n"+
	        " discard_error text,\n"+
	        " discard_db text ,\n"+
	        " refreshed varchar(1),\n"+
	        " refreshed_notes text,\n"+
   
    "  constraint <pk> primary key (ora_schema, ora_table),\n"+
	   "  constraint <uk> unique (pg_schema, pg_table)\n"+
	   " )"


 ;
	/**
	 * Thirteen binds, from ora_schema to ratio. On a new pair, refreshed becomes 'I'. On an
	 * existing pair, the row is rewritten and marked 'U' only if a compared column changed; IS
	 * DISTINCT FROM treats two nulls as equal, so a rerun with the same data leaves the row
	 * untouched. pg_name, split and slot are set only on first insert.
	 */
	private static String ORA2PG_TAB_INSERT =
	"INSERT INTO \n"+
	"  <table> \n"+
	"(\n"+
                    "  ora_schema,\n"+
	"  ora_table,\n"+
	"  pg_schema,\n"+
                    "  pg_table,\n"+
	"  pg_name,\n"+
	"  ora_xsup,\n"+
	"  ora_iot_type,\n"+
	"  ora_part,\n"+
	"  ora_part_row_mov,\n"+
	"  split,\n"+
	   "  slot,\n"+
	   "  problem,\n"+
                    "  ratio,\n"+
                    " refreshed,\n"+
                    " refreshed_notes)\n"+
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,'I','New table definition') on conflict (ora_schema, ora_table) do update set\n"+
    " pg_schema=excluded.pg_schema,\n"+
    " pg_table=excluded.pg_table,\n"+
    " ora_xsup=excluded.ora_xsup,\n"+
    " ora_iot_type=excluded.ora_iot_type,\n"+
    " ora_part=excluded.ora_part,\n"+
    " ora_part_row_mov=excluded.ora_part_row_mov,\n"+
    " problem=excluded.problem,\n"+
    " ratio=excluded.ratio,\n"+
    " refreshed='U',refreshed_notes='Changes definition'\n"+
    " where\n"+
    "    <table>.pg_schema is distinct from excluded.pg_schema\n"+
    " or <table>.pg_table is distinct from excluded.pg_table\n"+
    " or <table>.ora_xsup is distinct from excluded.ora_xsup\n"+
    " or <table>.ora_iot_type is distinct from excluded.ora_iot_type\n"+
    " or <table>.ora_part is distinct from excluded.ora_part\n"+
    " or <table>.ora_part_row_mov is distinct from excluded.ora_part_row_mov\n"+
    " or <table>.ratio is distinct from excluded.ratio\n";

	/**
	 * Column mapping store. Nulls never clash under a plain unique constraint. So rows with no
	 * ora_column, from ORA2PG_COL_INSERT2, and rows with no pg_column, from ORA2PG_COL_INSERT, can
	 * coexist for one table without tripping either conflict target.
	 */
	private static String ORA2PG_COL=
	"create table if not exists <table>\n"+
	"(\n"+
                    "  id bigserial not null,\n"+
                    "  ora_schema       varchar(100) not null,\n"+
	"  ora_table        varchar(100) not null,\n"+
	"  ora_column       varchar(100),\n"+
	"  ora_type         varchar(100), \n"+
	"  ora_len          integer,\n"+
	   "  ora_prec         integer,\n"+
	   "  ora_scale        integer,\n"+
	   "  ora_nullable     varchar(1),\n"+
        "  ora_pk           integer,\n"+
                    "  ora_uk           integer, \n"+
	   "  ora_tc           varchar(1),\n"+
	   "  pg_schema        varchar(100) not null,\n"+
	   "  pg_table         varchar(100) not null,\n"+
	   "  pg_column        varchar(100),\n"+
	   "  pg_column_name   varchar(100),\n"+
	   "  pg_type          varchar(100),\n"+
	   "  pg_len           integer,\n"+
	   "  pg_prec          integer,\n"+
                    "  pg_scale         integer,\n"+
                    "  pg_nullable       varchar(1),\n"+
	   "  pg_func    text,\n"+
	   "  pg_pk            integer,\n"+
	   "  pg_uk            integer,\n"+
	   "  pg_ukh           varchar(1),\n"+
	   "  pg_tc            varchar(1),\n"+
	   "  problem          text,\n"+
                    "  warning          text,\n"+
                    "  ident            varchar(1),\n"+
                    "  ident_u          varchar(1),\n"+
	   "  exclude          text,\n"+
	   "  expression       text,\n"+
	   "  expression_binds text,\n"+
	   "  expression_error text,\n"+
    "  notes            text,\n"+
   
	"  primary key(id),\n"+
	   "  oracolumn_id integer,\n"+
                    "  refreshed varchar(1),\n"+
	   "  refreshed_notes text,\n"+
                    "  slg_member varchar(1),\n"+
	   "  constraint <ouk> unique (ora_schema, ora_table,ora_column),\n"+
	   "  constraint <puk> unique (pg_schema, pg_table,pg_column)\n"+
	   ")";

	  /**
	   * Binds the eight pg_* values, then the Oracle schema, table and column that identify the
	   * row.
	   */
	  public static String  ORA2PG_COL_UPDATE=
	  "update <table> set \n"+
	  "pg_column=?,pg_column_name=?,pg_type=?,pg_len=?,pg_prec=?,pg_scale=?,pg_nullable=?,pg_tc=?\n"+
	  "where ora_schema=? and ora_table=? and ora_column=? ";

	  /**
	   * A primary key column cannot be null, so nullable is forced to 'N' together with ora_pk.
	   * Binds: ora_pk, schema, table, column.
	   */
	  public static String  ORA2PG_COL_UPDATE_OPK=
	  "update <table> set ora_nullable='N',ora_pk=? where ora_schema=? and ora_table=? and ora_column=?";

	  public static String  ORA2PG_COL_UPDATE_OUK=
	  "update <table> set ora_uk=? where ora_schema=? and ora_table=? and ora_column=?";

	  /**
	   * Same rule on the PostgreSQL side. Rows are matched by the pg triple, so a row without
	   * pg_column is never hit.
	   */
	  public static String  ORA2PG_COL_UPDATE_PPK=
	   "update <table> set pg_nullable='N',pg_pk=? where pg_schema=? and pg_table=? and pg_column=?";

	  /**
	   * Binds pg_uk, pg_ukh, then the pg schema, table and column.
	   */
	  public static String  ORA2PG_COL_UPDATE_PUK=
	  "update <table> set pg_uk=?,pg_ukh=? where pg_schema=? and pg_table=? and pg_column=?";

	/**
	 * Twenty-eight binds in column order, with oracpgc_uk first. pg_func and exclude are set only
	 * on insert; every other column is overwritten and marked 'U' only when one differs.
	 */
	public static String ORA2PG_COL_INSERT3=
	"INSERT INTO <table>\n"+
	"( oracpgc_uk, ora_schema, ora_table, ora_column, ora_type, ora_len, ora_prec, ora_scale, ora_nullable, ora_pk, ora_uk, ora_tc, oracolumn_id, pg_schema, pg_table, pg_column, pg_column_name, pg_type, pg_len, pg_prec, pg_scale, pg_nullable, pg_func, pg_pk, pg_uk, pg_ukh, pg_tc, exclude, refreshed, refreshed_notes)\n"+
	"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'I','New column description')"+
	"on conflict(oracpgc_uk) do update set refreshed='U',refreshed_notes='Change defintition', ora_schema=excluded.ora_schema, ora_table=excluded.ora_table, ora_column=excluded.ora_column, ora_type=excluded.ora_type, ora_len=excluded.ora_len, ora_prec=excluded.ora_prec, ora_scale=excluded.ora_scale, ora_nullable=excluded.ora_nullable, ora_pk=excluded.ora_pk, ora_uk=excluded.ora_uk, ora_tc=excluded.ora_tc, oracolumn_id=excluded.oracolumn_id, pg_schema=excluded.pg_schema, pg_table=excluded.pg_table, pg_column=excluded.pg_column, pg_column_name=excluded.pg_column_name, pg_type=excluded.pg_type, pg_len=excluded.pg_len, pg_prec=excluded.pg_prec, pg_scale=excluded.pg_scale, pg_nullable=excluded.pg_nullable, pg_pk=excluded.pg_pk, pg_uk=excluded.pg_uk, pg_ukh=excluded.pg_ukh, pg_tc=excluded.pg_tc"+
	" where "+
	" <table>.ora_schema is distinct from excluded.ora_schema"+
	" or <table>.ora_table is distinct from excluded.ora_table"+
	" or <table>.ora_column is distinct from excluded.ora_column"+
	" or <table>.ora_type is distinct from excluded.ora_type"+
	" or <table>.ora_len is distinct from excluded.ora_len"+
	" or <table>.ora_prec is distinct from excluded.ora_prec"+
	" or <table>.ora_scale is distinct from excluded.ora_scale"+
	" or <table>.ora_nullable is distinct from excluded.ora_nullable"+
	" or <table>.ora_pk is distinct from excluded.ora_pk"+
	" or <table>.ora_uk is distinct from excluded.ora_uk"+
	" or <table>.ora_tc is distinct from excluded.ora_tc"+
	" or <table>.oracolumn_id is distinct from excluded.oracolumn_id"+
	" or <table>.pg_schema is distinct from excluded.pg_schema"+
	" or <table>.pg_table is distinct from excluded.pg_table"+
	" or <table>.pg_column is distinct from excluded.pg_column"+
	" or <table>.pg_column_name is distinct from excluded.pg_column_name"+
	" or <table>.pg_type is distinct from excluded.pg_type"+
	" or <table>.pg_len is distinct from excluded.pg_len"+
	" or <table>.pg_prec is distinct from excluded.pg_prec"+
	" or <table>.pg_scale is distinct from excluded.pg_scale"+
	" or <table>.pg_nullable is distinct from excluded.pg_nullable"+
	" or <table>.pg_pk is distinct from excluded.pg_pk"+
	" or <table>.pg_uk is distinct from excluded.pg_uk"+
	" or <table>.pg_ukh is distinct from excluded.pg_ukh"+
	" or <table>.pg_tc is distinct from excluded.pg_tc"
	
	;
	
    /**
     * Twelve binds, from ora_schema to pg_tc, keyed on the PostgreSQL column triple. ora_column is
     * never set here, so the Oracle-side unique key is not involved.
     */
    public static String ORA2PG_COL_INSERT2=
    "insert into <table> (\n"+
    	"ora_schema,ora_table,pg_schema,pg_table,pg_column,pg_column_name,pg_type,pg_len,pg_prec,pg_scale,pg_nullable,pg_tc,refreshed,refreshed_notes)\n"+
    	"values(?,  ?,        ?,        ?,       ?,        ?,             ?,      ?,     ?,       ?,      ?,          ?   ,'I','New column definition')\n"+
        " on conflict(pg_schema, pg_table,pg_column) do update set\n"+
        " ora_schema=excluded.ora_schema,\n"+
        " ora_table=excluded.ora_table,\n"+
        " pg_schema=excluded.pg_schema,\n"+
        " pg_table=excluded.pg_table,\n"+
        " pg_column=excluded.pg_column,\n"+
        " pg_column_name=excluded.pg_column_name,\n"+
        " pg_type=excluded.pg_type,\n"+
        " pg_len=excluded.pg_len,\n"+
        " pg_prec=excluded.pg_prec,\n"+
        " pg_scale=excluded.pg_scale,\n"+
        " pg_nullable=excluded.pg_nullable,\n"+
        " pg_tc=excluded.pg_tc,\n"+
        " refreshed='U',refreshed_notes='Changes definition' where \n"+
        "    <table>.ora_schema is distinct from excluded.ora_schema\n"+
        " or <table>.ora_table is distinct from excluded.ora_table\n"+
        " or <table>.pg_schema is distinct from excluded.pg_schema\n"+
        " or <table>.pg_table is distinct from excluded.pg_table\n"+
        " or <table>.pg_column is distinct from excluded.pg_column\n"+
        " or <table>.pg_column_name is distinct from excluded.pg_column_name\n"+
        " or <table>.pg_type is distinct from excluded.pg_type\n"+
        " or <table>.pg_len is distinct from excluded.pg_len\n"+
        " or <table>.pg_prec is distinct from excluded.pg_prec\n"+
        " or <table>.pg_scale is distinct from excluded.pg_scale\n"+
        " or <table>.pg_nullable is distinct from excluded.pg_nullable\n"+
        " or <table>.pg_tc is distinct from excluded.pg_tc\n"
        ;

	/**
	 * Thirteen binds, from ora_schema to oracolumn_id, keyed on the Oracle column triple. exclude
	 * is written only on first insert and survives later refreshes. pg_* mapping columns are left
	 * to ORA2PG_COL_UPDATE.
	 */
	public static String ORA2PG_COL_INSERT=
	"INSERT INTO \n"+
	"  <table>\n"+
	"(\n"+
	"  ora_schema,\n"+
	"  ora_table,\n"+
	"  ora_column,\n"+
	"  ora_type,\n"+
	"  ora_len,\n"+
	"  ora_prec,\n"+
	"  ora_scale,\n"+
	"  ora_nullable,\n"+
	"  ora_tc,\n"+
	"  pg_schema,\n"+
	"  pg_table,\n"+
	"  exclude,\n"+
	"  oracolumn_id,\n"+
    " refreshed,refreshed_notes\n"+
	")\n"+
    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,'I','New column definition') on conflict(ora_schema, ora_table, ora_column) do update set\n"+
    " ora_type=excluded.ora_type,\n"+
    " ora_len=excluded.ora_len,\n"+
    " ora_prec=excluded.ora_prec,\n"+
    " ora_scale=excluded.ora_scale,\n"+
    " ora_nullable=excluded.ora_nullable,\n"+
    " ora_tc=excluded.ora_tc,\n"+
    " pg_schema=excluded.pg_schema,\n"+
    " pg_table=excluded.pg_table,\n"+
    " oracolumn_id=excluded.oracolumn_id,\n"+
    " refreshed='U',refreshed_notes='Changes definition' where \n"+
    "    <table>.ora_type is distinct from excluded.ora_type\n"+
    " or <table>.ora_len is distinct from excluded.ora_len\n"+
    " or <table>.ora_prec is distinct from excluded.ora_prec\n"+
    " or <table>.ora_scale is distinct from excluded.ora_scale\n"+
    " or <table>.ora_nullable is distinct from excluded.ora_nullable\n"+
    " or <table>.ora_tc is distinct from excluded.ora_tc\n"+
    " or <table>.pg_schema is distinct from excluded.pg_schema\n"+
    " or <table>.pg_table is distinct from excluded.pg_table\n"+
    " or <table>.oracolumn_id is distinct from excluded.oracolumn_id\n";

  /**
   * Enabled primary and unique constraints for one owner and table, one row per constraint column.
   * Ordering by type puts 'P' ahead of 'U', then constraints with fewer nullable columns first.
   * Rows of two constraints with the same type and nulcol interleave by POSITION, so callers must
   * group them by CONSTRAINT_NAME. Each commented line stays inert only because it ends in a
   * newline.
   */
  public static String DBA_CON=
	 "select c.CONSTRAINT_NAME,\n"+
	  "    (select count(*) from sys.dba_tab_columns tc,\n"+
	      "                          sys.dba_cons_columns tcc\n"+
	      "                          where tc.OWNER=tcc.OWNER\n"+
	      "                          and tc.TABLE_NAME=tcc.TABLE_NAME\n"+
	      "                          and tc.COLUMN_NAME=tcc.COLUMN_NAME\n"+
	      "                          and tc.NULLABLE='Y'\n"+
	      "                          and tc.OWNER=c.OWNER\n"+
	      "                          and tc.TABLE_NAME=c.TABLE_NAME\n"+
	      "                          and tcc.CONSTRAINT_NAME=c.CONSTRAINT_NAME) nulcol,\n"+
	  "    c.CONSTRAINT_TYPE,cc.COLUMN_NAME,cc.POSITION from sys.dba_constraints c,\n"+
	      "                  sys.dba_cons_columns cc\n"+
	      "    where c.OWNER=cc.OWNER and c.TABLE_NAME=cc.TABLE_NAME\n"+
	      "    and c.CONSTRAINT_NAME=cc.CONSTRAINT_NAME\n"+
	      "    and c.CONSTRAINT_TYPE in ('P','U') and c.STATUS='ENABLED'\n"+
	      "  --  and c.DEFERRABLE='NOT DEFERRABLE'\n"+
	      "  --  and c.DEFERRED='IMMEDIATE'\n"+
	      "    and c.OWNER=?\n"+
	      "    and c.TABLE_NAME=?\n"+
	      "    order by \n"+
	      "           CONSTRAINT_TYPE,\n"+
	      "           nulcol,\n"+
	      "           POSITION"
        ;

   /**
    * Indexes that are primary or unique on the named schema and table. indkey subscripts start at
    * 0, so the +1 makes positions count from 1, as Oracle's POSITION does. nulcol is forced to 0
    * for NULLS NOT DISTINCT indexes. Type letters are lowercase here, unlike DBA_CON, and there is
    * no ORDER BY, so rows come back in no fixed order.
    */
   public static String PG_CON=
     "select ic.relname\n"+
     ",(select count(*) from pg_attribute a2\n"+
     "   where \n"+
     "   a2.attnotnull=false and \n"+
     "   i.indnullsnotdistinct=false and \n"+
     "   a2.attrelid=t.oid\n"+
     "   and array_position(i.indkey::INT[],a2.attnum::int) is not NULL) nulcol\n"+
     "   ,case when i.indisprimary then 'p' else 'u' end indtype\n"+
     "   ,a.attname\n"+
     "   , array_position(i.indkey::INT[],a.attnum::int)+1 pos\n"+
     "from pg_index i,\n"+
     "                          pg_class t,\n"+
     "                          pg_class ic,\n"+
     "                          pg_namespace ns,\n"+
     "                          pg_attribute a\n"+
     "where (i.indisprimary or i.indisunique)\n"+
     "and t.oid=i.indrelid\n"+
     "and ic.oid=i.indexrelid\n"+
     "and t.relnamespace=ns.oid\n"+
     "and t.oid=a.attrelid\n"+
     "and array_position(i.indkey::INT[],a.attnum::int) is not null\n"+
     "and ns.nspname=?\n"+
     "and t.relname=?";
     ;
   
   /**
    * Binds ora_schema, ora_table. Marks columns that carry a PostgreSQL primary key position.
    */
   static String PG_SET_IDENT_BY_PK=
     "update <table> set ident='Y' where pg_pk is not null and ora_schema=? and ora_table=?"
     ;

   static String PG_SET_IDENT_BY_UK=
     "update <table> set ident='Y' where pg_uk is not null and ora_schema=? and ora_table=?"
     ;

   /**
    * Marks every mapped column of the listed Oracle types. The ident flag is only ever set here,
    * never cleared, so running this after BY_PK widens the set.
    */
   static String PG_SET_IDENT_BY_OTHER=
     "update <table> set ident='Y' where ora_schema=? and ora_table=?  and ora_column is not null and pg_column is not null and ora_type in ('VARCHAR2',\n"+
     "'NVARCHAR2',\n"+
     "'NUMBER',\n"+
     "'DATE',\n"+
     "'TIMESTAMP',\n"+
     "'RAW',\n"+
     "'ROWID',\n"+
     "'UROWID',\n"+
     "'CHAR',\n"+
     "'NCHAR')"
   ;
}
