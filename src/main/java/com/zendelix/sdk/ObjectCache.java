package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * A cache of loaded OOIs, set in the {@link CachingOptions} of a request; the contents module asks
 * it before requesting the missing ids from the backend.
 */
public interface ObjectCache {

    /**
     * Returns the cached objects of the given ids in the given display option; ids that are not
     * cached are left out.
     */
    @NonNull
    <T extends OoiSnippet> List<T> load(@NonNull List<String> ids,
                                        @NonNull DisplayOption displayOption,
                                        @Nullable CachingOptions cachingOptions);

    /**
     * Stores the given objects under the given display option.
     */
    <T extends OoiSnippet> void cache(@Nullable List<T> objects,
                                      @NonNull DisplayOption displayOption,
                                      @Nullable CachingOptions cachingOptions);
}
