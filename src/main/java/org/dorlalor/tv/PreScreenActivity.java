/*
 * Acts as the launch gate: it derives a device identifier, writes it into several preference files
 * and, when a network is up, asks a server for an email and for the latest version number,
 * otherwise looping through connect-to-internet dialogs. CheckVersion compares that number with
 * the installed versionCode. A higher server number runs DownloadUpdate, which reads an APK
 * address from one endpoint, downloads the APK and opens the package installer. Otherwise the
 * media player package is checked and fetched through DownloadFile if missing, after which
 * GetDeviceId registers the device and picks the next screen from the server's reply. The
 * background tasks share the activity's widgets and fields such as deviceid, MacAddress, Email and
 * websiteVersion, and a running DownloadUpdate is carried across configuration changes through the
 * retained-instance hooks.
 */
package org.dorlalor.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dorlalor.tv.network.object.AppList;
import org.dorlalor.tv.network.object.ObjectHttpResponseHandler;
import org.dorlalor.tv.utils.Constant;

public class PreScreenActivity extends FragmentActivity {

	private DownloadUpdate mTask;
	private TextView tvStatus;
	private Button bRetry,bCancel, bSettings;
	private ProgressBar progressBar;

	/**
	 * Both updateFile and downloadedFile are built from this folder when the activity object is
	 * constructed, so they point into the public downloads directory.
	 */
	private File DownloadFolder = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private String UpdateFileName = Constant.UPDATER_APK_FILE_NAME;
	/**
	 * Overwritten by SelectEmail with the raw response body of the email request.
	 */
	private String Email = "123";
	/**
	 * Target of DownloadUpdate: it is deleted before each download, rewritten, then handed to the
	 * package installer.
	 */
	private File updateFile = new File(DownloadFolder, UpdateFileName);
	private String DownloadFileName = Constant.MEDIA_PLAYER_FILE_NAME;
	/**
	 * Target of DownloadFile for the media player APK.
	 */
	private File downloadedFile = new File(DownloadFolder, DownloadFileName);
	/**
	 * This is not the APK itself: DownloadUpdate first GETs this address and uses the trimmed body
	 * as the APK's URL.
	 */
	private String updateURL = Constant.VERSION_LOCATION_URL;
	/**
	 * The body served here must parse as a plain integer for CheckVersion to succeed.
	 */
	private String versionURL = Constant.VERSION_CODE_URL;

	static String LOG_TAG = "DBG";
	/**
	 * Installed versionCode; stays 0 if the package lookup fails.
	 */
	int version;
	/**
	 * Set to this in onCreate; downloadClickListener and CheckVersion pass it to new
	 * DownloadUpdate tasks, so they rely on onCreate having run.
	 */
	PreScreenActivity context;
	/**
	 * Written on CheckVersion's background thread and read afterwards in its onPostExecute.
	 */
	int websiteVersion;
	/**
	 * Filled by SelectEmail and GetDeviceId from the telephony device id, or ANDROID_ID when that
	 * is null.
	 */
	private String deviceid = "";
	/**
	 * Ends up holding the getUniquePsuedoID result, which is what is stored in preferences and
	 * sent to the server.
	 */
	private String MacAddress;
	SharedPreferences prefs;

	Intent LaunchIntent;

	/**
	 * Only DownloadFile shows, updates and dismisses this dialog.
	 */
	private ProgressDialog pg;

