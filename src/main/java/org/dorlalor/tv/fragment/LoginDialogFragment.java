/*
 * Logs a user in and then installs or updates the media player and its add-on data before writing
 * the credentials into that player's settings. onCreateDialog pre-fills the form from stored user
 * info, and onSignin starts a chain of AsyncTasks. The chain is DownloadFile (player package) or
 * CheckVersion, then DownloadUpdate, DeleteOldfiles, update(), ExtractFiles and finally
 * generateSettings, which saves the user and launches the player. The tasks share the fragment's
 * ProgressDialog pg, its fixed file paths and the version strings that CheckVersion fills in. Each
 * task starts the next one from onPostExecute, so the steps always run one after another on the UI
 * thread's schedule.
 */
package org.dorlalor.tv.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dorlalor.tv.R;
import org.dorlalor.tv.network.object.ObjectHttpResponseHandler;
import org.dorlalor.tv.network.object.UserInfo;
import org.dorlalor.tv.utils.Constant;
import org.dorlalor.tv.utils.Log;
import org.dorlalor.tv.utils.WaitDialog;

/**
 * Dialog that owns the whole sign-in, download and extract flow; every inner task reads or writes
 * its fields, so they live for the dialog's lifetime.
 */
public class LoginDialogFragment extends DialogFragment {

	// UI reference
	public EditText mEdtUsername, mEdtPassword;
	public Button mBtnSignin;	
	/**
	 * One progress dialog reused by every task; DownloadUpdate and DeleteOldfiles leave it
	 * showing, so it stays up until ExtractFiles or a failure branch dismisses it.
	 */
	public ProgressDialog pg;
	int version;
	
	/**
	 * Filled by CheckVersion from the first two lines of the remote and local ID files; being
	 * fields, they keep values from an earlier check if a later read stops early.
	 */
	public String websiteID = "", websiteDate = "", localID = "", localDate="";
	int websiteVersion;
	/**
	 * Both URLs are set in onCreateDialog, so no task may start before the dialog has been
	 * created.
	 */
	private String versionURL;
	public String  updateURL;
	// file path 
	private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	/**
	 * The downloaded update archive; update() only extracts when it exists, and ExtractFiles
	 * deletes it after a successful extract.
	 */
	private String UpdateFileName = "update.zip";
	private File updateFile = new File(DownloadFolder, UpdateFileName);
	/**
	 * XBMCPath is assigned in onCreateDialog and is the root that ExtractFiles writes into;
	 * userdata is wiped by DeleteOldfiles and recreated by update().
	 */
	private File XBMCPath, userdata = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/");
	/**
	 * generateSettings recreates this folder and file on every sign-in, overwriting any earlier
	 * credentials.
	 */
	private File settingsFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/addon_data/plugin.video.rootiptv/");
	private File settings = new File(settingsFolder, "settings.xml");
	/**
	 * Target of DownloadFile; DownloadFile removes any old copy before downloading and hands the
	 * file to the package installer.
	 */
	private File downloadedFile = new File(DownloadFolder, Constant.MEDIA_PLAYER_FILE_NAME);
	
	
	/**
	 * Not assigned here; onDismiss dereferences it, so the host must set it before the dialog
	 * closes.
	 */
	public LinearLayout mLayoutLogin;
    Dialog pDialog;

    /**
     * Read from shared preferences in onCreateDialog; it is the key for both fetching and saving
     * the user's stored credentials.
     */
    public String MacAddress;

    /**
     * Shared between getUser, which fills it, and saveUser, which receives it on sign-in; cleared
     * before each fetch so only fresh results are used.
     */
    private ArrayList<UserInfo> mUserInfoList = new ArrayList<>();

