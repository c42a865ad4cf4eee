/*
 * Checks the JSON that Verse.toString writes, parsed back with Gson. Empty text fields and a
 * missing image are left out. A local image path becomes a server URL whose folder depends on
 * submitAsAdmin.
 */
package de.dorrovia.dailypower.verses;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerseTest {

    @Test
    public void jsonLeavesOutEmptyFieldsAndNoImage() {
        // translation and author are empty strings, not null, yet must still be absent from the
        // JSON. authorId has a value and must be kept.
        JsonObject json = json(new Verse.VerseBuilder()
                .content("Gott ist Liebe.").reference("1. Johannes 4,16").translation("").author("")
                .authorId("12345678").build());

        assertEquals("Gott ist Liebe.", json.get("content").getAsString());
        assertEquals("1. Johannes 4,16", json.get("reference").getAsString());
        assertEquals("12345678", json.get("authorId").getAsString());
        assertFalse(json.has("translation"));
        assertFalse(json.has("author"));
        assertFalse(json.has("image"));
        assertFalse(json.has("imageSource"));
    }

    @Test
    public void imageUrlNamesTheFolderOfAdminOrUserSubmissions() {
        Verse user = verse("file:///data/cache/cropped_1.jpg", false);
        user.setImageSource("https://pixabay.com/images/2101-webformat.png");
        JsonObject userJson = json(user);
        assertEquals("https://dailypower.example/SubmittedPictures/cropped_1.jpg", userJson.get("image").getAsString());
        assertEquals("https://pixabay.com/images/2101-webformat.png", userJson.get("imageSource").getAsString());
        // For an admin verse with no image source set, imageSource is expected as an explicit JSON
        // null, not left out as the empty fields above are.
        assertTrue(json(verse("file:///data/cache/cropped_1.jpg", true)).get("imageSource").isJsonNull());

        assertEquals("https://dailypower.example/RealPictures/cropped_1.jpg",
                json(verse("file:///data/cache/cropped_1.jpg", true)).get("image").getAsString());
        // An image that is already a server URL keeps its folder even with submitAsAdmin set, so
        // only local paths are placed in a folder. For those, the file name (cropped_1.jpg) is
        // kept and the folder follows the admin flag.
        assertEquals("https://dailypower.example/SubmittedPictures/a.jpg",
                json(verse("https://dailypower.example/SubmittedPictures/a.jpg", true)).get("image").getAsString());
    }

    private static Verse verse(String image, boolean submitAsAdmin) {
        return new Verse.VerseBuilder().content("c").reference("r 1,1").image(image)
                .submitAsAdmin(submitAsAdmin).build();
    }

    private static JsonObject json(Verse verse) {
        return JsonParser.parseString(verse.toString()).getAsJsonObject();
    }
}
