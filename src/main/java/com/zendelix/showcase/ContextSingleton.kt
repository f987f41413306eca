package com.zendelix.showcase

import android.content.Context
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.ResultListener
import kotlin.jvm.JvmStatic

class ContextSingleton private constructor(private val context: Context) {

    companion object Holder : SingletonHolder<ContextSingleton, Context>(::ContextSingleton) {

        @JvmStatic
        fun isSupported(context: Context): Boolean = false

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

}
