/*
 * Full-screen TV home screen with six image tiles, a horizontal row of app icons and a clock. On
 * creation, background tasks download line-per-entry text lists from a server. Tile n (1..6) reads
 * entry n-1 of the title, package, URL and action lists, and row item k reads entry k of the
 * second package and URL lists. A tile click stores its number in mSelectedGridId, and runAction
 * uses the action code to launch, download or open a dialog. D-pad keys move a row selection held
 * in mSelectedBottomAppId, and DownloadApp saves an APK in the public Downloads folder and opens
 * the installer.
 */
package org.dorlalor.tv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.dorlalor.tv.fragment.AppsDialogFragment;
import org.dorlalor.tv.fragment.BuildsFragment;
import org.dorlalor.tv.fragment.GamesFragment;
import org.dorlalor.tv.fragment.PremiumIptvFragment;
import org.dorlalor.tv.network.object.AppList;
import org.dorlalor.tv.utils.Constant;
import org.dorlalor.tv.utils.HorizontalListView;
import org.dorlalor.tv.utils.Log;
import org.dorlalor.tv.utils.WaitDialog;

public class DashboardActivity extends FragmentActivity {

    /**
     * Bound by the generated ViewBinder during ButterKnife.bind in onCreate, so these fields are
     * null before that call and after unbind.
     */
    @Bind(R.id.bg_imageview)    ImageView mBgImage;


    @Bind(R.id.dashboard_container_layout)    RelativeLayout mLayoutContainer;

    @Bind(R.id.imageview1)    ImageView mImage1;
    @Bind(R.id.imageview11)    ImageView mImage11;
    @Bind(R.id.imageview12)    ImageView mImage12;
    @Bind(R.id.imageview21)    ImageView mImage21;
    @Bind(R.id.imageview22)    ImageView mImage22;
    @Bind(R.id.imageview23)    ImageView mImage23;

    @Bind(R.id.time_textview)    TextView mTxtTime;
    @Bind(R.id.date_textview)    TextView mTxtDate;
    @Bind(R.id.title_textview1)    TextView mTxtTitle1;
    @Bind(R.id.title_textview12)    TextView mTxtTitle12;
    @Bind(R.id.title_textview11)    TextView mTxtTitle11;
    @Bind(R.id.title_textview21)    TextView mTxtTitle21;
    @Bind(R.id.title_textview22)    TextView mTxtTitle22;
    @Bind(R.id.title_textview23)    TextView mTxtTitle23;

    @Bind(R.id.horizontal_listview) HorizontalListView mListview;

    @Bind(R.id.title1_bg)   LinearLayout mLayoutTitleBg1;
    @Bind(R.id.title11_bg)   LinearLayout mLayoutTitleBg11;
    @Bind(R.id.title12_bg)   LinearLayout mLayoutTitleBg12;
    @Bind(R.id.title21_bg)   LinearLayout mLayoutTitleBg21;
    @Bind(R.id.title22_bg)   LinearLayout mLayoutTitleBg22;
    @Bind(R.id.title23_bg)   LinearLayout mLayoutTitleBg23;


    /**
     * Two layout-param sets for each tile's title background. The plain ones (1px margins) apply
     * when the tile loses focus, and the _on ones (5px left, top and right, none below) apply when
     * it gains focus. Both are built in onCreate before initLayout installs the focus listeners
     * that use them.
     */
    RelativeLayout.LayoutParams params1;
    RelativeLayout.LayoutParams params11;
    RelativeLayout.LayoutParams params12;
    RelativeLayout.LayoutParams params1_on;
    RelativeLayout.LayoutParams params11_on;
    RelativeLayout.LayoutParams params12_on;

    RelativeLayout.LayoutParams params21;
    RelativeLayout.LayoutParams params22;
    RelativeLayout.LayoutParams params23;
    RelativeLayout.LayoutParams params21_on;
    RelativeLayout.LayoutParams params22_on;
    RelativeLayout.LayoutParams params23_on;

