/*
 * Shows the transfers layout as a child screen of the drawer-based information activity, where the
 * action bar's home button first closes an open left drawer and otherwise acts as Back.
 */
package com.jalledex.app.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.thruincandroid.application.R;

public class TransferActivity  extends InformationFragmentActivity{

	ThruApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfers);
	
		mApp = (ThruApplication) getApplication();
	
		// getActionBar() only exists from Honeycomb on, so older devices get no Up arrow and this
		// screen is left through the Back key only.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	protected void onPause(){
		super.onPause();		
	}
	
	@Override
	protected void onResume(){
		super.onResume();		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Closing the drawer uses up the home press without leaving the screen, so a second
			// press is needed to go back.
			if (mDrawerLayout.isDrawerOpen(mLeft_drawer)) {

				mDrawerLayout.closeDrawer(mLeft_drawer);
			} else {
				super.onBackPressed();
			}

			result = true;
		}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void finish(){
		super.finish();		
	}

	@Override
	public void errorRecived(int requestCode, String resultMessage) {
		
	}
}
