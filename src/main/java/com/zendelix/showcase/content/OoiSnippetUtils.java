/*
 * Static helpers for ooi snippets: they turn a styled attribute into an OoiType, build display
 * titles, pick type and description strings, and derive padding, margins and layout params from an
 * integer mode. The mode helpers share one numbering, and normalizeMode maps unlisted modes to 2,
 * which getPaddingForMode gives 16 dp on every side. Titles pass through formatTitleWithId, so a
 * developer setting can prefix the ooi id to them.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.content.challenge.ChallengeFormatter;

public class OoiSnippetUtils {

    /**
     * Reads the integer at index 1 of the styled attributes, defaulting to -1, and maps the values
     * 1 through 30 to types, from 1 for TOUR to 30 for OTHER. A null array, a missing attribute or
     * any other value, such as 0 or 31, returns null.
     */
    public static OoiType ooiTypeFromAttributes(TypedArray a) {
        if (a == null) {
            return null;
        }

        int ooiTypeIndex = a.getInt(1, -1);
        if (ooiTypeIndex != -1) {
            switch (ooiTypeIndex) {
                case 1:
                    return OoiType.TOUR;
                case 2:
                    return OoiType.TRACK;
                case 3:
                    return OoiType.POI;
                case 4:
                    return OoiType.GASTRONOMY;
                case 5:
                    return OoiType.WEBCAM;
                case 6:
                    return OoiType.REGION;
                case 7:
                    return OoiType.AVALANCHE_REPORT;
                case 8:
                    return OoiType.COMMENT;
                case 9:
                    return OoiType.CONDITION;
                case 10:
                    return OoiType.EVENT;
                case 11:
                    return OoiType.LODGING;
                case 12:
                    return OoiType.OFFER;
                case 13:
                    return OoiType.STORY;
                case 14:
                    return OoiType.SKIRESORT;
                case 15:
                    return OoiType.LITERATURE;
                case 16:
                    return OoiType.BASKET;
                case 17:
                    return OoiType.HUT;
                case 18:
                    return OoiType.USER;
                case 19:
                    return OoiType.ORGANIZATION;
                case 20:
                    return OoiType.GUIDE;
                case 21:
                    return OoiType.LANDING_PAGE;
                case 22:
                    return OoiType.KNOWLEDGE_PAGE;
                case 23:
                    return OoiType.CUSTOM_PAGE;
                case 24:
                    return OoiType.FACILITY;
                case 25:
                    return OoiType.TASK;
                case 26:
                    return OoiType.IMAGE;
                case 27:
                    return OoiType.DOCUMENT;
                case 28:
                    return OoiType.ACCESSIBILITY_REPORT;
                case 29:
                    return OoiType.CHALLENGE;
                case 30:
                    return OoiType.OTHER;
            }
        }

        return null;
    }

    public static String getSnippetTitle(Context context, OoiSnippet snippet) {
        // Only challenge snippets with a template title get a title formatted by
        // ChallengeFormatter from that template and the goal. The cast relies on every
        // CHALLENGE-typed snippet being a ChallengeSnippet. Other snippets, and challenges without
        // a template title, use the plain title.
        if (snippet.getType() == OoiType.CHALLENGE) {
            ChallengeSnippet challengeSnippet = (ChallengeSnippet) snippet;
            if (challengeSnippet.getTemplateTitle() != null) {
                final ChallengeFormatter formatter = new ChallengeFormatter(context);
                final String title = formatter.formatTitle(challengeSnippet.getTemplateTitle(), challengeSnippet.getGoal());
                return formatTitleWithId(context, snippet.getId(), title);
            }
        }

        return formatTitleWithId(context, snippet.getId(), snippet.getTitle());
    }

    /**
     * With the developer setting on, id "42" and text "Summit" become "[42] Summit"; otherwise the
     * text is returned unchanged. In that branch both ooiId and text must be non-null, because
     * String.concat throws NullPointerException for a null argument.
     */
    public static String formatTitleWithId(Context context, String ooiId, String text) {
        final DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(context);
        if (developerSettings != null && developerSettings.shouldShowOoiIds()) {
            return "[".concat(ooiId).concat("] ").concat(text);
        } else {
            return text;
        }
    }

    @StringRes
    private static int getTypeNameRes(OoiType type) {
        // Types without a case here, such as CHALLENGE and OTHER, fall back to the generic details
        // string.
        switch (type) {
            case CONDITION:
                return R.string.condition;
            case EVENT:
                return R.string.event;
            case HUT:
                return R.string.hut;
            case BASKET:
                return R.string.list;
            case LITERATURE:
                return R.string.literature;
            case LODGING:
                return R.string.lodging;
            case OFFER:
                return R.string.offer;
            case POI:
                return R.string.sight;
            case GASTRONOMY:
                return R.string.poi_EatAndDrink;
            case WEBCAM:
                return R.string.webcam;
            case REGION:
                return R.string.region;
            case AVALANCHE_REPORT:
                return R.string.avalanche_report;
            case ACCESSIBILITY_REPORT:
                return R.string.accessibility;
            case SKIRESORT:
                return R.string.skiresort;
            case STORY:
                return R.string.story;
            case TOUR:
                return R.string.tour;
            case USER:
                return R.string.user;
            case ORGANIZATION:
                return R.string.partner;
            case COMMENT:
                return R.string.comment;
            case GUIDE:
                return R.string.guide;
            case CUSTOM_PAGE:
                return R.string.custom_page;
            case LANDING_PAGE:
                return R.string.landing_page;
            case FACILITY:
                return R.string.facilityLocation;
            case TASK:
                return R.string.task;
            case KNOWLEDGE_PAGE:
                return R.string.knowledgePages;
            case IMAGE:
                return R.string.image;
            case DOCUMENT:
                return R.string.document;
            case TRACK:
                return R.string.track;
            default:
                return R.string.details;
        }
    }

    @StringRes
    public static int getSnippetTypeNameRes(OoiSnippet snippet) {
        return getTypeNameRes(snippet.getType());
    }

    @StringRes
    public static int getDescriptionRes(OoiSnippet snippet) {
        // Only huts, lodgings and tours get a type-specific description label; every other type
        // uses the generic description string.
        switch (snippet.getType()) {
            case HUT:
                return R.string.theHut;
            case LODGING:
                return R.string.theLodging;
            case TOUR:
                return R.string.theTour;
            default:
                return R.string.description;
        }
    }

    /**
     * Returns pixel padding in the same left, top, right, bottom order as getMarginsForMode.
     * Unlisted modes, including 7, 8, 9, 11 and 12, which normalizeMode keeps as they are, get no
     * padding at all.
     */
    public static int[] getPaddingForMode(Context context, int mode) {
        switch (mode) {
            case 1:
            case 10:
                // Only horizontal paddings
                int horizontalPadding = DisplayUtils.dpToPixelSize(context, 16f);
                return new int[]{horizontalPadding, 0, horizontalPadding, 0};
            case 2:
                int padding = DisplayUtils.dpToPixelSize(context, 16f);
                return new int[]{padding, padding, padding, padding};
            case 3:
            case 5:
            case 6:
                int horizontalMerge = DisplayUtils.dpToPixelSize(context, 4f);
                return new int[]{horizontalMerge, 0, horizontalMerge, 0};
            case 4:
                int gridSpacing = DisplayUtils.dpToPixelSize(context, 4f);
                return new int[]{gridSpacing, gridSpacing, gridSpacing, gridSpacing};
            default:
                return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * Only modes 1, 3, 5 and 6 get margins; every other mode, including 4, returns four zeros.
     */
    public static int[] getMarginsForMode(Context context, int mode) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch (mode) {
            case 1:
                int verticalMargin = DisplayUtils.dpToPixelSize(context, 16f);
                top = verticalMargin;
                bottom = verticalMargin;
                break;
            case 3:
            case 5:
            case 6:
                int margin = DisplayUtils.dpToPixelSize(context, 12f);
                left = margin;
                top = margin;
                right = margin;
                bottom = margin;
                break;
        }

        return new int[]{left, top, right, bottom};
    }

    /**
     * Mode 3 wraps content, and modes 5 and 6 wrap the width and fill the height. Mode 4 gets a
     * computed square, and every other mode fills the width and wraps the height.
     */
    public static ViewGroup.LayoutParams createLayoutParams(Context context, int mode) {
        switch (mode) {
            case 3:
                return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            case 4:
                int largeImageWidth = context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width);
                int[] margins = getMarginsForMode(context, mode);
                // margin is always 0 here, because getMarginsForMode returns zeros for mode 4. For
                // example, a 1080 px screen and a 300 px large image width give itemCount 3.6,
                // which floors to 3, so each square side is 360 px and three items fill the row.
                int margin = margins[0] + margins[2];
                int totalWidth = context.getResources().getDisplayMetrics().widthPixels;
                int marginSize = 2 * margin;
                totalWidth -= marginSize;
                // The divisor is a float, so the quotient keeps its fraction, and Math.floor below
                // then counts the whole items that fit.
                double itemCount = totalWidth / (largeImageWidth + 2.f * margin);
                int imageSize = totalWidth / (int) Math.floor(itemCount) - marginSize;
                return new ViewGroup.LayoutParams(imageSize, imageSize);
            case 5:
            case 6:
                return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            default:
                return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Keeps 1 and 3 through 12 as they are and maps everything else, such as 0, 13 or a negative
     * value, to 2; 2 itself also returns 2.
     */
    public static int normalizeMode(int mode) {
        switch (mode) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return mode;
            default:
                return 2;
        }
    }

}
