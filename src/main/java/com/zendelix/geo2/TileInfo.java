package com.zendelix.geo2;

import com.zendelix.util.Rectangle;

/**
 * Plain holder for one tile's indices, zoom and geographic bounds; all start at zero.
 */
public class TileInfo
{
	public short tileX = 0;
	public short tileY = 0;
	public byte zoomLevel = 0;
	public Rectangle center = new Rectangle(0, 0, 0, 0);
	public double minLatitude = 0;
	public double maxLatitude = 0;
	public double minLongitude = 0;
	public double maxLongitude = 0;
}
