/*
 * Stand-in for Oracle's XStream client library (oracle.streams): the outbound server client.
 */
package oracle.streams;

import oracle.jdbc.OracleConnection;

public class XStreamOut {
    public static XStreamOut attach(OracleConnection conn, String server, byte[] position, int mode) throws StreamsException {
        return new XStreamOut();
    }

    public void receiveLCRCallback(XStreamLCRCallbackHandler handler, int mode) throws StreamsException {
    }

    public byte[] getFetchLowWatermark() {
        return null;
    }

    public int getBatchStatus() {
        return 0;
    }

    public void setProcessedLowWatermark(byte[] position, int mode) throws StreamsException {
    }

    public void detach(int mode) throws StreamsException {
    }
}
