package com.zendelix.showcase.modules;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The category tree screen (job C4) reads back the pairs its openers store, a pair without an object type too. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoryTreePairsTest {

    @Test
    public void aPairWithoutTypeIsReadBackWithANullType() {
        List<Pair<OoiType, String>> pairs = List.of(Pair.create(null, "8300"), Pair.create(OoiType.TOUR, "8000"));
        Bundle args = new Bundle();
        CategoryTreeFragment.putCategoryPairs(args, pairs);

        assertEquals(pairs, CategoryTreeFragment.readCategoryPairs(args));
    }
}
