/*
 * Builds the app's Android dialogs: a keycode-learning prompt, confirm/cancel, a countdown confirm
 * with or without a "don't show again" box, a single-button notice, a code-checked confirm and a
 * loading indicator. Each factory creates a styled Dialog, inflates a layout, fills its text views
 * and wires clicks to one of the callback interfaces declared here. Only the two countdown
 * factories show the dialog themselves, through showDialog; the others return it unshown for the
 * caller to show. Buttons that close a dialog go through dismissDialog, and the countdown
 * factories also post a self-repeating Runnable on the caller's Handler that updates the button
 * label each second.
 */
package app.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.config.GlobalDataManager;
import app.util.AppUtils;
import app.util.Codec;

import com.cyvivik.zlink.R;

public class DialogUtil {

    /** 创建按键学习提示对话框 */
    public static Dialog createKeycodeLearningDialog(Activity activity, String promptText) {
        final Dialog dialog = new Dialog(activity, R.style.TransparentBgDialog);
        dialog.setContentView(R.layout.dialog_keycode_learning);

        // The dialog only finds this view after setContentView above has run, so these two steps
        // must stay in this order.
        TextView notice = dialog.findViewById(R.id.tv_notice);
        notice.setText(promptText);

        // Neither the back key nor an outside touch closes it, so the caller has to dismiss it,
        // for example with dismissDialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createConfirmDialogWithListener(Activity context, String content,
            ConfirmListener listener) {
        // Passing null texts keeps the layout's own button labels. createConfirmDialog calls the
        // listener with no null check, so it must not be null here.
        return createConfirmDialog(context, content, null, null, listener);
    }

