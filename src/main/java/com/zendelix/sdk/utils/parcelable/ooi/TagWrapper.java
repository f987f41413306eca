/*
 * Serializes a Tag into an Android Parcel and rebuilds it by writing its name, title and icon URL
 * as three strings and reading them back in the same order. CREATOR lets the Parcelable framework
 * build wrappers from a parcel, and the value constructor wraps a Tag for writing.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TagWrapper extends BaseParcelableWrapper<Tag> {

    public static final Parcelable.Creator<TagWrapper> CREATOR = new Parcelable.Creator<TagWrapper>() {
        @Override
        public TagWrapper createFromParcel(Parcel in) {
            return new TagWrapper(in);
        }

        @Override
        public TagWrapper[] newArray(int size) {
            return new TagWrapper[size];
        }
    };

    TagWrapper(Tag value) {
        super(value);
    }

    private TagWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Tag value, Parcel dest, int flags) {
        dest.writeString(value.getName());
        dest.writeString(value.getTitle());
        dest.writeString(value.getIconUrl());
    }

    @Override
    protected Tag readParcel(Parcel in) {
        String name = in.readString();
        String title = in.readString();
        String iconUrl = in.readString();

        return Tag.builder()
                .name(name)
                .title(title)
                .iconUrl(iconUrl)
                .build();
    }
}
