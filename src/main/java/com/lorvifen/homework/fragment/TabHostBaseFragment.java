/*
 * Gives each home-screen tab a fixed setup sequence inside onCreateView, so subclasses only fill
 * in hooks. Because loadData runs there, it runs again each time the fragment's view is recreated,
 * and it runs before the view is returned and attached.
 */
package com.lorvifen.homework.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tab of the home screen: inflates getLayoutId(), then initViews, setupViews, bindListeners and
 * loadData in that order. The home screen passes key presses and repeated taps on the tab.
 */
public abstract class TabHostBaseFragment extends BaseFragment {

    protected abstract int getLayoutId();

    protected void initViews(View rootView) {
    }

    protected void setupViews() {
    }

    protected void bindListeners() {
    }

    protected void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(rootView);
        setupViews();
        bindListeners();
        loadData();
        return rootView;
    }

    /** A progress dialog over the tab (for MessagePagerFragment). */
    public void showLoadingDialog(String text) {
        showProgressDialog(text);
    }

    public void dismissLoadingDialog() {
        dismissProgress();
    }

    /** The user tapped the tab that is already shown. */
    public void onTabReselected() {
    }

    /** True when the tab used the key press. */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // By default the key is not used, so the home screen handles it as usual.
        return false;
    }
}
