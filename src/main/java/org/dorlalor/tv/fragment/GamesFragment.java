/*
 * Shows a dialog with a grid of game tiles and walks the user through installing an emulator APK,
 * downloading a rom archive, extracting it and launching the emulator. Four remote text files, one
 * entry per line, fill four lists that share one index: APK location, title, package name and rom
 * archive URL. A tap stores the 1-based selection in mSelectedGameId, and every later step reads
 * the lists at that index. The tasks chain in a fixed order: DownloadGame, the installer, a Next
 * dialog, DownloadUpdate, DeleteOldfiles, update(), ExtractFiles and then launch. All of them
 * share one ProgressDialog and the files downloadedFile and updateFile.
 */
package org.dorlalor.tv.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

import org.dorlalor.tv.DashboardActivity;
import org.dorlalor.tv.R;
import org.dorlalor.tv.utils.Constant;
import org.dorlalor.tv.utils.Log;
import org.dorlalor.tv.utils.WaitDialog;

public class GamesFragment extends DialogFragment {
    /**
     * onCreateDialog assigns both views directly from the dialog's content view with findViewById.
     */
    @Bind(R.id.container_linearlayout) LinearLayout	mLayoutContainer;
    @Bind(R.id.gridView)	GridView mGridView;

    /**
     * Entry i of this list and of the three below belongs to tile i. The mapping holds only if the
     * remote files list their games in the same line order.
     */
    private ArrayList<String> mLocationList = new ArrayList<>();
    private ArrayList<String> mTitleList = new ArrayList<>();
    private ArrayList<String> mPackageList = new ArrayList<>();
    private ArrayList<String> mRomsList = new ArrayList<>();
    /**
     * Set on each tap to Downloads/<title>.apk. DownloadGame writes it and both install intents
     * read it.
     */
    private File downloadedFile;
    private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private String UpdateFileName = "update.zip";
    /**
     * Fixed path for the rom archive. DownloadUpdate overwrites it, ExtractFiles reads it, and
     * deleteUpdate removes it after a successful extraction.
     */
    private File updateFile = new File(DownloadFolder, UpdateFileName);
    /**
     * Static, so it is shared by all instances of the fragment. GetLocation replaces it, and
     * GetTitle and GetRoms refresh whichever adapter is current.
     */
    private static BuildListAdapter adapter;
    public WaitDialog spinner;
    /**
     * Shared by every download and extract task. The tasks run one after another, so only one of
     * them drives it at a time.
     */
    public ProgressDialog pg;
    /**
     * Tile images are kept in memory only, never on disk.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(false).cacheInMemory(true).build();
    ImageLoader imageLoader = ImageLoader.getInstance();

    private File GamePath;
    /**
     * 1-based: a tap at position p stores p+1, and every lookup subtracts 1 again.
     */
    private static int mSelectedGameId = 1;
    private SharedPreferences pre;
    private String buildPref = "BuildPref";
    DashboardActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pg = new ProgressDialog(getActivity());
        spinner = new WaitDialog(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_builds);
        // The window is 90% of Constant.mWidth wide and half of 90% of Constant.mHeight tall, in
        // integer math. For 1920x1080 that gives 1920-192 = 1728 by (1080-108)/2 = 486.
        dialog.getWindow().setLayout(Constant.mWidth-Constant.mWidth/10, (Constant.mHeight-Constant.mHeight/10)/2);
        pre = getActivity().getSharedPreferences(buildPref, Context.MODE_PRIVATE);
        mLayoutContainer = dialog.findViewById(R.id.container_linearlayout);
        mGridView = dialog.findViewById(R.id.gridView);

        // Each fetch appends lines, so it runs only while its list is empty. A second dialog from
        // the same instance therefore does not duplicate entries.
        if(mTitleList.size()==0)
            new GetTitle().execute();

        if(mPackageList.size()==0)
            new GetPackage().execute();

        if(mRomsList.size()==0)
            new GetRoms().execute();

