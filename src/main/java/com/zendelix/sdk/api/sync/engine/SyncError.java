package com.zendelix.sdk.api.sync.engine;

import android.content.Context;

import com.zendelix.resources.AppResourceIds.Strings;
import com.zendelix.sdk.utils.ConnectivityUtils;

/**
 * Normalized values representing different errors which can appear during synchronization.
 */
public enum SyncError {
	/**
	 * Sync aborted
	 */
	START_ABORTED,

	/**
	 * Error with an object, but sync continues
	 */
	CONTINUE_WITH_OBJECT_ERROR,

	/**
	 * Error with an object, sync continues, item should be removed
	 */
	CONTINUE_BUT_REMOVE_OBJECT,

	/**
	 * A full resync is required
	 */
	NEEDS_RESYNC,

	FETCH_FROM_SERVER_FAILED, CREATE_OR_UPDATE_ON_SERVER_FAILED, DELETE_ON_SERVER_FAILED,

	/**
	 * Sync failed but continue with that item
	 */
	QUEUE_FAILED_CONTINUE_SYNC,

	/**
	 * Sync failed, continue, drop sync key
	 */
	QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY,

	NOT_LOGGED_IN, NETWORK_ERROR, SYNC_CANCELLED, UNKNOWN_ERROR;

	/**
	 * Returns a user-facing message only for NOT_LOGGED_IN, NETWORK_ERROR, SYNC_CANCELLED and
	 * UNKNOWN_ERROR; every other value returns null, so callers must handle a missing message.
	 */
	public String userErrorMessage(Context context) {
		switch (this) {
			case NOT_LOGGED_IN:
				return context.getString(Strings.notLoggedInMessage);

			case NETWORK_ERROR:
				// Connectivity is checked when the message is built, so the same error shows
				// different text depending on whether a network is up right now.
				return context.getString(ConnectivityUtils.isNetworkAvailable(context)
					? Strings.networkAvailableMessage : Strings.networkUnavailableMessage);

			case SYNC_CANCELLED:
				return context.getString(Strings.syncCancelledMessage);

			case UNKNOWN_ERROR:
				return context.getString(Strings.unknownErrorMessage);

			default:
				break;
		}

		return null;
	}
}
