/*
 * Carries a Category through an Android Parcel by writing its id, localId, title, icon and stroke
 * color in a fixed order, then reading them back in that same order to rebuild it with
 * Category.builder(). The icon is nested as its own IconWrapper parcelable, so changes to
 * IconWrapper also change this layout.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class CategoryWrapper extends BaseParcelableWrapper<Category> {

    public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>() {
        @Override
        public CategoryWrapper createFromParcel(Parcel source) {
            return new CategoryWrapper(source);
        }

        @Override
        public CategoryWrapper[] newArray(int size) {
            return new CategoryWrapper[size];
        }
    };

    public CategoryWrapper(Category value) {
        super(value);
    }

    private CategoryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Category value, Parcel dest, int flags) {
        // Both ids come from the generic get accessor and are cast to String. A value of another
        // type stored under either key fails here with a ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new IconWrapper(value.getIcon()), flags);
        dest.writeString(value.getStrokeColor());
    }

    @Override
    protected Category readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        IconWrapper icon = in.readParcelable(IconWrapper.class.getClassLoader());
        String strokeColor = in.readString();

        // localId has no dedicated builder method, so it is restored through the generic set call,
        // matching the get used on write.
        return Category.builder()
                .id(id).set("localId", localId)
                .title(title)
                .icon(icon.value())
                .strokeColor(strokeColor)
                .build();
    }
}
