package com.lorvifen.homework.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.PostItem;
import unnamed.TabFragment;
import unnamed.DatabaseFactory;
import unnamed.LittlePointTaskManager;
import unnamed.Logger;
import unnamed.DialogBuilder;
import unnamed.ToastUtil;

public class MessagePagerFragment extends TabHostBaseFragment {
    private static final int PAGE_COUNT = 3;
    private ViewPager pager;
    private ImageButton optionsButton;
    private PagerSlidingTabStrip tabStrip;
    private MessagePagerAdapter pagerAdapter;
    private PopupWindow popupWindow;

    private void showPopupMenu(View v) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_mes, null);
        LinearLayout ll_AlreadyRead = (LinearLayout) contentView.findViewById(R.id.ll_mess_all_read);
        LinearLayout ll_delete = (LinearLayout) contentView.findViewById(R.id.ll_mess_all_delete);
        ll_AlreadyRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The unread check opens the database under the db_name resource, while
                // markAllAsRead and deleteAllMessages open "video_storage" with UserInfo.userID.
                if (DatabaseFactory.getInstance(LorvifenApplication.getInstance(),
                        getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                        .getUnreadCount() == 0) {
                    // With nothing unread, a toast is shown instead of the confirm dialog, so
                    // MessageActionTask is never started.
                    ToastUtil.show("暂无未读消息");
                } else
                    showConfirmDialog("将消息全部标为已读", 1);
            }
        });
        ll_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Deletion is offered only if at least one tab reports messages.
                if (pagerAdapter.hasNoMessages()) {
                    ToastUtil.show("暂无消息");
                } else
                    showConfirmDialog("将消息全部删除", 2);

            }
        });
        popupWindow = new PopupWindow(contentView);
        // 170dp is converted to pixels for the current screen density. At density 2.0 this gives
        // 340px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170,
                getResources().getDisplayMetrics());
        popupWindow.setWidth(width);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pop_mess));
        // A focusable popup takes input so that a tap outside or Back dismisses it. Outside
        // touches are not passed through to the views behind it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAsDropDown(v);

    }

    private void selectInitialTab() {
        int hasUnreadTabId = -1;
        final int[] counts = new int[PAGE_COUNT];
        for (int i = 0; i < PAGE_COUNT; i++) {
            counts[i] = pagerAdapter.pages[i].getUnreadCount();
            pagerAdapter.setTabCount(i, counts[i]);
            // Only the first tab with a positive unread count is kept. With counts {0, 4, 2}, tab
            // 1 is chosen.
            if (hasUnreadTabId == -1 && counts[i] > 0)
                hasUnreadTabId = i;
        }
        tabStrip.notifyDataSetChanged();
        // With no unread messages anywhere, the pager falls back to the first tab.
        if (hasUnreadTabId == -1)
            hasUnreadTabId = 0;
        pager.setCurrentItem(hasUnreadTabId);
    }

    @Override
    protected void initViews(View rootView) {
        pager = (ViewPager) rootView.findViewById(R.id.pagerMessage);// viewpager
        // A limit equal to PAGE_COUNT keeps all three tab fragments alive. reloadData and the
        // adapter loops call into every page directly and rely on them staying created.
        pager.setOffscreenPageLimit(PAGE_COUNT);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.messageTab);
        optionsButton = (ImageButton) rootView.findViewById(R.id.imbMessagePagerOptions);
    }

    public void showConfirmDialog(String title, final int action) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        // The title is prefixed with two spaces and ends with "，包括：", which the message text then
        // lists.
        String str = "  " + title + "，包括：";
        builder.setTitle(str);
        builder.setMessage("回答我的、追问我的、系统消息");
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

        // This runs after dlg.show(). If DialogBuilder copies its buttons in create(), neither
        // this nor the "确定" handler takes effect, and the action task is never started.
        builder.setNegativeButton("取消", new DialogBuilder.DialogButtonListener() {

            @Override
            public void onClick(Dialog btn) {
                btn.dismiss();

            }
        });
        builder.setPositiveButton("确定", new DialogBuilder.DialogButtonListener() {

            @Override
            public void onClick(Dialog btn) {
                btn.dismiss();
                new MessageActionTask().execute(action);
            }
        });
    }

    /***
     *
     * for message confirm dialog action
     */
    class MessageActionTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog("处理中...");
        }

        /**
         * Runs on the background thread. Only actions 1 (mark all read) and 2 (delete all) do
         * anything, and the code is returned unchanged for onPostExecute.
         */
        protected Integer runAction(Integer... command) {
            int action = command[0];
            if (action == 1) {
                markAllAsRead();
            } else if (action == 2) {
                deleteAllMessages();
            }
            return action;
        }

        /**
         * Runs on the UI thread after doInBackground. The adapter pages are refreshed or cleared
         * first, then reloadData recounts the tabs.
         */
        protected void onActionResult(Integer action) {
            // This calls AsyncTask's own onPostExecute directly, which skips the overridden one
            // and so cannot recurse.
            super.onPostExecute(action);
            dismissLoadingDialog();
            if (action == 1) {// 标记已读
                pagerAdapter.refreshAll();
            } else if (action == 2) {// 删除
                pagerAdapter.deleteAll();
            }
            reloadData();
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return runAction(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onActionResult(integer);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pager_message;
    }

    @Override
    protected void setupViews() {
        // The child FragmentManager ties the tab fragments to this fragment's lifecycle rather
        // than the activity's.
        pagerAdapter = new MessagePagerAdapter(this.getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(pager);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(optionsButton);
            }
        });
        // selectInitialTab reads counts from pagerAdapter and tabStrip, so it must run after both
        // are set up.
        selectInitialTab();

    }

    /**
     * For each page, the tab badge is set from the page's unread count, then the page is handed an
     * empty list. After that, the strip redraws and every page is marked read.
     */
    public void reloadData() {
        for (int i = 0; i < PAGE_COUNT; i++) {
            pagerAdapter.setTabCount(i, pagerAdapter.pages[i].getUnreadCount());
            pagerAdapter.pages[i].loadData(getActivity(), new ArrayList<PostItem>());
        }
        tabStrip.notifyDataSetChanged();
        // Pages are marked read only after their unread counts were copied into the tab badges
        // above, so the badges still show the counts from before.
        pagerAdapter.markAllRead();
        LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_MESSAGE").setValue(true);
    }

    public void markAllAsRead() {
        DatabaseFactory.getInstance(LorvifenApplication.getInstance(), "video_storage",
                UserInfo.getInstance().userID).markAllRead();
    }

    public void deleteAllMessages() {
        DatabaseFactory.getInstance(LorvifenApplication.getInstance(), "video_storage",
                UserInfo.getInstance().userID).deleteAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
        // All of the app's notifications are cleared whenever this screen resumes, not only
        // message notifications.
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    class MessagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.TabInfoProvider {
        TabFragment[] pages;
        ArrayList<Map<String, Object>> tabData;

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
            pages = new TabFragment[PAGE_COUNT];
            pages[0] = new TabFragment.AnswerTab();
            pages[1] = new TabFragment.FollowUpTab();
            pages[2] = new TabFragment.SystemTab();
            initTabData();
        }

        @Override
        public Map getTabInfo(int position) {
            return tabData.get(position);
        }

        public void initTabData() {
            tabData = new ArrayList<Map<String, Object>>();
            // Each tab gets its own map. setTabCount updates the "num" entry in place, and the
            // order of the maps matches the pages array.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", "回答我的");
            map.put("num", 0);
            tabData.add(map);
            map = new HashMap<String, Object>();
            map.put("title", "追问我的");
            map.put("num", 0);
            tabData.add(map);
            map = new HashMap<String, Object>();
            map.put("title", "系统消息");
            map.put("num", 0);
            tabData.add(map);

        }

        public void setTabCount(int position, int count) {
            Map<String, Object> map = tabData.get(position);
            map.put("num", count);
        }

        public void markAllRead() {
            for (int i = 0; i < pages.length; i++) {
                pages[i].markAllRead();
            }
        }

        public void deleteAll() {
            for (int i = 0; i < pages.length; i++) {
                pages[i].deleteAll();
            }

        }

        public void refreshAll() {
            for (int i = 0; i < pages.length; i++) {
                pages[i].refresh();
            }
        }

        public boolean hasNoMessages() {
            boolean hasnot = true;
            for (int i = 0; i < pages.length; i++) {
                // The non-short-circuit & asks every page for its message count even after one
                // page is non-empty. The result is true only when all three pages report zero.
                hasnot = hasnot & pages[i].getMessageCount() == 0;
            }
            return hasnot;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Logger.d("MessageActivity", "getItem:" + position);
            TabFragment fragment = null;
            // The upper bound is hard-coded to match PAGE_COUNT and the three pages built in the
            // constructor. Any other position returns null.
            if (position >= 0 && position <= 2) {
                fragment = pages[position];
            } else {
                Logger.e("MessageActivity", "imporsible:" + position);
            }
            return fragment;
        }
    }

}
