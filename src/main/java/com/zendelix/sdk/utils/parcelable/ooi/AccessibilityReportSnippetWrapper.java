/*
 * Parcels an accessibility report snippet field by field. writeParcel writes id and localId from
 * the snippet's generic map, then the title, then each nested object through its own wrapper.
 * readParcel reads the same sequence back in the same order and rebuilds the snippet with its
 * builder. Because nested values go through wrappers, a null nested value survives the round trip
 * via the base class's null flag.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class AccessibilityReportSnippetWrapper extends BaseParcelableWrapper<AccessibilityReportSnippet> {

	AccessibilityReportSnippetWrapper(AccessibilityReportSnippet accessibilityReportSnippet) {
		super(accessibilityReportSnippet);
	}

	private AccessibilityReportSnippetWrapper(@NonNull Parcel in) {
		super(in);
	}

	@Override
	protected void writeParcel(AccessibilityReportSnippet value, @NonNull Parcel out, int flags) {
		// id and localId come from the generic get accessor and are cast to String, so a stored
		// value of another type throws ClassCastException here.
		String id = (String) value.get("id");
		String localId = (String) value.get("localId");
		out.writeString(id);
		out.writeString(localId);

		out.writeString(value.getTitle());
		// Each nested value is wrapped even when null, so a wrapper object is always written and
		// readParcel can call value() on what it reads back.
		out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
		out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
		out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
		out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
		out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
		out.writeParcelable(new I18nWrapper(value.getI18n()), flags);

		// The certification and the four impairment ratings share no labels in the parcel; the
		// four ImpairmentWrapper entries are told apart only by position, so reordering them here
		// or in readParcel silently swaps the ratings.
		out.writeParcelable(new CertifiedWrapper(value.getCertified()), flags);
		out.writeParcelable(new ImpairmentWrapper(value.getWalkingDisability()), flags);
		out.writeParcelable(new ImpairmentWrapper(value.getHearingImpairment()), flags);
		out.writeParcelable(new ImpairmentWrapper(value.getVisualImpairment()), flags);
		out.writeParcelable(new ImpairmentWrapper(value.getCognitiveDisability()), flags);
	}

	@NonNull
	@Override
	protected AccessibilityReportSnippet readParcel(@NonNull Parcel in) {
		// A Parcel carries no field names, so these reads must follow writeParcel's order exactly,
		// or every later field is misread.
		String id = in.readString();
		String localId = in.readString();

		String title = in.readString();

		// readParcelable resolves the class name that writeParcelable stored using this class
		// loader, then rebuilds the wrapper through that class's CREATOR.
		CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
		ApiLocationWrapper pointWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
		IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
		CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
		MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
		I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
		CertifiedWrapper certifiedWrapper = in.readParcelable(CertifiedWrapper.class.getClassLoader());
		ImpairmentWrapper walkingDisabilityWrapper = in.readParcelable(ImpairmentWrapper.class.getClassLoader());
		ImpairmentWrapper hearingImpairmentWrapper = in.readParcelable(ImpairmentWrapper.class.getClassLoader());
		ImpairmentWrapper visualImpairmentWrapper = in.readParcelable(ImpairmentWrapper.class.getClassLoader());
		ImpairmentWrapper cognitiveDisabilityWrapper = in.readParcelable(ImpairmentWrapper.class.getClassLoader());

		// localId is restored through the generic set under the same key that writeParcel read it
		// from.
		return AccessibilityReportSnippet.builder()
			.id(id)
			.set("localId", localId)
			.title(title)
			.category(categoryWrapper.value())
			.point(pointWrapper.value())
			.primaryImage(primaryImageWrapper.value())
			.communityInfo(communityInfoWrapper.value())
			.meta(metaWrapper.value())
			.i18n(i18nWrapper.value())
			.certified(certifiedWrapper.value())
			.walkingDisability(walkingDisabilityWrapper.value())
			.hearingImpairment(hearingImpairmentWrapper.value())
			.visualImpairment(visualImpairmentWrapper.value())
			.cognitiveDisability(cognitiveDisabilityWrapper.value())
			.build();
	}

	/**
	 * The platform looks up this static CREATOR to rebuild instances; it routes to the private
	 * Parcel constructor, which in turn runs the base class's null-flag check.
	 */
	public static final Parcelable.Creator<AccessibilityReportSnippetWrapper> CREATOR = new Parcelable.Creator<AccessibilityReportSnippetWrapper>() {
		@NonNull
		@Override
		public AccessibilityReportSnippetWrapper createFromParcel(@NonNull Parcel in) {
			return new AccessibilityReportSnippetWrapper(in);
		}

		@NonNull
		@Override
		public AccessibilityReportSnippetWrapper[] newArray(int size) {
			return new AccessibilityReportSnippetWrapper[size];
		}
	};

}
