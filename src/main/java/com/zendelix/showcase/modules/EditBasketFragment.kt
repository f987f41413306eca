/*
 * Provides the edit screen for a Basket: newInstance packs an optional id into the arguments,
 * onCreateView wires the long-text field and publish switch to the view model, and bindDetailed
 * fills them from each basket it is given. Edits flow back through viewModel.update, while the id
 * from the arguments and the loaded basket's id together decide whether the title and delete
 * controls are allowed. The first bind also adds a child SnippetGalleryFragment listing the
 * basket's entries, and tapping that gallery opens a full-length list of the same entries.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.viewmodel.BasketViewModel2
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.orNewBuilder

/**
 * [EditBasketFragment] allows to edit a [Basket] OOI.
 */
class EditBasketFragment : OoiEditModule<Basket, Basket.Builder>(),
    SnippetGalleryFragment.SnippetGalleryListener {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String? = null) = EditBasketFragment().apply {
            // The "ooi_id" key is only written when ooiId is non-null, so a new basket has no id
            // argument and titleEditable and deleteEnabled read null for it.
            val bundle = Bundle().apply {
                putInt("module_title_id", R.string.newList)
                ooiId?.also { putString("ooi_id", it) }
            }
            arguments = bundle
        }
    }

    private var editText: EditText? = null

    private var publishSwitch: Switch? = null

    override val titleEditable: Boolean get() {
        // The title is editable only when neither the argument id nor the loaded basket's id is
        // accepted by asBasketId; a non-null result from either one locks it.
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null &&
                BasketsRepository.BasketId.asBasketId(viewModel.data.value?.id) == null
    }

    override val deleteEnabled: Boolean get() {
        // Uses the same test as titleEditable, so the delete control and title editing are always
        // allowed or denied together; change both if the rule changes.
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null &&
                BasketsRepository.BasketId.asBasketId(viewModel.data.value?.id) == null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun openGeometryEditor() {
        // Nothing to do.
    }

    override fun createViewModel(): EditOoiViewModel<Basket, Basket.Builder> {
        // The unchecked cast assumes BasketViewModel2 is an EditOoiViewModel of Basket and
        // Basket.Builder; ViewModelProvider(this) ties the instance to this fragment.
        return ViewModelProvider(this).get(BasketViewModel2::class.java) as EditOoiViewModel<Basket, Basket.Builder>
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        editText = layoutHolder.findView<EditText>(R.id.edit_text_long)
        addTextWatcher(editText, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                // Each debounced edit sets only longText on a builder made from the current texts,
                // then stores the rebuilt texts on the basket.
                viewModel.update { basket ->
                    texts(orNewBuilder(basket.texts).longText(editable.toString()).build())
                }
            }
        })

        publishSwitch = layoutHolder.findView<Switch>(R.id.switch_publish)
        addCompoundButtonListener(publishSwitch, createPublishSwitchListener())

        // With community disabled, the switch and its header are hidden but the switch listener
        // stays attached.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE

            layoutHolder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return layoutHolder.view
    }

    override fun bindDetailed(basket: Basket?) {
        if (basket != null) {
            setupTitleEdit()
            setupDeleteButton()

            TextViewUtils.setTextIfUnfocused(editText, basket.texts?.long)

            // A basket with no meta, or any state other than PUBLISHED, shows the switch off.
            publishSwitch?.isChecked = basket.meta?.workflow == Meta.WorkflowState.PUBLISHED
            if (resources.getBoolean(R.bool.dms__enabled)) {
                // Only non-owned baskets with DMS enabled are restricted: the switch works only if
                // the permissions contain PUBLISH, and missing meta or permissions disables it;
                // otherwise isEnabled is left as it was.
                if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(basket)) {
                    publishSwitch?.isEnabled = basket.meta?.permissions?.contains(Permission.PUBLISH) ?: false
                }
            }

            // bindDetailed can run many times, so the tag lookup keeps the gallery from being
            // added twice; it previews at most 5 entries with a delete menu.
            if (childFragmentManager.findFragmentByTag("item_snippets_fragment") == null && isFragmentSafe(this)) {
                childFragmentManager.beginTransaction()
                    .add(
                        R.id.edit_basket_items_fragment_container,
                        SnippetGalleryFragment.builder()
                            .setHeaderTitle(getString(R.string.list_entries))
                            .setShowButton(true)
                            .setAutoHideIfEmpty(true)
                            .setBundleFactory(
                                SnippetListFragment.showAdView()
                                    .setMaxVisibleCount(5)
                                    .setBasketId(basket.id)
                                    .setBackgroundColorResId(R.color.oa_white)
                                    .setItemPadding(intArrayOf(0, 0, 0, 0))
                                    .setEmptyViewConfiguration(
                                        EmptyViewConfiguration.builder()
                                            .setTitle(getString(R.string.list_empty_title))
                                            .setHint(getString(R.string.list_empty_text))
                                            .build(),
                                    )
                                    .setMenuIds(*intArrayOf(R.menu.delete_menu))
                            )
                            .build(),
                        "item_snippets_fragment"
                    )
                    .commit()
            }
        }
    }

    override fun onGalleryClick(fragment: SnippetGalleryFragment) {
        // Without a loaded basket id there is nothing to list, so the click is ignored.
        val basketId = viewModel.data.value?.id ?: return

        val snippetFactory = SnippetListFragment.showAdView()
            .setMaxVisibleCount(Int.MAX_VALUE)
            .setBasketId(basketId)
            .setBackgroundColorResId(R.color.oa_white)
            .setEmptyViewConfiguration(
                EmptyViewConfiguration.builder()
                    .setTitle(getString(R.string.list_empty_title))
                    .setHint(getString(R.string.list_empty_text))
                    .build(),
            )
            .setMenuIds(*intArrayOf(R.menu.delete_menu))

        hostCallbacks.showFragment(
            OoiListModuleFragment.newInstance(
                getString(R.string.edit),
                snippetFactory
            ), null
        )
    }

    override val staticMapEnabled: Boolean get() {
        // NOP
        return false
    }

    override val contentLayoutRes: Int get() {
        return R.layout.layout_edit_basket
    }
}
