package com.zendelix.showcase.common

import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.membership.MembershipGate

/**
 * Calls back once with whether a signed-in user is present.
 */
fun BaseFragment.observeHasUser(callback: (isPresent: Boolean) -> Unit) = MembershipGate.observeHasUser(this, callback)
