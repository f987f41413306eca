package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.StringUtils2
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * A view model for challenge signup.
 */
internal class ChallengeSignupViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val oax = OAX(application)

    class ChallengeState(
        val state: State,
        val challenge: Challenge? = null
    ) {
        enum class State {
            IDLE, BUSY, ACCEPT_TERMS_REQUIRED
        }

        // Both conditions must hold: without the challenge there are no terms text to show.
        val isAcceptTermsRequired get() = (state == State.ACCEPT_TERMS_REQUIRED) && (challenge != null)

        // Returns null in any other state, so callers must handle a missing dialog.
        fun buildTermsDialog(context: Context) = when {
            isAcceptTermsRequired ->
                AlertDialogFragment.newBuilder()
                    .setMessage(
                        StringUtils2.fromHtml(challenge?.texts?.terms.orEmpty())
                            .toString()
                    )
                    .setPositiveButton(context.getString(R.string.challenge_acceptTermsSignUp))
                    .setNegativeButton(context.getString(R.string.cancel))
                    .create()
            else ->
                null
        }
    }

    private val state = MutableLiveData(ChallengeState(ChallengeState.State.IDLE))

    /**
     * Return the current state.
     */
    fun getState(): LiveData<ChallengeState> = state

    /**
     * Load the challenge details for the given [id]. If the challenge does not require
     * terms acceptance, signup will immediately follow. Otherwise, [getState] will return
     * [ChallengeState.State.ACCEPT_TERMS_REQUIRED], and you need to ask for terms acceptance by
     * showing an appropriate dialog. The user can accept or decline terms by calling [acceptTerms].
     */
    fun loadChallenge(id: String) {
        // The previous state and challenge are discarded at once; a failed load (null) simply
        // returns to IDLE.
        state.value = ChallengeState(ChallengeState.State.BUSY)

        oax.contents()
            .loadChallenge(id)
            .async { challenge ->
                when {
                    challenge == null -> {
                        state.value = ChallengeState(ChallengeState.State.IDLE)
                    }
                    challenge.acceptTermsRequired() -> {
                        state.value = ChallengeState(ChallengeState.State.ACCEPT_TERMS_REQUIRED, challenge)
                    }
                    else -> {
                        // Challenges without terms skip the dialog and sign up directly.
                        signup(challenge)
                    }
                }
            }
    }

    /** Signs up for the challenge with the given id, asking for its terms first when needed, as [loadChallenge]. */
    fun signUpForChallenge(id: String) = loadChallenge(id)

    /**
     * Accept or decline the challenge terms. If [accepted] is false, the current state will be
     * changed to [ChallengeState.State.IDLE]. Otherwise, a signup will follow.
     */
    fun acceptTerms(accepted: Boolean) {
        val currentState = state.value
        val currentChallenge = currentState?.challenge
        when {
            // Signup happens only when terms were actually pending for a loaded challenge; a stale
            // or repeated accept falls back to IDLE.
            accepted && (currentState?.state == ChallengeState.State.ACCEPT_TERMS_REQUIRED) && currentChallenge != null -> {
                signup(currentChallenge)
            }
            else -> {
                state.value = ChallengeState(ChallengeState.State.IDLE)
            }
        }
    }

    private fun signup(challenge: Challenge) {
        RepositoryManager.instance(getApplication<Application>())
            .getChallenges()
            .signup(challenge)
            .async { success ->
                if (success == true) {
                    Toast.makeText(getApplication<Application>(), R.string.challenges_signup_success, Toast.LENGTH_LONG).show()
                    // Requesting a challenges sync refreshes local data to include the new signup.
                    RepositoryManager.instance(getApplication<Application>()).requestSync(Repository.Type.CHALLENGES)
                }

                state.value = ChallengeState(ChallengeState.State.IDLE) // Reset the state
                if (success == true) {
                    AnalyticsFacade.trackItemSelection(challenge.id, challenge.title)
                }
            }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels pending requests so their callbacks do not update state after the view model is
        // cleared.
        oax.cancel()
    }
}
