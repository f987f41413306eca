/*
 * Produces lodging content queries for one organization's items, paged by count and start index.
 * The query is immutable once built. Changes go through newBuilder, whose copy keeps the owner and
 * paging values and resets the lodging type. apply sends the query to the lodging handler of a
 * ContentQueryAction.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.LODGING].
 */
class LodgingsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): LodgingsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, LodgingsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.LODGING.mRawValue)
        }

        /**
         * The copy path used by newBuilder and newBlockQuery.
         */
        constructor(query: LodgingsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.LODGING.mRawValue)
        }

        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        /**
         * The base constructor validates that the id and owner type are set.
         */
        override fun build(): LodgingsContentQuery {
            return LodgingsContentQuery(this)
        }

        override fun self(): Builder {
            return this
        }
    }

    companion object {

        /**
         * Exposes builder as a static method to Java callers.
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
