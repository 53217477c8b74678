/*
 * Coordinates three AudioDecoder instances (main, alt and a third one driven by startAlt2Audio and
 * stopAlt2Audio), microphone recording and Android audio focus for the linked phone session.
 * attach creates the AudioManager and all three decoders once. The start methods then read gains
 * from system properties and start a decoder. Each decoder's listener requests its own focus when
 * decoding starts, abandons it when decoding stops, and broadcasts the change. Main focus state is
 * mirrored into GlobalDataManager's call state, which both requestAudioFocus and abandonMainFocus
 * read. The main focus listener resumes, pauses or ducks playback and registers or releases a
 * MediaSessionCompat that forwards media buttons as DOWN/UP commands.
 */
package com.cyvivik.zlink.main.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemProperties;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import app.auth.ContextUtils;
import app.config.GlobalDataManager;
import deamon.client.LogicManager;
import app.audio.AecAudioRecorder;
import app.audio.AudioDecoder;
import app.audio.AudioRecorder;
import app.audio.MicRecorder;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.listener.ServiceLifecycle;
import com.obsalix.commonlib.utils.log.AppLog;

/**
 * Singleton that coordinates three decoders (main, alt, siri), mic recording, audio focus and a
 * media session. The ServiceLifecycle callbacks start and stop the decoders and start recording.
 */
public class AudioFocusManager implements ServiceLifecycle {
    /**
     * Created lazily by getInstance; there is no synchronization here, so the first call is
     * expected from a single thread.
     */
    private static AudioFocusManager instance;
    private Context context;

    /**
     * The first call runs the constructor, which loads the native audio library before any decoder
     * is built.
     */
    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    private AudioFocusManager() {
        loadNativeLibrary();
    }

