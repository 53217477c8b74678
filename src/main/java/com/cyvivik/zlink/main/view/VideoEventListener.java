/*
 * Handles VideoDecoder callbacks for MainActivity by working on the activity's package-private
 * fields: codec failures, reported video sizes and the first shown frame. A size report lays the
 * surface out either to fill the outer layout or to keep the video's aspect ratio, with a fill
 * area holding a label for the phone type. View work goes through the activity's runOnUiThread,
 * and delayed steps use the activity's shared handler.
 */
package com.cyvivik.zlink.main.view;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.ContextUtils;
import app.auth.DialogUtil;
import app.auth.PromptStrings;
import lib.link.app.client.codec.VideoDecoder;
import app.config.ConfigManager;
import app.config.GlobalDataManager;

import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.R;

class VideoEventListener implements VideoDecoder.Callback {
    /**
     * Notice text queued for the first shown frame; cleared once its dialog is created.
     */
    String pendingNotice;
    final MainActivity mainActivity;

    VideoEventListener(MainActivity activity) {
        mainActivity = activity;
        pendingNotice = "";
    }

    @Override
    public void onCodecFail() {
        AppLog.logInfoMessage("mainp", " onCodecFail, ");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A first failure (count 0) raises the count to 1, shows a reusable loading
                // dialog, hides the surface for 500 ms, sends video to the background and
                // dismisses the dialog after 3 s. A failure while the count is 1 finishes the
                // activity and resets the count to 0.
                if (mainActivity.codecFailCount == 1) {
                    mainActivity.finish();
                    mainActivity.codecFailCount = 0;
                } else {
                    mainActivity.codecFailCount++;
                    if (mainActivity.loadingDialog == null) {
                        mainActivity.loadingDialog = DialogUtil.createLoadingDialog(mainActivity, "loading");
                        mainActivity.loadingDialog.setCanceledOnTouchOutside(true);
                        mainActivity.loadingDialog.setCancelable(true);
                    }
                    if (!mainActivity.loadingDialog.isShowing()) {
                        DialogUtil.showDialog(mainActivity.loadingDialog);
                    }
                    mainActivity.surfaceView.setVisibility(View.INVISIBLE);
                    mainActivity.setVideoForeground(false);
                    mainActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.surfaceView.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                    mainActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissDialog(mainActivity.loadingDialog);
                        }
                    }, 3000);
                }

            }
        });
    }

    @Override
    public void onVideoSize(int w, int h) {
        mainActivity.videoWidth = w;
        mainActivity.videoHeight = h;
        // When isAndroidAuto and the full-screen option are both on, the reported size is replaced
        // by the recorded initial size, or by one computed from the configured screen if none is
        // recorded.
        if (GlobalDataManager.getInstance().isAndroidAuto() && ConfigManager.isAaFullScreen()) {
            if (GlobalDataManager.getInstance().getInitVideoHeight() == 0 || GlobalDataManager.getInstance().getInitVideoWidth() == 0) {
                int[] initSize = ContextUtils.calcInitSize(ConfigManager.getScreenW(), ConfigManager.getScreenH(), ConfigManager.isDistinctEnable());
                mainActivity.videoWidth = initSize[0];
                mainActivity.videoHeight = initSize[1];
            } else {
                mainActivity.videoWidth = GlobalDataManager.getInstance().getInitVideoWidth();
                mainActivity.videoHeight = GlobalDataManager.getInstance().getInitVideoHeight();
            }
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View lv = mainActivity.findViewById(R.id.layout_main);//out layout
                int lvw = lv.getWidth();//out layout width
                int lvh = lv.getHeight();//out layout height
                float lwh = lvw * 1.0f / lvh;//out layout width/height
                float vwh = mainActivity.videoWidth * 1.0f / mainActivity.videoHeight;//video width/height
                // Absolute difference of the two width/height ratios. A 1280x720 layout (1.778)
                // with 800x480 video (1.667) gives 0.111, below 0.3, so the surface is stretched
                // to fill the layout.
                float df = Math.abs(lwh - vwh);//out layout width/height abs video width/height

                AppLog.logInfoMessage("mainp", " run, baseW-H:" + lvw + "-" + lvh + ",vW-H:" + mainActivity.videoWidth + "-" + mainActivity.videoHeight + ", baseW/H:" + lwh + ", vW/H:" + vwh);
                //video surface layout params
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainActivity.surfaceView.getLayoutParams();
                if (df < 0.3) {// 由surface满屏
                    lp.width = lvw;
                    lp.height = lvh;
                    mainActivity.fillAreaView.setVisibility(View.GONE);
                } else {
                    mainActivity.fillAreaView.setVisibility(View.VISIBLE);
                    ImageView iconV = (ImageView) mainActivity.findViewById(R.id.v_auto_icon);
                    if ("IPHONE".equalsIgnoreCase(GlobalDataManager.getInstance().getPhoneType())) {
                        iconV.setImageResource(R.drawable.ic_carplay_label);
                    } else if ("ANDROID-AUTO".equalsIgnoreCase(GlobalDataManager.getInstance().getPhoneType())) {
                        iconV.setImageResource(R.drawable.ic_androidauto_label);
                    } else if ("ANDROID-CARLIFE".equalsIgnoreCase(GlobalDataManager.getInstance().getPhoneType())) {
                        iconV.setImageResource(R.drawable.ic_baiducarlife_label);
                    }
                    String channel = ContextUtils.getApkTdChannelId();
                    if ("lsdt".equals(channel)) {
                        TextView connInfoV = (TextView) mainActivity.findViewById(R.id.tv_info);
                        connInfoV.setVisibility(View.INVISIBLE);
                    }
                    FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) iconV.getLayoutParams();
                    FrameLayout.LayoutParams lfp = (FrameLayout.LayoutParams) mainActivity.fillAreaView.getLayoutParams();
                    // Pillarbox case: the surface keeps the video aspect at full layout height and
                    // the fill area takes the remaining width on the side chosen by driver
                    // position. A 1920x720 layout with 1280x720 video gives a surface width of
                    // 1280 and a fill width of 640.
                    if (lwh > vwh) {
                        lp.width = (int) (mainActivity.videoWidth * 1.0f / mainActivity.videoHeight * lvh);//video width
                        lp.height = lvh;
                        if (ConfigManager.isDriverPosDefault()) {
                            lp.gravity = Gravity.LEFT;
                            lfp.gravity = Gravity.RIGHT;
                        } else {
                            lp.gravity = Gravity.RIGHT;
                            lfp.gravity = Gravity.LEFT;
                        }
                        lfp.width = lvw - lp.width;//fillAreaView width
                        int d = (lfp.width - iconLp.width);//fillAreaView width - iconLp.width
                        // If the label fits, it is offset from the fill area's top-left corner by
                        // a third of the spare width; otherwise it is centred and narrowed to the
                        // fill width.
                        if (d > 0) {
                            iconLp.gravity = Gravity.TOP | Gravity.LEFT;
                            iconLp.leftMargin = iconLp.topMargin = d / 3;
                        } else {
                            iconLp.gravity = Gravity.CENTER;
                            iconLp.width = lfp.width;
                            iconV.setPadding(10, 10, 10, 10);
                        }
                        mainActivity.fillAreaView.setBackgroundResource(R.drawable.ic_main_video_blank_bg);
                    } else {
                        lp.height = (int) (mainActivity.videoHeight * 1.0f / mainActivity.videoWidth * lvw);
                        lp.width = lvw;
                        lp.gravity = Gravity.CENTER;
                        lfp.gravity = Gravity.BOTTOM;
                        int h1 = (lvh - lp.height) / 2;
                        lfp.height = h1;

                        int d = h1 - iconLp.height;
                        int ds = lvw - iconLp.width;

                        // If the label fits in the fill height, it is offset by a third of the
                        // spare height and a quarter of the spare width; otherwise it is centred
                        // and shrunk to the fill height.
                        if (d > 0) {
                            iconLp.gravity = Gravity.TOP | Gravity.LEFT;
                            iconLp.topMargin = d / 3;
                            iconLp.leftMargin = ds / 4;
                        } else {
                            iconLp.gravity = Gravity.CENTER;
                            iconLp.height = h1;
                            iconV.setPadding(10, 10, 10, 10);
                        }
                        mainActivity.fillAreaView.setBackground(null);
                    }
                    mainActivity.fillAreaView.setLayoutParams(lfp);
                    iconV.setLayoutParams(iconLp);
                }
                AppLog.logInfoMessage("mainp", "resize SV, svW-H:" + lp.width + "-" + lp.height);
                mainActivity.surfaceView.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onFirstFrameShown() {
        // Dismisses the loading dialog from a codec failure and hides the cover once video is
        // visible.
        DialogUtil.dismissDialog(mainActivity.loadingDialog);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.setRootVisible(false);
            }
        });
        // In the wired mode flagged by GlobalDataManager, and unless the user opted out, a
        // Bluetooth hint is queued; a queued notice is shown as a 3 s countdown dialog and then
        // cleared so it appears once.
        if (GlobalDataManager.getInstance().isHengchangtongWired() && !ConfigManager.isDoNotShowAgain("notify-bt-not-conn")) {
            Log.i("zj", "bt:" + GlobalDataManager.getInstance().isBtConnected());
            pendingNotice = PromptStrings.getConnectBluetoothHint();
        }
        if (!TextUtils.isEmpty(pendingNotice)) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtil.createCountdownCheckboxDialog(mainActivity, pendingNotice, "OK", 3, false, null, mainActivity.handler);
                    pendingNotice = "";
                }
            });
        }
    }
}
