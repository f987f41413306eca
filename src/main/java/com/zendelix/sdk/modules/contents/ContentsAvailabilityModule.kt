package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Loads the availabilities of an OOI.
 */
public interface ContentsAvailabilityModule : BaseModule {

    /**
     * Returns the availabilities of the OOI with the given id and type.
     */
    public fun loadAvailabilities(ooiId: String, ooiType: OoiType): BaseRequest<List<Availability>>

    /**
     * Returns the availabilities of the OOI with the given id and type.
     */
    public fun loadAvailabilities(
        ooiId: String,
        ooiType: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Availability>>
}
