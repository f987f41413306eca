/*
 * Keeps the sync engine's local state in one Couchbase Lite database, with the raw media and blob
 * bytes in files under a local_media directory. Each synced object is a document of type
 * sync_data, keyed by its local id, that holds its backend id, state, timestamps and JSON bodies.
 * Media and blob documents point to their parent through parentId and to their bytes through a
 * file URI. Fixed-id singleton documents hold the settings, a key-value cache, two id-to-time
 * caches and a FIFO queue. Deleting an object takes two steps: it is first marked DELETED with a
 * two-day expiration, then purged by compactDb or by a second delete, and restore or updateObject
 * can bring it back in between.
 */
package com.zendelix.sdk.api.sync.store;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.couchbase.lite.AbstractQuery;
import com.couchbase.lite.ArrayExpression;
import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Function;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.OrderBy;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.Select;
import com.couchbase.lite.SelectResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueue;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.couchbase.lite.ArrayExpression.any;
import static com.couchbase.lite.ArrayExpression.variable;
import static com.couchbase.lite.ArrayFunction.contains;
import static com.couchbase.lite.Expression.booleanValue;
import static com.couchbase.lite.Expression.doubleValue;
import static com.couchbase.lite.Expression.intValue;
import static com.couchbase.lite.Expression.longValue;
import static com.couchbase.lite.Expression.negated;
import static com.couchbase.lite.Expression.not;
import static com.couchbase.lite.Expression.property;
import static com.couchbase.lite.Expression.string;
import static com.couchbase.lite.Function.lower;

/**
 * Implements SyncEngineStore on top of a single Couchbase Lite database. Almost every read is a
 * query on the "type" property, so each document written here sets "type" through createDocument.
 * Failures are logged and turned into false, null or empty results rather than thrown, so callers
 * must check return values to notice lost writes.
 */
public class CouchbaseStore implements SyncEngineStore {

    /**
     * Document id of the settings singleton. createDocument is called with this string as both id
     * and type, so the document also carries it as its "type" property.
     */
    private static final String SETTINGS_ID = "settings";
    /**
     * Document id of the key-value cache singleton. Its properties other than "type" are the
     * cached keys, each mapped to its string value.
     */
    private static final String KV_CACHE_ID = "kv_cache";
    /**
     * Document id of the id-to-time cache for recently updated ids. Each property name is an id
     * and each value is the time in milliseconds when it was added.
     */
    private static final String KT_CACHE_UPDATED_IDS_ID = "kt_cache";
    /**
     * Document id of the id-to-time cache for ids deleted on the remote side. It has the same
     * layout as the updated-ids cache.
     */
    private static final String KT_CACHE_REMOTE_DELETED_IDS_ID = "kt_cache_remote_deleted_ids";
    /**
     * Document id of the FIFO queue singleton. This string is also the property name under which
     * the whole queue is stored as one JSON string.
     */
    private static final String FIFO_QUEUE_ID = "fifo_queue";

    /**
     * Value of the "type" property for synced object documents. Nearly every object query filters
     * on this value, and softDelete and restore only apply the DELETED state to documents of this
     * type.
     */
    private static final String SYNC_DATA_TYPE = "sync_data";
    /**
     * Value of the "type" property for blob documents written by addBlob.
     * deleteUnusedMediaAndBlobs adds it to the media types when it looks for orphans.
     */
    private static final String SYNC_DATA_BLOB_TYPE = "sync_data_blob";

    private final Context mContext;
    private final ObjectMapper mObjectMapper;
    /**
     * Set once by createDatabase from the constructor. Every method assumes it is open.
     */
    private Database mDatabase;
    /**
     * Directory that holds the media and blob data files, each named after its URL-encoded local
     * id. Its URIs are stored in the "dataUri" property.
     */
    private File mMediaDir;

    /**
     * CouchbaseLite.init must run before any Database is constructed, which is why it is called
     * before createDatabase. Only the application context is kept, so the store does not hold on
     * to whatever shorter-lived context the caller passed in.
     */
    public CouchbaseStore(final Context context, final String dbName) {
        mContext = context.getApplicationContext();
        CouchbaseLite.init(mContext);
        mObjectMapper = ObjectMappers.getSharedMapper();
        createDatabase(dbName);
    }

    /**
     * Opens the named database or creates it, and makes sure the media directory exists. The
     * result of mkdirs is not checked. If the directory is still missing, later file writes fail
     * inside writeDataToFile, which then returns null.
     */
    private void createDatabase(String dbName) {
        final DatabaseConfiguration config = new DatabaseConfiguration();
        mDatabase = new Database(dbName, config);
        mMediaDir = new File(mContext.getFilesDir(), "local_media");
        mMediaDir.mkdirs();
    }

