/*
 * Maps keys to Stat rows, creating each row on first lookup. With identity set, the map comes from
 * Guava's MapMaker with weak keys, so keys compare by identity and entries vanish once their key
 * is collected; otherwise a ConcurrentHashMap compares keys with equals. reset swaps in a new map
 * rather than clearing the old one.
 */
package dev.torlatra.vbench.probe;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** One named measurement table; `identity` ⇒ keys may be unloadable objects (weak-key). */
public final class Table {
    public final String name;
    public final String unit;   // what "one" of this timer is (chunk, tick, frame)
    private final boolean identity;
    private volatile ConcurrentMap<Object, Stat> map;

    public Table(String name, boolean identity, String unit) {
        this.name = name;
        this.identity = identity;
        this.unit = unit;
        this.map = newMap();
    }

    private ConcurrentMap<Object, Stat> newMap() {
        return identity
                ? new MapMaker().weakKeys().concurrencyLevel(16).makeMap()
                : new ConcurrentHashMap<>();
    }

    public Stat get(Object key) {
        // The map is read once, so a concurrent reset can't split the lookup and the insert across
        // two maps.
        ConcurrentMap<Object, Stat> m = map;
        Stat s = m.get(key);
        if (s == null) {
            Stat fresh = new Stat();
            // If two threads race, putIfAbsent makes both use the first Stat stored, and the other
            // fresh one is dropped.
            s = m.putIfAbsent(key, fresh);
            if (s == null) s = fresh;
        }
        return s;
    }

    public void reset() { map = newMap(); }

    public List<Map.Entry<Object, Stat>> snapshot() {
        // The copy fixes which rows exist, but the Stat objects are shared and keep changing.
        return List.copyOf(map.entrySet());
    }
}
