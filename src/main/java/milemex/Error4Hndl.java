package milemex;

/**
 * One error-handling rule of ora2pg_errhndl, or the error a slot met, matched against the rules
 * by replicator.evalRules4HndlError. A null field of a rule matches anything.
 */
public class Error4Hndl {
    String slot;
    String ora_schema;
    String ora_table;
    String dml_type;
    Integer sqlcode;
    String sqlstate;
    String constraint;
    String condition;
    int rule_no;
    /** "s" skips the DML, "r" repeats the transaction. */
    String what_to_do;
}
