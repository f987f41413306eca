package com.zendelix.showcase.content.verbose.detail

import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * On `true` it triggers [OoiAction.REQUEST_CHALLENGE_SIGNUP] if the challenge requires
 * accepting its terms, otherwise [OoiAction.CHALLENGE_SIGNUP], each only if the action is available.
 * On `false` it opens the community dialog.
 */
internal class ChallengeSignupCallback(private val challenge: Challenge, private val fragment: OoiDetailedSectionsFragment) : (Boolean) -> Unit {

    /**
     * Nothing is notified when the matching action is unavailable, so a successful call can have
     * no visible effect.
     */
    override fun invoke(success: Boolean) {
        if (success) {
            // When terms must be accepted, only the request action is considered; the direct
            // signup is never triggered even if it is available.
            if (challenge.acceptTermsRequired()) {
                if (OoiAction.REQUEST_CHALLENGE_SIGNUP.isActionAvailable(fragment.requireContext(), challenge)) {
                    fragment.notifyAction(OoiAction.REQUEST_CHALLENGE_SIGNUP)
                }
            } else {
                if (OoiAction.CHALLENGE_SIGNUP.isActionAvailable(fragment.requireContext(), challenge)) {
                    fragment.notifyAction(OoiAction.CHALLENGE_SIGNUP)
                }
            }
        } else {
            // A failed check always opens the community dialog, whatever the challenge requires.
            NavigationHelper.showCommunityDialog(fragment, false)
        }
    }
}