    /**
     * Returns an unsaved document with the given id and "type" already set, or null when a
     * document with that id exists and override is false. With override true, the existing
     * document is purged first. If that purge fails, the error is only printed and a fresh
     * document with the same id is still returned. Callers must call save for the document to be
     * stored.
     */
    private MutableDocument createDocument(String id, String type, boolean override) {
        Document existingDoc = getDocument(id);
        if (existingDoc != null) {
            if (override) {
                try {
                    mDatabase.purge(existingDoc);
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
        }
        final MutableDocument document = new MutableDocument(id);
        document.setString("type", type);
        return document;
    }

    /**
     * Returns null when no document has this id. Callers use that null both to mean "absent" and
     * to decide whether to create a document.
     */
    private Document getDocument(String id) {
        return mDatabase.getDocument(id);
    }

    /**
     * Returns an editable copy of the stored document, or null when it is absent. Edits reach the
     * database only after save.
     */
    private MutableDocument getMutableDocument(String id) {
        final Document document = getDocument(id);
        return document == null ? null : document.toMutable();
    }

    /**
     * Returns true if the save was successful, false otherwise.
     */
    private boolean save(MutableDocument document) {
        // The exception is logged with the document id and turned into false, so every caller that
        // returns save's result reports a failed write as false.
        try {
            mDatabase.save(document);
            return true;
        }
        catch (CouchbaseLiteException e) {
            Log.e(CouchbaseStore.class.getName(), "Error while saving document with id " + document.getId());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Purges the document with this id. A missing document counts as success, which lets
     * clearSettings, clearQueue and resetAll treat "already gone" as done. False is returned only
     * when the purge throws.
     */
    private boolean delete(String id) {
        try {
            final Document document = mDatabase.getDocument(id);
            if (document != null) {
                mDatabase.purge(document);
            }
            return true;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Purges a document the caller already loaded. It returns false only when the purge throws.
     */
    private boolean delete(Document document) {
        try {
            mDatabase.purge(document);
            return true;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when no document has this id. Otherwise the result of softDelete(Document) is
     * returned.
     */
    private boolean softDelete(String id) {
        final Document document = mDatabase.getDocument(id);
        if (document != null) {
            return softDelete(document);
        } else {
            return false;
        }
    }

    /**
     * Documents that are not sync_data are purged at once. A sync_data document is instead kept,
     * marked DELETED and given an expiration two days ahead. This lets deleted objects still be
     * found through getDeletedSyncObject and restored. The method returns true even if the
     * expiration call throws or the save fails, so its result does not confirm that anything was
     * written.
     */
    private boolean softDelete(Document document) {
        if (!SYNC_DATA_TYPE.equals(document.getString("type"))) {
            return delete(document);
        }
        try {
            // The expiration is set before the state is saved. Two days is
            // TimeUnit.DAYS.toMillis(2), which is 172,800,000 ms added to the current time.
            // compactDb later purges DELETED documents whose expiration has passed.
            mDatabase.setDocumentExpiration(document.getId(), new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2)));
            MutableDocument mutableDoc = document.toMutable();
            mutableDoc.setString("state", SyncObject.State.DELETED.mValue);
            save(mutableDoc);
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false when no document has this id. Otherwise the result of restore(Document) is
     * returned.
     */
    private boolean restore(String id) {
        final Document document = mDatabase.getDocument(id);
        if (document != null) {
            return restore(document);
        } else {
            return false;
        }
    }

    /**
     * Only a sync_data document in the DELETED state is revived. Its expiration is cleared and its
     * state becomes UPDATED, so the next sync pushes it again. Any other document returns false
     * and is left unchanged. As in softDelete, the return value is true even when the expiration
     * call or the save fails.
     */
    private boolean restore(Document document) {
        if (SYNC_DATA_TYPE.equals(document.getString("type")) && SyncObject.State.DELETED.mValue.equals(document.getString("state"))) {
            try {
                // A null date removes the expiration that softDelete set, so the document is no
                // longer due to be purged.
                mDatabase.setDocumentExpiration(document.getId(), null);
                MutableDocument mutableDoc = document.toMutable();
                mutableDoc.setString("state", SyncObject.State.UPDATED.mValue);
                save(mutableDoc);
            }
            catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the object as a JSON string property and saves the document in the same call. It is
     * used for the FIFO queue, which loadFromString reads back. It returns false when Jackson
     * cannot serialize the object or when the save fails.
     */
    private <T> boolean saveAsString(String key, T object, MutableDocument document) {

        try {
            final String string = mObjectMapper.writeValueAsString(object);
            document.setString(key, string);
            return save(document);
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads back a value written by saveAsString. It returns null when the property is missing or
     * the JSON cannot be parsed into the requested type, and the parse error is only printed.
     */
    private <T> T loadFromString(String key, Class<T> type, Document document) {
        final String string = document.getString(key);
        if (string != null) {
            try {
                return mObjectMapper.readValue(string, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Stores the object as a nested dictionary instead of a string, so its fields can be queried
     * by property path, for example "json.meta.timestamp.lastModifiedAt" in query(). Unlike
     * saveAsString, this does not save the document; the caller's later save call persists it.
     */
    private <T> void set(String key, T object, MutableDocument document) {
        // Jackson's convertValue turns an ObjectNode into plain maps, lists and boxed numbers,
        // which the document can store as a dictionary.
        Map<String, Object> map = mObjectMapper.convertValue(object, new TypeReference<Map<String, Object>>() {
        });
        // JSON has no form for NaN or infinity, so such numbers are removed from the map before it
        // goes into the document.
        removeInvalidNumberEntries(map);
        document.setValue(key, map);
    }

    /**
     * Walks the map and removes entries whose value is a NaN or infinite Double or Float,
     * recursing into nested maps. Lists are not entered, so bad numbers inside arrays are kept.
     * Keys are collected first and removed after the loop, because removing while iterating the
     * entry set would throw ConcurrentModificationException. For example, {a: 1.0, b: NaN, c: {d:
     * Infinity}} becomes {a: 1.0, c: {}}.
     */
    private void removeInvalidNumberEntries(Map<?, ?> map) {
        final Set<Object> keysToRemove = new HashSet<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) continue;
            if (entry.getValue() instanceof Double) {
                Double val = (Double) entry.getValue();
                if (val.isNaN() || val.isInfinite()) {
                    keysToRemove.add(entry.getKey());
                }
            }
            else if (entry.getValue() instanceof Float) {
                Float val = (Float) entry.getValue();
                if (val.isNaN() || val.isInfinite()) {
                    keysToRemove.add(entry.getKey());
                }
            }
            else if (entry.getValue() instanceof Map) {
                removeInvalidNumberEntries((Map<?, ?>) entry.getValue());
            }
        }
        for (Object key : keysToRemove) {
            map.remove(key);
        }
    }

    /**
     * Reads a dictionary column from a query row and converts it with Jackson into the requested
     * type. It returns null when the column is missing or not a dictionary. Because select aliases
     * each column with its own property name, the key here is the same name that was selected.
     */
    private <T> T get(String key, Class<T> type, Result result) {
        final Dictionary dict = result.getDictionary(key);
        if (dict != null) {
            return mObjectMapper.convertValue(dict.toMap(), type);
        }
        return null;
    }

    /**
     * Same conversion as the Result overload, applied to a property of a loaded document. getMedia
     * and getBlob use it.
     */
    private <T> T get(String key, Class<T> type, Document document) {
        final Dictionary dict = document.getDictionary(key);
        if (dict != null) {
            return mObjectMapper.convertValue(dict.toMap(), type);
        }
        return null;
    }

    /**
     * Every string-valued property of the key-value document except "type" becomes a pair. A
     * missing document yields an empty list.
     */
    @NonNull
    @Override
    public List<KeyValuePair> getKeyValuePairs() {
        final Document document = getDocument(KV_CACHE_ID);
        if (document == null) {
            return new ArrayList<>();
        }
        // toMap gives a copy of the document's properties, so removing "type" here does not change
        // the stored document.
        final Map<String, Object> documentProperties = document.toMap();
        documentProperties.remove("type");
        final List<KeyValuePair> keyValuePairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : documentProperties.entrySet()) {
            // Only string values are returned. A key stored with a null value, which
            // setKeyValuePairs writes when a pair's value is null, is skipped here.
            if (entry.getValue() instanceof String) {
                keyValuePairs.add(new KeyValuePair(entry.getKey(), (String) entry.getValue()));
            }
        }
        return keyValuePairs;
    }

    /**
     * Creates the key-value document on first use and then writes every pair with a non-null key.
     * An existing key is overwritten. A pair with a null value is stored as null and therefore
     * disappears from getKeyValuePairs. All pairs go into one save, so either all of them are
     * written or none.
     */
    @Override
    public boolean setKeyValuePairs(@NonNull List<KeyValuePair> keyValuePairs) {
        // A null document here means the cache has never been written. createDocument with
        // override false then makes a new one, and it can only return null if another writer
        // created the document in between.
        MutableDocument document = getMutableDocument(KV_CACHE_ID);
        if (document == null) {
            document = createDocument(KV_CACHE_ID, KV_CACHE_ID, false);
            if (document == null) {
                return false;
            }
        }
        for (KeyValuePair keyValuePair : keyValuePairs) {
            // A null key cannot be a document property. Such a pair is logged and skipped, and the
            // remaining pairs are still stored.
            if (keyValuePair.getKey() == null) {
                Log.e(CouchbaseStore.class.getName(), "Error while storing KeyValuePair: key was null");
                continue;
            }
            document.setString(keyValuePair.getKey(), keyValuePair.getValue());
        }
        return save(document);
    }

    /**
     * Removes the listed keys in one save. When the cache document does not exist there is nothing
     * to remove, so the result is true.
     */
    @Override
    public boolean removeValuesForKeys(@NonNull List<String> keys) {
        final MutableDocument document = getMutableDocument(KV_CACHE_ID);
        if (document != null) {
            for (String key : keys) {
                document.remove(key);
            }
            return save(document);
        }
        return true;
    }

    /**
     * Timestamps live in the settings document, so a timestamp key and a getString key with the
     * same name refer to the same property.
     */
    @Nullable
    @Override
    public String getTimestamp(@NonNull String key) {
        return getString(key);
    }

    /**
     * Writes into the same settings document that putString uses, creating it on first use. A null
     * timestamp removes the key instead of storing null.
     */
    @Override
    public boolean putTimestamp(@NonNull String key, @Nullable String timestamp) {
        MutableDocument document = getMutableDocument(SETTINGS_ID);
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false);
            if (document == null) {
                return false;
            }
        }
        if (timestamp != null) {
            document.setString(key, timestamp);
        } else {
            document.remove(key);
        }
        return save(document);
    }

    /**
     * Returns null both when the settings document is missing and when the key is absent.
     */
    @Nullable
    @Override
    public String getString(@NonNull String key) {
        final Document document = getDocument(SETTINGS_ID);
        return document == null ? null : document.getString(key);
    }

    /**
     * A null value removes the key, so getString returns null afterwards just as it does for a key
     * that was never set.
     */
    @Override
    public boolean putString(@NonNull String key, @Nullable String value) {
        MutableDocument document = getMutableDocument(SETTINGS_ID);
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false);
            if (document == null) {
                return false;
            }
        }
        if (value != null) {
            document.setString(key, value);
        } else {
            document.remove(key);
        }
        return save(document);
    }

    /**
     * The contains check is needed because getInt returns 0 for a missing key, which could not be
     * told apart from a stored 0. With it, a missing key yields defaultValue.
     */
    @Override
    public int getInt(@NonNull String key, int defaultValue) {
        final Document document = getDocument(SETTINGS_ID);
        return document == null || !document.contains(key) ? defaultValue : document.getInt(key);
    }

    /**
     * Stores the value in the shared settings document, creating it on first use. It shares a
     * namespace with the string settings and timestamps, so putInt on a key that held a string
     * replaces that string.
     */
    @Override
    public boolean putInt(@NonNull String key, int value) {
        MutableDocument document = getMutableDocument(SETTINGS_ID);
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false);
            if (document == null) {
                return false;
            }
        }
        document.setInt(key, value);
        return save(document);
    }

    /**
     * Removes one key from the settings document. When the document is missing, it is created and
     * saved with only its "type", so the call still reports the save's success.
     */
    @Override
    public boolean removeSetting(@NonNull String key) {
        MutableDocument document = getMutableDocument(SETTINGS_ID);
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false);
            if (document == null) {
                return false;
            }
        }
        document.remove(key);
        return save(document);
    }

    /**
     * Purges the whole settings document, including timestamps and int settings. A missing
     * document counts as success.
     */
    @Override
    public boolean clearSettings() {
        return delete(SETTINGS_ID);
    }

    /**
     * Appends the objects to the end of the stored queue, in list order, and saves the whole queue
     * again as one JSON string. The first call creates the queue document. A queue that cannot be
     * read is treated as empty, so the new objects replace it.
     */
    @Override
    public boolean addObjectsToQueue(List<FifoQueueObject> queueObjects) {
        MutableDocument document = getMutableDocument(FIFO_QUEUE_ID);
        List<FifoQueueObject> list;
        if (document == null) {
            document = createDocument(FIFO_QUEUE_ID, FIFO_QUEUE_ID, false);
            if (document == null) {
                return false;
            }
            list = new ArrayList<>();
        } else {
            // key is needed, because we save the encoded string under this key,
            // otherwise loadFromString, saves and loadFromString again fails
            if (!document.contains(FIFO_QUEUE_ID)) {
                // setData replaces all properties, including "type", with an empty map.
                // loadFromString then finds no queue string and returns null, and the code below
                // starts from an empty list.
                document.setData(new HashMap<>());
            }
            FifoQueue queue = loadFromString(FIFO_QUEUE_ID, FifoQueue.class, document);
            list = queue != null ? queue.getObjects() : new ArrayList<>();
        }
        // Appending after the existing entries keeps first-in, first-out order for
        // getObjectsFromQueue.
        list.addAll(queueObjects);
        return saveAsString(FIFO_QUEUE_ID, new FifoQueue(list), document);
    }

    /**
     * Removes every queued object whose key equals the given key and whose tag is the given tag,
     * then saves the remaining queue. A missing document or an unreadable queue leaves nothing to
     * remove, so the result is true.
     */
    @Override
    public boolean removeObjectsFromQueue(String key, SyncEngineQueueStore.Tag tag) {
        MutableDocument document = getMutableDocument(FIFO_QUEUE_ID);
        if (document != null) {
            // key is needed, because we save the encoded string under this key,
            // otherwise loadFromString, saves and loadFromString again fails
            if (!document.contains(FIFO_QUEUE_ID)) {
                document.setData(new HashMap<>());
            }
            FifoQueue queue = loadFromString(FIFO_QUEUE_ID, FifoQueue.class, document);
            if (queue != null) {
                final List<FifoQueueObject> objects = queue.getObjects();
                for (Iterator<FifoQueueObject> iterator = objects.iterator(); iterator.hasNext(); ) {
                    FifoQueueObject queueObject = iterator.next();
                    // Both conditions must hold. An object with the same key but another tag stays
                    // in the queue. The iterator's remove is used so the list can change while it
                    // is being walked.
                    if (queueObject.getKey().equals(key) && queueObject.getTag() == tag) {
                        iterator.remove();
                    }
                }
                return saveAsString(FIFO_QUEUE_ID, new FifoQueue(objects), document);
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns the queued objects with the given tag, in the order they were added. The stored
     * queue is not changed. A missing document or an unreadable queue yields an empty list.
     */
    @Override
    public List<FifoQueueObject> getObjectsFromQueue(SyncEngineQueueStore.Tag tag) {
        final Document document = getDocument(FIFO_QUEUE_ID);
        if (document == null) {
            return new ArrayList<>();
        }
        final FifoQueue queue = loadFromString(FIFO_QUEUE_ID, FifoQueue.class, document);
        final List<FifoQueueObject> objects = new ArrayList<>();
        if (queue != null) {
            for (FifoQueueObject object : queue.getObjects()) {
                if (object.getTag() == tag) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    @Override
    public boolean clearQueue() {
        return delete(FIFO_QUEUE_ID);
    }

    /**
     * True when at least one sync_data document that is not DELETED has this backend id. A
     * soft-deleted object therefore no longer counts. A query error is printed and reported as
     * false.
     */
    @Override
    public boolean hasBackendId(String backendId) {
        final Query query = select("backendId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("backendId").equalTo(string(backendId)))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));
        try {
            final ResultSet resultSet = query.execute();
            final Iterator<Result> iterator = resultSet.iterator();
            if (iterator.hasNext()) {
                return true;
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the backend ids of all sync_data documents that are not DELETED, in query order. A
     * query error returns whatever was collected before it.
     */
    @Override
    public List<String> getBackendIds() {
        final Query query = select("backendId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE)).and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));
        final List<String> backendIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String id = result.getString("backendId");
                backendIds.add(id);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return backendIds;
    }

    /**
     * Maps each requested local id to the backend id of its non-deleted object. The LinkedHashMap
     * keeps the input order. An empty or null input gives an empty map without running a query.
     */
    @Override
    public Map<String, String> getMappedBackendIds(final List<String> localIds) {
        if (localIds == null || localIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        final Query query = select("localId", "backendId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("localId").in(asStringExpressionsArray(localIds)))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));

        // Every requested id is seeded with null, so ids with no live object stay in the result
        // with a null value. For example, an input of [L1, L2] where only L1 exists and has
        // backend id B1 yields {L1=B1, L2=null}. Duplicate input ids collapse to one entry.
        final Map<String, String> mappedIds = new LinkedHashMap<>();
        for (String id : localIds) {
            mappedIds.put(id, null);
        }

        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                final String localId = result.getString("localId");
                final String backendId = result.getString("backendId");

                // put on a key that was seeded above keeps its position in the LinkedHashMap, so
                // filling in the backend id does not change the input order.
                mappedIds.put(localId, backendId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return mappedIds;
    }

    /**
     * Returns the local ids of all sync_data documents that are not DELETED. A query error returns
     * the ids collected so far.
     */
    @Override
    public List<String> getLocalIds() {
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE)).and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));
        final List<String> localIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                localIds.add(localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return localIds;
    }

    /**
     * The reverse of getMappedBackendIds. Each requested backend id maps to its local id, or to
     * null when no live object has it, in input order. For example, an input of [B1, B2] where
     * only B1 is stored under L1 yields {B1=L1, B2=null}.
     */
    @Override
    public Map<String, String> getMappedLocalIds(final List<String> backendIds) {
        if (backendIds == null || backendIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        final Query query = select("localId", "backendId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("backendId").in(asStringExpressionsArray(backendIds)))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));

        final Map<String, String> mappedIds = new LinkedHashMap<>();
        for (String id : backendIds) {
            mappedIds.put(id, null);
        }

        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                final String localId = result.getString("localId");
                final String backendId = result.getString("backendId");

                mappedIds.put(backendId, localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return mappedIds;
    }

    /**
     * Loads the full "json" body of the objects with these backend ids, sorted into the order of
     * the given ids. getObjects describes the filtering rules.
     */
    @Override
    public List<SyncDatabaseObject> getObjectsByBackendIds(List<String> backendIds, boolean allowDeletedObjects) {
        return getObjects(backendIds, "backendId", "json", allowDeletedObjects);
    }

    @Override
    public List<SyncDatabaseObject> getObjectsByLocalIds(List<String> localIds, boolean allowDeletedObjects) {
        return getObjects(localIds, "localId", "json", allowDeletedObjects);
    }

    @Override
    public List<SyncDatabaseObject> getSnippetObjectsByBackendIds(List<String> backendIds, boolean allowDeletedObjects) {
        return getObjects(backendIds, "backendId", "snippetJson", allowDeletedObjects);
    }

    @Override
    public List<SyncDatabaseObject> getSnippetObjectsByLocalIds(List<String> localIds, boolean allowDeletedObjects) {
        return getObjects(localIds, "localId", "snippetJson", allowDeletedObjects);
    }

    /**
     * Shared loader for the four object getters. idKey chooses which id property filters the
     * documents, and jsonKey chooses which dictionary column ("json" or "snippetJson") becomes
     * each object's body. Deleted objects are included only when allowDeletedObjects is true. A
     * null or empty id list returns every matching sync_data object. A query error returns the
     * objects read so far.
     */
    private List<SyncDatabaseObject> getObjects(List<String> ids, String idKey, String jsonKey, boolean allowDeletedObjects) {
        Log.d("CouchbaseStore", "Getting objects with jsonProperty: " + jsonKey);
        if (ids != null) {
            Log.d("CouchbaseStore", "Filtered to ids " + Arrays.toString(ids.toArray()));
        }

        Expression expression = property("type")
                .equalTo(string(SYNC_DATA_TYPE));
        if (!allowDeletedObjects) {
            expression = expression
                    .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)));
        }
        // The id filter is added only for a non-empty list. An empty list therefore means "no
        // restriction", not "no results".
        if (ids != null && !ids.isEmpty() && idKey != null) {
            expression = expression
                    .and(property(idKey).in(asStringExpressionsArray(ids)));
        }

        final Query query = select("localId", "backendId", "timestamp", jsonKey)
                .from(DataSource.database(mDatabase))
                .where(expression);
        final List<SyncDatabaseObject> objects = new ArrayList<>();
        // Records, for each loaded object, the index of its id in the caller's list. It is used to
        // sort the results into the caller's order, since the query returns rows in its own order.
        final Map<SyncDatabaseObject, Integer> positions = new HashMap<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                String backendId = result.getString("backendId");
                String timestamp = result.getString("timestamp");
                ObjectNode json = get(jsonKey, ObjectNode.class, result);
                SyncDatabaseObject syncDatabaseObject = new SyncDatabaseObject(localId, timestamp, json);
                objects.add(syncDatabaseObject);
                // When the list is empty, indexOf returns -1 for every object. All positions are
                // then equal, and the stable Collections.sort below leaves the query order
                // unchanged.
                if (ids != null && idKey != null) {
                    positions.put(syncDatabaseObject, idKey.equals("backendId") ? ids.indexOf(backendId) : ids.indexOf(localId));
                }
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Sorts by recorded position. Example: ids [B2, B1] with rows returned as B1, B2 give B1
        // position 1 and B2 position 0, so the result is B2, B1. An object without a recorded
        // position is treated as position objects.size() and goes to the end.
        if (!positions.isEmpty()) {
            // sort the results in the order of the given ids
            Collections.sort(objects, (o1, o2) -> {
                Integer pos1 = positions.get(o1);
                Integer newPos1 = pos1 != null ? pos1 : objects.size();
                Integer pos2 = positions.get(o2);
                Integer newPos2 = pos2 != null ? pos2 : objects.size();
                return Integer.compare(newPos1, newPos2);
            });
        }

        return objects;
    }

    /**
     * Creates a new object document in the NEW state with both JSON bodies, its timestamp and an
     * updatedAt of the current time. It returns false without changing anything when a document
     * with this local id already exists, whatever its state. parentId is written only when it is
     * given.
     */
    @Override
    public boolean addObject(String backendId, String localId, @Nullable String parentId, ObjectNode jsonData, ObjectNode snippetData, String timestamp) {
        // override is false, so an existing document, even a soft-deleted one, makes
        // createDocument return null instead of being replaced.
        final MutableDocument document = createDocument(localId, SYNC_DATA_TYPE, false);
        if (document == null) {
            Log.e("TEST", "DOCUMENT WITH ID " + localId + " ALREADY CREATED...");
            return false;
        }
        document.setString("localId", localId);
        document.setString("backendId", backendId);
        if (parentId != null) {
            document.setString("parentId", parentId);
        }
        document.setString("state", SyncObject.State.NEW.mValue);
        set("json", jsonData, document);
        set("snippetJson", snippetData, document);
        document.setString("timestamp", timestamp);
        document.setLong("updatedAt", System.currentTimeMillis());
        return save(document);
    }

    /**
     * Replaces both JSON bodies and the timestamp of an existing object and refreshes updatedAt.
     * backendId and parentId are kept. It returns false when no document has this local id.
     */
    @Override
    public boolean updateObject(String localId, ObjectNode jsonData, ObjectNode snippetData, String timestamp) {
        final MutableDocument document = getMutableDocument(localId);
        if (document != null) {
            set("json", jsonData, document);
            set("snippetJson", snippetData, document);
            document.setString("timestamp", timestamp);
            // fromValue turns the stored string back into the enum, and the branch below chooses
            // the new state from it.
            SyncObject.State state = SyncObject.State.fromValue(document.getString("state"));
            // An object that was never synced stays NEW. Every other state, including SYNCED and
            // DELETED, becomes UPDATED. The expiration of a DELETED document is cleared.
            if (state == SyncObject.State.DELETED) {
                try {
                    mDatabase.setDocumentExpiration(localId, null);
                }
                catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
            }
            document.setString("state", (state == SyncObject.State.NEW ? SyncObject.State.NEW : SyncObject.State.UPDATED).mValue);
            document.setLong("updatedAt", System.currentTimeMillis());
            return save(document);
        } else {
            return false;
        }
    }

    /**
     * Deletes the objects with these backend ids together with their media.
     * deleteObjectsAndRelatedMedia describes the steps.
     */
    @Override
    public boolean deleteObjectsAndRelatedMediaByBackendIds(List<String> backendIds) {
        return deleteObjectsAndRelatedMedia("backendId", backendIds);
    }

    @Override
    public boolean deleteObjectsAndRelatedMediaByLocalIds(List<String> localIds) {
        return deleteObjectsAndRelatedMedia("localId", localIds);
    }

    /**
     * Purges every DELETED sync_data document whose expiration is missing or already past, then
     * compacts the database. A soft-deleted object is therefore purged two days after softDelete
     * at the earliest. A failed query skips the purge step, but compaction still runs.
     */
    @Override
    public void compactDb() {
        if (mDatabase != null) {
            try {
                final Query query = select("localId")
                        .from(DataSource.database(mDatabase))
                        .where(property("type").equalTo(string(SYNC_DATA_TYPE)).and(property("state").equalTo(string(SyncObject.State.DELETED.mValue))));
                try {
                    final ResultSet resultSet = query.execute();
                    for (Result result : resultSet) {
                        String localId = result.getString("localId");
                        final Date expiration = mDatabase.getDocumentExpiration(localId);
                        // A DELETED document with no expiration is purged at once. Otherwise the
                        // expiration must be earlier than now, so one set a day ago with two days
                        // to run is kept.
                        if (expiration == null || expiration.getTime() < System.currentTimeMillis()) {
                            delete(localId);
                        }
                    }
                }
                catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
                // compact runs after the purges so the space freed by removed documents can be
                // reclaimed in the same pass.
                mDatabase.compact();
            }
            catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores each local id and returns true only when every restore succeeded. A null or empty
     * list returns false.
     */
    @Override
    public boolean restoreObjects(List<String> localIds) {
        if (localIds != null && !localIds.isEmpty()) {
            boolean successful = true;
            for (String localId : localIds) {
                // Because && is evaluated left to right, restore is no longer called once
                // successful becomes false. For [A, B, C] where B fails, A is restored, B is not,
                // and C is never attempted.
                if (successful && restore(localId)) {
                    successful = true;
                } else {
                    successful = false;
                }
            }
            return successful;
        } else {
            return false;
        }
    }

    /**
     * Finds the sync_data documents whose idKey property is in ids, including DELETED ones. For
     * each, it purges all media whose parentId is the object's local id or backend id. A live
     * object is then soft-deleted, and an object that is already DELETED is purged, so a second
     * call removes it for good. The result is true once the query has run, whatever the individual
     * deletes returned. It is false for a null or empty list or a query error.
     */
    private boolean deleteObjectsAndRelatedMedia(String idKey, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }

        final Query query = select("localId", "backendId", "state")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE)).and(property(idKey).in(asStringExpressionsArray(ids))));
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                String backendId = result.getString("backendId");
                SyncObject.State state = SyncObject.State.fromValue(result.getString("state"));

                // The media documents are purged outright, not soft-deleted, so they cannot be
                // restored together with their parent.
                List<String> mediaIdsToBeDeleted = getRelatedMediaDocuments(localId, backendId);
                for (String mediaLocalId : mediaIdsToBeDeleted) {
                    delete(mediaLocalId);
                }
                // This choice is what makes deletion two-step: the first delete marks the object
                // DELETED, and the next one purges it.
                if (state != SyncObject.State.DELETED) {
                    softDelete(localId);
                } else {
                    delete(localId);
                }
            }
            return true;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a backend id and timestamp pair for each non-deleted object. It can be compared with
     * the server's list to find what changed.
     */
    @Override
    public List<ResultIdObject> getLocalSyncIds() {
        final Query query = select("backendId", "timestamp")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE)).and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));
        final List<ResultIdObject> idObjects = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String id = result.getString("backendId");
                String timestamp = result.getString("timestamp");
                // Objects without a backend id or a timestamp are logged and left out, so the
                // result may have fewer entries than there are live objects.
                if (id != null && timestamp != null) {
                    idObjects.add(new ResultIdObject(id, timestamp));
                } else {
                    Log.e("CouchbaseStore", "Found invalid entry: backendId=" + id + ", timestamp=" + timestamp);
                }
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return idObjects;
    }

    /**
     * Returns the local ids of objects that are neither SYNCED nor DELETED, that is, objects with
     * local changes still to push, such as NEW or UPDATED ones.
     */
    @Override
    public List<String> getUnsyncedObjectIds() {
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").notEqualTo(string(SyncObject.State.SYNCED.mValue)))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue))));
        final List<String> localIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                localIds.add(localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return localIds;
    }

    /**
     * Loads the first DELETED object with this backend id as a full SyncObject, with local and
     * server JSON and both timestamps. It returns null when there is none or the query fails. Only
     * the first row is used when several match.
     */
    @Override
    public SyncObject getDeletedSyncObject(String backendId) {
        final Query query = select("localId", "backendId", "parentId", "state", "timestamp", "serverTimestamp", "json", "serverJson")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").equalTo(string(SyncObject.State.DELETED.mValue)))
                               .and(property("backendId").equalTo(string(backendId)))
                );
        try {
            final ResultSet resultSet = query.execute();
            Iterator<Result> iterator = resultSet.iterator();
            if (iterator.hasNext()) {
                final Result result = iterator.next();
                String id = result.getString("backendId");
                String localId = result.getString("localId");
                String parentId = result.getString("parentId");
                SyncObject.State state = SyncObject.State.fromValue(result.getString("state"));
                String timestamp = result.getString("timestamp");
                String serverTimestamp = result.getString("serverTimestamp");
                ObjectNode jsonImplementationObject = get("json", ObjectNode.class, result);
                ObjectNode serverJson = get("serverJson", ObjectNode.class, result);
                return new SyncObject(id, localId, parentId, jsonImplementationObject, timestamp, serverJson, serverTimestamp, state);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getDeletedSyncObject, but only objects that are not DELETED match. It returns the
     * first one with this backend id, or null.
     */
    @Override
    public SyncObject getSyncObject(String backendId) {
        final Query query = select("localId", "backendId", "parentId", "state", "timestamp", "serverTimestamp", "json", "serverJson")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)))
                               .and(property("backendId").equalTo(string(backendId)))
                );
        try {
            final ResultSet resultSet = query.execute();
            Iterator<Result> iterator = resultSet.iterator();
            if (iterator.hasNext()) {
                final Result result = iterator.next();
                String id = result.getString("backendId");
                String localId = result.getString("localId");
                String parentId = result.getString("parentId");
                SyncObject.State state = SyncObject.State.fromValue(result.getString("state"));
                String timestamp = result.getString("timestamp");
                String serverTimestamp = result.getString("serverTimestamp");
                ObjectNode jsonImplementationObject = get("json", ObjectNode.class, result);
                ObjectNode serverJson = get("serverJson", ObjectNode.class, result);
                return new SyncObject(id, localId, parentId, jsonImplementationObject, timestamp, serverJson, serverTimestamp, state);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the non-deleted objects whose backend id is in the collection, keyed by backend id.
     * Ids with no match are simply absent. If two documents share a backend id, the one read last
     * replaces the other in the map. A null or empty collection gives an empty map without a
     * query.
     */
    @Override
    public Map<String, SyncObject> getSyncObjects(Collection<String> backendIds) {
        if (backendIds == null || backendIds.isEmpty()) {
            return new HashMap<>();
        }
        final Query query = select("localId", "backendId", "parentId", "state", "timestamp", "serverTimestamp", "json", "serverJson")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)))
                               .and(property("backendId").in(asStringExpressionsArray(new ArrayList<>(backendIds))))
                );
        final Map<String, SyncObject> objects = new HashMap<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String id = result.getString("backendId");
                String localId = result.getString("localId");
                String parentId = result.getString("parentId");
                SyncObject.State state = SyncObject.State.fromValue(result.getString("state"));
                String timestamp = result.getString("timestamp");
                String serverTimestamp = result.getString("serverTimestamp");
                ObjectNode jsonImplementationObject = get("json", ObjectNode.class, result);
                ObjectNode serverJson = get("serverJson", ObjectNode.class, result);
                // Keyed by the backend id read from the row. Because the query filtered on that
                // property, this equals the requested id.
                objects.put(id, new SyncObject(id, localId, parentId, jsonImplementationObject, timestamp, serverJson, serverTimestamp, state));
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * Runs the runnable inside one Couchbase Lite batch, so its many writes are grouped together
     * instead of committed one by one. An exception from the batch is printed and not passed on.
     */
    @Override
    public void inBatch(Runnable runnable) {
        try {
            mDatabase.inBatch(runnable);
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the server's view of an object and marks it SYNCED. The document with this local id
     * is created when missing. Local JSON, snippet, server JSON, both timestamps, the backend id
     * and updatedAt are all overwritten. The result is false if any save failed, including the
     * re-parenting of media below.
     */
    @Override
    public boolean setSyncObject(String backendId, final String localId, ObjectNode jsonData, ObjectNode snippetData, String timestamp, ObjectNode serverData, String serverTimestamp) {
        boolean successful = true;

        MutableDocument mutableDoc = getMutableDocument(localId);
        if (mutableDoc != null) {
            final String oldBackendId = mutableDoc.getString("backendId");

            // If the backendId changed we need to set it on all the media objects related to this backendId
            if (!backendId.equals(oldBackendId)) {
                // Media documents point to their parent by backend id. When the server assigns a
                // new backend id, each media document whose parentId is the old backend id is
                // moved to the new one so it is not orphaned. The comparison calls equals on
                // backendId, so a non-null backendId is required.
                List<String> mediaObjects = getRelatedMediaDocuments(oldBackendId);
                for (String mediaLocalId : mediaObjects) {
                    MutableDocument mediaDocument = getMutableDocument(mediaLocalId);
                    if (mediaDocument != null) {
                        mediaDocument.setString("parentId", backendId);
                        //noinspection ConstantConditions
                        successful = save(mediaDocument) && successful;
                    }
                }
            }
        } else {
            mutableDoc = createDocument(localId, SYNC_DATA_TYPE, false);
            if (mutableDoc == null) {
                return false;
            }
        }

        // These properties are set for both new and existing documents. A document created here
        // therefore gets the same fields that addObject writes, except parentId.
        mutableDoc.setString("localId", localId);
        mutableDoc.setString("timestamp", timestamp);
        mutableDoc.setString("serverTimestamp", serverTimestamp);
        mutableDoc.setString("backendId", backendId);
        mutableDoc.setString("state", SyncObject.State.SYNCED.mValue);
        mutableDoc.setLong("updatedAt", System.currentTimeMillis());
        set("json", jsonData, mutableDoc);
        set("snippetJson", snippetData, mutableDoc);
        set("serverJson", serverData, mutableDoc);
        // save is called first, so a failure from the media updates does not skip this save.
        successful = save(mutableDoc) && successful;

        return successful;
    }

    /**
     * Maps backend ids to local ids for non-deleted objects. Unlike getMappedLocalIds, the HashMap
     * has no input order and no null entries for ids that were not found. A null or empty
     * collection gives an empty map without a query.
     */
    @Override
    public Map<String, String> getBackendLocalIdMapping(final Collection<String> backendIds) {
        if (backendIds == null || backendIds.isEmpty()) {
            return new HashMap<>();
        }

        final Query query = select("backendId", "localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)))
                               .and(property("backendId").in(asStringExpressionsArray(new ArrayList<>(backendIds)))));

        final Map<String, String> mappedIds = new HashMap<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                final String localId = result.getString("localId");
                final String backendId = result.getString("backendId");

                mappedIds.put(backendId, localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return mappedIds;
    }

    /**
     * Returns the local ids of media documents of any media type whose parentId is one of the
     * given ids. Callers pass an object's local id and backend id together, since media may be
     * parented by either. Blob documents are not included because their type is not a media type.
     * A query error yields an empty list.
     */
    private List<String> getRelatedMediaDocuments(String... backendIds) {
        if (backendIds == null || backendIds.length == 0) {
            return new ArrayList<>();
        }
        // The type filter keeps sync_data and other documents that also carry a parentId out of
        // the result.
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").in(asStringExpressionsArray(SyncMedia.Type.allRawValues())).and(property("parentId").in(asStringExpressionsArray(Arrays.asList(backendIds)))));
        try {
            final ResultSet resultSet = query.execute();
            final Iterator<Result> iterator = resultSet.iterator();
            final List<String> mediaObjects = new ArrayList<>();
            while (iterator.hasNext()) {
                final String localId = iterator.next().getString("localId");
                mediaObjects.add(localId);
            }
            return mediaObjects;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Changes the backend id of the first non-deleted object that has oldId. It returns false when
     * no object has oldId or the query fails. Unlike setSyncObject, this does not move media whose
     * parentId is oldId.
     */
    @Override
    public boolean updateSyncObjectBackendId(String oldId, String newId) {
        Log.d("CouchbaseStore", "updating object with backendId " + oldId + " to new backendId " + newId);
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)))
                               .and(property("backendId").equalTo(string(oldId)))
                );
        try {
            final ResultSet resultSet = query.execute();
            Iterator<Result> iterator = resultSet.iterator();
            // Only the first matching row is updated, so if several objects share oldId, the
            // others keep it.
            if (iterator.hasNext()) {
                final Result result = iterator.next();
                String localId = result.getString("localId");
                MutableDocument document = getMutableDocument(localId);
                document.setString("backendId", newId);
                Log.d("CouchbaseStore", "updated object with backendId " + oldId + " to new backendId " + newId);
                return save(document);
            } else {
                Log.d("CouchbaseStore", "object with backendId " + oldId + " not found");
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
            Log.e("CouchbaseStore", "error while updating object with backendId " + oldId + " to new backendId " + newId);
        }
        return false;
    }

    /**
     * Overwrites the stored state with any value, DELETED included. Unlike softDelete, this sets
     * no expiration. It returns false when no document has this local id.
     */
    @Override
    public boolean updateSyncObjectState(String localId, SyncObject.State state) {
        final MutableDocument document = getMutableDocument(localId);
        if (document != null) {
            document.setString("state", state.mValue);
            return save(document);
        } else {
            return false;
        }
    }

    /**
     * Updates an existing media document's JSON, timestamp, updatedAt and state, and its backend
     * id when one is given. The data file and parentId are not touched. It returns false when the
     * document is missing.
     */
    @Override
    public boolean updateMedia(String localId, String backendId, ObjectNode data, SyncMedia.State state, String timestamp) {
        MutableDocument document = getMutableDocument(localId);
        if (document != null) {
            set("json", data, document);
            document.setString("timestamp", timestamp);
            document.setLong("updatedAt", System.currentTimeMillis());
            // A null backendId keeps the stored one, so a media item that has not been uploaded
            // yet keeps the local id that addMedia used in its place.
            if (backendId != null) {
                document.setString("backendId", backendId);
            }
            document.setString("state", state.mRawValue);
            return save(document);
        } else {
            return false;
        }
    }

    /**
     * Creates or replaces a media document of the given type, copies the source bytes into the
     * media directory and stores their file URI. The state starts as NEW. Any existing document
     * with this local id is purged first, so if the file write then fails, the method returns
     * false and that earlier document is already gone.
     */
    @Override
    public boolean addMedia(SyncMedia.Type type, String backendId, String localId, String parentBackendId, ObjectNode data, InputStream mediaSource, String timestamp) {
        final boolean doOverride = true;

        // With override true, addMedia can be called again for the same local id to replace the
        // media.
        final MutableDocument document = createDocument(localId, type.mRawValue, doOverride);
        if (document == null) {
            return false;
        }
        document.setString("localId", localId);
        // Without a backend id, the local id is used, so getMediaBackendIds and
        // getMediaByBackendId can still find unsynced media.
        document.setString("backendId", backendId != null ? backendId : localId);
        document.setString("parentId", parentBackendId);
        set("json", data, document);
        // The file is written before the document is saved, so a saved media document always has a
        // dataUri to point at.
        final String dataUri = writeDataToFile(localId, mediaSource);
        if (dataUri == null) {
            return false;
        }
        document.setString("dataUri", dataUri);
        document.setString("timestamp", timestamp);
        document.setString("state", SyncMedia.State.NEW.mRawValue);
        document.setLong("updatedAt", System.currentTimeMillis());
        return save(document);
    }

    /**
     * Copies the stream into a file in the media directory named after the URL-encoded local id,
     * and returns the file's URI string, or null on any IO error. Encoding keeps ids with
     * separators inside the directory, for example "a/b" becomes the file name "a%2Fb". Both
     * streams are closed before the method returns.
     */
    private String writeDataToFile(String localId, InputStream dataInputStream) {
        try {
            // URLEncoder with UTF-8 maps every character outside letters, digits and a few symbols
            // to percent escapes, so two different ids never produce the same file name.
            File dataFile = new File(mMediaDir, URLEncoder.encode(localId, StandardCharsets.UTF_8.name()));
            // append is false, so writing the same id again overwrites the earlier file instead of
            // growing it.
            FileOutputStream dataOutputStream = new FileOutputStream(dataFile, false);
            try {
                StreamUtils.copyStream(dataInputStream, dataOutputStream);
                dataOutputStream.flush();
            } finally {
                dataOutputStream.close();
                // The caller's input stream is closed here, whether or not the copy succeeded.
                dataInputStream.close();
            }
            // The stored value is a file URI string, which deleteMedia and
            // deleteUnusedMediaAndBlobs turn back into a path with Uri.parse and getPath.
            return Uri.fromFile(dataFile).toString();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the media document with this local id and its data file. When parentId is given, the
     * document must also belong to that parent. It returns true only when the document was purged
     * and the file no longer exists. It returns false when nothing matches, the purge fails, the
     * file cannot be deleted or the query fails.
     */
    @Override
    public boolean deleteMedia(String id, String parentId) {
        final Expression expression = property("localId")
                .equalTo(string(id))
                .and(property("type").in(asStringExpressionsArray(SyncMedia.Type.allRawValues())));
        // A null parentId drops the parent check, so any media document with this local id
        // matches.
        final Expression queryExpression = parentId != null
                ? expression.and(property("parentId").equalTo(string(parentId)))
                : expression;
        final Query query = select("localId", "dataUri")
                .from(DataSource.database(mDatabase))
                .where(queryExpression);

        try {
            final ResultSet resultSet = query.execute();
            final Iterator<Result> iterator = resultSet.iterator();
            if (iterator.hasNext()) {
                final Result result = iterator.next();
                final String localId = result.getString("localId");
                final String dataUri = result.getString("dataUri");
                Document document = getDocument(localId);
                if (document != null) {
                    if (delete(document)) {
                        // also delete the data file
                        Uri uri = Uri.parse(dataUri);
                        if (uri != null) {
                            File dataFile = new File(uri.getPath());
                            // A file that is already missing counts as deleted. Otherwise the
                            // result of File.delete decides the return value.
                            return !dataFile.exists() || dataFile.delete();
                        }
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes media and blob documents, with their files, whose parent no longer exists. It first
     * gathers the local and backend ids of every sync_data document, DELETED ones included, so
     * soft-deleted objects keep their media. Media whose parentId is not in that set are then
     * grouped by parentId, and each group is purged inside one batch.
     */
    @Override
    public void deleteUnusedMediaAndBlobs() {
        final Query query = select("localId", "backendId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE)));
        // Both ids are added because media may be parented by an object's local id or by its
        // backend id.
        final Set<String> usedParentLocalIds = new HashSet<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                final String localId = result.getString("localId");
                usedParentLocalIds.add(localId);
                final String backendId = result.getString("backendId");
                usedParentLocalIds.add(backendId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Blob documents are orphan candidates too, so their type is added to the media types.
        Set<String> types = new HashSet<>(SyncMedia.Type.allRawValues());
        types.add(SYNC_DATA_BLOB_TYPE);

        Expression expression = property("type").in(asStringExpressionsArray(types));
        // With no sync_data documents at all, the parent filter is skipped and every media and
        // blob document becomes a candidate.
        if (!usedParentLocalIds.isEmpty()) {
            expression = expression.and(not(property("parentId").in(asStringExpressionsArray(usedParentLocalIds))));
        }
        final Query mediaQuery = select("localId", "parentId", "dataUri")
                .from(DataSource.database(mDatabase))
                .where(expression);
        // Groups the candidate (localId, dataUri) pairs by parentId, so the batch below can check
        // each parent once.
        final Map<String, List<Pair<String, String>>> mediaFiles = new HashMap<>();
        try {
            final ResultSet resultSet = mediaQuery.execute();
            for (Result result : resultSet) {
                final String mediaLocalId = result.getString("localId");
                final String parentId = result.getString("parentId");
                final String dataUri = result.getString("dataUri");
                if (mediaFiles.containsKey(parentId)) {
                    //noinspection ConstantConditions
                    mediaFiles.get(parentId).add(Pair.create(mediaLocalId, dataUri));
                } else {
                    List<Pair<String, String>> list = new ArrayList<>();
                    list.add(Pair.create(mediaLocalId, dataUri));
                    mediaFiles.put(parentId, list);
                }
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // The deletions run inside inBatch so the purges are grouped into one batch of writes.
        // File deletion results are ignored here, unlike in deleteMedia.
        inBatch(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, List<Pair<String, String>>> entry : mediaFiles.entrySet()) {
                    // Rechecks that no document has the parent id before deleting, so a parent
                    // stored under that id since the queries ran keeps its media.
                    if (getDocument(entry.getKey()) == null) {
                        List<Pair<String, String>> list = entry.getValue();
                        for (Pair<String, String> fileEntry : list) {
                            final String localId = fileEntry.first;
                            final String dataUri = fileEntry.second;
                            final Document document = getDocument(localId);
                            if (document != null) {
                                if (delete(document)) {
                                    // also delete the data file
                                    Uri uri = Uri.parse(dataUri);
                                    if (uri != null) {
                                        File dataFile = new File(uri.getPath());
                                        if (dataFile.exists()) {
                                            dataFile.delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the local ids of media of one type whose state is anything other than SYNCED.
     */
    @Override
    public List<String> getUnsyncedMediaIds(SyncMedia.Type type) {
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(type.mRawValue))
                               .and(property("state").notEqualTo(string(SyncMedia.State.SYNCED.mRawValue))));
        final List<String> unsyncedIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                unsyncedIds.add(localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return unsyncedIds;
    }

    /**
     * Returns the parentId of every media item, of any type, that is not SYNCED, with one entry
     * per media item. A parent with several unsynced items therefore appears several times.
     */
    @Override
    public List<String> getParentIdsOfUnsyncedMedia() {
        final Query query = select("parentId")
                .from(DataSource.database(mDatabase))
                .where(property("type").in(asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                               .and(property("state").notEqualTo(string(SyncMedia.State.SYNCED.mRawValue))));
        final List<String> unsyncedIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("parentId");
                unsyncedIds.add(localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return unsyncedIds;
    }

    /**
     * Returns the local ids of media of one type attached to the given parent. Rows without a
     * local id are skipped.
     */
    @Override
    public List<String> getMediaLocalIds(SyncMedia.Type type, String parentBackendId) {
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(type.mRawValue))
                               .and(property("parentId").equalTo(string(parentBackendId)))
                );
        final List<String> localIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                if (localId != null) {
                    localIds.add(localId);
                }
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return localIds;
    }

    /**
     * Returns the backend ids of all media of one type, whatever their state. Because addMedia
     * stores the local id when no backend id is given, unsynced media appear here under their
     * local id.
     */
    @Override
    public List<String> getMediaBackendIds(SyncMedia.Type type) {
        final Query query = select("backendId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(type.mRawValue)));
        final List<String> backendIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                String backendId = result.getString("backendId");
                if (backendId != null) {
                    backendIds.add(backendId);
                }
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return backendIds;
    }

    /**
     * Loads a media document by local id. It returns null when no document has this id. The
     * document's type is not checked first, so a non-media document with this id is still read and
     * labelled IMAGE.
     */
    @Nullable
    @Override
    public SyncMedia getMedia(String localId) {
        final Document document = getDocument(localId);
        if (document != null) {
            String mediaLocalId = document.getString("localId");
            String mediaBackendId = document.getString("backendId");
            String parentId = document.getString("parentId");
            ObjectNode jsonImplementationObject = get("json", ObjectNode.class, document);
            String dataUri = document.getString("dataUri");
            final String timestamp = document.getString("timestamp");
            SyncMedia.State state = SyncMedia.State.from(document.getString("state"));
            SyncMedia.Type type = SyncMedia.Type.from(document.getString("type"));
            // An unknown or missing type string falls back to IMAGE instead of leaving the type
            // null.
            type = type != null ? type : SyncMedia.Type.IMAGE;
            return new SyncMedia(type, mediaBackendId, mediaLocalId, parentId, jsonImplementationObject, dataUri, timestamp, state);
        }
        return null;
    }

    /**
     * Despite the parameter name, this matches the "backendId" property of media documents of any
     * media type. It returns an empty list when nothing matches and null when the query fails, so
     * callers must handle both.
     */
    @Nullable
    @Override
    public List<SyncMedia> getMediaByBackendId(String localId) {
        final Query query = select("type", "localId", "backendId", "parentId", "json", "dataUri", "timestamp", "state")
                .from(DataSource.database(mDatabase))
                .where(property("type").in(asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                               .and(property("backendId").equalTo(string(localId))));
        // The list is created inside the try, so a query failure never returns a partly filled
        // list.
        try {
            final ResultSet resultSet = query.execute();
            final List<SyncMedia> media = new ArrayList<>();

            for (Result result : resultSet) {
                String mediaLocalId = result.getString("localId");
                String mediaBackendId = result.getString("backendId");
                String parentId = result.getString("parentId");
                ObjectNode jsonImplementationObject = get("json", ObjectNode.class, result);
                String dataUri = result.getString("dataUri");
                final String timestamp = result.getString("timestamp");
                SyncMedia.State state = SyncMedia.State.from(result.getString("state"));
                SyncMedia.Type type = SyncMedia.Type.from(result.getString("type"));
                type = type != null ? type : SyncMedia.Type.IMAGE;
                media.add(new SyncMedia(type, mediaBackendId, mediaLocalId, parentId, jsonImplementationObject, dataUri, timestamp, state));
            }
            return media;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Purges media documents attached to the given parent. The flag chooses which of the two
     * queries runs. The result is true only when every purge succeeded, and false on a query
     * error.
     */
    @Override
    public boolean deleteMediaByParentId(String parentBackendId, boolean unsyncedOnly) {
        final Query query = unsyncedOnly
                ? select("localId")
                        .from(DataSource.database(mDatabase))
                        .where(property("type").in(asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                                       .and(property("parentId").equalTo(string(parentBackendId)))
                                       .and(property("state").equalTo(string(SyncMedia.State.SYNCED.mRawValue)))
                        )
                : select("localId")
                        .from(DataSource.database(mDatabase))
                        .where(property("type").in(asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                                       .and(property("parentId").equalTo(string(parentBackendId)))
                        );
        try {
            final ResultSet resultSet = query.execute();
            // Loop through all entries
            boolean successful = true;
            for (Result result : resultSet) {
                String localId = result.getString("localId");
                // Check if the deletion was successful and remember the result
                successful = delete(localId) && successful;
            }
            return successful;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The public id-cache methods below all go through the private key-time helpers. They pass the
     * document id of either the updated-ids cache or the remote-deleted-ids cache.
     */
    @Override
    public boolean addUpdatedId(String id) {
        return addIdToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, id);
    }

    @Override
    public boolean addUpdatedIds(List<String> idList) {
        return addIdsToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, idList);
    }

    @Override
    public List<String> recentlyUpdatedIds() {
        return keyTimestampCacheIds(KT_CACHE_UPDATED_IDS_ID);
    }

    @Override
    public boolean removeRecentlyUpdatedIds(long maxAge) {
        return removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, maxAge);
    }

    @Override
    public boolean removeRecentlyUpdatedIds(List<String> idsToRemove) {
        return removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, idsToRemove);
    }

    @Override
    public boolean addRemoteDeletedId(String id) {
        return addIdToKeyTimestampCache(KT_CACHE_REMOTE_DELETED_IDS_ID, id);
    }

    @Override
    public boolean addRemoteDeletedIds(List<String> idList) {
        return addIdsToKeyTimestampCache(KT_CACHE_REMOTE_DELETED_IDS_ID, idList);
    }

    @Override
    public List<String> recentlyRemoteDeletedIds() {
        return keyTimestampCacheIds(KT_CACHE_REMOTE_DELETED_IDS_ID);
    }

    @Override
    public boolean removeRecentlyRemoteDeletedIds(long maxAge) {
        return removeIdsFromKeyTimestampCache(KT_CACHE_REMOTE_DELETED_IDS_ID, maxAge);
    }

    @Override
    public boolean removeRecentlyRemoteDeletedIds(List<String> idsToRemove) {
        return removeIdsFromKeyTimestampCache(KT_CACHE_REMOTE_DELETED_IDS_ID, idsToRemove);
    }

    /**
     * Wraps one id in a list and reuses the list version, so the single-id path follows the same
     * rules: a null id is skipped and a repeated id gets a fresh time.
     */
    private boolean addIdToKeyTimestampCache(String id, String idToAdd) {
        return addIdsToKeyTimestampCache(id, CollectionUtils.wrap(idToAdd));
    }

    /**
     * Writes each id as a property whose value is the current time in milliseconds, creating the
     * cache document on first use. Adding an id that is already present refreshes its time, which
     * delays its removal by age. All ids are stored in one save.
     */
    private boolean addIdsToKeyTimestampCache(String id, List<String> idsToAdd) {
        MutableDocument document = getMutableDocument(id);
        if (document == null) {
            document = createDocument(id, id, false);
            if (document == null) {
                return false;
            }
        }
        for (String idToAdd : idsToAdd) {
            if (idToAdd == null) continue;
            // currentTimeMillis is read again for each id, so ids in one call may get slightly
            // different times.
            document.setLong(idToAdd, System.currentTimeMillis());
        }
        return save(document);
    }

    /**
     * The ids come from the property names, in the order the document returns them. Insertion
     * order is not guaranteed.
     */
    @NonNull
    private List<String> keyTimestampCacheIds(String id) {
        final Document document = getDocument(id);
        if (document != null) {
            // All keys are returned, except the "type" property that createDocument adds.
            final List<String> ids = new ArrayList<>(document.getKeys());
            ids.remove("type");
            return ids;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Removes ids whose stored time is more than maxAge milliseconds old, and saves only if
     * something was removed. Example: with maxAge 60,000, an id added 90,000 ms ago is removed and
     * one added 30,000 ms ago is kept. A missing document or nothing to remove returns true.
     */
    private boolean removeIdsFromKeyTimestampCache(String id, long maxAge) {
        final MutableDocument document = getMutableDocument(id);
        if (document == null) {
            return true;
        }
        boolean needsSave = false;
        final long currentTimeMillis = System.currentTimeMillis();
        final List<String> keys = new ArrayList<>(document.getKeys());
        for (String key : keys) {
            final long timestamp = document.getLong(key);
            // getLong returns 0 for the string "type" property, so the timestamp != 0 check keeps
            // "type" from being removed as an old entry.
            if (timestamp != 0 && (currentTimeMillis - timestamp) > maxAge) {
                document.remove(key);
                needsSave = true;
            }
        }
        if (!needsSave) {
            return true;
        }
        return save(document);
    }

    /**
     * Removes the listed ids from the cache, whatever their age, and saves only if at least one
     * was present. Ids that are not in the cache are ignored.
     */
    private boolean removeIdsFromKeyTimestampCache(String id, List<String> idsToRemove) {
        final MutableDocument document = getMutableDocument(id);
        if (document == null) {
            return true;
        }
        boolean needsSave = false;
        final List<String> keys = new ArrayList<>(document.getKeys());
        final Set<String> set = new HashSet<>(idsToRemove);
        for (String key : keys) {
            if (set.contains(key)) {
                document.remove(key);
                needsSave = true;
            }
        }
        if (!needsSave) {
            return true;
        }
        return save(document);
    }

    /**
     * Purges documents to reset the store. With markAllChangesAsSynced, only SYNCED objects are
     * purged and the FIFO queue is kept, so pending local changes and their queued work remain.
     * Otherwise every document in the database is purged, and the queue with it. In both cases the
     * settings, key-value cache and both id caches are then purged too. The result is false if any
     * purge failed or the query failed.
     */
    @Override
    public boolean resetAll(boolean markAllChangesAsSynced) {
        boolean successful = true;
        // Meta.id selects the document id itself. This way the unfiltered branch reaches every
        // document, including singletons and media, which do not all carry a localId property.
        final Query query = markAllChangesAsSynced
                ? QueryBuilder.select(SelectResult.expression(Meta.id))
                        .from(DataSource.database(mDatabase))
                        .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                                       .and(property("state").equalTo(string(SyncObject.State.SYNCED.mValue)))
                        )
                : QueryBuilder.select(SelectResult.expression(Meta.id))
                        .from(DataSource.database(mDatabase));
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                // The Meta.id column is the only one selected, so it is read by position 0 instead
                // of by name.
                String documentId = result.getString(0);
                Log.e("TEST", "Deleting document with id: " + documentId);
                successful = delete(documentId) && successful;
            }

            // In the full reset, the queue document was already purged by the loop above. Deleting
            // a missing document returns true, so this call does not change the result.
            if (!markAllChangesAsSynced) {
                successful = delete(FIFO_QUEUE_ID) && successful;
            }

            successful = delete(SETTINGS_ID) && successful;
            successful = delete(KV_CACHE_ID) && successful;
            successful = delete(KT_CACHE_UPDATED_IDS_ID) && successful;
            successful = delete(KT_CACHE_REMOTE_DELETED_IDS_ID) && successful;
            return successful;
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps at most count non-deleted objects by removing the ones with the oldest updatedAt
     * first. softly chooses between softDelete, which marks them DELETED, and an immediate purge.
     * Example: 10 live objects and count 7 remove the 3 oldest. A negative count, a query error,
     * or no more than count objects leaves everything unchanged.
     */
    public void trimToObjectCount(int count, boolean softly) {
        if (count < 0) {
            return;
        }
        // Ascending updatedAt puts the least recently written objects first, and those are the
        // ones the loop removes.
        final Query query = select("localId")
                .from(DataSource.database(mDatabase))
                .where(property("type").equalTo(string(SYNC_DATA_TYPE))
                               .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)))
                )
                .orderBy(Ordering.property("updatedAt").ascending());

        final List<String> objectLocalIds = new ArrayList<>();
        try {
            final ResultSet resultSet = query.execute();
            for (Result result : resultSet) {
                final String localId = result.getString("localId");
                objectLocalIds.add(localId);
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return;
        }
        final long itemCount = objectLocalIds.size();
        if (itemCount <= count) {
            return;
        }

        // The difference is positive because of the check above, and the loop removes that many
        // entries from the front of the list. Media of the removed objects are not deleted here.
        final long elementCountToBeRemoved = itemCount - count;
        for (int i = 0; i < elementCountToBeRemoved; ++i) {
            if (softly) {
                softDelete(objectLocalIds.get(i));
            } else {
                delete(objectLocalIds.get(i));
            }
        }
    }

    /**
     * Builds a SELECT with each named property as a column aliased to its own name.
     */
    @NonNull
    private Select select(String... propertyNames) {
        return select(Arrays.asList(propertyNames));
    }

    /**
     * Aliasing each column with its property name lets rows be read with result.getString(name),
     * even for dotted paths such as "json.meta.timestamp.lastModifiedAt".
     */
    @NonNull
    private Select select(Collection<String> propertyNames) {
        final SelectResult[] selectResults = new SelectResult[propertyNames.size()];
        int i = 0;
        for (String propertyName : propertyNames) {
            // The array is filled in the collection's iteration order. For a Set, the column order
            // is therefore unspecified, which is fine because columns are read by name.
            selectResults[i++] = SelectResult.expression(Expression.property(propertyName)).as(propertyName);
        }
        return QueryBuilder.select(selectResults);
    }

    @Nullable
    private Expression[] asStringExpressionsArray(Set<String> set) {
        return asStringExpressionsArray(new ArrayList<>(set));
    }

    /**
     * Turns strings into literal expressions for use with in(). A null list returns null. The
     * array has one slot per element in list order, so a Set passed through the overload gets its
     * own iteration order.
     */
    @Nullable
    private Expression[] asStringExpressionsArray(@Nullable List<String> list) {
        if (list == null) return null;
        Expression[] expressions = new Expression[list.size()];
        for (int i = 0; i < expressions.length; ++i) {
            expressions[i] = Expression.string(list.get(i));
        }
        return expressions;
    }

    @Nullable
    private Expression[] asDoubleExpressionsArray(Set<Double> set) {
        return asDoubleExpressionsArray(new ArrayList<>(set));
    }

    /**
     * Like the string version, but a null element is skipped and leaves a null slot in the
     * returned array. createWhereExpression only calls these with sets it has checked are
     * non-empty.
     */
    @Nullable
    private Expression[] asDoubleExpressionsArray(@Nullable List<Double> list) {
        if (list == null) return null;
        Expression[] expressions = new Expression[list.size()];
        for (int i = 0; i < expressions.length; ++i) {
            // The slot stays null instead of being compacted, so the array length always equals
            // the list size.
            if (list.get(i) == null) continue;
            expressions[i] = Expression.doubleValue(list.get(i));
        }
        return expressions;
    }

    @Nullable
    private Expression[] asIntegerExpressionsArray(Set<Integer> set) {
        return asIntegerExpressionsArray(new ArrayList<>(set));
    }

    @Nullable
    private Expression[] asIntegerExpressionsArray(@Nullable List<Integer> list) {
        if (list == null) return null;
        Expression[] expressions = new Expression[list.size()];
        for (int i = 0; i < expressions.length; ++i) {
            if (list.get(i) == null) continue;
            expressions[i] = Expression.intValue(list.get(i));
        }
        return expressions;
    }

    @Nullable
    private Expression[] asLongExpressionsArray(Set<Long> set) {
        return asLongExpressionsArray(new ArrayList<>(set));
    }

    @Nullable
    private Expression[] asLongExpressionsArray(@Nullable List<Long> list) {
        if (list == null) return null;
        Expression[] expressions = new Expression[list.size()];
        for (int i = 0; i < expressions.length; ++i) {
            if (list.get(i) == null) continue;
            expressions[i] = Expression.longValue(list.get(i));
        }
        return expressions;
    }

    /**
     * Returns the local ids matching the query's filters, ordering and paging, together with the
     * total number of matches. When paging is used, the total comes from a second count query over
     * the same WHERE expression, because the page alone cannot show how many matches exist.
     * Without paging, the total is the number of ids returned.
     */
    @NonNull
    @Override
    public IdListResponse queryLocalIds(@Nullable SyncEngineObjectStoreQuery query) {
        // A null query becomes an empty built query, which has no filters and which the code below
        // treats as unpaged.
        if (query == null) query = SyncEngineObjectStoreQuery.builder().build();

        // Select only the localId
        SyncEngineObjectStoreQuery querySelectOnlyLocalId = query.newBuilder()
                .selectedDoubleProperties(null)
                .selectedIntegerProperties(null)
                .selectedLongProperties(null)
                .selectedStringProperties(CollectionUtils.wrapInSet("localId"))
                .build();
        // Only the localId column is selected, so query() does not fetch properties the caller may
        // have asked for.
        final List<SyncEngineObjectStoreQueryResult> queryResults = query(querySelectOnlyLocalId);

        List<String> ids = new ArrayList<>();
        for (SyncEngineObjectStoreQueryResult result : queryResults) {
            final String id = result.getString("localId");
            if (id == null) continue;
            ids.add(id);
        }
        int totalCount = ids.size();
        // -1 means no start index and is reported as 0. Example: startIndex 40 and count 20
        // returning 20 ids give an IdListResponse starting at 40 with 20 ids and the counted
        // total.
        int startIndex = querySelectOnlyLocalId.getStartIndex() != -1 ? querySelectOnlyLocalId.getStartIndex() : 0;

        // Query total result. Only do this if the query is paged
        if ((querySelectOnlyLocalId.getCount() != -1 || startIndex != 0)) {
            try {
                // count(*) over the same WHERE expression ignores limit and offset, so it counts
                // every match. Example: 95 matching objects with count 20 and startIndex 40 give
                // 20 ids and a total of 95.
                final Query whereQuery = QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                        .from(DataSource.database(mDatabase))
                        .where(createWhereExpression(querySelectOnlyLocalId))
                        .orderBy(Ordering.property("updatedAt"));
                final ResultSet resultSet = whereQuery.execute();
                final Iterator<Result> iterator = resultSet.iterator();
                Result result = iterator.next();
                totalCount = result.getInt(0);
            }
            catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }

        // If the count query fails, totalCount stays the number of ids on this page.
        return new IdListResponse.Simple(ids, startIndex, ids.size(), totalCount);
    }

    /**
     * Runs an object query over sync_data documents and returns one result per row. localId is
     * always present, along with each requested property read with the getter for its declared
     * type. Without a query, only localIds of live objects come back, newest first by
     * json.meta.timestamp.lastModifiedAt. A query error returns the rows collected so far.
     */
    @NonNull
    @Override
    public List<SyncEngineObjectStoreQueryResult> query(@Nullable SyncEngineObjectStoreQuery query) {
        // localId is always selected so every result can be identified, even when the caller
        // requests no properties.
        final Set<String> selectProperties = new HashSet<>();
        selectProperties.add("localId");
        if (query != null && query.getSelectedStringProperties() != null) {
            selectProperties.addAll(query.getSelectedStringProperties());
        }
        if (query != null && query.getSelectedDoubleProperties() != null) {
            selectProperties.addAll(query.getSelectedDoubleProperties());
        }
        if (query != null && query.getSelectedIntegerProperties() != null) {
            selectProperties.addAll(query.getSelectedIntegerProperties());
        }
        if (query != null && query.getSelectedLongProperties() != null) {
            selectProperties.addAll(query.getSelectedLongProperties());
        }

        final Expression whereExpression = createWhereExpression(query);

        final AbstractQuery abstractQuery;

        // With a query, the caller's ordering property is used, optionally on the lowercased value
        // and optionally descending. Otherwise the default is the newest lastModifiedAt inside the
        // stored json dictionary.
        if (query != null) {
            Ordering ordering = null;
            if (query.getOrderingProperty() != null) {
                final Ordering.SortOrder sortOrder;
                if (query.isOrderingLowercase()) {
                    // Sorting on the lowercased value makes the order ignore case, so "apple" and
                    // "Banana" sort as apple, banana instead of Banana, apple.
                    sortOrder = Ordering.expression(lower(property(query.getOrderingProperty())));
                } else {
                    sortOrder = Ordering.property(query.getOrderingProperty());
                }
                if (query.isOrderingDescending()) {
                    ordering = sortOrder.descending();
                } else {
                    ordering = sortOrder.ascending();
                }
            } else {
                // Default ordering
                ordering = Ordering.property("json.meta.timestamp.lastModifiedAt").descending();
            }
            OrderBy orderBy = select(selectProperties)
                    .from(DataSource.database(mDatabase))
                    .where(whereExpression)
                    .orderBy(ordering);
            // -1 means "not set" for both count and start index, and paging applies if either one
            // is set.
            if (query.getCount() != -1 || query.getStartIndex() != -1) {
                // Optional restrictions (pagination)
                int limit = query.getCount() != -1 ? query.getCount() : Integer.MAX_VALUE;
                int offset = query.getStartIndex() != -1 ? query.getStartIndex() : 0;
                // A missing count becomes Integer.MAX_VALUE and a missing start becomes 0.
                // Example: count -1 and startIndex 10 skip 10 rows and return the rest, while
                // count 5 and startIndex -1 return the first 5.
                abstractQuery = orderBy.limit(Expression.intValue(limit), Expression.intValue(offset));
            } else {
                abstractQuery = orderBy;
            }
        } else {
            // Default ordering when no query is given
            abstractQuery = select(selectProperties)
                    .from(DataSource.database(mDatabase))
                    .where(whereExpression)
                    .orderBy(Ordering.property("json.meta.timestamp.lastModifiedAt").descending());
        }

        final List<SyncEngineObjectStoreQueryResult> objectResults = new ArrayList<>();
        try {
            final ResultSet whereResultSet = abstractQuery.execute();
            for (Result result : whereResultSet) {
                final String localId = result.getString("localId");
                SyncEngineObjectStoreQueryResult.Builder queryResultBuilder = SyncEngineObjectStoreQueryResult.builder().stringProperty("localId", localId);
                // A key listed under several type sets is written once for each set, so a later
                // getter overwrites an earlier one in the builder.
                for (String key : selectProperties) {
                    if (key.equals("localId") || query == null) continue;
                    if (query.getSelectedStringProperties() != null && query.getSelectedStringProperties().contains(key)) {
                        queryResultBuilder.stringProperty(key, result.getString(key));
                    }
                    if (query.getSelectedDoubleProperties() != null && query.getSelectedDoubleProperties().contains(key)) {
                        queryResultBuilder.doubleProperty(key, result.getDouble(key));
                    }
                    if (query.getSelectedIntegerProperties() != null && query.getSelectedIntegerProperties().contains(key)) {
                        queryResultBuilder.integerProperty(key, result.getInt(key));
                    }
                    if (query.getSelectedLongProperties() != null && query.getSelectedLongProperties().contains(key)) {
                        queryResultBuilder.longProperty(key, result.getLong(key));
                    }
                }
                objectResults.add(queryResultBuilder.build());
            }
        }
        catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return objectResults;
    }

    /**
     * Builds the WHERE expression for the given query. Without a query, or unless the query allows
     * deleted objects, only non-deleted sync_data documents match.
     */
    private Expression createWhereExpression(@Nullable SyncEngineObjectStoreQuery query) {
        // All groups below are joined with AND. The only OR is inside the regex group, where any
        // single pattern may match. In most groups, entries with a null key or value are skipped
        // instead of matching nothing. The equal and not-equal string groups skip only null keys.
        Expression whereExpression = property("type")
                .equalTo(string(SYNC_DATA_TYPE));
        if ((query == null || !query.allowDeletedObjects())) {
            whereExpression = whereExpression
                    .and(property("state").notEqualTo(string(SyncObject.State.DELETED.mValue)));
        }
        if (query == null) {
            return whereExpression;
        }

        // Each pattern is tested against the lowercased property value, so a pattern with
        // upper-case letters cannot match those letters. Example: {title: "foo", body: "foo"}
        // becomes (lower(title) matches foo OR lower(body) matches foo).
        if (query.getRegexProperties() != null && !query.getRegexProperties().isEmpty()) {
            Expression regexExpression = null;
            for (Map.Entry<String, String> entry : query.getRegexProperties().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // The property value is lowercased before matching
                    Expression expression = lower(property(entry.getKey())).regex(string(entry.getValue()));
                    if (regexExpression == null) {
                        regexExpression = expression;
                    } else {
                        regexExpression = regexExpression.or(expression);
                    }
                }
            }
            if (regexExpression != null) {
                whereExpression = whereExpression.and(regexExpression);
            }
        }

        // Every equal, not-equal, true, false, null and not-null condition adds one AND term per
        // key, so all of them must hold at once.
        if (query.getEqualStringProperties() != null && !query.getEqualStringProperties().isEmpty()) {
            for (Map.Entry<String, String> entry : query.getEqualStringProperties().entrySet()) {
                if (entry.getKey() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).equalTo(string(entry.getValue())));
            }
        }

        if (query.getEqualDoubleProperties() != null && !query.getEqualDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Double> entry : query.getEqualDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).equalTo(doubleValue(entry.getValue())));
            }
        }

        if (query.getEqualIntegerProperties() != null && !query.getEqualIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Integer> entry : query.getEqualIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).equalTo(intValue(entry.getValue())));
            }
        }

        if (query.getEqualLongProperties() != null && !query.getEqualLongProperties().isEmpty()) {
            for (Map.Entry<String, Long> entry : query.getEqualLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).equalTo(longValue(entry.getValue())));
            }
        }

        if (query.getTrueBooleanProperties() != null && !query.getTrueBooleanProperties().isEmpty()) {
            for (String key : query.getTrueBooleanProperties()) {
                if (key == null) continue;
                whereExpression = whereExpression.and(property(key).equalTo(booleanValue(true)));
            }
        }

        // isNullOrMissing matches both a property stored as null and one that is absent.
        if (query.getNullOrMissingProperties() != null && !query.getNullOrMissingProperties().isEmpty()) {
            for (String key : query.getNullOrMissingProperties()) {
                if (key == null) continue;
                whereExpression = whereExpression.and(property(key).isNullOrMissing());
            }
        }

        if (query.getNotEqualStringProperties() != null && !query.getNotEqualStringProperties().isEmpty()) {
            for (Map.Entry<String, String> entry : query.getNotEqualStringProperties().entrySet()) {
                if (entry.getKey() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).notEqualTo(string(entry.getValue())));
            }
        }

        if (query.getNotEqualDoubleProperties() != null && !query.getNotEqualDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Double> entry : query.getNotEqualDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).notEqualTo(doubleValue(entry.getValue())));
            }
        }

        if (query.getNotEqualIntegerProperties() != null && !query.getNotEqualIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Integer> entry : query.getNotEqualIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).notEqualTo(intValue(entry.getValue())));
            }
        }

        if (query.getNotEqualLongProperties() != null && !query.getNotEqualLongProperties().isEmpty()) {
            for (Map.Entry<String, Long> entry : query.getNotEqualLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).notEqualTo(longValue(entry.getValue())));
            }
        }

        if (query.getFalseBooleanProperties() != null && !query.getFalseBooleanProperties().isEmpty()) {
            for (String key : query.getFalseBooleanProperties()) {
                if (key == null) continue;
                whereExpression = whereExpression.and(property(key).equalTo(booleanValue(false)));
            }
        }

        if (query.getNotNullOrMissingProperties() != null && !query.getNotNullOrMissingProperties().isEmpty()) {
            for (String key : query.getNotNullOrMissingProperties()) {
                if (key == null) continue;
                whereExpression = whereExpression.and(not(property(key).isNullOrMissing()));
            }
        }

        // Any-of adds property IN (values). Empty value sets are skipped, so an empty set never
        // excludes everything.
        if (query.getAnyOfStringProperties() != null && !query.getAnyOfStringProperties().isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : query.getAnyOfStringProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).in(asStringExpressionsArray(entry.getValue())));
            }
        }

        if (query.getAnyOfDoubleProperties() != null && !query.getAnyOfDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Set<Double>> entry : query.getAnyOfDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).in(asDoubleExpressionsArray(entry.getValue())));
            }
        }

        if (query.getAnyOfIntegerProperties() != null && !query.getAnyOfIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Set<Integer>> entry : query.getAnyOfIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).in(asIntegerExpressionsArray(entry.getValue())));
            }
        }

        if (query.getAnyOfLongProperties() != null && !query.getAnyOfLongProperties().isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : query.getAnyOfLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).in(asLongExpressionsArray(entry.getValue())));
            }
        }

        // None-of is the negation of the same IN test, and empty value sets are skipped here as
        // well.
        if (query.getNoneOfStringProperties() != null && !query.getNoneOfStringProperties().isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : query.getNoneOfStringProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(negated(property(entry.getKey()).in(asStringExpressionsArray(entry.getValue()))));
            }
        }

        if (query.getNoneOfDoubleProperties() != null && !query.getNoneOfDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Set<Double>> entry : query.getNoneOfDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(negated(property(entry.getKey()).in(asDoubleExpressionsArray(entry.getValue()))));
            }
        }

