/*
 * A Runnable that only stores the table map it is given; run does nothing, and the lock,
 * connection and statement are never set in this class.
 */
package milemex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class tester implements Runnable {

    HashMap<String, table> tables;
    ReentrantLock lock;
    Connection oraconn = null;
    PreparedStatement ps = null;

    public tester(  HashMap<String, table> Tables){

        tables=Tables;

    }

    public void run() {
    }
}
