/*
 * Stand-in for the Pexels API (https://api.pexels.com/v1/, host api.pexels.com): photo search
 * (GET /v1/search?query=&page=&per_page=&orientation=&locale=), curated photos (GET /v1/curated)
 * and the photo files themselves (GET /photos/<id>-<size>.png, generated pictures), answering in
 * the JSON shape Pexels documents (total_results, page, per_page, photos[].src.*, next_page).
 * Photos come from the shared catalogue stubs/data/images.json; a de-DE locale searches the
 * German tags, any other the English ones.
 */
package de.dorrovia.dailypower.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pexels implements Http.Handler {

    static final String HOST = "api.pexels.com";
    private static final String BASE = "https://" + HOST;
    private static final Pattern PHOTO = Pattern.compile("/photos/(\\d+)-(original|large|medium|small|tiny)\\.png");
    private static final int DEFAULT_PER_PAGE = 15;
    private static final int MAX_PER_PAGE = 80;

    private final Images images;

    Pexels(Images images) {
        this.images = images;
    }

    @Override
    public Http.Response handle(Http.Request request) {
        if (!request.method.equals("GET")) {
            throw new Http.HttpError(405, "method not allowed");
        }
        Matcher photo = PHOTO.matcher(request.path);
        if (photo.matches()) {
            return photoFile(Integer.parseInt(photo.group(1)), photo.group(2));
        }
        String path = request.path.endsWith("/") ? request.path.substring(0, request.path.length() - 1) : request.path;
        if (path.equals("/v1/search") || path.equals("/v1/curated")) {
            // Any non-blank Authorization value is accepted here, unlike Pexels, which rejects
            // keys it does not know.
            String key = request.header("Authorization");
            if (key == null || key.isBlank()) {
                throw new Http.HttpError(401, "Authorization header with an API key is required");
            }
            return path.equals("/v1/search") ? search(request) : curated(request);
        }
        throw new Http.HttpError(404, "not found: " + request.path);
    }

    private Http.Response search(Http.Request request) {
        String query = request.query("query");
        if (query == null || query.isBlank()) {
            throw new Http.HttpError(400, "query is required");
        }
        String locale = request.query("locale");
        boolean german = locale != null && locale.toLowerCase(Locale.ROOT).startsWith("de");
        // Pexels' size and color search parameters are ignored here, and only a German locale
        // changes the tags searched, while Pexels supports many locales.
        List<Images.Record> found = images.search(query, german, orientation(request.query("orientation")));
        return page(request, found, "/v1/search/", "&query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
    }

    private Http.Response curated(Http.Request request) {
        // Curated here is the whole catalogue in catalogue order, not a curated selection as on
        // Pexels.
        return page(request, images.all(record -> true), "/v1/curated/", "");
    }

    private Http.Response page(Http.Request request, List<Images.Record> found, String path, String extraQuery) {
        int page = Math.max(1, request.intQuery("page", 1));
        int perPage = Math.min(MAX_PER_PAGE, Math.max(1, request.intQuery("per_page", DEFAULT_PER_PAGE)));
        int from = Math.min(found.size(), (page - 1) * perPage);
        int to = Math.min(found.size(), from + perPage);

        JsonArray photos = new JsonArray();
        for (Images.Record record : found.subList(from, to)) {
            photos.add(photoJson(record));
        }
        JsonObject response = new JsonObject();
        response.addProperty("page", page);
        response.addProperty("per_page", perPage);
        response.add("photos", photos);
        response.addProperty("total_results", found.size());
        if (to < found.size()) {
            response.addProperty("next_page", BASE + path + "?page=" + (page + 1) + "&per_page=" + perPage + extraQuery);
        }
        if (page > 1) {
            response.addProperty("prev_page", BASE + path + "?page=" + (page - 1) + "&per_page=" + perPage + extraQuery);
        }
        return Http.Response.json(response);
    }

    private JsonObject photoJson(Images.Record record) {
        JsonObject photo = new JsonObject();
        photo.addProperty("id", record.id);
        photo.addProperty("width", record.width);
        photo.addProperty("height", record.height);
        photo.addProperty("url", "https://www.pexels.com/photo/" + record.id + "/");
        photo.addProperty("photographer", record.photographer);
        photo.addProperty("avg_color", record.color);
        JsonObject src = new JsonObject();
        // Pexels also lists large2x, portrait and landscape variants, which this stub leaves out.
        for (String size : new String[]{"original", "large", "medium", "small", "tiny"}) {
            // File URLs point at this host and serve generated PNGs, while Pexels serves JPEG
            // photos from its own image host.
            src.addProperty(size, BASE + "/photos/" + record.id + "-" + size + ".png");
        }
        photo.add("src", src);
        // This is always false here, while Pexels reports whether the key's user liked the photo.
        photo.addProperty("liked", false);
        photo.addProperty("alt", String.join(", ", record.tagsEn));
        return photo;
    }

    /** Sizes after Pexels' documented variants: large 650 px high, medium 350, small 130, tiny 280x200. */
    private Http.Response photoFile(int id, String size) {
        Images.Record record = images.byId(id);
        if (record == null) {
            throw new Http.HttpError(404, "no photo " + id);
        }
        int[] dimensions;
        switch (size) {
            case "large":
                dimensions = record.scaled(650, true);
                break;
            case "medium":
                dimensions = record.scaled(350, true);
                break;
            case "small":
                dimensions = record.scaled(130, true);
                break;
            case "tiny":
                dimensions = new int[]{280, 200};
                break;
            default:
                dimensions = new int[]{record.width, record.height};
        }
        return Http.Response.bytes("image/png", images.picture(record, dimensions[0], dimensions[1]));
    }

    private static Predicate<Images.Record> orientation(String orientation) {
        if (orientation == null || orientation.isEmpty()) {
            return record -> true;
        }
        switch (orientation) {
            case "landscape":
                return Images.Record::isLandscape;
            case "portrait":
                return Images.Record::isPortrait;
            case "square":
                return record -> record.width == record.height;
            default:
                throw new Http.HttpError(400, "orientation must be landscape, portrait or square");
        }
    }
}
