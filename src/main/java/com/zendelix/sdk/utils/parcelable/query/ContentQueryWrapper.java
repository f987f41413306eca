/*
 * Moves any of several community content queries through an Android Parcel and rebuilds the
 * matching concrete query class when reading. writeParcel stores five values in order: the content
 * type ordinal, the owner type ordinal, the owner id, the removed parameter names and the query
 * string. readParcel reads them back in that same order. The content type picks which query
 * builder is used, and for some types the owner type decides whether the id is set as an
 * organization id or a user id.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.community.query.content.EventsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LiteratureContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.OffersContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.SkiResortsContentQuery;
import com.zendelix.sdk.api.community.query.content.StoriesContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * P[ar]celable ContentQuery
 *
 * @hide
 */
public class ContentQueryWrapper extends BaseParcelableWrapper<ContentQuery> {

    /**
     * Android rebuilds a wrapper from a Parcel through this static CREATOR. createFromParcel goes
     * to the private Parcel constructor, and newArray returns an array of the given size whose
     * entries are null.
     */
    public static final Parcelable.Creator<ContentQueryWrapper> CREATOR = new Parcelable.Creator<ContentQueryWrapper>() {
        public ContentQueryWrapper createFromParcel(Parcel source) {
            return new ContentQueryWrapper(source);
        }

        public ContentQueryWrapper[] newArray(int size) {
            return new ContentQueryWrapper[size];
        }
    };

    public ContentQueryWrapper(ContentQuery query) {
        super(query);
    }

    private ContentQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ContentQuery contentObject, Parcel dest, int flags) {
        // Enum ordinals are written instead of names, so the reader must see the same OoiType
        // constant order. Inserting a constant before an existing one would map stored values to a
        // different type.
        dest.writeInt(contentObject.getType().ordinal());
        dest.writeInt(contentObject.getOwnerType().ordinal());
        // getId is written as the owner id. readParcel reads it back into ownerId and passes it to
        // the builder as either an organization id or a user id.
        dest.writeString(contentObject.getId());

        // The removed set is copied into a list because writeStringList takes a List.
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected ContentQuery readParcel(Parcel in) {
        // Each int indexes OoiType.values(); for example, a stored 0 maps to the first declared
        // constant. A value outside the array throws ArrayIndexOutOfBoundsException.
        OoiType ooiType = OoiType.values()[in.readInt()];
        OoiType ownerType = OoiType.values()[in.readInt()];

        // The user or organization id
        String ownerId = in.readString();

        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);
        // Converting to a HashSet drops the list order and collapses duplicate names into one.
        Set<String> removed = new HashSet<>(removedKeys);

        String queryString = in.readString();

        // The content type decides the concrete query class. Each branch that builds a query hands
        // the query string to fillFrom and sets the removed names before it sets the owner id.
        switch (ooiType) {
            case COMMENT:
                CommentsContentQuery.Builder commentsContentQueryBuilder = CommentsContentQuery.builder().<CommentsContentQuery.Builder>fillFrom(queryString).removedParameters(removed);
                // Comment queries take the owner id as an organization id only when the owner type
                // is ORGANIZATION. Any other owner type, for example USER, sets it as a user id.
                if (ownerType == OoiType.ORGANIZATION) {
                    commentsContentQueryBuilder.organizationId(ownerId);
                }
                else {
                    commentsContentQueryBuilder.userId(ownerId);
                }
                return commentsContentQueryBuilder.build();
            case CONDITION:
                ConditionsContentQuery.Builder conditionsContentQueryBuilder = ConditionsContentQuery.builder().<ConditionsContentQuery.Builder>fillFrom(queryString).removedParameters(removed);
                if (ownerType == OoiType.ORGANIZATION) {
                    conditionsContentQueryBuilder.organizationId(ownerId);
                }
                else {
                    conditionsContentQueryBuilder.userId(ownerId);
                }
                return conditionsContentQueryBuilder.build();
            // For events, literature, POIs, lodgings, offers, stories, ski resorts and huts, the
            // id is set only through organizationId, and the owner type read above is not
            // consulted.
            case EVENT:
                return EventsContentQuery.builder()
                        .<EventsContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case LITERATURE:
                return LiteratureContentQuery.builder()
                        .<LiteratureContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case POI:
                return PoisContentQuery.builder()
                        .<PoisContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case LODGING:
                return LodgingsContentQuery.builder()
                        .<LodgingsContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case OFFER:
                return OffersContentQuery.builder()
                        .<OffersContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case STORY:
                return StoriesContentQuery.builder()
                        .<StoriesContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case SKIRESORT:
                return SkiResortsContentQuery.builder()
                        .<SkiResortsContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            case HUT:
                return HutsContentQuery.builder()
                        .<HutsContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            // Tours, like comments, conditions and baskets, choose between organizationId and
            // userId based on the owner type.
            case TOUR:
                ToursContentQuery.Builder toursContentQueryBuilder = ToursContentQuery.builder().<ToursContentQuery.Builder>fillFrom(queryString).removedParameters(removed);
                if (ownerType == OoiType.ORGANIZATION) {
                    toursContentQueryBuilder.organizationId(ownerId);
                }
                else {
                    toursContentQueryBuilder.userId(ownerId);
                }
                return toursContentQueryBuilder.build();
            case BASKET:
                BasketsContentQuery.Builder basketsContentQueryBuilder = BasketsContentQuery.builder().<BasketsContentQuery.Builder>fillFrom(queryString).removedParameters(removed);
                if (ownerType == OoiType.ORGANIZATION) {
                    basketsContentQueryBuilder.organizationId(ownerId);
                }
                else {
                    basketsContentQueryBuilder.userId(ownerId);
                }
                return basketsContentQueryBuilder.build();
            // A USER content type builds an AuthorsContentQuery, with the id set as an
            // organization id.
            case USER:
                return AuthorsContentQuery.builder()
                        .<AuthorsContentQuery.Builder>fillFrom(queryString)
                        .removedParameters(removed)
                        .organizationId(ownerId)
                        .build();
            // Any other OoiType yields null rather than a query.
            default:
                return null;
        }
    }

}
