/*
 * Stand-in of the platform that loads the plug-in: unique ids from a counter, started high so they
 * do not meet the small ids of seeded records.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
