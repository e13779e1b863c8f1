/*
 * Glue code for the dashboard activity: bind looks up each required view in the source by resource
 * id, casts it to the field's type and stores it in the target. For the six tile images it also
 * installs a click listener that calls the matching onAction method. unbind sets the same fields
 * back to null, so both methods must stay in step with the annotated fields and handlers in
 * DashboardActivity. bind has to run after the layout has been set, because every lookup is
 * required and each id must already exist in the view tree.
 */
package org.dorlalor.tv;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * T is bounded to DashboardActivity so bind can assign its package-private view fields directly.
 */
public class DashboardActivity$$ViewBinder<T extends org.dorlalor.tv.DashboardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object the finder searches, which is the activity itself when
   * ButterKnife.bind(this) is called; one local view variable is reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted string names the field, and the handler where there is one, and only describes
    // the binding in the finder's messages when the lookup or the cast fails.
    view = finder.findRequiredView(source, R.id.dashboard_container_layout, "field 'mLayoutContainer'");
    target.mLayoutContainer = finder.castView(view, R.id.dashboard_container_layout, "field 'mLayoutContainer'");
    view = finder.findRequiredView(source, R.id.time_textview, "field 'mTxtTime'");
    target.mTxtTime = finder.castView(view, R.id.time_textview, "field 'mTxtTime'");
    view = finder.findRequiredView(source, R.id.date_textview, "field 'mTxtDate'");
    target.mTxtDate = finder.castView(view, R.id.date_textview, "field 'mTxtDate'");
    view = finder.findRequiredView(source, R.id.title_textview1, "field 'mTxtTitle1'");
    target.mTxtTitle1 = finder.castView(view, R.id.title_textview1, "field 'mTxtTitle1'");
    view = finder.findRequiredView(source, R.id.title_textview12, "field 'mTxtTitle12'");
    target.mTxtTitle12 = finder.castView(view, R.id.title_textview12, "field 'mTxtTitle12'");
    view = finder.findRequiredView(source, R.id.title_textview11, "field 'mTxtTitle11'");
    target.mTxtTitle11 = finder.castView(view, R.id.title_textview11, "field 'mTxtTitle11'");
    view = finder.findRequiredView(source, R.id.title_textview21, "field 'mTxtTitle21'");
    target.mTxtTitle21 = finder.castView(view, R.id.title_textview21, "field 'mTxtTitle21'");
    view = finder.findRequiredView(source, R.id.title_textview22, "field 'mTxtTitle22'");
    target.mTxtTitle22 = finder.castView(view, R.id.title_textview22, "field 'mTxtTitle22'");
    view = finder.findRequiredView(source, R.id.title_textview23, "field 'mTxtTitle23'");
    target.mTxtTitle23 = finder.castView(view, R.id.title_textview23, "field 'mTxtTitle23'");
    // One lookup serves both the mImage1 field and the onAction1 handler, so the same view is cast
    // for the field and then receives the listener.
    view = finder.findRequiredView(source, R.id.imageview1, "field 'mImage1' and method 'onAction1'");
    target.mImage1 = finder.castView(view, R.id.imageview1, "field 'mImage1'");
    // The debouncing listener forwards a click to doClick, which calls onAction1 on the captured
    // target; target is final so the anonymous class can use it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAction1();
      }
    });
    // The other tiles repeat this pattern, each id mapped to its own handler; in the activity,
    // onAction11 through onAction23 set grid numbers 2 through 6.
    view = finder.findRequiredView(source, R.id.imageview11, "field 'mImage11' and method 'onAction11'");
    target.mImage11 = finder.castView(view, R.id.imageview11, "field 'mImage11'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAction11();
      }
    });
    view = finder.findRequiredView(source, R.id.imageview12, "field 'mImage12' and method 'onAction12'");
    target.mImage12 = finder.castView(view, R.id.imageview12, "field 'mImage12'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAction12();
      }
    });
    view = finder.findRequiredView(source, R.id.imageview21, "field 'mImage21' and method 'onAction21'");
    target.mImage21 = finder.castView(view, R.id.imageview21, "field 'mImage21'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAction21();
      }
    });
    view = finder.findRequiredView(source, R.id.imageview22, "field 'mImage22' and method 'onAction22'");
    target.mImage22 = finder.castView(view, R.id.imageview22, "field 'mImage22'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAction22();
      }
    });
    view = finder.findRequiredView(source, R.id.imageview23, "field 'mImage23' and method 'onAction23'");
    target.mImage23 = finder.castView(view, R.id.imageview23, "field 'mImage23'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAction23();
      }
    });
    view = finder.findRequiredView(source, R.id.bg_imageview, "field 'mBgImage'");
    target.mBgImage = finder.castView(view, R.id.bg_imageview, "field 'mBgImage'");
    // mListview is cast to the activity's HorizontalListView type, so the layout element with this
    // id must be of that class or the cast fails.
    view = finder.findRequiredView(source, R.id.horizontal_listview, "field 'mListview'");
    target.mListview = finder.castView(view, R.id.horizontal_listview, "field 'mListview'");
    view = finder.findRequiredView(source, R.id.title1_bg, "field 'mLayoutTitleBg1'");
    target.mLayoutTitleBg1 = finder.castView(view, R.id.title1_bg, "field 'mLayoutTitleBg1'");
    view = finder.findRequiredView(source, R.id.title11_bg, "field 'mLayoutTitleBg11'");
    target.mLayoutTitleBg11 = finder.castView(view, R.id.title11_bg, "field 'mLayoutTitleBg11'");
    view = finder.findRequiredView(source, R.id.title12_bg, "field 'mLayoutTitleBg12'");
    target.mLayoutTitleBg12 = finder.castView(view, R.id.title12_bg, "field 'mLayoutTitleBg12'");
    view = finder.findRequiredView(source, R.id.title21_bg, "field 'mLayoutTitleBg21'");
    target.mLayoutTitleBg21 = finder.castView(view, R.id.title21_bg, "field 'mLayoutTitleBg21'");
    view = finder.findRequiredView(source, R.id.title22_bg, "field 'mLayoutTitleBg22'");
    target.mLayoutTitleBg22 = finder.castView(view, R.id.title22_bg, "field 'mLayoutTitleBg22'");
    view = finder.findRequiredView(source, R.id.title23_bg, "field 'mLayoutTitleBg23'");
    target.mLayoutTitleBg23 = finder.castView(view, R.id.title23_bg, "field 'mLayoutTitleBg23'");
  }

  /**
   * Clears every field that bind assigned so the activity stops referencing the views; the click
   * listeners set on the views are not removed here.
   */
  @Override public void unbind(T target) {
    target.mLayoutContainer = null;
    target.mTxtTime = null;
    target.mTxtDate = null;
    target.mTxtTitle1 = null;
    target.mTxtTitle12 = null;
    target.mTxtTitle11 = null;
    target.mTxtTitle21 = null;
    target.mTxtTitle22 = null;
    target.mTxtTitle23 = null;
    target.mImage1 = null;
    target.mImage11 = null;
    target.mImage12 = null;
    target.mImage21 = null;
    target.mImage22 = null;
    target.mImage23 = null;
    target.mBgImage = null;
    target.mListview = null;
    target.mLayoutTitleBg1 = null;
    target.mLayoutTitleBg11 = null;
    target.mLayoutTitleBg12 = null;
    target.mLayoutTitleBg21 = null;
    target.mLayoutTitleBg22 = null;
    target.mLayoutTitleBg23 = null;
  }
}
