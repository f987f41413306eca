package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.BASKET].
 */
class BasketsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    /**
     * Overload resolution picks the basket handler, so each subclass must keep its own override.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    /**
     * Builds from a copy of this query, so type, id and owner stay and only the paging window
     * changes.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): BasketsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, BasketsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.BASKET.mRawValue)
        }

        /**
         * Re-applies the basket TYPE after copying the parameters of the source query.
         */
        constructor(query: BasketsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.BASKET.mRawValue)
        }

        /**
         * This narrows down the range of content that needs to searched to the content of one
         * particular user.
         */
        fun userId(userId: String?): Builder {
            // userId and organizationId share one id field; the last call decides both id and
            // owner type.
            id(userId)
            return ownerType(OoiType.USER)
        }

        /**
         * This narrows down the range of content that needs to searched to the content of one
         * particular organization.
         */
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        /**
         * Fails with IllegalArgumentException unless userId or organizationId was called first.
         */
        override fun build(): BasketsContentQuery {
            return BasketsContentQuery(this)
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
