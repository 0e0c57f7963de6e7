/*
 * Hosts the app's home screen: a FragmentTabHost whose bottom tabs show three fragments, or only
 * the first and last when the whiteboard entry is disabled. onCreate picks the starting tab name,
 * builds the tabs, starts background services and applies a TARGET_TAB extra. onResume rebuilds
 * the tabs when their count no longer matches the whiteboard setting. Tab positions shift with
 * that setting, so getTabIndex, getTabTitle and buildTabs all translate between indexes into
 * tabTitles and positions in the tab widget. Red dots on the last tab are refreshed on resume, on
 * local broadcasts and after whiteboard events.
 */
package com.lorvifen.homework.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.fragment.HomeFragment;
import com.lorvifen.homework.fragment.PersonalityFragment;
import com.lorvifen.homework.fragment.QuestionSquareFragment;
import com.lorvifen.homework.fragment.TabHostBaseFragment;
import com.lorvifen.homework.skin.entity.SkinAttrType;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AnalyticsFacade;
import unnamed.AppInfo;
import unnamed.DatabaseFactory;
import unnamed.HomeData;
import unnamed.HomePresenter;
import unnamed.LatestActivity;
import unnamed.LittlePointTaskManager;
import unnamed.LocationManager;
import unnamed.LogUtil;
import unnamed.PageTracker;
import unnamed.PreferenceStore;
import unnamed.PushHelper;
import unnamed.RefreshEvent;
import unnamed.ReportManager;
import unnamed.AppFirstRunManager;
import unnamed.SkinAttr;
import unnamed.SkinBinder;
import unnamed.SkinManager;
import unnamed.StartupHelper;
import unnamed.TaskManager;
import unnamed.TutorUtils;
import unnamed.UpdateManager;
import unnamed.WhiteboardEvent;

public class MainActivity extends ChargeBaseActivity {
    private static final String TAG = "MainActivity";

    private FragmentTabHost tabHost;
    private LayoutInflater inflater;

    private UpdateManager updateManager;
    private HomePresenter presenter;
    /**
     * Fragment classes per tab, indexed like tabTitles and tabIcons. buildTabs uses this array
     * when the stored assign mode is 0 and tabFragmentsAlt when it is 1.
     */
    private Class<?>[] tabFragments = {HomeFragment.class, QuestionSquareFragment.class, PersonalityFragment.class};
    private Class<?>[] tabFragmentsAlt = {HomeFragment.class, QuestionSquareFragment.class, PersonalityFragment.class};
    private int[] tabIcons = {R.drawable.skin_normal_bottom_tab_camera_selector,
            R.drawable.skin_normal_bottom_tab_square_selector, R.drawable.skin_normal_bottom_tab_personality_selector};
    /**
     * Titles also serve as the tab tags and as the names getTabIndex accepts, so their order must
     * match tabIcons and tabFragments.
     */
    private String[] tabTitles = {"搜题", "广场", "我的"};

    private int currentTab = 0;
    /**
     * Name of the tab buildTabs selects when it finishes. It starts at the first tab, may become
     * 辅导 in tutor modes, and is updated by switchTab and selectTabByName, so a rebuild returns to
     * the same tab.
     */
    private String currentTabName = "搜题";

    RedPointReceiver redPointReceiver;

    /**
     * Set in onSaveInstanceState and cleared in onResume or onRestoreInstanceState.
     * WhiteboardEvent rebuilds are skipped while it is set, because fragment transactions after
     * state has been saved can throw IllegalStateException.
     */
    private boolean paused = false;

