/*
 * Ranks water labels by value 0, using 1 when it is NaN. Labels too small for their distance are
 * removed from ranking.
 */
package com.zendelix.skyline.main.viewmodels;

import android.content.Context;

import com.zendelix.location3.Marker2;

public class VEWaterMarkerViewModel extends VEBaseMarkerViewModel<Marker2>{
    public VEWaterMarkerViewModel(Context context, Marker2 object) {
        super(context, object);
    }

    @Override
    public double getSize()
    {
        double size = object.getValue(0);

        return Double.isNaN(size) ? 1 : size;
    }

    // importance = sqrt(size) / distance * 0.5
    @Override
    public double getImportance(){
        double size = getSize();
        // A size/distance ratio under 5 gives negative infinity. For example, 20000 at 10000
        // (ratio 2) is excluded, while 100000 at 10000 gives sqrt(100000) / 10000 * 0.5 ≈ 0.0158.
        if(size / distance < 5){
            return Double.NEGATIVE_INFINITY;
        }
        return Math.sqrt(size) / distance * 0.5;
    }
}
