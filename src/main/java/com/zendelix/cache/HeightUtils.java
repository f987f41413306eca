/*
 * Static helpers: solveDistance samples terrain along the line between two positions, and
 * readAllBytes drains a stream into an array.
 */
package com.zendelix.cache;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class HeightUtils {

    /**
     * Steps from l1 toward l2 by dis raised to exp, so exp 2 gives offsets 1, 4, 9, 16, and
     * subtracts a straight line's altitude from a1 toward a2 from the terrain, interpolating only
     * for the first nine steps. Returns the largest difference, stopping once da reaches distance
     * minus under or a difference exceeds over; equal altitudes make fact infinite, keeping the
     * line flat at a1.
     */
    public static double solveDistance(Location l1, double a1, Location l2, double a2, double over, double under, double exp) {
        double bearing = Math.toRadians(l1.bearingTo(l2));
        double distance = l1.distanceTo(l2);
        double fact = distance / Math.abs(a1 - a2);
        boolean going_up = a2 > a1;
        double res = Double.NaN, dis = 0;
        com.zendelix.geo2.MutableGeoPoint point = new com.zendelix.geo2.MutableGeoPoint();

        do {
            dis += 1.0;
            point.setCoordinates(l1.getLatitude(), l1.getLongitude());

            if (exp == 2.0) {
                point.offset(bearing, dis * dis);
            } else {
                point.offset(bearing, Math.pow(dis, exp));
            }

            double elevation = ElevationService.getInstance().getElevation(point.latitude, point.longitude, dis < 10);

            double da = com.zendelix.geo2.GeoProjection.haversineDistanceDegrees(point.latitude, point.longitude, l1.getLatitude(), l1.getLongitude());
            double ea = da / fact;
            double height = going_up ? a1 + ea : a1 - ea;
            double result = elevation - 0 - height;

            boolean increasing = true;
            if (!Double.isNaN(over) && result > over) {
                increasing = false;
            }

            if (Double.isNaN(res) || result > res) {
                res = result;
            }

            if (!(da < distance - under) || !increasing) {
                break;
            }
        } while (true);

        return res;
    }

    /**
     * Reads 16 KiB chunks until end of stream, which on a ZipInputStream is the current entry's
     * end; any exception gives null, and the stream stays open.
     */
    protected static byte[] readAllBytes(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int len = 0;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
