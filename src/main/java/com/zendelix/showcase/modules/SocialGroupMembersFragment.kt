/*
 * Shows a social group's members in up to three stacked sections: joined, invited, and, if
 * enabled, requesting. Each section is a child gallery fragment built from participant ids.
 * onCreate reads the group id and the requestor flag from the arguments and gets the view model.
 * onCreateView wires the invite button and pull-to-refresh, and onActivityCreated registers for
 * user-picker results and starts observing the participants. Every participant update rebuilds all
 * three sections, and picking users sends invitations through the repository and then refreshes
 * the view model.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.viewmodel.SocialGroupViewModel2
import com.zendelix.showcase.buddybeacon.picker.UserPickerFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton

/**
 * The gallery and list callbacks are handled here: a gallery click opens that gallery's full
 * snippet list, and an item click opens the single snippet.
 */
class SocialGroupMembersFragment : ModuleFragment(), SnippetListFragment.ItemClickListener, SnippetGalleryFragment.SnippetGalleryListener {

    private lateinit var viewModel: SocialGroupViewModel2
    private var inviteButton: StandardButton? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var ooiId: String
    /**
     * Defaults to false when the argument is absent, in which case the requesting section is built
     * with an empty id list.
     */
    private var showRequestors: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showRequestors = arguments?.getBoolean("show_requestors") ?: false
        // The group id is mandatory, so a fragment created without it fails here at creation
        // rather than later when loading members.
        ooiId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Fragment must not be started without arguments")

