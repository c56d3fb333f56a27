/*
 * Plays a 440 Hz tone into the host's microphone and waits for the fish to repeat it as action 2.
 * It then reads the WAV file the app writes and checks the header, the pitch, the 30-second limit
 * and the listen_longer setting. heard must be set before the launch, because listening starts
 * with it.
 */
package com.quasanex.talkingfishlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

public class TalkBackTest extends TalkingFishHost {

	/** The samples of one read of the microphone. */
	private final int block = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT) / 2;

	/** A loud 440 Hz tone for the given number of blocks, then as many quiet blocks, and so on. */
	private short[] speech(int... blocks) {
		// block is getMinBufferSize in bytes halved, so it counts 16-bit samples per read.
		short[] samples = new short[block * java.util.Arrays.stream(blocks).sum()];
		for (int part = 0, at = 0; part < blocks.length; at += blocks[part++] * block) {
			// Only even parts get the tone; odd parts stay 0, as the array was made. speech(4, 6,
			// 4) gives 14 blocks: tone in 0–3 and 10–13, quiet in 4–9.
			for (int i = 0; part % 2 == 0 && i < blocks[part] * block; i++) {
				samples[at + i] = (short) (20000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			}
		}
		return samples;
	}

	/** Waits for the fish to talk back, and returns the samples of what it says. */
	private short[] talkBack() throws Exception {
		await(() -> activity.currentAction == 2);
		// Joined so the file is fully written before it is read.
		activity.threadListenUserTalk.join();
		File file = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.quasanex.talkingfishlite/files/audio/Meerkats.wav");
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x46464952, wav.getInt(0)); // RIFF
		// The sizes at 4 and 40, measured against the file length, show a plain 44-byte header
		// with no other chunk before the samples.
		assertEquals(wav.limit() - 8, wav.getInt(4));
		assertEquals(1, wav.getShort(22)); // mono
		assertEquals(44100, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		assertEquals(wav.limit() - 44, wav.getInt(40));
		short[] said = new short[(wav.limit() - 44) / 2];
		((ShortBuffer) wav.position(44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()).get(said);
		return said;
	}

	@Test
	public void repeatsWhatItHearsHigherThenListensAgain() throws Exception {
		heard = speech(4);
		launchWithFrames();
		short[] said = talkBack();
		assertArrayEquals(MeerkatResources.listAnimation[2], activity.currentAnimation);

		int start = 0;
		int end = said.length - 1;
		// Quiet edges below 5000 are trimmed, so only the shifted tone is measured.
		while (Math.abs(said[start]) < 5000) {
			start++;
		}
		while (Math.abs(said[end]) < 5000) {
			end--;
		}
		int rises = 0;
		// Rising zero crossings over the trimmed span give the frequency; about 538.6 Hz is
		// expected, within 10 Hz.
		for (int i = start + 1; i <= end; i++) {
			if (said[i - 1] < 0 && said[i] >= 0) {
				rises++;
			}
		}
		// 3.5 semitones above 440 Hz
		assertEquals(440 * Math.pow(2, 3.5 / 12), rises * 44100.0 / (end - start), 10);

		idle(5000); // the playback ends
		// The host gives every media a 5000 ms duration, so that idle ran the talk-back to its
		// end.
		assertEquals(0, activity.currentAction);
		await(() -> activity.isRecord && activity.threadListenUserTalk.isAlive());
	}

	@Test
	public void pausedDuringTalkBackListensAgainOnlyWhenResumed() throws Exception {
		heard = speech(4);
		launchWithFrames();
		talkBack();
		Thread listener = activity.threadListenUserTalk;
		controller.pause();
		idle(5000); // the playback ends
		// While paused no new listener starts, even after the playback has ended.
		assertSame(listener, activity.threadListenUserTalk);
		controller.resume();
		await(() -> activity.isRecord && activity.threadListenUserTalk.isAlive());
	}

	@Test
	public void keepsTheFirstThirtySecondsOfALongTake() throws Exception {
		// About 31 s of tone, then two quiet blocks to end the take; only 30 s × 44100 = 1323000
		// samples are kept.
		heard = speech(31 * 44100 / block, 2);
		launchWithFrames();
		assertEquals(2646000 / 2, talkBack().length);
	}

	@Test
	public void listeningLongerBridgesAShortPause() throws Exception {
		prefs.edit().putBoolean("listen_longer", true).commit();
		// listen_longer keeps the take going through the 6 quiet blocks.
		heard = speech(4, 6, 4);
		launchWithFrames();
		short[] said = talkBack();
		int loudest = 0;
		// Blocks 11–12 lie inside the second tone, which the recording holds only if the pause
		// didn't end it.
		for (int i = 11 * block; i < 13 * block; i++) {
			loudest = Math.max(loudest, Math.abs(said[i]));
		}
		assertTrue(loudest > 10000);
	}
}
