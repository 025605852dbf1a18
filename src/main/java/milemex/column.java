/*
 * Carries one column's Oracle and Postgres metadata side by side, and Preparer fills it from
 * catalogue and key queries. The char class fields default to 0 when unset, which Preparer binds
 * as NULL.
 */
package milemex;

public class column
{
    String      ora_column;
    String      ora_type;
    Boolean     ora_nullable;
    Integer     ora_pk;
    Integer     ora_uk;
    Integer     ora_len;
    Integer     ora_prec;
    Integer     ora_scale;
    char      ora_tc;
    String      pg_column;
    String      pg_column_name;
    String      pg_type;
    Boolean     pg_nullable;
    Integer     pg_pk;
    Integer     pg_uk;
    Boolean     pg_ukh;
    Integer     pg_len;
    Integer     pg_prec;
    Integer     pg_scale;
    char      pg_tc;
    Boolean     ident = null;
    String      exclude = null;
    String      pg_func = null;
    Integer     oracolumn_id;

};
