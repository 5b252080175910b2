// Stand-in for net.simonvt.numberpicker.NumberPicker (a backport of the platform NumberPicker, served
// only as an apklib). The platform android.widget.NumberPicker has the same min/max/value methods.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Runs only where the platform android.widget.NumberPicker exists, while the library backport also
 * runs on older Android releases.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
