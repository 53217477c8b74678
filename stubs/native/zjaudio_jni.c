/*
 * Stand-in for libzjaudio_jni.so, the head unit's native audio library behind
 * com.cyvivik.jni.Zaec (noise suppression, echo cancellation and a resampler for the mic path).
 *
 * The resampler is real: linear interpolation over interleaved 8- or 16-bit PCM, with the
 * arguments as the callers pass them, InitRESAM(inRate, inCh, inBits, outRate, outCh, outBits)
 * and ProcRESAM(in, inLenBytes, out, outLenBytes[1]); channels are mixed down by averaging or
 * copied up, and the phase and the last input frame are kept across calls.
 * Noise suppression and echo cancellation pass the near-end signal through: ProcNS copies its
 * input to its output, ProcAECM copies the noise-suppressed near frame (2nd array) to the 4th,
 * ProcAEC copies it (2nd array) to the 3rd. The Init and Denit calls keep no state and return 0.
 */
#include <jni.h>
#include <string.h>

#define MAX_CH 8

/* resampler state; only the mic thread uses it */
static struct {
    int inRate, inCh, inBytes, outRate, outCh, outBytes;
    long long pos;      /* next output position, in input frames times outRate; 0 = last frame */
    int last[MAX_CH];   /* last input frame of the previous call, in output channels */
} rs;

static int readSample(const unsigned char *p, int bytes) {
    if (bytes == 1) return ((int) p[0] - 128) << 8;
    return (short) (p[0] | (p[1] << 8));
}

static void writeSample(unsigned char *p, int bytes, int v) {
    if (v > 32767) v = 32767;
    if (v < -32768) v = -32768;
    if (bytes == 1) {
        p[0] = (unsigned char) ((v >> 8) + 128);
    } else {
        p[0] = (unsigned char) (v & 0xff);
        p[1] = (unsigned char) ((v >> 8) & 0xff);
    }
}

/* frame k of the input (0 is the last frame of the previous call), in output channels */
static void readFrame(const unsigned char *in, int k, int *frame) {
    int c, i;
    if (k == 0) {
        memcpy(frame, rs.last, sizeof(rs.last));
        return;
    }
    const unsigned char *p = in + (size_t) (k - 1) * rs.inCh * rs.inBytes;
    for (c = 0; c < rs.outCh; c++) {
        if (rs.outCh == rs.inCh) {
            frame[c] = readSample(p + c * rs.inBytes, rs.inBytes);
        } else if (rs.outCh == 1) {
            int sum = 0;
            for (i = 0; i < rs.inCh; i++) sum += readSample(p + i * rs.inBytes, rs.inBytes);
            frame[c] = sum / rs.inCh;
        } else {
            frame[c] = readSample(p + (c < rs.inCh ? c : rs.inCh - 1) * rs.inBytes, rs.inBytes);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_InitRESAM(JNIEnv *env, jobject thiz,
        jint inRate, jint inCh, jint inBits, jint outRate, jint outCh, jint outBits) {
    if (inRate <= 0 || outRate <= 0 || inCh < 1 || inCh > MAX_CH || outCh < 1 || outCh > MAX_CH
            || (inBits != 8 && inBits != 16) || (outBits != 8 && outBits != 16)) {
        return -1;
    }
    memset(&rs, 0, sizeof(rs));
    rs.inRate = inRate;
    rs.inCh = inCh;
    rs.inBytes = inBits / 8;
    rs.outRate = outRate;
    rs.outCh = outCh;
    rs.outBytes = outBits / 8;
    rs.pos = outRate; /* the first output sample is the first input frame */
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_ProcRESAM(JNIEnv *env, jobject thiz,
        jbyteArray inArr, jint inLen, jbyteArray outArr, jintArray outLenArr) {
    jint outLen = 0;
    if (rs.inRate == 0) {
        (*env)->SetIntArrayRegion(env, outLenArr, 0, 1, &outLen);
        return -1;
    }
    if (inLen > (*env)->GetArrayLength(env, inArr)) inLen = (*env)->GetArrayLength(env, inArr);
    int frames = inLen / (rs.inCh * rs.inBytes);
    int outFrameBytes = rs.outCh * rs.outBytes;
    int outCap = (*env)->GetArrayLength(env, outArr) / outFrameBytes;
    jbyte *in = (*env)->GetByteArrayElements(env, inArr, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outArr, NULL);
    int a[MAX_CH], b[MAX_CH], c, n = 0;

    /* an output sample between frames k and k+1 needs both; one right on frame k needs only k */
    while (rs.pos <= (long long) frames * rs.outRate) {
        int k = (int) (rs.pos / rs.outRate);
        long long f = rs.pos % rs.outRate;
        readFrame((const unsigned char *) in, k, a);
        if (f != 0) readFrame((const unsigned char *) in, k + 1, b);
        if (n < outCap) {
            for (c = 0; c < rs.outCh; c++) {
                int v = f == 0 ? a[c] : (int) (a[c] + (b[c] - a[c]) * f / rs.outRate);
                writeSample((unsigned char *) out + (size_t) n * outFrameBytes + c * rs.outBytes, rs.outBytes, v);
            }
            n++;
        }
        rs.pos += rs.inRate;
    }
    if (frames > 0) {
        readFrame((const unsigned char *) in, frames, rs.last);
        rs.pos -= (long long) frames * rs.outRate;
    }

    (*env)->ReleaseByteArrayElements(env, inArr, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outArr, out, 0);
    outLen = n * outFrameBytes;
    (*env)->SetIntArrayRegion(env, outLenArr, 0, 1, &outLen);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_DenitRESAM(JNIEnv *env, jobject thiz) {
    memset(&rs, 0, sizeof(rs));
    return 0;
}

/* copies len bytes of src to dst, as far as both arrays reach */
static void passThrough(JNIEnv *env, jbyteArray src, jbyteArray dst, jint len) {
    jsize n = (*env)->GetArrayLength(env, src);
    if ((*env)->GetArrayLength(env, dst) < n) n = (*env)->GetArrayLength(env, dst);
    if (len < n) n = len;
    if (n <= 0) return;
    jbyte *p = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, dst, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, src, p, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_InitNS(JNIEnv *env, jobject thiz, jint rate, jint mode) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_ProcNS(JNIEnv *env, jobject thiz,
        jbyteArray in, jbyteArray out, jint len) {
    passThrough(env, in, out, len);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_DenitNS(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_InitAECM(JNIEnv *env, jobject thiz,
        jint rate, jint echoMode, jint delay) {
    return 0;
}

/* (far, nearNs, nearRaw, out, len, delayMs) as AudioRecorder passes them */
JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_ProcAECM(JNIEnv *env, jobject thiz,
        jbyteArray far, jbyteArray nearNs, jbyteArray nearRaw, jbyteArray out, jint len, jint delay) {
    passThrough(env, nearNs, out, len);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_DenitAECM(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_InitAEC(JNIEnv *env, jobject thiz,
        jint rate, jint scRate, jint splitRate, jint skewMode, jint ctrlMode) {
    return 0;
}

/* (far, nearNs, out, len, msInSndCardBuf, skew) as AecAudioRecorder passes them */
JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_ProcAEC(JNIEnv *env, jobject thiz,
        jbyteArray far, jbyteArray nearNs, jbyteArray out, jint len, jint msBuf, jint skew) {
    passThrough(env, nearNs, out, len);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_DenitAEC(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvivik_jni_Zaec_DenitAGC(JNIEnv *env, jobject thiz) {
    return 0;
}
