/*
 * Carries any OoiSnippet through a Parcel as one JSON string produced by the shared Jackson mapper
 * and parsed back with the shared validating mapper. Serialization and parsing failures are
 * printed and not rethrown, so a snippet that can't be written comes back as null instead of
 * failing the parcel.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.io.IOException;

/**
 * Wrapper to store all other {@link OoiSnippet}s as a json representation.
 */
class OtherSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    public static final Parcelable.Creator<OtherSnippetWrapper> CREATOR = new Parcelable.Creator<OtherSnippetWrapper>() {
        @Override
        public OtherSnippetWrapper createFromParcel(Parcel in) {
            return new OtherSnippetWrapper(in);
        }

        @Override
        public OtherSnippetWrapper[] newArray(int size) {
            return new OtherSnippetWrapper[size];
        }
    };

    OtherSnippetWrapper(OoiSnippet object) {
        super(object);
    }

    private OtherSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OoiSnippet object, Parcel out, int flags) {
        // Starts empty so that a failed serialization still writes a string, which readParcel
        // recognizes and skips.
        String json = "";

        try {
            json = ObjectMappers.getSharedMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        out.writeString(json);
    }

    @Override
    protected OoiSnippet readParcel(Parcel in) {
        String json = in.readString();
        OoiSnippet poiSnippet = null;

        // Only a non-empty string is parsed; the empty case, and any IOException while parsing,
        // leave poiSnippet as null.
        if (!json.isEmpty()) {
            try {
                poiSnippet = ObjectMappers.getSharedValidatingMapper().readValue(json, OoiSnippet.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return poiSnippet;
    }
}
