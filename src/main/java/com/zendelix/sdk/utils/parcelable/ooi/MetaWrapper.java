/*
 * Flattens a Meta object into an Android Parcel and rebuilds it. Author, source, timestamp,
 * premium price, external info and license each go through their own wrapper. Ranking and workflow
 * are written as ints, translations as a string list, and permissions as a list of their raw
 * string values. readParcel consumes the fields in the same sequence and rebuilds the sets and
 * enums before passing everything to the Meta builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MetaWrapper extends BaseParcelableWrapper<Meta>
{
	public static final Parcelable.Creator<MetaWrapper> CREATOR = new Creator<MetaWrapper>()
	{
		@Override
		public MetaWrapper createFromParcel(Parcel source)
		{
			return new MetaWrapper(source);
		}

		@Override
		public MetaWrapper[] newArray(int size)
		{
			return new MetaWrapper[size];
		}
	};

	MetaWrapper(Meta value)
	{
		super(value);
	}

	private MetaWrapper(Parcel source)
	{
		super(source);
	}

	@Override
	protected void writeParcel(Meta value, Parcel dest, int flags)
	{
		dest.writeParcelable(new AuthorWrapper(value.getAuthor()), flags);
		dest.writeParcelable(new SourceWrapper(value.getSource()), flags);
		dest.writeParcelable(new TimestampWrapper(value.getTimestamp()), flags);
		dest.writeInt(value.getRanking());
		// Translations are a set, but Parcel has no set writer, so the set is copied into a list;
		// order is not kept on the way back.
		dest.writeStringList(new ArrayList<>(value.getTranslations()));
		// A null workflow is encoded as -1. For example, null writes -1 and reads back as null,
		// while ordinal 1 reads back as WorkflowState.values()[1].
		dest.writeInt((value.getWorkflow() != null) ? value.getWorkflow().ordinal() : -1);
		dest.writeParcelable(new PriceInfoWrapper(value.getPremium()), flags);
		dest.writeParcelable(new IdObjectWrapper(value.getExternalInfo()), flags);
		dest.writeParcelable(new LicenseWrapper(value.getLicense()), flags);

		// Permissions are stored as their raw strings and rebuilt with Permission.from, so that
		// method must accept every mRawValue written here.
		List<String> permissionQueries = new ArrayList<>();
		for (Permission permission : value.getPermissions()) {
			permissionQueries.add(permission.mRawValue);
		}
		dest.writeStringList(permissionQueries);
	}

	@Override
	protected Meta readParcel(Parcel source)
	{
		final AuthorWrapper author = source.readParcelable(AuthorWrapper.class.getClassLoader());
		final SourceWrapper src = source.readParcelable(SourceWrapper.class.getClassLoader());
		final TimestampWrapper timestamp = source.readParcelable(TimestampWrapper.class.getClassLoader());
		final int ranking = source.readInt();
		final List<String> temp = new ArrayList<>();
		source.readStringList(temp);
		// Converting the list back into a HashSet drops the list order, matching the set the
		// object held before writing.
		final Set<String> translations = new HashSet<>(temp);

		int buf = source.readInt();
		final Meta.WorkflowState workflow = buf >= 0 ? Meta.WorkflowState.values()[buf] : null;

		final PriceInfoWrapper premium = source.readParcelable(PriceInfoWrapper.class.getClassLoader());
		final IdObjectWrapper externalInfo = source.readParcelable(IdObjectWrapper.class.getClassLoader());
		final LicenseWrapper license = source.readParcelable(LicenseWrapper.class.getClassLoader());

		final List<String> permissionQueries = new ArrayList<>();
		source.readStringList(permissionQueries);
		// Duplicates collapse in the set if Permission.from maps two strings to equal permissions.
		final Set<Permission> permissions = new HashSet<>();
		for (String query : permissionQueries) {
			permissions.add(Permission.from(query));
		}

		final Meta meta = Meta.builder()
						.author(author.value())
						.source(src.value())
						.timestamp(timestamp.value())
						.ranking(ranking)
						.translations(translations)
						.workflow(workflow)
						.premium(premium.value())
						.externalInfo(externalInfo.value())
						.license(license.value())
						.permissions(permissions)
						.build();

		return meta;
	}
}
