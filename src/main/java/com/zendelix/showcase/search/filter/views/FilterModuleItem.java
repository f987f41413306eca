/*
 * Common contract for checkable filter rows, so that a group can toggle, read and clear each row
 * and reach its child views.
 */
package com.zendelix.showcase.search.filter.views;

import android.view.View;

import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

public interface FilterModuleItem {
    void toggle();

    boolean getState();

    void setChecked(Boolean checked);

    FilterSetting getFilterSetting();

    void addMultiValueChild(View child);

    List<View> getMultiValueChildItems();
}
