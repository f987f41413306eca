/*
 * Sends any RepositoryQuery through an Android Parcel by writing a repository type tag and then
 * the query itself, wrapped in the per-type wrapper that knows its fields. writeParcel writes the
 * tag as the ordinal of the query's Repository.Type, then uses the query's apply visitor to wrap
 * it and nest it as a Parcelable. readParcel reverses this: it reads the ordinal, maps it back to
 * a Repository.Type, reads the nested wrapper of that type and returns the query it holds. Both
 * methods must agree on the order of the Type constants and on which wrapper belongs to which
 * type.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQueryAction;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Public entry point for parceling queries of any repository; the per-type wrappers it nests are
 * package-private, so code outside this package goes through this class.
 */
public class RepositoryQueryWrapper extends BaseParcelableWrapper<RepositoryQuery> {

    /**
     * Sending side: the query given here is the one written out by writeParcel, while the private
     * Parcel constructor below serves the receiving side.
     */
    public RepositoryQueryWrapper(RepositoryQuery wrappedObject) {
        super(wrappedObject);
    }

    @Override
    protected void writeParcel(RepositoryQuery value, Parcel dest, int flags) {
        // The tag must come first because readParcel needs it before it can pick a wrapper class;
        // it is stored as an ordinal, so sender and receiver must share the same Repository.Type
        // constant order, and reordering or inserting constants changes what a written tag means.
        dest.writeInt(value.getType().ordinal());

        // Each handle overload wraps its query in the matching per-type wrapper, so the nested
        // data is chosen by the query's class while the tag above comes from getType(); the two
        // must name the same repository, or readParcel would read the nested data with the wrong
        // wrapper.
        value.apply(new RepositoryQueryAction() {
            @Override
            public void handle(ToursRepositoryQuery query) {
                // Example: a ToursRepositoryQuery whose getType() is TOURS is written as the
                // ordinal of TOURS followed by a ToursRepositoryQueryWrapper, which the TOURS case
                // in readParcel reads back.
                dest.writeParcelable(new ToursRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(TracksRepositoryQuery query) {
                dest.writeParcelable(new TracksRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(BasketsRepositoryQuery query) {
                dest.writeParcelable(new BasketsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(CommentsRepositoryQuery query) {
                dest.writeParcelable(new CommentsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(ConditionsRepositoryQuery query) {
                dest.writeParcelable(new ConditionsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(PoisRepositoryQuery query) {
                dest.writeParcelable(new PoisRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(GastronomiesRepositoryQuery query) {
                dest.writeParcelable(new GastronomiesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(FacilitiesRepositoryQuery query) {
                dest.writeParcelable(new FacilitiesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(TasksRepositoryQuery query) {
                dest.writeParcelable(new TasksRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(PurchasesRepositoryQuery query) {
                dest.writeParcelable(new PurchasesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(MyMapRepositoryQuery query) {
                dest.writeParcelable(new MyMapRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(StarredBasketsRepositoryQuery query) {
                dest.writeParcelable(new StarredBasketsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(ImagesRepositoryQuery query) {
                dest.writeParcelable(new ImagesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(BuddyBeaconRepositoryQuery query) {
                dest.writeParcelable(new BuddyBeaconRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(ChallengesRepositoryQuery query) {
                dest.writeParcelable(new ChallengesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(SocialGroupsRepositoryQuery query) {
                // Adding a new query type needs both a handle overload here and a matching case in
                // readParcel, each naming the same wrapper class.
                dest.writeParcelable(new SocialGroupsRepositoryQueryWrapper(query), flags);
            }
        });
    }

    @Override
    protected RepositoryQuery readParcel(Parcel src) {
        // This read mirrors the tag written first in writeParcel and must happen before the nested
        // wrapper is read.
        int ordinal = src.readInt();
        // An ordinal outside the range of Repository.Type.values() throws
        // ArrayIndexOutOfBoundsException here instead of reaching the switch.
        Repository.Type type = Repository.Type.values()[ordinal];

        // Each case passes that wrapper class's own class loader to readParcelable so the
        // package-private class can be resolved, then unwraps the query with value().
        switch (type) {
            case TOURS:
                ToursRepositoryQueryWrapper toursWrapper = src.readParcelable(ToursRepositoryQueryWrapper.class.getClassLoader());
                return toursWrapper.value();

            case TRACKS:
                TracksRepositoryQueryWrapper tracksWrapper = src.readParcelable(TracksRepositoryQueryWrapper.class.getClassLoader());
                return tracksWrapper.value();

            case CONDITIONS:
                ConditionsRepositoryQueryWrapper conditionsWrapper = src.readParcelable(ConditionsRepositoryQueryWrapper.class.getClassLoader());
                return conditionsWrapper.value();

            case POIS:
                PoisRepositoryQueryWrapper poisWrapper = src.readParcelable(PoisRepositoryQueryWrapper.class.getClassLoader());
                return poisWrapper.value();

            case GASTRONOMIES:
                GastronomiesRepositoryQueryWrapper gastronomiesWrapper = src.readParcelable(GastronomiesRepositoryQueryWrapper.class.getClassLoader());
                return gastronomiesWrapper.value();

            case BASKETS:
                BasketsRepositoryQueryWrapper basketsWrapper = src.readParcelable(BasketsRepositoryQueryWrapper.class.getClassLoader());
                return basketsWrapper.value();

            case COMMENTS:
                CommentsRepositoryQueryWrapper commentsWrapper = src.readParcelable(CommentsRepositoryQueryWrapper.class.getClassLoader());
                return commentsWrapper.value();

            case FACILITIES:
                FacilitiesRepositoryQueryWrapper facilitiesWrapper = src.readParcelable(FacilitiesRepositoryQueryWrapper.class.getClassLoader());
                return facilitiesWrapper.value();

            case PURCHASES:
                PurchasesRepositoryQueryWrapper purchasesWrapper = src.readParcelable(PurchasesRepositoryQueryWrapper.class.getClassLoader());
                return purchasesWrapper.value();

            case MY_MAP:
                MyMapRepositoryQueryWrapper myMapWrapper = src.readParcelable(MyMapRepositoryQueryWrapper.class.getClassLoader());
                return myMapWrapper.value();

            case STARRED_BASKETS:
                StarredBasketsRepositoryQueryWrapper starredBasketsWrapper = src.readParcelable(StarredBasketsRepositoryQueryWrapper.class.getClassLoader());
                return starredBasketsWrapper.value();

            case TASKS:
                TasksRepositoryQueryWrapper tasksWrapper = src.readParcelable(TasksRepositoryQueryWrapper.class.getClassLoader());
                return tasksWrapper.value();

            case IMAGES:
                ImagesRepositoryQueryWrapper imagesWrapper = src.readParcelable(ImagesRepositoryQueryWrapper.class.getClassLoader());
                return imagesWrapper.value();

            case BUDDY_BEACON:
                BuddyBeaconRepositoryQueryWrapper buddyBeaconWrapper = src.readParcelable(BuddyBeaconRepositoryQueryWrapper.class.getClassLoader());
                return buddyBeaconWrapper.value();

            case CHALLENGES:
                ChallengesRepositoryQueryWrapper challengesWrapper = src.readParcelable(ChallengesRepositoryQueryWrapper.class.getClassLoader());
                return challengesWrapper.value();

            case SOCIAL_GROUPS:
                SocialGroupsRepositoryQueryWrapper socialGroupsWrapper = src.readParcelable(SocialGroupsRepositoryQueryWrapper.class.getClassLoader());
                return socialGroupsWrapper.value();

            // A Repository.Type with no case here yields a null query and reads no nested data
            // from the parcel, instead of throwing.
            default:
                return null;
        }
    }

    /**
     * Android looks up this static CREATOR field to rebuild a RepositoryQueryWrapper when one is
     * read from a Parcel, including when it is itself nested in another parcelable.
     */
    public static final Creator<RepositoryQueryWrapper> CREATOR = new Creator<RepositoryQueryWrapper>() {
        @Override
        public RepositoryQueryWrapper createFromParcel(Parcel src) {
            return new RepositoryQueryWrapper(src);
        }

        @Override
        public RepositoryQueryWrapper[] newArray(int size) {
            return new RepositoryQueryWrapper[size];
        }
    };

    /**
     * Receiving side: the parcel is passed to the base class; being private, it is reached only
     * through CREATOR.
     */
    private RepositoryQueryWrapper(Parcel src) {
        super(src);
    }

}
