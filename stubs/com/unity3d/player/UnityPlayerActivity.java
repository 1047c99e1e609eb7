// Stand-in for Unity's UnityPlayerActivity: the engine is not rebuilt here, so this is a plain
// Activity that the game's bridge activity can extend and run under Robolectric.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
