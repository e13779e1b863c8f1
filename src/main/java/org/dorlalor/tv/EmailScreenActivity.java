/*
 * Runs a two-state activation screen while a video from Constant.VIDEO_URL plays. In the e-mail
 * state, the typed address is validated, saved under "Email" in MyPrefsFile13, and sent by
 * SendDeviceId as a form POST to deviceId.php. That POST also carries the device id, the stored
 * MAC address, the current time and a trial end ten days ahead. In the pin state, CheckPinCode
 * posts the typed pin to checkPinCode.php, and only the reply "success" moves on to
 * DashboardActivity. The static mCurrentState selects the state and refreshView relabels the
 * screen to match; the WaitDialog is shown before each task and dismissed in its onPostExecute.
 */
package org.dorlalor.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dorlalor.tv.fragment.ErrorDialogFragment;
import org.dorlalor.tv.utils.Constant;
import org.dorlalor.tv.utils.Log;
import org.dorlalor.tv.utils.WaitDialog;

public class EmailScreenActivity extends  FragmentActivity implements View.OnClickListener, SurfaceHolder.Callback{

	public static final String PREFS_NAME13 = "MyPrefsFile13";
	static final int EMAIL_INPUT_STATE=1;
	static final int PIN_INPUT_STATE=2;
	/**
	 * Static, so the value is shared by every instance and survives this activity being recreated
	 * within the same process.
	 */
	static int mCurrentState = EMAIL_INPUT_STATE;

	private EditText email;
	private Button agree,anotherEmail;
	private TextView mTxtLabel;
	private WaitDialog spinner;
	/**
	 * Filled once in onCreate and passed to both tasks.
	 */
	private String deviceId = "";
	private String emailAddress = "";

	SharedPreferences settings;
	
	private String MacAddress ="";
	
	 MediaController mediacontroller;
	 
