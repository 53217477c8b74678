/*
 * Abstract recorder contract: callers start it, set a listener for start and stop events, set
 * gain, and poll isRecording.
 */
package app.audio;

public abstract class MicRecorder {
    public interface RecorderListener {
        public void onStarted();

        public void onStopped();
    }
    public abstract void setListener(RecorderListener listener);

    public abstract boolean isRecording();

    public abstract void start();

    public abstract void setGain(AudioDecoder decoder, float gain, int channels);
}
