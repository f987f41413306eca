/*
 * Converts geographic positions into local direction vectors and builds 4x4 graphics matrices.
 * getSpherical turns the user's and a target's latitude, longitude and height into WGS-84 ECEF
 * coordinates with latLonToEcef. It then expresses their difference in the user's east-north-up
 * frame with ecefToEnu, reorders the axes and applies the fixed z-axis rotation in
 * mDirectionTuneing. Matrices are flat 16-element arrays in column-major order, indexed through
 * the M<row><col> constants. Every method is static, and no state is written after class load.
 */
package com.zendelix.skyline.main;

import android.location.Location;

import org.rajawali3d.math.vector.Vector3;

public class VESphericalMaths {

	//Matrix constants
	private static final int M00 = 0;
	/**
	 * Each M<row><col> holds the column-major index col*4+row; for example M01 = 4 is row 0,
	 * column 1, and M30 = 3 is row 3, column 0.
	 */
	private static final int M01 = 4;
	private static final int M02 = 8;
	private static final int M03 = 12;

	private static final int M10 = 1;
	private static final int M11 = 5;
	private static final int M12 = 9;
	private static final int M13 = 13;

	private static final int M20 = 2;
	private static final int M21 = 6;
	private static final int M22 = 10;
	private static final int M23 = 14;

	private static final int M30 = 3;
	private static final int M31 = 7;
	private static final int M32 = 11;
	private static final int M33 = 15;
	//Matrix constants END

	private static double mDirectionTuneing[] = matrixFromAngleAxis(-(float)Math.PI/2,0,0,1);
	
	// Values for WGS-84
	private static double WGS84_A = 6378137.0;     // major semiaxis, [m]
	private static double WGS84_E = 8.1819190842622e-2; // eccentricity 
	
	/**
	 * Takes the user's ECEF position precomputed, so each call converts only the compare point.
	 */
	public static Vector3 getSpherical(Location location, Location compare, Vector3 myPosEcef, double compareHeight) {
		Vector3 compareEcef = latLonToEcef(compare.getLatitude(), compare.getLongitude(), compareHeight);
		return getSpherical(location, myPosEcef, compareEcef);
	}

	public static Vector3 getSpherical(Location location, Location compare, double myHeight, double compareHeight) {
		Vector3 locationEcef = latLonToEcef(location.getLatitude(), location.getLongitude(), myHeight);
		Vector3 compareEcef = latLonToEcef(compare.getLatitude(), compare.getLongitude(), compareHeight);
		return getSpherical(location, locationEcef, compareEcef);
	}
	
	public static Vector3 getSpherical(Location location, Vector3 locationEcef, Vector3 compareEcef) {
		// The user is passed as input and compare as output, so accelEnu is the ENU vector from
		// compare to user. The swap gives (north, -east, -up), and the rotation maps (x, y, z) to
		// (y, -x, z), giving (-east, -north, -up): up to float rounding, the ENU offset of the
		// compare point from the user.
		Vector3 accelEnu = ecefToEnu(location.getLatitude(), location.getLongitude(), locationEcef.x, locationEcef.y, locationEcef.z, compareEcef.x, compareEcef.y, compareEcef.z);

		//Fancy swap / invert from ENU to where horizon is 0,0,10
		Vector3 spherical = new Vector3(accelEnu.y, -accelEnu.x, -accelEnu.z);
		//Fancy swap / invert end

		return fixSphericalForDirection(spherical);
	}

	/**
	 * mDirectionTuneing rotates by -π/2 about z, mapping (x, y, z) to (y, -x, z) up to float
	 * rounding. M00, M10 and M20 serve here as plain indices 0, 1 and 2, and w is dropped.
	 */
	public static Vector3 fixSphericalForDirection(Vector3 enu) {
		double values[] = multiplyMatrixAndVector(mDirectionTuneing, enu.toArray());
		return new Vector3(values[M00], values[M10], values[M20]);
	}

