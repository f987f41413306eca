package com.zendelix.sdk

/**
 * Creates the mock that [Configuration.getModuleMock] returns in place of a module.
 */
fun interface MockProvider<T : BaseModule> {

    fun create(): T
}
