/*
 * Fills the activity's shareTitle and shareContent from string resources; no views are bound, so
 * unbind has nothing to release.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import com.lorvifen.chaochao.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class HomeworkAnswerDetailActivity_ViewBinding implements Unbinder {

    @UiThread
    public HomeworkAnswerDetailActivity_ViewBinding(HomeworkAnswerDetailActivity target) {
        // The activity is a Context, so this call resolves to the Context constructor.
        this(target, target);
    }

    @Deprecated
    @UiThread
    public HomeworkAnswerDetailActivity_ViewBinding(HomeworkAnswerDetailActivity target, View source) {
        // Here the strings come from the given view's context.
        this(target, source.getContext());
    }

    @UiThread
    public HomeworkAnswerDetailActivity_ViewBinding(HomeworkAnswerDetailActivity target, Context context) {
        Resources res = context.getResources();
        target.shareTitle = res.getString(R.string.homework_share_title);
        target.shareContent = res.getString(R.string.homework_share_content);
    }

    @CallSuper
    @Override
    public void unbind() {
    }
}
