package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.CONDITION].
 */
class ConditionsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    /**
     * Dispatches to the condition handler through static overload selection.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    /**
     * Keeps filter and owner from this query and swaps only the paging values.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ConditionsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, ConditionsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.CONDITION.mRawValue)
        }

        /**
         * The copy constructor sets TYPE to CONDITION again after copying.
         */
        constructor(query: ConditionsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.CONDITION.mRawValue)
        }

        /**
         * Narrows down the range of content that needs to searched to the content of one particular
         * user.
         */
        fun userId(userId: String?): Builder {
            // Replaces any owner set earlier; only one owner filter can be active.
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
         * Throws unless an owner id and owner type have been supplied.
         */
        override fun build(): ConditionsContentQuery {
            return ConditionsContentQuery(this)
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
