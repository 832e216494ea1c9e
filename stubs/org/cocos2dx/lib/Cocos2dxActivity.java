// Stand-in for the Cocos2d-x engine's activity, which is not in this project: where the engine
// puts its GL view, which its C++ game draws, this puts a plain empty view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}
}
