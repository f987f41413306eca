/*
 * Carries a ProfileBadge through a Parcel as its id string followed by a typed array of
 * ImageWrapper objects, one per image, and rebuilds the badge with the builder from the same two
 * values.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ProfileBadge;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ProfileBadgeWrapper extends BaseParcelableWrapper<ProfileBadge> {

    public static final Parcelable.Creator<ProfileBadgeWrapper> CREATOR = new Parcelable.Creator<ProfileBadgeWrapper>() {
        @Override
        public ProfileBadgeWrapper createFromParcel(Parcel in) {
            return new ProfileBadgeWrapper(in);
        }

        @Override
        public ProfileBadgeWrapper[] newArray(int size) {
            return new ProfileBadgeWrapper[size];
        }
    };

    ProfileBadgeWrapper(ProfileBadge object) {
        super(object);
    }

    private ProfileBadgeWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ProfileBadge object, Parcel out, int flags) {
        out.writeString(object.getId());
        // The image list is copied index by index into wrapper objects because writeTypedArray
        // takes Parcelables; a badge with no images writes an empty array.
        ImageWrapper[] images = new ImageWrapper[object.getImages().size()];
        for (int i = 0; i < images.length; i++) {
            images[i] = new ImageWrapper(object.getImages().get(i));
        }
        out.writeTypedArray(images, flags);
    }

    @Override
    protected ProfileBadge readParcel(Parcel in) {
        String id = in.readString();
        // ImageWrapper.CREATOR rebuilds each element in write order, and asList turns the array
        // back into the list the builder expects.
        ImageWrapper[] imageArray = in.createTypedArray(ImageWrapper.CREATOR);
        List<Image> images = ParcelableUtils.asList(imageArray);

        return ProfileBadge.builder()
                .id(id)
                .images(images)
                .build();
    }
}
