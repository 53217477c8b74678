/*
 * Hosts a floating overlay with a draggable prompt icon, a ring volume control and an arrow area,
 * and reports its state to the GestureManager singleton. A touch on the prompt either drags it,
 * clamped inside this view, or, when its travel stays under 10 pixels, toggles whether gestures
 * are on. Each show method makes a child visible and stamps a time. A matching scheduler starts a
 * java.util.Timer that polls until that stamp is old enough, then posts the hiding work to the
 * main thread through uiHandler. The idle flags stop a second timer of the same kind from
 * starting, so later show calls only renew the stamp and lengthen the wait.
 */
package com.cyvivik.zlink.wget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.gesture.FloatSetting;
import app.gesture.GestureManager;
import app.util.DisplayUtils;

import com.cyvivik.zlink.R;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowView extends LinearLayout {
    public FloatingWindowView(Context context) {
        super(context);
        initViews();
    }

    public FloatingWindowView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public FloatingWindowView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout into this view and caches its children. The prompt icon's size comes
     * from GestureManager.floatWidth and floatHeight, and showPrompt reapplies these same params
     * each time it runs.
     */
    private void initViews() {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_floating_window, this);
        arrowArea = viewGroup.findViewById(R.id.aav_floating_window);
        ringVolume = viewGroup.findViewById(R.id.rvv_floating_window);
        promptLayout = viewGroup.findViewById(R.id.rl_prompt_floating_window);
        mainPromptIcon = viewGroup.findViewById(R.id.iv_main_prompt_floating_window);
        mutePromptIcon = viewGroup.findViewById(R.id.iv_prompt_mute_floating_window);
        promptLayout.setOnTouchListener(touchListener);
        promptLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        promptLayoutParams.width = GestureManager.floatWidth;
        promptLayoutParams.height = GestureManager.floatHeight;
    }

    /**
     * Acts only on the first focus gain, when widths are known, and places the prompt topOffset
     * from the top and edgeMargin from the right edge. For example, a 1280 wide view, a 100 wide
     * prompt and a margin of 20 give a left margin of 1160. promptParams is assigned only here;
     * the touch listener and setPromptMargins work on it after this has run.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && needsInitialLayout) {
            needsInitialLayout = false;
            promptParams = (RelativeLayout.LayoutParams) promptLayout.getLayoutParams();
            promptParams.topMargin = GestureManager.topOffset;
            promptParams.leftMargin = (getWidth() - promptLayout.getWidth()) - GestureManager.edgeMargin;
            promptLayout.setLayoutParams(promptParams);
        }
    }

    private ArrowAreaView arrowArea;
    /**
     * Whether gestures are on. A tap on the prompt flips it and changes the main icon to match.
     */
    private boolean canUseGesture = false;
    /**
     * True while neither the ring nor the arrow area is showing. Showing either one clears it, and
     * that one's hide task sets it again.
     */
    private boolean ringVolumeReady = true;
    private ImageView mutePromptIcon;
    private FrameLayout promptLayout;
    private ImageView mainPromptIcon;
    private RingVolumeView ringVolume;
    private FrameLayout.LayoutParams promptLayoutParams;
    /**
     * Lets showPrompt act on the hidden-to-visible change only; the prompt timer sets it when it
     * hides the prompt.
     */
    private boolean promptHidden = true;
    private FloatSetting volumeController;
    /**
     * Touch tracking. The raw positions are reset after each move so the next delta is relative,
     * while totalDx and totalDy add up travel to tell a tap from a drag.
     */
    private boolean isTap = true;
    private float totalDx;
    private int downRawX;
    private float totalDy;
    private int downRawY;
    private float downX;
    private float downY;
    private boolean phoneRingOn = false;
    private RelativeLayout.LayoutParams promptParams;
    /**
     * Status bar height in portrait, else 0. It is taken off the vertical room when the prompt is
     * placed.
     */
    private int verticalOffset = 0;
    /**
     * Bound to the constructing thread, normally the main one. The timer threads post every view
     * change through it.
     */
    private Handler uiHandler = new Handler();
    private boolean needsInitialLayout = true;
    // Drags the prompt inside the view bounds; a tap without movement toggles gesture mode
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint({"ClickableViewAccessibility"})
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Any other action than down, up and move is ignored but still consumed.
            int action = motionEvent.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // The downRaw values are refreshed at the end of each move, so dx and dy
                        // are the screen movement since the previous event.
                        int dx = ((int) motionEvent.getRawX()) - downRawX;
                        int dy = ((int) motionEvent.getRawY()) - downRawY;
                        // Each move adds the distance from the down point in view coordinates, so
                        // the sums only grow. Once either one reaches 10, the gesture stops being
                        // a tap and cannot become one again before the next down.
                        totalDx += Math.abs(motionEvent.getX() - downX);
                        totalDy += Math.abs(motionEvent.getY() - downY);
                        isTap = !(totalDx >= 10.0f) && !(totalDy >= 10.0f);
                        // left and top are the old position plus the delta; right and bottom are
                        // the room left on the other sides, and bottom is also reduced by
                        // verticalOffset. Example: width 1000, prompt 100 and new left 950 give
                        // right -50, so the clamp below sets left 900 and right 0.
                        int left = dx + promptLayout.getLeft();
                        int right = (getWidth() - left) - view.getWidth();
                        int top = dy + promptLayout.getTop();
                        int bottom = ((getHeight() - top) - view.getHeight()) - verticalOffset;
                        // The near edges are clamped first, so the far edge wins if the prompt is
                        // wider or taller than the room.
                        if (left < 0) {
                            right = getWidth() - view.getWidth();
                            left = 0;
                        }
                        if (top < 0) {
                            bottom = (getHeight() - view.getHeight()) - verticalOffset;
                            top = 0;
                        }
                        if (right < 0) {
                            left = getWidth() - view.getWidth();
                            right = 0;
                        }
                        if (bottom < 0) {
                            top = (getHeight() - view.getHeight()) - verticalOffset;
                            bottom = 0;
                        }
                        promptParams.leftMargin = left;
                        promptParams.topMargin = top;
                        promptParams.bottomMargin = bottom;
                        promptParams.rightMargin = right;
                        view.setLayoutParams(promptParams);
                        // Rebases the reference point so the next move applies only new movement.
                        downRawX = (int) motionEvent.getRawX();
                        downRawY = (int) motionEvent.getRawY();
                        view.postInvalidate();
                    }
                } else {
                    // On release, the prompt's screen position goes to
                    // GestureManager.updatePosition and the mute badge is refreshed.
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    GestureManager.getInstance().updatePosition(location[0], location[1]);
                    refreshMuteIcon();
                    // Only a tap flips gesture mode and its icon. While phoneRingOn is set,
                    // setPhoneCall receives the new mode before setGestureOn.
                    if (isTap) {
                        if (canUseGesture) {
                            canUseGesture = false;
                            mainPromptIcon.setImageResource(R.drawable.icon_gesture_false);
                        } else {
                            canUseGesture = true;
                            mainPromptIcon.setImageResource(R.drawable.icon_gesture_true);
                        }
                        if (phoneRingOn) {
                            GestureManager.getInstance().setPhoneCall(canUseGesture);
                        }
                        GestureManager.getInstance().setGestureOn(canUseGesture);
                    }
                }
            } else {
                // A down starts a fresh gesture: it assumes a tap and zeroes the travel sums.
                isTap = true;
                downRawX = (int) motionEvent.getRawX();
                downRawY = (int) motionEvent.getRawY();
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                totalDx = 0.0f;
                totalDy = 0.0f;
            }
            return true;
        }
    };

    /**
     * In portrait, the status bar height is reserved at the bottom of the drag area and also taken
     * off the top in setPromptMargins.
     */
    public void setVerticalScreen(boolean vertical) {
        verticalOffset = vertical ? DisplayUtils.getStatusBarHeight(getContext()) : 0;
    }

    public void setMuteVisible(int visibility) {
        mutePromptIcon.setVisibility(visibility);
    }

    /**
     * The value source for the ring, the ring's change callback and the mute badge.
     * refreshMuteIcon does nothing while it is null.
     */
    public void setVolumeController(FloatSetting floatSetting) {
        volumeController = floatSetting;
    }

    public void setPromptImageRes(int resId) {
        mainPromptIcon.setImageResource(resId);
    }

    /**
     * Changes the mode without changing the icon. The icon follows at the next showPrompt(true) or
     * showKeyIcon(-1).
     */
    public void setCanUseGesture(boolean canUseGesture) {
        this.canUseGesture = canUseGesture;
    }

    /**
     * Last show times, read on timer threads, hence volatile. A newer stamp makes the polling
     * timer wait another period.
     */
    private volatile long ringShowTime = 0, promptShowTime, arrowShowTime, gestureShowTime = 0;
    /**
     * True while no timer of that kind is polling. Each is cleared when its timer starts and set
     * again when the timer fires.
     */
    private volatile boolean ringTimerIdle = true, promptTimerIdle = true, arrowTimerIdle = true, gestureTimerIdle = true;

    /**
     * Polls every second, starting at once. The ring hides at the first check that is 1000 ms or
     * more after the last showRingVolume. Example: shown at 0 and again at 800, the checks at 0
     * and 1000 see 0 and 200 ms, and the check at 2000 sees 1200 and hides it.
     */
    private void scheduleRingHide() {
        if (ringTimerIdle) {
            ringTimerIdle = false;

            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - ringShowTime >= 1000) {
                        ringTimerIdle = true;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On the main thread, this hides the ring, lets keys through again
                                // and brings back the prompt with the gesture icon.
                                ringVolume.setVisibility(View.INVISIBLE);
                                ringVolumeReady = true;
                                GestureManager.getInstance().setKeyReady(true);
                                GestureManager.getInstance().setKeyFlags(true, true);
                                showPrompt(true);
                            }
                        });
                        // Cancelling ends this timer's thread; the next schedule call creates a
                        // new timer.
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Shows the centered ring at the current volume, passes offset on to setProgress and sends the
     * ring's changes back to volumeController. Key flags are lowered on every call. Visibility and
     * setKeyReady(false) change only when ringVolumeReady is set, so the ring stays hidden while
     * the arrow area shows.
     */
    public void showRingVolume(float offset) {
        ringVolume.setOnValueChange(new RingVolumeView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                FloatingWindowView.this.volumeController.setValue(value);
            }
        });
        // volumeController must be set before this call, or it throws a null dereference.
        ringVolume.setProgress(volumeController.getValue(), offset);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = GestureManager.ringWidth;
        layoutParams.height = GestureManager.ringHeight;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ringVolume.setLayoutParams(layoutParams);
        GestureManager.getInstance().setKeyFlags(false, false);
        if (ringVolumeReady) {
            ringVolume.setVisibility(View.VISIBLE);
            ringVolumeReady = false;
            GestureManager.getInstance().setKeyReady(false);
        }
        // The timestamp is set before scheduling, so the first timer run at delay 0 sees a fresh
        // time and does not hide at once.
        ringShowTime = System.currentTimeMillis();
        scheduleRingHide();
    }

    /**
     * Shows an icon for a key code on the prompt: -1 shows the gesture mode icon, the other listed
     * codes show their own icon, and any other code leaves the icon unchanged. showPrompt(false)
     * keeps that icon, and the media timer allows keys again 700 ms or more after the last call.
     */
    public void showKeyIcon(int keyCode) {
        refreshMuteIcon();
        switch (keyCode) {
            case -1: {
                mainPromptIcon.setImageResource(this.canUseGesture
                        ? R.drawable.icon_gesture_true
                        : R.drawable.icon_gesture_false);
                break;
            }
            case KeyEvent.KEYCODE_HOME://3
                mainPromptIcon.setImageResource(R.drawable.ic_home);
                break;
            case 1500:
                mainPromptIcon.setImageResource(R.drawable.ic_siri);
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT://87
                mainPromptIcon.setImageResource(R.drawable.ic_next_media);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS://88
                mainPromptIcon.setImageResource(R.drawable.ic_pre_media);
                break;
        }
        showPrompt(false);
        // Stamped before scheduling, as the ring is, so the timer's first run sees a fresh time.
        gestureShowTime = System.currentTimeMillis();
        scheduleMediaResume();

    }

    /**
     * Polls every 700 ms and posts setKeyReady(true) at the first check that is 700 ms or more
     * after the last showKeyIcon.
     */
    private void scheduleMediaResume() {
        if (gestureTimerIdle) {
            gestureTimerIdle = false;

            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - gestureShowTime >= 700) {
                        gestureTimerIdle = true;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GestureManager.getInstance().setKeyReady(true);
                            }
                        });
                        timer.cancel();
                    }
                }
            }, 0, 700);
        }
    }

    /**
     * Checks every 10 s, so the prompt hides between 10 and about 20 s after the last showPrompt.
     * Hiding also sends setPhoneCall(false) and sets promptHidden, so the next showPrompt makes
     * the prompt visible again.
     */
    private void schedulePromptHide() {
        if (promptTimerIdle) {
            promptTimerIdle = false;
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - promptShowTime >= 10000) {
                        promptTimerIdle = true;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                promptLayout.setVisibility(View.GONE);
                                GestureManager.getInstance().setPhoneCall(false);
                                promptHidden = true;
                            }
                        });
                        timer.cancel();
                    }
                }
            }, 0, 10000);
        }
    }

    /**
     * Places the prompt from outside coordinates, moving the top up by verticalOffset in portrait.
     * It writes into the promptParams captured on first focus.
     */
    public void setPromptMargins(int left, int top, int right, int bottom) {
        if (promptLayout != null) {
            promptParams.leftMargin = left;
            promptParams.rightMargin = right;
            promptParams.topMargin = top - verticalOffset;
            promptParams.bottomMargin = bottom;
            promptLayout.setLayoutParams(promptParams);
            promptLayout.postInvalidate();
        }
    }

    /**
     * Returns early while the ring or the arrow area is already up, so the arrow stamp is not
     * renewed by repeat calls. getContext() must be an Activity, or the cast throws.
     */
    public void showArrowArea(String direction) {
        if (!ringVolumeReady) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        arrowArea.setLayoutParams(layoutParams);
        arrowArea.setAct((Activity) getContext());
        arrowArea.show(direction);
        arrowArea.setVisibility(View.VISIBLE);
        ringVolumeReady = false;
        arrowShowTime = System.currentTimeMillis();
        scheduleArrowHide();
    }

    /**
     * Hides the arrow area at the first 300 ms check that is 300 ms or more after it was shown. It
     * then sets ringVolumeReady again and shows the prompt with the gesture icon.
     */
    private void scheduleArrowHide() {
        if (arrowTimerIdle) {
            arrowTimerIdle = false;
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - arrowShowTime >= 300) {
                        arrowTimerIdle = true;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                arrowArea.setVisibility(View.GONE);
                                ringVolumeReady = true;
                                showPrompt(true);
                            }
                        });
                        timer.cancel();
                    }
                }
            }, 0, 300);
        }
    }

    /**
     * Makes the prompt visible and restarts its hide countdown. With goodGesture, the icon is
     * reset to the gesture mode and the mute badge refreshed; without it, the caller's icon stays.
     * setPhoneCall(true) is sent only on the hidden-to-visible change and only while phoneRingOn
     * is set.
     */
    public void showPrompt(boolean goodGesture) {
        if (goodGesture) {
            refreshMuteIcon();
            mainPromptIcon.setImageResource(this.canUseGesture
                    ? R.drawable.icon_gesture_true
                    : R.drawable.icon_gesture_false);
        }
        mainPromptIcon.setLayoutParams(promptLayoutParams);
        if (promptHidden) {
            promptLayout.setVisibility(View.VISIBLE);
            promptHidden = false;
            if (phoneRingOn) {
                GestureManager.getInstance().setPhoneCall(true);
            }
        }
        promptShowTime = System.currentTimeMillis();
        schedulePromptHide();
    }

    /**
     * Only the tap handler and showPrompt read this flag; setting it does not notify
     * GestureManager.
     */
    public void setPhoneRingOn(boolean phoneRingOn) {
        this.phoneRingOn = phoneRingOn;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Shows the mute badge only when the volume is exactly 0. With no controller or badge, it
     * leaves the badge as it is.
     */
    private void refreshMuteIcon() {
        if (volumeController == null || mutePromptIcon == null) {
            return;
        }
        if (volumeController.getValue() == 0.0f) {
            mutePromptIcon.setVisibility(View.VISIBLE);
        } else {
            mutePromptIcon.setVisibility(View.GONE);
        }
    }
}
