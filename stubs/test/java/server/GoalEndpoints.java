/*
 * Part of the REST server replacement (see ApiServer): a profile's goals. A goal is kept in the
 * form goals/current and goals/list return it (GoalListResponse.ApiGoal): the app's target, type,
 * endDate and values (as "goalValue"), with id, profileId, startDate, closeDate, the weight reading
 * it started from ("initMeasure") and "current" (the profile's latest goal of its target, until a
 * newer one replaces it). The latest reading ("currentMeasure"), goalStatus and isAchieved are
 * worked out from the stored measures each time a goal is read; a goal past its endDate is closed.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registers six goal handlers on the server, each of which first goes through profileOf, which
 * authenticates the user and checks the profile is theirs before touching Store.goals. Reads go
 * through goalsOf, which picks a profile's goals by their "current" flag and sorts them by id,
 * newest first. They then go through view, which closes a due goal in the stored object itself
 * before deep-copying it, so even a read can change the store. goals/list walks only goals whose
 * "current" flag is false, keeping those with an id below lastId, up to limit. goals/add needs a
 * stored reading of the target to start from. It closes and demotes each current goal of the same
 * target before storing the new one under an id from store.nextId.
 */
class GoalEndpoints {

    static void register(ApiServer server) {
        Store store = server.store;
        server.register("goals/current", request -> {
            int profileId = profileOf(server, request);
            JsonArray goals = new JsonArray();
            for (JsonObject goal : goalsOf(store, profileId, true)) {
                goals.add(view(store, goal));
            }
            JsonObject response = new JsonObject();
            response.add("goals", goals);
            return response;
        });
        server.register("goals/list", request -> {
            int profileId = profileOf(server, request);
            int limit = has(request, "limit") ? request.get("limit").getAsInt() : Integer.MAX_VALUE;
            int lastId = has(request, "lastId") ? request.get("lastId").getAsInt() : Integer.MAX_VALUE;
            JsonArray goals = new JsonArray();
            for (JsonObject goal : goalsOf(store, profileId, false)) {
                if (goals.size() < limit && goal.get("id").getAsInt() < lastId) {
                    goals.add(view(store, goal));
                }
            }
            JsonObject response = new JsonObject();
            response.add("goals", goals);
            return response;
        });
        server.register("goals/notification", request -> {
            int profileId = profileOf(server, request);
            JsonArray goals = new JsonArray();
            for (JsonObject goal : goalsOf(store, profileId, true)) {
                JsonObject status = new JsonObject();
                status.add("id", goal.get("id"));
                status.add("goalStatus", view(store, goal).get("goalStatus"));
                goals.add(status);
            }
            JsonObject response = new JsonObject();
            response.add("goals", goals);
            return response;
        });
        server.register("goals/add", request -> {
            int profileId = profileOf(server, request);
            JsonObject sent = has(request, "goal") ? request.getAsJsonObject("goal") : new JsonObject();
            String target = UserEndpoints.string(sent, "target");
            String type = UserEndpoints.string(sent, "type");
            if (target == null || type == null || !has(sent, "endDate") || !has(sent, "values")
                    || sent.getAsJsonArray("values").size() == 0) {
                throw new ApiServer.ApiError(501, "A goal needs a target, a type, an end date and values");
            }
            JsonObject initial = latestReading(store, profileId, target, null);
            if (initial == null) {
                throw new ApiServer.ApiError(501, "No reading to start the goal from");
            }
            Date now = new Date();
            for (JsonObject earlier : goalsOf(store, profileId, true)) {
                if (target.equals(UserEndpoints.string(earlier, "target"))) {
                    closeIfDue(earlier);
                    if (!has(earlier, "closeDate")) {
                        earlier.add("closeDate", ApiServer.gson().toJsonTree(now));
                    }
                    earlier.addProperty("current", false);
                }
            }
            JsonObject goal = new JsonObject();
            int goalId = store.nextId();
            goal.addProperty("id", goalId);
            goal.addProperty("profileId", profileId);
            goal.addProperty("target", target);
            goal.addProperty("type", type);
            goal.add("startDate", ApiServer.gson().toJsonTree(now));
            goal.add("endDate", sent.get("endDate"));
            goal.add("goalValue", valueSet(target, sent.getAsJsonArray("values")));
            goal.add("initMeasure", initial);
            goal.addProperty("current", true);
            goal.add("modified", ApiServer.gson().toJsonTree(now));
            store.goals.put(goalId, goal);
            JsonObject response = new JsonObject();
            response.addProperty("goalId", goalId);
            return response;
        });
        server.register("goals/stop", request -> {
            JsonObject goal = owned(server, request);
            closeIfDue(goal);
            if (has(goal, "closeDate")) {
                throw new ApiServer.ApiError(501, "The goal is already closed");
            }
            goal.add("closeDate", ApiServer.gson().toJsonTree(new Date()));
            goal.add("modified", goal.get("closeDate"));
            return new JsonObject();
        });
        server.register("goals/delete", request -> {
            JsonObject goal = owned(server, request);
            store.goals.remove(goal.get("id").getAsInt());
            return new JsonObject();
        });
    }

