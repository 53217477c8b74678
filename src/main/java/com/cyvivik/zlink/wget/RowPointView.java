/*
 * Draws one horizontal row of equal circles, centred in the view, whose alpha changes step by step
 * from left to right. initAttrs reads the colour, spacing, radius and direction from the
 * RowPointView styleable attributes. onDraw then fits as many circles as the width allows.
 */
package com.cyvivik.zlink.wget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zlink.R;

public class RowPointView extends View {

    private Paint paint;

    private int radius;//半径
    private int colorResId;//颜色
    private int spacing;//间距
    private int direction;//0: alpha decreasing, 1: alpha increasing

    public RowPointView(Context context) {
        this(context, null);
    }

    public RowPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RowPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RowPointView);
        colorResId = typedArray.getResourceId(R.styleable.RowPointView_pointColor, android.R.color.holo_red_light);
        spacing = typedArray.getInt(R.styleable.RowPointView_pointSpacing, 10);
        radius = typedArray.getInt(R.styleable.RowPointView_pointRadius, 20);
        direction = typedArray.getInt(R.styleable.RowPointView_pointDirection, 0);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int startX = 0;

        // n circles need n * 2r + (n - 1) * spacing pixels. Width 300, spacing 10 and radius 20
        // give 310 / 50 = 6 circles, and a width too small gives 0, so nothing is drawn.
        int count = (int) Math.floor((getWidth() + spacing) / (radius * 2 + spacing));
        // Direction 0 starts fully opaque and fades, while any other value starts at 77 and
        // brightens.
        int alpha = direction == 0 ? 255 : 77;
        for (int i = 0; i < count; i++) {
            paint.setColor(getContext().getResources().getColor(colorResId));
            paint.setAlpha(alpha);
            // The leftover width is split evenly to centre the row: 6 circles use 290 of 300
            // pixels, so the first centre sits at 5 + 20 = 25.
            canvas.drawCircle((getWidth() + spacing - (radius * 2 + spacing) * count) / 2 + radius + startX, getHeight() / 2, radius, paint);
            startX += radius * 2 + spacing;
            // Alpha moves by 255 * 7 / 10 / count in integer steps, about 70% of full across the
            // row. With 6 circles that step is 29, so direction 0 goes 255, 226, 197 and on.
            alpha = direction == 0 ? alpha - 255 * 7 / 10 / count : alpha + 255 * 7 / 10 / count;
        }

    }
}
