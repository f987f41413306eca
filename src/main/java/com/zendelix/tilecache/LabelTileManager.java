/*
 * Maps geographic bounds onto one-degree label tiles and loads each tile through a
 * RequestCoalescer over two sources, the local file source and the network source. loadMarkers
 * walks the tiles one at a time and lets each tile database add its markers to the caller's
 * collection. loadBounds and loadTiles report a store status per tile together with progress, and
 * fetchTiles only fills the file cache. initialize must run first, because the file source reads
 * its directory from this manager's context and the downloader needs one too.
 */
package com.zendelix.tilecache;

import android.content.Context;

import androidx.core.util.Pair;

import com.zendelix.cache2.DiskCache;
import com.zendelix.geo2.BoundingBox2;
import com.zendelix.geo2.FixedGeoPoint;
import com.zendelix.util.Cancellable;
import com.zendelix.elevation.RequestCoalescer;
import com.zendelix.elevation.StoreStatus;
import com.zendelix.elevation.TileSource;
import com.zendelix.location3.Place;

import rx.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * downloads or reads cached label tiles
 */
public class LabelTileManager {

    FileTileSource fileSource;
    NetworkTileSource networkSource;

    /**
     * Holds the file source and then the network source; both are also kept in the fields above
     * for direct use.
     */
    private List<TileSource<SqliteMarkerSource>> sources = null;

    private RequestCoalescer<SqliteMarkerSource> chain = new RequestCoalescer<>();

    private Context context = null;

    public LabelTileManager() {
        sources = new ArrayList<TileSource<SqliteMarkerSource>>();
        sources.add(fileSource = new FileTileSource());
        sources.add(networkSource = new NetworkTileSource());
    }

    private static LabelTileManager instance;

