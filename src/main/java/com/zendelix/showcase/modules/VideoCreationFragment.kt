/*
 * Shows a form for requesting a flight video of an item whose id, type and title come from the
 * fragment arguments. State is shared through an activity-scoped FlightVideoViewModel, which holds
 * the music selection (a pair of display text and value) and the creation results. The user's
 * membership picks one of three layouts: options enabled, options shown disabled with an upgrade
 * prompt, or options hidden. The create button sends the request through the view model. When
 * results come back they appear in a tagged dialog, and confirming that dialog closes the
 * fragment.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.FlightVideoViewModel
import com.zendelix.showcase.content.flightvideo.ContentRequestFactory
import com.zendelix.showcase.content.flightvideo.EmptyContentRequest
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.purchase.PurchaseSettings

class VideoCreationFragment : ModuleFragment(), AlertDialogFragment.OnButtonClickListener {

    /**
     * Assigned in onCreate, before onActivityCreated and onCreateView use it. Because it is scoped
     * to the activity, other fragments of the same activity see the same music selection and
     * results.
     */
    private lateinit var viewModel: FlightVideoViewModel
    /**
     * These view fields stay null until onCreateView runs. The nullable casts leave a field null
     * when the layout lacks the id, and every later use is null-safe.
     */
    private var titleEditText: EditText? = null
    private var videoSettingsProIcon: ImageView? = null
    private var communityProIcon: ImageView? = null
    private var oneMinuteSwitch: SwitchCompat? = null
    private var publishYoutubeSwitch: SwitchCompat? = null
    private var musicSelectionButton: SelectionButton? = null
    private var createButton: StandardButton? = null
    private var cancelButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(FlightVideoViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The live music observer is attached only for users the checker reports as pro. Everyone
        // else keeps the subtext set once during inflation, or the "None" set in the upgrade
        // branch.
        MembershipGate.observeHasProUserByChecker(this) { hasProUser ->
            if (!hasProUser) {
                return@observeHasProUserByChecker
            }
            viewModel.getMusicSelection().observe(lifecycleOwner, { musicSelection ->
                musicSelectionButton?.setSubText(musicSelection.first)
            })
        }
        // Results are observed for every user, not only pro users.
        viewModel.getVideoCreations().observe(lifecycleOwner, { onVideosLoaded(it) })
    }

    /**
     * A null list means nothing is pending. After showing a list the view model is cleared, so an
     * observer receiving the current value again does not reopen the dialog.
     */
    private fun onVideosLoaded(videos: List<FlightVideoCreationResponse>?) {
        if (videos != null) {
            showVideoResults(videos)
            viewModel.clearVideoCreations()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsFacade.trackScreen(null, this)

        val holder = LayoutHolder.inflate(R.layout.fragment_flight_video_creation, inflater, container)

        val toolbar = holder.findView(R.id.toolbar) as Toolbar
        bindToolbar(toolbar)
        toolbar.setTitle(getString(R.string.videocreation_3dvideo_creation_button_text))

        // The title field is prefilled from the arguments, and the user can edit it before
        // creating.
        titleEditText = holder.findView(R.id.ooi_title) as EditText?
        arguments?.let {
            titleEditText?.setText(it.getString(EXTRA_TITLE))
        }

        videoSettingsProIcon = holder.findView(R.id.image_video_settings_pro_icon) as ImageView?
        communityProIcon = holder.findView(R.id.image_community_pro_icon) as ImageView?
        oneMinuteSwitch = holder.findView(R.id.switch_one_minute_video) as SwitchCompat?
        publishYoutubeSwitch = holder.findView(R.id.switch_publish_to_youtube) as SwitchCompat?
        musicSelectionButton = holder.findView(R.id.music_selection) as SelectionButton?
        val musicSelection = viewModel.getMusicSelection().value?.first
        // This reads the selection once at inflate time. The music picker reads the current
        // selection when it is opened.
        musicSelectionButton?.setSubText(musicSelection)
        createButton = holder.findView(R.id.button_create) as StandardButton?
        MembershipGate.observeUser(this) { user ->
            val userIsProAtLeast = user?.membership?.let { UserUtils.hasElevatedLevel(it) } ?: false
            // Branch order matters: an elevated membership wins first. Otherwise, upgrade
            // availability decides between showing the controls disabled and hiding them entirely.
            when {
                userIsProAtLeast -> {
                    videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                    communityProIcon?.setImageResource(R.drawable.ic_pro_checked_black)

                    musicSelectionButton?.setEnabled(true)
                    oneMinuteSwitch?.setEnabled(true)
                    publishYoutubeSwitch?.setEnabled(true)
                    (holder.findView(R.id.text_video_settings) as TextView)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b))
                    (holder.findView(R.id.text_community) as TextView)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b))
                    // The picker opens with the currently stored display text.
                    musicSelectionButton?.setOnClickListener {
                        navigation().showFragment(ContentRequestFactory.newInstance(viewModel.getMusicSelection().value?.first), null)
                    }
                }
                // The controls stay visible and clickable but are greyed out. Each tap goes to
                // resetSwitch, which shows the EmptyContentRequest dialog instead of changing the
                // setting.
                PurchaseSettings.helper.isProUpgradeEnabled(requireContext()) -> {
                    val disabledColor = ContextCompat.getColor(requireContext(), R.color.oa_gray_97)
                    videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                    videoSettingsProIcon?.setColorFilter(disabledColor)
                    videoSettingsProIcon?.setOnClickListener { resetSwitch(null) }
                    communityProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                    communityProIcon?.setColorFilter(disabledColor)
                    communityProIcon?.setOnClickListener { resetSwitch(null) }

                    // The create handler compares valueText against this same "None" literal to
                    // decide that no music is sent.
                    musicSelectionButton?.setSubText("None")
                    musicSelectionButton?.setDisabledClickableState(disabledColor)
                    musicSelectionButton?.setOnClickListener { resetSwitch(null) }
                    oneMinuteSwitch?.setTextColor(disabledColor)
                    // The check is undone right away, which triggers this listener again with
                    // false. That second call is ignored.
                    oneMinuteSwitch?.setOnCheckedChangeListener { _, isChecked -> if (isChecked) resetSwitch(oneMinuteSwitch) }
                    publishYoutubeSwitch?.setTextColor(disabledColor)
                    publishYoutubeSwitch?.setOnCheckedChangeListener { _, isChecked -> if (isChecked) resetSwitch(publishYoutubeSwitch) }
                    (holder.findView(R.id.text_video_settings) as TextView)
                        .setTextColor(disabledColor)
                    (holder.findView(R.id.text_community) as TextView)
                        .setTextColor(disabledColor)
                }
                else -> {
                    // Neither upsell nor options apply here, so the headings and dividers are
                    // hidden along with the controls, leaving only the title field and the
                    // buttons.
                    videoSettingsProIcon?.visibility = View.GONE
                    communityProIcon?.visibility = View.GONE
                    musicSelectionButton?.visibility = View.GONE
                    oneMinuteSwitch?.visibility = View.GONE
                    publishYoutubeSwitch?.visibility = View.GONE
                    (holder.findView(R.id.text_video_settings) as TextView?)?.visibility = View.GONE
                    (holder.findView(R.id.text_community) as TextView?)?.visibility = View.GONE
                    holder.findView<View>(R.id.divider_video_settings_start)?.visibility = View.GONE
                    holder.findView<View>(R.id.divider_video_settings_end)?.visibility = View.GONE
                    holder.findView<View>(R.id.divider_community_start)?.visibility = View.GONE
                    holder.findView<View>(R.id.divider_community_end)?.visibility = View.GONE
                }
            }

            // The listener is installed inside the user observer, so it is set again on each user
            // update. Until the first user value arrives, this code attaches no create action.
            createButton?.setOnClickListener {
                hideKeyboard()

                // When offline, a toast is shown and nothing is sent. The keyboard has already
                // been hidden by then.
                if (!NetworkUtils.isOnline(requireContext())) {
                    Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                (arguments)?.let { args ->
                    val id: String = args.getString(EXTRA_OOI_ID) ?: return@setOnClickListener
                    // A missing id, or a type that is not an OoiType, ends the click silently. The
                    // title falls back to the argument only when the edit text is absent, so an
                    // empty field still sends an empty string.
                    val type: String = (args.getSerializable(EXTRA_OOI_TYPE) as? OoiType)?.mRawValue ?: return@setOnClickListener
                    val title = (titleEditText?.text ?: args.getString(EXTRA_TITLE)) ?: return@setOnClickListener

                    // Choosing the one-minute option records a banner-view analytics event before
                    // the request is made.
                    if (oneMinuteSwitch?.isChecked == true)
                        AnalyticsFacade.Analytics2.trackBannerView()

                    // Music is sent as the second element of the stored pair. For example, a
                    // selection of ("Calm", "m42") with valueText "Calm" sends "m42", while
                    // valueText "None" sends null. Switches that are missing count as false.
                    viewModel.requestVideoCreation(
                        id,
                        type,
                        title.toString(),
                        if (musicSelectionButton?.valueText == "None") null else viewModel.getMusicSelection().value?.second,
                        oneMinuteSwitch?.isChecked ?: false,
                        publishYoutubeSwitch?.isChecked ?: false
                    )
                }
            }
        }

        // Cancel hides the keyboard and closes the fragment without sending any request.
        cancelButton = holder.findView(R.id.button_cancel) as StandardButton?
        cancelButton?.setOnClickListener { onCancelClicked(it) }

        markInsetsApplied(holder.view)

        return holder.view
    }

    private fun onCancelClicked(view: View) {
        hideKeyboard()
        close()
    }

    /**
     * The user is read again here so that the success text can depend on the current membership. A
     * null or empty list shows a non-cancelable error dialog, so only its OK button, which is
     * handled by onButtonClick, dismisses the fragment.
     */
    private fun showVideoResults(videos: List<FlightVideoCreationResponse>?) {
        MembershipGate.observeUser(this) { user ->
            if (videos.isNullOrEmpty()) {
                showDialog(
                    AlertDialogFragment.newBuilder()
                        .message(getString(R.string.tourplanner_flightVideo_error))
                        .positiveButton(getString(R.string.ok))
                        .cancelable(false)
                        .build(), VIDEOCREATION_DIALOG_TAG
                )
            } else {
                // Users with an elevated membership get the download-availability text, and all
                // others get the will-be-created text.
                val body = if (user != null && user.membership != null && UserUtils.hasElevatedLevel(user.membership)) {
                    R.string.videocreation_download_7days_text
                } else {
                    R.string.videocreation_video_will_be_created_text
                }
                // The status of the first entry alone decides the title. For example, if
                // videos[0].status is non-null the title is flightVideo_created1; if it is null,
                // the title is the membership-based body chosen above.
                val message = if (videos[0].status != null) R.string.flightVideo_created1 else body
                showDialog(
                    AlertDialogFragment.newBuilder()
                        .title(getString(message))
                        .message(getString(R.string.flightVideo_created2))
                        .positiveButton(getString(R.string.ok))
                        .cancelable(true)
                        .build(), VIDEOCREATION_DIALOG_TAG
                )
                // A successful result records a banner-click analytics event. The error path
                // records none.
                AnalyticsFacade.Analytics2.trackBannerClick()
            }
        }


    }

    /**
     * The switch (if any) is unchecked before the dialog appears. The dialog gets a null tag, so
     * onButtonClick never closes the fragment because of it.
     */
    private fun resetSwitch(switch: SwitchCompat?) {
        hideKeyboard()
        switch?.setChecked(false)
        showDialog(EmptyContentRequest(), null)
    }

    /**
     * Any button in a dialog tagged with VIDEOCREATION_DIALOG_TAG closes this screen. Buttons in
     * other dialogs are ignored here.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        if (VIDEOCREATION_DIALOG_TAG == fragment.tag) close()
    }

    companion object {
        private const val EXTRA_OOI_ID = "ooi_id"
        private const val EXTRA_OOI_TYPE = "ooi_type"
        private const val EXTRA_TITLE = "ooi_title"
        private const val VIDEOCREATION_DIALOG_TAG = "video_creation_dialog"

        /**
         * The type is stored as Serializable and read back with a safe cast. The name seeds both
         * the title field and the fallback title used at creation.
         */
        fun newInstance(ooiId: String, ooiType: OoiType, ooiName: String): VideoCreationFragment {
            return VideoCreationFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_OOI_ID, ooiId)
                    putSerializable(EXTRA_OOI_TYPE, ooiType)
                    putString(EXTRA_TITLE, ooiName)
                }
            }
        }
    }
}
