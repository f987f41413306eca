/*
 * Shows the user's private zones in a grid and handles deleting them. The fragment observes the
 * user from PrivateZoneViewModel, and each emission replaces the adapter's zone list. A delete
 * request from the adapter opens a confirmation dialog that carries the zone index. The positive
 * button then sends that index to removeZone. On the first load of a fresh fragment with no zones,
 * it opens EditPrivateZoneFragment directly.
 */
package com.zendelix.showcase.settings.privatezones

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.PrivateZoneViewModel
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.adapter.DividerDecoration
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

class PrivateZonesFragment : ModuleFragment(), Observer<User?>, AlertDialogFragment.OnButtonClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): PrivateZonesFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.title_privacy_privacyZones)
            // The menu id is passed in the arguments next to the title.
            bundle.putInt("module_toolbar_menu_id", R.menu.create_private_zone_menu)
            val fragment = PrivateZonesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var adapter: PrivateZonesAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * True only until the first user emission, and only when the fragment was not restored from
     * saved state.
     */
    private var firstLoad = true

    private lateinit var viewModel: PrivateZoneViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(PrivateZoneViewModel::class.java)
        // After a recreation such as rotation, savedInstanceState is non-null, so the editor does
        // not open again.
        firstLoad = savedInstanceState == null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each user emission goes through onChanged into bindUser.
        viewModel.getUser().observe(lifecycleOwner, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_private_zones_module, inflater, container)

        bindToolbar(layoutHolder.findView(R.id.toolbar))
        recyclerView = layoutHolder.findView(com.zendelix.skyline.R.id.recycler_view)
        adapter = PrivateZonesAdapter(requireActivity())
        // The adapter is created first, so the grid starts with the adapter's column count.
        recyclerView?.layoutManager = GridLayoutManager(requireContext(), adapter?.columnCount ?: 1)
        recyclerView?.addItemDecoration(DividerDecoration(DividerConfig.builder().setThickness(4).build(requireContext()), *arrayOf<Int>()))

        // The adapter reports a position, and deletion waits for the dialog's confirmation.
        adapter?.deleteListener = PrivateZonesAdapter.DeleteListener { index: Int -> confirmDelete(index) }
        recyclerView?.adapter = adapter

        // This passes the newly inflated layout, as the fragment's view is still null inside
        // onCreateView.
        markInsetsApplied(layoutHolder.view)

        return layoutHolder.view
    }

    private fun confirmDelete(index: Int) {
        showDialog(AlertDialogFragment.builder()
                .title(getString(R.string.delete_from_account))
                .message(getString(R.string.delete_privacy_zone))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .items(listOf(index.toString()))
                .build(),
                "delete_private_zone_tag")
    }

    fun bindUser(user: User?) {
        // A null user or missing settings shows an empty grid.
        adapter?.updateZones(user?.accountSettings?.privateZones ?: listOf())

        // On first load, open the editor if there are no private zones
        if (firstLoad && !(user?.accountSettings?.privateZones?.isNotEmpty() ?: false)) {
            hostCallbacks.showFragment(EditPrivateZoneFragment.newInstance(), null)
        }
        // Cleared after the first emission, so later updates never reopen the editor, even when
        // removing the last zone leaves the list empty.
        firstLoad = false
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is matched by the tag it was shown with in confirmDelete.
        when (fragment.tag) {
            "delete_private_zone_tag" -> {
                fragment.dismiss()
                // Any other button only dismisses the dialog, and nothing is removed.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    fragment.tags?.firstOrNull()?.run {
                        viewModel.removeZone(this.toInt())
                    }
                }
            }
        }
    }

    override fun onChanged(t: User?) {
        bindUser(t)
    }
}
