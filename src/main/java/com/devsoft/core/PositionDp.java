package com.devsoft.core;

/** A view's size and margins in dp, the form in which they are scaled to the screen. */
public class PositionDp extends PositionPx {

	public PositionDp(SizePx size, float top, float bottom, float left, float right) {
		super(size, top, bottom, left, right);
	}

	/** Widths and left and right margins times scaleWidth; heights, top and bottom times scaleHeight. */
	public PositionDp scale(float scaleWidth, float scaleHeight) {
		return new PositionDp(new SizePx(size.getWidth() * scaleWidth, size.getHeight() * scaleHeight),
				top * scaleHeight, bottom * scaleHeight, left * scaleWidth, right * scaleWidth);
	}
}
