/*
 * Moves any of the filter query kinds through an Android Parcel and rebuilds the same concrete
 * kind when reading. The wrapper only holds the FilterQuery type, so writeParcel first passes an
 * EstimateFilterTypeAction to the query's apply method to learn the concrete kind. It then writes
 * that kind's FilterType ordinal (or -1 when none was set), the removed parameter names and the
 * query string, in that order. readParcel reads the same three values back in the same order, and
 * createFilter maps the type to the matching builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.ChallengeFilterQuery;
import com.zendelix.sdk.api.filter.ConditionFilterQuery;
import com.zendelix.sdk.api.filter.EventFilterQuery;
import com.zendelix.sdk.api.filter.FacilityFilterQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryAction;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.api.filter.GastronomyFilterQuery;
import com.zendelix.sdk.api.filter.HutFilterQuery;
import com.zendelix.sdk.api.filter.LiteratureFilterQuery;
import com.zendelix.sdk.api.filter.LodgingFilterQuery;
import com.zendelix.sdk.api.filter.OfferFilterQuery;
import com.zendelix.sdk.api.filter.PoiFilterQuery;
import com.zendelix.sdk.api.filter.SkiResortFilterQuery;
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery;
import com.zendelix.sdk.api.filter.StoryFilterQuery;
import com.zendelix.sdk.api.filter.TourFilterQuery;
import com.zendelix.sdk.api.filter.WebcamFilterQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * P[ar]celable FilterQuery
 *
 * @hide
 */
public class FilterQueryWrapper extends BaseParcelableWrapper<FilterQuery> {

    /**
     * Android rebuilds a wrapper from a Parcel through this static CREATOR, which calls the
     * private Parcel constructor. newArray gives an array of the requested size filled with nulls.
     */
    public static final Parcelable.Creator<FilterQueryWrapper> CREATOR = new Parcelable.Creator<FilterQueryWrapper>() {
        public FilterQueryWrapper createFromParcel(Parcel source) {
            return new FilterQueryWrapper(source);
        }

        public FilterQueryWrapper[] newArray(int size) {
            return new FilterQueryWrapper[size];
        }
    };

    public FilterQueryWrapper(FilterQuery query) {
        super(query);
    }

    private FilterQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Each handle overload records the FilterType for its parameter's class, so after apply the
     * field tells which kind the query is. writeParcel creates a fresh instance for every write,
     * so no state carries over between queries.
     */
    private static class EstimateFilterTypeAction implements FilterQueryAction {
        /**
         * Stays null until one of the handle methods runs; writeParcel turns a null here into -1.
         */
        private FilterType mFilterType;

        @Override
        public void handle(TourFilterQuery q) {
            // Each overload maps one query class to the FilterType of the same kind, and the
            // matching case in createFilter reverses that mapping. For example, HutFilterQuery
            // gives HUT here, and HUT builds a HutFilterQuery there.
            this.mFilterType = FilterType.TOUR;
        }

        @Override
        public void handle(PoiFilterQuery q) {
            this.mFilterType = FilterType.POI;
        }

        @Override
        public void handle(GastronomyFilterQuery q) {
            this.mFilterType = FilterType.GASTRONOMY;
        }

        @Override
        public void handle(WebcamFilterQuery q) {
            this.mFilterType = FilterType.WEBCAM;
        }

        @Override
        public void handle(ConditionFilterQuery q) {
            this.mFilterType = FilterType.CONDITION;
        }

        @Override
        public void handle(EventFilterQuery q) {
            this.mFilterType = FilterType.EVENT;
        }

        @Override
        public void handle(LodgingFilterQuery q) {
            this.mFilterType = FilterType.LODGING;
        }

        @Override
        public void handle(OfferFilterQuery q) {
            this.mFilterType = FilterType.OFFER;
        }

        @Override
        public void handle(StoryFilterQuery q) {
            this.mFilterType = FilterType.STORY;
        }

        @Override
        public void handle(SkiResortFilterQuery q) {
            this.mFilterType = FilterType.SKIRESORT;
        }

