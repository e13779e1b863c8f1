/*
 * Loads the back end's app list file through ObjectRequest and refills the caller's list with one
 * AppList per line of the reply.
 */
package org.dorlalor.tv.network.object;

import java.util.ArrayList;
import java.util.List;

import org.dorlalor.tv.utils.Constant;

/**
 * One entry of the back end's app list: a line "IMAGEurl<tab>ACTIONurl".
 */
public class AppList {

    private static final String APP_LIST_URL = Constant.SERVER_URL + "applist.txt";

    public String IMAGEurl;
    public String ACTIONurl;

    /**
     * The list is filled in place and cleared only when a reply succeeds, so after a failure it
     * keeps its previous entries; the handler is told afterwards.
     */
    public static void getAppList(final ArrayList<AppList> appList, ObjectHttpResponseHandler handler) {
        new ObjectRequest(APP_LIST_URL, handler) {
            @Override
            void onObjects(List<String[]> objects) {
                appList.clear();
                for (String[] fields : objects) {
                    AppList app = new AppList();
                    app.IMAGEurl = fields[0];
                    // The second tab-separated field is the action; the first is the image.
                    app.ACTIONurl = fields[1];
                    appList.add(app);
                }
            }
        }.execute();
    }
}
