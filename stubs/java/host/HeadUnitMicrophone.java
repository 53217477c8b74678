/*
 * The head unit's microphone behind AudioRecord (in place of Robolectric's ShadowAudioRecord, whose minimum
 * buffer size is not a whole number of stereo frames at 44.1 kHz, so a stereo AudioRecord cannot be made):
 * gives the minimum buffer size in whole frames (40 ms) as the device does, and records in real time 16-bit
 * PCM of a 440 Hz tone of the amplitude a test sets, in every channel; amplitude 0 records silence. While
 * another app holds it (busy), no recorder can be set up on it.
 */
package host;

import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(AudioRecord.class)
public class HeadUnitMicrophone {
    /** Amplitude of the tone the microphone records; 0: silence. */
    public static volatile int amplitude;
    /** Held by another app: a new AudioRecord stays uninitialized, as on the device. */
    public static volatile boolean busy;

    @RealObject
    private AudioRecord record;
    private long frames;

    @Resetter
    public static void reset() {
        amplitude = 0;
        busy = false;
    }

    @Implementation
    protected int native_setup(Object weakThis, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
            int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel attributionSource, long nativeRecord,
            int maxSharedAudioHistoryMs, int halInputFlags) {
        return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 25 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    /**
     * The blocking flag is ignored: every read sleeps for the frames' real length, where a
     * non-blocking AudioRecord read returns at once.
     */
    @Implementation
    protected int native_read_in_byte_array(byte[] buf, int offset, int size, boolean blocking) {
        int channels = record.getChannelCount(), rate = record.getSampleRate(), n = size / 2 / channels;
        for (int i = 0; i < n; i++, frames++) {
            int v = (int) (amplitude * Math.sin(2 * Math.PI * 440 * frames / rate));
            for (int c = 0; c < channels; c++, offset += 2) {
                buf[offset] = (byte) v;
                buf[offset + 1] = (byte) (v >> 8);
            }
        }
        try {
            Thread.sleep(n * 1000L / rate);
        } catch (InterruptedException e) {
            return 0;
        }
        return n * 2 * channels;
    }
}
