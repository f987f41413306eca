/*
 * Describes a content request for ski resorts. The Builder sets TYPE to the ski resort raw value
 * when it is created empty or from an existing query, and it can add an organization owner filter.
 * newBlockQuery() copies the current query through newBuilder() and changes only count and
 * startIndex.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class SkiResortsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, SkiResortsContentQuery> {

        constructor() : super() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SKIRESORT.mRawValue)
        }

        constructor(query: SkiResortsContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SKIRESORT.mRawValue)
        }

        /**
         * Pairs the given id with the ORGANIZATION owner type; the result of ownerType() is cast
         * back so chaining continues on this Builder.
         */
        fun organizationId(organizationId: String): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION) as Builder
        }

        /**
         * Gives the generic parent builder this concrete type so its fluent setters return a
         * SkiResortsContentQuery.Builder.
         */
        override fun self(): Builder {
            return this
        }

        override fun build(): SkiResortsContentQuery = SkiResortsContentQuery(this)
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): SkiResortsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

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
