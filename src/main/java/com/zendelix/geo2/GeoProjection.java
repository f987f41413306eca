/*
 * Converts latitude/longitude in degrees into grid coordinates for a fixed table of 21 TileInfo
 * entries, and also gives grid convergence and great-circle distance. Each entry names an
 * ellipsoid slot and a parameter slot. ensureEllipsoid and ensureParameters fill those slots on
 * first use, and each new ellipsoid gets its derived terms straight away. project either passes
 * the point through unchanged (ellipsoid 2) or shifts it into the entry's datum (cartesian,
 * seven-parameter transform, iterative geodetic). projectByType then picks a formula by parameter
 * slot, reusing cached Lambert and stereographic instances. lookupProjection can rewrite the zone
 * of shared entry 6.
 */
package com.zendelix.geo2;

import com.zendelix.util.AngleMath;
import com.zendelix.util.Rectangle;

/**
 * The <b>GeoProjection</b> class
 *
 * Stellt Methoden zur Verfuegung, um Gauss-Krueger- und UTM-Projektionen
 * auseinander zu rechnen.
 */
public class GeoProjection {
  /**
   * One datum per slot. The switch in initEllipsoid sets the axes and the seven transform values,
   * and computeEllipsoidTerms derives the rest from the axes.
   */
  private class Ellipsoid {
    public double semiMajorAxis;
    public double semiMinorAxis;

    /**
     * Derived as (a^2 - b^2) / a^2 by computeEllipsoidTerms and not set by the switch; slot 2
     * gives about 0.006694.
     */
    public double eccSquared;
    /**
     * Added after the rotation and scale step in helmertTransform; when all seven transform values
     * of a slot are zero, that method returns the input coordinates unchanged.
     */
    public double translationX;
    public double translationY;
    public double translationZ;
    /**
     * Stored in radians; most slots give arc-seconds, divide by 3600 and pass the degrees through
     * AngleMath.toRadians.
     */
    public double rotationX;
    public double rotationY;
    public double rotationZ;
    /**
     * Holds the scale change as a plain fraction such as 20.4894E-6, because helmertTransform uses
     * 1 + scalePpm as its multiplier.
     */
    public double scalePpm;
    /**
     * Series coefficients in n = (a - b) / (a + b), written by computeEllipsoidTerms and read by
     * meridianArc.
     */
    public double arcCoeff0, arcCoeff2, arcCoeff4, arcCoeff6;

    /**
     * Everything starts at 0, so a value the switch leaves out counts as no shift in
     * helmertTransform's all-zero test.
     */
    public Ellipsoid() {
      this.semiMajorAxis = 0.0;
      this.semiMinorAxis = 0.0;
      this.eccSquared = 0.0;
      this.translationX = 0.0;
      this.translationY = 0.0;
      this.translationZ = 0.0;
      this.rotationX = 0.0;
      this.rotationY = 0.0;
      this.rotationZ = 0.0;
      this.scalePpm = 0.0;
      this.arcCoeff0 = 0.0;
      this.arcCoeff2 = 0.0;
      this.arcCoeff4 = 0.0;
      this.arcCoeff6 = 0.0;
    }
  }

  /**
   * One parameter slot: scale factor, false offsets, and origin latitude/longitude in radians.
   * initParameters fills it.
   */
  private class ProjectionParameters {
    public double scaleFactor, falseEasting, falseNorthing, originLat, originLon;

    public ProjectionParameters() {
      this.scaleFactor = 0.0;
      this.falseEasting = 0.0;
      this.falseNorthing = 0.0;
      this.originLat = 0.0;
      this.originLon = 0.0;
    }
  }

  /**
   * Fixed array sizes. Ellipsoid codes must lie in 0..12 and parameter codes in 0..16, or the
   * array access in ensureEllipsoid or ensureParameters throws.
   */
  private int ellipsoidCount;
  private int parameterCount;
  private int projectionCount;
  /**
   * Set once by the constructor. meridianConvergence resolves it through lookupProjection on every
   * call.
   */
  private short projectionCode;
  private Ellipsoid[] ellipsoids;
  private ProjectionParameters[] parameters;
  /**
   * Indexed 0..20; lookupProjection maps external code n to entry n - 1.
   */
  private TileInfo[] projections;
  /**
   * Built on first use for parameter slots 6, 9 and 15 respectively, then reused by every later
   * call.
   */
  private LambertConformalConic lambertCacheA;
  private LambertConformalConic lambertCacheB;

  private LambertConformalConic lambertCacheC;
  /**
   * Built on first use for parameter slot 10 from the first caller's ellipsoid slot; later calls
   * reuse its constants.
   */
  private ObliqueStereographic obliqueCache;

