/*
 * Binds a BuildsFragment's container layout and grid view by resource ID and clears both on
 * unbind. bind fails fast if either view is missing, through findRequiredView, and casts each view
 * to its field's declared type.
 */
package org.dorlalor.tv.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import org.dorlalor.tv.R;

public class BuildsFragment$$ViewBinder<T extends BuildsFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container_linearlayout, "field 'mLayoutContainer'");
    target.mLayoutContainer = finder.castView(view, R.id.container_linearlayout, "field 'mLayoutContainer'");
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = finder.castView(view, R.id.gridView, "field 'mGridView'");
  }

  /**
   * Nulls both fields so the target stops holding views of a layout that is gone.
   */
  @Override public void unbind(T target) {
    target.mLayoutContainer = null;
    target.mGridView = null;
  }
}