        // The spinner covers only the location fetch, because the grid needs locations before it
        // can show tiles. GetLocation and GetPackage both dismiss it.
        if(mLocationList.size()==0) {
            spinner.show();
            new GetLocation().execute();
        }

        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // The host activity must be a DashboardActivity, or this cast throws.
        mActivity = (DashboardActivity)getActivity();
        initUI();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves back and every other key to the dialog's default
                // handling.
                return false;
            }
        });
        return dialog;
    }

    public void initUI(){
        // The adapter wraps the mLocationList object itself, so lines appended later show up once
        // it is notified. It is attached here only when locations are already loaded; otherwise
        // GetLocation attaches it.
        adapter = new BuildListAdapter(getActivity(), mLocationList);
        if(mLocationList.size()> 0) mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // For example, the first tile (position 0) becomes game id 1.
                mSelectedGameId =position+1;
                // Taps are ignored until the package list has an entry for this position. The
                // title and location lists are then indexed the same way.
                if(mPackageList.size()>position) {
                    // If the package is missing, the emulator install path runs. If it is
                    // installed, the user chooses between fetching the roms again and launching
                    // directly.
                    if (!isPackageInstalled(mPackageList.get(mSelectedGameId - 1))) {
                        // An empty location line means the game has no APK to fetch, and the tap
                        // does nothing.
                        if (!mLocationList.get(mSelectedGameId - 1).isEmpty()) {
                            // The file name comes from the title: a title "Arcade" gives
                            // Downloads/Arcade.apk.
                            String fileName = mTitleList.get(mSelectedGameId - 1)+".apk";
                            downloadedFile = new File(DownloadFolder, fileName);
                            // An APK that is already downloaded is reused and not fetched again.
                            if (downloadedFile.exists()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("Once the emulator has installed press \"Done\" rather than \"Open\" so we can send you some games to play. Come back here any time you want to play your games");
                                builder.setPositiveButton("Install emulator", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // An ACTION_VIEW intent with the package-archive MIME type
                                        // hands the APK to the system installer.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getActivity().startActivity(intent);
                                        // This dialog appears at once behind the installer. The
                                        // user presses Next after returning from the install.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage("Please click Next to continue.");
                                        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Roms are fetched only once the package is really
                                                // installed. If it is still missing, the installer
                                                // is opened again.
                                                if (isPackageInstalled(mPackageList.get(mSelectedGameId - 1))) {
                                                    dialog.dismiss();
                                                    new DownloadUpdate().execute();
                                                } else {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    getActivity().startActivity(intent);
                                                }
                                            }
                                        }).show();
                                    }
                                }).show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("First we need to download the emulator. Once the emulator has installed press \"Done\" rather than \"Open\" so we can send you some games to play. Come back here any time you want to play your games");
                                builder.setPositiveButton("Install emulator", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The DownloadGame constructor shows the progress dialog
                                        // before execute starts the work.
                                        new DownloadGame().execute();
                                    }
                                }).show();
                            }
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Before we launch your gaming platform would you like to download the games again?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new DownloadUpdate().execute();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Launches the selected package with request code 1.
                                startActivityForResult(Constant.launchIntent(getActivity(), mPackageList.get(mSelectedGameId - 1)), 1);
                            }
                        }).show();
                    }
                }
            }
        });

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only way this returns false.
     */
    private boolean isPackageInstalled(String packagename){
        boolean bRet;
        try{
            getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            bRet=true;
        }catch(PackageManager.NameNotFoundException e){
            bRet=false;
        }
        return bRet;
    }

    /**
     * Runs only when the rom archive exists. Entries are extracted relative to the external
     * storage root held in GamePath.
     */
    private void update(){
        if(updateFile.exists()) {
            GamePath = Environment.getExternalStorageDirectory();
            if (!GamePath.exists()) {
                GamePath.mkdir();
            }
            new ExtractFiles().execute();
        }
    }
    private void deleteUpdate(){
        // The result of delete is ignored.
        updateFile.delete();
    }

    // Downloads the emulator APK
    private class DownloadGame extends AsyncTask<String, String, String>
    {
        boolean success;
        /**
         * The constructor runs on the thread that creates the task, here the UI thread from a
         * click, so the progress dialog shows before onPreExecute.
         */
        private DownloadGame() {
            pg.setMessage("Downloading Game... ");
            pg.setCancelable(false);
            pg.show();
            success = false;
        }
        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                // The download URL is the location entry for the selected game.
                URL url = new URL(mLocationList.get(mSelectedGameId-1));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task early with success still false, so
                // onPostExecute shows the failure toast. The finally block still runs.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // This is -1 when the server sends no length. That case goes to the branch below
                // that shows no percentage.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(downloadedFile);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0){
                        // Computed in long so that total*100 cannot overflow int. For example,
                        // 1,048,576 of 4,194,304 bytes gives 25, and the value is capped at 100.
                        int progress = (int) ((total * 100) / fileLength);
                        if(progress>100) progress = 100;
                        // This overload is called directly from the background thread rather than
                        // through publishProgress, which is why it posts its UI work with
                        // runOnUiThread.
                        onProgressUpdate(progress);
                    }
                    else {
                        Log.d("Game: ", "Downloading without knowing file size");
                        onProgressUpdate(0);
                    }
                    output.write(data, 0, count);
                }
                success = true;
            } catch (Exception e) {
                // onPostExecute decides by success alone, so this message only ends the method.
                return e.getMessage();
            } finally {
                // A failure while closing makes its message the result, but success has already
                // been set by then.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception closeException) {
                    return closeException.getMessage();
                }
                if (connection != null)
                    connection.disconnect();
            }
            return "ok";
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removes a leftover file before the stream writes into downloadedFile again.
            if(downloadedFile.exists()){
                downloadedFile.delete();
            }
        }
        protected void onProgressUpdate(final int progress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 0 stands for both an unknown size and a first chunk under 1%, so no
                    // percentage is shown.
                    if(progress==0)
                        pg.setMessage("Downloading Game... ");
                    else
                        pg.setMessage("Downloading Game... "+ progress + "%");
                }
            });

        }
        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            // On success, the installer and the Next dialog follow, the same way as when the APK
            // already exists.
            if(success) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Please click Next to continue.");
                builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(isPackageInstalled(mPackageList.get(mSelectedGameId-1))) {
                            dialog.dismiss();
                            new DownloadUpdate().execute();
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        }

                    }
                }).show();
            }
            else
                Constant.Toast(getActivity(), "Downloading failed. Please try to install again.");
        }
    }

    //압축 풀기
    private class ExtractFiles extends AsyncTask<String, String, String>
    {
        boolean success =false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Extracting...0%");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected String doInBackground(String... args) {
            //get the zip file content
            try (ZipInputStream zis  = new ZipInputStream(new FileInputStream(updateFile));
                 ZipFile zipFile = new ZipFile(updateFile)) {
                String outputPath = GamePath.getAbsolutePath() + "/";
                // The trailing separator keeps the prefix check below from matching a sibling
                // folder whose name starts with the same characters.
                String canonicalOutputPath = new File(outputPath).getCanonicalPath() + File.separator;

                int size = 4096;
                byte[] buffer = new byte[size];
                ZipEntry ze;
                int i = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(outputPath, ze.getName());
                    // refuse entries that would be written outside the target folder
                    if (!file.getCanonicalPath().startsWith(canonicalOutputPath))
                        throw new IOException("Entry is outside the target directory: " + ze.getName());
                    // A directory entry creates itself, and a file entry makes sure its parent
                    // folder exists.
                    File dir = ze.isDirectory() ? file : file.getParentFile();

                    // If mkdirs fails, the exception aborts the whole extraction and leaves
                    // success false.
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                    if (ze.isDirectory())
                        continue;

                    // Reading stops at -1, which the stream returns at the end of the current
                    // entry. size is reused as the byte count of each chunk.
                    try (FileOutputStream fout = new FileOutputStream(outputPath + ze.getName())) {
                        while ((size = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    }
                    i++;
                    // Directories count in zipFile.size() but not in i. For example, 3 files and 1
                    // directory give 25, 50 and 75.
                    int progress = i*100/zipFile.size();
                    onProgressUpdate(progress);

                }

                success = true;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            // The archive is deleted only after a full extraction, so a failed run can be retried
            // with the same file.
            if(success) {
                deleteUpdate();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Select Load game and look for the APPY folder");
                builder.setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Launches through the host activity with request code 1.
                        getActivity().startActivityForResult(Constant.launchIntent(getActivity(), mPackageList.get(mSelectedGameId-1)), 1);
                    }
                }).show();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Failed to extract");
                builder.setMessage("Please ensure the Game is closed down and not running in the background before trying again. \nIf the problem persists restart your device and try again.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        protected void onProgressUpdate(final int progress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pg.setMessage("Extracting... "+ progress + "%");
                }
            });

        }

    }

    /**
     * Sits between the rom download and the extraction. It takes over the progress dialog left
     * open by DownloadUpdate, and its onPostExecute starts update() on the UI thread.
     */
    private class DeleteOldfiles extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();
            super.onPreExecute();
        }
        /**
         * Goes depth first, deleting children before their parent, because File.delete cannot
         * remove a directory that still has files in it.
         */
        void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);
            fileOrDirectory.delete();
        }
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            update();
        }
    }

    // Downloads the roms archive
    private class DownloadUpdate extends AsyncTask<String, String, String>
    {
        boolean success =false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Downloading roms... ");
            pg.setCancelable(false);
            pg.show();
            // Removes the previous archive so that only the new download can be extracted.
            if(updateFile.exists())
                updateFile.delete();
        }
        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            String text = "";
            String mStoredUrl = mRomsList.get(mSelectedGameId-1);
            if(!mStoredUrl.contains("http://") && !mStoredUrl.contains("https://")){
                text = "http://"+mStoredUrl;
            }
            else text = mStoredUrl;

            try {
                URL url = new URL(text);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    int fileLength = connection.getContentLength();
                    input = connection.getInputStream();
                    output = new FileOutputStream(updateFile);
                    int count = 0;
                    long total = 0;

                    byte[] byteArray = new byte[4096];
                    while ((count = input.read(byteArray)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0){
                            // Percent from bytes read, as a long. Unlike DownloadGame, it is not
                            // capped.
                            int progress = (int) ((total * 100) / fileLength);
                            onProgressUpdate(progress);
                        }
                        else {
                            onProgressUpdate(0);
                            Log.d("download status", "Downloading without knowing file size");
                        }
                        output.write(byteArray, 0, count);
                    }
                }
                else{
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // Reached only after the whole body is copied. A status other than 200 returns
                // before this line.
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
                } catch (Exception ex) {
                    return ex.getMessage();
                }
            }
            return "ok";
        }
        protected void onProgressUpdate(final int progress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progress == 0)
                        pg.setMessage("Downloading roms... ");
                    else
                        pg.setMessage("Downloading roms... "+ progress + "%");
                }
            });

        }

        @Override
        protected void onPostExecute(String result) {
            // On success, the progress dialog stays open for DeleteOldfiles and ExtractFiles, so
            // it is dismissed here only on failure.
            if(success) {
                new DeleteOldfiles().execute();
            }
            else {
                pg.dismiss();
                Constant.Toast(getActivity(), "Download failed");
            }
        }

    }

    /**
     * Reads the rom URL list one line per game on a background thread. Blank lines are kept, so
     * the indexes stay aligned. Lines read before an error stay in the list, and since the list is
     * then non-empty it is not fetched again.
     */
    private class GetRoms extends AsyncTask<String, String, String>
    {
        boolean success =false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            try
            {
                URL uri = new URL("http://www.games-content.example/games/roms.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(uri.openStream()));
                String fileLine;
                while((fileLine = in.readLine()) != null)
                {
                    mRomsList.add(fileLine);
                }
                in.close();
                success = true;
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d( "HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }
        @Override
        protected void onPostExecute(String result) {
            if(success) {
                // initUI runs inside onCreateDialog before any onPostExecute, so the static
                // adapter exists here.
                adapter.notifyDataSetChanged();
            }
            else
                Constant.Toast(getContext(), "failed");
        }
    }
    /**
     * Fills the package list the same way GetRoms fills its list, line by line.
     */
    private class GetPackage extends AsyncTask<String, String, String>
    {
        boolean success =false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            try
            {
                URL uri = new URL("http://www.games-content.example/games/package.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(uri.openStream()));
                String fileLine;
                while((fileLine = in.readLine()) != null)
                {
                    mPackageList.add(fileLine);
                }
                in.close();
                success = true;
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d( "HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }
        @Override
        protected void onPostExecute(String result) {
            // Also closes the spinner, which can happen before the locations arrive.
            spinner.dismiss();
            if(!success)
                Constant.Toast(getContext(), "failed");
        }
    }
    /**
     * Fills the location list, which sets the number of tiles in the grid.
     */
    private class GetLocation extends AsyncTask<String, String, String>
    {
        boolean success =false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            try
            {
                URL uri = new URL("http://www.games-content.example/games/app.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(uri.openStream()));
                String fileLine;
                while((fileLine = in.readLine()) != null)
                {
                    mLocationList.add(fileLine);
                }
                in.close();
                success = true;
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d( "HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }
        @Override
        protected void onPostExecute(String result) {
            spinner.dismiss();
            if(success) {
                // The grid is given its adapter here because initUI attached one only when
                // locations were already loaded.
                adapter = new BuildListAdapter(getActivity(), mLocationList);
                mGridView.setAdapter(adapter);
            }
            else
                Constant.Toast(getContext(), "failed");
        }
    }
    /**
     * Fills the title list. getView reads it by position, and it also names the downloaded APK.
     */
    private class GetTitle extends AsyncTask<String, String, String>
    {
        boolean success =false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            try
            {
                URL uri = new URL("http://www.games-content.example/games/title.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(uri.openStream()));
                String fileLine;
                while((fileLine = in.readLine()) != null)
                {
                    mTitleList.add(fileLine);
                }
                in.close();
                success = true;
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d( "HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }
        @Override
        protected void onPostExecute(String result) {
            if(success) {
                // Titles are read by getView, so the grid must redraw after they arrive.
                adapter.notifyDataSetChanged();
            }
            else
                Constant.Toast(getContext(), "failed");
        }
    }

    /**
     * The tile count follows mList, the location list. Titles come from the fragment's mTitleList
     * by the same position.
     */
    public class BuildListAdapter extends BaseAdapter {
        private Activity activity;
        public ArrayList<String> mList;
        public BuildListAdapter(Activity context, ArrayList<String> list){
            this.mList = list;
            this.activity = context;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ContentViewHolder holder;
            // Views are inflated only for new cells, with their children cached in the tag.
            // Recycled views reuse the cached holder.
            if(v == null) {
                LayoutInflater inflater=(LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v=inflater.inflate(R.layout.gridview_element, null);
                holder = new ContentViewHolder();
                holder. mLayout = v.findViewById(R.id.linearLayout);
                holder.mBgLayout = v.findViewById(R.id.bg_linearlayout);
                holder.mImg = v.findViewById(R.id.imageview);
                holder.mTxtTitle = v.findViewById(R.id.title_textview);
                holder.mTxtDescription = v.findViewById(R.id.description_textview);
                v.setTag(holder);
            }
            else holder = (ContentViewHolder)v.getTag();

            // Each tile is as tall as the dialog window, for example 486 for a height of 1080. The
            // arithmetic is done in int before the conversion.
            float dimen = (Constant.mHeight-Constant.mHeight/10)/2;
            holder.mLayout.getLayoutParams().height = (int) dimen;
            holder.mLayout.requestLayout();

            int imageId = position + 1;
            // Images are numbered from 1, like mSelectedGameId, so position 0 loads image1.
            String url = "http://www.games-content.example/games/image"+imageId+".png";
            imageLoader.displayImage(url, holder.mImg, options);

            // Titles may arrive after the locations or be fewer, and a missing one shows as blank.
            if(position < mTitleList.size())
                holder.mTxtTitle.setText(mTitleList.get(position));
            else holder.mTxtTitle.setText("");

            return v;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return ((mList == null) ? 0 : mList.size());
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return  position;
        }

        /**
         * Holds the child views of one grid cell so that getView does not look them up again.
         */
        public class ContentViewHolder {
            public RelativeLayout mLayout;
            public LinearLayout mBgLayout;
            public ImageView mImg;
            public TextView mTxtTitle;
            public TextView mTxtDescription;
        }
    }
}
