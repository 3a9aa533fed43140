/*
 * STAND-IN, not the game engine. The real su.dalbemex.engine.XashActivity is the Xash3D engine's
 * SDL activity with its native libraries; it is not rebuilt here. This plain activity runs in the
 * same ":cs16" process the manifest declares, takes the launch intent EmbeddedGame.launch builds,
 * shows what it was given (the arguments resolved through RuntimeArguments, as the engine resolves
 * them) and ends the way the engine must: it clears stale exit markers when it starts, records
 * that its process is exiting (GameRuntime's exit marker) before it finishes, and then ends its
 * process, so GameRuntime and GameExitWaiter in the launcher see the game stop.
 */
package su.dalbemex.engine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

public class XashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameRuntime.resetCurrentProcess(this);
        StringBuilder text = new StringBuilder("游戏引擎替身（stand-in）\n\n");
        for (String key : new String[]{"gamedir", "basedir", "resourcesdir", "gamelibdir", "package"}) {
            text.append(key).append(": ").append(getIntent().getStringExtra(key)).append('\n');
        }
        String[] env = getIntent().getStringArrayExtra("env");
        text.append("env: ").append(env == null ? "[]" : Arrays.toString(env)).append('\n');
        try {
            String[] arguments = RuntimeArguments.resolve(
                getIntent().getStringArrayExtra("argv_array"), getIntent().getStringExtra("argv"));
            text.append("argv: ").append(String.join(" ", arguments)).append('\n');
        } catch (IllegalArgumentException error) {
            // The engine refuses to start with invalid arguments; the stand-in shows why.
            text.append("argv: ").append(error.getMessage()).append('\n');
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        TextView details = new TextView(this);
        details.setText(text);
        column.addView(details);
        Button quit = new Button(this);
        quit.setText("退出游戏");
        quit.setOnClickListener(view -> finish());
        column.addView(quit);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    public void finish() {
        // Marked before the activity goes, so a launcher that checks right away sees an exiting
        // game rather than a running one.
        GameRuntime.markCurrentProcessExiting(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine's native state cannot be reused, so a finished game ends its process.
        if (isFinishing()) Process.killProcess(Process.myPid());
    }
}
