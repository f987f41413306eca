/*
 * A search bar view that combines a text field, a navigation icon that morphs between menu and
 * arrow, one extra icon for clear or voice input, a progress bar and an internal Toolbar for menu
 * items. Focus on the text field drives most state: gaining focus shows the keyboard, turns the
 * icon into an arrow and reports onSearchOpened, and losing focus reverses this. updateState
 * recomputes which of clear, mic or menu is visible from the focus flag, the text length, the
 * progress bar and the menu. In collapsible mode an extra menu item's visibility is the collapsed
 * flag, and the collapsed bar shows a title instead of the text field. A SavedState keeps
 * arrowOnly, collapsible, title and subtitle across recreation.
 */
package com.zendelix.showcase.framework.views;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Property;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

import java.util.List;

public class SearchToolbar extends RelativeLayout {

    /**
     * Holds the menu items and, when collapsed, the title and subtitle.
     */
    private Toolbar toolbar;
    private ImageView navigationImage;
    /**
     * Shows either the clear icon or the microphone icon, chosen in updateState.
     */
    private ImageView additionalImage;
    private ProgressBar progressBar;

    private SearchListener listener;

    /**
     * Set once in init, so a speech recognizer installed later is not seen until the view is
     * created again.
     */
    private boolean speechAvailable;
    private SearchToolbarEditText searchEditText;

    /**
     * Mirrors the text field's focus and is only changed in onFocusChanged.
     */
    private boolean focused;
    /**
     * Cleared by the first back press and set again by touching the focused field, so back presses
     * alternate between ending input and collapsing.
     */
    private boolean inputActive;
    /**
     * When true, the navigation icon stays an arrow whatever the focus.
     */
    private boolean arrowOnly;
    private ArrowDrawable arrowDrawable;

