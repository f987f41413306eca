package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.modules.RoutingModule

class NavigationQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * The raw values are the parameter names sent to the server and must match what it expects.
     */
    enum class ParameterName(val rawValue: String) {
        QUANTITY_FORMAT("qFormat"),
        PROFILE("profile"),
        SPEED("speed"),
        SKIP_SNAP_TO_NETWORK("skipSnapToNetwork"),
        REVERSE("reverse"),
        SOURCES("sources"),
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode")
    }

    /**
     * The sources of the routing data.
     *
     */
    val sources: Set<RoutingModule.RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue) { RoutingModule.RoutingSource.from(it) }
            ?.filterNotNull()?.toSet()

    /**
     * The format of numbers that represent exact quantities of units or measures.
     */
    val quantityFormat: QuantityFormat
        get() = QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    /**
     * @hide
     */
    val profile: String?
        get() = getStringValue(ParameterName.PROFILE.rawValue)

    /**
     * Mean speed, or null if not set.
     */
    val speed: Double?
        get() {
            // NaN serves as the "not set" marker, so a stored speed of NaN also reads back as
            // null.
            val value = getDoubleValue(ParameterName.SPEED.rawValue, Double.NaN)
            return if (value.isNaN()) {
                null
            } else {
                value
            }
        }

    /**
     * Disables the snap to network.
     */
    val skipSnapToNetwork: Boolean
        get() = getBoolean(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, false)

    /**
     * Reverse the direction of a route, from start to finish or finish to start
     */
    val reverse: Boolean
        get() = getBoolean(ParameterName.REVERSE.rawValue, false)

    /**
     * @hide
     */
    val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : GetQuery.GetQueryBuilder<Builder, NavigationQuery> {

        constructor() : super()
        /**
         * Copies the values of an existing query so that newBuilder can change some of them
         * without touching the original.
         */
        internal constructor(query: NavigationQuery) : super(query)

        /**
         * Sets the sources of the routing data.
         */
        fun sources(vararg sources: RoutingModule.RoutingSource): Builder {
            // Duplicates collapse when the varargs become a set; no arguments give an empty set
            // rather than null.
            return sources(sources.toSet())
        }

        /**
         * Sets the sources of the routing data.
         */
        fun sources(sources: Set<RoutingModule.RoutingSource>?): Builder {
            // Null entries are dropped before storing, and each source is stored by its raw value;
            // a null set clears the parameter.
            return set(ParameterName.SOURCES.rawValue, sources?.filterNotNull()) { it.mRawValue }
        }

        /**
         * Sets the source of the routing data.
         */
        fun source(source: RoutingModule.RoutingSource): Builder {
            // Replaces any sources set earlier rather than adding to them.
            return sources(setOf(source))
        }

        /**
         * @hide
         */
        fun profile(profile: String?): Builder {
            return set(ParameterName.PROFILE.rawValue, profile)
        }

        /**
         * Optional: mean speed.
         */
        fun speed(speed: Double?): Builder {
            return set(ParameterName.SPEED.rawValue, speed)
        }

        /**
         * Optional: The format of numbers that represent exact quantities of units or measures.
         */
        fun quantityFormat(quantityFormat: QuantityFormat): Builder {
            // Stored by raw value; quantityFormat reads it back through QuantityFormat.from, so
            // the two must stay in step.
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.mRawValue)
        }

        /**
         * Optional: disables the snap to network.
         */
        fun skipSnapToNetwork(skipSnapToNetwork: Boolean): Builder {
            return set(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, skipSnapToNetwork)
        }

        /**
         * Optional: Reverse the direction of a route, from start to finish or finish to start
         */
        fun reverse(reverse: Boolean): Builder {
            return set(ParameterName.REVERSE.rawValue, reverse)
        }

        /**
         * @hide
         */
        fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): NavigationQuery {
            return NavigationQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder = Builder()
    }

}
