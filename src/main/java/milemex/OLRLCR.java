package milemex;

import java.nio.ByteBuffer;
import oracle.streams.DefaultRowLCR;

/**
 * A row LCR built from an OLR message. Its position is the commit SCN, then the SCN of the change,
 * 8 bytes each, so positions compare byte-wise in the order OLR sends the changes.
 */
public class OLRLCR extends DefaultRowLCR {
    private long lscn, lcscn;

    public OLRLCR() {
    }

    public void setLSCN(long scn) {
        lscn = scn;
    }

    public long getLSCN() {
        return lscn;
    }

    public void setLCSCN(long scn) {
        lcscn = scn;
    }

    @Override
    public byte[] getPosition() {
        return ByteBuffer.allocate(16).putLong(lcscn).putLong(lscn).array();
    }

    /** The commit SCN of a position. */
    public static long positionToScn(byte[] position) {
        return ByteBuffer.wrap(position, 0, 8).getLong();
    }
}
