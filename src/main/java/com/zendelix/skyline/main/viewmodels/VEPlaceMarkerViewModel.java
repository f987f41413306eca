/*
 * Sizes a place by its population, falling back to a size code when the population is unknown.
 * Importance then grows with the square root of that size.
 */
package com.zendelix.skyline.main.viewmodels;

import android.content.Context;

import com.zendelix.location3.Marker2;

public class VEPlaceMarkerViewModel extends VEBaseMarkerViewModel<Marker2>{
    public VEPlaceMarkerViewModel(Context context, Marker2 object) {
        super(context, object);
    }

    @Override
    public double getSize()
    {
        // for places with known population
        double pop = object.getValue(0);
        // Codes 10 and 20 map to 1,000,000, 30 to 5,000,000, 40 to 15,000,000 and 50 to
        // 40,000,000.
        if(Double.isNaN(pop)){
            double popFactor = Math.pow(1000, 2);
            int size = (int)object.getValue(1);
            if(size == 10)
                return popFactor * 1;
            else if(size == 20)
                return popFactor * 1;
            else if(size == 30)
                return popFactor * 5;
            else if(size == 40)
                return popFactor * 15;
            else if(size == 50)
                return popFactor * 40;
        }
        else{
            return pop;
        }

        // Reached only when the population is NaN and the code is unmatched, so it returns 1.
        return Double.isNaN(pop) ? 1 : pop;
    }

    // importance = sqrt(size) / distance * 0.5
    @Override
    public double getImportance(){
        // A population of 1,000,000 at distance 20000 gives 1000 / 20000 * 0.5 = 0.025.
        return Math.sqrt(getSize()) / distance * 0.5;
    }
}
