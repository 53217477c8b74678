package com.cyvivik.zlink.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.auth.AuthManager;
import app.auth.ContextUtils;
import app.auth.DialogUtil;
import app.util.AppUtils;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.base.BaseActivity;
import com.cyvivik.zlink.main.view.MainActivity;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity {
    TextView versionText;
    TextView regModeText;
    TextView activeMoreText;
    TextView unbindText;

    /**
     * One listener shared by the back, activate and unbind views, which dispatches on the clicked
     * view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_back:
                    onBackPressed();
                    break;
                case R.id.v_active_more:
                    openAuthPage();
                    break;
                case R.id.v_unbind:
                    showUnbindDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context
     * such as an application or service context.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AboutActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    List<Integer> viewIds = new ArrayList<>();
    /**
     * The activate button is hidden only when the app is locally authorized and
     * containsAllChars(rgMode, tkV) is true. The unbind button is only ever hidden here, never
     * shown, so a visibility set earlier by the content long press is otherwise kept.
     */
    private void updateAuthButtons() {
        String rgMode = ConfigManager.getRegMode();
        if(!TextUtils.isEmpty(rgMode)){
            // Upper-cased so the character check does not depend on case; a null or empty mode is
            // passed through unchanged.
            rgMode = rgMode.toUpperCase();
        }
        String tkV = "".toUpperCase();

        if(AuthManager.getInstance().isLocalAuthed(this) && AppUtils.containsAllChars(rgMode, tkV)) {
            activeMoreText.setVisibility(View.GONE);
        }else{
            activeMoreText.setVisibility(View.VISIBLE);
        }
        if(!AuthManager.getInstance().isLocalAuthed(this)) {
            unbindText.setVisibility(View.GONE);
        }
        // Labels depend on the app language. The fallback branch gives "Remove licence" plus
        // "Activate" when unauthorized, or "More features" when authorized.
        String lang = AppUtils.getAppLanguage();
        String str_unbind = "";
        String str_more = "";
        if(!AuthManager.getInstance().isLocalAuthed(this)){
            if("".equalsIgnoreCase(lang)) {
                str_more = "" ;
            }else if("".equalsIgnoreCase(lang)) {
                str_more = "" ;
            }else{
                str_unbind = "Remove licence";
                str_more = "Activate" ;
            }
        }else{
            if("".equalsIgnoreCase(lang)) {
                str_more = "" ;
            }else if("".equalsIgnoreCase(lang)) {
                str_more = "" ;
            }else{
                str_unbind = "Remove licence";
                str_more = "More features";
            }
        }
        activeMoreText.setText(str_more);
        unbindText.setText(str_unbind);
    }

    private void openAuthPage() {
        AuthManager.getInstance().isLocalAuthed(this);
        String regServer = ConfigManager.getRegMode();
        String tokenAuthID = ConfigManager.getTValue();
        String forcedSrc = "";
        // authRequestCode is passed so that onActivityResult can recognise the return from this
        // page.
        AuthInfoActivity.skipTo(this, authRequestCode, regServer, tokenAuthID, forcedSrc);
    }

    /**
     * Created lazily on the first unbind click and reused afterwards; the isShowing check keeps
     * repeated clicks from showing it twice.
     */
    Dialog unbindDialog = null;

    /**
     * Confirming the dialog starts the unbind, whose outcome is reported through authCallback.
     */
    DialogUtil.InputConfirmListener activationCallback = new DialogUtil.InputConfirmListener() {
        @Override
        public void onConfirm() {
            AuthManager.getInstance().unbind(AboutActivity.this, authCallback);
        }
    };


    private void showUnbindDialog() {

        if (unbindDialog == null) {
            // 创建一个对话框
            unbindDialog = DialogUtil.createInputConfirmDialog(this, "3456", "", "", "", activationCallback);
        }
        if (!unbindDialog.isShowing()) {
            // 显示对话框
            DialogUtil.showDialog(unbindDialog);
        }
    }

    AuthManager.UnbindCallback authCallback = new AuthManager.UnbindCallback() {
        @Override
        public void onUnbound() {
            // Posting with runOnUiThread keeps the activity launch on the main thread, whatever
            // thread AuthManager calls back on.
            AboutActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String todo = "forceLocalAuthCheck";
                    MainActivity.launchWithTodo(AboutActivity.this, todo);
                }
            });
        }
    };

    /**
     * The title is rebuilt from the string resource each time, so turning debug logging off drops
     * the "-show-debug-mode" suffix instead of stacking it.
     */
    private void updateTitle(){
        final TextView titleView = (TextView)findViewById(R.id.tv_title);
        titleView.post(new Runnable() {
            @Override
            public void run() {
                String title = getText(R.string.about).toString();
                if(GlobalDataManager.getInstance().isDebugLogEnabled()){
                    title+="-show-debug-mode";
                }
                if(GlobalDataManager.getInstance().isDebugInfo()){
                    title+="";
                }
                titleView.setText(title);
            }
        });
    }

    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    int authRequestCode = 1001;
    /**
     * Any exception inside is logged, and the steps after it are skipped, including
     * updateAuthButtons.
     */
    private void refreshUI() {
        Log.i("", " aboutPage refreshUI ");
        try{
            String appVer = ContextUtils.getApkVersionText(this);
            String deviceID =ContextUtils.getDeviceIdText(this);
            String disabledInfo = ContextUtils.getDisableFlagsInfo(this);
            String channelID = ContextUtils.getApkTdChannelId();
            String sysChannelID= "";
            if(!TextUtils.isEmpty(sysChannelID)){
                channelID = sysChannelID;
            }
            String tmpInfo = ContextUtils.getVersionCode(this)+"\nchannel: "+channelID+"\n"+disabledInfo;
            // Only the version code, channel and disabled-flags text are upper-cased; everything
            // appended afterwards keeps its case.
            tmpInfo = tmpInfo.toUpperCase();
            // Appends the initial video width*height twice and then the rate; for example, a width
            // of 800 and a height of 480 give "800*480" each time.
            tmpInfo+= (""+ConfigManager.getVInitW()+"*"+ConfigManager.getVInitH()+""+ConfigManager.getVInitW()+"*"+ConfigManager.getVInitH()+""+ConfigManager.getVRate());
            String sysChannel = SystemProperties.get("rw.zlink.channel");
            String platformType = SystemProperties.get("ro.board.platform");
            // The system channel property is shown only when sysChannelID is empty; otherwise the
            // line ends after the label.
            tmpInfo+="\nSYS-CHANNEL:"+(TextUtils.isEmpty(sysChannelID) ? (sysChannel) : ("") );
            tmpInfo+="\nSYS-PLANTF :"+platformType;
            appVer+="\n"+tmpInfo;
            // Exactly one device identifier is added: the MMC serial hash when both conditions
            // hold, otherwise the device id.
            if("".equals(GlobalDataManager.getInstance().getPlatformName()) && ConfigManager.isRbzxwmc()) {
                appVer += ("" + ContextUtils.getMmcSerialHash());
            } else {
                appVer += "\n"+ deviceID;
            }
            if(ConfigManager.isMfiHuidDuplicated()){
                appVer += "\nMFI-HU-Duplicated";
            }
            final String desPath = GlobalDataManager.authPath;
            // The writability warning is checked only when an auth path is set.
            if(!TextUtils.isEmpty(desPath) && !ContextUtils.isDirWritable(desPath)){
                appVer += "\nError! Path:"+desPath+" NOT-write-able!";
            }
            appVer+="\nDev:["+ContextUtils.getChannelSerial()+" - "+ContextUtils.getAutoRegChannelName(channelID)+"]";
            versionText.setText(appVer);

            String rgCode = ContextUtils.getAuthCodeText(this);
            regModeText.setText(rgCode);
            updateAuthButtons();
        }catch (Exception e){
            AppLog.logException(tag,e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("", " aboutPage onActivityResult: req:"+requestCode+", res:"+resultCode);
        // Only a non-OK return from the auth page triggers a server re-check, and only its success
        // refreshes the page; need-register and network-error leave the page unchanged. An OK
        // return is not handled here, but the following onResume still runs refreshUI.
        if (requestCode == authRequestCode && resultCode != RESULT_OK) {
            //重新检测授权状态
            AuthManager.getInstance().check2ServerIfAuthedDefault(this, 1, new AuthManager.CheckCallback() {
                @Override
                public void onSuccess() {
                    refreshUI();
                }
                @Override
                public void onNeedRegister(String noticeTitle, String regNumber, String noticeText) {
                }
                @Override
                public void onNetError() {
                }
            },"");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.ll_back).setOnClickListener(clickListener);

        versionText = (TextView) findViewById(R.id.tv_apk_ver);

        regModeText = (TextView) findViewById(R.id.tv_curr_reg_mode);
        activeMoreText = (TextView) findViewById(R.id.v_active_more);
        unbindText = (TextView) findViewById(R.id.v_unbind);

        // long press on the content toggles the unbind button when a token is configured
        findViewById(R.id.ll_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Log.i("", " onLongClk cfg-token:"+(TextUtils.isEmpty(ConfigManager.getTValue()) ? "empty" : "set")+""+unbindText.getVisibility());
                // With no token configured, each long press hides the button; with a token, each
                // long press flips it between VISIBLE and INVISIBLE.
                if(TextUtils.isEmpty(ConfigManager.getTValue())){
                    unbindText.setVisibility(View.INVISIBLE);
                }else{
                    if(unbindText.getVisibility()!= View.VISIBLE){
                        unbindText.setVisibility(View.VISIBLE);
                    }else{
                        unbindText.setVisibility(View.INVISIBLE);
                    }
                }

                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling can still run on release.
                return false;
            }
        });
        String copyright = "";
        TextView companyTv = (TextView)findViewById(R.id.tv_commpty);
        TextView copyrightTv = (TextView) findViewById(R.id.tv_copyright);
        companyTv.setText(!AppUtils.isChineseLocale() ? "" : "");
        copyrightTv.setText(copyright);
        companyTv.setVisibility(View.INVISIBLE);
        copyrightTv.setVisibility(View.INVISIBLE);

        activeMoreText.setOnClickListener(clickListener);
        unbindText.setOnClickListener(clickListener);

        // long press on the title toggles debug logging
        findViewById(R.id.tv_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Flips the flag held in GlobalDataManager, so the setting outlives this activity;
                // updateTitle then shows or drops the suffix.
                GlobalDataManager.getInstance().setDebugLogEnabled(!GlobalDataManager.getInstance().isDebugLogEnabled());
                updateTitle();
                return false;
            }
        });

        // long press on the logo toggles debug info
        findViewById(R.id.iv_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GlobalDataManager.getInstance().setDebugInfo(!GlobalDataManager.getInstance().isDebugInfo());
                updateTitle();
                return false;
            }
        });

        updateTitle();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is translated through GlobalDataManager.mapId before default handling, so a
        // remapped key acts as its mapped code, for example as back.
        keyCode = GlobalDataManager.getInstance().mapId(keyCode);
        GlobalDataManager.getInstance().isRegistered();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to versionText runs refreshUI once the view can process messages, and this
        // happens on every resume, including the return from AuthInfoActivity.
        versionText.post(new Runnable() {
            @Override
            public void run() {
                refreshUI();
            }
        });
    }

}
