/*
 * Holds the SDK settings as read-only properties that are filled once from a mutable Builder. A
 * Builder starts with these defaults: the production server, the device default locale, an empty
 * device locale list and a StackedLogger. build() hands the Builder to the private constructor,
 * which reads every field and throws IllegalStateException if apiServer, projectId or apiKey is
 * null. newBuilder() does the reverse: it loads every property into a fresh Builder, so a
 * configuration can be changed and rebuilt while the original stays as it is. Module mocks are
 * looked up through an optional ModuleMockRegistry, which the Builder replaces each time a
 * provider is registered or removed.
 */
package com.zendelix.sdk

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.utils.CollectionUtils
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * You can create a configuration using its [Builder].
 */
class Configuration private constructor(builder: Builder) {

    /**
     * @see [ApiServer]
     */
    @NonNull
    val apiServer: ApiServer = checkNotNull(builder.apiServer) { "Error creating configuration: apiServer must not be null" }

    /**
     * Set only together with the server through Builder.apiServer(server, credentials), so it is
     * null whenever the one-argument overload was used last.
     */
    @Nullable
    val credentials: String? = builder.credentials

    /**
     * The project ID to be used by the SDK.
     */
    @NonNull
    val projectId: String = checkNotNull(builder.projectId) { "Error creating configuration: projectId must not be null" }

    /**
     * The API key is used to verify origin.
     */
    @NonNull
    val apiKey: String = checkNotNull(builder.apiKey) { "Error creating configuration: apiKey must not be null" }

    /**
     * The locale to be used by the SDK.
     * Default: Locale.getDefault()
     */
    @NonNull
    val locale: Locale = builder.locale

    /**
     * The list of locales available on the device to be used by the SDK.
     * Default: empty list
     */
    @NonNull
    val deviceLocales: List<Locale> = CollectionUtils.safeCopy(builder.deviceLocales)

    @Nullable
    val requestDelegate: RequestDelegate? = builder.requestDelegate

    /**
     * @see [ContentsModule.DataSource]
     */
    @Nullable
    val contentsDataSource: ContentsModule.DataSource? = builder.contentsDataSource

    /**
     * Like the other module data sources, this is null unless it was set on the Builder, and it is
     * passed through without checks.
     */
    @Nullable
    val communityDataSource: CommunityModule.DataSource? = builder.communityDataSource

    @Nullable
    val contentReachDataSource: ContentReachModule.DataSource? = builder.contentReachDataSource

    @Nullable
    val weatherDataSource: WeatherModule.DataSource? = builder.weatherDataSource

    @Nullable
    val nearbyDataSource: NearbyModule.DataSource? = builder.nearbyDataSource

    /**
     * The write timeout, or null if not set.
     */
    @Nullable
    val writeTimeout: Long? = builder.writeTimeout

    /**
     * The read timeout, or null if not set.
     */
    @Nullable
    val readTimeout: Long? = builder.readTimeout

    /**
     * The connect timeout, or null if not set.
     */
    @Nullable
    val connectTimeout: Long? = builder.connectTimeout

    /**
     * A custom user agent, or null if not set.
     */
    @Nullable
    val userAgent: String? = builder.userAgent

    @Nullable
    val locationDataSource: LocationDataSource? = builder.locationDataSource

    /**
     * getModuleMock reads this registry; Builder.registerMockProvider and unregisterMockProvider
     * replace it with a newly built registry each time.
     */
    @Nullable
    val moduleMockRegistry: ModuleMockRegistry? = builder.moduleMockRegistry

    /**
     * The plain and encrypted stores are separate slots of the same DataStore type, and either one
     * may be null.
     */
    @Nullable
    val dataStore: DataStore? = builder.dataStore

    @Nullable
    val encryptedDataStore: DataStore? = builder.encryptedDataStore

    /**
     * Never null; unless logger() or loggers() was called, it is the StackedLogger created with no
     * arguments by the Builder.
     */
    @NonNull
    val logger: Logger = builder.logger

    /**
     * Returns null when no registry was set; otherwise it returns whatever the registry holds for
     * this class.
     */
    @Nullable
    fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? {
        return moduleMockRegistry?.getModuleMock(moduleClass)
    }

    override fun toString(): String {
        // Includes the API key and credentials as text; leaves out the device locales, data
        // sources, delegate, location source, stores, mock registry and logger.
        return "Configuration(apiServer=$apiServer, credentials=$credentials, projectId=$projectId, apiKey=$apiKey, locale=$locale, writeTimeout=$writeTimeout, readTimeout=$readTimeout, connectTimeout=$connectTimeout, userAgent=$userAgent)"
    }

    /**
     * @see [apiServer]
     */
    class ApiServer private constructor(val value: String) {

        /**
         * Compares host strings, not instances, because each factory call creates a new ApiServer;
         * so other() given the same host as production() still reports isProduction true.
         */
        val isProduction: Boolean
            get() = value == production().value