    /**
     * Builds the custom dialog, wires the sign-in button, reads the two URLs and starts a
     * background fetch of saved credentials while a spinner shows.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        pg = new ProgressDialog(getActivity());

        // A plain Dialog with no title bar; the views must be looked up only after setContentView,
        // or findViewById returns null.
        pDialog = new Dialog(getActivity());
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.fragment_login_dialog);

        mEdtUsername = pDialog.findViewById(R.id.login_username_edittext);
        mEdtPassword = pDialog.findViewById(R.id.login_password_edittext);
        mBtnSignin = pDialog.findViewById(R.id.login_signin_button);

        mBtnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignin();
            }
        });
		// Entry 5 of the app list supplies the update archive URL from its ACTIONurl field.
		updateURL = Constant.mAppListArray.get(5).ACTIONurl;
		// The version file sits next to the IMAGEurl of the same entry, with the file name ID.txt
		// appended.
		versionURL = Constant.mAppListArray.get(5).IMAGEurl + "ID.txt";

        // Root folder of the media player's external data; the update archive is extracted
        // relative to it.
        XBMCPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE);

        final WaitDialog spinner = new WaitDialog(getActivity());
        spinner.show();

        // An empty default means no MAC address was stored, and the lookup is still sent with that
        // empty key.
        MacAddress = getActivity().getSharedPreferences("MyPrefsFile18", Context.MODE_PRIVATE).getString("MacAddress", "");
        mUserInfoList.clear();
        // The callback runs whether or not the request succeeded; only a non-empty list changes
        // the form.
        UserInfo.getUser(MacAddress, mUserInfoList, new ObjectHttpResponseHandler() {
            @Override
            public void onResult(Boolean isSuccess, int statusCode, int returnLen, Throwable throwable) {
                // The spinner is dismissed first so it closes even if no user was returned.
                spinner.dismiss();
                // Only the first returned entry is used to pre-fill the username and password
                // fields.
                if (mUserInfoList.size() > 0){
                    mEdtUsername.setText(mUserInfoList.get(0).Username);
                    mEdtPassword.setText(mUserInfoList.get(0).Password);
                }
            }
        });

        return pDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the backdrop colour of the host layout once the dialog is gone.
        mLayoutLogin.setBackgroundColor(Color.TRANSPARENT);
    }

    // check user form and proceed download
    public void onSignin() {
		// An invalid form shows a toast and stops here; otherwise an installed player goes to the
		// version check and a missing one is downloaded first.
		if (isValidateUserForm()){
			if(isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE))
				new CheckVersion().execute(versionURL);
			else {
				// The user must confirm before the player package download starts; this dialog has
				// no cancel button.
				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
				builder2.setMessage("First we need to install our Media Center. Click Download button when ready.");
				builder2.setPositiveButton("Download Media Center", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
			        	new DownloadFile().execute(Constant.MEDIA_PLAYER_URL);
					}
				}).show();
			}
		}
    }

    // update new version
	private void update(){
		// Runs after DeleteOldfiles; without the downloaded archive nothing is extracted and the
		// progress dialog is left as it was.
		if (updateFile.exists()) {
			// mkdir creates only one level, so these calls need their parent folders to exist
			// already.
			if (!XBMCPath.exists())
				XBMCPath.mkdir();
			if (!userdata.exists())
				userdata.mkdir();
			// Extraction runs in the background and, on success, leads to generateSettings.
			new ExtractFiles().execute();
		}
	}
	
	/**
	 * Called only after a successful extract, so a failed extract leaves the archive in Downloads.
	 */
	private void deleteUpdate(){
		updateFile.delete();
	}

