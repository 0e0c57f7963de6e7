/*
 * Builds the personal tab: a header showing login state (name, info line, avatar, badge, level),
 * nine configurable menu rows, red dots, and taps that open other screens, sending the user to
 * registration first where login is required. initViews finds the views and wraps the nine rows in
 * a PersonalityItemConfig, whose arrays pair each row, by position, with its own keys in the
 * "CONFIG_SP_PERSONALITY" preferences. onResume redraws from cached state, then starts a user-info
 * fetch whose callback redraws again, and updates the red dots. A receiver registered in onCreate
 * for ACTION_PERSONALITY re-applies the row config. pendingActivity keeps a screen asked for
 * before login so startPendingActivity can open it.
 */
package com.lorvifen.homework.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.activity.BrowserNewActivity;
import com.lorvifen.homework.activity.ChineseCompositionMainActivity;
import com.lorvifen.homework.activity.EnglishCompositionMainActivity;
import com.lorvifen.homework.activity.EnglishDictionaryActivity;
import com.lorvifen.homework.activity.HelpActivity;
import com.lorvifen.homework.activity.MallActivity;
import com.lorvifen.homework.activity.MessageActivity;
import com.lorvifen.homework.activity.PersonalityDetailActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.activity.SettingsActivity;
import com.lorvifen.homework.activity.SkinActivity;
import com.lorvifen.homework.activity.WPayChargeActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.LejentUtils.LoginStatus;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.FcloverView;
import com.lorvifen.homework.view.PersonalityItemView;
import com.lorvifen.homework.view.VView;

import java.util.ArrayList;
import java.util.List;

import unnamed.UserInfoTask;
import unnamed.AvatarLoader;
import unnamed.DuoMengAds;
import unnamed.DbFileUtils;
import unnamed.RedPointManager;
import unnamed.PrefsHelper;

/**
 * 个性化模块
 */
public class PersonalityFragment extends TabHostBaseFragment {

    private LinearLayout userDetailLayout; // 个人详细信息
    private RelativeLayout feedbackLayout; // 反馈帮助
    private ImageButton settingButton; // 设置
    private TextView usernameView; // 用户名
    private TextView infoView; // 用户信息显示
    private VView userIconView; // 个人头像

    private ImageView vBadgeView; // V标志
    private FcloverView fcloverView; // 四叶草等级
    private RelativeLayout messageLayout;//我的消息点击布局
    private ImageView messageRedPoint;//消息小红点
    /**
     * Course entry and its dot: updateCourseRedPoint shows or hides the whole layout, and
     * updateRedPoints sets the dot from a preference flag.
     */
    private LinearLayout courseLayout;
    private ImageView courseRedPoint;
    private PersonalityItemView chineseCompositionItem;//语文作文跳转
    private PersonalityItemView englishCompositionItem;//英文作文跳转
    private PersonalityItemView englishDictionaryItem;//查单词跳转

    /**
     * These nine rows are added to the config list in this order, so the row at position i reads
     * every PersonalityItemConfig array at index i. Reordering them would give a row another row's
     * texts, icons and links.
     */
    private PersonalityItemView walletItem;
    private PersonalityItemView mallItem;
    private PersonalityItemView friendItem;
    private PersonalityItemView skinItem;
    private PersonalityItemView item1;
    private PersonalityItemView item2;
    private PersonalityItemView item3;
    private PersonalityItemView item4;
    private PersonalityItemView item5;

    /**
     * Set to the hosting activity in onCreate. It is used for the receiver, for intents and for
     * preferences, so it must be set before PersonalityItemConfig is built, because that
     * constructor opens preferences through it.
     */
    private Context appContext;
    private PersonalityReceiver receiver;
    /**
     * Senders must use this constant, since the receiver's filter matches only this exact string.
     */
    public static final String ACTION_PERSONALITY = "ACTION_PERSIONALITY";
    private PersonalityItemConfig itemConfig;
    /**
     * Screen to open after a login that startActivityWithLogin sent the user to; null when there
     * is none.
     */
    Class<?> pendingActivity = null; //准备启动的activity