  /**
   * Leaves the ellipsoid and parameter slots empty for lazy loading and gives every table entry
   * its own TileInfo. It loads ellipsoid slot 2 at once, because project's datum path reads that
   * slot directly through toCartesian without an ensure call.
   */
  public GeoProjection(short type) {
    projectionCode = type;
    lambertCacheA = null;
    lambertCacheB = null;
    lambertCacheC = null;
    obliqueCache = null;
    ellipsoidCount = 13;
    parameterCount = 17;
    projectionCount = 21;
    ellipsoids = new Ellipsoid[ellipsoidCount];
    // A null slot means not loaded yet, which is what ensureEllipsoid tests.
    for (int loopA = 0; loopA < ellipsoidCount; loopA += 1) {
      ellipsoids[loopA] = null;
    }
    parameters = new ProjectionParameters[parameterCount];
    for (int loopB = 0; loopB < parameterCount; loopB += 1) {
      parameters[loopB] = null;
    }
    projections = new TileInfo[projectionCount];
    for (int loopC = 0; loopC < projectionCount; loopC += 1) {
      projections[loopC] = new TileInfo();
    }
    // Default WGS84 ellipsoid
    ensureEllipsoid((short)2);
    // Each entry: ellipsoid index, parameter set index, UTM zone, bounds and lat/lon extent
    projections[0].ellipsoidIndex = 0;
    // Entries 0, 2 and 5 share ellipsoid slot 0, parameter slot 0, bounds and limits, so codes 1,
    // 3 and 6 project alike through the transverse Mercator series.
    projections[0].parameterIndex = 0;
    projections[0].utmZone = 0;
    projections[0].bounds = new Rectangle(-50000, -50000, 750000, 1350000);
    projections[0].maxLatitude = 49.0;
    projections[0].minLatitude = 62.0;
    projections[0].maxLongitude = -8.0;
    projections[0].minLongitude = 3.0;
    // Entry 1 shifts to ellipsoid slot 1 and uses parameter slot 1 in the general series branch.
    projections[1].ellipsoidIndex = 1;
    projections[1].parameterIndex = 1;
    projections[1].utmZone = 0;
    projections[1].bounds = new Rectangle(0, 0, 400000, 500000);
    projections[1].maxLatitude = 51.0;
    projections[1].minLatitude = 56.0;
    projections[1].maxLongitude = -11.0;
    projections[1].minLongitude = -5.0;
    projections[5].ellipsoidIndex = 0;
    projections[5].parameterIndex = 0;
    projections[5].utmZone = 0;
    projections[5].bounds = new Rectangle(-50000, -50000, 750000, 1350000);
    projections[5].maxLatitude = 49.0;
    projections[5].minLatitude = 62.0;
    projections[5].maxLongitude = -8.0;
    projections[5].minLongitude = 3.0;
    projections[2].ellipsoidIndex = 0;
    projections[2].parameterIndex = 0;
    projections[2].utmZone = 0;
    projections[2].bounds = new Rectangle(-50000, -50000, 750000, 1350000);
    projections[2].maxLatitude = 49.0;
    projections[2].minLatitude = 62.0;
    projections[2].maxLongitude = -8.0;
    projections[2].minLongitude = 3.0;
    // Entry 3 uses the zone-based slot 3 with zone 43, giving a central meridian of 43*6 - 183 =
    // 75 degrees. Its latitude/longitude limits are all zero.
    projections[3].ellipsoidIndex = 2;
    projections[3].parameterIndex = 3;
    projections[3].utmZone = 43;
    projections[3].bounds = new Rectangle(-50000, -50000, 750000, 1350000);
    projections[3].maxLatitude = 0.0;
    projections[3].minLatitude = 0.0;
    projections[3].maxLongitude = 0.0;
    projections[3].minLongitude = 0.0;
    // Entry 4 uses parameter slot 5, whose origin longitude is 27 degrees, after a shift into
    // ellipsoid slot 3.
    projections[4].ellipsoidIndex = 3;
    projections[4].parameterIndex = 5;
    projections[4].utmZone = 0;
    projections[4].bounds = new Rectangle(3000000, 6500000, 3800000, 7800000);
    projections[4].maxLatitude = 58.0;
    projections[4].minLatitude = 71.0;
    projections[4].maxLongitude = 18.0;
    projections[4].minLongitude = 34.0;
    // Entry 6 is the one returned for codes 101..160, and lookupProjection overwrites its utmZone
    // each time. Left at 0, zoneCentralMeridian would give -183 degrees.
    projections[6].ellipsoidIndex = 2;
    projections[6].parameterIndex = 3;
    projections[6].utmZone = 0;
    projections[6].bounds = new Rectangle(0, -10000000, 1200000, 10000000);
    projections[6].maxLatitude = -80.0;
    projections[6].minLatitude = 84.0;
    projections[6].maxLongitude = 0.0;
    projections[6].minLongitude = 0.0;
    // Entry 7 uses parameter slot 6, so projectByType goes to the first Lambert instance after a
    // shift into ellipsoid slot 4.
    projections[7].ellipsoidIndex = 4;
    projections[7].parameterIndex = 6;
    projections[7].utmZone = 0;
    projections[7].bounds = new Rectangle(-50000, -50000, 350000, 350000);
    projections[7].maxLatitude = 49.0;
    projections[7].minLatitude = 52.0;
    projections[7].maxLongitude = 2.0;
    projections[7].minLongitude = 7.0;
    // Entry 8 uses parameter slot 7, which selects the polynomial branch of projectByType.
    projections[8].ellipsoidIndex = 5;
    projections[8].parameterIndex = 7;
    projections[8].utmZone = 0;
    projections[8].bounds = new Rectangle(400000, -50000, 900000, 350000);
    projections[8].maxLatitude = 45.0;
    projections[8].minLatitude = 48.0;
    projections[8].maxLongitude = 5.6;
    projections[8].minLongitude = 11.0;
    // Entry 9 uses parameter slot 8, with origin longitude 9 degrees, in the general series
    // branch.
    projections[9].ellipsoidIndex = 6;
    projections[9].parameterIndex = 8;
    projections[9].utmZone = 0;
    projections[9].bounds = new Rectangle(3200000, 5200000, 4000000, 6200000);
    projections[9].maxLatitude = 47.0;
    projections[9].minLatitude = 55.0;
    projections[9].maxLongitude = 5.0;
    projections[9].minLongitude = 16.0;
    // Entry 10 uses parameter slot 9, which selects the second Lambert instance.
    projections[10].ellipsoidIndex = 7;
    projections[10].parameterIndex = 9;
    projections[10].utmZone = 0;
    projections[10].bounds = new Rectangle(50000, 1600000, 1250000, 2750000);
    projections[10].maxLatitude = 40.0;
    projections[10].minLatitude = 51.5;
    projections[10].maxLongitude = -6.0;
    projections[10].minLongitude = 10.0;
    // Entry 18 uses ellipsoid 2, so project skips the datum shift, and parameter slot 15 selects
    // the third Lambert instance.
    projections[18].ellipsoidIndex = 2;
    projections[18].parameterIndex = 15;
    projections[18].utmZone = 0;
    projections[18].bounds = new Rectangle(80000, 6040000, 1250000, 7120000);
    projections[18].maxLatitude = 40.0;
    projections[18].minLatitude = 51.5;
    projections[18].maxLongitude = -6.0;
    projections[18].minLongitude = 10.0;
    // Entry 11 uses parameter slot 10, the oblique stereographic branch. If it is the first such
    // caller, the cached instance takes its ellipsoid from slot 8.
    projections[11].ellipsoidIndex = 8;
    projections[11].parameterIndex = 10;
    projections[11].utmZone = 0;
    projections[11].bounds = new Rectangle(0, 200000, 300000, 700000);
    projections[11].maxLatitude = 50.0;
    projections[11].minLatitude = 54.0;
    projections[11].maxLongitude = 3.0;
    projections[11].minLongitude = 7.5;
    // Entry 12 uses parameter slot 11, with origin longitude 15 degrees, after a shift into
    // ellipsoid slot 9.
    projections[12].ellipsoidIndex = 9;
    projections[12].parameterIndex = 11;
    projections[12].utmZone = 0;
    projections[12].bounds = new Rectangle(5300000, 5000000, 5700000, 5230000);
    projections[12].maxLatitude = 45.0;
    projections[12].minLatitude = 48.0;
    projections[12].maxLongitude = 12.0;
    projections[12].minLongitude = 18.0;
    projections[13].ellipsoidIndex = 2;
    projections[13].parameterIndex = 3;
    // Entries 13 and 14 both use zone 33, whose central meridian is 33*6 - 183 = 15 degrees; they
    // differ only in bounds and limits.
    projections[13].utmZone = 33;
    projections[13].bounds = new Rectangle(280000, 6000000, 1250000, 8000000);
    projections[13].maxLatitude = 53.0;
    projections[13].minLatitude = 71.0;
    projections[13].maxLongitude = 9.0;
    projections[13].minLongitude = 26.0;
    projections[14].ellipsoidIndex = 2;
    projections[14].parameterIndex = 3;
    projections[14].utmZone = 33;
    projections[14].bounds = new Rectangle(-200000, 6000000, 1250000, 8000000);
    projections[14].maxLatitude = 57.0;
    projections[14].minLatitude = 72.0;
    projections[14].maxLongitude = 3.0;
    projections[14].minLongitude = 32.0;
    projections[15].ellipsoidIndex = 2;
    projections[15].parameterIndex = 3;
    // Zone 32 gives a central meridian of 9 degrees.
    projections[15].utmZone = 32;
    projections[15].bounds = new Rectangle(250000, 3800000, 1400000, 5200000);
    projections[15].maxLatitude = 35.0;
    projections[15].minLatitude = 71.0;
    projections[15].maxLongitude = 6.0;
    projections[15].minLongitude = 19.0;
    // Global Web Mercator Projection
    projections[16].ellipsoidIndex = 2;
    // Parameter slot 13 selects the Mercator branch of projectByType and makes meridianConvergence
    // return 0.
    projections[16].parameterIndex = 13;
    projections[16].utmZone = 0;
    projections[16].bounds = new Rectangle(-1509949440, -1509949440, 1509949440, 1509949440);
    projections[16].maxLatitude = -85.1;
    projections[16].minLatitude = 85.1;
    projections[16].maxLongitude = -180.0;
    projections[16].minLongitude = 180.0;
    projections[17].ellipsoidIndex = 2;
    // Parameter slot 14 sets the origin longitude to 173 degrees through the general series, with
    // no zone lookup.
    projections[17].parameterIndex = 14;
    projections[17].utmZone = 0;
    projections[17].bounds = new Rectangle(1000000, 4600000, 3600000, 6300000);
    projections[17].maxLatitude = -48.0;
    projections[17].minLatitude = -33.0;
    projections[17].maxLongitude = 165.0;
    projections[17].minLongitude = 179.5;
    // Entry 19 is the only entry on ellipsoid slot 12. That slot has the same axes as slot 2 but a
    // non-zero translation, so project does shift it.
    projections[19].ellipsoidIndex = 12;
    projections[19].parameterIndex = 16;
    projections[19].utmZone = 0;
    projections[19].bounds = new Rectangle(-100000, 3660000, 980000, 4800000);
    projections[19].maxLatitude = 33.0;
    projections[19].minLatitude = 43.0;
    projections[19].maxLongitude = 17.5;
    projections[19].minLongitude = 29.0;
    projections[20].ellipsoidIndex = 2;
    projections[20].parameterIndex = 3;
    // Zone 30 gives 30*6 - 183 = -3 degrees.
    projections[20].utmZone = 30;
    projections[20].bounds = new Rectangle(-100000, 3900000, 1250000, 5000000);
    projections[20].maxLatitude = 35.0;
    projections[20].minLatitude = 45.0;
    projections[20].maxLongitude = -10.0;
    projections[20].minLongitude = 5.0;
  }

