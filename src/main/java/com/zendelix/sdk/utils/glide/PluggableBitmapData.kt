/*
 * Holds an optional uri describing a bitmap to load through Glide, built with a Builder that can
 * also start from an existing instance to make a changed copy.
 */
package com.zendelix.sdk.utils.glide

import kotlin.jvm.JvmStatic

/**
 * Data describing parameters for creating a bitmap to be provided
 * to a target with Glide.
 */
class PluggableBitmapData private constructor(builder: Builder) {

    /**
     * Read once from the builder at construction, so later builder calls do not change an instance
     * already built.
     */
    val uri: String? = builder.uri

    fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder() {

        var uri: String? = null
            private set

        @Suppress("MemberVisibilityCanBePrivate")
        constructor(copy: PluggableBitmapData) : this() {
            uri = copy.uri
        }

        fun uri(uri: String?): Builder {
            this.uri = uri
            return this
        }

        fun build(): PluggableBitmapData {
            return PluggableBitmapData(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
