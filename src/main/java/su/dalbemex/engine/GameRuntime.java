/*
 * Works out the game's run state from the Android process list and the markers kept by
 * GameExitMarkers. state() looks at processes with this app's uid, named package plus :cs16, that
 * pass a signal-0 liveness check. The first one without a marker gives RUNNING; otherwise a marked
 * one gives EXITING, and none gives STOPPED. resetCurrentProcess() and markCurrentProcessExiting()
 * act only inside the game process. awaitGameStopped() hands state() and the liveness check to
 * GameExitWaiter.
 */
package su.dalbemex.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/** Checks whether the private SDL game runtime is currently alive. */
public final class GameRuntime {
    private GameRuntime() { }

    /**
     * True for both RUNNING and EXITING.
     */
    public static boolean isGameRunning(Context context) {
        return state(context).phase != GameExitWaiter.Phase.STOPPED;
    }

    public static boolean isGameExiting(Context context) {
        return state(context).phase == GameExitWaiter.Phase.EXITING;
    }

    /**
     * Returns false without waiting if the game is running and not exiting. The clock comes from
     * nanoTime, so wall-clock changes do not stretch or shorten the 30 s limit; polling is every
     * 100 ms.
     */
    public static boolean awaitGameStopped(Context context, Runnable whileWaiting) throws IOException {
        Context app = context.getApplicationContext();
        return GameExitWaiter.await(new GameExitWaiter.Probe() {
            @Override public GameExitWaiter.State inspect() { return state(app); }
            @Override public boolean isAlive(int pid) { return isProcessAlive(pid); }
        }, whileWaiting, () -> System.nanoTime() / 1_000_000L,
            Thread::sleep, 30_000L, 100L);
    }

    /** Removes stale markers without allowing one process to delete another live process's marker. */
    static void resetCurrentProcess(Context context) {
        if (!isGameProcess(context)) return;
        try {
            new GameExitMarkers(context.getFilesDir())
                .reset(Process.myPid(), GameRuntime::isProcessAlive);
        } catch (IOException exception) {
            Log.w("GameRuntime", "Unable to reset private game exit marker");
        }
    }

    /** Records that the current game process has begun exiting. */
    static void markCurrentProcessExiting(Context context) {
        if (!isGameProcess(context)) return;
        try {
            new GameExitMarkers(context.getFilesDir()).mark(Process.myPid());
        } catch (IOException exception) {
            Log.w("GameRuntime", "Unable to record private game exit marker");
        }
    }

    private static GameExitWaiter.State state(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = processes(context);
        GameExitWaiter.State oldestExit = new GameExitWaiter.State(GameExitWaiter.Phase.STOPPED, 0);
        // Without a process list, the game is treated as stopped.
        if (processes == null) return oldestExit;
        String gameProcess = context.getPackageName() + ":cs16";
        int myUid = Process.myUid();
        GameExitMarkers markers = new GameExitMarkers(context.getFilesDir());
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid != myUid || !gameProcess.equals(process.processName) ||
                    !isProcessAlive(process.pid)) continue;
            if (!markers.contains(process.pid)) return new GameExitWaiter.State(
                GameExitWaiter.Phase.RUNNING, process.pid);
            // Later marked processes overwrite earlier ones, so the pid kept is the last marked
            // one in list order.
            oldestExit = new GameExitWaiter.State(GameExitWaiter.Phase.EXITING, process.pid);
        }
        return oldestExit;
    }

    /**
     * Signal 0 checks that the pid exists without sending anything. Only ESRCH counts as dead, so
     * errors such as EPERM are read as alive.
     */
    private static boolean isProcessAlive(int pid) {
        try {
            Os.kill(pid, 0);
            return true;
        } catch (ErrnoException exception) {
            return exception.errno != OsConstants.ESRCH;
        }
    }

    static boolean isGameProcess(Context context) {
        String gameProcess = context.getPackageName() + ":cs16";
        // From API 28 the process name is read directly. Older versions scan the running list for
        // this pid and return false if it is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return gameProcess.equals(Application.getProcessName());
        List<ActivityManager.RunningAppProcessInfo> processes = processes(context);
        if (processes != null) {
            int myPid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == myPid) return gameProcess.equals(process.processName);
            }
        }
        return false;
    }

    private static List<ActivityManager.RunningAppProcessInfo> processes(Context context) {
        ActivityManager manager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service yields null, which callers treat as no processes.
        return manager == null ? null : manager.getRunningAppProcesses();
    }
}
