/*
 * Lists the upcoming dates of an event as display-only rows. isEvent decides applicability by
 * type, and newInstance creates the fragment. handle(Event) adds one SelectionButton per NextDate
 * text, in the order the event returns them.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.Iterator;

public class EventDatesFragment extends OoiDetailBaseFragment {
    public static boolean isEvent(OoiDetailed ooi) {
        return ooi.getType() == OoiType.EVENT;
    }

    public static EventDatesFragment newInstance(@NonNull Context context) {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title", R.string.allDates);
        EventDatesFragment fragment = new EventDatesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void handle(Event ooi) {
        // Dates are appended in iteration order; an empty list leaves the container without rows.
        Iterator<NextDate> it = ooi.getNextDates().iterator();
        while (it.hasNext()) {
            onBuddySelected(it.next().getText());
        }
    }

    private void onBuddySelected(String text) {
        SelectionButton selectionButton = new SelectionButton(getContext());
        // Clicks are disabled, so the button only shows the date text.
        selectionButton.disableClicks();
        selectionButton.setTextSize(DisplayUtils.dpToPixelSize(requireContext(), 5.0f));
        selectionButton.setText(text);
        // The divider drawable uses the oa_gray_divider color between consecutive date rows.
        selectionButton.setDividerColor(new ColorDrawable(ContextCompat.getColor(requireContext(), R.color.oa_gray_divider)));
        addToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
