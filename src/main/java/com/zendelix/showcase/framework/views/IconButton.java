/*
 * Builds a button from an inflated layout holding an icon and a title. Click listeners go to the
 * inner root view instead of this outer layout. The only constructor takes an attribute set, and
 * initView runs inside it, so the inner views exist before any setter is called.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;

public class IconButton extends LinearLayout {

    private ImageView icon;

    private TextView title;

    private View root;

    /**
     * Create a new IconButton Object.
     *
     * @param context Android context
     * @param attrs   attribute Set
     */
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        root.setOnClickListener(listener);
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setImage(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    private void initView(Context context) {
        // The views are found through the LayoutHolder that comes back from inflating into this
        // layout.
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.view_icon_button, context, this);

        root = layoutHolder.findView(R.id.icon_button);
        title = layoutHolder.findView(R.id.icon_button_title);
        icon = layoutHolder.findView(R.id.icon_button_icon);
    }

}
