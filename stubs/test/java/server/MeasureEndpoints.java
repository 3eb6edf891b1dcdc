/*
 * Part of the REST server replacement (see ApiServer): measures/add keeps each entry the app sent
 * in Store.measures, as that JSON plus the server's "measureId", "profileId" and "modified".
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
            for (JsonElement element : request.getAsJsonArray("entries")) {
                JsonObject measure = element.getAsJsonObject().deepCopy();
                int measureId = store.nextId();
                measure.addProperty("measureId", measureId);
                measure.addProperty("profileId", profileId);
                measure.add("modified", ApiServer.gson().toJsonTree(new Date()));
                store.measures.put(measureId, measure);
                createdMeasureIds.add(measureId);
            }
            JsonObject response = new JsonObject();
            response.add("createdMeasureIds", createdMeasureIds);
            return response;
        });
    }
}
