package com.zendelix.sdk

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.zendelix.sdk.api.community.CommunityUserApi
import java.io.File

/**
 * Holds various references to different modules of the OA SDK.
 *
 * This class must be provided with a [Context] so it can extract the necessary config values from
 * the application's AndroidManifest.xml and initialize the encrypted DataStore. It also keeps
 * track of a Configuration shared with all instances of OA to avoid initializing the Configuration
 * for each instance.
 */
open class OA
@JvmOverloads
constructor(
    context: Context,
    configuration: Configuration = requireNotNull(ManifestReader.getConfiguration(context)) { "Configuration must not be null" }
) : OABase(
    configuration = configuration,
    dataStore = configuration.dataStore ?: SharedPreferencesDataStore(context.getSharedPreferences(DATA_STORE_NAME, Context.MODE_PRIVATE)),
    encryptedDataStore = configuration.encryptedDataStore ?: createEncryptedDataStore(context.applicationContext),
    cacheDir = File(context.cacheDir, HTTP_CACHE_DIR_NAME),
) {

    // Only the application context is kept, never the one passed in.
    val context = context.applicationContext

    companion object {

        /**
         * This derived name keeps encrypted data in a separate preferences file from the plain
         * store.
         */
        private val ENCRYPTED_DATA_STORE_NAME = "${DATA_STORE_NAME}_encrypted"

        // Keep backward compatibility for CommunityUserApi
        private const val MIGRATE_ENCRYPTED_PREFERENCES_FILENAME = "community_user_api_encrypted_preferences"
        /**
         * The password is copied under the module-qualified key used by CommunityUserApi, so older
         * stored passwords stay readable.
         */
        private const val MIGRATE_KEY_USER_PASSWORD = "user_password"

        /**
         * Shared OA configuration instance for all implicitly created instances of [OA].
         */
        @set:Synchronized
        @get:Synchronized
        @JvmStatic
        var sharedConfiguration: Configuration? = null

        private fun createEncryptedDataStore(context: Context): DataStore {
            val applicationContext = context.applicationContext
            // Preferences are fetched through a function, so opening the encrypted file is left to
            // the store.
            return SharedPreferencesDataStore {
                getEncryptedPreferences(applicationContext)
            }
        }

        internal fun getEncryptedPreferences(context: Context): SharedPreferences? {
            // If encryption cannot be set up, null is returned and no migration is tried.
            val encryptedPreferences = getEncryptedSharedPreferences(context, ENCRYPTED_DATA_STORE_NAME) ?: return null

            // Migration
            getEncryptedSharedPreferences(context, MIGRATE_ENCRYPTED_PREFERENCES_FILENAME)?.let { migratePreferences ->
                migratePreferences.getString(MIGRATE_KEY_USER_PASSWORD, null)?.let { password ->
                    encryptedPreferences.edit()
                        .putString(DataStore.makeKey(CommunityUserApi::class.java.name, MIGRATE_KEY_USER_PASSWORD), password)
                        .apply()
                    migratePreferences.edit().remove(MIGRATE_KEY_USER_PASSWORD).apply()
                }
            }

            return encryptedPreferences
        }

        private fun getEncryptedSharedPreferences(context: Context, name: String): SharedPreferences? {
            return try {
                // The same master key alias is used for every encrypted file, and the key is made
                // on first use.
                val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    name,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // Any failure, such as keystore errors, gives null so callers carry on without
                // encrypted storage.
                e.printStackTrace()
                null
            }
        }
    }
}