    ArrayList<AppList> mAppListArray = new ArrayList<AppList>();
    /**
     * Holds the six tile images in grid order; initLayout attaches focus listeners through it, and
     * the key handler toggles the tiles' focusability as a group.
     */
    ArrayList<ImageView> mImageViewList = new ArrayList<ImageView>();

    /**
     * Both option sets cache images in memory only; options is used for the background and the
     * tiles, and options1 for the row icons in the adapter.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .build();

    DisplayImageOptions options1 = new DisplayImageOptions.Builder()
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .build();

    /**
     * Each loader is initialized in onCreate and then used for one image, except imageLoader3,
     * which the adapter uses for every row icon.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoader imageLoader1 = ImageLoader.getInstance();
    ImageLoader imageLoader11 = ImageLoader.getInstance();
    ImageLoader imageLoader12 = ImageLoader.getInstance();
    ImageLoader imageLoader21 = ImageLoader.getInstance();
    ImageLoader imageLoader22 = ImageLoader.getInstance();
    ImageLoader imageLoader23 = ImageLoader.getInstance();
    ImageLoader imageLoader3 = ImageLoader.getInstance();

    private AppListAdapter adapter;

    /**
     * spinner is shown only while titles are loading, but every fetch task dismisses it on
     * completion; pg is the single progress dialog that each DownloadApp reuses.
     */
    private WaitDialog spinner;
    private ProgressDialog pg;

    /**
     * Tile lists, filled line by line from server files and indexed by tile number minus one. They
     * stay empty until their fetch tasks finish, so a tile clicked earlier does nothing because of
     * the size checks in runAction and action1.
     */
    private ArrayList<String> mTitleList = new ArrayList<String>();
    private ArrayList<Integer> mActionList = new ArrayList<Integer>();
    private ArrayList<String> mPackageList = new ArrayList<String>();
    private ArrayList<String> mUrlList = new ArrayList<String>();
    /**
     * Row lists; mPackageList1 is also the adapter's backing list, so the row shows one item per
     * package line.
     */
    private ArrayList<String> mPackageList1 = new ArrayList<String>();
    private ArrayList<String> mUrlList1 = new ArrayList<String>();

    private int mIntSelectedAppIdByKey = 0;

    // properties for download
    private String downloadFilename = "app.apk";
    /**
     * downloadedAppFile is set by each caller just before it creates a DownloadApp, and the task
     * reads it for the output path and the installer Uri.
     */
    private File DownloadFolder =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private File downloadedAppFile;

    /**
     * isBottomImageButton is true while mImage1, mImage21, mImage22 or mImage23 has focus, and it
     * turns on the custom D-pad handling; isListviewFocused is true while that handling has moved
     * the selection into the row.
     */
    private boolean isBottomImageButton = false;
    private boolean isListviewFocused = false;

    public static final String PREFS_NAME18 = "MyPrefsFile18";

    /**
     * Static, so these values are shared by all instances and survive a recreated activity.
     * mSelectedGridId is the 1-based number of the tile last clicked; mSelectedBottomAppId is the
     * 1-based selected row item, and 0 means nothing is highlighted.
     */
    private static int mSelectedGridId = 0;
    private static int mSelectedBottomAppId = 0;

    /**
     * Runs CountDownRunner; it is created in initLayout and interrupted in onDestroy.
     */
    Thread clockThread;




    /**
     * Each tile handler records its 1-based grid number before runAction reads it, in the order
     * imageview1, 11, 12, 21, 22, 23 for numbers 1 to 6.
     */
    @OnClick(R.id.imageview1) public void onAction1()
    {
        mSelectedGridId = 1;
        runAction();
    }

    @OnClick(R.id.imageview11) public void onAction11()
    {
        mSelectedGridId = 2;
        runAction();
    }
    @OnClick(R.id.imageview12) public void onAction12()
    {
        mSelectedGridId = 3;
        runAction();
    }
    @OnClick(R.id.imageview21) public void onAction21()
    {
        mSelectedGridId = 4;
        runAction();
    }
    @OnClick(R.id.imageview22) public void onAction22()
    {
        mSelectedGridId = 5;
        runAction();
    }
    @OnClick(R.id.imageview23) public void onAction23()
    {
        mSelectedGridId = 6;
        runAction();
    }