	// escape a value for use inside an XML attribute
	private static String escapeXml(String value) {
		// A null value becomes the literal text null, the same as string concatenation would give.
		if (value == null)
			return "null";
		// Replaces the five XML special characters with entities; for example a"b& becomes
		// a&quot;b&amp; so the value cannot end the attribute early.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    // generated username and password on settings xml
	public void generateSettings(String username, String password){
		// Final step of the sign-in chain: write credentials, save the user, close the dialog and
		// launch the player.
		try{
			 // mkdirs creates the whole missing chain, unlike the single-level mkdir used in
			 // update().
			 if(!settingsFolder.exists())
				 settingsFolder.mkdirs();
			
			// if there is settings file, delete it
			if (settings.exists()) 
				settings.delete();
			
			// The old file was deleted just above, so the writer always starts from an empty file.
			FileWriter fw = new FileWriter(settings);
			StringBuffer strbuf = new StringBuffer();
				
			// Writes the Password entry, the Username entry and an improve flag set to false, each
			// value escaped for the attribute.
			strbuf.append("<settings>\n");strbuf.append("<setting id=\"Password\" value=\"" + escapeXml(password) + "\" />\n");
			strbuf.append("<setting id=\"Username\" value=\"" + escapeXml(username) + "\" />\n");
			strbuf.append("<setting id=\"improve\" value=\"false\" />\n");strbuf.append("</settings>");
			fw.append(strbuf.toString());
			fw.flush();
			fw.close();
            // The success toast is only reached once the file has been written and closed without
            // an IOException.
            Constant.Toast(getActivity(), "Signed in successfully.");

            // Must come after the file is written: storeUserInfo reads the fields, then dismisses
            // the dialog and clears them.
            storeUserInfo();

            // Launches the player through the host activity with request code 1, only when the
            // package is present.
            if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE))
                getActivity().startActivityForResult(Constant.launchIntent(getActivity(), Constant.MEDIA_PLAYER_PACKAGE), 1);
	     }catch (IOException e) {
	        // On a write failure the dialog stays open with the fields intact, so the user can
	        // press sign in again.
	        e.printStackTrace();
            Constant.Toast(getActivity(), "Sign in failed. Please try again");
	     }
	}
	
	/**
	 * Asks the package manager for the package; a NameNotFoundException means it is not installed.
	 */
	private boolean isPackageInstalled(String packagename) {
	    try {
	    	getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Only the not-found case is treated as absent; other exceptions propagate.
	        return false;
	    }
	}

	// check the username and password from user form
    public boolean isValidateUserForm(){
        // Username is checked first, so with both fields empty only the username toast appears.
        boolean result = false;

        String username = mEdtUsername.getText().toString();
        String password = mEdtPassword.getText().toString();

        if (username.isEmpty()){
            Constant.Toast(getActivity(), "Please enter username.");
        }else if (password.isEmpty()){
            Constant.Toast(getActivity(), "Please enter password.");
        }else
            result = true;

        return result;
   }

   /**
    * Sends the current credentials to the server, then closes the dialog and clears the form.
    */
   public void storeUserInfo(){
        String Username = mEdtUsername.getText().toString();
        String Password = mEdtPassword.getText().toString();

        // The save result is ignored, so a failed save does not stop the flow.
        UserInfo.saveUser(MacAddress, Username, Password, mUserInfoList, new ObjectHttpResponseHandler() {
            @Override
            public void onResult(Boolean isSuccess, int statusCode, int returnLen, Throwable throwable) {

            }
        });

        // The fields are read above before this; clearing them afterwards means later reads see
        // empty strings.
        dismiss();
        mEdtUsername.setText("");
        mEdtPassword.setText("");
    }
   
   /**
    * Removes the player's addons and userdata folders before a fresh extract, then calls update().
    */
   private class DeleteOldfiles extends AsyncTask<Void, Void , Void>{
	   
	   @Override
	    protected void onPreExecute() {
		    // Keeps the shared progress dialog up; this task never dismisses it, because
		    // ExtractFiles reuses it.
		    pg.setMessage("Please wait...");
			pg.setCancelable(false);
			pg.show();
	        super.onPreExecute();
	    }
	   
	   /**
	    * Children are deleted before their parent because File.delete removes a directory only
	    * when it is empty.
	    */
	   void DeleteRecursive(File fileOrDirectory) {
			if (fileOrDirectory.isDirectory()) {
		        for (File child : fileOrDirectory.listFiles()) {
		        	DeleteRecursive(child);
		        }
			}
		
			fileOrDirectory.delete();
		}
	   
	    @Override
	    protected Void doInBackground(Void... arg0) {
    		// Each folder is wiped in its own try so a failure in addons still lets userdata be
    		// removed.
    		try{
				DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/"));
		   }catch(Exception e){}
		   try{
				DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/"));
		   } catch (Exception e) {}
		   
	       return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // Always continues to update(), even if some deletes failed.
	        update();
	    }
   }

   /**
    * Downloads the player's package file to Downloads and opens the system installer when the
    * download completes.
    */
   private class DownloadFile extends AsyncTask<String, String, String> {

	   /**
	    * onPostExecute branches on this flag, not on the returned string.
	    */
	   boolean success = false;
	   
       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           pg.setMessage("Downloading File...");
		   pg.setCancelable(false);
           pg.show();
           // Removes any earlier copy so a failed download cannot leave an old file to be
           // installed.
           if (downloadedFile.exists())
        	   downloadedFile.delete();
       }

       @Override
       protected String doInBackground(String... urls) {
           int count;
           HttpURLConnection urlConnection = null;
           InputStream inputStream = null;
           OutputStream fileOutput = null;
           try {
               // Only the first URL passed to execute is used.
               URL url = new URL(urls[0]);
               urlConnection = (HttpURLConnection) url.openConnection();
               urlConnection.connect();

               // expect HTTP 200 OK, so we don't mistakenly save error report
               // instead of the file
               if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                   // A non-200 reply returns before any file is written, leaving success false.
                   return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
               }

               // this will be useful to display download percentage
               // might be -1: server did not report the length
               int fileLength = urlConnection.getContentLength();

               // download the file
               inputStream = urlConnection.getInputStream();
               // Written in 4096-byte chunks; total is a long so total * 100 cannot overflow, e.g.
               // 2048 of 8192 bytes gives 25.
               fileOutput = new FileOutputStream(downloadedFile);

               byte data[] = new byte[4096];
               long total = 0;
               while ((count = inputStream.read(data)) != -1) {
                   total += count;
                   // publishing the progress....
                   if (fileLength > 0) // only if total length is known
                   	onProgressUpdate((int) (total * 100 / fileLength));
                   else
                	onProgressUpdate(0);
                   fileOutput.write(data, 0, count);
               }
               // Reached only when the whole stream was copied without an exception.
               success=true;
               return "ok";
           } catch (Exception e) {
               // Any failure, including a bad URL or a network error, ends up here with success
               // still false.
               return e.getMessage();
           } finally {
               // A return from this finally replaces the earlier result string, but success stays
               // as already set.
               try {
                   if (fileOutput != null)
                       fileOutput.close();
                   if (inputStream != null)
                       inputStream.close();
               } catch (Exception e) {
            	   return e.getMessage();
               }

               // The connection is closed last, after both streams are closed.
               if (urlConnection != null)
                   urlConnection.disconnect();
           }
       }

       @Override
       protected void onPostExecute(String res) {
    	   pg.dismiss();
    	   // On success the Next dialog appears and the installer opens at the same time; Next
    	   // then re-checks whether the package is now installed.
    	   if(success){
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Media Center Downloaded. Click Next.");
				builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// If the user skipped or cancelled installation, Next downloads the
						// package again instead of checking versions.
						if(isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE))
							new CheckVersion().execute(versionURL);
						else
					    	new DownloadFile().execute(Constant.MEDIA_PLAYER_URL);
					}
				}).show();
	        	Intent newintent = new Intent(Intent.ACTION_VIEW);
			    // The package archive MIME type makes the system route the file to the package
			    // installer.
			    newintent.setDataAndType(Uri.fromFile(downloadedFile),"application/vnd.android.package-archive");
			    newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(newintent);
			} else {
	    		// Failure offers only a retry, which runs the same download again.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Failed to download. Press try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						new DownloadFile().execute(Constant.MEDIA_PLAYER_URL);
					}
				}).show();
	    	}
       }

       /**
        * Called directly from doInBackground, not through publishProgress, so it has to post the
        * message to the UI thread itself.
        */
       protected void onProgressUpdate(final int progress) {
            getActivity().runOnUiThread(new Runnable() {
   			    
   	    	@Override
   	    	public void run() {
   	    	     if(progress == 0)
   	    	     	pg.setMessage("Downloading File...");
   	    	     pg.setMessage("Downloading File... "+progress+"%");
   	    	}
   	    	});
       }
   }
   
	/**
	 * Downloads the update archive to update.zip, then hands off to DeleteOldfiles on success.
	 */
	private class DownloadUpdate extends AsyncTask<String, String, String> {

			boolean success = false;
			
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        pg.setMessage("Downloading...");
				pg.setCancelable(false);
		        pg.show();
		        // Deleting first means update() only finds an archive that came from this
		        // download.
		        if (updateFile.exists())
		        	updateFile.delete();
		    }

		    @Override
		    protected String doInBackground(String... params) {
		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        // The local name hides the updateURL field; only the passed URL is used.
		        String updateURL = params[0];
		        if (!updateURL.contains("http://") && !updateURL.contains("https://"))
		        	updateURL = "http://" + updateURL;
		        try {
		            URL url = new URL(updateURL);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.connect();

		            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		                return "Server returned HTTP " + connection.getResponseCode()
		                        + " " + connection.getResponseMessage();
		            }

		            // May be -1 when the server sends no length, which selects the 0 progress
		            // branch below.
		            int fileLength = connection.getContentLength();
		            input = connection.getInputStream();
		            output = new FileOutputStream(updateFile);

		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            while ((count = input.read(data)) != -1) {
		                total += count;
		                // Percentage of bytes received, e.g. 3 MB of 12 MB shows 25%.
		                if (fileLength > 0) 
		                   	onProgressUpdate((int) (total * 100 / fileLength));
		                else{
		                	onProgressUpdate(0);
		                	Log.d("download status", "Downloading without knowing file size");
		                }
		                output.write(data, 0, count);
		            }
		            // Set only after the full copy, so an interrupted download never triggers the
		            // delete and extract steps.
		            success=true;
		            return "ok";
		        } catch (Exception e) {
		        	return e.getMessage();
		        } finally {
		            try {
		            	// Unlike DownloadFile, the connection is closed before the streams here.
		            	if (connection != null)
		                    connection.disconnect();
		                if (input != null)
		                    input.close();
		                if (output != null)
		                    output.close();
		            } catch (Exception e) {
		            	// A failure while closing replaces the result string; onPostExecute still
		            	// decides by success.
		            	return e.getMessage();
		            }
		        }
		    }
		    
		    /**
		     * Called from the background thread, so the message is posted to the UI thread; 0
		     * shows no percentage.
		     */
		    protected void onProgressUpdate(final int progress) {
		            getActivity().runOnUiThread(new Runnable() {
	   			    
		    	    @Override
		    	    public void run() {
		    	     if(progress == 0)
		    	    	 pg.setMessage("Downloading... ");
		    	     else
		    	    	 pg.setMessage("Downloading... " + progress + "%");
		    	    }
		    	});
		    }
		    
		    @Override
		    protected void onPostExecute(String res) {
		    	// The progress dialog stays open for DeleteOldfiles and the extract that follows
		    	// it.
		    	if (success) 
		    		new DeleteOldfiles().execute();
		    	else {
		    		// On failure the chain stops here, and the user must sign in again to retry.
		    		pg.dismiss();
		    		Constant.Toast(getActivity(), "Sign in failed");
		    	}
		    }
		    
		}
		
		/**
		 * Unpacks update.zip into the player's data root, reporting progress per file, then writes
		 * the settings.
		 */
		private class ExtractFiles extends AsyncTask<String,String,String> {

			boolean success = false;
			
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        pg.setMessage("Extracting...");
	    		pg.setCancelable(false);
		        pg.show();
		    }

		    @Override
		    protected String doInBackground(String... aurl) {
		        // The stream supplies entry data in order; the ZipFile is opened only to learn the
		        // total entry count.
		        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(updateFile));
		        		ZipFile zip = new ZipFile(updateFile)) {
		        	// Entry names are resolved against this folder, and the canonical form is used
		        	// for the containment test below.
		        	String workingDir = XBMCPath.getAbsolutePath() + "/";
		        	String canonicalWorkingDir = new File(workingDir).getCanonicalPath();
		        	
		        	byte[] buffer = new byte[4096];
		        	ZipEntry zipEntry;
		        	int read;
		        	int i =0;
		        	// zin.read returns -1 at the end of the current entry, so each inner loop
		        	// copies exactly one entry.
		        	while ((zipEntry = zin.getNextEntry()) != null) {
		                // The canonical path collapses .. parts, so an entry named ../x resolves
		                // outside the working folder.
		                File destinationFile = new File(workingDir, zipEntry.getName());
		                String canonicalDestination = destinationFile.getCanonicalPath();
		                // An entry outside the folder throws, the catch below swallows it, success
		                // stays false and the user sees Sign in failed.
		                if (!canonicalDestination.equals(canonicalWorkingDir)
		                		&& !canonicalDestination.startsWith(canonicalWorkingDir + File.separator)) {
		                    throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
		                }
		                // For a file entry its parent folder must exist; a directory entry is
		                // created itself.
		                File destinationParent = destinationFile.getParentFile();

		                // create the parent directory structure if needed
		                if (zipEntry.isDirectory())
		                	destinationParent = destinationFile;
		                
		                // mkdirs returning false on a folder that still does not exist aborts the
		                // whole extract.
		                if (!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
		                    throw new FileNotFoundException("Failed to ensure directory: " 
		                                + destinationParent.getAbsolutePath());
		                }
		                 
		                // Directories were created above, so only file entries are written and
		                // counted.
		                if (!zipEntry.isDirectory()) { // directories were already created above
		                	try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
		                		while ((read = zin.read(buffer)) != -1) {
		                			fos.write(buffer, 0, read);
		                		}
		                	}
		                    i = i + 1;
		                    // zip.size() counts every entry, so the 3rd file of a 12-entry archive
		                    // reports 25%.
		                    onProgressUpdate(100 * i /zip.size());
		                }
		            }
		        	// Set only when every entry was processed; any exception skips it.
		        	success=true;
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        // The returned string is not used; onPostExecute relies on success.
		        return "ok";
		    }
		    
		    protected void onProgressUpdate(final int progress) {
	            getActivity().runOnUiThread(new Runnable() {
   			    
		    	    @Override
		    	    public void run() {
	    	    	   pg.setMessage("Extracting... " + progress + "%");
		    	    }
		    	});
		    }
		    
		    @Override
		    protected void onPostExecute(String res) {
		    	pg.dismiss();
		    	// Success removes the archive and then writes the settings, which saves the user
		    	// and launches the player.
		    	if (success) {
			    	deleteUpdate();
	    		    // Reads the fields before generateSettings clears them through storeUserInfo.
	    		    generateSettings(mEdtUsername.getText().toString(), mEdtPassword.getText().toString());   
		    	} else 
		    		Constant.Toast(getActivity(), "Sign in failed");
		    }
		}
		  
		/**
		 * Compares the remote and local ID files to decide whether to download an update, and asks
		 * the user before downloading.
		 */
		private class CheckVersion extends AsyncTask<String, String, String> {
			   /**
			    * success means both files were read; isNotFindLocalFile is set by any IOException,
			    * remote or local.
			    */
			   boolean success = false, isNotFindLocalFile = false;
		       @Override
		       protected void onPreExecute() {
		           super.onPreExecute();
		           pg.setMessage("Checking for updates...");
		           pg.setCancelable(false);
		           pg.show();
		       }

		       @Override
		       protected String doInBackground(String... url) {
		    	   BufferedReader in = null;
		    	   String line;
		    	   try {
		    		   in = new BufferedReader(new InputStreamReader(new URL(url[0]).openStream()));
		    		   // Line one is the ID and line two the date; a missing line leaves the
		    		   // previous field value in place.
		    		   if ((line = in.readLine()) != null)
		    			   websiteID = line;
		    		   if ((line = in.readLine()) != null)
		    			   websiteDate = line;
		    		   in.close();
		    		   
		    		   in = new BufferedReader(new FileReader(Constant.localIDFilePath));
		    		   // Constant.localIDFilePath is a plain file path read from local storage.
		    		   if ((line = in.readLine()) != null)
		    			   localID = line;
		    		   if ((line = in.readLine()) != null)
		    			   localDate = line;
		    		   
		    		   in.close();
		    		   // Reached only after both files were read without an exception.
		    		   success = true;
		    	   }catch (MalformedURLException e){ e.printStackTrace();
		    	   }catch (IOException e) { e.printStackTrace(); isNotFindLocalFile = true;}
		    	   // The returned value is unused; onPostExecute uses the two flags.
		    	   return "ok";
		       }

		       @Override
		       protected void onPostExecute(String result) {
		    	   pg.dismiss();
		    	   // Reading failed: an IOException goes straight to a download without a
		    	   // disclaimer, while a bad URL offers a retry.
		    	   if (success != true){
		    		   if(isNotFindLocalFile){
		    			   new DownloadUpdate().execute(updateURL);
		    		   }else{
		    			   // Reached only for a MalformedURLException, and retrying re-reads the
		    			   // same versionURL.
		    			   AlertDialog.Builder builder6 = new AlertDialog.Builder(getActivity());
		    	           builder6.setTitle("No updates are required");
		    	           builder6.setMessage("Would you like to update again for a fresh start?");
		    	           builder6.setPositiveButton("Retry Check", new DialogInterface.OnClickListener() {
		    	               public void onClick(DialogInterface dialog, int id) {
		    	                   dialog.dismiss();
		    	                   new CheckVersion().execute(versionURL);
		    	               }
		    	           }).show();
		    		   }
		    	   } else {
		    		   // IDs are compared after trimming, so "12 " and "12" match, while the dates
		    		   // below must match exactly.
		    		   if (localID.trim().equals(websiteID.trim())) {
		    			   // Same ID with a different date counts as an update; the disclaimer
		    			   // must be accepted before downloading.
		    			   if (!websiteDate.equals(localDate)){
		    				   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    	           builder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
			    	           builder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
			    	               public void onClick(DialogInterface dialog, int id){
			    	            	   dialog.dismiss();
			    	                   new DownloadUpdate().execute(updateURL);
			    	               }
			    	           }).show();
		    			   }else{
		    				   // ID and date both match: No skips the download and writes settings
		    				   // straight away, and Yes forces a fresh download.
		    				   AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
				    	       builder2.setTitle("No updates are required");
				    	       builder2.setMessage("Would you like to update again for a fresh start?");
				    	       builder2.setNegativeButton("No", new DialogInterface.OnClickListener() {
				    	          public void onClick(DialogInterface dialog, int id) {
				    	                  dialog.dismiss();
				    	                  generateSettings(mEdtUsername.getText().toString(), mEdtPassword.getText().toString());
				    	          }
				    		   });
				    		   builder2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				    	         public void onClick(DialogInterface dialog, int id) {
				    	             dialog.dismiss();
				    	             new DownloadUpdate().execute(updateURL);
				    	         }
				    	       }).show();
		    			   }
		    		   } else {
		    			   // A different ID always leads to the disclaimer, and I AGREE starts the
		    			   // download.
		    			   AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
			    	       builder2.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
			    	       builder2.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	        	   new DownloadUpdate().execute(updateURL);
			    	           }
			    	       }).show();
		    		   }
		    	   }
		       }
		   }
}
