/*
 * Stand-in for Oracle's XStream client library (oracle.streams): a plain DDL record. XStreamOut
 * makes one for each TRUNCATE of the change table.
 */
package oracle.streams;

import oracle.sql.DATE;

public class DefaultDDLLCR implements DDLLCR {
    private final byte[] position;
    private final String owner, name;
    private final DATE sourceTime;

    public DefaultDDLLCR(byte[] position, String owner, String name, DATE sourceTime) {
        this.position = position;
        this.owner = owner;
        this.name = name;
        this.sourceTime = sourceTime;
    }

    public byte[] getPosition() {
        return position;
    }

    /**
     * The command type is fixed to TRUNCATE TABLE in this stub, while a DDL record of the XStream
     * library reports the kind of statement it carries.
     */
    public String getCommandType() {
        return "TRUNCATE TABLE";
    }

    public String getObjectOwner() {
        return owner;
    }

    public String getObjectName() {
        return name;
    }

    public DATE getSourceTime() {
        return sourceTime;
    }

    /**
     * Every attribute gives null here, whatever its name, unlike the library's records, which can
     * carry attributes.
     */
    public Object getAttribute(String attributeName) {
        return null;
    }

    /**
     * The DDL text is built from owner and name, not taken from the source statement as in the
     * library.
     */
    public String getDDLText() {
        return "TRUNCATE TABLE " + owner + "." + name;
    }

    public String getObjectType() {
        return "TABLE";
    }

    public String getBaseTableOwner() {
        return owner;
    }

    public String getBaseTableName() {
        return name;
    }
}
