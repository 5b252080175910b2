package com.garsarex.chipsedittextlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

/**
 * A comma-separated address field with suggestions. setChips() draws each address as a chip (an image
 * span made from the chips_edittext view); the text itself is unchanged, so getText().toString() still
 * gives the plain comma-separated addresses.
 */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

	public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
	}

	@Override
	protected void replaceText(CharSequence text) {
		super.replaceText(text);
		setChips();
	}

	/** Draws every non-blank comma-separated address of the text as a chip. */
	public void setChips() {
		Editable text = getText();
		for (ImageSpan old : text.getSpans(0, text.length(), ImageSpan.class)) {
			text.removeSpan(old);
		}
		String plain = text.toString();
		int start = 0;
		while (start <= plain.length()) {
			int end = plain.indexOf(',', start);
			if (end < 0) {
				end = plain.length();
			}
			int from = start;
			int to = end;
			while (from < to && Character.isWhitespace(plain.charAt(from))) {
				from++;
			}
			while (to > from && Character.isWhitespace(plain.charAt(to - 1))) {
				to--;
			}
			if (from < to) {
				text.setSpan(new ImageSpan(chip(plain.substring(from, to))), from, to,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = end + 1;
		}
	}

	/** The chips_edittext view showing the address, drawn into a drawable. */
	private BitmapDrawable chip(String address) {
		TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.chips_edittext, null);
		view.setText(address);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}
}
