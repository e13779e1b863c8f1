/*
 * Shows the thanks screen after removing any leftover updater APK from the external Download
 * folder. Its two buttons open DashboardActivity or CancelScreenActivity.
 */
package org.dorlalor.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;

import org.dorlalor.tv.utils.Constant;

public class ThanksScreenActivity extends  FragmentActivity implements View.OnClickListener{

	private Button cancelplan,continuebtn;
	
	public static final String success = "success";
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The file is deleted before super.onCreate, on every creation of this screen.
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/Download/"
				+ Constant.UPDATER_APK_FILE_NAME);
		if (file.exists()) {
			file.delete();
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.thanks);
		
		continuebtn = findViewById(R.id.continuebutton);
		cancelplan = findViewById(R.id.cancelplanbutton);
		
		cancelplan.setOnClickListener(this);
		continuebtn.setOnClickListener(this);
   	}

	@Override
	public void onClick(View v) {
		// Neither branch finishes this activity, so Back returns here from either target.
		if (v.getId() == R.id.continuebutton){
			Intent i = new Intent(ThanksScreenActivity.this,DashboardActivity.class);
			startActivity(i);
		}else if (v.getId() == R.id.cancelplanbutton){
			Intent i = new Intent(ThanksScreenActivity.this,CancelScreenActivity.class);
			startActivity(i);
		}
	
	}
	

}