    private View.OnClickListener tabReselectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtil.d(TAG, "current tab " + currentTab);
            if (currentTab == tabHost.getCurrentTab()) {
                TabHostBaseFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onTabReselected();
                }
            }
            currentTab = tabHost.getCurrentTab();
        }
    };

    private void saveFirstInstall(boolean first) {
        PreferenceStore.getInstance()
                .putFirstBoolean("FIRST_INSTALL", first)
                .commit();
    }

    /**
     * Must run before setupTabHost, since buildTabs ends by selecting getTabIndex(currentTabName).
     * 辅导 maps to the first tab without the whiteboard entry and to the second with it.
     */
    private void pickTutorTabIfTutoring() {
        if (TutorUtils.isAssignMode() || TutorUtils.isTutorMode())
            currentTabName = "辅导";
    }

    /**
     * Builds the icon-and-title indicator for index tabId in tabTitles. It also registers skin
     * binders so a theme change can swap the icon source and the text color by resource entry
     * name.
     */
    private View createTabIndicator(final int tabId) {
        View view = inflater.inflate(R.layout.item_tab_content, null);
        ImageView ivIndicator = (ImageView) view.findViewById(R.id.ivItemTabContent);
        TextView tvIndicator = (TextView) view.findViewById(R.id.tvItemTabContent);
        ivIndicator.setImageResource(tabIcons[tabId]);
        tvIndicator.setText(tabTitles[tabId]);
        try {
            // for theme
            List<SkinBinder> binders;
            binders = SkinManager.getInstance().getSkinBinders(this);
            // The per-activity binder list is created once and stored with SkinManager, so later
            // indicators append to the same list.
            if (binders == null) {
                binders = new ArrayList<>();
                SkinManager.getInstance().addSkinBinders(this, binders);
            }
            Map<SkinAttrType, SkinAttr> map = new HashMap<>();
            int normalResId = tabIcons[tabId];
            String entryName = ivIndicator.getResources().getResourceEntryName(normalResId);
            map.put(SkinAttrType.SRC, new SkinAttr(SkinAttrType.SRC, entryName));
            SkinBinder binder = new SkinBinder(ivIndicator, map);
            binders.add(binder);

            map = new HashMap<>();
            entryName = tvIndicator.getResources().getResourceEntryName(R.drawable.skin_normal_bottom_tab_text_color_selector);
            map.put(SkinAttrType.TEXT_COLOR, new SkinAttr(SkinAttrType.TEXT_COLOR, entryName));
            binder = new SkinBinder(tvIndicator, map);
            binders.add(binder);
            // Without this, an indicator built after a skin switch would keep default resources
            // until the next apply.
            if (SkinManager.getInstance().isSkinChanged()) {
                SkinManager.getInstance().applySkin(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return view;
    }

    private void setupTabHost() {
        hideActionBar();
        inflater = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realTabContent);

        buildTabs();
    }

    /**
     * Recreates every tab from scratch, so it can run again whenever the whiteboard setting
     * changes. It ends by selecting the tab named by currentTabName.
     */
    private void buildTabs() {
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        // With the entry enabled the loop below visits i = 0, 1, 2. Without it the step from 0 is
        // 2, so the loop visits 0 and then 2, and stops at 3.
        boolean hasWhiteboardEntry = AppFirstRunManager.getInstance().isWhiteboardEnabled();
        // Without the whiteboard entry the second tab is skipped
        for (int i = 0; i < tabTitles.length; i += (hasWhiteboardEntry ? 1 : (0 == i ? 2 : 1))) {
            try {
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]);
                tabSpec.setIndicator(createTabIndicator(i));

                // Read once per tab: 0 selects tabFragments and 1 selects tabFragmentsAlt.
                int assignMode = PreferenceStore.getInstance().getFirstInt("whiteborad_assign_mode", 0);
                if (assignMode == 0)
                    tabHost.addTab(tabSpec, tabFragments[i], null);
                else if (assignMode == 1)
                    tabHost.addTab(tabSpec, tabFragmentsAlt[i], null);
                // Widget positions differ from tabTitles indexes when a tab is skipped: without
                // the entry, title index 2 lands at widget child 1. The same position goes to
                // TabClickListener, so clicks compare against getCurrentTab correctly.
                View v = tabHost.getTabWidget().getChildAt(hasWhiteboardEntry ? i : ((0 == i) ? 0 : i - 1));
                v.setBackgroundColor(0x0000);
                v.setOnClickListener(new TabClickListener(hasWhiteboardEntry ? i : ((0 == i) ? 0 : (i - 1))));
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                break;
            }
        }
        // Divider drawables are removed only on API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tabHost.getTabWidget().setDividerDrawable(null);
        tabHost.setCurrentTab(getTabIndex(currentTabName));
    }

    private void startLocation() {
        // Start the location service
        try {
            LocationManager.getInstance().start();
        } catch (Exception exp) {
            LogUtil.e(TAG, "StaringBaiduLocationService, error: " + exp.toString());
        }
    }

    /**
     * The personality tab is always the last widget child: index 2 with the whiteboard entry and 1
     * without. Count minus one therefore reaches it in both layouts.
     */
    private void updatePersonalityRedPoint() {
        boolean showPersonalityRedPoint = false;
        if (LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_PERSONALITY").isShown()) {
            showPersonalityRedPoint = true;
        }
        setTabRedPoint(tabHost.getTabWidget().getTabCount() - 1, showPersonalityRedPoint, "personality");
    }

    /**
     * Listens on the local broadcast bus for both the red-point action and the new-message action.
     * onDestroy unregisters the receiver.
     */
    private void registerRedPointReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.lorvifen.homework.utils.redpoint");
        intentFilter.addAction("MESSAGEUTIL_HAS_NEW_MESSAGE");
        redPointReceiver = new RedPointReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(redPointReceiver, intentFilter);
    }

    /**
     * Looks up the fragment by the current tab's tag, which is its title. The result is null when
     * no fragment carries that tag, and every tab fragment must extend TabHostBaseFragment for the
     * cast.
     */
    private TabHostBaseFragment getCurrentFragment() {
        return (TabHostBaseFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }

    /**
     * Converts a widget position into a title. Without the whiteboard entry, positions past 0 skip
     * 広場's slot, so position 1 yields 我的.
     */
    public String getTabTitle(int currentTab) {
        return AppFirstRunManager.getInstance().isWhiteboardEnabled() || (0 == currentTab) ? tabTitles[currentTab] : tabTitles[currentTab + 1];
    }

    /**
     * Null until onCreate has created the presenter.
     */
    public HomeData getHomeData() {
        return (presenter == null) ? null : presenter.getHomeData();
    }

    public LatestActivity getLatestActivity() {
        HomeData data = getHomeData();
        return data == null ? null : data.getLatestActivity();
    }

    /**
     * The index is a widget position. An index with no tab view changes nothing.
     */
    public void setTabRedPoint(int index, boolean show, String key) {
        View v = tabHost.getTabWidget().getChildTabViewAt(index);
        if (v != null) {
            ((ImageView) v.findViewById(R.id.tab_content_redpoint)).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    /**
     * Takes a widget position and treats -1 as the first tab. It records the new currentTabName
     * only when the tab actually changes.
     */
    public void switchTab(int id) {
        if (id == -1) id = 0;
        if (tabHost.getCurrentTab() != id) {
            tabHost.setCurrentTab(id);

            currentTabName = getTabTitle(id);
        }
    }

    // Maps a tab name to its index in the tab widget
    public int getTabIndex(String target) {
        // Names not listed fall through to 0, and target must not be null because the switch
        // dereferences it. Without the whiteboard entry, 广场 and 辅导 map to 0, and 我的 and 直播 map to
        // 1.
        int switchId = 0;
        switch (target) {
            case "搜题":
                switchId = 0;
                break;
            case "广场":
                switchId = AppFirstRunManager.getInstance().isWhiteboardEnabled() ? 1 : 0;
                break;
            case "我的":
                switchId = AppFirstRunManager.getInstance().isWhiteboardEnabled() ? 2 : 1;
                break;
            case "直播":
                switchId = AppFirstRunManager.getInstance().isWhiteboardEnabled() ? 2 : 1;
                break;
            case "辅导":
                switchId = AppFirstRunManager.getInstance().isWhiteboardEnabled() ? 1 : 0;
                break;
        }
        return switchId;
    }

    /**
     * Does nothing until setupTabHost has created the tab host.
     */
    public void selectTabByName(String target) {
        if (tabHost != null) {
            tabHost.setCurrentTab(getTabIndex(target));
            currentTabName = target;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification id 3 tags the analytics event as user_callback, id 4 as update_hint, and
        // any other id as default.
        if (getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
            int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", 0);
            String tag = "default";
            if (notificationId == 3) {
                tag = "user_callback";
            } else if (notificationId == 4) {
                tag = "update_hint";
            }
            AnalyticsFacade.trackEvent(
                    "enter_MainActivity_from_notification_"+tag ,
                    this);
        }

        pickTutorTabIfTutoring();
        // Order matters here: the tabs need the tutor tab name from the line above, and the
        // TARGET_TAB handling below needs the tab host already built.
        setupTabHost();
        presenter = new HomePresenter();
        presenter.load();
        TaskManager.getInstance().start();
        updateManager = new UpdateManager(this);
        saveFirstInstall(false);
        startLocation();
        registerRedPointReceiver();
        StartupHelper.init();
        AppInfo.initServices(this);
        PushHelper.register(this);

        // A tab name passed in the starting intent overrides the initial selection.
        if (getIntent().hasExtra("TARGET_TAB")) {
            selectTabByName(getIntent().getStringExtra("TARGET_TAB"));
        }

        ReportManager.getInstance().flush();
        ReportManager.getInstance().sync();

        DatabaseFactory.getInstance().clearCache(4);
        DatabaseFactory.getInstance().clearCache(3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsFacade.uploadIfConnected();
        // Balances the registerRedPointReceiver call made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redPointReceiver);
    }

    @Override
    public void onEvent(RefreshEvent event) {
        // Only the personality fragment reacts to this event; other tabs ignore it.
        if (tabHost == null || !(getCurrentFragment() instanceof PersonalityFragment))
            return;
        // trigger personality startPendingActivity
        ((PersonalityFragment) getCurrentFragment()).startPendingActivity();
    }

    /**
     * Rebuilds only while the activity is resumed. onPause disables the tab widget and
     * onSaveInstanceState sets paused, so either check skips the rebuild.
     */
    public void onEvent(WhiteboardEvent event) {
        if (tabHost == null || paused)
            return;
        if (tabHost.getTabWidget() != null && (tabHost.getTabWidget().isEnabled())) {
            buildTabs();
            updatePersonalityRedPoint();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The visible fragment gets the key first, and default handling runs only if the fragment
        // declines it.
        TabHostBaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.handleKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tabHost == null || tabHost.getTabWidget() == null) return;
        // A disabled widget tells the WhiteboardEvent handler that the activity is no longer in
        // the foreground.
        tabHost.getTabWidget().setEnabled(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        paused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // updateManager is created in onCreate, which always runs before onResume.
        updateManager.update();
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(true);
            // The XOR is true when the tab count disagrees with the setting: 3 tabs with the entry
            // disabled, or 2 tabs with it enabled. Either case rebuilds the tabs.
            boolean rebuild = (tabHost.getTabWidget().getTabCount() == 3);
            rebuild = rebuild ^ AppFirstRunManager.getInstance().isWhiteboardEnabled();
            if (rebuild) {
                buildTabs();
            }
        }

        if(LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_MESSAGE").isShown()
                && DatabaseFactory.getDatabase(getApplicationContext(), getResources().getString(R.string.db_name),
                UserInfo.getInstance().userID).getUnreadCount() == 0) {
            LittlePointTaskManager.getInstance().getTask("LITTLE_POINT_MESSAGE").setShown(true);
        }

        // Red points are refreshed on every resume, which also covers tab views just recreated by
        // buildTabs.
        updatePersonalityRedPoint();
        PageTracker.track(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        paused = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        UserInfo.getInstance().checkInstallId(this);
    }

    /**
     * Click handler for one tab indicator, holding that tab's widget position. Clicking the
     * current tab asks its fragment to handle reselection; clicking any other tab switches to it.
     */
    class TabClickListener implements View.OnClickListener {

        int index;

        public TabClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View arg0) {
            LogUtil.d(TAG, "current tab " + currentTab);

            if (tabHost.getCurrentTab() == index) {
                TabHostBaseFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onTabReselected();
                }
            } else {
                switchTab(index);
            }
        }
    }

    /**
     * Runs for either registered action. It refreshes the tab dot, and also the fragment's own
     * dots when the personality tab is showing.
     */
    class RedPointReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updatePersonalityRedPoint();
            if (getCurrentFragment() instanceof PersonalityFragment) {
                ((PersonalityFragment)getCurrentFragment()).updateRedPoints();
            }
        }
    }
}
