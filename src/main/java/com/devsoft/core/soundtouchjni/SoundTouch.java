/*
 * Wraps one native SoundTouch instance whose handle is made while the object is built, so the
 * native library must already be loaded by then. Channels and sample rate are set before any
 * samples go in. changePitchOfSound is then called once per block, and getLastData once at the end
 * of a take to collect what is still held.
 */
package com.devsoft.core.soundtouchjni;

/**
 * Changes the pitch of 16-bit sound through the SoundTouch library. The native methods are in the
 * library talkingfish-jni, which the activity loads.
 */
public class SoundTouch {
	/** The native SoundTouch instance. */
	private final long handle = create();

	public void setChannels(int channels) {
		setChannels(handle, channels);
	}

	public void setSampleRate(int sampleRate) {
		setSampleRate(handle, sampleRate);
	}

	public void setPitchSemiTones(float semiTones) {
		setPitchSemiTones(handle, semiTones);
	}

	/** Puts the first count samples in and returns the shifted samples ready so far, maybe none. */
	public short[] changePitchOfSound(short[] samples, int count) {
		// count lets a partly filled buffer be passed without copying it.
		return putSamples(handle, samples, count);
	}

	/** Returns the samples still held, and starts afresh for the next take. */
	public short[] getLastData() {
		return flush(handle);
	}

	private static native long create();

	private static native void setChannels(long handle, int channels);

	private static native void setSampleRate(long handle, int sampleRate);

	private static native void setPitchSemiTones(long handle, float semiTones);

	private static native short[] putSamples(long handle, short[] samples, int count);

	private static native short[] flush(long handle);
}
