/*
 * Shows overlay windows for gesture key events (a draggable prompt icon, a volume ring, a
 * full-screen arrow view and a phone-call indicator) and turns raw gesture key codes into action
 * key codes through a mapping saved by ConfigManager. init must run first to build the views and
 * window parameters, and loadKeyMapping then fills the key and gesture lists that getKeyItems,
 * getGestures, findGestureByKey and the settings dialog read. handleKey takes each key event and
 * either drives these overlays or, in floating mode, the FloatingWindowView found in the layout,
 * then passes events it does not consume to the StatusListener. Overlays are added to the
 * WindowManager on demand and removed by Timer tasks that post back to the view and hide once a
 * fixed time has passed since the latest show. The flags keyReady, keyEnabled and gestureEnabled,
 * shared by all these paths, decide which events get through while an overlay or a call is active.
 */
package app.gesture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.auth.DialogUtil;
import app.config.ConfigManager;
import app.config.SoundEfcPlayManager;
import app.util.DisplayUtils;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.adapter.GesturePopAdapter;
import com.cyvivik.zlink.wget.ArrowAreaView;
import com.cyvivik.zlink.wget.FloatingWindowView;
import com.cyvivik.zlink.wget.PhoneCallView;
import com.cyvivik.zlink.wget.RingVolumeView;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the gesture prompt, volume ring and arrow overlays and maps gesture keys to actions.
 */
public class GestureManager implements Marker {
    /**
     * Pixel size of the prompt overlay window; floatWidth also places the prompt's starting x in
     * init.
     */
    public static int floatWidth = 150;
    public static int floatHeight = 100;
    /**
     * edgeMargin is the gap between the prompt and the right screen edge at start; topOffset is
     * its starting y, plus the status bar height on a vertical screen.
     */
    public static int edgeMargin = 5;
    public static int topOffset = 100;
    /**
     * Pixel size of the volume ring window.
     */
    public static int ringWidth = 180;
    public static int ringHeight = 180;
    /**
     * Eagerly created single instance, reached through getInstance; the constructor is private.
     */
    private static GestureManager instance = new GestureManager();
    /**
     * One set of window parameters serves both the volume ring and the arrow view, whose sizes are
     * rewritten before each add.
     */
    private WindowManager.LayoutParams ringParams;
    private Activity activity;
    /**
     * Gesture definitions built by initGestures; empty until loadKeyMapping runs, so
     * findGestureByKey returns null before then.
     */
    private final List<GestureItem> gestureItems = new ArrayList<>();
    /**
     * Selectable actions built by initKeyItems, in the order the settings grid shows them.
     */
    private final List<GestureKeyItem> keyItems = new ArrayList<>();
    private View promptView;
    private ImageView promptImage;
    private ImageView muteIcon;
    private WindowManager windowManager;
    private RingVolumeView ringVolumeView;
    /**
     * True when neither the ring nor the arrow view is attached; both overlays use this one flag,
     * so at most one of them is in the window at a time.
     */
    private boolean ringViewDetached = true;
    private View floatView;
    private ArrowAreaView arrowArea;
    private WindowManager.LayoutParams promptParams;
    private PhoneCallView phoneCallView;
    private RelativeLayout phoneBg;
    private ImageView phoneIcon;
    /**
     * Touch point inside the prompt view at ACTION_DOWN, subtracted from raw screen coordinates so
     * the prompt keeps the same offset under the finger while dragged.
     */
    private float touchDownX, touchDownY;
    private float totalMoveX, totalMoveY;
    private boolean phoneCallShown = false;
    private FloatingWindowView floatingWindow;
    /**
     * Time of the latest handled key; onPhoneRing shows the call view only if a key arrived in the
     * last 10 seconds.
     */
    private long lastKeyTime = 0;  // millis
    /**
     * Saved prompt position, copied into promptParams at each showPrompt so a drag survives the
     * prompt being removed and added again.
     */
    private float promptX, promptY;
    GesturePopAdapter gestureAdapter;
    private FloatSetting volumeController;
    private StatusListener gestureCallback;
    private float touchRawX, touchRawY;

    /**
     * gestureEnabled blocks raw gesture keys 65 and 66, keyEnabled blocks raw keys 69 and 104, and
     * keyReady holds off down events until the previous action's reset has run.
     */
    private boolean gestureEnabled = true;
    private boolean keyEnabled = true;
    private boolean keyReady = true;
    /**
     * Set from getKeyItems by initAdapter and handed to the dialog's adapter.
     */
    List<GestureKeyItem> keyItemList = new ArrayList<>();
    /**
     * Maps a gesture key code to the action key code it triggers; the dialog keeps at most one
     * action per gesture, since puts replace by gesture key.
     */
    HashMap<Integer, Integer> keyMapping = new HashMap<>();

    private boolean verticalScreen = false;
    private boolean gestureOn = false;
    /**
     * floatingMode routes display to floatingWindow instead of the WindowManager overlays;
     * screenLocked stops key handling after the prompt is removed.
     */
    private boolean floatingMode = false;
    private boolean screenLocked = false;
    private boolean phoneRinging = false;
    /**
     * Stays true while a touch on the prompt moves no more than 10 pixels per axis, so the release
     * toggles gestures instead of ending a drag.
     */
    private boolean promptClicked = true;
    private boolean promptViewDetached=true;
    /**
     * Each overlay has a last-shown time and an idle flag; the idle flag lets one Timer run per
     * overlay, and later shows only push the shown time forward.
     */
    private long promptShownTime=0;
    private boolean promptTimerIdle=true;
    private Timer promptTimer;
    private TimerTask promptTimerTask;
    private long ringShownTime=0;
    private boolean ringTimerIdle=true;
    private long floatShownTime=0;
    private boolean floatTimerIdle=true;
    private long gestureShownTime=0;
    private boolean gestureTimerIdle=true;
    private boolean overlayPermissionGranted=false;
    private boolean permissionRequested=false;
    private GestureManager() {

    }

