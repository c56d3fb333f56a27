/*
 * Checks the main screen after launchWithFrames. It covers where SettingLayout placed each button
 * and hit area, the exit confirmation, the banner's callbacks and the help dialog. It also makes a
 * round trip through TalkingSetting, whose saved preferences change the frame speed and silence
 * the hits. Expected sizes are design pixels times this screen's pixels, over 720 for width or
 * over 1280 for height.
 */
package com.quasanex.talkingfishlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MainScreenTest extends TalkingFishHost {

	private RelativeLayout.LayoutParams params(int id) {
		// The cast needs each checked view to sit directly in a RelativeLayout.
		return (RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams();
	}

	@Test
	public void everyButtonHasItsPlace() throws Exception {
		launchWithFrames();
		// button, its anchor rule and anchor (0: the parent), its side of the screen
		int[][] custom = {
				{ R.id.btnHelp, RelativeLayout.BELOW, R.id.mmadview, RelativeLayout.ALIGN_PARENT_LEFT },
				{ R.id.btnSetting, RelativeLayout.BELOW, R.id.mmadview, RelativeLayout.ALIGN_PARENT_RIGHT },
				{ R.id.btnDanger, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, RelativeLayout.ALIGN_PARENT_LEFT },
				{ R.id.btnSniff, RelativeLayout.ABOVE, R.id.btnDanger, RelativeLayout.ALIGN_PARENT_LEFT },
				{ R.id.btnPlay, RelativeLayout.ABOVE, R.id.btnSniff, RelativeLayout.ALIGN_PARENT_LEFT },
				{ R.id.btnFood, RelativeLayout.ABOVE, R.id.btnSniff, RelativeLayout.ALIGN_PARENT_RIGHT },
				{ R.id.btnLick, RelativeLayout.ABOVE, R.id.btnDanger, RelativeLayout.ALIGN_PARENT_RIGHT },
				{ R.id.btnSleep, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, RelativeLayout.ALIGN_PARENT_RIGHT },
				{ R.id.btnExit, RelativeLayout.BELOW, R.id.mmadview, RelativeLayout.CENTER_HORIZONTAL },
		};
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// The expected side is 125 design pixels scaled by screen height, for width and height
		// alike: on an 800-pixel-high screen 125 * 800 / 1280 = 78.125, so 78.
		int side = (int) (125f * screen.heightPixels / 1280);
		for (int[] button : custom) {
			RelativeLayout.LayoutParams p = params(button[0]);
			// A tolerance of 1 allows for the cast to int in SettingLayout.
			assertEquals(side, p.width, 1);
			assertEquals(side, p.height, 1);
			// An anchor of 0 in the table means a rule added without an anchor, which getRule
			// reports as RelativeLayout.TRUE.
			assertEquals(button[2] == 0 ? RelativeLayout.TRUE : button[2], p.getRule(button[1]));
			assertEquals(RelativeLayout.TRUE, p.getRule(button[3]));
		}
		// a left button keeps off the left edge, a right one off the right edge, the bottom ones off the bottom
		assertEquals(5, params(R.id.btnHelp).leftMargin);
		// A top margin of 10 puts Help 10 pixels below the banner, which the last check confirms
		// after layout.
		assertEquals(10, params(R.id.btnHelp).topMargin);
		assertEquals(5, params(R.id.btnSetting).rightMargin);
		assertEquals(5, params(R.id.btnDanger).bottomMargin);
		assertEquals(10, params(R.id.btnSleep).bottomMargin);

		// the two hit areas over the fish: the design's sizes fitted to the screen
		RelativeLayout.LayoutParams hit = params(R.id.btnHit);
		// On a 720 by 1280 screen these equal the design values: 400 wide, 120 high, 200 from the
		// top.
		assertEquals(400f * screen.widthPixels / 720, hit.width, 1);
		assertEquals(120f * screen.heightPixels / 1280, hit.height, 1);
		assertEquals(200f * screen.heightPixels / 1280, hit.topMargin, 1);
		assertEquals(RelativeLayout.TRUE, hit.getRule(RelativeLayout.CENTER_HORIZONTAL));
		assertEquals(650f * screen.widthPixels / 720, params(R.id.btnHit1).width, 1);
		assertEquals(300f * screen.heightPixels / 1280, params(R.id.btnHit1).topMargin, 1);

		View help = activity.findViewById(R.id.btnHelp);
		View ad = activity.findViewById(R.id.mmadview);
		// isShown also needs every parent visible, so the help button is really on screen.
		assertTrue(help.isShown());
		assertEquals(ad.getBottom() + 10, help.getTop());
	}

	@Test
	public void exitAsksFirst() throws Exception {
		launchWithFrames();
		// A sound is started first so the test can see the exit end it.
		activity.findViewById(R.id.btnSniff).performClick();
		activity.findViewById(R.id.btnExit).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit), shadowOf(ask).getMessage());
		// The negative button only closes the dialog; idle(0) runs what the click posted.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btnExit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
		// Exiting released the running sound's player, which now reports END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void adsAreSetUpThroughTheStandIn() throws Exception {
		launchWithFrames();
		MMAdView banner = (MMAdView) activity.findViewById(R.id.mmadview);
		// The banner's listener callbacks are called directly: caching started, completed with and
		// without success, and failed; none of them may hide the banner.
		activity.MMAdRequestIsCaching(banner);
		activity.MMAdCachingCompleted(banner, true);
		activity.MMAdCachingCompleted(banner, false);
		activity.MMAdFailed(banner);
		assertTrue(banner.isShown());
	}

	@Test
	public void helpShowsWhatTheFishDoes() throws Exception {
		launchWithFrames();
		activity.findViewById(R.id.btnHelp).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.help), shadowOf(help).getMessage());
		// Help starts no animation, and currentAction reads -1 afterwards.
		assertEquals(-1, activity.currentAction);
	}

	@Test
	public void settingsChangeTheFish() throws Exception {
		launchWithFrames();
		activity.findViewById(R.id.btnSetting).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TalkingSetting.class.getName(), started.getComponent().getClassName());
		// Paused and stopped as when the settings screen covers the activity; restart and resume
		// later bring it back under the new preferences.
		controller.pause().stop();

		// Built from the intent the button sent.
		ActivityController<TalkingSetting> settings = Robolectric.buildActivity(TalkingSetting.class, started).setup();
		ListView list = ((PreferenceActivity) settings.get()).getListView();
		list.performItemClick(null, 1, 1); // violence off
		list.performItemClick(null, 3, 3); // frame speed
		idle(0);
		AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(speeds).clickOnItem(0); // Fast
		idle(0);
		// The Fast entry stores 60 as a string; the checks below show the activity then advances
		// one frame every 60 ms.
		assertEquals("60", prefs.getString("frame_speed", null));
		settings.pause().stop().destroy();

		controller.restart().resume();
		awaitAnimation();
		// From a frame boundary, 59 ms leave the frame unchanged and the 60th ms changes it.
		awaitNextFrame();
		int frame = activity.currentFrame;
		idle(59);
		assertEquals(frame, activity.currentFrame);
		idle(1);
		assertNotEquals(frame, activity.currentFrame);

		// With violence off neither hit area starts an action, and no player has been created
		// since the launch.
		activity.findViewById(R.id.btnHit).performClick();
		activity.findViewById(R.id.btnHit1).performClick();
		assertEquals(0, activity.currentAction);
		assertTrue(players.isEmpty());
	}
}
