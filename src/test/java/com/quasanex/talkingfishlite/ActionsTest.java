/*
 * Drives the launched activity with buttons, swipes, taps and idle time. Each test checks which
 * action id and frame list an input starts and which sound it plays. Every test starts from
 * launchWithFrames, moves the main looper on with idle, and reads the media players the host
 * recorded.
 */
package com.quasanex.talkingfishlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ActionsTest extends TalkingFishHost {

	/** Each button, its action, and the action's sound. */
	private static final int[][] BUTTONS = {
			{ R.id.btnPlay, 5, R.raw.sound6_feeding },
			{ R.id.btnDanger, 10, R.raw.sound11_shark },
			{ R.id.btnSniff, 7, R.raw.soun8_hook },
			{ R.id.btnSleep, 9, R.raw.sound10_snoring },
			{ R.id.btnLick, 8, R.raw.sound5_hit2 },
			{ R.id.btnFood, 3, R.raw.sound4_treasure },
			{ R.id.btnHit, 4, R.raw.sound5_play },
	};

	/** Plays the rest of the running animation. */
	private void finishAnimation() {
		// At the default 120 ms a frame, 600 ms covers five frames, which is enough for each
		// action in the test frames to end and standby to return.
		idle(120 * 5);
	}

	@Test
	public void actionButtonsPlayTheirAnimationAndSound() throws Exception {
		launchWithFrames();
		for (int[] button : BUTTONS) {
			// Cleared for each button so that players.get(0) is the player this click created.
			players.clear();
			activity.findViewById(button[0]).performClick();
			awaitAnimation();
			assertEquals(button[1], activity.currentAction);
			assertArrayEquals(MeerkatResources.listAnimation[button[1]], activity.currentAnimation);
			assertEquals(sound(button[2]), players.get(0).getDataSource());
			finishAnimation();
			assertEquals(0, activity.currentAction);
			// only Play's sound stops with its animation
			assertEquals(button[1] == 5, players.get(0).getState() == ShadowMediaPlayer.State.END);
		}
	}

	@Test
	public void settingsSilenceTheFishAndStopHits() throws Exception {
		// Set before the launch so the activity starts with sound and violence off.
		prefs.edit().putBoolean("sound", false).putBoolean("violence", false).commit();
		launchWithFrames();
		activity.findViewById(R.id.btnSniff).performClick();
		awaitAnimation();
		assertEquals(7, activity.currentAction);
		// With sound off the action still runs, but no player is created.
		assertTrue(players.isEmpty());
		finishAnimation();

		// Standby's animation thread; a swipe that started an action would replace it.
		Thread standby = activity.threadAnimation;
		activity.findViewById(R.id.btnHit).performClick();
		activity.findViewById(R.id.btnHit1).performClick();
		assertEquals(0, activity.currentAction);
		fling(activity.findViewById(R.id.btnHit1), 250, 50);
		assertEquals(standby, activity.threadAnimation);
	}

	private void fling(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		// A down, a move through the midpoint and an up within 100 ms, all at y 100, make one
		// horizontal swipe; fromX greater than toX swipes left.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void strokeAndTapOnTheFish() throws Exception {
		launchWithFrames();
		View fish = activity.findViewById(R.id.btnHit1);
		// A right-to-left swipe on the fish starts action 6, and a left-to-right swipe starts
		// action 11.
		fling(fish, 250, 50);
		awaitAnimation();
		assertEquals(6, activity.currentAction);
		assertArrayEquals(MeerkatResources.listAnimation[6], activity.currentAnimation);
		finishAnimation();

		fling(fish, 50, 250);
		awaitAnimation();
		assertEquals(11, activity.currentAction);
		finishAnimation();

		// A tap sets action 4 at once, without waiting for the animation thread.
		fish.performClick();
		assertEquals(4, activity.currentAction);
	}

	@Test
	public void boredAfterThirtyQuietSeconds() throws Exception {
		launchWithFrames();
		idle(10_000);
		// The click at 10 s restarts the quiet time, so 30 s after launch only 20 s have passed
		// and the fish stays in standby; it yawns within the next 30 s.
		activity.findViewById(R.id.btnSniff).performClick();
		awaitAnimation();
		players.clear();
		idle(20_000);
		// something happened in these 30 s
		assertEquals(0, activity.currentAction);
		assertTrue(players.isEmpty());

		idle(30_000);
		assertEquals(1, activity.currentAction);
		assertEquals(sound(R.raw.sound2_yawn), players.get(0).getDataSource());
	}

	@Test
	public void framesAdvanceAndStandbyLoops() throws Exception {
		launchWithFrames();
		String[] standby = MeerkatResources.listAnimation[0];
		// awaitNextFrame stops right where frame 2 begins, so the idles after it measure one
		// frame's time: after 119 ms the frame is unchanged, after 120 ms it moves on.
		awaitNextFrame();
		assertEquals(2, activity.currentFrame);
		idle(119);
		assertEquals(2, activity.currentFrame);
		idle(1);
		assertEquals(3, activity.currentFrame);
		// From frame 3, length - 3 more steps pass the last frame and wrap to 0; with 4 frames
		// that is a single 120 ms step.
		idle(120 * (standby.length - 3));
		assertEquals(0, activity.currentFrame);
		idle(120);
		assertEquals(1, activity.currentFrame);
	}
}
