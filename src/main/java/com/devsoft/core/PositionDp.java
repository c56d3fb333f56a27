/*
 * Reuses PositionPx's arithmetic, so convertToDp(dpi).scale(w, h) builds a new PositionDp at each
 * step and leaves the design position unchanged.
 */
package com.devsoft.core;

/** A view's size and margins in dp, the form in which they are scaled to the screen. */
public class PositionDp extends PositionPx {

	public PositionDp(SizePx size, float top, float bottom, float left, float right) {
		super(size, top, bottom, left, right);
	}

	/** Fits the position to the screen: widths times scaleWidth, heights times scaleHeight. */
	public PositionDp scale(float scaleWidth, float scaleHeight) {
		return times(scaleWidth, scaleHeight);
	}
}
