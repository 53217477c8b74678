package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

/**
 * Drives a toLeft arrow. Each progress value is posted to the view's handler so the margin change
 * and the final removal run on that handler's thread, in order.
 */
class LeftSlideListener implements RingProgressAnimator.AnimationListener {
    final ArrowAreaView area;
    final FrameLayout.LayoutParams finalParams;
    final DirectHideView finalHideView;

    LeftSlideListener(ArrowAreaView paramArrowAreaView, FrameLayout.LayoutParams paramLayoutParams, DirectHideView paramDirectHideView) {
        area = paramArrowAreaView;
        finalParams = paramLayoutParams;
        finalHideView = paramDirectHideView;
    }

    @Override
    public void onFinish() {
        area.handler.post(new LeftHideTask(this));
    }

    @Override
    public void onUpdate(float paramFloat) {
        area.handler.post(new LeftMarginUpdater(this, paramFloat));
    }
}
