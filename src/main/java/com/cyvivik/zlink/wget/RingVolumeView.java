/*
 * Draws a volume ring: an outer ring, a white middle ring overlaid by a coloured arc whose sweep
 * follows progress, a filled inner circle, and the progress number in the centre. setProgress
 * starts a RingProgressAnimator that moves progress toward 0 or maxProgress. The animator's
 * updates clamp progress, notify the OnValueChangeListener and request a redraw. The animation
 * keeps going only while setProgress keeps being called. The setters change the colours, widths
 * and sizes that onDraw reads.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zlink.R;

public class RingVolumeView extends View {

    private float outerRadius = 60;//外圈
    private float middleRadius = 55;//中圈
    private float innerRadius = 50;//内圈

    private float outerStrokeWidth = 5;//外圈宽度
    private float middleStrokeWidth = 30;//中圈宽度

    /**
     * The colour fields hold resource ids, and onDraw resolves them with getColor on every draw.
     */
    private int outerCircleColor = R.color.gray_884d4d4d, middleArcColor = R.color.yellow_fe6100;//进度条颜色
    private int innerCircleColor = R.color.gray_884d4d4d;//内圈颜色
    private float maxProgress = 15;//最大进度
    private long animDuration = 250;//进度动画时长

    private Paint paint;
    private float centerX;
    private float centerY;
    private boolean customRadius = false;
    private float customCenter;
    private float progress = 0;//当前进度
    private long lastUpdateTime = 0;//上次更新ui进度时间
    private RingProgressAnimator animator;

    public RingVolumeView(Context context) {
        super(context);
        init();
    }

    public RingVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RingVolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RingVolumeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // the decoded bitmaps are not kept
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_sound_0);
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_sound_1);
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_sound_2);
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_sound_3);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * offset gives the direction: zero or positive drives progress up toward maxProgress, and
     * negative drives it down toward 0. nextProgress is where the new animation starts.
     */
    public void setProgress(float nextProgress, float offset) {

        // A change in the integer part of offset from an earlier non-zero value counts as a
        // direction change. The running animation's onUpdate acts on it by stopping itself.
        if (lastValue != 0 && lastValue != (int) offset) {
            directionChanged = true;
        }
        lastValue = (int) offset;
        if (nextProgress > maxProgress)
            nextProgress = maxProgress;
        if (nextProgress <= 0)
            nextProgress = 0;

        // The time is refreshed even when returning early, which keeps a running animation alive,
        // because onUpdate stops it after 300 ms without a call.
        this.lastUpdateTime = System.currentTimeMillis();
        if (this.animator != null && this.animator.isRunning())
            return;

        // There is nothing to animate when progress is already at a bound and offset pushes
        // further past it.
        if (nextProgress == 0 && offset < 0 || nextProgress == maxProgress && offset > 0) {
            return;
        }
        // A direction change stops only the animation that was running, not this new one.
        directionChanged = false;
        if (offset >= 0) {
            // maxProgress / (maxProgress * animDuration) equals 1 / animDuration, so each unit of
            // progress takes animDuration ms. With max 15, animDuration 250 and nextProgress 5,
            // going up lasts 10 * 250 = 2500 ms and going down lasts 5 * 250 = 1250 ms.
            this.animator = new RingProgressAnimator(nextProgress, maxProgress, (long) ((maxProgress - nextProgress) / (maxProgress / (maxProgress * animDuration))));
        } else {
            this.animator = new RingProgressAnimator(nextProgress, 0, (long) (nextProgress / (maxProgress / (maxProgress * animDuration))));
        }
        this.animator.setListener(new RingProgressAnimator.AnimationListener() {
            @Override
            public void onUpdate(float value) {

                if (value <= 0) {
                    progress = 0;
                } else if (value >= maxProgress) {
                    progress = maxProgress;
                } else {
                    progress = value;
                }

                // On the timer thread, this tick's value is still applied, then the animation
                // stops if the direction flipped or no setProgress call came for over 300 ms.
                if (directionChanged || System.currentTimeMillis() - lastUpdateTime > 300) {
                    directionChanged = false;
                    if (animator != null) {
                        animator.stop();
                        animator = null;
                    }
                }

                if (valueListener != null) {
                    valueListener.onValueChange(progress);
                }
                // postInvalidate is used rather than invalidate because this callback runs off the
                // UI thread.
                postInvalidate();
            }

            @Override
            public void onFinish() {

            }
        });
        animator.start();
    }

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    OnValueChangeListener valueListener;

    public void setOnValueChange(OnValueChangeListener listener) {
        this.valueListener = listener;
    }

    /**
     * Holds the integer part of the last offset passed to setProgress; 0 means none has been
     * recorded.
     */
    int lastValue = 0;
    boolean directionChanged = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!customRadius) {
            centerX = (getMeasuredWidth()) / 2;
            centerY = (getMeasuredHeight()) / 2;
        } else {
            centerY = centerX = customCenter;
        }
        // The radii are recomputed from centerX on every draw, which overwrites values from
        // setCircleR2 and setCircleR3. For example, width 120 with strokes 5 and 30 gives centre
        // 60, outer 57.5, middle 42.5 and inner 30.
        outerRadius = centerX - outerStrokeWidth / 2;
        middleRadius = centerX - outerStrokeWidth / 2 - middleStrokeWidth / 2;
        innerRadius = centerX - outerStrokeWidth / 2 - middleStrokeWidth;

        //外环
        paint.setStrokeWidth(outerStrokeWidth);
        paint.setColor(getResources().getColor(outerCircleColor));
        canvas.drawCircle(centerX, centerY, outerRadius, paint);

        //中环包含进度
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(middleStrokeWidth);
        canvas.drawCircle(centerX, centerY, middleRadius, paint);

        //内环
        paint.setColor(getResources().getColor(innerCircleColor));
        // FILL stays set for the text drawn next, and the arc section switches back to STROKE.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, innerRadius, paint);
        paint.setColor(Color.WHITE);
        //当前进度文字
        paint.setStrokeWidth(0);
        paint.setTextSize(30);
        float textWidth = paint.measureText(String.valueOf((int) progress));
        // Values strictly between 0 and 1 show as 1, and values strictly between maxProgress - 1
        // and maxProgress show as maxProgress - 1. So 0 and the maximum appear only when reached
        // exactly: with max 15, 0.3 shows 1 and 14.6 shows 14.
        int textProgress = (progress < 1 && progress > 0) ? (int) Math.ceil(progress) :
                (progress < maxProgress && progress > maxProgress - 1) ? (int) Math.floor(progress) : (int) progress;
        canvas.drawText(String.valueOf(textProgress), centerX - (textWidth / 2), centerY + 7, paint);

        //进度环
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(middleStrokeWidth);
        paint.setColor(getResources().getColor(middleArcColor));
        // The sweep starts at the top (-90 degrees) and runs clockwise in proportion to progress;
        // progress 7.5 of 15 covers 180 degrees.
        canvas.drawArc(new RectF(centerX - middleRadius, centerY - middleRadius, centerX + middleRadius, centerY + middleRadius),
                -90, 360 * progress / maxProgress, false, paint);
        super.onDraw(canvas);
    }


    public void setCircleColor1(int resId) {
        this.outerCircleColor = resId;
    }

    public void setCircleColor2(int resId) {
        this.middleArcColor = resId;
    }

    public void setCircleColor3(int resId) {
        this.innerCircleColor = resId;
    }

    public void setCircleR1(float r) {
        this.outerRadius = r;
        // Kept apart from outerRadius, which each draw recomputes from the centre.
        this.customCenter = r / 2;
        this.customRadius = true;
    }

    public void setCircleR2(float r) {
        this.middleRadius = r;
    }

    public void setCircleR3(float r) {
        this.innerRadius = r;
    }

    /**
     * This value also bounds the clamping in setProgress and the animation durations derived from
     * it.
     */
    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setOuterStrokeWidth(float width) {
        this.outerStrokeWidth = width;
    }

    public void setMiddleStrokeWidth(float width) {
        this.middleStrokeWidth = width;
    }
}
