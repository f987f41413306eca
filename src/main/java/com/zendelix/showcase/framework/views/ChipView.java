/*
 * Draws a pill-shaped chip made of an outer layout and an inner container. Each has its own white
 * PaintDrawable background, tinted with MULTIPLY so white turns into the given color, and on every
 * size change both get a corner radius of half this view's height. The current text color also
 * tints the icon and the close button through updateTint. Styled attributes read by index at
 * construction set the icon, color, text, text color and close button.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.ResourceIds;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;

public class ChipView extends LinearLayout {

    private LinearLayout container;
    private ImageView icon;
    private TextView text;
    private ImageView closeButton;

    public ChipView(Context context) {
        super(context);
        initView(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_chip, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off force dark on API 29 and above, so the system does not recolor the white
            // backgrounds that the color filters depend on.
            setForceDarkAllowed(false);
        }

        container = findViewById(R.id.chip_container);
        icon = findViewById(R.id.chip_icon);
        text = findViewById(R.id.chip_text);
        ViewExtensionsKt.setMediumTypeface(text);
        closeButton = findViewById(R.id.chip_close);

        // The outer view and the container get separate PaintDrawable instances, so
        // setOutlineColor can tint the outer one alone.
        PaintDrawable bgDrawable = new PaintDrawable(Color.WHITE);
        container.setGravity(Gravity.CENTER);
        container.setBackground(new PaintDrawable(Color.WHITE));
        // Clips the container's children to the outline of its background.
        container.setClipToOutline(true);
        // 8 dp horizontal and 5 dp vertical padding, converted to pixels for the current display.
        int indentPaddingHorizontal = DisplayUtils.dpToPixelSize(getContext(), 8);
        int indentPaddingVertical = DisplayUtils.dpToPixelSize(getContext(), 5);
        container.setPadding(indentPaddingHorizontal, indentPaddingVertical, indentPaddingHorizontal, indentPaddingVertical);

        setGravity(Gravity.CENTER);
        setBackground(bgDrawable);
        setClipToOutline(true);

        // The theme's selectable-item background is applied as the foreground only on API 23 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(com.zendelix.erzgebirge.R.attr.selectableItemBackground, outValue, true);
            setForeground(
                ResourcesCompat.getDrawable(
                    getContext().getResources(),
                    outValue.resourceId,
                    getContext().getTheme()
                )
            );
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ChipView);

            // Styleable indices as used here: 2 is the icon, 1 the color, 3 the text, 4 the text
            // color and 0 the closeable flag. Zero or null values are skipped.
            int iconResource = a.getResourceId(2, 0);
            if (iconResource != 0) {
                setIcon(iconResource);
            }

            int color = a.getColor(1, 0);
            if (color != 0) {
                setColor(color);
            }

            CharSequence labelText = a.getText(3);
            if (labelText != null) {
                setText(labelText);
            }

            int textColor = a.getColor(4, 0);
            if (textColor != 0) {
                setTextColor(textColor);
            } else {
                // Even without an XML text color the icon and close button are tinted with the
                // default text color. Without attributes this step does not run at all.
                updateTint();
            }

            // Defaults to false, so the close button is hidden unless the XML asks for it.
            setCloseable(a.getBoolean(0, false));

            a.recycle();
        }
    }

    public void setOutlineColor(int color) {
        // Assumes the background is still the PaintDrawable set in initView; any other drawable
        // type makes this cast fail.
        PaintDrawable bgDrawable = (PaintDrawable) getBackground();
        bgDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setOutlineColorRes(int colorResId) {
        setOutlineColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setColor(int color) {
        // Tints the outer and the inner background with the same color. To keep a different
        // outline color, call setOutlineColor after this.
        setOutlineColor(color);
        PaintDrawable bgDrawable = (PaintDrawable) container.getBackground();
        bgDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setColorRes(int colorResId) {
        setColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setText(CharSequence charSequence) {
        text.setText(charSequence);
    }

    public CharSequence getText() {
        return text.getText();
    }

    public void setHtmlText(CharSequence htmlText) {
        // A null value clears the text. Otherwise the string form goes to
        // TextViewUtils.setTextWithLinks.
        if (htmlText != null) {
            TextViewUtils.setTextWithLinks(text, htmlText.toString(), false);
        } else {
            text.setText("");
        }
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
        updateTint();
    }

    /**
     * Reads the text color that is in effect now. MULTIPLY darkens the close image by that color,
     * while SRC_ATOP paints the icon's opaque pixels in it and keeps their alpha. Every text color
     * setter has to call this afterwards.
     */
    private void updateTint() {
        closeButton.setColorFilter(text.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
        icon.clearColorFilter();
        icon.setColorFilter(text.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
    }

    public void setTextPadding(int start, int top, int end, int bottom) {
        text.setPaddingRelative(start, top, end, bottom);
    }

    public void setTextColorRes(int colorResId) {
        text.setTextColor(ContextCompat.getColor(getContext(), colorResId));
        updateTint();
    }

    /**
     * A null drawable hides the icon. The size in pixels becomes both the max width and the max
     * height.
     */
    public void setIconDrawable(Drawable drawable, int size) {
        icon.setVisibility(drawable != null ? VISIBLE : GONE);
        icon.setImageDrawable(drawable);
        icon.setMaxHeight(size);
        icon.setMaxWidth(size);
    }

    public void setIcon(int iconResId) {
        // A zero id hides the icon view.
        icon.setVisibility(iconResId != 0 ? VISIBLE : GONE);
        icon.setImageResource(iconResId);
    }

    public void setCloseable(boolean closeable) {
        closeButton.setVisibility(closeable ? VISIBLE : GONE);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    /**
     * A radius of half the height gives round ends; for example, h = 40 gives 20 px. The container
     * uses this view's height, not its own.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        PaintDrawable bgDrawable = (PaintDrawable) getBackground();
        if (bgDrawable != null) {
            bgDrawable.setCornerRadius(h / 2f);
        }

        bgDrawable = (PaintDrawable) container.getBackground();
        if (bgDrawable != null) {
            bgDrawable.setCornerRadius(h / 2f);
        }
    }

}
