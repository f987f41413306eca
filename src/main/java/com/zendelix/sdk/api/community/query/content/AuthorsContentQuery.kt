/*
 * Builds page-able content queries for user-type items that belong to one organization. The
 * Builder fixes the type parameter, organizationId fills the owner fields, and build passes the
 * Builder to the base query, which throws if the id or owner type is still null. newBlockQuery
 * copies a built query back into a Builder to fetch further blocks.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.USER].
 */
class AuthorsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    /**
     * Keeps the type, id and owner type and replaces only paging. For example, count 20 and
     * startIndex 40 asks for the third block of 20.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): AuthorsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, AuthorsContentQuery> {

        /**
         * The type is set here, so a fresh builder only needs organizationId before build.
         */
        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.USER.mRawValue)
        }

        constructor(query: AuthorsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.USER.mRawValue)
        }

        /**
         * This narrows down the range of content that needs to searched to the content of one
         * particular organization.
         */
        fun organizationId(organizationId: String?): Builder {
            // A null id is stored as is, and build then fails the base class's non-null check.
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun build(): AuthorsContentQuery {
            return AuthorsContentQuery(this)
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