	// untuk ngecek apakah paket u/ mediaplayer sudah terinstall di gawai
	private boolean isPackageInstalled(String packagename) {
		// Only the exception signals absence; the returned PackageInfo is discarded, so any match
		// returns true.
		try {
			getPackageManager().getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensures a Download folder exists under the external storage root before any file there
		// is written; the mkdirs result is not checked.
		File folder = new File(
				Environment.getExternalStorageDirectory().toString()
						+ "/Download");

		if (!folder.exists()) {

			folder.mkdirs();
		}

		// requestWindowFeature must come before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_checkapp);
		
		pg = new ProgressDialog(this);

		// If Wi-Fi is off it is switched on just long enough to read the MAC and then switched off
		// again; the value read here is only logged, because the next assignment replaces it.
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm.isWifiEnabled()) {

			WifiInfo wInfo = wm.getConnectionInfo();
			MacAddress = wInfo.getMacAddress();
			Log.d("Macaddress", String.valueOf(MacAddress));
		} else {
			wm.setWifiEnabled(true);
			WifiInfo wInfo = wm.getConnectionInfo();
			MacAddress = wInfo.getMacAddress();
			Log.d("Macaddress", String.valueOf(MacAddress));
			
			wm.setWifiEnabled(false);
		}
		// From here on MacAddress is the derived UUID string, not the hardware address.
		MacAddress = getUniquePsuedoID();

		//untuk nyimpen macaddresss ke beberapa Preferences
		
		SharedPreferences settings12 = getSharedPreferences("MyPrefsFile11", MODE_PRIVATE);
		// The same identifier is written under the key "MacAddress" into four separate preference
		// files; commit writes each one synchronously.
		SharedPreferences settings13 = getSharedPreferences("MyPrefsFile13", MODE_PRIVATE);
		SharedPreferences settings16 = getSharedPreferences("MyPrefsFile16", MODE_PRIVATE);
		SharedPreferences settings18 = getSharedPreferences("MyPrefsFile18", MODE_PRIVATE);

		Editor editor12 = settings12.edit();
		Editor editor13 = settings13.edit();
		Editor editor16 = settings16.edit();
		Editor editor18 = settings18.edit();

		editor12.putString("MacAddress", MacAddress);
		editor13.putString("MacAddress", MacAddress);
		editor16.putString("MacAddress", MacAddress);
		editor18.putString("MacAddress", MacAddress);

		editor12.commit();
		editor13.commit();
		editor16.commit();
		editor18.commit();

		PackageManager manager = this.getPackageManager();

		// If this lookup fails version remains 0, so any positive server version would trigger an
		// update.
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionCode;
		} catch (NameNotFoundException e) {
		}
		
		

		context = this;

		LaunchIntent = new Intent(this, EmailScreenActivity.class);

		Log.d(LOG_TAG, "Version DBG:" + version);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		tvStatus = findViewById(R.id.tvStatus);
		bRetry = findViewById(R.id.bRetry);
		bCancel = findViewById(R.id.bCancel);
		progressBar = findViewById(R.id.progressBar);
		Drawable draw = getResources().getDrawable(R.drawable.custom_progressbar);
		progressBar.setProgressDrawable(draw);
		// The height is a raw pixel count, not dp, so it looks thinner on dense screens.
		progressBar.getLayoutParams().height = 10;
		
		// Starting state: no progress bar, Retry invisible but still taking layout space, Cancel
		// removed from layout.
		progressBar.setVisibility(View.GONE);
		bRetry.setVisibility(View.INVISIBLE);
		bCancel.setVisibility(View.GONE);

