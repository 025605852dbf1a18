/*
 * Stand-in for Oracle's XStream client library (oracle.streams): one column of a row record.
 */
package oracle.streams;

import oracle.sql.Datum;

public interface ColumnValue {
    String getColumnName();

    /** The value in Oracle's own format, or null. */
    Datum getColumnData();

    /** Oracle's external type code of the value: 1 CHAR, 2 NUMBER, 12 DATE, 23 RAW, 180 TIMESTAMP ... */
    int getColumnDataType();
}
