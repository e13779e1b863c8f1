/*
 * Shows a dialog grid of downloadable builds and installs the chosen one into the media player's
 * external data folder. Opening the dialog starts three background fetches of line-based text
 * lists: locations, titles and descriptions. Line n of each list describes the grid tile at
 * position n-1. A tile click chains DownloadUpdate, DeleteOldfiles, update() and ExtractFiles
 * through their onPostExecute callbacks. Each step reuses the shared progress dialog pg, so pg
 * must exist, and it is created in onCreateDialog. The clicked tile travels between the tasks in
 * the static mSelectedBuildId.
 */
package org.dorlalor.tv.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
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

public class BuildsFragment extends DialogFragment {
    DashboardActivity mActivity;

    @Bind(R.id.container_linearlayout)
    LinearLayout mLayoutContainer;
    @Bind(R.id.gridView)
    GridView mGridView;

    /**
     * One download address per line of the fetched location file. Its size decides how many tiles
     * the grid shows and whether a fetch is still needed.
     */
    private ArrayList<String> mLocationList = new ArrayList<String>();
    private ArrayList<String> mTitleList = new ArrayList<String>();
    private ArrayList<String> mDescriptionList = new ArrayList<String>();
    private SharedPreferences pre;
    /**
     * Static, so it is shared by every instance. GetLocation replaces it once locations arrive,
     * while the title and description tasks only ask it to redraw.
     */
    private static BuildListAdapter adapter;
    public WaitDialog spinner;

    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(false)
            .cacheInMemory(true).build();

    ImageLoader imageLoader = ImageLoader.getInstance();
    public ProgressDialog pg;

    /**
     * 1-based index of the last clicked tile. The tasks subtract 1 to index the lists, and the
     * default of 1 points at the first entry.
     */
    private static int mSelectedBuildId = 1;
    private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private String UpdateFileName = "update.zip";
    /**
     * The downloaded archive in the public Downloads folder. DownloadUpdate writes it,
     * ExtractFiles reads it, and it is deleted only after a successful extraction.
     */
    private File updateFile = new File(DownloadFolder, UpdateFileName);
    private File XBMCPath;

    private String buildPref = "BuildPref";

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
        // Sizes the dialog to 90% of Constant.mWidth and Constant.mHeight. For example, 1920x1080
        // gives 1728x972.
        dialog.getWindow().setLayout(Constant.mWidth - Constant.mWidth / 10, Constant.mHeight - Constant.mHeight / 10);

        pre = getActivity().getSharedPreferences(buildPref, Context.MODE_PRIVATE);

        mLayoutContainer = dialog.findViewById(R.id.container_linearlayout);
        mGridView = dialog.findViewById(R.id.gridView);

        // Initialized before initUI because the adapter's getView calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        mActivity = (DashboardActivity) getActivity();

        // Each task appends lines, so skipping a list that already has entries keeps a second
        // onCreateDialog on the same instance from doubling it.
        if (mTitleList.size() == 0)
            new GetTitle().execute();
        if (mDescriptionList.size() == 0)
            new GetDescription().execute();
        if (mLocationList.size() == 0) {
            // Only the location fetch gets the spinner, because the grid cannot be filled without
            // it. GetLocation.onPostExecute dismisses it whether the fetch succeeded or failed.
            spinner.show();
            new GetLocation().execute();
        }

        // Runs synchronously on the UI thread right after the tasks start, so adapter already
        // exists before any task's onPostExecute calls notifyDataSetChanged on it.
        initUI();

        // Returning false leaves every key to the dialog's default handling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void initUI() {

        XBMCPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE);
        adapter = new BuildListAdapter(getActivity(), mLocationList);

        // The adapter is attached here only when locations are already loaded; otherwise
        // GetLocation attaches one on success.
        if (mLocationList.size() > 0)
            mGridView.setAdapter(adapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored 1-based. Clicking the third tile gives i = 2, so the id is 3, and
                // DownloadUpdate then reads mLocationList.get(2).
                mSelectedBuildId = i + 1;
                // The build is extracted into this package's data folder and launched through it
                // afterwards, so the package must already be installed.
                if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
                    // A blank location line makes a tile with nothing to download, and clicking it
                    // does nothing.
                    if (!mLocationList.get(i).isEmpty())
                        new DownloadUpdate().execute();
                } else {
                    Constant.Toast(getActivity(), "Please download and install our Media Player first.");
                }
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so any lookup that
     * returns means the package is installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Called once DeleteOldfiles finishes. Without an archive nothing is extracted. mkdir creates
     * only the last folder level; missing levels below it are made per entry by mkdirs in
     * ExtractFiles.
     */
    private void update() {
        if (updateFile.exists()) {
            if (!XBMCPath.exists()) //create directories if they dont exist
                XBMCPath.mkdir();

            new ExtractFiles().execute();
        }
    }

    private void deleteUpdate() {
        updateFile.delete();
    }

    /**
     * Unpacks updateFile into XBMCPath on a worker thread and reports a percentage through pg. Its
     * result depends only on the success flag, because doInBackground always returns "ok".
     */
    private class ExtractFiles extends AsyncTask<String, String, String> {
        boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pg.setMessage("Extracting...0%");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected String doInBackground(String... arg) {
            // Opens two handles on the same archive: the stream reads entries in order, and the
            // ZipFile is used only for its entry total in the progress figure.
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(updateFile)); //location of zip to extract from
                 ZipFile zip = new ZipFile(updateFile)) {
                String workingDir = XBMCPath.getAbsolutePath() + "/"; //destination of extracted files

                ZipEntry entry;

                int num = 0; //increase when extracting each file
                byte[] buffer = new byte[4096];
                while ((entry = zin.getNextEntry()) != null) {

                    File destinationFilePath = new File(workingDir, entry.getName());

                    // skip entries that would be written outside the destination directory
                    if (!destinationFilePath.getCanonicalPath().startsWith(
                            new File(workingDir).getCanonicalPath() + File.separator)) {
                        // Entries whose resolved path leaves the destination are skipped, for
                        // example a name starting with "../". Adding the separator also rejects a
                        // sibling folder whose name merely begins with the destination's name.
                        continue;
                    }

                    // A directory entry is created itself, while a file entry gets its parent
                    // created. This way nested files extract even when the archive lists no
                    // directory entries.
                    File destinationParent = entry.isDirectory() ? destinationFilePath : destinationFilePath.getParentFile();

                    if (!destinationParent.isDirectory()) {
                        if (!destinationParent.mkdirs()) {
                            throw new FileNotFoundException("Failed to ensure directory: " +
                                    destinationParent.getAbsolutePath());
                        }
                    }

                    if (!entry.isDirectory()) {
                        try (FileOutputStream fos = new FileOutputStream(workingDir + entry.getName())) {
                            int len;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this loop copies exactly one entry.
                            while ((len = zin.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                        }

                        ++num;
                        // Counts only files but divides by all entries, directories included, so
                        // the final figure can stay below 100. For example, 40 files and 10
                        // folders end at 40*100/50 = 80. Integer division also drops fractions: 1
                        // of 3 shows 33.
                        onProgressUpdate(num * 100 / zip.size()); //calling onProgressUpdate to update the progress dialog
                    }
                }

                // Reached only after every entry is written; any exception on the way leaves
                // success false.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String unused) {
            pg.dismiss();
            if (success) {
                // The archive is removed only on success, so a failed extraction leaves it in
                // Downloads.
                deleteUpdate();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Prefixes the build's title when a title line exists for the selected tile;
                // otherwise the message starts with the generic text.
                builder.setMessage((mSelectedBuildId <= mTitleList.size() ? mTitleList.get(mSelectedBuildId - 1) + " " : "") + "Build successfully installed. Would you like to launch it now?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().startActivityForResult(Constant.launchIntent(getActivity(), Constant.MEDIA_PLAYER_PACKAGE), 1);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Failed to extract");
                builder.setMessage("Please ensure Media Player is closed down and not running in the background before trying again. \nIf the problem persists restart your device and try again.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        /**
         * A plain overload rather than AsyncTask's publishProgress path. It is called from the
         * worker thread, so it posts its change to the UI thread itself.
         */
        protected void onProgressUpdate(final int i) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    pg.setMessage("Extracting... " + i + "%");
                }
            });
        }
    }

    /**
     * Removes the media player's addons and userdata folders so the extracted build replaces them
     * rather than merging with them. It then hands off to update().
     */
    private class DeleteOldfiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();
            super.onPreExecute();
        }

        /**
         * Depth-first, because File.delete does not remove a directory that still has children.
         */
        void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each folder has its own try, so a failure on the first still lets the second be
            // attempted. Errors are ignored and extraction proceeds either way.
            try {
                DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/"));
            } catch (Exception e) {
            }
            try {
                DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/"));
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            update();
        }

    }

    /**
     * Streams the selected location to updateFile on a worker thread. On success it keeps pg
     * showing and starts DeleteOldfiles.
     */
    private class DownloadUpdate extends AsyncTask<String, String, String> {
        boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pg.setMessage("Downloading Build... ");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected String doInBackground(String... arg) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            // Uses the 1-based id set by the click listener.
            String updateURL = mLocationList.get(mSelectedBuildId - 1);

            if (!updateURL.contains("http://") && !updateURL.contains("https://")) {
                updateURL = "http://" + updateURL;
            }

            String status = "";

            try {
                URL url = new URL(updateURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returns early with success still false, so onPostExecute reports a failure.
                    // The finally block still disconnects.
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(updateFile);

                byte data[] = new byte[4096];
                // Kept as a long so that total * 100 cannot overflow an int for files beyond about
                // 21 MB. For example, 2,500,000 of 10,000,000 bytes gives 25.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        onProgressUpdate((int) (total * 100 / fileLength));
                    else {
                        // 0 stands for unknown size, and onProgressUpdate shows no percentage for
                        // it.
                        onProgressUpdate(0);
                        Log.d("download status", "Downloading without knowing file size");
                    }
                    output.write(data, 0, count);
                }
                // Set before the finally block runs, so an error while closing can replace status
                // but cannot undo success.
                success = true;
                status = "ok";

            } catch (Exception e) {
                status = e.getMessage();
            } finally {
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ex) {
                    status = ex.getMessage();
                }
            }

            return status;
        }

        /**
         * Treats 0 as "no percentage", so a download of known length also shows the plain message
         * until it reaches 1%.
         */
        protected void onProgressUpdate(final int i) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (i == 0) pg.setMessage("Downloading Build... ");
                    else
                        pg.setMessage("Downloading Build... " + i + "%");
                }
            });
        }

        @Override
        protected void onPostExecute(String s) {
            // On success pg stays on screen, because DeleteOldfiles and ExtractFiles each reset
            // its message. Only failure dismisses it.
            if (success) {
                new DeleteOldfiles().execute();
            } else {
                pg.dismiss();
                Constant.Toast(getActivity(), "Download failed");
            }
        }
    }

    /**
     * Reads the location file line by line into mLocationList on the worker thread. On success it
     * builds a fresh adapter, since initUI skipped attaching one while the list was empty.
     */
    private class GetLocation extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                URL url = new URL("http://builds.example/files/location.txt");

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    mLocationList.add(inputLine);
                }

                in.close();

                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String unused) {
            spinner.dismiss();
            if (success) {
                adapter = new BuildListAdapter(getActivity(), mLocationList);
                mGridView.setAdapter(adapter);
            } else {
                // On failure no adapter is attached, so the grid stays empty.
                Constant.Toast(getContext(), "failed");
            }
        }
    }

    /**
     * Fills mDescriptionList the same way, then asks the existing adapter to redraw so tiles pick
     * up their descriptions.
     */
    private class GetDescription extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                URL url = new URL("http://builds.example/files/description.txt");

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    mDescriptionList.add(inputLine);
                }

                in.close();

                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String unused) {
            if (success) {
                adapter.notifyDataSetChanged();
            } else {
                Constant.Toast(getContext(), "failed");
            }
        }
    }

    /**
     * Fills mTitleList the same way. The titles label the tiles and also prefix the
     * install-success message.
     */
    private class GetTitle extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                URL url = new URL("http://builds.example/files/title.txt");

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    mTitleList.add(inputLine);
                }

                in.close();

                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String unused) {
            if (success) {
                adapter.notifyDataSetChanged();
            } else {
                Constant.Toast(getContext(), "failed");
            }
        }
    }

    /**
     * Shows one tile per entry of the list it is given. Titles and descriptions come by position
     * from the outer fragment's lists, which may still be loading.
     */
    public class BuildListAdapter extends BaseAdapter {
        public ArrayList<String> mList;
        private Activity activity;

        public BuildListAdapter(Activity context, ArrayList<String> list) {
            mList = list;
            activity = context;
        }

        @Override
        public int getCount() {
            // A null list yields an empty grid instead of an exception.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ContentViewHolder holder;

            // Inflates a new view only when none is recycled. The holder stored as the tag saves
            // repeated findViewById calls for reused views.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.gridview_element, null);
                holder = new ContentViewHolder();

                holder.mLayout = v.findViewById(R.id.linearLayout);
                holder.mBgLayout = v.findViewById(R.id.bg_linearlayout);
                holder.mImg = v.findViewById(R.id.imageview);
                holder.mTxtTitle = v.findViewById(R.id.title_textview);
                holder.mTxtDescription = v.findViewById(R.id.description_textview);

                v.setTag(holder);
            } else {
                holder = (ContentViewHolder) v.getTag();
            }

            // Makes each tile half of the height left after a tenth of Constant.mHeight is
            // reserved. For a height of 1080: space is 108, and (1080 - 108) / 2 = 486 per tile,
            // so two rows fit.
            float space = Constant.mHeight / 10;
            float elementHeight = (Constant.mHeight - space) / 2;

            holder.mLayout.getLayoutParams().height = (int) (elementHeight);
            holder.mLayout.requestLayout();

            int id = position + 1;
            // Images are numbered from 1 to match the list lines: position 0 loads image1.png.
            imageLoader.displayImage("http://builds.example/files/image" + id + ".png", holder.mImg, options);

            // Blank text is set explicitly because a recycled view would otherwise keep the
            // previous tile's title. This also covers lists that are shorter or not yet loaded.
            if (position < mTitleList.size())
                holder.mTxtTitle.setText(mTitleList.get(position));
            else
                holder.mTxtTitle.setText("");

            if (position < mDescriptionList.size())
                holder.mTxtDescription.setText(mDescriptionList.get(position));
            else
                holder.mTxtDescription.setText("");

            return v;
        }

        public class ContentViewHolder {
            public RelativeLayout mLayout;
            public LinearLayout mBgLayout;
            public ImageView mImg;
            public TextView mTxtTitle;
            public TextView mTxtDescription;
        }
    }
}