		bSettings = findViewById(R.id.settingsbutton);
		bSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
			}
		});

		// After a configuration change a retained DownloadUpdate is reattached instead of
		// restarting; in that case the connectivity check, both tasks and the app-list fetch are
		// all skipped.
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained instanceof DownloadUpdate) {
			mTask = (DownloadUpdate) retained;
			mTask.setActivity(this);
		} else {

			// SelectEmail and CheckVersion are both started here; neither waits for the other's
			// result in the code shown.
			if (isNetworkAvailable()) {
				new SelectEmail().execute();
				new CheckVersion(this).execute(versionURL);
			} else {
				onOpenAlertDialog();
			}
			    // The app-list request starts whether or not a network was found; its failure only
			    // produces a toast.
			    AppList.getAppList(Constant.mAppListArray, new ObjectHttpResponseHandler() {
                    @Override
                    public void onResult(Boolean isSuccess, int statusCode, int returnLen, Throwable throwable) {
                        if (!isSuccess) {
                            Constant.Toast(PreScreenActivity.this, "IPTV information failed");
                        }
                    }
                });

		}

	}

	/**
	 * The button re-checks connectivity: online starts the email and version tasks, offline opens
	 * system Settings and shows onOpenAlertDialog1 on top.
	 */
	public void onOpenAlertDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("Please connect to the internet to continue");
		adb.setPositiveButton("Open Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (isNetworkAvailable()) {
							new SelectEmail().execute();
							new CheckVersion(PreScreenActivity.this)
									.execute(versionURL);
						} else {
							startActivityForResult(new Intent(
									Settings.ACTION_SETTINGS), 0);
							onOpenAlertDialog1();
						}
					}
				});

		adb.show();

	}

	/**
	 * Same logic as onOpenAlertDialog with a Next button; each offline press shows a fresh copy of
	 * this dialog, so it keeps reappearing until a network is up.
	 */
	public void onOpenAlertDialog1() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("Please connect to the internet to continue");
		adb.setPositiveButton("Next",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (isNetworkAvailable()) {
							new SelectEmail().execute();
							new CheckVersion(PreScreenActivity.this)
									.execute(versionURL);
						} else {
							startActivityForResult(new Intent(
									Settings.ACTION_SETTINGS), 0);
							onOpenAlertDialog1();
						}
					}
				});

		adb.show();

	}

	/**
	 * Builds a repeatable identifier from build properties: "35" followed by seven digits, each a
	 * field's length mod 10, for example BOARD of length 7 gives 7 and BRAND of length 12 gives 2,
	 * making a nine-character prefix. Its hashCode becomes the UUID's high 64 bits and the
	 * serial's hashCode the low 64 bits, each int sign-extended to long.
	 */
	public static String getUniquePsuedoID() {
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10)
				+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
				+ (Build.PRODUCT.length() % 10);
		String serial = null;
		String m_szDevIDShort1 = null;

		try {

			// SERIAL is read reflectively; any exception, including a null value, falls back to
			// the literal "serial", so the UUID then depends only on the build fields.
			serial = android.os.Build.class.getField("SERIAL").get(null)
					.toString();
			UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(),
					serial.hashCode());
			m_szDevIDShort1 = deviceUuid.toString();
		}

		catch (Exception e) {

			serial = "serial";

			UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(),
					serial.hashCode());
			m_szDevIDShort1 = deviceUuid.toString();
		}

		return m_szDevIDShort1;
	}

	/**
	 * Each click starts a brand-new DownloadUpdate and hides Retry so it cannot be pressed again
	 * during that download.
	 */
	public OnClickListener downloadClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				new DownloadUpdate(context).execute(updateURL);
				bRetry.setVisibility(View.INVISIBLE);
				bCancel.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Detaching lets the task run on without referencing a paused activity; onResume reattaches
	 * it.
	 */
	protected void onPause() {
		if (mTask != null) {
			mTask.setActivity(null);
		}
		super.onPause();
	}

	/**
	 * Hands the running DownloadUpdate to the next activity instance, which picks it up in
	 * onCreate via getLastCustomNonConfigurationInstance.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		if (mTask != null) {
			mTask.setActivity(null);
			return (mTask);
		}
		return (null);
	}

	protected void onResume() {
		if (mTask != null) {
			mTask.setActivity(this);
		}
		super.onResume();
	}

	/**
	 * The path is resolved against the external storage root; returns true when the folder already
	 * exists or was created and false only when mkdirs fails.
	 */
	public static boolean createDirIfNotExists(String path) {

		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);

		if (!file.exists()) {

			if (!file.mkdirs()) {

				Log.e("TravellerLog :: ", "Problem creating Download folder");

				ret = false;
			}
		}

		return ret;
	}

	// Download Updated Apk
	private class DownloadUpdate extends AsyncTask<String, String, String> {

		boolean success = false;
		private PreScreenActivity mActivity;

		private DownloadUpdate(PreScreenActivity pActivity) {
			mActivity = pActivity;
		}

		public void setActivity(PreScreenActivity pActivity) {
			this.mActivity = pActivity;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			tvStatus.setText(Constant.UPDATING_MESSAGE);
			progressBar.setVisibility(View.VISIBLE);
			tvStatus.setTextColor(Color.WHITE);

			// Removing the previous copy first means the installer only ever receives bytes
			// written by this run.
			if (updateFile.exists()) {
				updateFile.delete();
				Log.d(LOG_TAG, updateFile.getName() + " erased");
			}
		}

		/**
		 * Reads the whole response, joining lines without separators, and trims it; any exception
		 * yields "", which makes new URL in doInBackground throw and leads to the Retry path.
		 */
		private String GetUrlUpdate(String URLlocation) {
			String responseUpdateURL = "";
			try {
				URL obj = new URL(URLlocation);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				// optional default is GET
				con.setRequestMethod("GET");

				BufferedReader in = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				responseUpdateURL = response.toString();
				responseUpdateURL = responseUpdateURL.trim();

			} catch (Exception ex) {

			}

			return responseUpdateURL;
		}

		/**
		 * Inside this class success refers to the task's boolean field, not the outer class's
		 * string constant of the same name.
		 */
		protected String doInBackground(String... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			String URL = GetUrlUpdate(params[0]);
			try {
				URL url = new URL(URL);

				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Returning early still runs the finally block, so the connection is
					// disconnected; success stays false.
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(updateFile);

				// Progress is percent of Content-Length: with 2,000,000 bytes expected and 500,000
				// read, 500000*100/2000000 = 25. total is a long so total*100 does not overflow
				// for files above about 21 MB.
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
					onProgressUpdate((int) (total * 100 / fileLength));

					output.write(data, 0, count);
				}
				success = true;
			} catch (Exception e) {
				return e.getMessage();
			} finally {
				try {
					if (connection != null)
						connection.disconnect();
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					// If a close fails after a complete copy, the error message is returned, but
					// success is already true, so onPostExecute still installs.
					return e.getMessage();
				}
			}
			return "ok";
		}

		protected void onProgressUpdate(int progress) {

			progressBar.setProgress(progress);
		}

		/**
		 * An ACTION_VIEW intent with the APK MIME type opens the system package installer for
		 * updateFile; NEW_TASK starts it in its own task.
		 */
		protected void onPostExecute(String result) {
			// if download is successful, do install, else offer a retry
			if (success) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(updateFile);
				intent.setDataAndType(data, "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {

				// On failure the Retry button is wired to start a fresh DownloadUpdate through
				// downloadClickListener.
				tvStatus.setText("Failed to download. Please retry.");
				bRetry.setVisibility(View.VISIBLE);
				bRetry.setText("Retry");
				bRetry.setOnClickListener(downloadClickListener());
			}
		}

	}

	// Check Version
	private class CheckVersion extends AsyncTask<String, String, String> {
		boolean success = false;
		private PreScreenActivity mActivity;

		private CheckVersion(PreScreenActivity pActivity) {
			mActivity = pActivity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replacing the layout params centres the status text in the parent.
			tvStatus.setText("Loading...");
			// ini untuk memunculkan text loading ditengah screen
			RelativeLayout.LayoutParams testLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			testLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			tvStatus.setLayoutParams(testLP);

			progressBar.setVisibility(View.GONE);

			tvStatus.setTextColor(Color.WHITE);
			tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			bSettings.setVisibility(View.GONE);
		}

		/**
		 * Lines are concatenated without separators before parsing, so "12\n" parses as 12, while
		 * " 12" or an empty body throws NumberFormatException and leaves success false. The method
		 * always returns "ok"; only success carries the outcome.
		 */
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));
				StringBuilder sb = new StringBuilder(100);

				String line;

				while ((line = in.readLine()) != null) {
					sb.append(line);
				}

				Log.d(LOG_TAG, "Result:" + sb.toString());
				in.close();
				websiteVersion = Integer.parseInt(sb.toString());
				success = true;

			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "Url malformed");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "IO Exception");
			}
			return "ok";
		}

		protected void onPostExecute(String result) {
			if (success) {
				// A strictly greater server number triggers the update: server 12 against
				// installed 11 downloads, while equal numbers continue to registration.
				if (websiteVersion > version) {
					Log.d(LOG_TAG, "Does not need update");
					tvStatus.setText(Constant.UPDATING_MESSAGE);
					tvStatus.setTextColor(Color.WHITE);
					tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					progressBar.setVisibility(View.VISIBLE);
					bRetry.setVisibility(View.GONE);
					bRetry.setText("Yes");
					new DownloadUpdate(context).execute(updateURL);
				}

				else {
					// With the media player present, registration starts straight away; otherwise
					// the user must download it first.
					if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
						new GetDeviceId().execute();
					} else {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								PreScreenActivity.this);
						adb.setMessage("After installing the app, Press Done to come back here and continue the process");
						adb.setPositiveButton("Download Media Center",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										new DownloadFile(PreScreenActivity.this)
												.execute(Constant.MEDIA_PLAYER_URL);
									}
								});
						adb.show();
					}
				}
			} else {

				// Couldn't get version
				tvStatus.setText("Failed to check version");
				// Retry reruns the version check and the Settings button is shown again so the
				// user can fix connectivity.
				bRetry.setVisibility(View.VISIBLE);
				bRetry.setText("Retry Check");
				bRetry.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						new CheckVersion(mActivity).execute(versionURL);
					}
				});
				bSettings.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Shared by every SelectEmail run; the base address comes from Constant.
	 */
	private static String url_email = Constant.DEVICEID_FOLDER_URL
			+ "selectEmail.php";

	/**
	 * Sends the stored identifier as the MacAddress query parameter and saves the reply body as
	 * Email, both in the field and under "Email" in MyPrefsFile31. An IOException returns "Failed"
	 * before anything is saved; the toast shows "Success" or "Failed".
	 */
	public class SelectEmail extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String strRes = "";
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String android_id = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);

			// Falls back to ANDROID_ID when the telephony device id is null.
			if (telephonyManager.getDeviceId() != null) {
				deviceid = telephonyManager.getDeviceId();
				Log.d("telephonedeviceid", deviceid);
			} else {
				deviceid = android_id;
			}

			HttpClient httpclient1 = new DefaultHttpClient();
			try {
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("MacAddress", MacAddress));

				// Parameters are form-encoded as UTF-8 and appended to the base URL after "?".
				String paramString = URLEncodedUtils.format(params1, "utf-8");
				String new_url = url_email + "?" + paramString;
				Log.d("new", url_email);
				HttpGet httpget = new HttpGet(new_url);

				// Execute HTTP GET request
				HttpResponse response = httpclient1.execute(httpget);
				

				strRes = EntityUtils.toString(response.getEntity());
				Log.d("strvalue", strRes);
				

			} catch (IOException e) {
				return "Failed";
			} finally {
				// Shutting down the connection manager in finally releases the connection on both
				// the success and failure paths.
				httpclient1.getConnectionManager().shutdown();
			}

			
			Email = strRes;
			SharedPreferences settings21 = getSharedPreferences("MyPrefsFile31",
					MODE_PRIVATE);
			Editor editor21 = settings21.edit();
			editor21.putString("Email", Email);
			editor21.commit();

			return "Success";
		}

		@Override
		protected void onPostExecute(String result) {

			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();

		}
	}

	private static String url_deviceid = Constant.DEVICEID_FOLDER_URL
			+ "GetDeviceID.php";
	/**
	 * Exact reply that GetDeviceId treats as registered; within DownloadUpdate, CheckVersion and
	 * DownloadFile the name success refers to their own boolean field.
	 */
	public static final String success = "success";

	/**
	 * Registers the device by sending DeviceID, MacAddress and RegDate, then routes on the exact
	 * reply text: "success" or "Passed" go to DashboardActivity, "access" to ThanksScreenActivity,
	 * "succeed" to PaymentActivity, and anything else to EmailScreenActivity. Each branch finishes
	 * this activity. The reply is returned, or null after an IOException.
	 */
	public class GetDeviceId extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String strRes = "";

			// Registration time is the device's local clock, formatted by getDateTime.
			String regdate = getDateTime();

			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String android_id = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);

			if (telephonyManager.getDeviceId() != null) {
				deviceid = telephonyManager.getDeviceId();
				Log.d("telephonedeviceid", deviceid);
			} else {
				deviceid = android_id;
				Log.d("Settingdeviceid", deviceid);
			}

				HttpClient httpclient1 = new DefaultHttpClient();
				try {
					List<NameValuePair> params1 = new ArrayList<NameValuePair>();
					params1.add(new BasicNameValuePair("DeviceID", deviceid));
					params1.add(new BasicNameValuePair("MacAddress", MacAddress));
					params1.add(new BasicNameValuePair("RegDate", regdate));

					String paramString = URLEncodedUtils.format(params1, "utf-8");
					String new_url = url_deviceid + "?" + paramString;
					Log.d("new", url_deviceid);
					HttpGet httpget = new HttpGet(new_url);

					// Execute HTTP GET request
					HttpResponse response = httpclient1.execute(httpget);
					

					strRes = EntityUtils.toString(response.getEntity());
					Log.d("strvalue", strRes);
					

					// compareTo equal to 0 means an exact, case-sensitive match; the body is not
					// trimmed, so a trailing newline sends the reply to the final else branch.
					if (strRes.compareTo(success) == 0) {

						Intent intent = new Intent(PreScreenActivity.this,
								DashboardActivity.class);

						PreScreenActivity.this.startActivity(intent);
						PreScreenActivity.this.finish();

					}

					else if (strRes.compareTo("access") == 0) {

						Intent intent = new Intent(PreScreenActivity.this,
								ThanksScreenActivity.class);

						PreScreenActivity.this.startActivity(intent);
						PreScreenActivity.this.finish();
					}

					else if (strRes.compareTo("succeed") == 0) {

					
						Intent intent = new Intent(PreScreenActivity.this,
								PaymentActivity.class);
						PreScreenActivity.this.startActivity(intent);
						PreScreenActivity.this.finish();
					}
					

					else if (strRes.compareTo("Passed") == 0) {

						Intent intent = new Intent(PreScreenActivity.this,
								DashboardActivity.class);

						PreScreenActivity.this.startActivity(intent);
						PreScreenActivity.this.finish();
					}

					else {

						// The static state is set before the activity starts, so
						// EmailScreenActivity opens in email-input mode.
						EmailScreenActivity.mCurrentState = EmailScreenActivity.EMAIL_INPUT_STATE;
						Intent intent = new Intent(PreScreenActivity.this,
								EmailScreenActivity.class);

						PreScreenActivity.this.startActivity(intent);
						PreScreenActivity.this.finish();
					}

				} catch (IOException e) {
					// null is the signal onPostExecute uses to show the retry path.
					strRes = null;
				} finally {
					httpclient1.getConnectionManager().shutdown();
				}

			return strRes;
		}

		@Override
		protected void onPostExecute(String result) {
			// no answer from the server: say so and offer to ask again
			if (result == null) {
				tvStatus.setText("Failed to check registration");
				bRetry.setVisibility(View.VISIBLE);
				bRetry.setText("Retry Check");
				bRetry.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						new GetDeviceId().execute();
					}
				});
				return;
			}

			// Any non-null reply, including one that already launched another screen, is shown as
			// a toast.
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();

		}

	}

	/**
	 * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Produces a 19-character "yyyy-MM-dd HH:mm:ss" string on a 24-hour clock in the default time
	 * zone.
	 */
	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Downloads the media player APK into downloadedFile behind the ProgressDialog, then opens the
	 * installer. A Next dialog afterwards starts registration once the package is installed; a
	 * failed download offers a Retry dialog that starts a new DownloadFile.
	 */
	private class DownloadFile extends AsyncTask<String, String, String> {

		boolean success = false;
		private PreScreenActivity mActivity;

		private DownloadFile(PreScreenActivity checkAppActivity) {
			mActivity = checkAppActivity;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			String URL = sUrl[0];
			try {
				URL url = new URL(URL);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(downloadedFile);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (fileLength > 0) {
						// only if total length is known
						onProgressUpdate((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);

				}
				success = true;
			} catch (Exception e) {
				return e.getMessage();
			} finally {
				// Streams are closed output first, then input; if a close throws, the method
				// returns from the catch and disconnect is skipped.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (Exception e) {
					return e.getMessage();
				}

				if (connection != null)
					connection.disconnect();
			}
			return "ok";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pg.setMessage("Downloading...");
			pg.setCancelable(false);
			pg.show();
			// mkdirs creates the parent folders and also an empty directory at the file path
			// itself, which the following delete removes; an existing file there makes mkdirs fail
			// and is then deleted.
			downloadedFile.mkdirs();
			if (downloadedFile.exists()) {
				downloadedFile.delete();
			}
		}
		
		/**
		 * Posted to the UI thread because it is called from the background copy loop; 0 shows the
		 * plain message and 37 shows "Downloading... 37%".
		 */
		protected void onProgressUpdate(final int progress) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(progress==0){
						pg.setMessage("Downloading... ");
					}else{
						pg.setMessage("Downloading... "+progress+"%");
					}
					
				}
			});
			
		}
		
		@Override
		protected void onPostExecute(String result) {

			// The progress dialog is closed before either the installer or the retry dialog
			// appears.
			pg.dismiss();
			if (success) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(downloadedFile);
				intent.setDataAndType(data,
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				AlertDialog.Builder adb = new AlertDialog.Builder(
						PreScreenActivity.this);
				adb.setMessage("Please press Next to continue");
				adb.setPositiveButton("Next",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							
								// Registration starts only once the package is installed;
								// otherwise the installer is opened again with the same file.
								if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
									new GetDeviceId().execute();
									dialog.dismiss();

								} else {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									Uri data = Uri.fromFile(downloadedFile);
									intent.setDataAndType(data,
											"application/vnd.android.package-archive");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);

								}
							}

						});
				adb.show();
			} else {
				// Retry starts a completely new DownloadFile against the same media player URL.
				AlertDialog.Builder builder = new Builder(
						PreScreenActivity.this);
				builder.setMessage("Failed to download. Press try again.");

				builder.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();

								new DownloadFile(PreScreenActivity.this)
										.execute(Constant.MEDIA_PLAYER_URL);

							}
						});
				builder.show();
			}

			
		}

		public void setActivity(PreScreenActivity checkAppActivity) {
			mActivity = checkAppActivity;
		}

	}

	
}
