/*
 * Writes a social groups query into an Android Parcel through RepositoryQueryWrapper and reads it
 * back, checking that the query's type survives.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoryQueryWrapperTest {

    @Test
    public void socialGroupsQuerySurvivesParcelling() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new RepositoryQueryWrapper(SocialGroupsRepositoryQuery.builder().build()), 0);
        // Writing left the position at the end of the data, so it must go back to 0 before
        // reading. The class loader lets readParcelable find the wrapper's class.
        parcel.setDataPosition(0);
        RepositoryQuery query = ((RepositoryQueryWrapper) parcel.readParcelable(RepositoryQueryWrapper.class.getClassLoader())).value();
        parcel.recycle();

        assertEquals(Repository.Type.SOCIAL_GROUPS, query.getType());
    }
}
