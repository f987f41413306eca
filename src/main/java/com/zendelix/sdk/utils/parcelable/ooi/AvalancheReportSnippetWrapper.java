/*
 * Parcels an avalanche report snippet. writeParcel writes id and localId from the snippet's
 * generic map, then the title, nested objects through their wrappers, the teaser text and the
 * report. readParcel consumes the identical sequence and rebuilds the snippet with its builder.
 * Each wrapper's null flag lets a null nested value round-trip.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class AvalancheReportSnippetWrapper extends BaseParcelableWrapper<AvalancheReportSnippet> {

	AvalancheReportSnippetWrapper(AvalancheReportSnippet avalancheReportSnippet) {
		super(avalancheReportSnippet);
	}

	private AvalancheReportSnippetWrapper(@NonNull Parcel in) {
		super(in);
	}

	@Override
	protected void writeParcel(AvalancheReportSnippet value, @NonNull Parcel out, int flags) {
		// The generic get accessor returns Object, so id and localId are cast to String; a value
		// of another type throws ClassCastException.
		String id = (String) value.get("id");
		String localId = (String) value.get("localId");
		out.writeString(id);
		out.writeString(localId);

		out.writeString(value.getTitle());
		out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
		out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
		// The bounding box sits between point and primary image; BoundingBoxWrapper nests two
		// location wrappers inside this parcel.
		out.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
		out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
		out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
		out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
		out.writeParcelable(new I18nWrapper(value.getI18n()), flags);
		// The teaser text is a bare string between two parcelables, so its position must match the
		// read side exactly.
		out.writeString(value.getTeaserText());
		out.writeParcelable(new ReportWrapper(value.getReport()), flags);
	}

	@NonNull
	@Override
	protected AvalancheReportSnippet readParcel(@NonNull Parcel in) {
		// Reads mirror writeParcel's order one-for-one; a Parcel has no field names to recover
		// from a mismatch.
		String id = in.readString();
		String localId = in.readString();

		String title = in.readString();

		CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
		ApiLocationWrapper pointWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
		BoundingBoxWrapper bboxWrapper = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());
		IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
		CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
		MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
		I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
		// The teaser text is read between I18nWrapper and ReportWrapper, matching where
		// writeParcel placed it.
		String teaserText = in.readString();
		ReportWrapper reportWrapper = in.readParcelable(ReportWrapper.class.getClassLoader());

		// localId is restored under the same key writeParcel read it from.
		return AvalancheReportSnippet.builder()
			.id(id)
			.set("localId", localId)
			.title(title)
			.category(categoryWrapper.value())
			.point(pointWrapper.value())
			.bbox(bboxWrapper.value())
			.primaryImage(primaryImageWrapper.value())
			.communityInfo(communityInfoWrapper.value())
			.meta(metaWrapper.value())
			.i18n(i18nWrapper.value())
			.teaserText(teaserText)
			.report(reportWrapper.value())
			.build();
	}

	/**
	 * The CREATOR rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<AvalancheReportSnippetWrapper> CREATOR = new Parcelable.Creator<AvalancheReportSnippetWrapper>() {
		@NonNull
		@Override
		public AvalancheReportSnippetWrapper createFromParcel(@NonNull Parcel in) {
			return new AvalancheReportSnippetWrapper(in);
		}

		@NonNull
		@Override
		public AvalancheReportSnippetWrapper[] newArray(int size) {
			return new AvalancheReportSnippetWrapper[size];
		}
	};

}
