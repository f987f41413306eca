/*
 * Gates a tour-planner step on login. Called as a (Boolean) -> Unit with the login state, it runs
 * onConfirmed when the user is logged in. Otherwise it shows a confirm dialog on the fragment
 * instead.
 */
package com.zendelix.showcase.modules

import com.zendelix.erzgebirge.R
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

internal class LoginPromptAction(private val onConfirmed: () -> Unit, private val fragment: TourPlannerFragment) : (Boolean) -> Unit {
    override operator fun invoke(isLoggedIn: Boolean) {
        onLoginChecked(isLoggedIn)
    }

    fun onLoginChecked(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            onConfirmed()
        } else {
            // In this class, onConfirmed runs only on the logged-in branch. The dialog's buttons
            // are not wired to it.
            fragment.showDialog(AlertDialogFragment.confirmBuilder()
                .setTitle(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_head))
                .setMessage(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_text))
                .setPositiveButton(fragment.getString(R.string.ok))
                .setNegativeButton(fragment.getString(R.string.cancel))
                .build(), "tour_planner_login_barrier")
        }
    }
}
