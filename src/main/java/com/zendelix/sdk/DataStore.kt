/*
 * Stores string values by key, with an optional module name that groups keys; makeKey flattens a
 * module and a key into one key.
 */
package com.zendelix.sdk

import androidx.annotation.NonNull
import androidx.annotation.Nullable

interface DataStore {
    @Nullable
    fun getValue(@Nullable moduleName: String?, @NonNull key: String): String?

    fun setValue(@Nullable moduleName: String?, @NonNull key: String, @Nullable value: String?)

    fun setValues(@Nullable moduleName: String?, @Nullable keyValuePairs: Map<String, String?>)

    fun clear(@Nullable moduleName: String?)

    fun clear()

    companion object {
        // For example, module "news" with key "id" gives "news.id"; a null module leaves the key
        // unchanged.
        internal fun makeKey(@Nullable moduleName: String?, @NonNull key: String): String = if (moduleName != null) "$moduleName.$key" else key
    }
}
