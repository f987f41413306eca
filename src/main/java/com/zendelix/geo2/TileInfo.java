package com.zendelix.geo2;

import com.zendelix.util.Rectangle;

/**
 * Plain holder for one projection's ellipsoid and parameter set indices, UTM zone and bounds;
 * all start at zero.
 */
public class TileInfo
{
	public short ellipsoidIndex = 0;
	public short parameterIndex = 0;
	public byte utmZone = 0;
	public Rectangle bounds = new Rectangle(0, 0, 0, 0);
	public double minLatitude = 0;
	public double maxLatitude = 0;
	public double minLongitude = 0;
	public double maxLongitude = 0;
}
