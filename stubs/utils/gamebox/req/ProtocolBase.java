// Stand-in for the game box's request to its server (not here): it only logs that it was called.
package utils.gamebox.req;

import android.app.Activity;
import android.util.Log;

public class ProtocolBase {

	public static void postRequest(Activity activity) {
		Log.i("ProtocolBase", "postRequest called");
	}
}
