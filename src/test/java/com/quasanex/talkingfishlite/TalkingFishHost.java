/*
 * Base of every Robolectric test here. Before each test it installs a microphone that reads from
 * heard, gives every media a 5000 ms duration and records each player created; after each test it
 * ends the activity and the server. launch starts the activity as a first start does, while
 * launchWithFrames downloads and unpacks first. idle moves the main looper's clock on, and await
 * and awaitAnimation wait for the app's own threads.
 */
package com.quasanex.talkingfishlite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import resourceserver.ResourceServer;

/** The host's side for the tests: microphone, media, resource server, and the activity's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class TalkingFishHost {

	/** What the microphone hears from its start on; silence after it. */
	volatile short[] heard = new short[0];
	/**
	 * Read position in heard, shared by every AudioRecord a test makes, so a later recording
	 * carries on after the first and gets silence once heard runs out.
	 */
	private int heardAt;

	/** Every media player the app created. */
	final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	ActivityController<TalkingNewActivity> controller;
	TalkingNewActivity activity;
	HttpServer server;

	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUpHost() {
		// A microphone delivers a block at a time, as fast as it is heard (here ten times faster).
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					// A read of n samples sleeps n * 100 / 44100 ms: 4410 samples, which are 100
					// ms of sound, take 10 ms.
					Thread.sleep(size * 100L / TalkingNewActivity.SAMPLE_RATE_IN_HZ);
				} catch (InterruptedException e) {
					// a read ends early
				}
				// heard is read once, so replacing it during a read can't mix two arrays.
				short[] samples = heard;
				for (int i = 0; i < size; i++, heardAt++) {
					buffer[offset + i] = heardAt < samples.length ? samples[heardAt] : 0;
				}
				return size;
			}
		});
		// Every source gets a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Players are added from the app's threads while tests read them, which is why the list is
		// copy-on-write.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDownHost() {
		// A test that already destroyed its activity is skipped; otherwise the activity's
		// lifecycle ends here, as when the app is left.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		stopServer();
	}

	void startServer(File frames) throws Exception {
		// Uses the port of the app's own resource_server URL, so the app's download reaches this
		// server.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.resource_server)).getPort();
		server = ResourceServer.start(port, frames);
	}

	void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	TalkingNewActivity launch() {
		controller = Robolectric.buildActivity(TalkingNewActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Launches with the frames downloaded before, as on every launch after the first. */
	TalkingNewActivity launchWithFrames() throws Exception {
		startServer(new File("stubs/frames"));
		// The mdpi pack is taken whatever the test screen's density; the server is stopped again
		// before the launch, so only stored frames can be used.
		assertTrue(MeerkatResources.downloadResource(RuntimeEnvironment.getApplication(), "mdpi"));
		MeerkatResources.unzipFile(RuntimeEnvironment.getApplication(), "mdpi");
		stopServer();
		// With isLoadResource set, the activity skips its download.
		prefs.edit().putBoolean("isLoadResource", true).commit();
		launch();
		awaitAnimation();
		return activity;
	}

	/** Lets the thread that starts an animation draw its first frame. */
	void awaitAnimation() throws InterruptedException {
		activity.threadAnimation.join();
	}

	/** Runs the main looper up to the next frame of the animation. */
	void awaitNextFrame() {
		// Advances 1 ms at a time, so it stops exactly at the frame change; it doesn't return if
		// the frame never changes.
		for (int frame = activity.currentFrame; frame == activity.currentFrame; ) {
			idle(1);
		}
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while the app's threads run. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms real time, about 10 s, before the assert fails; idle() runs
		// only the tasks already due and doesn't move the clock.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The media source of a raw sound resource, as the host's MediaPlayer.create names it. */
	static DataSource sound(int resId) {
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + resId);
	}
}
