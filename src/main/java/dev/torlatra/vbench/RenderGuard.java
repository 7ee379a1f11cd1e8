/*
 * Keeps a renderer or ticker that throws from ending a benchmark run, and collects render
 * coverage. fail puts a type into a render or tick bad set on its first exception. It logs one
 * warning, keeps a structured entry in FAILURE_LIST and appends the same entry as a JSON line to
 * FAILURES. skipRender and skipTick let callers consult those sets. The PRESENT and RENDERED sets
 * are public and filled by callers. coverage compares them by registry id. Every set is weakly
 * keyed by identity, so a type object that is otherwise unreachable drops out.
 */
package dev.torlatra.vbench;

import com.google.common.collect.MapMaker;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A type whose renderer throws should not kill the run. On the first
 * exception per type: log one line, add the type to the bad set so it is
 * skipped from then on, keep going. Render coverage statistics live here too.
 */
public final class RenderGuard {
    /** Set by activate(). */
    public static volatile boolean ACTIVE = false;
    /**
     * activate deletes this file, and fail appends one JSON object per line to it.
     */
    public static final Path FAILURES = Runner.ROOT.resolve("render_failures.jsonl");

    /**
     * Guava weak keys compare by identity, so two equal but distinct objects count as separate
     * entries.
     */
    private static final Set<Object> BAD_RENDER = weakIdentitySet();
    private static final Set<Object> BAD_TICK = weakIdentitySet();
    public static final Set<Object> RENDERED_BE = weakIdentitySet();
    public static final Set<Object> RENDERED_ENTITY = weakIdentitySet();
    public static final Set<Object> PRESENT_BE = weakIdentitySet();
    public static final Set<Object> PRESENT_ENTITY = weakIdentitySet();
    /**
     * coverage returns a copy of this list rather than the live list.
     */
    public static final List<Map<String, Object>> FAILURE_LIST = Collections.synchronizedList(new ArrayList<>());

    private RenderGuard() {
    }

    private static Set<Object> weakIdentitySet() {
        // makeMap returns a ConcurrentMap, so these sets allow concurrent add and contains;
        // entries are cleared once their key is weakly reachable.
        return Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
    }

    public static void activate() {
        try {
            Files.createDirectories(Runner.ROOT);
            // Each activation starts a fresh failure log; file errors are ignored and the guard is
            // still switched on.
            Files.deleteIfExists(FAILURES);
        } catch (Exception ignored) {
        }
        ACTIVE = true;
    }

    public static boolean skipRender(Object key) {
        return BAD_RENDER.contains(key);
    }

    public static boolean skipTick(Object key) {
        return BAD_TICK.contains(key);
    }

    /**
     * String.valueOf turns a type missing from its registry into the text "null" instead of
     * throwing.
     */
    public static String id(Object key) {
        if (key instanceof BlockEntityType<?> o) {
            return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(o));
        }
        if (key instanceof EntityType<?> o) {
            return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(o));
        }
        return String.valueOf(key);
    }

    /** Records the first failure of a type and marks the type to be skipped. */
    public static void fail(String kind, Object key, Throwable t) {
        // Only the suffix picks the set. A kind such as "entity_render" goes to the render set;
        // any other kind goes to the tick set.
        Set<Object> bad = kind.endsWith("_render") ? BAD_RENDER : BAD_TICK;
        // add returns false for a type already marked, so only the first failure per type and set
        // is logged and written; later throws return here silently.
        if (!bad.add(key)) {
            return;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("kind", kind);
        entry.put("type", id(key));
        entry.put("exception", String.valueOf(t));
        List<String> stack = new ArrayList<>();
        for (StackTraceElement frame : t.getStackTrace()) {
            // At most 14 frames are kept per entry, to keep each JSON line short.
            if (stack.size() >= 14) {
                break;
            }
            stack.add(frame.toString());
        }
        entry.put("stack", stack);
        Throwable root = t;
        // Walks to the deepest cause; the self-reference check stops on a Throwable whose cause is
        // itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root != t) {
            entry.put("root_cause", String.valueOf(root));
        }
        FAILURE_LIST.add(entry);
        VBench.LOG.warn(
                "[vbench] render guard: {} {} threw {}; skipping this type from now on",
                kind, id(key), t.toString());
        try {
            // CREATE with APPEND writes one line per failure and creates the file if activate's
            // delete removed it; write errors are ignored.
            Files.writeString(FAILURES, new Gson().toJson(entry) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns each type set into sorted registry ids. A block entity type counts as never rendered
     * when it was present, not rendered, and not in flywheelAll. For example, present {a, b, c},
     * rendered {a} and flywheel [b] give {c}. Entity types have no flywheel exclusion.
     */
    public static Map<String, Object> coverage(List<String> flywheelAll) {
        Map<String, Object> out = new LinkedHashMap<>();
        Set<String> presentBe = ids(PRESENT_BE);
        Set<String> renderedBe = ids(RENDERED_BE);
        Set<String> presentEnt = ids(PRESENT_ENTITY);
        Set<String> renderedEnt = ids(RENDERED_ENTITY);
        Set<String> beNever = new TreeSet<>(presentBe);
        beNever.removeAll(renderedBe);
        beNever.removeAll(flywheelAll);
        Set<String> entNever = new TreeSet<>(presentEnt);
        entNever.removeAll(renderedEnt);
        out.put("be_types_present_with_renderer", presentBe.size());
        out.put("be_types_rendered", renderedBe.size());
        out.put("be_types_flywheel_visualized", new TreeSet<>(flywheelAll));
        out.put("be_types_never_rendered", beNever);
        out.put("entity_types_present", presentEnt.size());
        out.put("entity_types_rendered", renderedEnt.size());
        out.put("entity_types_never_rendered", entNever);
        out.put("entity_types_rendered_ids", renderedEnt);
        out.put("be_types_rendered_ids", renderedBe);
        out.put("failures", new ArrayList<>(FAILURE_LIST));
        return out;
    }

    private static Set<String> ids(Set<Object> keys) {
        Set<String> out = new TreeSet<>();
        // toArray takes a snapshot so that concurrent adds do not disturb the loop; distinct
        // objects with the same id collapse into one entry.
        for (Object key : keys.toArray()) {
            out.add(id(key));
        }
        return out;
    }
}
