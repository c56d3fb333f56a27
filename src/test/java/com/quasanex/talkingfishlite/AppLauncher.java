package com.quasanex.talkingfishlite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import resourceserver.ResourceServer;

/**
 * Starts the app with Robolectric as its host: the resource server stand-in, then TalkingNewActivity,
 * whose main looper runs for a while; then writes what the screen shows to target/talkingfish.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.resource_server)).getPort();
		ResourceServer.start(port, new File("stubs/frames"));
		TalkingNewActivity activity = Robolectric.buildActivity(TalkingNewActivity.class).setup().get();
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}

		// The window, and the animation frame on the surface that shows through it, as the screen composes them.
		activity.getWindow().setBackgroundDrawable(null);
		View window = activity.getWindow().getDecorView();
		Bitmap windowImage = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(windowImage));
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		int[] surface = new int[2];
		activity.rocketImage.getLocationInWindow(surface);
		canvas.drawBitmap(activity.currentBitmapAnimation, surface[0], surface[1], null);
		canvas.drawBitmap(windowImage, 0, 0, null);
		try (FileOutputStream out = new FileOutputStream("target/talkingfish.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.finish();
	}
}