  /**
   * x is latitude in radians. The result is b times the slot's scale factor times a series in the
   * difference and sum of x and the slot's origin latitude, using the arcCoeff terms that
   * computeEllipsoidTerms must already have set. At x equal to originLat the linear term and every
   * sine term vanish, so the arc is 0.
   */
  private double meridianArc(double x, TileInfo projection) {
    double semiMinorAxis = ellipsoids[projection.ellipsoidIndex].semiMinorAxis;
    double scaleFactor = parameters[projection.parameterIndex].scaleFactor;
    double originX = parameters[projection.parameterIndex].originLat;
    return semiMinorAxis * scaleFactor * (ellipsoids[projection.ellipsoidIndex].arcCoeff0 * (x - originX) - ellipsoids[projection.ellipsoidIndex].arcCoeff2 * Math.sin(x - originX) * Math.cos(x + originX) + ellipsoids[projection.ellipsoidIndex].arcCoeff4 * Math.sin(2.0 * (x - originX)) * Math.cos(2.0 * (x + originX)) - ellipsoids[projection.ellipsoidIndex].arcCoeff6 * Math
        .sin(3.0 * (x - originX)) * Math.cos(3.0 * (x + originX)));
  }

  /**
   * x is latitude and y is longitude, in radians, on the entry's own ellipsoid. Both slots are
   * loaded first. The branch is chosen by parameter slot alone, and each branch writes grid
   * values, not degrees, into the point's latitude and longitude fields.
   */
  private MutableGeoPoint projectByType(double x, double y, TileInfo projection) {
    if (!ensureEllipsoid(projection.ellipsoidIndex) || !ensureParameters(projection.parameterIndex)) {
      return null;
    }
    MutableGeoPoint temp;
    // Dispatch goes by the parameter set index, not by the ellipsoid. Each Lambert
    // variant and the oblique stereographic instance is built once and then reused, so its
    // constants stay fixed after first use.
    if (projection.parameterIndex == 6) {
      // Lambert conformal conic projections, created lazily
      if (lambertCacheA == null) {
        // This instance's constants come from LambertConformalConic's own switch, not from the
        // ellipsoids or parameters arrays, so editing parameter slot 6 does not change this
        // branch.
        lambertCacheA = new LambertConformalConic((short)8);
      }
      temp = lambertCacheA.project(x, y);
    } else if (projection.parameterIndex == 9) {
      if (lambertCacheB == null) {
        lambertCacheB = new LambertConformalConic((short)11);
      }
      temp = lambertCacheB.project(x, y);
    } else if (projection.parameterIndex == 15) {
      if (lambertCacheC == null) {
        lambertCacheC = new LambertConformalConic((short)19);
      }

      temp = lambertCacheC.project(x, y);
    } else if (projection.parameterIndex == 7) {
      // Polynomial approximation on scaled latitude/longitude offsets
      x = (AngleMath.toDegrees(x) * 0.36 - 16.902866);
      // Both inputs, already turned to degrees and scaled by 0.36 minus an offset, act as small
      // offsets: x from latitude and y from longitude.
      y = (AngleMath.toDegrees(y) * 0.36 - 2.67825);
      double xSq = x * x;
      double xCube = xSq * x;
      double ySq = y * y;
      double yCube = ySq * y;
      // The latitude field gets a polynomial odd in y (y, y^3 and y^5 terms). The longitude field
      // gets powers of x plus even powers of y. Each adds a constant (0.6 or 0.2) and is then
      // multiplied by 1000000.
      temp = new MutableGeoPoint(0.0, 0.0);
      temp.latitude = ((0.2114285339 - 0.010939608 * x - 0.000002658 * xSq - 0.00000853 * xCube) * y
          + (0.000004291 * x - 0.0000442327 - 0.000000309 * xSq) * yCube + 0.0000000197 * ySq * yCube + 0.6) * 1000000.0;
      temp.longitude = (0.3087707463 * x + 0.000075028 * xSq + 0.000120435 * xCube + 0.00000007 * xSq * xCube
          + (0.0037454089 - 0.0001937927 * x + 0.00000434 * xSq - 0.000000376 * xSq * xSq) * ySq
          + (x * 0.0000001444 + 0.0000007346) * ySq * ySq + 0.2) * 1000000.0;
    } else if (projection.parameterIndex == 10) {
      if (obliqueCache == null) {
        // The first caller's ellipsoid and parameters fix this instance. Later calls with a
        // different ellipsoidIndex still reuse the same cached constants.
        obliqueCache = new ObliqueStereographic((short)12, ellipsoids[projection.ellipsoidIndex], parameters[projection.parameterIndex]);
      }
      // Every later call with parameter slot 10 goes through the same cached instance.
      temp = obliqueCache.project(x, y);
    } else if (projection.parameterIndex == 13) {
      // The latitude field receives longitude radians times the factor, and the longitude field
      // receives ln(tan(pi/4 + lat/2)) times the same factor. At latitude 0, tan(pi/4) = 1 and the
      // log is 0. This branch reads no slot values.
      temp = new MutableGeoPoint(0.0, 0.0);
      temp.latitude = y * 480631834.3896785;
      temp.longitude = Math.log(Math.tan(AngleMath.QUARTER_PI + x / 2.0)) * 480631834.3896785;
    } else {
      // Transverse Mercator series used for every other parameter slot; for the table's entries
      // that covers slots 0, 1, 3, 5, 8, 11, 14 and 16.
      double semiMajorAxis = ellipsoids[projection.ellipsoidIndex].semiMajorAxis;
      double eccSquared = ellipsoids[projection.ellipsoidIndex].eccSquared;
      double falseEasting = parameters[projection.parameterIndex].falseEasting;
      double scaleFactor = parameters[projection.parameterIndex].scaleFactor;
      double falseNorthing = parameters[projection.parameterIndex].falseNorthing;
      double origin_lon;
      // For parameter set 3 the central meridian comes from the zone number held in utmZone, not
      // from originLon. For example, zone 32 gives 32*6-183 = 9 degrees.
      if (projection.parameterIndex == 3) {
        origin_lon = zoneCentralMeridian(projection.utmZone);
      } else {
        origin_lon = parameters[projection.parameterIndex].originLon;
      }
      // nu and rho are the two curvature radii scaled by a*F0, and eta2 = nu/rho - 1. On slot 2 at
      // latitude 0, sx = 0 gives eta2 = 1/(1 - e^2) - 1, about 0.00674.
      double p_e_nu = semiMajorAxis * scaleFactor;
      double g = meridianArc(x, projection);
      double g_east = g + falseEasting;
      double sx = Math.sin(x);
      double cx = Math.cos(x);
      double tx = Math.tan(x);
      double nu = p_e_nu * Math.pow(1 - eccSquared * (sx * sx), -0.5);
      double rho = p_e_nu * (1.0 - eccSquared) * Math.pow(1 - eccSquared * (sx * sx), -1.5);
      double eta2 = nu / rho - 1.0;
      double cxc = Math.pow(cx, 3.0);
      double cxc_five = Math.pow(cx, 5.0);
      double tx_sq = tx * tx;
      double tx_quad = tx_sq * tx_sq;
      // Longitude offset from the central meridian in radians. When it is 0 every power term
      // vanishes, leaving east = arc + falseEasting and north = falseNorthing. With zone 32 at 9
      // degrees east on the equator this gives 0 and 500000.
      double y_diff = y - origin_lon;
      // Even powers of y_diff are added to the meridian arc here, while the next line collects the
      // odd powers. The results are then stored with east in the longitude field and north in the
      // latitude field.
      double east = g_east + nu / 2.0 * sx * cx * y_diff * y_diff + nu / 24.0 * cxc * sx * (5.0 - tx_sq + 9.0 * eta2) * Math.pow(y_diff, 4.0) + nu / 720.0 * cxc_five * sx * (61.0 - 58.0 * tx_sq + tx_quad) * Math.pow(y_diff, 6.0);
      double north = falseNorthing + nu * cx * y_diff + nu / 6.0 * cxc * (nu / rho - tx_sq) * Math.pow(y_diff, 3.0) + nu / 120.0 * cxc_five * (5.0 - 18.0 * tx_sq + tx_quad + 14.0 * eta2 - 58.0 * tx_sq * eta2) * Math.pow(y_diff, 5.0);
      temp = new MutableGeoPoint(0.0, 0.0);
      temp.longitude = east;
      temp.latitude = north;
    }
    return temp;
  }