    /**
     * Registered only for ACTION_PERSONALITY, so every such broadcast re-reads all row settings
     * from preferences. The intent's extras are ignored.
     */
    public class PersonalityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 接受到所有广播时，都更新一次UI
            if (itemConfig != null) {
                itemConfig.refreshItems();
            }
        }
    }

    /**
     * 处理用户头像
     */
    private void refreshUserIcon() {
        // The anonymous status gets a fixed drawable. Every other status, including logged-out
        // ones that are not anonymous, loads the avatar URL from UserInfo.
        if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ANONYMOUS_USER_S) {
            userIconView.setImageResource(R.drawable.icon_main_menu_persion_log);
        } else {
            AvatarLoader.load(userIconView, UserInfo.getInstance().iconURL, UserInfo.getInstance().getCertify());
            // The badge is only ever made visible here. Nothing in this method hides it again.
            if (UserInfo.getInstance().getCertify() == VView.V.RENZHENG)
                vBadgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches user info, then redraws from the callback, so a resume first shows cached data and
     * then whatever the fetch brought back.
     */
    private void checkLoginState() {
        UserInfoTask task = new UserInfoTask();
        task.setCallback(new UserInfoTask.Callback() {

            @Override
            public void onFinish() {
                refreshLoginState();
            }
        });
        task.fetchUserInfo();
    }

    /**
     * 刷新页面登录状态显示姓名，ID和头像
     */
    private void refreshLoginState() {
        // Only ACCOUNT_LOGIN_SUCCESS_S counts as logged in. Anonymous and every other status take
        // the logged-out branch.
        if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            showLoggedInState();
        } else {
            showLoggedOutState();
        }

        // 更新个人详细信息
        if (itemConfig != null) {
            itemConfig.refreshItems();
        }
    }

    private void showLoggedInState() {
        final UserInfo info = UserInfo.getInstance();

        usernameView.setText(info.getName());

        if (itemConfig != null) {
            String loginText = itemConfig.getLoginText();
            // Show type 3 hides the info line for good. It is written when the user taps the
            // header while the type is 1 (see bindListeners). With the default type 2, the text
            // shows whenever it is non-empty.
            if (TextUtils.isEmpty(loginText) || itemConfig.getLoginShowType() == 3) {
                infoView.setVisibility(View.GONE);
            } else {
                infoView.setText(loginText);
                infoView.setVisibility(View.VISIBLE);
            }

            // Lets the mall row show the account balance when its configuration allows it.
            itemConfig.updateBalance(true);
        }

        fcloverView.setLevel(info.getFcloverLevel(), null);

        refreshUserIcon();
    }

    private void showLoggedOutState() {
        usernameView.setText("登录/注册");

        if (itemConfig != null) {
            String unloginText = itemConfig.getUnloginText();
            // Same rule as the logged-in case, but using the logged-out text and show type stored
            // under their own keys.
            if (TextUtils.isEmpty(unloginText) || itemConfig.getUnloginShowType() == 3) {
                infoView.setVisibility(View.GONE);
            } else {
                infoView.setText(unloginText);
                infoView.setVisibility(View.VISIBLE);
            }

            // Passing false clears the mall row's right text instead of showing a balance.
            itemConfig.updateBalance(false);
        }

        refreshUserIcon();
    }

    /**
     * 根据是否有精品课程显示课程入口
     */
    private void updateCourseRedPoint() {
        // Only a stored value of 1 shows the entry. A missing key reads as 0 and hides it, as does
        // any other number.
        boolean hasCourse = PrefsHelper.getInstance().getFirstInt("whiteborad_has_quality_course", 0) == 1 ? true : false;

         courseLayout.setVisibility(hasCourse ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initViews(View rootView) {

        //课程是否是新，小红点
        courseLayout = (LinearLayout) rootView.findViewById(R.id.item_course_layout);
        courseRedPoint = (ImageView) rootView.findViewById(R.id.item_course_redpoint);
        // The tap only hides the dot on screen and stores nothing. updateRedPoints reads the
        // LITTLE_POINT_COURSE preference again on the next resume and can show the dot again.
        courseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                courseRedPoint.setVisibility(View.GONE);
            }
        });
        usernameView = (TextView) rootView.findViewById(R.id.tvPersonalityUsername);
        infoView = (TextView) rootView.findViewById(R.id.tv_info);
        userIconView = (VView) rootView.findViewById(R.id.ivPersonalityUserIcon);
        userDetailLayout = (LinearLayout) rootView.findViewById(R.id.llPersonalityUserDetail);
        settingButton = (ImageButton) rootView.findViewById(R.id.btn_setting);
        vBadgeView = (ImageView) rootView.findViewById(R.id.ivV);
        fcloverView = (FcloverView) rootView.findViewById(R.id.ivFclover);
        messageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_person_message);
        feedbackLayout = (RelativeLayout) rootView.findViewById(R.id.rl_feed_back);

        // The three composition and dictionary rows get fixed icons, texts and targets here. They
        // are not in the config list, so preferences never change them.
        chineseCompositionItem = (PersonalityItemView) rootView.findViewById(R.id.item_chinese_composition);
        chineseCompositionItem.setLeftIconRes(R.drawable.search_yuwen);
        chineseCompositionItem.setLeftText("语文作文");
        chineseCompositionItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChineseCompositionMainActivity.class));
            }
        });

        englishCompositionItem = (PersonalityItemView) rootView.findViewById(R.id.item_english_composition);
        englishCompositionItem.setLeftIconRes(R.drawable.search_yinyu);
        englishCompositionItem.setLeftText("英文作文");
        englishCompositionItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EnglishCompositionMainActivity.class));
            }
        });

        englishDictionaryItem = (PersonalityItemView) rootView.findViewById(R.id.item_english_dictionary);
        englishDictionaryItem.setLeftIconRes(R.drawable.icon_dictionary);
        englishDictionaryItem.setLeftText("查单词");
        englishDictionaryItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls prepareDatabase only when dictionary.db is missing from the app's database
                // directory. The dictionary screen opens in both cases.
                if (!getContext().getDatabasePath("dictionary.db").exists()) {
                    DbFileUtils.prepareDatabase("dictionary.db");
                }
                startActivity(new Intent(getActivity(), EnglishDictionaryActivity.class));
            }
        });
        // Positions 0 to 8 of this list are the indexes PersonalityItemConfig uses in its key
        // arrays.
        List<PersonalityItemView> list = new ArrayList<PersonalityItemView>();

        walletItem = (PersonalityItemView) rootView.findViewById(R.id.item_wallet);
        list.add(walletItem);

        mallItem = (PersonalityItemView) rootView.findViewById(R.id.item_mall);
        list.add(mallItem);

        friendItem = (PersonalityItemView) rootView.findViewById(R.id.item_friend);
        list.add(friendItem);

        skinItem = (PersonalityItemView) rootView.findViewById(R.id.item_skin);
        list.add(skinItem);

        item1 = (PersonalityItemView) rootView.findViewById(R.id.item_1);
        list.add(item1);

        item2 = (PersonalityItemView) rootView.findViewById(R.id.item_2);
        list.add(item2);

        item3 = (PersonalityItemView) rootView.findViewById(R.id.item_3);
        list.add(item3);

        item4 = (PersonalityItemView) rootView.findViewById(R.id.item_4);
        list.add(item4);

        item5 = (PersonalityItemView) rootView.findViewById(R.id.item_5);
        list.add(item5);


            // Built only after every row is in the list. Its constructor needs appContext already
            // set by onCreate.
            itemConfig = new PersonalityItemConfig(list);

        // Looked up last, after every view updateRedPoints touches. A non-null value there
        // therefore means the others have been looked up as well.
        messageRedPoint = (ImageView) rootView.findViewById(R.id.iv_person_redpoint_message);

        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(rootView.findViewById(R.id.statusbar_personality));
    }

    /**
     * 判断跟着需不需要登录而进行相关的动作。
     *
     * @param activityClass    跳转目的activity
     * @param needLogin 是否需要登录
     */
    public void startActivityWithLogin(Class<?> activityClass, boolean needLogin) {
        // With needLogin false the target opens whatever the login status. For example, needLogin
        // true with an anonymous user and WPayChargeActivity stores that class in pendingActivity
        // and opens RegisterActivity. For PersonalityDetailActivity, pendingActivity is set to
        // null instead, so no screen is remembered.
        if (needLogin && LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {// 如没登陆。
            if (activityClass != PersonalityDetailActivity.class) { //登录完启动相应activity
                this.pendingActivity = activityClass;
            } else {
                this.pendingActivity = null;
            }
            startActivity(new Intent(appContext, RegisterActivity.class));
        } else {// 登陆了直接启动相应activity
            // On this path pendingActivity is left as it was. The value is cleared only when a
            // login-required call is made for PersonalityDetailActivity.
            startActivity(new Intent(appContext, activityClass));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personality_new;
    }

    @Override
    protected void bindListeners() {
        // Each listener is guarded against a missing view, except the settings button, which is
        // assumed present.
        if (userDetailLayout != null)
            userDetailLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (itemConfig != null) {
                        // The two conditions test opposite login states, so at most one applies
                        // per tap. Example: logged in with login show type 1 saves 3, and from
                        // then on showLoggedInState keeps the info line hidden. Types 2 and 3 are
                        // left unchanged.
                        if (itemConfig.getLoginShowType() == 1 &&
                                LorvifenApplication.getInstance().getLoginStatus() ==
                                        LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                            itemConfig.saveLoginShowType(3);
                            infoView.setVisibility(View.GONE);
                        }

                        if (itemConfig.getUnloginShowType() == 1 &&
                                LorvifenApplication.getInstance().getLoginStatus() !=
                                        LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                            itemConfig.saveUnloginShowType(3);
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Needs login. If the user is not logged in, registration opens and no pending
                    // screen is kept.
                    startActivityWithLogin(PersonalityDetailActivity.class, true);
                }
            });

        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings, the mall, messages, skins and help all open without a login check.
                startActivityWithLogin(SettingsActivity.class, false);
            }
        });

        if (walletItem != null)
            walletItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityWithLogin(WPayChargeActivity.class, true);
                }
            });

        if (friendItem != null)
            friendItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This tap only marks the friend dot as clicked. No screen is opened here, and
                    // position 2 never gets a web link from the config.
                    RedPointManager.getInstance().getPoint("LITTLE_POINT_FRIEND").setClicked(true);
                }
            });

        if (mallItem != null)
            mallItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The screen is started first, and then the mall dot is marked clicked. The
                    // row's own dot is read from LITTLE_POINT_MALL_BASE, a different key.
                    startActivityWithLogin(MallActivity.class, false);
                    RedPointManager.getInstance().getPoint("LITTLE_POINT_MALL").setClicked(true);
                }
            });

        if (messageLayout != null)
            messageLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityWithLogin(MessageActivity.class, false);
                }
            });
        if (skinItem != null)
            skinItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityWithLogin(SkinActivity.class, false);
                    RedPointManager.getInstance().getPoint("LITTLE_POINT_SKIN").setClicked(true);
                }
            });

        if (feedbackLayout != null)
            feedbackLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityWithLogin(HelpActivity.class, false);
                }
            });
    }

    /**
     * 更新小红点
     */
    public void updateRedPoints() {
        // This single null check stands for all the views below, which initViews looks up before
        // messageRedPoint.
        if (messageRedPoint != null) {
            //我的消息小红点
            boolean redPointClose = RedPointManager.getInstance().getPoint("LITTLE_POINT_MESSAGE").isShow();
            messageRedPoint.setVisibility(redPointClose ? View.VISIBLE : View.GONE);

            // Read from preferences, not RedPointManager. A missing value defaults to true, so the
            // course dot shows until false is stored.
            boolean redPointColseState = PrefsHelper.getInstance().getFirstBoolean("LITTLE_POINT_COURSE", true);
            courseRedPoint.setVisibility(redPointColseState ? View.VISIBLE : View.GONE);

            boolean mallPointBase = RedPointManager.getInstance().getPoint("LITTLE_POINT_MALL_BASE").isShow();
            this.mallItem.setRedPointVisible(mallPointBase);

            //充值
            boolean chargeState = RedPointManager.getInstance().getPoint("LITTLE_POINT_CHARGE").isShow();
            walletItem.setRedPointVisible(chargeState);

            //动态
            boolean friendState = RedPointManager.getInstance().getPoint("LITTLE_POINT_FRIEND").isShow();
            friendItem.setRedPointVisible(friendState);

            //1
            boolean pointOne = RedPointManager.getInstance().getPoint("LITTLE_POINT_ONE").isShow();
            // Rows 1 to 5 use the same LITTLE_POINT_* names as POINT_KEYS in the config, which a
            // web-link tap marks as clicked.
            item1.setRedPointVisible(pointOne);

            boolean pointTwo = RedPointManager.getInstance().getPoint("LITTLE_POINT_TWO").isShow();
            item2.setRedPointVisible(pointTwo);

            boolean pointThree = RedPointManager.getInstance().getPoint("LITTLE_POINT_THREE").isShow();
            item3.setRedPointVisible(pointThree);

            boolean pointFour = RedPointManager.getInstance().getPoint("LITTLE_POINT_FOUR").isShow();
            item4.setRedPointVisible(pointFour);

            boolean pointFive = RedPointManager.getInstance().getPoint("LITTLE_POINT_FIVE").isShow();
            item5.setRedPointVisible(pointFive);

            //皮肤
            boolean skinSate = RedPointManager.getInstance().getPoint("LITTLE_POINT_SKIN").isShow();
            skinItem.setRedPointVisible(skinSate);

        }
    }

    /**
     * 启动pending的activity
     */
    public void startPendingActivity() {
        // pendingActivity is not cleared after starting, so calling this again reopens the same
        // screen.
        if (pendingActivity != null) {
            startActivity(new Intent(appContext, pendingActivity));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity itself is kept as the context. The receiver registered on it is removed in
        // onDestroy against the same object.
        appContext = getActivity();
        receiver = new PersonalityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PERSONALITY);
        appContext.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // receiver is set in onCreate before registering, so this unregisters the same instance.
        if (receiver != null) {
            appContext.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 页面返回时，刷新一次页面
        refreshLoginState();
        // 页面返回时验证一次登陆状态
        checkLoginState();
        updateRedPoints();
        updateCourseRedPoint();
        // The ad helper is initialised only for a successful account login, so anonymous and
        // logged-out users skip it.
        if (LorvifenApplication.getInstance().getLoginStatus() == LoginStatus.ACCOUNT_LOGIN_SUCCESS_S)
            DuoMengAds.init(appContext);
    }

    /**
     * Holds parallel arrays indexed 0 to 8 by row position, plus five-entry TARGET_KEYS and
     * POINT_KEYS that cover rows 4 to 8 at index i - 4. All row values come from one preferences
     * file, with the DEFAULT_* arrays as fallbacks.
     */
    public class PersonalityItemConfig {

        public static final String LOGIN_TEXT = "login_text";
        public static final String LOGIN_TEXT_COLOR = "login_textColor";
        public static final String LOGIN_SHOW_TYPE_KEY = "login_showType";
        public static final String LOGIN_DEFAULT_TEXT = "";
        public static final String LOGIN_DEFAULT_ICON = "";
        /**
         * 2 is the default header show type. Types 1 and 3 are the ones the header code checks: a
         * tap on 1 saves 3, and 3 hides the info line.
         */
        public static final int LOGIN_DEFAULT_SHOW_TYPE = 2;

        public static final String UNLOGIN_TEXT = "unlogin_text";
        public static final String UNLOGIN_TEXT_COLOR = "unlogin_textColor";
        public static final String UNLOGIN_SHOW_TYPE_KEY = "unlogin_showType";
        public static final String UNLOGIN_DEFAULT_TEXT = "";
        public static final String UNLOGIN_DEFAULT_ICON = "";
        public static final int UNLOGIN_DEFAULT_SHOW_TYPE = 2;

        /**
         * 充值
         */
        public static final String CHARGE_KEY = "charge";
        /**
         * 商城
         */
        public static final String MALL_KEY = "mall";
        /**
         * 动态
         */
        public static final String FRIEND_KEY = "friend";
        /**
         * 皮肤
         */
        public static final String SKIN_KEY = "skin";

        public static final String ONE_KEY = "one";

        public static final String TWO_KEY = "two";

        public static final String THREE_KEY = "three";

        public static final String FOUR_KEY = "four";

        public static final String FIVE_KEY = "five";

        public final String[] ITEM_KEYS = {CHARGE_KEY, MALL_KEY, FRIEND_KEY, SKIN_KEY, ONE_KEY, TWO_KEY,
                THREE_KEY, FOUR_KEY, FIVE_KEY};
        public final String[] LEFT_TEXT_KEYS = {"charge_leftText", "mall_leftText", "friend_leftText",
                "skin_leftText", "one_leftText", "two_leftText", "three_leftText", "four_leftText", "five_leftText"};
        /**
         * The first four defaults are non-empty, so those rows show when nothing is configured.
         * The last five are empty, so rows 4 to 8 stay hidden until preferences supply a left
         * text.
         */
        public String[] DEFAULT_LEFT_TEXTS = {"充值", "商城", "动态", "皮肤", "", "", "", "",
                ""};

        public final String[] LEFT_ICON_KEYS = {"charge_leftIcon", "mall_leftIcon", "friend_leftIcon",
                "skin_leftIcon", "one_leftIcon", "two_leftIcon", "three_leftIcon", "four_leftIcon",
                "five_leftIcon"};
        /**
         * Used both as the preference default and as the fallback argument passed to setLeftIcon.
         */
        public String[] DEFAULT_LEFT_ICONS = {"res_2130837917", "res_2130837913",
                "res_2130837912", "res_2130837916", "", "", "", "", ""};

        public final String[] RIGHT_TEXT_KEYS = {"charge_rightText", "mall_rightText", "friend_rightText",
                "skin_rightText", "one_rightText", "two_rightText", "three_rightText", "four_rightText",
                "five_rightText"};
        public String[] DEFAULT_RIGHT_TEXTS = {"", "", "", "", "", "", "", "", ""};

        public final String[] RIGHT_TEXT_COLOR_KEYS = {"charge_rightTextColor", "mall_rightTextColor",
                "friend_rightTextColor", "skin_rightTextColor", "one_rightTextColor", "two_rightTextColor",
                "three_rightTextColor", "four_rightTextColor", "five_rightTextColor"};
        public String[] DEFAULT_RIGHT_TEXT_COLORS = {"", "", "", "", "", "", "", "", ""};

        public final String[] RIGHT_ICON_KEYS = {"charge_rightIcon", "mall_rightIcon", "friend_rightIcon",
                "skin_rightIcon", "one_rightIcon", "two_rightIcon", "three_rightIcon", "four_rightIcon",
                "five_rightIcon"};
        public String[] DEFAULT_RIGHT_ICONS = {"", "", "", "", "", "", "", "", ""};

        public final String[] SHOW_TYPE_KEYS = {"charge_showType", "mall_showType", "friend_showType",
                "skin_showType", "one_showType", "two_showType", "three_showType", "four_showType",
                "five_showType"};
        public int[] DEFAULT_SHOW_TYPES = {2, 2, 2, 2, 2, 2, 2, 2, 2};

        /**
         * Only the five open rows have targets. refreshItems reads index i - 4, so row 4 uses
         * "one_target".
         */
        public final String[] TARGET_KEYS = {"one_target", "two_target", "three_target", "four_target",
                "five_target"};

        public String[] DEFAULT_TARGETS = {"", "", "", "", ""};

        public final String[] POINT_KEYS = {"LITTLE_POINT_ONE", "LITTLE_POINT_TWO", "LITTLE_POINT_THREE",
                "LITTLE_POINT_FOUR", "LITTLE_POINT_FIVE"};

        private List<PersonalityItemView> items;
        private SharedPreferences preferences;

        public PersonalityItemConfig(List<PersonalityItemView> items) {
            this.items = items;
            // Every getter and saver in this class reads and writes this one private preferences
            // file.
            preferences = appContext.getSharedPreferences("CONFIG_SP_PERSONALITY", Context.MODE_PRIVATE);
        }

        public void refreshItems() {
            int showType;
            String leftText;
            String leftIcon;
            String rightText;
            String rightTextColor;
            String rightIcon;

            // Loops over items.size(), while each array has nine entries, so the list must not
            // hold more than nine rows.
            for (int i = 0; i < items.size(); i++) {
                // An empty left text is the switch that hides a row. The other settings are not
                // applied to a hidden row.
                if (preferences.getString(LEFT_TEXT_KEYS[i], DEFAULT_LEFT_TEXTS[i]).equals("")) {
                    items.get(i).setVisibility(View.GONE);
                } else {
                    items.get(i).setVisibility(View.VISIBLE);
                    items.get(i).setKey(ITEM_KEYS[i]);

                    showType = preferences.getInt(SHOW_TYPE_KEYS[i], DEFAULT_SHOW_TYPES[i]);
                    items.get(i).setShowType(showType);

                    leftText = preferences.getString(LEFT_TEXT_KEYS[i], DEFAULT_LEFT_TEXTS[i]);
                    items.get(i).setLeftText(leftText);

                    leftIcon = preferences.getString(LEFT_ICON_KEYS[i], DEFAULT_LEFT_ICONS[i]);
                    // The default icon is passed again as a second argument, as a fallback for the
                    // stored value.
                    items.get(i).setLeftIcon(leftIcon, DEFAULT_LEFT_ICONS[i]);

                    rightText = preferences.getString(RIGHT_TEXT_KEYS[i], DEFAULT_RIGHT_TEXTS[i]);
                    items.get(i).setRightText(rightText);
                    rightTextColor =
                            preferences.getString(RIGHT_TEXT_COLOR_KEYS[i], DEFAULT_RIGHT_TEXT_COLORS[i]);
                    items.get(i).setRightTextColor(rightTextColor);
                    rightIcon = preferences.getString(RIGHT_ICON_KEYS[i], DEFAULT_RIGHT_ICONS[i]);
                    items.get(i).setRightIcon(rightIcon);
                    // Example: at i = 5 the row reads TARGET_KEYS[1] ("two_target"). If that URL
                    // is not empty, tapping the row opens it and marks POINT_KEYS[1] clicked.
                    if (i >= 4) {
                        //跳转服务端配置的网页
                        String url = preferences.getString(TARGET_KEYS[i - 4], DEFAULT_TARGETS[i - 4]);
                        // An empty URL binds no listener here, so the row keeps whatever listener
                        // it already had.
                        if (!TextUtils.isEmpty(url)) {
                            bindBrowserLink(items.get(i), url, POINT_KEYS[i - 4]);
                        }
                    }
                }
            }
        }

        /**
         * Replaces any listener on the row. The URL travels in the "TARGET_URL" extra, and the
         * row's red point is marked clicked after the browser screen is started.
         */
        private void bindBrowserLink(PersonalityItemView itemView, final String targetUrl,
                                     final String redPointKey) {
            if (itemView != null) {
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(appContext, BrowserNewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("TARGET_URL", targetUrl);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        RedPointManager.getInstance().getPoint(redPointKey).setClicked(true);
                    }
                });
            }
        }

        private int getAccountBalance() {
            return UserInfo.getInstance().getAccount_balance();
        }

        /**
         * 登陆状态发生改变时把，类型（是否显示），右边文本显示余额
         */
        public void updateBalance(boolean isLogin) {
            // Index 1 is the mall row. The balance is shown when that row's show type is 3 or it
            // has no configured right text. Example: right text "x" with type 2 leaves the row
            // untouched.
            String rightText = preferences.getString(RIGHT_TEXT_KEYS[1], DEFAULT_RIGHT_TEXTS[1]);
            if (mallItem.getShowType() == 3 ||
                    TextUtils.isEmpty(rightText)) { //服务器端配了需要显示
                if (isLogin) {
                    mallItem.setBalance(getAccountBalance());
                } else {
                    mallItem.setRightText("");
                }
            }
        }

        public void saveLoginShowType(int showType) {
            // commit writes synchronously, so a getLoginShowType call right afterwards already
            // sees the new value. Its boolean result is ignored.
            preferences.edit().putInt(LOGIN_SHOW_TYPE_KEY, showType).commit();
        }

        public String getLoginText() {
            return preferences.getString(LOGIN_TEXT, LOGIN_DEFAULT_TEXT);
        }

        public int getLoginShowType() {
            return preferences.getInt(LOGIN_SHOW_TYPE_KEY, LOGIN_DEFAULT_SHOW_TYPE);
        }

        public String getUnloginText() {
            return preferences.getString(UNLOGIN_TEXT, UNLOGIN_DEFAULT_TEXT);
        }

        public int getUnloginShowType() {
            return preferences.getInt(UNLOGIN_SHOW_TYPE_KEY, UNLOGIN_DEFAULT_SHOW_TYPE);
        }

        public void saveUnloginShowType(int showType) {
            preferences.edit().putInt(UNLOGIN_SHOW_TYPE_KEY, showType).commit();
        }

    }

    private static final int UNUSED_CODE = 193;
    private TextView unusedTextView;
}
