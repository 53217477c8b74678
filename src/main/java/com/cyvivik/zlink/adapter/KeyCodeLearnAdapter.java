/*
 * Lists key items and lets the user bind a physical key to one of them. Clicking a row shows a
 * learning dialog and posts a 7-second timeout on a main-thread handler. The dialog's key listener
 * needs the same key pressed twice before it stores the pair in GlobalDataManager.idMap and saves
 * the map. Each row's clear control removes its binding. The fields learning, firstPress and
 * pendingCode hold the learn state shared by the row click, the key listener and the timeout task.
 * Each path that ends learning sets them back to false, true and -1.
 */
package com.cyvivik.zlink.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.DisplayUtils;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.auth.DialogUtil;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.deamonservice.message.MessageModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Learns physical key codes for items. In GlobalDataManager.idMap the pressed key
 * code is the key and the item's keyCode is the value.
 */
public class KeyCodeLearnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Built on the first row click and set back to null by dismissDialog when it was showing, so a
     * later click builds a new one.
     */
    private Dialog learnDialog;
    private Handler handler;
    /**
     * Created on a row click when null. dismissDialog removes its pending callbacks and nulls it.
     */
    Runnable timeoutTask;
    private ArrayList<MessageModels.KeyCodeInfo> items = new ArrayList<>();
    private List<Integer> viewIds = new ArrayList<>();
    /**
     * Set by a row click; key presses are only read while it is true.
     */
    private boolean learning;
    /**
     * Key code of the first press, kept for comparison with the second; -1 means none.
     */
    private int pendingCode = -1;
    private boolean firstPress = true;


    /**
     * A null or empty list keeps the empty default. A non-empty list is kept by reference, not
     * copied. A null context leaves the field null.
     */
    public KeyCodeLearnAdapter(ArrayList<MessageModels.KeyCodeInfo> items, Context context) {
        if (items != null && items.size() > 0)
            this.items = items;
        if (context != null)
            this.context = context;

        // The handler is bound to the main looper, so the timeout runs on the UI thread that owns
        // the dialog.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setTextScale(float scale) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_keycodelearninfo, parent, false);
        DisplayUtils.collectViewIds(view,viewIds);
        DisplayUtils.scaleViews(ConfigManager.getScale(), view);
        return new KeyCodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final KeyCodeViewHolder viewHolder = (KeyCodeViewHolder) holder;
        final MessageModels.KeyCodeInfo keyInfo = items.get(position);
        // This one flag drives both the state label and the clear control. Learned rows show both;
        // otherwise the label is GONE and the clear control is INVISIBLE, which keeps its space.
        boolean isContain = GlobalDataManager.idMap.containsValue(keyInfo.keyCode);
        viewHolder.nameView.setText(keyInfo.keyName);
        viewHolder.stateView.setVisibility(isContain ? View.VISIBLE : View.GONE);
        viewHolder.clearView.setVisibility(!isContain ? View.INVISIBLE : View.VISIBLE);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (learnDialog == null) {
                    learnDialog = DialogUtil.createKeycodeLearningDialog((Activity) context, keyInfo.keyName + context.getResources().getString(R.string.keycode_learning));
                }
                DialogUtil.showDialog(learnDialog);
                learning = true;
                // Creating KeyLearnTask is what installs the key listener on the dialog, so key
                // presses reach the learn logic only after this.
                if (timeoutTask == null) {
                    timeoutTask = new KeyLearnTask(learnDialog, keyInfo);
                }
                // learning ends after 7 seconds without a confirmed key
                handler.postDelayed(timeoutTask, 7000);
            }
        });
        viewHolder.clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // idMap is keyed by the pressed key, so the entry is found by scanning values. key
                // stays -1 when no entry maps to this item.
                int key = -1;
                if(GlobalDataManager.idMap.containsValue(keyInfo.keyCode)){
                    for (Map.Entry<Integer, Integer> entry : GlobalDataManager.idMap.entrySet()) {
                        if (entry.getValue() == keyInfo.keyCode) {
                            key = entry.getKey();
                            break;
                        }
                    }
                }
                GlobalDataManager.idMap.remove(key);
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), keyInfo.keyName + context.getResources().getString(R.string.keycode_clear_success));
                // Saves the updated map through ConfigManager and redraws all rows so this row's
                // label and clear control hide.
                ConfigManager.saveKeyCodeFile(GlobalDataManager.idMap);
                notifyDataSetChanged();
            }
        });
    }

    class KeyCodeViewHolder extends RecyclerView.ViewHolder {
        TextView stateView;
        TextView nameView;
        TextView clearView;

        public KeyCodeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_keycode_name);
            stateView = (TextView) itemView.findViewById(R.id.tv_keycode_setting_state);
            clearView = (TextView) itemView.findViewById(R.id.tv_keycode_clear_setting);
        }
    }

    /**
     * Serves as the 7-second timeout for one item and also holds that item's dialog key listener.
     */
    private class KeyLearnTask implements Runnable {

        private final TextView hintView;
        private MessageModels.KeyCodeInfo item;

        public KeyLearnTask(Dialog dialog, MessageModels.KeyCodeInfo item) {
            // hintView is null if the dialog has no tv_notice view; the key listener checks for
            // that before writing the hint.
            hintView = (TextView) dialog.findViewById(R.id.tv_notice);
            this.item = item;
            // keyListener is a field initializer, and Java runs those before this constructor
            // body, so the listener is already set here.
            dialog.setOnKeyListener(keyListener);
        }

        @Override
        public void run() {
            // On timeout the dialog closes and the learn state resets. The failure toast appears
            // only if no key maps to the item by then.
            dismissDialog();
            firstPress = true;
            pendingCode = -1;
            learning = false;
            if (!GlobalDataManager.idMap.containsValue(item.keyCode)) {
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), item.keyName + context.getResources().getString(R.string.keycode_learn_failed));
            }
        }

        /**
         * Also removes the pending timeout, so a learn that succeeds or hits a conflict does not
         * later run the timeout and show a failure toast. Exceptions are logged and swallowed.
         */
        private void dismissDialog() {
            try {
                if (learnDialog != null && learnDialog.isShowing()) {
                    learnDialog.dismiss();
                    learnDialog = null;
                }
                if (timeoutTask != null && handler != null) {
                    handler.removeCallbacks(timeoutTask);
                    timeoutTask = null;
                }
            } catch (Exception e) {
                Log.e("zj", e.getMessage());
            }
        }

        private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                String toastMsg = "";
                // Only the first key-down of a press counts, so one press (held or not) is not
                // read twice. Returning true consumes every key while the dialog is shown.
                if (event.getAction() == KeyEvent.ACTION_UP || event.getRepeatCount() > 0)
                    return true;
                // A pressed key already bound to a different item ends learning at once, with a
                // toast naming that item's function from stringMap. A key already bound to this
                // same item falls through and can be learned again.
                if (GlobalDataManager.idMap.containsKey(keyCode)) {
                    int repeatKey = GlobalDataManager.idMap.get(keyCode);
                    if (repeatKey != item.keyCode) {
                        dismissDialog();
                        String mcuKeyFunction = GlobalDataManager.stringMap.get(repeatKey);
                        String conflictStr = String.format(context.getResources().getString(R.string.keycode_conflict_tip), mcuKeyFunction);
                        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), conflictStr);
                        firstPress = true;
                        pendingCode = -1;
                        learning = false;
                        return true;
                    }
                }
                // While learning is false, keys are still consumed but change nothing.
                if (learning) {
                    // For example, pressing key 24 twice stores idMap 24 to item.keyCode. Pressing
                    // 24 then 25 shows the confirm-error toast and stores nothing.
                    if (firstPress) {
                        pendingCode = keyCode;
                        firstPress = false;
                        if (hintView != null) {
                            hintView.setText(context.getResources().getString(R.string.keycode_touch_one_more_time));
                        }
                    } else {
                        // The dialog closes on the second press whether or not it matches the
                        // first.
                        dismissDialog();
                        if (keyCode == pendingCode) {
                            GlobalDataManager.idMap.put(keyCode, item.keyCode);
                            ConfigManager.saveKeyCodeFile(GlobalDataManager.idMap);
                            notifyDataSetChanged();
                            toastMsg = item.keyName + context.getResources().getString(R.string.keycode_learn_success);
                        } else {
                            toastMsg = context.getResources().getString(R.string.keycode_confirm_error);
                        }
                        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), toastMsg);
                        firstPress = true;
                        pendingCode = -1;
                        learning = false;
                    }
                }
                return true;
            }
        };
    }
}
