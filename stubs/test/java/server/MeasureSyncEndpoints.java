/*
 * Part of the REST server replacement (see ApiServer): the measure log of a profile as the app's
 * synchronization reads it (measures/delta) and the deletion of measures (measures/delete), over
 * Store.measures. A deleted measure leaves a tombstone here, so the deltas can report it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.com.cynerex.android.projects.andesfit.ApiConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MeasureSyncEndpoints {

    static void register(ApiServer server) {
        Store store = server.store;
        // measureId -> {measureId, profileId, modified} of the measures deleted
        Map<Integer, JsonObject> tombstones = new HashMap<>();
        // measureId -> the modified date the log first reported, to tell a MODIFY from a CREATE
        Map<Integer, Date> firstReported = new HashMap<>();

        // Reports the entries modified after the cursor and before this request's millisecond, and
        // hands back that millisecond less one as the next cursor: a change made later in the
        // same millisecond comes with the next delta. Without a readable cursor the whole log is
        // sent with reset.
        server.register("measures/delta", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            ProfileEndpoints.owned(store, user, profileId);
            Date cursor = ApiConstant.parseApiDateTime(UserEndpoints.string(request, "cursor"));
            long until = System.currentTimeMillis();

            List<JsonObject> changed = new ArrayList<>();
            for (JsonObject measure : store.measures.values()) {
                changed.add(measure);
            }
            if (cursor != null) {
                changed.addAll(tombstones.values());
            }
            JsonArray entries = new JsonArray();
            for (JsonObject measure : changed) {
                Date modified = ApiServer.gson().fromJson(measure.get("modified"), Date.class);
                if (measure.get("profileId").getAsInt() != profileId || modified.getTime() >= until
                        || (cursor != null && !modified.after(cursor))) {
                    continue;
                }
                entries.add(toEntry(measure, modified, tombstones, firstReported));
            }

            JsonObject response = new JsonObject();
            response.add("entries", entries);
            response.addProperty("reset", cursor == null);
            response.addProperty("cursor", ApiConstant.formatApiDateTime(new Date(until - 1)));
            return response;
        });

        // Deletes the profile's measures of the given ids; ids the profile doesn't hold (e.g.
        // deleted already) are passed over.
        server.register("measures/delete", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            ProfileEndpoints.owned(store, user, profileId);
            if (request.has("measureIds") && request.get("measureIds").isJsonArray()) {
                for (JsonElement id : request.getAsJsonArray("measureIds")) {
                    JsonObject measure = store.measures.get(id.getAsInt());
                    if (measure == null || measure.get("profileId").getAsInt() != profileId) {
                        continue;
                    }
                    store.measures.remove(id.getAsInt());
                    JsonObject tombstone = new JsonObject();
                    tombstone.addProperty("measureId", id.getAsInt());
                    tombstone.addProperty("profileId", profileId);
                    tombstone.add("modified", ApiServer.gson().toJsonTree(new Date()));
                    tombstones.put(id.getAsInt(), tombstone);
                }
            }
            return new JsonObject();
        });
    }

    private static JsonObject toEntry(JsonObject measure, Date modified, Map<Integer, JsonObject> tombstones,
                                      Map<Integer, Date> firstReported) {
        int id = measure.get("measureId").getAsInt();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.add("modified", measure.get("modified"));
        if (tombstones.get(id) == measure) {
            entry.addProperty("action", "DELETE");
            return entry;
        }
        Date first = firstReported.putIfAbsent(id, modified);
        entry.addProperty("action", first != null && modified.after(first) ? "MODIFY" : "CREATE");
        entry.add("date", measure.get("date"));
        entry.add("type", measure.get("type"));
        entry.add("valueSets", measure.get("valueSets"));
        return entry;
    }
}
