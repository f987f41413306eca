/*
 * Looks up resources of the app's own package by name and type, where an id of 0 means not found,
 * and builds android.resource URIs from numeric ids.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener

object ResourceUtils {

    @JvmStatic
    fun hasResource(context: Context, name: String?, type: String?): Boolean {
        return getResourceId(context, name, type) != 0
    }

    @JvmStatic
    fun getResourceId(context: Context, name: String?, type: String?): Int {
        return context.resources.getIdentifier(
            name,
            type,
            context.packageName
        )
    }

    @JvmStatic
    fun getResourceUri(context: Context, resourceId: Int): String {
        return Uri.parse("android.resource://${context.packageName}/$resourceId").toString()
    }

    @JvmStatic
    fun isAndroidResourceUri(uriString: String?): Boolean {
        return uriString?.startsWith("android.resource://") == true
    }

    @JvmStatic
    fun resolveStringResource(context: Context, name: String?, callback: ResultListener<String>): Boolean {
        val resourceId = getResourceId(context, name, "string")
        return if (resourceId != 0) {
            val token = context.resources.getString(resourceId)
            callback.onResult(token)
            true
        } else {
            false
        }
    }

}
