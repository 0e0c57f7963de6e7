/*
 * Shows the user's messages in three swipeable tabs: replies, follow-up questions and system
 * messages. Each tab is backed by a TabFragment whose unread count appears in the tab strip.
 * onCreate clears notifications, then runs findViews, setupPager and selectInitialTab in that
 * order, since each needs what the previous one built, and registers a local broadcast receiver.
 * refreshTabs rereads every tab's unread count and reloads its contents; it runs on resume, on an
 * activity result, on each new-message broadcast and after a bulk action. The bulk actions "mark
 * all read" and "delete all" go from the overflow menu through a confirm dialog to a
 * MessageActionTask.
 */
package com.lorvifen.homework.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.AnalyticsFacade;
import unnamed.AppLogger;
import unnamed.AppSetup;
import unnamed.DataStore;
import unnamed.DatabaseFactory;
import unnamed.DialogBuilder;
import unnamed.LittlePointTaskManager;
import unnamed.ListPopupMenu;
import unnamed.PostItem;
import unnamed.TabFragment;
import unnamed.ToastUtil;

public class MessageActivity extends BackActionBarActivity {

	private static final int TAB_COUNT = 3;

	private static final int MESSAGE_REQUEST_CODE = 0x6790;

	/**
	 * Every change to a tab's unread count in this class is followed by
	 * tabStrip.notifyDataSetChanged, which redraws the tab titles from the adapter's tab data.
	 */
	PagerSlidingTabStrip tabStrip;

	private DataStore listener;
	private ViewPager viewPager;
	private MessagePagerAdapter pagerAdapter;
	private NewMessageReceiver messageReceiver;
	private ArrayList<Integer> unreadCounts;
	private PopupWindow popupWindow;


	/**
	 * Builds a two-item menu below the given view. Item 0 ("all read") and item 1 ("delete all")
	 * map to action codes 1 and 2, which showConfirmDialog hands to MessageActionTask. Each item
	 * first checks whether there is anything to act on, and shows a toast instead of the dialog
	 * when there is not.
	 */
	private void showFilterMenu(View view) {
		ArrayList<ListPopupMenu.MenuItem> items = new ArrayList<ListPopupMenu.MenuItem>();
		ListPopupMenu.MenuItem item = new ListPopupMenu.MenuItem();
		item.setIconRes(R.drawable.message_all_read);
		item.setText("全部已读");
		items.add(item);
		item = new ListPopupMenu.MenuItem();
		item.setIconRes(R.drawable.message_all_delete);
		item.setText("全部删除");
		items.add(item);
		ListPopupMenu LPMenu = new ListPopupMenu(MessageActivity.this);
		LPMenu.setItems(items);
		LPMenu.setOnItemClickListener(new ListPopupMenu.OnItemClickListener() {

			@Override
			public void onItemClick(int which, ListPopupMenu.MenuItem item) {
				if (which == 0) {
					// The unread check reads the database for the current user, while the delete
					// check below asks the three fragments for their message counts.
					if (DatabaseFactory.open(getApplicationContext(), getResources().getString(R.string.db_name),
							UserInfo.getInstance().getUserId()).getUnreadCount() == 0) {
						ToastUtil.show("暂无未读消息");
					}else {
						showConfirmDialog("将消息全部标为已读", 1);
					}
				}else if (which==1) {
					if (pagerAdapter.allFragmentsEmpty()) {
						ToastUtil.show("暂无消息");
					}else {
						showConfirmDialog("将消息全部删除", 2);
					}
				}
				
			}
		});
		LPMenu.showAsDropDown(view);
	}

	/**
	 * Listens for new-message broadcasts.
	 */
	private void registerMessageReceiver() {
		// Only in-process LocalBroadcastManager broadcasts with this exact action reach the
		// receiver, and onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("MESSAGEUTIL_HAS_NEW_MESSAGE");
		messageReceiver = new NewMessageReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
	}

