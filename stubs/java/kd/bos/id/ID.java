package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id generator: unique long ids within this JVM.
 */
public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
