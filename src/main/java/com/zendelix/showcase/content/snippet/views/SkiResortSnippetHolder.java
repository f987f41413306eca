/*
 * Binds a ski resort snippet row showing the open state, the total snowfall at the top and the
 * count of open lifts. An open or partly open resort shows a percentage bar with its text. A
 * closed or unknown state swaps these for a coloured label. The view fields are looked up once in
 * the constructor and reused on each handle call.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.showcase.framework.views.PercentageView;
import com.zendelix.units2.DistanceType;

public class SkiResortSnippetHolder extends BaseSnippetView {

  private final PercentageView percentageView;
  private final TextView percentageText;

  private final TextView closedLabel;

  private final TextView snowfallText;
  private final TextView liftsText;

  SkiResortSnippetHolder(@NonNull ConstraintLayout view) {
    super(view);

    percentageView = view.findViewById(R.id.percentage_view);
    percentageText = view.findViewById(R.id.text_percentage);
    closedLabel = view.findViewById(R.id.label_closed);
    snowfallText = view.findViewById(R.id.text_snowfall);
    liftsText = view.findViewById(R.id.text_lifts);
  }

  @Override
  public void handle(@NonNull SkiResortSnippet skiResortSnippet) {
    super.handle(skiResortSnippet);

    switch (skiResortSnippet.getOpenState()) {
      case OPENED:
      case PARTLY_OPENED: {
        // INVISIBLE rather than GONE keeps the hidden views' space, so the row's layout does not
        // shift between states.
        closedLabel.setVisibility(View.INVISIBLE);
        percentageView.setVisibility(View.VISIBLE);
        percentageText.setVisibility(View.VISIBLE);
        percentageView.setPercentage(skiResortSnippet.getOpenPercent());
        // The same open percent drives both the bar and the text, whose formatted percent goes
        // into the snippet_open_percent string.
        percentageText.setText(localize(R.string.snippet_open_percent)
            .putValue(sessionInfo.setPercent(skiResortSnippet.getOpenPercent()).formatDefault()).getText());
        break;
      }
      case CLOSED: {
        closedLabel.setVisibility(View.VISIBLE);
        percentageView.setVisibility(View.INVISIBLE);
        percentageText.setVisibility(View.INVISIBLE);
        closedLabel.setText(R.string.openTime_closed);
        closedLabel.setTextColor(ContextCompat.getColor(closedLabel.getContext(), R.color.oa_white));
        closedLabel.setBackgroundColor(ContextCompat.getColor(closedLabel.getContext(), R.color.background_color_closed));
        break;
      }
      // Uses the same label as the closed case, but with the not-available text in dark text on
      // light gray.
      case UNKNOWN: {
        closedLabel.setVisibility(View.VISIBLE);
        percentageView.setVisibility(View.INVISIBLE);
        percentageText.setVisibility(View.INVISIBLE);
        closedLabel.setText(R.string.abbreviation_not_available);
        closedLabel.setTextColor(ContextCompat.getColor(closedLabel.getContext(), android.R.color.primary_text_light));
        closedLabel.setBackgroundColor(ContextCompat.getColor(closedLabel.getContext(), R.color.oa_light_gray));
        break;
      }
    }

    SnowInfo snowInfo = skiResortSnippet.getSnowInfo();
    // A missing snow report, or a total of zero or less, shows a formatted snow depth of 0
    // instead.
    if (snowInfo != null && snowInfo.getSnowfallTotalTop() > 0) {
      snowfallText.setText(unitFormatter.formatSnowDepth(snowInfo.getSnowfallTotalTop()));
    } else {
      snowfallText.setText(distanceFormatter.setValue(0.0).setMeasureType(DistanceType.DEPTH_OF_SNOW).formatDefault());
    }

    LiftsInfo liftsInfo = skiResortSnippet.getLiftsInfo();
    // Lifts show as open and total counts in the rate_first_second string, so 12 open of 20 fills
    // 12 and 20. With no lifts info or a total of 0, the not-available text is shown.
    if (liftsInfo != null && liftsInfo.getTotal() > 0) {
      liftsText.setText(localize(R.string.rate_first_second)
          .putFirst(formatInt(liftsInfo.getOpen()))
          .putSecond(formatInt(liftsInfo.getTotal()))
          .getText());
    } else {
      liftsText.setText(R.string.abbreviation_not_available);
    }

    usedLines += 3;
  }

}
