// Stand-in for de.ankri.views.Switch (a backport of the platform Switch, served only as an apklib).
// The platform android.widget.Switch does the work; the app uses only the CompoundButton API.
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Runs only where the platform android.widget.Switch exists, while the library backport also runs
 * on older Android releases.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
