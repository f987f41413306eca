/*
 * Contract for route-course panels: update redraws the view from the current route course, the
 * formatter and the SDK handles.
 */
package com.zendelix.showcase.routecourse

import com.zendelix.format.FormatterFactory
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

interface RouteCourseView {
    fun update(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse)
}
