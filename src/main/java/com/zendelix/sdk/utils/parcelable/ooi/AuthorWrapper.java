/*
 * Parcels an author as id, name, profile image id, workflow state and label set. The two
 * enum-valued fields are turned into int ordinals so they travel as primitives and are mapped back
 * to constants on read.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

public class AuthorWrapper extends BaseParcelableWrapper<Author> {

	public AuthorWrapper(Author author) {
		super(author);
	}

	private AuthorWrapper(@NonNull Parcel in) {
		super(in);
	}

	@Override
	protected void writeParcel(Author value, @NonNull Parcel out, int flags) {
		out.writeString(value.getId());
		out.writeString(value.getName());
		out.writeString(value.getProfileImageId());
		// A null workflow is written as -1; readParcel maps any negative value back to null.
		out.writeInt(value.getWorkflow() != null ? value.getWorkflow().ordinal() : -1);
		// Labels travel as an ordinal array; a null set is written as an empty array, so it reads
		// back as an empty set, not null.
		out.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
	}

	@Override
	protected Author readParcel(@NonNull Parcel in) {
		String id = in.readString();
		String name = in.readString();
		String profileImageId = in.readString();
		int workflowOrdinal = in.readInt();
		// Ordinals index WorkflowState.values() directly, so writer and reader must share the same
		// constant order.
		Meta.WorkflowState workflow = workflowOrdinal >= 0 ? Meta.WorkflowState.values()[workflowOrdinal] : null;
		// createIntArray reads the length-prefixed array that writeIntArray produced above.
		Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);

		return Author.builder()
			.id(id)
			.name(name)
			.profileImageId(profileImageId)
			.workflow(workflow)
			.labels(labels)
			.build();
	}

	public static final Parcelable.Creator<AuthorWrapper> CREATOR = new Parcelable.Creator<AuthorWrapper>() {
		@NonNull
		@Override
		public AuthorWrapper createFromParcel(@NonNull Parcel in) {
			return new AuthorWrapper(in);
		}

		@NonNull
		@Override
		public AuthorWrapper[] newArray(int size) {
			return new AuthorWrapper[size];
		}
	};

}
