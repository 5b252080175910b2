/*
 * Wraps every subclass layout in a shared notice banner that can show a colored message, a refresh
 * spinner or a transfer-progress bar. The overridden setContentView inflates the wrapper, embeds
 * the subclass layout and then calls init, which finds the banner widgets and wires the close
 * button, the progress-bar tap and the fade animations. The notice methods toggle which banner
 * widgets are visible and recolor the banner. While the activity is resumed, a registered receiver
 * turns refresh-result broadcasts into either hiding the banner or showing a red error notice.
 */
package com.jalledex.app.activity.base;

import android.app.Activity;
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

import com.jalledex.app.activity.TransferActivity;
import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

public abstract class InformationActivity extends Activity{

	/**
	 * Both layouts are assigned only in setContentView(int); until a subclass calls it they stay
	 * null, so any notice method or receiver callback before then throws NullPointerException.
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
	 * Written only when the transfer bar is tapped; setTransfers renders whatever value it holds
	 * at that moment, which is 0 before the first tap.
	 */
	private int mPercent;
	private long mResquestId;
	
	/**
	 * A missing result code reads as 0, so it takes the hide branch only if RESPONSE_CODE is
	 * itself 0; any other code shows a red notice whose text is null when the message extra is
	 * absent.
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
	  * The lookups go through the activity's content view, so this must run after
	  * super.setContentView has installed the wrapper; earlier, findViewById returns null and the
	  * first setVisibility call throws.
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
		// The tap refreshes mPercent from the shared helper and opens TransferActivity only when
		// it is above 0; at 0 or below the tap just stores the value.
		mDataProgress.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				mPercent = DataPercentHelper.getCurrentPercent();
				if(mPercent > 0) {
					
					Intent transfers = new Intent(InformationActivity.this, TransferActivity.class);
					startActivity(transfers);
					
				}
				
			}
			
		});
		// The banner is not hidden here; it becomes GONE in the fade-out listener once the
		// animation ends.
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNoticeLayout.startAnimation(outAnimation);
			}
		});
		
		// The null checks load each animation once per instance, so a repeated setContentView
		// reuses them; their listeners read the mNoticeLayout field when they fire and therefore
		// act on the newest banner.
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
					// setInformation makes the notice VISIBLE before this fade-in, which only runs
					// on a shown view.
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
					
					// This is the point where the close button actually removes the banner; it
					// also clears the static DataPercentHelper.visible flag, which DiscardMessage
					// leaves untouched.
					mNoticeLayout.setVisibility(View.GONE);
					DataPercentHelper.visible = false;
					
				}   	
	        });
		}
	}

	/**
	 * Only this overload is overridden, so a subclass that passes a View or uses another overload
	 * gets no banner and init never runs.
	 */
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);		
		View view_parent = inflater.inflate(R.layout.view_notice, null, false);	
		mChild = inflater.inflate(layoutResID,
				null, false);
		mNoticeLayout = (RelativeLayout)view_parent.findViewById(R.id.notice_view);
		mNoticeLayout.setVisibility(View.GONE);
		mMainLayout = (FrameLayout) view_parent.findViewById(R.id.entireContainer);
		mMainLayout.setVisibility(View.VISIBLE);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Index 0 is drawn first by the FrameLayout, so the subclass layout sits beneath any views
		// the wrapper already places in that frame.
		mMainLayout.addView(mChild, 0, lp);
		
		super.setContentView(view_parent);
		init();

	}	
	
	/**
	 * The three colored notices differ only in the background they set before handing off to
	 * setInformation.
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
     * Shows the banner at once with no fade; the close button is INVISIBLE, so it keeps its space
     * but takes no taps, and the banner stays until another notice, DiscardMessage or a result
     * broadcast replaces it.
     */
    protected void setRefreshing(String msg) {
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
     * Message text becomes INVISIBLE rather than GONE so the banner keeps its height; with
     * mPercent 42 the label reads "42 %" and the bar is set to 42 of its maximum.
     */
    protected void setTransfers(){
    	mDataPercent.setVisibility(View.VISIBLE);
    	mDataProgress.setVisibility(View.VISIBLE);
    	mAux.setVisibility(View.VISIBLE);
    	String percent = String.format("%d", mPercent) + " %";
    	mDataPercent.setText(percent);
    	mDataProgress.setProgress(mPercent);
    	mText.setVisibility(View.INVISIBLE);
   	    mCloseButton.setVisibility(View.VISIBLE);
   	    mRefreshProgressIndicator.setVisibility(View.GONE);
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.gray_notice_progress));
		mNoticeLayout.setVisibility(View.VISIBLE);
   	    mNoticeLayout.invalidate();
    }
    
    /**
     * Hides the banner immediately, skipping the fade-out the close button plays.
     */
    public void DiscardMessage() {
    	
    	mNoticeLayout.setVisibility(View.GONE);
    }
    
    /**
     * Resets the banner to message mode from whichever mode was showing, hiding the transfer
     * widgets and spinner.
     */
    private void setInformation(String msg) {
    	mDataPercent.setVisibility(View.GONE);
    	mDataProgress.setVisibility(View.GONE);
   	    mAux.setVisibility(View.GONE);
    	mText.setVisibility(View.VISIBLE);
    	mText.setText(msg);
   	    mCloseButton.setVisibility(View.VISIBLE);
   	    mRefreshProgressIndicator.setVisibility(View.GONE);
		
		mNoticeLayout.setVisibility(View.VISIBLE);
		mNoticeLayout.startAnimation(inAnimation);
	    	
    }   
    
    /**
     * Changes only text, color and the close button and never the banner's visibility, so nothing
     * appears unless the banner is already shown.
     */
    public void setInformationNotAnimation(String msg) {
    	mNoticeLayout.setBackgroundColor(getResources().getColor(R.color.green_notice));
    	mText.setText(msg);
   	    mCloseButton.setVisibility(View.VISIBLE);
   	    mRefreshProgressIndicator.setVisibility(View.GONE);
    }  
    
    protected void setRequest(long requestId) {
    	mResquestId = requestId;
    }
    
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; catching it
     * keeps super.onPause reachable, which the framework requires.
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
	 * Registers both receivers on each resume, pairing with onPause, so refresh results are
	 * handled only while this activity is in the foreground.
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
