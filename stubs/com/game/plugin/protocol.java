// Stand-in for the game box plug-in's entry (not here): it only logs that it was called.
package com.game.plugin;

import android.app.Activity;
import android.util.Log;

public class protocol {

	public static void r(Activity activity) {
		Log.i("protocol", "r called");
	}
}
