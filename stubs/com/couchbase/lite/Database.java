// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Documents are held in memory, ordered by id, and written through to one JSON file each in the
 * folder "&lt;name&gt;.cblite2" of the configured directory, from which a reopened database loads them.
 * A document whose expiration date has passed is purged the next time the database is read.
 */
public final class Database {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File mDirectory;
    private final Map<String, Map<String, Object>> mDocuments = new TreeMap<>();
    private final Map<String, Long> mExpirations = new HashMap<>();

    public Database(String name, DatabaseConfiguration config) {
        mDirectory = new File(config.mDirectory, name + ".cblite2");
        mDirectory.mkdirs();
        final File[] files = mDirectory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                // A temporary file left by a write that did not finish.
                file.delete();
                continue;
            }
            try {
                final Map<String, Object> stored = MAPPER.readValue(file, new TypeReference<Map<String, Object>>() {
                });
                final String id = (String) stored.get("id");
                @SuppressWarnings("unchecked")
                final Map<String, Object> data = (Map<String, Object>) stored.get("data");
                if (id == null || data == null) continue;
                mDocuments.put(id, data);
                if (stored.get("expiration") instanceof Number) {
                    mExpirations.put(id, ((Number) stored.get("expiration")).longValue());
                }
            } catch (IOException e) {
                // An unreadable file is a document that was never stored completely.
                file.delete();
            }
        }
    }

    public synchronized Document getDocument(String id) {
        purgeExpired();
        final Map<String, Object> data = mDocuments.get(id);
        return data == null ? null : new Document(id, Dictionary.asDictionary(data).mData);
    }

    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        mDocuments.put(document.getId(), document.toMap());
        write(document.getId());
    }

    public synchronized void purge(Document document) throws CouchbaseLiteException {
        final String id = document.getId();
        if (mDocuments.remove(id) == null) {
            throw new CouchbaseLiteException("Document not found: " + id);
        }
        mExpirations.remove(id);
        fileOf(id).delete();
    }

    /** Runs the block while holding the database, so no other thread reads or writes in between. */
    public synchronized void inBatch(Runnable runnable) throws CouchbaseLiteException {
        runnable.run();
    }

    public synchronized void compact() throws CouchbaseLiteException {
        purgeExpired();
    }

    /** A null date removes the expiration. */
    public synchronized void setDocumentExpiration(String id, Date expiration) throws CouchbaseLiteException {
        if (!mDocuments.containsKey(id)) {
            throw new CouchbaseLiteException("Document not found: " + id);
        }
        if (expiration == null) {
            mExpirations.remove(id);
        } else {
            mExpirations.put(id, expiration.getTime());
        }
        write(id);
    }

    public synchronized Date getDocumentExpiration(String id) throws CouchbaseLiteException {
        final Long expiration = mExpirations.get(id);
        return expiration == null ? null : new Date(expiration);
    }

    /** The live documents, ordered by id, for a query to read. */
    synchronized Map<String, Map<String, Object>> snapshot() {
        purgeExpired();
        return new LinkedHashMap<>(mDocuments);
    }

    private void purgeExpired() {
        if (mExpirations.isEmpty()) return;
        final long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : new HashMap<>(mExpirations).entrySet()) {
            if (entry.getValue() <= now) {
                mDocuments.remove(entry.getKey());
                mExpirations.remove(entry.getKey());
                fileOf(entry.getKey()).delete();
            }
        }
    }

    private void write(String id) throws CouchbaseLiteException {
        final Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("id", id);
        stored.put("expiration", mExpirations.get(id));
        stored.put("data", mDocuments.get(id));
        final File file = fileOf(id);
        final File temp = new File(mDirectory, file.getName() + ".tmp");
        try {
            MAPPER.writeValue(temp, stored);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Could not write document " + id, e);
        }
        if (!temp.renameTo(file)) {
            throw new CouchbaseLiteException("Could not write document " + id);
        }
    }

    private File fileOf(String id) {
        try {
            return new File(mDirectory, URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
