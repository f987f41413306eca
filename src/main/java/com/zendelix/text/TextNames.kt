package com.zendelix.text

import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units.ValueFormatter

/** Localized texts with placeholders, under the names their callers use. */
typealias TextTemplate = PlaceholderBuilder

typealias LocalizedString = PlaceholderBuilder

typealias ResourceText = PlaceholderBuilder

typealias NumberFormats = ValueFormatter
