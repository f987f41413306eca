/*
 * The callback through which a card, set via setListener, reports a MyPageAction.
 */
package com.zendelix.showcase.community.mypage

interface MyPageListener {
    fun onAction(action: MyPageAction)
}
