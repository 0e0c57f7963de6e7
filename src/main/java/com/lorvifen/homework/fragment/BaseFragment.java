/*
 * Base fragment that reports resume and pause to the analytics layer and forwards progress-dialog
 * calls to its host activity. Both progress methods cast the host to BackActionBarActivity inside
 * a try, so a host of another type gets no dialog and only an error log.
 */
package com.lorvifen.homework.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.lorvifen.homework.activity.BackActionBarActivity;

import unnamed.AnalyticsFacade;
import unnamed.AnalyticsPage;
import unnamed.LogUtils;

public class BaseFragment extends Fragment implements AnalyticsPage {

    public void dismissProgress() {
        try {
            BackActionBarActivity activity = (BackActionBarActivity) getActivity();
            if (activity != null) {
                activity.dismissProgress();
            }
        } catch (Exception e) {
            LogUtils.error(getPageName(), "dismissProgress, error " + e);
        }
    }

    @Override
    public String getPageName() {
        // Runtime simple class name, so a subclass such as HomeFragment reports as "HomeFragment".
        return getClass().getSimpleName();
    }

    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        // Uses the host's inflater, so it needs an attached activity when called.
        return getActivity().getLayoutInflater();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsFacade.trackPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsFacade.trackResume(this);
    }

    public void showProgressDialog(String text) {
        try {
            BackActionBarActivity activity = (BackActionBarActivity) getActivity();
            if (activity != null) {
                activity.showProgress(text);
            }
        } catch (Exception e) {
            LogUtils.error(getPageName(), "showProgressDialog, error " + e);
        }
    }
}
