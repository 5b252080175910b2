/*
 * Displays a title and a block of text, both read from the fragment's arguments when its view is
 * created.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thruincandroid.application.R;

public class TextFragment extends Fragment 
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
			  
	    	  View view = inflater.inflate(R.layout.text_fragment_layout, container, false);
	    	  
	    	  // Expects arguments holding "title" and "text_to_show". A missing key gives null
	    	  // from Bundle.getString, and setText shows null as empty.
	    	  Bundle b = getArguments();
	    	  TextView textViewTitle = ((TextView) view.findViewById(R.id.folderTitle));
	    	  textViewTitle.setText(b.getString("title"));
	    	  
	    	  TextView textView = ((TextView) view.findViewById(R.id.showingText));
	    	  textView.setText(b.getString("text_to_show"));
	    	  
	          return view;
	      }
	      
	      public void onActivityCreated(Bundle savedInstanceState) 
	      {
	              super.onActivityCreated(savedInstanceState);
	      }
}
