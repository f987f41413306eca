/*
 * Shows a title, a short text, a long text and an optional extra titled section in a bottom sheet,
 * with an ad that can be switched off. newInstanceForDetailed and newInstanceForProjectPage derive
 * those strings from their source object and delegate to newInstance. newInstance stores them in
 * the argument Bundle under fixed keys. onCreateView reads the keys back and passes each string to
 * TextViewUtils.setTextOrHideDefault for its view.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.framework.AdMobVisibility;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.dialog.BottomSheetFragment;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.framework.views.LayoutHolder;

/**
 * A fragment showing any descriptions in a bottom sheet.
 */
public class DescriptionBottomSheetFragment extends BottomSheetFragment {

    /**
     * The module title is the string resource chosen by OoiSnippetUtils.getDescriptionRes for this
     * object; the short, long and tip texts are null when the object has no texts.
     */
    public static DescriptionBottomSheetFragment newInstanceForDetailed(@NonNull Context context, @NonNull OoiDetailed ooi, boolean hideAdvertisement) {
        String moduleTitle = context.getString(OoiSnippetUtils.getDescriptionRes(ooi));
        String shortText = ooi.getTexts() != null ? ooi.getTexts().getShort() : null;
        String longText = ooi.getTexts() != null ? ooi.getTexts().getLong() : null;
        String tip = ooi.getTexts() != null ? ooi.getTexts().getTip() : null;
        // The author-tip heading is set only when a tip exists, so with a null tip both additional
        // arguments are null; an empty but non-null tip still gets the heading.
        String additionalTitle = tip != null ? context.getString(R.string.tipOfTheAuthor) : null;

        return newInstance(moduleTitle, shortText, longText, additionalTitle, tip, hideAdvertisement);
    }

    /**
     * The page's menu title serves as the sheet title, there is never an extra section, and the ad
     * is never hidden because hideAdvertisement is passed as false.
     */
    public static DescriptionBottomSheetFragment newInstanceForProjectPage(ProjectPage projectPage) {
        String moduleTitle = projectPage.getTexts() != null ? projectPage.getTexts().getMenuTitle() : null;
        String shortText = projectPage.getTexts() != null ? projectPage.getTexts().getShort() : null;
        String longText = projectPage.getTexts() != null ? projectPage.getTexts().getLong() : null;

        return newInstance(moduleTitle, shortText, longText, null, null, false);
    }

    /**
     * The keys written here must match the strings read in onCreateView; start_expanded is always
     * stored as true and is not read by this class.
     */
    public static DescriptionBottomSheetFragment newInstance(String moduleTitle, String shortText, String longText,
            String additionalTitle, String additionalText, boolean hideAdvertisement) {
        Bundle bundle = new Bundle();
        bundle.putString("module_title", moduleTitle);
        bundle.putString("short_text", shortText);
        bundle.putString("long_text", longText);
        bundle.putString("additional_title", additionalTitle);
        bundle.putString("additional_text", additionalText);
        bundle.putBoolean("start_expanded", true);
        bundle.putBoolean("hide_advertisement", hideAdvertisement);

        DescriptionBottomSheetFragment settingsBottomSheetDialogFragment = new DescriptionBottomSheetFragment();
        settingsBottomSheetDialogFragment.setArguments(bundle);

        return settingsBottomSheetDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_bottom_sheet_description_dialog, inflater, container);

        TextView titleTextView = (TextView) holder.findView(R.id.text_title);
        TextView shortTextView = (TextView) holder.findView(R.id.text_short);
        TextView longTextView = (TextView) holder.findView(R.id.text_long);
        TextView additionalTitleTextView = (TextView) holder.findView(R.id.text_additional_title);
        TextView additionalTextView = (TextView) holder.findView(R.id.text_additional_text);

        // Without arguments or an attached context, the views keep their inflated state and no ad
        // is set up.
        if (getArguments() != null) {
            Context context = getContext();
            if (context != null) {
                // Arguments
                String moduleTitle = getArguments().getString("module_title");
                // Falls back to a string resource id stored under "module_title_id", a key none of
                // these factories write; the fallback applies only when no plain title was given
                // and that key is present.
                if (moduleTitle == null && getArguments().containsKey("module_title_id")) {
                    moduleTitle = context.getString(getArguments().getInt("module_title_id"));
                }
                String shortText = getArguments().getString("short_text");
                String longText = getArguments().getString("long_text");
                String additionalTitle = getArguments().getString("additional_title");
                String additionalText = getArguments().getString("additional_text");

                // Apply the data
                TextViewUtils.setTextOrHideDefault(titleTextView, moduleTitle);
                TextViewUtils.setTextOrHideDefault(shortTextView, shortText);
                TextViewUtils.setTextOrHideDefault(longTextView, longText);
                TextViewUtils.setTextOrHideDefault(additionalTitleTextView, additionalTitle);
                TextViewUtils.setTextOrHideDefault(additionalTextView, additionalText);

                // A missing flag reads as false, so the ad is shown unless a factory explicitly
                // asked to hide it.
                if (!getArguments().getBoolean("hide_advertisement", false)) {
                    // Show Advertisement
                    AdMobVisibility.applyToFragmentWrapper(DescriptionBottomSheetFragment.this, (AdMobView) holder.findView(R.id.ad_view));
                }
            }
        }

        return holder.getView();
    }

}
