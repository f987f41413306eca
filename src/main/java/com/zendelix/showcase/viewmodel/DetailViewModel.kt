package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.chainCombineOptional
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.trackrecorder.TrackingSettings

/**
 * Each loader is created and registered lazily on first access to its property and kept until
 * onCleared unregisters it, so repeated reads share one registration.
 */
class DetailViewModel(application: Application) : AndroidViewModel(application) {
    private var userLoader: UserProfileLiveData? = null
    private var detailLoader: BroadcastLiveData<OoiDetailed>? = null
    private var offlineMapsLoader: OfflineMapsLiveData? = null
    private var bannerLoader: BroadcastLiveData<ViewRangerBanner>? = null

    val user: LiveData<User>
        get() {
            var alreadyLoadedUser = userLoader
            if (alreadyLoadedUser == null) {
                // The profile loader comes from getInstance rather than a constructor, so it is
                // unregistered in onCleared like the per-view-model loaders.
                alreadyLoadedUser = UserProfileLiveData.getInstance(getApplication())
                alreadyLoadedUser.register()
                userLoader = alreadyLoadedUser
            }
            return alreadyLoadedUser
        }

    val ooiDetail: LiveData<OoiDetailed>
        get() {
            // The local copy shadows the field so the null check smart-casts; the field is written
            // back only after register() has run.
            var detailLoader = detailLoader
            if (detailLoader == null) {
                // Update the detail whenever the repositories broadcast a reset or a change
                val application = getApplication<Application>()
                detailLoader = DetailSyncLiveData(
                    application, arrayOf(
                        // local RepositoryManager sync events
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                        // local OOI repository create, update and delete events
                        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
                        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TOURS, "*"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
                    )
                )
                detailLoader.register()
                this.detailLoader = detailLoader
            }
            return detailLoader
        }

    /**
     * Does nothing until ooiDetail has been read at least once, because detailLoader is still
     * null.
     */
    fun refreshDetail() {
        detailLoader?.update()
    }

    val session: OfflineMapsLiveData
        get() {
            val alreadyLoadedSession = offlineMapsLoader
            if (alreadyLoadedSession != null) {
                return alreadyLoadedSession
            }

            // The session loader is cached after the first read, so later reads return the same
            // registered instance.
            val session = OfflineMapsLiveData.getOrCreate(getApplication())
            session.register()
            this.offlineMapsLoader = session

            return session
        }

    // User banner

    val userBanner: LiveData<ViewRangerBanner>
        get() {
            var loader = bannerLoader
            if (loader == null) {
                loader = BannerLiveData(getApplication())
                loader.register()

                bannerLoader = loader
            }

            return loader
        }

    /**
     * Like refreshDetail, this is a no-op until userBanner has been read.
     */
    fun refreshBanner() {
        bannerLoader?.update()
    }

    /**
     * Only loaders that were actually created are unregistered; properties never read leave their
     * field null.
     */
    override fun onCleared() {
        super.onCleared()

        userLoader?.also { it.unregister() }
        detailLoader?.also { it.unregister() }
        offlineMapsLoader?.also { it.unregister() }
        bannerLoader?.also { it.unregister() }
    }

    internal inner class DetailSyncLiveData(
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<OoiDetailed>(application, filters) {

        /**
         * Each query asks for a single item, so firstOrNull yields the newest tour and the newest
         * track, which publishLatest then compares.
         */
        override fun update() {
            val queryBuilderTrack: TracksRepositoryQuery.Builder =
                TracksRepositoryQuery.builder().count(1)
            val queryBuilderTour: ToursRepositoryQuery.Builder =
                ToursRepositoryQuery.builder().count(1)

            // Exclude the currently active track
            val trackId: String? = TrackingSettings(this@DetailViewModel.getApplication<Application>()).activeTrackId
            // The track being recorded is left out so the detail does not show an unfinished
            // track.
            if (trackId != null) {
                queryBuilderTrack.excludeIds(trackId)
            }

            // The tour query runs first and the track query is chained after it, giving a Pair of
            // (tour, track) with either side possibly null.
            RepositoryManager.instance(this@DetailViewModel.getApplication<Application>()).loadOois(queryBuilderTour.build())
                .transformOptional { list -> list?.firstOrNull() }
                .chainCombineOptional {
                    RepositoryManager.instance(this@DetailViewModel.getApplication<Application>()).loadOois(queryBuilderTrack.build())
                        .transformOptional { list -> list?.firstOrNull() }
                }
                .async { latest: Pair<OoiDetailed?, OoiDetailed?>? ->
                    publishLatest(
                        latest
                    )
                }
        }

        private fun publishLatest(latest: Pair<OoiDetailed?, OoiDetailed?>?) {
            val latestTour = latest?.first
            val latestTrack = latest?.second

            // A missing timestamp is passed as an empty string. On equal times the track wins
            // because of <=, e.g. both at 10:00 returns the track.
            value =
                if (TimestampUtils.millisFromIso8601Timestamp(
                        latestTour?.meta?.timestamp?.lastModifiedAt ?: ""
                    ) <= TimestampUtils.millisFromIso8601Timestamp(
                        latestTrack?.meta?.timestamp?.lastModifiedAt ?: ""
                    )
                ) {
                    latestTrack
                } else {
                    latestTour
                }
        }
    }

    /**
     * This loader is built without intent filters, so it changes only when update() is called, for
     * example through refreshBanner.
     */
    internal class BannerLiveData(application: Application) : BroadcastLiveData<ViewRangerBanner>(application) {
        override fun update() {
            client.communityX().incentives().viewRangerBanner()
                .async { banner: CommunityResult<ViewRangerBanner>? -> this.onBannerResult(banner) }
        }

        /**
         * Create a personalized version of the banner's button URL using the community token
         */
        private fun onBannerResult(banner: CommunityResult<ViewRangerBanner>?) {
            val officialBanner = banner?.data

            val url = officialBanner?.buttonUrl
            // With no button URL there is nothing to personalise, so the banner is published as
            // received, which may be null.
            if (url.isNullOrEmpty()) {
                value = officialBanner
            } else {
                client.communityX().user().autoLogin()
                    .async { loginResult: LoginResult? ->
                        this.onAutoLoginResult(
                            officialBanner,
                            loginResult
                        )
                    }
            }
        }

        private fun onAutoLoginResult(banner: ViewRangerBanner?, loginResult: LoginResult?) {
            var banner = banner
            // If auto-login fails, no banner is shown at all, not even the unpersonalised one.
            if (loginResult != null && loginResult.isSuccess) {
                // Set the token as a query parameter
                val uriBuilder: Uri.Builder = Uri.parse(banner?.buttonUrl).buildUpon()
                val communityToken: String? =
                    loginResult.session?.token
                // appendQueryParameter encodes the token and keeps any query parameters already in
                // the button URL.
                val url: String = uriBuilder.appendQueryParameter("token", communityToken).build()
                    .toString()

                val newBanner = banner?.let { ViewRangerBanner.builder().title(it.title).text(it.text).icon(it.icon).buttonText(it.buttonText).bgColor(it.bgColor).textColorLight(it.textColorLight) }?.buttonUrl(url)?.build()
                banner = newBanner
            } else {
                // null the banner; login failed
                banner = null
            }
            value = banner
        }
    }
}
