/*
 * Parcels a License as four strings in fixed order: id, local id, short title and URL. readParcel
 * reads them back in that order and rebuilds the License with its builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class LicenseWrapper extends BaseParcelableWrapper<License>
{
    LicenseWrapper(License value)
    {
        super(value);
    }

    private LicenseWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(License value, Parcel dest, int flags)
    {
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        // The value from getShort is written third and restored through the builder's shortTitle
        // method, so the two sides use different names for the same field.
        dest.writeString(value.getShort());
        dest.writeString(value.getUrl());
    }

    @Override
    protected License readParcel(Parcel in)
    {
        final String id = in.readString();
        final String localId = in.readString();
        final String shortTitle = in.readString();
        final String url = in.readString();

        // localId is restored through the generic set call under the key it was read from.
        return License.builder()
                .id(id)
                .set("localId", localId)
                .shortTitle(shortTitle)
                .url(url)
                .build();
    }

    public static final Creator<LicenseWrapper> CREATOR = new Creator<LicenseWrapper>()
    {
        @Override
        public LicenseWrapper createFromParcel(Parcel in)
        {
            return new LicenseWrapper(in);
        }

        @Override
        public LicenseWrapper[] newArray(int size)
        {
            return new LicenseWrapper[size];
        }
    };
}
