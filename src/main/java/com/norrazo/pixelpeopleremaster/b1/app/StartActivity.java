/*
 * Unpacks two zip archives bundled as assets on first launch, then starts the Cocos2d-x game
 * activity. onCreate goes straight to the game when neither archive is packaged or the saved flag
 * says extraction already happened. Otherwise it shows a non-cancelable progress dialog and
 * extracts both archives on a background thread. Any extraction error sets the shared failed
 * field, which the handler checks after both archives are processed: on failure it only finishes,
 * leaving the flag unset so the next launch retries.
 */
package com.norrazo.pixelpeopleremaster.b1.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.game.plugin.protocol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.cpp.AppActivity;

import utils.gamebox.req.ProtocolBase;

public class StartActivity extends Activity {

	/**
	 * Preferences file and key holding the extraction-done flag.
	 */
	private String fileName = "ccdata";
	private String key = "state";
	private ProgressDialog progressDialog;
	private String noticeTitle = "游戏提示";
	private String noticeMsg = "第一次进入需要解压数据，请稍后...";
	private boolean once = false;
	private boolean failed = false;
	/**
	 * Placeholder tokens that getPath swaps for real directories.
	 */
	private String da = "$$Da";
	private String sd = "$$Sd";
	private String pack = "$$pack";
	/**
	 * Asset names of the zip archives to unpack.
	 */
	private String assetsData = "data.cfbe";
	private String assetsObb = "obb.cfbe";

	// Marks extraction as done and moves on to the game; after a failure it only closes.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (failed) {
				finish();
				return;
			}
			SharedPreferences settings = getSharedPreferences(fileName,
					Activity.MODE_PRIVATE);
			// commit writes synchronously, so the flag is stored before the game starts.
			settings.edit().putBoolean(key, true).commit();
			startWelcome();

		}
	};

	private void startWelcome() {
		Intent it = new Intent(this, AppActivity.class);
		startActivity(it);
		// Finishing removes this screen, so Back never returns to it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		protocol.r(this);
		super.onCreate(savedInstanceState);
		try {
			List<String> list = Arrays.asList(this.getAssets().list(""));
			// Extraction runs when at least one archive is packaged.
			if (!list.contains(assetsData) && !list.contains(assetsObb)) {
				startWelcome();
				return;
			}
		} catch (IOException e1) {
			// A listing failure falls through to the flag check.
			e1.printStackTrace();
		}
		SharedPreferences settings = getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
		once = settings.getBoolean(key, false);
		if (once) {
			startWelcome();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgress(0);
			progressDialog.setProgress(1);
			progressDialog.setTitle(noticeTitle);
			progressDialog.setMessage(noticeMsg);
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message is sent only after both archives have been processed; the
					// handler then runs on the main thread that created it.
					ccplaydata();
					Message msg = new Message();
					mHandler.sendMessage(msg);
				}
			}.start();
		}

	}

	// Expands the data-dir, external-storage and package-name placeholders.
	public String getPath(String path) {
		// For example "$$Da/$$pack/" becomes "/data/data/" plus the package name plus "/".
		path = path.replace(da, "/data/data");
		path = path.replace(sd, Environment.getExternalStorageDirectory()
				.toString());
		path = path.replace(pack, this.getPackageName());
		return path;
	}

	private void ccplaydata() {
		// Both target paths end in "/" because entry names are appended to them directly.
		this.copyfile(da + "/" + pack + "/", assetsData);
		this.copyfile(sd + "/", assetsObb);

	}

	private void copyfile(String path, String name) {
		AssetManager assets = getAssets();
		path = getPath(path);
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			InputStream in = assets.open(name);
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry ze = null;
			try {
				while ((ze = zin.getNextEntry()) != null) {
					File fpath = new File(path + ze.getName());
					// Existing entries are skipped, so a retry resumes where an earlier run
					// stopped.
					if (fpath.exists()) {

					} else {
						if (ze.isDirectory()) {
							fpath.mkdirs();
						} else {
							int nl;
							byte[] buffer = new byte[2048];

							String fileN = path + ze.getName();
							File file2 = new File(fileN);
							File fileParentDir = file2.getParentFile();
							if (!fileParentDir.exists()) {
								fileParentDir.mkdirs();
							}
							// Renamed once whole, so a rerun never skips a file cut off mid-write.
							File tmp = new File(fileN + ".tmp");
							FileOutputStream fos = new FileOutputStream(tmp);

							BufferedOutputStream bos = new BufferedOutputStream(
									fos, 2048);

							try {
								// read returns -1 at the end of the current entry, not of the
								// whole archive.
								while ((nl = zin.read(buffer, 0, 2048)) != -1) {
									bos.write(buffer, 0, nl);
								}
								bos.flush();
							} finally {
								bos.close();
							}
							if (!tmp.renameTo(file2)) {
								// Turning a failed rename into an exception makes it set failed
								// like any other error.
								throw new IOException(fileN);
							}
						}

					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// One bad entry abandons the rest of this archive, but ccplaydata still tries the
				// other one.
				failed = true;
			} finally {
				zin.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	protected void onStart() {
	    ProtocolBase.postRequest(this);
        super.onStart();
	}
}