  // Geodetic latitude/longitude (radians) and height to earth-centred cartesian coordinates
  private Cartesian toCartesian(double x, double y, double z, short ellipsoid) {
    // x is latitude and y is longitude in radians, and z is height; N is the prime-vertical
    // radius. On slot 2, (0, 0, 0) gives (6378137, 0, 0). At latitude pi/2, x and y become 0 and z
    // becomes N(1 - e^2), which equals b.
    double semiMajorAxis = ellipsoids[ellipsoid].semiMajorAxis;
    double eccSquared = ellipsoids[ellipsoid].eccSquared;
    Cartesian temp = new Cartesian(0.0, 0.0, 0.0);
    double N = semiMajorAxis / Math.sqrt(1.0 - eccSquared * Math.sin(x) * Math.sin(x));
    double h = (N + z) * Math.cos(x);
    temp.x = h * Math.cos(y);
    temp.y = h * Math.sin(y);
    temp.z = (N * (1.0 - eccSquared) + z) * Math.sin(x);
    return temp;
  }

  // Iterative conversion from cartesian coordinates back to latitude, longitude and height
  private Cartesian toGeodetic(double x, double y, double z, short ellipsoid) {
    // Starts from atan2(z, Rxy(1 - e^2)) and repeats lat = atan2(z + e^2 N sin lat, Rxy) until two
    // successive values differ by at most 0.000001 radians. It returns latitude in x, longitude in
    // y and height in z. Example: (6378137, 0, 0) on slot 2 settles at latitude 0 with height 0.
    double semiMajorAxis = ellipsoids[ellipsoid].semiMajorAxis;
    double eccSquared = ellipsoids[ellipsoid].eccSquared;
    Cartesian temp = new Cartesian(0.0, 0.0, 0.0);
    double Rxy = Math.sqrt(x * x + y * y);
    double Rmu = z;
    double Ru = Rxy * (1.0 - eccSquared);
    double latitude = Math.atan2(Rmu, Ru);
    double latitudeOld = 0;
    double N;
    while (true) {
      latitudeOld = latitude;
      N = semiMajorAxis / Math.sqrt(1.0 - eccSquared * Math.sin(latitude) * Math.sin(latitude));
      latitude = Math.atan2(z + eccSquared * N * Math.sin(latitude), Rxy);
      if (Math.abs(latitude - latitudeOld) > 0.000001) {
        continue;
      }
      break;
    }
    temp.x = latitude;
    temp.y = Math.atan2(y, x);
    // Height is Rxy / cos(lat) - N. project discards it and passes on only x and y.
    temp.z = Rxy / Math.cos(latitude) - N;
    return temp;
  }

  // Seven-parameter datum shift using the ellipsoid's translation, rotation and scale
  private Cartesian helmertTransform(double x, double y, double z, short fromEllipsoid, boolean invert) {
    // Uses a small-angle rotation with a scale multiplier and then adds the translation, e.g. x' =
    // (1 + s)x - rz*y + ry*z + tx. With invert true the multiplier is -(1 - s) and the whole
    // result is negated, so x' = (1 - s)x + rz*y - ry*z - tx.
    double tx = ellipsoids[fromEllipsoid].translationX;
    double ty = ellipsoids[fromEllipsoid].translationY;
    double tz = ellipsoids[fromEllipsoid].translationZ;
    double scl = ellipsoids[fromEllipsoid].scalePpm;
    double rx_angle = ellipsoids[fromEllipsoid].rotationX;
    double ry_angle = ellipsoids[fromEllipsoid].rotationY;
    double rz_angle = ellipsoids[fromEllipsoid].rotationZ;
    Cartesian temp = new Cartesian(0.0, 0.0, 0.0);
    if (tx != 0.0 || ty != 0.0 || tz != 0.0 || scl != 0.0 || rx_angle != 0.0 || ry_angle != 0.0 || rz_angle != 0.0) {
      double m;
      if (invert == false) {
        m = 1.0 + scl;
      } else {
        m = -(1.0 - scl);
      }
      temp.x = m * x - rz_angle * y + ry_angle * z + tx;
      temp.y = rz_angle * x + m * y - rx_angle * z + ty;
      temp.z = -ry_angle * x + rx_angle * y + m * z + tz;
      if (invert == true) {
        temp.x = -temp.x;
        temp.y = -temp.y;
        temp.z = -temp.z;
      }
    } else {
      temp.x = x;
      temp.y = y;
      temp.z = z;
    }
    return temp;
  }

  /**
   * A loaded slot returns true straight away; otherwise initEllipsoid fills it. The code must lie
   * in 0..12, or the array access throws.
   */
  private boolean ensureEllipsoid(short ellipsoidCode) {
    if (ellipsoids[ellipsoidCode] != null) {
      return true;
    }
    return initEllipsoid(ellipsoidCode);
  }

  private boolean ensureParameters(short parameterCode) {
    if (parameters[parameterCode] != null) {
      return true;
    }
    return initParameters(parameterCode);
  }