        if (query.getNoneOfIntegerProperties() != null && !query.getNoneOfIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Set<Integer>> entry : query.getNoneOfIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(negated(property(entry.getKey()).in(asIntegerExpressionsArray(entry.getValue()))));
            }
        }

        if (query.getNoneOfLongProperties() != null && !query.getNoneOfLongProperties().isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : query.getNoneOfLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                whereExpression = whereExpression.and(negated(property(entry.getKey()).in(asLongExpressionsArray(entry.getValue()))));
            }
        }

        // Greater-than and less-than are strict comparisons. Giving both for one key makes an open
        // range, for example greater than 1 and less than 5 matches 2, 3 and 4.
        if (query.getGreaterThanDoubleProperties() != null && !query.getGreaterThanDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Double> entry : query.getGreaterThanDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).greaterThan(doubleValue(entry.getValue())));
            }
        }

        if (query.getGreaterThanIntegerProperties() != null && !query.getGreaterThanIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Integer> entry : query.getGreaterThanIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).greaterThan(intValue(entry.getValue())));
            }
        }

        if (query.getGreaterThanLongProperties() != null && !query.getGreaterThanLongProperties().isEmpty()) {
            for (Map.Entry<String, Long> entry : query.getGreaterThanLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).greaterThan(longValue(entry.getValue())));
            }
        }

        if (query.getLessThanDoubleProperties() != null && !query.getLessThanDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Double> entry : query.getLessThanDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).lessThan(doubleValue(entry.getValue())));
            }
        }

        if (query.getLessThanIntegerProperties() != null && !query.getLessThanIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Integer> entry : query.getLessThanIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).lessThan(intValue(entry.getValue())));
            }
        }

        if (query.getLessThanLongProperties() != null && !query.getLessThanLongProperties().isEmpty()) {
            for (Map.Entry<String, Long> entry : query.getLessThanLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                whereExpression = whereExpression.and(property(entry.getKey()).lessThan(longValue(entry.getValue())));
            }
        }

        // Contained-in means the array property holds every listed value, since one AND term is
        // added per value. With a sub key, some array element's field must equal the value.
        // Without one, the array must contain the value itself. Example: tags with {a, b} requires
        // both "a" and "b" in tags.
        if (query.getContainedInStringProperties() != null && !query.getContainedInStringProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<String>>> entry : query.getContainedInStringProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                // Each value gets its own ANY or contains term, so the values may be matched by
                // different array elements.
                for (String value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        any(ArrayExpression.variable("OBJECT"))
                                                .in(property(entry.getKey()))
                                                .satisfies(variable("OBJECT." + subKey).equalTo(string(value))));
                    } else {
                        whereExpression = whereExpression.and(contains(property(entry.getKey()), string(value)));
                    }
                }
            }
        }

        if (query.getContainedInDoubleProperties() != null && !query.getContainedInDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Double>>> entry : query.getContainedInDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                for (Double value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        any(ArrayExpression.variable("OBJECT"))
                                                .in(property(entry.getKey()))
                                                .satisfies(variable("OBJECT." + subKey).equalTo(doubleValue(value))));
                    } else {
                        whereExpression = whereExpression.and(contains(property(entry.getKey()), doubleValue(value)));
                    }
                }
            }
        }

        if (query.getContainedInIntegerProperties() != null && !query.getContainedInIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Integer>>> entry : query.getContainedInIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                for (Integer value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        any(ArrayExpression.variable("OBJECT"))
                                                .in(property(entry.getKey()))
                                                .satisfies(variable("OBJECT." + subKey).equalTo(intValue(value))));
                    } else {
                        whereExpression = whereExpression.and(contains(property(entry.getKey()), intValue(value)));
                    }
                }
            }
        }

        if (query.getContainedInLongProperties() != null && !query.getContainedInLongProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Long>>> entry : query.getContainedInLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                for (Long value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        any(ArrayExpression.variable("OBJECT"))
                                                .in(property(entry.getKey()))
                                                .satisfies(variable("OBJECT." + subKey).equalTo(longValue(value))));
                    } else {
                        whereExpression = whereExpression.and(contains(property(entry.getKey()), longValue(value)));
                    }
                }
            }
        }

        // For strings, one negated ANY checks the whole set at once: no element, or no element's
        // sub-key field, may be any listed value. The double, integer and long groups below add
        // one negated term per value, which excludes the same rows.
        if (query.getNotContainedInStringProperties() != null && !query.getNotContainedInStringProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<String>>> entry : query.getNotContainedInStringProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                if (subKey != null) {
                    whereExpression = whereExpression
                            .and(
                                    negated(any(ArrayExpression.variable("OBJECT"))
                                                .in(property(entry.getKey()))
                                                .satisfies(variable("OBJECT." + subKey).in(asStringExpressionsArray(entry.getValue().second)))));
                } else {
                    whereExpression = whereExpression
                            .and(
                                    negated(any(ArrayExpression.variable("OBJECT"))
                                                .in(property(entry.getKey()))
                                                .satisfies(variable("OBJECT").in(asStringExpressionsArray(entry.getValue().second)))));
                }
            }
        }

        // One negated term per value. Every listed value must be absent from the array, or absent
        // from the sub-key field of each element.
        if (query.getNotContainedInDoubleProperties() != null && !query.getNotContainedInDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Double>>> entry : query.getNotContainedInDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                for (Double value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        negated(any(ArrayExpression.variable("OBJECT"))
                                                    .in(property(entry.getKey()))
                                                    .satisfies(variable("OBJECT." + subKey).equalTo(doubleValue(value)))));
                    } else {
                        whereExpression = whereExpression.and(negated(contains(property(entry.getKey()), doubleValue(value))));
                    }
                }
            }
        }

        if (query.getNotContainedInIntegerProperties() != null && !query.getNotContainedInIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Integer>>> entry : query.getNotContainedInIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                for (Integer value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        negated(any(ArrayExpression.variable("OBJECT"))
                                                    .in(property(entry.getKey()))
                                                    .satisfies(variable("OBJECT." + subKey).equalTo(intValue(value)))));
                    } else {
                        whereExpression = whereExpression.and(negated(contains(property(entry.getKey()), intValue(value))));
                    }
                }
            }
        }

        if (query.getNotContainedInLongProperties() != null && !query.getNotContainedInLongProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Long>>> entry : query.getNotContainedInLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null) continue;
                String subKey = entry.getValue().first;
                for (Long value : entry.getValue().second) {
                    if (subKey != null) {
                        whereExpression = whereExpression
                                .and(
                                        negated(any(ArrayExpression.variable("OBJECT"))
                                                    .in(property(entry.getKey()))
                                                    .satisfies(variable("OBJECT." + subKey).equalTo(longValue(value)))));
                    } else {
                        whereExpression = whereExpression.and(negated(contains(property(entry.getKey()), longValue(value))));
                    }
                }
            }
        }

        // Any-contained-in needs just one array element, or one element's sub-key field, to be in
        // the set. It is the OR counterpart of contained-in, and empty sets are skipped.
        if (query.getAnyContainedInStringProperties() != null && !query.getAnyContainedInStringProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<String>>> entry : query.getAnyContainedInStringProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null || entry.getValue().second.isEmpty()) continue;
                String subKey = entry.getValue().first;
                if (subKey != null) {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT." + subKey).in(asStringExpressionsArray(entry.getValue().second))));
                } else {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT").in(asStringExpressionsArray(entry.getValue().second))));
                }
            }
        }

        if (query.getAnyContainedInDoubleProperties() != null && !query.getAnyContainedInDoubleProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Double>>> entry : query.getAnyContainedInDoubleProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null || entry.getValue().second.isEmpty()) continue;
                String subKey = entry.getValue().first;
                if (subKey != null) {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT." + subKey).in(asDoubleExpressionsArray(entry.getValue().second))));
                } else {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT").in(asDoubleExpressionsArray(entry.getValue().second))));
                }
            }
        }

        if (query.getAnyContainedInIntegerProperties() != null && !query.getAnyContainedInIntegerProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Integer>>> entry : query.getAnyContainedInIntegerProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null || entry.getValue().second.isEmpty()) continue;
                String subKey = entry.getValue().first;
                if (subKey != null) {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT." + subKey).in(asIntegerExpressionsArray(entry.getValue().second))));
                } else {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT").in(asIntegerExpressionsArray(entry.getValue().second))));
                }
            }
        }

        if (query.getAnyContainedInLongProperties() != null && !query.getAnyContainedInLongProperties().isEmpty()) {
            for (Map.Entry<String, Pair<String, Set<Long>>> entry : query.getAnyContainedInLongProperties().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().second == null || entry.getValue().second.isEmpty()) continue;
                String subKey = entry.getValue().first;
                if (subKey != null) {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT." + subKey).in(asLongExpressionsArray(entry.getValue().second))));
                } else {
                    whereExpression = whereExpression
                            .and(
                                    any(ArrayExpression.variable("OBJECT"))
                                            .in(property(entry.getKey()))
                                            .satisfies(variable("OBJECT").in(asLongExpressionsArray(entry.getValue().second))));
                }
            }
        }

        return whereExpression;
    }

    /**
     * Blob ids join the parent id and key with an underscore, for example parent "p1" and key
     * "thumb" give "p1_thumb". The same id is used as the document id, localId, backendId and the
     * file name.
     */
    private static String createBlobId(String parentId, String key) {
        return parentId.concat("_").concat(key);
    }

    /**
     * Creates or replaces the blob document for a parent and key, writes its bytes to a file and
     * stores the file URI, the metadata dictionary and the timestamp. It returns false if the
     * document cannot be created, the file write fails or the save fails.
     */
    @Override
    public boolean addBlob(String parentId, String key, ObjectNode metadata, InputStream mediaSource, String timestamp) {
        final String id = createBlobId(parentId, key);
        // override is true, so adding a blob again for the same parent and key purges the old
        // document and writes the new one in its place.
        final MutableDocument document = createDocument(id, SYNC_DATA_BLOB_TYPE, true);
        if (document == null) {
            return false;
        }
        document.setString("localId", id);
        document.setString("backendId", id);
        document.setString("parentId", parentId);
        document.setString("key", key);
        set("metadata", metadata, document);
        // The data file is named after the blob id and shares the media directory with media
        // files.
        final String dataUri = writeDataToFile(id, mediaSource);
        if (dataUri == null) {
            return false;
        }
        document.setString("dataUri", dataUri);
        document.setString("timestamp", timestamp);
        document.setLong("updatedAt", System.currentTimeMillis());
        return save(document);
    }

    /**
     * Rebuilds the blob id from the parent and key and loads that document. It returns null when
     * no blob is stored for the pair.
     */
    @Nullable
    @Override
    public SyncBlob getBlob(String parentId, String key) {
        final String id = createBlobId(parentId, key);
        final Document document = getDocument(id);
        if (document != null) {
            final ObjectNode metadata = get("metadata", ObjectNode.class, document);
            final String dataUri = document.getString("dataUri");
            final String timestamp = document.getString("timestamp");
            return new SyncBlob(parentId, key, metadata, dataUri, timestamp);
        }
        return null;
    }

    /**
     * Purges the blob document for this parent and key. A missing blob counts as success.
     */
    @Override
    public boolean deleteBlob(String parentId, String key) {
        final String id = createBlobId(parentId, key);
        return delete(id);
    }
}