        val isApproval: Boolean
            get() = value == approval().value

        val isDevelopment: Boolean
            get() = value == development().value

        /**
         * True only when the host matches none of the three fixed servers; for example, other()
         * with a custom host gives isOther true and the other three flags false.
         */
        val isOther: Boolean
            get() = !(isProduction || isApproval || isDevelopment)

        /**
         * Every call creates a new instance, and ApiServer does not override equals, so two
         * production() results are not == to each other; use the isX flags to compare.
         */
        companion object {
            /**
             * Production server.
             */
            @JvmStatic
            @NonNull
            fun production(): ApiServer = ApiServer("mobile.tourapi.example")

            /**
             * Approval server.
             */
            @JvmStatic
            @NonNull
            fun approval(): ApiServer = ApiServer("approval.tourapi.example")

            /**
             * Development server.
             */
            @JvmStatic
            @NonNull
            fun development(): ApiServer = ApiServer("testing.tourapi.example")

            /**
             * Other/custom hosts
             */
            @JvmStatic
            @NonNull
            fun other(server: String): ApiServer = ApiServer(server)
        }
    }

    /**
     * A class that builds a configuration.
     */
    class Builder {

        /**
         * Nullable even though it defaults to production, so apiServer(null) is accepted here and
         * only fails later, in build().
         */
        internal var apiServer: ApiServer? = ApiServer.production()
        /**
         * The default locale is read when the Builder is created, not when build() runs.
         */
        internal var locale: Locale = Locale.getDefault()
        internal var deviceLocales: List<Locale> = emptyList()
        internal var logger: Logger = StackedLogger()

        /**
         * projectId and apiKey start null and must be set before build(); credentials may stay
         * null.
         */
        internal var projectId: String? = null
        internal var credentials: String? = null
        internal var apiKey: String? = null

        /**
         * The remaining settings default to null and are handed to the configuration unchanged.
         */
        internal var requestDelegate: RequestDelegate? = null
        internal var contentsDataSource: ContentsModule.DataSource? = null
        internal var communityDataSource: CommunityModule.DataSource? = null
        internal var contentReachDataSource: ContentReachModule.DataSource? = null
        internal var weatherDataSource: WeatherModule.DataSource? = null
        internal var nearbyDataSource: NearbyModule.DataSource? = null
        internal var writeTimeout: Long? = null
        internal var readTimeout: Long? = null
        internal var connectTimeout: Long? = null
        internal var userAgent: String? = null
        internal var locationDataSource: LocationDataSource? = null
        internal var moduleMockRegistry: ModuleMockRegistry? = null
        internal var dataStore: DataStore? = null
        internal var encryptedDataStore: DataStore? = null

        constructor()

        /**
         * Calls this() first so that the defaults are in place, then overwrites every field from
         * the configuration. The mock registry, stores, data sources and logger are the same
         * references the configuration holds.
         */
        constructor(configuration: Configuration) : this() {
            this.apiServer = configuration.apiServer
            this.projectId = configuration.projectId
            this.credentials = configuration.credentials
            this.apiKey = configuration.apiKey
            this.locale = configuration.locale
            this.deviceLocales = CollectionUtils.safeCopy(configuration.deviceLocales)
            this.requestDelegate = configuration.requestDelegate
            this.contentsDataSource = configuration.contentsDataSource
            this.communityDataSource = configuration.communityDataSource
            this.contentReachDataSource = configuration.contentReachDataSource
            this.weatherDataSource = configuration.weatherDataSource
            this.nearbyDataSource = configuration.nearbyDataSource
            this.writeTimeout = configuration.writeTimeout
            this.readTimeout = configuration.readTimeout
            this.connectTimeout = configuration.connectTimeout
            this.userAgent = configuration.userAgent
            this.locationDataSource = configuration.locationDataSource
            this.moduleMockRegistry = configuration.moduleMockRegistry
            this.dataStore = configuration.dataStore
            this.encryptedDataStore = configuration.encryptedDataStore
            this.logger = configuration.logger
        }

        //region required

        @NonNull
        fun apiServer(apiServer: ApiServer?, credentials: String? = null): Builder {
            // Always overwrites credentials, so setting a server again without credentials clears
            // any credentials set earlier.
            this.apiServer = apiServer
            this.credentials = credentials
            return this
        }

        /**
         * Sets the API server without credentials.
         *
         * @see [ApiServer]
         */
        @NonNull
        fun apiServer(server: ApiServer?): Builder {
            // Passes null credentials, which clears any credentials set earlier.
            return apiServer(server, null)
        }

        /**
         * Null is accepted here, as it is in apiKey(), but build() then throws with a message
         * naming the missing field.
         */
        @NonNull
        fun projectId(projectId: String?): Builder {
            this.projectId = projectId
            return this
        }

