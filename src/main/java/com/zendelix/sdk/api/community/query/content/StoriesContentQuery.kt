/*
 * Holds the story content query and its Builder. Each Builder constructor sets TYPE to the story
 * value. organizationId() records an owner filter. build() is the only way to reach the private
 * constructor. newBuilder() rebuilds from an existing query, and newBlockQuery() uses it to
 * request another block with its own count and start index.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Requests stories, optionally restricted to one owning organization.
 */
class StoriesContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, StoriesContentQuery> {

        /**
         * A fresh builder starts with only the story type set through this class.
         */
        constructor() : super() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.STORY.mRawValue)
        }

        constructor(query: StoriesContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.STORY.mRawValue)
        }

        /**
         * Records the id together with the ORGANIZATION owner type; the cast turns the result of
         * ownerType() back into this Builder.
         */
        fun organizationId(organizationId: String): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION) as Builder
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): StoriesContentQuery = StoriesContentQuery(this)
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * For example, after a query with count 10 and startIndex 0, newBlockQuery(10, 10) keeps the
     * filters and moves startIndex to 10.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): StoriesContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    companion object {

        /**
         * Exposes builder() as a static method to Java callers.
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
