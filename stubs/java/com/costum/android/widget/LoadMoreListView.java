// Stand-in for com.costum.android.widget.LoadMoreListView (not served): a ListView that asks its
// listener for more items when it is scrolled to its end, with a spinner in its footer meanwhile.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener mListener;
	private final ProgressBar mProgress;
	private boolean mLoading;
	// Armed once the end of the list is out of sight, so a list that fits on the screen, or one that
	// got nothing new from a load, does not ask again until it is scrolled to its end once more.
	private boolean mArmed;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout footer = new FrameLayout(context);
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(View.GONE);
		footer.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mListener = listener;
	}

	public void onLoadMoreComplete() {
		mLoading = false;
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end is reached when the last item (before the footer) is in sight.
		if (firstVisibleItem + visibleItemCount < totalItemCount - getFooterViewsCount()) {
			mArmed = true;
		} else if (mArmed && !mLoading && mListener != null) {
			mArmed = false;
			mLoading = true;
			mProgress.setVisibility(View.VISIBLE);
			mListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
