/*
 * Writes SDK log messages to Android's Log, dropping each message whose priority fails the
 * inherited shouldLog check.
 */
package com.zendelix.sdk.logging

import android.util.Log

class LogcatLogger : Logger() {

    override fun e(tag: String, message: String) {
        if (shouldLog(PRIORITY_ERROR)) Log.e(tag, message)
    }

    override fun e(tag: String, message: String, throwable: Throwable) {
        // The throwable goes to Log.e as well, so its stack trace is logged with the message.
        if (shouldLog(PRIORITY_ERROR)) Log.e(tag, message, throwable)
    }

    override fun d(tag: String, message: String) {
        // With the default INFO threshold, debug output passes, but it is dropped once logPriority
        // returns WARNING or higher.
        if (shouldLog(PRIORITY_DEBUG)) Log.d(tag, message)
    }

    override fun w(tag: String, message: String) {
        if (shouldLog(PRIORITY_WARNING)) Log.w(tag, message)
    }

    override fun i(tag: String, message: String) {
        if (shouldLog(PRIORITY_INFO)) Log.i(tag, message)
    }
}
