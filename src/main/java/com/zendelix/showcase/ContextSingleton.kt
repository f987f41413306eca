package com.zendelix.showcase

import android.content.Context
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.ResultListener
import kotlin.jvm.JvmStatic

class ContextSingleton private constructor(private val context: Context) {

    companion object : SingletonHolder<ContextSingleton, Context>(::ContextSingleton) {

        @JvmStatic
        fun isSupported(context: Context): Boolean = false

        fun with(context: Context): ContextSingleton = getOrCreate(context)

    }

    /**
     * Reports null synchronously on the calling thread, before this method returns.
     */
    fun fetchValue(listener: ResultListener<String?>) {
        // Always reports no value.
        listener.onResult(null)
    }

    fun reset() {
        // No-op.
    }

    /**
     * Called after a login; there is no token to hand over.
     */
    fun onLogin() {
        // No-op.
    }

}
