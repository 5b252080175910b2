/*
 * Gives list screens the same notice banner as the plain activity base: setContentView wraps the
 * subclass layout, then init finds the banner widgets and prepares the fade animations. Notice
 * methods switch the banner between message, spinner and transfer-progress modes and recolor it.
 * Here a tap on the transfer bar fades the banner out instead of opening another screen. While
 * resumed, a receiver hides the banner on the expected refresh result code and shows a red error
 * notice for any other code.
 */
package com.jalledex.app.activity.base;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.interfaces.NotificationsInterface;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

public abstract class InformationListActivity extends ListActivity implements NotificationsInterface {

	/**
	 * Set only in setContentView(int); notice methods and receiver callbacks that run before it
	 * throw NullPointerException.
	 */
	FrameLayout mMainLayout;
	RelativeLayout mNoticeLayout;
	private TextView mText;
	private TextView mDataPercent;
	private ProgressBar mRefreshProgressIndicator;
	private ProgressBar mDataProgress;
	private View mChild;
	private ImageView mCloseButton;
	private Animation inAnimation;
	private Animation outAnimation;
	private View mAux;
	/**
	 * Nothing in this class assigns it, so setTransfers renders its current value, starting at 0.
	 */
	private int mPercent;
	private long mResquestId;
	
	/**
	 * A broadcast without a result code reads as 0 and hides the banner only if RESPONSE_CODE is
	 * 0; otherwise the red notice shows the message extra, null when absent.
	 */
	private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unused")
			long requestId = intent.getLongExtra(ThruServiceHelper.EXTRA_REQUEST_ID, 0);
			int resultCode = intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0);
			String resultMessage = intent.getStringExtra(ThruServiceHelper.EXTRA_RESULT_MESSAGE);
			
			if(resultCode == ThruServiceConstants.RESPONSE_CODE) {
				DiscardMessage();
				mResquestId = 0;
			}
			else {
				setErrorNotice(resultMessage);
			}
		}
	
	};

	protected void finishedUploadDownloadRefreshNeeded() {
		// This should be overriden
		
	}

	private BroadcastReceiver mRequestReceiverTransfer = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			
			
		}
	
	};
	
	/**
	 * Must follow super.setContentView, since findViewById searches the installed content view and
	 * returns null before that.
	 */
	private void init() {
			mAux = findViewById(R.id.separator);
			mCloseButton = (ImageView)findViewById(R.id.close_button);
			mText = (TextView)findViewById(R.id.notice_text);
			mRefreshProgressIndicator = (ProgressBar)findViewById(R.id.action_bar_progress);
			mRefreshProgressIndicator.setIndeterminate(true);
			mRefreshProgressIndicator.setVisibility(View.GONE);
			mDataPercent = (TextView)findViewById(R.id.dataTransferPercent);
			mDataProgress = (ProgressBar)findViewById(R.id.dataTransferProgressBar);
			mDataPercent.setVisibility(View.GONE);
			mDataProgress.setVisibility(View.GONE);
			// Tapping the transfer bar dismisses the banner through the fade-out, whose end
			// listener hides it and clears the shared visible flag.
			mDataProgress.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					mNoticeLayout.startAnimation(outAnimation);
					
				}
				
			});
			
			// Each animation is loaded once per instance; the listeners read mNoticeLayout when
			// they fire, so after a second setContentView they act on the new banner.
			if(inAnimation == null) {
			
				inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		        inAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// setInformation already made the notice VISIBLE, so the fade-in runs.
						mNoticeLayout.setVisibility(View.VISIBLE);
						mNoticeLayout.invalidate();
					}   	
		        });
			}
	        
	        if(outAnimation == null) {
			
	        	outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	        	outAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						
						// The banner becomes GONE only here, after the fade finishes;
						// DataPercentHelper.visible is a static flag shared with other classes,
						// reset only on this path.
						mNoticeLayout.setVisibility(View.GONE);
						DataPercentHelper.visible = false;
						
					}   	
		        });
			}
	}

	/**
	 * Inflates the view_notice wrapper, embeds the subclass layout and installs the wrapper as the
	 * content view; other setContentView overloads bypass all of this.
	 */
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View view_parent = inflater.inflate(R.layout.view_notice, null, false);	
		mChild = inflater.inflate(layoutResID,
				null, false);
		mNoticeLayout = (RelativeLayout)view_parent.findViewById(R.id.notice_view);
		mNoticeLayout.setVisibility(View.GONE);
		mMainLayout = (FrameLayout) view_parent.findViewById(R.id.entireContainer);
		mMainLayout.setVisibility(View.VISIBLE);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Index 0 puts the subclass layout first in the frame's drawing order, beneath any views
		// the wrapper already holds there.
		mMainLayout.addView(mChild, 0, lp);
		
		super.setContentView(view_parent);
		
		init();

	}	
	
	/**
	 * These three differ only in the background color applied before setInformation shows and
	 * fades in the banner.
	 */
	public void setErrorNotice(String msg) {
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.red_notice));
    	setInformation(msg);
    }
    
    public void setSuccessNotice(String msg) {
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.green_notice));
    	setInformation(msg);
    }
    
    public void setInformationNotice(String msg) {
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.gray_notice));
    	setInformation(msg);
    }
    
    /**
     * No fade: the spinner banner appears at once, and the INVISIBLE close button keeps its slot
     * while ignoring taps until another mode replaces it.
     */
    public void setRefreshing(String msg) {
    	 mDataPercent.setVisibility(View.GONE);
    	 mDataProgress.setVisibility(View.GONE);
    	 mAux.setVisibility(View.GONE);
    	 mText.setVisibility(View.VISIBLE);
    	 mRefreshProgressIndicator.setVisibility(View.VISIBLE);
    	 mCloseButton.setVisibility(View.INVISIBLE);
    	 mText.setText(msg);
    	 mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.gray_notice));
		 mNoticeLayout.setVisibility(View.VISIBLE);
		 mNoticeLayout.invalidate();
    }
    
    /**
     * Hiding the text with INVISIBLE keeps the banner's height; a value of 42 shows "42 %" and
     * sets the bar to 42 of its maximum.
     */
    protected void setTransfers(){
    	
    	mDataPercent.setVisibility(View.VISIBLE);
    	mDataProgress.setVisibility(View.VISIBLE);
    	mAux.setVisibility(View.VISIBLE);
    	String percent = String.format("%d", mPercent) + " %";
    	mDataPercent.setText(percent);
    	mDataProgress.setProgress(mPercent);
   	    mCloseButton.setVisibility(View.VISIBLE);
   	    mRefreshProgressIndicator.setVisibility(View.GONE);
   	    mText.setVisibility(View.INVISIBLE);
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.gray_notice_progress));
		mNoticeLayout.setVisibility(View.VISIBLE);
   	    mNoticeLayout.invalidate();
    	
    }
    
    /**
     * Immediate hide with no fade-out, and the shared visible flag is not cleared.
     */
    public void DiscardMessage() {
    	mNoticeLayout.setVisibility(View.GONE);
    }
    
    /**
     * Callers set the background color first. The notice is shown, then faded in.
     */
    public void setInformation(String msg) {
    	mDataPercent.setVisibility(View.GONE);
   	    mDataProgress.setVisibility(View.GONE);
   	    mAux.setVisibility(View.GONE);
        mText.setText(msg);
        mText.setVisibility(View.VISIBLE);
   	    mCloseButton.setVisibility(View.VISIBLE);
   	    mRefreshProgressIndicator.setVisibility(View.GONE);
		mNoticeLayout.setVisibility(View.VISIBLE);
		mNoticeLayout.startAnimation(inAnimation);
    }   
    
   
    
    /**
     * Leaves the banner's visibility and the transfer widgets as they are, so the new text shows
     * only if the banner is already visible.
     */
    private void setInformationNotAnimation(String msg) {
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.green_notice));
    	mText.setText(msg);
   	    mCloseButton.setVisibility(View.VISIBLE);
   	    mRefreshProgressIndicator.setVisibility(View.GONE);
    }  
    
    public void setRequest(long requestId) {
    	mResquestId = requestId;
    }
    
    
    /**
     * Each unregister is guarded because an unregistered receiver throws IllegalArgumentException,
     * and super.onPause must still be reached.
     */
    @Override
	protected void onPause() {
		
		if (mRequestReceiver != null) {
			try {
				unregisterReceiver(mRequestReceiver);
			} catch (IllegalArgumentException e) {
				Log.d("Folder", e.getLocalizedMessage(), e);
			}
		}
		
		if (mRequestReceiverTransfer != null) {
			try {
				unregisterReceiver(mRequestReceiverTransfer);
			} catch (IllegalArgumentException e) {
				Log.d("Folder", e.getLocalizedMessage(), e);
			}
		}
		
		super.onPause();
	}

	/**
	 * Receivers are registered on every resume and removed in onPause, so results broadcast while
	 * paused never reach this screen.
	 */
	@Override
	protected void onResume() {
		
		IntentFilter updatefilter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_REFRESH);
		registerReceiver(mRequestReceiver, updatefilter);
		
		IntentFilter transferfilter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);
		registerReceiver(mRequestReceiverTransfer, transferfilter);
	
		super.onResume();
	}
	
}
