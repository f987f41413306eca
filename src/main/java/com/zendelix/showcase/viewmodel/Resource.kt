package com.zendelix.showcase.viewmodel

/**
 * A generic class that holds a value along with its loading state.
 */
class Resource<S : Enum<*>, out T> private constructor(
    val state: S,
    val data: T?,
    private val message: String?,
) {
    /**
     * The constructor is private, so instances are only made through create, which defaults data
     * and message to null.
     */
    companion object Factory {

        fun <S : Enum<*>, T> create(state: S, data: T? = null, message: String? = null) =
            Resource(state, data, message)
    }
}
