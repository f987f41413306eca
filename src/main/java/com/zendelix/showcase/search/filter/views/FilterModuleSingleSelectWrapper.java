/*
 * A filter row that acts as one radio option inside a group of rows. Checking it clears every
 * other row in its group, including the radio buttons of multi-value children. setUiGroup must be
 * called before setChecked can clear other rows; without a group, only this row's own radio button
 * changes. Child views of a multi-value setting are added through addMultiValueChild and handled
 * by setCheckedInGroup.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.Parameter;

import java.util.ArrayList;
import java.util.List;

public class FilterModuleSingleSelectWrapper extends LinearLayout implements FilterModuleItem {

    private LinearLayout itemHeader;
    private RadioButton radioButton;
    private View secondaryBox;
    private List<FilterModuleItem> uiGroup = null;
    private FilterSetting filterSetting;
    private final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleSingleSelectWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        radioButton = findViewById(R.id.filter_module_item_radio_button);
        radioButton.setActivated(false);
        itemHeader = findViewById(R.id.filter_module_item_header);
    }

    @Override
    public void toggle() {
        setChecked(!radioButton.isChecked());
    }

    @Override
    public boolean getState() {
        return radioButton.isChecked();
    }

    public void onRadioItemClicked(View parent) {
        // The new state is the inverse of the clicked view's own radio button. Clicking a checked
        // child unchecks it, and clicking an unchecked one checks it.
        setCheckedInGroup(!((RadioButton)parent.findViewById(R.id.filter_module_item_radio_button)).isChecked(), parent);
    }

    @Override
    public void setChecked(Boolean checked) {
        // Clearing runs before this row's own radio button is set. If this row is also in the
        // group, it is unchecked in the loop and then checked again at the end.
        if (checked && uiGroup != null) {
            for (FilterModuleItem item: uiGroup) {
                if (item.getFilterSetting().getFilter().getType() == Parameter.Type.MULTI_VALUE) {
                    for (View listItem : item.getMultiValueChildItems()) {
                        ((RadioButton) listItem.findViewById(R.id.filter_module_item_radio_button)).setChecked(false);
                    }
                } else {
                    item.setChecked(false);
                }
            }
        }
        radioButton.setChecked(checked);
    }

    public void setCheckedInGroup(Boolean state, View parent) {
        // Passing false skips the group loop, so this only unchecks the row's own radio button.
        // Then, for a true state, every child radio is cleared before the clicked one is set. For
        // example, clicking an unchecked child leaves it as the only checked button among this row
        // and its children.
        setChecked(false);
        RadioButton button = parent.findViewById(R.id.filter_module_item_radio_button);
        if (state) {
            if (multiValueChildItems != null) {
                for (View item : multiValueChildItems) {
                    ((RadioButton) item.findViewById(R.id.filter_module_item_radio_button)).setChecked(false);
                }
            }
        }
        button.setChecked(state);
    }

    public void setUiGroup(List<FilterModuleItem> uiGroup) {
        this.uiGroup = uiGroup;
    }

    @Override
    public FilterSetting getFilterSetting() {
        return filterSetting;
    }

    public void setFilterSetting(FilterSetting filterSetting) {
        this.filterSetting = filterSetting;

        if (filterSetting != null && radioButton != null && filterSetting.getUI() != null) {
            // hide radio button for special styled ui components
            if (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER || filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER) {
                radioButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void addMultiValueChild(View item) {
        this.multiValueChildItems.add(item);
    }

    @Override
    public List<View> getMultiValueChildItems() {
        return this.multiValueChildItems;
    }
}