    /**
     * Order matters here. Views must be bound before initLayout reads them, spinner and adapter
     * must exist before the tasks it starts use them, and the params must be built before any tile
     * can take focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_dashboard);

        ButterKnife.bind(this);
        // Each loader is initialized with a default configuration built from the application
        // context before initLayout calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader1.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader11.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader12.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader21.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader22.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader23.init(ImageLoaderConfiguration.createDefault(getApplication()));
        imageLoader3.init(ImageLoaderConfiguration.createDefault(getApplication()));

        spinner = new WaitDialog(DashboardActivity.this);
        pg = new ProgressDialog(DashboardActivity.this);

        // The adapter keeps a reference to mPackageList1, so lines that GetPackage1 adds later
        // appear once notifyDataSetChanged runs.
        adapter = new AppListAdapter(DashboardActivity.this, mPackageList1);
        mListview.setAdapter(adapter);

        // Unfocused title-background params: full width, wrapped height and 1px margins on every
        // side.
        params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(1, 1, 1, 1);
        params11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params11.setMargins(1, 1, 1, 1);
        params12 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params12.setMargins(1, 1, 1, 1);
        params21 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params21.setMargins(1, 1, 1, 1);
        params22 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params22.setMargins(1, 1, 1, 1);
        params23 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params23.setMargins(1, 1, 1, 1);

        // Focused params leave no bottom margin and use 5px on the other sides, matching the 5px
        // padding the focused tile image gets.
        params1_on = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1_on.setMargins(5, 5, 5, 0);
        params11_on = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params11_on.setMargins(5, 5, 5, 0);
        params12_on = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params12_on.setMargins(5, 5, 5, 0);
        params21_on = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params21_on.setMargins(5, 5, 5, 0);
        params22_on = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params22_on.setMargins(5, 5, 5, 0);
        params23_on = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params23_on.setMargins(5, 5, 5, 0);


        initLayout();
    }

    @Override
    protected void onDestroy() {
        // Interrupting the clock thread ends its loop, because the runner checks the interrupt
        // flag on each pass.
        clockThread.interrupt();
        super.onDestroy();
    }

    /**
     * Uses index mSelectedGridId-1 of the tile lists. An installed package is launched with
     * request code 1. Otherwise, if a title and a URL exist for that tile, the APK is saved as the
     * title plus .apk in Downloads. For example, tile 4 with title entry 3 equal to X is saved as
     * X.apk. Nothing happens when the package list is shorter than the tile number.
     */
    public void action1(){    // launch app or get apk from server
        if (mPackageList.size() >= mSelectedGridId) {
            // test if app is installed
            if (isPackageInstalled(mPackageList.get(mSelectedGridId - 1))) {
                // launch the installed app
                startActivityForResult(
                        Constant.launchIntent(this, mPackageList.get(mSelectedGridId - 1)), 1);
            } else if (mTitleList.size() >= mSelectedGridId && mUrlList.size() >= mSelectedGridId) {
                // download the apk and launch the installer
                downloadFilename = mTitleList.get(mSelectedGridId - 1) + ".apk";
                downloadedAppFile = new File(DownloadFolder, downloadFilename);

                new DownloadApp().execute(mUrlList.get(mSelectedGridId - 1));

            }
        }
    }
    /**
     * Any fragment already tagged dialog is removed in the same transaction, so only one dialog is
     * shown at a time; adding to the back stack lets the back key undo the show.
     */
    public void action2(){    // show the premium IPTV dialog
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        PremiumIptvFragment newFragment = new PremiumIptvFragment();
        newFragment.show(ft, "dialog");
    }

    /**
     * Same single-dialog pattern as action2, used for the apps dialog.
     */
    public void action3(){    // show the apps dialog
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AppsDialogFragment newFragment = new AppsDialogFragment();
        newFragment.show(ft, "dialog");
    }

    /**
     * Same single-dialog pattern, used for the builds dialog.
     */
    public void action4(){    // show the builds dialog
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        BuildsFragment newFragment = new BuildsFragment();
        newFragment.show(ft, "dialog");
    }

