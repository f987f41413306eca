/*
 * Lists the badges a user has earned in a module screen. newInstance records whose profile to
 * show, and onViewCreated picks the matching user LiveData from UserProfileViewModel. Each new
 * user value rebuilds the list from the user's achievements, latest first. Each row shows a title,
 * a formatted date and the first image of the achievement, or a default badge.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.viewmodel.UserProfileViewModel

/**
 * The challenges a user has completed: the badges (achievements) of the profile, newest first,
 * each with its image, title and the day it was earned. Opened from the badges on My page and on
 * a user profile.
 */
class CompletedChallengesFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_completed_challenges_module, inflater, container)
        bindToolbar(holder.findView(R.id.toolbar))
        return holder.view.also(::markInsetsApplied)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this)[UserProfileViewModel::class.java]
        val userId = arguments?.getString(ARG_USER_ID)
        // The own profile comes from the signed-in account's profile; another user's is loaded by
        // id. Without an id nothing is shown.
        val user = when {
            // getBoolean defaults to true, and missing arguments make the expression null, which
            // is also not false. So only an explicit false falls through to loading by id.
            arguments?.getBoolean(ARG_OWN_PROFILE, true) != false -> viewModel.user
            userId != null -> viewModel.getUser(userId)
            else -> return
        }
        // The observer is tied to the view's lifecycle. Each emission, including null, clears and
        // refills the list.
        user.observe(viewLifecycleOwner) { showAchievements(view.findViewById(R.id.achievements_list), it) }
    }

    private fun showAchievements(list: LinearLayout, user: User?) {
        // Clearing first keeps repeated emissions from stacking duplicate rows.
        list.removeAllViews()
        val dateFormatter = FormatterFactory.create(requireContext()).createDateFormatter()
        val glideRequests = OAGlide.with(this)
        // A null user or null achievements gives no rows. sortedByDescending puts achievements
        // with a null achievedAt last, since nulls compare lowest.
        user?.achievements.orEmpty().sortedByDescending { it.achievedAt }.forEach { achievement ->
            val item = layoutInflater.inflate(R.layout.list_item_completed_challenge, list, false)
            list.addView(item)
            item.findViewById<TextView>(R.id.achievement_title).text = achievement.title
            // A missing achievedAt leaves the date text null, so that row shows no date.
            item.findViewById<TextView>(R.id.achievement_date).text =
                achievement.achievedAt?.let { dateFormatter.parseDate(it).formatDateTime() }
            val imageView = item.findViewById<ImageView>(R.id.badge_image)
            // Only the first image is used. A missing achievement, image list or id leads to the
            // default badge below.
            val imageId = achievement.achievement?.images?.firstOrNull()?.id
            if (imageId != null) {
                // The default badge also shows while the image loads and when loading fails.
                glideRequests.load(OAImage.builder(imageId).build())
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.ic_badge_default)
            }
        }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"
        private const val ARG_OWN_PROFILE = "own_profile"

        /**
         * ownProfile is false for another user's profile, whose badges are loaded by userId.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(userId: String?, ownProfile: Boolean = true): CompletedChallengesFragment =
            CompletedChallengesFragment().apply {
                // The user id may be null. Together with ownProfile false, that shows an empty
                // list.
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.completed_challenges_title)
                    putString(ARG_USER_ID, userId)
                    putBoolean(ARG_OWN_PROFILE, ownProfile)
                }
            }
    }
}
