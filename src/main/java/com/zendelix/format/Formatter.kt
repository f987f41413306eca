package com.zendelix.format

/**
 * The formatter factory under its short name.
 */
typealias Formatter = FormatterFactory