  /**
   * Creates the slot and copies in that code's constants, covering every code 0..12. It then
   * derives eccentricity and arc terms, so no slot is readable without them. It returns true on
   * every path that does not throw.
   */
  private boolean initEllipsoid(short ellipsoidCode) {
    if (ellipsoids[ellipsoidCode] == null) {
      // If this ellipsoid has not been seen before, this code should be entered as a new ellipsoid datum
      ellipsoids[ellipsoidCode] = new Ellipsoid();
      switch (ellipsoidCode) {
      case 0:
        this.ellipsoids[0].semiMajorAxis = 6377563.396;
        this.ellipsoids[0].semiMinorAxis = 6356256.91;
        this.ellipsoids[0].translationX = -446.448;
        this.ellipsoids[0].translationY = 125.157;
        this.ellipsoids[0].translationZ = -542.060;
        this.ellipsoids[0].scalePpm = 20.4894E-6;
        // The rotation inputs are degrees (arc-seconds over 3600) converted to radians, because
        // helmertTransform multiplies coordinates by these values directly.
        this.ellipsoids[0].rotationX = AngleMath.toRadians(-4.172222222222222E-5);
        this.ellipsoids[0].rotationY = AngleMath.toRadians(-(0.247 / 3600.0));
        this.ellipsoids[0].rotationZ = AngleMath.toRadians(-2.3391666666666664E-4);
        break;
      case 1:
        this.ellipsoids[1].semiMajorAxis = 6377340.189;
        this.ellipsoids[1].semiMinorAxis = 6356034.447;
        this.ellipsoids[1].translationX = -482.530;
        this.ellipsoids[1].translationY = 130.596;
        this.ellipsoids[1].translationZ = -564.557;
        this.ellipsoids[1].scalePpm = -8.15E-6;
        this.ellipsoids[1].rotationX = AngleMath.toRadians(1.0420 / 3600.0);
        this.ellipsoids[1].rotationY = AngleMath.toRadians(0.214 / 3600.0);
        this.ellipsoids[1].rotationZ = AngleMath.toRadians(0.631 / 3600.0);
        break;
      case 2:
        // WGS84 System
        this.ellipsoids[2].semiMajorAxis = 6378137.000;
        this.ellipsoids[2].semiMinorAxis = 6356752.3141;
        this.ellipsoids[2].translationX = 0.000;
        this.ellipsoids[2].translationY = 0.000;
        this.ellipsoids[2].translationZ = 0.000;
        this.ellipsoids[2].rotationX = 0.0;
        this.ellipsoids[2].rotationY = 0.0;
        this.ellipsoids[2].rotationZ = 0.0;
        this.ellipsoids[2].scalePpm = 0.0;
        break;
      case 3:
        this.ellipsoids[3].semiMajorAxis = 6378388.000;
        this.ellipsoids[3].semiMinorAxis = 6356911.946;
        this.ellipsoids[3].translationX = 96.062;
        this.ellipsoids[3].translationY = 82.428;
        this.ellipsoids[3].translationZ = 121.754;
        this.ellipsoids[3].scalePpm = -1.496E-6;
        this.ellipsoids[3].rotationX = AngleMath.toRadians(-(4.801 / 3600.0));
        this.ellipsoids[3].rotationY = AngleMath.toRadians(-(0.345 / 3600.0));
        this.ellipsoids[3].rotationZ = AngleMath.toRadians(1.376 / 3600.0);
        break;
      case 4:
        this.ellipsoids[4].semiMajorAxis = 6378388.000;
        this.ellipsoids[4].semiMinorAxis = 6356911.946;
        this.ellipsoids[4].translationX = 99.059;
        this.ellipsoids[4].translationY = -53.322;
        this.ellipsoids[4].translationZ = 112.485;
        this.ellipsoids[4].scalePpm = -1.0E-6;
        this.ellipsoids[4].rotationX = AngleMath.toRadians(-(0.419 / 3600.0));
        this.ellipsoids[4].rotationY = AngleMath.toRadians(0.830 / 3600.0);
        this.ellipsoids[4].rotationZ = AngleMath.toRadians(-(1.885 / 3600.0));
        break;
      case 5:
        this.ellipsoids[5].semiMajorAxis = 6377397.155;
        this.ellipsoids[5].semiMinorAxis = 6356078.962822;
        this.ellipsoids[5].translationX = -674.374;
        this.ellipsoids[5].translationY = -15.056;
        this.ellipsoids[5].translationZ = -405.346;
        this.ellipsoids[5].scalePpm = 0.00000000E-5;
        this.ellipsoids[5].rotationX = 0.000;
        this.ellipsoids[5].rotationY = 0.000;
        this.ellipsoids[5].rotationZ = 0.000;
        break;
      case 6:
        this.ellipsoids[6].semiMajorAxis = 6377397.155;
        this.ellipsoids[6].semiMinorAxis = 6356078.962822;
        this.ellipsoids[6].translationX = -586.000;
        this.ellipsoids[6].translationY = -87.000;
        this.ellipsoids[6].translationZ = -409.000;
        this.ellipsoids[6].scalePpm = 9.0E-6;
        this.ellipsoids[6].rotationX = AngleMath.toRadians(-(0.520 / 3600.0));
        this.ellipsoids[6].rotationY = AngleMath.toRadians(-(0.150 / 3600.0));
        this.ellipsoids[6].rotationZ = AngleMath.toRadians(2.820 / 3600.0);
        break;
      case 7:
        this.ellipsoids[7].semiMajorAxis = 6378249.200;
        this.ellipsoids[7].semiMinorAxis = 6356515.000;
        this.ellipsoids[7].translationX = 168.000;
        this.ellipsoids[7].translationY = 60.000;
        this.ellipsoids[7].translationZ = -320.000;
        this.ellipsoids[7].scalePpm = 1.0E-6;
        this.ellipsoids[7].rotationX = 0.000;
        this.ellipsoids[7].rotationY = 0.000;
        this.ellipsoids[7].rotationZ = 0.000;
        break;
      case 8:
        this.ellipsoids[8].semiMajorAxis = 6377397.155;
        this.ellipsoids[8].semiMinorAxis = 6356078.963;
        this.ellipsoids[8].translationX = -565.240;
        this.ellipsoids[8].translationY = -50.010;
        this.ellipsoids[8].translationZ = -465.660;
        this.ellipsoids[8].scalePpm = -4.0812E-6;
        // Slot 8 rotations are stored as given, without the toRadians step the other slots use.
        this.ellipsoids[8].rotationX = 1.9725E-6;
        this.ellipsoids[8].rotationY = -1.7004E-6;
        this.ellipsoids[8].rotationZ = 9.0677E-6;
        break;
      case 9:
        this.ellipsoids[9].semiMajorAxis = 6377397.155;
        this.ellipsoids[9].semiMinorAxis = 6356078.963;
        this.ellipsoids[9].translationX = -426.9;
        this.ellipsoids[9].translationY = -142.6;
        this.ellipsoids[9].translationZ = -460.1;
        this.ellipsoids[9].scalePpm = -17.1E-6;
        this.ellipsoids[9].rotationX = AngleMath.toRadians(-0.0013638888888888889);
        this.ellipsoids[9].rotationY = AngleMath.toRadians(-(4.490 / 3600.0));
        this.ellipsoids[9].rotationZ = AngleMath.toRadians(12.420 / 3600.0);
        break;
      case 10:
        this.ellipsoids[10].semiMajorAxis = 6377397.155;
        this.ellipsoids[10].semiMinorAxis = 6356078.963;
        this.ellipsoids[10].translationX = -414.1;
        this.ellipsoids[10].translationY = -41.3;
        this.ellipsoids[10].translationZ = -603.1;
        this.ellipsoids[10].scalePpm = 0.00E-6;
        this.ellipsoids[10].rotationX = AngleMath.toRadians(0.855 / 3600.0);
        this.ellipsoids[10].rotationY = AngleMath.toRadians(-(2.141 / 3600.0));
        this.ellipsoids[10].rotationZ = AngleMath.toRadians(7.023 / 3600.0);
        break;
      case 11:
        this.ellipsoids[11].semiMajorAxis = 6378206.400;
        this.ellipsoids[11].semiMinorAxis = 6356583.800;
        this.ellipsoids[11].translationX = 8.000;
        this.ellipsoids[11].translationY = -160.000;
        this.ellipsoids[11].translationZ = -176.000;
        this.ellipsoids[11].scalePpm = 0E-6;
        this.ellipsoids[11].rotationX = 0.0;
        this.ellipsoids[11].rotationY = 0.0;
        this.ellipsoids[11].rotationZ = 0.0;
        break;
      case 12:
        this.ellipsoids[12].semiMajorAxis = 6378137.000;
        this.ellipsoids[12].semiMinorAxis = 6356752.3141;
        this.ellipsoids[12].translationX = 200.100;
        this.ellipsoids[12].translationY = -73.900;
        this.ellipsoids[12].translationZ = -246.000;
        this.ellipsoids[12].rotationX = 0.0;
        this.ellipsoids[12].rotationY = 0.0;
        this.ellipsoids[12].rotationZ = 0.0;
        this.ellipsoids[12].scalePpm = 0.0;
        break;
      }
      // computeEllipsoidTerms must be run with all new, completed ellipsoids in order to use them with the projection methods
      computeEllipsoidTerms(ellipsoidCode);
    }
    return true;
  }

