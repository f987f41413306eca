/*
 * Keeps a single user profile in the sync engine. It seeds a default local entry whenever it is
 * built or reset. Manual create, delete and deleteByIds calls throw, and queue entries are
 * ignored. A local update stamps a new lastModifiedAt, stores the object through the sync engine
 * and broadcasts the change. During sync, fetchAllIds reads the server's profile id and timestamp
 * and rebinds the default entry to that id. fetchObjectsFromServer then loads the whole profile,
 * and updateObjectOnServer uploads local edits with the email cleared and the local id removed.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class UserProfileRepository extends Repository<User> {

    /**
     * The default profile is seeded right after the base constructor, so an entry under the fixed
     * local id exists before any load or sync runs.
     */
    public UserProfileRepository(OAX oa, Logger logger) {
        super(oa, Type.USER_PROFILE, logger);
        recreateDefaultUserProfile();
    }

    @Override
    protected void lazyInit() {
        super.lazyInit();
    }

    // Do nothing

    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @Nullable List<ObjectNode> objects) {
        // Returns null for every tag, id and object list, so queued entries of this type do no
        // work here.
        return null;
    }

    @NonNull
    @Override
    protected Class<User> getObjectClass() {
        return User.class;
    }

    @NonNull
    @Override
    public User newItem(@NonNull Bundle bundle) {
        // newItem, create and createBlocking all log and then throw, because the profile only
        // comes from the default seed and from the server.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": User profile cannot be created manually");
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @NonNull
    @Override
    public BaseRequest<User> create(@NonNull User object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": User profile cannot be created manually");
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @Nullable
    @Override
    protected User createBlocking(@NonNull User object) {
        getSyncLogger().e(getClass().getSimpleName(), "User profile cannot be created manually");
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @NonNull
    @Override
    public BaseRequest<User> load(@NonNull String backendId) {
        //Waits for the auto login check before loading the user profile
        return new ChainedRequest<Boolean, User>(getOA().communityX().user().canAutoLogin()) {
            @NonNull
            @Override
            public BaseRequest<User> with(@Nullable Boolean loggedIn) {
                return UserProfileRepository.super.load(backendId);
            }
        };
    }

    @Override
    protected User updateBlocking(@NonNull User object) {
        // An object that is not syncable yields null without touching storage or sending a
        // broadcast.
        if (!SyncUtils.isSyncable(object)) {
            return null;
        }

        // The existing meta and timestamp are copied into builders so their other fields are kept;
        // only lastModifiedAt is replaced with the current time.
        Meta.Builder meta = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestamp = object.getMeta() != null && object.getMeta().getTimestamp() != null
                ? object.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

        object = object.newBuilder()
                .meta(meta
                        .timestamp(timestamp
                                .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                .build())
                        .build())
                .build();

        ObjectNode objectNode = getDbJson().asJson(object);

        // The engine gets the object's local id plus both the full JSON and the snippet JSON of
        // the restamped object.
        ObjectNode resultingObjectNode = getSyncEngine().update(SyncUtils.getLocalId(object),
                objectNode, getDbJson().asSnippetJson(object));

        // A null result from the engine becomes a null return, and then no broadcast is sent.
        User result = resultingObjectNode != null ? getDbJson().fromJson(resultingObjectNode, User.class) : null;
        if (result != null) {
            sendUpdateBroadcast(
                    SyncUtils.getLocalId(result),
                    SyncUtils.getBackendId(result));
        }

        return result;
    }

    @Nullable
    @Override
    public BaseRequest<User> delete(@NonNull User object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": User profile cannot be deleted");
        throw new UnsupportedOperationException("User profile cannot be deleted");
    }

    @Nullable
    @Override
    protected User deleteBlocking(@NonNull User object) {
        // Unlike delete, this throws without logging first.
        throw new UnsupportedOperationException("User profile cannot be deleted");
    }

    @NonNull
    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> ids) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @Nullable
    @Override
    protected List<String> deleteByIdsBlocking(@NonNull Collection<String> ids) {
        getSyncLogger().e(getClass().getSimpleName(), "deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @Override
    protected void reset() {
        // After the base reset clears the repository, the default profile is seeded again so the
        // entry always exists.
        super.reset();

        recreateDefaultUserProfile();
    }

    @Override
    protected void safeReset() {
        // Runs the same base reset as reset() and then reseeds the default profile.
        super.reset();

        recreateDefaultUserProfile();
    }

    @VisibleForTesting
    public static final String USER_PROFILE_DEFAULT_ID = "user_profile";

    @VisibleForTesting
    public static String userProfileDefaultLocalId() {
        // Combines the repository type with the fixed id, so every call yields the same local id.
        return SyncEngine.generateId(Type.USER_PROFILE, USER_PROFILE_DEFAULT_ID);
    }

    private void recreateDefaultUserProfile() {
        // The profile carries the fixed id as its id and the generated local id in its localId
        // field.
        User userProfile = User.builder()
                .id(USER_PROFILE_DEFAULT_ID)
                .set("localId", userProfileDefaultLocalId())
                .build();
        ObjectNode userProfileObjectNode = getDbJson().asJson(userProfile);
        // The same JSON node serves as both full and snippet data, and the timestamp is built from
        // 0L, not from the current time.
        getSyncEngine().create(null, userProfileObjectNode, userProfileObjectNode, TimestampUtils.iso8601Timestamp(0L));
    }

    @VisibleForTesting
    public boolean isLocalUser(String objectId) {
        // Delegates to hasId, so any id this repository holds counts as the local user, including
        // the server id that fetchAllIds binds.
        return hasId(objectId);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization()
                .loadProfileTimestamp()
                .sync();

        // Only a result with exactly one id object counts as success. Empty data, or two entries
        // with no error set, falls through to NETWORK_ERROR.
        if (result != null && result.getData() != null && result.getData().getContents().size() == 1) {
            IdObject idObject = result.getData().getContents().get(0);

            String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
            // A missing server timestamp, or a forced sync, is replaced by the current time.
            if (lastModifiedAt == null || getSyncTrigger().isForcedSync()) {
                lastModifiedAt = TimestampUtils.iso8601Timestamp();
            }

            // Binds the default seeded entry to the server's id, so later steps match the local
            // profile to the server object.
            getSyncEngine().updateSyncObjectId(USER_PROFILE_DEFAULT_ID, idObject.getId());

            getSyncLogger().d(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): loaded userProfile id and lastModifiedAt timestamp (id = " + idObject.getId() + ", timeStamp = " + lastModifiedAt + ")");
            return new SyncData<>(CollectionUtils.wrap(new ResultIdObject(idObject.getId(), lastModifiedAt)), null);

        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);

        } else {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // The server call takes no ids. The given ids appear only in the log lines, and the result
        // always holds the one loaded profile.
        CommunityResult<User> result = getOA().communityX().synchronization()
                .loadProfile()
                .sync();

        if (result != null && result.getData() != null) {
            User user = result.getData();
            // The timestamp is taken from the user's meta, while fetchAllIds reads it from the id
            // object.
            String lastModifiedAt = SyncUtils.getMetaLastModifiedAt(user);
            ObjectNode userObjectNode = getDbJson().asJson(user);

            getSyncLogger().d(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded userProfile with id " + user.getId() + " (ids = " + Arrays.toString(ids.toArray()) + ")");
            // The same user is stored as full JSON and as snippet JSON under the server's id.
            return new SyncData<>(CollectionUtils.wrap(new ResultObject(user.getId(), userObjectNode, getDbJson().asSnippetJson(user), lastModifiedAt)), null);

        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);

        } else {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendIdOrLocalId, ObjectNode userObjectNode) {
        getSyncLogger().d(this.getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer must not be called for the userProfile (id = " + backendIdOrLocalId + ")");
        throw new IllegalStateException("deleteObjectOnServer must not be called for the userProfile");
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode objectNode, String tag) {
        getSyncLogger().d(this.getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer must not be called for the userProfile");
        throw new IllegalStateException("createObjectOnServer must not be called for the userProfile");
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode userObjectNode, List<SyncPatch> patches, String serversLastModifiedAtTimestamp){
        User user = getDbJson().fromJson(userObjectNode, User.class);

        // An invalid user is reported with CONTINUE_WITH_OBJECT_ERROR before any upload or network
        // call.
        if (!SyncUtils.isSyncable(user)) {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): user is not valid: " + userObjectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The helper supplies the image list placed in the upload payload and later rebuilds the
        // images on the server's response.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), user);

        Contact.Builder contact = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
        // The payload is a copy whose contact has the email set to null and whose localId is
        // cleared. The stored object itself is unchanged.
        User.Builder userBuilder = user.newBuilder()
                .contact(contact
                        .email(null)        //Don't push back the user's email
                        .build())
                .images(imageUploadHelper.getUploadImages())
                .set("localId", null);

        //Missing first and last names are sent as a single space
        if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
            userBuilder.firstName(" ");
        }
        // Both checks treat an empty string like null, so a last name of "" is sent as " ".
        if (user.getLastName() == null || user.getLastName().isEmpty()) {
            userBuilder.lastName(" ");
        }

        ObjectNode userJson = SyncUtils.asUploadJson(userBuilder.build());

        CommunityResult<SyncAnswer<User>> result = getOA().communityX().synchronization()
                .updateProfile(userJson)
                .sync();

        // Success needs a returned object. Data that holds only errors skips this branch.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): successfully updated the user");
            User responseUser = result.getData().getObject();
            // The response's images are replaced with those the helper builds, so the stored
            // result reflects the uploaded images.
            responseUser = responseUser.newBuilder()
                    .images(imageUploadHelper.createResultImages(responseUser))
                    .build();
            ObjectNode responseUserObjectNode = getDbJson().asJson(responseUser);
            // The response user's JSON serves as both the full and the snippet form, keyed by the
            // server's id with its meta timestamp.
            return new SyncData<>(new ResultObject(responseUser.getId(), responseUserObjectNode, responseUserObjectNode, SyncUtils.getMetaLastModifiedAt(responseUser)), null);

        } else if (result != null && result.getError() != null) {
            SyncError syncError;
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): session error: " + syncError.name());
            return new SyncData<>(null, syncError);

        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);

        } else {
            getSyncLogger().e(this.getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Extends the base key set with the permissions and logonOrgs keys and returns that same
        // set.
        Set<String> keys = super.blacklistedKeysForDiff();
        keys.add("permissions");
        keys.add("logonOrgs");
        return keys;
    }
}
