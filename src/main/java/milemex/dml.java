/*
 * Serializable record of one statement: source and target schema and table names, statement text
 * with bind values and their type codes, a second bind set, position bytes, and counters.
 */
package milemex;

import java.sql.Timestamp;

public class dml implements java.io.Serializable
{
    String ora_schema;
    String ora_table;
    String pg_schema;
    String pg_table;
    String type;
    String stmt;
    Object[] binds;
    int[] bindsTypes;
    Object[] discard_binds;
    int[] discard_bindsTypes;
    int whereIndexInBinds = -1;
    byte[] position;
    long scn = 0;

    Timestamp sourceTimestamp;

    long bytes = 0;

    int valPosB = 0;
    int valPosE = 0;

    boolean repeat  = false;

    boolean need_check_discard = false;
    Long exedur = null;
    Long disQdur = null;

    long SeqNo;
}
