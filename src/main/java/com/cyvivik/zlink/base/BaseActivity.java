/*
 * Base class for the app's activities. It decides on full-screen mode, measures the usable display
 * area, and scales every view that has an id so an 800×480 design fills the screen without
 * changing aspect ratio. onCreate picks multi-window, windowed or full-screen handling and caches
 * the resulting width and height in GlobalDataManager. Each setContentView collects the ids in the
 * new view tree and scales those views by a factor derived from the cached area, then stores that
 * factor in ConfigManager for other views such as list rows. onStart and onStop keep the
 * application's current-activity record up to date and broadcast when the app's pages become shown
 * or hidden.
 */
package com.cyvivik.zlink.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.auth.ContextUtils;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import common.util.CollectionUtils;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.wget.BaseLineLabel;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Simple name of the concrete subclass, used as the log tag.
     */
    protected String tag = getClass().getSimpleName();

    /**
     * Ids from the current content view. Each setContentView clears and refills this list;
     * addScaleViewId can add more.
     */
    private List<Integer> scaleViewIds = new ArrayList<>();
    protected float scale = 1.0f;
    /**
     * judgeFullScreen clears this on a portrait display or when the system property is set. In the
     * same case it sets statusBarVisible, so the status bar height is subtracted from the cached
     * area.
     */
    boolean fullScreenEnabled = true;
    boolean statusBarVisible = false;
    /**
     * Size the layouts are designed for. scaleToScreen multiplies both dimensions by the scale
     * after each pass.
     */
    private float designWidth = 800.f;

    private float designHeight = 480.f;

    /**
     * Searches the whole decor view, so any id in the window's view tree can be found.
     */
    private void scaleViews(float scale) {
        AppLog.logInfoMessage(tag, "loopScaleIds scale:" + scale);
        if (CollectionUtils.isEmpty(scaleViewIds)) {
            return;
        }
        scaleViews(scale, scaleViewIds, getWindow().getDecorView());
    }

    /**
     * Scales each listed view found under root as above; DisplayUtils uses it for fragments, list
     * rows and dialogs.
     */
    public static void scaleViews(float scale, List<Integer> scaleViewIds, View root) {
        // Scales each view in place: text size, positive width and height, positive margins, and
        // all padding. Widths and heights of zero or less, which include the match_parent (-1) and
        // wrap_content (-2) constants, are left as they are. Running this twice scales a view
        // twice: a 100 px width at scale 1.5 becomes 150, then 225. Ids not found under root are
        // skipped.
        for (Integer id : scaleViewIds) {
            final View scaleView = root.findViewById(id);
            if (null == scaleView) {
                continue;
            }
            // The text size is read in pixels and written back in pixels, so screen density is not
            // applied a second time.
            if (scaleView instanceof TextView) {
                float textSize = ((TextView) scaleView).getTextSize();
                ((TextView) scaleView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
            }
            // BaseLineLabel views also get their own scaleText call with the same factor.
            if (scaleView instanceof BaseLineLabel) {
                ((BaseLineLabel) scaleView).scaleText(scale);
            }

            if (scaleView.getLayoutParams().height > 0) {
                scaleView.getLayoutParams().height = (int) (scaleView.getLayoutParams().height * scale);
            }

            if (scaleView.getLayoutParams().width > 0) {
                scaleView.getLayoutParams().width = (int) (scaleView.getLayoutParams().width * scale);
            }

            if (scaleView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                if (((ViewGroup.MarginLayoutParams) scaleView.getLayoutParams()).leftMargin > 0) {
                    ((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).leftMargin =
                            (int) (((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).leftMargin * scale);
                }

                if (((ViewGroup.MarginLayoutParams) scaleView.getLayoutParams()).rightMargin > 0) {
                    ((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).rightMargin =
                            (int) (((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).rightMargin * scale);
                }

                if (((ViewGroup.MarginLayoutParams) scaleView.getLayoutParams()).topMargin > 0) {
                    ((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).topMargin =
                            (int) (((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).topMargin * scale);
                }

                if (((ViewGroup.MarginLayoutParams) scaleView.getLayoutParams()).bottomMargin > 0) {
                    ((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).bottomMargin =
                            (int) (((ViewGroup.MarginLayoutParams) (scaleView.getLayoutParams())).bottomMargin * scale);
                }

            }

            // Each padding side is truncated to an int, and zero padding stays zero.
            scaleView.setPadding((int) (scaleView.getPaddingLeft() * scale),
                    (int) (scaleView.getPaddingTop() * scale),
                    (int) (scaleView.getPaddingRight() * scale),
                    (int) (scaleView.getPaddingBottom() * scale));
        }
    }

    /**
     * Fits the design aspect ratio inside the screen. A relatively wider screen is limited by
     * height; otherwise width sets the scale. Example: 1280×480 gives ratio 2.67 > 1.67, so scale
     * = 480/480 = 1.0. Example: 1024×768 gives 1.33 < 1.67, so scale = 1024/800 = 1.28.
     */
    private void scaleToScreen(int screenW, int screenH) {
        Log.i("zj", "doScale, ScreenW:" + screenW + ", ScreenH:" + screenH);
        float whRate = designWidth / designHeight;
        float currRate = screenW * 1.0f / screenH;
        AppLog.logInfoMessage(tag, "reFreshView...whRate:" + whRate + ",currRate:" + currRate);
        if (currRate > whRate) {
            // The adjusted screenW and screenH are used only in the log line below; only scale
            // affects the views.
            screenW = (int) (screenH * whRate);
            scale = screenH * 1.0f / designHeight;
        } else {
            screenH = (int) (screenW / whRate);
            scale = screenW * 1.0f / designWidth;
        }
        AppLog.logInfoMessage(tag, "rootViewH:" + screenH + "rootViewW" + screenW + ",scale:" + scale);
        scaleViews(scale);
        // The scaled size becomes the new design size. On the 1024×768 example, a later
        // setContentView measures against 1024×614.4, gets scale 1.0, and leaves the new views at
        // their original size.
        designWidth = designWidth * scale;
        designHeight = designHeight * scale;
        ConfigManager.setScale(scale);
    }

    /**
     * Walks the tree depth first and appends the id of every descendant that has one. The root's
     * own id is not added, and an id that appears more than once is appended each time.
     */
    public static void collectScaleIds(View rootView, List<Integer> scaleViewIds) {
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        ViewGroup rootGroup = (ViewGroup) rootView;
        int childCount = rootGroup.getChildCount();
        if (childCount <= 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            final View childView = rootGroup.getChildAt(i);
            if (childView.getId() != View.NO_ID) {
                scaleViewIds.add(childView.getId());
            }
            if (childView instanceof ViewGroup) {
                collectScaleIds(childView, scaleViewIds);
            }
        }
    }

    /**
     * Chooses the area the layout may use. In full screen this is the real display size; otherwise
     * the display-metrics size, minus the status bar when it is shown. In multi-window mode, a
     * window as tall as the real display but narrower counts as side-by-side and loses the status
     * bar height. Example: real size 1920×1080 with metrics 960×1080 is side-by-side, giving a
     * height of 1080 minus the status bar.
     */
    private void cacheDisplayArea(boolean inMultiWindow, boolean fullScreen) {
        Display display = getWindowManager().getDefaultDisplay();
        int screenW = 0, screenH = 0;
        Point outPoint = new Point();
        display.getRealSize(outPoint);

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);


        int statusBarHeight = getStatusBarHeight();

        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        if (fullScreen) {
            screenW = outPoint.x;
            screenH = outPoint.y;
        }

        Log.i("zj", " scWH:" + outPoint.x + "-" + outPoint.y
                + ",  dmWH:" + dm.widthPixels + "-" + dm.heightPixels);

        boolean isLR = false;
        if (inMultiWindow) {
            screenW = dm.widthPixels;
            if (outPoint.y == dm.heightPixels && outPoint.x != screenW) {
                isLR = true;
            }
            screenH = isLR ? dm.heightPixels - statusBarHeight : dm.heightPixels;
        } else if (statusBarVisible) {
            screenH = dm.heightPixels - statusBarHeight;
        }

        Log.i("zj", " \n ===== \n cacheDisplayAreaWH, isInMutilS:" + inMultiWindow + ", isLR:" + isLR);
        Log.i("zj", " display: " + display);
        //Cache data
        GlobalDataManager.getInstance().setScreenWidth(screenW);
        GlobalDataManager.getInstance().setScreenHeight(screenH);
        Log.i("zj", " \n ======");
    }

    /**
     * Reads the size cached by cacheDisplayArea, so it must run after onCreate has cached it.
     */
    private void applyDisplayArea() {
        scaleToScreen(GlobalDataManager.getInstance().getScreenWidth(), GlobalDataManager.getInstance().getScreenHeight());
    }

    private void enterFullScreen() {
        // With sticky immersive mode, bars shown by a swipe hide again by themselves.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void exitFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * setContentView clears this list before re-collecting ids, so an id added earlier is dropped
     * by the next setContentView.
     */
    public void addScaleViewId(int viewId) {
        this.scaleViewIds.add(viewId);
    }

    @Override
    public void finish() {
        super.finish();
        // MainActivity closes with the default transition; every other activity uses the exit and
        // close animations.
        if (!(this instanceof MainActivity)) {
            overridePendingTransition(R.anim.anim_base_activity_exit, R.anim.anim_base_activity_close);
        }
        AppLog.logInfoMessage(tag, " finish, ");
    }

    /**
     * Re-applies the immersive flags whenever focus returns. It does nothing in multi-window mode
     * or when full screen has been turned off.
     */
    protected void checkFullScreen() {
        AppLog.logInfoMessage(tag, "checkToFullScreen...");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                Log.i("zj", "checkToFullScreen, in MultiWinMode return!");
                return;
            }
        }

        if (!fullScreenEnabled) {
            return;
        }
        AppLog.logInfoMessage(tag, "checkToFullScreen...set fullScreen ");
        enterFullScreen();
    }

    /**
     * Looks up the platform's status bar height by resource name; returns 0 when the resource is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.i("zj", " getStatusBarHeight:" + result);
        return result;
    }


    public boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    /**
     * A display taller than wide, or the persist property set to true, turns full screen off and
     * marks the status bar as visible. This method only ever clears those flags and never sets
     * them back. The orientation is also stored, and a square display counts as not vertical.
     */
    public void judgeFullScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        boolean prop = SystemProperties.getBoolean("persist.sys.zlink.notfullsc", false);
        if (outPoint.y > outPoint.x || prop) {
            fullScreenEnabled = false;
            statusBarVisible = true;
        }

        if (outPoint.x < outPoint.y) {
            ConfigManager.setVerticalScreen(true);
        } else {
            ConfigManager.setVerticalScreen(false);
        }
        Log.i("zj", " judgeIsShouldFs, fullS:" + fullScreenEnabled + ", statusVis:" + statusBarVisible);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(tag, " onConfigurationChanged, newConfig:" + newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclasses must call this before setContentView, because applyDisplayArea reads the area
        // cached in the branches below.
        super.onCreate(savedInstanceState);
        Log.i("zj", tag + ", onCreate ");
        judgeFullScreen();
        if (isInMultiWindow()) {
            Log.i("zj", tag + ", onCreate clear fullScreen ");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            exitFullScreen();
            cacheDisplayArea(true, false);
        } else if (!fullScreenEnabled) {
            Log.i("zj", tag + ", onCreate clear fullScreen ");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            exitFullScreen();
            cacheDisplayArea(false, false);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            enterFullScreen();
            cacheDisplayArea(false, true);
            Log.i("zj", tag + ", onCreate Add fullScreen ");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logInfoMessage(tag, " onDestroy,");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The record is null only when no activity of this app is started, so the show broadcast
        // goes out only when the app's pages first become visible. When A starts B, B's onStart
        // still finds A recorded and sends nothing.
        boolean firstStart = AppApplication.getCurrentActivity() == null;
        if (firstStart) {
            ContextUtils.sendBroadcastCommand(AppApplication.getInstance().getApplicationContext(), "com.cyvivik.zlink", "MAIN_PAGE_SHOW", "");
        }
        AppApplication.setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppApplication.clearCurrentActivity(this);
        // Sent only when no other started activity replaced this one, meaning the last visible
        // page has gone.
        if (AppApplication.getCurrentActivity() == null) {
            ContextUtils.sendBroadcastCommand(AppApplication.getInstance().getApplicationContext(), "com.cyvivik.zlink", "MAIN_PAGE_HIDDEN", "");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("zj", "onWFC, has:" + hasFocus);
        if (hasFocus) {
            checkFullScreen();
        }
    }

    @Override
    public void setContentView(int viewId) {
        // A zero layout id inflates nothing, but the ids already in the list are still scaled
        // again against the cached area.
        if (viewId != 0) {
            // The layout is inflated with a null parent, so layout params from the root element's
            // XML are not applied.
            View rootView = LayoutInflater.from(this).inflate(viewId, null);
            super.setContentView(rootView);
            scaleViewIds.clear();
            collectScaleIds(rootView, scaleViewIds);
        }
        applyDisplayArea();
    }

    @Override
    public void setContentView(View view) {
        if (view != null) {
            super.setContentView(view);
            scaleViewIds.clear();
            collectScaleIds(view, scaleViewIds);
        }
        applyDisplayArea();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every start uses the enter and exit animations; finish pairs exit with close.
        overridePendingTransition(R.anim.anim_base_activity_enter, R.anim.anim_base_activity_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.anim_base_activity_enter, R.anim.anim_base_activity_exit);
    }

}
