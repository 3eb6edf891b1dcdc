/*
 * Part of the REST server replacement (see ApiServer): measures/add. Each entry the app sends is
 * kept in Store.measures as the JSON entry itself plus "measureId" (a new server id), "profileId"
 * and "modified"; the new ids are answered in createdMeasureIds, in the order of the entries.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

class MeasureEndpoints {

    static void register(ApiServer server) {
        Store store = server.store;
        server.register("measures/add", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            ProfileEndpoints.owned(store, user, profileId);
            JsonArray createdMeasureIds = new JsonArray();
            if (request.has("entries") && request.get("entries").isJsonArray()) {
                for (JsonElement entry : request.getAsJsonArray("entries")) {
                    JsonObject measure = entry.getAsJsonObject().deepCopy();
                    int measureId = store.nextId();
                    measure.addProperty("measureId", measureId);
                    measure.addProperty("profileId", profileId);
                    measure.add("modified", ApiServer.gson().toJsonTree(new Date()));
                    store.measures.put(measureId, measure);
                    createdMeasureIds.add(measureId);
                }
            }
            JsonObject response = new JsonObject();
            response.add("createdMeasureIds", createdMeasureIds);
            return response;
        });
    }
}
