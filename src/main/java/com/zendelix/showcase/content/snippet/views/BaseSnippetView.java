/*
 * Binds a snippet's title, community rating, distance, category, price, description and open state
 * into the views of a snippet card, and hides parts of the card when text lines run out. bind
 * resets the per-snippet state, creates formatters and sets the title. applySnippet then passes
 * this view as the OoiSnippetAction to snippet.apply, which reaches the handle overloads that add
 * rating and distance per type. The bind helpers add to the shared usedLines counter as they fill
 * views. After the title is laid out, a posted callback adds the title's lines, reports the lines
 * left through onLinesChanged, and hides the distance once more than four lines are used.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.CoordinateFormatter2;
import com.zendelix.format.DateFormatter;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.ElevationFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.format.PercentFormatter;
import com.zendelix.framework.LocationProvider;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.geo.GeoDistance;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.showcase.content.ContentBinder;
import com.zendelix.showcase.content.snippet.OnSnippetClickListener;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.units.ValueFormatter;

import java.util.Locale;

public abstract class BaseSnippetView implements OoiSnippetAction, ContentBinder {

  protected TextView titleView;
  protected Context context;
  /**
   * Text lines taken by the card's content so far; reset to zero on every bind and raised by the
   * rating, category, price, description and, last, title bindings.
   */
  protected int usedLines;

  /**
   * Formatters are recreated from the factory on each bind, so they must not be used before the
   * first bindSnippet call.
   */
  DateFormatter dateFormatter;
  ElevationFormatter unitFormatter;
  DistanceFormatter distanceFormatter;
  PercentFormatter sessionInfo;
  CoordinateFormatter2 userSettings;
  TextView distanceView;
  RatingView ratingView;
  boolean hasRating;
  /**
   * Kept across binds, unlike usedLines and hasRating, so a setShowIds call applies to every later
   * snippet.
   */
  private boolean showIds;

  /**
   * findViewById returns null when the layout lacks an id; ratingView and distanceView are
   * null-checked later, but titleView is used unchecked, so every layout needs snippet_title.
   */
  BaseSnippetView(ConstraintLayout container) {
    titleView = container.findViewById(R.id.snippet_title);
    ratingView = container.findViewById(R.id.view_community_rating);
    distanceView = container.findViewById(R.id.text_distance);
    hasRating = false;
    usedLines = 0;
  }

  @Override
  public void bind(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiSnippet snippet) {
    bindSnippet(oax, glideRequests, formatterFactory, snippet, true);
  }

  /**
   * With applyNow false the caller must call applySnippet itself; until then no handle overload
   * runs and no layout pass is posted.
   */
  void bindSnippet(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory,
                   OoiSnippet snippet, boolean applyNow) {
    // A recycled view keeps old counts, so both are reset before any binding adds to them.
    usedLines = 0;
    hasRating = false;
    context = oax.getContext();

    // setForceDarkAllowed exists only from API Q; on older devices the title keeps its layout
    // colors.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      titleView.setForceDarkAllowed(false);
      if (LayoutBuilder.isDarkMode(context)) {
        titleView.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_f3));
      }
    }

    distanceFormatter = formatterFactory.createDistanceFormatter();
    unitFormatter = formatterFactory.createElevationFormatter();
    sessionInfo = formatterFactory.createPercentFormatter();
    userSettings = formatterFactory.createTimeFormatter();
    dateFormatter = formatterFactory.createDateFormatter();

    titleView.setText(snippet.getTitle());
    // Clears a verified icon left by a previously bound organization snippet, since
    // handle(OrganizationSnippet) only ever adds it.
    titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    // Prefixes the id to the already set title, e.g. id "abc" and title "Hut" give "[abc] Hut".
    if (showIds) {
      titleView.setText(
        "[".concat(snippet.getId()).concat("] ").concat(titleView.getText().toString()));
    }

    if (applyNow) {
      applySnippet(snippet);
    }
  }

  void applySnippet(OoiSnippet snippet) {
    // Runs the type-specific handle overload, which may bind rating and distance and raise
    // usedLines before the layout pass below.
    snippet.apply(this);

    // Locals are captured so the posted lambda uses the views as they were when it was posted.
    TextView titleView = this.titleView;
    TextView distanceView = this.distanceView;
    // Posting to the title's queue defers the work until after layout, when the title's
    // getLineCount reflects its wrapped text.
    titleView.post(() -> this.postLayout(snippet, titleView, distanceView));
  }

  private void postLayout(OoiSnippet snippet, TextView titleView, TextView distanceView) {
    adjustLayout(snippet, titleView, distanceView);
  }

  /**
   * Overloads with no body leave rating and distance untouched for those types; the others bind
   * rating and distance, or distance only for region, accessibility report, avalanche report,
   * offer and basket snippets.
   */
  @Override
  public void handle(OoiSnippet ooiSnippet) {
    // Not implemented
  }

  @Override
  public void handle(UserSnippet userSnippet) {
    // Not implemented
  }

  @Override
  public void handle(TrackSnippet trackSnippet) {
    bindRating(trackSnippet);
    bindDistance(trackSnippet);
  }

  @Override
  public void handle(TourSnippet tourSnippet) {
    bindRating(tourSnippet);
    bindDistance(tourSnippet);
  }

  @Override
  public void handle(PoiSnippet poiSnippet) {
    bindRating(poiSnippet);
    bindDistance(poiSnippet);
  }

  @Override
  public void handle(FacilitySnippet facilitySnippet) {
    // Not implemented
  }

  @Override
  public void handle(WebcamSnippet webcamSnippet) {
    bindRating(webcamSnippet);
    bindDistance(webcamSnippet);
  }

  @Override
  public void handle(GastronomySnippet gastronomySnippet) {
    bindRating(gastronomySnippet);
    bindDistance(gastronomySnippet);
  }

  @Override
  public void handle(RegionSnippet regionSnippet) {
    bindDistance(regionSnippet);
  }

  @Override
  public void handle(AccessibilityReportSnippet accessibilityReport) {
    bindDistance(accessibilityReport);
  }

  @Override
  public void handle(AvalancheReportSnippet avalancheReport) {
    bindDistance(avalancheReport);
  }

  @Override
  public void handle(ConditionSnippet conditionSnippet) {
    bindRating(conditionSnippet);
    bindDistance(conditionSnippet);
  }

  @Override
  public void handle(EventSnippet eventSnippet) {
    bindRating(eventSnippet);
    bindDistance(eventSnippet);
  }

  @Override
  public void handle(LodgingSnippet lodgingSnippet) {
    bindRating(lodgingSnippet);
    bindDistance(lodgingSnippet);
  }

  @Override
  public void handle(CommentSnippet commentSnippet) {
    // Not implemented
  }

  @Override
  public void handle(OfferSnippet offerSnippet) {
    bindDistance(offerSnippet);
  }

  @Override
  public void handle(StorySnippet storySnippet) {
    // Order makes no difference here, since rating and distance bind independent views.
    bindDistance(storySnippet);
    bindRating(storySnippet);
  }

  @Override
  public void handle(SkiResortSnippet skiResortSnippet) {
    bindRating(skiResortSnippet);
    bindDistance(skiResortSnippet);
  }

  @Override
  public void handle(LiteratureSnippet literatureSnippet) {
    bindRating(literatureSnippet);
    bindDistance(literatureSnippet);
  }

  @Override
  public void handle(BasketSnippet basketSnippet) {
    bindDistance(basketSnippet);
  }

  @Override
  public void handle(HutSnippet hutSnippet) {
    bindRating(hutSnippet);
    bindDistance(hutSnippet);
  }

  @Override
  public void handle(LandingPageSnippet landingPageSnippet) {
    // Not implemented
  }

  @Override
  public void handle(CustomPageSnippet customPageSnippet) {
    // Not implemented
  }

  @Override
  public void handle(GuideSnippet guideSnippet) {
    // Not implemented
  }

  @Override
  public void handle(ChallengeSnippet challengeSnippet) {
    // Not implemented
  }

  @Override
  public void handle(DocumentSnippet documentSnippet) {
    // Not implemented
  }

  @Override
  public void handle(OrganizationSnippet organizationSnippet) {
    // The icon goes at the end of the title with 6 dp padding; the drawable is cleared again on
    // the next bind.
    if (organizationSnippet.hasLabel(Label.VERIFIED)) {
      titleView.setCompoundDrawablePadding(DisplayUtils.dpToPixelSize(context, 6f));
      titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
    }
  }

  @Override
  public void handle(TaskSnippet taskSnippet) {
    // Not implemented
  }

  @Override
  public void handle(ImageSnippet imageSnippet) {
    // Not implemented
  }

  @Override
  public void handle(SocialGroupSnippet socialGroupSnippet) {
    // Not implemented
  }

  @Override
  public void handle(KnowledgePageSnippet knowledgePageSnippet) {
    // Not implemented
  }

  /**
   * Enables/disables views to show or hide some of the content.
   * Subclasses override this callback to adjust their layout to the available lines.
   *
   * @param usedLines the number of lines left, depending on the title's line count and the community rating.
   */
  @SuppressWarnings("unused")
  protected void onLinesChanged(int usedLines) {
    // Not implemented
  }

  /**
   * Adjust layout is called after all bindings are done for the snippet, once the title is laid out.
   * <p>
   * Set view visibility only when value has changed! {@link BaseSnippetView#setVisibilityIfChanged(View, int)}
   *
   * @param snippet      The snippet
   * @param nameView     Text View for Title
   * @param distanceView Text View for Distance
   */
  private void adjustLayout(OoiSnippet snippet, TextView nameView, TextView distanceView) {
    // The distance view is hidden if more than 4 text lines are used.

    int addedLines = nameView.getLineCount();
    // Limit text line count
    final int maxLines = addedLines > 1 ? 2 : 3;
    // Example: a two-line title gives maxLines 2, and a community rating lowers it to 1; a
    // one-line title without rating gives 3.
    onLinesChanged(hasCommunityRating(snippet) ? maxLines - 1 : maxLines);
    // Always updated, whether the line count changed or not
    updateVisibilityByLines(this.usedLines += addedLines, distanceView);
  }

  /**
   * The category and the location share one line, so usedLines rises at most once. When
   * distanceView is non-null, trailingTextView is dereferenced and must be non-null too. The
   * distanceView parameter shadows the field.
   */
  protected void bindCategory(TextView textView, TextView trailingTextView, TextView distanceView,
                              OoiSnippet snippet) {
    boolean isCategorySet = false;
    // A real category wins; only without one does the text fall back to a fixed label for guide,
    // landing page, custom page or challenge types.
    if (textView != null && snippet.getCategory() != null) {
      textView.setText(snippet.getCategory().getTitle());
      isCategorySet = true;
    } else if (textView != null && snippet.getType() == OoiType.GUIDE) {
      textView.setText(R.string.guide);
      isCategorySet = true;
    } else if (textView != null && snippet.getType() == OoiType.LANDING_PAGE) {
      textView.setText(R.string.landing_page);
      isCategorySet = true;
    } else if (textView != null && snippet.getType() == OoiType.CUSTOM_PAGE) {
      textView.setText(R.string.custom_page);
      isCategorySet = true;
    } else if (textView != null && snippet.getType() == OoiType.CHALLENGE) {
      textView.setText(R.string.challenge);
      isCategorySet = true;
    }

    boolean isLocationSet = false;
    if (distanceView != null) {
      RelatedRegion primaryRegion = snippet.getPrimaryRegion();
      String locationTitle = primaryRegion != null ? primaryRegion.getTitle() : null;

      // Stories show their last-modified date in place of the region title, even when they have no
      // primary region.
      if (snippet.getType() == OoiType.STORY) {
        locationTitle =
          dateFormatter.parseDate(snippet.getMeta().getTimestamp().getLastModifiedAt())
            .format();
      }

      // With a location but no category, both views keep their current visibility; only with both
      // set are they forced visible.
      if (locationTitle != null) {
        distanceView.setText(locationTitle);
        isLocationSet = true;

        if (isCategorySet) {
          distanceView.setVisibility(View.VISIBLE);
          trailingTextView.setVisibility(View.VISIBLE);
        }
      } else {
        distanceView.setVisibility(View.GONE);
        trailingTextView.setVisibility(View.GONE);
      }
    }

    if (isCategorySet || isLocationSet) {
      usedLines++;
    }
  }

  /**
   * textView must be non-null. A missing info object or a missing price text hides the view and
   * adds no line.
   */
  void bindPrice(TextView textView, PriceInfo priceDetails) {
    if (priceDetails == null || priceDetails.getPriceText() == null) {
      textView.setVisibility(View.GONE);
    } else {
      textView.setVisibility(View.VISIBLE);
      // The price text fills the placeholder of the "from price" string resource.
      textView.setText(localize(R.string.snippet_from_price)
        .putValueAndUnit(priceDetails.getPriceText()).getText());
      usedLines++;
    }
  }

  protected void bindText(TextView textView, String description) {
    // The view is shown only when setTextWithLinks reports that text was set.
    if (TextViewUtils.setTextWithLinks(textView, description, false)) {
      textView.setVisibility(View.VISIBLE);
      // The description's line count is added to the category, price or rating lines counted
      // before it.
      usedLines += textView.getLineCount();
    } else {
      textView.setVisibility(View.GONE);
    }
  }

  /**
   * context is set in bindSnippet, so this is only usable after a bind.
   */
  protected PlaceholderBuilder localize(int resourceId) {
    return PlaceholderBuilder.ofResource(context, resourceId);
  }

  String formatInt(int value) {
    // Groups digits by the device's default locale, not the formatter settings.
    return ValueFormatter.integer().format(Locale.getDefault(), value);
  }

  protected boolean hasCommunityRating(OoiSnippet snippet) {
    // A rating count of zero counts as no rating even when community info is present.
    return snippet.getCommunityInfo() != null && snippet.getCommunityInfo().getRatingCount() > 0;
  }

  void setShowIds(boolean show) {
    showIds = show;
  }

  void setTitleText(Context context, String text,
                    int labelColorRes, int labelTextColorRes) {
    // Clearing the ellipsize setting stops the title from being cut with an ellipsis before the
    // label is applied.
    titleView.setEllipsize(null);
    TextViewUtils.setLabel(context, titleView, text, labelColorRes, labelTextColorRes,
      -1, 0.75f, false);
  }

  /**
   * Null-safe, and writes visibility only when it differs from the current value, as the
   * adjustLayout docs require.
   */
  protected void setVisibilityIfChanged(View view, int visibility) {
    if (view != null) {
      if (view.getVisibility() != visibility) {
        view.setVisibility(visibility);
      }
    }
  }

  /**
   * Does nothing when the layout has no rating view, so such cards never count a rating line.
   */
  private void bindRating(OoiSnippet snippet) {
    if (ratingView != null) {
      if (hasCommunityRating(snippet)) {
        ratingView.setVisibility(View.VISIBLE);

        final double rating = snippet.getCommunityInfo() != null ? snippet.getCommunityInfo().getRating() : 0.0d;
        ratingView.setRating((float) rating);

        // A shown rating takes one text line and also lowers the lines reported to onLinesChanged.
        usedLines++;
        hasRating = true;
      } else {
        ratingView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets only the text; whether the distance stays visible is decided later by
   * updateVisibilityByLines.
   */
  private void bindDistance(OoiSnippet snippet) {
    if (distanceView != null) {
      final Location lastLocation = LocationProvider.getLastLocation(context);
      if (lastLocation != null) {
        // Straight distance from the device's last known location to the snippet's point,
        // formatted as a long distance.
        double distance  = GeoDistance.distance(GeoExtensionsKt.toLocation(snippet.getPoint()), lastLocation);
        distanceView.setText(localize(R.string.distance_from_here)
          .putValue(distanceFormatter.formatLongDistance(distance)).getText());
      } else {
        // Without a known location the distance placeholder gets the "not available" abbreviation,
        // so the view never keeps text from a previous snippet.
        distanceView.setText(localize(R.string.distance_from_here)
          .putValueResource(R.string.abbreviation_not_available).getText());
      }
    }
  }

  protected void showOpenState(PropertyView propertyView, OpenState openState) {
    // An unknown state is treated like a missing one and hides the property.
    if (openState == null || openState == OpenState.UNKNOWN) {
      setVisibilityIfChanged(propertyView, View.GONE);
    } else {
      setVisibilityIfChanged(propertyView, View.VISIBLE);

      switch (openState) {
        case PARTLY_OPENED:
          propertyView.setTextFromResourceColored(R.string.partly_open,
            ContextCompat.getColor(context, R.color.oa_open_state_partly),
            true);
          break;
        case OPENED:
          propertyView.setTextFromResourceColored(R.string.openedState_opened,
            ContextCompat.getColor(context, R.color.oa_open_state_opened),
            true);
          break;
        case CLOSED:
          propertyView.setTextFromResourceColored(R.string.openedState_closed,
            ContextCompat.getColor(context, R.color.oa_open_state_closed),
            true);
          break;
      }
    }
  }

  /**
   * Example: rating 1 + category 1 + two description lines + one title line = 5, so the distance
   * is hidden; with 4 it is shown again, even if it was hidden before.
   */
  private void updateVisibilityByLines(int usedLines, TextView distanceView) {
    if (distanceView == null) {
      // Nothing to do here
      return;
    }
    // Hide the distance when more than 4 lines are used
    if (usedLines > 4) {
      setVisibilityIfChanged(distanceView, View.GONE);
    } else if (distanceView.getVisibility() != View.VISIBLE) {
      distanceView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hook for subclasses; does nothing by default.
   *
   * @param clickListener the listener for the snippet view
   */
  @SuppressWarnings("unused")
  public void onSnippetReady(OnSnippetClickListener clickListener) {
    // Nothing to do by default.
  }
}
