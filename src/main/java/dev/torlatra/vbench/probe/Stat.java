package dev.torlatra.vbench.probe;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Accumulator for one probe row: call count plus total/self nanos. */
public final class Stat {
    public final LongAdder calls = new LongAdder();
    public final LongAdder totalNs = new LongAdder();
    public final LongAdder selfNs = new LongAdder();
    public final AtomicLong maxNs = new AtomicLong();

    void add(long total, long self) {
        calls.increment();
        totalNs.add(total);
        selfNs.add(self);
        // Retries the compare-and-set until it succeeds or another thread has stored a maximum at
        // least as large.
        for (long cur = maxNs.get(); total > cur && !maxNs.compareAndSet(cur, total); cur = maxNs.get()) {}
    }

    /** Counter-only (no timing). */
    public void count() { calls.increment(); }

    /** Merge this stat's totals into another stat in place. */
    public void mergeInto(Stat dst) {
        // Adds into dst and leaves this stat's counters unchanged.
        dst.calls.add(calls.sum());
        dst.totalNs.add(totalNs.sum());
        dst.selfNs.add(selfNs.sum());
        dst.maxNs.accumulateAndGet(maxNs.get(), Math::max);
    }
}
