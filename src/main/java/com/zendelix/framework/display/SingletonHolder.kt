/*
 * Lazily builds a single T from the argument of the first call and returns that same instance on
 * every later call, ignoring later arguments.
 */
package com.zendelix.framework.display

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T = getOrCreate(arg)

    fun getOrCreate(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Reading instance again under the lock keeps two racing threads from both running
        // creator.
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!.invoke(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
