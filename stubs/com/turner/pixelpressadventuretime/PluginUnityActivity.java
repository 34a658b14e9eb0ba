// Stand-in for the host game's base activity, which only the game provides: a plain Activity.
package com.turner.pixelpressadventuretime;

import android.app.Activity;

public class PluginUnityActivity extends Activity {
}
