package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * Query for [AvalancheReport] and related objects
 */
public class AvalancheReportQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<AvalancheReportQuery> {

    /**
     * Each rawValue is the literal URL parameter name, so renaming one changes the request that is
     * sent.
     */
    internal enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex");
    }

    // count

    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    // startIndex

    val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    // IdBlockQuery

    override fun newBlockQuery(count: Int, startIndex: Int): AvalancheReportQuery {
        // The new query is built from a copy of this one, so every other parameter is kept and
        // only count and startIndex are overwritten.
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    // Builders

    override fun newBuilder(): Builder = Builder(this)

    /**
     * A Builder for [AvalancheReportQuery]
     * All setters return a Builder so the methods can be chained.
     */
    public class Builder : GetQueryBuilder<Builder, AvalancheReportQuery> {

        /**
         * Create a new builder (parent)
         */
        internal constructor()

        /**
         * Create a new builder (child)
         */
        internal constructor(query: AvalancheReportQuery) : super(query)

        // Returning the concrete Builder keeps inherited chained setters typed as Builder rather
        // than the generic parent type.
        override fun self(): Builder = this

        /**
         * This parameter specifies how large blocks from the results list to return.
         */
        public fun count(count: Int): Builder {
            // Any existing count is replaced, so the last call wins.
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * This parameter allows you to specify the start index (in a result list).
         */
        public fun startIndex(startIndex: Int): Builder {
            // Any existing start index is replaced, so the last call wins.
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun build(): AvalancheReportQuery {
            // build() is the only path to the private constructor.
            return AvalancheReportQuery(this)
        }

    }

    public companion object {

        /**
         * Create a new Builder.
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

    }
}
