/*
 * Reads facts from a User: a logon organisation by id, the permissions for one OOI type, the
 * profile and background images, a display name and a consent setting by key, plus a check on a
 * Membership's level. Missing parts yield null or an empty set rather than an exception. UserUtils
 * exposes the same functions as static methods taking the object as an argument.
 */
package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

fun User.findLogonOrganization(organizationId: String?): LogonOrganization? {
    // Compares with ==, so a null id matches the first organisation whose id is also null. A null
    // list gives null.
    return logonOrgs?.firstOrNull { it.id == organizationId }
}

fun User.getPermissionsForType(ooiType: OoiType): Set<Permission> {
    // Only the first content entry for the type is used. A missing entry, or null permissions at
    // any level, gives an empty set.
    return permissions
        ?.content
        ?.firstOrNull { it.type == ooiType }
        ?.permissions
        .orEmpty()
}

fun Membership.hasElevatedLevel(): Boolean {
    // Level 2 or higher counts as elevated, while 1 and below do not.
    return level > 1
}

fun getBackgroundImage(user: User?): Image? {
    // Returns the first image carrying the background relation, or null.
    return user?.images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
}

fun getProfileImage(user: User?): Image? {
    return user?.images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }
}

fun getDisplayName(user: User?): String? {
    // Picks the first available value in this order: the title, then "first last" when both names
    // are present, then the last name alone, then the first name. For example, an empty title with
    // "Ana" and "Li" gives "Ana Li". The final fallback may be null or empty.
    return if (!user?.title.isNullOrEmpty()) {
        user?.title
    } else if (!user?.lastName.isNullOrEmpty() && !user?.firstName.isNullOrEmpty()) {
        "${user?.firstName} ${user?.lastName}"
    } else if (!user?.lastName.isNullOrEmpty()) {
        user?.lastName
    } else {
        user?.firstName
    }
}

fun getConsentSetting(user: User?, attributeName: String?, consentKey: String): ConsentSetting? {
    val consentAttributes = user?.consentAttributes
    // Attribute names are matched case-insensitively.
    val consentAttributesWithMatchingName = consentAttributes?.filter {
        it.name.equals(attributeName, ignoreCase = true)
    }
    // When no attribute has the given name, every attribute is searched instead.
    val relevantConsentAttributes = consentAttributesWithMatchingName?.ifEmpty {
        consentAttributes
    }
    // Searches attributes, then sections, then options in order, and returns the first setting
    // whose key matches. Later settings with the same key are ignored.
    relevantConsentAttributes?.forEach { attribute ->
        attribute.sections.forEach { section ->
            section.options.forEach { option ->
                val filteredSettings = option.settings.filter { setting ->
                    setting.key == consentKey
                }
                if (filteredSettings.isNotEmpty()) {
                    return filteredSettings.first()
                }
            }
        }
    }

    // Reached when no setting has the key or the user has no consent attributes.
    return null
}

/**
 * The functions above under the object name the screens call them by.
 */
object UserUtils {

    /**
     * JvmStatic makes each wrapper a static method on UserUtils, taking the receiver as its first
     * argument.
     */
    @JvmStatic
    fun findLogonOrganization(user: User, organizationId: String?): LogonOrganization? =
        user.findLogonOrganization(organizationId)

    @JvmStatic
    fun getPermissionsForType(user: User, ooiType: OoiType): Set<Permission> = user.getPermissionsForType(ooiType)

    @JvmStatic
    fun hasElevatedLevel(membership: Membership): Boolean = membership.hasElevatedLevel()

    @JvmStatic
    fun getBackgroundImage(user: User?): Image? = com.zendelix.showcase.framework.extensions.getBackgroundImage(user)

    @JvmStatic
    fun getProfileImage(user: User?): Image? = com.zendelix.showcase.framework.extensions.getProfileImage(user)

    @JvmStatic
    fun getDisplayName(user: User?): String? = com.zendelix.showcase.framework.extensions.getDisplayName(user)

    @JvmStatic
    fun getConsentSetting(user: User?, attributeName: String?, consentKey: String): ConsentSetting? =
        com.zendelix.showcase.framework.extensions.getConsentSetting(user, attributeName, consentKey)
}
