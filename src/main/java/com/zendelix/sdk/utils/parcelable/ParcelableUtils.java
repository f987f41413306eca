/*
 * Static helpers that unwrap arrays of parcelable wrappers into lists and turn enum collections
 * into ordinal int arrays and back, so enum values can travel as plain ints.
 */
package com.zendelix.sdk.utils.parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParcelableUtils {

	/**
	 * Creates a list of the unwrapped objects (of type V) from an array of that's object
	 * wrapper classes (of type T).
	 */
	public static <V, T extends BaseParcelableWrapper<V>> List<V> asList(T[] wrapperArray) {
		List<V> list = new ArrayList<>();
		for (T item : wrapperArray) {
			list.add(item.value());
		}
		return list;
	}

	public static <E extends Enum> int[] asIntArray(Collection<E> enums) {
		if (enums == null) {
			// A null collection becomes an empty array, so on the reading side it comes back as an
			// empty list or set rather than null.
			return new int[0];
		}

		int[] ints = new int[enums.size()];

		int i = 0;
		for (E en : enums) {
			ints[i++] = en.ordinal();
		}

		return ints;
	}

	public static <E extends Enum> List<E> fromIntArray(int[] ordinals, Class<E> clazz) {
		List<E> list = new ArrayList<>();

		if (ordinals == null) {
			return list;
		}

		E[] enums = clazz.getEnumConstants();

		for (int i : ordinals) {
			// Ordinals outside the constant range are skipped: [0, 5] for a three-constant enum
			// yields only the first constant.
			if (i < enums.length && i >= 0) {
				list.add(enums[i]);
			}
		}

		return list;
	}

	public static <E extends Enum> Set<E> setFromIntArray(int[] ordinals, Class<E> clazz) {
		// Duplicate ordinals collapse into one element here.
		return new HashSet<>(fromIntArray(ordinals, clazz));
	}

}
