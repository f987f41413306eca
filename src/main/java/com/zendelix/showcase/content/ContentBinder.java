package com.zendelix.showcase.content;

import androidx.annotation.NonNull;

import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Interface for all binders which know how to display objects in lists or default layouts.
 */
public interface ContentBinder {
    /**
     * @param oax           OAX instance.
     * @param requests      Glide request manager.
     * @param helper        Provides snippet formatting.
     * @param snippet       Snippet to bind.
     */
    void bind(@NonNull OAX oax, @NonNull GlideRequests requests,
              @NonNull FormatterFactory helper, @NonNull OoiSnippet snippet);
}
