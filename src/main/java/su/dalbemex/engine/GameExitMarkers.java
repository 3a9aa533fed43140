/*
 * Keeps one empty marker file per process id in a cs16-runtime folder under the given directory,
 * flagging that the process has started exiting. mark() creates the marker, contains() checks for
 * it, and reset() deletes the caller's own marker. reset() then removes other markers whose
 * process the supplied predicate reports as dead.
 */
package su.dalbemex.engine;

import java.io.File;
import java.io.IOException;
import java.util.function.IntPredicate;

final class GameExitMarkers {
    private static final String PREFIX = "exiting-";
    private final File directory;

    GameExitMarkers(File privateDirectory) {
        directory = new File(privateDirectory, "cs16-runtime");
    }

    boolean contains(int pid) { return marker(pid).isFile(); }

    void mark(int pid) throws IOException {
        ensureDirectory();
        File marker = marker(pid);
        // createNewFile returns false if the file already exists, so marking twice still succeeds
        // as long as a regular file is there.
        if (!marker.createNewFile() && !marker.isFile())
            throw new IOException("无法记录游戏退出状态。");
    }

    void reset(int currentPid, IntPredicate processAlive) throws IOException {
        ensureDirectory();
        File current = marker(currentPid);
        if (current.exists() && !current.delete())
            throw new IOException("无法重置游戏退出状态。");
        // Null when the directory cannot be listed.
        File[] children = directory.listFiles();
        if (children == null) return;
        int inspected = 0;
        for (File child : children) {
            // Each call looks at no more than 64 entries, non-markers included, so any further
            // stale markers are left for a later reset.
            if (++inspected > 64) return;
            String name = child.getName();
            if (!name.startsWith(PREFIX) || !child.isFile()) continue;
            try {
                int pid = Integer.parseInt(name.substring(PREFIX.length()));
                // The round-trip comparison rejects names parseInt accepts but mark() never
                // writes, such as exiting-007 or exiting-+5.
                if (pid > 0 && name.equals(PREFIX + pid) && !processAlive.test(pid))
                    child.delete();
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private File marker(int pid) {
        if (pid <= 0) throw new IllegalArgumentException("Invalid process identifier");
        return new File(directory, PREFIX + pid);
    }

    private void ensureDirectory() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法记录游戏退出状态。");
    }
}
