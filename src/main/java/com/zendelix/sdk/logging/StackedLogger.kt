/*
 * Fans each log call out to a list of child loggers, so one logger can write to several
 * destinations. Setting the enable switch or priority on the stack pushes the same lambda to every
 * child. Each child then applies its own filtering.
 */
package com.zendelix.sdk.logging

/**
 * Combines a list of loggers to one.
 *
 * Use the [loggers] to log to multiple sources.
 */
class StackedLogger(
    val loggers: List<Logger> = listOf()
) : Logger() {

    /**
     * The getter reads only the stack's own value. Children keep their own settings until this
     * setter runs, and are not synced at construction.
     */
    override var isLogEnabled: () -> Boolean
        get() = super.isLogEnabled
        set(value) {
            super.isLogEnabled = value
            loggers.forEach { it.isLogEnabled = value }
        }

    override var logPriority: () -> Int
        get() = super.logPriority
        set(value) {
            super.logPriority = value
            loggers.forEach { it.logPriority = value }
        }

    /**
     * No filtering happens here, because each child calls shouldLog itself. With an empty list,
     * every log call does nothing.
     */
    override fun e(tag: String, message: String) {
        loggers.forEach { it.e(tag, message) }
    }

    override fun e(tag: String, message: String, throwable: Throwable) {
        loggers.forEach { it.e(tag, message, throwable) }
    }

    override fun d(tag: String, message: String) {
        loggers.forEach { it.d(tag, message) }
    }

    override fun w(tag: String, message: String) {
        loggers.forEach { it.w(tag, message) }
    }

    override fun i(tag: String, message: String) {
        loggers.forEach { it.i(tag, message) }
    }
}
