/*
 * Hosts a NotNetworkConnectionFragment in its container and passes it the "fileId" extra from the
 * launching intent. The up arrow, shown only on API 11 and later, acts as back.
 */
package com.jalledex.app.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.fragments.NotNetworkConnectionFragment;
import com.thruincandroid.application.R;

public class NotNetworkConnectionActivity extends InformationFragmentActivity 
{

	@Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_not_network_connection);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A fragment is built on every create, but it is added only on a first create.
        Fragment fragment = new NotNetworkConnectionFragment();
    	Bundle b = new Bundle();
    	b.putString("fileId", getIntent().getStringExtra("fileId"));
    	fragment.setArguments(b);
        
        // A recreated screen has its fragment back already.
        if (icicle == null)
        	getSupportFragmentManager().beginTransaction().add(R.id.notNetworkFragmentContainer, fragment).commit();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final boolean result;
	    switch (item.getItemId()) {
	        // Up runs the superclass back directly, skipping any onBackPressed override in this
	        // class, and reports the item as handled.
	        case android.R.id.home:
	        	super.onBackPressed();
	            result = true;
	            break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
	
		return result;
	}
	
	@Override
	public void errorRecived(int code, String resultMessage) {
		
	}
}
