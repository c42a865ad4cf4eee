/*
 * Stand-in for the app's own backend, https://dailypower.example/api/v1/ (VerseApi, UserApi,
 * AdminApi, TranslationsApi, VersionApi) and its picture folders
 * https://dailypower.example/RealPictures/ and /SubmittedPictures/. It keeps an in-memory store
 * (scheduled verses one per day, open submissions, users, pictures, recorded pushes) seeded from
 * stubs/data/verses.json, stubs/data/backend.json and stubs/data/settings.properties, and does the
 * work of each endpoint on that store. Pushes (send to all, accept/decline messages) are recorded
 * only, as there is no device to push to.
 *
 * Dates: verses carry "extended" dates, yyyy-MM-dd HH:mm:ss (scheduled verses at midnight, open
 * submissions at the time they came in, which is also their key); paths and AdminInfo.nextDate
 * take "short" dates, yyyy-MM-dd. Admin endpoints want "Authorization: apikey: <key>" with the key
 * of a current admin: 401 without a key, 403 with a key that is no admin's.
 */
package de.dorrovia.dailypower.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;

final class Backend implements Http.Handler {

    static final String HOST = "dailypower.example";
    private static final String ORIGIN = "https://" + HOST + "/";
    private static final String REAL = "RealPictures";
    private static final String SUBMITTED = "SubmittedPictures";
    private static final DateTimeFormatter EXTENDED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String API_KEY_PREFIX = "apikey: ";
    /** A verse's state: 0 once it is scheduled on a day, 1 while it waits as a submission. */
    private static final int STATE_SCHEDULED = 0;
    private static final int STATE_SUBMITTED = 1;

    /** A verse as stored: its own text, plus the seeded texts of other translations by code. */
    private static final class StoredVerse {
        String date;
        String content;
        String reference;
        String translation;
        String author;
        String authorId;
        String image;
        String imageSource;
        int state;
        boolean fromUser;
        final Map<String, String[]> otherTranslations = new LinkedHashMap<>(); // code -> {reference, content, name}
    }

    private static final class User {
        String username;
        String token;
        int appVersion;
        String timezone;
        boolean admin;
        boolean beta;
        String translation;
        String androidVersion;
        Instant lastChange;
        String apiKey;
    }

    private final Path dataDir;
    private final Properties settings = new Properties();
    private JsonArray translations;
    private JsonObject appVersion;

    private final NavigableMap<LocalDate, StoredVerse> scheduled = new TreeMap<>();
    private final Map<String, StoredVerse> submitted = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();   // "RealPictures/name" -> bytes
    private final JsonArray sends = new JsonArray();
    private int usersEverCreated;
    private final SecureRandom random = new SecureRandom();

    Backend(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
    }

    // ---------------------------------------------------------------- seeding

    /** Empties the store and seeds it again from the data files, around today's date. */
    synchronized void reset() throws IOException {
        scheduled.clear();
        submitted.clear();
        users.clear();
        pictures.clear();
        while (sends.size() > 0) {
            sends.remove(0);
        }
        usersEverCreated = 0;
        settings.clear();
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        JsonObject backend = readJson("backend.json").getAsJsonObject();
        translations = backend.getAsJsonArray("translations");
        appVersion = backend.getAsJsonObject("appVersion");

        String primary = settings.getProperty("verses.primaryTranslation", "de");
        int futureDays = Integer.parseInt(settings.getProperty("verses.futureDays", "3"));
        JsonArray seeds = readJson("verses.json").getAsJsonObject().getAsJsonArray("verses");
        LocalDate first = LocalDate.now().minusDays(seeds.size() - 1 - futureDays);
        for (int i = 0; i < seeds.size(); i++) {
            JsonObject seed = seeds.get(i).getAsJsonObject();
            JsonObject texts = seed.getAsJsonObject("texts");
            StoredVerse verse = new StoredVerse();
            LocalDate day = first.plusDays(i);
            verse.date = extended(day);
            verse.reference = texts.getAsJsonObject(primary).get("reference").getAsString();
            verse.content = texts.getAsJsonObject(primary).get("content").getAsString();
            verse.translation = translationName(primary);
            verse.authorId = settings.getProperty("verses.editorId", "00000000");
            verse.state = STATE_SCHEDULED;
            for (String code : texts.keySet()) {
                if (!code.equals(primary)) {
                    JsonObject text = texts.getAsJsonObject(code);
                    verse.otherTranslations.put(code, new String[]{
                            text.get("reference").getAsString(), text.get("content").getAsString(), translationName(code)});
                }
            }
            if (seed.has("imageColor")) {
                String name = REAL + "/verse-" + (i + 1) + ".png";
                pictures.put(name, Images.png(seed.get("imageColor").getAsString(), 1080, 720));
                verse.image = ORIGIN + name;
                verse.imageSource = seed.has("imageSource") ? seed.get("imageSource").getAsString() : null;
            }
            scheduled.put(day, verse);
        }
    }

