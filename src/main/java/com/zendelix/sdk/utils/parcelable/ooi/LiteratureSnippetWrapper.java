/*
 * Flattens a LiteratureSnippet into an Android Parcel and rebuilds it from one. writeParcel writes
 * the id, localId, title and ISBN as strings, and hands each nested object to its own wrapper in
 * this package, which then handles that object's format. The nested objects are category, point,
 * bounding box, image, meta, region, community info, i18n, price and publisher. readParcel reads
 * the same fields back in the same order and feeds the unwrapped values into the snippet builder,
 * so the two methods must always be changed together.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class LiteratureSnippetWrapper extends BaseParcelableWrapper<LiteratureSnippet>
{
	/**
	 * The Android runtime uses this to rebuild wrappers from a Parcel; createFromParcel goes
	 * through the private Parcel constructor, and newArray only allocates an empty array.
	 */
	public static final Parcelable.Creator<LiteratureSnippetWrapper> CREATOR = new Creator<LiteratureSnippetWrapper>()
	{
		@Override
		public LiteratureSnippetWrapper createFromParcel(Parcel source)
		{
			return new LiteratureSnippetWrapper(source);
		}

		@Override
		public LiteratureSnippetWrapper[] newArray(int size)
		{
			return new LiteratureSnippetWrapper[size];
		}
	};

	/**
	 * Writing side: wraps an existing snippet so that writeParcel can flatten it.
	 */
	LiteratureSnippetWrapper(LiteratureSnippet value)
	{
		super(value);
	}

	/**
	 * Reading side, called only from CREATOR; the Parcel is passed on to the base class.
	 */
	private LiteratureSnippetWrapper(Parcel source)
	{
		super(source);
	}

	@Override
	protected void writeParcel(LiteratureSnippet value, Parcel dest, int flags)
	{
		// id and localId come from the generic key lookup rather than typed getters, so the keys
		// here must match the ones readParcel passes to the builder.
		final String id = (String) value.get("id");
		final String localId = value.<String>get("localId");

		// This order of writes is the wire format. Parcels are read sequentially, so adding,
		// removing or reordering a write without the matching read shifts every later field.
		dest.writeString(id);
		dest.writeString(localId);
		dest.writeString(value.getTitle());
		// writeParcelable stores the wrapper's class along with its contents, which is why each
		// read needs the matching wrapper's class loader to find its CREATOR.
		dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
		dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
		dest.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
		dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
		dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
		dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
		dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
		dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
		dest.writeString(value.getIsbn());
		dest.writeParcelable(new PriceInfoWrapper(value.getPriceInfo()), flags);
		dest.writeParcelable(new OffererWrapper(value.getPublisher()), flags);
		// Labels are flattened to an int array here and rebuilt into a Set<Label> by
		// setFromIntArray on the reading side.
		dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
	}

	@Override
	protected LiteratureSnippet readParcel(Parcel source)
	{
		final String id = source.readString();
		final String localId = source.readString();
		final String title = source.readString();
		// Each readParcelable returns the wrapper, not the domain object; value() unwraps it when
		// the builder is filled.
		final CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
		final ApiLocationWrapper location = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
		final BoundingBoxWrapper bbox = source.readParcelable(BoundingBoxWrapper.class.getClassLoader());
		final IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
		final MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
		final RelatedRegionWrapper relatedRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
		final CommunityInfoWrapper communityInfoWrapper = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
		final I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
		final String isbn = source.readString();
		final PriceInfoWrapper priceInfo = source.readParcelable(PriceInfoWrapper.class.getClassLoader());
		final OffererWrapper publisher = source.readParcelable(OffererWrapper.class.getClassLoader());
		// createIntArray reads the length-prefixed array that writeIntArray produced.
		final Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);

		//@formatter:off
		final LiteratureSnippet literaturePoi = LiteratureSnippet.builder()
						.id(id)
						.set("localId", localId)
						.title(title)
						.category(category.value())
						.point(location.value())
						.bbox(bbox.value())
						.primaryImage(primaryImage.value())
						.meta(meta.value())
						.primaryRegion(relatedRegion.value())
						.communityInfo(communityInfoWrapper.value())
						.i18n(i18n.value())
						.isbn(isbn)
						.priceInfo(priceInfo.value())
						.publisher(publisher.value())
						.labels(labels)
						.build();
		//@formatter:on

		return literaturePoi;
	}
}
