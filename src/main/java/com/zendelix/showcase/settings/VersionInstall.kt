/*
 * Result of VersionInfo when no version code has been stored yet.
 */
package com.zendelix.showcase.settings

data class VersionInstall(val versionCode: Int) : VersionState()
