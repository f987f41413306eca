/*
 * Describes a request for event items owned by one organization, with paging. Both Builder
 * constructors write the event type into the parameters. The copy constructor also inherits id,
 * owner type, count and start index, which newBlockQuery relies on when it only replaces count and
 * startIndex. build throws if organizationId was never given, because the base query requires id
 * and owner type.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.EVENT].
 */
class EventsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    /**
     * Double dispatch: passing this as an EventsContentQuery makes the compiler pick the matching
     * handle overload.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): EventsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, EventsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.EVENT.mRawValue)
        }

        /**
         * The type is set again after copying, so a copied query always stays an event query.
         */
        constructor(query: EventsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.EVENT.mRawValue)
        }

        /**
         * This narrows down the range of content that needs to searched to the content of one
         * particular organization.
         */
        fun organizationId(organizationId: String?): Builder {
            // Calling id afterwards would change only the id and keep the organization owner type.
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun build(): EventsContentQuery {
            return EventsContentQuery(this)
        }

        override fun self(): Builder {
            return this
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
