package com.zendelix.sdk

import android.content.Context
import android.os.Build
import android.os.LocaleList

import androidx.preference.PreferenceManager

import com.zendelix.resources.AppResourceIds
import com.zendelix.sdk.api.buddybeacon.BuddyBeaconApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.pushnotification.PushNotificationApi
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.RLocRequestTransformer
import com.zendelix.sdk.api.requests.TokenRequestTransformer
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.socialshareimage.SocialShareImageApi
import com.zendelix.sdk.api.staticmap.StaticMapApi
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import com.zendelix.sdk.api.util.UtilImpl
import com.zendelix.sdk.modules.BuddyBeaconModule
import com.zendelix.sdk.modules.CommunityModuleX
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.PlatformDataModuleX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.SocialShareImageModule
import com.zendelix.sdk.modules.StaticMapModule
import com.zendelix.sdk.modules.UtilModule

import java.util.Locale

import okhttp3.Credentials

/**
 * `OAX` is the entry point to the OOA API.
 *
 * @constructor [OAX] uses an Android [Context] and an optional [Configuration].  If no `configuration`
 * is provided [ManifestReader.getConfiguration] is used.
 */
class OAX : OA {

    /**
     * @param context An Android [Context] to read a `Configuration` from (if not provided) and store cached data.
     * @param configuration An [Configuration] to initialize the SDK. If not provided
     * [ManifestReader.getConfiguration] is used (throws an [IllegalArgumentException] if it returns null).
     */
    @JvmOverloads
    constructor(
        context: Context,
        configuration: Configuration = ManifestReader.getConfiguration(context)
            ?: throw IllegalArgumentException("Configuration must not be null")
    ) :
        super(context, createConfiguration(context, configuration)) {
        // Set references
        (super.configuration.requestDelegate as OARequestDelegate?)?.setOA(this)
        (super.configuration.contentsDataSource as LocalContentsDataSource?)?.setOA(this)
        (super.configuration.communityDataSource as LocalCommunityDataSource?)?.setOA(this)
        (super.configuration.contentReachDataSource as LocalContentReachDataSource?)?.setOA(this)
        (super.configuration.weatherDataSource as LocalWeatherDataSource?)?.setOA(this)
    }

    /**
     * Returns a [InAppPurchasesModule] that is ready for use.
     */
    fun inAppPurchases(): InAppPurchasesModule {
        // Each call builds a new module unless the configuration holds a mock of that type, so
        // callers should not rely on getting the same instance back twice.
        return configuration.getModuleMock(InAppPurchasesModule::class.java) ?: InAppPurchasesApi(this, configuration)
    }

    /**
     * Returns a [CommunityModuleX] that is ready for use.
     */
    fun communityX(): CommunityModuleX {
        return configuration.getModuleMock(CommunityModuleX::class.java) ?: CommunityApiX(this, configuration)
    }

    /**
     * Returns a [UtilModule] that is ready for use.
     */
    fun util(): UtilModule {
        return configuration.getModuleMock(UtilModule::class.java) ?: UtilImpl(this, configuration)
    }

    /**
     * Returns a [FilterModule] that is ready for use.
     */
    fun filterX(): FilterModule {
        return configuration.getModuleMock(FilterModule::class.java) ?: FilterApiX(this, configuration)
    }

    /**
     * Returns a [PlatformDataModuleX] that is ready for use.
     */
    fun platformDataX(): PlatformDataModuleX {
        return configuration.getModuleMock(PlatformDataModuleX::class.java) ?: PlatformDataApiX(this, configuration)
    }

    /**
     * Returns a [ProjectModuleX] backed by a [LocalProjectDataSource].
     */
    fun projectX(): ProjectModuleX {
        // A fresh LocalProjectDataSource is created on every call, and it has to be linked back to
        // this instance before ProjectApiX receives it.
        return configuration.getModuleMock(ProjectModuleX::class.java) ?: run {
            val dataSource: ProjectModuleX.DataSource? = LocalProjectDataSource().apply { setOA(this@OAX) }
            ProjectApiX(this, configuration, dataSource)
        }
    }

