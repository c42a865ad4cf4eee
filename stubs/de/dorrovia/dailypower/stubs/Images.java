/*
 * Stand-in for the photo libraries behind Pexels and Pixabay: the image catalogue both search
 * stand-ins use (records with tags in English and German, read from stubs/data/images.json) and
 * the pictures themselves, which are generated here as plain PNGs of one colour with a lighter
 * disc (java.awt, headless) instead of real photos. The backend uses the generator too, for the
 * pictures of its seeded verses.
 */
package de.dorrovia.dailypower.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

final class Images {

    static final class Record {
        final int id;
        final String color;
        final int width;
        final int height;
        final String type;
        final String photographer;
        final List<String> tagsEn;
        final List<String> tagsDe;

        Record(JsonObject json) {
            id = json.get("id").getAsInt();
            color = json.get("color").getAsString();
            width = json.get("width").getAsInt();
            height = json.get("height").getAsInt();
            type = json.has("type") ? json.get("type").getAsString() : "photo";
            photographer = json.get("photographer").getAsString();
            JsonObject tags = json.getAsJsonObject("tags");
            tagsEn = strings(tags.getAsJsonArray("en"));
            tagsDe = strings(tags.getAsJsonArray("de"));
        }

        List<String> tags(boolean german) {
            return german ? tagsDe : tagsEn;
        }

        boolean isLandscape() {
            return width > height;
        }

        boolean isPortrait() {
            return height > width;
        }

        /** The size of a variant whose longer side (or, with byHeight, whose height) is the given length. */
        int[] scaled(int length, boolean byHeight) {
            double factor = byHeight || height >= width ? (double) length / height : (double) length / width;
            return new int[]{Math.max(1, (int) Math.round(width * factor)), Math.max(1, (int) Math.round(height * factor))};
        }
    }

    private final List<Record> records;
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private Images(List<Record> records) {
        this.records = records;
    }

    static Images load(Path file) throws IOException {
        JsonArray array = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("images");
        List<Record> records = new ArrayList<>();
        for (JsonElement element : array) {
            records.add(new Record(element.getAsJsonObject()));
        }
        return new Images(Collections.unmodifiableList(records));
    }

    List<Record> all(Predicate<Record> filter) {
        List<Record> result = new ArrayList<>();
        for (Record record : records) {
            if (filter.test(record)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Records every word of the query matches, in catalogue order. A word matches a tag of the
     * given language when one starts with the other ("sea" finds "seashore", "mountains" finds
     * "mountain"). An empty query matches everything.
     */
    List<Record> search(String query, boolean german, Predicate<Record> filter) {
        List<String> words = words(query);
        return all(record -> filter.test(record) && words.stream().allMatch(word ->
                record.tags(german).stream().anyMatch(tag -> tag.startsWith(word) || word.startsWith(tag))));
    }

    Record byId(int id) {
        for (Record record : records) {
            if (record.id == id) {
                return record;
            }
        }
        return null;
    }

    /** The PNG of a record in the given size, generated once and then kept. */
    byte[] picture(Record record, int width, int height) {
        return pictures.computeIfAbsent(record.id + "/" + width + "x" + height, key -> png(record.color, width, height));
    }

    static List<String> words(String query) {
        if (query == null || query.isBlank()) {
            return Collections.emptyList();
        }
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s+,]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** A plain picture: one colour with a lighter disc in the middle, as PNG. */
    static byte[] png(String hexColor, int width, int height) {
        System.setProperty("java.awt.headless", "true");
        Color color = Color.decode(hexColor);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.setColor(color.brighter());
            int diameter = Math.min(width, height) / 2;
            g.fillOval((width - diameter) / 2, (height - diameter) / 2, diameter, diameter);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        for (JsonElement element : array) {
            strings.add(element.getAsString().toLowerCase(Locale.ROOT));
        }
        return strings;
    }
}
