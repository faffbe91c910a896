/*
 * Counts bytes by reading /proc/net/dev on every call and summing one column over all interfaces,
 * loopback included. The per-uid lookups ignore the uid and return the same totals as the
 * device-wide ones.
 */
package com.ixnebex.myspeed;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The device's traffic counters, which Robolectric leaves UNSUPPORTED: the machine's own byte
 * counters from /proc/net/dev, summed over its interfaces, so that speeds come from real traffic.
 * This process is the app's only one, so its counters are the app's too.
 */
@Implements(TrafficStats.class)
public class ShadowTrafficStats {

    /** Column 1 (received) or 9 (sent) of each interface's line, summed. */
    private static long total(int column) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            long sum = 0;
            // The first two lines are headers. After the colon, fields[0] is received bytes and
            // fields[8] sent bytes: "eth0: 1234 10 0 0 0 0 0 0 5678" gives 1234 and 5678. Cutting
            // at the colon also handles a name joined to its first number.
            for (String line : lines.subList(2, lines.size())) {
                String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                sum += Long.parseLong(fields[column - 1]);
            }
            return sum;
        } catch (IOException e) {
            // A read failure, as on a machine without that file, gives UNSUPPORTED, as a device
            // without counters would.
            return TrafficStats.UNSUPPORTED;
        }
    }

    @Implementation
    protected static long getTotalRxBytes() {
        return total(1);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return total(9);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return total(1);
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return total(9);
    }
}
