/*
 * Shows the shared app list from Constant.mAppListArray as a grid of images in a dialog, and opens
 * an entry's ACTIONurl with a VIEW intent when it is chosen. The adapter and the click listener
 * both index that same list, so it must be loaded before the dialog opens. The dialog takes its
 * size from the screen size that DashboardActivity stored in Constant.
 */
package org.dorlalor.tv.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.dorlalor.tv.R;
import org.dorlalor.tv.network.object.AppList;
import org.dorlalor.tv.utils.Constant;

/**
 * Grid of the back end's app list; choosing an app opens its ACTIONurl.
 */
public class AppsDialogFragment extends DialogFragment {

    /**
     * Images are cached only in memory, so an image that has been evicted is fetched again the
     * next time its cell is shown.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(false)
            .cacheInMemory(true).build();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_builds);
        // The dialog takes 90% of the stored screen size in each direction; for example, a width
        // of 1920 gives 1920 - 192 = 1728.
        dialog.getWindow().setLayout(Constant.mWidth - Constant.mWidth / 10, Constant.mHeight - Constant.mHeight / 10);

        GridView gridView = dialog.findViewById(R.id.gridView);
        // The adapter wraps the shared list itself rather than a copy, so it sees the list in
        // whatever state it is in when the grid is drawn.
        gridView.setAdapter(new ArrayAdapter<AppList>(getActivity(), R.layout.gridview_element, Constant.mAppListArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when the grid offers one, and only the image is
                // replaced in it.
                View v = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.gridview_element, parent, false);
                ImageLoader.getInstance().displayImage(getItem(position).IMAGEurl, (ImageView) v.findViewById(R.id.imageview), options);
                return v;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the same list that fills the adapter, so the tapped cell and
                // the opened URL belong to the same entry.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.mAppListArray.get(i).ACTIONurl)));
            }
        });
        return dialog;
    }
}