  /**
   * Same lazy pattern as initEllipsoid, for codes 0..16. Origin angles are radians, and it returns
   * true on every path that does not throw.
   */
  private boolean initParameters(short parameterCode) {
    if (parameters[parameterCode] == null) {
      parameters[parameterCode] = new ProjectionParameters();
      switch (parameterCode) {
      case 0:
        this.parameters[0].scaleFactor = 0.9996012717;
        this.parameters[0].falseEasting = -100000;
        this.parameters[0].falseNorthing = 400000.0;
        this.parameters[0].originLat = 0.855211333;
        this.parameters[0].originLon = -0.034906585;
        break;
      case 1:
        this.parameters[1].scaleFactor = 1.000035;
        this.parameters[1].falseEasting = 250000.0;
        this.parameters[1].falseNorthing = 200000.0;
        this.parameters[1].originLat = 0.933751149;
        this.parameters[1].originLon = -0.139626340;
        break;
      case 2:
        this.parameters[2].scaleFactor = 0.99982;
        this.parameters[2].falseEasting = 750000.0;
        this.parameters[2].falseNorthing = 600000.0;
        this.parameters[2].originLat = 0.933751149;
        this.parameters[2].originLon = -0.139626340;
        break;
      case 3:
        // UTM; the central meridian comes from the zone number
        this.parameters[3].scaleFactor = 0.9996;
        // Slot 3's originLon stays 0; projectByType and meridianConvergence use
        // zoneCentralMeridian(utmZone) for this slot instead.
        this.parameters[3].falseEasting = 0.0;
        this.parameters[3].falseNorthing = 500000.0;
        this.parameters[3].originLat = 0.0;
        this.parameters[3].originLon = 0.0;
        break;
      case 4:
        this.parameters[4].scaleFactor = 1.0;
        this.parameters[4].falseEasting = 0.0;
        this.parameters[4].falseNorthing = 0.0;
        this.parameters[4].originLat = 0.0;
        this.parameters[4].originLon = 0.0;
        break;
      case 5:
        this.parameters[5].scaleFactor = 1.0;
        this.parameters[5].falseEasting = 0.0;
        this.parameters[5].falseNorthing = 3500000.0;
        this.parameters[5].originLat = 0.0;
        this.parameters[5].originLon = AngleMath.toRadians(27.0);
        break;
      case 6:
        // projectByType's Lambert branch does not read these values, but meridianConvergence does
        // for a code that resolves to this slot.
        this.parameters[6].falseEasting = 5400088.44;
        this.parameters[6].falseNorthing = 150000.01;
        this.parameters[6].scaleFactor = 1.0;
        this.parameters[6].originLat = 1.57079633;
        this.parameters[6].originLon = 0.07604294;
        break;
      case 7:
        this.parameters[7].scaleFactor = 1.0;
        this.parameters[7].falseEasting = 0.0;
        this.parameters[7].falseNorthing = 0.0;
        this.parameters[7].originLat = 0.0;
        this.parameters[7].originLon = 0.129845224;
        break;
      case 8:
        this.parameters[8].scaleFactor = 1.0;
        this.parameters[8].falseEasting = 0.0;
        this.parameters[8].falseNorthing = 3500000.0;
        this.parameters[8].originLat = 0.0;
        this.parameters[8].originLon = AngleMath.toRadians(9.0);
        break;
      case 9:
        this.parameters[9].falseEasting = 2200000;
        this.parameters[9].falseNorthing = 600000;
        this.parameters[9].scaleFactor = 0.99987742;
        this.parameters[9].originLat = .816814089;
        this.parameters[9].originLon = 0.040792344;
        break;
      case 10:
        // Oblique Stereographic System
        this.parameters[10].scaleFactor = 0.9999079;
        this.parameters[10].falseEasting = 463000;
        this.parameters[10].falseNorthing = 155000;
        this.parameters[10].originLat = .910296727;
        this.parameters[10].originLon = .094032038;
        break;
      case 11:
        this.parameters[11].falseEasting = 0.0;
        this.parameters[11].falseNorthing = 5500000;
        this.parameters[11].scaleFactor = 0.9999;
        this.parameters[11].originLat = 0.0;
        this.parameters[11].originLon = AngleMath.toRadians(15.0);
        break;
      case 12:
        this.parameters[12].falseEasting = 0.0;
        this.parameters[12].falseNorthing = 1500000;
        this.parameters[12].scaleFactor = 1.0;
        this.parameters[12].originLat = 0.0;
        this.parameters[12].originLon = AngleMath.toRadians(15.808277780);
        break;
      case 13:
        // Web Mercator; not used by the meridian convergence
        this.parameters[13].falseEasting = 0.0;
        // projectByType's Mercator branch reads none of these values either.
        this.parameters[13].falseNorthing = 0.0;
        this.parameters[13].scaleFactor = 1.0;
        this.parameters[13].originLat = 0.0;
        this.parameters[13].originLon = 0.0;
        break;
      case 14:
        this.parameters[14].falseEasting = 10000000;
        this.parameters[14].falseNorthing = 1600000;
        this.parameters[14].scaleFactor = 0.9996;
        this.parameters[14].originLat = 0.000;
        this.parameters[14].originLon = AngleMath.toRadians(173);
        break;
      case 15:
        this.parameters[15].falseEasting = 6600000;
        this.parameters[15].falseNorthing = 700000;
        this.parameters[15].scaleFactor = 1.0;
        this.parameters[15].originLat = .81157810217736326;
        this.parameters[15].originLon = .05235987755982989;
        break;
      case 16:
        this.parameters[16].scaleFactor = 0.9996;
        this.parameters[16].falseEasting = 0.0;
        this.parameters[16].falseNorthing = 500000;
        this.parameters[16].originLat = 0.0;
        this.parameters[16].originLon = AngleMath.toRadians(24.0);
        break;
      }
    }
    return true;
  }

  /**
   * e^2 = (a^2 - b^2) / a^2, and the arc coefficients are series in n = (a - b) / (a + b). For
   * slot 2, n is about 0.0016792, arcCoeff0 is 1 + n + 1.25(n^2 + n^3), about 1.0016827, and e^2
   * is about 0.006694.
   */
  private void computeEllipsoidTerms(int ellipsoidCode) {
    double semiMajorAxis = ellipsoids[ellipsoidCode].semiMajorAxis;
    double semiMinorAxis = ellipsoids[ellipsoidCode].semiMinorAxis;
    ellipsoids[ellipsoidCode].eccSquared = (semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis);
    double area = (semiMajorAxis - semiMinorAxis) / (semiMajorAxis + semiMinorAxis);
    // These two hold n^2 and n^3; no factor of 2 is applied.
    double fSq_times_2 = (area * area);
    double fCub_times_2 = (fSq_times_2 * area);
    ellipsoids[ellipsoidCode].arcCoeff0 = (1.0 + (area) + (fSq_times_2 + fCub_times_2) * 1.25);
    ellipsoids[ellipsoidCode].arcCoeff2 = (((area) + fSq_times_2) * 3.0 + fCub_times_2 * 2.625);
    ellipsoids[ellipsoidCode].arcCoeff4 = (fSq_times_2 + fCub_times_2) * 15.0 / 8.0;
    ellipsoids[ellipsoidCode].arcCoeff6 = fCub_times_2 * (35.0 / 24.0);
  }

  /**
   * Projektiert eine Koordinate
   */
  public MutableGeoPoint project(double latitude, double longitude, TileInfo projection) {
    // Latitude and longitude are in degrees on slot 2. It returns null only when loading a slot
    // reports failure.
    double latitudeRad = AngleMath.toRadians(latitude);
    double longitudeRad = AngleMath.toRadians(longitude);
    MutableGeoPoint center = new MutableGeoPoint(0.0, 0.0);
    if (projection.ellipsoidIndex == 2) {
      // Special case projection (not using cartesian routines)
      center = projectByType(latitudeRad, longitudeRad, projection);
    } else {
      // Continue with WGS84 coordinate conversion to our projection from this point
      if (!ensureEllipsoid(projection.ellipsoidIndex) || !ensureParameters(projection.parameterIndex)) {
        return null;
      }

      // Handle any Bursa-Wolfe transformations that might be needed
      Cartesian origin = toCartesian(latitudeRad, longitudeRad, 0.0, (short)2);
      // The slot 2 point at height 0, already made cartesian, is shifted with the target slot's
      // seven values and turned back into latitude/longitude on the target ellipsoid, so
      // projectByType works in that datum.
      Cartesian dest = helmertTransform(origin.x, origin.y, origin.z, projection.ellipsoidIndex, false);
      dest = toGeodetic(dest.x, dest.y, dest.z, projection.ellipsoidIndex);

      // Coordinate calculations
      center = projectByType(dest.x, dest.y, projection);
    }
    return center;
  }

