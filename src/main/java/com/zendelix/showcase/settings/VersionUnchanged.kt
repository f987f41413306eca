/*
 * Result of VersionInfo when the stored code is not lower than the built-in one.
 */
package com.zendelix.showcase.settings

object VersionUnchanged : VersionState()
