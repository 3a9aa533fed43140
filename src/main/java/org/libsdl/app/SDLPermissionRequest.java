/*
 * Tracks one pending permission request at a time and reports its outcome through Result. begin()
 * records the permission and returns a generation number. complete() and ifPending() act only
 * while that generation is current, and onResult() matches by permission code instead. close()
 * stops all further tracking, bumps the generation so late callbacks are ignored, and can report
 * the pending request as denied.
 */
package org.libsdl.app;

final class SDLPermissionRequest {
    interface Result {
        void complete(int permission, boolean granted);
    }

    private final Result result;
    private long generation;
    /**
     * -1 means nothing is pending.
     */
    private int pendingCode = -1;
    private boolean closing;

    SDLPermissionRequest(Result result) {
        this.result = result;
    }

    /**
     * When closed or blocked, reports denial at once and returns -1, which no generation reaches,
     * since generation starts at 0 and only increments. A new begin replaces an earlier pending
     * code without reporting it.
     */
    synchronized long begin(int permission, boolean blocked) {
        if (closing || blocked) {
            result.complete(permission, false);
            return -1;
        }
        pendingCode = permission;
        return ++generation;
    }

    /** Runs the callback under the lock only while the given request is still pending. */
    synchronized void ifPending(long requestGeneration, Runnable callback) {
        if (closing || pendingCode < 0 || requestGeneration != generation) return;
        callback.run();
    }

    synchronized void complete(long requestGeneration, boolean granted) {
        if (closing || pendingCode < 0 || requestGeneration != generation) return;
        int permission = pendingCode;
        // Cleared before the callback, so a second completion for the same generation finds
        // nothing pending.
        pendingCode = -1;
        result.complete(permission, granted);
    }

    synchronized void onResult(int permission, boolean granted) {
        if (closing || pendingCode != permission) return;
        complete(generation, granted);
    }

    synchronized void close(boolean notifyPending) {
        closing = true;
        int permission = pendingCode;
        pendingCode = -1;
        ++generation;
        // Reports permission 0 when nothing was pending.
        if (notifyPending)
            result.complete(permission < 0 ? 0 : permission, false);
    }
}
