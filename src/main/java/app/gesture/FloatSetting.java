/*
 * Contract for a setting holding one float, read and written through getValue and setValue.
 */
package app.gesture;

public interface FloatSetting {

    void setValue(float number);

    float getValue();

}
