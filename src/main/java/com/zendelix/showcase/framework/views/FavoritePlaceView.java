/*
 * Builds a list row from the view_favorite_place layout that shows a title, a subtitle and a
 * checkbox, and also carries a region id that callers attach and read back. The constructor
 * inflates the layout and caches the three child views, so each setter writes straight to them.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;

public class FavoritePlaceView extends LinearLayout {

    private TextView title;
    private TextView subtitle;
    private CheckBox checkbox;
    /**
     * Only stored and returned; nothing in this view displays it.
     */
    private String regionId;

    public FavoritePlaceView(Context context) {
        super(context);

        initViews(context);
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setCheckbox(boolean isChecked) {
        checkbox.setChecked(isChecked);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSubtitle(CharSequence text) {
        subtitle.setText(text);
    }

    /**
     * Inflates into this view itself, so the layout's children become children of this row. It
     * runs from the constructor, so every setter can rely on the cached views being set.
     */
    private void initViews(Context context) {
        final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.view_favorite_place, context, this);
        this.checkbox = layoutHolder.findView(R.id.checkbox);
        this.title = layoutHolder.findView(R.id.title);
        this.subtitle = layoutHolder.findView(R.id.subtitle);
    }
}
