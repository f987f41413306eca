/*
 * Defines the SDK's logging contract of error, warning, info and debug calls. It also filters
 * messages by priority through shouldLog, which concrete loggers consult before writing.
 */
package com.zendelix.sdk.logging

/**
 * Handles all logging in the SDK.
 *
 * See [LogcatLogger] for a default implementation on Android.
 */
abstract class Logger {

    companion object {
        const val TAG_PREFIX_INFO = "I"
        const val TAG_PREFIX_DEBUG = "D"
        const val TAG_PREFIX_WARNING = "W"
        const val TAG_PREFIX_ERROR = "E"

        /**
         * Priorities rise with severity, and shouldLog compares against them numerically.
         */
        const val PRIORITY_INFO = 0
        const val PRIORITY_DEBUG = 1
        const val PRIORITY_WARNING = 2
        const val PRIORITY_ERROR = 3
    }

    /**
     * Both settings are lambdas read on every shouldLog call, so the switch and the threshold can
     * change at runtime without replacing the logger.
     */
    open var isLogEnabled: () -> Boolean = { true }

    open var logPriority: () -> Int = { PRIORITY_INFO }

    /**
     * With logPriority returning WARNING (2), a DEBUG (1) check fails and an ERROR (3) check
     * passes. Either way, isLogEnabled must also return true.
     */
    fun shouldLog(priority: Int = PRIORITY_ERROR): Boolean {
        return priority >= logPriority() && isLogEnabled()
    }

    abstract fun e(tag: String, message: String)
    abstract fun e(tag: String, message: String, throwable: Throwable)
    abstract fun d(tag: String, message: String)
    abstract fun w(tag: String, message: String)
    abstract fun i(tag: String, message: String)
}