    /**
     * Returns a new [RoutingModule] that is ready for use.
     */
    fun routing(): RoutingModule {
        return configuration.getModuleMock(RoutingModule::class.java) ?: RoutingApi(this, configuration)
    }

    /**
     * Returns a [StaticMapModule] that is ready for use.
     */
    fun staticMap(): StaticMapModule {
        return configuration.getModuleMock(StaticMapModule::class.java) ?: StaticMapApi(this, configuration)
    }

    /**
     * Returns a [NavigationModule] module backed by a [LocalNavigationDataSource].
     */
    fun navigation(): NavigationModule {
        // Only the navigation module gets the derived configuration below. The shared
        // configuration keeps its own timeouts for every other module.
        return configuration.getModuleMock(NavigationModule::class.java) ?: run {
            // Use one-minute timeouts for the navigation requests.
            val newConfiguration = configuration.newBuilder()
                .connectTimeout(60000L)
                .writeTimeout(60000L)
                .readTimeout(60000L)
                .build()

            // The data source is linked to this instance before it is handed over, matching the
            // data sources that the constructor links itself.
            val dataSource: NavigationModule.DataSource? = LocalNavigationDataSource().apply { setOA(this@OAX) }
            NavigationApi(this, newConfiguration, dataSource)
        }
    }

    /**
     * Returns a [BuddyBeaconModule]. This module provides access to a set of
     * functions that are needed for managing buddy beacons.
     */
    fun buddyBeacon(): BuddyBeaconModule {
        return configuration.getModuleMock(BuddyBeaconModule::class.java) ?: BuddyBeaconApi(this, configuration)
    }

    /**
     * Returns a [SocialShareImageModule] that is ready for use.
     */
    fun socialShareImage(): SocialShareImageModule {
        return configuration.getModuleMock(SocialShareImageModule::class.java) ?: SocialShareImageApi(this, configuration)
    }

    /**
     * Returns a [PushNotificationModule] that is ready for use.
     */
    fun pushNotification(): PushNotificationModule {
        return configuration.getModuleMock(PushNotificationModule::class.java) ?: PushNotificationApi(this, configuration)
    }

    /**
     * The base cache is cleared first, then the HTTP response cache that ApiCacheRequestDelegate
     * reads from on this context.
     */
    override fun clearCache() {
        super.clearCache()

        // Also evict the responses cached for the ApiCacheRequestDelegate.

        ApiCache.instance(context).evictAll()
    }

