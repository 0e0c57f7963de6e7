/*
 * Binds three TextViews and two string resources onto a HomeworkSearchMainActivity and clears the
 * views again on unbind. The one-argument constructor uses the window's decor view as the source.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lorvifen.chaochao.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import butterknife.internal.Utils;

public class HomeworkSearchMainActivity_ViewBinding implements Unbinder {
  private HomeworkSearchMainActivity target;

  @UiThread
  public HomeworkSearchMainActivity_ViewBinding(HomeworkSearchMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeworkSearchMainActivity_ViewBinding(HomeworkSearchMainActivity target, View source) {
    this.target = target;

    // Optional lookups leave a field null instead of throwing when the id is missing from the
    // layout.
    target.tvHolder = Utils.findOptionalViewAsType(source, R.id.tv_holder, "field 'tvHolder'", TextView.class);
    target.tvHolder2 = Utils.findOptionalViewAsType(source, R.id.tv_holder_2, "field 'tvHolder2'", TextView.class);
    target.tvCodeTips = Utils.findOptionalViewAsType(source, R.id.tv_code_tips, "field 'tvCodeTips'", TextView.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    // Strings come from the source view's context resources and are not cleared by unbind.
    target.shareTitle = res.getString(R.string.homework_share_title);
    target.shareContent = res.getString(R.string.homework_share_content);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeworkSearchMainActivity target = this.target;
    // A second unbind throws, since target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHolder = null;
    target.tvHolder2 = null;
    target.tvCodeTips = null;
  }
}
