/*
 * Holds the values shared across screens: the screen size, the loaded app list, and the back end
 * URLs, download file names and package name. It also has two small helpers, one for short toasts
 * and one for finding an app's launch intent. The mutable static fields are filled at run time by
 * the screens that own them, and the dialogs read them.
 */
package org.dorlalor.tv.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.util.ArrayList;

import org.dorlalor.tv.network.object.AppList;

public class Constant {

    // screen size, stored by DashboardActivity for the dialogs
    public static int mWidth;
    public static int mHeight;

    // the back end's app list, loaded at start-up
    public static ArrayList<AppList> mAppListArray = new ArrayList<AppList>();

    /**
     * Every back end URL below is built from this base when the class is initialised, so changing
     * it moves all of them together.
     */
    public static final String SERVER_URL = "http://www.media-host.example/tv/";
    public static final String DEVICEID_FOLDER_URL = SERVER_URL + "deviceid/";
    public static final String CANCEL_PHP_FILE_URL = DEVICEID_FOLDER_URL + "cancel.php";
    /**
     * The charge script that payments are posted to.
     */
    public static final String CHARGE_PHP_FILE_URL1 = SERVER_URL + "charge1.php";
    public static final String VERSION_CODE_URL = SERVER_URL + "version.txt";
    public static final String VERSION_LOCATION_URL = SERVER_URL + "versionlocation.txt";
    public static final String MEDIA_PLAYER_URL = SERVER_URL + "mediaplayer.apk";
    public static final String VIDEO_URL = SERVER_URL + "intro.mp4";

    /**
     * File names that downloads are saved under.
     */
    public static final String UPDATER_APK_FILE_NAME = "update.apk";
    public static final String MEDIA_PLAYER_FILE_NAME = "mediaplayer.apk";
    public static final String UPDATING_MESSAGE = "Updating, please wait...";

    /**
     * Package name of the media player, used to launch it and to build the data path below.
     */
    public static final String MEDIA_PLAYER_PACKAGE = "org.xbmc.kodi";

    // id line and date line of the installed IPTV build, brought by its update zip
    public static final String localIDFilePath = Environment.getExternalStorageDirectory() + "/Android/data/"
            + MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/plugin.video.rootiptv/ID.txt";

    /**
     * Shows the message as a short toast.
     */
    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    // the package's launcher entry, or its TV launcher entry where it has only that
    public static Intent launchIntent(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Returns null when the package has neither kind of launcher entry, so callers have to
        // handle a missing app.
        return intent != null ? intent : context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
    }
}
