/*
 * Stand-in for Oracle's XStream client library (oracle.streams): position helpers.
 */
package oracle.streams;

import java.nio.ByteBuffer;
import oracle.sql.NUMBER;

public class XStreamUtility {
    /** A position is the 8-byte commit SCN, then the 8-byte SCN of the change within it. */
    static byte[] position(long commitScn, long scn) {
        return ByteBuffer.allocate(16).putLong(commitScn).putLong(scn).array();
    }

    /** The commit SCN of a position; 0 for a zero-filled one. */
    public static NUMBER getSCNFromPosition(byte[] position) throws StreamsException {
        if (position == null || position.length < 8) {
            throw new StreamsException("Invalid position");
        }
        return new NUMBER(ByteBuffer.wrap(position, 0, 8).getLong());
    }
}
