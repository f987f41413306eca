/*
 * Renders a ski resort's passes as views appended to the fragment's container. Each pass gets a
 * bold title, a price table with a shaded bold header row and one row per ticket, and a divider.
 * After that come up to three read-only label/value buttons (free child age, included slope
 * length, lift count), closed by a second divider if any of them was added. newInstance only
 * stores the title string resource in the arguments; the content is built later when
 * handle(SkiResort) receives the resort.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.TicketPriceInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;

public class SkiPassModule extends OoiDetailBaseFragment {

    /**
     * True only when the detailed object's type equals SKIRESORT.
     */
    public static boolean isSkiResort(OoiDetailed ooi) {
        return ooi.getType() == OoiType.SKIRESORT;
    }

    public static SkiPassModule newInstance(Context context) {
        Bundle args = new Bundle();
        // The title goes in as a string resource id under the "module_title_id" key, not as a
        // resolved string.
        args.putInt("module_title_id", R.string.skipasses);

        SkiPassModule fragment = new SkiPassModule();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handle(SkiResort resort) {
        // A resort without a pass list adds nothing, so the module's container stays empty.
        if (resort.getSkiPasses() == null) {
            return;
        }

        // 16dp converted to pixels once, then reused as the padding on all four sides of every
        // pass title.
        int padding = DisplayUtils.dpToPixelSize(requireContext(), 16);

        for (SkiPass skiPass : resort.getSkiPasses()) {

            TextView title = new TextView(getContext());
            title.setText(skiPass.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(padding, padding, padding, padding);
            ViewExtensionsKt.setBold(title);
            addToContainer(title, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


            TableLayout table = new TableLayout(getContext());
            // Every column is stretched and each cell gets width 0 in addPriceRow, so the three
            // columns share the row width rather than sizing to their text.
            table.setStretchAllColumns(true);
            table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The header row reuses the module title plus the adults and kids labels, on a gray
            // background in bold; passing color 0 would skip the background.
            addPriceRow(table, getString(R.string.skipasses), getString(R.string.adults), getString(R.string.kids), R.color.oa_gray_e7, true);

            // An empty ticket list leaves the table with only its header row.
            for (TicketPriceInfo ticket : skiPass.getTicketPriceInfo()) {
                addPriceRow(table, ticket.getTitle(), ticket.getAdultPriceText(), ticket.getChildPriceText(), 0, false);
            }

            addToContainer(table, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // This divider always follows the table, even when none of the included-features
            // buttons below is added.
            LayoutBuilder.addDivider(requireContext(), getContainer());

            //free
            if (skiPass.getChildFreeUntil() != null) {
                addSelectionButton(getString(R.string.kids_free_of_charge), skiPass.getChildFreeUntil());
            }

            //distance
            if (skiPass.getSlopeLength() > 0) {
                DistanceFormatter distanceFormatter = FormatterFactory.fromContext(getContainer().getContext()).createDistanceFormatter();
                addSelectionButton(getString(R.string.skiruns_inclusive),
                        distanceFormatter.formatLongDistance((double) skiPass.getSlopeLength()));
            }

            //lifts
            if (skiPass.getLiftCount() > 0) {
                addSelectionButton(getString(R.string.lifts_inclusive), Integer.toString(skiPass.getLiftCount()));
            }

            // Repeats the three conditions above, so the closing divider appears only when at
            // least one button was added; keep these in step if a condition changes.
            if (skiPass.getChildFreeUntil() != null || skiPass.getSlopeLength() > 0 || skiPass.getLiftCount() > 0) {
                LayoutBuilder.addDivider(requireContext(), getContainer());

            }
        }
    }

    /**
     * Adds a full-width label/value row with a transparent divider and clicks disabled, so it only
     * displays the value.
     */
    protected void addSelectionButton(String title, String value) {
        SelectionButton button = new SelectionButton(getContext(), null, true);
        button.setText(title);
        button.setTextSize(16);
        button.setValueText(value);
        button.setDividerColor(new ColorDrawable(ContextCompat.getColor(requireContext(), R.color.oa_transparent)));
        button.disableClicks();
        addToContainer(button, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }


    /**
     * Builds one three-cell row. color is a color resource id where 0 means no background, and
     * bold applies to all three cells; the row height comes from the skipass_cell_height
     * dimension.
     */
    private void addPriceRow(TableLayout table, String title, String adults, String kids, int color, boolean bold) {
        TableRow tableRow = new TableRow(getContext());

        // 7dp horizontal padding per cell, converted to pixels once per row.
        int padding = DisplayUtils.dpToPixelSize(requireContext(), 7);

        if (color != 0) {
            tableRow.setBackgroundResource(color);
        }

        tableRow.setGravity(Gravity.CENTER);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.skipass_cell_height)));

        // One LayoutParams instance with width 0 is shared by all three cells, so changing it
        // later would affect every cell of the row.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);

        TextView nameCell = new TextView(getContext());
        nameCell.setText(title);
        nameCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameCell.setGravity(Gravity.CENTER);
        nameCell.setLayoutParams(params);
        nameCell.setPadding(padding, 0, padding, 0);
        // The 46dp minimum height keeps cells uniform when ticket titles are short.
        nameCell.setMinHeight(DisplayUtils.dpToPixelSize(requireContext(), 46f));
        tableRow.addView(nameCell);

        TextView adultCell = new TextView(getContext());
        adultCell.setText(adults);
        adultCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        adultCell.setGravity(Gravity.CENTER);
        adultCell.setLayoutParams(params);
        adultCell.setPadding(padding, 0, padding, 0);
        adultCell.setMinHeight(DisplayUtils.dpToPixelSize(requireContext(), 46f));
        tableRow.addView(adultCell);

        TextView childCell = new TextView(getContext());
        childCell.setText(kids);
        childCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        childCell.setGravity(Gravity.CENTER);
        childCell.setLayoutParams(params);
        childCell.setPadding(padding, 0, padding, 0);
        childCell.setMinHeight(DisplayUtils.dpToPixelSize(requireContext(), 46f));
        tableRow.addView(childCell);

        if (bold) {
            ViewExtensionsKt.setBold(nameCell);
            ViewExtensionsKt.setBold(adultCell);
            ViewExtensionsKt.setBold(childCell);
        }

        table.addView(tableRow);
    }
}