        @Override
        public void handle(LiteratureFilterQuery q) {
            this.mFilterType = FilterType.LITERATURE;
        }

        @Override
        public void handle(HutFilterQuery q) {
            this.mFilterType = FilterType.HUT;
        }

        @Override
        public void handle(FacilityFilterQuery q) {
            this.mFilterType = FilterType.FACILITY;
        }

        @Override
        public void handle(ChallengeFilterQuery q) {
            this.mFilterType = FilterType.CHALLENGE;
        }

        @Override
        public void handle(SocialGroupFilterQuery q) {
            this.mFilterType = FilterType.SOCIAL_GROUP;
        }
    }

    @Override
    protected void writeParcel(FilterQuery contentObject, Parcel dest, int flags) {

        EstimateFilterTypeAction action = new EstimateFilterTypeAction();
        // action.mFilterType is read right after this call, so apply must run first. If no handle
        // overload is invoked, the field is still null.
        contentObject.apply(action);

        // A real ordinal is never negative, so -1 can mark the absence of a type. For example, a
        // HUT query writes HUT's ordinal, while a query for which no handle ran writes -1.
        dest.writeInt(action.mFilterType != null ? action.mFilterType.ordinal() : -1);

        // The set is copied into a list since writeStringList takes a List; the read side turns it
        // back into a HashSet.
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected FilterQuery readParcel(Parcel in) {
        // Look if there is a filter type
        int filterTypeOrdinal = in.readInt();
        FilterType filterType;

        // Only a value other than -1 indexes FilterType.values(), and it must fall inside the
        // array or ArrayIndexOutOfBoundsException is thrown. -1 becomes null, which readParcel
        // still passes on to createFilter.
        if (filterTypeOrdinal != -1) {
            filterType = FilterType.values()[filterTypeOrdinal];
        }
        else {
            filterType = null;
        }

        // Read order must match writeParcel: the type int, then the removed names, then the query
        // string.
        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);

        String queryString = in.readString();

        // The list becomes a HashSet, so the order is dropped and duplicate names collapse into
        // one.
        return createFilter(filterType, queryString, new HashSet<>(removedKeys));
    }

    /**
     * Rebuilds the concrete filter from its type, query string and removed parameter names.
     * Switching on a null enum throws NullPointerException, so a null filterType is not handled
     * here. A type with no case below yields null even though writeParcel records it.
     */
    private FilterQuery createFilter(FilterType filterType, String queryString, Set<String> removedParameters) {
        // Each case feeds the query string to fillFrom and the removed names to removedParameters
        // on the builder of the matching filter class. The fifteen cases match the fifteen handle
        // overloads above one to one.
        switch (filterType) {
            case TOUR:
                return TourFilterQuery.builder()
                        .<TourFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case POI:
                return PoiFilterQuery.builder()
                        .<PoiFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case GASTRONOMY:
                return GastronomyFilterQuery.builder()
                        .<GastronomyFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case WEBCAM:
                return WebcamFilterQuery.builder()
                        .<WebcamFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case FACILITY:
                return FacilityFilterQuery.builder()
                        .<FacilityFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case EVENT:
                return EventFilterQuery.builder()
                        .<EventFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case LODGING:
                return LodgingFilterQuery.builder()
                        .<LodgingFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case OFFER:
                return OfferFilterQuery.builder()
                        .<OfferFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case STORY:
                return StoryFilterQuery.builder()
                        .<StoryFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case SKIRESORT:
                return SkiResortFilterQuery.builder()
                        .<SkiResortFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case LITERATURE:
                return LiteratureFilterQuery.builder()
                        .<LiteratureFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case HUT:
                return HutFilterQuery.builder()
                        .<HutFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case CONDITION:
                return ConditionFilterQuery.builder()
                        .<ConditionFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case CHALLENGE:
                return ChallengeFilterQuery.builder()
                        .<ChallengeFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            case SOCIAL_GROUP:
                return SocialGroupFilterQuery.builder()
                        .<SocialGroupFilterQuery.Builder>fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .build();
            default:
                return null;
        }
    }

}
