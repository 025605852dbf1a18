/*
 * Stand-in for Oracle's XStream client library (oracle.streams): a plain column value.
 */
package oracle.streams;

import oracle.sql.Datum;

public class DefaultColumnValue implements ColumnValue {
    private final String name;
    private final Datum data;
    private final int type;
    private int charsetId;

    public DefaultColumnValue(String name, Datum data, int type) {
        this.name = name;
        this.data = data;
        this.type = type;
    }

    public String getColumnName() {
        return name;
    }

    public Datum getColumnData() {
        return data;
    }

    public int getColumnDataType() {
        return type;
    }

    public void setCharsetId(int id) {
        charsetId = id;
    }
}
