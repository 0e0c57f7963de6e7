/*
 * Shows a screen of English proverbs that fits without scrolling. loadProverbs fetches a list from
 * the server, and showProverbs replaces the stored list only when the reply is non-empty.
 * fillProverbContainer then rebuilds the container, adding a ProverbView for each Proverb until
 * the running height reaches maxHeight, which onCreate computes first. The refresh button reloads
 * the list. A star click sends a user who is not logged in to RegisterActivity; otherwise
 * toggleCollect flips the proverb's collected state once the server reports status 0.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Composition;
import unnamed.LogUtil;
import unnamed.NetworkManager2;
import unnamed.Proverb;
import unnamed.ProverbView;
import com.android.volley.Response;
import unnamed.ToastUtil;

/**
 * 英语 谚语名言
 */
public class EnglishProverbActivity extends BackActionBarActivity {
    /**
     * Only these two values change anything in setViewState; other values fall through the switch.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_CONTENT = 2;

    private LinearLayout proverbContainer;
    private Button refreshButton;
    private LoadingView loadingView;
    private TextView emptyView;
    /**
     * Holds Composition items; fillProverbContainer gives a view only to those that are Proverb
     * instances.
     */
    private List<Composition> proverbs = new ArrayList<>();

    private int maxHeight;

    private void computeMaxHeight() {
        // Screen height minus 60, 40 and 30 dp and the status bar. For example, if those come to
        // 180, 120 and 90 px with a 75 px status bar on a 1920 px screen, maxHeight is 1455.
        maxHeight = LejentUtils.getScreenHeight() - LejentUtils.dpToPx(60) - getStatusBarHeight() - LejentUtils.dpToPx(40) - LejentUtils.dpToPx(30);
        LogUtil.info("TEST", "maxHeight" + maxHeight);
    }

    private void setViewState(int state) {
        switch (state) {
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                proverbContainer.setVisibility(View.GONE);
                loadingView.startLoading();
                break;
            case STATE_CONTENT:
                loadingView.setVisibility(View.GONE);
                proverbContainer.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
                break;
        }
    }

    private void showProverbs(final List<Composition> list) {
        // An empty reply keeps the proverbs shown and says there are no more.
        if (!list.isEmpty()) {
            proverbs.clear();
            proverbs.addAll(list);
        } else if (!proverbs.isEmpty()) {
            // The "no more" toast appears only when proverbs are already shown; an empty first
            // load just builds an empty container.
            ToastUtil.show("没有更多了");
        }

        fillProverbContainer();
    }

    private void toggleCollect(final Proverb proverb, final ProverbView proverbView)
    {


        // The state argument is 2 when the proverb is currently collected and 1 otherwise.
        NetworkManager2.getInstance().collectPaper(proverb.id, 3, proverb.isCollected() ? 2 : 1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject jsonMeta = jsonObj.optJSONObject("meta");
                    // A reply without "meta" makes jsonMeta null; the resulting exception is
                    // caught below and shown as a failure. A missing status defaults to 1000,
                    // which counts as failure.
                    int status = jsonMeta.optInt("status", 1000);
                    if (status == 0) {
                        // Local state flips only after status 0, and the view and toast then read
                        // the new state.
                        proverb.collectState = proverb.isCollected() ? 0 : 1;
                        proverbView.setCollectState(proverb.isCollected());
                        if (proverb.isCollected()) {
                            ToastUtil.show("收藏成功");
                        } else {
                            ToastUtil.show("取消收藏成功");
                        }
                    }
                } catch (Exception ex) {
                    ToastUtil.show("收藏失败,请检查网络");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show("收藏失败,请检查网络");
            }
        });
    }

    private void bindViews() {
        proverbContainer = (LinearLayout) findViewById(R.id.layout_proverb_container);
        refreshButton = (Button) findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnglishProverbActivity.this.loadProverbs();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.layout_loading);
        emptyView = (TextView) findViewById(R.id.tv_empty);
    }

    private void loadProverbs() {
        NetworkManager2.getInstance().getSpecialPaper(6, 0, "0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject jsonMeta = jsonObj.optJSONObject("meta");
                    int status = jsonMeta.optInt("status", 1000);
                    if (status == 0) {
                        JSONObject jsonData = jsonObj.optJSONObject("data");
                        // A null list from parseList is ignored, so the current proverbs stay on
                        // screen.
                        List<Composition> proverLst = Composition.parseList(jsonData.optJSONArray("paper"));
                        if (proverLst != null) {
                            EnglishProverbActivity.this.showProverbs(proverLst);
                        }
                    } else {
                        ToastUtil.show("谚语获取失败,请检查网络后重试");
                    }

                } catch (JSONException e) {
                    ToastUtil.show("谚语获取失败,请检查网络后重试");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show("谚语获取失败,请检查网络后重试");
            }
        });
    }

    // Adds proverb views until their total height reaches maxHeight.
    private void fillProverbContainer() {
        // Content state is set and the container emptied on every rebuild, so views never pile up.
        setViewState(STATE_CONTENT);
        proverbContainer.removeAllViews();

        int i = 0; int mHeight = 0;

        while (i < proverbs.size()) {
            if (proverbs.get(i) instanceof Proverb) {
                final Proverb proverb = (Proverb) proverbs.get(i);
                final ProverbView proverbView = new ProverbView(this);
                proverbView.setChinese(proverb.chinese);
                proverbView.setEnglish(proverb.english);
                proverbView.setCollectState(proverb.isCollected());
                proverbView.setStarOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                            startActivity(new Intent(EnglishProverbActivity.this, RegisterActivity.class));
                        } else {
                            toggleCollect(proverb, proverbView);
                        }
                    }
                });


                // The height is added before the check, so a view that would make the total reach
                // maxHeight is not added and the loop stops. With maxHeight 1000 and heights 400,
                // 400 and 300, two views are added and the third stops it. Non-Proverb items add
                // no height.
                mHeight += proverbView.getProverbHeight();
                LogUtil.info("TEST", mHeight + "!!!");
                if (mHeight < maxHeight) {
                    proverbContainer.addView(proverbView);
                } else {
                    break;
                }
            }
            i++;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_english_proverb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("谚语名言");
        // Has to run before bindViews and the first load, because fillProverbContainer reads
        // maxHeight.
        computeMaxHeight();
        bindViews();
        loadProverbs();
    }
}
