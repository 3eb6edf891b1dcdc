/*
 * Part of the REST server replacement (see ApiServer): measures/add. Each entry the app sends is
 * kept as it was sent, with "measureId", "profileId" and "modified" added.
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
            JsonArray ids = new JsonArray();
            for (JsonElement sent : request.getAsJsonArray("entries")) {
                JsonObject measure = sent.getAsJsonObject().deepCopy();
                int measureId = store.nextId();
                measure.addProperty("measureId", measureId);
                measure.addProperty("profileId", profileId);
                measure.add("modified", ApiServer.gson().toJsonTree(new Date()));
                store.measures.put(measureId, measure);
                ids.add(measureId);
            }
            JsonObject response = new JsonObject();
            response.add("createdMeasureIds", ids);
            return response;
        });
    }
}
