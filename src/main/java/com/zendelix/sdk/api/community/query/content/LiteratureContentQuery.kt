/*
 * Holds a request for literature items owned by an organization. Its Builder writes the literature
 * type on creation, collects the owner id, and hands itself to the base query. The base query
 * reads type, count and startIndex back from the stored parameters. newBlockQuery derives the next
 * page from an existing query without altering it.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.LITERATURE].
 */
class LiteratureContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): LiteratureContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, LiteratureContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.LITERATURE.mRawValue)
        }

        constructor(query: LiteratureContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.LITERATURE.mRawValue)
        }

        /**
         * Without this call id and ownerType stay null, and build throws IllegalArgumentException.
         */
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun build(): LiteratureContentQuery {
            return LiteratureContentQuery(this)
        }

        /**
         * Lets the inherited setters such as count return this concrete Builder for chaining.
         */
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
