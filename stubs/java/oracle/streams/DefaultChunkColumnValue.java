/*
 * Stand-in for Oracle's XStream client library (oracle.streams): a plain LOB chunk.
 */
package oracle.streams;

import oracle.sql.Datum;

public class DefaultChunkColumnValue extends DefaultColumnValue implements ChunkColumnValue {
    private final int chunkType;
    private boolean lastChunk, endOfRow;
    private int charSetId;

    public DefaultChunkColumnValue(String name, Datum data, int chunkType) {
        super(name, data, chunkType == 2 ? 23 : 1);
        this.chunkType = chunkType;
    }

    public int getChunkType() {
        return chunkType;
    }

    public boolean isEmptyChunk() {
        return getColumnData() == null || getColumnData().getLength() == 0;
    }

    public boolean isLastChunk() {
        return lastChunk;
    }

    public boolean isEndOfRow() {
        return endOfRow;
    }

    public void setLastChunk(boolean b) {
        lastChunk = b;
    }

    public void setEndOfRow(boolean b) {
        endOfRow = b;
    }

    public void setCharSetId(int id) {
        charSetId = id;
    }
}
