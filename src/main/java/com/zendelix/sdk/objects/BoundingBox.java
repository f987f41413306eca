package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Objects;

/**
 * A class to represent a square bounding box entity.
 */
public class BoundingBox
        implements Validatable
{
    /**
     * The corners are not checked at construction. Either one may be null, or southwest may be
     * east of northeast when the box crosses the 180° line.
     */
    private final ApiLocation mSouthWest;
    private final ApiLocation mNorthEast;

    /**
     * Creates a bounding box.
     *
     * @param southWest southwest location
     * @param northEast northeast location
     */
    public BoundingBox( ApiLocation southWest, ApiLocation northEast ) {
        this.mSouthWest = southWest;
        this.mNorthEast = northEast;
    }

    /**
     * Creates a bounding box.
     *
     * @param southWestLatitude  the southwest latitude
     * @param southWestLongitude the southwest longitude
     * @param northEastLatitude  the northeast latitude
     * @param northEastLongitude the northeast longitude
     */
    public BoundingBox( double southWestLatitude, double southWestLongitude, double northEastLatitude, double northEastLongitude ) {
        // These corners get NaN altitude from the two-argument constructor. Unlike
        // Builder.build(), this constructor does not normalize.
        mSouthWest = new ApiLocation( southWestLatitude, southWestLongitude );
        mNorthEast = new ApiLocation( northEastLatitude, northEastLongitude );
    }

    /**
     * Returns {@code true} when the southwest and northeast location are valid.
     *
     * @return {@code true} when the southwest and northeast location are valid
     */
    @Override
    public boolean isValid() {
        // Null corners count as invalid rather than throwing here. Most other methods assume valid
        // corners.
        return mSouthWest != null && mSouthWest.isValid() && mNorthEast != null && mNorthEast.isValid();
    }

    /**
     * @return The {@link ApiLocation} of the southwest corner
     */
    public ApiLocation getSouthWest() {
        return mSouthWest;
    }

    /**
     * @return The {@link ApiLocation} of the northeast corner
     */
    public ApiLocation getNorthEast() {
        return mNorthEast;
    }

    /**
     * @return The absolute difference of the latitude values of the southwest and northeast corner
     */
    public double getLatitudeSpan() {
        // Returns 0 for invalid boxes, so isEmptySpan() is true for them.
        return this.isValid() ? Math.abs( mNorthEast.getLatitude() - mSouthWest.getLatitude() ) : 0.0d;
    }

    /**
     * @return The absolute difference of the longitude values of the southwest and northeast corner
     */
    public double getLongitudeSpan() {
        // This is the raw difference. A box crossing the 180° line, such as 170 to -170, reports
        // 340 rather than 20.
        return this.isValid() ? Math.abs( mNorthEast.getLongitude() - mSouthWest.getLongitude() ) : 0.0d;
    }

    /**
     * @return {@code true} if the latitude or longitude span is zero
     */
    public boolean isEmptySpan() {
        return getLongitudeSpan() == 0.0d || getLatitudeSpan() == 0.0d;
    }

    /**
     * @return An {@link ApiLocation} calculated from the bounding box
     */
    public ApiLocation getCenter() {
        // Throws NullPointerException when a corner is null, because normalized() reads both
        // corners.
        BoundingBox boundingBox = this.normalized();

        // Longitudes may cross the 180° line, so we use the span between
        // southwest and northeast

        double centerLongitude = boundingBox.getSouthWest().getLongitude();
        double northEastLongitude = boundingBox.getNorthEast().getLongitude();
        // Unwraps northeast to the east of southwest. With SW 170 and NE -170, NE becomes 190, the
        // midpoint is 180, and normalized() leaves it at 180.
        while ( northEastLongitude < centerLongitude ) {
            northEastLongitude += 360;
        }

        centerLongitude += ( northEastLongitude - centerLongitude ) / 2;

        double centerLatitude = boundingBox.getSouthWest().getLatitude() +
                ( boundingBox.getNorthEast().getLatitude() - boundingBox.getSouthWest().getLatitude() ) / 2;

        // The center is built without altitude, so it gets NaN, the builder default.
        return ApiLocation.builder()
                .latitude( centerLatitude )
                .longitude( centerLongitude )
                .build()
                .normalized();
    }

    /**
     * @return A normalized bounding box. The resulting bounding box is used for the calculation
     * of intersections, containments among others. See
     * {@link com.zendelix.sdk.objects.ApiLocation#normalized()} for details
     */
    public BoundingBox normalized() {
        // Any box 360° or wider collapses to the full [-180, 180] longitude range. Without this,
        // normalizing each corner could make them equal, such as -180 and 180 both staying put, or
        // reorder them.
        if ( ( mNorthEast.getLongitude() - mSouthWest.getLongitude() ) >= 360D ) {
            return BoundingBox.builder()
                    .southWest( ApiLocation.builder()
                            .latitude( mSouthWest.getLatitude() )
                            .longitude( -180D )
                            .build() )
                    .northEast( ApiLocation.builder()
                            .latitude( mNorthEast.getLatitude() )
                            .longitude( 180D )
                            .build() )
                    .build();
        }

        // Goes through Builder.build(), which returns null for an invalid result. Callers that
        // dereference the returned box then throw.
        return BoundingBox.builder()
                .southWest( mSouthWest.normalized() )
                .northEast( mNorthEast.normalized() )
                .build();
    }

    /**
     * Determines if an {@link ApiLocation} is - in geographical terms - contained with the bounding box.
     *
     * @param location an {@link ApiLocation}.
     * @return {@code true} if the {@link ApiLocation} is contained within the bounding box, or if it is lying on its border
     */
    public boolean contains( ApiLocation location ) {
        // Normalize both
        BoundingBox boundingBox = this.normalized();
        // The parameter is reassigned to its normalized copy. The caller's object is not changed.
        location = location.normalized();

        // Check if the bounding box crosses the 180° line (southwest > northeast)  or not

        if ( boundingBox.mSouthWest.getLongitude() > boundingBox.mNorthEast.getLongitude() ) {
            // left is from southwest to 180°
            // right is from -180° to northeast

            BoundingBox left = BoundingBox.builder()
                    .southWest( boundingBox.mSouthWest )
                    .northEast( ApiLocation.builder()
                            .latitude( boundingBox.mNorthEast.getLatitude() )
                            .longitude( 180D )
                            .build() )
                    .build();

            // Split the box into two boxes that do not cross the 180° line, one on each side. Each
            // half is then tested with the plain range check.
            BoundingBox right = BoundingBox.builder()
                    .southWest( ApiLocation.builder()
                            .latitude( boundingBox.mSouthWest.getLatitude() )
                            .longitude( -180D )
                            .build() )
                    .northEast( boundingBox.mNorthEast )
                    .build();

            // The builder returns null for invalid halves, so those halves are skipped.
            return ( left != null && left.contains( location ) ) || ( right != null && right.contains( location ) );
        }

        // No need to check for longitudes crossing the 180° line here

        return ( location.getLatitude() >= boundingBox.mSouthWest.getLatitude() ) &&
                ( location.getLatitude() <= boundingBox.mNorthEast.getLatitude() ) &&
                ( location.getLongitude() >= boundingBox.mSouthWest.getLongitude() ) &&
                ( location.getLongitude() <= boundingBox.mNorthEast.getLongitude() );
    }

    /**
     * Determines if a {@link BoundingBox} is - in geographical terms - contained with another bounding box.
     *
     * @param boundingBox another bounding box.
     * @return {@code true} if the {@link BoundingBox} is contained within another one, or if it is lying on their borders
     */
    public boolean contains( BoundingBox boundingBox ) {
        // Even when the approach is brute-force and trivial, a lot of special cases
        // involving the 180° longitude are hidden here ...

        boolean southWestContained = this.contains( boundingBox.mSouthWest );
        // Only the two corners are tested. A box that crosses the 180° line can pass even when its
        // interior covers longitudes outside this box.
        boolean northEastContained = this.contains( boundingBox.mNorthEast );
        return ( southWestContained && northEastContained );
    }

    /**
     * Returns the intersection of this bounding box with another one.
     *
     * @param boundingBox A {@link BoundingBox} or {@code null}
     * @return A {@link BoundingBox} containing the intersection rectangle of both, {@code this} and {@code boundingBox},
     * see {@link #normalized()} for details
     */
    public BoundingBox intersect( BoundingBox boundingBox ) {
        // Each side is normalized before the checks. If this box has null corners, normalized()
        // throws before the validity check is reached.
        BoundingBox thisBoundingBox = this.normalized();
        BoundingBox anotherBoundingBox = ( boundingBox != null ) ? boundingBox.normalized() : null;

        // An invalid side works as "no constraint": the other box is returned as it is, and that
        // may be null.
        if ( thisBoundingBox == null || !thisBoundingBox.isValid() ) {
            return anotherBoundingBox;
        }
        if ( anotherBoundingBox == null || !anotherBoundingBox.isValid() ) {
            return thisBoundingBox;
        }

        // Only the box that crosses the 180° line is split. Each recursive call then gets a box
        // that does not cross it, which ends the recursion.
        if ( thisBoundingBox.mSouthWest.getLongitude() > thisBoundingBox.mNorthEast.getLongitude() ) {
            BoundingBox left = BoundingBox.builder()
                    .southWest( thisBoundingBox.mSouthWest )
                    .northEast( ApiLocation.builder()
                            .latitude( thisBoundingBox.mNorthEast.getLatitude() )
                            .longitude( 180D )
                            .build() )
                    .build();
            BoundingBox right = BoundingBox.builder()
                    .southWest( ApiLocation.builder()
                            .latitude( thisBoundingBox.mSouthWest.getLatitude() )
                            .longitude( -180D )
                            .build() )
                    .northEast( thisBoundingBox.mNorthEast )
                    .build();

            // left and right are null when the builder rejects them as invalid.
            BoundingBox intersection1 = left != null ? left.intersect( anotherBoundingBox ) : null;
            BoundingBox intersection2 = right != null ? right.intersect( anotherBoundingBox ) : null;

            // When the other box overlaps both halves, the result is stitched back into one box
            // that crosses the 180° line. Its western edge comes from the left piece and its
            // eastern edge from the right piece.
            if ( intersection1 != null && intersection2 != null ) {
                return BoundingBox.builder()
                        .southWest( intersection1.getSouthWest() )
                        .northEast( intersection2.getNorthEast() )
                        .build();
            }
            else if ( intersection1 != null ) {
                return intersection1;
            }
            else if ( intersection2 != null ) {
                return intersection2;
            }
        }
        else if ( anotherBoundingBox.mSouthWest.getLongitude() > anotherBoundingBox.mNorthEast.getLongitude() ) {
            // Same split as above, applied to the other box when only it crosses the 180° line.
            BoundingBox left = BoundingBox.builder()
                    .southWest( anotherBoundingBox.mSouthWest )
                    .northEast( ApiLocation.builder()
                            .latitude( anotherBoundingBox.mNorthEast.getLatitude() )
                            .longitude( 180D )
                            .build() )
                    .build();
            BoundingBox right = BoundingBox.builder()
                    .southWest( ApiLocation.builder()
                            .latitude( anotherBoundingBox.mSouthWest.getLatitude() )
                            .longitude( -180D )
                            .build() )
                    .northEast( anotherBoundingBox.mNorthEast )
                    .build();

            // If left or right is null, intersect() returns thisBoundingBox, not null, so a
            // missing half counts as full overlap.
            BoundingBox intersection1 = thisBoundingBox.intersect( left );
            BoundingBox intersection2 = thisBoundingBox.intersect( right );

            if ( intersection1 != null && intersection2 != null ) {
                return BoundingBox.builder()
                        .southWest( intersection1.getSouthWest() )
                        .northEast( intersection2.getNorthEast() )
                        .build();
            }
            else if ( intersection1 != null ) {
                return intersection1;
            }
            else if ( intersection2 != null ) {
                return intersection2;
            }
        }
        else {
            // This just checks for top, left, bottom and right
            if ( (
                         thisBoundingBox.mSouthWest.getLongitude() <= anotherBoundingBox.mNorthEast.getLongitude() ) &&
                         ( thisBoundingBox.mNorthEast.getLongitude() >= anotherBoundingBox.mSouthWest.getLongitude() ) &&
                         ( thisBoundingBox.mSouthWest.getLatitude() <= anotherBoundingBox.mNorthEast.getLatitude() ) &&
                         ( thisBoundingBox.mNorthEast.getLatitude() >= anotherBoundingBox.mSouthWest.getLatitude() ) ) {

                // The intersection spans from the larger southwest values to the smaller northeast values
                return BoundingBox.builder()
                        .southWest( ApiLocation.builder()
                                .latitude( Math.max( thisBoundingBox.mSouthWest.getLatitude(),
                                        anotherBoundingBox.mSouthWest.getLatitude() ) )
                                .longitude( Math.max( thisBoundingBox.mSouthWest.getLongitude(),
                                        anotherBoundingBox.mSouthWest.getLongitude() ) )
                                .build() )
                        .northEast( ApiLocation.builder()
                                .latitude( Math.min( thisBoundingBox.mNorthEast.getLatitude(),
                                        anotherBoundingBox.mNorthEast.getLatitude() ) )
                                .longitude( Math.min( thisBoundingBox.mNorthEast.getLongitude(),
                                        anotherBoundingBox.mNorthEast.getLongitude() ) )
                                .build() )
                        .build();
            }
        }

        // Reached when nothing overlaps, or when both pieces of a split box came back null.
        return null;
    }

    /**
     * Determines if a {@link BoundingBox} intersects with another one.
     *
     * @param boundingBox another bounding box.
     * @return {@code true} if the {@link BoundingBox} intersects with another one
     */
    public boolean intersects( BoundingBox boundingBox ) {
        // Invalid or null inputs never intersect. This differs from intersect(), which treats them
        // as "no constraint".
        if ( !isValid() || boundingBox == null || !boundingBox.isValid() ) {
            return false;
        }

        BoundingBox thisBoundingBox = this.normalized();
        BoundingBox anotherBoundingBox = boundingBox.normalized();

        // The split logic matches intersect(). The boxes are normalized first, so each test for
        // crossing the 180° line works on [-180, 180] longitudes.
        if ( thisBoundingBox.mSouthWest.getLongitude() > thisBoundingBox.mNorthEast.getLongitude() ) {
            BoundingBox left = BoundingBox.builder()
                    .southWest( thisBoundingBox.mSouthWest )
                    .northEast( ApiLocation.builder()
                            .latitude( thisBoundingBox.mNorthEast.getLatitude() )
                            .longitude( 180D )
                            .build() )
                    .build();
            BoundingBox right = BoundingBox.builder()
                    .southWest( ApiLocation.builder()
                            .latitude( thisBoundingBox.mSouthWest.getLatitude() )
                            .longitude( -180D )
                            .build() )
                    .northEast( thisBoundingBox.mNorthEast )
                    .build();

            // Only this box is split. The recursive call then handles the case where
            // anotherBoundingBox also crosses the 180° line.
            return ( left != null && left.intersects( anotherBoundingBox ) )
                    || ( right != null && right.intersects( anotherBoundingBox ) );
        }
        else if ( anotherBoundingBox.mSouthWest.getLongitude() > anotherBoundingBox.mNorthEast.getLongitude() ) {
            BoundingBox left = BoundingBox.builder()
                    .southWest( anotherBoundingBox.mSouthWest )
                    .northEast( ApiLocation.builder()
                            .latitude( anotherBoundingBox.mNorthEast.getLatitude() )
                            .longitude( 180D )
                            .build() )
                    .build();
            BoundingBox right = BoundingBox.builder()
                    .southWest( ApiLocation.builder()
                            .latitude( anotherBoundingBox.mSouthWest.getLatitude() )
                            .longitude( -180D )
                            .build() )
                    .northEast( anotherBoundingBox.mNorthEast )
                    .build();

            // intersects(null) returns false, so a half rejected by the builder simply does not
            // match.
            return intersects( left ) || intersects( right );
        }
        else {
            // This just checks for top, left, bottom and right
            return ( thisBoundingBox.mSouthWest.getLongitude() <= anotherBoundingBox.mNorthEast.getLongitude() ) &&
                    ( thisBoundingBox.mNorthEast.getLongitude() >= anotherBoundingBox.mSouthWest.getLongitude() ) &&
                    ( thisBoundingBox.mSouthWest.getLatitude() <= anotherBoundingBox.mNorthEast.getLatitude() ) &&
                    ( thisBoundingBox.mNorthEast.getLatitude() >= anotherBoundingBox.mSouthWest.getLatitude() );
        }
    }

    /**
     * Returns a JSON array of this bounding box in GeoJSON compatible format.
     * From the GeoJSON spec:
     * "The value of the bbox member is an array of length 2*n where n is the number of dimensions represented in the contained geometries,
     * with all axes of the most southwesterly point followed by all axes of the more northeasterly point.
     * The axes order of a bbox follows the axes order of geometries."
     * <p>
     * If you need the {@code {w, s, e, n}} format, use {@link #asFlatArray()}
     *
     * @return A JSON array of this bounding box
     */
    @JsonValue
    public double[][] asArray() {
        // This also keeps mSouthWest.asArray() from returning null inside the result.
        if ( !isValid() ) {
            return null;
        }

        // Each corner is [lon, lat] or [lon, lat, alt]. Altitude is written only when it is set.
        return new double[][] {
                mSouthWest.asArray(), mNorthEast.asArray()
        };
    }

    /**
     * Returns a JSON array of this bounding box in the {@code {w, s, e, n}} format.
     *
     * @return array in the {@code {w, s, e, n}} format
     */
    @JsonIgnore
    public double[] asFlatArray() {
        // Altitudes are dropped. A box crossing the 180° line gives w greater than e.
        if ( !isValid() ) {
            return null;
        }

        return new double[] {
                // West
                mSouthWest.getLongitude(),

                // South
                mSouthWest.getLatitude(),

                // East
                mNorthEast.getLongitude(),

                // North
                mNorthEast.getLatitude()
        };
    }

    /**
     * Creates a bounding box instance from an array in GeoJSON compatible format.
     * From the GeoJSON spec:
     * "The value of the bbox member is an array of length 2*n where n is the number of dimensions represented in the contained geometries,
     * with all axes of the most southwesterly point followed by all axes of the more northeasterly point.
     * The axes order of a bbox follows the axes order of geometries."
     *
     * @param value An array of length 2: {@code [ApiLocation, ApiLocation]}
     * @return a {@link BoundingBox} or null
     */
    @JsonCreator
    public static BoundingBox create( double[][] value ) {
        // The result is not normalized, and corners that are present but out of range are kept;
        // isValid() then reports them.
        if ( value != null && value.length == 2 ) {
            ApiLocation southWest = ApiLocation.create( value[0] );
            ApiLocation northEast = ApiLocation.create( value[1] );

            if ( southWest != null && northEast != null ) {
                return new BoundingBox( southWest, northEast );
            }
        }

        return null;
    }

    /**
     * Creates a bounding box instance from an array in the {@code {w, s, e, n}} format.
     *
     * @param value An array of length 4: {@code [w, s, e, n]}
     * @return a {@link BoundingBox} or null
     */
    public static BoundingBox create( double[] value ) {
        // In [w, s, e, n] order, each pair is already [lon, lat], matching ApiLocation.create's
        // order.
        if ( value != null && value.length == 4 ) {
            ApiLocation southWest = ApiLocation.create( new double[] { value[0], value[1] } );
            ApiLocation northEast = ApiLocation.create( new double[] { value[2], value[3] } );

            if ( southWest != null && northEast != null ) {
                return new BoundingBox( southWest, northEast );
            }
        }

        return null;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        BoundingBox that = (BoundingBox) o;
        // Compared corner by corner on the raw values. The same area written as 180 or -180
        // compares unequal.
        return Objects.equals( mSouthWest, that.mSouthWest ) &&
                Objects.equals( mNorthEast, that.mNorthEast );
    }

    @Override
    public int hashCode() {
        return Objects.hash( mSouthWest, mNorthEast );
    }

    /**
     * Copies the builder's fields directly. Validation and padding happen only in Builder.build().
     */
    private BoundingBox( Builder builder ) {
        mSouthWest = builder.mSouthWest;
        mNorthEast = builder.mNorthEast;
    }

    /**
     * Creates builder to build {@link BoundingBox} objects.
     *
     * @return the created builder to build {@link BoundingBox}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Turn this object into a builder for another object.
     *
     * @return a new {@link Builder} instance based on the current {@link BoundingBox} object
     */
    public Builder newBuilder() {
        return new Builder( this );
    }

    /**
     * Builder to build {@link BoundingBox} objects.
     */
    public static final class Builder
    {
        private ApiLocation mSouthWest;
        private ApiLocation mNorthEast;
        /**
         * Padding is not read from an existing box. newBuilder() leaves it null.
         */
        private long[] mPadding;

        public Builder() {
        }

        /**
         * Padding is not copied, because BoundingBox stores none.
         */
        public Builder( BoundingBox initialValue ) {
            this.mSouthWest = initialValue.mSouthWest;
            this.mNorthEast = initialValue.mNorthEast;
        }

        /**
         * Sets the southwest corner.
         *
         * @param southWest the southwest location
         * @return {@code this}
         */
        public Builder southWest( ApiLocation southWest ) {
            this.mSouthWest = southWest;
            return this;
        }

        /**
         * Sets the northeast corner.
         *
         * @param northEast the northeast location
         * @return {@code this}
         */
        public Builder northEast( ApiLocation northEast ) {
            this.mNorthEast = northEast;
            return this;
        }

        /**
         * Sets the corners from a list of {@link ApiLocation} objects.
         * Invalid locations and locations at 0/0 are ignored.
         *
         * @param points a list with location points
         * @return {@code this}
         */
        public Builder points( List<ApiLocation> points ) {
            // Longitude bounds are trickier than latitude bounds, as the -180/180 problem may occur.
            // Bounds are collected separately for positive and negative longitudes, and the
            // combination with the smaller span is used. In case the box crosses the 180° line,
            // western will be east of eastern.

            boolean validBounds = false;

            // Starting extremes are inverted so the first accepted point overwrites them.
            // westernBounds staying at 180 means "no point with lon >= 0", and westernBounds2
            // staying at 180 means "no point with lon < 0".
            double westernBounds = 180d;
            double easternBounds = -180d;
            double westernBounds2 = 180d;
            double easternBounds2 = -180d;
            double southernBounds = 90d;
            double northernBounds = -90d;

            for ( ApiLocation loc : points ) {
                // Null, invalid and (0, 0) points are skipped. If none remain, the corners keep
                // their earlier values.
                if ( loc != null && loc.isValid() && ( loc.getLatitude() != 0 || loc.getLongitude() != 0 ) ) {
                    double lon = loc.getLongitude();
                    double lat = loc.getLatitude();

                    if ( lon >= 0 ) {
                        westernBounds = Math.min( lon, westernBounds );
                        easternBounds = Math.max( lon, easternBounds );
                    }
                    else {
                        westernBounds2 = Math.min( lon, westernBounds2 );
                        easternBounds2 = Math.max( lon, easternBounds2 );
                    }

                    southernBounds = Math.min( lat, southernBounds );
                    northernBounds = Math.max( lat, northernBounds );

                    validBounds = true;
                }
            }

            // When there are only negative longitudes, the negative bounds are already correct and
            // nothing changes.
            if ( westernBounds != 180D ) {
                if ( westernBounds2 == 180D ) {
                    // Only positive longitudes
                    westernBounds2 = westernBounds;
                    easternBounds2 = easternBounds;
                }
                else if ( !( westernBounds - easternBounds2 < westernBounds2 - easternBounds + 360D ) ) {
                    // Crossing the 180° line gives the smaller span
                    westernBounds2 = westernBounds;
                }
                else {
                    // Otherwise the box crosses 0°. West comes from the negative side and east
                    // from the positive side.
                    easternBounds2 = easternBounds;
                }
            }

            if ( validBounds ) {
                // Corners get altitude NaN, the builder default.
                this.mSouthWest = ApiLocation.builder()
                        .latitude( southernBounds )
                        .longitude( westernBounds2 ).build();
                this.mNorthEast = ApiLocation.builder()
                        .latitude( northernBounds )
                        .longitude( easternBounds2 ).build();
            }

            return this;
        }

        /**
         * Sets the padding values (in meter) that will be applied to the borders of the box.
         * The same padding value of {@code padding} will be used for all four directions.
         *
         * @param padding padding value in meter
         * @return {@code this}
         */
        public Builder padding( long padding ) {
            // Negative or zero values are accepted but ignored in build().
            return this.padding( new long[] { padding, padding, padding, padding } );
        }

        /**
         * Sets the padding values (in meter) that will be applied to the borders of the box.
         * The padding values {@code [western, northern, eastern, southern]}
         * will define the amount of extra space that will be added to each direction.
         *
         * @param padding the padding array {@code [western, northern, eastern, southern]}
         * @return {@code this}
         */
        public Builder padding( long[] padding ) {
            // The array is stored by reference. It is used only when it has exactly four entries;
            // any other length is silently ignored.
            this.mPadding = padding;
            return this;
        }

        /**
         * Builds the {@link BoundingBox} object.
         * <p>
         * Longitudes of both corners will be normalized into the range of +/-180°.
         * <p>
         * If {@code this} is not a valid {@link BoundingBox}, {@code null} will be returned.
         *
         * @return the created {@link BoundingBox} object
         */
        public BoundingBox build() {
            // Normalization comes first, so the padding offsets are applied to longitudes already
            // in [-180, 180].
            if ( mSouthWest != null ) {
                mSouthWest = mSouthWest.normalized();
            }
            if ( mNorthEast != null ) {
                mNorthEast = mNorthEast.normalized();
            }

            ApiLocation southWest = mSouthWest;
            ApiLocation northEast = mNorthEast;

            // The padding values are meters for each of the directions.
            // The southwest latitude is used for converting longitude distances.
            if ( mPadding != null && mPadding.length == 4 ) {
                if ( mSouthWest != null && mSouthWest.isValid() && mNorthEast != null && mNorthEast.isValid() ) {
                    double latMin = mSouthWest.getLatitude();

                    // About 111 km per degree of latitude. A degree of longitude is scaled by
                    // cos(latitude): at 60° it is about 55.5 km, so 1000 m of west padding moves
                    // the edge by about 0.018°.
                    double kmDegreeLat = 111d;
                    // Near ±90° this value approaches 0, and westDegree grows very large. The
                    // isValid() guards below then keep the unpadded corner.
                    double kmDegreeLon = kmDegreeLat * Math.cos( Math.PI * latMin / 180d );

                    // Order: West, North, East, South
                    // Meters to degrees:

                    if ( mPadding[0] > 0 ) {
                        double west = mPadding[0] / 1000d;
                        double westDegree = west / kmDegreeLon;
                        ApiLocation padded = southWest.newBuilder()
                                .longitude( southWest.getLongitude() - westDegree )
                                .build();
                        // Padding that would push the corner out of range is dropped completely,
                        // not clamped. For example, a west edge at -179.99 stays as it is.
                        southWest = padded.isValid() ? padded : southWest;
                    }
                    if ( mPadding[1] > 0 ) {
                        double north = mPadding[1] / 1000d;
                        double northDegree = north / kmDegreeLat;
                        ApiLocation padded = northEast.newBuilder()
                                .latitude( northEast.getLatitude() + northDegree )
                                .build();
                        northEast = padded.isValid() ? padded : northEast;
                    }
                    if ( mPadding[2] > 0 ) {
                        double east = mPadding[2] / 1000d;
                        double eastDegree = east / kmDegreeLon;
                        ApiLocation padded = northEast.newBuilder()
                                .longitude( northEast.getLongitude() + eastDegree )
                                .build();
                        northEast = padded.isValid() ? padded : northEast;
                    }
                    if ( mPadding[3] > 0 ) {
                        double south = mPadding[3] / 1000d;
                        double southDegree = south / kmDegreeLat;
                        ApiLocation padded = southWest.newBuilder()
                                .latitude( southWest.getLatitude() - southDegree )
                                .build();
                        southWest = padded.isValid() ? padded : southWest;
                    }
                }
            }

            // Padding can move longitudes out of [-180, 180] only when isValid() rejects the
            // result, so the normalized state is kept.
            BoundingBox boundingBox = new BoundingBox( southWest, northEast );

            // Invalid boxes, including those with missing corners, are reported as null rather
            // than as an object.
            if ( !boundingBox.isValid() ) {
                return null;
            }

            return boundingBox;
        }
    }
}
