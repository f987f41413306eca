/*
 * Serializes an EventSnippet field by field. id, localId and title go in as strings. Each nested
 * object (category, location, primary image, meta, region, community info, i18n, registration
 * info, organizer, price info) goes through its own wrapper. The property tags and next dates go
 * in as typed arrays, the event state as its enum ordinal, and the homepage as a string.
 * readParcel mirrors writeParcel step by step, so a new field must be inserted at the same spot in
 * both methods.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.EventState;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class EventSnippetWrapper extends BaseParcelableWrapper<EventSnippet> {

    public static final Parcelable.Creator<EventSnippetWrapper> CREATOR = new Parcelable.Creator<EventSnippetWrapper>() {
        @Override
        public EventSnippetWrapper createFromParcel(Parcel in) {
            return new EventSnippetWrapper(in);
        }

        @Override
        public EventSnippetWrapper[] newArray(int size) {
            return new EventSnippetWrapper[size];
        }
    };

    EventSnippetWrapper(EventSnippet object) {
        super(object);
    }

    private EventSnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(EventSnippet object, Parcel parcel, int flags) {
        // The id and localId values from the generic get lookup are cast to String, so a
        // non-String value there throws ClassCastException.
        parcel.writeString((String) object.get("id"));
        parcel.writeString((String) object.get("localId"));
        parcel.writeString(object.getTitle());
        parcel.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
        parcel.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
        parcel.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
        parcel.writeParcelable(new MetaWrapper(object.getMeta()), flags);
        parcel.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
        parcel.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
        parcel.writeParcelable(new I18nWrapper(object.getI18n()), flags);
        // Each Tag is wrapped in a TagWrapper so that writeTypedArray can store the count followed
        // by each element; for example, three tags yield a three-element array.
        int length = object.getProperties().size();
        TagWrapper[] result = new TagWrapper[length];
        for (int idx = 0; idx < length; ++idx) {
            result[idx] = new TagWrapper(object.getProperties().get(idx));
        }
        parcel.writeTypedArray(result, flags);
        parcel.writeParcelable(new RegistrationInfoWrapper(object.getRegistrationInfo()), flags);
        // The event state travels as its ordinal. Both ends must therefore share the same constant
        // order: inserting or reordering EventState constants changes what old data decodes to.
        parcel.writeInt(object.getEventState().ordinal());
        parcel.writeParcelable(new OrganizerWrapper(object.getOrganizer()), flags);
        // length is reused here and overwritten with the next-dates count before the second
        // wrapping loop.
        length = object.getNextDates().size();
        NextDateWrapper[] nextDates = new NextDateWrapper[length];
        for (int idx = 0; idx < length; ++idx) {
            nextDates[idx] = new NextDateWrapper(object.getNextDates().get(idx));
        }
        // The next dates follow the same count-then-elements layout as the tags.
        parcel.writeTypedArray(nextDates, flags);
        parcel.writeString(object.getHomepage());
        parcel.writeParcelable(new PriceInfoWrapper(object.getPriceInfo()), flags);
    }

    @Override
    protected EventSnippet readParcel(Parcel parcel) {
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        // Each nested wrapper is read with its own class loader so that its CREATOR can be
        // resolved, and value() unwraps it later in the builder chain.
        CategoryWrapper categoryWrapper = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegionWrapper = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());
        // the properties are read here and passed to the builder
        List<Tag> properties = ParcelableUtils.asList(parcel.createTypedArray(TagWrapper.CREATOR));
        RegistrationInfoWrapper registrationInfoWrapper = parcel.readParcelable(RegistrationInfoWrapper.class.getClassLoader());
        // The ordinal indexes straight into values(), so a number outside the constant range
        // throws ArrayIndexOutOfBoundsException.
        EventState eventState = EventState.values()[parcel.readInt()];
        OrganizerWrapper organizerWrapper = parcel.readParcelable(OrganizerWrapper.class.getClassLoader());
        // asList unwraps each NextDateWrapper into its NextDate.
        List<NextDate> nextDatesWrapper = ParcelableUtils.asList(parcel.createTypedArray(NextDateWrapper.CREATOR));
        String homepage = parcel.readString();
        // Price info is the last value written and therefore the last one read.
        PriceInfoWrapper priceInfoWrapper = parcel.readParcelable(PriceInfoWrapper.class.getClassLoader());
        // The builder calls may follow any order; only the Parcel reads above have to match the
        // write sequence.
        return EventSnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(categoryWrapper.value())
            .point(apiLocationWrapper.value())
            .primaryImage(primaryImageWrapper.value())
            .meta(metaWrapper.value())
            .primaryRegion(primaryRegionWrapper.value())
            .communityInfo(communityInfoWrapper.value())
            .i18n(i18nWrapper.value())
            .properties(properties)
            .registrationInfo(registrationInfoWrapper.value())
            .eventState(eventState)
            .organizer(organizerWrapper.value())
            .nextDates(nextDatesWrapper)
            .homepage(homepage)
            .priceInfo(priceInfoWrapper.value())
            .build();
    }
}
