package com.jalledex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * The row of the file list. A ListView in a choice mode checks its Checkable rows; the row keeps that
 * state itself (and shows it through state_checked), so the file's own CheckBox, which drives the
 * selection, is not ticked by a row click.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}
