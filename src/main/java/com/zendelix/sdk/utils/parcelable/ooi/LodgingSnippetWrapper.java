/*
 * Flattens a LodgingSnippet into an Android Parcel and rebuilds it from one. Strings and nested
 * objects are written as in the other snippet wrappers, each nested object through its own
 * wrapper. The open state and star category are stored as enum ordinals, the bed count as an int
 * and the notification distance as a double. The properties and seals tag lists are written as
 * typed arrays of TagWrapper. readParcel mirrors writeParcel field by field. Builder calls may
 * come in any order, but parcel reads may not.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class LodgingSnippetWrapper extends BaseParcelableWrapper<LodgingSnippet>
{
	public static final Parcelable.Creator<LodgingSnippetWrapper> CREATOR = new Creator<LodgingSnippetWrapper>()
	{
		@Override
		public LodgingSnippetWrapper createFromParcel(Parcel source)
		{
			return new LodgingSnippetWrapper(source);
		}

		@Override
		public LodgingSnippetWrapper[] newArray(int size)
		{
			return new LodgingSnippetWrapper[size];
		}
	};

	/**
	 * Writing side: wraps an existing lodging snippet for writeParcel.
	 */
	LodgingSnippetWrapper(LodgingSnippet value)
	{
		super(value);
	}

	/**
	 * Reading side, reached through CREATOR.
	 */
	private LodgingSnippetWrapper(Parcel source)
	{
		super(source);
	}

	@Override
	protected void writeParcel(LodgingSnippet value, Parcel dest, int flags)
	{
		final String id = (String) value.get("id");
		final String localId = value.<String>get("localId");

		dest.writeString(id);
		dest.writeString(localId);
		dest.writeString(value.getTitle());
		dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
		dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
		dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
		dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
		dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
		dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
		dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
		// Open state is written as its ordinal, so both ends must share OpenState's constant
		// order. Inserting a constant earlier in the enum would remap the values already stored.
		dest.writeInt(value.getOpenState().ordinal());
		dest.writeInt(value.getBedCount());
		// A null star category is encoded as -1. For example, null writes -1 and reads back as
		// null, while a constant with ordinal 2 writes 2 and reads back as
		// StarCategory.values()[2].
		dest.writeInt(value.getStarCategory() != null ? value.getStarCategory().ordinal() : -1);
		dest.writeParcelable(new PriceInfoWrapper(value.getPriceInfo()), flags);
		dest.writeDouble(value.getNotificationDistance());

		// Each Tag is wrapped so writeTypedArray can write the element count followed by every
		// element. An empty list writes a zero-length array.
		TagWrapper[] propertiesArray = new TagWrapper[value.getProperties().size()];
		for (int i = 0; i < propertiesArray.length; i++) {
			propertiesArray[i] = new TagWrapper(value.getProperties().get(i));
		}
		dest.writeTypedArray(propertiesArray, flags);

		// Seals use the same conversion and must stay after properties, because readParcel reads
		// two tag arrays in that order.
		TagWrapper[] certificatesArray = new TagWrapper[value.getSeals().size()];
		for (int i = 0; i < certificatesArray.length; i++) {
			certificatesArray[i] = new TagWrapper(value.getSeals().get(i));
		}
		dest.writeTypedArray(certificatesArray, flags);

		dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
	}

	@Override
	protected LodgingSnippet readParcel(Parcel source)
	{
		final String id = source.readString();
		final String localId = source.readString();
		final String title = source.readString();
		final CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
		final ApiLocationWrapper location = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
		final IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
		final MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
		final RelatedRegionWrapper relatedRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
		final CommunityInfoWrapper communityInfoWrapper = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
		final I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
		// The stored ordinal is used directly as an index; unlike the star category, there is no
		// -1 case here.
		final OpenState openState = OpenState.values()[source.readInt()];
		final int bedCount = source.readInt();
		// buf holds the raw star-category int, and only non-negative values are used as an index
		// into values().
		int buf = source.readInt();
		final StarCategory starCategory = buf >= 0 ? StarCategory.values()[buf] : null;
		final PriceInfoWrapper priceInfo = source.readParcelable(PriceInfoWrapper.class.getClassLoader());
		// The distance is read at the same position it was written, between price info and the tag
		// arrays, even though the builder sets it later.
		final double notificationDistance = source.readDouble();
		// Each element is rebuilt through TagWrapper.CREATOR, and asList turns the wrapper array
		// back into a List<Tag>.
		final List<Tag> properties = ParcelableUtils.asList(source.createTypedArray(TagWrapper.CREATOR));
		final List<Tag> seals = ParcelableUtils.asList(source.createTypedArray(TagWrapper.CREATOR));
		final Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);

		//@formatter:off
		final LodgingSnippet lodgingPoi = LodgingSnippet.builder()
						.id(id)
						.set("localId", localId)
						.title(title)
						.category(category.value())
						.point(location.value())
						.primaryImage(primaryImage.value())
						.meta(meta.value())
						.primaryRegion(relatedRegion.value())
						.communityInfo(communityInfoWrapper.value())
						.i18n(i18n.value())
						.openState(openState)
						.bedCount(bedCount)
						.starCategory(starCategory)
						.priceInfo(priceInfo.value())
						.properties(properties)
						.seals(seals)
						.notificationDistance(notificationDistance)
						.labels(labels)
						.build();
		//@formatter:on

		return lodgingPoi;
	}
}
