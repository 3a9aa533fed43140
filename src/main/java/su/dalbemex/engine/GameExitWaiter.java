/*
 * Waits for an exiting game process to disappear, polling through injected Probe, Clock and
 * Sleeper so it can run without real processes or time. A first STOPPED reading returns true and a
 * RUNNING one returns false, without waiting. Only EXITING leads to polling, which returns true
 * once that pid is dead. It returns false if a running game or a different exiting pid appears,
 * and throws IOException on timeout or interruption.
 */
package su.dalbemex.engine;

import java.io.IOException;

final class GameExitWaiter {
    enum Phase { STOPPED, RUNNING, EXITING }
    static final class State {
        final Phase phase;
        final int pid;
        State(Phase phase, int pid) { this.phase = phase; this.pid = pid; }
    }
    interface Probe {
        State inspect();
        boolean isAlive(int pid);
    }
    interface Clock { long millis(); }
    interface Sleeper { void sleep(long millis) throws InterruptedException; }

    private GameExitWaiter() { }

    static boolean await(Probe probe, Runnable beforeFirstProbe, Clock clock,
                         Sleeper sleeper, long timeoutMillis, long intervalMillis)
            throws IOException {
        checkInterrupted();
        State initial = probe.inspect();
        if (initial.phase == Phase.STOPPED) return true;
        if (initial.phase == Phase.RUNNING) return false;

        int pid = initial.pid;
        long started = clock.millis();
        // Runs once, and only when a wait is actually needed.
        if (beforeFirstProbe != null) beforeFirstProbe.run();
        while (true) {
            checkInterrupted();
            State current = probe.inspect();
            if (current.phase == Phase.RUNNING) return false;
            // A STOPPED reading does not end the wait by itself; the liveness of the original pid
            // decides.
            if (current.phase != Phase.STOPPED && current.pid != pid) return false;
            if (!probe.isAlive(pid)) return true;
            // Example: with a 30000 ms timeout and 100 ms interval, after 29950 ms the last sleep
            // is 50 ms; the next pass throws if the pid is still alive.
            long remaining = timeoutMillis - (clock.millis() - started);
            if (remaining <= 0L)
                throw new IOException("上一局仍在退出，请稍后重试。");
            try { sleeper.sleep(Math.min(intervalMillis, remaining)); }
            catch (InterruptedException exception) {
                // Restores the interrupt flag so callers still see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("等待上一局退出已中断，请重试。", exception);
            }
        }
    }

    private static void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted())
            throw new IOException("等待上一局退出已中断，请重试。");
    }
}
