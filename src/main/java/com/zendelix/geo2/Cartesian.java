package com.zendelix.geo2;

/**
 * Earth-centred cartesian coordinates, or latitude, longitude and height in x, y and z.
 */
class Cartesian {
  double x;
  double y;
  double z;

  Cartesian(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
