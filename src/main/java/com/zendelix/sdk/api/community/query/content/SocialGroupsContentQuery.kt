/*
 * Holds the social group content query and its Builder. The Builder fixes TYPE to the social group
 * value, can limit results to groups owned by a user, and build() creates the query. newBuilder()
 * and newBlockQuery() derive new queries from an existing one, changing only the paging values.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Requests social groups, optionally restricted to one owning user.
 */
class SocialGroupsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, SocialGroupsContentQuery> {

        constructor() : super() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SOCIAL_GROUP.mRawValue)
        }

        /**
         * The social group type is set after the copy, so the type from the source query is
         * overwritten.
         */
        constructor(query: SocialGroupsContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SOCIAL_GROUP.mRawValue)
        }

        /**
         * The id is stored with owner type USER, which ties it to a user rather than an
         * organization.
         */
        fun userId(userId: String): Builder {
            id(userId)
            return ownerType(OoiType.USER) as Builder
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): SocialGroupsContentQuery = SocialGroupsContentQuery(this)
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Builds on a copy of this query: the filters and the social group type carry over, and only
     * count and startIndex take the new values.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): SocialGroupsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * The call passes SocialGroupsContentQuery as the static type, so a handle overload for that
     * type is chosen when one exists.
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