    companion object {

        /**
         * The result has the form "<userAgentName>/<sdk build> (zendelix; <device model>;
         * Android <release>; <default language>)". The build string is hard-coded, so it has to be
         * bumped together with the SDK.
         */
        @JvmStatic
        fun userAgent(context: Context): String {
            return context.getString(AppResourceIds.StringResourceIds.userAgentName) +
                    "/3.7.27-2585602" +
                    " (zendelix; ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; " +
                    "${Locale.getDefault().language})"
        }

        /**
         * These are used only as the fallback Basic credentials for approval or development server
         * overrides, and only when the base configuration has no credentials of its own.
         */
        const val API_CREDENTIALS_USERNAME = "YOUR_API_USERNAME"
        const val API_CREDENTIALS_PASSWORD = "YOUR_API_PASSWORD"

        /**
         * This builds the configuration that the OAX constructor passes to its super constructor.
         * It fills in the user agent, the locales, the request pipeline and fresh local data
         * sources, and can also override the API server from developer settings.
         */
        private fun createConfiguration(
            context: Context,
            baseConfiguration: Configuration,
        ): Configuration {
            // Read an overriding api server from the developer preferences

            val apiServer: Configuration.ApiServer?

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Developer server overrides are read only while the developer settings switch is on.
            // Otherwise the server from the base configuration is always kept.
            if (preferences.getBoolean(
                    context.getString(AppResourceIds.StringResourceIds.developerSettingsEnabledKey),
                    false
                )
            ) {
                apiServer = with(
                    preferences.getString(
                        context.getString(
                            AppResourceIds.StringResourceIds.developerApiServerKey
                        ), null
                    )
                ) {
                    when (this) {
                        // A missing preference and the explicit "default" choice both mean no
                        // override.
                        null, context.getString(AppResourceIds.StringResourceIds.developerApiServerDefault) -> {
                            // No server override defined, do nothing
                            null
                        }
                        context.getString(AppResourceIds.StringResourceIds.developerApiServerProduction) -> {
                            Configuration.ApiServer.production()
                        }
                        context.getString(AppResourceIds.StringResourceIds.developerApiServerApproval) -> {
                            Configuration.ApiServer.approval()
                        }
                        context.getString(AppResourceIds.StringResourceIds.developerApiServerDevelopment) -> {
                            Configuration.ApiServer.development()
                        }
                        // A custom server is used only when its URL preference is set. If the URL
                        // is absent the result is null, and no override is applied.
                        context.getString(AppResourceIds.StringResourceIds.developerApiServerOther) -> {
                            preferences.getString(
                                context.getString(
                                    AppResourceIds.StringResourceIds.developerApiServerOtherUrlKey
                                ), null
                            )?.let { Configuration.ApiServer.other(it) }
                        }
                        else -> null
                    }
                }
            } else {
                apiServer = null
            }

            val requestTransformers = listOf(
                // Add the auth token
                TokenRequestTransformer {
                    // The token transformer applies to every request.
                    true
                },

                // Add the RLoc header
                RLocRequestTransformer {
                    // A path that yields no API name gets no RLoc header. Otherwise the header is
                    // added only for the geosearch/regions and suggest APIs.
                    val apiName = CmsRequestDelegate.extractApiName(it.url.encodedPath) ?: return@RLocRequestTransformer false

                    apiName.startsWith("geosearch/regions") || apiName.startsWith("suggest")
                }
            )

            // Partner accounts wrap the API cache delegate in a CmsRequestDelegate. Either way the
            // transformers run on top of the chosen delegate.
            val requestDelegate = WrapAndTransformRequestDelegate(
                if (context.resources.getBoolean(AppResourceIds.BoolResourceIds.partnerAccount)) {
                    CmsRequestDelegate(ApiCacheRequestDelegate(context))
                } else {
                    ApiCacheRequestDelegate(context)
                },
                requestTransformers
            )

            val newConfiguration = baseConfiguration
                .newBuilder()
                .userAgent(userAgent(context))
                .locale(Locale(context.resources.getString(AppResourceIds.StringResourceIds.languageCode)))
                .deviceLocales(deviceLocales())
                .requestDelegate(requestDelegate)
                .contentsDataSource(LocalContentsDataSource())
                .communityDataSource(LocalCommunityDataSource())
                .contentReachDataSource(LocalContentReachDataSource())
                .weatherDataSource(LocalWeatherDataSource())
                .locationDataSource(OALocationDataSource(context))
                .apply {
                    // An override is applied only when its value differs from the base server.
                    // Selecting the server that is already configured therefore leaves the
                    // credentials untouched.
                    if (apiServer != null && apiServer.value != baseConfiguration.apiServer.value) {
                        apiServer(
                            apiServer,
                            if (apiServer.isApproval || apiServer.isDevelopment) {
                                // API credentials are only passed to the approval and development server
                                baseConfiguration.credentials ?: Credentials.basic(
                                    API_CREDENTIALS_USERNAME,
                                    API_CREDENTIALS_PASSWORD
                                )
                            } else {
                                // No credentials for any other overriding server
                                null
                            }
                        )
                    }
                }
                .build()

            return newConfiguration
        }

        /**
         * From API 24 (N) on, the user's whole adjusted locale list is returned in preference
         * order. Older versions have only the single default locale.
         */
        private fun deviceLocales(): List<Locale> {
            val locales = mutableListOf<Locale>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val adjustedLocaleList = LocaleList.getAdjustedDefault()
                for (index in 0 until adjustedLocaleList.size()) {
                    locales += adjustedLocaleList.get(index)
                }
            } else {
                locales += Locale.getDefault()
            }
            return locales
        }
    }
}
