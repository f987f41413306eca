/*
 * Copies the fields that every RepositoryQuery shares into an Android Parcel and reads them back
 * into a query builder. Subclass wrappers call writeBaseData when writing and fillWithBaseData
 * when reading. Parcel reads are positional, so both methods must handle the same seven values in
 * the same order: parent id, count, start index, excluded ids, sync state strings, suggestion flag
 * and filter query string. Adding a field means adding it to both methods at matching positions.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class to create parcelable wrappers for {@link RepositoryQuery} implementations.
 */
abstract class BaseRepositoryQueryWrapper<T extends RepositoryQuery> extends BaseParcelableWrapper<T> {

	BaseRepositoryQueryWrapper(T value) {
		super(value);
	}

	BaseRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Write base data from our type hierarchy.
	 */
	void writeBaseData(T value, Parcel destination, int flags) {
		// RepositoryQuery
		destination.writeString(value.mParentId);
		destination.writeInt(value.mCount);
		destination.writeInt(value.mStartIndex);
		// The excluded ids are copied into a new ArrayList because writeStringList takes a List;
		// the reader gets them back as a plain list of strings.
		destination.writeStringList(new ArrayList<>(value.mExcludedIds));
		List<String> syncStateValues = new ArrayList<>();
		// Each state is stored as its mValue string, and fillWithBaseData maps it back with
		// SyncObject.State.fromValue.
		for (SyncObject.State state : value.mSyncStates) {
			syncStateValues.add(state.mValue);
		}
		destination.writeStringList(syncStateValues);
		// The boolean is stored as a byte (1 for true, 0 for false). The reader treats any
		// non-zero byte as true.
		destination.writeByte((byte) (value.mGenerateSuggestions ? 1 : 0));
		// The filter is flattened to its query string here and rebuilt on read through
		// FilterQueryX.builder().fillFrom.
		destination.writeString(value.mFilterQuery.asQueryString());
	}

	/**
	 * Fill fields of our type hierarchy into the provided builder.
	 */
	void fillWithBaseData(Parcel source, RepositoryQuery.RepositoryQueryBuilder<?, ?> builder) {
		final String parentId = source.readString();
		final int count = source.readInt();
		final int startIndex = source.readInt();

		final ArrayList<String> excludedIds = new ArrayList<>();
		source.readStringList(excludedIds);

		final List<String> syncStateValues = new ArrayList<>();
		source.readStringList(syncStateValues);
		final Set<SyncObject.State> syncStates = new HashSet<>();
		for (String syncStateValue : syncStateValues) {
			syncStates.add(SyncObject.State.fromValue(syncStateValue));
		}
		// Null entries are dropped, so any string that fromValue maps to null is not passed to the
		// builder.
		CollectionUtils.removeNulls(syncStates);

		final boolean generateSuggestions = source.readByte() != 0;
		final FilterQueryX filterQuery = FilterQueryX.builder()
			.fillFrom(source.readString())
			.build();

		// The builder has wildcard type parameters, so each subclass can pass its own concrete
		// builder.
		builder
			.parentId(parentId)
			.count(count)
			.startIndex(startIndex)
			.excludeIds(excludedIds)
			.syncStates(syncStates)
			.generateSuggestions(generateSuggestions)
			.filterQuery(filterQuery);
	}

}
