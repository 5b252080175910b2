/*
 * Shows the current user's sent messages in a list that grows a page at a time, and opens a detail
 * view for a tapped message once the service has fetched it. Requests go through the service
 * helper, and their results come back as broadcasts to a receiver registered only between onResume
 * and onPause. A result matching the pending message request opens EmailDescriptionFragment. Any
 * other result of the same code starts a thread that reads the loaded pages from the local message
 * store and posts the list update through a Handler. The page count and the selected row are kept
 * in the saved instance state.
 */
package com.jalledex.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.costum.android.widget.LoadMoreListView;
import com.jalledex.app.ThruApplication;
import com.jalledex.app.adapters.SentEmailsAdapter;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.interfaces.NotificationsInterface;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

import java.util.ArrayList;

public class EmailFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	public static final String NUMBER_SET = "number_set";
	
	/**
	 * Rows per page. Each list request asks for (mNumberSet + 1) * SET_NUMBER messages, which is
	 * 32 when mNumberSet is 1.
	 */
	public static int SET_NUMBER = 16;
	
	ThruApplication mApp;
	ThruServiceHelper mThruServiceHelper;
	
	/**
	 * Shared by onItemClick and the receiver, so mMessageId and mRequestId are always written and
	 * read together.
	 */
	private static final Object lock = new Object();

	private String mMessageId;
	private Long mRequestId;
	
	Handler mTimer;
	MessageSystemInteface mMessageSystem;

	private int position;
	
	ArrayList<MessageInfo> mMessages = new ArrayList<MessageInfo>();
	
	/**
	 * Zero-based index of the last page loaded. Each list request covers every page up to and
	 * including this one.
	 */
	private int mNumberSet = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}
	
	BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int value = intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0);
			Log.d("Folder", "Result code = "+value);
			
			if(value == ThruServiceConstants.RESPONSE_CODE) {
				// A missing request id in the intent reads as 0. mRequestId is unboxed for the
				// comparison only after its null check passes.
				synchronized (lock) {
					// the result of the pending message request opens the detail view
					if(mRequestId != null && mRequestId == intent.getLongExtra(ThruServiceHelper.EXTRA_REQUEST_ID, 0)) {
						// Requests information for each attached file and folder of the fetched
						// message before the detail view is opened.
						updateAttachedFiles(mApp.getCurrentUserMessageSystemInterface().getMessage(mMessageId));

						FragmentManager frg = getFragmentManager();
						FragmentTransaction ft = frg.beginTransaction();

						EmailDescriptionFragment detailFragment = new EmailDescriptionFragment();
						Bundle params = new Bundle();
						params.putString("message_id", mMessageId);
						detailFragment.setArguments(params);
						
						// Added to the back stack so that going back returns to this list.
						ft.replace(R.id.emailFragment, detailFragment).addToBackStack("detail");
						ft.commit();
						
						// Clearing both ends the pending open, so later results reload the list
						// instead.
						mRequestId = null;
						mMessageId = null;

						getParentActivity().DiscardMessage();

					} else {
						// Every other result with this code reloads the loaded pages from the
						// local store, off the main thread.
						new LoadDataTask(mNumberSet).start();
					}
				}
			}
		}
	};

	/**
	 * Null or empty attachment lists are skipped, and each id is trimmed before its request.
	 */
	protected void updateAttachedFiles(MessageInfo messageInfo) {
		if(messageInfo.getFilesAttached() != null && !messageInfo.getFilesAttached().isEmpty()) {
			for(FileInfo file: messageInfo.getFilesAttached()) {
				mThruServiceHelper.getExistingFileInformation(file.getFileId().trim());
			}
		}

		if(messageInfo.getFoldersAttached() != null && !messageInfo.getFoldersAttached().isEmpty()) {
			for(FileInfo file: messageInfo.getFoldersAttached()) {
				mThruServiceHelper.getExistingFolderInformation(file.getFileId().trim());
			}
		}

        
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.email_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.email_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mApp = (ThruApplication) getActivity().getApplication();
		mThruServiceHelper = ThruServiceHelper.getInstance(getActivity());
		mMessageSystem = ((ThruApplication)getActivity().getApplication()).getCurrentUserMessageSystemInterface();
		
		getListView().setOnItemClickListener(this);
		getParentActivity().setRefreshing(getString(R.string.loadingData));

		mTimer = new Handler();


        // -1 stands for no selected row and is turned back into null, matching what
        // onSaveInstanceState writes.
        if(savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("position", -1);
            savedPosition = (savedPosition == -1) ? null : savedPosition;
            mNumberSet = savedInstanceState.getInt("number_set");
        }
		((LoadMoreListView)getListView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The page is advanced before the request, so the request includes the new page:
				// going from 0 to 1 asks for 32 messages.
				mNumberSet++;
				mThruServiceHelper.getListMessage("0" , String.valueOf((mNumberSet + 1) * SET_NUMBER));
			}
		});

		// Initial request for every page up to mNumberSet, which is restored from saved state on
		// recreation. A fresh start asks for 16 messages.
		mThruServiceHelper.getListMessage("0" , String.valueOf((mNumberSet + 1) * SET_NUMBER));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mThruServiceHelper = ThruServiceHelper.getInstance(getActivity());
		
		// The receiver is registered only while the fragment is resumed, so results that arrive
		// while it is paused are not seen here.
		IntentFilter filter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT);
		getActivity().registerReceiver(mRequestReceiver, filter );
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws.
		getActivity().unregisterReceiver( mRequestReceiver );
		
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position,
			long defaultId) {
		// Taps are ignored while the activity reports that interaction is disabled.
		if(getParentActivity().isInteractionEnabled()) {
			synchronized(lock) {
				getParentActivity().setRefreshing(getString(R.string.loadingMessage));
				
				MessageInfo messageInfo = (MessageInfo) parent.getItemAtPosition(position);
				mMessageId = messageInfo.getMessageId();
				// A non-null id marks a pending open that the receiver handles on this request's
				// 200 result.
				mRequestId = mThruServiceHelper.getMessage( mMessageId );
				this.position = position;

			}
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	private NotificationsInterface getParentActivity() {
		return (NotificationsInterface) getActivity();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			getParentActivity().setRefreshing(getString(R.string.loadingMessages));
			
			mThruServiceHelper.getListMessage("0" , String.valueOf((mNumberSet + 1) * SET_NUMBER));
			break;

		default:
			break;
		}
		
		// Returns the superclass result, so the refresh item is not reported as handled here.
		return super.onOptionsItemSelected(item);
	}

    Integer savedPosition = null;

    /**
     * Stores the row so that each later reload and each restored state apply it again. The list
     * adapter must already exist, because it is cast and called directly.
     */
    public void setMessageSelected(Integer position) {
        this.savedPosition = position;
        ((SentEmailsAdapter) getListAdapter()).setMessageSelected(position);
    }
	 
	/**
	 * Reads from the local store on a worker thread and writes mMessages there. It then applies
	 * the result on the thread of the Handler created in onActivityCreated.
	 */
	private class LoadDataTask extends Thread {
		
		int mDataSet;
		
		public LoadDataTask(int dataSet) {
			mDataSet = dataSet;
		}

		@Override
		public void run() {
			// mDataSet is the page index captured when the broadcast arrived, not when this thread
			// runs.
			mMessages = mMessageSystem.getSentEmailsSet( mDataSet );
			
			mTimer.post(new Runnable() {
				
				@Override
				public void run() {
					// Skipped when the fragment is not visible, so a late result does not touch a
					// list that is no longer shown.
					if(EmailFragment.this.isVisible()) {
						// The first load creates the adapter. Later loads update it in place and
						// tell the list that its load-more request has finished.
						if(getListAdapter() != null) {
							((SentEmailsAdapter)getListAdapter()).setContentResult(mMessages);
                            ((SentEmailsAdapter)getListAdapter()).setMessageSelected(savedPosition);
							((LoadMoreListView)getListView()).onLoadMoreComplete();
						}
						else {
							SentEmailsAdapter adapter = new SentEmailsAdapter(getActivity(), mMessages);
                            adapter.setMessageSelected(savedPosition);
							setListAdapter(adapter);
						}
						
						if(isAdded())
							getParentActivity().DiscardMessage();
					}
				}
			});
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A Bundle int cannot hold null, so no selection is stored as -1.
        outState.putInt("position", (savedPosition != null) ? savedPosition : -1);
        outState.putInt("number_set", mNumberSet);
    }
}
