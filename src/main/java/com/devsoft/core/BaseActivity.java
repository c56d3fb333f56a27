/*
 * Sets up each screen's shared tools. initControl reads the display once and sets the scale
 * factors that SettingLayout applies, so it must run before any layout is set. The mp3 field holds
 * the one sound playing now, and startMediaPlayer, stopMedia and onCompletion pass it between them
 * so each player is released once. The progress dialog stays in a field until closeProgressBar,
 * while the help and message dialogs are shown and then let go.
 */
package com.devsoft.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The activity base: fits design positions to the screen, plays sounds, and shows the help,
 * progress and message dialogs.
 */
public class BaseActivity extends Activity implements MediaPlayer.OnCompletionListener {

	/** The screen, in pixels, for which the design positions are given. */
	protected static final float DESIGN_WIDTH = 720f;
	protected static final float DESIGN_HEIGHT = 1280f;

	protected int dpi;
	/** Multiply a dp position by these to fit the design screen to this one. */
	protected float scaleWidth;
	protected float scaleHeight;

	/** The layout rules of each button, and for each rule the id of its anchor or -1. */
	protected int[][] propertiesButton;
	protected int[][] propertiesValue;

	/**
	 * The sound playing now, or null; every player it has held is released by stopMedia or
	 * onCompletion.
	 */
	protected MediaPlayer mp3;

	private ProgressDialog progressDialog;

	/**
	 * If the dpi passed to SettingLayout equals this one, density cancels out: a design value v
	 * ends as v * 160/dpi * widthPixels*dpi/(720*160) = v * widthPixels/720 pixels, so a 400-pixel
	 * design width becomes 600 on a 1080-pixel-wide screen.
	 */
	protected void initControl() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		dpi = metrics.densityDpi;
		scaleWidth = metrics.widthPixels * dpi / (DESIGN_WIDTH * DisplayMetrics.DENSITY_DEFAULT);
		scaleHeight = metrics.heightPixels * dpi / (DESIGN_HEIGHT * DisplayMetrics.DENSITY_DEFAULT);
	}

	protected void SettingLayout(View view, PositionPx pos, int dpi, int[] rule, int[] values) {
		PositionDp posDp = pos.convertToDp(dpi).scale(scaleWidth, scaleHeight);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int) posDp.getSize().getWidth(), (int) posDp.getSize().getHeight());
		param.setMargins((int) posDp.getLeft(), (int) posDp.getTop(), (int) posDp.getRight(),
				(int) posDp.getBottom());

		// rule and values are read in step, so values needs at least as many entries as rule; for
		// a -1 the rule is added with no anchor, which RelativeLayout stores as TRUE.
		for (int i = 0; i < rule.length; i++) {
			if (values[i] != -1) {
				param.addRule(rule[i], values[i]);
			} else {
				param.addRule(rule[i]);
			}
		}
		view.setLayoutParams(param);
	}

	protected void showHelpDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.help)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** Plays a raw sound resource in place of the sound playing now. */
	protected void startMediaPlayer(int resId, boolean looping) {
		// The earlier player is released first, so only one sound plays at a time.
		stopMedia();
		mp3 = MediaPlayer.create(this, resId);
		// MediaPlayer.create returns null when the resource can't be prepared; then nothing plays
		// and mp3 stays null.
		if (mp3 != null) {
			mp3.setLooping(looping);
			mp3.setOnCompletionListener(this);
			mp3.start();
		}
	}

	protected void stopMedia() {
		if (mp3 != null) {
			// stop throws IllegalStateException in states that don't allow it; the player is
			// released either way and the field cleared, so a second call does nothing.
			try {
				mp3.stop();
			} catch (IllegalStateException e) {
				// never started
			}
			mp3.release();
			mp3 = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only the current player clears the field, so a completion from another player can't drop
		// the sound playing now; a looping player never completes and is released only by
		// stopMedia.
		if (mp == mp3) {
			mp3 = null;
		}
		mp.release();
	}

	/** The screen density bucket, which names the resource pack made for this device. */
	protected String getDeviceInfo() {
		int density = getResources().getDisplayMetrics().densityDpi;
		// Up to 160 dpi gives mdpi, up to 240 hdpi, up to 320 xhdpi, anything denser xxhdpi: a 213
		// dpi screen gets hdpi.
		return density <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi"
				: density <= DisplayMetrics.DENSITY_HIGH ? "hdpi" : density <= DisplayMetrics.DENSITY_XHIGH ? "xhdpi" : "xxhdpi";
	}

	protected void ShowProgressBar(Context context, String message) {
		// An indeterminate spinner with no title, kept in the field so closeProgressBar can
		// dismiss it; once the field is null, closing does nothing.
		progressDialog = ProgressDialog.show(context, null, message, true);
	}

	protected void closeProgressBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void showMessage(String message, DialogInterface.OnClickListener onOk) {
		// Not cancelable, so the dialog ends only through OK, which runs onOk.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, onOk)
				.show();
	}
}