    private JsonElement readJson(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(file), StandardCharsets.UTF_8));
    }

    String adminCode() {
        return settings.getProperty("admin.code");
    }

    // ---------------------------------------------------------------- routing

    @Override
    public synchronized Http.Response handle(Http.Request request) {
        List<String> path = new ArrayList<>();
        for (String segment : request.path.split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        if (path.size() == 2 && (path.get(0).equals(REAL) || path.get(0).equals(SUBMITTED))) {
            method(request, "GET");
            return picture(path.get(0) + "/" + path.get(1));
        }
        if (path.size() < 3 || !path.get(0).equals("api") || !path.get(1).equals("v1")) {
            throw new Http.HttpError(404, "not found: " + request.path);
        }
        List<String> p = path.subList(2, path.size());
        switch (p.get(0)) {
            case "verses":
                return verses(request, p);
            case "users":
                return users(request, p);
            case "info":
                expect(p, 1);
                method(request, "GET");
                requireAdmin(request);
                return Http.Response.json(info());
            case "translations":
                expect(p, 1);
                method(request, "GET");
                return Http.Response.json(translations.deepCopy());
            case "versions":
                if (p.size() == 2 && p.get(1).equals("app")) {
                    method(request, "GET");
                    return Http.Response.json(appVersion.deepCopy());
                }
                throw new Http.HttpError(404, "not found: " + request.path);
            default:
                throw new Http.HttpError(404, "not found: " + request.path);
        }
    }

    private Http.Response verses(Http.Request request, List<String> p) {
        if (p.size() == 1) {
            if (request.method.equals("POST")) {
                return submitVerse(request);
            }
            method(request, "GET");
            return request.query("before") != null ? recentVerses(request) : allVerses(request);
        }
        if (p.size() == 2) {
            method(request, "GET");
            switch (p.get(1)) {
                case "duplicates":
                    return duplicates(request);
                case "submitted":
                    requireAdmin(request);
                    JsonArray list = new JsonArray();
                    submitted.values().forEach(verse -> list.add(verseJson(verse, null)));
                    return Http.Response.json(list);
                default:
                    return verseByDate(p.get(1));
            }
        }
        if (p.size() == 3 && p.get(1).equals("send") && p.get(2).equals("all")) {
            method(request, "POST");
            return sendToAll(request);
        }
        if (p.size() == 3 && p.get(2).equals("admin")) {
            if (request.method.equals("DELETE")) {
                return declineVerse(request, p.get(1));
            }
            method(request, "POST");
            return updateVerse(request, p.get(1));
        }
        throw new Http.HttpError(404, "not found: " + request.path);
    }

    private Http.Response users(Http.Request request, List<String> p) {
        if (p.size() == 1) {
            method(request, "POST");
            return createUser(request);
        }
        if (p.size() == 2 && request.method.equals("GET")) {
            requireAdmin(request);
        }
        User user = users.get(p.get(1));
        if (user == null) {
            throw new Http.HttpError(404, "no user " + p.get(1));
        }
        if (p.size() == 2) {
            if (request.method.equals("PUT")) {
                return updateUser(request, user);
            }
            method(request, "GET");
            return Http.Response.json(userJson(user, false));
        }
        if (p.size() == 3 && p.get(2).equals("admin")) {
            if (request.method.equals("DELETE")) {
                user.admin = false;
                user.apiKey = null;
                return Http.Response.json(new JsonObject());
            }
            method(request, "POST");
            return becomeAdmin(request, user);
        }
        throw new Http.HttpError(404, "not found: " + request.path);
    }

    // ---------------------------------------------------------------- verses

    /**
     * The verses of the ten days before "before" (that day itself excluded, as the app asks with
     * tomorrow to get today's), newest first, in the translation "lang". Days after today are not
     * given out yet. A lang the server has no translation for is answered with 400.
     */
    private Http.Response recentVerses(Http.Request request) {
        LocalDate before = parseDay(request.query("before"));
        String lang = request.query("lang");
        if (lang == null || lang.isEmpty()) {
            lang = settings.getProperty("verses.primaryTranslation", "de");
        } else if (translationName(lang) == null) {
            throw new Http.HttpError(400, "unknown translation: " + lang);
        }
        LocalDate today = LocalDate.now();
        JsonArray list = new JsonArray();
        for (LocalDate day = before.minusDays(1); !day.isBefore(before.minusDays(10)); day = day.minusDays(1)) {
            StoredVerse verse = scheduled.get(day);
            if (verse != null && !day.isAfter(today)) {
                list.add(verseJson(verse, lang));
            }
        }
        return Http.Response.json(list);
    }

    /** Every scheduled verse, future ones too, newest first (admins only). */
    private Http.Response allVerses(Http.Request request) {
        requireAdmin(request);
        JsonArray list = new JsonArray();
        scheduled.descendingMap().values().forEach(verse -> list.add(verseJson(verse, null)));
        return Http.Response.json(list);
    }

    /** The verse scheduled on that day (a list of one, or empty), e.g. for an admin to edit it. */
    private Http.Response verseByDate(String date) {
        JsonArray list = new JsonArray();
        StoredVerse verse = scheduled.get(parseDay(date));
        if (verse != null) {
            list.add(verseJson(verse, null));
        }
        return Http.Response.json(list);
    }

    /** {"duplicates": [{"date": extended}]}: scheduled verses whose reference (in any translation) is the given one. */
    private Http.Response duplicates(Http.Request request) {
        requireAdmin(request);
        String reference = request.query("reference");
        if (reference == null || reference.isBlank()) {
            throw new Http.HttpError(400, "reference is required");
        }
        JsonArray duplicates = new JsonArray();
        for (StoredVerse verse : scheduled.values()) {
            boolean same = sameReference(verse.reference, reference);
            for (String[] other : verse.otherTranslations.values()) {
                same |= sameReference(other[0], reference);
            }
            if (same) {
                JsonObject duplicate = new JsonObject();
                duplicate.addProperty("date", verse.date);
                duplicates.add(duplicate);
            }
        }
        JsonObject response = new JsonObject();
        response.add("duplicates", duplicates);
        return Http.Response.json(response);
    }

    /**
     * A user's verse becomes an open submission keyed by the time it came in; an admin's
     * (admin=true, admin key required) is scheduled on the next free day at once. An image part
     * is kept under the folder and name the verse's image URL gives.
     */
    private Http.Response submitVerse(Http.Request request) {
        Map<String, Http.Part> parts = Http.multipart(request);
        boolean asAdmin = "true".equals(request.query("admin"));
        if (asAdmin) {
            requireAdmin(request);
        }
        StoredVerse verse = new StoredVerse();
        JsonObject details = details(parts);
        applyDetails(verse, details);
        verse.authorId = string(details, "authorId");
        if (parts.containsKey("verseImage")) {
            storePicture(verse, parts.get("verseImage"), asAdmin ? REAL : SUBMITTED);
        }
        if (asAdmin) {
            schedule(verse);
        } else {
            verse.state = STATE_SUBMITTED;
            verse.fromUser = true;
            verse.date = newSubmissionDate();
            submitted.put(verse.date, verse);
        }
        return Http.Response.json(201, verseJson(verse, null));
    }

    /**
     * Multipart POST with _method=PUT: updates the scheduled verse of that day, or the open
     * submission with that date. With accept=true an open submission is then scheduled on the next
     * free day, its picture moves to RealPictures, and the author's message is recorded.
     */
    private Http.Response updateVerse(Http.Request request, String date) {
        requireAdmin(request);
        Map<String, Http.Part> parts = Http.multipart(request);
        Http.Part method = parts.get("_method");
        if (method == null || !method.text().trim().equalsIgnoreCase("PUT")) {
            throw new Http.HttpError(405, "POST on verses/{date}/admin needs the part _method=PUT");
        }
        boolean accept = "true".equals(request.query("accept"));
        StoredVerse verse = submitted.get(date);
        boolean isSubmission = verse != null;
        if (verse == null) {
            StoredVerse onDay = scheduled.get(parseDay(date));
            if (onDay != null && (date.equals(onDay.date) || date.length() == 10)) {
                verse = onDay;
            }
        }
        if (verse == null) {
            throw new Http.HttpError(404, "no verse for " + date);
        }
        if (accept && !isSubmission) {
            throw new Http.HttpError(409, "only open submissions can be accepted, " + date + " is scheduled");
        }
        applyDetails(verse, details(parts));
        if (parts.containsKey("verseImage")) {
            storePicture(verse, parts.get("verseImage"), isSubmission ? SUBMITTED : REAL);
        }
        if (!accept) {
            return Http.Response.json(verseJson(verse, null));
        }
        submitted.remove(date);
        movePictureTo(verse, REAL);
        schedule(verse);
        recordMessage("accepted", verse, request.query("message"));
        return Http.Response.empty(200);
    }

    /** DELETE with decline=true drops an open submission and its picture and records the message. */
    private Http.Response declineVerse(Http.Request request, String date) {
        requireAdmin(request);
        if (!"true".equals(request.query("decline"))) {
            throw new Http.HttpError(400, "only declining (decline=true) an open submission is supported");
        }
        StoredVerse verse = submitted.remove(date);
        if (verse == null) {
            throw new Http.HttpError(404, "no open submission " + date);
        }
        if (verse.image != null && verse.image.startsWith(ORIGIN + SUBMITTED + "/")) {
            pictures.remove(verse.image.substring(ORIGIN.length()));
        }
        recordMessage("declined", verse, request.query("message"));
        return Http.Response.empty(200);
    }

    private Http.Response sendToAll(Http.Request request) {
        requireAdmin(request);
        StoredVerse today = scheduled.get(LocalDate.now());
        if (today == null) {
            throw new Http.HttpError(409, "there is no verse for today");
        }
        JsonObject send = new JsonObject();
        send.addProperty("type", "verse");
        send.addProperty("verseDate", today.date);
        send.addProperty("dryRun", "true".equals(request.query("dry_run")));
        send.addProperty("recipients", users.values().stream().filter(user -> hasToken(user)).count());
        send.addProperty("at", now());
        sends.add(send);
        return Http.Response.empty(200);
    }

    private void recordMessage(String type, StoredVerse verse, String message) {
        User author = verse.authorId == null ? null : users.get(verse.authorId);
        JsonObject send = new JsonObject();
        send.addProperty("type", type);
        send.addProperty("to", verse.authorId);
        send.addProperty("token", author == null ? null : author.token);
        send.addProperty("message", message);
        send.addProperty("verseDate", verse.date);
        send.addProperty("at", now());
        sends.add(send);
    }

    private void schedule(StoredVerse verse) {
        LocalDate day = nextFreeDay();
        verse.date = extended(day);
        verse.state = STATE_SCHEDULED;
        scheduled.put(day, verse);
    }

    /** The first day after today without a scheduled verse. */
    private LocalDate nextFreeDay() {
        LocalDate day = LocalDate.now().plusDays(1);
        while (scheduled.containsKey(day)) {
            day = day.plusDays(1);
        }
        return day;
    }

    /** Now as extended date, one second later than any open submission so that it is a unique key. */
    private String newSubmissionDate() {
        LocalDateTime time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        while (submitted.containsKey(time.format(EXTENDED))) {
            time = time.plusSeconds(1);
        }
        return time.format(EXTENDED);
    }

    private JsonObject details(Map<String, Http.Part> parts) {
        Http.Part part = parts.get("verseDetails");
        if (part == null) {
            throw new Http.HttpError(400, "part verseDetails is missing");
        }
        try {
            return JsonParser.parseString(part.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Http.HttpError(400, "verseDetails is no JSON object: " + e.getMessage());
        }
    }

    /** Takes over what the app's Verse JSON says; a changed reference drops the other translations' texts. */
    private void applyDetails(StoredVerse verse, JsonObject details) {
        String content = string(details, "content");
        String reference = string(details, "reference");
        if (content == null || content.isBlank() || reference == null || reference.isBlank()) {
            throw new Http.HttpError(400, "content and reference are required");
        }
        if (verse.reference != null && !sameReference(verse.reference, reference)) {
            verse.otherTranslations.clear();
        }
        verse.content = content;
        verse.reference = reference;
        verse.translation = string(details, "translation");
        verse.author = string(details, "author");
        verse.image = string(details, "image");
        verse.imageSource = string(details, "imageSource");
    }

    // ---------------------------------------------------------------- pictures

    private void storePicture(StoredVerse verse, Http.Part part, String defaultFolder) {
        String folder = defaultFolder;
        String name = part.filename;
        if (verse.image != null && verse.image.startsWith(ORIGIN)) {
            String[] named = verse.image.substring(ORIGIN.length()).split("/");
            if (named.length == 2 && (named[0].equals(REAL) || named[0].equals(SUBMITTED))) {
                folder = named[0];
                name = named[1];
            }
        }
        if (name == null || name.isBlank()) {
            name = "picture.jpg";
        }
        putPicture(verse, folder, name.replaceAll("[/\\\\]", "_"), part.data);
    }

    /** Keeps the bytes under folder/name, or under n-name when another picture already has that name. */
    private void putPicture(StoredVerse verse, String folder, String name, byte[] data) {
        String key = folder + "/" + name;
        for (int n = 2; pictures.containsKey(key) && !Arrays.equals(pictures.get(key), data); n++) {
            key = folder + "/" + n + "-" + name;
        }
        pictures.put(key, data);
        verse.image = ORIGIN + key;
    }

    private void movePictureTo(StoredVerse verse, String folder) {
        if (verse.image == null || !verse.image.startsWith(ORIGIN) || verse.image.startsWith(ORIGIN + folder + "/")) {
            return;
        }
        byte[] data = pictures.remove(verse.image.substring(ORIGIN.length()));
        if (data != null) {
            putPicture(verse, folder, verse.image.substring(verse.image.lastIndexOf('/') + 1), data);
        }
    }

    private Http.Response picture(String key) {
        byte[] data = pictures.get(key);
        if (data == null) {
            throw new Http.HttpError(404, "no picture " + key);
        }
        String lower = key.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".webp") ? "image/webp"
                : lower.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        return Http.Response.bytes(type, data);
    }

    // ---------------------------------------------------------------- users

    private Http.Response createUser(Http.Request request) {
        JsonObject body = jsonBody(request);
        User user = new User();
        do {
            user.username = String.valueOf(10_000_000 + random.nextInt(90_000_000));
        } while (users.containsKey(user.username));
        applyUser(user, body);
        users.put(user.username, user);
        usersEverCreated++;
        return Http.Response.json(201, userJson(user, false));
    }

    /** The path names the stored user; a different username in the body renames it (8 digits, unused). */
    private Http.Response updateUser(Http.Request request, User user) {
        JsonObject body = jsonBody(request);
        String newName = string(body, "username");
        if (newName != null && !newName.equals(user.username)) {
            if (!newName.matches("\\d{8}")) {
                throw new Http.HttpError(400, "a username has 8 digits");
            }
            if (users.containsKey(newName)) {
                throw new Http.HttpError(409, "username " + newName + " is taken");
            }
            users.remove(user.username);
            user.username = newName;
            users.put(newName, user);
        }
        applyUser(user, body);
        return Http.Response.json(userJson(user, false));
    }

    /** The fields the app's User sends; admin is granted only through the admin code, never taken from the body. */
    private void applyUser(User user, JsonObject body) {
        if (string(body, "token") != null) {
            user.token = string(body, "token");
        }
        if (body.has("appVersion")) {
            user.appVersion = body.get("appVersion").getAsInt();
        }
        if (body.has("beta")) {
            user.beta = body.get("beta").getAsBoolean();
        }
        if (string(body, "timezone") != null) {
            user.timezone = string(body, "timezone");
        }
        if (string(body, "translation") != null) {
            user.translation = string(body, "translation");
        }
        if (string(body, "androidVersion") != null) {
            user.androidVersion = string(body, "androidVersion");
        }
        user.lastChange = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    /** The Authorization header carries the admin code itself here; a right code gives {"apiKey": key}. */
    private Http.Response becomeAdmin(Http.Request request, User user) {
        String code = request.header("Authorization");
        if (code == null || code.isBlank()) {
            throw new Http.HttpError(401, "the admin code is missing");
        }
        if (!code.trim().equals(adminCode())) {
            throw new Http.HttpError(403, "wrong admin code");
        }
        if (user.apiKey == null) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder key = new StringBuilder();
            for (byte b : bytes) {
                key.append(String.format("%02x", b));
            }
            user.apiKey = key.toString();
        }
        user.admin = true;
        JsonObject response = new JsonObject();
        response.addProperty("apiKey", user.apiKey);
        return Http.Response.json(response);
    }

    private User requireAdmin(Http.Request request) {
        String header = request.header("Authorization");
        String key = header != null && header.startsWith(API_KEY_PREFIX) ? header.substring(API_KEY_PREFIX.length()).trim() : "";
        if (key.isEmpty() || key.equals("null")) {
            throw new Http.HttpError(401, "admin API key required (Authorization: apikey: <key>)");
        }
        for (User user : users.values()) {
            if (user.admin && key.equals(user.apiKey)) {
                return user;
            }
        }
        throw new Http.HttpError(403, "the API key belongs to no admin");
    }

    // ---------------------------------------------------------------- info

    private JsonObject info() {
        LocalDate today = LocalDate.now();
        int latest = appVersion.get("version").getAsInt();
        JsonObject info = new JsonObject();
        info.addProperty("remainingVerses", scheduled.tailMap(today, false).size());
        info.addProperty("nextDate", nextFreeDay().toString());
        info.addProperty("versesTotalAmount", scheduled.size());
        info.addProperty("amountUserSubmittedVerses", scheduled.values().stream().filter(v -> v.fromUser).count());
        info.addProperty("amountVersesWithImage", scheduled.values().stream().filter(v -> v.image != null).count());
        info.addProperty("amountCurrentlySubmittedVerses", submitted.size());
        info.addProperty("amountCurrentInstalls", users.values().stream().filter(this::hasToken).count());
        info.addProperty("amountBetaUsers", users.values().stream().filter(u -> u.beta).count());
        info.addProperty("amountLatestVersion", users.values().stream().filter(u -> u.appVersion >= latest).count());
        info.addProperty("amountAllTimeInstalls", usersEverCreated);
        Map<String, Integer> androidVersions = new HashMap<>();
        String mostUsed = "-";
        for (User user : users.values()) {
            if (user.androidVersion != null) {
                int count = androidVersions.merge(user.androidVersion, 1, Integer::sum);
                if (count > androidVersions.getOrDefault(mostUsed, 0)) {
                    mostUsed = user.androidVersion;
                }
            }
        }
        info.addProperty("mostUsedAndroidVersion", mostUsed);
        return info;
    }

    private boolean hasToken(User user) {
        return user.token != null && !user.token.isEmpty();
    }

    // ---------------------------------------------------------------- JSON

    /** The verse as the app's Verse reads it; with lang, in that translation when the verse has it. */
    private JsonObject verseJson(StoredVerse verse, String lang) {
        String[] other = lang == null ? null : verse.otherTranslations.get(lang);
        JsonObject json = new JsonObject();
        json.addProperty("date", verse.date);
        json.addProperty("content", other != null ? other[1] : verse.content);
        json.addProperty("reference", other != null ? other[0] : verse.reference);
        json.addProperty("translation", other != null ? other[2] : verse.translation);
        json.addProperty("author", verse.author);
        json.addProperty("authorId", verse.authorId == null ? "" : verse.authorId);
        json.addProperty("image", verse.image);
        json.addProperty("imageSource", verse.imageSource);
        json.addProperty("state", verse.state);
        return json;
    }

    private JsonObject userJson(User user, boolean withApiKey) {
        JsonObject json = new JsonObject();
        json.addProperty("username", user.username);
        json.addProperty("token", user.token);
        json.addProperty("appVersion", user.appVersion);
        json.addProperty("lastChange", user.lastChange == null ? null : user.lastChange.toString());
        json.addProperty("timezone", user.timezone);
        json.addProperty("admin", user.admin);
        json.addProperty("beta", user.beta);
        json.addProperty("translation", user.translation);
        json.addProperty("androidVersion", user.androidVersion);
        if (withApiKey) {
            json.addProperty("apiKey", user.apiKey);
        }
        return json;
    }

    /** A JSON view of the store for tests: users, scheduled, submitted, sends or pictures. */
    synchronized String snapshot(String what) {
        JsonArray list = new JsonArray();
        switch (what) {
            case "users":
                users.values().forEach(user -> list.add(userJson(user, true)));
                break;
            case "scheduled":
                scheduled.values().forEach(verse -> list.add(verseJson(verse, null)));
                break;
            case "submitted":
                submitted.values().forEach(verse -> list.add(verseJson(verse, null)));
                break;
            case "sends":
                return sends.toString();
            case "pictures":
                pictures.keySet().stream().sorted().forEach(key -> list.add(ORIGIN + key));
                break;
            default:
                throw new IllegalArgumentException("unknown store part " + what);
        }
        return list.toString();
    }

    // ---------------------------------------------------------------- helpers

    private String translationName(String code) {
        for (JsonElement element : translations) {
            JsonObject translation = element.getAsJsonObject();
            if (translation.get("code").getAsString().equals(code)) {
                return translation.get("name").getAsString();
            }
        }
        return null;
    }

    private static boolean sameReference(String a, String b) {
        return a != null && b != null
                && a.replaceAll("\\s+", "").equalsIgnoreCase(b.replaceAll("\\s+", ""));
    }

    private static String extended(LocalDate day) {
        return day.atStartOfDay().format(EXTENDED);
    }

    /** The day of a short or extended date. */
    private static LocalDate parseDay(String date) {
        try {
            return LocalDate.parse(date == null ? "" : date.trim().substring(0, Math.min(10, date.trim().length())));
        } catch (DateTimeParseException e) {
            throw new Http.HttpError(400, "not a date: " + date);
        }
    }

    private static String now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(EXTENDED);
    }

    private static JsonObject jsonBody(Http.Request request) {
        try {
            return JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Http.HttpError(400, "body is no JSON object");
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void method(Http.Request request, String method) {
        if (!request.method.equals(method)) {
            throw new Http.HttpError(405, request.method + " not allowed on " + request.path);
        }
    }

    private static void expect(List<String> path, int size) {
        if (path.size() != size) {
            throw new Http.HttpError(404, "not found: /" + String.join("/", path));
        }
    }
}
