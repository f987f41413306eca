package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.COMMENT].
 */
class CommentsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    /**
     * Calls the comment overload of the action; removing this override would break dispatch.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    /**
     * The copy carries type, id and owner; only count and startIndex differ from this query.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): CommentsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, CommentsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.COMMENT.mRawValue)
        }

        /**
         * TYPE is forced to COMMENT after copying, whatever the source held.
         */
        constructor(query: CommentsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.COMMENT.mRawValue)
        }

        /**
         * Narrows down the range of content that needs to searched to the content of one particular
         * user.
         */
        fun userId(userId: String?): Builder {
            // Overwrites any organization set before, since id and owner type are single fields.
            id(userId)
            return ownerType(OoiType.USER)
        }

        /**
         * Narrows down the range of content that needs to searched to the content of one particular
         * organization.
         */
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        /**
         * Requires a prior userId or organizationId call, or construction fails on the null
         * checks.
         */
        override fun build(): CommentsContentQuery {
            return CommentsContentQuery(this)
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
