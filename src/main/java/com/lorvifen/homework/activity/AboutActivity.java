/*
 * Shows the about screen: a list of contact lines, each prefixed with the app name, plus an
 * agreement link and a logo that reveals build and user details after repeated taps. Tapping the
 * second list row starts a phone dial, and tapping the agreement text opens AgreementActivity.
 * Logo taps raise a counter kept in the activity, and from the tenth tap on each tap shows a toast
 * with version, channel, user id and install id. Two helpers sit beside this: one returns an APK
 * folder under the public Downloads directory, and one opens a mail composer addressed to the
 * service email.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.LightCornerListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.LogUtil;
import unnamed.PhoneUtils;
import unnamed.InfoListAdapter;
import unnamed.ToastUtil;

/**
 * 关于页面
 */
public class AboutActivity extends BackActionBarActivity {

    private static final String TAG = "AboutActivity";

    private String appName;
    private String customerServiceTel;
    private String serviceEmail = "help@company.example";
    private ImageView logoView;
    private TextView agreementView;
    /**
     * Counts logo taps for the life of this activity and is never reset, so once it reaches ten
     * every further tap shows the toast again.
     */
    private int tapCount = 0;

    class TestException extends NullPointerException{}
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("关于");

        appName = getString(R.string.app_name);
        customerServiceTel = getResources().getString(R.string.customer_service_tel);

        LightCornerListView lvAbout = (LightCornerListView) findViewById(R.id.lvAbout);

        // The order of these lines fixes the row positions used by the click listener below: the
        // phone line is added second, so it is position 1.
        List<CharSequence> infoLines = new ArrayList<CharSequence>();
        infoLines.add(appName + "客服QQ：4000000000");
        infoLines.add(appName + "客服电话：" + customerServiceTel);
        infoLines.add(appName + "官方QQ群：100000001");
        infoLines.add(appName + "官方微信号：示例账号");
        infoLines.add(appName + "新浪微博：示例账号");
        infoLines.add(appName + "百度贴吧：示例账号吧");
        lvAbout.setAdapter(new InfoListAdapter(infoLines, this));

        lvAbout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    // Only the customer service phone row reacts; taps on any other row fall
                    // through the switch and do nothing.
                    case 1:
                        PhoneUtils.dial(AboutActivity.this);
                        break;
                }
            }
        });

        agreementView = (TextView) findViewById(R.id.tv_agreement);
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AboutActivity.this, AgreementActivity.class));
            }
        });

        logoView = (ImageView) findViewById(R.id.ivAbout);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;

                // For example the ninth tap does nothing, while the tenth, eleventh and later taps
                // each show the details.
                if (tapCount >= 10) {
                    String text;
                    // Builds a four-line text: version, channel, current user id and install id,
                    // one per line.
                    text = LejentUtils.getVersionName() + "\n";
                    text += LejentUtils.getChannel() + "\n";
                    text += UserInfo.getInstance().getUserId() + "\n";
                    text += UserInfo.getInstance().getInstallId();

                    ToastUtil.show(text);
                }
            }
        });
    }

    /**
     * Returns the "APK" folder inside the public Downloads directory. mkdirs also returns false
     * when the folder already exists, so the error is logged in that case too, and the File is
     * returned either way.
     */
    public File getApkDownloadDir(){
        File file=new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS),
                "APK");
        if(!file.mkdirs())
            LogUtil.e(TAG, "Directory not created");
        return file;
    }

    private void sendServiceEmail(){
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, with the
        // service address filled in as recipient.
        Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+serviceEmail));
        startActivity(intent);
    }

}
