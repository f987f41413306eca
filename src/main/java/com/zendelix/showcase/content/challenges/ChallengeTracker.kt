/*
 * Turns location updates into challenge check-ins. The newest location is matched against a
 * spatial index of POIs that are still to be collected. Any hits go to the challenges repository,
 * and a challenge it returns is synced and then announced in a notification. The index and the
 * filtered challenge list are built together on the first lookup and reused until a challenges
 * create, update or delete broadcast releases them. Registration for those broadcasts follows the
 * index lifetime, because PoiIndex calls this tracker's onStart and onStop when its tree is
 * created or cleared.
 */
package com.zendelix.showcase.content.challenges

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.framework.extensions.awaitSync
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.units.PlaceholderBuilder

/**
 * Tracks user location and checks for challenge check-ins.
 */
class ChallengeTracker(private val context: Context) : DataCollector.DataCollectorListener,
	PoiIndex.Listener {

	/**
	 * Non-null only while the challenges list matches the POIs in the index; null makes the next
	 * lookup reload and rebuild both.
	 */
	private var poiIndex: PoiIndex? = null

	/**
	 * Challenges that are not done and still have uncollected POIs. It is refilled only when the
	 * index is rebuilt, and later lookups reuse it.
	 */
	private val challenges: MutableList<Challenge> = mutableListOf()

	/**
	 * One shared tracker per process, created from a Context on first request.
	 */
	companion object : SingletonHolder<ChallengeTracker, Context>(::ChallengeTracker)

	/**
	 * Matches any challenge id ("*") for update, create and delete, so every change to stored
	 * challenges invalidates the index.
	 */
	private val filters = arrayOf(
		Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
		Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
		Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
	)

	val receiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if (intent.action == null) {
				return
			}

			// Whatever changed, the whole index is dropped rather than patched, and the next
			// location triggers a full reload.
			releasePoiIndex()
		}
	}

	/**
	 * Clearing the shared PoiIndex also calls its listener's onStop, which here unregisters the
	 * receiver until an index exists again.
	 */
	fun releasePoiIndex() {
		poiIndex?.clear()
		poiIndex = null
	}

	/**
	 * Returns a request whose result is the challenge checked in at this location, or null when
	 * nothing is in range. Without an index it first loads all challenges and builds the index;
	 * otherwise it only queries the existing one.
	 */
	fun loadChallengesNear(apiLocation: ApiLocation): BaseRequest<Challenge> {
		val index = poiIndex
		if (index == null) {
			val formatter = ChallengeFormatter(context)
			return RepositoryManager.instance(context).challenges.loadChallenges(
				ChallengesRepositoryQuery.builder().build()
			).chain { challenges ->

				val collectingPois: MutableList<OoiSnippet> = mutableListOf()

				// Reset here, before refilling, so that the list and the new index describe the
				// same challenges.
				this.challenges.clear()

				for (challenge in challenges) {
					if (formatter.isDone(challenge)) {
						// Skip challenges that are already complete
						continue
					}

					val pois = challenge.challengeParticipant?.goal?.collectingPois
					if (pois.isNullOrEmpty()) {
						continue
					}

					val progress = challenge.challengeParticipant.progress
					// Example: goal POIs a, b and c, with a already in progress, give newPois [b,
					// c]. A challenge whose POIs are all collected is left out entirely.
					val completedPoiIds = formatter.collectCompletedPoiIds(progress)
					val newPois = challenge.challengeParticipant.goal.collectingPois
						.filter { !completedPoiIds.contains(it.id) }
					if (newPois.isEmpty()) {
						continue
					}

					this.challenges.add(challenge)

					collectingPois.addAll(newPois)
				}

				if (collectingPois.isNotEmpty()) {
					// The index is a singleton, so this may return one that was cleared earlier.
					// In that case setListener skips onStart, and addSnippets recreates the tree
					// and calls it.
					val poiIndex = PoiIndex.getOrCreate(context)
					poiIndex.setListener(this)
					this.poiIndex = poiIndex
					poiIndex.addSnippets(collectingPois)

					ResultRequest(poiIndex.findPoiIds(apiLocation))
				} else {
					// With no uncollected POIs the hit list is empty, which tryPoiCheckin2 turns
					// into a null result. poiIndex stays null, so the next location reloads.
					ResultRequest(emptyList())
				}
			}.chain { hitPoiIds ->
				tryPoiCheckin2(hitPoiIds, challenges, apiLocation)
			}
		} else {
			// Fast path that reuses the challenge list cached at the last rebuild.
			return tryPoiCheckin2(index.findPoiIds(apiLocation), challenges, apiLocation)
		}
	}

	/**
	 * Pairs each challenge with those of its goal POIs whose ids were hit; for example, hits [b]
	 * and goal [a, b] give (challenge, [b]). Challenges with no hit are dropped before the
	 * repository check-in.
	 */
	fun tryPoiCheckin2(
		hitPoiIds: List<String>?,
		challenges: List<Challenge>,
		apiLocation: ApiLocation
	): BaseRequest<Challenge> {
		// Null or empty hits end with a null result, without calling the repository.
		return if (hitPoiIds.isNullOrEmpty()) {
			ResultRequest(null)
		} else {
			val knownTracks: MutableList<Pair<Challenge, List<OoiSnippet>?>> = mutableListOf()
			challenges.forEach { challenge ->
				val collectingPois = challenge.goal.collectingPois?.filter { poiSnippet ->
					hitPoiIds.contains(poiSnippet.id)
				}

				if (!collectingPois.isNullOrEmpty()) {
					knownTracks.add(Pair(challenge, collectingPois))
				}
			}

			RepositoryManager.instance(context).challenges.tryPoiCheckin(
				knownTracks,
				apiLocation
			)
		}
	}

	/**
	 * Uses a fixed notification id, so a newer check-in notification replaces an earlier one still
	 * on screen. Tapping it opens the challenge by id and dismisses the notification.
	 */
	private fun postChallengeNotification(challenge: Challenge) {
		val builder = NotificationCompat
			.Builder(
				context,
				context.getString(R.string.notification_channel_other_id)
			)
			.setSmallIcon(R.drawable.ic_challenges_24dp)
			.setContentTitle(
				PlaceholderBuilder.ofResource(
					context,
					R.string.challenges_notification_poi_title
				)
					.replacePlaceholder("{title}", challenge.title).text
			)
			.setContentIntent(
				PendingIntent.getActivity(
					context,
					0,
					IntentFactory.createOoiIntent(context, challenge.id),
					PendingIntent.FLAG_UPDATE_CURRENT
				)
			)
			.setContentText(
				PlaceholderBuilder.ofResource(
					context,
					R.string.challenges_notification_poi_body
				)
					.replacePlaceholder(
						"{progress}",
						ChallengeFormatter(context).describePoiProgress(challenge)
					)
					.replacePlaceholder("{challenge_title}", challenge.title)
					.text
			)
			.setAutoCancel(true)

		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
			67581,
			builder.build()
		)
	}

	/**
	 * Waits for a sync of the challenges repository before notifying, so the progress text
	 * reflects the check-in. A sync error or a null challenge posts nothing.
	 */
	private fun syncChallenge(challenge: Challenge?) {
		if (challenge != null) {
			val repositoryManager = RepositoryManager.instance(context)
			repositoryManager.awaitSync(
				type = Repository.Type.CHALLENGES
			) { e ->
				if (e == null) {
					postChallengeNotification(challenge)
				}
			}
		}
	}

	/**
	 * Each check runs asynchronously, and the callback passes its result to syncChallenge.
	 */
	override fun onLocationsUpdated(locations: List<Location>) {
		// Only the newest location of the track is checked; an empty batch does nothing.
		locations.lastOrNull()?.let {
			loadChallengesNear(it.toApiLocation()).async { challenge ->
				syncChallenge(challenge)
			}
		}
	}

	/**
	 * Called by the data collector and also by PoiIndex when its tree is created; registers the
	 * receiver once for each filter.
	 */
	override fun onStart() {
		val localBroadcastManager =
			LocalBroadcastManager.getInstance(context)

		filters.forEach { filter ->
			localBroadcastManager.registerReceiver(receiver, filter)
		}
	}

	override fun onStop() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
	}

	override fun onDataUpdated(data: DataCollectorBundle) {
		// NOOP
	}

	override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
		// NOOP
	}

	override fun onStateChanged(
		previous: DataCollector.TrackingState,
		current: DataCollector.TrackingState
	) {
		// NOOP
	}

	override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
		// NOOP
	}
}
