/*
 * Shows a chooser without a title bar that offers two actions. Each button first removes the
 * stored "localIds_external" entry, then starts LoginActivity with an "option" extra of 1 for send
 * or 2 for upload. It also passes on the launching intent's extras and action, then finishes
 * itself. The two handlers differ only in the option value.
 */
package com.jalledex.app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalledex.app.activity.LoginActivity;
import com.thruincandroid.application.R;

public class WidgetDialogActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        //removing title bar for app
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request must come before this call, because Android throws if window
        // features are requested after the content is set.
        setContentView(R.layout.widgetdialog_activity);

        String dialogText = "Select Thru Action";
        TextView txt = (TextView)findViewById(R.id.w_dialog_txt);
        txt.setText(dialogText);

    	Button sendbutton = (Button) findViewById(R.id.w_send_btn);
    	sendbutton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			destroyLocalIds();
            	Intent getContentIntent = new Intent(WidgetDialogActivity.this, LoginActivity.class);
            	getContentIntent.putExtra("option", 1);
            	// The extras are copied after "option" is set, so an "option" extra on the
            	// launching intent would overwrite the 1.
            	getContentIntent.putExtras(getIntent());
            	// The action is forwarded, so LoginActivity sees the same action that started this
            	// chooser.
            	getContentIntent.setAction(getIntent().getAction());
            	WidgetDialogActivity.this.startActivity(getContentIntent);
            	// Finishing removes the chooser, so Back from LoginActivity does not return to it.
            	finish();
    		}
    	});

    	Button uploadButton = (Button) findViewById(R.id.w_upload_btn);
    	uploadButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			destroyLocalIds();
            	Intent getContentIntent = new Intent(WidgetDialogActivity.this, LoginActivity.class);
            	// The value 2 marks the upload choice; the extras copied next can still replace it
            	// if the launching intent carries "option".
            	getContentIntent.putExtra("option", 2);
            	getContentIntent.putExtras(getIntent());
            	getContentIntent.setAction(getIntent().getAction());
            	WidgetDialogActivity.this.startActivity(getContentIntent);
            	finish();
    		}
    	});

    }

    private void destroyLocalIds(){
    	// The preferences file and the removed key share the name "localIds_external".
    	SharedPreferences sha1 = getApplication().getSharedPreferences("localIds_external", MODE_PRIVATE);
		SharedPreferences.Editor editor1 = sha1.edit();
		editor1.remove("localIds_external");
		// commit writes synchronously, so the key is gone before the caller starts LoginActivity;
		// its boolean result is ignored.
		editor1.commit();
    }

}
