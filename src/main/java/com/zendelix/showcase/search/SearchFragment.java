/*
 * Wraps a SearchToolbar in a fragment whose look comes from its arguments, and relays the
 * toolbar's open, close, collapse, menu and query events to a host listener as SearchEvent values.
 * It adds voice search by starting the platform speech recognizer and feeding the first result
 * back into the toolbar. Query text that DeveloperSettings recognises as a secret code is kept
 * from the listener and, on submit, is consumed and cleared. The arrow-only flag is the one
 * argument that can change later, and it is saved and restored across recreation. Public setters
 * act only once the view exists and are ignored before then.
 */
package com.zendelix.showcase.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.List;

public class SearchFragment extends BaseFragment implements SearchToolbar.SearchListener {

    /**
     * COLLAPSED and EXPANDED come from onCollapsedChanged, OPEN and CLOSE from the toolbar opening
     * and closing, and MENU from a navigation request.
     */
    public enum SearchEvent {OPEN, CLOSE, MENU, COLLAPSED, EXPANDED}

    public interface SearchFragmentListener {

        /**
         * Called when a menu item was clicked.
         *
         * @param item The clicked item.
         * @return Whether the click was handled or not.
         */
        boolean onMenuItemSelected(@NonNull MenuItem item);

        void onSearchStateChanged(@NonNull SearchFragment fragment, @NonNull SearchEvent event);

        void onSearchQueryChanged(@NonNull SearchFragment fragment, @Nullable String query);
    }

    /**
     * Request code for the speech recognizer. onActivityResult compares against the same value,
     * 12.
     */
    private static final int REQUEST_SPEECH = 12;

    /**
     * Null until onCreateView. Most public methods check it and do nothing while it is null.
     */
    @Nullable
    private SearchToolbar toolbar;

    /**
     * Checked for null before every use, so events that arrive while there is no listener are
     * dropped.
     */
    @HostScope
    private SearchFragmentListener listener;

    private boolean arrowOnly;

