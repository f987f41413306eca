/*
 * A personal-page card: bind fills it from the SDK instance, image requests, formatters, an
 * optional user and the sync status, and setListener sets where its actions go.
 */
package com.zendelix.showcase.community.mypage

import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User

interface MyPageCard {
    fun bind(oaxInstance: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, user: User?, syncStatus: SyncStatus)
    fun setListener(listener: MyPageListener?)
}
