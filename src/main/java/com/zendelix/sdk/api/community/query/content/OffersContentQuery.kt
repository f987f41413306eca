/*
 * Describes a content request for offers. The Builder writes the offer type into the TYPE
 * parameter in both constructors, can narrow results to one owning organization, and passes itself
 * to the private constructor in build(). An existing query goes back through newBuilder(), which
 * newBlockQuery() uses to re-issue the same filters with a different count and start index.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class OffersContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, OffersContentQuery> {

        constructor() : super() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.OFFER.mRawValue)
        }

        /**
         * TYPE is written again after the parent copies the given query, so a copied builder
         * always produces an offer query.
         */
        constructor(query: OffersContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.OFFER.mRawValue)
        }

        /**
         * Stores the id and marks its owner as an organization; the cast keeps the fluent chain
         * typed as this Builder.
         */
        fun organizationId(organizationId: String): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION) as Builder
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): OffersContentQuery = OffersContentQuery(this)
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): OffersContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * Passing this with its concrete static type lets overload resolution choose a handle variant
     * for offers, if ContentQueryAction declares one.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
