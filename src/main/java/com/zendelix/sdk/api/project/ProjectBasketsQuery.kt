/*
 * Holds the parameters for a project basket id request: a required selection, plus count and
 * startIndex kept as named parameters in the GetQuery base. A new Builder defaults the selection
 * to TOP. newBlockQuery rebuilds a query through newBuilder with a new count and startIndex, which
 * is how the basket pagers ask for each block of ids.
 */
package com.zendelix.sdk.api.project

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A query builder for requesting a list of project baskets by id.
 */
public class ProjectBasketsQuery private constructor(
    builder: Builder
) : GetQuery(builder), IdBlockQuery<ProjectBasketsQuery> {

    public val selection: Selection

    init {
        // Only a Builder whose selection was set to null reaches this throw.
        selection = builder.selection ?: throw IllegalArgumentException("selection must not be null")
    }

    /**
     * Read from the stored "count" parameter through getIntValue.
     */
    public override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * For example, newBlockQuery(20, 40) keeps the selection and other parameters but sets count
     * to 20 and startIndex to 40.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): ProjectBasketsQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public override fun newBuilder(): Builder = Builder(this)

    public enum class Selection(public val rawValue: String) {
        TOP("top"),
        RECOMMENDED("recommended"),
        TRENDING("trending");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String?): Selection? {
                for (item in values()) {
                    if (item.rawValue == rawValue) {
                        return item
                    }
                }
                return null
            }
        }
    }

    public enum class ParameterName(public val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex");
    }

    public class Builder : GetQueryBuilder<Builder, ProjectBasketsQuery> {
        public var selection: Selection? = null

        public constructor() {
            selection = Selection.TOP
        }

        /**
         * The selection is copied here; the other parameters are passed to the GetQueryBuilder
         * constructor.
         */
        public constructor(query: ProjectBasketsQuery) : super(query) {
            selection = query.selection
        }

        protected override fun self(): Builder = this

        /**
         * Accepts null, but build then throws IllegalArgumentException.
         */
        public fun selection(selection: Selection?): Builder = apply {
            this.selection = selection
        }

        public fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        public fun startIndex(startIndex: Int): Builder =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun build(): ProjectBasketsQuery = ProjectBasketsQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
