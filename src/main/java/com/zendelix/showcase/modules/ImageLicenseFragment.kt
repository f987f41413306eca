/*
 * Lets the user pick a license, an author and a source for one image, and reports every change to
 * a LicenseSelectionListener keyed by the image id. Starting values come from a saved state when
 * one exists, otherwise from the arguments set by newInstance, and are kept in the current*
 * fields. onCreateView wires the author and source radio pairs, and onActivityCreated fills the
 * text fields from the observed user and builds one radio row per license from the view model. The
 * click and text handlers then update the fields, re-sync the radios and notify the listener,
 * where a null value means the "none" option was chosen.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.ImageLicensesViewModel
import com.zendelix.showcase.community.userprofile.views.LicenseListItemView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.views.LoadingStateView

class ImageLicenseFragment : ModuleFragment() {

    /**
     * Each callback carries the image id so the host can tell which image changed; a null value
     * stands for the "none" choice in that group.
     */
    interface LicenseSelectionListener {
        fun onLicenseChosen(id: String, license: License?)
        fun onAuthorChanged(id: String, author: String?)
        fun onSourceChanged(id: String, source: String?)
    }

    private lateinit var viewModel: ImageLicensesViewModel

    /**
     * Empty string when the arguments lack "ooi_id"; every listener call passes this value as the
     * id.
     */
    private lateinit var imageId: String
    /**
     * Null means no license, which matches the "none" row built in onActivityCreated.
     */
    private var currentLicenseId: String? = null
    private var currentAuthorText: String? = null
    private var currentSourceText: String? = null

    /**
     * True while the "no author" radio is checked; it starts as currentAuthorText == null and any
     * debounced edit of the author field resets it to false.
     */
    private var noAuthor = false
    private var noSource = false

    @BaseFragment.HostScope
    private var listener: LicenseSelectionListener? = null

    /**
     * These views are null until onCreateView runs, so every use goes through a safe call.
     */
    private var loadingState: LoadingStateView? = null
    private var licenseLayout: LinearLayout? = null
    private var authorInput: EditText? = null
    private var authorFreeTextRadio: RadioButton? = null
    private var noAuthorRadio: RadioButton? = null
    private var sourceInput: EditText? = null
    private var sourceFreeTextRadio: RadioButton? = null
    private var noSourceRadio: RadioButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ImageLicensesViewModel::class.java)
        imageId = arguments?.getString("ooi_id", "") ?: ""
        // A saved value wins over the argument; when both are absent the field stays null, which
        // means no choice.
        currentLicenseId = savedInstanceState?.getString("current_license_id")
            ?: arguments?.getString("current_license_id")

        currentAuthorText = savedInstanceState?.getString("current_author_text")
            ?: arguments?.getString("current_author_text")

        currentSourceText = savedInstanceState?.getString("current_source_text")
            ?: arguments?.getString("current_source_text")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_image_license_module, inflater, container)
        bindToolbar(layoutHolder.findView(R.id.toolbar))

        loadingState = layoutHolder.findView(R.id.loading_state)
        licenseLayout = layoutHolder.findView(R.id.license_layout)

        // The flag must be set before updateAuthorUi so the radios start in the right state;
        // notify = false keeps this setup from reporting a change to the listener.
        noAuthor = currentAuthorText == null
        authorInput = layoutHolder.findView(R.id.author)
        authorFreeTextRadio = layoutHolder.findView(R.id.checkbox_author_free_text)
        noAuthorRadio = layoutHolder.findView(R.id.checkbox_no_author)
        authorFreeTextRadio?.setOnClickListener { onAuthorRadioClicked(it) }
        noAuthorRadio?.setOnClickListener { onNoAuthorClicked(it) }
        updateAuthorUi(notify = false)

        noSource = currentSourceText == null
        sourceInput = layoutHolder.findView(R.id.source)
        sourceFreeTextRadio = layoutHolder.findView(R.id.checkbox_source_free_text)
        noSourceRadio = layoutHolder.findView(R.id.checkbox_no_source)
        sourceFreeTextRadio?.setOnClickListener { onSourceRadioClicked(it) }
        noSourceRadio?.setOnClickListener { onNoSourceClicked(it) }
        updateSourceUi(notify = false)

        val view = layoutHolder.view
        markInsetsApplied(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each time a user is delivered, the hint shows that user's author name, and the field
        // gets the stored text only when it differs from that name, so a stored value equal to the
        // default shows only as the hint. A null currentAuthorText leaves the field empty.
        MembershipGate.observeUser(this) { user ->
            val author = user?.meta?.author?.name.orEmpty()
            authorInput?.hint = author
            if (currentAuthorText != author) {
                authorInput?.setText(currentAuthorText)
            }

            authorInput?.addTextChangedListener(object : DebouncedTextWatcher() {
                override fun onDebouncedTextChanged(editable: Editable) {
                    // Typing always switches back to the free-text option, even when "no author"
                    // was checked.
                    currentAuthorText = editable.toString()
                    noAuthor = false

                    updateAuthorUi(notify = true)
                }
            })

            val source = user?.meta?.source?.name.orEmpty()
            sourceInput?.hint = source
            if (currentSourceText != source) {
                sourceInput?.setText(currentSourceText)
            }

            sourceInput?.addTextChangedListener(object : DebouncedTextWatcher() {
                override fun onDebouncedTextChanged(editable: Editable) {
                    currentSourceText = editable.toString()
                    noSource = false

                    updateSourceUi(notify = true)
                }
            })
        }

        // Shows the busy state until the first license list arrives; a null list is treated as a
        // load failure.
        loadingState?.setState(LoadingStateView.LoadingState.BUSY)

        viewModel.imageLicenses.observe(viewLifecycleOwner) { value ->
            if (value != null) {
                loadingState?.setState(LoadingStateView.LoadingState.IDLE)

                licenseLayout?.also { licenseLayout ->
                    // Add "none" option
                    LicenseListItemView(requireContext()).also {
                        it.setText(getString(R.string.placeholder_multiFileExtended_imageLicense))
                        it.setRadioButton(currentLicenseId == null)
                        it.tag = null
                        it.setOnClickListener { view -> onNoLicenseClicked(view) }
                        licenseLayout.addView(it)
                    }

                    value.forEach { license ->
                        val licenseView = LicenseListItemView(requireContext())
                        licenseView.setText(license.title)
                        // The tag holds the license id, which updateLicenseSelection compares
                        // against currentLicenseId.
                        licenseView.tag = license.id
                        licenseView.setRadioButton(license.id == currentLicenseId)
                        licenseView.setOnClickListener { view -> onLicenseItemClicked(license, view) }
                        licenseLayout.addView(licenseView)
                    }
                }

                // Re-applies the check marks across all rows so that only rows matching
                // currentLicenseId are checked.
                updateLicenseSelection()

            } else {
                loadingState?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                // The retry button only asks the view model to refresh; the observer above handles
                // whatever value comes next.
                loadingState?.setOnReloadClickListener { onRetryClicked(it) }
            }
        }
    }

    private fun onNoLicenseClicked(view: View) {
        currentLicenseId = null
        updateLicenseSelection()

        listener?.onLicenseChosen(imageId, null)
    }

    /**
     * The listener receives a License built from just the id and title of the chosen item, with
     * the title used as its short title.
     */
    private fun onLicenseItemClicked(license: PlatformDataObject, view: View) {
        currentLicenseId = license.id
        updateLicenseSelection()

        listener?.onLicenseChosen(
            id = imageId,
            license = License.builder()
                .id(license.id)
                .shortTitle(license.title)
                .build()
        )
    }

    private fun onRetryClicked(view: View) {
        viewModel.refresh()
    }

    /**
     * Syncs the author radios with noAuthor and, when notify is true, reports the author. For
     * example, with currentAuthorText blank and a hint taken from the user, the hint text is sent
     * instead, so an empty field reports the user's default author; with noAuthor set, null is
     * sent.
     */
    private fun updateAuthorUi(notify: Boolean = true) {
        if (noAuthor) {
            authorInput?.clearFocus()
            authorFreeTextRadio?.isChecked = false
            noAuthorRadio?.isChecked = true

            if (notify) {
                listener?.onAuthorChanged(imageId, null)
            }

        } else {
            authorFreeTextRadio?.isChecked = true
            noAuthorRadio?.isChecked = false

            if (notify) {
                var authorText = currentAuthorText

                if (authorText.isNullOrBlank()) {
                    authorText = authorInput?.hint?.toString()
                }

                listener?.onAuthorChanged(imageId, authorText)
            }
        }
    }

    /**
     * Follows the same rules as updateAuthorUi, applied to the source field, its radio pair and
     * onSourceChanged.
     */
    private fun updateSourceUi(notify: Boolean = true) {
        if (noSource) {
            sourceInput?.clearFocus()
            sourceFreeTextRadio?.isChecked = false
            noSourceRadio?.isChecked = true

            if (notify) {
                listener?.onSourceChanged(imageId, null)
            }
        } else {
            sourceFreeTextRadio?.isChecked = true
            noSourceRadio?.isChecked = false

            if (notify) {
                var sourceText = currentSourceText

                if (sourceText.isNullOrBlank()) {
                    sourceText = sourceInput?.hint?.toString()
                }

                listener?.onSourceChanged(imageId, sourceText)
            }
        }
    }

    // Checks the list item whose tag matches the currently selected license id
    private fun updateLicenseSelection() {
        // Rows that are not a LicenseListItemView are skipped; a tag that is not a String counts
        // as null, so it matches only when no license is selected.
        licenseLayout?.getChildViews()?.forEach { view ->
            if (view is LicenseListItemView) {
                view.setRadioButton((view.tag as? String) == currentLicenseId)
            }
        }
    }

    /**
     * The radio handlers only flip the flag, then rely on the update method's default notify =
     * true to report the change.
     */
    private fun onAuthorRadioClicked(view: View) {
        noAuthor = false
        updateAuthorUi()
    }

    private fun onNoAuthorClicked(view: View) {
        noAuthor = true
        updateAuthorUi()
    }

    private fun onSourceRadioClicked(view: View) {
        noSource = false
        updateSourceUi()
    }

    private fun onNoSourceClicked(view: View) {
        noSource = true
        updateSourceUi()
    }


    companion object {

        @JvmStatic
        fun newInstance(image: Image): ImageLicenseFragment {
            return ImageLicenseFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.license_information)
                    putString("ooi_id", image.id)
                    // Null when the image has no meta or no license, in which case the fragment
                    // opens with the "none" row checked.
                    putString("current_license_id", image.meta?.license?.id)
                    // A null author name opens with "no author" checked, since onCreateView
                    // derives noAuthor from it.
                    putString("current_author_text", image.meta?.author?.name)
                    putString("current_source_text", image.meta?.source?.name)
                }
            }
        }
    }
}
