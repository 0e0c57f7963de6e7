/*
 * Fills the activity's annotated view fields and resource values from a view tree and connects the
 * header and back views to their click methods. The one-argument constructor uses the window's
 * decor view as the source. Missing ids or wrong view types make the ButterKnife Utils lookups
 * throw with a message naming the field. unbind clears the view fields and both click listeners,
 * and a second call throws.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lorvifen.chaochao.R;

import android.support.annotation.CallSuper;
import butterknife.internal.DebouncingOnClickListener;
import android.support.annotation.UiThread;
import butterknife.internal.Utils;

public class HomeworkManualSearchActivity_ViewBinding implements Unbinder {
  private HomeworkManualSearchActivity target;

  private View viewHeaderSubject;

  private View viewBack;

  @UiThread
  public HomeworkManualSearchActivity_ViewBinding(HomeworkManualSearchActivity target) {
    // Takes the decor view, so it must be called after the activity's layout has been set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeworkManualSearchActivity_ViewBinding(final HomeworkManualSearchActivity target,
      View source) {
    this.target = target;

    View view;
    target.statusBar = Utils.findRequiredView(source, R.id.statusbar_standard_header, "field 'statusBar'");
    // The header view is both a field and a click target; it is kept in viewHeaderSubject so
    // unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.header_subject, "field 'headerSubject' and method 'showSetGradeDialog'");
    target.headerSubject = Utils.castView(view, R.id.header_subject, "field 'headerSubject'", TextView.class);
    viewHeaderSubject = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous click's reset runs,
    // so a rapid double tap opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSetGradeDialog(v);
      }
    });
    target.llScrollSpace = Utils.findRequiredViewAsType(source, R.id.ll_scroll_space, "field 'llScrollSpace'", LinearLayout.class);
    target.llHolder = Utils.findRequiredViewAsType(source, R.id.ll_holder, "field 'llHolder'", LinearLayout.class);
    target.subjectFirst = Utils.findRequiredViewAsType(source, R.id.fl_subject_first, "field 'subjectFirst'", FrameLayout.class);
    target.subjectSecond = Utils.findRequiredViewAsType(source, R.id.fl_subject_second, "field 'subjectSecond'", FrameLayout.class);
    target.subjectThird = Utils.findRequiredViewAsType(source, R.id.fl_subject_third, "field 'subjectThird'", FrameLayout.class);
    target.ivBookName = Utils.findRequiredViewAsType(source, R.id.iv_bookname, "field 'ivBookName'", ImageView.class);
    target.ivPublish = Utils.findRequiredViewAsType(source, R.id.iv_publish, "field 'ivPublish'", ImageView.class);
    target.btSearch = Utils.findRequiredViewAsType(source, R.id.bt_homework_manual_search, "field 'btSearch'", Button.class);
    target.etBookName = Utils.findRequiredViewAsType(source, R.id.et_book_name, "field 'etBookName'", EditText.class);
    target.etBookPublish = Utils.findRequiredViewAsType(source, R.id.et_publish, "field 'etBookPublish'", EditText.class);
    // The back view is only a click target, not a field, so it is kept just in viewBack for
    // unbind.
    view = Utils.findRequiredView(source, R.id.manual_search_back, "method 'onBackClick'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClick();
      }
    });

    // Resource values are resolved once here: dimensions as pixel sizes, and the color and
    // drawables through ContextCompat.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.txtColorNormal = ContextCompat.getColor(context, R.color.title_text_color);
    target.btHeight = res.getDimensionPixelSize(R.dimen.search_item_button_height);
    target.btWidth = res.getDimensionPixelSize(R.dimen.search_item_button_width);
    target.txtSize = res.getDimensionPixelSize(R.dimen.search_info_size);
    target.unselect = ContextCompat.getDrawable(context, R.drawable.shape_item_subject_bg);
    target.selected = ContextCompat.getDrawable(context, R.drawable.shape_item_subject_selected_bg);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeworkManualSearchActivity target = this.target;
    // Clearing target first makes any repeated unbind throw instead of touching nulls.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are nulled; the color, dimension and drawable fields keep their values.
    target.statusBar = null;
    target.headerSubject = null;
    target.llScrollSpace = null;
    target.llHolder = null;
    target.subjectFirst = null;
    target.subjectSecond = null;
    target.subjectThird = null;
    target.ivBookName = null;
    target.ivPublish = null;
    target.btSearch = null;
    target.etBookName = null;
    target.etBookPublish = null;

    // Detaching the listeners drops their references to the activity.
    viewHeaderSubject.setOnClickListener(null);
    viewHeaderSubject = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
