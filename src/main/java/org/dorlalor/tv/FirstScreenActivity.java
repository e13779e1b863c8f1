/*
 * Entry screen. When the hasLoggedIn flag in MyPrefsFile is set, it forwards straight to
 * DashboardActivity and finishes. Otherwise it shows the agreement layout, whose button opens
 * EmailScreenActivity.
 */
package org.dorlalor.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class FirstScreenActivity extends FragmentActivity implements View.OnClickListener{

	public static final String PREFS_NAME = "MyPrefsFile";
	private Button agree;
	
	public static final String success = "success";
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The flag is read before super.onCreate. When it is set, the activity finishes without
		// ever setting a content view.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		boolean hasLoggedIn = settings.getBoolean("hasLoggedIn", false);
		if(hasLoggedIn){
			Intent intent = new Intent(this, DashboardActivity.class);
			startActivity(intent);
			FirstScreenActivity.this.finish();
		}
		super.onCreate(savedInstanceState);
		if(!hasLoggedIn){
			// Window features are requested before setContentView, as Android requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.i_agree);
			agree = findViewById(R.id.agreebutton);
			agree.setOnClickListener(this);
		
		}
		
   	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agreebutton){
			// This screen is not finished, so Back from the e-mail screen returns here.
			Intent i = new Intent(FirstScreenActivity.this,EmailScreenActivity.class);
			startActivity(i);
		    
		}
	}
	

}
