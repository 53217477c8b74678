package app.core.link.client.audio.player;

import android.media.AudioTrack;

/**
 * An AudioTrack that remembers the last volume set on it, so AudioDecoder can ramp the volume
 * back up after a duck. setVolume goes through setStereoVolume, so both are recorded.
 */
public class AudioPlayer extends AudioTrack {
    /**
     * Until a volume is set, getVolume reports the maximum.
     */
    private float volume = AudioTrack.getMaxVolume();

    public AudioPlayer(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
        super(streamType, sampleRate, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }

    @Override
    public int setStereoVolume(float leftGain, float rightGain) {
        // Only the left gain is kept, so with unequal gains getVolume reports the left one.
        volume = leftGain;
        return super.setStereoVolume(leftGain, rightGain);
    }

    public float getVolume() {
        return volume;
    }
}
