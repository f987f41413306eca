/*
 * Exposes community CMS operations for logon organization, facilities, tasks and responsible users
 * through the community module of `oa`. Loading IDs, loading objects and deleting are handed
 * straight to the synchronization API. Creating, updating, fetching responsibles and switching the
 * logon organization build HTTP requests inside a session-based request, using the session token
 * for headers. Responses are decoded through the private `TypeReference` subclasses. Caching
 * options are taken from the synchronization API.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User

import okhttp3.Request
import com.fasterxml.jackson.databind.node.ObjectNode

internal class CmsCommunityAddonApi
internal constructor(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CmsCommunityAddonModule {

    // Each access fetches the module from `oa.community()` again and casts it to the concrete
    // class, so the cast fails at runtime if another implementation is registered.
    private val communityUserApi: CommunityUserApi
        get() = oa.community().user() as CommunityUserApi

    private val communitySynchronizationApi: CommunitySynchronizationApi
        get() = oa.community().synchronization() as CommunitySynchronizationApi

    //
    // Authentication
    //

    override fun setLogonOrganization(logonOrganizationId: String): BaseRequest<LoginResult> {
        // The optional-session variant lets the lambda receive null instead of the request failing
        // up front, so a missing session can be answered locally.
        return RequestFactory.createOptionalSessionBasedRequest<LoginResult>(
            oa,
        ) { session ->
            if (session != null) {
                val request = RequestFactory.createSingleResultRequest(
                    this@CmsCommunityAddonApi
                        .createBaseRequest(
                            createSetLogonOrganizationRequest(logonOrganizationId, session.token),
                            UpdateLogonOrgRequestTypeReference(),
                            defaultCachingOptions,
                        ),
                )

                // The built request is not returned directly: it goes, with the session's
                // username, through the user API's `handleSessionUpdate`, and that call's result
                // becomes the outcome.
                communityUserApi
                    .handleSessionUpdate(session.username, request)
            } else {
                // With no session, no HTTP call is made and an already-completed failed
                // `LoginResult` is returned.
                RequestFactory.createResultRequest<LoginResult>(LoginResult.fail())
            }
        }
    }

    // Describes the response envelope for the logon change, whose first type argument is a
    // nullable `AuthenticateResponse`.
    private class UpdateLogonOrgRequestTypeReference : TypeReference<Response<AuthenticateResponse?, AuthenticateResponse>>()

    private fun createSetLogonOrganizationRequest(logonOrganizationId: String, token: String): Request {
        /**
         * For example, project ID `p1` and organization `42` give a path ending in
         * `/cms/p1/setLogonOrg?logonOrgId=42`; the organization ID is added as a query parameter,
         * not a path segment.
         */
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("cms")
            .appendPath(configuration.projectId)
            .appendPath("setLogonOrg")
            .appendQueryParameter("logonOrgId", logonOrganizationId)

        /**
         * The session token passed in becomes the request headers, so the call runs as the
         * session's user.
         */
        return createHttpGet(uriBuilder, RequestFactory.createHeaders(token))
    }

    //
    // Facilities
    //

    override fun loadFacilityIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        // The synchronization API builds and runs the whole ID request; this class only picks the
        // facility object type.
        return communitySynchronizationApi
            .loadIds(OoiType.FACILITY)
    }

    override fun loadFacilities(ids: List<String>): BaseRequest<CommunityResult<List<Facility>>> {
        // `ContentsModule::loadFacilities` is passed as a function reference, so the
        // synchronization API chooses how to load the given IDs with the token.
        return communitySynchronizationApi
            .loadOoisWithToken(ids, ContentsModule::loadFacilities)
    }

    override fun createFacility(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Facility>>> {
        // Unlike `setLogonOrganization`, this factory hands the lambda a non-null session, so
        // `session.token` is used without a null check.
        return RequestFactory.createSessionBasedRequest<SyncAnswer<Facility>>(
            oa,
        ) { session ->
            RequestFactory.createSingleResultRequest(
                this.createBaseRequest(
                    this
                        .communitySynchronizationApi
                        .createPostContentRequest(OoiType.FACILITY, json, session.token),
                    CreateFacilityTypeReference(),
                    defaultCachingOptions,
                ),
            )
        }
    }

    // Same flow as `createFacility`, but the content request is a PUT that also carries the
    // facility ID.
    override fun updateFacility(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Facility>>> {
        return RequestFactory.createSessionBasedRequest<SyncAnswer<Facility>>(
            oa,
        ) { session ->
            RequestFactory.createSingleResultRequest(
                this.createBaseRequest(
                    this
                        .communitySynchronizationApi
                        .createPutContentRequest(OoiType.FACILITY, id, json, session.token),
                    UpdateFacilityTypeReference(),
                    defaultCachingOptions,
                ),
            )
        }
    }

    // Deletion is delegated entirely, and the result holds only a Boolean, not the deleted object.
    override fun deleteFacility(id: String): BaseRequest<CommunityResult<Boolean>> {
        return communitySynchronizationApi
            .deleteContentRequest(OoiType.FACILITY, id)
    }

    // Create and update share the same envelope shape, with `SyncAnswer<Facility>` in both type
    // positions.
    private class CreateFacilityTypeReference : TypeReference<Response<SyncAnswer<Facility>, SyncAnswer<Facility>>>()

    private class UpdateFacilityTypeReference : TypeReference<Response<SyncAnswer<Facility>, SyncAnswer<Facility>>>()

    //
    // Tasks
    //

    override fun loadTaskIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return communitySynchronizationApi
            .loadIds(OoiType.TASK)
    }

    override fun loadTasks(ids: List<String>): BaseRequest<CommunityResult<List<Task>>> {
        return communitySynchronizationApi
            .loadOoisWithToken(ids, ContentsModule::loadTasks)
    }

    // Mirrors `createFacility` with `OoiType.TASK` and the task type reference.
    override fun createTask(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Task>>> {
        return RequestFactory.createSessionBasedRequest<SyncAnswer<Task>>(
            oa,
        ) { session ->
            RequestFactory.createSingleResultRequest(
                this.createBaseRequest(
                    this
                        .communitySynchronizationApi
                        .createPostContentRequest(OoiType.TASK, json, session.token),
                    CreateTaskTypeReference(),
                    defaultCachingOptions,
                ),
            )
        }
    }

    // Mirrors `updateFacility` for tasks; the ID goes into the PUT content request.
    override fun updateTask(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Task>>> {
        return RequestFactory.createSessionBasedRequest<SyncAnswer<Task>>(
            oa,
        ) { session ->
            RequestFactory.createSingleResultRequest(
                this.createBaseRequest(
                    this
                        .communitySynchronizationApi
                        .createPutContentRequest(OoiType.TASK, id, json, session.token),
                    UpdateTaskTypeReference(),
                    defaultCachingOptions,
                ),
            )
        }
    }

    // Delegated like `deleteFacility`, with only the object type changed.
    override fun deleteTask(id: String): BaseRequest<CommunityResult<Boolean>> {
        return communitySynchronizationApi
            .deleteContentRequest(OoiType.TASK, id)
    }

    private class CreateTaskTypeReference : TypeReference<Response<SyncAnswer<Task>, SyncAnswer<Task>>>()

    private class UpdateTaskTypeReference : TypeReference<Response<SyncAnswer<Task>, SyncAnswer<Task>>>()

    //
    // Responsibles
    //

    override fun fetchResponsibles(): BaseRequest<CommunityResult<List<User>>> {
        /**
         * The base request is returned without `createSingleResultRequest`, so the result is the
         * list of `User` items from the envelope rather than one object.
         */
        return RequestFactory.createSessionBasedRequest<List<User>>(
            oa,
        ) { session ->
            createBaseRequest(
                createFetchResponsiblesRequest(session.token),
                FetchResponsiblesTypeReference(),
                defaultCachingOptions,
            )
        }
    }

    // The envelope is a `ContentsAnswer<User>` whose item type is `User`, which lets the base
    // request produce a `List<User>`.
    private class FetchResponsiblesTypeReference : TypeReference<Response<ContentsAnswer<User>, User>>()

    private fun createFetchResponsiblesRequest(userToken: String): Request {
        /**
         * The path uses the fixed segment `alpcms` instead of `configuration.projectId`, unlike
         * the logon organization request.
         */
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("cms")
            .appendPath("alpcms")
            .appendPath("facility")
            .appendPath("responsibles")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    // Every request here passes this value, so it shares caching settings with the synchronization
    // API; it is read again on each access.
    override val defaultCachingOptions: CachingOptions
        get() = communitySynchronizationApi.defaultCachingOptions
}
