/*
 * Describes a content request for tours. Unlike the other query types, its Builder can filter by
 * either a user owner or an organization owner. Both filters set id() and ownerType(), and TYPE is
 * fixed to the tour value in both constructors. newBlockQuery() copies the query through
 * newBuilder() and changes only the paging fields.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class ToursContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, ToursContentQuery> {

        constructor() : super() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.TOUR.mRawValue)
        }

        constructor(query: ToursContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.TOUR.mRawValue)
        }

        /**
         * Sets the id with owner type USER; organizationId() writes the same two fields, so the id
         * is read by whichever owner type is set.
         */
        fun userId(userId: String): Builder {
            id(userId)
            return ownerType(OoiType.USER) as Builder
        }

        /**
         * Same pattern as userId(), but the owner type is ORGANIZATION.
         */
        fun organizationId(organizationId: String): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION) as Builder
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): ToursContentQuery = ToursContentQuery(this)
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Only count and startIndex differ from this query; the tour type and any owner filter carry
     * over through the copy constructor.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ToursContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * The static type ToursContentQuery lets the action pick a tour-specific handle overload when
     * one is declared.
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
