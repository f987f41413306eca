/*
 * Answers role questions about the signed-in user in a social group. getCurrentParticipant takes
 * the profile held by UserProfileLiveData and looks it up among the group's participants through
 * the repository utilities. Each check then reads flags of that participant. When no participant
 * is found, every check yields false. The object repeats the checks as static functions taking the
 * group as the first argument.
 */
package com.zendelix.showcase.framework.extensions

import android.app.Application
import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.showcase.livedata.UserProfileLiveData

fun SocialGroupSnippet.getCurrentParticipant(context: Context?): SocialGroupParticipant? {
    // Returns null when the context is null or its application context is not an Application.
    val app = (context?.applicationContext as? Application) ?: return null
    // Reads the profile's current value, which is whatever the live data holds at this moment.
    val user = UserProfileLiveData.getInstance(app).value
    return RepositoryManager.instance(context).utils()
        .getObjectByIdIfContained(user, participants)
}

fun SocialGroupSnippet.isCurrentUserAdmin(context: Context?): Boolean {
    val participant = getCurrentParticipant(context)
    return participant?.isAdmin ?: false
}

fun SocialGroupSnippet.isCurrentUserMember(context: Context?): Boolean {
    val participant = getCurrentParticipant(context)
    // Membership means the participant is accepted, or is neither invited nor requesting. An
    // invited participant who has not been accepted gives false, while one with no flags set gives
    // true.
    return participant != null && (participant.isAccepted || !participant.isInvited && !participant.isRequestor)
}

fun SocialGroupSnippet.isCurrentUserInvited(context: Context?): Boolean {
    val participant = getCurrentParticipant(context)
    return participant?.isInvited ?: false
}

fun SocialGroupSnippet.isCurrentUserRequestor(context: Context?): Boolean {
    val participant = getCurrentParticipant(context)
    return participant?.isRequestor ?: false
}

fun SocialGroupSnippet.isCurrentUserAccepted(context: Context?): Boolean {
    val participant = getCurrentParticipant(context)
    return participant?.isAccepted ?: false
}

/**
 * The same checks with the group as first argument, as the screens and OoiAction call them.
 */
object SocialGroupParticipantUtils {

    /**
     * JvmStatic exposes each check as a static method on SocialGroupParticipantUtils, so callers
     * can use it without an instance.
     */
    @JvmStatic
    fun isCurrentUserAdmin(group: SocialGroupSnippet, context: Context?): Boolean = group.isCurrentUserAdmin(context)

    @JvmStatic
    fun isCurrentUserMember(group: SocialGroupSnippet, context: Context?): Boolean = group.isCurrentUserMember(context)

    @JvmStatic
    fun isCurrentUserInvited(group: SocialGroupSnippet, context: Context?): Boolean = group.isCurrentUserInvited(context)

    @JvmStatic
    fun isCurrentUserRequestor(group: SocialGroupSnippet, context: Context?): Boolean = group.isCurrentUserRequestor(context)

    @JvmStatic
    fun isCurrentUserAccepted(group: SocialGroupSnippet, context: Context?): Boolean = group.isCurrentUserAccepted(context)
}
