package com.zendelix.showcase.content;

import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * Implemented by views that fill themselves from a loaded OoiDetailed using the shared SDK, image
 * and formatting helpers.
 */
public interface OoiDetailedLoader {

    /**
     * Load OoiDetailed object.
     *
     * @param oaxInstance      SDK instance
     * @param glideRequests    Glide requests for image loading
     * @param formatterFactory formatter factory
     * @param ooiDetailed      OoiDetailed object to load information from
     */
    void load(final OAX oaxInstance, final GlideRequests glideRequests, final FormatterFactory formatterFactory,
            OoiDetailed ooiDetailed);
}
