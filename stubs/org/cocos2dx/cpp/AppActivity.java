// Stand-in for the Cocos2d-x game's own activity, which runs the native engine (not here).
package org.cocos2dx.cpp;

import android.app.Activity;

public class AppActivity extends Activity {
}