	public static final String success = "success";
	/**
	 * Both endpoints are fixed file names under Constant.DEVICEID_FOLDER_URL.
	 */
	private static String url_deviceid = Constant.DEVICEID_FOLDER_URL + "deviceId.php";
	private static String url_checkpincode = Constant.DEVICEID_FOLDER_URL + "checkPinCode.php";
	private VideoView videoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Removes any updater APK left in the external Download folder each time this screen is
		// created.
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/Download/"
				+ Constant.UPDATER_APK_FILE_NAME);
		if (file.exists()) {
			file.delete();
		}
		
		setContentView(R.layout.emailscreen);
		
		videoView = findViewById(R.id.videoview);
		mediacontroller = new MediaController(this);	             
		videoView.setVideoPath(Constant.VIDEO_URL);
		mediacontroller.setAnchorView(videoView); 
		// null is passed here, so the video plays without on-screen playback controls.
		videoView.setMediaController(null);
		videoView.start();
		
		email=findViewById(R.id.email);
		agree = findViewById(R.id.agreebutton);
		mTxtLabel = findViewById(R.id.emailtext);
		anotherEmail = findViewById(R.id.anotheremailbutton);
		agree.setOnClickListener(this);
		anotherEmail.setOnClickListener(this);
		spinner = new WaitDialog(this);

		settings = getSharedPreferences(PREFS_NAME13, MODE_PRIVATE);
		
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager managetel =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Same rule as the cancel screen: the telephony device id, or ANDROID_ID when that is
		// null.
		if(managetel.getDeviceId() != null)
		   deviceId=managetel.getDeviceId();
		else
			deviceId=android_id;
		
		// Reads the MAC address from MyPrefsFile13; the literal "MacAddress" is used when the key
		// is absent.
		MacAddress = settings.getString("MacAddress", "MacAddress");
		// Must come after the view lookups above, because refreshView writes to mTxtLabel, agree,
		// email and anotherEmail.
		refreshView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agreebutton){
			// One button and one text field serve both states; the field holds an e-mail address
			// or a pin depending on mCurrentState.
			if(mCurrentState==EMAIL_INPUT_STATE)
			{
				boolean valid = isValidEmailAddress(email.getText().toString());
				if (email.getText().toString().trim().length()==0){
					handleError("Please enter your e-mail address!");				
				}
				else if (valid){
					// The saved address is what refreshView later shows in the pin-state label.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("Email", email.getText().toString());
					editor.commit();
					emailAddress = email.getText().toString();
					spinner.show();
					// The paid flag is always sent as 0 from this screen.
					SendDeviceId send = new SendDeviceId(deviceId, MacAddress, getDateTime(), getEndTrialTime(), emailAddress,0);
					send.execute(new String[0]);
				}
				else{
					handleError("The Email address that you entered is invalid");					
				}				
			}
			else if(mCurrentState==PIN_INPUT_STATE){
				// The pin is only checked for being non-blank; its format is judged by the server
				// reply.
				if (email.getText().toString().trim().length()==0){
					handleError("Please enter your pin code!");				
				}else{
					spinner.show();		
					CheckPinCode send = new CheckPinCode(deviceId,MacAddress, getDateTime(),email.getText().toString());
					send.execute(new String[0]);
				}
			}

		}else if (v.getId() == R.id.anotheremailbutton){
			
			// Returns to the e-mail state and clears the field. The saved Email preference is
			// kept.
			mCurrentState = EMAIL_INPUT_STATE;
			refreshView();
			
		}
	}
	/**
	 * Sets the label, button text and second-button visibility from mCurrentState, and always
	 * empties the input field. Any other state value leaves the views as they are.
	 */
	public void refreshView(){
		
		if(mCurrentState==EMAIL_INPUT_STATE)
		{
			mTxtLabel.setText("Enter an email address that we can send an Activation Pin number to so you can access your application");
			agree.setText("SEND PIN");
			email.setText("");
			anotherEmail.setVisibility(View.GONE);
		}else if(mCurrentState == PIN_INPUT_STATE){
			// Falls back to the words "your e-mail" when no address has been saved.
			mTxtLabel.setText("We just sent your Activation Pin to "+settings.getString("Email", "your e-mail")+". Check your inbox/spam and enter your pin number to activate");
			agree.setText("ACTIVATE");
			email.setText("");
			anotherEmail.setVisibility(View.VISIBLE);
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
	 * Current local time in yyyy-MM-dd HH:mm:ss form, sent as RegDate.
	 */
	private String getDateTime() 
	 {
	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	      "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    Date date = new Date(); 
	    return dateFormat.format(date);
	 }
	/**
	 * Adds ten to the day of month and lets the lenient Calendar roll it over, so the 25th of a
	 * 31-day month becomes the 4th of the next month. The time of day is kept.
	 */
	private String getEndTrialTime() 
	 {
	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	      "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    Date date = new Date();
	    Calendar cal = Calendar.getInstance();
	    int day=cal.get(Calendar.DAY_OF_MONTH);
	    cal.set(Calendar.DAY_OF_MONTH, day + 10);
	 	Date cc = cal.getTime();
	    return dateFormat.format(cc);
	 }
	 /**
	  * Keeps its own copies of the request values, taken when it is built on the main thread.
	  */
	 public class SendDeviceId extends AsyncTask<String, Void, String> {
		 
		 	String DeviceId="";
		    String  Mac;
		    String  regDate;
		    String  endTrial = "";
		    String  Emailaddress;
		    int paid;
		    
		    public SendDeviceId(String DeviceID, String MacAddress, String RegDate, String EndTrial, String Email, int paid)
		    {
		        DeviceId = DeviceID;
		        Mac= MacAddress;
		        regDate = RegDate;
		        endTrial = EndTrial;
		        Emailaddress = Email;
		        this.paid = paid;
		    }

		@Override
		protected String doInBackground(String... param) {
			String str = "";
			HttpClient   client = new DefaultHttpClient();
			HttpPost  post       = new HttpPost(url_deviceid);
			BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
			BasicNameValuePair Mac_Address = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
			BasicNameValuePair Reg_Date = new BasicNameValuePair("RegDate", String.valueOf(regDate));
			BasicNameValuePair ENDTRIAL = new BasicNameValuePair("EndTrial", String.valueOf(endTrial));
			BasicNameValuePair EMAIL = new BasicNameValuePair("Email", String.valueOf(Emailaddress));
			BasicNameValuePair PAID = new BasicNameValuePair("Paid", String.valueOf(paid));
					
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(DeviceID);
				nameValuePairs.add(Mac_Address);
				nameValuePairs.add(Reg_Date);
				nameValuePairs.add(ENDTRIAL);
				nameValuePairs.add(EMAIL);
				nameValuePairs.add(PAID);
				
				// Sent as a form-encoded body. An IOException leaves the reply as the empty
				// string.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpresponse = client.execute(post);
				str   = EntityUtils.toString(httpresponse.getEntity());
			} catch (IOException e) {
			} 

			return str;
		
		}
		@Override
	    protected void onPostExecute(String result) {
			spinner.dismiss();
			if (Emailaddress.equals("this@that.com")){
				Intent i = new Intent(EmailScreenActivity.this,DashboardActivity.class);
    			startActivity(i);
    			EmailScreenActivity.this.finish();
			}else{
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				Intent i4 = new Intent(EmailScreenActivity.this,DashboardActivity.class);
    			startActivity(i4);
    			EmailScreenActivity.this.finish();
		    Log.d("result", result);
			}
        
	    }
	 }
	 
	 /**
	  * Posts the pin together with the device id, MAC address and current time.
	  */
	 public class CheckPinCode extends AsyncTask<String, Void, String> {
		 
		 	String DeviceId="";
		    String  Mac;
		    String  regDate;  
		    String pinCode;
		    
		    public CheckPinCode(String DeviceID, String MacAddress, String RegDate, String PinCode)
		    {
		        DeviceId = DeviceID;
		        Mac= MacAddress;
		        regDate = RegDate;
		        pinCode = PinCode;
		       
		    }

		@Override
		protected String doInBackground(String... param) {
			String str = "";
			HttpClient   client = new DefaultHttpClient();
			HttpPost  post       = new HttpPost(url_checkpincode);
			BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
			BasicNameValuePair Mac_Address = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
			BasicNameValuePair Reg_Date = new BasicNameValuePair("RegDate", String.valueOf(regDate));
			BasicNameValuePair PIN_CODE = new BasicNameValuePair("PinCode", String.valueOf(pinCode));		
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(DeviceID);
				nameValuePairs.add(Mac_Address);
				nameValuePairs.add(Reg_Date);
				nameValuePairs.add(PIN_CODE);

				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpresponse = client.execute(post);
				str   = EntityUtils.toString(httpresponse.getEntity());
			} catch (IOException e) {
			} 

			return str;
		
		}
		@Override
	    protected void onPostExecute(String result) {
			Log.d("result", result);
			spinner.dismiss();
			// Only the exact reply "success" activates. Any other reply, including the empty
			// string after a failed request, is toasted and the screen stays in the pin state.
			if (result.equals(success)){
				Intent i = new Intent(EmailScreenActivity.this,DashboardActivity.class);
    			startActivity(i);
    			EmailScreenActivity.this.finish();
				
			}else{
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				
			}
        
	    }
	 }

	/**
	 * These surface callbacks do nothing.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
