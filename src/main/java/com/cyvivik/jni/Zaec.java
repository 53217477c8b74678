/*
 * Declares native entry points grouped per engine as an Init call, Proc calls and a Denit call,
 * reached through one lazily created shared instance. Proc calls pass sample data as byte arrays
 * and return an int.
 */
package com.cyvivik.jni;

public class Zaec {

	private Zaec() {
	}
	
	private static Zaec instance;
	/**
	 * Double-checked creation: the re-check inside the synchronized block keeps two threads that
	 * both saw null from each building an instance.
	 */
	public static Zaec getInstance(){
		if (instance == null) {
			synchronized (Zaec.class) {
				if (instance == null) {
					instance = new Zaec();
				}
			}
		}
		return instance;
	}
	
	public native int InitNS(int sampFreq, int mode);
	public native int ProcNS(byte[] inputBuffer, byte[] outBuffer, int frameLen);
	public native int DenitNS();
	public native int InitAECM(int sampFreq, int echoMode, int delay);
	public native int ProcAECM(byte[] farend, byte[] nearendClean, byte[] nearendNoisy, byte[] out, int nrOfSamples, int msInSndCardBuf);
	public native int DenitAECM();
	
	public native int InitAEC(int sampFreq, int scSampFreq, int splitSampFreq, int skewMode, int crtrlMode);
	public native int ProcAEC(byte[] farend, byte[] nearendClean, byte[] out, int numSamplesNear, int numSamplesFar, int msInSndCardBuf);
	public native int DenitAEC();
	public native int InitRESAM(int inSampFreq, int inChannels, int inBits, int outSampFreq, int outChannels, int outBits);
	/**
	 * outSamplesNo is an int array, so the native side can write a count back into it for the
	 * caller to read.
	 */
	public native int ProcRESAM(byte[] inBuff, int inSamplesNo, byte[] outBuff, int[] outSamplesNo);
	public native int DenitRESAM();
	public native int DenitAGC();
	
	// Initializes AEC with a 16000 sample rate and fixed remaining arguments
	public int initAec16k()
	{
		return InitAEC(16000, 1, 0, 0, 0);
	}
}
