/*
 * Adds a temporary arrow strip just outside one edge of this frame, slides it across to the far
 * side, then removes it. show passes the direction name to slideIn, which builds a DirectHideView
 * with the matching shape, places it with a negative margin of hideSize and starts a
 * RingProgressAnimator. That direction's listener posts a margin updater to handler for each
 * animated value, and at the end posts a task that removes the view. Each call adds its own view,
 * so overlapping calls run separate arrows.
 */
package com.cyvivik.zlink.wget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 在指定方向上滑过整个区域的箭头，动画结束后移除
 */
public class ArrowAreaView extends FrameLayout {
    /**
     * Bound to the looper of the thread that creates this view; every margin change and removal is
     * posted through it, so they run on that thread whatever thread the animator calls back on.
     */
    Handler handler = new Handler();
   /**
    * Thickness in pixels of the arrow strip along the slide axis, and also the starting negative
    * margin that keeps it just off screen.
    */
   int hideSize = 200;
   Context context;

    public ArrowAreaView(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Replaces the context, which slideIn uses only to read the display size.
     */
    public void setAct(Activity activity) {
        this.context = activity;
    }
    public ArrowAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ArrowAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private void slideIn(String dir){
        RingProgressAnimator animator;
        RingProgressAnimator.AnimationListener animationListener;

        // Names are matched ignoring case here, but DirectHideView.setType matches them exactly,
        // so a differently cased name keeps its default right-pointing shape.
        if(dir.equalsIgnoreCase("toLeft")){
            DirectHideView hideView = new DirectHideView(getContext());
            hideView.setType(dir);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hideSize,ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            // Right gravity plus a margin of -hideSize puts the strip fully beyond the right edge;
            // a growing right margin moves it leftward.
            params.rightMargin = -hideSize;
            addView(hideView,params);
            int pos = -hideSize;
            int realSize = context.getResources().getDisplayMetrics().widthPixels;
            // Runs from -hideSize to the screen width plus 100: with hideSize 200 and a 1080-pixel
            // screen that is -200 to 1180, past the opposite edge.
            animator = new RingProgressAnimator(pos,realSize+100,300);
            animationListener = new LeftSlideListener(this,params,hideView);
        }else if(dir.equalsIgnoreCase("toRight")){
            DirectHideView hideView = new DirectHideView(getContext());
            hideView.setType(dir);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hideSize,ViewGroup.LayoutParams.MATCH_PARENT);
            // No gravity is set, so FrameLayout places the strip at its left by default and a
            // growing left margin moves it right.
            params.leftMargin = -hideSize;
            addView(hideView,params);
            int pos = -hideSize;
            int realSize = context.getResources().getDisplayMetrics().widthPixels;
            animator = new RingProgressAnimator(pos,realSize+100,300);
            animationListener = new RightSlideListener(this,params,hideView);
        }else if(dir.equalsIgnoreCase("toUp")){
            DirectHideView hideView = new DirectHideView(getContext());
            hideView.setType(dir);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,hideSize);
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = -hideSize;
            addView(hideView,params);
            int pos = -hideSize;
            int realSize = context.getResources().getDisplayMetrics().heightPixels;
            animator = new RingProgressAnimator(pos,realSize+100,300);
            animationListener = new UpSlideListener(this,params,hideView);
        }else if(dir.equalsIgnoreCase("toDown")){
            DirectHideView hideView = new DirectHideView(getContext());
            hideView.setType(dir);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,hideSize);
            params.gravity = Gravity.TOP;
            params.topMargin = -hideSize;
            addView(hideView,params);
            int pos = -hideSize;
            int realSize = context.getResources().getDisplayMetrics().heightPixels;
            animator = new RingProgressAnimator(pos,realSize+100,300);
            animationListener = new DownSlideListener(this,params,hideView);
        }else{
            // An unknown name adds no view and starts no animation.
            return ;
        }
        animator.setListener(animationListener);
        animator.start();
    }

    public void show(String direction){
        slideIn(direction);
    }

}
