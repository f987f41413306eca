/*
 * Flattens a Certified value into a Parcel as its from and to strings followed by its certificate
 * tags, and restores it in that order with Certified.builder(). Each Tag is boxed in a TagWrapper
 * so the list can go out as a typed array. TagWrapper.CREATOR turns that array back into tags on
 * read.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Certified;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

public class CertifiedWrapper extends BaseParcelableWrapper<Certified> {

    public static final Parcelable.Creator<CertifiedWrapper> CREATOR = new Parcelable.Creator<CertifiedWrapper>() {
        @Override
        public CertifiedWrapper createFromParcel(Parcel source) {
            return new CertifiedWrapper(source);
        }

        @Override
        public CertifiedWrapper[] newArray(int size) {
            return new CertifiedWrapper[size];
        }
    };

    public CertifiedWrapper(Certified value) {
        super(value);
    }

    private CertifiedWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Certified value, Parcel dest, int flags) {
        dest.writeString(value.getFrom());
        dest.writeString(value.getTo());
        // getCertificates() must not be null because size() is called on it. An empty list writes
        // a zero-length array and reads back as an empty one.
        int size = value.getCertificates().size();
        TagWrapper[] certificatesWrapper = new TagWrapper[size];
        for (int i = 0; i < size; i++) {
            certificatesWrapper[i] = new TagWrapper(value.getCertificates().get(i));
        }
        dest.writeTypedArray(certificatesWrapper, flags);
    }

    @Override
    protected Certified readParcel(Parcel in) {
        String from = in.readString();
        String to = in.readString();

        // The typed array carries its own length, so the count is not written separately;
        // createTypedArray reads it before rebuilding each TagWrapper.
        List<Tag> certificates = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));

        return Certified.builder()
                .from(from)
                .to(to)
                .certificates(certificates)
                .build();
    }
}
