/*
 * Stand-in for Oracle's XStream client library (oracle.streams): a row change record.
 */
package oracle.streams;

public interface RowLCR extends LCR {
    ColumnValue[] getOldValues();

    ColumnValue[] getNewValues();

    void setOldValues(ColumnValue[] values);

    /** True when chunks of LOB columns follow this record through processChunk. */
    boolean hasChunkData();
}