  /**
   * Returns the projection for the given code; unknown codes fall back to the first projection.
   */
  public TileInfo lookupProjection(short projection) {
    // Codes 1322 and 1323 become 132 first. Codes 1..21 return entry code - 1. Codes 101..160
    // return entry 6 with its zone rewritten. Anything else, including 0, -1 and 22..100, falls
    // back to entry 0.
    if (projection == 1322 || projection == 1323) {
      projection = 132;
    }
    if (projection != -1 && projection >= 1 && projection <= projectionCount) {
      return projections[projection - 1];
    }
    if (projection != -1 && projection > 100 && projection <= 160) {
      // The write goes to the shared entry 6, so any reference to it held from an earlier call now
      // has the new zone. Example: code 132 gives zone 32 and a 9 degree meridian.
      projections[6].utmZone = ((byte)(projection - 100));
      return projections[6];
    }
    return projections[0];
  }

  public short getProjectionCode() {
    return projectionCode;
  }

  // Grid convergence in degrees for the current projection code at the given point
  public double meridianConvergence(double latitude, double longitude) {
    // Works from the stored projection code, not from a TileInfo argument, so for codes 101..160
    // it also rewrites entry 6's zone. Inputs are in degrees and the result is in degrees.
    short projectionCode = getProjectionCode();
    if (projectionCode == 17) {
      return 0.0;
    }
    TileInfo projectionInfo = lookupProjection(projectionCode);
    if (!ensureEllipsoid(projectionInfo.ellipsoidIndex) || !ensureParameters(projectionInfo.parameterIndex)) {
      return 0.0;
    }
    if (projectionInfo.parameterIndex == 13) {
      return 0.0;
    }
    // The scaled axis cancels in M below, so only e^2 affects eta2.
    double a = (ellipsoids[projectionInfo.ellipsoidIndex].semiMajorAxis * parameters[projectionInfo.parameterIndex].scaleFactor);
    double e2 = ellipsoids[projectionInfo.ellipsoidIndex].eccSquared;
    double originLongitude;
    if (projectionInfo.parameterIndex == 3) {
      originLongitude = zoneCentralMeridian(projectionInfo.utmZone);
    } else {
      originLongitude = parameters[projectionInfo.parameterIndex].originLon;
    }
    latitude = AngleMath.toRadians(latitude);
    double sin = Math.sin(latitude);
    double cos = Math.cos(latitude);
    double tan = Math.tan(latitude);
    double base = 1 - e2 * sin * sin;
    double N = a / Math.sqrt(base);
    // M reduces to (1 - e^2 sin^2) / (1 - e^2), the ratio nu/rho, so eta2 matches projectByType's
    // value; for slot 2 on the equator it is about 0.00674.
    double M = N / ((1 - e2) * N / base);
    double eta2 = M - 1;
    // Fifth-order coefficient, set before longitude is reduced to its offset and multiplied in on
    // the next steps.
    double convergence = sin * Math.pow(cos, 4) / 15 * (2 - tan * tan);

    longitude = AngleMath.toRadians(longitude) - originLongitude;
    double factor = Math.pow(longitude, 5);

    // Series sin(lat)*d + d^3 terms + d^5 terms in the longitude offset d. It is 0 on the equator
    // (sin = 0) and on the central meridian (d = 0). At 45 degrees with d = 0.01 rad the first
    // term gives 0.007071 rad, about 0.405 degrees.
    convergence = (sin * longitude + Math.pow(longitude, 3) * cos * cos * sin / 3 * (1 + 3 * eta2 + 2 * eta2 * eta2) + factor * convergence);
    convergence = AngleMath.toDegrees(convergence);
    return convergence;
  }

  /**
   * Approximative Entfernungsberechnung.
   *
   * @param lat1
   *          Latitude 1
   * @param lon1
   *          Longitude 1
   * @param lat2
   *          Latitude 2
   * @param lon2
   *          Longitude 2
   * @return Entfernung in Metern.
   */
  public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
    // Inputs in radians, sphere radius 6378137. Two equator points one degree apart give a =
    // sin^2(0.0087266), about 7.615e-5, hence 2*asin(0.0087265)*6378137, about 111319 metres.
    double deltaLat = (lat2 - lat1);
    double deltaLon = (lon2 - lon1);
    double a = Math.sin(deltaLat / 2.0) * Math.sin(deltaLat / 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(deltaLon / 2.0) * Math.sin(deltaLon / 2.0);
    double squaredA = 0.0;
    // Non-positive a gives distance 0 instead of NaN from sqrt. min(1.0, ...) keeps asin's
    // argument in its domain when rounding pushes it above 1.
    if (a > 0.0) {
      squaredA = Math.sqrt(a);
    }
    return 2.0 * Math.asin(Math.min(1.0, squaredA)) * 6378137.0;
  }

  /**
   * Degree-input form; converts all four values to radians before calling haversineDistance.
   */
  public static double haversineDistanceDegrees(double lat1, double lon1, double lat2, double lon2) {
    return GeoProjection.haversineDistance(AngleMath.toRadians(lat1), AngleMath.toRadians(lon1), AngleMath.toRadians(lat2), AngleMath.toRadians(lon2));
  }

  /**
   * Central meridian in radians from zone*6 - 183 degrees: zone 33 gives 15, zone 43 gives 75,
   * zone 30 gives -3.
   */
  private double zoneCentralMeridian(byte zoneNumber) {
    return AngleMath.toRadians((zoneNumber * 6) - 183);
  }

  // Same as project(double, double, TileInfo)
  public MutableGeoPoint projectCoordinate(double latitude, double longitude, TileInfo projection) {
    // Delegates with unchanged arguments, so results and null returns match project.
    return project(latitude, longitude, projection);
  }

  /**
   * Stereographic projection through a conformal sphere. The constructor fixes every constant from
   * one ellipsoid and one parameter slot, and project only evaluates formulas with them.
   */
  private class ObliqueStereographic {

    private double eccSquared;
    private double eccentricity;
    private double exponentN;
    private double chiSine;
    private double chiAngle;
    private double chiCosine;
    private double originLon;
    private double scale;
    private double northingOffset;
    private double eastingOffset;
    private double constantC;

    /**
     * area and rho are the square roots of the two origin curvature radii, so scale =
     * 2*sqrt(nu0*rho0)*k0. chiSine is first estimated, then used to choose constantC, then
     * recomputed with constantC as the origin's conformal sine.
     */
    public ObliqueStereographic(short fakeVal, Ellipsoid ellipsoid, ProjectionParameters projectionParameters) {
      this.eccSquared = ellipsoid.eccSquared;
      this.eccentricity = Math.sqrt(this.eccSquared);
      double radiusA = ellipsoid.semiMajorAxis;
      double originPhi = projectionParameters.originLat;
      double area = Math.pow((radiusA / Math.pow(1 - eccSquared * Math.sin(originPhi) * Math.sin(originPhi), 0.5)), 0.5);
      double rho = Math.pow((radiusA * (1 - eccSquared) / Math.pow(1 - eccSquared * Math.sin(originPhi) * Math.sin(originPhi), 1.5)), 0.5);
      this.exponentN = Math.pow(1 + (eccSquared * Math.pow(Math.cos(originPhi), 4.0)) / (1 - eccSquared), 0.5);
      double areaHiggins = (1 + Math.sin(originPhi)) / (1 - Math.sin(originPhi));
      double rhoHiggins = (1 - eccentricity * Math.sin(originPhi)) / (1 + eccentricity * Math.sin(originPhi));
      double highVal = Math.pow(areaHiggins * Math.pow(rhoHiggins, eccentricity), exponentN);
      this.chiSine = (highVal - 1) / (1 + highVal);
      this.constantC = ((this.exponentN + Math.sin(originPhi)) * (1 - this.chiSine)) / ((this.exponentN - Math.sin(originPhi)) * (1 + this.chiSine));
      this.chiSine = ((this.constantC * highVal) - 1) / ((this.constantC * highVal) + 1);
      this.chiAngle = Math.asin(this.chiSine);
      this.chiCosine = Math.cos(this.chiAngle);
      this.originLon = projectionParameters.originLon;
      this.northingOffset = projectionParameters.falseNorthing;
      this.eastingOffset = projectionParameters.falseEasting;
      this.scale = area * 2 * (rho) * projectionParameters.scaleFactor;
    }

