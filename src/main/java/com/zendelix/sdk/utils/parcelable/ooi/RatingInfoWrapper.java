/*
 * Stores the six rating values of a RatingInfo, stamina, difficulty, landscape, experience,
 * technique and risk potential, as consecutive ints in a Parcel and rebuilds the object from them
 * in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class RatingInfoWrapper extends BaseParcelableWrapper<RatingInfo> {

    public static final Parcelable.Creator<RatingInfoWrapper> CREATOR = new Parcelable.Creator<RatingInfoWrapper>() {
        @Override
        public RatingInfoWrapper createFromParcel(Parcel in) {
            return new RatingInfoWrapper(in);
        }

        @Override
        public RatingInfoWrapper[] newArray(int size) {
            return new RatingInfoWrapper[size];
        }
    };

    public RatingInfoWrapper(RatingInfo object) {
        super(object);
    }

    private RatingInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RatingInfo object, Parcel out, int flags) {
        // Parcel ints carry no field names, so position alone identifies each value; a new rating
        // field must be added at the same position in both writeParcel and readParcel.
        out.writeInt(object.getStamina());
        out.writeInt(object.getDifficulty());
        out.writeInt(object.getLandscape());
        out.writeInt(object.getExperience());
        out.writeInt(object.getTechnique());
        out.writeInt(object.getRiskPotential());
    }

    @Override
    protected RatingInfo readParcel(Parcel in) {
        int stamina = in.readInt();
        int difficulty = in.readInt();
        int landscape = in.readInt();
        int experience = in.readInt();
        int technique = in.readInt();
        int riskPotential = in.readInt();

        // The builder receives the values by name, so its call order doesn't matter, unlike the
        // order of the reads above.
        return RatingInfo.builder()
                .stamina(stamina)
                .difficulty(difficulty)
                .landscape(landscape)
                .experience(experience)
                .technique(technique)
                .riskPotential(riskPotential)
                .build();
    }
}
