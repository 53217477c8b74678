/*
 * Draws a rounded-rectangle outline that is gray at rest or yellow when highlighted, and animates
 * a yellow sweep over the gray one after setProgress. The yellow outline is drawn into a layer,
 * and a pie wedge is cleared from it, leaving only ±arcOffset degrees around the left side. Each
 * frame, posted every 40 ms, adds 3 to arcOffset, widening the yellow part toward the right, and
 * wraps it back to progress after 180. setHighlighted stops the loop, and onMeasure sets the size
 * and corner radius.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zlink.R;

/**
 * Bar的样式
 * 从左到右跑
 */

public class ProgressBarRoundRectL2R extends View {
   
    int width;
    int height;
    int cornerRadius;
    int strokeWidth = 2;
    Paint paint;
    int grayColor;
    int yellowColor;
    int progress = 0;
    /**
     * Half-angle in degrees of the yellow part left uncovered on the left; progress seeds it after
     * each wrap.
     */
    int arcOffset = progress;
    int frameDelay = 40;
    int arcStep = 3;

    public ProgressBarRoundRectL2R(Context context) {
        super(context);
        initPaint();
    }

    public ProgressBarRoundRectL2R(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ProgressBarRoundRectL2R(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        grayColor = getResources().getColor(R.color.gray_b5);
        yellowColor = getResources().getColor(R.color.yellow_fe6100);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * 2);
    }

    /**
     * Clears the highlight and starts the loop. While the loop already runs, only progress
     * changes, and the new value takes effect at the next wrap.
     */
    public void setProgress(int progress) {
        highlighted = false;
        this.progress = progress;
        if (animating) {
            return;
        }
        animating = true;
        invalidate();
    }


    private boolean animating = false;
    private boolean highlighted = false;

    /**
     * The next onDraw draws the plain outline and posts no further frame.
     */
    public void setHighlighted(boolean highlighted) {
        animating = false;
        this.highlighted = highlighted;
        invalidate();
    }

    Handler uiHandler = new Handler();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Inset by strokeWidth because the stroke is twice that wide and centered on the path, so
        // it stays inside the measured size.
        RectF rectF = new RectF(strokeWidth, strokeWidth, this.width - strokeWidth, this.height - strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * 2);
        if (!animating) {
            paint.setColor(highlighted ? yellowColor : grayColor);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            return;
        }
        paint.setColor(grayColor);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // The separate layer keeps CLEAR from erasing the gray outline below; only the yellow
        // drawn into the layer is cut.
        int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(yellowColor);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        // The oval is twice the view width in both directions and centered on the view, so the
        // wedge reaches every part of the outline. Example: 300 by 100 gives -150, -250, 450, 350.
        RectF maskRect = new RectF(-this.width / 2, this.height / 2 - this.width, this.width * 3 / 2, this.height / 2 + this.width);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // At arcOffset 60, the cut runs from 240 degrees through 0 to 120, leaving the 120 to 240
        // range around the left in yellow.
        canvas.drawArc(maskRect, 180 + arcOffset, 360 - arcOffset * 2, true, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(sc);
        if (animating) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starting from 0 in steps of 3, the offset passes 180 after 61 frames, about
                    // 2.4 s, and then restarts from progress.
                    arcOffset += arcStep;
                    if (arcOffset > 180) {
                        arcOffset = progress;
                    }
                    invalidate();
                }
            }, frameDelay);

        }
    }

    /**
     * Stores the measured size less 2 and a corner radius of one fifteenth of that width. For
     * example, 302 wide gives width 300 and radius 20.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth() - 2;
        height = getMeasuredHeight() -2 ;
        cornerRadius = width / 15;
        initPaint();
    }
}
