/*
 * Stand-in for Oracle's XStream client library (oracle.streams), which no registry serves.
 * Only the members MileMex calls; see stubs/README section in the project's README.
 */
package oracle.streams;

import oracle.sql.DATE;

/** One logical change record: a row change, a DDL or a COMMIT. */
public interface LCR {
    byte[] getPosition();

    String getCommandType();

    String getObjectOwner();

    String getObjectName();

    DATE getSourceTime();

    Object getAttribute(String name);
}
