/*
 * Tests the object store opened under the name "tours" for the Robolectric application. The first
 * test covers filtering, sorting and paging of local ids, and reading them back through a second
 * instance. The second covers deleting an object with its media and restoring it. The third covers
 * the FIFO queue, kept per tag. Objects are added with addObject using a backend id, a local id
 * and JSON built by tour(). The second JSON passed in the first test only fills its slot.
 */
package com.zendelix.sdk.api.sync.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouchbaseStoreTest {

    private final ObjectMapper mMapper = new ObjectMapper();
    private CouchbaseStore mStore;

    @Before
    public void setUp() {
        mStore = new CouchbaseStore(RuntimeEnvironment.getApplication(), "tours");
    }

    /**
     * Built by string concatenation, so titles and categories must not contain double quotes. The
     * modified strings are the dates whose newest-first order is checked below.
     */
    private ObjectNode tour(String title, String category, double length, String modified) throws Exception {
        return (ObjectNode) mMapper.readTree("{\"title\":\"" + title + "\",\"category\":{\"id\":\"" + category + "\"},"
                + "\"metrics\":{\"length\":" + length + "},\"meta\":{\"timestamp\":{\"lastModifiedAt\":\"" + modified + "\"}}}");
    }

    @Test
    public void queryFiltersSortsAndPagesStoredObjectsAndSurvivesReopening() throws Exception {
        mStore.addObject("b1", "tours:1", null, tour("Schwarzberg loop", "hiking", 12.5, "2024-01-01"), tour("x", "hiking", 0, "x"), "t1");
        mStore.addObject("b2", "tours:2", null, tour("Bergbau trail", "hiking", 30, "2024-02-01"), tour("x", "hiking", 0, "x"), "t2");
        mStore.addObject("b3", "tours:3", null, tour("Bergsee ride", "bike", 40, "2024-03-01"), tour("x", "bike", 0, "x"), "t3");
        mStore.addObject("b4", "tours:4", null, tour("River walk", "hiking", 5, "2024-04-01"), tour("x", "hiking", 0, "x"), "t4");

        // Among the hiking tours, Schwarzberg loop (12.5) and Bergbau trail (30) match the
        // pattern; "Bergbau" matches despite its capital B, and River walk does not. That gives a
        // total of 2. Sorted by length descending, 30 comes first, and count 1 keeps only tours:2.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .anyOfStringProperties(Collections.singletonMap("json.category.id", new HashSet<>(Collections.singletonList("hiking"))))
                .regexProperties(Collections.singletonMap("json.title", ".*(berg).*"))
                .orderingProperty("json.metrics.length")
                .orderingDescending(true)
                .count(1)
                .build();
        IdListResponse page = mStore.queryLocalIds(query);
        assertEquals(Collections.singletonList("tours:2"), page.getIds());
        assertEquals(2, page.getTotalCount());

        // without ordering the newest modification comes first
        CouchbaseStore reopened = new CouchbaseStore(RuntimeEnvironment.getApplication(), "tours");
        // A second instance opened under the same name sees all four objects, ordered by
        // lastModifiedAt from 2024-04-01 down to 2024-01-01.
        assertEquals(Arrays.asList("tours:4", "tours:3", "tours:2", "tours:1"),
                reopened.queryLocalIds(SyncEngineObjectStoreQuery.builder().build()).getIds());
        // Looking up backend id b3 returns the object added under local id tours:3.
        assertEquals("Bergsee ride", reopened.getObjectsByBackendIds(Collections.singletonList("b3"), false).get(0).getJson().path("title").asText());
    }

    @Test
    public void deletedObjectIsHiddenUntilRestoredAndLosesItsMedia() throws Exception {
        mStore.addObject("b1", "tours:1", null, tour("A", "hiking", 1, "2024-01-01"), tour("A", "hiking", 1, "x"), "t1");
        mStore.setSyncObject("b1", "tours:1", tour("A", "hiking", 1, "2024-01-01"), tour("A", "hiking", 1, "x"), "t1", tour("A", "hiking", 1, "2024-01-01"), "t1");
        // The image is tied to the tour by backend id b1; its two bytes are only content.
        mStore.addMedia(SyncMedia.Type.IMAGE, null, "images:1", "b1", mMapper.createObjectNode(), new ByteArrayInputStream(new byte[]{1, 2}), "t1");
        assertNotNull(mStore.getMedia("images:1"));

        // Deleting by local id hides the object from getLocalIds and getSyncObject but keeps a
        // DELETED record under getDeletedSyncObject, and removes the image tied to b1.
        assertTrue(mStore.deleteObjectsAndRelatedMediaByLocalIds(Collections.singletonList("tours:1")));
        assertTrue(mStore.getLocalIds().isEmpty());
        assertNull(mStore.getSyncObject("b1"));
        assertEquals(SyncObject.State.DELETED, mStore.getDeletedSyncObject("b1").getState());
        assertNull(mStore.getMedia("images:1"));

        // Restoring brings the local id back with state UPDATED and lists it among unsynced ids;
        // the image stays gone.
        assertTrue(mStore.restoreObjects(Collections.singletonList("tours:1")));
        assertEquals(Collections.singletonList("tours:1"), mStore.getLocalIds());
        assertEquals(SyncObject.State.UPDATED, mStore.getSyncObject("b1").getState());
        assertEquals(Collections.singletonList("tours:1"), mStore.getUnsyncedObjectIds());
    }

    @Test
    public void queueKeepsInsertionOrderPerTagAndRemovesByKeyAndTag() {
        // Keys may repeat across tags: a is queued under both BEFORE and AFTER. Within BEFORE, a
        // was added before c and comes back first.
        mStore.addObjectsToQueue(Arrays.asList(
                new FifoQueueObject("a", Tag.BEFORE, null),
                new FifoQueueObject("b", Tag.AFTER, null)));
        mStore.addObjectsToQueue(Arrays.asList(
                new FifoQueueObject("c", Tag.BEFORE, null),
                new FifoQueueObject("a", Tag.AFTER, null)));

        List<FifoQueueObject> before = mStore.getObjectsFromQueue(Tag.BEFORE);
        assertEquals("a", before.get(0).getKey());
        assertEquals("c", before.get(1).getKey());

        // Removing a under BEFORE leaves c there and both AFTER entries (b and a) untouched.
        mStore.removeObjectsFromQueue("a", Tag.BEFORE);
        assertEquals(1, mStore.getObjectsFromQueue(Tag.BEFORE).size());
        assertEquals(2, mStore.getObjectsFromQueue(Tag.AFTER).size());
    }
}
