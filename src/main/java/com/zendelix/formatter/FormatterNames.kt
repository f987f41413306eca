package com.zendelix.formatter

import com.zendelix.format.CoordinateFormatter2
import com.zendelix.format.ElevationFormatter
import com.zendelix.format.SlopeFormatter

/** The formatters that the factory creates, under the names of what they format. */
typealias AltitudeFormatter = ElevationFormatter

typealias SpeedFormatter = SlopeFormatter

typealias TimeFormatter = CoordinateFormatter2
