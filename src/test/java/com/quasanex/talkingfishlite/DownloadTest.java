/*
 * Covers the first download of the frame pack: the launch that fetches, unpacks and starts
 * standby, each failure that ends the app with a message, and a later launch with no download.
 * Servers take the one port of R.string.resource_server, so only one can run at a time.
 */
package com.quasanex.talkingfishlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class DownloadTest extends TalkingFishHost {

	@Test
	public void firstLaunchDownloadsTheFrames() throws Exception {
		startServer(new File("stubs/frames"));
		launch();
		// The animation view turns visible once the frames are in place; by then the progress
		// dialog is dismissed and isLoadResource is saved.
		await(() -> activity.imgAnimation.getVisibility() == View.VISIBLE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		assertTrue(prefs.getBoolean("isLoadResource", false));
		String[] standby = MeerkatResources.listAnimation[0];
		assertEquals(4, standby.length);
		assertTrue(new File(standby[0]).getName().startsWith("shot01_"));
		assertArrayEquals(standby, activity.currentAnimation);
		awaitAnimation();
		assertNotNull(activity.currentBitmapAnimation);
		assertTrue(activity.threadListenUserTalk.isAlive());

		// after an action the fish listens again
		Thread listening = activity.threadListenUserTalk;
		activity.findViewById(R.id.btnSniff).performClick();
		awaitAnimation();
		// The four frames of action 7 take 480 ms at 120 ms each; after that the activity starts a
		// new listening thread in place of the old one.
		idle(120 * 4);
		assertNotSame(listening, activity.threadListenUserTalk);
		assertTrue(activity.threadListenUserTalk.isAlive());
	}

	/** Launches for the first time, and returns the message shown once the launch fails. */
	private String failedLaunch() throws Exception {
		// Reset so the latest alert dialog found belongs to this launch.
		ShadowAlertDialog.reset();
		launch();
		// ProgressDialog is itself an AlertDialog, so it is excluded to wait for the message.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(prefs.getBoolean("isLoadResource", true));
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
		// Destroyed here so the next call builds a fresh activity; tearDownHost then skips it.
		controller.pause().stop().destroy();
		return shadowOf(message).getMessage().toString();
	}

	@Test
	public void failedDownloadsSayWhyAndEndTheApp() throws Exception {
		String serverDown = failedLaunch();
		// With no server the connection fails, and the message carries the IOException after the
		// error code.
		assertTrue(serverDown, serverDown.contains("Error Code:1 ("));
		assertTrue(serverDown, serverDown.endsWith(MeerkatResources.message));

		startServer(new File("stubs/no-such-frames"));
		// Here the server is up, and the message names the request URL.
		assertTrue(failedLaunch().contains("Error Code:1 (http://127.0.0.1:"));
		// Stopped so the next server can take the same port.
		stopServer();

		File empty = Files.createTempDirectory("frames").toFile();
		startServer(empty);
		assertTrue(failedLaunch().contains("Error Code:2"));

		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With neither mobile nor Wi-Fi network info, the launch ends with the connection message
		// alone and no error code.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals("Please check Internet Connection and try Again!", failedLaunch());
	}

	@Test
	public void laterLaunchPlaysTheStoredFrames() throws Exception {
		launchWithFrames();
		// No dialog at all, since isLoadResource is already set and nothing is downloaded.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, activity.imgAnimation.getVisibility());
		assertArrayEquals(MeerkatResources.listAnimation[0], activity.currentAnimation);
		assertTrue(new File(activity.currentAnimation[0]).exists());
		assertNotNull(activity.currentBitmapAnimation);
		assertTrue(activity.threadListenUserTalk.isAlive());
	}
}