    /**
     * Opens the system settings screen with request code 0.
     */
    public void action5(){    // open the system settings
        Intent callSettingIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivityForResult(callSettingIntent, 0);
    }

    /**
     * Same single-dialog pattern, used for the games dialog.
     */
    public void action6(){    // show the games dialog
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        GamesFragment newFragment = new GamesFragment();
        newFragment.show(ft, "dialog");
    }

    /**
     * Maps the clicked tile's action code (entry mSelectedGridId-1 of mActionList) to action1
     * through action6. Codes outside 1..6, including the 0 that GetAction stores for blank or
     * multi-character lines, fall to default and do nothing. If the action list has fewer entries
     * than the tile number, nothing runs.
     */
    public void runAction(){
        if(mActionList.size() >= mSelectedGridId) {
            switch (mActionList.get(mSelectedGridId - 1)) {
                case 1:
                    action1();
                    break;

                case 2:
                    action2();

                    break;

                case 3:
                    action3();

                    break;

                case 4:
                    action4();

                    break;
                case 5:
                    action5();

                    break;
                case 6:
                    action6();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks PackageManager for the package info, and the NameNotFoundException it throws for an
     * unknown package becomes false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * The custom D-pad handling runs only while a bottom tile has focus; otherwise events go
     * straight to the default dispatch. In both cases the event still reaches super afterwards, so
     * normal focus movement happens alongside the row selection changes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        if (!isBottomImageButton) {
            ret = super.dispatchKeyEvent(event);
        } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    // Leaving the row: the tiles become focusable again, and setting the selection
                    // to 0 clears the row highlight.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if(isListviewFocused) {
                            isListviewFocused = false;
                            for (ImageView imageView : mImageViewList) {
                                imageView.setFocusable(true);
                            }
                            mSelectedBottomAppId = 0;
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    // Entering the row happens only when it has items. The tiles are made
                    // unfocusable so the default focus search cannot move back to them, and the
                    // selection starts at item 1 if none was set.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (isBottomImageButton && !mPackageList1.isEmpty()) {
                            isListviewFocused = true;
                            for (ImageView imageView : mImageViewList) {
                                imageView.setFocusable(false);
                            }
                            if (mSelectedBottomAppId == 0) {
                                mSelectedBottomAppId++;
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Moves right while the selection is below the item count. For example, with 3
                    // items it goes 1, 2, 3, and further presses leave it at 3.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        int tempId = mSelectedBottomAppId;
                        if (isListviewFocused && tempId < mPackageList1.size() ) {
                            tempId++ ;
                            mSelectedBottomAppId = tempId;
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    // Moves left but never below 1, so the highlight stays on the first item.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if(isListviewFocused) {
                            tempId = mSelectedBottomAppId;
                            if (tempId > 1) {
                                tempId --;
                                mSelectedBottomAppId = tempId;
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Activates the selected item at its 1-based id minus one. It launches the app
                    // when it is installed; otherwise it downloads the item's URL as app.apk when
                    // a URL exists for that position.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if(isListviewFocused) {

                            if (isPackageInstalled(mPackageList1.get(mSelectedBottomAppId - 1))) {
                                startActivityForResult(
                                        Constant.launchIntent(this, mPackageList1.get(mSelectedBottomAppId - 1)), 1);
                            } else if (mSelectedBottomAppId <= mUrlList1.size()) {
                                downloadFilename = "app.apk";
                                downloadedAppFile = new File(DownloadFolder, downloadFilename);

                                new DownloadApp().execute(mUrlList1.get(mSelectedBottomAppId - 1));

                            }
                        }
                        break;
                }
            }
            ret = super.dispatchKeyEvent(event);
        }
        return  ret;

    }

    /**
     * Loads the background and tile images, wires the focus visuals, starts the clock, starts one
     * fetch task for each empty list, sets the row click handler and records the display size.
     * Every list starts empty for a new activity, so each fetch runs once per creation.
     */
    private void initLayout(){

        imageLoader.displayImage("http://www.media-host.example/tv/bg.png", mBgImage, options);
        imageLoader1.displayImage("http://www.media-host.example/tv/image1.png", mImage1, options);
        imageLoader11.displayImage("http://www.media-host.example/tv/image2.png", mImage11, options);
        imageLoader12.displayImage("http://www.media-host.example/tv/image3.png", mImage12, options);
        imageLoader21.displayImage("http://www.media-host.example/tv/image4.png", mImage21, options);
        imageLoader22.displayImage("http://www.media-host.example/tv/image5.png", mImage22, options);
        imageLoader23.displayImage("http://www.media-host.example/tv/image6.png", mImage23, options);
        mImageViewList.add(mImage1);
        mImageViewList.add(mImage11);
        mImageViewList.add(mImage12);
        mImageViewList.add(mImage21);
        mImageViewList.add(mImage22);
        mImageViewList.add(mImage23);

        // One listener per tile. Gaining focus adds 5px padding to the image and switches its
        // title background to the focused params; losing focus reverses both. The loop variable is
        // final so each listener keeps its own tile.
        for(final ImageView view : mImageViewList){
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        // Tiles 1, 21, 22 and 23 count as bottom tiles that pass D-pad down to the
                        // row; tiles 11 and 12 do not.
                        if( view == mImage21 || view == mImage1 || view == mImage22 || view == mImage23 ) {
                            isBottomImageButton = true;
                        }else {
                            isBottomImageButton = false;
                        }
                        view.setPadding(5, 5, 5, 5);

                        if( view == mImage1)
                            mLayoutTitleBg1.setLayoutParams(params1_on);
                        else if( view == mImage11)
                            mLayoutTitleBg11.setLayoutParams(params11_on);
                        else if( view == mImage12)
                            mLayoutTitleBg12.setLayoutParams(params12_on);
                        else if( view == mImage21)
                            mLayoutTitleBg21.setLayoutParams(params21_on);
                        else if( view == mImage22)
                            mLayoutTitleBg22.setLayoutParams(params22_on);
                        else if( view == mImage23)
                            mLayoutTitleBg23.setLayoutParams(params23_on);
                    }
                    else
                    {
                        view.setPadding(0,0,0,0);

                        if( view == mImage1)
                            mLayoutTitleBg1.setLayoutParams(params1);
                        else if( view == mImage11)
                            mLayoutTitleBg11.setLayoutParams(params11);
                        else if( view == mImage12)
                            mLayoutTitleBg12.setLayoutParams(params12);
                        else if( view == mImage21)
                            mLayoutTitleBg21.setLayoutParams(params21);
                        else if( view == mImage22)
                            mLayoutTitleBg22.setLayoutParams(params22);
                        else if( view == mImage23)
                            mLayoutTitleBg23.setLayoutParams(params23);
                    }
                }
            });
        }

        clockThread = new Thread(new CountDownRunner());
        clockThread.start();

        if(mActionList.isEmpty()) {
            new GetAction().execute();
        }

        if(mPackageList.isEmpty()) {
            new GetPackage().execute();
        }

         if(mUrlList.isEmpty()) {
            new GetUrl().execute();
        }

        // Only the title fetch shows the spinner, but every task's onPostExecute dismisses it, so
        // it closes when the first task of the batch finishes.
        if(mTitleList.isEmpty()) {
            spinner.show();
            new GetTitle().execute();

        }

        if(mPackageList1.isEmpty()) {
            new GetPackage1().execute();
        }
        if(mUrlList1.isEmpty()) {
            new GetUrl1().execute();
        }


        // Click path: position is 0-based and indexes mPackageList1 directly, unlike the key path,
        // which subtracts 1 from the selection. An item that is not installed downloads as app.apk
        // only when a URL exists for that position.
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (isPackageInstalled(mPackageList1.get(position))) {
                    startActivityForResult(
                            Constant.launchIntent(DashboardActivity.this, mPackageList1.get(position)), 1);

                } else {
                    downloadFilename = "app.apk";
                    downloadedAppFile = new File(DownloadFolder, downloadFilename);
                    if (position < mUrlList1.size()) {

                        new DownloadApp().execute(mUrlList1.get(position));
                    }
                }

            }
        });


        // The screen size in pixels is stored in Constant; on screens 1920 pixels wide or more,
        // the date, time and tile titles get fixed larger text sizes.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Constant.mWidth = metrics.widthPixels;
        Constant.mHeight = metrics.heightPixels;

        if(Constant.mWidth >= 1920) {
            mTxtDate.setTextSize(16.0f);
            mTxtTime.setTextSize(18.0f);
            mTxtTitle1.setTextSize(18.0f);
            mTxtTitle11.setTextSize(18.0f);
            mTxtTitle12.setTextSize(18.0f);
            mTxtTitle21.setTextSize(18.0f);
            mTxtTitle22.setTextSize(18.0f);
            mTxtTitle23.setTextSize(18.0f);
        }

    }

    /**
     * Ticks about once a second until the thread is interrupted. An interrupt during sleep clears
     * the flag and throws, so the catch sets the flag again to end the loop; other exceptions are
     * ignored and the loop goes on.
     */
    class CountDownRunner implements Runnable{
        @Override
        public void run(){
            while(!Thread.currentThread().isInterrupted()){
                try
                {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                catch(Exception e){
                }
            }
        }
    }

    /**
     * Called from the clock thread, so the update is posted to the UI thread that owns the text
     * views. Time is 24-hour HH:mm. The date shows the weekday in US English, the month
     * abbreviation in the device locale and the day of the month, for example Monday, Jan 5.
     */
    public void doWork() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Date dt = new Date();

                    int date = dt.getDate();

                    DateFormat df = new SimpleDateFormat("HH:mm");
                    String curTime = df.format(dt);

                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
                    String asWeek = sdf.format(dt);

                    DateFormat dfMonth = new SimpleDateFormat("MMM", Locale.getDefault());
                    String asMonth = dfMonth.format(dt);
                    String curDate = asWeek + ", " + asMonth + " " + date;

                    mTxtTime.setText(curTime);
                    mTxtDate.setText(curDate);
                }
                catch (Exception e) {
                }
            }
        });
    }


    /**
     * Downloads one URL to downloadedAppFile and opens the installer on success. The constructor
     * shows the shared progress dialog, so the task must be created on the UI thread, as every
     * caller here does. The success flag, not the returned string, decides what onPostExecute
     * does.
     */
    private class DownloadApp extends AsyncTask<String, String, String> {

        boolean success = false;

        private DownloadApp() {
            pg.setMessage("Downloading... ");
            pg.setCancelable(false);
            pg.show();

            success = false;
        }

        /**
         * Only the first URL argument is used. A response other than 200 returns early with the
         * status text and leaves success false; otherwise the body is copied in 4096-byte chunks.
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream = null;
            OutputStream fileOutputStream = null;

            try {
                URL url = new URL(f_url[0]);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + httpURLConnection.getResponseCode()
                            + " " + httpURLConnection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = httpURLConnection.getContentLength();

                // download the file
                inputStream = httpURLConnection.getInputStream();
                fileOutputStream = new FileOutputStream(downloadedAppFile);

                byte data[] = new byte[4096];
                long total = 0;
                // Progress is total*100/length, with total held as a long; for example, 2048 of
                // 8192 bytes gives 25. When the server reports no usable length, progress 0 is
                // sent and the message shows no percentage.
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        onProgressUpdate((int) (total * 100 / fileLength));
                    else {
                        onProgressUpdate(0);
                        Log.d("Media Player: ", "Downloading without knowing file size");
                    }
                    fileOutputStream.write(data, 0, count);

                }
                // success is set only after the whole stream has been written, and the finally
                // block then closes the streams and disconnects.
                success = true;
                return "ok";
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if(fileOutputStream != null)
                        fileOutputStream.close();
                    if(inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    return e.getMessage();
                }

                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }
        }

        /**
         * Runs on the UI thread after the download. The install intent carries a file Uri with the
         * APK mime type and starts in a new task.
         */
        @Override
        protected void onPostExecute(String message) {
            pg.dismiss();

            if (success == true) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(downloadedAppFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Constant.Toast(DashboardActivity.this, "Download failed");
            }
        }

        /**
         * Runs on the calling thread after the caller has set downloadedAppFile. mkdirs creates
         * any missing parent folders and, if nothing is there yet, a folder at the file path
         * itself. The delete that follows removes whatever is at that path, so the output stream
         * creates the file fresh.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            downloadedAppFile.mkdirs();
            // remove the file if it exists
            if (downloadedAppFile.exists())
                downloadedAppFile.delete();
        }

        /**
         * Updating progress message
         * */
        protected void onProgressUpdate(final int progress) {
            // setting progress percentage
            runOnUiThread(new Runnable() {
                // Posting to the UI thread is needed because doInBackground calls this method
                // directly on the worker thread, not through publishProgress.
                @Override
                public void run() {
                    if (progress == 0)
                        pg.setMessage("Downloading... ");
                    else
                        pg.setMessage("Downloading... " + progress + "%");
                }
            });
        }
    }

    /**
     * Reads the row URL list, one URL per line, and appends to mUrlList1 on the worker thread.
     * success marks a complete read; onPostExecute then refreshes the row, or shows a failure
     * toast if the read did not complete.
     */
    private class GetUrl1 extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            try {
                URL url = new URL(
                        "http://www.media-host.example/tv/apps/URL.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;

                while ((inputLine = in.readLine()) != null)
                    mUrlList1.add(inputLine);

                in.close();
                success = true;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                Log.d("Dashboard", "Url malformed");

            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("Dashboard", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String message) {

            spinner.dismiss();
            if (success == true) {
                adapter.notifyDataSetChanged();
            } else {
                Constant.Toast(DashboardActivity.this, "failed");
            }

        }
    }

    /**
     * Same line-by-line read for the row package list. Because mPackageList1 backs the adapter,
     * the refresh on success makes the new items appear.
     */
    private class GetPackage1 extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            try {
                URL url = new URL(
                        "http://www.media-host.example/tv/apps/package.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;

                while ((inputLine = in.readLine()) != null)
                    mPackageList1.add(inputLine);

                in.close();
                success = true;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                Log.d("Dashboard", "Url malformed");

            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("Dashboard", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }
        @Override
        protected void onPostExecute(String message) {

            spinner.dismiss();
            if (success == true) {
                adapter.notifyDataSetChanged();
            } else {
                Constant.Toast(DashboardActivity.this, "failed");
            }

        }
    }

    /**
     * Reads the tile URL list. On success nothing is refreshed, because these URLs are read only
     * when a tile is clicked.
     */
    private class GetUrl extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            try {
                URL url = new URL(
                        "http://www.media-host.example/tv/URL.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;

                while ((inputLine = in.readLine()) != null)
                    mUrlList.add(inputLine);

                in.close();
                success = true;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                Log.d("Dashboard", "Url malformed");

            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("Dashboard", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }
        @Override
        protected void onPostExecute(String message) {

            spinner.dismiss();
            if (success == true) {

            } else {
                Constant.Toast(DashboardActivity.this, "failed");
            }

        }
    }

    /**
     * Reads the tile package list, which action1 reads on click, so success needs no refresh.
     */
    private class GetPackage extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            try {
                URL url = new URL(
                        "http://www.media-host.example/tv/package.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;

                while ((inputLine = in.readLine()) != null)
                    mPackageList.add(inputLine);

                in.close();
                success = true;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                Log.d("Dashboard", "Url malformed");

            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("Dashboard", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }
        @Override
        protected void onPostExecute(String message) {

            spinner.dismiss();
            if (success == true) {

            } else {
                Constant.Toast(DashboardActivity.this, "failed");
            }

        }
    }

    /**
     * Reads one action code per tile; runAction reads them on click.
     */
    private class GetAction extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            try {
                URL url = new URL(
                        "http://www.media-host.example/tv/action.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;

                // Blank lines and lines longer than one character store 0, and a single character
                // is parsed; for example, 3 stores 3 and 12 stores 0. Each line adds exactly one
                // entry, so the codes stay aligned with tile numbers.
                while ((inputLine = in.readLine()) != null)
                    if(inputLine.isEmpty()){
                        mActionList.add(0);
                    } else if(inputLine.length() > 1){
                        mActionList.add(0);
                    }
                    else
                        mActionList.add(Integer.parseInt(inputLine));

                in.close();
                success = true;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                Log.d("Dashboard", "Url malformed");

            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("Dashboard", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }
        @Override
        protected void onPostExecute(String message) {
            spinner.dismiss();
            if (success == true) {

            } else {
                Constant.Toast(DashboardActivity.this, "failed");
            }

        }
    }

    /**
     * Reads the tile titles; they label the tiles and name the APK files that action1 downloads.
     */
    private class GetTitle extends AsyncTask<String, String, String> {

        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            try {
                URL url = new URL(
                        "http://www.media-host.example/tv/title.txt");
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;

                while ((inputLine = in.readLine()) != null)
                    mTitleList.add(inputLine);

                in.close();
                success = true;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                Log.d("Dashboard", "Url malformed");

            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("Dashboard", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }
        @Override
        protected void onPostExecute(String message) {
            spinner.dismiss();
            if (success == true) {
                // Labels are filled only when exactly six titles arrived, one per tile in grid
                // order; any other count leaves the labels untouched.
                if(mTitleList.size() == 6) {
                    mTxtTitle1.setText(mTitleList.get(0));
                    mTxtTitle11.setText(mTitleList.get(1));
                    mTxtTitle12.setText(mTitleList.get(2));
                    mTxtTitle21.setText(mTitleList.get(3));
                    mTxtTitle22.setText(mTitleList.get(4));
                    mTxtTitle23.setText(mTitleList.get(5));

                }
            } else {
                Constant.Toast(DashboardActivity.this, "failed");
            }

        }
    }

    /**
     * Backs the horizontal row from the list it is given, which is mPackageList1. The highlight is
     * drawn from mSelectedBottomAppId rather than from view focus, which is why the key handler
     * calls notifyDataSetChanged after each move.
     */
    public class AppListAdapter extends BaseAdapter {

        public ArrayList<String> mList;
        private Activity activity;

        public AppListAdapter(Activity context, ArrayList<String> list) {
            mList = list;
            activity = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            ContentViewHolder holder;

            // A new item view is inflated only when none is recycled, and its two child views are
            // cached in a holder stored as the view's tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.app_list_element, null);

                holder = new ContentViewHolder();

                holder.mBgLayout = v.findViewById(R.id.container_linearlayout);
                holder.mImg = v.findViewById(R.id.imageView);
                holder.mImg.setBackgroundResource(R.drawable.button_bg3);
                holder.mImg.setScaleType(ImageView.ScaleType.FIT_XY);

                v.setTag(holder);
            } else {
                holder = (ContentViewHolder) v.getTag();
            }
            // Each item is a square whose side is the list's current height; before the list has
            // been laid out its height is 0, so the item gets size 0.
            float itemSize = 0;
            int mHeight = mListview.getHeight();

            // square items sized to the list height
            if(mHeight > itemSize)
                itemSize = mHeight;

            holder.mBgLayout.getLayoutParams().height = (int) itemSize;
            holder.mBgLayout.getLayoutParams().width = (int) itemSize;
            holder.mBgLayout.requestLayout();

            // position becomes 1-based to match the image numbering and mSelectedBottomAppId; for
            // example, position 0 loads image1 and turns white when the selection is 1.
            position++;
            imageLoader3.displayImage("http://www.media-host.example/tv/apps/image" + position + ".png", holder.mImg, options1);

            if(position == mSelectedBottomAppId)
                holder.mBgLayout.setBackgroundColor(Color.WHITE);
            else
                holder.mBgLayout.setBackgroundColor(Color.TRANSPARENT);

            return v;
        }

        /**
         * The count follows the package list, so the row grows as GetPackage1 adds lines.
         */
        @Override
        public int getCount() {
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

        /**
         * Caches the item's image and its background layout, whose color shows the selection.
         */
        public class ContentViewHolder {
            public ImageView mImg;
            public LinearLayout mBgLayout;
        }
    }

}
