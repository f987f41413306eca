/*
 * Outcome of comparing VersionInfo's stored version code with the built-in one.
 */
package com.zendelix.showcase.settings

sealed class VersionState
