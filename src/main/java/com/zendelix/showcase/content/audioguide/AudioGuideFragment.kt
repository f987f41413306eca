/*
 * Shows audio guide OOIs in a padded list, with no ads, loading them by id through a
 * fragment-scoped DetailedDataSource view model and displaying them with AudioGuideAdapter. The
 * Builder packs an id-list data source and an empty-view configuration into the arguments Bundle
 * under fixed keys. An image tap travels from the row to the adapter's listener, then to this
 * fragment's OnItemClickListener, which receives both the fragment and the item. For transitions,
 * getSharedElements finds the on-screen row for a passed OOI by id and collects that row's shared
 * views.
 */
package com.zendelix.showcase.content.audioguide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.OoiListFragment
import com.zendelix.showcase.content.SelectionAdapter
import com.zendelix.showcase.content.comment.CommentItemView
import com.zendelix.showcase.content.snippet.query.IdListOoiDataSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.framework.BaseFragment.FragmentDependency
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.viewmodel.DetailedDataSource
import com.zendelix.showcase.viewmodel.IdentifiableListViewModel

class AudioGuideFragment : OoiListFragment<OoiDetailed, SelectionAdapter<OoiDetailed>>(), ImageKeys.SharedElementProvider {

    interface OnItemClickListener {
        fun onItemClick(fragment: AudioGuideFragment, item: OoiDetailed)
    }

    class Builder {

        private var ooiDataSource: OoiDataSource? = null
        private var emptyViewConfiguration: EmptyViewConfiguration? = null

        /**
         * A null list is passed unchanged into IdListOoiDataSource.
         */
        fun setDataSourceIds(ooiIdList: List<String>?): Builder {
            ooiDataSource = IdListOoiDataSource(ooiIdList)
            return this
        }

        fun setEmptyViewConfiguration(configuration: EmptyViewConfiguration): Builder {
            emptyViewConfiguration = configuration
            return this
        }

        /**
         * Any value that was never set is stored as a null parcelable under its key.
         */
        fun buildArguments(): Bundle {
            val arguments = Bundle()

            arguments.putParcelable("ooi_data_source", ooiDataSource)
            arguments.putParcelable("empty_view_configuration", emptyViewConfiguration)

            return arguments
        }

        fun build(): AudioGuideFragment {
            return AudioGuideFragment().also {
                it.arguments = buildArguments()
            }
        }
    }

    @FragmentDependency
    private var listener: OnItemClickListener? = null

    override fun shouldShowAds() = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The padding has to be applied after super creates the view hierarchy that holds
        // recyclerView.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Add some padding only
        run {
            val context = requireContext()
            val padding = DisplayUtils.dpToPx(context, 16f).toInt()
            // Applies 16 dp converted to pixels on all four sides.
            recyclerView.setPadding(padding, padding, padding, padding)
        }

        return view
    }

    override fun createDataSource(): IdentifiableListViewModel<OoiDetailed> {
        // Scoped to this fragment, so the same view model instance is returned for as long as the
        // fragment's store lives.
        return ViewModelProvider(this)[DetailedDataSource::class.java]
    }

    override fun createAdapter(): SelectionAdapter<OoiDetailed> {
        return createAudioGuideAdapter()
    }

    protected fun createAudioGuideAdapter(): AudioGuideAdapter {
        return AudioGuideAdapter(this).also {
            // Bridges the adapter-level click to the fragment listener. When no listener has been
            // set, taps are dropped.
            it.setItemClickListener(object : AudioGuideAdapter.OnAdapterItemClickListener {
                override fun onItemClick(item: OoiDetailed) {
                    listener?.onItemClick(this@AudioGuideFragment, item)
                }
            })
        }
    }

    override fun getSharedElements(vararg extras: Any): MutableList<Pair<View, String>> {
        val list = ArrayList<Pair<View, String>>()

        // Returns an empty list unless the view exists and exactly one OoiDetailed was passed.
        if (recyclerView == null || extras.size != 1 || extras[0] !is OoiDetailed) {
            return list
        }

        val passedId = (extras[0] as OoiDetailed).id

        // The cast relies on createAdapter returning an AudioGuideAdapter. A position of -1 means
        // the id is not in the list.
        val position = (adapter as AudioGuideAdapter).indexOfId(passedId)
        if (position != -1) {
            // findViewByPosition returns null for rows that are not laid out, such as ones
            // scrolled off screen, and the list then stays empty.
            val viewHolder = recyclerView.layoutManager?.findViewByPosition(position)
            // Shared elements are added only when the found view is a CommentItemView. Any other
            // view leaves the list empty.
            if (viewHolder is CommentItemView) {
                viewHolder.getSharedElements(extras[0] as OoiDetailed)
                    .let { list.addAll(it) }
            }
        }

        return list
    }

    // region Fragment injections

    fun setListener(listener: OnItemClickListener) {
        // Stores the receiver for item clicks that are forwarded from createAudioGuideAdapter.
        this.listener = listener
    }

    // endregion
    companion object 
}