        /**
         * The API key is used to verify origin.
         */
        @NonNull
        fun apiKey(apiKey: String?): Builder {
            this.apiKey = apiKey
            return this
        }

        //endregion required

        //region optional

        @NonNull
        fun locale(locale: Locale): Builder {
            this.locale = locale
            return this
        }

        @NonNull
        fun deviceLocales(deviceLocales: List<Locale>): Builder {
            // Stored as given; it only passes through CollectionUtils.safeCopy when build() runs.
            this.deviceLocales = deviceLocales
            return this
        }

        @NonNull
        fun requestDelegate(requestDelegate: RequestDelegate?): Builder {
            this.requestDelegate = requestDelegate
            return this
        }

        @NonNull
        fun contentsDataSource(contentsDataSource: ContentsModule.DataSource?): Builder {
            this.contentsDataSource = contentsDataSource
            return this
        }

        @NonNull
        fun communityDataSource(communityDataSource: CommunityModule.DataSource?): Builder {
            this.communityDataSource = communityDataSource
            return this
        }

        @NonNull
        fun contentReachDataSource(contentReachDataSource: ContentReachModule.DataSource?): Builder {
            this.contentReachDataSource = contentReachDataSource
            return this
        }

        @NonNull
        fun weatherDataSource(weatherDataSource: WeatherModule.DataSource?): Builder {
            this.weatherDataSource = weatherDataSource
            return this
        }

        @NonNull
        fun nearbyDataSource(nearbyDataSource: NearbyModule.DataSource?): Builder {
            this.nearbyDataSource = nearbyDataSource
            return this
        }

        @NonNull
        fun writeTimeout(writeTimeout: Long?): Builder {
            // No unit or range check is done here or in build(), so zero, negative or null values
            // are passed through as given; null means unset.
            this.writeTimeout = writeTimeout
            return this
        }

        @NonNull
        fun readTimeout(readTimeout: Long?): Builder {
            this.readTimeout = readTimeout
            return this
        }

        @NonNull
        fun connectTimeout(connectTimeout: Long?): Builder {
            this.connectTimeout = connectTimeout
            return this
        }

        @NonNull
        fun userAgent(userAgent: String?): Builder {
            this.userAgent = userAgent
            return this
        }

        @NonNull
        fun moduleMockRegistry(moduleMockRegistry: ModuleMockRegistry?): Builder {
            this.moduleMockRegistry = moduleMockRegistry
            return this
        }

        @NonNull
        fun <T : BaseModule> registerMockProvider(moduleClass: Class<T>, mockProvider: MockProvider<T>): Builder {
            // Builds on the current registry's newBuilder() when a registry exists, or starts from
            // ModuleMockRegistry.builder() when none does, and then stores the newly built
            // registry.
            this.moduleMockRegistry = (this.moduleMockRegistry?.newBuilder() ?: ModuleMockRegistry.builder())
                    .registerProvider(moduleClass, mockProvider)
                    .build()
            return this
        }

        @NonNull
        fun <T : BaseModule> unregisterMockProvider(moduleClass: Class<T>): Builder {
            // Without a registry, the safe-call chain leaves the field null, so the call changes
            // nothing.
            this.moduleMockRegistry = this.moduleMockRegistry?.newBuilder()?.unregisterProvider(moduleClass)?.build()
            return this
        }

        @NonNull
        fun loggers(@NonNull vararg loggers: Logger): Builder {
            // Replaces any previous logger with one StackedLogger that wraps all the given
            // loggers; called with no arguments, it wraps an empty list.
            this.logger = StackedLogger(loggers.toList())
            return this
        }

        @NonNull
        fun logger(logger: Logger): Builder {
            // Replaces rather than adds, so a later loggers() call overwrites this logger and this
            // call overwrites an earlier one.
            this.logger = logger
            return this
        }

        @NonNull
        fun locationDataSource(locationDataSource: LocationDataSource?): Builder {
            this.locationDataSource = locationDataSource
            return this
        }

        @NonNull
        fun dataStore(dataStore: DataStore?): Builder {
            this.dataStore = dataStore
            return this
        }

        @NonNull
        fun encryptedDataStore(encryptedDataStore: DataStore?): Builder {
            this.encryptedDataStore = encryptedDataStore
            return this
        }

        //endregion optional

        @NonNull
        fun build(): Configuration {
            // All checks happen in the constructor; a failure throws IllegalStateException and
            // leaves this Builder unchanged, so it can be fixed and built again.
            return Configuration(this)
        }
    }

    /**
     * builder() returns a Builder holding only the defaults; projectId and apiKey still have to be
     * set.
     */
    companion object {
        /**
         * A default configuration [Builder].
         */
        @JvmStatic
        @NonNull
        fun builder(): Builder = Builder()
    }

    /**
     * Changes made to the returned Builder never alter this configuration, because all its
     * properties are vals.
     */
    @NonNull
    fun newBuilder(): Builder = Builder(this)
}
