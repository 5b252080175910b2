/*
 * Shows a title and a list of strings with one row per item, both taken from the fragment's
 * arguments when its view is created.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.thruincandroid.application.R;

public class ListFragment extends android.support.v4.app.ListFragment
{
    
	private String mShowingText;
	
	public void setShowingText(String text)
	{
		mShowingText = text;
	}
	
	public String getShowingText()
	{
		return mShowingText;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
		@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			  
	    	  // This replaces the default layout of a support ListFragment, so the inflated layout
	    	  // must contain a ListView with the id android.R.id.list for setListAdapter to work.
	    	  View view = inflater.inflate(R.layout.list_fragment_layout, container, false);
	    	  
	    	  // Arguments holding "title" and "array_to_show" must be set before the view is
	    	  // created.
	    	  Bundle b = getArguments();
	    	  TextView textViewTitle = ((TextView) view.findViewById(R.id.folderTitle));
	    	  textViewTitle.setText(b.getString("title"));
	    	  
	          // Receive the array of items to be shown in the list
	          String[] strings = getArguments().getStringArray("array_to_show");
	          // Each string becomes one row, using the platform's single-text-line item layout.
	          ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, strings);
	          setListAdapter(adapter);
	          return view;
	      }
	      public void initAdapter()
	      {
	      }
	      @Override
	      public void onActivityCreated(Bundle savedInstanceState) 
	      {
	              super.onActivityCreated(savedInstanceState);
	      }
}
