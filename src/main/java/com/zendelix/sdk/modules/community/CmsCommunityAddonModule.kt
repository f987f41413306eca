/*
 * Declares an addon module for facilities and tasks: for each kind there is a call for the ids, a
 * call that loads objects by a list of ids, and create, update and delete calls that take raw
 * JSON. Every call returns a BaseRequest, and all of them except setLogonOrganization wrap their
 * payload in CommunityResult.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User

public interface CmsCommunityAddonModule : BaseModule {

    public fun loadFacilities(ids: List<String>): BaseRequest<CommunityResult<List<Facility>>>
    /**
     * Create takes the whole object as a Jackson ObjectNode with no id argument and answers with a
     * SyncAnswer of Facility, not a bare Facility; updateFacility passes the id separately from
     * the JSON.
     */
    public fun createFacility(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Facility>>>
    public fun updateFacility(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Facility>>>

    /**
     * Delete reports only a Boolean inside CommunityResult, while create and update report a
     * SyncAnswer.
     */
    public fun deleteFacility(id: String): BaseRequest<CommunityResult<Boolean>>
    public fun loadFacilityIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadTasks(ids: List<String>): BaseRequest<CommunityResult<List<Task>>>
    public fun createTask(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Task>>>
    public fun updateTask(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Task>>>

    public fun deleteTask(id: String): BaseRequest<CommunityResult<Boolean>>
    public fun loadTaskIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun setLogonOrganization(logonOrganizationId: String): BaseRequest<LoginResult>

    /**
     * Fetch all CMS responsibles / contact persons
     */
    public fun fetchResponsibles(): BaseRequest<CommunityResult<List<User>>>
}