        // The view model is scoped to this fragment, so it is reused across configuration changes
        // of this fragment.
        viewModel = ViewModelProvider(this).get(SocialGroupViewModel2::class.java)
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.layout_social_group_members, inflater, container)
        bindToolbar(holder.findView(R.id.toolbar))

        inviteButton = holder.findView(R.id.invite_participant_button)
        inviteButton?.setOnClickListener { onInviteParticipantClicked(it) }

        swipeRefreshLayout = holder.findView(R.id.swipe_refresh_layout)
        // Converts 180 dp to pixels so the pull distance needed to trigger a refresh is the same
        // physical length on any screen density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(requireContext(), 180.0f))
        swipeRefreshLayout?.setOnRefreshListener { refreshMembers() }

        markInsetsApplied(holder.view)

        return holder.view
    }

    private fun onInviteParticipantClicked(view: View) {
        // Calls loadParticipants with null rather than ooiId and maps whatever value it currently
        // holds to ids. A null result becomes an empty list below, so the picker always receives a
        // list.
        val participants = viewModel.loadParticipants(null)?.value?.map { it.id }
        val userPicker = UserPickerFragment.newInstance(participants ?: emptyList(), R.string.socialgroups_already_invited_user)
        hostCallbacks.showFragment(userPicker, null)
    }

    private fun refreshMembers() {
        viewModel.refreshAll()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The request key must match the one the picker uses when it publishes its selection on
        // the same fragment manager, otherwise no result arrives here.
        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", lifecycleOwner) { requestKey, result -> onUserPickerResult(requestKey, result) }

        // Every emission of the participant data goes through onMembersLoaded, which fully
        // rebuilds the member sections.
        viewModel.loadParticipants(ooiId)?.observe(lifecycleOwner) { onMembersLoaded(it) }
    }

    private fun onUserPickerResult(requestKey: String, result: Bundle) {
        // A result without the id array, or with an empty selection, is ignored and no invite is
        // sent.
        val selectedUsers = result.getStringArray("selected_user_ids") ?: return
        if (selectedUsers.isEmpty()) {
            return
        }

        // Reads the group id from the arguments again instead of using the field, and does nothing
        // if it is missing.
        val ooiId = arguments?.getString("ooi_id") ?: return
        RepositoryManager.instance(context).socialGroups.invite(ooiId, selectedUsers.toList())
        // Refreshes after requesting the invite so newly invited users can appear in the invited
        // section.
        viewModel.refreshAll()
    }

    private fun onMembersLoaded(participants: List<SocialGroupParticipant>?) {
        showMembers(participants)
    }

    override fun onGalleryClick(fragment: SnippetGalleryFragment) {
        NavigationHelper.showSnippetList(this, fragment)
    }

    /**
     * A null list is ignored, which also leaves the refresh spinner in its current state.
     */
    private fun showMembers(participants: List<SocialGroupParticipant>?) {
        if (participants == null) {
            return
        }

        swipeRefreshLayout?.isRefreshing = false

        // Everyone who is accepted or neither invited nor requesting counts as joined
        val joinedParticipants = participants.filter { !(it.isInvited || it.isRequestor) || it.isAccepted }.map { it.id }
        // Invited means invited but not yet accepted. An invited user who has accepted appears
        // only under joined, because the joined filter includes anyone accepted.
        val invitedParticipants = participants.filter { it.isInvited && !it.isAccepted }.map { it.id }
        val requestParticipants = if (showRequestors) participants.filter { it.isRequestor && !it.isAccepted }.map { it.id } else emptyList()

        // Shows at most three invited members and adds the button only when there are more. For
        // example, five invited users give three rows plus a button, while three give three rows
        // and no button.
        val invitedFragment = SnippetGalleryFragment.builder()
            .setAutoHideIfEmpty(true)
            .setShowButton(invitedParticipants.size > 3)
            .setMaxVisibleCount(3)
            .setHeaderTitle(getString(R.string.socialGroup_invitedParticipants))
            .setBundleFactory(
                SnippetListFragment.showAdView()
                    .setSpanCount(1)
                    .setBackgroundColorResId(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .setShowCopyrightsAndTitles(true, false)
                    .setAutoHideIfEmpty(false)
                    .setItemsLongClickable(false)
                    .setMaxVisibleCount(3)
                    .setSnippetIds(invitedParticipants))
            .build()

        val requestFragment = SnippetGalleryFragment.builder()
            .setAutoHideIfEmpty(true)
            .setShowButton(requestParticipants.size > 3)
            .setMaxVisibleCount(3)
            .setHeaderTitle(getString(R.string.socialGroup_participationState_pendingRequest_short))
            .setBundleFactory(
                SnippetListFragment.showAdView()
                    .setSpanCount(1)
                    .setBackgroundColorResId(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .setShowCopyrightsAndTitles(true, false)
                    .setAutoHideIfEmpty(false)
                    .setItemsLongClickable(false)
                    .setMaxVisibleCount(3)
                    .setSnippetIds(requestParticipants))
            .build()

        // Unlike the other two sections, the joined section is never auto-hidden, has no count
        // limit and has no button, so its header shows even with zero members.
        val joinedFragment = SnippetGalleryFragment.builder()
            .setAutoHideIfEmpty(false)
            .setShowButton(false)
            .setHeaderTitle(getString(R.string.socialGroup_joined))
            .setBundleFactory(
                SnippetListFragment.showAdView()
                    .setSpanCount(1)
                    .setBackgroundColorResId(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .setShowCopyrightsAndTitles(true, false)
                    .setAutoHideIfEmpty(false)
                    .setItemsLongClickable(false)
                    .setSnippetIds(joinedParticipants))
            .build()

        // Replacing by container with fixed tags swaps out the sections from the previous update
        // instead of stacking new ones.
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.invited_members_list_container, invitedFragment, "invited_members_fragment")
        transaction.replace(R.id.joined_members_list_container, joinedFragment, "joined_members_fragment")
        transaction.replace(R.id.requesting_members_list_container, requestFragment, "requesting_members_fragment")

        // After the three replace operations above the transaction holds operations, so in
        // practice the commit runs on every non-null update.
        if (!transaction.isEmpty) {
            transaction.commit()
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    companion object {

        @JvmStatic
        fun newInstance(groupId: String, showRequestors: Boolean): SocialGroupMembersFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.members)
            args.putString("ooi_id", groupId)
            args.putBoolean("show_requestors", showRequestors)

            val fragment = SocialGroupMembersFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
