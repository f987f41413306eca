/*
 * Lets a Season travel through an Android Parcel by writing its twelve monthly Season.State values
 * as enum ordinals, January through December, and reading them back in that same order into a new
 * Season built with Season.builder(). The public constructor wraps an existing Season. CREATOR
 * rebuilds instances through the private Parcel constructor, which hands the parcel to
 * BaseParcelableWrapper. readParcel and writeParcel only forward to readSeason and writeSeason.
 */
package com.zendelix.showcase.content.details;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class SeasonParcelableWrapper extends BaseParcelableWrapper<Season> {
    /**
     * Android uses this creator to rebuild wrappers from a parcel and to allocate arrays of them;
     * it must stay a public static field named CREATOR.
     */
    public static final Parcelable.Creator<SeasonParcelableWrapper> CREATOR = new Parcelable.Creator<SeasonParcelableWrapper>() {
        @Override
        public SeasonParcelableWrapper createFromParcel(Parcel in) {
            return new SeasonParcelableWrapper(in);
        }

        @Override
        public SeasonParcelableWrapper[] newArray(int size) {
            return new SeasonParcelableWrapper[size];
        }
    };

    public SeasonParcelableWrapper(Season season) {
        super(season);
    }

    @Override
    protected Season readParcel(Parcel in) {
        return readSeason(in);
    }

    @Override
    protected void writeParcel(Season season, Parcel out, int flags) {
        writeSeason(season, out, flags);
    }

    private SeasonParcelableWrapper(Parcel in) {
        super(in);
    }

    /**
     * Writes exactly twelve ints with no field names, so the order here must match the reads in
     * readSeason one for one. Because ordinals are stored, reordering the Season.State constants
     * changes what earlier parcels decode to.
     */
    protected void writeSeason(Season season, Parcel out, int flags) {
        out.writeInt(season.getJanuary().ordinal());
        out.writeInt(season.getFebruary().ordinal());
        out.writeInt(season.getMarch().ordinal());
        out.writeInt(season.getApril().ordinal());
        out.writeInt(season.getMay().ordinal());
        out.writeInt(season.getJune().ordinal());
        out.writeInt(season.getJuly().ordinal());
        out.writeInt(season.getAugust().ordinal());
        out.writeInt(season.getSeptember().ordinal());
        out.writeInt(season.getOctober().ordinal());
        out.writeInt(season.getNovember().ordinal());
        out.writeInt(season.getDecember().ordinal());
    }

    protected Season readSeason(Parcel in) {
        // Each int indexes Season.State.values(), so any value below 0 or at least the number of
        // states throws ArrayIndexOutOfBoundsException.
        Season.State january = Season.State.values()[in.readInt()];
        Season.State february = Season.State.values()[in.readInt()];
        Season.State march = Season.State.values()[in.readInt()];
        Season.State april = Season.State.values()[in.readInt()];
        Season.State may = Season.State.values()[in.readInt()];
        Season.State june = Season.State.values()[in.readInt()];
        Season.State july = Season.State.values()[in.readInt()];
        Season.State august = Season.State.values()[in.readInt()];
        Season.State september = Season.State.values()[in.readInt()];
        Season.State october = Season.State.values()[in.readInt()];
        Season.State november = Season.State.values()[in.readInt()];
        Season.State december = Season.State.values()[in.readInt()];

        return Season.builder().january(january).february(february).march(march).april(april).may(may)
                .june(june).july(july).august(august).september(september).october(october)
                .november(november).december(december).build();
    }
}
