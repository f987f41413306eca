package com.zendelix.framework.stats

/**
 * Calculates the moving average for the arriving values.
 *
 * The values are stored in a fixed size cache which is initialized with [Float.NaN] values.
 * The current average is returned directly after calling [add]; until the cache is full it is
 * based on the values added so far.
 *
 *  To clean the cache just call [reset].
 */
class MovingAverage(private val windowSize: Int) {

    private lateinit var history: FloatArray
    private var sum: Float = 0f
    private var index: Int = 0
    private var filled: Boolean = false

    init {
        initBuffer()
    }

    /** Whether the window is full. */
    val isFull: Boolean
        get() = filled

    /** The current moving average. */
    val average: Float
        get() = sum / (if (filled) windowSize else index)

    /** Adds a new value to the window. */
    fun add(value: Float): Float {
        // A NaN input discards the whole window, so the next value starts a fresh average.
        if (value.isNaN()) {
            initBuffer()
            return Float.NaN
        }

        // If buffer is full we remove the oldest value to keep the buffer at n entries.
        if (filled) {
            // Once filled, index points at the oldest entry, which is about to be overwritten.
            sum -= history[index]
        }
        sum += value
        history[index] = value
        index++

        if (index == history.size) {
            // wrap and set to filled state
            index = 0
            filled = true
        }

        return average
    }

    /** Clears the cache. */
    fun reset() {
        initBuffer()
    }

    /** Initializes the buffer */
    private fun initBuffer() {
        // A fresh array is allocated, so a NaN add and reset both drop every stored value.
        history = FloatArray(windowSize)
        history.fill(Float.NaN)
        index = 0
        sum = 0f
        filled = false
    }

}
