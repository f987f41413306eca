package com.zendelix.navigation

import com.zendelix.format.FormatterFactory

/** A distance in meters, rounded for announcements and the dashboard. */
fun formatDistance(formatter: FormatterFactory, value: Float): String = NavigationUtils.formatDistance(formatter, value)
