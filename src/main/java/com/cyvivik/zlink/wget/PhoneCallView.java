/*
 * Inflates a phone call layout and, while the view is visible, moves its hand icon back and forth.
 * Two RingProgressAnimator instances take turns: when one finishes it starts the other if that one
 * is idle, and each update posts a move of the hand icon to the main thread. Making the view
 * visible builds new animators from the current widths and starts rightSlider. Any other
 * visibility stops running animators and detaches their listeners.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvivik.zlink.R;

public class PhoneCallView extends RelativeLayout {
    public PhoneCallView(Context context) {
        super(context);
        initViews();
    }

    public PhoneCallView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public PhoneCallView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews();
    }

    /**
     * Only running animators are touched. Listeners are detached before stop, so later callbacks
     * from them no longer move the icon or restart the partner.
     */
    private void resetSliders() {
        if (leftSlider != null && leftSlider.isRunning()) {
            leftSlider.clearListener();
            leftSlider.stop();
        }
        if (rightSlider != null && rightSlider.isRunning()) {
            rightSlider.clearListener();
            rightSlider.stop();
        }
    }

    private void initViews() {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_phone_call, this);
        bg = (LinearLayout) viewGroup.findViewById(R.id.ll_phone_call_bg);
        ImageView noIcon = (ImageView) viewGroup.findViewById(R.id.iv_phone_call_no);
        ImageView yesIcon = (ImageView) viewGroup.findViewById(R.id.iv_phone_call_yes);
        handIcon = (ImageView) viewGroup.findViewById(R.id.iv_phone_call_hand);
    }

    /**
     * VISIBLE builds and starts fresh animators; INVISIBLE and GONE stop them. Sizes are read at
     * this moment, so they are 0 if the view has not been laid out yet.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            setupSliders();
        } else {
            resetSliders();
        }
    }

    /**
     * Each finish starts the partner only if the partner is not already running.
     */
    private RingProgressAnimator.AnimationListener leftSliderListener = new RingProgressAnimator.AnimationListener() {
        @Override
        public void onFinish() {
            if (!PhoneCallView.this.rightSlider.isRunning()) {
                PhoneCallView.this.rightSlider.start();
            }
        }

        // The move is posted through uiHandler. layout() sets the icon's left edge to value and
        // keeps its width, top and bottom without changing its layout params.
        @Override
        public void onUpdate(float value) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    PhoneCallView.this.handIcon.layout((int) value, PhoneCallView.this.handIcon.getTop(), ((int) value) + PhoneCallView.this.handIcon.getWidth(), PhoneCallView.this.handIcon.getBottom());
                }
            });
        }
    };

    private RingProgressAnimator.AnimationListener rightSliderListener = new RingProgressAnimator.AnimationListener() {
        @Override
        public void onFinish() {
            if (!PhoneCallView.this.leftSlider.isRunning()) {
                PhoneCallView.this.leftSlider.start();
            }
        }

        @Override
        public void onUpdate(float value) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    PhoneCallView.this.handIcon.layout((int) value, PhoneCallView.this.handIcon.getTop(), ((int) value) + PhoneCallView.this.handIcon.getWidth(), PhoneCallView.this.handIcon.getBottom());
                }
            });
        }
    };
    private Handler uiHandler = new Handler();
    private LinearLayout bg;
    private ImageView handIcon;
    private RingProgressAnimator leftSlider;
    private RingProgressAnimator rightSlider;

    /**
     * Both animators get the same first argument, half the icon width plus half the background
     * width, and 1000 as the third. The second argument is bg's width for rightSlider and bg's
     * left for leftSlider. Example: icon 80 and background 600 give 340. Each call replaces the
     * previous animators.
     */
    private void setupSliders() {
        rightSlider = new RingProgressAnimator(handIcon.getWidth() / 2 + (bg.getWidth() / 2), bg.getWidth(), 1000);
        leftSlider = new RingProgressAnimator(handIcon.getWidth() / 2 + (bg.getWidth() / 2), bg.getLeft(), 1000);
        rightSlider.setListener(rightSliderListener);
        leftSlider.setListener(leftSliderListener);
        rightSlider.start();
    }
}