    /** The request's profile, if it is one of the user's. */
    private static int profileOf(ApiServer server, JsonObject request) throws ApiServer.ApiError {
        Store.User user = server.authenticate(request);
        int profileId = request.get("profileId").getAsInt();
        ProfileEndpoints.owned(server.store, user, profileId);
        return profileId;
    }

    /** The request's goal (goalId), if it belongs to the request's profile; 502 otherwise. */
    private static JsonObject owned(ApiServer server, JsonObject request) throws ApiServer.ApiError {
        int profileId = profileOf(server, request);
        JsonObject goal = server.store.goals.get(has(request, "goalId") ? request.get("goalId").getAsInt() : 0);
        if (goal == null || goal.get("profileId").getAsInt() != profileId) {
            throw new ApiServer.ApiError(502, "Invalid goal id");
        }
        return goal;
    }

    /** The profile's current goals, or its past ones; newest first. */
    private static List<JsonObject> goalsOf(Store store, int profileId, boolean current) {
        List<JsonObject> goals = new ArrayList<>();
        for (JsonObject goal : store.goals.values()) {
            if (goal.get("profileId").getAsInt() == profileId && goal.get("current").getAsBoolean() == current) {
                goals.add(goal);
            }
        }
        goals.sort(Comparator.comparingInt((JsonObject goal) -> goal.get("id").getAsInt()).reversed());
        return goals;
    }

    /** A goal still open after its end date is closed at that date. */
    private static void closeIfDue(JsonObject goal) {
        if (!has(goal, "closeDate") && date(goal.get("endDate")).before(new Date())) {
            goal.add("closeDate", goal.get("endDate"));
        }
    }

    /** The goal as the app reads it, with its latest reading and the status they give. */
    private static JsonObject view(Store store, JsonObject goal) {
        closeIfDue(goal);
        JsonObject view = goal.deepCopy();
        Date until = has(goal, "closeDate") ? date(goal.get("closeDate")) : null;
        JsonObject latest = latestReading(store, goal.get("profileId").getAsInt(),
                goal.get("target").getAsString(), until);
        if (latest == null) {
            latest = goal.getAsJsonObject("initMeasure");
        }
        view.add("currentMeasure", latest);
        String status = status(goal.get("type").getAsString(), goal.getAsJsonObject("initMeasure"),
                latest, goal.getAsJsonObject("goalValue"));
        view.addProperty("goalStatus", status);
        view.addProperty("isAchieved", "STATUS_ACHIEVED".equals(status));
        return view;
    }

    /**
     * Achieved once the latest reading reaches the target; below or over target when it moved away
     * from the target past the starting reading; normal in between.
     */
    private static String status(String type, JsonObject initial, JsonObject latest, JsonObject goalValue) {
        for (JsonElement value : goalValue.getAsJsonArray("values")) {
            String unit = value.getAsJsonObject().get("unit").getAsString();
            Float start = valueIn(initial, unit);
            Float now = valueIn(latest, unit);
            if (start == null || now == null) {
                continue;
            }
            float target = value.getAsJsonObject().get("value").getAsFloat();
            boolean gain = type.endsWith("_GAIN");
            if (gain ? now >= target : now <= target) {
                return "STATUS_ACHIEVED";
            }
            if (gain && now < start) {
                return "STATUS_BELOW_TARGET";
            }
            if (!gain && now > start) {
                return "STATUS_OVER_TARGET";
            }
            return "STATUS_NORMAL";
        }
        return "UNSUPPORTED";
    }

    private static Float valueIn(JsonObject valueSet, String unit) {
        for (JsonElement value : valueSet.getAsJsonArray("values")) {
            if (unit.equals(value.getAsJsonObject().get("unit").getAsString())) {
                return value.getAsJsonObject().get("value").getAsFloat();
            }
        }
        return null;
    }

    /**
     * The profile's latest stored reading of the subtype (e.g. WEIGHT), up to the date if one is
     * given, as a value set {subtype, values: [{unit, value}]}; null if there is none.
     */
    static JsonObject latestReading(Store store, int profileId, String subtype, Date until) {
        JsonObject latest = null;
        Date latestDate = null;
        for (JsonObject measure : store.measures.values()) {
            Date taken = date(measure.get("date"));
            if (measure.get("profileId").getAsInt() != profileId || (until != null && taken.after(until))
                    || (latestDate != null && !taken.after(latestDate))) {
                continue;
            }
            for (JsonElement set : measure.getAsJsonArray("valueSets")) {
                if (subtype.equals(set.getAsJsonObject().get("subtype").getAsString())) {
                    latest = valueSet(subtype, set.getAsJsonObject().getAsJsonArray("values"));
                    latestDate = taken;
                }
            }
        }
        return latest;
    }

    private static JsonObject valueSet(String subtype, JsonArray values) {
        JsonArray numbers = new JsonArray();
        for (JsonElement value : values) {
            JsonObject number = new JsonObject();
            number.add("unit", value.getAsJsonObject().get("unit"));
            number.addProperty("value", value.getAsJsonObject().get("value").getAsFloat());
            numbers.add(number);
        }
        JsonObject set = new JsonObject();
        set.addProperty("subtype", subtype);
        set.add("values", numbers);
        return set;
    }

    static Date date(JsonElement element) {
        return ApiServer.gson().fromJson(element, Date.class);
    }

    private static boolean has(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull();
    }
}
