/*
 * Stand-in for Oracle's XStream client library (oracle.streams): one piece of a LOB column.
 */
package oracle.streams;

public interface ChunkColumnValue extends ColumnValue {
    /** 1 CLOB, 2 BLOB, 3 NCLOB, 4 LONG. */
    int getChunkType();

    boolean isEmptyChunk();

    boolean isLastChunk();

    boolean isEndOfRow();
}
