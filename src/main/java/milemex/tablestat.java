/*
 * Plain counters and times for one table, with no methods; split and flushed start false.
 */
package milemex;

public class tablestat {

        long count;
        long totaltme ;
        long mintime  ;
        long maxtime  ;
        long first_change   ;
        long last_change    ;
        boolean split=false;
        long bytes;
        boolean flushed=false;
        long lasttime, firsttime;

}
