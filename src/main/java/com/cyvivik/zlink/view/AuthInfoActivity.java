/*
 * Presents a registration screen where the user picks a registration mode and then activates by a
 * typed code, by a QR code built from device check parameters, or by a server-side batch check.
 * Callers enter through the static skipTo, which passes the previous mode, the previous code and
 * an automatic mode as intent extras. onCreate reads them, initModes derives the selectable modes
 * from system properties and configuration, and initView builds one radio button per mode. Picking
 * a mode sets currentRegMode and redraws the device info and QR code. AuthManager callbacks end in
 * enterFullScreen, which shows the result and sets RESULT_OK for the caller's request code.
 */
package com.cyvivik.zlink.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.auth.AuthManager;
import app.auth.ContextUtils;
import app.auth.DialogUtil;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.util.AppUtils;
import app.util.DisplayUtils;
import app.util.QrCodeUtil;

import com.alibaba.fastjson.JSONObject;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.base.BaseActivity;
import com.cyvivik.zlink.wget.MyEditText;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthInfoActivity extends BaseActivity {
    TextView devInfoText;
    View qrRefreshView;
    View toAuthView;
    TextView noticeText;
    RadioGroup regModeGroup;
    ImageView qrCodeImage;
    View biggerImageLayout;
    ImageView biggerImage;
    /**
     * Last generated QR bitmap. showBiggerImage reuses it, so tapping the QR image does nothing
     * until showQrCode has produced one.
     */
    Bitmap qrBitmap;
    MyEditText authCodeEdit;
    TextView batchAuthInfoText;
    View batchToAuthView;
    View batchAuthBox;
    /**
     * Holds the radio buttons created in initView, in the same order as regModes.
     */
    private List<View> regModeButtons = new ArrayList<>();
    /**
     * Static, so the list computed by initModes outlives an instance. When the configuration id
     * exists but dstChars comes out empty, initModes leaves it as it was: {"W"}, or whatever an
     * earlier instance set.
     */
    private static String [] regModes = {"W"};
    /**
     * Handler passed to the countdown dialog in exitFullScreen.
     */
    Handler handler = new Handler();
    String productMode, supportModes, specMode;
    /**
     * These static fields record the last skipTo call, so an identical call within two seconds is
     * dropped.
     */
    static long lastSkipTime = 0;
    static int lastSkipReqCode = 0;
    static String lastSkipOldRegMode = null;
    static String lastSkipOldRegCode = null;
    static String lastSkipAutoRegMode = null;
    /**
     * Starts this screen for a result under reqCode. Null arguments become empty strings before
     * the comparison, so null and empty count as the same. Example: two calls 1500 ms apart with
     * the same reqCode and oldRegMode "w" then "W" match, because the strings compare ignoring
     * case, and the second call returns without starting anything.
     */
    public static void skipTo(Activity activity, int reqCode, String oldRegMode,  String oldRegCode, String autoRegMode) {
        Log.i("zj"," AuthInfoActivity skipTo, reqCode:"+reqCode+", om: "+oldRegMode+", oc: "+oldRegCode+" arm: "+autoRegMode);
        if(oldRegCode == null)
            oldRegCode = "";
        if(oldRegMode == null)
            oldRegMode = "";
        if(autoRegMode == null)
            autoRegMode = "";
        if((System.currentTimeMillis()-lastSkipTime<2000) && lastSkipReqCode==reqCode
                && oldRegMode.equalsIgnoreCase(lastSkipOldRegMode)
                && oldRegCode.equalsIgnoreCase(lastSkipOldRegCode)
                && autoRegMode.equalsIgnoreCase(lastSkipAutoRegMode)) {
            Log.i("zj"," AuthInfoActivity skipTo, return! for same-skip-in-2s! ");
            return;
        }
        lastSkipTime = System.currentTimeMillis();
        lastSkipReqCode = reqCode;
        lastSkipOldRegMode = oldRegMode;
        lastSkipOldRegCode = oldRegCode;
        lastSkipAutoRegMode = autoRegMode;
        // Marks a route as pending. This screen's onResume clears the flag again.
        GlobalDataManager.getInstance().setPendingRoute(true);
        Intent it = new Intent();
        it.setClass(activity, AuthInfoActivity.class);
        it.putExtra("oldRegMode", oldRegMode);
        it.putExtra("oldRegCode", oldRegCode);
        it.putExtra("autoRegMode", autoRegMode);
        // reqCode is what the caller's onActivityResult receives. enterFullScreen sets RESULT_OK
        // on success.
        activity.startActivityForResult(it, reqCode);
    }

    /**
     * Posts its work to the UI thread. It hides the notice, shows the right-hand area and writes
     * the device id and current mode. QR generation and channel info are posted to their views so
     * they run after the pending layout pass.
     */
    private void refreshDevInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noticeText.setVisibility(View.INVISIBLE);
                findViewById(R.id.ll_right_area).setVisibility(View.VISIBLE);
                // The device id is requested with true for every mode except "A".
                boolean isCanAlone =  !("A".equalsIgnoreCase(currentRegMode));
                String devStr = " DEV_ID: "
                        + ContextUtils.getAuthDeviceId(isCanAlone);
                String regModeStr = "\n REG-MODE: "+ currentRegMode;
                String str = devStr + regModeStr;
                devInfoText.setText(str);
                // Posted to the image so its width and height are measured before showQrCode reads
                // them.
                qrCodeImage.post(new Runnable() {
                    @Override
                    public void run() {
                        showQrCode(qrCodeImage, oldRegMode, oldRegCode);
                    }
                });
                batchAuthInfoText.post(new Runnable() {
                    @Override
                    public void run() {
                        String chId = ContextUtils.getApkTdChannelId();
                        String pId = ContextUtils.getSerialByChannel(chId);
                        String autoInfo = "\n C-ID:"+ ContextUtils.getAutoRegChannelName(chId);
                        String text = " P-ID:" + pId + autoInfo;
                        batchAuthInfoText.setText(text);
                    }
                });
            }
        });
    }

    /**
     * Builds check parameters for currentRegMode, serializes them to JSON and encodes the JSON as
     * a square QR code sized to the image's smaller side. In mode "A" it first needs a non-empty
     * device id; without one it only shows a toast and leaves the previous bitmap. A null
     * parameter object also leaves the image unchanged.
     */
    private void showQrCode(ImageView qrCodeImage,String oldRegMode, String oldKeyCode) {
        boolean isCanAlone = false;
        if("A".equalsIgnoreCase(currentRegMode)) {
            String did = ContextUtils.getAuthDeviceId(false);
            if(TextUtils.isEmpty(did)){
                String toastStr =  "Err, DEV-ID is empty!";
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(),toastStr);
                return;
            }
            isCanAlone = true;
        }
        JSONObject o = AuthManager.buildCheckParams(this, 1, isCanAlone, currentRegMode);
        if(o==null) {
            return;
        }
        // These three keys are stripped so they are not placed in the QR payload.
        o.remove("os_fp");
        o.remove("os_mf");
        o.remove("hu_ms");
        // The old mode and code are added only when an old code exists, which is the case the
        // English tip calls choosing a mode to upgrade.
        if(!TextUtils.isEmpty(oldKeyCode)) {
            o.put("z_old_regm", oldRegMode);
            o.put("z_old_td_key", oldKeyCode);
        }
        String content = o.toJSONString();
        int imgWidth = qrCodeImage.getWidth();
        int imgHeight = qrCodeImage.getHeight();
        // Example: a 400 by 360 px image gives a 360 px code.
        int wh = imgWidth < imgHeight ? imgWidth : imgHeight;
        qrBitmap = QrCodeUtil.createQrCode(content, wh, 5, null);
        qrCodeImage.setImageBitmap(qrBitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // The extras are read before initModes because its filtering uses oldRegMode. An absent
        // extra yields null here.
        oldRegMode = getIntent().getStringExtra("oldRegMode");
        oldRegCode = getIntent().getStringExtra("oldRegCode");
        autoRegMode = getIntent().getStringExtra("autoRegMode");
        // A non-empty automatic mode becomes the initial current mode.
        if(!TextUtils.isEmpty(autoRegMode))
            currentRegMode = autoRegMode;
        // initModes must run before initView, which creates one radio button per entry of
        // regModes.
        initModes();
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
        // Starts the automatic-registration countdown dialog when autoRegMode is set and there is
        // no old code.
        exitFullScreen();
    }

    String oldRegMode = "";
    String oldRegCode = "";
    String currentRegMode = "";
    private String autoRegMode = "";
    /**
     * Without the configuration id only "A" is offered. Otherwise the first containsAllChars test
     * in the chain that passes on dstChars picks a dash-separated group. Example: if the "WLA"
     * test fails and the "WA" test passes, "WA-W" becomes {"WA","W"}.
     */
    private void initModes() {
        productMode = "la".toUpperCase();
        specMode = "".toUpperCase();
        String specModeStr = SystemProperties.get("persist.sys.zlink.mode.spec");
        if(!TextUtils.isEmpty(specModeStr)) {
            specMode = specModeStr.toUpperCase();
        }
        String dstChars = productMode;
        String supportModesStr = SystemProperties.get("persist.sys.zlink.mode.support");
        // SystemProperties.get returns an empty string for an unset property, so supportModes is
        // then empty and dstChars stays productMode.
        supportModes = supportModesStr.toUpperCase();
        if(!TextUtils.isEmpty(supportModes)) {
            dstChars = AppUtils.filterChars(productMode, supportModes);
        }
        boolean canAlone =  ConfigManager.isHasMfiId();
        if(!canAlone) {
            regModes = new String[]{"A"};
            return;
        }
        Log.i("zj", " isCanAlone:false, prodId:"+ContextUtils.getAuthDeviceId(false));

        String result = "A";
        if(!TextUtils.isEmpty(dstChars)) {
            if(AppUtils.containsAllChars(dstChars, "WLA")) {
                result = "WLA-WA-LA-WL-W-L";
            }else if(AppUtils.containsAllChars(dstChars, "WA")) {
                result = "WA-W";
            }else if(AppUtils.containsAllChars(dstChars, "LA")) {
                result = "LA-L";
            }else if(AppUtils.containsAllChars(dstChars, "WL")) {
                result = "WL-W-L";
            }else if(AppUtils.containsAllChars(dstChars, "W")) {
                result = "W";
            }else if(AppUtils.containsAllChars(dstChars, "L")) {
                result = "L";
            }else if(AppUtils.containsAllChars(dstChars, "A")) {
                result = "A";
            }else {
                result = "W";
            }
            String [] srcArr = result.split("-");
            List<String> list = new ArrayList<>();
            // With a spec set, a group is added once for each spec entry where hasSameChars holds,
            // so it can appear more than once. If no group matches, the unfiltered list is kept.
            if(!TextUtils.isEmpty(specMode)) {
                String [] destArr = specMode.split("-");
                for(int i=0; i<srcArr.length; i++) {
                    for(int m=0; m<destArr.length; m++)
                    if(AppUtils.hasSameChars(srcArr[i], destArr[m])){
                        list.add(srcArr[i]);
                    }
                }
            }
            if(list.size()>0){
                String strArr[] = new String[list.size()];
                srcArr = list.toArray(strArr);
            }
            regModes = srcArr;
            // For an upgrade, only modes where containsAllChars(mode, oldRegMode) holds and that
            // differ from oldRegMode ignoring case are kept. This can leave regModes empty, which
            // initView reports with a toast.
            if(!TextUtils.isEmpty(oldRegMode)) {
                oldRegMode = oldRegMode.toUpperCase();
                List<String> targetList = new ArrayList<>();
                for(String mode:regModes) {
                    if(AppUtils.containsAllChars(mode, oldRegMode)
                        && !mode.equalsIgnoreCase(oldRegMode)) {
                        targetList.add(mode);
                    }
                }
                String strArr[] = new String[targetList.size()];
                srcArr = targetList.toArray(strArr);
                regModes = srcArr;
            }
        }
    }

    /**
     * Binds the views, sizes the QR image, registers click handlers, fills the version line and
     * builds the mode radio buttons. A single mode is selected automatically after layout; with
     * several modes the user has to choose.
     */
    private void initView() {
        devInfoText = findViewById(R.id.tv_dev_info);
        regModeGroup = findViewById(R.id.rg_reg_selector);
        noticeText = findViewById(R.id.tv_notice);
        batchAuthInfoText = findViewById(R.id.tv_batch_auth_info);
        batchToAuthView = findViewById(R.id.v_batch_to_auth);
        authCodeEdit = findViewById(R.id.et_auth_code);
        toAuthView = findViewById(R.id.tv_to_auth);
        qrRefreshView = findViewById(R.id.v_qrCode_refresh);
        findViewById(R.id.ll_action_box);
        batchAuthBox = findViewById(R.id.ll_batch_auth_box);
        findViewById(R.id.ll_key_code_auth_box);
        findViewById(R.id.ll_qrCode_box);
        qrCodeImage = findViewById(R.id.iv_qrCode);
        adjustQrSize();
        biggerImageLayout = findViewById(R.id.fl_bigger_image);
        biggerImage = findViewById(R.id.iv_bigger_image);
        batchToAuthView.setOnClickListener(clickListener);
        toAuthView.setOnClickListener(clickListener);
        qrRefreshView.setOnClickListener(clickListener);
        qrCodeImage.setOnClickListener(clickListener);
        biggerImageLayout.setOnClickListener(clickListener);
        String channelId = ContextUtils.getApkTdChannelId();
        String channelInfoText = ContextUtils.getAutoRegChannelName(channelId);
        // The batch box is hidden for upgrades and when the channel has no auto-registration name.
        if(!TextUtils.isEmpty(oldRegCode) || TextUtils.isEmpty(channelInfoText)) {
            batchAuthBox.setVisibility(View.GONE);
        }
        TextView versionInfoView = findViewById(R.id.tv_setting_info);
        String mfiStr = ConfigManager.isHasMfiId()?"ID-CP":"ID-DevId";
        // Shows the product, support and spec modes plus the id source. Example: "[ LA, , ,
        // ID-DevId]" when both properties are unset and no configuration id exists.
        String versionInfoText = "[ "+productMode+", "+supportModes+", "+specMode+", "+ mfiStr +"]";
        versionInfoView.setText(versionInfoText);
        regModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radio button ids are the regModes indices offset by 100
                currentRegMode = regModes[checkedId-100];
                Log.i("zj", "checkedId:"+checkedId+", reg-mode:"+currentRegMode);
                refreshDevInfo();
            }
        });
        boolean firstAlone = regModes.length==1;
        Log.i("zj"," dest regModes:"+ Arrays.toString(regModes));
        RadioGroup rGroup = findViewById(R.id.rg_reg_selector);
        for(int index=0; index<regModes.length; index++) {
            RadioButton rb = new RadioButton(this);
            String carPlayStr = ContextUtils.getCarPlayText(regModes[index]);
            rb.setText((index+1)+". "+carPlayStr);
            Drawable bg = getResources().getDrawable(R.drawable.selector_rb_focus_hightlight);
            rb.setBackground(bg);
            // Ids start at 100 so the change listener can map an id back to regModes by
            // subtracting 100. For example, the third button has id 102 and index 2.
            rb.setId(index+100);
            rb.setPadding(0, 0, DisplayUtils.dpToPx(this, 10), 0);
            RadioGroup.LayoutParams params1 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1);
            if(index!=0)
                params1.setMargins(0, 3, 0, 0);
            rb.setLayoutParams(params1);
            regModeButtons.add(rb);
            rGroup.addView(rb);
        }
        // Only a single mode gets a preset selection. With several modes checkedButtonId stays 0
        // and nothing is checked.
        if(firstAlone) {
            checkedButtonId = 100;
        }

        if(regModes.length==0) {
            String toast = "No RegMode config!!";
            AppUtils.showToast(GlobalDataManager.getInstance().getToast(), toast);
        }else if(regModes.length==1) {
            String tip = "请激活: ";
            String language = AppUtils.getAppLanguage();
            if("zh-tra".equalsIgnoreCase(language)) {
                tip = "請激活: ";
            }else if("en".equalsIgnoreCase(language)) {
                tip = "To Activate: ";
            }
            this.noticeText.setText(tip);
            this.regModeGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Checking the button after layout fires the change listener, which sets
            // currentRegMode and calls refreshDevInfo, so the QR code appears without user input.
            regModeGroup.post(new Runnable() {
                @Override
                public void run() {
                    regModeGroup.check(checkedButtonId);
                }
            });

        }else {
            // The default text is kept for "zh-tra" and English gets its own text. Any other
            // language gets the simplified-script text, and the English wording differs when an
            // old code is present.
            String tip = "第一步, 選擇功能";
            String language = AppUtils.getAppLanguage();
            if(TextUtils.isEmpty(oldRegCode)) {
                if(!"zh-tra".equalsIgnoreCase(language)) {
                    if("en".equalsIgnoreCase(language)) {
                        tip = "First, choose Mode ";
                    }else {
                        tip = "第一步, 选择功能";
                    }
                }
            }else {
                if(!"zh-tra".equalsIgnoreCase(language)) {
                    if("en".equalsIgnoreCase(language)) {
                        tip = "First, choose Mode to upgrade ";
                    }else {
                        tip = "第一步, 选择功能";
                    }
                }
            }
            this.noticeText.setText(tip);
        }
        String channelToClick = ContextUtils.getApkTdChannelId();
        // For channel ids containing this substring, the keyboard is hidden on editor actions and
        // on the back key's down event. onEditorAction returns false, so default handling still
        // runs.
        if (channelToClick != null && channelToClick.contains("hengchangtong")) {
            this.authCodeEdit
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            AppLog.logInfoMessage("AuthInfoActivity", "onEditorAction... actionId:" + actionId + ",event:" + event);
                            AuthInfoActivity.this.hideKeyboard();
                            return false;
                        }
                    });
            this.authCodeEdit.setKeyEventCb(new MyEditText.KeyEventCallback() {

                @Override
                public void onKeyEvent(KeyEvent event) {
                    AppLog.logInfoMessage("AuthInfoActivity", "onGetKeyEventPreIme... " + event);
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            AuthInfoActivity.this.hideKeyboard();
                        }
                    }
                }
            });
        }
        AppLog.logInfoMessage("AuthInfoActivity", " initView, end");
    }

    /**
     * Makes the QR image a square based on the screen size held in GlobalDataManager; a zero
     * dimension leaves the layout as is. Screens wider than 1.6:1 use 65% of the height, others
     * 40% of the width. Example: 1920x720 has ratio 2.67 and gives 468 px, while 1280x800 is
     * exactly 1.6, not above it, and gives 512 px.
     */
    private void adjustQrSize() {
        int sw = GlobalDataManager.getInstance().getScreenWidth();
        int sh = GlobalDataManager.getInstance().getScreenHeight();
        if(sw == 0 || sh == 0) {
            return;
        }
        float ratio = sw * 1.0f / sh;
        ViewGroup.LayoutParams params = qrCodeImage.getLayoutParams();
        if(ratio>1.6) {
            params.width = (int) (GlobalDataManager.getInstance().getScreenHeight() * 0.65f);
            params.height = (int) (GlobalDataManager.getInstance().getScreenHeight() * 0.65f);
        }else {
            params.width = (int) (GlobalDataManager.getInstance().getScreenWidth() * 0.4f);
            params.height = (int) (GlobalDataManager.getInstance().getScreenWidth() * 0.4f);
        }
        qrCodeImage.setLayoutParams(params);
    }

    int checkedButtonId;
    /**
     * One listener serves every clickable view and dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_batch_to_auth:
                    batchAuth(currentRegMode);
                    break;
                case R.id.tv_to_auth:
                    // Typed-code activation in mode "A" needs a non-empty serial for the channel;
                    // otherwise only a toast is shown.
                    if("A".equalsIgnoreCase(currentRegMode)) {
                        String did = ContextUtils.getSerialByChannel(ContextUtils.getApkTdChannelId());
                        if(TextUtils.isEmpty(did)){
                            String toastStr =  "Err, DevId is Empty.";
                            AppUtils.showToast(GlobalDataManager.getInstance().getToast(),toastStr);
                            return;
                        }
                    }
                    // The typed code is upper-cased before authorize, so input case does not
                    // matter. confirmCallback leads to enterFullScreen.
                    String code = AuthInfoActivity.this.authCodeEdit.getText().toString().toUpperCase();
                    AuthManager.getInstance().authorize(AuthInfoActivity.this,
                    code, currentRegMode,
                            oldRegMode, oldRegCode, confirmCallback);
                    break;
                case R.id.v_qrCode_refresh:
                    // Refresh passes 1 and an empty mode, whereas batchAuth passes 0 and a mode.
                    // Both report through authCallback.
                    AuthManager.getInstance().check2ServerIfAuthedDefault(AuthInfoActivity.this, 1, authCallback, "");
                    break;
                case R.id.iv_qrCode:
                    showBiggerImage();
                    break;
                case R.id.fl_bigger_image:
                    hideBiggerImage();
                    break;
            }
        }
    };

    private void showBiggerImage() {
        if(qrBitmap != null) {
            biggerImage.setImageBitmap(qrBitmap);
            biggerImageLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideBiggerImage() {
        biggerImageLayout.setVisibility(View.GONE);
    }

    /**
     * Success leads to enterFullScreen. A registration request shows a dialog with the server's
     * alert text, and network errors are ignored here.
     */
    AuthManager.CheckCallback authCallback = new AuthManager.CheckCallback() {
        @Override
        public void onSuccess() {
            AuthInfoActivity.this.enterFullScreen();
        }

        @Override
        public void onNeedRegister(String alertInfo, String did,  String registerUrl){
            DialogUtil.showDialog(DialogUtil.createCountdownConfirmDialog(AuthInfoActivity.this, alertInfo,
                    "OK", -1, null, null));
        }

        @Override
        public void onNetError() {

        }
    };

    AuthManager.ConfirmCallback confirmCallback = new AuthManager.ConfirmCallback() {
        @Override
        public void onConfirm() {
            AuthInfoActivity.this.enterFullScreen();
        }
    };



    /**
     * If the old code equals the stored key code ignoring case, nothing new was activated: a toast
     * is shown and no result is set. Otherwise the success details appear and RESULT_OK is set for
     * the caller.
     */
    private void enterFullScreen() {
        if(!TextUtils.isEmpty(oldRegCode) && oldRegCode.equalsIgnoreCase(ConfigManager.getTValue())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String toast = AppUtils.isChineseLocale() ? "未激活更多功能"
                            : "Did not Activating More Features";
                    AppUtils.showToast(GlobalDataManager.getInstance().getToast(),toast);
                }
            });
            return;
        }
        showSuccess();
        setResult(RESULT_OK);
    }

    private void showSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The values shown come from the stored ConfigManager registration, not from
                // currentRegMode.
                boolean isCanAlone =  !("A".equalsIgnoreCase(ConfigManager.getRegMode()));
                String devStr = " DEV_ID: "
                        + ContextUtils.getAuthDeviceId(isCanAlone);
                String regModeStr = "\n MODE-CODE: "+ ConfigManager.getRegMode();
                String keyStr = "\n KEY-CODE: "+ConfigManager.getTValue();
                String resStr = ", SUCCESS!";
                TextView resTextView = (TextView) findViewById(R.id.tv_reg_res);
                resTextView.setText(devStr + regModeStr+keyStr+resStr);
                findViewById(R.id.ll_full_area).setVisibility(View.GONE);
            }
        });
    }


    /**
     * Auto registration runs only when autoRegMode is set, there is no old code and the platform's
     * channel has an auto-registration name. A 4-second countdown dialog then calls batchAuth with
     * autoRegMode on confirm or on timeout; cancel does nothing.
     */
    private void exitFullScreen() {
        if(TextUtils.isEmpty(autoRegMode)) {
            return;
        }
        if(!TextUtils.isEmpty(oldRegCode)) {
            return;
        }
        String caName = ContextUtils.getAutoRegChannelName(GlobalDataManager.getInstance().getPlatformName());
        if(TextUtils.isEmpty(caName)) {
            AppUtils.showToast(GlobalDataManager.getInstance().getToast(),
                    "AUTO-REG-APK, sale-channel is null! ");
            return;
        }
        String title = "将为您自动激活 [有线CarPlay] ";
        int seconds = 4;
        DialogUtil.createCountdownConfirmDialog(this, title,
                "OK", seconds, handler, new DialogUtil.CountdownListener() {

                    @Override
                    public void onCancel2() {
                    }

                    @Override
                    public void onConfirm() {
                       batchAuth(autoRegMode);
                    }

                    @Override
                    public void onTimeout() {
                        batchAuth(autoRegMode);
                    }

                });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(authCodeEdit.getWindowToken(), 0);
    }

    private void batchAuth(String regMode) {
        AuthManager.getInstance().check2ServerIfAuthedDefault(AuthInfoActivity.this, 0, authCallback, regMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key codes are remapped through GlobalDataManager before default handling.
        keyCode = GlobalDataManager.getInstance().mapId(keyCode);
        GlobalDataManager.getInstance().isRegistered();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the pending-route flag that skipTo set, once this screen is resumed.
        GlobalDataManager.getInstance().setPendingRoute(false);
    }
}
