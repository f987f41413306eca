package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.utils.StringUtils;
import com.zendelix.showcase.framework.TextViewUtils;

/**
 * Custom overlay like layout to display long texts of POIs etc.
 */
public class DescriptionTextView extends ConstraintLayout {
    /**
     * The read-more button is hidden unless configureReadMore makes it visible.
     */
    private TextView textView;
    private Button readMoreButton;
    private boolean showReadMore;
    private boolean hideReadMore;

    public DescriptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Inflates the views and applies android:maxLines from the given attributes.
     *
     * @param context the current context
     * @param attrs   styled attributes of view
     */
    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_description_text, this);
        textView = findViewById(R.id.description_text);
        readMoreButton = findViewById(R.id.description_button_read_more);

        // Hiding only at runtime keeps the button visible in the layout preview.
        if (!isInEditMode()) { // in other case the component will not be rendered in Preview Mode
            readMoreButton.setVisibility(GONE);
        }

        if (attrs != null) {
            TypedArray attributesTextView = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
            // Without android:maxLines in the XML, the text is not limited.
            int currentMaxLines = attributesTextView.getInt(0, Integer.MAX_VALUE);
            textView.setMaxLines(currentMaxLines);
            attributesTextView.recycle();
        } else {
            textView.setMaxLines(Integer.MAX_VALUE);
        }

        // A long press copies the whole text, including any part cut off by maxLines.
        textView.setOnLongClickListener(view -> copyTextToClipboard(context, view));

        showReadMore = false;
    }

    private boolean copyTextToClipboard(@NonNull Context context, View view) {
        StringUtils.copyToClipboardAndShowToast(context, textView.getText().toString());
        return true;
    }

    /**
     * Sets the maximum number of lines of the text view.
     *
     * @param maxLines set maxLines
     */
    public void setMaxLines(int maxLines) {
        if (textView != null) {
            textView.setMaxLines(maxLines);
        }
    }

    /**
     * Sets the text of the text view.
     *
     * @param charSequence charSequence to be attached
     */
    public void setText(CharSequence charSequence) {
        if (textView != null) {
            textView.setText(charSequence);
        }
    }

    /**
     * Returns the text as set in the text view
     *
     * @return as set in the text view
     */
    public CharSequence getText() {
        return textView != null ? textView.getText() : null;
    }

    public void collapseText() {
        if (textView != null) {
            TextViewUtils.linkifyText(textView);
        }
    }

    /**
     * hideReadMore wins over showReadMore; when neither is set, visibility depends on whether the
     * text is cut off.
     */
    public void configureReadMore(OnClickListener listener, boolean showReadMore, boolean hideReadMore) {
        this.showReadMore = showReadMore;
        this.hideReadMore = hideReadMore;
        if (readMoreButton != null) {
            readMoreButton.setOnClickListener(listener);
            updateReadMoreVisibility();
        }
    }

    private void updateReadMoreVisibility() {
        if (hideReadMore) {
            readMoreButton.setVisibility(GONE);
        } else if (showReadMore) {
            readMoreButton.setVisibility(VISIBLE);
        } else {
            // Posted because the text layout may not exist until after the next layout pass.
            textView.post(this::updateEllipsisVisibility);
        }
    }

    private void updateEllipsisVisibility() {
        if (textView != null) {
            Layout textViewLayout = textView.getLayout();
            // With no layout yet, the button keeps whatever visibility it had.
            if (textViewLayout != null) {
                int maxLines = textViewLayout.getLineCount();
                // More lines than allowed means the text is truncated, even where no line reports
                // an ellipsis.
                boolean couldEllipse = maxLines > textView.getMaxLines();

                for (int i = 0; i < maxLines; i++) {
                    if (textViewLayout.getEllipsisCount(i) > 0) {
                        couldEllipse = true;
                        break;
                    }
                }
                readMoreButton.setVisibility(couldEllipse ? VISIBLE : GONE);
            }
        }
    }
}
