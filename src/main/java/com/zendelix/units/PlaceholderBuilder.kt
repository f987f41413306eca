/*
 * Builds a display string from a resource template by replacing named placeholders such as {value}
 * and {unit}, one call at a time, and exposes the result as text. The factories load a plain
 * string or a quantity-chosen plural into text, after which chained put calls rewrite it in place
 * and return the same builder. Positional {0} is rewritten to the named placeholder of whichever
 * put call runs first, so the order of calls decides which value fills it.
 */
package com.zendelix.units

import android.content.Context
import android.content.res.Resources
import androidx.annotation.NonNull
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

public class PlaceholderBuilder(context: Context, result: String = "") {

    public companion object {

        @JvmStatic
        public fun of(context: Context): PlaceholderBuilder = PlaceholderBuilder(context)

        @JvmStatic
        public fun ofResource(context: Context, @StringRes resId: Int): PlaceholderBuilder = PlaceholderBuilder(context, resId)

        @JvmStatic
        public fun ofQuantity(context: Context, @PluralsRes resId: Int, quantity: Int): PlaceholderBuilder = PlaceholderBuilder(context, resId, quantity)

    }

    public var text: String = result
        private set

    private val resources: Resources = context.resources

    /**
     * Delegating to the primary constructor first initializes resources, which getResourceString
     * needs.
     */
    private constructor(context: Context, @StringRes resId: Int) : this(context) {
        text = getResourceString(resId)
    }

    private constructor(context: Context, @PluralsRes resId: Int, quantity: Int) : this(context) {
        text = getQuantityString(resId, quantity)
    }

    public fun append(text: String): PlaceholderBuilder {
        this.text += text
        return this
    }

    /**
     * Adds a separating space only when there is already text, so parenthesize on an empty builder
     * yields (x) and on 5 km yields 5 km (x).
     */
    private fun withSpace(): PlaceholderBuilder = if (text.isNotEmpty()) {
        append(" ")
    } else {
        this
    }

    public fun parenthesize(enclosedText: String): PlaceholderBuilder {
        return withSpace().append("(").append(enclosedText).append(")")
    }

    /**
     * Every occurrence is replaced; if the template holds neither {value} nor {0}, text is
     * unchanged.
     */
    public fun putValue(@NonNull formattedValue: String): PlaceholderBuilder {
        text = replace(text, "{value}", formattedValue)
        return this
    }

    public fun putValueResource(@StringRes resId: Int): PlaceholderBuilder = putValue(getResourceString(resId))

    public fun putUnit(@NonNull formattedUnit: String): PlaceholderBuilder {
        text = replace(text, "{unit}", formattedUnit)
        return this
    }

    public fun putValueAndUnit(@NonNull formattedValueAndUnit: String): PlaceholderBuilder {
        text = replace(text, "{value_and_unit}", formattedValueAndUnit)
        return this
    }

    public fun putDays(@NonNull formattedDays: String): PlaceholderBuilder {
        text = replace(text, "{value_days}", formattedDays)
        return this
    }

    public fun putHours(@NonNull formattedHours: String): PlaceholderBuilder {
        text = replace(text, "{value_hours}", formattedHours)
        return this
    }

    public fun putMinutes(@NonNull formattedMinutes: String): PlaceholderBuilder {
        text = replace(text, "{value_minutes}", formattedMinutes)
        return this
    }

    public fun putSeconds(@NonNull formattedSeconds: String): PlaceholderBuilder {
        text = replace(text, "{value_seconds}", formattedSeconds)
        return this
    }

    public fun putFirst(@NonNull formattedFirst: String): PlaceholderBuilder {
        text = replace(text, "{first}", formattedFirst)
        return this
    }

    public fun putFirstResource(@StringRes resId: Int): PlaceholderBuilder = putFirst(getResourceString(resId))

    public fun putFirstQuantity(@PluralsRes resId: Int, quantity: Int): PlaceholderBuilder = putFirst(getQuantityString(resId, quantity))

    public fun putSecond(@NonNull formattedSecond: String): PlaceholderBuilder {
        // Positional {1} is first rewritten to {second}, so both forms take the same value.
        text = text.replace("{1}", "{second}").replace("{second}", formattedSecond)
        return this
    }

    public fun putSecondResource(@StringRes resId: Int): PlaceholderBuilder = putSecond(getResourceString(resId))

    public fun putSecondQuantity(@PluralsRes resId: Int, quantity: Int): PlaceholderBuilder = putSecond(getQuantityString(resId, quantity))

    /**
     * A literal replace of all occurrences with no positional {0} handling, unlike the other put
     * methods.
     */
    public fun replacePlaceholder(@NonNull originPlaceholder: String, @NonNull actualPlaceholder: String): PlaceholderBuilder {
        text = text.replace(originPlaceholder, actualPlaceholder)
        return this
    }

    /** The text parsed as HTML, for templates that carry markup. */
    public fun fromHtml(): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

    public fun putCompassDirection(@NonNull formattedOrientation: String): PlaceholderBuilder {
        text = replace(text, "{compass_direction}", formattedOrientation)
        return this
    }

    private fun getResourceString(@StringRes resId: Int): String = resources.getString(resId)

    /**
     * Resources picks the plural form for quantity, then {value} or {0} is filled with the
     * quantity as a decimal string; for example quantity 3 with {value} items gives 3 items.
     */
    private fun getQuantityString(@PluralsRes resId: Int, quantity: Int, formatArgument: String = quantity.toString()): String {
        val pluralFormat = resources.getQuantityString(resId, quantity)
        return replace(pluralFormat, "{value}", formatArgument)
    }

    /**
     * Mapping {0} to oldValue first lets a positional template act as any one named placeholder;
     * for example {0} km with {value} and 5 becomes {value} km and then 5 km.
     */
    private fun replace(source: String, oldValue: String, newValue: String): String = source.replace("{0}", oldValue).replace(oldValue, newValue)

}
