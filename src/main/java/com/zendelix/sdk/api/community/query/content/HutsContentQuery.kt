/*
 * Creates hut content queries scoped to an organization. The Builder presets the hut type, and
 * organizationId sets both owner fields the base constructor demands. newBlockQuery rebuilds the
 * query from a copy with new paging values. apply routes the query to its own handler in a
 * ContentQueryAction.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Content query for items of type [OoiType.HUT].
 */
class HutsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): HutsContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : ContentQueryBuilder<Builder, HutsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.HUT.mRawValue)
        }

        /**
         * super copies id and owner type. Then the type is forced back to hut.
         */
        constructor(query: HutsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.HUT.mRawValue)
        }

        /**
         * Sets the id and the organization owner type together, so build's non-null checks pass
         * whenever the id is non-null.
         */
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun build(): HutsContentQuery {
            return HutsContentQuery(this)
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
