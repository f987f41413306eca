/*
 * Builds a user search screen. onCreate makes the view model and the adapter from the fragment
 * arguments. onCreateView wires up the list, the search field and the done button, and
 * onViewCreated passes each search result state to the adapter. Every edit of the search text
 * calls the view model's search, and its results come back through the LiveData observer. Done
 * publishes the adapter's selected ids and pops the fragment off the parent's back stack.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.viewmodel.UserSuggestViewModel

/**
 * Searches community users and hands the checked ids back to the opener as the fragment result
 * [REQUEST_KEY] with the string array [RESULT_SELECTED_USER_IDS]. The ids given to [newInstance]
 * are already taken: checking one of them shows the given message instead.
 */
class UserPickerFragment : ModuleFragment() {

    private lateinit var viewModel: UserSuggestViewModel
    private lateinit var adapter: UserPickerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the search state survives a configuration change but is
        // cleared when the fragment is finally destroyed.
        viewModel = ViewModelProvider(this).get(UserSuggestViewModel::class.java)
        // Created in onCreate rather than onCreateView, so the adapter and the selection it holds
        // outlive a recreated view.
        adapter = UserPickerAdapter(this).apply {
            setDisabledIds(arguments?.getStringArrayList(ARG_DISABLED_IDS))
            // getInt gives 0 for a missing argument, and takeIf turns 0 into null, so a missing or
            // zero resource means no message.
            errorMessageResId = arguments?.getInt(ARG_ERROR_MESSAGE)?.takeIf { it != 0 }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_user_picker, container, false)

        val list = view.findViewById<RecyclerView>(R.id.user_picker_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.addItemDecoration(adapter.createHeaderDecoration(requireContext()))

        view.findViewById<EditText>(R.id.user_picker_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is searched as an empty string; every change to the text starts
                // one search.
                viewModel.search(s?.toString() ?: "")
            }
        })

        view.findViewById<Button>(R.id.user_picker_done).setOnClickListener { onDone() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observes with the view's lifecycle, so updates stop once the view is destroyed and never
        // reach a detached list.
        viewModel.results.observe(viewLifecycleOwner) { state ->
            adapter.setSuggestions(state.userSuggest.suggestions, state.userSuggest.preparedHeaders)
        }
    }

    private fun onDone() {
        // The result is set before the pop; the parent's fragment manager hands it to the listener
        // registered under REQUEST_KEY.
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(RESULT_SELECTED_USER_IDS to adapter.getSelectedIds().toTypedArray())
        )
        parentFragmentManager.popBackStack()
    }

    companion object {
        const val REQUEST_KEY = "user_picker_fragment_selected_user_ids"
        const val RESULT_SELECTED_USER_IDS = "selected_user_ids"
        private const val ARG_DISABLED_IDS = "disabled_ids"
        private const val ARG_ERROR_MESSAGE = "error_message"

        /**
         * The ids are copied into an ArrayList because the bundle stores string array lists, and
         * onCreate reads them back with getStringArrayList. An errorMessage of 0 means no message.
         */
        @JvmStatic
        fun newInstance(disabledIds: List<String>, @StringRes errorMessage: Int): UserPickerFragment {
            return UserPickerFragment().apply {
                arguments = bundleOf(
                    ARG_DISABLED_IDS to ArrayList(disabledIds),
                    ARG_ERROR_MESSAGE to errorMessage
                )
            }
        }
    }
}