    /**
     * Hint and title are stored only when non-null, which lets onCreateView tell an absent hint
     * from an empty one.
     */
    public static SearchFragment newInstance(
            @Nullable String hintText,
            @Nullable String toolbarTitle,
            boolean arrowOnly,
            boolean darkTheme,
            boolean collapsible) {
        Bundle arguments = new Bundle();
        if (null != hintText) arguments.putString("hint", hintText);
        if (null != toolbarTitle) arguments.putString("toolbar_title", toolbarTitle);
        arguments.putBoolean("arrow_only", arrowOnly);
        arguments.putBoolean("dark_theme", darkTheme);
        arguments.putBoolean("collapsible_search_bar", collapsible);

        SearchFragment instance = new SearchFragment();
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes priority because setArrowOnly can change arrowOnly after creation.
        // The arguments bundle holds only the initial value.
        if (savedInstanceState != null) {
            arrowOnly = savedInstanceState.getBoolean("arrow_only", false);
        } else {
            arrowOnly = getArguments() != null && getArguments().getBoolean("arrow_only", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dark flag picks the theme for the cloned inflater, so the inflated toolbar and its
        // children resolve their attributes against that theme.
        final boolean useDarkTheme = getArguments() != null && getArguments().getBoolean("dark_theme", false);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(),
                useDarkTheme ? R.style.AppThemeDark : com.zendelix.sdk.R.style.AppTheme);
        inflater = inflater.cloneInContext(contextThemeWrapper);

        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_search, inflater, container);

        toolbar = (SearchToolbar) layoutHolder.findView(R.id.search_view);
        toolbar.setImeOptions(EditorInfo.IME_ACTION_DONE);
        toolbar.setArrowOnly(arrowOnly);
        String title = (getArguments() != null) ? getArguments().getString("toolbar_title", null) : null;
        toolbar.setToolbarTitle(title);
        boolean collapsible =
                (getArguments() != null && getArguments().getBoolean("collapsible_search_bar", false));
        toolbar.setCollapsible(collapsible);
        // The hint is applied only if the key exists; otherwise the toolbar keeps its own hint.
        if (getArguments() != null && getArguments().containsKey("hint")) {
            String hint = getArguments().getString("hint", "");
            toolbar.setHint(hint);
        }
        toolbar.setDarkTheme(useDarkTheme);
        // From here on, toolbar callbacks reach this fragment's SearchListener methods.
        toolbar.setListener(this);

        return layoutHolder.getView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the current flag, which may differ from the argument after setArrowOnly.
        outState.putBoolean("arrow_only", arrowOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful result for the speech request is used. Because EXTRA_MAX_RESULTS is 1,
        // the first match is the one kept.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String searchWrd = matches.get(0);
                if (!TextUtils.isEmpty(searchWrd)) {
                    // The text is set on a later main-loop turn rather than inside the result
                    // callback. new Handler() binds to the calling thread's looper.
                    new Handler().post(() -> submitVoiceQuery(searchWrd));
                }
            }
        }
    }

    private void submitVoiceQuery(String query) {
        // Passes true here, whereas setQueryText passes false.
        toolbar.setText(query, true);
    }

    @Override
    public void onVoiceInput() {
        startVoiceRecognition();
    }

    @Override
    public void onCollapsedChanged(boolean collapsed) {
        if (listener != null) {
            listener.onSearchStateChanged(this, collapsed ? SearchEvent.COLLAPSED : SearchEvent.EXPANDED);
        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        // Without a listener, the click counts as unhandled.
        return listener != null && listener.onMenuItemSelected(item);
    }

    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk_now));
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        startActivityForResult(intent, REQUEST_SPEECH);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard using the view's window token before pausing. This is skipped
        // when no view exists.
        InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && getView() != null) {
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        super.onPause();
    }

    @Override
    public void onSearchClosed() {
        // Close is reported only while resumed, so closings during pause or teardown reach no
        // listener.
        if (isResumed() && listener != null) {
            listener.onSearchStateChanged(this, SearchEvent.CLOSE);
        }
    }

    @Override
    public void onQueryChanged(@Nullable String query) {
        // Secret codes are not forwarded as queries, so typing one triggers no search.
        if (DeveloperSettings.isSecretCode(query)) {
            return;
        }

        if (listener != null) {
            listener.onSearchQueryChanged(this, query);
        }
    }

    @Override
    public void onQuerySubmitted(@Nullable String query) {
        DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
        // When the settings handle the text as a secret code, the search collapses and the text is
        // cleared; otherwise only the keyboard is hidden. Missing settings count as not handled.
        if (!(developerSettings != null && developerSettings.handleSecretCode(query))) {
            hideKeyboard();
        } else {
            clearSearchText();
            toolbar.clearText();
        }
    }

    @Override
    public void onNavigationRequested() {
        if (listener != null) {
            listener.onSearchStateChanged(this, SearchEvent.MENU);
        }
    }

    @Override
    public void onSearchOpened() {
        // An open event is dropped while the fragment is detached, being removed, or after its
        // state is saved.
        if (!isDetached() && !isRemoving() && !isStateSaved()) {
            if (listener != null) {
                listener.onSearchStateChanged(this, SearchEvent.OPEN);
            }
        }
    }

    public void setToolbarTitle(@Nullable String title) {
        if (toolbar != null) {
            toolbar.setToolbarTitle(title);
        }
    }

    public void setToolbarSubtitle(@Nullable String subtitle) {
        if (toolbar != null) {
            toolbar.setToolbarSubtitle(subtitle);
        }
    }

    public void setMenuResource(@MenuRes int menuResource) {
        if (toolbar != null) {
            toolbar.inflateMenu(menuResource);
        }
    }

    public void collapseSearch() {
        if (toolbar != null) {
            toolbar.resetMenu();
        }
    }

    @Nullable
    public Menu getActionMenu() {
        return toolbar != null ? toolbar.getActionMenu() : null;
    }

    public void clearSearchText() {
        // Collapses the toolbar only if it is expanded; the text itself is not cleared here.
        if (isExpanded()) {
            toolbar.collapse();
        }
    }

    /**
     * Sets the visibility of the progress indicator of the search toolbar.
     */
    public void setProgressVisible(boolean visible) {
        if (toolbar != null) {
            toolbar.setProgressVisible(visible);
        }
    }

    public void setEditTextWidth(int widthDp) {
        if (toolbar != null) {
            toolbar.setEditTextWidth(widthDp);
        }
    }

    public boolean hasQuery() {
        CharSequence text = toolbar != null ? toolbar.getText() : null;

        // True only when a toolbar exists and holds at least one character.
        return toolbar != null && text != null && text.length() > 0;
    }

    public void setQueryText(@Nullable String query) {
        if (toolbar != null) {
            toolbar.setText(query, false);
        }
    }

    public void requestSearchFocus() {
        if (toolbar != null) {
            // Only clears the toolbar text.
            toolbar.clearText();
        }
    }

    public void resetSearchBar() {
        if (toolbar != null) {
            // Expands the toolbar.
            toolbar.expand();
        }
    }

    /**
     * Updates the field only when the toolbar exists. A call made before onCreateView is therefore
     * lost and does not reach the saved state.
     */
    public void setArrowOnly(boolean arrowOnly) {
        if (toolbar != null) {
            this.arrowOnly = arrowOnly;
            toolbar.setArrowOnly(arrowOnly);
        }
    }

    public boolean isExpanded() {
        return toolbar != null && !toolbar.isCollapsed();
    }

    public boolean isSearchVisible() {
        // True only when the toolbar exists and is collapsed. With a toolbar this is the inverse
        // of isExpanded; without one, both return false.
        return toolbar != null && toolbar.isCollapsed();
    }
}
