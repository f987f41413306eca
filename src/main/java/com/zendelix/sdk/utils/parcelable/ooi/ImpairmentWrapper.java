/*
 * Parcels an Impairment: its report URL, text, classification tag and list of property tags.
 * writeParcel wraps every property in a TagWrapper and writes them together as one typed array.
 * readParcel rebuilds that array with TagWrapper.CREATOR and turns it back into a list with
 * ParcelableUtils.asList before calling the builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Impairment;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * {@link Parcelable} wrapper for {@link Impairment} objects.
 *
 * @see Impairment
 */
public class ImpairmentWrapper extends BaseParcelableWrapper<Impairment>
{
    public ImpairmentWrapper(Impairment value)
    {
        super(value);
    }

    private ImpairmentWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(Impairment value, Parcel dest, int flags)
    {
        dest.writeString(value.getReportUrl());
        dest.writeString(value.getText());
        dest.writeParcelable(new TagWrapper(value.getClassification()), flags);
        // The array is sized from the properties list, so an empty list writes a zero-length
        // array; with three properties, three TagWrappers fill indexes 0 to 2, each element cast
        // to Tag first.
        TagWrapper[] propertiesVarArg = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < propertiesVarArg.length; i++) {
            propertiesVarArg[i] = new TagWrapper((Tag) value.getProperties().get(i));
        }
        dest.writeTypedArray(propertiesVarArg, flags);
    }

    @Override
    protected Impairment readParcel(Parcel in)
    {
        final String reportUrl = in.readString();
        final String text = in.readString();
        final TagWrapper classification = in.readParcelable(TagWrapper.class.getClassLoader());
        // createTypedArray reads the length that writeTypedArray wrote and calls
        // TagWrapper.CREATOR once for each element.
        final TagWrapper[] propertiesVarArg = in.createTypedArray(TagWrapper.CREATOR);

        return Impairment.builder()
                .reportUrl(reportUrl)
                .text(text)
                .classification(classification.value())
                .properties(ParcelableUtils.asList(propertiesVarArg))
                .build();
    }

    /**
     * Android locates this field by name to rebuild wrappers through the private Parcel
     * constructor.
     */
    public static final Creator<ImpairmentWrapper> CREATOR = new Creator<ImpairmentWrapper>()
    {
        @Override
        public ImpairmentWrapper createFromParcel(Parcel in)
        {
            return new ImpairmentWrapper(in);
        }

        @Override
        public ImpairmentWrapper[] newArray(int size)
        {
            return new ImpairmentWrapper[size];
        }
    };
}
