/*
 * Stand-in for the ad service's view (banner and interstitial). It serves no ad: its calls only
 * log, and it never calls its listener back.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Map;

public class MMAdView extends View {

	private static final String TAG = "MMAdView stand-in";

	/** What the ad service tells of an ad's life. */
	public interface MMAdListener {
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdCachingCompleted(MMAdView adView, boolean success);
	}

	/** A banner from a layout. */
	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** An ad of the given type for the given ad space. */
	public MMAdView(Context context, String adSpaceId, String adType, boolean interstitial,
			Map<String, String> metadata) {
		super(context);
		Log.d(TAG, adType + " for " + adSpaceId);
	}

	/** No ad ever comes, so the listener is never called. */
	public void setListener(MMAdListener listener) {
	}

	public void callForAd() {
		Log.d(TAG, "callForAd: no ad served");
	}

	public void fetch() {
		Log.d(TAG, "fetch: no ad served");
	}

	public void display() {
		Log.d(TAG, "display: no ad to show");
	}
}
