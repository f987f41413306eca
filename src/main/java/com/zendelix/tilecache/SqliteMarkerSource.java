/*
 * Reads the markers of one label tile from its downloaded SQLite file. queryMarkers opens the file
 * read-only on the io scheduler and selects markers inside the bounding box. It skips markers
 * already in the caller's collection and markers of a filtered-out type, and appends the rest to
 * that collection in place. isDatabaseOk is the integrity check the downloader runs before handing
 * a source out. A file found corrupt while opening or querying is deleted.
 */
package com.zendelix.tilecache;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.TextUtils;

import com.zendelix.geo2.BoundingBox2;
import com.zendelix.util.Cancellable;
import com.zendelix.elevation.Tile;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * reads Places (Markers) from a sqlite database (downloaded label tile)
 */
public class SqliteMarkerSource implements Tile {
    private String sourceId;
    private boolean corrupt = false;

    /**
     * The first argument becomes each marker's description; the second is the path of the database
     * file.
     */
    public SqliteMarkerSource(String sid, String dr) {
        sourceId = sid;
        databasePath = dr;
    }

    private String databasePath;

    private static int instanceCount = 0;

    /**
     * Emits the same collection it was given, after adding rows. It emits null when cancelled
     * before starting or when the file cannot be opened. The database is closed in every case.
     */
    public Observable<Collection<Place>> queryMarkers(final Collection<Place> places, final BoundingBox2 boundingBox, final HashMap<Integer, Boolean> typeFilter, final Cancellable cancellable) {

        return Observable.create(new Observable.OnSubscribe<Collection<Place>>() {
            @Override
            public void call(Subscriber<? super Collection<Place>> subscriber) {
                if (cancellable != null && cancellable.isCancelled())
                {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                SQLiteDatabase db = null;
                try {
                    db = openDatabase();
                    if (db == null) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }

                    queryMarkersFrom(places, db, boundingBox, typeFilter, cancellable);
                    subscriber.onNext(places);
                    subscriber.onCompleted();
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    private SQLiteDatabase openDatabase() {
        // The source opens the file read-only, without localized collators.
        int type = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY;
        try {
            // The error handler deletes the file when SQLite reports corruption, so later lookups
            // miss it. A failed open returns null instead of throwing.
            return SQLiteDatabase.openDatabase(databasePath, null, type, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    deleteDatabase();
                }
            });
        } catch (SQLiteException e) {
            return null;
        }
    }

    public boolean isDatabaseOk() {
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            if (db == null) {
                corrupt = true;
                return false;
            }
            // An open failure, a failed integrity check and any exception all mark the source
            // corrupt and report false.
            if (!db.isDatabaseIntegrityOk()) {
                corrupt = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            corrupt = true;
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private Collection<Place> queryMarkersFrom(final Collection<Place> places, SQLiteDatabase db, BoundingBox2 boundingBox, final HashMap<Integer, Boolean> typeFilter, Cancellable cancellable) {
        Cursor cursor = null;
        LinkedList<String> alreadyPresent = new LinkedList<>();
        String notInMarkers = "";
        // Titles of markers already in the collection are quoted with sqlEscapeString and joined,
        // so the query can exclude them by Uuid; readMarker stores the Uuid as the title. Only
        // Marker2 entries take part.
        if (places != null && !places.isEmpty()) {
            for (Place marker : places) {
                if (marker instanceof Marker2) {
                    alreadyPresent.add(DatabaseUtils.sqlEscapeString(String.valueOf(((Marker2) marker).getTitle())));
                }
            }
            if (!alreadyPresent.isEmpty()) {
                notInMarkers = TextUtils.join(",", alreadyPresent);
            }
        }
        String notInTypes = "";
        // Types mapped to false are excluded, while types mapped to true or absent from the map
        // are kept. Example: {3=false, 5=true, 7=false} gives "3,7", in HashMap iteration order.
        if (typeFilter != null && !typeFilter.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, Boolean> entry : typeFilter.entrySet()) {
                if (!entry.getValue()) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(entry.getKey());
                }
            }
            notInTypes = sb.toString();
        }
        if (cancellable != null && cancellable.isCancelled()) {
            return places;
        }
        try {
            // The two exclusion lists, built from escaped strings and integer keys, are pasted
            // into the text. The language and the four bounds are bound as arguments. The left
            // join adds the 'Name' translation in the device language, or null when none exists.
            String query = "SELECT Markers.Cname,Markers.Latitude,Markers.Longitude, Markers.Uuid, Markers.Type, Markers.Numfield, Markers.Numfield2, Markers.Numfield3, Translations.VValue FROM Markers LEFT JOIN Translations ON Markers.SourceId=Translations.SourceId AND Translations.LanguageCode= ? " + "AND Translations.KKey='Name' WHERE Markers.Latitude >= ? AND Markers.Latitude <= ? AND Markers.Longitude >= ? AND Markers.Longitude <= ? AND Markers.Uuid NOT IN ( " + notInMarkers + " ) AND Markers.Type NOT IN ( " + notInTypes + " )";
            Locale.getDefault().getLanguage();
            cursor = db.rawQuery(query, new String[]{
                    Locale.getDefault().getLanguage(),
                    "" + boundingBox.minLatitude(),
                    "" + boundingBox.maxLatitude(),
                    "" + boundingBox.minLongitude(),
                    "" + boundingBox.maxLongitude()});
            if (cursor == null) {
                return places;
            }
            if (!cursor.moveToFirst()) {
                return places;
            }

            // Rows are appended one at a time. On cancellation, the rows read so far stay in the
            // collection.
            while (!cursor.isAfterLast()) {
                if (cancellable != null && cancellable.isCancelled()) {
                    return places;
                }
                cursor.getString(3);
                Marker2 marker = readMarker(cursor);

                places.add(marker);
                cursor.moveToNext();
            }

        } catch (SQLiteDatabaseCorruptException e) {
            // A corrupt file is deleted, and the markers added before the failure stay in the
            // collection.
            deleteDatabase();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return places;
    }

    /**
     * Attempts to delete the file and then marks the source corrupt. If deletion throws, the
     * exception is discarded and the flag is left unchanged.
     */
    public void deleteDatabase() {
        try {
            new File(databasePath).delete();
            corrupt = true;
        } catch (Exception ee) {
        }
    }

    /**
     * Column order follows the SELECT above. Columns 1 and 2 give the location, 3 (Uuid) the title
     * and 4 (Type) the rank. Columns 5 to 7 fill values 0 to 2, and the display name takes the
     * translation in 8 over Cname in 0.
     */
    private Marker2 readMarker(Cursor cursor) {
        Marker2 marker = new Marker2();
        Location location = new Location("virtualeye");
        location.setLatitude(cursor.getDouble(1));
        location.setLongitude(cursor.getDouble(2));
        marker.setLocation(location);
        marker.setTitle(cursor.getString(3));
        marker.setDescription(sourceId);
        marker.setRank(cursor.getInt(4));
        marker.putValue(0, cursor.getDouble(5));
        marker.putValue(1, cursor.getDouble(6));
        marker.putValue(2, cursor.getDouble(7));
        String translation = cursor.getString(8);
        if (translation != null) {
            marker.setName(translation);
        } else {
            marker.setName(cursor.getString(0));
        }
        return marker;
    }
}
