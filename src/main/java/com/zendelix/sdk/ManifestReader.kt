package com.zendelix.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.zendelix.sdk.logging.LogcatLogger
import okhttp3.Credentials

object ManifestReader {

    private const val KEY_OA_PROJECT_ID = "com.zendelix.sdk.projectId"
    private const val KEY_OA_API_KEY = "com.zendelix.sdk.apiKey"
    private const val KEY_OA_API_SERVER = "com.zendelix.sdk.apiServer"
    private const val KEY_OA_API_USERNAME = "com.zendelix.sdk.username"
    private const val KEY_OA_API_PASSWORD = "com.zendelix.sdk.password"

    private const val VALUE_OA_API_SERVER_PRODUCTION = "production"
    private const val VALUE_OA_API_SERVER_APPROVAL = "approval"
    private const val VALUE_OA_API_SERVER_DEVELOPMENT = "development"

    /**
     * Reads `meta-data` from AndroidManifest.xml and returns values relevant for SDK configuration
     * in an array with the following indices:
     *
     * 0. Project ID
     * 1. API key
     * 2. (Optional) API server
     * 3. (Optional) Basic Auth username
     * 4. (Optional) Basic Auth password
     *
     * Returns `null` if mandatory meta data could not be found or on error.
     */
    private fun readOAMetaData(context: Context): Array<String?>? {
        // Missing meta-data or an unknown package both lead to null rather than an exception.
        val bundle: Bundle = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                ?: return null
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }

        var projectId: String? = null
        var apiKey: String? = null
        var apiServerName: String? = null
        var username: String? = null
        var password: String? = null

        // Keys are matched one by one so unrelated meta-data entries are ignored.
        bundle.keySet().forEach { key ->
            when (key ?: return@forEach) {
                KEY_OA_PROJECT_ID ->
                    projectId = bundle.getString(key)

                KEY_OA_API_KEY ->
                    apiKey = bundle.getString(KEY_OA_API_KEY)

                KEY_OA_API_SERVER ->
                    apiServerName = bundle.getString(KEY_OA_API_SERVER, null)

                KEY_OA_API_USERNAME ->
                    username = bundle.getString(KEY_OA_API_USERNAME, null)

                KEY_OA_API_PASSWORD ->
                    password = bundle.getString(KEY_OA_API_PASSWORD, null)
            }
        }

        // Only the project ID and API key are mandatory; either one missing makes the whole result
        // null.
        return if (projectId != null && apiKey != null) arrayOf(projectId, apiKey, apiServerName, username, password) else null
    }

    /**
     * Returns a valid [Configuration] from information in the application's
     * AndroidManifest.xml, or `null` on error.
     *
     * Returns the shared configuration if one was already set.
     *
     * Usage example for AndroidManifest.xml:
     *
     * ```
     * <application ...>
     *     <meta-data
     *       android:name="com.zendelix.sdk.projectId"
     *       android:value="123" />
     *     <meta-data
     *       android:name="com.zendelix.sdk.apiKey"
     *       android:value="abc" />
     *     <!-- Following values are optional -->
     *     <!-- One of: production, approval, development -->
     *     <meta-data
     *       android:name="com.zendelix.sdk.apiServer"
     *       android:value="development" />
     *     <meta-data
     *       android:name="com.zendelix.sdk.username"
     *       android:value="xyz" />
     *     <meta-data
     *       android:name="com.zendelix.sdk.password"
     *       android:value="def" />
     *     </application>
     * ```
     */
    @JvmStatic
    fun getConfiguration(context: Context): Configuration? {
        // A configuration that was already shared wins, so manifest changes are not picked up
        // after the first call.
        OA.sharedConfiguration?.let { return it }

        val metaData = readOAMetaData(context)
        if (metaData == null) return null
        val configurationBuilder = Configuration.builder()
            .projectId(metaData[0])
            .apiKey(metaData[1])

        // Credentials are only read when an API server is given; a username and password without a
        // server are ignored.
        metaData[2]?.let { apiServerName ->
            val apiServer = when {
                apiServerName.equals(VALUE_OA_API_SERVER_PRODUCTION, ignoreCase = true) ->
                    Configuration.ApiServer.production()

                apiServerName.equals(VALUE_OA_API_SERVER_APPROVAL, ignoreCase = true) ->
                    Configuration.ApiServer.approval()

                apiServerName.equals(VALUE_OA_API_SERVER_DEVELOPMENT, ignoreCase = true) ->
                    Configuration.ApiServer.development()

                else -> Configuration.ApiServer.other(apiServerName)
            }

            val basicAuthorizationHeader: String? = run {
                val username = metaData[3]
                val password = metaData[4]
                // Basic Auth needs both values; if only one is present no header is sent.
                if (username != null && password != null) {
                    Credentials.basic(username, password)
                } else {
                    null
                }
            }

            configurationBuilder.apiServer(apiServer, basicAuthorizationHeader)
        }

        configurationBuilder.logger(LogcatLogger())

        return configurationBuilder.build().also {
            // Publishing the result here makes every later call return this same instance.
            OA.sharedConfiguration = it
        }
    }
}
