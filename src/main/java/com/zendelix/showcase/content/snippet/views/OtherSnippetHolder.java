/*
 * Binds one snippet list row for "other" content items onto a ConstraintLayout, reusing the base
 * class helpers for the title, the category line and the teaser. handle first fills the shared
 * category line and teaser, then chooses between a teaser-only layout and a buddy beacon layout
 * that swaps the teaser for a state label and two columns of metrics. The buddy beacon path reads
 * the beacon's latest message and formats speed, battery, coordinates, altitude and distance to
 * the device's last known location, then colours the state label by the message age.
 * onLinesChanged later reads the otherSnippet field that handle sets to choose the teaser's
 * maximum line count.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.LocationProvider;
import com.zendelix.showcase.CrashReporter;
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences;
import com.zendelix.showcase.buddybeacon.Freshness;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.units.CoordinateFormat;

import java.util.concurrent.TimeUnit;

public class OtherSnippetHolder extends BaseSnippetView {

  /**
   * Context of the item view, used for drawables, colours, strings, preferences and the last known
   * location.
   */
  private final Context context;
  /**
   * Built once per holder from the context; each bind asks it for a fresh formatter.
   */
  private final FormatterFactory formatters;
  private final TextView subTextFirst;
  private final ImageView proBadge;

  private final TextView subTextSeparator;

  private final TextView subTextSecond;
  private final TextView contentText;
  private final PropertyView stateLabel;
  private final LinearLayout firstMetricsColumn;
  private final LinearLayout secondMetricsColumn;
  private final TextView firstMetricsTop;
  private final TextView firstMetricsBottom;
  private final TextView secondMetricsTop;
  private final TextView secondMetricsBottom;
  /**
   * Last snippet of type OTHER passed to handle. onLinesChanged reads its data type, and it stays
   * null until such a snippet is bound.
   */
  private OtherSnippet otherSnippet;

  OtherSnippetHolder(@NonNull ConstraintLayout itemView) {
    super(itemView);

    this.context = itemView.getContext();

    formatters = FormatterFactory.fromContext(context);

    subTextFirst = itemView.findViewById(R.id.other_snippet_sub_text_first);
    proBadge = itemView.findViewById(R.id.snippet_pro_badge);
    subTextSeparator = itemView.findViewById(R.id.other_snippet_sub_text_separator);
    subTextSecond = itemView.findViewById(R.id.other_snippet_sub_text_second);
    contentText = itemView.findViewById(R.id.other_snippet_content_text);
    stateLabel = itemView.findViewById(R.id.other_snippet_state_label);
    firstMetricsColumn = itemView.findViewById(R.id.other_snippet_content_first_metrics_column);
    secondMetricsColumn = itemView.findViewById(R.id.other_snippet_content_second_metrics_column);
    firstMetricsTop = itemView.findViewById(R.id.other_snippet_content_first_metrics_column_top);
    firstMetricsBottom = itemView.findViewById(R.id.other_snippet_content_first_metrics_column_bottom);
    secondMetricsTop = itemView.findViewById(R.id.other_snippet_content_second_metrics_column_top);
    secondMetricsBottom = itemView.findViewById(R.id.other_snippet_content_second_metrics_column_bottom);
  }

  @Override
  public void handle(@NonNull OoiSnippet ooiSnippet) {
    super.handle(ooiSnippet);

    bindCategory(subTextFirst, subTextSeparator, subTextSecond, ooiSnippet);

    // Both the type and the class are checked before the cast, so a snippet that reports OTHER but
    // is another class gets no teaser bound here.
    if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet) {
      otherSnippet = (OtherSnippet) ooiSnippet;
      bindText(contentText, otherSnippet.getTeaserText());
    }

    // The category line is hidden only when neither a category title nor a primary region title
    // has text, and null and empty titles count alike. This runs before the buddy beacon binding,
    // which can make subTextFirst visible again to show coordinates.
    if ((ooiSnippet.getCategory() == null || ooiSnippet.getCategory().getTitle() == null || ooiSnippet.getCategory().getTitle().isEmpty()) &&
        (ooiSnippet.getPrimaryRegion() == null || ooiSnippet.getPrimaryRegion().getTitle() == null || ooiSnippet.getPrimaryRegion().getTitle().isEmpty())) {
      subTextFirst.setVisibility(View.GONE);
      subTextSeparator.setVisibility(View.GONE);
      subTextSecond.setVisibility(View.GONE);
    }

    // Beacon snippets get the metrics layout. Every other snippet, including location snippets,
    // gets the teaser-only layout, which also hides the pro badge.
    if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
      CrashReporter.log("snippet visible");
      bindBuddyBeacon((BuddyBeaconSnippetData) ((OtherSnippet) ooiSnippet).getData());
      showMetrics();
    } else {
      showTeaserOnly();
    }
  }

  /**
   * Shows the teaser and hides the state label, both metric columns and the pro badge.
   */
  private void showTeaserOnly() {
    contentText.setVisibility(View.VISIBLE);
    stateLabel.setVisibility(View.GONE);
    firstMetricsColumn.setVisibility(View.GONE);
    secondMetricsColumn.setVisibility(View.GONE);
    proBadge.setVisibility(View.GONE);
  }

  /**
   * The inverse of showTeaserOnly except for the pro badge, whose visibility bindBuddyBeacon sets
   * from the buddy's labels.
   */
  private void showMetrics() {
    contentText.setVisibility(View.GONE);
    stateLabel.setVisibility(View.VISIBLE);
    firstMetricsColumn.setVisibility(View.VISIBLE);
    secondMetricsColumn.setVisibility(View.VISIBLE);
  }

  /**
   * Fills the four metric cells, the coordinate line, the state label and the pro badge from the
   * beacon's message. When the data object is null or the beacon has no message, each metric cell
   * gets a dash and nothing else is touched.
   */
  private void bindBuddyBeacon(@Nullable BuddyBeaconSnippetData buddyBeaconSnippetData) {

    BuddyBeaconMessage buddyBeaconMessage = null;

    if (buddyBeaconSnippetData != null) {
      buddyBeaconMessage = buddyBeaconSnippetData.getBuddyBeacon().getMessage();
    }

    // No icons are set in this branch, so the cells keep whatever icons they already had.
    if (buddyBeaconMessage == null) {
      firstMetricsTop.setText("-");
      firstMetricsBottom.setText("-");
      secondMetricsTop.setText("-");
      secondMetricsBottom.setText("-");

    } else {
      // speed
      firstMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
          ContextCompat.getDrawable(context, R.drawable.ic_speedometer_16dp),
          null, null, null);

      // A speed that is null, zero or negative shows a dash instead of a formatted value.
      if (buddyBeaconMessage.getSpeed() != null && buddyBeaconMessage.getSpeed() > 0) {
        firstMetricsTop.setText(formatters.createSlopeFormatter().setSlope(buddyBeaconMessage.getSpeed()).formatDefault());
      } else {
        firstMetricsTop.setText("-");
      }

      // battery icon and battery in percent
      if (buddyBeaconMessage.getBatteryPercent() != null && buddyBeaconMessage.getBatteryPercent() > 0) {
        Integer batteryPercent = buddyBeaconMessage.getBatteryPercent();
        firstMetricsBottom.setText(sessionInfo.setPercent(batteryPercent).formatDefault());
        Drawable batteryDrawable = ContextCompat.getDrawable(context, R.drawable.ic_battery_empty_16dp);
        // Above 75 percent shows the full icon, 26 to 75 half full, and 1 to 25 empty. For
        // example, 80 gives full, 50 gives half full and 25 gives empty. Null or 0 takes the else
        // branch: a dash with the empty icon.
        if (batteryPercent > 75) {
          batteryDrawable = ContextCompat.getDrawable(context, R.drawable.ic_battery_full_16dp);
        } else if (batteryPercent > 25) {
          batteryDrawable = ContextCompat.getDrawable(context, R.drawable.ic_battery_half_full_16dp);
        }
        firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(batteryDrawable, null, null, null);
      } else {
        firstMetricsBottom.setText("-");
        firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(context, R.drawable.ic_battery_empty_16dp), null, null, null);
      }

      // Coordinates, altitude and distance all need a point that passes isValid. Without one, the
      // coordinate line and both cells of the second column show a dash.
      if (buddyBeaconMessage.getPoint() != null && buddyBeaconMessage.getPoint().isValid()) {

        // coordinates in decimal degrees
        String hintCoordinate = context.getResources().getString(R.string.coordinates_dd);
        // The text is the coordinates_dd label, a space, then the point formatted as decimal
        // degrees.
        subTextFirst.setText(hintCoordinate + " " + formatters.createCoordinateFormatter()
            .withType(CoordinateFormat.DECIMAL)
            .withCoordinates(buddyBeaconMessage.getPoint().getLatitude(), buddyBeaconMessage.getPoint().getLongitude())
            .formatDefault());
        // Made visible here because handle may have hidden it when the snippet had no category or
        // region title.
        subTextFirst.setVisibility(View.VISIBLE);

        // height
        secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(context, R.drawable.ic_snippet_stats_altitude_16dp),
            null, null, null);
        // Without an altitude the cell shows a dash next to the altitude icon.
        if (buddyBeaconMessage.getPoint().hasAltitude()) {
          secondMetricsTop.setText(formatters.createElevationFormatter().formatAltitudeDefault(buddyBeaconMessage.getPoint().getAltitude()));
        } else {
          secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
              ContextCompat.getDrawable(context, R.drawable.ic_snippet_stats_altitude_16dp),
              null, null, null);
          secondMetricsTop.setText("-");
        }

        // distance from the current location to the beacon
        secondMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(context, R.drawable.ic_arrow_left_right_16dp),
            null, null, null);
        // Without a last known device location no distance can be measured, so a dash is shown.
        Location location = LocationProvider.getLastKnownLocation(context);
        if (location != null) {
          // The Android Location is converted with toApiLocation so that the point's distanceTo
          // can take it.
          float distance = buddyBeaconMessage.getPoint().distanceTo(GeoExtensionsKt.toApiLocation(location));
          secondMetricsBottom.setText(formatters.createDistanceFormatter().formatDefault(distance));
        } else {
          secondMetricsBottom.setText("-");
        }
      } else {
        subTextFirst.setText("-");
        secondMetricsTop.setText("-");
        secondMetricsBottom.setText("-");
      }

      // A paused watch overrides the age display: the label shows the paused text on gray, and
      // neither the age nor the freshness is computed.
      if (new BuddyBeaconPreferences(context).isPausedWatching(buddyBeaconSnippetData.getBuddyBeacon().getId())) {
        String stateLabelTextValue = context.getString(R.string.buddybeacon_watch_paused);
        stateLabel.setPropertyTextStyled(
            stateLabelTextValue,
            ContextCompat.getColor(context, R.color.oa_gray_27),
            ContextCompat.getColor(context, R.color.oa_white)
        );
      } else {

        Long minutes = null;

        if (buddyBeaconMessage.getSecondsAgo() != null) {
          // Seconds are truncated to whole minutes, so 90 seconds gives 1 and 59 seconds gives 0.
          minutes = TimeUnit.SECONDS.toMinutes(buddyBeaconMessage.getSecondsAgo());
        }

        String stateLabelTextValue;

        String noLocationSentMessage = context.getString(R.string.buddybeacon_watch_no_location_sent);

        if (minutes != null) {
          // An age of a minute or more uses the long format, switching to days once a full day has
          // passed. An age under a minute uses the short format with 0 minutes. For example,
          // 100000 seconds is 1 day, and 143200 after adding half a day is still 1 day. 130000
          // seconds becomes 173200, which gives 2 days.
          if (minutes > 0) {

            long days = TimeUnit.SECONDS.toDays(buddyBeaconMessage.getSecondsAgo());

            if (days > 0) {
              // adding half a day rounds to the nearest day
              stateLabelTextValue = formatters.createDurationFormatter()
                  .fromDays(TimeUnit.SECONDS.toDays(buddyBeaconMessage.getSecondsAgo() + 43200)).format(false);
            } else {
              stateLabelTextValue = formatters.createDurationFormatter().fromMinutes(minutes).format(false);
            }
          } else {
            stateLabelTextValue = formatters.createDurationFormatter().fromMinutes(minutes).formatShort();

          }
        } else {
          // When the message has no age at all, the no-location-sent text is shown.
          stateLabelTextValue = noLocationSentMessage;
        }

        int seconds;
        // Freshness gets the real age only when the message also has an expected next time.
        // Otherwise -1 is passed, whatever the age.
        if (buddyBeaconMessage.getSecondsAgo() != null && buddyBeaconMessage.getExpectNextDateTime() != null) {
          seconds = buddyBeaconMessage.getSecondsAgo();
        } else {
          seconds = -1;
        }

        Freshness freshness = Freshness.Companion.fromAge(seconds);

        stateLabel.setPropertyTextStyled(
            stateLabelTextValue,
            ContextCompat.getColor(context, freshness.getColorRes()),
            ContextCompat.getColor(context, R.color.oa_white)
        );
      }

      // Badge visibility only changes when the message names a buddy. PRO_PLUS is checked first,
      // so a buddy with both labels gets the pro plus icon. PRO alone only makes the badge visible
      // and sets no image.
      if (buddyBeaconMessage.getBuddy() != null) {
        if (buddyBeaconMessage.getBuddy().hasLabel(Label.PRO_PLUS)) {
          proBadge.setVisibility(View.VISIBLE);
          proBadge.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_proplus));
        } else if (buddyBeaconMessage.getBuddy().hasLabel(Label.PRO)) {
          proBadge.setVisibility(View.VISIBLE);
        } else {
          proBadge.setVisibility(View.GONE);
        }
      } // pro badge
    }
  }

  @Override
  protected void onLinesChanged(int lines) {
    // Location snippets apply the given line count plus one, and only when the title takes one line.
    if (otherSnippet != null && otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.LOCATION) {
      // location snippets: give the content text one more line when the title takes a single line
      if (titleView.getLineCount() == 1) {
        // Set from the given count, so repeated calls give the same maximum.
        contentText.setMaxLines(lines + 1);
        // Along with the extra line, the 1.23 spacing multiplier widens each line of the teaser.
        contentText.setLineSpacing(0, 1.23f);
      }
    } else {
      // Every other snippet, and any call made before an OTHER snippet is bound, uses the given
      // count unchanged.
      contentText.setMaxLines(lines);
    }
  }
}
