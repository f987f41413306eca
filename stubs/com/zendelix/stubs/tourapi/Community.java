/*
 * Part of the stand-in for the app's tour API server (see TourApiServer): community accounts
 * (login against the stored users, session tokens, logout) and the content that logged-in users
 * upload, kept in memory for the life of the server.
 */
package com.zendelix.stubs.tourapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Community {

    private static final Duration TOKEN_LIFE = Duration.ofDays(30);
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final TourData data;
    private final Map<String, JsonNode> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(900000);
    private final SecureRandom random = new SecureRandom();

    private record Session(JsonNode account, String token, Instant expiresAt) { }

    /** Buddy beacons (data/beacons.json): the share link ids of sending users and their last positions. */
    private final JsonNode beacons;
    /** Share link ids and the users who share them (data/beacons.json's, then those made and revoked). */
    private final Map<String, String> shareLinks = new ConcurrentHashMap<>();
    /** The users each user follows through a share link, or because the buddy chose them as followers. */
    private final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    /** Activation mails sent again (community/resendactivationemail), by user name, in the order asked. */
    private final List<String> activationMails = new java.util.concurrent.CopyOnWriteArrayList<>();

    Community(Path dir, TourData data) throws IOException {
        this.data = data;
        beacons = TourData.JSON.readTree(Files.readAllBytes(dir.resolve("beacons.json")));
        beacons.path("shareLinks").fields().forEachRemaining(f -> shareLinks.put(f.getKey(), f.getValue().asText()));
        for (JsonNode account : TourData.JSON.readTree(Files.readAllBytes(dir.resolve("users.json"))).get("users")) {
            accounts.putIfAbsent(account.get("username").asText().toLowerCase(Locale.ROOT), account);
        }
    }

    /** Answer to community/login: the session data, or the deny code the SDK maps to a reason. */
    ObjectNode login(JsonNode body) {
        JsonNode account = accounts.get(body.path("username").asText().toLowerCase(Locale.ROOT));
        if (account == null) {
            return deny("deny_213", "No account with this user name.");
        }
        if (!sha256(body.path("password").asText()).equals(account.path("passwordSha256").asText())) {
            return deny("deny_201", "The password is wrong.");
        }
        if (!account.path("activated").asBoolean()) {
            return deny("deny_217", "The account is not activated yet.");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        Session session = new Session(account, HexFormat.of().formatHex(bytes), Instant.now().plus(TOKEN_LIFE));
        sessions.put(session.token(), session);
        return userData(session);
    }

    /**
     * Answer to community/resendactivationemail: an account that still awaits activation gets its activation mail
     * again (ok_100); an unknown or already activated one gets the deny code.
     */
    ObjectNode resendActivation(JsonNode body) {
        String username = body.path("username").asText().toLowerCase(Locale.ROOT);
        JsonNode account = accounts.get(username);
        if (account == null) {
            return deny("deny_213", "No account with this user name.");
        }
        if (account.path("activated").asBoolean()) {
            return deny("deny_218", "The account is already activated.");
        }
        activationMails.add(username);
        String message = "The activation mail was sent again to " + account.get("username").asText() + ".";
        return TourData.JSON.createObjectNode().put("code", "ok_100").put("msg", message).put("i18nMsg", message);
    }

    List<String> activationMails() {
        return activationMails;
    }

    ObjectNode logout(JsonNode body, String authorization) {
        String token = body.path("token").asText(bearer(authorization));
        return TourData.JSON.createObjectNode().put("code", sessions.remove(token) != null ? "ok" : "deny_220");
    }

    /** Answer to token/validation: the same session data while the token is known and unexpired. */
    ObjectNode validate(String authorization) {
        Session session = session(authorization);
        return session != null ? userData(session) : deny("deny_220", "The session has ended.");
    }

    /** The id of the user that the Authorization header's token belongs to, or null. */
    String userId(String authorization) {
        Session session = session(authorization);
        return session != null ? session.account().get("id").asText() : null;
    }

    private Session session(String authorization) {
        String token = bearer(authorization);
        Session session = token != null ? sessions.get(token) : null;
        if (session != null && session.expiresAt().isBefore(Instant.now())) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    private ObjectNode userData(Session session) {
        JsonNode account = session.account();
        ObjectNode answer = TourData.JSON.createObjectNode();
        answer.putObject("data").put("user", account.get("id").asText())
                .put("account", account.path("account").asText(account.get("id").asText()))
                .put("logonOrg", account.path("logonOrg").asText())
                .put("token", session.token())
                .put("tokenExpiresAt", TIMESTAMP.format(session.expiresAt()));
        return answer;
    }

    private static ObjectNode deny(String code, String message) {
        return TourData.JSON.createObjectNode().put("code", code).put("msg", message).put("i18nMsg", message);
    }

    // region uploads

    /** Stores a new object of the user under a new id and returns it as the API sends it; a new group's creator is its accepted admin. */
    ObjectNode create(String type, JsonNode body, String userId) {
        ObjectNode ooi = ((ObjectNode) body.deepCopy()).put("id", String.valueOf(nextId.incrementAndGet())).put("type", type);
        if (type.equals("socialgroup")) {
            ArrayNode participants = ooi.path("participants").isArray() ? (ArrayNode) ooi.get("participants") : ooi.putArray("participants");
            participants.insertObject(0).put("id", userId).put("isAdmin", true).put("isOrganizer", true).put("isAccepted", true);
        }
        return store(ooi, userId);
    }

    /** Replaces an object the user stored before; null when there is none of theirs. */
    ObjectNode update(String type, String id, JsonNode body, String userId) {
        ObjectNode old = data.get(id);
        if (old == null || !userId.equals(old.path("owner").asText())) {
            return null;
        }
        return store(((ObjectNode) body.deepCopy()).put("id", id).put("type", type), userId);
    }

    /** Uploads are the user's; tours, tracks and lists stay private to them. */
    private ObjectNode store(ObjectNode ooi, String userId) {
        ooi.put("owner", userId).put("private", Set.of("tour", "track", "list").contains(ooi.get("type").asText()));
        JsonNode user = data.get(userId);
        ObjectNode meta = ooi.path("meta").isObject() ? (ObjectNode) ooi.get("meta") : ooi.putObject("meta");
        meta.putObject("author").put("id", userId).put("name", user != null ? user.path("title").asText() : userId);
        meta.putObject("timestamp").put("lastModifiedAt", TIMESTAMP.format(Instant.now()));
        data.put(ooi);
        ObjectNode out = data.render(ooi, false);
        out.remove("owner");
        out.remove("private");
        return out;
    }

    /** Deletes an object of the user; false when there is none of theirs. */
    boolean delete(String id, String userId) {
        ObjectNode old = data.get(id);
        return old != null && userId.equals(old.path("owner").asText()) && data.remove(id);
    }

    /** Ids of the user's own objects of a type with their change times, as an id list answer. */
    ObjectNode ownIds(String type, String userId) {
        return stamps(data.owned(userId, type), userId);
    }

    /** The given ids that the user may see, each with its change time (sync/ooi/content, sync/user/slice). */
    ObjectNode stamps(List<String> ids, String userId) {
        ObjectNode answer = TourData.JSON.createObjectNode();
        ArrayNode list = answer.putArray("contents");
        for (JsonNode ooi : data.lookup(ids, null, "verbose", userId)) {
            list.addObject().put("id", ooi.get("id").asText())
                    .put("lastModifiedAt", ooi.path("meta").path("timestamp").path("lastModifiedAt").asText(null));
        }
        return answer.put("numFound", list.size()).put("startIndex", 0);
    }

    /**
     * Check-in at challenge POIs (PUT challenge/<participant id>/checkPois): the visited POIs (the body's
     * newly achieved list) count into the progress of the user's participation. The challenges a user has
     * joined are those of the data set that name the user as owner; their participation is stored with them.
     */
    ObjectNode checkPois(String participantId, JsonNode visited, String userId) {
        for (String id : data.owned(userId, "challenge")) {
            JsonNode participant = data.get(id).path("challengeParticipant");
            if (!participantId.equals(participant.path("id").asText())) {
                continue;
            }
            ObjectNode progress = (ObjectNode) participant.path("progress");
            ArrayNode done = progress.withArray("completedPoiIds");
            visited.forEach(poi -> {
                if (!done.toString().contains("\"" + poi.path("id").asText() + "\"")) {
                    done.add(poi.path("id").asText());
                }
            });
            int goal = Math.max(participant.path("goal").path("poiCount").asInt(), 1);
            progress.put("poisCompleted", done.size()).put("poisRemaining", Math.max(goal - done.size(), 0))
                    .put("percentageCompleted", Math.min(100.0, 100.0 * done.size() / goal));
            ((ObjectNode) data.get(id).path("meta")).putObject("timestamp").put("lastModifiedAt", TIMESTAMP.format(Instant.now()));
            return participant.deepCopy();
        }
        return null;
    }

    /**
     * Sign-up for a challenge (POST challenge/<id>/signup): the user joins it with a participation of no
     * progress towards its goal, and it counts one participant more. As for check-ins, the joined
     * challenge names the user as owner. Null for an unknown challenge.
     */
    ObjectNode signup(String challengeId, String userId) {
        ObjectNode challenge = data.get(challengeId);
        if (challenge == null || !challenge.path("type").asText().equals("challenge")) {
            return null;
        }
        if (!userId.equals(challenge.path("owner").asText())) {
            ObjectNode participant = challenge.putObject("challengeParticipant").put("id", String.valueOf(nextId.incrementAndGet()))
                    .put("challengeId", challengeId).put("signupDateTime", TIMESTAMP.format(Instant.now()));
            participant.set("goal", challenge.path("goal").deepCopy());
            int goal = challenge.path("goal").path("poiCount").asInt();
            participant.putObject("progress").put("percentageCompleted", 0).put("poisCompleted", 0).put("poisRemaining", goal)
                    .<ObjectNode>set("completedPoiIds", TourData.JSON.createArrayNode()).set("newlyAchieved", TourData.JSON.createArrayNode());
            challenge.put("owner", userId).put("participantsCount", challenge.path("participantsCount").asInt() + 1);
            stamp(challenge);
        }
        ObjectNode out = data.render(challenge, false);
        out.remove("owner");
        return out;
    }

    /** Leaving a challenge (DELETE challenge/<id>/leave): false when the user has not joined it. */
    boolean leave(String challengeId, String userId) {
        ObjectNode challenge = data.get(challengeId);
        if (challenge == null || !userId.equals(challenge.path("owner").asText())) {
            return false;
        }
        challenge.remove(List.of("owner", "challengeParticipant"));
        challenge.put("participantsCount", Math.max(challenge.path("participantsCount").asInt() - 1, 0));
        stamp(challenge);
        return true;
    }

    /**
     * The user's part in a social group (POST socialgroup/<id>/participate?action=): "join" a public group, "remove"
     * (leave) a group the user is in but does not lead, or, as one of its members, "invite" the known users of
     * participantIds (ids joined by commas) who are not in it yet. True when done; null for an unknown group.
     */
    Boolean participate(String groupId, String action, String participantIds, String userId) {
        ObjectNode group = data.get(groupId);
        if (group == null || !group.path("type").asText().equals("socialgroup")) {
            return null;
        }
        ArrayNode participants = group.withArray("participants");
        int self = TourData.participant(group, userId);
        JsonNode own = self >= 0 ? participants.get(self) : TourData.JSON.createObjectNode();
        boolean member = self >= 0 && (own.path("isAccepted").asBoolean() || !own.path("isInvited").asBoolean() && !own.path("isRequestor").asBoolean());
        boolean done = false;
        if (action.equals("join") && self < 0 && group.path("groupState").asText().equals("public")) {
            participants.addObject().put("id", userId).put("isAccepted", true);
            done = true;
        } else if (action.equals("remove") && self >= 0 && !own.path("isAdmin").asBoolean()) {
            participants.remove(self);
            done = true;
        } else if (action.equals("invite") && member) {
            for (String id : String.valueOf(participantIds).split(",")) {
                if (data.get(id) != null && data.get(id).path("type").asText().equals("user") && TourData.participant(group, id) < 0) {
                    participants.addObject().put("id", id).put("isInvited", true).put("invitedById", userId);
                    done = true;
                }
            }
        }
        if (done) {
            stamp(group);
        }
        return done;
    }

    private static void stamp(ObjectNode ooi) {
        ObjectNode meta = ooi.path("meta").isObject() ? (ObjectNode) ooi.get("meta") : ooi.putObject("meta");
        meta.putObject("timestamp").put("lastModifiedAt", TIMESTAMP.format(Instant.now()));
    }

    // region buddy beacon

    /** Follows the user who shares the link id (buddybeacon/users/iFollow?share=); false for an unknown link. */
    boolean follow(String linkId, String userId) {
        String buddy = shareLinks.get(linkId);
        if (buddy == null) {
            return false;
        }
        following.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(buddy);
        return true;
    }

    /** The users the user follows (buddybeacon/users/iFollow). */
    ArrayNode followed(String userId) {
        ArrayNode buddies = TourData.JSON.createArrayNode();
        following.getOrDefault(userId, Set.of()).forEach(id -> buddies.add(buddy(id)));
        return buddies;
    }

    /** The users who follow the user (buddybeacon/users/followingMe). */
    ArrayNode followers(String userId) {
        ArrayNode buddies = TourData.JSON.createArrayNode();
        following.forEach((follower, followed) -> {
            if (followed.contains(userId)) {
                buddies.add(buddy(follower));
            }
        });
        return buddies;
    }

    /** The user lets the given users follow them (POST buddybeacon/users/followingMe/<ids>); unknown users are left out. */
    ArrayNode addFollowers(List<String> ids, String userId) {
        for (String id : ids) {
            JsonNode user = data.get(id);
            if (!id.equals(userId) && user != null && user.path("type").asText().equals("user")) {
                following.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(userId);
            }
        }
        return followers(userId);
    }

    /** The given users no longer follow the user (DELETE buddybeacon/users/followingMe/<ids>). */
    void removeFollowers(List<String> ids, String userId) {
        ids.forEach(id -> following.getOrDefault(id, Set.of()).remove(userId));
    }

    /** The user's share link as a shareable object (id and URL), or null when they have none (buddybeacon/sharelink). */
    ObjectNode shareLink(String userId) {
        for (Map.Entry<String, String> link : shareLinks.entrySet()) {
            if (link.getValue().equals(userId)) {
                return TourData.JSON.createObjectNode().put("id", link.getKey())
                        .put("url", "https://www.erzgebirge.example/bb/" + link.getKey());
            }
        }
        return null;
    }

    /** The user's share link, made under a new id when they have none (POST buddybeacon/sharelink). */
    ObjectNode newShareLink(String userId) {
        if (shareLink(userId) == null) {
            byte[] bytes = new byte[6];
            random.nextBytes(bytes);
            shareLinks.put(HexFormat.of().formatHex(bytes), userId);
        }
        return shareLink(userId);
    }

    /** Revokes the user's share link (DELETE buddybeacon/sharelink): it follows nobody any more. */
    void revokeShareLink(String userId) {
        shareLinks.values().removeIf(userId::equals);
    }

    /** Users other than the asking one whose name contains the query (community/user/suggest?query=). */
    ArrayNode suggestUsers(String query, String userId) {
        ArrayNode users = TourData.JSON.createArrayNode();
        for (ObjectNode user : query == null || query.isBlank() ? List.<ObjectNode>of() : data.find(Map.of("query", query), Set.of("user"))) {
            if (!user.get("id").asText().equals(userId)) {
                String[] names = user.path("title").asText().split(" ", 2);
                users.addObject().put("id", user.get("id").asText()).put("firstName", names[0])
                        .put("lastName", names.length > 1 ? names[1] : "").set("primaryImage", user.path("primaryImage").deepCopy());
            }
        }
        return users;
    }

    /** The last positions of the given followed users, sent a minute ago (buddybeacon/lastlocation/<ids>). */
    ArrayNode lastLocations(List<String> ids, String userId) {
        ArrayNode messages = TourData.JSON.createArrayNode();
        for (String id : ids) {
            JsonNode last = beacons.path("lastLocations").path(id);
            if (following.getOrDefault(userId, Set.of()).contains(id) && last.isObject()) {
                ObjectNode message = ((ObjectNode) last.deepCopy()).put("messageDateTime", TIMESTAMP.format(Instant.now().minusSeconds(60)));
                messages.add(message.set("buddy", buddy(id)));
            }
        }
        return messages;
    }

    private ObjectNode buddy(String id) {
        JsonNode user = data.get(id);
        ObjectNode buddy = TourData.JSON.createObjectNode().put("id", id).put("type", "user")
                .put("title", user != null ? user.path("title").asText() : id);
        return buddy.set("meta", user != null && user.has("meta") ? user.get("meta").deepCopy() : TourData.JSON.createObjectNode());
    }

    // endregion

    /**
     * Recommendations for the user (user/recommendation?type=): the running objects of the type that the user has not
     * joined, those with the most participants first, as an id page.
     */
    List<String> recommended(String type, String userId) {
        List<String> ids = new java.util.ArrayList<>();
        data.find(Map.of(), Set.of(type == null ? "challenge" : type)).stream()
                .filter(o -> o.path("isRunning").asBoolean(true) && !userId.equals(o.path("owner").asText()))
                .sorted(java.util.Comparator.comparingInt(o -> -o.path("participantsCount").asInt()))
                .forEach(o -> ids.add(o.get("id").asText()));
        return ids;
    }

    /**
     * The ViewRanger incentive banner (user/profile/viewrangerIncentiveBanner) of data/project.json, for a user whose
     * account is not yet linked with a ViewRanger account (users.json's viewRangerLinked); null for a linked one.
     */
    JsonNode viewRangerBanner(String userId) {
        for (JsonNode account : accounts.values()) {
            if (account.get("id").asText().equals(userId) && account.path("viewRangerLinked").asBoolean()) {
                return null;
            }
        }
        return data.project.path("viewRangerBanner");
    }

    /** The user's own profile; an update takes over the given fields, but not id, type or owner. */
    ObjectNode updateProfile(JsonNode body, String userId) {
        ObjectNode user = data.get(userId).deepCopy();
        body.fields().forEachRemaining(f -> {
            if (!Set.of("id", "type", "owner", "private").contains(f.getKey())) {
                user.set(f.getKey(), f.getValue());
            }
        });
        ObjectNode meta = user.path("meta").isObject() ? (ObjectNode) user.get("meta") : user.putObject("meta");
        meta.putObject("timestamp").put("lastModifiedAt", TIMESTAMP.format(Instant.now()));
        data.put(user);
        return data.render(user, false);
    }

    // endregion

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token of "Bearer <token>", also when it follows other credentials ("Basic x, Bearer y"). */
    private static String bearer(String authorization) {
        int at = authorization != null ? authorization.indexOf("Bearer ") : -1;
        return at >= 0 ? authorization.substring(at + 7).split(",")[0].trim() : null;
    }
}