    /**
     * Shows the volume ring centred and untouchable, with delta passed to the ring's progress (-1
     * for volume down, 1 for up); keys and gestures stay disabled until scheduleRingHide removes
     * the ring.
     */
    private void showRingVolume(float delta) {
        // While the arrow overlay holds the place, no ring is shown and no ring hide is scheduled,
        // which would leave keys and gestures off until a ring is shown.
        if (!ringViewDetached && !floatTimerIdle) {
            return;
        }
        // Dragging the ring writes straight to the media volume through volumeController.
        ringVolumeView.setOnValueChange(new RingVolumeView.OnValueChangeListener() {
            @Override
            public void onValueChange(float newValue) {
                volumeController.setValue(newValue);
            }
        });
        // Progress starts from the current stream volume, so the ring reflects changes made
        // elsewhere.
        float volume = volumeController.getValue();
        ringVolumeView.setProgress(volume, delta);

        // These values only reach the window when the view is added below; while the ring is
        // already attached, a new call only updates progress and the hide time.
        ringParams.width = ringWidth;
        ringParams.height = ringHeight;
        ringParams.gravity = Gravity.CENTER;
        ringParams.x = 0;
        ringParams.y = 0;
        keyEnabled = false;
        gestureEnabled = false;
        ringParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        if (ringViewDetached) {
            windowManager.addView(ringVolumeView, ringParams);
            ringViewDetached = false;
            // keyReady is cleared only on the first add; scheduleRingHide sets it back when the
            // ring is removed.
            keyReady = false;
        }

        scheduleRingHide();
        // Pushing the shown time forward keeps an already running hide timer from removing the
        // ring, so repeated volume gestures keep it on screen.
        ringShownTime=System.currentTimeMillis();
    }

    /**
     * Returns at once while the ring or arrow view is attached, so a gesture during a volume
     * change shows no arrow; otherwise adds the full-screen arrow overlay and plays the gesture's
     * arrow animation.
     */
    private void showArrowView(String gesture) {
        if (!ringViewDetached) {
            return;
        }
        // Full-screen and untouchable, so the arrow view covers the screen without taking touches
        // from the apps beneath.
        ringParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        ringParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        ringParams.gravity = Gravity.CENTER;
        ringParams.x = 0;
        ringParams.y = 0;
        ringParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        arrowArea.setAct(activity);
        if (ringViewDetached) {
            windowManager.addView(floatView, ringParams);
            arrowArea.show(gesture);
            ringViewDetached = false;
            scheduleArrowHide();
            floatShownTime=System.currentTimeMillis();
        }

    }

    /**
     * Acts only on a change of state; the call status flash runs only when the call view is being
     * hidden, and keyCode -1 hides it with no flash.
     */
    private void setPhoneCallState(boolean shown, int keyCode) {
        if (shown && !phoneCallShown) {
            phoneCallView.setVisibility(View.VISIBLE);
            phoneCallShown = true;
        }
        if (!shown && phoneCallShown) {
            phoneCallView.setVisibility(View.INVISIBLE);
            phoneCallShown = false;
            showPhoneStatus(keyCode);
        }
    }

    /**
     * Each item pairs an action key code with its localized label; codes such as 1504 are not
     * KeyEvent constants and are compared only as plain ints by the rest of the class.
     */
    private void initKeyItems(Context c) {
        GestureKeyItem next = new GestureKeyItem(KeyEvent.KEYCODE_MEDIA_NEXT, "nextSong",
                c.getResources().getString(R.string.KEYCODE_NEXT_TRACK));
        GestureKeyItem previous = new GestureKeyItem(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "preSong",
                c.getResources().getString(R.string.KEYCODE_PREVIOUS_TRACK));
        GestureKeyItem map = new GestureKeyItem(1504, "openMap",
                c.getResources().getString(R.string.KEYCODE_OPEN_MAP));
        GestureKeyItem siri = new GestureKeyItem(1500, "openSiri",
                c.getResources().getString(R.string.KEYCODE_OPEN_SIRI));
        GestureKeyItem nowPlaying = new GestureKeyItem(1507, "openNowPlaying",
                c.getResources().getString(R.string.KEYCODE_OPEN_MUSIC));
        GestureKeyItem phone = new GestureKeyItem(1505, "openPhoneCall",
                c.getResources().getString(R.string.KEYCODE_OPEN_PHONE));
        GestureKeyItem home = new GestureKeyItem(KeyEvent.KEYCODE_HOME, "goHome",
                c.getResources().getString(R.string.KEYCODE_BACK_HOME));
        keyItems.clear();
        keyItems.add(next);
        keyItems.add(previous);
        keyItems.add(map);
        keyItems.add(siri);
        keyItems.add(nowPlaying);
        keyItems.add(phone);
        keyItems.add(home);
    }