    public static LabelTileManager getInstance() {
        if (instance == null) {
            instance = new LabelTileManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        // Only the first context is kept here, but every call still passes the new context on to
        // the downloader.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        LabelTileDownloader.getInstance().setContext(context);
    }

    protected Context getContext() {
        return context;
    }

    private Observable<SqliteMarkerSource> loadTile(String tileKey, double latitude, double longitude, Cancellable cancellable) {
        // Forwards the tile key, the tile's south-west corner and both sources to the shared
        // RequestCoalescer.
        return chain.request(tileKey, latitude, longitude, sources, null, cancellable);
    }

    public Observable<Collection<Place>> loadMarkers(final Collection<Place> places, final BoundingBox2 boundingBox, final HashMap<Integer, Boolean> typeFilter, final Cancellable cancellable) {
        // Tiles are handled one after another, and each step emits the same places collection,
        // which the tile databases extend in place. last() therefore yields the accumulated
        // result. A box that yields no tiles makes last() end in an error, as RxJava's last() does
        // on an empty stream.
        return Observable.from(tileIndices(boundingBox))
                .concatMap(new rx.functions.Func1<FixedGeoPoint, Observable<SqliteMarkerSource>>() {
                    @Override
                    public Observable<SqliteMarkerSource> call(FixedGeoPoint tileIndex) {
                        if (cancellable != null && cancellable.isCancelled()) {
                            return Observable.just(null);
                        }
                        if (tileIndex == null) {
                            return Observable.just(null);
                        }
                        String tileKey = tileName(tileIndex);
                        return loadTile(tileKey, tileIndex.getLatitude(), tileIndex.getLongitude(), cancellable);
                    }
                })
                .concatMap(new rx.functions.Func1<SqliteMarkerSource, Observable<Collection<Place>>>() {
                    @Override
                    public Observable<Collection<Place>> call(SqliteMarkerSource tileSource) {
                        // A missing tile, a cancellation or a null query result each pass the
                        // collection through unchanged.
                        if (tileSource == null) {
                            return Observable.just(places);
                        }
                        if (cancellable != null && cancellable.isCancelled()) {
                            return Observable.just(places);
                        }

                        return tileSource.queryMarkers(places, boundingBox, typeFilter, cancellable)
                                .map(new rx.functions.Func1<Collection<Place>, Collection<Place>>() {
                                    @Override
                                    public Collection<Place> call(Collection<Place> result) {
                                        return result == null ? places : result;
                                    }
                                });
                    }
                })
                .last();
    }

    public static Collection<String> tileKeys(BoundingBox2 bbox) {
        return tileKeysInBounds(bbox.minLatitude(), bbox.minLongitude(), bbox.maxLatitude(), bbox.maxLongitude());
    }

    /**
     * Starts at the tile holding the minimum corner and steps one degree at a time. Example:
     * latitude 46.3..47.2 and longitude 7.4..8.6 give the corner (46, 7). Latitudes 46 and 47 pass
     * lat <= 47.2, and longitudes 7 and 8 pass lon < 8.6, so four keys result.
     */
    protected static Collection<String> tileKeysInBounds(double latitude, double longitude, double maxLatitude, double maxLongitude) {
        FixedGeoPoint rectCorner = tileIndexAt(latitude, longitude);
        Set<String> tileIds = new HashSet<>();
        for (double lat = rectCorner.getLatitude(); lat <= maxLatitude; lat++) {
            for (double lon = rectCorner.getLongitude(); lon < maxLongitude; lon++) {
                tileIds.add(tileName(new FixedGeoPoint(lat, lon)));
            }
        }
        return tileIds;
    }

    protected static Collection<FixedGeoPoint> tileIndices(BoundingBox2 bbox) {
        return tileIndicesInBounds(bbox.minLatitude(), bbox.minLongitude(), bbox.maxLatitude(), bbox.maxLongitude());
    }

    /**
     * Same walk as tileKeysInBounds, returning the corner points instead of their names.
     */
    protected static Collection<FixedGeoPoint> tileIndicesInBounds(double latitude, double longitude, double maxLatitude, double maxLongitude) {
        FixedGeoPoint rectCorner = tileIndexAt(latitude, longitude);
        Set<FixedGeoPoint> fgpList = new HashSet<>();
        for (double lat = rectCorner.getLatitude(); lat <= maxLatitude; lat++) {
            for (double lon = rectCorner.getLongitude(); lon < maxLongitude; lon++) {
                fgpList.add(new FixedGeoPoint(lat, lon));
            }
        }
        return fgpList;
    }

    /**
     * Tiles are one degree wide. floor rounds negative values down, so -0.5 maps to -1.0, not 0.
     */
    public static FixedGeoPoint tileIndexAt(double latitude, double longitude) {
        double tileSize = 1.0;
        double tileLatitude = Math.floor(latitude / tileSize) * tileSize;
        double tileLongitude = Math.floor(longitude / tileSize) * tileSize;
        return new FixedGeoPoint(tileLatitude, tileLongitude);
    }

    /**
     * Example: the corner (46, 7) becomes "labelTile46.00x7.00", and (-12, -77) becomes
     * "labelTile-12.00x-77.00".
     */
    private static String tileName(FixedGeoPoint tileIndex) {
        StringBuilder sb = new StringBuilder();
        sb.append("labelTile");
        appendCoordinate(sb, tileIndex.getLatitude(), 2);
        sb.append("x");
        appendCoordinate(sb, tileIndex.getLongitude(), 2);

        return sb.toString();
    }

    /**
     * Rounds the absolute value to millionths, then prints digits from the highest order down. The
     * last argument sets how many digits follow the point, and lower digits are dropped. Trace for
     * 46.0 with 2: n = 46000000, the loop raises order to 10000000 and digitCount to 4, then emits
     * 4, 6, '.', 0, 0, giving "46.00". For 46.456 the result is "46.45", and zero gives "0.00".
     */
    public static void appendCoordinate(StringBuilder sb, double lat, int minIntegerDigits) {
        long digitCount, order, n;
        if (lat < 0) {
            sb.append('-');
            lat = -lat;
        }
        digitCount = minIntegerDigits + 1;
        order = 1000000;
        n = (long) (0.5 + (lat * 1000000.0));

        while (order * 10 <= n) {
            ++digitCount;
            order *= 10;
        }
        for (; digitCount > 0; --digitCount) {
            if (digitCount == minIntegerDigits)
                sb.append('.');
            long d = (n / order) % (long) 10;
            order /= 10;
            sb.append((char) (d + '0'));
        }
    }

    /**
     * @param skipCacheCheck force download
     */
    public Observable<Boolean> fetchTiles(Collection<String> keys, boolean skipCacheCheck, final Cancellable cancellable) {
        // Null or empty keys complete at once without emitting anything.
        if (keys == null || keys.isEmpty()) {
            return Observable.empty();
        }
        // At most two keys load at a time, so results arrive in completion order. A key found
        // cancelled before it starts reports true.
        return Observable.from(keys)
                .flatMap(new rx.functions.Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String key) {
                        if (cancellable != null && cancellable.isCancelled()) {
                            return Observable.just(true);
                        }

                        return fileSource.loadWithDownload(key, skipCacheCheck, cancellable);
                    }
                }, 2);
    }

    /**
     * arguments: status, progress
     */
    public Observable<Pair<StoreStatus, Double>> loadBounds(BoundingBox2 boundingBox, final Cancellable cancellable) {
        return loadTiles(tileIndices(boundingBox), cancellable);
    }

    public Observable<Pair<StoreStatus, Double>> loadTiles(final Collection<FixedGeoPoint> tileIndexList, final Cancellable cancellable) {
        // Shared by all tile streams. Progress is tiles finished over tiles requested, whatever
        // their status: with 4 tiles the values are 0.25, 0.5, 0.75 and 1.0.
        final AtomicInteger counter = new AtomicInteger();
        return Observable.from(tileIndexList)
                .flatMap(new rx.functions.Func1<FixedGeoPoint, Observable<Pair<StoreStatus, Double>>>() {
                    @Override
                    public Observable<Pair<StoreStatus, Double>> call(FixedGeoPoint tileIndex) {
                        if (cancellable != null && cancellable.isCancelled()) {
                            return Observable.just(new Pair<>(StoreStatus.error, (double) counter.incrementAndGet() / (double) tileIndexList.size()));
                        }
                        String tileKey = tileName(tileIndex);
                        return loadTile(tileKey, tileIndex.getLatitude(), tileIndex.getLongitude(), cancellable).map(new rx.functions.Func1<SqliteMarkerSource, Pair<StoreStatus, Double>>() {
                            @Override
                            public Pair<StoreStatus, Double> call(SqliteMarkerSource sqliteTileSource) {
                                return new Pair<>((sqliteTileSource == null ? StoreStatus.error : StoreStatus.stored), (double) counter.incrementAndGet() / (double) tileIndexList.size());
                            }
                        });
                    }
                }, 3);
    }

    /**
     * Clears the downloader's cache, then resets each source; the file source empties its cache
     * only if that cache has been built.
     */
    public void clearCaches() {
        DiskCache diskCache = LabelTileDownloader.getInstance().getDiskCache();
        if (diskCache != null) {
            diskCache.clear();
        }

        for (TileSource<SqliteMarkerSource> source : sources) {
            source.reset();
        }
    }
}
