/*
 * A fragment that lists documents as text rows, followed by a trailing "add document" row. It
 * never edits its own list; changes arrive only through setDocuments. Tapping the add row checks
 * for a signed-in user, then starts a content picker for PDFs, and onActivityResult passes the
 * picked URI to the DocumentListener. Tapping a document opens a dialog tagged with that
 * document's id, and onButtonClick maps the chosen item to VIEW or REMOVE for the listener. The
 * list is saved to instance state without the add-row null and restored in onCreate.
 */
package com.zendelix.showcase.content.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.adapter.DividerDecoration
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper

class EditDocumentsFragment : BaseFragment(), ImageKeys.SharedElementProvider, AlertDialogFragment.OnButtonClickListener {
    /**
     * Null until onCreateView runs, so getSharedElements must handle its absence.
     */
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: DocumentAdapter
    @field:BaseFragment.Listener
    private var listener: DocumentListener? = null

    /**
     * The adapter is created here, so setDocuments must not be called before onCreate; before that
     * the lateinit adapter is not initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            adapter = DocumentAdapter()
            if (savedInstanceState != null) {
                val documents = BundleUtils.getDocuments(savedInstanceState, KEY_DOCUMENTS)
                setDocuments(documents)
            }
        } else {
            // Thrown when the fragment has no arguments bundle, which newInstance always supplies.
            throw IllegalArgumentException("Can not be started without images parameter")
        }
    }

    /**
     * Replaces the whole list. The adapter adds the trailing add row itself, so callers pass only
     * real documents.
     */
    fun setDocuments(documents: List<Document>) {
        adapter.replaceDocuments(documents)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewHolder = LayoutHolder.inflate(R.layout.fragment_edit_documents,
                inflater, container)
        val textTitle = viewHolder.findView<TextView>(R.id.text_title)
        TextViewUtils.setTextOrHide(textTitle, arguments?.getString(ARG_HEADER_TITLE))
        recyclerView = viewHolder.findView(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(DividerDecoration(DividerConfig.builder()
                .setDrawLast(true)
                .build(requireContext())))
        // Rebinds every row, including documents set before this view existed.
        adapter.notifyDataSetChanged()
        return viewHolder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only real documents are stored; on restore, replaceDocuments appends the add-row null
        // again.
        BundleUtils.putDocuments(outState, KEY_DOCUMENTS, adapter.getNonNullDocuments())
    }

    /**
     * The dialog comes from showDocumentMenu, whose tags carry the document id. Index 0 is View
     * and 1 is Delete, matching the item order there; any other index, or a missing id, is
     * ignored.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            "update_document_dialog" -> {
                val id = fragment.getTags()?.getOrNull(0)
                if (id != null) {
                    when (which) {
                        0 -> listener?.onDocumentAction(this, id, DocumentAction.VIEW)
                        1 -> listener?.onDocumentAction(this, id, DocumentAction.REMOVE)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PICK_PDF -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A result without an Intent or URI is dropped without notifying the listener.
                    val uri = data?.data ?: return
                    listener?.onDocumentPicked(this, uri)
                }
            }
        }
    }

    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val list = mutableListOf<Pair<View, String>>()

        // Returns an empty list if there is no view yet or the layout manager is not linear.
        val layoutManager = (recyclerView?.layoutManager as? LinearLayoutManager) ?: return emptyList()
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()

        // Only rows that are laid out and have a transition name are included.
        for (i in first..last) {
            val child = layoutManager.findViewByPosition(i) ?: continue
            ViewCompat.getTransitionName(child)?.let { transitionName ->
                list += Pair.create(child, transitionName)
            }
        }

        return list
    }

    interface DocumentListener {
        fun onDocumentPicked(fragment: EditDocumentsFragment, uri: Uri)
        fun onDocumentAction(fragment: EditDocumentsFragment, id: String, action: DocumentAction)
    }

    enum class DocumentAction {
        VIEW, REMOVE
    }

    private inner class DocumentAdapter : RecyclerView.Adapter<DocumentViewHolder>() {

        // The trailing null entry is shown as the "add document" row
        private val documents = mutableListOf<Document?>(null)

        /**
         * Resolved from the theme on the first bind and cached for every later row; 0 clears the
         * background if the attribute cannot be resolved.
         */
        private var backgroundResId: Int? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
            // Each row is a plain TextView built in code at 16sp with 16dp padding on every side,
            // so every view type uses the same holder.
            val textView = TextView(parent.context)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = DisplayUtils.dpToPixelSize(requireContext(), 16f)
            textView.setPaddingRelative(padding, padding, padding, padding)
            textView.layoutParams = layoutParams
            return DocumentViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: DocumentViewHolder, position: Int) {
            if (backgroundResId == null) {
                val typedValue = TypedValue()
                viewHolder.textView.context.theme
                      .resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                backgroundResId = typedValue.resourceId
            }
            viewHolder.textView.setBackgroundResource(backgroundResId ?: 0)

            val document = documents[position]
            // A null entry is the add row: centered link-colored text.
            if (document == null) {
                viewHolder.textView.setText(R.string.add_document)
                viewHolder.textView
                      .setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__link))
                viewHolder.textView.gravity = Gravity.CENTER_HORIZONTAL
            } else {
                // Untitled documents fall back to a placeholder string filled with the document
                // id.
                viewHolder.textView.text = document.title
                      ?: PlaceholderBuilder.ofResource(requireContext(), R.string.document_value)
                      .putValue(document.id).text
                viewHolder.textView
                      .setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
                viewHolder.textView.gravity = Gravity.START
            }
            if (document == null) {
                viewHolder.textView
                      .setOnClickListener {
                          // The picker starts only for a signed-in user; otherwise the community
                          // dialog is shown with the "login_dialog" tag.
                          MembershipGate.observeHasUser(this@EditDocumentsFragment) { isLoggedIn ->
                              if (isLoggedIn) {
                                  startActivityForResult(IntentFactory.createGetContentIntent("", "application/pdf"),
                                        REQUEST_CODE_PICK_PDF)
                              } else {
                                  NavigationHelper.showCommunityDialog(this@EditDocumentsFragment,
                                        tag = "login_dialog")
                              }
                          }
                      }
            } else {
                viewHolder.textView.setOnClickListener { view: View? ->
                    showDocumentMenu(document)
                }
            }
        }

        override fun getItemCount(): Int {
            return documents.size
        }

        /**
         * The item order and the id tag set here are what onButtonClick depends on; reordering the
         * items would swap View and Delete.
         */
        private fun showDocumentMenu(document: Document) {
            val items: MutableList<String> = ArrayList()
            items.add(getString(R.string.view))
            items.add(getString(R.string.delete))
            val dialog = AlertDialogFragment.builder()
                  .setTitle(getString(R.string.image_choose))
                  .setNegativeButton(getString(R.string.cancel))
                  .setItems(items)
                  .setTags(CollectionUtils.wrap(document.id))
                  .setCancelableOnTouchOutside(true)
                  .setCancelable(true)
            showDialog(dialog.create(),
                  "update_document_dialog")
        }

        fun getNonNullDocuments(): List<Document> {
            // filter drops the add-row null, and the cast to a non-null list is unchecked.
            return documents.filter { document -> document != null } as List<Document>
        }

        /**
         * Snapshots the old rows, then rebuilds the list with one trailing null. For example, old
         * [A, null] and new [A, B] become [A, B, null], and DiffUtil dispatches a single insert at
         * position 1. An empty input leaves only the add row, size 1, which triggers a full
         * refresh. Any null inside the input would also render as an add row.
         */
        fun replaceDocuments(documents: List<Document?>) {
            val old = this.documents.toList()
            this.documents.clear()
            this.documents.addAll(documents)
            this.documents.add(null)
            if (this.documents.size == 1) {
                notifyDataSetChanged()
            } else {
                DiffUtil.calculateDiff(DocumentDiffCallback(old))
                      .dispatchUpdatesTo(this)
            }
        }

        /**
         * Compares the old snapshot with the outer documents list, which replaceDocuments has
         * already replaced. Identity is Document equality, and the trailing nulls match each
         * other.
         */
        private inner class DocumentDiffCallback(private val oldList: List<Document?>) : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return documents.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition] == documents[newItemPosition]
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Contents count as equal exactly when items match, so DiffUtil reports only
                // inserts, removes and moves, never change-only updates.
                return areItemsTheSame(oldItemPosition, newItemPosition)
            }
        }
    }

    private class DocumentViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    companion object {
        private const val ARG_HEADER_TITLE = "header_title"
        private const val KEY_DOCUMENTS = "documents"
        /**
         * Matched in onActivityResult to recognise the PDF picker's result.
         */
        private const val REQUEST_CODE_PICK_PDF = 1

        @JvmStatic
        fun newInstance(headerTitle: String?): EditDocumentsFragment {
            val arguments = Bundle()
            arguments.putString(ARG_HEADER_TITLE, headerTitle)

            val fragment = EditDocumentsFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
