/*
 * Part of the REST server replacement (see ApiServer): report/prepareProfileReport. Builds a PDF
 * (Apache PDFBox) listing the profile's stored readings of the chosen measure types taken between
 * the start and end dates (whole days), each value in the preferred unit where the reading has
 * it, and serves it as a file whose URL is the reportUrl.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class ReportEndpoints {

    private static final float MARGIN = 50;
    private static final float LEADING = 16;

    static void register(ApiServer server) {
        Store store = server.store;
        server.register("report/prepareProfileReport", request -> {
            Store.User user = server.authenticate(request);
            int profileId = request.get("profileId").getAsInt();
            JsonObject profile = ProfileEndpoints.owned(store, user, profileId);
            String startDate = UserEndpoints.string(request, "startDate");
            String endDate = UserEndpoints.string(request, "endDate");
            if (startDate == null || endDate == null || !request.has("measureTypes")
                    || request.getAsJsonArray("measureTypes").size() == 0) {
                throw new ApiServer.ApiError(501, "A report needs a start date, an end date and measure types");
            }
            LocalDate from = LocalDate.parse(startDate);
            LocalDate to = LocalDate.parse(endDate);
            Set<String> types = new HashSet<>();
            request.getAsJsonArray("measureTypes").forEach(type -> types.add(type.getAsString()));
            Set<String> preferredUnits = new HashSet<>();
            if (request.has("preferredUnits")) {
                request.getAsJsonObject("preferredUnits").entrySet()
                        .forEach(unit -> preferredUnits.add(unit.getValue().getAsString()));
            }

            List<JsonObject> readings = new ArrayList<>();
            for (JsonObject measure : store.measures.values()) {
                LocalDate day = GoalEndpoints.date(measure.get("date")).toInstant()
                        .atZone(ZoneId.systemDefault()).toLocalDate();
                if (measure.get("profileId").getAsInt() == profileId && types.contains(measure.get("type").getAsString())
                        && !day.isBefore(from) && !day.isAfter(to)) {
                    readings.add(measure);
                }
            }
            readings.sort(Comparator.comparing(measure -> GoalEndpoints.date(measure.get("date"))));

            List<String> lines = new ArrayList<>();
            lines.add("Health report: " + UserEndpoints.string(profile, "firstName") + " "
                    + UserEndpoints.string(profile, "lastName"));
            lines.add("From " + startDate + " to " + endDate);
            lines.add("");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            for (JsonObject measure : readings) {
                StringBuilder line = new StringBuilder(format.format(GoalEndpoints.date(measure.get("date"))))
                        .append("  ").append(measure.get("type").getAsString());
                for (JsonElement set : measure.getAsJsonArray("valueSets")) {
                    JsonObject value = preferred(set.getAsJsonObject(), preferredUnits);
                    if (value != null) {
                        line.append("  ").append(set.getAsJsonObject().get("subtype").getAsString()).append(' ')
                                .append(String.format(Locale.US, "%.1f", value.get("value").getAsFloat()))
                                .append(' ').append(value.get("unit").getAsString());
                    }
                }
                lines.add(line.toString());
            }
            if (readings.isEmpty()) {
                lines.add("No readings in these dates.");
            }

            JsonObject response = new JsonObject();
            response.addProperty("reportUrl", server.putFile("report-" + profileId + "-" + System.nanoTime() + ".pdf",
                    pdf(lines)));
            return response;
        });
    }

    /** The set's value in a preferred unit, else its first value; null for a set without values. */
    private static JsonObject preferred(JsonObject set, Set<String> preferredUnits) {
        JsonObject first = null;
        for (JsonElement value : set.getAsJsonArray("values")) {
            if (preferredUnits.contains(value.getAsJsonObject().get("unit").getAsString())) {
                return value.getAsJsonObject();
            }
            if (first == null) {
                first = value.getAsJsonObject();
            }
        }
        return first;
    }

    private static byte[] pdf(List<String> lines) throws ApiServer.ApiError {
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            int line = 0;
            while (line < lines.size()) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.setLeading(LEADING);
                    content.newLineAtOffset(MARGIN, page.getMediaBox().getHeight() - MARGIN);
                    for (float y = page.getMediaBox().getHeight() - MARGIN; y > MARGIN && line < lines.size();
                            y -= LEADING) {
                        content.showText(lines.get(line++));
                        content.newLine();
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            return bytes.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiServer.ApiError(9000, "Unable to build the report: " + e.getMessage());
        }
    }
}
