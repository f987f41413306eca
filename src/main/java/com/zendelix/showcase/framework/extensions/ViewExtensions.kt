@file:JvmName("ViewExtensionsKt")

package com.zendelix.showcase.framework.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

fun ViewGroup.getChildViews(): List<View> {
    return (0 until childCount).map {
        getChildAt(it)
    }
}

fun View.setSelectableBackground() {
    TypedValue().also { typedValue ->
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        setBackgroundResource(typedValue.resourceId)
    }
}

fun View.setSelectableForeground() {
    // View.foreground can only be set from API 23 (M). On older devices this call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        TypedValue().also { typedValue ->
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            foreground = ContextCompat.getDrawable(context, typedValue.resourceId)
        }
    }
}

fun TextView.setBold() {
    // A null typeface keeps the current default family and applies only the bold style.
    setTypeface(null, Typeface.BOLD)
}

fun TextView.setMediumTypeface() {
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}

/**
 * Grows the text size one whole unit at a time from 1 and returns the first size whose measured
 * width reaches maxWidth. The result is always at least 1, and this Paint keeps that size
 * afterwards. With a maxWidth of 0 or less, or text that measures zero width, it returns 1.
 */
fun Paint.fitTextSize(string: String, maxWidth: Float): Int {
    var size = 0

    do {
        size++
        textSize = size.toFloat()
        val width = measureText(string)
    } while (width > 0f && width < maxWidth)

    return size
}

/**
 * Mirrors the bitmap around its vertical axis into a new bitmap and leaves the receiver unchanged.
 */
fun Bitmap.flipHorizontally(): Bitmap {
    val matrix = Matrix()
    // A negative x scale mirrors the pixels. createBitmap then shifts the result back into the
    // 0..width range, and the true flag turns on filtering.
    matrix.preScale(-1.0f, 1.0f)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Returns a recoloured mutable copy and leaves the receiver untouched. SRC_IN keeps each pixel's
 * alpha and replaces its colour, so transparent areas stay transparent.
 */
fun Bitmap.tint(@ColorInt color: Int): Bitmap {
    return copy(config, true).let { bitmap ->
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN)
        bitmap
    }
}

fun Bitmap.scale(width: Int, height: Int, filter: Boolean = false): Bitmap {
    return Bitmap.createScaledBitmap(this, width, height, filter)
}

fun Menu.countVisibleItems(): Int {
    return (0 until size()).count { i ->
        getItem(i).isVisible
    }
}

/** [countVisibleItems] in the call form the module screens use. */
@JvmName("countVisibleItemsOf")
fun countVisibleItems(menu: Menu): Int = menu.countVisibleItems()
