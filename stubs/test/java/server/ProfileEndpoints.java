/*
 * Part of the REST server replacement (see ApiServer): the user's profiles. A profile is kept as the
 * JSON the app saved; its base64 photo is kept as a file and served back as a URL.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Date;
import java.util.Map;

class ProfileEndpoints {

    static void register(ApiServer server) {
        Store store = server.store;
        server.register("profiles/get", request -> {
            Store.User user = server.authenticate(request);
            JsonElement wanted = request.get("profileId");
            JsonArray profiles = new JsonArray();
            for (JsonObject profile : store.profiles.values()) {
                if (profile.get("userId").getAsInt() == user.id && (wanted == null || wanted.isJsonNull()
                        || wanted.getAsInt() == profile.get("id").getAsInt())) {
                    profiles.add(profile);
                }
            }
            JsonObject response = defaultOf(user);
            response.add("profiles", profiles);
            return response;
        });
        server.register("profiles/save", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            JsonObject profile;
            if (profileId == 0) {
                profile = new JsonObject();
                profileId = store.nextId();
                if (user.defaultProfileId == 0) {
                    user.defaultProfileId = profileId;
                }
            } else {
                profile = owned(store, user, profileId);
            }
            for (Map.Entry<String, JsonElement> field : request.entrySet()) {
                profile.add(field.getKey(), field.getValue());
            }
            profile.remove("token");
            profile.remove("profileId");
            profile.addProperty("id", profileId);
            profile.addProperty("userId", user.id);
            profile.add("modified", ApiServer.gson().toJsonTree(new Date()));
            String picture = UserEndpoints.string(request, "profilePic");
            if (picture != null && !picture.startsWith("http")) {
                profile.addProperty("profilePic", server.putFile("profile-" + profileId + "-"
                        + System.nanoTime() + ".jpg", Base64.getMimeDecoder().decode(picture)));
            }
            store.profiles.put(profileId, profile);
            JsonObject response = new JsonObject();
            response.addProperty("profileId", profileId);
            return response;
        });
        server.register("profiles/default", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            owned(store, user, profileId);
            user.defaultProfileId = profileId;
            return defaultOf(user);
        });
        server.register("profiles/delete", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            owned(store, user, profileId);
            if (profileId == user.defaultProfileId) {
                throw new ApiServer.ApiError(501, "The default profile can't be deleted");
            }
            store.profiles.remove(profileId);
            return new JsonObject();
        });
    }

    /** The profile, if it is one of the user's; 502 otherwise. */
    static JsonObject owned(Store store, Store.User user, int profileId) throws ApiServer.ApiError {
        JsonObject profile = store.profiles.get(profileId);
        if (profile == null || profile.get("userId").getAsInt() != user.id) {
            throw new ApiServer.ApiError(502, "Invalid profile id");
        }
        return profile;
    }

    private static JsonObject defaultOf(Store.User user) {
        JsonObject response = new JsonObject();
        response.addProperty("userId", user.id);
        response.addProperty("defaultProfileId", user.defaultProfileId);
        return response;
    }
}
