package com.zendelix.showcase.membership

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.safeViewLifecycleOwner
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.viewmodel.UserViewModel3

object MembershipGate {

    /**
     * Observe if a registered user is present
     */
    @JvmStatic
    fun observeUser(fragment: BaseFragment, callback: (user: User?) -> Unit) {
        // A detached fragment is skipped without any call to the callback, so callers must not
        // wait on it to continue.
        if (!fragment.isDetached) {
            // Only one value is delivered, and it is bound to the view lifecycle owner.
            UserViewModel3.forFragment(fragment).observeOnce(fragment.safeViewLifecycleOwner) { accountUser ->
                callback.invoke(accountUser)
            }
        }
    }

    /**
     * Observe if a registered user is present
     */
    @JvmStatic
    fun observeHasUser(fragment: BaseFragment, callback: (isPresent: Boolean) -> Unit) {
        observeUser(fragment) { accountUser ->
            callback.invoke(accountUser != null)
        }
    }

    /**
     * Observe if a registered Pro user is present
     */
    @JvmStatic
    fun observeProUser(fragment: BaseFragment, callback: (proUser: User?) -> Unit) {
        if (!fragment.isDetached) {
            UserViewModel3.forFragment(fragment).observeOnce(fragment.safeViewLifecycleOwner) { accountUser ->
                val user = if (accountUser?.membership?.isProUser == true) accountUser else null
                callback.invoke(user)
            }
        }
    }

    /**
     * Observe if a registered Pro user is present
     */
    @JvmStatic
    fun observeHasProUser(fragment: BaseFragment, callback: (isPresent: Boolean) -> Unit) {
        observeProUser(fragment) { accountUser ->
            callback.invoke(accountUser != null)
        }
    }

    /**
     * Observe if a registered user whose membership passes [UserUtils.hasElevatedLevel] is present
     */
    @JvmStatic
    fun observeProUserByChecker(fragment: BaseFragment, callback: (proUser: User?) -> Unit) {
        if (!fragment.isDetached) {
            UserViewModel3.forFragment(fragment).observeOnce(fragment.safeViewLifecycleOwner) { accountUser ->
                val user = accountUser?.membership?.takeIf { UserUtils.hasElevatedLevel(it) }?.let { accountUser }
                callback.invoke(user)
            }
        }
    }

    /**
     * Observe if a registered user whose membership passes [UserUtils.hasElevatedLevel] is present
     */
    @JvmStatic
    fun observeHasProUserByChecker(fragment: BaseFragment, callback: (isPresent: Boolean) -> Unit) {
        observeProUserByChecker(fragment) { accountUser ->
            callback.invoke(accountUser != null)
        }
    }

    /**
     * Observe if the user has offline storage enabled or is pro
     */
    @JvmStatic
    fun observeOfflineStorageOrPro(fragment: BaseFragment, callback: (proUser: Boolean) -> Unit) {
        observeUser(fragment) { accountUser ->
            callback.invoke(hasProOrOfflineStorage(accountUser))
        }
    }

    /**
     * Observe if the user has myMap enabled or is pro
     */
    @JvmStatic
    fun observeMyMapOrPro(fragment: BaseFragment, callback: (proUser: Boolean) -> Unit) {
        observeUser(fragment) { accountUser ->
            callback.invoke(hasProOrMyMap(accountUser))
        }
    }

    /* dialog fragment variants */

    /**
     * Observe if a registered user is present
     */
    @JvmStatic
    fun observeLifecycleUser(fragment: BaseDialogFragment, callback: (user: User?) -> Unit) {
        // This works the same as observeUser, but for dialog fragments.
        if (!fragment.isDetached) {
            UserViewModel3.forFragment(fragment).observeOnce(fragment.safeViewLifecycleOwner) { accountUser ->
                callback.invoke(accountUser)
            }
        }
    }

    /**
     * Observe if a registered user is present
     */
    @JvmStatic
    fun observeLifecycleHasUser(fragment: BaseDialogFragment, callback: (isPresent: Boolean) -> Unit) {
        observeLifecycleUser(fragment) { accountUser ->
            callback.invoke(accountUser != null)
        }
    }

    /**
     * Observe if a registered Pro user is present
     */
    @JvmStatic
    fun observeLifecycleProUser(fragment: BaseDialogFragment, callback: (proUser: User?) -> Unit) {
        if (!fragment.isDetached) {
            UserViewModel3.forFragment(fragment).observeOnce(fragment.safeViewLifecycleOwner) { accountUser ->
                val user = if (accountUser?.membership?.isProUser == true) accountUser else null
                callback.invoke(user)
            }
        }
    }

    /**
     * Observe if a registered Pro user is present
     */
    @JvmStatic
    fun observeLifecycleHasProUser(fragment: BaseDialogFragment, callback: (isPresent: Boolean) -> Unit) {
        observeLifecycleProUser(fragment) { accountUser ->
            callback.invoke(accountUser != null)
        }
    }

    /* user helper methods */

    @JvmStatic
    fun isProUser(user: User?): Boolean =
        user?.membership?.isProUser == true

    @JvmStatic
    fun isProUserByChecker(user: User?): Boolean =
        user?.membership?.let(UserUtils::hasElevatedLevel) == true

    @JvmStatic
    fun hasProOrOfflineStorage(user: User?): Boolean =
        isProUser(user) || user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true

    @JvmStatic
    fun hasProOrMyMap(user: User?): Boolean =
        isProUser(user) || user?.featureFlags?.contains(FeatureFlag.MY_MAP) == true

    @JvmStatic
    fun isUserPresent(user: User?): Boolean =
        user != null

    @JvmStatic
    fun runOnServiceUserChange(service: LifecycleService, callback: () -> Unit) =
        runOnUserChange(service.application, service, callback)

    @JvmStatic
    fun runOnUserChange(application: Application, lifecycleOwner: LifecycleOwner, callback: () -> Unit) {
        // Observes for as long as lifecycleOwner is alive, unlike the observeOnce helpers above,
        // so every logout seen while the owner is active runs the callback.
        UserProfileLiveData.getInstance(application)
            .observe(lifecycleOwner, CallbackObserver(callback))
    }

    /**
     * Simple observer which calls the [callback] if the [User] changes from an existing value to null.
     */
    private class CallbackObserver(private val callback: () -> Unit) : Observer<User?> {

        /**
         * Starts as null, so a first emission of null does not trigger the callback.
         */
        private var lastUser: User? = null

        override fun onChanged(value: User?) {
            handleUser(value)
        }

        fun handleUser(value: User?) {
            // The previous value is read before the field is overwritten, so the check below
            // compares the old user with the new one.
            val lastUser = this.lastUser
            this.lastUser = value
            // Fires only on the change from a user to null. The first null, a repeated null, and a
            // change from one user to another are all ignored.
            if (lastUser != null && value == null) {
                callback.invoke()
            }
        }
    }
}
