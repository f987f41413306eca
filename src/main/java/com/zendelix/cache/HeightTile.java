/*
 * Base for a grid of height samples addressed by coordinates: parseHeader sets start, step and
 * coordinate system from a JSON header, and subclasses supply sample values and grid size.
 * getHeight first projects coordinates in the header country's grid to latitude and longitude when
 * the tile does not use GPS coordinates, then uses nearest-sample or bilinear lookup. Lookups that
 * reach the grid and touch refresh lastAccess, which HeightTileCache compares against its idle
 * limit.
 */
package com.zendelix.cache;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HeightTile implements com.zendelix.elevation.Tile {

    protected long lastAccess = -1;
    private double originX;
    private double originY;
    protected String key;
    protected double startX, startY, endX, endY, stepX, stepY;
    protected boolean usesGpsCoordinates;
    protected short country;
    protected JSONObject header;

    public HeightTile(String key, double originX, double originY) {
        lastAccess = System.currentTimeMillis();
        this.originX = originX;
        this.originY = originY;
        this.key = key;
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Decodes with the platform default charset; returns null when reading fails or the text is
     * not valid JSON.
     */
    protected static JSONObject readJson(InputStream is) {
        byte[] bytes = HeightUtils.readAllBytes(is);
        if (bytes == null) {
            return null;
        }
        try {
            String json = new String(bytes);
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fields are set in order, so a missing key leaves earlier fields set but header null, and
     * both lookups then return NaN for every point.
     */
    protected void parseHeader(JSONObject head) {
        try {
            this.startX = head.getDouble("start_x");
            this.startY = head.getDouble("start_y");
            this.endX = head.getDouble("end_x");
            this.endY = head.getDouble("end_y");
            this.stepX = head.getDouble("step_x");
            this.stepY = head.getDouble("step_y");
            this.country = (short) head.getInt("country");
            this.usesGpsCoordinates = head.getBoolean("uses_gps_coordinates");
            this.header = head;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getHeight(double x, double y, boolean interpolate) {
        if (usesGpsCoordinates) {
            return heightAt(x, y, interpolate);
        } else {
            com.zendelix.geo2.GeoProjection proxy = com.zendelix.geo2.GeoSystem.getInstance();

            // convert from the country's grid into GPS coordinates first
            com.zendelix.geo2.MutableGeoPoint p = proxy.projectCoordinate(x, y, proxy.lookupProjection(country));
            // The projected latitude is passed as x and the longitude as y.
            return heightAt(p.latitude, p.longitude, interpolate);
        }
    }

    /**
     * Maps the point to fractional grid indices and blends the four surrounding samples. Example:
     * startX 10, stepX 0.5 and x 11.3 give dx 2.6, column 2 and weight 0.6 toward column 3. On the
     * last row or column the missing neighbours repeat the edge sample.
     */
    private double bilinearHeight(double x, double y) {
        if (this.header == null) {
            return Double.NaN;
        }

        double dx = (x - this.startX) / this.stepX;
        double dy = (y - this.startY) / this.stepY;

        int x0 = (int) Math.floor(dx), y0 = (int) Math.floor(dy);
        int cx = getColumns(), cy = getRows();

        if (x0 < 0 || y0 < 0 || x0 >= cx || y0 >= cy) {
            return Double.NaN;
        }

        double chl = getValue(x0, y0);
        double chr, cll, clr;

        cy--;
        if (y0 >= cy) {
            clr = cll = chl;
        } else {
            cll = getValue(x0, y0 + 1);
            clr = cll;
        }

        cx--;
        if (x0 >= cx) {
            chr = chl;
            clr = cll;
        } else {
            chr = getValue(x0 + 1, y0);
            if (y0 < cy) {
                clr = getValue(x0 + 1, y0 + 1);
            } else {
                clr = chr;
            }
        }

        // A NaN in row y0 is replaced by the sample in row y0+1; if the row y0 blend is still NaN
        // the row y0+1 blend is used alone, and a NaN row y0+1 blend leaves the row y0 result
        // unweighted.
        chl = Double.isNaN(chl) ? cll : chl;
        chr = Double.isNaN(chr) ? clr : chr;

        dx -= x0;
        dy -= y0;

        double val = (1 - dx) * chl + dx * chr;
        double valU = (1 - dx) * cll + dx * clr;
        if (Double.isNaN(val)) {
            val = valU;
        } else if (!Double.isNaN(valU)) {
            val = (1 - dy) * val + dy * valU;
        }

        lastAccess = System.currentTimeMillis();
        return val;
    }

    private double nearestHeight(double x, double y) {
        if (this.header == null) {
            return Double.NaN;
        }

        double dx = (x - this.startX) / this.stepX;
        double dy = (y - this.startY) / this.stepY;

        int cx = getColumns(), cy = getRows();
        // Rounds to the nearest sample; an index equal to the count, as when dx 99.6 rounds to 100
        // on a 100-column grid, becomes the last sample, and anything else outside the grid gives
        // NaN.
        int x0 = (int) Math.round(dx), y0 = (int) Math.round(dy);

        if (x0 == cx) {
            x0 -= 1;
        }
        if (y0 == cy) {
            y0 -= 1;
        }

        if (x0 < 0 || y0 < 0 || x0 >= cx || y0 >= cy) {
            return Double.NaN;
        }

        double val = getValue(x0, y0);
        lastAccess = System.currentTimeMillis();

        return val;
    }

    private double heightAt(double x, double y, boolean interpolate) {
        if (interpolate) {
            return bilinearHeight(x, y);
        } else {
            return nearestHeight(x, y);
        }
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void touch() {
        this.lastAccess = System.currentTimeMillis();
    }

    // a tile covers 0.2 in each direction from its origin
    public boolean contains(final double x, final double y) {
        // Bounds are inclusive, so a point on a shared edge matches two adjacent tiles.
        return x >= originX && x <= originX + 0.2 && y >= originY && y <= originY + 0.2;
    }

    protected abstract double getValue(int x, int y);

    protected abstract int getRows();

    protected abstract int getColumns();
}
