/*
 * Stand-in for the Pixabay API (https://pixabay.com/api/, host pixabay.com): image search
 * (GET /api/?key=&q=&lang=&image_type=&orientation=&page=&per_page=) and the image files
 * (GET /images/<id>-<preview|webformat|large>.png, generated pictures), answering in the JSON
 * shape Pixabay documents (total, totalHits, hits[] with previewURL, webformatURL, ...), and
 * with its "[ERROR 400] ..." texts for a missing key or a page out of range. Images come from the
 * shared catalogue stubs/data/images.json; lang=de searches the German tags, any other the
 * English ones.
 */
package de.dorrovia.dailypower.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pixabay implements Http.Handler {

    static final String HOST = "pixabay.com";
    private static final String BASE = "https://" + HOST;
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)-(preview|webformat|large)\\.png");
    /** Pixabay hands out at most this many hits of one search. */
    private static final int MAX_HITS = 500;

    private final Images images;

    Pixabay(Images images) {
        this.images = images;
    }

    @Override
    public Http.Response handle(Http.Request request) {
        if (!request.method.equals("GET")) {
            throw new Http.HttpError(405, "method not allowed");
        }
        Matcher image = IMAGE.matcher(request.path);
        if (image.matches()) {
            return imageFile(Integer.parseInt(image.group(1)), image.group(2));
        }
        if (request.path.equals("/api/") || request.path.equals("/api")) {
            return search(request);
        }
        throw new Http.HttpError(404, "not found: " + request.path);
    }

    private Http.Response search(Http.Request request) {
        String key = request.query("key");
        // Any non-blank key passes here, unlike Pixabay, which rejects keys that are not valid.
        if (key == null || key.isBlank()) {
            return Http.Response.text(400, "[ERROR 400] \"key\" is required.");
        }
        int perPage = request.intQuery("per_page", 20);
        if (perPage < 3 || perPage > 200) {
            return Http.Response.text(400, "[ERROR 400] \"per_page\" is out of valid range.");
        }
        int page = request.intQuery("page", 1);
        // Only lang=de switches the tags searched, while Pixabay searches in each language it
        // supports.
        boolean german = "de".equals(request.query("lang"));

        // Pixabay filters such as category, colors, min_width, safesearch and order are ignored
        // here.
        List<Images.Record> found = images.search(request.query("q"), german,
                type(request.query("image_type")).and(orientation(request.query("orientation"))));
        int totalHits = Math.min(found.size(), MAX_HITS);
        if (page < 1 || (page > 1 && (page - 1) * perPage >= totalHits)) {
            return Http.Response.text(400, "[ERROR 400] \"page\" is out of valid range.");
        }
        int from = (page - 1) * perPage;
        int to = Math.min(totalHits, from + perPage);

        JsonArray hits = new JsonArray();
        for (Images.Record record : found.subList(Math.min(from, to), to)) {
            hits.add(hitJson(record, german));
        }
        JsonObject response = new JsonObject();
        response.addProperty("total", found.size());
        response.addProperty("totalHits", totalHits);
        response.add("hits", hits);
        return Http.Response.json(response);
    }

    private JsonObject hitJson(Images.Record record, boolean german) {
        int[] preview = record.scaled(150, false);
        int[] webformat = record.scaled(640, false);
        // These hits lack Pixabay's views, downloads, likes, comments, user_id and userImageURL
        // fields.
        JsonObject hit = new JsonObject();
        hit.addProperty("id", record.id);
        hit.addProperty("pageURL", BASE + "/photos/" + String.join("-", record.tagsEn) + "-" + record.id + "/");
        hit.addProperty("type", record.type);
        hit.addProperty("tags", String.join(", ", record.tags(german)));
        // Image URLs point at this host and serve generated PNGs, while Pixabay serves its files
        // from its CDN host.
        hit.addProperty("previewURL", BASE + "/images/" + record.id + "-preview.png");
        hit.addProperty("previewWidth", preview[0]);
        hit.addProperty("previewHeight", preview[1]);
        hit.addProperty("webformatURL", BASE + "/images/" + record.id + "-webformat.png");
        hit.addProperty("webformatWidth", webformat[0]);
        hit.addProperty("webformatHeight", webformat[1]);
        hit.addProperty("largeImageURL", BASE + "/images/" + record.id + "-large.png");
        hit.addProperty("imageWidth", record.width);
        hit.addProperty("imageHeight", record.height);
        hit.addProperty("user", record.photographer);
        return hit;
    }

    /** preview: longer side 150 px, webformat: 640 px, large: 1280 px. */
    private Http.Response imageFile(int id, String size) {
        Images.Record record = images.byId(id);
        if (record == null) {
            throw new Http.HttpError(404, "no image " + id);
        }
        int length = size.equals("preview") ? 150 : size.equals("webformat") ? 640 : 1280;
        int[] dimensions = record.scaled(length, false);
        return Http.Response.bytes("image/png", images.picture(record, dimensions[0], dimensions[1]));
    }

    private static Predicate<Images.Record> type(String imageType) {
        if (imageType == null || imageType.isEmpty() || imageType.equals("all")) {
            return record -> true;
        }
        return record -> record.type.equals(imageType);
    }

    private static Predicate<Images.Record> orientation(String orientation) {
        if ("horizontal".equals(orientation)) {
            return Images.Record::isLandscape;
        }
        if ("vertical".equals(orientation)) {
            return Images.Record::isPortrait;
        }
        return record -> true;
    }
}
