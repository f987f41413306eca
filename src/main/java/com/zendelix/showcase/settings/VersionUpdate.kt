/*
 * Result of VersionInfo when the stored code is lower; it carries both codes.
 */
package com.zendelix.showcase.settings

data class VersionUpdate(val previousVersionCode: Int, val newVersionCode: Int) : VersionState()