    private boolean collapsible;
    /**
     * Kept even while expanded, because setCollapsed(true) reads it when it shows the title.
     */
    private String toolbarTitle;
    private String toolbarSubtitle;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Order matters: the layout must be inflated before any findViewById, and the arrow drawable
     * must be set up before the listeners can animate it.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_search_toolbar, this);
        toolbar = findViewById(R.id.internal_toolbar);
        // 72dp is converted to pixels for the screen density before it is used as the title's
        // start margin.
        toolbar.setTitleMarginStart(DisplayUtils.dpToPixelSize(context, 72f));
        LayoutTransition layoutTransition = new LayoutTransition();
        setLayoutTransition(layoutTransition);
        setClickable(true);

        PackageManager packageManager = context.getPackageManager();
        // The flag is true when at least one activity can handle the speech recognition intent.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        speechAvailable = activities.size() > 0;

        focused = false;
        inputActive = false;
        arrowOnly = false;

        navigationImage = findViewById(R.id.image_navigation);
        additionalImage = findViewById(R.id.image_additional);
        searchEditText = findViewById(R.id.search_edit_text);
        progressBar = findViewById(R.id.progress_bar);

        arrowDrawable = new ArrowDrawable(context);
        // Reads the theme's icon color. Without that attribute the default 0 yields a transparent
        // arrow. The TypedArray must be recycled after use.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.theme_toolbar_icon_color});
        int color = a.getColor(0, 0);
        arrowDrawable.setColor(color);
        a.recycle();

        // Bar sizes are given in dp and converted so that the icon scales with density.
        arrowDrawable.setBarThickness(DisplayUtils.dpToPx(context, 1.9f));
        arrowDrawable.setBarLength(DisplayUtils.dpToPx(context, 18f));
        arrowDrawable.setGapSize(DisplayUtils.dpToPx(context, 3.1f));

        navigationImage.setImageDrawable(arrowDrawable);
        navigationImage.setContentDescription(getContext().getString(R.string.accessibility_menu));

        navigationImage.setOnClickListener(this::onNavigationClick);

        additionalImage.setOnClickListener(this::onAdditionalClick);

        searchEditText.setEllipsize(TextUtils.TruncateAt.END);
        searchEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_24dp, 0, 0, 0);
        // Runs for typed and for programmatic changes alike, so clearText and setText also reach
        // onQueryChanged.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every change so that the icon switches between mic and clear as soon
                // as the length moves between zero and nonzero.
                updateState();
                if (listener != null) {
                    listener.onQueryChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEditText.setOnEditorActionListener(this::onEditorAction);
        searchEditText.setOnFocusChangeListener(this::onFocusChanged);
        searchEditText.setOnTouchListener(this::onEditTouch);
        searchEditText.setOnKeyPreImeListener(this::handleKeyPreIme);

        // At this point nothing is focused, so this leaves the clear and mic states out, and the
        // toolbar shows only if a menu has visible items.
        updateState();

        // Takes android:hint from the XML attributes; when it is missing, the field keeps its own
        // hint.
        if (attrs != null) {
            TypedArray hintArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            String hint = hintArray.getString(0);
            if (hint != null) {
                searchEditText.setHint(hint);
            }
            hintArray.recycle();
        }

        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
    }

    /**
     * While searching or expanded, the icon acts as back and collapses the bar. Otherwise it acts
     * as a menu button for the listener. Without collapsible, collapse only clears focus.
     */
    private void onNavigationClick(View view) {
        if (focused || (collapsible && !isCollapsed())) {
            collapse();
        } else if (listener != null) {
            listener.onNavigationRequested();
        }
    }

    private void onAdditionalClick(View view) {
        // updateState makes the toolbar visible only in the branch where this image is invisible,
        // so such a click is ignored.
        if (toolbar.getVisibility() == View.VISIBLE) {
            return;
        }

        // Both checks run again at click time, because the progress bar or the text may have
        // changed since the icon was set.
        if (shouldShowClear()) {
            clearText();
        } else if (shouldShowVoice()) {
            if (listener != null) {
                listener.onVoiceInput();
            }
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of these four keyboard actions submits the current text. The event is consumed even
        // without a listener. Other actions, such as NEXT, return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onQuerySubmitted(v.getText().toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Focus gain forces the keyboard open, and loss hides it using this view's window token.
     * updateState runs last, so the clear or mic choice sees the new focused value.
     */
    private void onFocusChanged(View view, boolean focusIn) {
        if (focusIn) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            // With arrowOnly the icon is already an arrow, so both the animation and the
            // description change are skipped.
            if (!arrowOnly) {
                arrowDrawable.animateToArrow();
                navigationImage.setContentDescription(getContext().getString(R.string.back));
            }

            if (collapsible) {
                toolbar.clearFocus();
            }

            focused = true;
            inputActive = true;

            if (listener != null) {
                listener.onSearchOpened();
            }
        } else {
            if (!arrowOnly) {
                arrowDrawable.animateToMenu();
                navigationImage.setContentDescription(getContext().getString(R.string.accessibility_menu));
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

            focused = false;
            inputActive = false;

            if (listener != null) {
                listener.onSearchClosed();
            }
        }

        updateState();
    }

    /**
     * A touch on the focused field sets inputActive again, so the next back press only ends input
     * again. Returning false lets the field handle the touch as usual.
     */
    private boolean onEditTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focused) {
                    inputActive = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Calling performClick on ACTION_UP keeps the click path working for accessibility
                // services.
                view.performClick();
                break;
        }
        return false;
    }

    // The first back press only ends the text input, a further one collapses the search
    private boolean handleKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release counts, and only while focused. The first press returns false, so
        // the event goes on its default way and the keyboard can close.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && focused) {
            if (inputActive) {
                inputActive = false;
            } else if (isOnScreen()) {
                collapse();
                return true;
            }
        }
        return false;
    }

    public void setImeOptions(int imeOptions) {
        if (searchEditText != null) {
            searchEditText.setImeOptions(imeOptions);
        }
    }

    public void setDarkTheme(boolean darkTheme) {
        if (darkTheme) {
            searchEditText.setHintTextColor(getResources().getColor(R.color.oa_gray_9f));
            searchEditText.setTextColor(getResources().getColor(R.color.oa_white));
        } else {
            // Keeps the RGB of the app bar text color and sets its alpha to 0x80, which is about
            // half opacity. For example, 0xFF336699 becomes 0x80336699. The & is applied before
            // the |.
            searchEditText.setHintTextColor(getResources().getColor(R.color.customer_colors__app_bar_text) & 0xffffff | 0x80000000);
            searchEditText.setTextColor(getResources().getColor(R.color.customer_colors__app_bar_text));
        }
    }

    // Title and Subtitle

    public void setToolbarTitle(String toolbarTitle) {
        // Always stored, but written to the toolbar only while collapsed, because the expanded bar
        // clears its title.
        this.toolbarTitle = toolbarTitle;
        if (collapsible && isCollapsed()) {
            toolbar.setTitle(toolbarTitle);
        }
    }

    public void setToolbarSubtitle(String toolbarSubtitle) {
        this.toolbarSubtitle = toolbarSubtitle;
        if (collapsible && isCollapsed()) {
            toolbar.setSubtitle(toolbarSubtitle);
        }
    }

    /**
     * Checks only the top-left corner against the display size, with both bounds inclusive. A view
     * at x = width still counts as on screen.
     */
    private boolean isOnScreen() {
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);
        final int height = getResources().getDisplayMetrics().heightPixels;
        final int width = getResources().getDisplayMetrics().widthPixels;
        return locationOnScreen[0] >= 0 && locationOnScreen[0] <= width && locationOnScreen[1] >= 0 && locationOnScreen[1] <= height;
    }

    // Status

    private boolean shouldShowClear() {
        // A visible progress bar rules out both icons. Clear needs text and voice needs an empty
        // field, so at most one of them holds.
        return progressBar.getVisibility() == View.GONE && focused && searchEditText.length() > 0;
    }

    private boolean shouldShowVoice() {
        return progressBar.getVisibility() == View.GONE && focused && searchEditText.length() == 0;
    }

    private boolean hasVisibleMenuItems() {
        return progressBar.getVisibility() == View.GONE && toolbar.getMenu() != null && toolbar.getMenu().hasVisibleItems();
    }

    // Menu

    public void inflateMenu(@MenuRes int menuRes) {
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            if (collapsible) {
                toolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
        }
        toolbar.inflateMenu(menuRes);
        updateState();
    }

    public void resetMenu() {
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            if (collapsible) {
                toolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
        }
        updateState();
    }

    /**
     * Returns null when there are no items. In collapsible mode the collapse item counts as one.
     */
    public Menu getActionMenu() {
        return ((toolbar != null) && (toolbar.getMenu() != null) && (toolbar.getMenu().size() > 0)) ?
                toolbar.getMenu() : null;
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // The collapse item toggles the state. Any other item goes to the listener, and false
        // means nobody handled it.
        if (collapsible && item.getItemId() == R.id.search_toolbar_collapse_item) {
            setCollapsed(!isCollapsed());
            return true;
        } else if (listener != null && listener.onMenuItemSelected(item)) {
            return true;
        }
        return false;
    }

    // Collapse / Expand

    public boolean isCollapsed() {
        if (!collapsible) {
            return false;
        }
        // The collapsed state is not a separate field: it is the visibility of the collapse menu
        // item.
        return toolbar.getMenu().findItem(R.id.search_toolbar_collapse_item).isVisible();
    }

    /**
     * The listener is notified on every call, even if the state has not changed.
     */
    private void setCollapsed(boolean collapsed) {
        if (!collapsible) {
            return;
        }
        if (collapsed) {
            // A nonempty query becomes the title and can be tapped to expand. With an empty query
            // the stored title is shown, and the title is not clickable.
            if (searchEditText.getText() != null && searchEditText.getText().length() > 0) {
                toolbar.setTitle(searchEditText.getText());
                toolbar.setOnClickListener(this::onTitleClick);
            } else {
                toolbar.setTitle(toolbarTitle);
                toolbar.setOnClickListener(null);
            }
            toolbar.setSubtitle(toolbarSubtitle);
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().findItem(R.id.search_toolbar_collapse_item).setVisible(true);
            }
            // After fading to alpha 0, the field is made GONE so that it stops taking layout
            // space.
            searchEditText.animate().alpha(0f).withEndAction(() -> hideEditText()).start();
            if (!arrowOnly) {
                arrowDrawable.animateToMenu();
                navigationImage.setContentDescription(getContext().getString(R.string.accessibility_menu));
            }
        } else {
            toolbar.setTitle("");
            toolbar.setSubtitle("");
            toolbar.setOnClickListener(null);
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().findItem(R.id.search_toolbar_collapse_item).setVisible(false);
            }
            // The field becomes visible before the fade-in starts, because a GONE view would show
            // nothing while it animates.
            searchEditText.animate().alpha(1f).withStartAction(() -> showEditText()).start();
            if (!arrowOnly) {
                arrowDrawable.animateToArrow();
                navigationImage.setContentDescription(getContext().getString(R.string.back));
            }
            // The collapse item is already hidden here, so isCollapsed is false and expand() only
            // requests focus, which opens the keyboard through onFocusChanged.
            expand();
        }
        if (listener != null) {
            listener.onCollapsedChanged(collapsed);
        }
    }

    private void onTitleClick(View view) {
        expand();
    }

    private void hideEditText() {
        searchEditText.setVisibility(GONE);
    }

    private void showEditText() {
        searchEditText.setVisibility(VISIBLE);
    }

    // State

    private void updateState() {
        if (shouldShowClear()) {
            toolbar.setVisibility(View.INVISIBLE);
            additionalImage.setVisibility(View.VISIBLE);
            additionalImage.setImageResource(R.drawable.ic_clear_24dp);
            additionalImage.setContentDescription(getContext().getString(R.string.clear_all));
        } else if (shouldShowVoice()) {
            toolbar.setVisibility(View.INVISIBLE);
            additionalImage.setImageResource(R.drawable.ic_mic_24dp);
            additionalImage.setContentDescription(getContext().getString(R.string.voice_input));
            // Without a recognizer the mic is INVISIBLE, so the toolbar stays hidden while the
            // field is focused and empty.
            additionalImage.setVisibility(speechAvailable ? View.VISIBLE : View.INVISIBLE);
        } else {
            additionalImage.setVisibility(View.INVISIBLE);

            if (hasVisibleMenuItems()) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }

        // When the extra icon is hidden, the progress bar shifts right by its width. For example,
        // a width of 48 px gives 48, and a visible icon gives 0. Before the first layout the width
        // is 0, so no shift happens.
        progressBar.setTranslationX(additionalImage.getVisibility() == View.INVISIBLE ? additionalImage.getWidth() : 0);
    }

    // Setter / Getter

    public SearchListener getListener() {
        return listener;
    }

    public boolean getArrowOnly() {
        return arrowOnly;
    }

    /**
     * The icon is an arrow if arrowOnly or focused, and a menu icon only when both are false.
     */
    public void setArrowOnly(boolean arrowOnly) {
        this.arrowOnly = arrowOnly;
        if (arrowOnly || focused) {
            arrowDrawable.animateToArrow();
            navigationImage.setContentDescription(getContext().getString(R.string.back));
        } else {
            arrowDrawable.animateToMenu();
            navigationImage.setContentDescription(getContext().getString(R.string.accessibility_menu));
        }

        updateState();
    }

    /**
     * Turning the mode on adds the collapse item only if it is absent, and hides the field at
     * alpha 0 like the end of a collapse fade. The title and subtitle are then applied again, so
     * they appear if the bar is now collapsed.
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (collapsible) {
            if (toolbar.getMenu().findItem(R.id.search_toolbar_collapse_item) == null) {
                toolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
                searchEditText.setVisibility(View.GONE);
                searchEditText.setAlpha(0f);
            }
        } else {
            toolbar.getMenu().removeItem(R.id.search_toolbar_collapse_item);
            searchEditText.setAlpha(1f);
            searchEditText.setVisibility(View.VISIBLE);
        }

        setToolbarTitle(toolbarTitle);
        setToolbarSubtitle(toolbarSubtitle);
    }

    public void setHint(String hint) {
        searchEditText.setHint(hint);
    }

    public String getHint() {
        CharSequence hint = searchEditText.getHint();
        return hint != null ? hint.toString() : null;
    }

    public void setProgressVisible(boolean visible) {
        // GONE is used rather than INVISIBLE, because the shouldShow checks test for GONE.
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        updateState();
    }

    /**
     * When collapsed this calls setCollapsed(false), which calls expand again and reaches the
     * requestFocus branch.
     */
    public void expand() {
        if (collapsible && isCollapsed()) {
            setCollapsed(false);
        } else {
            searchEditText.requestFocus();
        }
    }

    public void collapse() {
        setCollapsed(true);
        // Clearing focus runs onFocusChanged(false), which hides the keyboard and reports
        // onSearchClosed.
        searchEditText.clearFocus();
    }

    public boolean isSearchFocused() {
        return this.focused;
    }

    /**
     * With notify false there is no submission, but the text watcher still reports onQueryChanged
     * with an empty string.
     */
    public void clearText() {
        setText("", false);
        updateState();
    }

    /**
     * With notify set, the listener gets onQuerySubmitted after the onQueryChanged that the text
     * watcher already fired.
     */
    public void setText(String text, boolean notify) {
        searchEditText.setText(text);
        if (notify && listener != null) {
            listener.onQuerySubmitted(text);
        }
    }

    public CharSequence getText() {
        return searchEditText.getText();
    }

    /**
     * The width is in pixels. The field must already have layout params.
     */
    public void setEditTextWidth(int width) {
        if (searchEditText != null) {
            ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
            layoutParams.width = width;
            searchEditText.setLayoutParams(layoutParams);
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.arrowOnly = arrowOnly;
        savedState.collapsible = collapsible;
        savedState.title = toolbarTitle;
        savedState.subtitle = toolbarSubtitle;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state of another type goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            // setCollapsible runs before the title setters, so they can reach the toolbar if the
            // restored bar is collapsed.
            setArrowOnly(savedState.arrowOnly);
            setCollapsible(savedState.collapsible);
            setToolbarTitle(savedState.title);
            setToolbarSubtitle(savedState.subtitle);
            super.onRestoreInstanceState(savedState.getSuperState());
        }
    }

    /**
     * Callbacks run on the thread that delivers the view's events.
     */
    public interface SearchListener {
        void onNavigationRequested();

        void onSearchOpened();

        void onVoiceInput();

        void onSearchClosed();

        void onQueryChanged(String text);

        /**
         * Return true to consume the item; a false return lets Toolbar handle it.
         */
        boolean onMenuItemSelected(MenuItem item);

        void onQuerySubmitted(String text);

        void onCollapsedChanged(boolean collapsed);
    }

    /**
     * Uses the DrawerArrowDrawable progress, where 0 is the menu icon and 1 is the arrow.
     */
    static class ArrowDrawable extends androidx.appcompat.graphics.drawable.DrawerArrowDrawable {

        /**
         * Lets ObjectAnimator drive the drawable's progress through its getter and setter.
         */
        private static final Property<ArrowDrawable, Float> PROGRESS = new Property<ArrowDrawable, Float>(Float.class, "progress") {
            @Override
            public Float get(ArrowDrawable dr) {
                return dr.getProgress();
            }

            @Override
            public void set(ArrowDrawable dr, Float fr) {
                dr.setProgress(fr);
            }
        };

        private ObjectAnimator animator;

        ArrowDrawable(Context context) {
            super(context);
        }

        void animateToMenu() {
            // Skipped when the progress already rounds to 0 and nothing is running. A running
            // animation is cancelled and a new one starts again from 1, whatever the current
            // progress.
            if (Math.round(getProgress()) != 0 || (animator != null && animator.isRunning())) {
                // Mirroring makes the arrow turn back the other way on the return animation.
                setVerticalMirror(true);
                if (animator != null) animator.cancel();
                animator = ObjectAnimator.ofFloat(this, PROGRESS, 1, 0);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                // 300 ms, eased in and out.
                animator.setDuration(300);
                animator.start();
            }
        }

        void animateToArrow() {
            // Same as animateToMenu with the ends swapped: it runs 0 to 1 without the vertical
            // mirror.
            if (Math.round(getProgress()) != 1 || (animator != null && animator.isRunning())) {
                setVerticalMirror(false);
                if (animator != null) animator.cancel();
                animator = ObjectAnimator.ofFloat(this, PROGRESS, 0, 1);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(300);
                animator.start();
            }
        }
    }

    /**
     * Carries the four view settings along with the superclass state.
     */
    private static class SavedState extends BaseSavedState {

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        boolean arrowOnly;
        boolean collapsible;
        String title;
        String subtitle;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order that writeToParcel writes: two flag bytes, then title and
         * subtitle.
         */
        private SavedState(Parcel in) {
            super(in);
            arrowOnly = in.readByte() != 0;
            collapsible = in.readByte() != 0;
            title = in.readString();
            subtitle = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Booleans are written as single bytes, 1 or 0.
            dest.writeByte((byte) (arrowOnly ? 1 : 0));
            dest.writeByte((byte) (collapsible ? 1 : 0));
            dest.writeString(title);
            dest.writeString(subtitle);
        }
    }
}
