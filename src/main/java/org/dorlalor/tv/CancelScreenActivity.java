/*
 * Lets the user cancel a registration by e-mail. onCreate reads the stored MAC address from
 * preferences, and onClick validates the typed address. The DeleteDeviceId task then sends both
 * values as query parameters of a GET to Constant.CANCEL_PHP_FILE_URL. A reply of exactly
 * "Cancelled" closes the task's activities and ends the process. Any other reply shows an error
 * dialog, and the reply text (or an empty string after an IOException) is then shown as a toast.
 */
package org.dorlalor.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dorlalor.tv.fragment.ErrorDialogFragment;
import org.dorlalor.tv.utils.Constant;

public class CancelScreenActivity extends  FragmentActivity implements View.OnClickListener{

	/**
	 * Preferences file that holds the MacAddress read below. It is a different file from
	 * MyPrefsFile13, which EmailScreenActivity reads.
	 */
	public static final String PREFS_NAME16 = "MyPrefsFile16";
	
	private Button agree;
	private EditText email;
	private String MacAddress;
	
	public static final String success = "success";
	private static String url_cancel = Constant.CANCEL_PHP_FILE_URL;
	private String deviceid = "";
	private String Emailaddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME16, MODE_PRIVATE);
		
		// If no MacAddress key is stored, the literal text "MacAddress" is used and sent to the
		// server as is.
		MacAddress = settings.getString("MacAddress", "MacAddress");
		setContentView(R.layout.cancelscreen);
		
		email=findViewById(R.id.email);
		agree = findViewById(R.id.agreebutton);
		agree.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agreebutton){
			// Empty or all-space input gets the "enter your e-mail" message. Only a non-blank
			// entry that fails the pattern gets the "invalid" message. The untrimmed text is what
			// gets sent.
			boolean valid = isValidEmailAddress(email.getText().toString());
			if (email.getText().toString().trim().length()==0){
				handleError("Please enter your e-mail address!");				
			}
			else if (valid){
				Emailaddress = email.getText().toString();
				new DeleteDeviceId().execute();				
			}
			else{
				handleError("The Email address that you entered is invalid");					
			}
		}
	}
	
	public static boolean isValidEmailAddress(String emailAddress){
		String emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
		Pattern pattern = Pattern.compile(emailRegEx);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.find();	
	}
	
	private void handleError(String errorMessage){
		//Display an Error Dialog
	    DialogFragment newFrag = ErrorDialogFragment.newInstance(
	                    R.string.validationErrors, errorMessage );
	    newFrag.show(getSupportFragmentManager(), "error");
	}
		
	/**
	 * Runs the request off the main thread. It reads the outer MacAddress and Emailaddress fields
	 * and writes the outer deviceid field.
	 */
	public class DeleteDeviceId extends AsyncTask<String, Void, String> {

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... param) {
			String str = "";
		    TelephonyManager managetel;
		    String android_id;
			managetel =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// The telephony device id is preferred, and ANDROID_ID is used only when it is null.
			// The chosen value is logged but is not part of the request built below.
			if(managetel.getDeviceId() != null)
			{
			    deviceid=managetel.getDeviceId();
			    Log.d("telephonedeviceid", deviceid);
			}else
			{
			    deviceid=android_id;
			    Log.d("Settingdeviceid", deviceid);
			}
			HttpClient   client = new DefaultHttpClient();
            
			try {
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("MacAddress", MacAddress));
				params2.add(new BasicNameValuePair("Email", Emailaddress));  
				
		   		String paramString = URLEncodedUtils.format(params2, "utf-8");
		   		String url = url_cancel + "?" + paramString;
				Log.d("new",url_cancel);				
	   		
				HttpGet  httpget     = new HttpGet(url);
				HttpResponse httpresponse = client.execute(httpget);
				str   = EntityUtils.toString(httpresponse.getEntity());
				// Only an exact, case-sensitive match of the whole reply body counts as a cancel.
				if(str.compareTo("Cancelled")==0){
					 // finishAffinity closes this activity and those below it in the task.
					 // System.exit then ends the process, so onPostExecute is not reached on this
					 // path.
					 CancelScreenActivity.this.finishAffinity();
					 System.exit(0);
				}else{
					handleError("Please enter your registered e-mail");
				}
				Log.d("strvalue", str);
			}catch (IOException e) {
			}
			
			return str;
		
		}

        @Override
        protected void onPostExecute(String result) {
        	// Shows the raw reply, which is the empty string if the request threw an IOException.
        	Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
	}
	
}