	private void findViews() {
		viewPager = (ViewPager) findViewById(R.id.pagerMessage);
		// Keeping TAB_COUNT pages offscreen keeps all three fragments alive, so refreshTabs can
		// reach every fragment at any time.
		viewPager.setOffscreenPageLimit(TAB_COUNT);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.messageTab);
	}

	/**
	 * When opened from a notification, shows the system message tab;
	 * otherwise shows the first tab that has unread messages, or the first tab.
	 */
	private void selectInitialTab() {
		// tabToselect stays -1 unless the activity was opened from a notification. Example: counts
		// {0, 3, 5} store 0 for tab 0, then store 3 for tab 1 and select tab 1. Counts {0, 0, 0}
		// fall through and select tab 0.
		int i, tabToselect = -1;
        int[] unread = new int[TAB_COUNT];
		boolean isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
		// The notification flag wins over any unread counts and selects tab 2, the SystemTab in
		// the adapter, without scanning.
		if (isFromNotification) {
			tabToselect = 2;
		}
		if (tabToselect == -1) {
			for (i = 0; i < TAB_COUNT; i++) {
                // Each tab's count is stored in the adapter while scanning, so tabs after the
                // first unread one keep their previous count until refreshTabs runs.
                unread[i] = pagerAdapter.fragments[i].getUnreadCount();
                pagerAdapter.setUnreadCount(i, unread[i]);
				if (unread[i] > 0) {
                    tabStrip.notifyDataSetChanged();
					viewPager.setCurrentItem((i == -1) ? 0 : i);
					return;
				}
			}
		}
        tabStrip.notifyDataSetChanged();
		viewPager.setCurrentItem((tabToselect == -1) ? 0 : tabToselect);
	}

	private void setupPager() {
		// Must run after findViews, because it uses viewPager and tabStrip found there.
		pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
	}

	/**
	 * When this activity is the only one in its task, MainActivity is started before finishing, so
	 * leaving the messages lands on the main screen instead of ending the task.
	 */
	public void returnToHome() {
		if (isTaskRoot()) {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	/**
	 * action is 1 (mark all read) or 2 (delete all); the message names all three tabs because the
	 * action covers every tab. Touches outside do not dismiss the dialog, so it ends only through
	 * a button, and confirming runs MessageActionTask with the action code.
	 */
	public void showConfirmDialog(String message, final int action) {
		final DialogBuilder builder = new DialogBuilder(MessageActivity.this);
		builder.setTitle("  " + message + "，包括：");
		builder.setMessage("回答我的、追问我的、系统消息");
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		builder.setNegativeButton("取消", new DialogBuilder.DialogButtonListener() {
			@Override
			public void onClick(Dialog dlg) {
				dlg.dismiss();
			}
		});
		builder.setPositiveButton("确定", new DialogBuilder.DialogButtonListener() {
			@Override
			public void onClick(Dialog dlg) {
				dlg.dismiss();
				MessageActionTask t = new MessageActionTask();
				t.execute(new Integer[] { action });
			}
		});
	}

	class NewMessageReceiver extends BroadcastReceiver {

		/**
		 * Refreshes the unread counts when a new message arrives.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so refreshTabs may touch the
            // pager and tab strip directly here.
            AppLogger.d("MessageActivity", "has new message");
			refreshTabs();
			LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_MESSAGE").setUpdated(true);
		}
	}

	/**
	 * Updates the unread number of every tab and reloads the tab contents.
	 */
	public void refreshTabs() {
		// Each tab's count is read from its fragment before the fragment is reloaded with an empty
		// list. pagerAdapter must already exist; this holds from onCreate onward, including the
		// onResume call that follows it.
		for (int i = 0; i < TAB_COUNT; i++) {
            pagerAdapter.setUnreadCount(i, pagerAdapter.fragments[i].getUnreadCount());
            ArrayList<PostItem> emptyData = new ArrayList<PostItem>();
            pagerAdapter.fragments[i].loadMessages(this, emptyData);
		}
        // The strip is redrawn once, after all three counts are stored, and refreshFragments runs
        // last.
        tabStrip.notifyDataSetChanged();
		pagerAdapter.refreshFragments();
	}

	public void deleteAllMessages() {
		DatabaseFactory db = DatabaseFactory.open(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
		db.deleteAll();
	}

	public void markAllMessagesRead() {
		DatabaseFactory db = DatabaseFactory
				.open(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
		db.markAllRead();
	}

	/****
	 * MessageActivity layout.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_message;
	}

	@Override
	protected void onActionBarBackClick() {
		returnToHome();
	}

	@Override
	protected void onTitleClick() {
		returnToHome();
	}

	@Override
	protected void onRight1Click() {
		// The filter menu is anchored below the right-hand text view in the title bar.
		TextView rightMenu = (TextView) findViewById(R.id.tv_message_square_filter);
		showFilterMenu(rightMenu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLogger.d("MessageActivity", "on activity result: arg0:" + requestCode + ",arg1:" + resultCode);
		refreshTabs();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("消息");
		setRightIconRes(R.drawable.message_more);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's notifications; any failure, whatever its type, is swallowed so
		// startup continues.
		try {
			nm.cancelAll();
		} catch (Throwable e) {
		}
		boolean isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
		if (isFromNotification) {
			// Example: NOTIFICATION_ID 120 gives the analytics event
			// "enter_MessageActivity_from_notification_post". A missing id becomes 0 and gives the
			// "_default" suffix.
			int notifyId = getIntent().getIntExtra("NOTIFICATION_ID", 0);
			String tip = "default";

			if (notifyId >= 100) {
				tip = "post";
			}

			DatabaseFactory.getInstance().cancelNotification(notifyId);
			AnalyticsFacade.trackEvent("enter_MessageActivity_from_notification_" + tip, this);
		}
		DatabaseFactory.getInstance().cleanUp();

		findViews();
		setupPager();
		selectInitialTab();
		
		registerMessageReceiver();
		AppSetup.init(MessageActivity.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_MESSAGE").setUpdated(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		// Only Back's down action is consumed here; other keys and Back's up action go to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			returnToHome();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume always follows onCreate, so tab counts that selectInitialTab left untouched are
		// filled in here.
		refreshTabs();
		LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_MESSAGE").setUpdated(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		tabStrip.notifyDataSetChanged();
	}

	/**
	 * Supplies the pager with three fragments built in advance and the tab strip with a map per
	 * position. Positions 0 to 2 line up across fragments, tabData and getItem.
	 */
	class MessagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.TabInfoProvider {

		/**
		 * Built once in the constructor; getItem returns these same instances, and the activity
		 * calls their methods directly through this array.
		 */
		TabFragment[] fragments = new TabFragment[TAB_COUNT];
		ArrayList<Map<String, Object>> tabData;

		public MessagePagerAdapter(FragmentManager fm) {
			super(fm);
			fragments[0] = new TabFragment.ReplyTab();
			fragments[1] = new TabFragment.FollowUpTab();
            fragments[2] = new TabFragment.SystemTab();
            initTabData();
		}

		public void initTabData() {
			// Each map holds a "title" string and a "num" unread count that starts at 0;
			// getTabInfo returns the map for a position.
			tabData = new ArrayList<Map<String, Object>>();
			Map<String, Object> tab;
			tab = new HashMap<String, Object>();
			tab.put("title", "回答我的");
			tab.put("num", 0);
			tabData.add(tab);
			tab = new HashMap<String, Object>();
			tab.put("title", "追问我的");
			tab.put("num", 0);
			tabData.add(tab);
			tab = new HashMap<String, Object>();
			tab.put("title", "系统消息");
			tab.put("num", 0);
			tabData.add(tab);
		}

		public void setUnreadCount(int i, int n) {
			// Overwrites "num" at index i, which must be 0 to 2; the strip shows the new value
			// only after its notifyDataSetChanged.
			tabData.get(i).put("num", n);
		}

		public void refreshFragments() {
			for (int i = 0; i < fragments.length; i++) {
				fragments[i].refresh();
			}
		}

		public void loadFragments() {
			for (int i = 0; i < fragments.length; i++) {
				// Runs after action 2 (delete all), before refreshTabs.
				fragments[i].onAllDeleted();
			}
		}

		public void clearFragments() {
			for (int i = 0; i < fragments.length; i++) {
				// Runs after action 1 (mark all read), before refreshTabs.
				fragments[i].onAllRead();
			}
		}
		
		public boolean allFragmentsEmpty() {
			boolean res = true;
			for (int i = 0; i < fragments.length; i++) {
				// The result stays true only if every fragment reports zero messages. Example:
				// counts {0, 2, 0} give false, so the delete confirmation is shown.
				res &= (fragments[i].getMessageCount() == 0);
			}
			return res;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public Map getTabInfo(int position) {
			return tabData.get(position);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int pos) {
			Fragment f = null;
            AppLogger.d("MessageActivity", "getItem:" + pos);
			// Positions outside 0 to 2 log a warning and yield null.
			if (pos >= 0 && pos <= TAB_COUNT - 1) {
				f = fragments[pos];
			} else {
                AppLogger.warn("MessageActivity", "imporsible:" + pos);
			}
			return f;
		}

	}

	/**
	 * doInBackground passes to runAction on a worker thread, and onPostExecute passes to
	 * onActionFinished on the UI thread. A progress dialog shows from onPreExecute until the
	 * finish step dismisses it. The result is the action code itself, so the UI step knows which
	 * fragment hook to call before refreshTabs.
	 */
	class MessageActionTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * should take actions in background.
		 */
		protected Integer runAction(Integer... params) {
			int action = params[0];
			// A code other than 1 or 2 does no database work, but the tabs are still refreshed
			// afterwards.
			if (action == 1) {
				markAllMessagesRead();
			} else if (action == 2) {
				deleteAllMessages();
			}
			return action;
		}

		/**
		 * will be executed in UI thread after the execution
		 */
		protected void onActionFinished(Integer result) {
			super.onPostExecute(result);
			dismissProgress();
			if (result == 1) {
				pagerAdapter.clearFragments();
			} else if (result == 2) {
				pagerAdapter.loadFragments();
			}
			refreshTabs();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return runAction(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onActionFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress("处理中...");
		}

	}

}
