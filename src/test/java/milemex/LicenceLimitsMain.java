package milemex;

import org.joda.time.LocalDate;

/** Test code only: starts MileMex with one of the licence limits that monitor checks given a value. */
public class LicenceLimitsMain {
    public static void main(String[] args) {
        switch (args[0]) {
            case "OD" -> Main.OD = new LocalDate().minusDays(1);
            case "MAXSLOTS" -> Main.MAXSLOTS = 1;
            case "MAXREPLSIZE" -> Main.MAXREPLSIZE = 0L;
            default -> throw new IllegalArgumentException(args[0]);
        }
        Main.main(new String[]{args[1]});
    }
}
