/*
 * Drives StartActivity through Launch.launch() and checks what each start leaves behind: the
 * dialog, the unpacked files, the "state" flag in the "ccdata" preferences and the next activity.
 * Three cases are covered: a first start unpacks both archives, a start with the flag set skips
 * unpacking, and a failed unpacking leaves the flag unset so the next start tries again.
 */
package com.norrazo.pixelpeopleremaster.b1.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Cleared before each test, so files left by one test cannot affect the next.
	 */
	private final File data = new File("/data/data/com.norrazo.pixelpeopleremaster.b1.app");

	@Before
	public void deleteData() throws Exception {
		if (data.exists()) {
			try (var files = Files.walk(data.toPath())) {
				// Reverse order puts each child path before its parent, so every directory is
				// empty by the time File.delete reaches it. File.delete does not remove a
				// non-empty directory.
				files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private static void assertOpensGame(Activity a) {
		assertTrue(a.isFinishing());
		assertEquals(AppActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void firstLaunchUnpacksBothArchivesThenOpensGame() throws Exception {
		ActivityController<StartActivity> controller = Launch.launch();
		Activity a = controller.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("游戏提示", shadowOf(dialog).getTitle());
		assertEquals("第一次进入需要解压数据，请稍后...", shadowOf((ProgressDialog) dialog).getMessage());
		assertEquals("game data\n", read(new File(data, "d/a.txt")));
		assertEquals("game obb\n", read(new File(Environment.getExternalStorageDirectory(), "o/b.txt")));
		// Once this flag is true, later starts skip unpacking, as the next test shows.
		assertTrue(a.getSharedPreferences("ccdata", Activity.MODE_PRIVATE).getBoolean("state", false));
		assertOpensGame(a);
		controller.destroy();
		// Destroying the activity must also close its progress dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void laterLaunchOpensGameAtOnce() throws Exception {
		// commit() writes the flag synchronously, so it is set before the launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", Activity.MODE_PRIVATE)
				.edit().putBoolean("state", true).commit();
		Activity a = Launch.launch().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(data.exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "o").exists());
		assertOpensGame(a);
	}

	@Test
	public void failedUnpackingRunsAgainKeepingExistingFiles() throws Exception {
		File old = new File(data, "d/a.txt");
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "old");
		File o = new File(Environment.getExternalStorageDirectory(), "o");
		o.getParentFile().mkdirs();
		// A plain file named "o" stands where the obb data needs a directory, so that unpacking
		// fails.
		Files.writeString(o.toPath(), "");
		Activity a = Launch.launch().get();
		assertFalse(a.getSharedPreferences("ccdata", Activity.MODE_PRIVATE).getBoolean("state", false));
		// After a failure, no game activity is started and the flag stays false.
		assertNull(shadowOf(a).getNextStartedActivity());
		o.delete();
		assertOpensGame(Launch.launch().get());
		// The second run unpacks again without overwriting the file that was already there.
		assertEquals("old", read(old));
		assertEquals("game obb\n", read(new File(o, "b.txt")));
	}
}
