/*
 * Sends a form-encoded POST to a fixed URL on a background thread and splits the reply into lines
 * and tab-separated fields. Subclasses supply onObjects to turn those fields into model objects.
 * On the main thread, onObjects runs first and only on success, and then the handler is told in
 * every case. Each instance runs once, through execute().
 */
package org.dorlalor.tv.network.object;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts name/value pairs to a back end script off the main thread. The reply holds one object a
 * line, its fields separated by tabs; the objects are handed to onObjects, then the handler is
 * told, both on the main thread.
 */
abstract class ObjectRequest extends AsyncTask<Void, Void, List<String[]>> {

    private final String mUrl;
    private final String[] mNamesAndValues;
    private final ObjectHttpResponseHandler mHandler;
    /**
     * Stays 0 when no response arrives, for example when the connection fails.
     */
    private int mStatusCode;
    private Throwable mThrowable;

    /**
     * namesAndValues alternates names and values: name, value, name, value.
     */
    ObjectRequest(String url, ObjectHttpResponseHandler handler, String... namesAndValues) {
        mUrl = url;
        mHandler = handler;
        mNamesAndValues = namesAndValues;
    }

    abstract void onObjects(List<String[]> objects);

    @Override
    protected List<String[]> doInBackground(Void... params) {
        List<String[]> objects = new ArrayList<String[]>();
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Pairs are taken two at a time, and a trailing name without a value is dropped; for
            // example, three strings give one pair.
            for (int i = 0; i + 1 < mNamesAndValues.length; i += 2) {
                nameValuePairs.add(new BasicNameValuePair(mNamesAndValues[i], mNamesAndValues[i + 1]));
            }
            HttpPost post = new HttpPost(mUrl);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(post);
            mStatusCode = response.getStatusLine().getStatusCode();
            // Splits on newline and skips empty lines, so a trailing newline or a blank line adds
            // no object.
            for (String line : EntityUtils.toString(response.getEntity(), "UTF-8").split("\n")) {
                if (!line.isEmpty()) {
                    // The limit of -1 keeps trailing empty fields, so "a\t" gives the two fields
                    // "a" and "" instead of one.
                    objects.add(line.split("\t", -1));
                }
            }
        } catch (IOException e) {
            // Lines are added only after the whole body has been read, so after an I/O error the
            // list is empty and returnLen is 0.
            mThrowable = e;
        }
        return objects;
    }

    @Override
    protected void onPostExecute(List<String[]> objects) {
        // Success needs both no exception and status 200; any other status counts as failure even
        // when a body was parsed.
        boolean isSuccess = mThrowable == null && mStatusCode == 200;
        if (isSuccess) {
            onObjects(objects);
        }
        // The handler is always called, after onObjects, and returnLen is the parsed line count
        // whether or not the request succeeded.
        mHandler.onResult(isSuccess, mStatusCode, objects.size(), mThrowable);
    }
}
