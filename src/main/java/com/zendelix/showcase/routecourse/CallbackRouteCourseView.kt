/*
 * Wraps a caller-supplied lambda as a RouteCourseView, so a TextValueView can show a route-course
 * value without a subclass. Each update passes the lambda the inherited text view, the route
 * course and the formatter.
 */
package com.zendelix.showcase.routecourse

import android.content.Context
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.format.FormatterFactory
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.trackrecorder.dashboard.TextValueView

class CallbackRouteCourseView(
        context: Context,
        @StringRes subtextResId: Int,
        @DrawableRes drawableResId: Int,
        callback: (TextView, RouteCourse, FormatterFactory) -> Unit) : TextValueView(context, subtextResId, drawableResId), RouteCourseView {

    private var callback: ((TextView, RouteCourse, FormatterFactory) -> Unit)? = callback

    override fun update(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        // The OAX and Glide arguments are not passed on, and a null callback makes the update do
        // nothing.
        callback?.invoke(textView, routeCourse, formatter)
    }

}
