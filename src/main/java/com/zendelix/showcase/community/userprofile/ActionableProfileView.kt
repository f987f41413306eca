package com.zendelix.showcase.community.userprofile

/**
 * A view that contains possible [ProfileAction] items that can be handled from a centralised listener.
 */
interface ActionableProfileView : ProfileViewBinder {
    /**
     * Only one listener is kept; setting it again replaces the earlier one.
     */
    fun setActionListener(listener: ProfileActionListener?)
}
