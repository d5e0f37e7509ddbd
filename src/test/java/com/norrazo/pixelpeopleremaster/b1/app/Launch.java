// Starts the app as Android's launcher would, under Robolectric: mvn -q test -Dtest=Launch
// (not a test: Surefire's patterns leave it out of the test run).
package com.norrazo.pixelpeopleremaster.b1.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	// Builds StartActivity from the package's launch intent and idles the main looper until it
	// finishes (the unpacking thread posts back to mHandler).
	static ActivityController<StartActivity> launch() throws InterruptedException {
		Context c = RuntimeEnvironment.getApplication();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
				c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
		// At most 500 rounds of 10 ms, about 5 s; if the activity never finishes, the controller
		// is still returned.
		for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
			// The sleep gives the unpacking thread time to run; idle() then delivers what it
			// posted to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	@Test
	public void start() throws Exception {
		// Sends android.util.Log output, including the stubs' lines, to the console.
		ShadowLog.stream = System.out;
		Activity a = launch().get();
		System.out.println("dialog: " + shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		System.out.println("next: " + shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Prints every file in the app's private data directory and in external storage.
		for (File dir : new File[] { new File("/data/data/" + a.getPackageName()),
				Environment.getExternalStorageDirectory() }) {
			try (var files = Files.walk(dir.toPath())) {
				files.filter(Files::isRegularFile).forEach(System.out::println);
			}
		}
	}
}
