/*
 * An immutable width and height, in whichever unit the position holding it uses.
 */
package com.devsoft.core;

/** A width and a height. */
public class SizePx {
	private final float width;
	private final float height;

	public SizePx(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
