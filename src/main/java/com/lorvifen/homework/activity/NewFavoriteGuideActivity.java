/*
 * Shows a one-time guide for the favorites list as a pager of full-screen image pages, and closes
 * at once when a stored first-visit flag is false. With more than one image it draws a row of page
 * dots. selectPage keeps the current page, the dots and the start button in step, showing the
 * button only on the last page. The guide closes from the button, the Back key, a leftward fling
 * on the last page, or an OK result from an activity started by startActivityAndFinish.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvifen.chaochao.R;

import java.util.ArrayList;

import unnamed.AppLogger;
import unnamed.GuidePagerAdapter2;
import unnamed.PreferenceStore;

public class NewFavoriteGuideActivity extends BackActionBarActivity {

	private Button startButton;
	private ViewGroup pointContainer;
	private ArrayList<View> pageViews;
	private ArrayList<ImageView> pointViews;
	private int currentPage = 0;

	/**
	 * There is one image, so pageCount is 1 and page 0 is the last page: no dots are drawn and the
	 * start button shows at once.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.new_favorite_list_guide_01 };
	private final int pageCount = GUIDE_IMAGES.length;
	private static final int REQUEST_CODE_GUIDE = 55;

	private GestureDetector gestureDetector;

	private boolean hasMultiplePages() {
		if (GUIDE_IMAGES.length <= 1) {
			return false;
		} else {
			return true;
		}
	}

	private void selectPage(int i) {
		// pointViews exists only when hasMultiplePages is true, so the dots are touched only under
		// that check.
		currentPage = i;
		if (currentPage == pageCount - 1) {
			startButton.setVisibility(View.VISIBLE);
		} else {
			startButton.setVisibility(View.GONE);
		}
		if (hasMultiplePages()) {
			for (int j = 0; j < pageCount; j++) {
				if (i == j) {
					pointViews.get(j).setImageResource(R.drawable.point_current);
				} else {
					pointViews.get(j)
							.setImageResource(R.drawable.point_unselected);
				}
			}
		}
	}

	/**
	 * Clears the first-visit flag and starts the given activity for a result.
	 * 
	 * @param nextActivity
	 *            is the activity to start.
	 */
	private void startActivityAndFinish(Class<?> nextActivity) {
		// Writing false makes later visits finish in onCreate. The guide itself closes only when
		// the started activity returns RESULT_OK.
		PreferenceStore.getInstance()
				.putFirstBoolean("APP_FIRST_INTO_NEW_FAVORITE_ACTIVITY", false)
				.commit();
		Intent mainIntent = new Intent(this, nextActivity).putExtra(
				"IS_FROM_NEW_FAVORITE_GUIDE", true);
		startActivityForResult(mainIntent, REQUEST_CODE_GUIDE);
	}

	private void closeGuide() {
		finish();
	}

	@Override
	protected int getLayoutId() {

		return R.layout.activity_new_favority_guide;
	}

	class GuideFlingListener extends GestureDetector.SimpleOnGestureListener {

		private GuideFlingListener() {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean handled = false;
			// A fling closes the guide only on the last page, only when it is more horizontal than
			// vertical, and only when it moves left by at least 100 px. Example: from x 400 to x
			// 250 gives 150 and closes the guide; from 250 to 400 gives -150 and is ignored.
			if (currentPage == pageCount - 1) {
				if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY()
						- e2.getY())) {
					if (e1.getX() - e2.getX() <= -100 || e1.getX() - e2.getX() >= 100) {
						if (e1.getX() - e2.getX() >= 100) {
							closeGuide();
							handled = true;
						}
					}
				}
			}
			return handled;
		}
	}

	public boolean dispatchGestureEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the detector handles the event, the event is turned into ACTION_CANCEL before
		// normal dispatch, so the views under the finger see a cancel instead of finishing a tap
		// or scroll.
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK closes the guide.
		if (resultCode == RESULT_OK) {
			closeGuide();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// finish() only requests closing; the rest of onCreate still runs and builds the views.
		if (!PreferenceStore.getInstance().getFirstBoolean(
				"APP_FIRST_INTO_NEW_FAVORITE_ACTIVITY", true)) {
			finish();
		}
		super.onCreate(savedInstanceState);
		hideActionBar();
		gestureDetector = new GestureDetector(this, new GuideFlingListener());
		final ViewPager viewPager = (ViewPager) findViewById(R.id.guideViewPager);
		pageViews = new ArrayList<View>();
		for (int i = 0; i < pageCount; i++) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.item_new_favorite_list_guide,
					null);
			ImageView imv = (ImageView) view
					.findViewById(R.id.imvItemNewFavoriteGuide);
			imv.setImageResource(GUIDE_IMAGES[i]);
			pageViews.add(view);
		}

		startButton = (Button) findViewById(R.id.btGuide);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeGuide();
			}
		});

		if (hasMultiplePages()) {
			pointContainer = (ViewGroup) findViewById(R.id.guidePoints);
			pointViews = new ArrayList<ImageView>();
			// Dot sizes are given in dp and converted to truncated pixels. At a density of 2.0, 5,
			// 21 and 11 dp become 10, 42 and 22 px.
			int paddingWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources()
							.getDisplayMetrics());
			int pointWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 21, this.getResources()
							.getDisplayMetrics());
			int pointHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 11, this.getResources()
							.getDisplayMetrics());
			for (int i = 0; i < pageCount; i++) {
				ImageView imageView = new ImageView(this);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						pointWidth, pointHeight);
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundColor(Color.argb(0, 255, 255, 255));
				imageView.setPadding(paddingWidth, 0, paddingWidth, 0);
				pointViews.add(imageView);
				if (i == 0) {
					pointViews.get(i).setImageResource(R.drawable.point_current);
				} else {
					pointViews.get(i).setImageResource(
							R.drawable.point_unselected);
				}
				pointContainer.addView(pointViews.get(i));
			}
		}
		PagerAdapter pagerAdapter = new GuidePagerAdapter2(pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click only logs the current page index.
				AppLogger.e("CLICKING PAGER", viewPager.getCurrentItem() + "");
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageSelected(int arg0) {
				selectPage(arg0);
			}
		});
		// Sets the start button and the dots for the first page.
		selectPage(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the guide. The return value marks only the Menu key as handled, so Back and
		// every other key are reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeGuide();
		}
		return keyCode == KeyEvent.KEYCODE_MENU;
	}
}