    /**
     * Below API 17 no library is loaded, and nothing here checks for that before the decoders are
     * created in attach.
     */
    private void loadNativeLibrary() {
        // only on API 17 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            System.loadLibrary("zjaudio_jni");
        }
    }

    /**
     * Non-null only while a media session is registered. The focus and decode callbacks check it
     * to decide whether to post a registration, and unregisterMediaButtonReceiver sets it back to
     * null.
     */
    MediaSessionCompat mediaSession;

    /**
     * Stops the third decoder (siriAudioSession), which startAlt2Audio starts. Its stop callback
     * then abandons the alt2 focus.
     */
    @Override
    public void stopAlt2Audio() {
        if (siriAudioSession != null) {
            siriAudioSession.stop();
        }
    }

    /**
     * Replaced on each successful startRecording by either an AecAudioRecorder or an
     * AudioRecorder. While it reports isRecording, further start requests are ignored.
     */
    public MicRecorder micRecorder;

    /**
     * Sends a press and release pair for MEDIA_PAUSE to the phone; it is used only after a
     * permanent main focus loss.
     */
    private void mockPauseKey() {
        Log.i("zj", "mockPause KeyEvent. ");

        sendKeyEvent("DOWN", KeyEvent.KEYCODE_MEDIA_PAUSE);
        sendKeyEvent("UP", KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    /**
     * Disables the LogicManager api with setEnabled(false); resumeMainPlayback is the exact
     * reverse.
     */
    private void pauseMainPlayback() {
        if (context != null && LogicManager.getInstance(context).getApi() != null) {
            LogicManager.getInstance(context).getApi().setEnabled(false);
        }
    }

    /**
     * Returns without recording if RECORD_AUDIO is not granted or a recorder is already running.
     */
    private void startRecording() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("zj", "toStartAudioRecord: Manifest.permission.RECORD_AUDIO NOT-GRANTED! ");
            return;
        }

        if (micRecorder != null && micRecorder.isRecording()) {
            return;
        }

        // Example: with the property unset the value is 1.0, which lies inside 0.9 to 1.1 and
        // becomes 5. A value of 1.05 also becomes 5, while 3.0 stays 3.0.
        float rawMic = readSysFloat("persist.sys.zlink.mic.vol", 1.0f);
        float factor = rawMic;
        // a gain of about 1.0 is replaced by the default boost
        if (rawMic < 1.0f + 0.1 && rawMic > 1.0f - 0.1) {
            factor = 5f;
        }
        Log.i("zj", "toStartAudioRecord, micGain:" + factor);

        // A positive mic type selects AecAudioRecorder, with the flag set only for type 2, and
        // passes no decoder to setGain. Zero or negative selects AudioRecorder and passes the main
        // decoder.
        int micType = GlobalDataManager.resolveMicType();
        boolean isTwo = (micType == 2);
        if (micType > 0) {
            micRecorder = AecAudioRecorder.getInstance(LogicManager.getInstance(AppApplication.getInstance()), isTwo);
            micRecorder.setGain(null, factor, -1);
        } else {
            micRecorder = AudioRecorder.getInstance(LogicManager.getInstance(AppApplication.getInstance()));
            micRecorder.setGain(mainAudioSession, factor, -1);
        }
        // micCallback turns the recorder's start and stop into CMD_MIC_START and CMD_MIC_STOP
        // broadcasts.
        micRecorder.setListener(micCallback);
        micRecorder.start();
    }

    /**
     * Only "main" (any case) also sets the phone-call gain, from a property defaulting to 2.5.
     * Every other value reads the alt volume key. rawVol is used when the property is empty or
     * unparsable, so alt sessions called with 2f get volume 2.0 if the property is unset.
     */
    private void configureSession(AudioDecoder session, String which, float rawVol) {
        String sysKey;
        float v;
        if ("main".equalsIgnoreCase(which)) {
            session.setPhoneCallGain(readSysFloat("persist.sys.zlink.cp.call.v", 2.5f));

            sysKey = "persist.sys.zlink.au.main.v";
        } else {
            sysKey = "persist.sys.zlink.au.alt.v";
        }

        v = readSysFloat(sysKey, rawVol);
        session.setVolume(v);
    }

    /**
     * Reads a system property as a float. Empty or unparsable values return defaultValue, and parse
     * errors are only logged.
     */
    private float readSysFloat(String sysKey, float defaultValue) {
        String vStr = SystemProperties.get(sysKey);
        float v = defaultValue;
        if (!TextUtils.isEmpty(vStr)) {
            try {
                v = Float.parseFloat(vStr);
            } catch (Exception e) {
                Log.e("zj", " num format Err, v:" + vStr);
            }
        }
        Log.i("zj", " getSysFloat, key:" + sysKey + ",rs:" + v);
        return v;
    }

    /**
     * Set in attach. While it is null, requestAudioFocus and the abandon methods return without
     * acting.
     */
    private android.media.AudioManager audioManager;

    /**
     * Forwards the action string and key code to the phone through the api of GlobalDataManager's
     * LogicManager. The event is dropped with a log line if either is not yet initialized.
     */
    private void sendKeyEvent(String action, int keyCode) {
        LogicManager lm = GlobalDataManager.getInstance().getLogicManager();
        if (lm == null || lm.getApi() == null) {
            Log.i("atd", "sendKeyEvent logicManager not init");
            return;
        }
        lm.getApi().sendCommand(action, keyCode);
    }

    /**
     * Only the first call stores the context and builds the decoders; later calls are ignored. The
     * lock guards that check-then-set, and decoders exist exactly when context is non-null.
     */
    @Override
    public void attach(Context ctx) {
        synchronized (lock) {
            if (context == null) {
                context = ctx;
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                Log.i("atd", "init: sys.pcSpec:" + SystemProperties.getBoolean("persist.sys.zlink.audiopc.spec", false));

                mainAudioSession = new AudioDecoder(0, true, mainAudioCallback);
                altAudioSession = new AudioDecoder(1, false, altAudioCallback);

                siriAudioSession = new AudioDecoder(2, false, alt2AudioCallback);
            }
        }
    }

    /**
     * isLong requests permanent AUDIOFOCUS_GAIN and clears the logged loss. Otherwise a transient
     * focus is requested and the nav state is set to 2. Either way, the result is mirrored into
     * the call state and REQ_OS_AUDIO_FOCUS is broadcast.
     */
    public void requestAudioFocus(boolean isLong) {
        if (audioManager == null) {
            return;
        }

        //request focus
        int focusResult;
        if (isLong) {
            focusResult = audioManager.requestAudioFocus(mainFocusListener,
                    android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.AUDIOFOCUS_GAIN);
            GlobalDataManager.getInstance().logAudioFocusLoss(false);
            Log.i("zj", " Main_AudioFocus, req long res:" + focusResult);
        } else {
            int callState = GlobalDataManager.getInstance().getCallState();
            // The call state equals AUDIOFOCUS_GAIN after a granted request or a gain callback. In
            // that case a short request is skipped entirely, including the broadcast.
            if (callState == AudioManager.AUDIOFOCUS_GAIN) {
                Log.i("atd", " Main_AudioFocus, wants req short, but already has MAF!! ");
                return;
            }

            focusResult = audioManager.requestAudioFocus(mainFocusListener,
                    android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.i("zj", " Main_AudioFocus, req short res:" + focusResult);
            GlobalDataManager.getInstance().setNavState(2);
        }

        // Granted stores AUDIOFOCUS_GAIN and anything else stores 0. abandonMainFocus abandons
        // only when this value is non-zero.
        if (focusResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            GlobalDataManager.getInstance().setCallState(AudioManager.AUDIOFOCUS_GAIN);
        } else {
            GlobalDataManager.getInstance().setCallState(0);
        }
        ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink", "REQ_OS_AUDIO_FOCUS",
                GlobalDataManager.getInstance().getCarPlayType());
    }

    /**
     * Stores the flag globally and on the main decoder. The UI broadcast is sent only when
     * updateUI is set and the current activity is a MainActivity.
     */
    public void setMainSilent(boolean silent, boolean updateUI) {

        GlobalDataManager.getInstance().setSilentMode(silent);
        if (mainAudioSession != null) {
            mainAudioSession.setSilent(silent);
        }

        if (updateUI) {
            boolean should = false;
            if (AppApplication.getCurrentActivity() != null) {
                if (AppApplication.getCurrentActivity() instanceof MainActivity) {
                    should = true;
                }
            }
            if (should) {
                ContextUtils.sendBroadcastPhoneType(AppApplication.getCurrentActivity(), "com.cyvivik.zlink.inner", "ACTION_UPDATE_SILENT_UI", "");
            }
        }
    }

    /**
     * Handles focus changes for the main stream. Every change is first stored as the call state.
     */
    AudioManager.OnAudioFocusChangeListener mainFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i("zj", " Main_AudioFocus focusChange:" + focusChange);

            // Loss values are negative, so after AUDIOFOCUS_LOSS (-1) is stored, abandonMainFocus
            // still sees a non-zero state, abandons focus and resets the state to 0.
            GlobalDataManager.getInstance().setCallState(focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    resumeMainPlayback();

                    if (mainAudioSession != null) {
                        mainAudioSession.unduck();
                    }

                    if (mediaSession == null) {
                        // Registration is posted to GlobalDataManager's handler.
                        // registerMediaButtonReceiver checks mediaSession again, so repeated posts
                        // still produce a single session.
                        GlobalDataManager.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                registerMediaButtonReceiver(AppApplication.getInstance());
                            }
                        });
                    }
                    break;
                // A permanent loss gives up focus, pauses the decoder and sends a pause key. It
                // then shares the transient path, which disables the api and releases the media
                // session.
                case AudioManager.AUDIOFOCUS_LOSS:
                    abandonMainFocus();
                    GlobalDataManager.getInstance().logAudioFocusLoss(true);
                    if (mainAudioSession != null) {
                        mainAudioSession.setPaused(true);
                    }
                    mockPauseKey();
                    // fall through
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    pauseMainPlayback();
                    unregisterMediaButtonReceiver();
                }
                break;
                // Ducks only when no phone call is active. No matching unduck happens here; a
                // later AUDIOFOCUS_GAIN unducks.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mainAudioSession != null) {
                        if (!GlobalDataManager.getInstance().isPhoneCalling()) {
                            mainAudioSession.duck();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The alt listener and the alt2 listener below both abandon their focus on transient or
     * permanent loss. Other changes are only logged.
     */
    AudioManager.OnAudioFocusChangeListener altFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i("zj", "Alt   focusChange:" + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS: {
                    abandonAltFocus();
                }
                break;
            }
        }
    };

    AudioManager.OnAudioFocusChangeListener alt2FocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i("zj", "Alt2   focusChange:" + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS: {
                    abandonAlt2Focus();
                }
                break;
            }
        }
    };

    /**
     * Guards only the initialization in attach.
     */
    private Object lock = new Object();
    private AudioDecoder mainAudioSession;
    private AudioDecoder altAudioSession;
    private AudioDecoder siriAudioSession;

    /**
     * On stop, main focus is kept while Siri is active, because Siri still needs it; otherwise
     * focus is released and the nav state is reset to 0.
     */
    AudioDecoder.DecodeListener mainAudioCallback = new AudioDecoder.DecodeListener() {
        @Override
        public void onDecodeStopped() {
            GlobalDataManager.getInstance().setMainAudioPlaying(false);
            Log.i("zj", "main audio onStop, if release AF:" +
                    GlobalDataManager.getInstance().isLostAudioFocus() + ", mainAFState:" +
                    GlobalDataManager.getInstance().getCallState());
            if (!GlobalDataManager.getInstance().isSiriActive()) {
                abandonMainFocus();

                GlobalDataManager.getInstance().setNavState(0);
            }
            ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink",
                    "MAIN_AUDIO_STOP", GlobalDataManager.getInstance().getCarPlayType());
        }

        @Override
        public void onDecodeStarted() {
            Log.i("zj", "main audio onStart, ");
            GlobalDataManager.getInstance().setMainAudioPlaying(true);

            boolean phoneCalling = GlobalDataManager.getInstance().isPhoneCalling();
            boolean siriActive = GlobalDataManager.getInstance().isSiriActive();
            Log.i("zj", "toPlayAudio.... pc:" + phoneCalling + ", siri:" + siriActive);
            // Example: with Siri active, code is AUDIOFOCUS_LOSS, so isLong is false and a
            // transient request is made. With no call and no Siri, a permanent AUDIOFOCUS_GAIN is
            // requested.
            int code = (phoneCalling || siriActive) ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN;

            requestAudioFocus(code == AudioManager.AUDIOFOCUS_GAIN);

            if (mediaSession == null) {
                GlobalDataManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        registerMediaButtonReceiver(AppApplication.getInstance());
                    }
                });
            }
            ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink",
                    "MAIN_AUDIO_START", GlobalDataManager.getInstance().getCarPlayType());
        }
    };

    /**
     * Alt focus is held only while the alt decoder runs. It is requested as
     * GAIN_TRANSIENT_MAY_DUCK on start and abandoned on stop, with a broadcast each time.
     */
    AudioDecoder.DecodeListener altAudioCallback = new AudioDecoder.DecodeListener() {
        @Override
        public void onDecodeStopped() {
            abandonAltFocus();
            ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink",
                    "ALT_AUDIO_STOP", GlobalDataManager.getInstance().getCarPlayType());
        }

        @Override
        public void onDecodeStarted() {
            int focusResult = audioManager.requestAudioFocus(altFocusListener,
                    android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            Log.i("zj", " req AAF begin, AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK res: " + focusResult);
            ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink",
                    "ALT_AUDIO_START", GlobalDataManager.getInstance().getCarPlayType());
        }
    };

    /**
     * Same pattern as the alt decoder but with no broadcasts. When isCarlife is set, plain
     * GAIN_TRANSIENT is requested instead of the may-duck variant.
     */
    AudioDecoder.DecodeListener alt2AudioCallback = new AudioDecoder.DecodeListener() {
        @Override
        public void onDecodeStopped() {
            abandonAlt2Focus();
        }

        @Override
        public void onDecodeStarted() {
            String focusGainST = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
            int duckCode = android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            if (GlobalDataManager.getInstance().isCarlife()) {
                duckCode = android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                focusGainST = "AUDIOFOCUS_GAIN_TRANSIENT";
            }
            int focusResult = audioManager.requestAudioFocus(alt2FocusListener,
                    android.media.AudioManager.STREAM_MUSIC,
                    duckCode);
            Log.i("zj", " req AA2F begin, " + focusGainST + " res: " + focusResult);
        }
    };

    MicRecorder.RecorderListener micCallback = new MicRecorder.RecorderListener() {
        @Override
        public void onStarted() {
            ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink",
                    "CMD_MIC_START", "");
        }

        @Override
        public void onStopped() {
            ContextUtils.sendBroadcastPhoneType(context, "com.cyvivik.zlink",
                    "CMD_MIC_STOP", "");
        }
    };

    /**
     * Volume and call gain are configured before start. The main decoder is always configured,
     * with a default volume of 1.0.
     */
    public void startMainAudioSession() {
        if (mainAudioSession != null) {
            configureSession(mainAudioSession, "main", 1f);

            mainAudioSession.start();
        }
    }

    /**
     * Alt volume is applied only when useCustomAltVolume is set; otherwise the decoder starts with
     * whatever volume it already has.
     */
    public void startAltAudioSession() {
        if (altAudioSession != null) {
            if (GlobalDataManager.getInstance().useCustomAltVolume()) {
                configureSession(altAudioSession, "alt", 2f);
            }

            altAudioSession.start();
        }
    }

    /**
     * The third decoder reads the same alt volume property as the alt decoder.
     */
    public void startAlt2AudioSession() {
        if (siriAudioSession != null) {
            if (GlobalDataManager.getInstance().useCustomAltVolume()) {
                configureSession(siriAudioSession, "alt", 2f);
            }

            siriAudioSession.start();
        }
    }

    @Override
    public void startAltAudio() {
        Log.i("zj", " Alt audio begin. ");

        startAltAudioSession();
    }

    @Override
    public void startMainAudio() {
        Log.i("zj", " Main audio begin. ");

        startMainAudioSession();
    }

    @Override
    public void stopMainAudio() {
        AppLog.logInfoMessage("zj", "onAudioDataStop....");

        if (mainAudioSession != null) {
            mainAudioSession.stop();
        }
    }

    @Override
    public void startMicRecording() {
        startRecording();
    }

    /**
     * True once attach has run, which is also when the decoders exist.
     */
    @Override
    public boolean isReady() {
        return context != null;
    }

    @Override
    public void stopAltAudio() {
        if (altAudioSession != null) {
            altAudioSession.stop();
        }
    }

    @Override
    public void startAlt2Audio() {
        AppLog.logInfoMessage("zj", " Alt2 audio begin. ");
        startAlt2AudioSession();
    }

    public void abandonAlt2Focus() {
        if (audioManager != null) {
            int res = audioManager.abandonAudioFocus(alt2FocusListener);
            Log.i("zj", " release Alt_AudioFocus, res:" + res);
        }
    }

    public void abandonAltFocus() {
        if (audioManager != null) {
            int res = audioManager.abandonAudioFocus(altFocusListener);
            Log.i("zj", " release Alt_AudioFocus, res:" + res);
        }
    }

    /**
     * Returns -1 when there is no AudioManager or the call state is 0; otherwise it returns the
     * abandon result. Resetting the state to 0 makes repeated calls do nothing.
     */
    public int abandonMainFocus() {
        int res = -1;
        if (audioManager != null &&
                GlobalDataManager.getInstance().getCallState() != 0) {
            res = audioManager.abandonAudioFocus(mainFocusListener);
            GlobalDataManager.getInstance().setCallState(0);
            Log.i("zj", " release Main_AudioFocus, res:" + res);
        }
        return res;
    }

    /**
     * Acts only when main audio is not playing. Otherwise the main decoder's stop callback
     * releases focus once Siri is no longer active.
     */
    public void onSiriOff() {
        Log.i("zj", "audioTaskDealer, onSiriOff : MainAudio-playing:" + GlobalDataManager.getInstance().getIsMainAudioPlaying());
        if (!GlobalDataManager.getInstance().getIsMainAudioPlaying()) {
            abandonMainFocus();
            GlobalDataManager.getInstance().setNavState(0);
        }
    }

    /**
     * Uses the same long-or-short decision as the main decoder's start callback, but only when
     * main audio is not already playing and holding focus.
     */
    public void onSiriOn() {
        Log.i("zj", "audioTaskDealer, onSiriOn : MainAudio-playing:" + GlobalDataManager.getInstance().getIsMainAudioPlaying());
        if (!GlobalDataManager.getInstance().getIsMainAudioPlaying()) {
            boolean phoneCalling = GlobalDataManager.getInstance().isPhoneCalling();
            boolean siriActive = GlobalDataManager.getInstance().isSiriActive();
            Log.i("zj", "onSiriOn .... pc:" + phoneCalling + ", siri:" + siriActive);
            int code = (phoneCalling || siriActive) ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN;
            requestAudioFocus(code == AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Sends a press and release pair for MEDIA_PLAY to the phone, mirroring mockPauseKey.
     */
    public void mockPlayKey() {
        Log.i("zj", "mockPlayKey KeyEvent. ");

        sendKeyEvent("DOWN", KeyEvent.KEYCODE_MEDIA_PLAY);
        sendKeyEvent("UP", KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void notifyToStopAudio() {
        AppLog.logInfoMessage("zj", "notifyToStopAudio....");

        pauseMainPlayback();
    }

    /**
     * Re-enables the LogicManager api; the focus listener calls this on AUDIOFOCUS_GAIN.
     */
    public void resumeMainPlayback() {
        if (context != null && LogicManager.getInstance(context).getApi() != null) {
            LogicManager.getInstance(context).getApi().setEnabled(true);
        }
    }

    /**
     * Ducks the main session to 0.3; restoreMainVolume lets it ramp back up.
     */
    public void duckMainVolume() {
        if (mainAudioSession != null) {
            mainAudioSession.duck();
        }
    }

    public void restoreMainVolume() {
        if (mainAudioSession != null) {
            mainAudioSession.unduck();
        }
    }

    //////////////////////////////////// MediaSessionCompat
    public synchronized void registerMediaButtonReceiver(Context context) {
        Log.i("atd", " reg-MB-Receiver");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("atd", "regMediaBtnReceiver: os-ver < 21 return!");
            return;
        }
        if (mediaSession != null) {
            Log.i("atd", "regMediaBtnReceiver mediaButton Already reged, return!");
            return;
        }

        mediaSession = new MediaSessionCompat(context, "testMs");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Log.i("atd", " on-MB-Event, ");
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    Log.i("atd", " keyEvent null, return!");
                    return false;
                }

                int keyCode = event.getKeyCode();
                // Only these transport keys are forwarded. Any other key returns false, leaving
                // the event unhandled by this callback.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // catch and deal with them
                        break;
                    default:
                        // ignore all other key codes
                        return false;
                }

                keyCode = event.getKeyCode();
                int keyAction = event.getAction();
                // Actions other than DOWN and UP are not forwarded, yet the event still returns
                // true.
                if (KeyEvent.ACTION_DOWN == keyAction) {
                    sendKeyEvent("DOWN", keyCode);
                } else if (KeyEvent.ACTION_UP == keyAction) {
                    sendKeyEvent("UP", keyCode);
                }

                return true;
            }
        });

        // The session needs both the media-button flag and active state to receive button events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
    }

    /**
     * Releases the session and nulls the field, so the next registration creates a fresh session.
     */
    public synchronized void unregisterMediaButtonReceiver() {
        Log.i("atd", " unReg-MB-Receiver");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("atd", "unRegMediaBtnReceiver: os-ver < 21 return!");
            return;
        }

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }
/////////////////////////////////// MediaSessionCompat
}
