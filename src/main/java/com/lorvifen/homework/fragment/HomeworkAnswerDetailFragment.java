/*
 * Shows one answer image, whose URL arrives through the newInstance arguments, in a zoomable
 * PhotoView and drives the chrome of its host HomeworkAnswerDetailActivity. Any zoom change sets
 * the chrome hidden and hides it. The host is cast in onCreate, so the fragment works only inside
 * that activity.
 */
package com.lorvifen.homework.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.HomeworkAnswerDetailActivity;

import uk.co.senab.photoview.PhotoView;

import unnamed.ImageLoader2;
import uk.co.senab.photoview.PhotoViewAttacher;

public class HomeworkAnswerDetailFragment extends BaseFragment {

    private String answerUrl;
    private HomeworkAnswerDetailActivity activity;
    private int index = 0;

    /**
     * The URL goes into the arguments bundle, which the framework restores when it recreates the
     * fragment, instead of into a field.
     */
    public static HomeworkAnswerDetailFragment newInstance(String url) {
        HomeworkAnswerDetailFragment fragment = new HomeworkAnswerDetailFragment();
        Bundle args = new Bundle();
        args.putString("answer_url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments answerUrl stays null and is passed to ImageLoader2.display as is.
            answerUrl = getArguments().getString("answer_url");
        }
        activity = (HomeworkAnswerDetailActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params are not resolved against the
        // container.
        View rootView = inflater.inflate(
                R.layout.fragment_homework_answer_detail, null);
        PhotoView pvHomeworkAnswer = (PhotoView) rootView.findViewById(R.id.pv_homework_answer);
        ImageLoader2.display(pvHomeworkAnswer, R.drawable.homework_answer_tinified, answerUrl, true, true);
        pvHomeworkAnswer.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            public void onSingleTap() {
            }

            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A tap switches the chrome: when it is hidden, hideChrome runs; otherwise
                // showChrome runs.
                if (activity.isChromeHidden()) {
                    activity.hideChrome();
                } else {
                    activity.showChrome();
                }
            }
        });
        pvHomeworkAnswer.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX,
                                      float focusY) {
                // Fires on every scale change, in or out; the flag is set first, then hideChrome
                // runs.
                activity.setChromeHidden(true);
                activity.hideChrome();
            }
        });
        return rootView;
    }
}
