/*
 * Writes device details (package, Android version, maker, model, ABIs) to sysinfo.txt in a
 * "crashes" folder under the app's files directory; the class is static-only and cannot be
 * instantiated.
 */
package su.dalbemex.engine.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CrashReports {

	public static final String STACKTRACE_NAME = "crash.log";
	
	private CrashReports() {
		
	}
	
	public static void writeSystemInfo(final Context context) {
		final File directory = new File(context.getFilesDir(), "crashes");
		// If the folder is absent and can't be created, the method returns silently and writes
		// nothing.
		if(!directory.isDirectory() && !directory.mkdirs()) {
			return;
		}
		final String sysinfo = "Runtime: embedded CS 1.6\n" +
				"Application ID: " + context.getPackageName() + "\n" +
				"Android: " + Build.VERSION.RELEASE +
				" (SDK " + Build.VERSION.SDK_INT + ")\n" +
				"Manufacturer: " + Build.MANUFACTURER + "\n" +
				"Model: " + Build.MODEL + "\n" +
				"Supported ABIs: " + TextUtils.join(", ", Build.SUPPORTED_ABIS) + "\n";
		// Opening without append truncates, so each call replaces the previous file.
		try(FileOutputStream out = new FileOutputStream(new File(directory, "sysinfo.txt"))) {
			out.write(sysinfo.getBytes(StandardCharsets.UTF_8));
		} catch(IOException e) {
			// Write failures are only logged, so callers never get an exception.
			Log.w("CS16", "Unable to write device crash metadata");
		}
	}
	
}