	/**
	 * A NaN height is taken as 0. The variable named sLat holds cos(lat) and cLat holds sin(lat),
	 * likewise for lon, and the formulas use them that way. Example: lat 0, lon 0, height 0 gives
	 * (6378137, 0, 0).
	 */
	public static Vector3 latLonToEcef(double lat, double lon, double height) {
		if (Double.isNaN(height)) {
			height = 0.0;
		}
		double sLat = Math.cos(Math.toRadians(lat));
		double cLat = Math.sin(Math.toRadians(lat));
		double sLon = Math.cos(Math.toRadians(lon));
		double cLon = Math.sin(Math.toRadians(lon)); 


		double N = WGS84_A / Math.sqrt(1-WGS84_E*WGS84_E*cLat*cLat);
		double x = (N+height)*sLat*sLon;
		double y = (N+height)*sLat*cLon;
		double z = ((1-WGS84_E*WGS84_E)*N + height)*cLat;

		return new Vector3(x, y, z);
	}

	/**
	 * Returns the offset in minus out, in east, north and up axes at the reference point, with the
	 * same sine and cosine naming as latLonToEcef. Example: at lat 0, lon 0, an offset of +1 in
	 * ECEF x gives east 0, north 0, up 1.
	 */
	public static Vector3 ecefToEnu(double refLat,double refLon, double inX, double inY, double inZ, double outX, double outY, double outZ) {

		double sLat = Math.cos(Math.toRadians(refLat));
		double cLat = Math.sin(Math.toRadians(refLat));
		double sLon = Math.cos(Math.toRadians(refLon));
		double cLon = Math.sin(Math.toRadians(refLon)); 

		double x = inX-outX;
		double y = inY-outY;
		double z = inZ-outZ;

		double east = -cLon*x + sLon*y;
		double north = -cLat*sLon*x - cLat*cLon*y + sLat * z;
		double up =  sLon*sLat*x + cLon * sLat *y + cLat * z;

		return new Vector3(east,north,up);
	}
	// Matrix math for radians and double
	public static float[] multiplyMatrixAndVector(float[] left, float[] vec) {
		float x = vec[0] * left[M00] + vec[1] * left[M01] + vec[2] * left[M02] + vec[3] * left[M03];
		float y = vec[0] * left[M10] + vec[1] * left[M11] + vec[2] * left[M12] + vec[3] * left[M13];
		float z = vec[0] * left[M20] + vec[1] * left[M21] + vec[2] * left[M22] + vec[3] * left[M23];
		float w = vec[0] * left[M30] + vec[1] * left[M31] + vec[2] * left[M32] + vec[3] * left[M33];
		return new float[]{x,y,z,w};
	}
	/**
	 * Reads only vec[0..2] and takes w as 1, so a three-element vector is accepted and the
	 * translation entries at indices 12 to 14 are applied.
	 */
	public static double[] multiplyMatrixAndVector(double[] left, double[] vec) {
		double x = vec[0] * left[M00] + vec[1] * left[M01] + vec[2] * left[M02] + 1 * left[M03];
		double y = vec[0] * left[M10] + vec[1] * left[M11] + vec[2] * left[M12] + 1 * left[M13];
		double z = vec[0] * left[M20] + vec[1] * left[M21] + vec[2] * left[M22] + 1 * left[M23];
		double w = vec[0] * left[M30] + vec[1] * left[M31] + vec[2] * left[M32] + 1 * left[M33];
		return new double[]{x,y,z,w};
	}

	/**
	 * Computes left × right in column-major order: entry (row j, column i) is the sum over k of
	 * left(j, k) times right(k, i). NaN entries are counted as 0.
	 */
	public static float[] multiplyMatrixAndMatrix(float[] left, float[] right) {
		float[] product = new float[16];
		for (int i = 0; i < 4; i++) { 
			for (int j = 0; j < 4; j++) { 
				for (int k = 0; k < 4; k++) { 
					float tmpleft = left[j + k * 4];
					float tmpright = right[i * 4 + k];
					if (Float.isNaN(tmpleft)) {
						tmpleft = 0;
					}
					if (Float.isNaN(tmpright)) {
						tmpright = 0;
					}
					product[i*4+j] += (tmpleft)*(tmpright); 
				}
			}
		}
		return product;
	}

