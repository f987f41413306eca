/*
 * Wraps an inflated filter row whose checkbox holds the row's state, and toggle, getState and
 * setChecked all read or write that checkbox. Child views are looked up only once inflation
 * finishes. setFilterSetting hides the checkbox for slider settings.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;

import java.util.ArrayList;
import java.util.List;

public class FilterModuleMultiSelectWrapper extends LinearLayout implements FilterModuleItem {

    private LinearLayout itemHeader;
    private CheckBox checkBox;
    private View secondaryBox;
    private FilterSetting filterSetting;
    private final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleMultiSelectWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        itemHeader = findViewById(R.id.filter_module_item_header);
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        // These lookups happen here rather than in the constructor, because the child views exist
        // only after inflation. The checkbox stays null until then.
        checkBox = findViewById(R.id.filter_module_item_checkbox);
    }

    private void initialize(Context context) {
    }

    public void setCheckbox(boolean state) {
        checkBox.setChecked(state);
    }

    public boolean getCheckbox() {
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        setCheckbox(!getCheckbox());
    }

    @Override
    public boolean getState() {
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(Boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public FilterSetting getFilterSetting() {
        return filterSetting;
    }

    public void setFilterSetting(FilterSetting filterSetting) {
        this.filterSetting = filterSetting;
        // If the checkbox has not been found yet, the setting is still stored but the slider check
        // is skipped, so the checkbox stays visible.
        if (filterSetting != null && checkBox != null) {
            // hide checkbox for special styled ui components
            if (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER || filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER) {
                checkBox.setVisibility(GONE);
            }
        }
    }

    @Override
    public void addMultiValueChild(View item) {
        this.multiValueChildItems.add(item);
    }

    @Override
    public List<View> getMultiValueChildItems() {
        // Returns the field's list itself, so views added through addMultiValueChild and changes
        // made by callers share one list.
        return this.multiValueChildItems;
    }
}
