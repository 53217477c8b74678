/*
 * An EditText that hands each key event to an optional callback before the input method sees it.
 * It then goes on with the normal pre-IME dispatch, so the callback can observe events but cannot
 * consume them.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MyEditText extends EditText {
    KeyEventCallback keyEventCallback;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
        // Reading the field once means the null check and the call see the same callback.
        KeyEventCallback callback = keyEventCallback;
        if (callback != null) {
            callback.onKeyEvent(keyEvent);
        }
        return super.dispatchKeyEventPreIme(keyEvent);
    }

    public void setKeyEventCb(KeyEventCallback callback) {
        keyEventCallback = callback;
    }

    public interface KeyEventCallback {
        void onKeyEvent(KeyEvent keyEvent);
    }
}
