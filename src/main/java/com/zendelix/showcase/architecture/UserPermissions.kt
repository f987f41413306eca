package com.zendelix.showcase.architecture

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.membership.MembershipGate

/**
 * What the signed-in user may switch on: buddy beacon is a Pro feature, My Map comes with Pro or
 * the user's own feature flag.
 */
object UserPermissions {

    @JvmStatic
    fun canUseBuddyBeacon(user: User?): Boolean = MembershipGate.isProUser(user)

    @JvmStatic
    fun canUseMyMap(user: User?): Boolean = MembershipGate.hasProOrMyMap(user)
}