    /**
     * 创建带倒计时确定按钮的对话框，倒计时结束自动关闭
     * */
    public static Dialog createCountdownConfirmDialog(Activity context, String content,
            String confirm, int countdown,
            Handler handler, CountdownListener listener) {
        final Dialog dialog = new Dialog(context, R.style.TransparentBgDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contenView = inflater
                .inflate(R.layout.dialog_notice_confirm_write, null);
        TextView msg = contenView.findViewById(R.id.tv_msg);
        msg.setText(content);

        //确定
        final TextView yes = contenView.findViewById(R.id.tv_ok);
        // A null or empty confirm text leaves only the count, so confirm "OK" with countdown 5
        // shows "OK (5)", while a null confirm shows " (5)".
        String confirmStr = Codec.isEmpty(confirm) ? "" : confirm;
        if (countdown > 0) {
            yes.setText(confirmStr + " (" + countdown + ")");
        } else {
            yes.setText(confirmStr);
        }
        // Dismissing before onConfirm means the next timer tick finds the dialog closed and stops,
        // so onTimeout does not follow a confirm.
        yes.setOnClickListener(v -> {
            DialogUtil.dismissDialog(dialog);
            if (listener != null) {
                listener.onConfirm();
            }
        });

        dialog.setContentView(contenView);
        // Back or an outside touch cancels the dialog and reaches onCancel2 through the cancel
        // listener below; dismiss() from the button or the timer does not fire that listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
        dialog.setOnCancelListener(dialog1 -> {
            if (listener != null) {
                listener.onCancel2();
            }
        });

        // With no positive countdown or no handler, no timer is posted and the dialog stays open
        // until the user acts.
        if (countdown > 0 && handler != null) {
            // The deadline is absolute, e.g. countdown 5 gives now + 5000 ms, and each tick
            // measures what is left against it, so a late Handler post does not stretch the total
            // time.
            long timeout = System.currentTimeMillis() + countdown * 1000;
            // 每秒刷新剩余秒数，到时关闭并回调
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A dialog already confirmed or cancelled ends the countdown, with no timeout.
                    if (!dialog.isShowing()) {
                        return;
                    }
                    // At or after the deadline the dialog is closed first and then the caller is
                    // told through onTimeout.
                    if (timeout <= System.currentTimeMillis()) {
                        DialogUtil.dismissDialog(dialog);
                        if (listener != null) {
                            listener.onTimeout();
                        }
                    } else {
                        // Rounded up, so with 4300 ms left this shows 5 and a late tick skips no
                        // value; the label never shows 0.
                        long second = (timeout - System.currentTimeMillis() + 999) / 1000;
                        yes.setText(confirmStr + " (" + second + ")");
                        // Reposts itself every second until the deadline or until the dialog is
                        // closed.
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }

        // The returned dialog is already showing, so the caller should not show it again.
        return dialog;
    }

    //带倒计时和"不再提示"选项的对话框
    public static Dialog createCountdownCheckboxDialog(Activity context, String content,
            String confirm, int countdown,
            boolean isShowNotShowAgain,
            CheckboxCountdownListener listener, Handler handler) {
        final Dialog dialog = new Dialog(context, R.style.TransparentBgDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contenView = inflater
                .inflate(R.layout.dialog_notice_confirm_write, null);
        //不再提示
        if (isShowNotShowAgain) {
            final CheckBox notShowAgain = contenView.findViewById(R.id.cb_donot_show_again);
            notShowAgain.setText(PromptStrings.getNoRemindAgainText());
            notShowAgain.setVisibility(View.VISIBLE);
            // onChecked fires each time the box becomes checked; unchecking it reports nothing.
            notShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && listener != null) {
                    listener.onChecked();
                }
            });
        }

        TextView msg = contenView.findViewById(R.id.tv_msg);
        msg.setText(content);

       //确定
        final TextView yes = contenView.findViewById(R.id.tv_ok);
        String confirmStr = Codec.isEmpty(confirm) ? "" : confirm;
        // Unlike the other countdown dialog, the count is always appended, so countdown 0 shows
        // "OK (0)".
        yes.setText(confirmStr + " (" + countdown + ")");
        yes.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                DialogUtil.dismissDialog(dialog);
            }
            if (listener != null) {
                listener.onConfirm();
            }
        });

        dialog.setContentView(contenView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);

        // The handler is used here with no null check, so callers must pass one. Ticks keep
        // running until the deadline even if the dialog was closed earlier; at the deadline
        // dismissDialog does nothing for a closed dialog, and no listener hears about the timeout.
        long timeout = System.currentTimeMillis() + countdown * 1000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeout <= System.currentTimeMillis()) {
                    DialogUtil.dismissDialog(dialog);
                } else {
                    long second = (timeout - System.currentTimeMillis() + 999) / 1000;
                    yes.setText(confirmStr + " (" + second + ")");
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        return dialog;
    }

    /**
     * 创建只有一个点击按钮的 对话框
     *
     * @param context 上下文
     * @param content 内容
     * @param oneTxt  确认文字
     * @return Dialog
     */
    public static Dialog createSingleButtonDialog(Activity context, String content, String oneTxt,
            final SingleButtonListener listener) {
        final Dialog dialog = new Dialog(context, R.style.my_dialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contenView = inflater.inflate(R.layout.dialog_btn_click, null);
        TextView msg = contenView.findViewById(R.id.tv_msg);
        msg.setText(content);
        TextView tvConfirm = contenView.findViewById(R.id.tv_confirm);
        tvConfirm.setText(oneTxt);
        // The click only reports to the listener and does not close the dialog, so the listener
        // must dismiss it if needed.
        tvConfirm.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick2();
            }
        });

        dialog.setContentView(contenView);
        // Back and outside touches are ignored, so the button callback is the only way this dialog
        // reacts to the user.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createConfirmDialog(Activity context, String content,
            String confirm, String cancel, final ConfirmListener listener) {
        final Dialog dialog = new Dialog(context, R.style.BlackBgDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contenView = inflater.inflate(R.layout.dialog_notice_confirm, null);
        TextView msg = contenView.findViewById(R.id.tv_content);
        msg.setText(content);
        //确定
        final TextView yes = contenView.findViewById(R.id.tv_ok);
        // A null or empty text keeps the label defined in the layout; the same holds for the
        // cancel button below.
        if (!Codec.isEmpty(confirm)) {
            yes.setText(confirm);
        }
        // Here onConfirm runs before dismissal, the reverse of the countdown dialog's order.
        yes.setOnClickListener(v -> {
            listener.onConfirm();
            DialogUtil.dismissDialog(dialog);
        });
        //取消
        TextView no = contenView.findViewById(R.id.tv_cancel);
        if (!Codec.isEmpty(cancel)) {
            no.setText(cancel);
        }
        // Cancel only closes the dialog and reports nothing to the listener.
        no.setOnClickListener(v -> DialogUtil.dismissDialog(dialog));

        dialog.setContentView(contenView);
        return dialog;
    }

    public static Dialog createInputConfirmDialog(Activity context,
            final String code,
            String title,
            String confirm,
            String cancel,
            final InputConfirmListener listener) {
        final Dialog dialog = new Dialog(context, R.style.BlackBgDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contenView = inflater.inflate(R.layout.dialog_input_confirm, null);

        TextView titleTV = contenView.findViewById(R.id.tv_title);
        TextView yesTV = contenView.findViewById(R.id.tv_ok);
        TextView noTV = contenView.findViewById(R.id.tv_cancel);
        EditText codeET = contenView.findViewById(R.id.et_code);

        titleTV.setText(title);
        if (!Codec.isEmpty(confirm)) {
            yesTV.setText(confirm);
        }

        if (!Codec.isEmpty(cancel)) {
            noTV.setText(cancel);
        }

        yesTV.setOnClickListener(v -> {
            String inputCode = codeET.getText().toString();
            // The check is an exact, case-sensitive String.equals against code, which must not be
            // null. On a mismatch the dialog stays open with the typed text kept, and a toast is
            // shown.
            if (code.equals(inputCode)) {
                // The dialog is closed before onConfirm runs.
                DialogUtil.dismissDialog(dialog);
                listener.onConfirm();
            } else {
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(),
                        "解绑口令错误,请询问经销商");
                return;
            }
        });

        noTV.setOnClickListener(v -> DialogUtil.dismissDialog(dialog));

        dialog.setContentView(contenView);
        return dialog;
    }

    public interface ConfirmListener {

        void onConfirm();

    }

    /**
     * onTimeout is for the deadline, onConfirm for the button, and onCancel2 for the back key or
     * an outside touch.
     */
    public interface CountdownListener {
        void onTimeout();
        void onConfirm();
        void onCancel2();
    }
    public interface CheckboxCountdownListener {
        void onConfirm();
        void onChecked();
    }

    public interface InputConfirmListener {

        void onConfirm();

    }

    //单个点击按钮的 Click 回调
    public interface SingleButtonListener {

        void onClick2();

    }

    /**
     * Null or hidden dialogs, and dialogs whose owner activity is finishing or destroyed, are only
     * logged and never dismissed. Any exception from dismiss() is logged and not rethrown.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            if (dialog.getOwnerActivity() != null && (dialog.getOwnerActivity().isDestroyed()
                    || dialog.getOwnerActivity().isFinishing())) {
                Log.i("app",
                        "dismissDialog: isDestory: " + dialog.getOwnerActivity().isDestroyed()
                                + ", isFinishing(): " + dialog.getOwnerActivity().isFinishing());
            } else {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e("app", "dismissDialog: ", e);
                }
            }
        } else {
            Log.i("app", "dismissDialog ================ return! " + dialog);
        }
    }

    /** 创建一个加载弹窗 */
    public static Dialog createLoadingDialog(Activity context, String prompt) {
        // Not cancelable, so it stays up until the caller dismisses it.
        final Dialog dialog = new Dialog(context, R.style.my_dialog_no_boarder);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contenView = inflater.inflate(R.layout.dialog_loading, null);
        TextView msg = contenView.findViewById(R.id.tv_msg);
        msg.setText(prompt);

        dialog.setContentView(contenView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Mirrors dismissDialog: it skips null or already showing dialogs and those whose owner
     * activity is finishing or destroyed. It logs any exception from show() and does not throw it.
     */
    public static void showDialog(Dialog dialog) {// 需在主线程调用
        if (dialog != null && !dialog.isShowing()) {
            if (dialog.getOwnerActivity() != null && (dialog.getOwnerActivity().isDestroyed()
                    || dialog.getOwnerActivity().isFinishing())) {
                Log.i("app",
                        "showDialog: isDestory: " + dialog.getOwnerActivity().isDestroyed()
                                + ", isFinishing(): " + dialog.getOwnerActivity().isFinishing());
            } else {
                try {
                    dialog.show();
                } catch (Exception e) {
                    Log.e("app", "showDialog: ", e);
                }
            }
        } else {
            Log.i("app", "showDialog ================ return! " + dialog);
        }
    }
}
