/*
 * Plays one short sound effect. init builds a SoundPool on the notification stream and loads the
 * single raw test clip, and playEffect plays that clip whatever argument it receives. A non-null
 * context makes later init calls return early, so setup happens once. playEffect does nothing
 * until init has run.
 */
package app.config;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cyvivik.zlink.R;
import com.obsalix.commonlib.utils.log.AppLog;

/**
 * 音效播放管理类
 * <p>
 * 只负责音频输出，不负责音频输出参数控制，
 */
public class SoundEfcPlayManager {
    SoundEfcPlayManager() {
    }

    private static SoundEfcPlayManager instance = new SoundEfcPlayManager();

    public static SoundEfcPlayManager getInstance() {
        return instance;
    }

    Context context;

    public void init(Context ctx) {
        if (context != null) {
            return;
        }
        context = ctx;

        // Allows up to five simultaneous streams. SoundPool loads asynchronously, so a play issued
        // right after init may find the sample not ready yet.
        soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
        soundId = soundPool.load(context, R.raw.test, 0);
    }

    SoundPool soundPool;
    int soundId = 0;

    public void playEffect(String soundPath) {
        AppLog.logInfoMessage("SoundEfcPlayManager", " play, type:" + soundPath);
        if (context == null) {
            AppLog.logInfoMessage("SoundEfcPlayManager", " play, return. ctx must not null!!!");
            return;
        }

        switch (soundPath) {
            default:
                break;
        }
        AppLog.logInfoMessage("SoundEfcPlayManager", " play, " + soundPath);
        // Plays at full left and right volume with priority 1, no loop and normal rate; SoundPool
        // returns a stream id, or 0 when the play fails.
        int ret = soundPool.play(soundId, 1, 1, 1, 0, 1);
        AppLog.logInfoMessage("SoundEfcPlayManager", " play, rs:" + ret);

    }
}
