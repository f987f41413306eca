/*
 * Names what started a sync and stores it as a raw string in a Bundle or an Intent extra. The from
 * methods turn such a string back into a constant, optionally falling back to a default.
 */
package com.zendelix.sdk.api.sync;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum SyncTrigger {

	AUTOMATIC("automatic"),

	FORCED("forced"),

	USER("user");

	public final String mRawValue;

	SyncTrigger(String rawValue) {
		this.mRawValue = rawValue;
	}

	/**
	 * USER also counts as forced, so only AUTOMATIC returns false.
	 */
	public boolean isForcedSync() {
		return this == FORCED || this == USER;
	}

	/**
	 * A null target is skipped without error.
	 */
	public void putTo(@Nullable Bundle bundle, @NonNull String key) {
		if (bundle == null) {
			return;
		}

		bundle.putString(key, mRawValue);
	}

	public void putTo(@Nullable Intent intent, @NonNull String key) {
		if (intent == null) {
			return;
		}

		intent.putExtra(key, mRawValue);
	}

	@Nullable
	public static SyncTrigger from(@Nullable String value) {
		// A null or unknown string matches no mRawValue, so the result is null.
		for (SyncTrigger syncTrigger : SyncTrigger.values()) {
			if (syncTrigger.mRawValue.equals(value)) {
				return syncTrigger;
			}
		}

		return null;
	}

	@NonNull
	private static SyncTrigger from(@Nullable String value, @NonNull SyncTrigger defaultValue) {
		SyncTrigger result = SyncTrigger.from(value);
		return result != null ? result : defaultValue;
	}

	@NonNull
	public static SyncTrigger from(@Nullable Bundle bundle, @NonNull String key, @NonNull SyncTrigger defaultValue) {
		// A null bundle, a missing key and an unknown value all yield defaultValue.
		return from(bundle != null ? bundle.getString(key) : null, defaultValue);
	}

	@NonNull
	public static SyncTrigger from(@Nullable Intent intent, @NonNull String key, @NonNull SyncTrigger defaultValue) {
		return from(intent != null ? intent.getStringExtra(key) : null, defaultValue);
	}
}
