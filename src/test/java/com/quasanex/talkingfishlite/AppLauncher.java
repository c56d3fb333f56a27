/*
 * Runs a whole first launch, then puts together one picture of the screen from the window and the
 * current animation frame. NATIVE graphics mode makes Bitmap and Canvas draw real pixels.
 */
package com.quasanex.talkingfishlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: the resource server stand-in, then TalkingNewActivity,
 * whose main looper runs for a while; then writes what the screen shows to target/talkingfish.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends TalkingFishHost {

	@Test
	public void start() throws Exception {
		startServer(new File("stubs/frames"));
		launch();
		// 300 rounds of 10 ms real sleep and 10 ms looper time give the download, unpack and first
		// frames about three seconds of each.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			idle(10);
		}

		// The window, and the animation frame on the surface that shows through it, as the screen composes them.
		activity.getWindow().setBackgroundDrawable(null);
		// Because the background was removed, the window's image is transparent where the
		// animation surface shows through it.
		View window = activity.getWindow().getDecorView();
		Bitmap windowImage = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(windowImage));
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		int[] surface = new int[2];
		activity.imgAnimation.getLocationInWindow(surface);
		// The frame is drawn first, at the animation view's position in the window, and the window
		// is drawn over it, as a surface behind its window appears.
		canvas.drawBitmap(activity.currentBitmapAnimation, surface[0], surface[1], null);
		canvas.drawBitmap(windowImage, 0, 0, null);
		try (FileOutputStream out = new FileOutputStream("target/talkingfish.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
