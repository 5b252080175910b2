// Stand-in for com.readystatesoftware.viewbadger.BadgeView (not served): a TextView badge declared in
// XML. Unless the layout says otherwise it is white bold text on a red rounded background.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "textColor") == null) {
			setTextColor(Color.WHITE);
		}
		if (getBackground() == null) {
			float r = 8 * getResources().getDisplayMetrics().density;
			ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(
					new float[] { r, r, r, r, r, r, r, r }, null, null));
			shape.getPaint().setColor(Color.parseColor("#CCFF0000"));
			setBackground(shape);
			int p = (int) (r / 2);
			setPadding(p * 2, p / 2, p * 2, p / 2);
		}
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
	}
}
