/*
 * Builds the settings page with three parts. An OEM-icon picker fragment sits in an overlay box
 * that is shown on tap and hidden by the fragment's close callback. A gesture-binding list appears
 * only when the config allows it. A key-learning list always appears. The icon path read at
 * creation is compared again in finish, which turns a changed path into RESULT_OK for the activity
 * that started this page.
 */
package com.cyvivik.zlink.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.gesture.GestureManager;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.adapter.GestureSettingViewAdapter;
import com.cyvivik.zlink.adapter.KeyCodeLearnAdapter;
import com.cyvivik.zlink.base.BaseActivity;
import com.cyvivik.zlink.deamonservice.message.MessageModels;

import java.util.ArrayList;

/**
 * Settings: the OEM icon sent to the phone, gesture binding (once the head unit has sent gesture
 * keys) and key learning. Returns RESULT_OK when a new OEM icon was chosen, since the phone gets
 * it only with the next init.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Snapshot of the configured icon path taken in onCreate; finish compares the current config
     * value against it, so it must be set before any finish call.
     */
    private String oemIconPath;
    private View oemIconBox;
    private GestureSettingViewAdapter gestureAdapter;

    /**
     * The caller gets onActivityResult with this requestCode, carrying RESULT_OK only if the icon
     * path changed.
     */
    public static void start(Activity activity, int requestCode) {
        Intent starter = new Intent();
        starter.setClass(activity, SettingActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        oemIconPath = ConfigManager.getOemIcomPath();
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_oem_icon).setOnClickListener(this);

        oemIconBox = findViewById(R.id.fl_oem_icon_box);
        OemIconSettingFragment oemIconFragment = new OemIconSettingFragment();
        oemIconFragment.setCloseListener(new OemIconSettingFragment.OnCloseListener() {
            @Override
            public void onClose() {
                oemIconBox.setVisibility(View.GONE);
            }
        });
        // The fragment is attached once, at creation, and stays attached; showing and hiding the
        // box only toggles its visibility, so the fragment's state persists between openings.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_oem_icon_box, oemIconFragment).commit();

        // When gestures cannot be shown, gestureAdapter stays null and the whole gesture box is
        // hidden, so the dialog callbacks below never run.
        if (ConfigManager.isCanShowGestureSetting()) {
            gestureAdapter = new GestureSettingViewAdapter(this);
            gestureAdapter.setItems(GestureManager.getInstance().getGestures());
            gestureAdapter.setOnGestureClickListener(new GestureSettingViewAdapter.GestureSelectListener() {
                @Override
                public void onGestureSelected(GestureManager.GestureItem item) {
                    // The gesture manager's adapter is initialised with this activity before every
                    // dialog, so each dialog is built against the current page.
                    GestureManager.getInstance().initAdapter(SettingActivity.this);
                    GestureManager.getInstance().showGestureDialog(SettingActivity.this, item, new GestureManager.DismissCallback() {
                        @Override
                        public void onDismissed() {
                            // After the dialog closes, the list is reloaded from the manager so a
                            // new or cleared binding shows at once.
                            gestureAdapter.setItems(GestureManager.getInstance().getGestures());
                        }
                    });
                }
            });
            initList(R.id.rv_gesture_setting, gestureAdapter);
        } else {
            findViewById(R.id.ll_gesture_box).setVisibility(View.GONE);
        }

        // A head unit key can be learned for each function a gesture can be bound to; the names
        // also serve the conflict toast.
        ArrayList<MessageModels.KeyCodeInfo> keyInfos = new ArrayList<>();
        for (GestureManager.GestureKeyItem keyItem : GestureManager.getInstance().getKeyItems()) {
            keyInfos.add(new MessageModels.KeyCodeInfo(keyItem.keyCode, 0, keyItem.getFunctionDesc()));
            // A shared global map keyed by key code; a key code that appears twice keeps the
            // description written last.
            GlobalDataManager.stringMap.put(keyItem.keyCode, keyItem.getFunctionDesc());
        }
        // Unlike the gesture list, key learning is built whatever the config says.
        initList(R.id.rv_keycode_learn, new KeyCodeLearnAdapter(keyInfos, this));
    }

    private void initList(int listId, RecyclerView.Adapter adapter) {
        RecyclerView list = (RecyclerView) findViewById(listId);
        // A LinearLayoutManager built with only a context lays items out vertically.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_oem_icon:
                oemIconBox.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void finish() {
        if (!oemIconPath.equals(ConfigManager.getOemIcomPath())) {
            // setResult must come before super.finish for the result to reach the caller; with no
            // change the result is left at its default.
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