    /**
     * x is latitude and y is longitude in radians. At the origin itself, deltaY = 0 and chi equals
     * chiAngle, so B = 2 and both offsets return unchanged; for slot 10 that is 155000 and 463000.
     */
    public MutableGeoPoint project(double x, double y) {
      double n = this.exponentN * (y - this.originLon) + this.originLon;
      double highVal2 = this.constantC * Math.pow(((1 + Math.sin(x)) / (1 - Math.sin(x))) * Math.pow(
                            (1 - eccentricity * Math.sin(x)) / (1 + eccentricity * Math.sin(x)), eccentricity), this.exponentN);
      double chi = Math.asin((highVal2
                              - 1) / (highVal2 + 1));
      // Equals exponentN*(y - originLon), the conformal longitude difference.
      double deltaY = n - this.originLon;
      double B = 1 + this.chiSine * ((highVal2 - 1) / (highVal2 + 1)) + Math.cos(chi) * this.chiCosine * Math.cos(deltaY);
      double currentNorth = this.northingOffset + this.scale * Math.cos(chi) * Math.sin(deltaY) / B;
      double currentEast = this.eastingOffset + this.scale * (((highVal2 - 1) / (highVal2 + 1)) * this.chiCosine - Math.cos(chi) * this.chiSine * Math.cos(deltaY)) / B;
      // currentNorth, the sin(deltaY) term, goes in as the first argument, and currentEast, the
      // latitude term, as the second.
      return new MutableGeoPoint(currentNorth, currentEast);
    }
  }

  /**
   * Two-parallel conic with constants hard-coded for codes 8, 11 and 19. The constructor
   * precomputes the cone constants and project evaluates radius and angle per point.
   */
  private class LambertConformalConic {
    private double tOrigin;
    private double originLatitude;

    private double parallel1;
    private double parallel2;
    private double sinParallel1;
    private double sinParallel2;
    private double sinOriginLatitude;
    private double mHelper1;
    private double mHelper2;
    private double tHelper1;
    private double tHelper2;

    private double eccentricity;
    private double eccSquared;
    private double exponentN;
    private double scaleN;
    private double constantF;

    private double eastingOffset;
    private double northingOffset;
    private double rhoOrigin;
    private double meridianOffset;
    private double centralMeridian;
    private double inverseN;
    private double halfEccentricity;
    private double semiMajorAxis;

    /**
     * exponentN comes from parallel2 and originLatitude (mHelper and tHelper), while parallel1
     * feeds only tOrigin. For code 8, parallel1 is 1.57079633, just above pi/2, so tOrigin comes
     * out slightly negative, is clamped to 0, and rhoOrigin becomes 0.
     */
    public LambertConformalConic(short paramID) {
      double semiMinorAxis = 0.0;
      switch (paramID) {
      case 8:
        this.semiMajorAxis = 6378388.000;
        semiMinorAxis = 6356911.946;
        this.northingOffset = 5400088.440;
        this.eastingOffset = 150000.010;
        this.centralMeridian = 0.07604294;
        this.parallel1 = 1.57079633;
        this.parallel2 = 0.86975574;
        this.originLatitude = 0.8930268;
        this.meridianOffset = AngleMath.toRadians(0.008138472222222222);
        break;
      case 11:
        this.semiMajorAxis = 6378249.200;
        semiMinorAxis = 6356515.000;
        this.northingOffset = 2200000;
        this.eastingOffset = 600000;
        this.centralMeridian = (0.040792344);
        this.parallel1 = 0.816814089;
        this.parallel2 = 0.801087257;
        this.originLatitude = 0.832452492;
        this.meridianOffset = (0);
        break;
      case 19:
        this.semiMajorAxis = 6378137;
        semiMinorAxis = 6356752.3141;
        this.northingOffset = 6600000;
        this.eastingOffset = 700000;
        this.centralMeridian = 0.05235987755982989;
        this.parallel1 = 0.8115781021773633;
        this.parallel2 = 0.767944870877505;
        this.originLatitude = 0.8552113334772214;
        this.meridianOffset = (0.0);
        break;
      }
      // Precompute what is possible to ease the burden of the methods to be used later on
      // and avoid reduntent calculations
      this.sinParallel1 = (Math.sin(parallel1));
      this.sinParallel2 = (Math.sin(parallel2));
      this.sinOriginLatitude = (Math.sin(originLatitude));
      this.eccSquared = ((semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis));
      this.eccentricity = (Math.sqrt(eccSquared));

      this.mHelper1 = Math.cos(parallel2) / Math.sqrt((1.0 - eccSquared * sinParallel2 * sinParallel2));
      this.mHelper2 = Math.cos(originLatitude) / Math.sqrt((1.0 - eccSquared * sinOriginLatitude * sinOriginLatitude));

      this.tHelper1 = Math.tan(Math.PI / 4.0 - parallel2 / 2.0) / Math.pow((1.0 - (eccentricity * sinParallel2)) / (1.0 + (sinParallel2 * eccentricity)), eccentricity / 2.0);
      this.tHelper2 = Math.tan(Math.PI / 4.0 - originLatitude / 2.0) / Math.pow((1.0 - (eccentricity * sinOriginLatitude)) / (1.0 + (sinOriginLatitude * eccentricity)),
              eccentricity / 2.0);

      this.tOrigin = Math.tan(Math.PI / 4.0 - parallel1 / 2.0) / Math.pow((1.0 - (eccentricity * sinParallel1)) / (1.0 + (sinParallel1 * eccentricity)), eccentricity / 2.0);

      // Clamp negative values to zero
      if (tOrigin < 0.0) {
        tOrigin = 0;
      }

      // n = (ln m1 - ln m2) / (ln t1 - ln t2), taken from the two helper latitudes.
      this.exponentN = (Math.log(mHelper1) - Math.log(mHelper2)) / (Math.log(tHelper1) - Math.log(tHelper2));

      // F = m1 / (n * t1^n); scaleN = aF gives rho = aF * t^n in project, and rhoOrigin uses the
      // same form at tOrigin.
      this.constantF = mHelper1 / (exponentN * Math.pow(tHelper1, exponentN));
      this.scaleN = semiMajorAxis * constantF;
      this.rhoOrigin = semiMajorAxis * constantF * Math.pow(tOrigin, exponentN);
      this.inverseN = 1.0 / exponentN;
      this.halfEccentricity = eccentricity / 2.0;
    }

    /**
     * Latitude and longitude in radians; returns grid values.
     */
    public MutableGeoPoint project(double latitude, double longitude) {
      double sinLat = (Math.sin(latitude));
      double tanLat = (Math.tan(AngleMath.QUARTER_PI - latitude / 2.0));
      double t = tanLat / Math.pow((1.0 - (eccentricity * sinLat)) / (1.0 + (sinLat * eccentricity)), halfEccentricity);
      // t is negative only past pi/2; clamping to 0 keeps Math.pow defined and gives rho 0.
      if (t < 0) {
        t = 0;
      }
      double rho = scaleN * Math.pow(t, exponentN);
      // Important to note the reversed x/y, easting/northing values!
      // X = East, Y = North in these formulas
      double delta = (exponentN) * (longitude - centralMeridian);
      // delta = n(lon - centralMeridian) is reduced by meridianOffset, which is non-zero only for
      // code 8. East is rho*sin and north is rhoOrigin - rho*cos.
      double currentEast = rho * (Math.sin(delta - meridianOffset));
      double currentNorth = rhoOrigin - (rho * (Math.cos(delta - meridianOffset)));
      MutableGeoPoint returnVal = new MutableGeoPoint(0.0, 0.0);
      // eastingOffset + east is stored in the latitude field and northingOffset + north in
      // longitude; for code 8 these offsets are 150000.01 and 5400088.44.
      returnVal.latitude = eastingOffset + currentEast;
      returnVal.longitude = northingOffset + currentNorth;
      return returnVal;
    }
  }

}
