package com.zendelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The in-memory object cache that the contents module asks before the backend.
 */
public class EphemeralObjectCacheTest {

    private static final List<String> IDS = Arrays.asList("1", "2");

    @Test
    public void servesCachedObjectsUntilTheirTimestampChanges() {
        final EphemeralObjectCache cache = new EphemeralObjectCache(10);
        cache.cache(Collections.singletonList(TourSnippet.builder().id("1").build()), DisplayOption.SNIPPET, null);

        // Only cached ids come back, and only in the display option they were cached in.
        final List<OoiSnippet> loaded = cache.load(IDS, DisplayOption.SNIPPET, null);
        assertEquals(1, loaded.size());
        assertEquals("1", loaded.get(0).getId());
        assertTrue(cache.load(IDS, DisplayOption.VERBOSE, null).isEmpty());

        // DONT_CACHE reads nothing.
        final CachingOptions dontCache = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
        assertTrue(cache.load(IDS, DisplayOption.SNIPPET, dontCache).isEmpty());

        // A newer modification time from an id list makes the cached object stale.
        cache.provideIdListResponse(new IdListAnswer(
            Collections.singletonList(new IdObject.Builder().id("1").set("lastModifiedAt", "2026-12-14T10:00:00Z").build()),
            null, 1, 0));
        assertTrue(cache.load(IDS, DisplayOption.SNIPPET, null).isEmpty());
    }
}
