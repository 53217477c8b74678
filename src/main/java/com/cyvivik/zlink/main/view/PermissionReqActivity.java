/*
 * Shows a localized prompt while it walks the user through missing runtime permissions and then
 * the system write-settings permission, and launches MainActivity once both are granted. Each
 * onStart re-checks both. It finishes at once if nothing is missing, asks for runtime permissions
 * first, and opens the write-settings screen only after those are granted. Results from the
 * permission dialog and from the settings screen lead either to a retry dialog, to the next step,
 * or to MainActivity. settingsOpen stops onStart from reopening the settings screen while it is
 * already showing.
 */
package com.cyvivik.zlink.main.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.auth.DialogUtil;
import app.config.GlobalDataManager;
import app.util.AppUtils;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionReqActivity extends BaseActivity {
    /**
     * Request code for the write-settings screen; runtime permission requests use 2 instead.
     */
    private int writeSettingsRequestCode = 102;

    /**
     * Returns only the permissions not yet granted, in the order listed; an empty list means
     * everything is granted.
     */
    public static ArrayList<String> getMissingPermissions(Context context) {
        ArrayList<String> required = new ArrayList<>();
        required.add(Manifest.permission.READ_PHONE_STATE);
        required.add(Manifest.permission.RECORD_AUDIO);
        required.add(Manifest.permission.ACCESS_FINE_LOCATION);
        required.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Storage permissions are required only when authPath is non-empty. A null or empty
        // value leaves them out of the check.
        if (!TextUtils.isEmpty(GlobalDataManager.authPath))
        {
            required.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            required.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        ArrayList<String> missingPs = new ArrayList<>();
        for (String p : required) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                missingPs.add(p);
            }
        }
        return missingPs;
    }

    public static boolean needsPermissions(Context context) {
        return getMissingPermissions(context).size() > 0 || needsWriteSettings(context);
    }

    /**
     * The check runs only above API 23. On API 23 and below this always returns false.
     */
    public static boolean needsWriteSettings(Context context) {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(context);
        }
        return !canWrite;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when started from a non-Activity context, which Android requires
     * for that case.
     */
    public static void skipTo(Context context) {
        Log.i("zj", " PermissionReqActivity skipTo ");

        Intent it = new Intent();
        it.setClass(context, PermissionReqActivity.class);
        if (!(context instanceof Activity)) {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(it);
    }

    private void openWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the write-settings page for this app specifically.
        intent.setData(Uri.parse("package:" + getPackageName()));

        // The result comes back through onActivityResult with writeSettingsRequestCode.
        settingsOpen = true;
        startActivityForResult(intent, writeSettingsRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.activity_req_permission, null);
        setContentView(view);

        TextView descTv = (TextView) findViewById(R.id.tv_desc);

        // Defaults to the Chinese text; only "en" and "zh-tra" replace it.
        String ret = "权限申请";
        String appLang = AppUtils.getAppLanguage();
        switch (appLang) {
            case "en":
                ret = "Please allow the permissions.";
                break;
            case "zh-tra":
                ret = "權限申請";
                break;
            default:
                break;
        }
        descTv.setText(ret);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs again each time the activity returns to the foreground, including after the
        // permission dialog or the settings screen, so the state is always re-read.
        ArrayList<String> missingPs = getMissingPermissions(this);
        boolean needSettingApply = needsWriteSettings(this);

        if (missingPs.size() == 0 && !needSettingApply) {
            finish();
            return;
        }

        if (missingPs.size() > 0) {
            requestPermissions(this, missingPs);
        } else if (!settingsOpen) {
            openWriteSettings();
        }
    }

    /** Set while the write-settings screen is open: its result, not the next start, asks again. */
    private boolean settingsOpen = false;


    Dialog permissionDialog = null;

    /**
     * Confirm and the second cancel action both retry the step still pending: runtime permissions
     * if any are listed, otherwise the settings screen. A timeout does nothing.
     */
    private void showPermissionDialog(ArrayList<String> missingPs, boolean settingApply) {
        String ret = "请同意权限申请";
        String appLang = AppUtils.getAppLanguage();
        switch (appLang) {
            case "en":
                ret = "Please allow the permissions.";
                break;
            case "zh-tra":
                ret = "請在應用列表,打開相應權限";
                break;
            default:
                break;
        }
        permissionDialog = DialogUtil.createCountdownConfirmDialog(this,
                ret, "OK", -1, null, new DialogUtil.CountdownListener() {
                    @Override
                    public void onConfirm() {
                        if (missingPs != null && missingPs.size() > 0) {
                            requestPermissions(PermissionReqActivity.this, missingPs);
                        } else if (settingApply) {
                            openWriteSettings();
                        }
                    }

                    @Override
                    public void onCancel2() {
                        if (missingPs != null && missingPs.size() > 0) {
                            requestPermissions(PermissionReqActivity.this, missingPs);
                        } else if (settingApply) {
                            openWriteSettings();
                        }
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
        DialogUtil.showDialog(permissionDialog);
    }

    /**
     * Uses the fixed request code 2, which onRequestPermissionsResult matches. An empty list
     * returns without asking.
     */
    public void requestPermissions(Activity ctx, ArrayList<String> permissions) {
        if (permissions.size() == 0) {
            return;
        }

        String[] permissionArray = new String[permissions.size()];
        permissions.toArray(permissionArray);

        int requestCode = 2;
        ActivityCompat.requestPermissions(ctx, permissionArray, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("zj", "onActivityResult: req:" + requestCode);
        // Clears the flag so a later onStart may reopen the settings screen. Only write settings
        // is re-checked here; runtime permissions are not.
        if (requestCode == writeSettingsRequestCode) {
            settingsOpen = false;
            if (needsWriteSettings(this)) {
                Log.i("zj", "onActivityResult write settings not-granted!");

                showPermissionDialog(null, true);
            } else {
                Log.i("zj", "onActivityResult, write-settings granted to mainPage!");

                MainActivity.launch(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("zj", "onRequestPermissionsResult: rc:" + requestCode +
                ", pers: " + Arrays.toString(permissions) + ", grants: " + Arrays.toString(grantResults));
        if (requestCode != 2) {
            return;
        }

        ArrayList<String> missingPs = new ArrayList<>();
        // The two arrays are read in parallel. When the request is interrupted both arrays are
        // empty, nothing counts as missing, and the flow moves on to settings or MainActivity.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                missingPs.add(permissions[i]);
            }
        }

        boolean needSettingApply = needsWriteSettings(this);
        // Denied runtime permissions take priority. Then write settings is requested, and
        // MainActivity is launched only when both are satisfied.
        if (missingPs.size() > 0) {
            showPermissionDialog(missingPs, false);
        } else if (needSettingApply) {
            openWriteSettings();
        } else {
            MainActivity.launch(this);
        }
    }
}
