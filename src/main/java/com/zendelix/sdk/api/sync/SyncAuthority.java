/*
 * Maps repository types to the two sync authority strings, which are read from string resources
 * through a Context. It also carries lists of repository types through a Bundle as one
 * comma-joined string. getKnownSyncAuthorities fixes the authority order, community first and then
 * app. getDefaultSyncRepositoryTypesOrdered and groupByAuthority build LinkedHashMaps, so both
 * that order and the order of types within each list reach callers unchanged.
 * putRepositoryTypesToBundle and getRepositoryTypesFromBundle work as a pair on the same key.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum SyncAuthority {

	COMMUNITY,
	APP;

	/**
	 * Resolves the constant to its authority string at call time, so the result follows the
	 * current resources.
	 */
	String asString(@NonNull Context context) {
		switch (this) {
			case COMMUNITY:
				return context.getString(AppResourceIds.Strings.COMMUNITY_AUTHORITY);

			case APP:
				return context.getString(AppResourceIds.Strings.APP_AUTHORITY);

			default:
				return null;
		}
	}

	/**
	 * Inverse of asString: matches the value against each resource string in turn and returns null
	 * for any other string.
	 */
	@Nullable
	static SyncAuthority fromString(@NonNull Context context, @NonNull String value) {
		if (context.getString(AppResourceIds.Strings.COMMUNITY_AUTHORITY).equals(value)) {
			return COMMUNITY;
		} else if (context.getString(AppResourceIds.Strings.APP_AUTHORITY).equals(value)) {
			return APP;
		}

		return null;
	}

	/**
	 * Builds the whole default map and looks up one entry, so an authority outside
	 * getKnownSyncAuthorities yields null rather than an empty list.
	 */
	@Nullable
	static List<Repository.Type> getDefaultSyncRepositoryTypesOrdered(@NonNull Context context, @NonNull String authority) {
		return getDefaultSyncRepositoryTypesOrdered(context).get(authority);
	}

	/**
	 * Get the default sync repository types of each known sync authority, in their default order.
	 *
	 * @return A map from sync authority to its ordered list of default sync repository types
	 */
	@NonNull
	static Map<String, List<Repository.Type>> getDefaultSyncRepositoryTypesOrdered(@NonNull Context context) {
		Set<String> authorities = getKnownSyncAuthorities(context);
		Map<String, List<Repository.Type>> result = new LinkedHashMap<>();

		for (String authority : authorities) {
			List<Repository.Type> types = new ArrayList<>();

			// The order of the adds below is the order callers receive, so moving a line changes
			// the sequence of the returned types.
			if (context.getString(AppResourceIds.Strings.COMMUNITY_AUTHORITY).equals(authority)) {
				types.add(Repository.Type.USER_PROFILE);
				types.add(Repository.Type.PURCHASES);
				types.add(Repository.Type.BUDDY_BEACON);
				types.add(Repository.Type.IMAGES);
				types.add(Repository.Type.FOREIGN_IMAGES);
				types.add(Repository.Type.POIS);
				types.add(Repository.Type.FOREIGN_POIS);
				types.add(Repository.Type.TOURS);
				types.add(Repository.Type.FOREIGN_TOURS);
				types.add(Repository.Type.TRACKS);
				types.add(Repository.Type.FOREIGN_TRACKS);
				types.add(Repository.Type.CHALLENGES);
				types.add(Repository.Type.FACILITIES);
				types.add(Repository.Type.FOREIGN_FACILITIES);
				types.add(Repository.Type.CONDITIONS);
				types.add(Repository.Type.FOREIGN_CONDITIONS);
				types.add(Repository.Type.TASKS);
				types.add(Repository.Type.FOREIGN_TASKS);
				types.add(Repository.Type.COMMENTS);
				types.add(Repository.Type.BASKETS);
				types.add(Repository.Type.FOREIGN_BASKETS);
				types.add(Repository.Type.STARRED_BASKETS);
				types.add(Repository.Type.MY_MAP);
				types.add(Repository.Type.SOCIAL_GROUPS);
			} else if (context.getString(AppResourceIds.Strings.APP_AUTHORITY).equals(authority)) {
				types.add(Repository.Type.OFFLINE);
				types.add(Repository.Type.OFFLINE_MAPS);
				types.add(Repository.Type.CONTENT_REACH);
			}

			result.put(authority, types);
		}

		return result;
	}

	@NonNull
	static Set<String> getKnownSyncAuthorities(@NonNull Context context) {
		// LinkedHashSet keeps community before app; if both resources held the same string, the
		// set would hold one entry and only the community list would be produced.
		Set<String> authorities = new LinkedHashSet<>();
		authorities.add(context.getString(AppResourceIds.Strings.COMMUNITY_AUTHORITY));
		authorities.add(context.getString(AppResourceIds.Strings.APP_AUTHORITY));
		return authorities;
	}

	@Nullable
	static String getSyncAuthority(@NonNull Context context, @Nullable Repository.Type type) {
		if (type == null) {
			return null;
		}

		switch (type) {
			case PURCHASES:
			case USER_PROFILE:
			case TOURS:
			case FOREIGN_TOURS:
			case TRACKS:
			case FOREIGN_TRACKS:
			case CHALLENGES:
			case FACILITIES:
			case FOREIGN_FACILITIES:
			case COMMENTS:
			case CONDITIONS:
			case FOREIGN_CONDITIONS:
			case POIS:
			case FOREIGN_POIS:
			case GASTRONOMIES:
			case FOREIGN_GASTRONOMIES:
			case TASKS:
			case FOREIGN_TASKS:
			case BASKETS:
			case FOREIGN_BASKETS:
			case STARRED_BASKETS:
			case MY_MAP:
			case IMAGES:
			case FOREIGN_IMAGES:
			case BUDDY_BEACON:
			case SOCIAL_GROUPS:
				return context.getString(AppResourceIds.Strings.COMMUNITY_AUTHORITY);

			case OFFLINE:
			case CONTENT_REACH:
			case OFFLINE_MAPS:
				return context.getString(AppResourceIds.Strings.APP_AUTHORITY);
		}

		return null;
	}

	@NonNull
	static Map<String, List<Repository.Type>> groupByAuthority(@NonNull Context context, @NonNull List<Repository.Type> repositories) {
		Map<String, List<Repository.Type>> result = new LinkedHashMap<>();

		for (Repository.Type type : repositories) {
			String authority = getSyncAuthority(context, type);
			List<Repository.Type> repos = result.get(authority);

			if (repos == null) {
				List<Repository.Type> items = new ArrayList<>();
				items.add(type);

				result.put(authority, items);
			} else {
				repos.add(type);
			}
		}

		return result;
	}

	@NonNull
	static Bundle putRepositoryTypesToBundle(@NonNull String key, @NonNull Bundle bundle, @NonNull List<Repository.Type> repositoryTypes) {
		return putRepositoryTypesToBundle(key, bundle, repositoryTypes.toArray(new Repository.Type[repositoryTypes.size()]));
	}

	/**
	 * Put the specified repository types into the specified bundle with the specified key. This method works the other way than
	 * getRepositoryTypesFromBundle().
	 *
	 * @param key The key
	 * @param bundle The bundle
	 * @param repositoryTypes The repository types
	 * @return The same bundle (for chaining)
	 */
	@NonNull
	static Bundle putRepositoryTypesToBundle(@NonNull String key, @NonNull Bundle bundle, Repository.Type... repositoryTypes) {
		// With null or no types the bundle is left untouched, so any older value under the key
		// stays. Otherwise each type is written as its mIdentifier, comma-separated; TOURS and
		// POIS become "<TOURS id>,<POIS id>".
		if (repositoryTypes != null && repositoryTypes.length > 0) {
			String value = UriBuilder.joinTokens(",", Arrays.asList(repositoryTypes), new UriBuilder.StringConverter<Repository.Type>() {
				@Override
				public String asString(Repository.Type value) {
					return value.mIdentifier;
				}
			});
			bundle.putString(key, value);
		}

		return bundle;
	}

	/**
	 * Get the repository types array list by interpreting the specified value for the specified key. This method works the other way
	 * than putRepositoryTypesToBundle().
	 *
	 * @param key The key
	 * @param bundle The bundle to get the value from
	 * @return A new array list containing the repository types
	 */
	@NonNull
	static List<Repository.Type> getRepositoryTypesFromBundle(@NonNull String key, @NonNull Bundle bundle) {
		String value = bundle.getString(key);
		// A missing key gives a fresh empty list rather than null.
		if (value == null) {
			return new ArrayList<>();
		}

		List<Repository.Type> result = new ArrayList<>();
		// String.split drops trailing empty tokens, so a value ending in a comma yields no empty
		// last part; each remaining part is passed to fromIdentifier unchanged.
		String[] parts = value.split(",");

		for (String part : parts) {
			result.add(Repository.Type.fromIdentifier(part));
		}

		return CollectionUtils.safe(result);
	}
}
