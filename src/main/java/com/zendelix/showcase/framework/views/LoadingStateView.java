/*
 * Shows a progress bar, a message and a reload button in one of six loading states, and hides the
 * whole view in IDLE. The State enum mirrors LoadingState and is converted to it by constant name.
 * The current state is saved as its ordinal and applied again on restore.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;

public class LoadingStateView extends LinearLayout {

    private ProgressBar progressBar;

    private Button reloadButton;

    private TextView messageView;

    /**
     * Null until initView runs; after that it is never null, because setState ignores null.
     */
    private LoadingState state;

    public LoadingStateView(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Constructor and initialization
    // ----------------------------------------------------------------------------------------------------------------

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.ooi_details_module_loading_state, this);
        setOrientation(VERTICAL);

        progressBar = findViewById(R.id.progressbar);
        reloadButton = findViewById(R.id.button_reload);
        messageView = findViewById(R.id.text_message);

        progressBar.setVisibility(VISIBLE);
        reloadButton.setVisibility(GONE);
        // state is still null here, so this call runs and applies IDLE, which hides the whole view
        // and its three children.
        setState(LoadingState.IDLE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public LoadingState getState() {
        return state;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // State handling
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * The same states under the name some screens use; set through {@link #setState(State)}.
     */
    public enum State {
        IDLE,
        BUSY,
        ERRONEOUS,
        IDLE_MESSAGE,
        BUSY_MESSAGE,
        ERRONEOUS_MESSAGE
    }

    public void setState(State newState) {
        // Converts by name, so both enums must keep the same constant names or valueOf throws.
        // Null is passed on and then ignored.
        setState(newState != null ? LoadingState.valueOf(newState.name()) : null);
    }

    public void setState(LoadingState newState) {
        // The same state or null is ignored, so repeated calls leave visibility alone.
        if (state == newState || newState == null) {
            return;
        }

        state = newState;

        // Each _MESSAGE state shows the message on top of what its base state shows. IDLE is the
        // only state that hides the view itself.
        switch (state) {
            case IDLE:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(GONE);
                reloadButton.setVisibility(GONE);
                setVisibility(GONE);
                break;
            case BUSY:
                progressBar.setVisibility(VISIBLE);
                messageView.setVisibility(GONE);
                reloadButton.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case ERRONEOUS:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(GONE);
                reloadButton.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                break;
            case IDLE_MESSAGE:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case BUSY_MESSAGE:
                progressBar.setVisibility(VISIBLE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case ERRONEOUS_MESSAGE:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                break;
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // State saving
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        LoadingStateSavedState loadingStateSavedState = new LoadingStateSavedState(superState);
        // Always set after construction, so writeToParcel gets a value whose ordinal it can write.
        loadingStateSavedState.state = state;
        return loadingStateSavedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof LoadingStateSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        LoadingStateSavedState loadingStateSavedState = (LoadingStateSavedState) state;
        // Applies the state before the superclass restore; if it equals the current state, nothing
        // changes.
        setState(loadingStateSavedState.state);
        super.onRestoreInstanceState(loadingStateSavedState.getSuperState());
    }

    public void setOnReloadClickListener(OnClickListener listener) {
        // Gets clicks from the reload button, which is visible only in ERRONEOUS and
        // ERRONEOUS_MESSAGE.
        reloadButton.setOnClickListener(listener);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Helper classes
    // ----------------------------------------------------------------------------------------------------------------

    public enum LoadingState {
        IDLE,
        BUSY,
        ERRONEOUS,
        IDLE_MESSAGE,
        BUSY_MESSAGE,
        ERRONEOUS_MESSAGE;

        /**
         * True for both the plain idle state and the idle-with-message state.
         */
        public boolean isIdle() {
            return this == IDLE || this == IDLE_MESSAGE;
        }

        /**
         * True for both the plain busy state and the busy-with-message state.
         */
        public boolean isBusy() {
            return this == BUSY || this == BUSY_MESSAGE;
        }
    }

    private static class LoadingStateSavedState extends BaseSavedState {
        private LoadingState state;

        public static final Creator<LoadingStateSavedState> CREATOR = new Creator<LoadingStateSavedState>() {
            @Override
            public LoadingStateSavedState createFromParcel(Parcel in) {
                return new LoadingStateSavedState(in);
            }

            @Override
            public LoadingStateSavedState[] newArray(int size) {
                return new LoadingStateSavedState[size];
            }
        };

        LoadingStateSavedState(Parcelable superState) {
            super(superState);
        }

        private LoadingStateSavedState(Parcel in) {
            super(in);
            // The state is decoded from its ordinal, so the constant order is the format; reading
            // and writing need the same enum order.
            state = LoadingState.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state.ordinal());
        }
    }
}
