package com.zendelix.showcase.core

import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.membership.MembershipGate

/**
 * Calls back once with whether a signed-in user is present, bound to the dialog's lifecycle.
 */
fun BaseDialogFragment.observeLifecycleHasUser(callback: (isPresent: Boolean) -> Unit) =
    MembershipGate.observeLifecycleHasUser(this, callback)