    /**
     * With init true, refreshes the mute icon and the on/off gesture image; the view is added only
     * if detached, and each call restarts the 10-second hide countdown from now.
     */
    private void showPrompt(boolean init) {
        if (init) {
            // Posted to the view so the image change runs on the thread that owns it, which
            // matters when this is called from a Timer callback.
            promptImage.post(new Runnable() {
                @Override
                public void run() {
                    updateMuteIcon();
                    if (gestureOn) {
                        promptImage.setImageResource(R.drawable.icon_gesture_true);
                    } else {
                        promptImage.setImageResource(R.drawable.icon_gesture_false);
                    }
                }
            });

        }
        promptParams.x = (int) promptX;
        promptParams.y = (int) promptY;
        if(promptViewDetached){
            windowManager.addView(promptView, promptParams);
            promptViewDetached=false;
        }

        schedulePromptHide();
        promptShownTime=System.currentTimeMillis();
    }

    /**
     * On API 23 and above, checks Settings.canDrawOverlays and opens the overlay permission screen
     * at most once; below API 23 permission is taken as granted.
     */
    private void checkOverlayPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(!Settings.canDrawOverlays(activity)){
                if(!permissionRequested){
                    permissionRequested=true;
                    Log.i("zj","request float view permission");
                    Intent intent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    // The screen is opened without waiting for a result, so
                    // overlayPermissionGranted stays false until a later key repeats the check
                    // after the user grants it.
                    activity.startActivity(intent);

                }
            }else{
                overlayPermissionGranted=true;
            }
        }else{
            overlayPermissionGranted=true;
        }
    }


    /**
     * Shows the icon for the given action; keys become ready again after 700ms.
     *
     * @param action key code, or -1 for the gesture on/off state
     */
    private void showGestureAction(int action) {
        // Mute icon and action image are refreshed before the prompt is shown, and
        // scheduleGestureReset later sets keyReady back to true.
        updateMuteIcon();
        promptImage.post(new Runnable() {
            @Override
            public void run() {

                // Codes with no case here, such as 1504, leave the previous image in place; CALL
                // and ENDCALL hide the call view and flash the call status instead.
                switch (action) {
                    case -1:// gesture turned on/off
                        if (gestureOn) {
                            promptImage.setImageResource(R.drawable.icon_gesture_true);
                        } else {
                            promptImage.setImageResource(R.drawable.icon_gesture_false);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        promptImage.setImageResource(R.drawable.ic_next_media);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        promptImage.setImageResource(R.drawable.ic_pre_media);
                        break;
                    case 1500:
                        promptImage.setImageResource(R.drawable.ic_siri);
                        break;
                    case KeyEvent.KEYCODE_HOME:
                        promptImage.setImageResource(R.drawable.ic_home);
                        break;
                    case KeyEvent.KEYCODE_CALL:
                        setPhoneCallState(false, KeyEvent.KEYCODE_CALL);
                        break;
                    case KeyEvent.KEYCODE_ENDCALL:
                        setPhoneCallState(false, KeyEvent.KEYCODE_ENDCALL);
                        break;

                }
            }
        });
        // init false keeps the action image set above instead of overwriting it with the gesture
        // on/off icon.
        showPrompt(false);
        scheduleGestureReset();
        gestureShownTime=System.currentTimeMillis();
    }

    /**
     * The mute icon is visible exactly when the media stream volume reads 0; it does nothing
     * before init has created both views.
     */
    private void updateMuteIcon() {
        if (volumeController != null && muteIcon != null) {
            if (volumeController.getValue() == 0) {
                muteIcon.setVisibility(View.VISIBLE);
            } else {
                muteIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ENDCALL flashes red and re-enables keys and gestures; CALL flashes green and disables them.
     * The flash fades over 700 ms, and the view is hidden after the same 700 ms.
     */
    private void showPhoneStatus(int callKeyCode) {
        if (callKeyCode == -1) {
            return;
        }
        switch (callKeyCode) {
            case KeyEvent.KEYCODE_ENDCALL:
                phoneBg.setBackgroundColor(Color.RED);
                phoneIcon.setImageResource(R.drawable.icon_phone_down);
                keyEnabled = true;
                gestureEnabled = true;
                phoneBg.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_CALL:
                phoneBg.setBackgroundColor(Color.GREEN);
                phoneIcon.setImageResource(R.drawable.icon_phone_on);
                keyEnabled = false;
                gestureEnabled = false;
                phoneBg.setVisibility(View.VISIBLE);
                break;
        }
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(700);
        phoneBg.setAnimation(fadeOut);
        fadeOut.start();
        phoneBg.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneBg.setVisibility(View.GONE);
            }
        }, 700);
    }

    public static GestureManager getInstance() {
        return instance;
    }


    /**
     * Each gesture pairs a drawable, a raw gesture key code and a type string; the type is used
     * for the arrow animation, the sound effect and dialog matching.
     */
    private void initGestures() {
        GestureItem down = new GestureItem(R.drawable.ic_gesture_to_down, 66, "toDown");
        GestureItem up = new GestureItem(R.drawable.ic_gesture_to_up, 65, "toUp");
        GestureItem left = new GestureItem(R.drawable.ic_gesture_to_left, 67, "toLeft");
        GestureItem right = new GestureItem(R.drawable.ic_gesture_to_right, 68, "toRight");
        GestureItem forward = new GestureItem(R.drawable.ic_gesture_to_forward, 105, "toForward");
        gestureItems.clear();
        gestureItems.add(left);
        gestureItems.add(right);
        gestureItems.add(down);
        gestureItems.add(up);
        gestureItems.add(forward);


    }

    /**
     * Persists the whole mapping after each change in the dialog.
     */
    private void saveKeyMapping() {
        ConfigManager.saveKeyRefs(keyMapping);
    }

    /**
     * A Timer ticks every 300 ms and posts to floatView; the arrow view is removed at the first
     * tick at least 300 ms after floatShownTime, the prompt is shown again, and the timer stops
     * itself.
     */
    private void scheduleArrowHide(){
        if(floatTimerIdle){
            floatTimerIdle=false;
            Timer timer=new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    floatView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(System.currentTimeMillis()-floatShownTime>=300){
                                floatTimerIdle=true;
                                windowManager.removeView(floatView);
                                // Clearing the shared flag lets the next ring or arrow be shown.
                                ringViewDetached=true;
                                showPrompt(true);
                                timer.cancel();
                            }
                        }
                    });

                }
            },0,300);

        }

    }

    /**
     * Unlike the other timers, this one sets keyReady directly on the Timer thread without posting
     * to a view, checking every 700 ms whether 700 ms have passed since gestureShownTime.
     */
    private void scheduleGestureReset(){
        if(gestureTimerIdle){
            gestureTimerIdle=false;
            Timer timer=new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(System.currentTimeMillis()-gestureShownTime>=700) {
                        gestureTimerIdle=true;
                        keyReady = true;
                        timer.cancel();
                    }
                }
            },0,700);
        }

    }

    /**
     * The prompt is removed at the first 10-second tick at least 10000 ms after promptShownTime; a
     * showPrompt in between moves promptShownTime forward, so the prompt stays until 10 seconds
     * pass with no shows.
     */
    private void schedulePromptHide(){
        if(promptTimerIdle){
            promptTimerIdle=false;
            promptTimer=new Timer();
            promptTimerTask=new TimerTask() {
                @Override
                public void run() {
                    promptView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(System.currentTimeMillis()-promptShownTime>=10000){
                                promptTimerIdle=true;
                                windowManager.removeView(promptView);
                                promptViewDetached=true;
                                promptTimer.cancel();
                            }
                        }
                    });

                }
            };
            // Zero initial delay means the first tick runs right away, before 10 seconds can have
            // passed, so it never removes the prompt.
            promptTimer.scheduleAtFixedRate(promptTimerTask,0,10000);
        }

    }

    /**
     * Checks once a second, on the ring's thread, whether 1000 ms have passed since ringShownTime;
     * a show 400 ms after the previous one means that tick skips the hide and the next one removes
     * the ring.
     */
    private void scheduleRingHide(){
        if(ringTimerIdle){
            ringTimerIdle=false;
            Timer timer=new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ringVolumeView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(System.currentTimeMillis()-ringShownTime>=1000){
                                ringTimerIdle=true;
                                // Removing the ring restores every gate that showRingVolume closed
                                // and shows the prompt again with its on/off image.
                                windowManager.removeView(ringVolumeView);
                                ringViewDetached=true;
                                keyReady = true;
                                keyEnabled=true;
                                gestureEnabled = true;
                                showPrompt(true);
                                timer.cancel();
                            }

                        }
                    });

                }
            },0,1000);
        }

    }

    /**
     * Removes the prompt right away instead of waiting for the countdown; it acts only while a
     * hide countdown is running, which is how it knows the prompt is attached.
     */
    private void cancelPromptHide(){
        if(promptTimer!=null) {
            if (promptTimerTask != null) {
                if(!promptTimerIdle) {
                    promptView.post(new Runnable() {
                        @Override
                        public void run() {
                            promptTimerIdle = true;
                            windowManager.removeView(promptView);
                            promptViewDetached = true;
                            promptTimer.cancel();
                        }
                    });
                }
            }
        }

    }

    /**
     * Turns a raw gesture or key code into the code that is acted on: 58 to 64 map to fixed codes,
     * 68 and 67 become answer and hang up while the phone rings, and every other code goes through
     * keyMapping or is returned unchanged.
     */
    public int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 58:
                return KeyEvent.KEYCODE_DPAD_UP;
            case 59:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case 60:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case 61:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 62:
                return KeyEvent.KEYCODE_ENTER;
            case 63:
                return 1501;
            case 64:
                return 1502;
            // while the phone rings, the right and left gestures answer and hang up
            case 68:
                if (phoneRinging) {
                    return KeyEvent.KEYCODE_CALL;
                }
            // Without a ring, case 68 falls through this check into default as well; for example,
            // with the default mapping 68 returns KEYCODE_MEDIA_NEXT and 67 returns
            // KEYCODE_MEDIA_PREVIOUS.
            case 67:
                if (phoneRinging) {
                    return KeyEvent.KEYCODE_ENDCALL;
                }
            // Codes absent from keyMapping, such as the volume codes 69 and 104 under the default
            // mapping, pass through unchanged.
            default:
                if (keyMapping.containsKey(keyCode)) {
                    keyCode = keyMapping.get(keyCode);
                }
                return keyCode;
        }
    }

    /**
     * Rebuilds each action's binding display from keyMapping: a bound action gets its gesture's
     * drawable and type, an unbound one gets resId 0 and an empty type. The returned list holds
     * the same item objects as keyItems.
     */
    public List<GestureKeyItem> getKeyItems() {
        List<GestureKeyItem> data = new ArrayList<>();
        for (GestureKeyItem keyItem : keyItems) {
            // Reverse lookup through keyMapping; -1 means no gesture triggers this action.
            int gestureKey = getKeyByValue(keyItem.keyCode);
            String gestureType = "";
            if (gestureKey != -1) {
                GestureItem gesture = findGestureByKey(gestureKey);
                keyItem.setGestureResId(gesture.resId);
                gestureType = gesture.gestureType;
            } else {
                keyItem.setGestureResId(0);
            }
            keyItem.setGestureType(gestureType);
            data.add(keyItem);
        }
        return data;
    }

    /**
     * Positions are cut to whole pixels; if the prompt is detached, the new spot is stored and
     * used at the next showPrompt.
     */
    public void updatePosition(float newX, float newY) {
        promptX = (int) newX;
        promptY = (int) newY;
        if(!promptViewDetached){
            promptParams.x = (int) promptX;
            promptParams.y = (int) promptY;
            windowManager.updateViewLayout(promptView, promptParams);
        }
    }

    /**
     * enabled is true for a key down and false for a key up, isGesture sets gestureOn for this
     * event, and enableGesture permits the action and arrow path. Display setup and the volume
     * ring run first, then the keyReady and enabled-flag gates, then the action, with unconsumed
     * events passed to gestureCallback.
     */
    public void handleKey(int keyCode, boolean enabled, boolean isGesture, boolean enableGesture) {
        // update gesture default status
        if(!screenLocked) {
            // In overlay mode with gestures on, the overlays are made visible and the floating
            // window hidden; the first key without overlay permission opens the permission screen
            // and is dropped.
            if (!floatingMode) {
                if(gestureOn) {
                    if(!overlayPermissionGranted){
                        // Without overlay permission no overlay view can be added, so the key goes
                        // no further; the settings screen is opened once at most, because
                        // permissionRequested is never reset.
                        checkOverlayPermission();
                        if (!overlayPermissionGranted) {
                            return;
                        }
                    }else{
                        floatingWindow.setVisibility(View.GONE);
                        promptView.setVisibility(View.VISIBLE);
                        ringVolumeView.setVisibility(View.VISIBLE);
                        floatView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Floating mode hands the gesture state and volume control to floatingWindow and
                // removes the overlay prompt so only one prompt is on screen.
                floatingWindow.setVisibility(View.VISIBLE);
                floatingWindow.setCanUseGesture(gestureOn);
                floatingWindow.setVolumeController(volumeController);
                cancelPromptHide();
            }
        }else{
            cancelPromptHide();
        }
        if (screenLocked) {
            return;
        }
        // Recorded before the lock check passes onward only if unlocked, so onPhoneRing measures
        // from the latest key that was processed.
        lastKeyTime = System.currentTimeMillis();
        // Volume and action checks below use the mapped code, but the gesture lookup and enable
        // gates use the raw keyCode.
        int key = mapKeyCode(keyCode);
        // 69 lowers and 104 raises the volume
        if (isGesture && key == 69 && enabled) {
            // Volume runs before the keyReady gate, so repeated volume gestures keep adjusting
            // while other keys are held off.
            if (floatingMode) {
                floatingWindow.showRingVolume(-1);
                if (volumeController.getValue() == 0) {
                    floatingWindow.setPromptImageRes(R.drawable.icon_mute_yellow);
                } else {
                    floatingWindow.setPromptImageRes(R.drawable.icon_sound_less);
                }
                floatingWindow.showPrompt(false);
            } else {
                showRingVolume(-1);
                if (volumeController.getValue() == 0) {
                    promptImage.setImageResource(R.drawable.icon_mute_yellow);
                } else {
                    promptImage.setImageResource(R.drawable.icon_sound_less);
                }
                showPrompt(false);
            }
        } else if (isGesture && key == 104 && enabled) {
            if (floatingMode) {
                floatingWindow.setMuteVisible(View.GONE);
                floatingWindow.showRingVolume(1);
                floatingWindow.setPromptImageRes(R.drawable.icon_sound_plus);
                floatingWindow.showPrompt(false);
            } else {
                muteIcon.setVisibility(View.GONE);// in this case, mute must be off
                showRingVolume(1);
                promptImage.setImageResource(R.drawable.icon_sound_plus);
                showPrompt(false);

            }
        }
        // Only down events are held back while not ready; up events always continue so the release
        // can still reach the listener.
        if(!keyReady && enabled){
            return;
        }
        gestureOn = isGesture;
        // Checks raw codes: 65 and 66 are dropped while gestures are disabled (for example during
        // a ring), yet 67 and 68 still get through to answer or hang up.
        if ((!gestureEnabled && (keyCode == 65 || keyCode == 66)) ||
                (!keyEnabled && (keyCode == 69 || keyCode == 104))) {
            return;
        }
        // Null for codes that are not gestures, which sends them around the arrow and action path
        // below.
        GestureItem item = findGestureByKey(keyCode);
        if(!gestureOn){
            if(!floatingMode) {
                showPrompt(true);
            }else{
                floatingWindow.showPrompt(true);
            }
            return;
        }else {
            // Code 108 redraws the prompt with its on/off image instead of an action image.
            if (keyCode == 108) {
                if (!floatingMode) {
                    showPrompt(true);
                } else {
                    floatingWindow.showPrompt(true);
                }
            } else if (item != null && enabled) {
                if (!floatingMode) {
                    showPrompt(false);
                } else {
                    floatingWindow.showPrompt(false);
                }
            }
        }
        // Starting as true means events that take no gesture path are logged as consumed and never
        // reach gestureCallback.
        boolean handled = true;
        if (enableGesture && item != null) {
            if(enabled) {
                // Down: run the action, show the arrow for this gesture and play its sound effect;
                // interceptKey returns false for all but the volume codes, so most actions still
                // reach the listener.
                handled = interceptKey(activity, null, key, "DOWN");
                if (!floatingMode) {
                    showArrowView(item.gestureType);
                } else {
                    floatingWindow.showArrowArea(item.gestureType);
                }
                SoundEfcPlayManager.getInstance().playEffect(item.gestureType);
            }else{
                // Up events get false from interceptKey and are always forwarded as UP.
                handled = interceptKey(activity, null, key, "UP");
            }
        }
        if(!handled){
            if(enabled){
                gestureCallback.notifyStatus("DOWN",key);
            }else{
                gestureCallback.notifyStatus("UP",key);
            }
        }else{
            Log.i("zj", " consumed-key:"+key);
        }
    }

    /**
     * Must be called before any other method: it inflates the prompt and arrow views, looks up the
     * call and floating views in rootView, creates the media volume controller and sets up both
     * window parameter sets. vs marks a vertical screen, which keeps the prompt below the status
     * bar.
     */
    public void init(Activity activity, View rootView, boolean vs) {
        this.activity = activity;
        this.verticalScreen = vs;
        this.promptView = FrameLayout.inflate(activity, R.layout.view_prompt, null);
        promptImage = ((ImageView) this.promptView.findViewById(R.id.iv_main_prompt));
        muteIcon = ((ImageView) this.promptView.findViewById(R.id.iv_prompt_mute));
        this.promptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are relative to the screen, so the prompt can follow the finger
                // even while its window moves.
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        promptClicked=true;
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        totalMoveX = 0;
                        totalMoveY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New position equals finger position minus the touch offset inside the
                        // view, so the grabbed point stays under the finger.
                        promptParams.x = (int) (touchRawX - touchDownX);
                        if (verticalScreen) {
                            int newY = (int) (touchRawY - touchDownY);
                            // On a vertical screen the prompt cannot be dragged above the status
                            // bar; for example, with a 24-pixel bar a y of 10 is raised to 24.
                            if (newY < DisplayUtils.getStatusBarHeight(GestureManager.this.activity)) {
                                promptParams.y = DisplayUtils.getStatusBarHeight(GestureManager.this.activity);
                            } else {
                                promptParams.y = newY;
                            }
                        } else {
                            promptParams.y = (int) (touchRawY - touchDownY);
                        }
                        // Offsets are summed over every move event, so a few small jitters can add
                        // up; three moves of 4 pixels each total 12 and turn the touch into a
                        // drag.
                        totalMoveX += Math.abs(event.getX() - touchDownX);
                        totalMoveY += Math.abs(event.getY() - touchDownY);
                        promptClicked = !(totalMoveX > 10) && !(totalMoveY > 10);
                        windowManager.updateViewLayout(promptView, promptParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        int[] xy = new int[2];
                        v.getLocationOnScreen(xy);
                        // Passes the prompt's left, top, right and bottom gaps to the floating
                        // window so its own prompt appears in the same place.
                        floatingWindow.setPromptMargins(xy[0], xy[1],
                                GestureManager.this.activity.getResources().getDisplayMetrics().widthPixels - xy[0] - v.getWidth(),
                                GestureManager.this.activity.getResources().getDisplayMetrics().heightPixels - xy[1] - v.getHeight());
                        updatePosition(xy[0], xy[1]);
                        // A click toggles gestures on or off and tells the listener to match.
                        if(promptClicked) {
                            updateMuteIcon();
                            if (gestureOn) {
                                gestureCallback.setEnabled(false);
                                promptImage.setImageResource(R.drawable.icon_gesture_false);
                                gestureOn = false;
                            } else {
                                gestureCallback.setEnabled(true);
                                promptImage.setImageResource(R.drawable.icon_gesture_true);
                                gestureOn = true;
                            }
                        }
                        break;
                }
                // 要求持续处理MOVE OR UP event 所以在上面返回true
                return true;
            }

        });
        ringVolumeView = new RingVolumeView(activity);
        // The ring's 0..15 is the media volume.
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Adapts the media stream to FloatSetting for the ring and the mute icon.
        volumeController = new FloatSetting() {
            @Override
            public void setValue(float number) {
                // Float progress is rounded to the nearest step, so 7.6 sets volume 8; flags 0
                // request no system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(number), 0);
            }

            @Override
            public float getValue() {
                return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        };

        floatView = RelativeLayout.inflate(activity, R.layout.view_float_view, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Top margin of the status bar height keeps the arrow area below the bar.
        params.topMargin = DisplayUtils.getStatusBarHeight(this.activity);
        floatView.setLayoutParams(params);
        arrowArea = (ArrowAreaView) floatView.findViewById(R.id.aav_float_view);
        phoneCallView = ((PhoneCallView) rootView.findViewById(R.id.iv_phone_call));
        phoneBg = ((RelativeLayout) rootView.findViewById(R.id.rl_phone_bg));
        phoneIcon = ((ImageView) rootView.findViewById(R.id.iv_phone_bg));

        floatingWindow = ((FloatingWindowView) rootView.findViewById(R.id.fwv_sv));
        floatingWindow.setVerticalScreen(verticalScreen);
        // Application context's WindowManager, used for every addView, updateViewLayout and
        // removeView in this class.
        windowManager = (WindowManager) this.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ringParams = new WindowManager.LayoutParams();
        // System alert windows so the overlays can float over other apps; this needs the overlay
        // permission checked in handleKey.
        ringParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        ringParams.format = PixelFormat.RGBA_8888;
        ringParams.gravity = Gravity.CENTER;
        ringParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        promptParams = new WindowManager.LayoutParams();
        promptParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        promptParams.format = PixelFormat.RGBA_8888;
        promptParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        promptParams.width = floatWidth;
        promptParams.height = floatHeight;
        promptParams.gravity = Gravity.TOP | Gravity.LEFT;
        promptParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Starts at the right edge minus width and margin; a 1920-pixel wide screen gives x = 1920
        // - 150 - 5 = 1765.
        promptX = this.activity.getResources().getDisplayMetrics().widthPixels - floatWidth - edgeMargin;
        float offY = topOffset;
        if (verticalScreen) {
            offY += DisplayUtils.getStatusBarHeight(this.activity);
        }
        promptY = offY;
    }

    /**
     * Needs loadKeyMapping first, since getKeyItems reads keyItems and keyMapping to mark each
     * action's bound gesture.
     */
    public void initAdapter(Context c) {
        gestureAdapter = new GesturePopAdapter(c);

        keyItemList = getKeyItems();
        gestureAdapter.setItems(keyItemList);
    }


    /**
     * Shows a dimmed dialog with the gesture's image and a grid of actions; tapping an action
     * binds it to this gesture, unbinds it, or leaves it as it is, and each change is saved at
     * once.
     */
    public void showGestureDialog(Context c, final GestureItem gesture, final DismissCallback dismissCallback) {
        final Dialog dialog = new Dialog(c, R.style.ToConnectBTDialog);

        View v = LayoutInflater.from(c).inflate(R.layout.view_gesture_pop, null, false);

        DisplayUtils.collectViewIds(v, new ArrayList());
        DisplayUtils.scaleViews(ConfigManager.getScale(), v);

        dialog.setContentView(v);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        ImageView gesImg = (ImageView) dialog.findViewById(R.id.iv_left);
        // A zero resId leaves the layout's default image.
        if (gesture.resId > 0) {
            gesImg.setImageResource(gesture.resId);
        }
        final int resId = gesture.resId;
        GridView gridView = (GridView) dialog.findViewById(R.id.gv_to_set_gesture);
        gridView.setAdapter(gestureAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GesturePopAdapter adapter = (GesturePopAdapter) parent.getAdapter();
                GestureKeyItem obj = (GestureKeyItem) adapter.getItem(position);

                AppLog.logDebug("GestureManager", " onItemClick, data:" + obj);
                // Unbound action: any other action bound to this gesture is cleared in the
                // adapter, then this one is bound; the put replaces the gesture's old target, e.g.
                // toLeft (67) moving from previous track to next track.
                if (obj.getGestureResId() == 0) {//无手势,绑定
                    adapter.clearMatching(gesture.gestureType);

                    obj.setGestureType(gesture.gestureType);
                    obj.setGestureResId(resId);

                    keyMapping.put(gesture.keyCode, obj.keyCode);
                    saveKeyMapping();
                } else if (obj.getGestureResId() == resId) {//此手势位置上再次点击，取消绑定
                    obj.setGestureResId(0);
                    obj.setGestureType("");

                    keyMapping.remove(gesture.keyCode);
                    saveKeyMapping();
                } else if (obj.getGestureResId() != 0) {//其他，不动
                }

                adapter.notifyDataSetChanged();

            }

        });


        // The callback is optional; null means nothing happens on dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissCallback != null) {
                    dismissCallback.onDismissed();
                }
            }
        });

        DialogUtil.showDialog(dialog);

    }

    public void setGestureCallback(StatusListener gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    /**
     * Needs setGestureCallback first, since the listener is told about the change.
     */
    public void setGestureOn(boolean gestureOn) {
        this.gestureOn = gestureOn;
        gestureCallback.setEnabled(gestureOn);
    }

    /**
     * Sets floating mode and lock state together; handleKey reads both at the start of each event.
     */
    public void setScreenLocked(boolean floating, boolean locked) {
        this.floatingMode = floating;
        this.screenLocked = locked;
    }

    /**
     * Runs the on-screen part of an action for a down event and reports whether the event is
     * consumed. UP returns false, the volume codes 69 and 104 return true, and every other case
     * returns false. A shown action clears keyReady.
     */
    public boolean interceptKey(Context context, Handler mHandler, int key, String action) {
        if (TextUtils.equals(action, "UP")) {
            return false;
        }

        boolean handled = false;
        switch (key) {

            // Each action is shown only when keyReady, so a burst of gestures shows one icon until
            // the reset timer runs.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case 1500:
            case KeyEvent.KEYCODE_HOME:
                if (!keyReady) {
                    return false;
                }
                keyReady = false;
                if (!floatingMode) {
                    showGestureAction(key);
                } else {
                    floatingWindow.showKeyIcon(key);
                }

                break;
            // Call keys always go through the overlay path, even in floating mode.
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                if (!keyReady) {
                    return false;
                }
                keyReady = false;
                showGestureAction(key);
                break;
            case 69:
            case 104:
                return true;
            // Any other code shows the gesture on/off state once; with keyReady false it is
            // skipped and nothing is cleared.
            default:
                if (keyReady) {
                    keyReady = false;
                    if (!floatingMode) {
                        showGestureAction(-1);
                    } else {
                        floatingWindow.showKeyIcon(-1);
                    }
                }


        }

        return handled;

    }

    /**
     * Returns the action for a gesture key, or -1 when the gesture is unbound.
     */
    public int getMappedKey(int gestureKey) {
        if (keyMapping.containsKey(gestureKey)) {
            return keyMapping.get(gestureKey);
        }
        return -1;

    }

    /**
     * Fills each gesture's funcDesc with the label of its bound action, or an empty string when
     * unbound; when the bound code matches no action item, funcDesc keeps its earlier value.
     */
    public List<GestureItem> getGestures() {
        List<GestureItem> data = new ArrayList<>();
        for (GestureItem gestureItem : gestureItems) {
            if (keyMapping.containsKey(gestureItem.keyCode)) {
                GestureKeyItem key = findKeyItem(getMappedKey(gestureItem.keyCode));
                if (key != null) {
                    gestureItem.funcDesc = key.functionDesc;
                }
            } else {
                gestureItem.funcDesc = "";
            }
            data.add(gestureItem);
        }
        return data;
    }

    private GestureKeyItem findKeyItem(int keyCode) {
        for (GestureKeyItem item : keyItems) {
            if (item.keyCode == keyCode) {
                return item;
            }
        }
        return null;
    }

    public static interface DismissCallback {
        void onDismissed();
    }

    /**
     * Loads the saved mapping, or uses the defaults when none is stored, then rebuilds both item
     * lists; must run before getKeyItems, getGestures or any gesture lookup.
     */
    public void loadKeyMapping(Context c) {
        HashMap<Integer, Integer> keyReference = ConfigManager.getKeyRefs();
        if (keyReference == null) {
            keyMapping.clear();
            keyMapping.put(66, KeyEvent.KEYCODE_HOME);
            keyMapping.put(65, 1500);
            keyMapping.put(68, KeyEvent.KEYCODE_MEDIA_NEXT);
            keyMapping.put(67, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else {
            keyMapping.clear();
            keyMapping.putAll(keyReference);
        }
        initKeyItems(c);
        initGestures();


    }

    /**
     * -1 skips the status flash; the flag is set again afterwards, which matters when the state
     * did not change.
     */
    public void setPhoneCall(boolean b) {
        setPhoneCallState(b, -1);
        phoneCallShown = b;
    }

    /**
     * Lets callers open or close both gates at once, for example to restore input after
     * onCallEnded.
     */
    public void setKeyFlags(boolean keyEnabled, boolean gestureEnabled) {
        this.keyEnabled = keyEnabled;
        this.gestureEnabled = gestureEnabled;
    }

    /**
     * Returns the gesture key mapped to the given key code, or -1 if none;
     * used to find whether the key code is already occupied.
     */
    public int getKeyByValue(int keyResId) {
        // When two gestures map to the same action, the first one met in HashMap order is
        // returned.
        if (keyMapping.containsValue(keyResId)) {
            for (Map.Entry<Integer, Integer> entry : keyMapping.entrySet()) {
                if (entry.getValue().equals(keyResId)) {
                    return entry.getKey();
                }
            }
        }
        return -1;

    }

    /**
     * Ends the ring state, hides the call view with no flash and closes both gates; they reopen
     * only through setKeyFlags, resetKeyFlags, a ring hide or an ENDCALL status.
     */
    public void onCallEnded() {
        phoneRinging =false;
        floatingWindow.setPhoneRingOn(false);
        setPhoneCallState(false, -1);
        gestureEnabled = false;
        keyEnabled = false;

    }

    public void setKeyReady(boolean keyReady) {
        this.keyReady = keyReady;
    }

    /**
     * Action entry for the settings grid; gestureResId 0 marks an unbound action, which the dialog
     * relies on.
     */
    public static class GestureKeyItem {
        public int gestureResId;
        public String gestureType;
        public int keyCode;
        public String functionDesc;

        /**
         * Only the key code and label are stored; gestureType stays null until setGestureType is
         * called.
         */
        public GestureKeyItem(int keyCode, String gesType, String desc) {
            this.keyCode = keyCode;
            functionDesc = desc;

        }

        public String getFunctionDesc() {
            return functionDesc;
        }

        public void setGestureResId(int resId) {
            gestureResId = resId;
        }

        public void setGestureType(String gesType) {
            gestureType = gesType;
        }

        public int getGestureResId() {
            return gestureResId;
        }

        @Override
        public String toString() {
            return "ItemData{" +
                    "gestureResId=" + gestureResId +
                    ", gestureType='" + gestureType + '\'' +
                    ", functionDesc='" + functionDesc + '\'' +
                    '}';
        }
    }


    /**
     * Gesture definition: keyCode is the raw gesture code used as the key of keyMapping, and
     * funcDesc is filled by getGestures.
     */
    public static class GestureItem {
        public String funcDesc;
        public int resId;
        public int keyCode;
        public String gestureType;

        public GestureItem(int resId, int keyCode, String gestureType) {
            this.resId = resId;
            this.keyCode = keyCode;
            this.gestureType = gestureType;
        }

        public String getFuncDesc() {
            return funcDesc;
        }

        public int getGestureResId() {
            return resId;
        }

        @Override
        public String toString() {
            return "ItemData{" +
                    "gestureResId=" + resId +
                    ", gestureType='" + gestureType + '\'' +
                    ", funcDesc='" + funcDesc + '\'' +
                    '}';
        }
    }

    /**
     * Hides the call view without a flash and reopens both gates.
     */
    public void resetKeyFlags() {
        setPhoneCallState(false, -1);
        keyEnabled = true;
        gestureEnabled = true;
    }

    /**
     * Linear search of gestureItems by raw gesture code; null when none matches.
     */
    public GestureItem findGestureByKey(int keyCode) {
        for (GestureItem item : gestureItems) {
            if (item.keyCode == keyCode) {
                return item;
            }
        }
        return null;
    }

    /**
     * While ringing, mapKeyCode turns gestures 68 and 67 into answer and hang up, and
     * floatingWindow is told as well.
     */
    public void onPhoneRing() {
        phoneRinging = true;
        floatingWindow.setPhoneRingOn(true);
        // The call view appears and gestures 65 and 66 are blocked only if gestures are on and a
        // key was handled within the last 10 seconds.
        if(System.currentTimeMillis()-lastKeyTime<10*1000&&gestureOn){
            setPhoneCallState(true, -1);
            gestureEnabled = false;
        }

    }
}
