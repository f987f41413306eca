package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * A class representing a coordinate position on earth.
 */
public class ApiLocation
        implements Validatable
{
    /**
     * Fields are final and set only by the constructors, so an instance never changes;
     * normalized() and destinationPoint() return new objects.
     */
    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;

    /**
     * Creates an api location object.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @param altitude  the altitude
     */
    public ApiLocation( double latitude, double longitude, double altitude ) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mAltitude = altitude;
    }

    /**
     * Creates an api location object.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     */
    public ApiLocation( double latitude, double longitude ) {
        // NaN marks "no altitude"; hasAltitude() and asArray() depend on that marker, so a default
        // of 0 would be read as a real altitude.
        this( latitude, longitude, Double.NaN );
    }

    /**
     * Returns {@code true} if lat/lon are within the limits. Altitude is not validated.
     *
     * @return {@code true} if lat/lon are within the limits
     */
    @Override
    public boolean isValid() {
        // NaN fails every range comparison anyway, so the explicit NaN checks only make the intent
        // visible. Bounds are inclusive: lat 90 and lon -180 or 180 are valid.
        return ( !Double.isNaN( mLatitude ) && !Double.isNaN( mLongitude ) )
                && ( mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180 );
    }

    /**
     * @return The latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * @return The longitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * @return The altitude
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * @return {@code true} if the altitude value has been set
     */
    public boolean hasAltitude() {
        return !Double.isNaN( mAltitude );
    }

    /**
     * Returns the approximate distance to the supplied location in meter.
     *
     * @param other the other location
     * @return the distance
     */
    public float distanceTo( ApiLocation other ) {
        // Throws NullPointerException when other is null. Altitudes are ignored, and the result is
        // rounded to float precision.
        return computeDistance( mLatitude, mLongitude, other.getLatitude(), other.getLongitude() );
    }

    /**
     * Returns a JSON array of this api location in GeoJSON compatible format.
     * The first element is the longitude followed by the latitude. If an altitude
     * has been set it will be the third element.
     *
     * @return A JSON array of this location, or {@code null} if it is not valid
     */
    @JsonValue
    public double[] asArray() {
        // Invalid locations serialize as JSON null, not as an array with out-of-range numbers.
        if ( !isValid() ) {
            return null;
        }

        if ( hasAltitude() ) {
            return new double[] { mLongitude, mLatitude, mAltitude };
        }

        return new double[] { mLongitude, mLatitude };
    }

    /**
     * Creates an api location object from the supplied array.
     * The first value of the array is used as the <em>longitude</em>, and the
     * second one as the <em>latitude</em>. The third value in the array
     * - if there is one - is optionally used as the <em>altitude</em>.
     *
     * @param value the api location array, can be {@code null}
     * @return the api location object or {@code null}
     */
    @JsonCreator
    public static ApiLocation create( double[] value ) {
        // Arrays with fewer than two elements give null, not an exception; entries past the third
        // are ignored.
        if ( ( value == null ) || ( value.length < 2 ) ) {
            return null;
        }

        // GeoJSON order is [lon, lat, alt], while the constructor takes (lat, lon, alt), so
        // indexes 1 and 0 are swapped here.
        return new ApiLocation( value[1], value[0], ( value.length > 2 ) ? value[2] : Double.NaN );
    }

    /**
     * Normalizes the longitude into the range of +/-180°.
     * Latitude and altitude are kept as they are.
     *
     * @return the normalized location object
     */
    public ApiLocation normalized() {
        // Steps by 360 until the value lies in [-180, 180]. For example 190 becomes -170 and -540
        // becomes -180. Both bounds stay as given, so 180 and -180 remain distinct. NaN or
        // infinite longitudes would never enter or never leave these loops.
        double longitude = mLongitude;
        while ( longitude < -180.0 ) {
            longitude += 360.0;
        }
        while ( longitude > 180.0 ) {
            longitude -= 360.0;
        }

        // Because newBuilder() is used, latitude and altitude carry over unchanged.
        return this.newBuilder().longitude( longitude ).build();
    }

    /**
     * Default earth radius in meter.
     */
    private static final double WGS84_R_MEAN = 6.37814e6;

    /**
     * Returns a location that is {@code distance} meter away from this location
     * with the azimuth direction {@code bearing} in degree.
     * This is a pretty rough approximation that assumes that the world is round.
     *
     * @param distance distance in meter
     * @param bearing  bearing (direction) in degree
     * @return the new api location
     */
    public ApiLocation destinationPoint( Double distance, Double bearing ) {
        // The spherical formula is used with this radius, not the ellipsoid constants used in
        // computeDistance.
        return destinationPoint( distance, bearing, WGS84_R_MEAN );
    }

    /**
     * Returns a location that is {@code distance} meter away from this location
     * with the direction {@code bearing} in degree.
     * This is a pretty rough approximation that assumes that the world is round.
     *
     * @param distance    distance in meter
     * @param bearing     azimuth direction in degree
     * @param earthRadius mean earth radius in meter
     * @return the new api location
     */
    public ApiLocation destinationPoint( Double distance, Double bearing, Double earthRadius ) {
        // Angular distance in radians, for example 10 km / 6.37814e6 m ≈ 0.001568 rad. A null
        // distance, bearing or radius throws NullPointerException when unboxed.
        double delta = distance / earthRadius;
        double theta = Math.toRadians( bearing );
        double phi1 = Math.toRadians( getLatitude() );
        double lambda1 = Math.toRadians( getLongitude() );

        // Spherical destination formula: phi2 is the latitude reached after travelling delta along
        // initial bearing theta from phi1.
        double phi2 = Math.asin( Math.sin( phi1 ) * Math.cos( delta ) + Math.cos( phi1 ) * Math.sin( delta ) * Math.cos( theta ) );
        // Uses atan2 so the longitude offset keeps the correct sign for any bearing.
        double lambda2 = lambda1 + Math.atan2(
                Math.sin( theta ) * Math.sin( delta ) * Math.cos( phi1 ), Math.cos( delta ) - Math.sin( phi1 ) * Math.sin( phi2 ) );

        double latitude = Math.toDegrees( phi2 );
        double longitude = Math.toDegrees( lambda2 );

        // A new builder is used, so altitude becomes NaN, the builder default, not this
        // location's altitude. The longitude is not normalized and can leave [-180, 180].
        return builder().latitude( latitude ).longitude( longitude ).build();
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        ApiLocation that = (ApiLocation) o;
        // Double.compare treats NaN as equal to NaN, so two locations without altitude compare
        // equal. It treats 0.0 and -0.0 as different.
        return Double.compare( that.mLatitude, mLatitude ) == 0 &&
                Double.compare( that.mLongitude, mLongitude ) == 0 &&
                Double.compare( that.mAltitude, mAltitude ) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash( mLatitude, mLongitude, mAltitude );
    }

    private ApiLocation( Builder builder ) {
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mAltitude = builder.mAltitude;
    }

    /**
     * Creates builder to build {@link ApiLocation} objects.
     *
     * @return the created builder to build {@link ApiLocation}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Turn this object into a builder for another object.
     *
     * @return a new {@link Builder} instance based on the current {@link ApiLocation} object
     */
    public Builder newBuilder() {
        return new Builder( this );
    }

    /**
     * Builder to build {@link ApiLocation} objects.
     */
    public static final class Builder
    {
        private double mLatitude;
        private double mLongitude;
        private double mAltitude = Double.NaN;

        public Builder() {
        }

        public Builder( ApiLocation initialValue ) {
            this.mLatitude = initialValue.mLatitude;
            this.mLongitude = initialValue.mLongitude;
            this.mAltitude = initialValue.mAltitude;
        }

        /**
         * Sets the latitude.
         *
         * @param latitude the latitude
         * @return {@code this}
         */
        public Builder latitude( double latitude ) {
            this.mLatitude = latitude;
            return this;
        }

        /**
         * Sets the longitude.
         *
         * @param longitude the longitude
         * @return {@code this}
         */
        public Builder longitude( double longitude ) {
            this.mLongitude = longitude;
            return this;
        }

        /**
         * Sets the altitude.
         *
         * @param altitude the altitude
         * @return {@code this}
         */
        public Builder altitude( double altitude ) {
            this.mAltitude = altitude;
            return this;
        }

        /**
         * Builds the {@link ApiLocation} object.
         *
         * @return the created {@link ApiLocation} object
         */
        public ApiLocation build() {
            return new ApiLocation( this );
        }
    }

    /**
     * Angles are in degrees. The result is the distance in meters on the WGS84 ellipsoid, computed
     * with Vincenty's inverse formula.
     */
    private static float computeDistance( double latitude1, double longitude1, double latitude2, double longitude2 ) {
        /*
         * This is an implementation of Vincenty's inverse solution
         * of geodesics on the ellipsoid.
         */
        final double EARTH_SEMIMINOR_AXIS = 6356752.3142;
        // Flattening f = 1/298.257223563. REDUCED_LATITUDE_FACTOR below is 1 - f.
        final double EARTH_FLATTENING = 0.0033528106718309896;
        // 1 - flattening
        final double REDUCED_LATITUDE_FACTOR = 0.996647189328169;
        // (a^2 - b^2) / b^2
        final double SECOND_ECCENTRICITY_SQUARED = 0.006739496756586903;
        final double DEG_TO_RAD = Math.PI / 180.0;

        // Reduced latitude tan(U) = (1 - f) * tan(phi). At ±90° the tangent is very large, and
        // atan brings the value back near ±π/2.
        double u1 = Math.atan( REDUCED_LATITUDE_FACTOR * Math.tan( latitude1 * DEG_TO_RAD ) );
        double u2 = Math.atan( REDUCED_LATITUDE_FACTOR * Math.tan( latitude2 * DEG_TO_RAD ) );
        double cosU1 = Math.cos( u1 );
        double cosU2 = Math.cos( u2 );
        double sinU1 = Math.sin( u1 );
        double sinU2 = Math.sin( u2 );
        double cu1cu2 = cosU1 * cosU2;
        double su1su2 = sinU1 * sinU2;

        // Initial guess for lambda is the plain longitude difference. No wrapping is done; sin and
        // cos handle differences beyond ±π.
        double l = longitude2 * DEG_TO_RAD - longitude1 * DEG_TO_RAD;

        double cosX = 0;
        double sinX = 0;
        double cosSinAlpha = 0;
        double cosSinAlpha2 = 0;
        double sinSigma = 0;
        double cosSigma = 0;
        double sigma = 0;
        double sigma2 = 0;
        double a = 0;
        double b = 0;

        // iterate 20 times max until result is precise enough
        for ( int i = 0; i < 20; i++ ) {
            cosX = Math.cos( l );
            sinX = Math.sin( l );
            double t1 = cosU2 * sinX;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosX;
            sinSigma = Math.sqrt( t1 * t1 + t2 * t2 );
            cosSigma = su1su2 + cu1cu2 * cosX;
            sigma = Math.atan2( sinSigma, cosSigma );
            // For coincident points sinSigma is 0, so sinAlpha is forced to 0 instead of dividing
            // by zero.
            double sinAlpha = ( sinSigma == 0 ) ? 0 :
                    cu1cu2 * sinX / sinSigma;
            cosSinAlpha = 1 - sinAlpha * sinAlpha;
            // cos²α is 0 for geodesics along the equator, and cos2σm is then set to 0 as the
            // formula requires.
            cosSinAlpha2 = ( cosSinAlpha == 0 ) ? 0 :
                    cosSigma - 2 * su1su2 / cosSinAlpha;

            double uu = SECOND_ECCENTRICITY_SQUARED * cosSinAlpha;
            a = 1 + uu / 16384
                    * ( 4096 + uu * ( -768 + uu * ( 320 - 175 * uu ) ) );
            b = uu / 1024 * ( 256 + uu * ( -128 + uu * ( 74 - 47 * uu ) ) );

            double c = EARTH_FLATTENING / 16 * cosSinAlpha * ( 4 + EARTH_FLATTENING * ( 4 - 3 * cosSinAlpha ) );
            double cosSigma2M = cosSinAlpha2 * cosSinAlpha2;
            sigma2 = b * sinSigma * ( cosSinAlpha2 + b * 0.25 * ( cosSigma * ( -1 + 2 * cosSigma2M ) -
                    b / 6 * cosSinAlpha2 * ( -3 + 4 * sinSigma * sinSigma ) * ( -3 + 4 * cosSigma2M ) ) );

            double lambdaP = l;
            l = longitude2 * DEG_TO_RAD - longitude1 * DEG_TO_RAD + ( 1 - c ) * EARTH_FLATTENING * sinAlpha * ( sigma + c * sinSigma * ( cosSinAlpha2 + c * cosSigma * ( -1 + 2 * cosSinAlpha2 * cosSinAlpha2 ) ) );

            // Relative change of lambda between iterations. When both longitudes are equal, l can
            // be 0 and this becomes NaN. The test then fails, and the loop runs all 20 passes.
            double lambdaBy2PiDiff = ( l - lambdaP ) / l;

            if ( Math.abs( lambdaBy2PiDiff ) < 1.0e-12 ) {
                break;
            }
        }

        // After 20 passes without convergence, as with nearly antipodal points, the last iterate
        // is used as it stands.
        return (float) ( EARTH_SEMIMINOR_AXIS * a * ( sigma - sigma2 ) );
    }
}
