/*
 * Stand-in for Oracle's XStream client library (oracle.streams): its checked exception.
 */
package oracle.streams;

public class StreamsException extends Exception {
    public StreamsException(String message) {
        super(message);
    }

    public StreamsException(String message, Throwable cause) {
        super(message, cause);
    }
}
