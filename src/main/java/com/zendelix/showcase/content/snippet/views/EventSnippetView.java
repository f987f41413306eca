/*
 * Binds an event snippet into a card layout. After the base binding it fills the category row and
 * shows how many more dates follow next to the first date's text. It also toggles a
 * pre-registration notice and writes the organizer line. The two date helpers each read the
 * snippet's next-date list on their own and return null when there is nothing to show.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.units.PlaceholderBuilder;

import java.util.List;

public class EventSnippetView extends BaseSnippetView {

  private final TextView textCategory;
  private final TextView textSeparator;
  private final TextView textRegion;

  private final TextView textMoreDatesCount;
  private final TextView textDate;

  private final TextView textPreregistrationRequired;

  private final TextView textSource;

  EventSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textCategory = root.findViewById(R.id.text_category);
    textSeparator = root.findViewById(R.id.text_separator);
    textRegion = root.findViewById(R.id.text_region);

    textMoreDatesCount = root.findViewById(R.id.text_more_dates_count);
    textDate = root.findViewById(R.id.text_date);

    textPreregistrationRequired = root.findViewById(R.id.text_preregistration_required);

    // getRootView walks up to the top of the hierarchy that root belongs to, so the source view is
    // looked up there and not only inside root.
    textSource = root.getRootView().findViewById(R.id.text_source);
  }

  @Override
  public void handle(@NonNull EventSnippet snippet) {
    super.handle(snippet);

    bindCategory(textCategory, textSeparator, textRegion, snippet);

    List<NextDate> nextDates = snippet.getNextDates();


    bindText(textMoreDatesCount, formatExtraDatesCount(snippet));
    bindText(textDate, getFirstDateText(snippet));


    // Visible only when registration info exists and carries REGISTRATION_REQUIRED; a missing info
    // object counts as not required.
    textPreregistrationRequired.setVisibility(snippet.getRegistrationInfo() != null && snippet.getRegistrationInfo().hasLabel(Label.REGISTRATION_REQUIRED) ? View.VISIBLE : View.GONE);


    if (snippet.getOrganizer() != null) {
      textSource.setText(PlaceholderBuilder.ofResource(context, R.string.snippet_organizer).putValue(snippet.getOrganizer().getName()).getText());
    } else {
      // Without an organizer the view is emptied rather than hidden, so no earlier text stays in
      // it.
      textSource.setText("");
    }
  }

  @Nullable
  private String formatExtraDatesCount(@NonNull EventSnippet snippet) {
    List<NextDate> nextDates = snippet.getNextDates();
    if (nextDates != null && nextDates.size() > 1) {
      return "+" + formatInt(nextDates.size() - 1);
    } else {
      return null;
    }
  }

  @Nullable
  private String getFirstDateText(@NonNull EventSnippet snippet) {
    List<NextDate> nextDates = snippet.getNextDates();
    if (nextDates != null && nextDates.size() > 0) {
      return nextDates.get(0).getText();
    } else {
      return null;
    }
  }

}
