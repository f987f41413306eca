package com.zendelix.showcase.community.userprofile

/**
 * A listener definition to connect callbacks to interested action items.
 */
interface ProfileActionListener {
    /**
     * Called with the action the user tapped.
     */
    fun onAction(action: ProfileAction)
}
