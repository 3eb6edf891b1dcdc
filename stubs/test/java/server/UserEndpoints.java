/*
 * Part of the REST server replacement (see ApiServer): sign-up, sign-in (password or Facebook),
 * Facebook link, password reset, token extension, and the app-launch checkpoints.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.UUID;

class UserEndpoints {

    static final long TOKEN_LIFETIME_MILLIS = 24L * 3600 * 1000;

    static void register(ApiServer server) {
        Store store = server.store;
        server.register("users/signUp", request -> {
            String email = string(request, "username");
            if (store.findUserByEmail(email) != null) {
                throw new ApiServer.ApiError(403, "Account already exists");
            }
            Store.User user = new Store.User();
            user.id = store.nextId();
            user.email = email;
            user.passwordHash = string(request, "password");
            user.facebookId = string(request, "facebookId");
            user.facebookToken = string(request, "facebookToken");
            store.users.put(user.id, user);
            JsonObject response = issueToken(user);
            response.addProperty("isCreated", true);
            return response;
        });
        server.register("users/signIn", request -> {
            Store.User user = store.findUserByEmail(string(request, "username"));
            if (user == null) {
                throw new ApiServer.ApiError(406, "User does not exist");
            }
            if (user.passwordHash == null || !user.passwordHash.equals(string(request, "password"))) {
                throw new ApiServer.ApiError(401, "Wrong email or password");
            }
            return signedIn(user);
        });
        server.register("users/signInFacebook", request -> {
            String facebookId = string(request, "facebookId");
            for (Store.User user : store.users.values()) {
                if (facebookId != null && facebookId.equals(user.facebookId)) {
                    user.facebookToken = string(request, "facebookToken");
                    return signedIn(user);
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("isAuthenticated", false);
            return response;
        });
        server.register("users/connectFacebook", request -> {
            Store.User user = server.authenticate(request);
            user.facebookId = string(request, "facebookId");
            user.facebookToken = string(request, "facebookToken");
            return new JsonObject();
        });
        server.register("users/disconnectFacebook", request -> {
            Store.User user = server.authenticate(request);
            user.facebookId = null;
            user.facebookToken = null;
            return new JsonObject();
        });
        server.register("users/resetPassword", request -> {
            Store.User user = store.findUserByEmail(string(request, "username"));
            if (user == null) {
                throw new ApiServer.ApiError(406, "User does not exist");
            }
            JsonObject response = new JsonObject();
            response.addProperty("isCreated", true);
            response.addProperty("userId", user.id);
            return response;
        });
        server.register("users/extendToken", request -> {
            Store.User user = server.authenticate(request);
            user.tokenExpiry = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
            JsonObject response = new JsonObject();
            response.add("expiryDate", ApiServer.gson().toJsonTree(user.tokenExpiry));
            return response;
        });
        server.register("checkpoints", request -> {
            if (request.has("checkpoints")) {
                request.getAsJsonArray("checkpoints").forEach(c -> store.checkpoints.add(c.getAsJsonObject()));
            }
            return new JsonObject();
        });
    }

    private static JsonObject signedIn(Store.User user) {
        JsonObject response = issueToken(user);
        response.addProperty("isAuthenticated", true);
        response.addProperty("isActive", true);
        return response;
    }

    private static JsonObject issueToken(Store.User user) {
        user.token = UUID.randomUUID().toString();
        user.tokenExpiry = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        JsonObject response = new JsonObject();
        response.addProperty("userId", user.id);
        response.addProperty("token", user.token);
        response.add("expiryDate", ApiServer.gson().toJsonTree(user.tokenExpiry));
        return response;
    }

    static String string(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }
}