	/**
	 * Rodrigues rotation, column-major, about the normalized axis. The axis is normalized in place
	 * by vec.normalize() before use.
	 */
	public static double[] matrixFromAngleAxis(float angle, float x, float y, float z) {
		Vector3 vec = new Vector3(x,y,z);
		vec.normalize();
		double[] v = vec.toArray();
		// Cosine and sine are computed in float, so entries that should be exactly 0, such as
		// cos(-π/2), keep small residues.
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		double rotation[] = new double[16];
		rotation[0] = c + (1 - c) * v[0] * v[0];
		rotation[1] = (1 - c) * v[0] * v[1] + v[2] * s;
		rotation[2] = (1 - c) * v[0] * v[2] - v[1] * s;
		rotation[3] = 0;

		rotation[4] = (1 - c) * v[0] * v[1] - v[2] * s;
		rotation[5] = c + (1 - c) * v[1] * v[1];
		rotation[6] = (1 - c) * v[1] * v[2] + v[0] * s;
		rotation[7] = 0;

		rotation[8] = (1 - c) * v[0] * v[2] + v[1] * s;
		rotation[9] = (1 - c) * v[1] * v[2] - v[0] * s;
		rotation[10] = c + (1 - c) * v[2] * v[2];
		rotation[11] = 0;

		rotation[12] = 0;
		rotation[13] = 0;
		rotation[14] = 0;
		rotation[15] = 1;

		return rotation;
	}
	// Matrix math for radians and double END

	public static float[] createProjectionMatrix(float fovy,float aspect, float near, float far) {
		float c[] = new float[16];

		// fovy goes into tan in radians, halved, and the aspect ratio divides.
		float f = (float) (1.0 / Math.tan(fovy / 2.0));

		// A NaN ratio is replaced by 0. Example: fovy π/2 gives f = 1, and aspect 2 then gives
		// c[0] = 0.5.
		c[0] = (f / aspect);
		if (Float.isNaN(c[0])) {
			c[0] = 0;
		}
		c[1] = 0;
		c[2] = 0;
		c[3] = 0;

		c[4] = 0;
		c[5] = f;
		c[6] = 0;
		c[7] = 0;

		c[8] = 0;
		c[9] = 0;
		// Example: near 1 and far 3 give c[10] = -2 and c[14] = -3.
		c[10] = (near + far) / (near - far);
		// Together with c[15] = 0, this copies -z into w for the perspective divide.
		c[11] = -1;

		c[12] = 0;
		c[13] = 0;
		c[14] = (2 * far * near) / (near - far);
		c[15] = 0;

		return c;
	}

	// Ortho Matrix
	public static float[] createOrthgraphicmatrix (float left , float right, float bottom, float top, float near, float far) {
		float ortho[] = new float[16];

		// Zero width, height or depth divides by zero in float, giving infinite or NaN entries.
		// Example: left -1, right 1 gives scale 1 and tx 0; bottom 0, top 2 gives scale 1 and ty
		// -1.
		float w = right - left;
		float h = top - bottom;
		float p = far - near;

		float x = 2.0f / w;
		float y = 2.0f / h;
		float z = -2.0f / p;
		float tx = -(right + left) / w;
		float ty = -(top + bottom) / h;
		float tz = -(far + near) / p;

		ortho[ 0] = x;
		ortho[ 4] = 0;
		ortho[ 8] = 0;
		ortho[12] = tx;
		ortho[ 1] = 0;
		ortho[ 5] = y;
		ortho[ 9] = 0;
		ortho[13] = ty;
		ortho[ 2] = 0;
		ortho[ 6] = 0;
		ortho[10] = z;
		ortho[14] = tz;
		ortho[ 3] = 0;
		ortho[ 7] = 0;
		ortho[11] = 0;
		ortho[15] = 1;


		return ortho;
	}

	// Ortho Matrix END
} // class
