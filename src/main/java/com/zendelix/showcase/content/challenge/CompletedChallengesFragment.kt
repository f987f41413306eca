package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.UserProfileViewModel

/**
 * The challenges a user has completed: the user's achievements (the badge of each completed
 * challenge), newest first. Opened from the challenge badges on My page and on user profiles.
 */
class CompletedChallengesFragment : ModuleFragment() {

    private lateinit var viewModel: UserProfileViewModel
    private var loadingState: LoadingStateView? = null
    private val adapter = AchievementAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[UserProfileViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_completed_challenges, inflater, container)
        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)
        toolbar?.setTitle(R.string.completed_challenges)
        holder.findView<RecyclerView>(R.id.recycler_view)?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        loadingState = holder.findView(R.id.loading_state)
        markInsetsApplied(holder.view)
        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The own user may come without an id (not loaded yet); their local profile is used then.
        val userId = arguments?.getString(ARG_USER_ID)
            ?: UserProfileRepository.userProfileDefaultLocalId().takeIf { arguments?.getBoolean(ARG_OWN_USER, true) != false }
        if (userId == null) {
            loadingState?.setState(LoadingStateView.LoadingState.ERRONEOUS)
            return
        }
        loadingState?.setState(LoadingStateView.LoadingState.BUSY)
        viewModel.getUser(userId).observe(viewLifecycleOwner) { user ->
            loadingState?.setState(if (user != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS)
            adapter.achievements = user?.achievements.orEmpty().sortedByDescending { it.achievedAt }
        }
    }

    private class AchievementAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var achievements: List<Achievement> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_generic_items_module, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val achievement = achievements[position]
            holder.itemView.findViewById<TextView>(R.id.text).text = achievement.title
            val imageView = holder.itemView.findViewById<ImageView>(R.id.image)
            val imageId = achievement.achievement?.images?.firstOrNull()?.id
            if (imageId != null) {
                OAGlide.with(imageView).load(OAImage.builder(imageId).build())
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.ic_badge_default)
            }
        }

        override fun getItemCount(): Int = achievements.size
    }

    companion object {
        private const val ARG_USER_ID = "user_id"
        private const val ARG_OWN_USER = "own_user"

        /**
         * @param userId the user whose completed challenges are shown
         * @param ownUser whether this is the signed-in user's own list (My page)
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(userId: String?, ownUser: Boolean = true): CompletedChallengesFragment =
            CompletedChallengesFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_USER_ID, userId)
                    putBoolean(ARG_OWN_USER, ownUser)
                }
            }
    }
}
