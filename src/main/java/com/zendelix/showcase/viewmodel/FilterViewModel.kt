/*
 * Gives a filter screen one current FilterSource and lazily built LiveData for content types, the
 * category tree, search settings and filter settings. Each load method returns its cached LiveData
 * while the values it was built from still match; otherwise it unregisters the old one, builds,
 * registers and caches a new one. onCleared unregisters whatever is left. FilterSource turns an
 * OoiDataSource into an editable FilterQueryX builder: SnippetFilterSource lets the type change
 * and asks the SDK for settings, while RepositoryFilterSource fixes the type from the repository
 * query and asks RepositoryManager. copyDataSource turns the edited query back into a data source.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.transform
import com.zendelix.showcase.content.snippet.query.FilterSource as FilterOoiDataSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.CategoryTreeLiveData.TreeType

class FilterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as the source built from null, which is a SnippetFilterSource over an empty query;
     * only setSource replaces it.
     */
    var source: FilterSource = FilterSource.create(null)
        private set

    private var contentTypesData: BroadcastLiveData<List<ContentType>>? = null
    private var categoryTreeData: CategoryTreeLiveData? = null
    private var searchSettingsData: SearchSettingsLiveData? = null
    private var filterSettingsData: FilterSettingsLiveData? = null
    private var categoryFilterSettingsData: FilterSettingsLiveData? = null

    /**
     * Always makes a new FilterSource object, and FilterSource has no equals of its own, so the
     * cached search and filter settings stop matching even for the same dataSource. They are
     * unregistered and rebuilt on their next load, not here.
     */
    fun setSource(dataSource: OoiDataSource?) {
        source = FilterSource.create(dataSource)
    }

    fun loadContentTypes(): LiveData<List<ContentType>> {
        // Content types do not depend on the source, so one instance is kept for the whole
        // ViewModel and only onCleared unregisters it.
        if (contentTypesData != null) {
            return contentTypesData!!
        }

        val data = ContentTypesLiveData(getApplication())
        data.register()
        contentTypesData = data
        return data
    }

    fun loadCategoryTree(ooiType: OoiType): LiveData<CategoryTree?> {
        // The cache key is the TreeType derived from ooiType, so two OoiTypes that map to the same
        // TreeType share one tree.
        if (categoryTreeData != null) {
            val type = TreeType.fromOoiType(ooiType)
            if (categoryTreeData!!.type == type) {
                return categoryTreeData!!
            } else {
                // The old tree is unregistered before the field stops referencing it, since
                // onCleared could no longer reach it afterwards.
                categoryTreeData?.unregister()
            }
        }

        val data = CategoryTreeLiveData(getApplication(), TreeType.fromOoiType(ooiType), true)
        data.register()
        categoryTreeData = data
        return data
    }

    fun loadSearchSettings(): LiveData<List<SearchSetting>> {
        // Reuse happens only if the data was built for this exact source object; after setSource
        // the check fails and the old data is unregistered below.
        if (searchSettingsData != null && searchSettingsData!!.source == source) {
            return searchSettingsData!!
        }

        searchSettingsData?.unregister()

        val data = SearchSettingsLiveData(getApplication(), source)
        data.register()
        searchSettingsData = data
        return data
    }

    fun loadFilterSettings(
        filterType: FilterType,
        quantityFormat: QuantityFormat
    ): LiveData<List<FilterSetting>> {

        // Because only source and filterType are matched, a later call with another quantityFormat
        // gets the list loaded with the first one. For example, a call with format A and then a
        // call with format B both return data loaded with A.
        if (filterSettingsData != null &&
            filterSettingsData!!.source == source &&
            filterSettingsData!!.filterType == filterType
            // do not check for quantityFormat
        ) {
            return filterSettingsData!!
        }

        filterSettingsData?.unregister()

        // A null category keeps this list separate from loadCategoryFilterSettings, which caches
        // in its own field.
        val data = FilterSettingsLiveData(getApplication(), source, filterType, null, quantityFormat)
        data.register()
        filterSettingsData = data
        return data
    }

    fun loadCategoryFilterSettings(
        filterType: FilterType,
        category: String,
        quantityFormat: QuantityFormat
    ): LiveData<List<FilterSetting>> {

        // The cache is also keyed on category, so switching category rebuilds the data, while
        // quantityFormat is again ignored.
        if (categoryFilterSettingsData != null &&
            categoryFilterSettingsData!!.source == source &&
            categoryFilterSettingsData!!.filterType == filterType &&
            categoryFilterSettingsData!!.category == category
            // do not check for quantityFormat
        ) {
            return categoryFilterSettingsData!!
        }

        categoryFilterSettingsData?.unregister()

        val data =
            FilterSettingsLiveData(getApplication(), source, filterType, category, quantityFormat)
        data.register()
        categoryFilterSettingsData = data
        return data
    }

    /**
     * Every cached LiveData that was created is unregistered; fields that were never loaded are
     * null and skipped.
     */
    override fun onCleared() {
        super.onCleared()
        contentTypesData?.unregister()
        categoryTreeData?.unregister()
        searchSettingsData?.unregister()
        filterSettingsData?.unregister()
        categoryFilterSettingsData?.unregister()
    }

    /**
     * dataSource is the source this wrapper was created from. Edits go to the builder, while
     * dataSource still supplies count and startIndex in copyDataSource.
     */
    abstract class FilterSource(protected val dataSource: OoiDataSource) {

        companion object FilterSourceFactory {
            /**
             * The data source's type tag picks the subclass, and the source is cast to match. A
             * null source or any other type falls back to a filter source over an empty
             * FilterQueryX.
             */
            fun create(dataSource: OoiDataSource?): FilterSource {
                return when (dataSource?.type) {
                    OoiDataSource.DataSourceType.FILTER -> SnippetFilterSource(dataSource as FilterOoiDataSource)

                    OoiDataSource.DataSourceType.REPOSITORY_QUERY -> RepositoryFilterSource(dataSource as RepositorySnippetSource)

                    else -> SnippetFilterSource(FilterOoiDataSource(FilterQueryX.builder().build()))
                }
            }
        }

        /**
         * Holds the editing state for the filter screen; in both subclasses each read of
         * filterQuery builds a fresh query from this builder, so it reflects the latest changes.
         */
        abstract var builder: FilterQueryX.Builder
            protected set
        internal abstract val filterQuery: FilterQueryX

        internal abstract fun setType(type: OoiType?)
        internal abstract val ooiType: OoiType?
        internal abstract val isFilterable: Boolean
        protected abstract fun createDataSource(): OoiDataSource
        internal abstract fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>>
        internal abstract fun loadFilterSettings(
            oa: OAX, filterType: FilterType, category: String?, quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>?>

        /**
         * Builds the current query and replaces the builder with one that keeps only its types,
         * bounding box and regions, so every other filter set on the builder is cleared.
         */
        fun rebuildFilterQuery() {
            filterQuery.let {
                builder = FilterQueryX.builder()
                    .types(it.types)
                    .boundingBox(it.boundingBox)
                    .regions(it.regions)
            }
        }

        // The names the filter screen (Java) calls.

        fun getQueryBuilder(): FilterQueryX.Builder = builder

        fun getQuery(): FilterQueryX = filterQuery

        fun getOoiType(): OoiType? = ooiType

        fun setOoiType(type: OoiType?) = setType(type)

        fun isOoiTypeSelectable(): Boolean = isFilterable

        fun resetFilters() = rebuildFilterQuery()

        fun toDataSource(): OoiDataSource = copyDataSource()

        /**
         * The new data source carries the edited query, but its count and startIndex are taken
         * from the wrapped dataSource, not from the builder.
         */
        fun copyDataSource(): OoiDataSource {
            return createDataSource().apply {
                count = dataSource.count
                startIndex = dataSource.startIndex
            }
        }
    }

    private class SnippetFilterSource(dataSource: FilterOoiDataSource) : FilterSource(dataSource) {

        /**
         * Starts from the wrapped source's filter query; edits collect here and reach a data
         * source only through createDataSource.
         */
        override var builder: FilterQueryX.Builder = dataSource.filterQuery.newBuilder()
            protected set

        override val filterQuery: FilterQueryX
            get() = builder.build()

        /**
         * A type is reported only when the query holds exactly one search type. For example, a
         * single TOUR type gives TOUR, while two types, an empty list or null types give null.
         */
        override val ooiType: OoiType?
            get() = filterQuery.types?.let {
                if (it.size == 1) {
                    it.firstOrNull()?.asOoiType()
                } else {
                    null
                }
            }

        /**
         * Converts the OoiType to a SearchType for the builder; a null type passes null through to
         * builder.type.
         */
        override fun setType(type: OoiType?) {
            builder.type(type?.let { SearchType.from(it) })
        }

        override fun createDataSource(): OoiDataSource {
            return FilterOoiDataSource(filterQuery)
        }

        override val isFilterable: Boolean
            get() = true

        /**
         * Search settings here come from the SDK search API and do not depend on the current
         * query.
         */
        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> {
            return oa.search().loadSearchSettings()
        }

        override fun loadFilterSettings(
            oa: OAX, filterType: FilterType, category: String?, quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>?> {
            // Every argument, including category and quantityFormat, is passed straight to the
            // filterX API.
            return oa.filterX().loadFilterSettings(filterType, category, quantityFormat)
        }
    }

    private class RepositoryFilterSource(dataSource: RepositorySnippetSource) :
        FilterSource(dataSource) {

        /**
         * The cast always holds because the constructor only accepts a RepositorySnippetSource.
         */
        private val repositoryDataSource: RepositorySnippetSource
            get() = dataSource as RepositorySnippetSource

        /**
         * Starts from the filter query held inside the repository query.
         */
        override var builder: FilterQueryX.Builder =
            repositoryDataSource.query.mFilterQuery.newBuilder()
            protected set

        override val filterQuery: FilterQueryX
            get() = builder.build()

        /**
         * The type follows the repository type, with own and foreign variants mapping alike; for
         * example, FOREIGN_TOURS gives TOUR and STARRED_BASKETS gives BASKET, while unlisted types
         * give null.
         */
        override val ooiType: OoiType?
            get() = when (repositoryDataSource.query.type) {
                Repository.Type.BUDDY_BEACON, Repository.Type.USER_PROFILE -> OoiType.USER

                Repository.Type.TOURS, Repository.Type.FOREIGN_TOURS -> OoiType.TOUR

                Repository.Type.TASKS, Repository.Type.FOREIGN_TASKS -> OoiType.TASK

                Repository.Type.GASTRONOMIES, Repository.Type.FOREIGN_GASTRONOMIES -> OoiType.GASTRONOMY

                Repository.Type.POIS, Repository.Type.FOREIGN_POIS -> OoiType.POI

                Repository.Type.FACILITIES, Repository.Type.FOREIGN_FACILITIES -> OoiType.FACILITY

                Repository.Type.TRACKS, Repository.Type.FOREIGN_TRACKS -> OoiType.TRACK

                Repository.Type.CONDITIONS, Repository.Type.FOREIGN_CONDITIONS -> OoiType.CONDITION

                Repository.Type.BASKETS, Repository.Type.FOREIGN_BASKETS, Repository.Type.STARRED_BASKETS -> OoiType.BASKET

                Repository.Type.IMAGES -> OoiType.IMAGE

                Repository.Type.COMMENTS -> OoiType.COMMENT

                Repository.Type.CHALLENGES -> OoiType.CHALLENGE

                else -> null
            }

        /**
         * Ignored because the type comes from the repository query; isFilterable being false tells
         * the screen the type is not selectable.
         */
        override fun setType(type: OoiType?) {}

        /**
         * Copies the repository query with only its filter query replaced by the edited one.
         */
        override fun createDataSource(): OoiDataSource {
            return RepositorySnippetSource(
                repositoryDataSource.query.newBuilder()
                    .filterQuery(filterQuery)
                    .build()
            )
        }

        override val isFilterable: Boolean
            get() = false

        /**
         * The repository's filter settings are turned by FilterToSearchMapper into a one-element
         * search settings list, giving the same result type as the SDK search call.
         */
        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> {
            return RepositoryManager.instance(oa.context)
                .loadFilterSettings(repositoryDataSource.query)
                .transform(FilterToSearchMapper)
        }

        override fun loadFilterSettings(
            oa: OAX, filterType: FilterType, category: String?, quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>?> {
            // filterType and quantityFormat are unused here. Without a category the repository's
            // own filter settings are returned, and any category yields a ResultRequest over an
            // empty list.
            return when (category) {
                null -> RepositoryManager.instance(oa.context).loadFilterSettings(repositoryDataSource.query)

                else -> ResultRequest(emptyList())
            }
        }
    }

    /**
     * source is public so loadSearchSettings can compare it with the current source before reusing
     * this instance.
     */
    private class SearchSettingsLiveData(application: Application, val source: FilterSource) :
        BroadcastLiveData<List<SearchSetting>>(application, null) {

        /**
         * Each update asks the bound source for a request and delivers its list asynchronously.
         */
        override fun update() {
            source
                .loadSearchSettings(getClient())
                .async { searchSettings -> deliver(searchSettings) }
        }

        private fun deliver(searchSettings: List<SearchSetting>) {
            value = searchSettings
        }
    }

    /**
     * source, filterType and category are public for the cache checks in the load methods;
     * quantityFormat is private because it is never compared.
     */
    private class FilterSettingsLiveData(
        application: Application, val source: FilterSource, val filterType: FilterType,
        val category: String?, private val quantityFormat: QuantityFormat
    ) : BroadcastLiveData<List<FilterSetting>>(application, null) {

        override fun update() {
            source
                .loadFilterSettings(getClient(), filterType, category, quantityFormat)
                .async { deliver(it) }
        }

        /**
         * The request result may be null, so value can become null.
         */
        override fun deliver(filterSettings: List<FilterSetting>?) {
            value = filterSettings
        }
    }
}
