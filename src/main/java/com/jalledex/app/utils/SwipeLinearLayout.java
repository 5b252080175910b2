package com.jalledex.app.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * This class implements the Swipe Linear Layout view 
 * This layout should be used in case of swiping and scrolling
 * purpose views.
 */
public class SwipeLinearLayout extends LinearLayout {
    /**
     * Refers to the private inner LeftSwipeListener below, not the empty top-level class.
     */
    private LeftSwipeListener mOnGestureListener = new LeftSwipeListener();
    /**
     * Field initialisers run after super(), so getContext() is already usable here.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), mOnGestureListener);
	
	public SwipeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    private OnSwipeListener listener;
    public static interface OnSwipeListener{
        void onSwipeLeft(View view);
    }
    
    /**
     * Sets a swipe listener for this view.
     * @param l the swipe listener
     */
    public void setOnSwipeListener(OnSwipeListener l){
        listener = l;
    }	
    
    private int deltaX_;
    private int deltaY_;

    /**
     * Implementation of onInterceptTouchEvent
     * Return true if the move is a horizontal swipe beyond the touch slop.
     * Return false otherwise. 
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int act = ev.getAction();
        int offsetx = (int) ev.getRawX();
        int offsety = (int) ev.getRawY();
        
        View view = findViewAtPosition(this.getRootView(),
					(int) ev.getRawX(), (int) ev.getRawY());
		if (view != null && !(view instanceof RelativeLayout)) {
			view = ((View) view.getParent());
		}
		        
	    if (act == MotionEvent.ACTION_DOWN) {
            // The down position is stored so that later events in the gesture measure their
            // distance from it.
            lastMotionX = (int) ev.getX();
            lastMotionY = (int) ev.getY();
	    }
        
        final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        
        final int xDiff = Math.abs(x - lastMotionX);
        final int yDiff = Math.abs(y - lastMotionY);        
        
        // True for horizontal movement: x travel must exceed both the touch slop and the y travel.
        final boolean movingHorizontal = (xDiff > touchSlop && xDiff > yDiff);
        
        if (act == MotionEvent.ACTION_MOVE && movingHorizontal ) {
        	// Returning true takes the gesture away from the children, so the rest of it goes to
        	// onTouchEvent.
        	return true;
        }

        return false;
    }
    
    private int lastMotionX, lastMotionY;
    
    /**
     * Implementation of onTouchEvent
     * Return false if gesture detection is false 
     * Otherwise return true. 
     */    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// The target is the leaf view under the raw screen point, or its parent when that leaf is
		// not a RelativeLayout.
		View view = findViewAtPosition(this.getRootView(),
				(int) event.getRawX(), (int) event.getRawY());
		if (view != null && !(view instanceof RelativeLayout)) {
			view = ((View) view.getParent());
		}
        
        mOnGestureListener.setView(view);
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } 
        return false;    	
    }
        
	/**
	 * Depth-first search that returns the first leaf whose visible on-screen rect contains the
	 * point. A ViewGroup is never returned, and the result is null when nothing matches.
	 */
	private View findViewAtPosition(View parent, int x, int y) {
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				View child = viewGroup.getChildAt(i);
				View viewAtPosition = findViewAtPosition(child, x, y);
				if (viewAtPosition != null) {
					return viewAtPosition;
				}
			}
			
			return null;
		} else {
			Rect rect = new Rect();
			parent.getGlobalVisibleRect(rect);
			if (rect.contains(x, y)) {
				return parent;
			} else {
				return null;
			}
		}
	}    
    
	private class LeftSwipeListener extends
			GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 1200;
		private View view;
		
		public void setView(View view) {
			this.view = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector go on tracking the gesture, so later flings
			// can be reported.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			boolean result = false;
			// A fling to the left, at least SWIPE_MIN_DISTANCE from the down position and faster
			// than SWIPE_THRESHOLD_VELOCITY, reports onSwipeLeft when a listener is set and the
			// target is a RelativeLayout.
			if (listener != null && view instanceof RelativeLayout
					&& lastMotionX - e2.getX() > SWIPE_MIN_DISTANCE && velocityX < -SWIPE_THRESHOLD_VELOCITY){

				listener.onSwipeLeft(view);

				result = true;

			}
			return result;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		
    } 
    
}
