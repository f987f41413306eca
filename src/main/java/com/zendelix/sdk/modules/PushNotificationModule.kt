package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.CommunityResult

/**
 * Register the firebase token for getting Push Notifications on the created device.
 */
public interface PushNotificationModule : BaseModule {

    /**
     * Sends the firebase token for getting Push Notifications on the created device.
     */
    public fun sendFirebaseToken(firebaseToken: String): BaseRequest<CommunityResult<Boolean>>
}
