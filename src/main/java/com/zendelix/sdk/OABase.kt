package com.zendelix.sdk

import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi
import com.zendelix.sdk.api.carousel.CarouselApi
import com.zendelix.sdk.api.category.CategoryApi
import com.zendelix.sdk.api.cms.CmsApi
import com.zendelix.sdk.api.community.CommunityApi
import com.zendelix.sdk.api.contentreach.ContentReachApi
import com.zendelix.sdk.api.contents.ContentsApi
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.filter.FilterApi
import com.zendelix.sdk.api.image.ImgOAStatic
import com.zendelix.sdk.api.map.MapApi
import com.zendelix.sdk.api.nearby.NearbyApi
import com.zendelix.sdk.api.platformdata.PlatformDataApi
import com.zendelix.sdk.api.project.ProjectApi
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.api.weather.WeatherApi
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.ImageModule
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.PlatformDataModule
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.modules.cms.CmsModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.contents.ContentsModule

import java.io.File
import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The base instance of the OA SDK. Created with a [Configuration] and provides
 * access to the available modules.
 */
@Suppress("CanBeParameter")
abstract class OABase @JvmOverloads protected constructor(

    val configuration: Configuration,

    internal val dataStore: DataStore,
    internal val encryptedDataStore: DataStore? = null,
    internal val cacheDir: File,

    internal val responseDispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val workDispatcher: CoroutineDispatcher = Dispatchers.IO,

    ) : CoroutineScope {

    /**
     * Provides access to the current avalanche report.
     */
    fun avalancheReport(): AvalancheReportModule {
        // A mock registered in the configuration takes precedence. Otherwise every call builds a
        // new module bound to this instance, and the same pattern applies to each accessor below.
        return configuration.getModuleMock(AvalancheReportModule::class.java)
            ?: AvalancheReportApi(this, configuration)
    }

    /**
     * Provides access to the category.
     */
    fun category(): CategoryModule {
        return configuration.getModuleMock(CategoryModule::class.java)
            ?: CategoryApi(this, configuration)
    }

    /**
     * Provides access to the CMS.
     */
    fun cms(): CmsModule {
        return configuration.getModuleMock(CmsModule::class.java)
            ?: CmsApi(this, configuration)
    }

    /**
     * Provides access to the community.
     */
    fun community(): CommunityModule {
        return configuration.getModuleMock(CommunityModule::class.java)
            ?: CommunityApi(this, configuration)
    }

    /**
     * Provides access to the contents.
     */
    fun contents(): ContentsModule {
        return configuration.getModuleMock(ContentsModule::class.java)
            ?: ContentsApi(this, configuration)
    }

    /**
     * Provides access to contentReach.
     */
    fun contentReach(): ContentReachModule {
        return configuration.getModuleMock(ContentReachModule::class.java)
            ?: ContentReachApi(this, configuration)
    }

    /**
     * Provides access to the filter.
     */
    fun filter(): FilterModule {
        return configuration.getModuleMock(FilterModule::class.java)
            ?: FilterApi(this, configuration)
    }

    /**
     * Provides access to the image.
     */
    fun image(): ImageModule {
        return configuration.getModuleMock(ImageModule::class.java)
            ?: ImgOAStatic(this, configuration)
    }

    /**
     * Provides access to the platform data.
     */
    fun platformData(): PlatformDataModule {
        return configuration.getModuleMock(PlatformDataModule::class.java)
            ?: PlatformDataApi(this, configuration)
    }

    /**
     * Provides access to the projects.
     */
    fun project(): ProjectModule {
        return configuration.getModuleMock(ProjectModule::class.java)
            ?: ProjectApi(this, configuration)
    }

    /**
     * Provides access to the map.
     */
    fun map(): MapModule {
        return configuration.getModuleMock(MapModule::class.java)
            ?: MapApi(this, configuration)
    }

    /**
     * Provides access to the nearby objects.
     */
    fun nearby(): NearbyModule {
        return configuration.getModuleMock(NearbyModule::class.java)
            ?: NearbyApi(this, configuration)
    }

    /**
     * Provides access to the search.
     */
    fun search(): SearchModule {
        return configuration.getModuleMock(SearchModule::class.java)
            ?: SearchApi(this, configuration)
    }

    /**
     * Provides access to the weather.
     */
    fun weather(): WeatherModule {
        return configuration.getModuleMock(WeatherModule::class.java)
            ?: WeatherApi(this, configuration)
    }

    /**
     * Provides access to the carousel.
     */
    fun carousel(): CarouselModule {
        return configuration.getModuleMock(CarouselModule::class.java)
            ?: CarouselApi(this, configuration)
    }

    /**
     * A SupervisorJob keeps one failing child from cancelling its siblings or the whole instance.
     * cancel() cancels this job and starts a new one, so the instance can make requests again
     * (callers cancel a previous request and then ask again on the same client).
     */
    internal var job: CompletableJob = SupervisorJob()
        private set

    /**
     * Convenience method to cancel all coroutines belonging to this instance.
     */
    fun cancel() {
        job.cancel()
        job = SupervisorJob()
    }

    /**
     * Coroutines launched on this scope resume on responseDispatcher, which is Main by default.
     * Blocking work has to switch to workDispatcher explicitly. The getter reads job on every
     * access, so it always reflects the current job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + responseDispatcher

    /**
     * Clears all cached data.
     */
    open fun clearCache() {
        // Only IOException is caught and printed, so other exceptions reach the caller. If cache
        // is null, nothing is cleared.
        try {
            HttpClientHelper
                .getHttpClient(configuration, cacheDir)
                .cache
                ?.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears all offline data.
     *
     */
    open fun clearData() {
        // Both stores are cleared before the HTTP cache. The encrypted store is optional and is
        // skipped when null. If a clear() throws, the later steps do not run.
        dataStore.clear()
        encryptedDataStore?.clear()

        // Because clearCache() swallows IOException, a cache failure never makes clearData()
        // throw.
        clearCache()
    }

    companion object {

        @JvmField
        var LOG_API_ERRORS: Boolean = false

        @JvmField
        var LOG_HTTP_CACHING: Boolean = false

        @JvmField
        var LOG_VALIDATION_FAILURES: Boolean = false

        @JvmStatic
        protected val HTTP_CACHE_DIR_NAME = "oasdk_cache"

        @JvmStatic
        protected val DATA_STORE_NAME = "oasdk_data_store"
    }
}
