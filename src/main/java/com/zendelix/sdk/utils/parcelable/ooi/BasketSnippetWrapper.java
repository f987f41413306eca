/*
 * Parcels a basket snippet: id, localId, title and nested objects through their wrappers, then the
 * item list as a typed array of id wrappers, then the background colour. readParcel reads the same
 * sequence, unwraps the items into a list and rebuilds the snippet with its builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class BasketSnippetWrapper extends BaseParcelableWrapper<BasketSnippet> {

	BasketSnippetWrapper(BasketSnippet basketSnippet) {
		super(basketSnippet);
	}

	private BasketSnippetWrapper(@NonNull Parcel in) {
		super(in);
	}

	@Override
	protected void writeParcel(BasketSnippet value, @NonNull Parcel out, int flags) {
		// id and localId are fetched by key and cast to String; a value of another type throws
		// ClassCastException.
		String id = (String) value.get("id");
		String localId = (String) value.get("localId");
		out.writeString(id);
		out.writeString(localId);

		out.writeString(value.getTitle());
		out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
		out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
		out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
		out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
		out.writeParcelable(new I18nWrapper(value.getI18n()), flags);

		// getItems() must be non-null here, since its size is read without a check.
		@SuppressWarnings("ConstantConditions")
		int loc = value.getItems().size();
		// Each item gets its own wrapper so the array can go through writeTypedArray; a null item
		// still gets a wrapper and round-trips as null.
		IdObjectWrapper[] ids = new IdObjectWrapper[loc];
		for (int i = 0; i < loc; i++) {
			ids[i] = new IdObjectWrapper(value.getItems().get(i));
		}
		// writeTypedArray stores the length and each element without class names, so the reader
		// must supply the matching CREATOR.
		out.writeTypedArray(ids, flags);
		out.writeString(value.getBackgroundColor());
	}

	@NonNull
	@Override
	protected BasketSnippet readParcel(@NonNull Parcel in) {
		String id = in.readString();
		String localId = in.readString();

		String title = in.readString();

		CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
		IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
		CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
		MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
		I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
		// The CREATOR given here must match the wrapper type written above; asList then unwraps
		// each one, so three written items come back as a three-element list in the same order.
		List<IdObject> items = ParcelableUtils.asList(in.createTypedArray(IdObjectWrapper.CREATOR));
		// The background colour is read last, mirroring its position after the typed array.
		String backgroundColor = in.readString();

		return BasketSnippet.builder()
			.id(id)
			.set("localId", localId)
			.title(title)
			.category(categoryWrapper.value())
			.primaryImage(primaryImageWrapper.value())
			.communityInfo(communityInfoWrapper.value())
			.meta(metaWrapper.value())
			.i18n(i18nWrapper.value())
			.items(items)
			.backgroundColor(backgroundColor)
			.build();
	}

	public static final Parcelable.Creator<BasketSnippetWrapper> CREATOR = new Parcelable.Creator<BasketSnippetWrapper>() {
		@NonNull
		@Override
		public BasketSnippetWrapper createFromParcel(@NonNull Parcel in) {
			return new BasketSnippetWrapper(in);
		}

		@NonNull
		@Override
		public BasketSnippetWrapper[] newArray(int size) {
			return new BasketSnippetWrapper[size];
		}
	};
}
