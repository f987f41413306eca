/*
 * Maps module classes to mock providers through an immutable registry built by a mutable Builder;
 * newBuilder() copies an existing registry's entries so they can be changed and rebuilt without
 * altering the original.
 */
package com.zendelix.sdk

/**
 * Holds the configured [MockProvider]s for each module.
 */
class ModuleMockRegistry private constructor(builder: Builder) {

    /**
     * Copied from the builder, so later builder calls never change a built registry; a builder
     * that never registered anything yields an empty map.
     */
    val providers: Map<Class<*>, MockProvider<*>> = builder.providers?.toMap() ?: emptyMap()

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseModule> getMockProvider(moduleClass: Class<T>): MockProvider<T>? {
        return providers[moduleClass] as? MockProvider<T>
    }

    fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? {
        return getMockProvider(moduleClass)?.create()
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder {
        internal var providers: MutableMap<Class<*>, MockProvider<*>>? = null

        internal constructor()
        internal constructor(copy: ModuleMockRegistry?) {
            providers = copy?.providers?.toMutableMap() ?: LinkedHashMap()
        }

        /**
         * A second registration for the same class replaces the first; a builder from builder()
         * has no map until this first call creates it.
         */
        fun <T : BaseModule> registerProvider(moduleClass: Class<T>, provider: MockProvider<T>): Builder = apply {
            providers?.let {
                it[moduleClass] = provider
            } ?: run {
                @Suppress("UNCHECKED_CAST")
                providers = mutableMapOf(moduleClass to provider) as MutableMap<Class<*>, MockProvider<*>>
            }
        }

        fun <T : BaseModule> unregisterProvider(moduleClass: Class<T>): Builder = apply {
            providers?.remove(moduleClass)
        }

        fun build(): ModuleMockRegistry = ModuleMockRegistry(this)
    }

    companion object {

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
