/*
 * Stand-in for Oracle's XStream client library (oracle.streams): a DDL record (here TRUNCATE).
 */
package oracle.streams;

public interface DDLLCR extends LCR {
    String getDDLText();

    String getObjectType();

    String getBaseTableOwner();

    String getBaseTableName();
}
