/*
 * Stand-in for Oracle's XStream client library (oracle.streams): a plain row change record,
 * filled through its setters (by XStreamOut here, and by MileMex's OLR reader).
 */
package oracle.streams;

import java.util.HashMap;
import oracle.sql.DATE;

public class DefaultRowLCR implements RowLCR {
    private byte[] position;
    private String commandType, transactionId, objectOwner, objectName;
    private DATE sourceTime;
    private ColumnValue[] oldValues, newValues;
    private boolean chunkData;
    private final HashMap<String, Object> attributes = new HashMap<>();

    public byte[] getPosition() {
        return position;
    }

    public void setPosition(byte[] position) {
        this.position = position;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    /**
     * No getter reads the transaction id back in this stub, while the library's records give it
     * through getTransactionId.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getObjectOwner() {
        return objectOwner;
    }

    public void setObjectOwner(String objectOwner) {
        this.objectOwner = objectOwner;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public DATE getSourceTime() {
        return sourceTime;
    }

    public void setSourceTime(DATE sourceTime) {
        this.sourceTime = sourceTime;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public ColumnValue[] getOldValues() {
        return oldValues;
    }

    public void setOldValues(ColumnValue[] oldValues) {
        this.oldValues = oldValues;
    }

    public ColumnValue[] getNewValues() {
        return newValues;
    }

    public void setNewValues(ColumnValue[] newValues) {
        this.newValues = newValues;
    }

    public boolean hasChunkData() {
        return chunkData;
    }

    public void setChunkDataFlag(boolean chunkData) {
        this.chunkData = chunkData;
    }
}
