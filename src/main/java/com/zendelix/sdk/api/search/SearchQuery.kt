package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * Parameters for fetching a list of search results.
 */
public class SearchQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<SearchQuery> {

    /**
     * Allowed parameter names/keys for the query parameters.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        REGIONS("regions"),
        BOUNDING_BOX("bbox"),
        SUGGEST_TYPE("suggestType"),
        /**
         * The raw key is sent to the server exactly as spelled here. The rawValue must stay
         * unchanged, even if the constant is renamed.
         */
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus"),
    }

    /**
     * The suggestion type.
     *
     * - [CATEGORY]: Suggest based on categories
     * - [CONTENT_TYPE]: Suggest based on content types
     */
    public enum class SuggestType(public val rawValue: String) {
        CATEGORY("category"),
        CONTENT_TYPE("contentType");

        public companion object {

            @JvmStatic
            public fun from(rawValue: String): SuggestType? = values().firstOrNull { it.rawValue == rawValue }
        }
    }

    /**
     * The [GetQuery] Builder for [SearchQuery].
     */
    public class Builder : GetQueryBuilder<Builder, SearchQuery> {

        public constructor() : super()

        public constructor(other: SearchQuery) : super(other)

        /**
         * Removes all unknown parameters, keeping the previously removed parameters unchanged.
         */
        public fun dropUnknown(): Builder {
            // A copy of the removed set is taken before removeExcept runs, and it is restored
            // afterwards, so the set that removeExcept records is discarded and the earlier
            // removals stay exactly as they were. Without the restore, dropped unknown keys would
            // count as explicitly removed.
            val removed = mRemovedParameters?.toMutableSet() ?: mutableSetOf()
            super.removeExcept(ParameterName.values().map { it.rawValue }.toSet())
            this.mRemovedParameters = removed
            return self()
        }

        /**
         * Limit query to specific [types].
         */
        public fun types(vararg types: SearchType): Builder = types(types.toSet())

        /**
         * Limit query to specific [types].
         */
        public fun types(types: Set<SearchType?>?): Builder = set(ParameterName.TYPE.rawValue, types) { it?.mRawValue }

        /**
         * Limit query to specific [type].
         */
        public fun type(type: SearchType?): Builder = types(setOf(type))

        /**
         * Sets the search-query string.
         */
        public fun query(query: String?): Builder = set(ParameterName.QUERY.rawValue, query)

        /**
         * Sets the count of elements in result set.
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        /**
         * Sets the index of the first element in result set.
         */
        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        /**
         * Sets the bounding-box within which to search.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // An invalid or null box clears the parameter instead of sending it. The list order
            // longitude, latitude, longitude, latitude must match what the boundingBox getter
            // expects to read back.
            return if (boundingBox != null && boundingBox.isValid()) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(boundingBox.southWest.longitude, boundingBox.southWest.latitude, boundingBox.northEast.longitude, boundingBox.northEast.latitude),
                ) { value -> "$value" }
            } else {
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Sets the bounding-box within which to search.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder = boundingBox(BoundingBox(southWest, northEast))

        /**
         * Sets the bounding-box within which to search.
         */
        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder =
            boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))

        /**
         * Sets the regions in which to search.
         */
        public fun regions(vararg regionIds: String): Builder = regions(regionIds.toSet())

        /**
         * Sets the regions in which to search.
         */
        public fun regions(regionIds: Set<String?>?): Builder = set(ParameterName.REGIONS.rawValue, regionIds)

        /**
         * Sets the region in which to search.
         */
        public fun region(regionId: String?): Builder = regions(setOf(regionId))

        /**
         * The suggestion type for the search query.
         */
        public fun suggestType(suggestType: SuggestType?): Builder = set(ParameterName.SUGGEST_TYPE.rawValue, suggestType?.rawValue)

        /**
         * @see [ParameterName.FULLY_TRANSLATED_LANGUAGES]
         */
        public fun fullyTranslatedLanguages(vararg languageCodes: String): Builder = fullyTranslatedLanguages(languageCodes.toSet())

        /**
         * @see [ParameterName.FULLY_TRANSLATED_LANGUAGES]
         */
        public fun fullyTranslatedLanguages(languageCodes: Set<String?>?): Builder =
            set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)

        /**
         * @see [ParameterName.FULLY_TRANSLATED_LANGUAGES]
         */
        public fun fullyTranslatedLanguage(languageCode: String?): Builder = fullyTranslatedLanguages(setOf(languageCode))

        /**
         * The builder is passed in directly, and the query reads its values through the GetQuery
         * accessors.
         */
        override fun build(): SearchQuery = SearchQuery(this)

        override fun self(): Builder = this
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * Limit the query to specific [SearchType]s
     */
    public val types: Set<SearchType>? get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { SearchType.from(it) }

    /**
     * The search-query string.
     */
    public val query: String? get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * The number of elements in result set.
     */
    override val count: Int get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * The index of the first element in result set.
     */
    public val startIndex: Int get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * The regions in which to search.
     */
    public val regions: Set<String>? get() = getStringValuesSet(FilterQuery.ParameterName.REGIONS.mRawValue)

    /**
     * The bounding-box within which to search.
     */
    public val boundingBox: BoundingBox?
        get() {
            // The value is stored as four numbers in the order longitude/latitude of the
            // south-west corner, then longitude/latitude of the north-east corner. Entries that do
            // not parse as doubles are filtered out, so one bad entry leaves three values and the
            // getter returns null.
            val coordinates = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it.toDoubleOrNull() }?.filterNotNull()
            // Only exactly four parsed numbers make a box. Index 1 is a latitude and index 0 a
            // longitude, because ApiLocation takes latitude first. For example,
            // "7.1,47.2,7.9,47.8" gives south-west (47.2, 7.1) and north-east (47.8, 7.9).
            return if (coordinates?.size != 4) null else BoundingBox.builder()
                .southWest(ApiLocation(coordinates[1], coordinates[0]))
                .northEast(ApiLocation(coordinates[3], coordinates[2]))
                .build()
        }

    /**
     * The suggestion type for the search query.
     */
    public val suggestType: SuggestType? get() = SuggestType.from(getStringValue(ParameterName.SUGGEST_TYPE.rawValue))

    /**
     * @see [ParameterName.FULLY_TRANSLATED_LANGUAGES]
     */
    public val fullyTranslatedLanguages: Set<String>? get() = getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)

    /**
     * The new block query is a copy of this query that differs only in count and startIndex, so
     * every filter carries over to the next page.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): SearchQuery = newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)
}
