/*
 * Drives a leftward arrow slide: each animated value becomes a LeftMarginUpdater posted to the
 * area's handler, and the finish posts a LeftHideTask that removes the view.
 */
package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

class LeftSlideListener implements RingProgressAnimator.AnimationListener {
    final ArrowAreaView area;
    /**
     * The same object the view was added with, so updaters move the view by changing it.
     */
    final FrameLayout.LayoutParams finalParams;
    final DirectHideView finalHideView;

    LeftSlideListener(ArrowAreaView area, FrameLayout.LayoutParams params, DirectHideView hideView) {
        this.area = area;
        finalParams = params;
        finalHideView = hideView;
    }

    @Override
    public void onFinish() {
        // Posted after every update to the same handler, so removal runs after the last margin
        // change.
        area.handler.post(new LeftHideTask(this));
    }

    @Override
    public void onUpdate(float value) {
        area.handler.post(new LeftMarginUpdater(this, value));
    }
}
