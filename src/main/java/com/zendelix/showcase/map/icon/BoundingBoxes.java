/*
 * Computes the map area to frame for search suggestions and OOI snippets, taken either from a
 * bounding box the object carries or built around its single location. Suggestions and snippets
 * are passed through their apply methods into the private action classes, whose bounds field
 * starts null and is set by a handler matching the object's concrete type. The public methods then
 * read that field. boundsOfSnippets instead combines only the valid points of many snippets, and
 * hasBoundingBox answers from the snippet's type without building anything.
 */
package com.zendelix.showcase.map.icon;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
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
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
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
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.ISuggestionAction;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BoundingBoxes {

    /**
     * Returns the {@link BoundingBox} from any bounding box in the given (search)
     * suggestion, or the point's {@link ApiLocation} surrounded by a
     * {@link BoundingBox}, or {@code null}.
     *
     * @param suggestion a (search) suggestion
     */
    public static BoundingBox boundsOfSuggestion(Suggestion suggestion) {
        if (suggestion == null) {
            return null;
        }

        // A fresh action is created per call, so no bounds carry over from an earlier suggestion.
        // Its bounds stay null for EnterCoordinatesSuggestion and SearchSuggestion, whose handlers
        // assign nothing.
        SuggestionBoundsAction action = new SuggestionBoundsAction();
        suggestion.apply(action);

        return action.bounds;
    }

    /**
     * Returns the {@link BoundingBox} from any bounding box in the given
     * coordinate (search) suggestion, or the point's {@link ApiLocation} surrounded
     * by a {@link BoundingBox}, or {@code null}.
     *
     * @param suggestion a (search) suggestion
     */
    public static BoundingBox boundsOfCoordinateSuggestion(CoordinateSuggestion suggestion) {
        if (suggestion == null) {
            return null;
        }

        // A bounding box the suggestion already carries takes precedence over its point, even when
        // a point is also present.
        if (suggestion.getBbox() != null) {
            return suggestion.getBbox();
        }

        // Only a non-null point that reports itself valid is used; wrapping it in a one-element
        // list gives the builder a single location to span.
        if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
            return BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
        }

        // Neither a box nor a valid point is available, so there is nothing to frame.
        return null;
    }

    /**
     * Returns the {@link BoundingBox} from any bounding box in the given
     * {@link OoiSnippet}, or the snippet's {@link ApiLocation} surrounded by a
     * {@link BoundingBox}, or {@code null}.
     *
     * @param snippet an {@link OoiSnippet}
     */
    public static BoundingBox boundsOfSnippet(OoiSnippet snippet) {
        if (snippet == null) {
            return null;
        }

        // Same pattern as for suggestions: the handler for the snippet's concrete type fills
        // bounds. A snippet reaching the generic OoiSnippet handler only gets bounds when its type
        // is OTHER.
        SnippetBoundsAction action = new SnippetBoundsAction();
        snippet.apply(action);

        return action.bounds;
    }

    /**
     * Return the {@link BoundingBox} surrounding all given snippet's locations,
     * or {@code null}.
     *
     * @param snippets a collection of {@link OoiSnippet OoiSnippets}
     */
    @Nullable
    public static BoundingBox boundsOfSnippets(@Nullable Collection<OoiSnippet> snippets) {
        // Null and empty input return null before the builder is involved. A non-empty collection
        // always reaches the builder, even when no snippet has a valid point, in which case the
        // list passed to it is empty.
        if (snippets == null || snippets.isEmpty()) {
            return null;
        }

        // Only each snippet's point is used, never a bbox it may carry, so a tour is represented
        // here by its point alone. Example: three snippets, one with an invalid point, give a box
        // over the remaining two points.
        List<ApiLocation> locations = new ArrayList<>();
        for (OoiSnippet snippet : snippets) {
            ApiLocation location = snippet.getPoint();
            if (location != null && location.isValid()) {
                locations.add(location);
            }
        }

        return BoundingBox.builder().points(locations).build();
    }

    /**
     * Returns {@code true} if the given snippet's type always has an area for display
     * on the map, or if it is a guide or condition that contains a bounding box.
     *
     * @param snippet the snippet
     */
    public static boolean hasBoundingBox(OoiSnippet snippet) {
        if (snippet == null) {
            return false;
        }

        // Tours, tracks, regions and avalanche reports count as having an area even when their
        // bbox is null; guides and conditions count only when their bbox is set. The bounds
        // handlers for all six types try getBbox first but fall back to the point.
        switch (snippet.getType()) {
            case TOUR:
            case TRACK:
            case REGION:
            case AVALANCHE_REPORT:
                return true;
            case GUIDE:
                // The casts rely on the GUIDE and CONDITION types being reported only by
                // GuideSnippet and ConditionSnippet instances.
                return ((GuideSnippet) snippet).getBbox() != null;
            case CONDITION:
                return ((ConditionSnippet) snippet).getBbox() != null;
            default:
                return false;
        }
    }

    /**
     * The types that carry an area (tour, track, region, avalanche report, guide, condition) try getBbox
     * first and fall back to the point. All other types use the point only.
     */
    private static class SnippetBoundsAction implements OoiSnippetAction {

        /**
         * Result of the visit. It stays null until a handler assigns it, and pointBounds may also
         * assign null when the point is missing or invalid.
         */
        private BoundingBox bounds;

        @Override
        public void handle(TourSnippet snippet) {
            // The assignment inside the condition stores the bbox and tests it in one step. Only
            // when it is null is the point tried, so bounds ends null if both are missing.
            if ((bounds = snippet.getBbox()) == null) {
                bounds = pointBounds(snippet);
            }
        }

        @Override
        public void handle(TrackSnippet snippet) {
            if ((bounds = snippet.getBbox()) == null) {
                bounds = pointBounds(snippet);
            }
        }

        @Override
        public void handle(PoiSnippet snippet) {
            // Point-only types ignore any area and frame just their location.
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(WebcamSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(GastronomySnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(RegionSnippet snippet) {
            if ((bounds = snippet.getBbox()) == null) {
                bounds = pointBounds(snippet);
            }
        }

        @Override
        public void handle(AvalancheReportSnippet snippet) {
            if ((bounds = snippet.getBbox()) == null) {
                bounds = pointBounds(snippet);
            }
        }

        @Override
        public void handle(AccessibilityReportSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(CommentSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(ConditionSnippet snippet) {
            // Conditions use their bbox when present, matching hasBoundingBox, and fall back to the point.
            if ((bounds = snippet.getBbox()) == null) {
                bounds = pointBounds(snippet);
            }
        }

        @Override
        public void handle(EventSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(LodgingSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(OfferSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(StorySnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(SkiResortSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(LiteratureSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(BasketSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(HutSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(UserSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(OrganizationSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(GuideSnippet snippet) {
            if ((bounds = snippet.getBbox()) == null) {
                bounds = pointBounds(snippet);
            }
        }

        @Override
        public void handle(CustomPageSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(LandingPageSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(KnowledgePageSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(FacilitySnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(TaskSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(ImageSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(DocumentSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(ChallengeSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(SocialGroupSnippet snippet) {
            bounds = pointBounds(snippet);
        }

        @Override
        public void handle(OoiSnippet snippet) {
            // Generic fallback: only OTHER snippets are handled, cast to OtherSnippet to reach
            // their bbox. For any other type arriving here, bounds stays null.
            if (snippet.getType() == OoiType.OTHER) {
                OtherSnippet otherSnippet = (OtherSnippet) snippet;
                // The point null check repeats one inside pointBounds, so the result is the same
                // as calling pointBounds directly.
                if ((bounds = otherSnippet.getBbox()) == null && otherSnippet.getPoint() != null) {
                    bounds = pointBounds(otherSnippet);
                }
            }
        }

        /**
         * Shared by every handler: it wraps a valid point into a one-point box and returns null
         * for a null snippet, a null point or an invalid point.
         */
        private BoundingBox pointBounds(OoiSnippet snippet) {
            if (snippet != null && snippet.getPoint() != null && snippet.getPoint().isValid()) {
                return BoundingBox.builder().points(CollectionUtils.wrap(snippet.getPoint())).build();
            }

            return null;
        }

    }

    private static class SuggestionBoundsAction implements ISuggestionAction {

        /**
         * Stays null for EnterCoordinatesSuggestion and SearchSuggestion, whose handlers are
         * empty.
         */
        private BoundingBox bounds;

        @Override
        public void handle(CoordinateSuggestion suggestion) {
            // Same precedence as boundsOfCoordinateSuggestion: the carried bbox first, then a box
            // around a valid point; otherwise bounds is left null.
            if (suggestion.getBbox() != null) {
                bounds = suggestion.getBbox();
            } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
                bounds = BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
            }
        }

        @Override
        public void handle(LocationSuggestion suggestion) {
            if (suggestion.getBbox() != null) {
                bounds = suggestion.getBbox();
            } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
                bounds = BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
            }
        }

        @Override
        public void handle(OoiSuggestion suggestion) {
            if (suggestion.getBbox() != null) {
                bounds = suggestion.getBbox();
            } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
                bounds = BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
            }
        }

        /**
         * Nothing is assigned here, so boundsOfSuggestion returns null for these suggestions.
         */
        @Override
        public void handle(EnterCoordinatesSuggestion suggestion) { }

        @Override
        public void handle(SearchSuggestion suggestion) { }

    }

}
