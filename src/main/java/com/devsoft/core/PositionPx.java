/*
 * Holds a view's design size and margins in final fields. convertToDp and times each return a new
 * PositionDp, so one design position can be converted and scaled any number of times without
 * changing.
 */
package com.devsoft.core;

/**
 * A view's size and margins in pixels of the design screen. The margins are given top, bottom,
 * left, right: a button aligned to the right gets its right margin, one at the bottom its bottom
 * margin.
 */
public class PositionPx {
	protected final SizePx size;
	protected final float top;
	protected final float bottom;
	protected final float left;
	protected final float right;

	public PositionPx(SizePx size, float top, float bottom, float left, float right) {
		this.size = size;
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}

	public SizePx getSize() {
		return size;
	}

	public float getTop() {
		return top;
	}

	public float getBottom() {
		return bottom;
	}

	public float getLeft() {
		return left;
	}

	public float getRight() {
		return right;
	}

	/** The same position in dp on a screen of the given density. */
	public PositionDp convertToDp(int dpi) {
		// 160 dpi is the dp baseline: at 320 dpi a 100-pixel width becomes 50 dp.
		return times(160f / dpi, 160f / dpi);
	}

	/** Widths and left and right margins times byWidth; heights, top and bottom times byHeight. */
	protected PositionDp times(float byWidth, float byHeight) {
		// Each value scales by its own axis: a 100 by 50 size times (2, 3) gives 200 by 150.
		return new PositionDp(new SizePx(size.getWidth() * byWidth, size.getHeight() * byHeight),
				top * byHeight, bottom * byHeight, left * byWidth, right * byWidth);
	}
}
