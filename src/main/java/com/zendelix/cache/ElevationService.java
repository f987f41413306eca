package com.zendelix.cache;

import android.content.Context;
import android.location.Location;

import androidx.core.util.Pair;

import com.zendelix.elevation.RequestCoalescer;
import com.zendelix.elevation.StoreStatus;
import com.zendelix.elevation.TileSource;
import com.zendelix.geo2.BoundingBox2;
import com.zendelix.geo2.GeoPoint;
import com.zendelix.geo2.MutableGeoPoint;
import com.zendelix.util.Cancellable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ElevationService {
    CachedHeightTileProvider primarySource;
    DefaultHeightTileProvider secondarySource;
    private static ElevationService instance = null;
    /**
     * Order matters: the cached provider is asked first and the default provider only when it
     * yields no tile.
     */
    private List<TileSource<HeightTile>> sources = null; // use sources in ordered list
    private HeightTileCache coalescer = new HeightTileCache();
    private RequestCoalescer<HeightTile> tileSource = new RequestCoalescer<>();
    private Context appContext = null;


    private ElevationService() {
        sources = new ArrayList<>();

        primarySource = new CachedHeightTileProvider();
        sources.add(primarySource);

        // service acts as a fall-back
        secondarySource  = new DefaultHeightTileProvider();
        sources.add(secondarySource);
    }

    public static ElevationService getInstance() {
        // Lazy creation without locking; concurrent first calls may each build an instance.
        if (instance == null) {
            instance = new ElevationService();
        }
        return instance;
    }

    public void init(Context ctx) {
        // The first context passed in is kept, but the loader gets the context of every call.
        if (appContext == null)
            appContext = ctx.getApplicationContext();

        // pass context to loaders
        HeightTileLoader.getInstance().setContext(ctx);
    }

    protected Context getContext() { return appContext; }

    /** Tries to find the elevation at the given position in cache or loads the tile
     * asynchronously if it is not available. */
    public rx.Observable<Double> getElevationAsync(final double lat, final double lon, final boolean approximate, Cancellable cancellable) {
        // find the tile that envelopes our coordinates
        HeightTile t = coalescer.findTile(lat, lon); // first, check if there is a matching tile
        if (t != null) {
            return rx.Observable.just(t.getHeight(lat, lon, approximate));
        }
        // use cache
        MutableGeoPoint p = tileIndexOf(lat, lon);
        String name = tileName(p);
        t = coalescer.getTile(name);
        if (t != null) {
            return rx.Observable.just(t.getHeight(lat, lon, approximate));
        }
        // fetch
        rx.Observable<HeightTile> o = fetchTile(name, p.latitude, p.longitude, cancellable);
        // Yields NaN instead of null so callers always receive a value.
        if (o == null) {
            return rx.Observable.just(Double.NaN);
        }
        return o.map(new rx.functions.Func1() {
            @Override
            public Object call(Object result) {
                return resolve((HeightTile)result);
            }

            public Double resolve(HeightTile result) {
                if (result == null)
                    return Double.NaN;
                return result.getHeight(lat, lon, approximate);
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    public rx.Observable<Double> getElevationAsync(final double lat, final double lon, Cancellable cancellable) {
        return getElevationAsync(lat, lon, true, cancellable);
    }

    /** tries to get a known elevation value. Will issue a synchronous request for the service otherwise.
     * Blocks until either the value has been resolved, or until no more data is available, in which case
     * Double.NaN is returned */
    public double getElevation(double lat, double lon, boolean tryServer, boolean interpolate) {
        // find the tile that envelopes our coordinates
        HeightTile t = coalescer.findTile(lat, lon); // first, check if there is a matching tile
        if (t != null) {
            return t.getHeight(lat, lon, interpolate);
        }
        // use cache
        String name = tileNameAt(lat, lon);
        t = coalescer.getTile(name);
        if (t != null) {
            return t.getHeight(lat, lon, interpolate);
        }

        // fetch
        if (tryServer) {
            // block until the tile has been loaded, default to NaN if not found
            rx.Observable<Double> o = getElevationAsync(lat, lon, interpolate, null);
            try {
                // Errors become null so a failed load falls through to NaN instead of throwing.
                Double v = (Double) o.onErrorReturn(new rx.functions.Func1() {
                    @Override
                    public Object call(Object result) {
                        return resolve((Throwable)result);
                    }

                    public Double resolve(Throwable t) {
                        return null;
                    }
                }).toBlocking().firstOrDefault((Double) null);
                if (v != null)
                    return v;
            } catch (Exception e) {
                // pass through
            }
        }
        return Double.NaN;
    }

    public double getElevation(double lat, double lon, boolean tryServer) { return getElevation(lat, lon, tryServer, true); }

    public double getElevation(Location loc, boolean tryServer) {
        return getElevation(loc.getLatitude(), loc.getLongitude(), tryServer);
    }

    /** Passes a request for preloading the given tiles to the primary source, at most two at a time.
     * The force option is passed on to the source. */
    public rx.Observable<Boolean> preloadTiles(final Collection<String> tileNames, final boolean force, final Cancellable cancellable) {
        // Nothing to preload completes at once with no items.
        if (tileNames == null || tileNames.isEmpty())
            return rx.Observable.empty();

        rx.Observable<String> o = rx.Observable.from(tileNames);
        return o.flatMap(new rx.functions.Func1() {
            @Override
            public Object call(Object result) {
                return resolve((String)result);
            }

            public rx.Observable<Boolean> resolve(String tileName) {
                // Once cancelled, the remaining names are reported as done without loading.
                if (cancellable != null && cancellable.isCancelled()) {
                    return rx.Observable.just(true); // done!
                }
                return primarySource.loadIfAvailable(tileName, force, cancellable);
            }
        }, 2);
    }

    /** loads all tiles covering the given area */
    public rx.Observable<Pair<StoreStatus,Double>> loadArea(BoundingBox2 area, Cancellable cancellable) {
        return loadTiles(tileKeysFor(area), cancellable);
    }

    /** loads the tiles at the given points, at most three at a time, and emits the store status of each
     * tile together with the loading progress. Never returns null. */
    public rx.Observable<Pair<StoreStatus, Double>> loadTiles(final Collection<MutableGeoPoint> points, final Cancellable cancellable) {
        final AtomicInteger done = new AtomicInteger();
        rx.Observable<MutableGeoPoint> o = rx.Observable.from(points);
        return o.flatMap(new rx.functions.Func1() {
            @Override
            public Object call(Object result) {
                return resolve((MutableGeoPoint)result);
            }

            public rx.Observable<Pair<StoreStatus,Double>> resolve(MutableGeoPoint pt) {
                if (cancellable != null && cancellable.isCancelled()) {
                    // Cancelled points still advance progress so the final fraction reaches 1;
                    // with 4 points each adds 0.25.
                    double f = (double) done.incrementAndGet() / (double)points.size();
                    return rx.Observable.just(new Pair<StoreStatus,Double>(StoreStatus.error, f));
                }
                return loadTileAt(pt.latitude, pt.longitude, cancellable).map(new rx.functions.Func1() {
                    @Override
                    public Object call(Object result) {
                        return resolve((HeightTile)result);
                    }

                    public Pair<StoreStatus,Double> resolve(HeightTile tile) {
                        double f = (double) done.incrementAndGet() / (double)points.size();
                        return new Pair<StoreStatus,Double>(tile == null ? StoreStatus.error : StoreStatus.stored, f);
                    }
                });
            }
        }, 3);
    }

    /** fetches the tile with the given name, storing it in the tile cache once loaded */
    private rx.Observable<HeightTile> fetchTile(String name, double lat, double lon, Cancellable cancellable) {
        // get the tile if it is already in store
        HeightTile tile = coalescer.getTile(name); // check the internal store
        if (tile != null) {
            return rx.Observable.just(tile);
        }
        // hand-off to the sources; loaded tiles are stored in the cache
        return tileSource.request(name, lat, lon, sources, coalescer, cancellable);
    }

    public rx.Observable<HeightTile> loadTileAt(double lat, double lon, Cancellable cancellable) {
        MutableGeoPoint index = tileIndexOf(lat, lon);
        String name = tileName(index);
        return fetchTile(name, index.latitude, index.longitude, cancellable);
    }

    public static MutableGeoPoint tileIndexOf(double lat, double lon) {
        // Tiles span 0.2 degrees; flooring snaps to the south-west corner, so 47.37 maps to 47.2
        // and -0.1 maps to -0.2.
        double latIndex = Math.floor(lat * 5) / 5;
        double lonIndex = Math.floor(lon * 5) / 5;

        return new MutableGeoPoint(latIndex, lonIndex);
    }

    private static String tileName(MutableGeoPoint pt) {
        StringBuilder sb = new StringBuilder();
        sb.append("heighttile[");
        appendCoordinate(sb, pt.latitude, 2);
        sb.append("]x[");
        appendCoordinate(sb, pt.longitude, 2);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes val with fracDigits decimals from a value scaled by a million and rounded half up;
     * digits below the kept decimals are dropped. For 47.2 with 2 digits, tmp is 47200000 and the
     * output is 47.20.
     */
    protected static void appendCoordinate(StringBuilder sb, double val, int fracDigits) {
        long factor = 1000000;
        if (val < 0L) {
            sb.append('-');
            val = -val;
        }
        long tmp = (long)(val * factor + 0.5);
        int charCount = 1+fracDigits;
        // Finds the highest power of ten not above tmp, adding one output digit for each; values
        // below 1 still print a leading zero.
        while (factor*10 <= tmp) {
            factor *= 10;
            charCount++;
        }
        // i counts the remaining digits; the separator goes before the last fracDigits digits
        for (int i = charCount; i > 0; i--) {
            // The separator goes right before the last fracDigits digits.
            if (i == fracDigits)
                sb.append('.');
            long c = (tmp/factor) % 10;
            factor /= 10;
            sb.append((char)('0' + c));
        }
    }

    private static String tileNameAt(double lat, double lon) {
        return tileName(tileIndexOf(lat, lon));
    }

    /** returns the names of all tiles in the given range. Tiles start at the tile index of the minimum
     * corner, which is not necessarily the range origin. */
    protected static Collection<String> tileNamesInRange(double minLat, double minLon, double maxLat, double maxLon) {
        MutableGeoPoint currentTile = tileIndexOf(minLat, minLon);
        // Step matches the 0.2 degree tile size used by tileIndexOf.
        double dx = 0.2;

        Set<String> tileMap = new HashSet<>();

        // occupy each tile with the given range
        double lat = currentTile.latitude;
        double lon;
        // Latitude uses <= while longitude uses <, so a range ending exactly on a tile edge gets
        // an extra row but no extra column.
        while(lat <= maxLat) {
            // go to first potential tile
            lon = currentTile.longitude;

            while (lon < maxLon) {
                // obtain name using the given position
                MutableGeoPoint pt  = new MutableGeoPoint(lat, lon);
                String tileName = tileName(pt);
                tileMap.add(tileName);
                // Repeated addition of 0.2 accumulates floating-point error; names are built from
                // these sums, and the set removes duplicates.
                lon += dx;
            }
            lat += dx;

        }
        return tileMap;
    }

    public static Collection<String> tileNamesFor(BoundingBox2 b) {
        return tileNamesInRange(b.minLatitude(), b.minLongitude(), b.maxLatitude(), b.maxLongitude());
    }

    /** returns a collection of tile indices that do not contain any data, since the values are filled in
     * asynchronously. */
    protected static Collection<MutableGeoPoint> tileKeysFor(BoundingBox2 b) {
        GeoPoint sw = b.southWest();
        GeoPoint ne = b.northEast();

        MutableGeoPoint currentTile = tileIndexOf(sw.getLatitude(), sw.getLongitude());
        double latInc = 0.2;
        double lonInc = 0.2;

        Set<MutableGeoPoint> tileMap = new HashSet<>();

        // occupy each tile with the given range
        double lat = currentTile.latitude;
        double lon;
        while(lat <= ne.getLatitude()) {
            // go to first potential tile
            lon = currentTile.longitude;

            while (lon < ne.getLongitude()) {
                // obtain name using the given position
                MutableGeoPoint pt  = new MutableGeoPoint(lat, lon);
                tileMap.add(pt);
                lon += lonInc;
            }
            lat += latInc;
        }
        return tileMap;
    }

    public void reset() {
        // The memory cache is cleared before the sources so no stale tile is served from it
        // afterwards.
        coalescer.clear();

        for (TileSource<HeightTile> ts : sources)
            ts.reset();
    }
}
