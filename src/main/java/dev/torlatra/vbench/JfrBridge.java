/*
 * Wraps at most one Java Flight Recording in a static field. start builds it from the JDK's
 * "profile" settings, names it, enables disk spooling and starts it. stopTo stops it, dumps
 * profile.jfr into the given directory and returns that file name. Any failure is logged, and
 * stopTo then returns null.
 */
package dev.torlatra.vbench;

import java.nio.file.Path;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

/** Managed Java Flight Recording (JFR is built into the JDK, no flags). */
public final class JfrBridge {
    /**
     * Null when nothing is recording or when start failed, so stopTo then has nothing to write.
     */
    private static Recording recording;

    private JfrBridge() {
    }

    public static void start(String label) {
        try {
            recording = new Recording(Configuration.getConfiguration("profile"));
            recording.setName("vbench-" + label);
            recording.setToDisk(true);
            recording.start();
        } catch (Throwable t) {
            VBench.LOG.error("[vbench] could not start JFR", t);
            recording = null;
        }
    }

    public static String stopTo(Path dir) {
        Recording r = recording;
        // The field is cleared before stopping, so a second stopTo call returns null even if stop
        // or dump throws.
        recording = null;
        if (r == null) {
            return null;
        }
        try {
            r.stop();
            Path file = dir.resolve("profile.jfr");
            r.dump(file);
            return file.getFileName().toString();
        } catch (Throwable t) {
            VBench.LOG.error("[vbench] could not write JFR", t);
            return null;
        } finally {
            // Closing in finally releases the recording's resources whether or not the dump
            // succeeded.
            r.close();
        }
    }
}
