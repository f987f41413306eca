/*
 * Mutable integer x/y pixel pair; the no-argument constructor starts at the origin.
 */
package com.zendelix.geo2;

public class PixelPoint
{
	public int pixelX;
	public int pixelY;

	public PixelPoint(int x, int y) {
		pixelX = x;
		pixelY = y;
	}
	public PixelPoint() {
		this(0, 0);
	}

	public String toString() {
		return "x=" + pixelX + ",y=" + pixelY;
	}
}
