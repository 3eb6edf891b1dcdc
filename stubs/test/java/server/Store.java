/*
 * The in-memory store of the REST server replacement (see ApiServer): users with their tokens, and
 * the records each endpoint group keeps, as the JSON the app sent (with the ids the server gave).
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    public static class User {
        public int id;
        public String email;
        public String passwordHash;
        public String facebookId;
        public String facebookToken;
        public String token;
        public Date tokenExpiry;
        public int defaultProfileId;
    }

    public final Map<Integer, User> users = new HashMap<>();
    /** Profiles by profileId; each has "userId". */
    public final Map<Integer, JsonObject> profiles = new HashMap<>();
    /** Measures by measureId; each has "profileId". */
    public final Map<Integer, JsonObject> measures = new HashMap<>();
    /** Goals by goalId; each has "profileId". */
    public final Map<Integer, JsonObject> goals = new HashMap<>();
    public final List<JsonObject> checkpoints = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();

    /** The app takes user id 1 for its offline demo user, so the ids given start at 2. */
    private int lastId = 1;

    /** A new id, unique across the store. */
    public int nextId() {
        return ++lastId;
    }

    public User findUserByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }
}
