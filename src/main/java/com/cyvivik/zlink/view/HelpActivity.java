/*
 * Shows a four-step phone-connection help screen with three images, choosing the texts and the
 * first two images by language. Arabic is checked first; otherwise English is used when the app
 * language is "en" (case ignored), and Chinese for any other language. The third image is the same
 * for all. start() opens the screen from any Context. The back row and the back key both finish
 * the activity, and key codes are remapped through GlobalDataManager before default handling.
 */
package com.cyvivik.zlink.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;
import app.config.GlobalDataManager;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {

    /**
     * Chinese texts, the fallback for any language that is neither an Arabic locale nor "en".
     */
    private final String zhStep1 = "1. 苹果手机通过蓝牙连接车载导航即可弹出以下对话框，点击\n【使用CarPlay车载】";
    private final String zhStep2 = "2. 如果手机没有打开无线网络,会弹出以下对话框，点击\n 【打开无线局域网并使用CarPlay车载】";
    private final String zhStep3 = "3. 手机进入以下界面，即连接成功";
    private final String zhStep4 = "4. 若设备出现 Open Siri提示，请按照提示进入设置-->Siri-->打开Siri即可";

    /**
     * Chosen only when getAppLanguage returns "en", case ignored, and the locale is not Arabic.
     */
    private final String enStep1 = "1. Connect iPhone to HU over BlueTooth, then click\n [Use CarPlay] .";
    private final String enStep2 = "2. If iPhone's WLAN is Off, then click\n [Turn on WLAN & Use CarPlay] .";
    private final String enStep3 = "3. Then, enjoy CarPlay! ";
    private final String enStep4 = "4. If show [Open Siri] ,Then, Open iPhone-settings --> Siri --> Open Siri .";

    /**
     * Written as Unicode escapes; used whenever isArabicLocale is true, which takes precedence
     * over the language string.
     */
    private final String arStep1="1.\u0627\u0631\u0628\u0637 \u0627\u0644\u0645\u062d\u0645\u0648\u0644 \u0628\u0627\u0644\u0634\u0627\u0634\u0629 \u0628\u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b \u062b\u0645 \u0627\u0636\u063a\u0637 (Use CarPlay)";
    private final String arStep2="2.\u0641\u064a \u062d\u0627\u0644 \u0643\u0627\u0646\u062a \u0627\u0644\u0634\u0628\u0643\u0629 \u0645\u0642\u0641\u0644\u0629 \u0628\u0627\u0644\u0645\u062d\u0645\u0648\u0644\u060c \u0627\u0636\u063a\u0637 (Turn on WLAN & Use CarPlay)";
    private final String arStep3="3.\u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u0627\u0646 \u0627\u0644\u0627\u0633\u062a\u0645\u062a\u0627\u0639 CarPlay";
    private final String arStep4="4.\u0641\u064a \u062d\u0627\u0644 \u0638\u0647\u0648\u0631 (Open Siri)\u060c \u0641\u0639\u0644 \u062e\u062f\u0645\u0629 \u0633\u064a\u0631\u064a \u0645\u0646 \u0627\u0644\u0627\u0639\u062f\u0627\u062f\u0627\u062a \u0645\u0646 \u0627\u0644\u0645\u062d\u0645\u0648\u0644";

    public HelpActivity() {
        List<String> stepList = new ArrayList<>();
    }

    public static void start(Context context) {
        // The target class is set explicitly, so any Context, including the application, can
        // launch it.
        Intent starter = new Intent();
        starter.setClass(context, HelpActivity.class);
        // If start with Application object, MUST set FLAG_ACTIVITY_NEW_TASK
        if (!(context instanceof Activity)) {
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    /**
     * Must run after setContentView, since it looks up views in the layout.
     */
    private void showSteps() {
        TextView tvStep1 = (TextView) findViewById(R.id.tv_content_1);
        TextView tvStep2 = (TextView) findViewById(R.id.tv_content_2);
        TextView tvStep3 = (TextView) findViewById(R.id.tv_content_3);
        TextView tvStep4 = (TextView) findViewById(R.id.tv_content_4);
        ImageView ivImg1 = (ImageView) findViewById(R.id.iv_help_1);
        ImageView ivImg2 = (ImageView) findViewById(R.id.iv_help_2);
        ImageView ivImg3 = (ImageView) findViewById(R.id.iv_help_3);
        // Read before the Arabic check but used only in the non-Arabic branch.
        String lang = AppUtils.getAppLanguage();
        if(AppUtils.isArabicLocale()) {
            tvStep1.setText(arStep1);
            tvStep2.setText(arStep2);
            tvStep3.setText(arStep3);
            tvStep4.setText(arStep4);
            ivImg1.setImageResource(R.drawable.ic_help_wireless_1_ar);
            ivImg2.setImageResource(R.drawable.ic_help_wireless_2_ar);
        } else {
            if ("en".equalsIgnoreCase(lang)) {
                tvStep1.setText(enStep1);
                tvStep2.setText(enStep2);
                tvStep3.setText(enStep3);
                tvStep4.setText(enStep4);
                ivImg1.setImageResource(R.drawable.ic_help_wireless_1_en);
                ivImg2.setImageResource(R.drawable.ic_help_wireless_2_en);
            } else {
                tvStep1.setText(zhStep1);
                tvStep2.setText(zhStep2);
                tvStep3.setText(zhStep3);
                tvStep4.setText(zhStep4);
                ivImg1.setImageResource(R.drawable.ic_help_wireless_1_zh);
                ivImg2.setImageResource(R.drawable.ic_help_wireless_2_zh);
            }
        }
        // The third image is set after the branch, so it is the same for every language.
        ivImg3.setImageResource(R.drawable.ic_help_3_in_carplay);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏幕适配布局
        addScaleViewId(R.id.fl_root_view);
        addScaleViewId(R.id.ll_back);
        addScaleViewId(R.id.tv_back);
        addScaleViewId(R.id.iv_back);
        addScaleViewId(R.id.iv_logo);
        addScaleViewId(R.id.tv_title);
        addScaleViewId(R.id.ll_content);
        addScaleViewId(R.id.iv_iphone);
        addScaleViewId(R.id.tv_content_1);
        addScaleViewId(R.id.tv_content_2);
        addScaleViewId(R.id.tv_content_3);
        addScaleViewId(R.id.tv_content_4);
        addScaleViewId(R.id.fl_img_1);
        addScaleViewId(R.id.fl_img_2);
        addScaleViewId(R.id.fl_img_3);

        setContentView(R.layout.activity_help);
        // The back row routes through onBackPressed, which finishes the activity.
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        showSteps();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is replaced with the mapped value before the superclass sees it, so default
        // key handling acts on the mapped code.
        keyCode = GlobalDataManager.getInstance().mapId(keyCode);
        GlobalDataManager.getInstance().isRegistered();
        return super.onKeyDown(keyCode, event);
    }
}
