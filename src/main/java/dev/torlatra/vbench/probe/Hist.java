/*
 * Collects nanosecond samples in an array that doubles when full, and on demand sorts a copy to
 * report count, mean, percentiles and maximum in milliseconds. Every method is synchronized on the
 * instance, so adds and summaries from different threads don't interleave.
 */
package dev.torlatra.vbench.probe;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Growable buffer of samples (nanos); starts at 8192 and doubles when full. */
public final class Hist {
    private long[] samples = new long[8192];
    private int count;

    public synchronized void add(long ns) {
        // Doubling keeps adds cheap on average: 8192 stored samples grow the array to 16384.
        if (count == samples.length) samples = Arrays.copyOf(samples, count * 2);
        samples[count++] = ns;
    }

    public synchronized void reset() { samples = new long[8192]; count = 0; }

    public synchronized int size() { return count; }

    public synchronized long sum() {
        long s = 0;
        for (int i = 0; i < count; i++) s += samples[i];
        return s;
    }

    public synchronized Map<String, Object> summary() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", count);
        if (count == 0) return m;
        long[] copy = Arrays.copyOf(samples, count);
        Arrays.sort(copy);
        long sum = 0;
        for (long v : copy) sum += v;
        m.put("mean_ms", (sum / (double) count) / 1e6);
        // Each percentile reads sorted index floor(count × fraction); with 10 samples p50 reads
        // index 5, and p99's 9.9 floors to 9, while the min clamp keeps the upper fractions inside
        // the array.
        m.put("p50_ms", copy[(int) (count * 0.50)] / 1e6);
        m.put("p90_ms", copy[Math.min(count - 1, (int) (count * 0.90))] / 1e6);
        m.put("p95_ms", copy[Math.min(count - 1, (int) (count * 0.95))] / 1e6);
        m.put("p99_ms", copy[Math.min(count - 1, (int) (count * 0.99))] / 1e6);
        m.put("max_ms", copy[count - 1] / 1e6);
        // 50,000,000 ns is 50 ms.
        m.put("over_50ms", (int) Arrays.stream(copy).filter(v -> v > 50_000_000L).count());
        return m;
    }
}
