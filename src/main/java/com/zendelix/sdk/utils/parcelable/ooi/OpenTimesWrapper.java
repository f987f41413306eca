/*
 * Moves OpenTimes through an Android Parcel: weekday entries and special entries each go as a
 * typed array of their wrappers, followed by the additional-info string. readParcel recreates both
 * arrays with the wrappers' CREATOR fields and turns them into lists through
 * ParcelableUtils.asList. It then passes everything to OpenTimes.builder(), reading in the same
 * order as writing.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Special;
import com.zendelix.sdk.objects.ooi.Weekday;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * A parcelable wrapper for {@link OpenTimes}.
 */
class OpenTimesWrapper extends BaseParcelableWrapper<OpenTimes> {

    OpenTimesWrapper(OpenTimes object) {
        super(object);
    }

    private OpenTimesWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OpenTimes object, Parcel dest, int flags) {
        // writeTypedArray needs Parcelable elements, so each Weekday is wrapped first; the array
        // length equals the list size, and an empty list gives a zero-length array.
        WeekdayWrapper[] weekdays = new WeekdayWrapper[object.getWeekdays().size()];
        for (int i = 0; i < weekdays.length; i++) {
            weekdays[i] = new WeekdayWrapper(object.getWeekdays().get(i));
        }
        // writeTypedArray stores the length and then each element without its class name, which is
        // why the read side must supply WeekdayWrapper.CREATOR explicitly.
        dest.writeTypedArray(weekdays, flags);

        SpecialWrapper[] specials = new SpecialWrapper[object.getSpecials().size()];
        for (int i = 0; i < specials.length; i++) {
            specials[i] = new SpecialWrapper(object.getSpecials().get(i));
        }
        dest.writeTypedArray(specials, flags);

        dest.writeString(object.getAdditionalInfo());
    }

    @Override
    protected OpenTimes readParcel(Parcel in) {
        // Weekdays are read before specials because writeParcel wrote them in that order; swapping
        // these lines would decode each array with the wrong CREATOR.
        List<Weekday> weekdays = ParcelableUtils.asList(in.createTypedArray(WeekdayWrapper.CREATOR));
        List<Special> specials = ParcelableUtils.asList(in.createTypedArray(SpecialWrapper.CREATOR));
        String additionalInfo = in.readString();

        return OpenTimes.builder()
            .weekdays(weekdays)
            .specials(specials)
            .additionalInfo(additionalInfo)
            .build();
    }

    public static final Parcelable.Creator<OpenTimesWrapper> CREATOR = new Parcelable.Creator<OpenTimesWrapper>() {
        public OpenTimesWrapper createFromParcel(Parcel in) {
            return new OpenTimesWrapper(in);
        }

        public OpenTimesWrapper[] newArray(int size) {
            return new OpenTimesWrapper[size];
        }
    };
}
