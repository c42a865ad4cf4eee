/*
 * Holds one daily verse with its text, reference, optional image and authorship data, and acts on
 * it for the user. It toggles and stores the favorite flag, copies the verse to the clipboard,
 * shares it through the system chooser and renders itself as JSON. Instances are made through the
 * nested builder. Sharing depends on the image field: without an image a plain-text intent is sent
 * at once; with one, an ImageSaver saves the image and its callback sends an image intent with the
 * saved file. The image field holds either a server URL or a local URI, which createImageUrl turns
 * into a server URL.
 */
package de.dorrovia.dailypower.verses;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.storage.ImageSaver;

import java.io.File;
import java.io.Serializable;

public class Verse implements Serializable {

    private static final String AUTHOR_ID = "authorId";
    private static final String DOUBLE_LINE_BREAK = "<br/><br/>";
    private static final String AUTHOR = "author";
    private static final String TRANSLATION = "translation";
    private static final String IMAGE_SOURCE = "imageSource";
    private static final String IMAGE = "image";
    private static final String REFERENCE = "reference";
    private static final String CONTENT = "content";
    private static final String LINE_BREAK = "<br/>";
    /**
     * Left out of Java serialization. A new saver is made on each image share, and this field
     * keeps the latest one.
     */
    private transient ImageSaver imageSaver;
    /**
     * createImageUrl and isImageNoUri test the image string against these two prefixes to tell
     * uploaded images from local URIs.
     */
    private static final String ADMIN_DIRECTORY = "https://dailypower.example/RealPictures/";
    private static final String SUBMIT_DIRECTORY = "https://dailypower.example/SubmittedPictures/";

    /**
     * Mutable, and it serves as the row key when the favorite flag is written to the database.
     */
    private String date;
    private final String content;
    private final String reference;
    private String image;
    private String imageSource;
    private final int state;
    private final String translation;
    private final String author;
    private final String authorId;
    private boolean favorite;
    private final boolean submitAsAdmin;

    /**
     * Each builder field is copied except imageSource, which the builder lacks, so it stays null
     * until setImageSource is called.
     */
    public Verse(final VerseBuilder builder) {
        date = builder.date;
        content = builder.content;
        reference = builder.reference;
        image = builder.image;
        state = builder.state;
        translation = builder.translation;
        author = builder.author;
        authorId = builder.authorId;
        favorite = builder.favorite;
        submitAsAdmin = builder.submitAsAdmin;
    }

    /**
     * XOR with true flips the flag. The row whose date matches this verse's date is then updated
     * at once. If no row matches, only the in-memory flag changes.
     */
    public void toggleFavorite(final Context context) {
        favorite ^= true;
        saveFavoriteIntoDb(context);
    }

    private void saveFavoriteIntoDb(final Context context) {
        new VerseDbManager(context).updateFavorite(this);
    }

    public void copyToClipboard(final Context context) {
        addClipToBoard(context, createClip(context));
        showClipCopiedMessage(context);
    }

    private ClipData createClip(final Context context) {
        // Content and reference are joined with two HTML line breaks and parsed as HTML, so markup
        // in the content is turned into formatted text before copying.
        final Spanned clipboardText = Html.fromHtml(getContent() + DOUBLE_LINE_BREAK + getReference());
        return ClipData.newPlainText(context.getString(R.string.app_name), clipboardText);
    }

    private void addClipToBoard(final Context context, final ClipData clipContent) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipContent);
    }

    private void showClipCopiedMessage(final Context context) {
        new ToastMessage(context).show(context.getString(R.string.verse_copied_to_clipboard));
    }

    /**
     * An Activity passes itself both as the activity for the image saver and as the context for
     * intents and strings.
     */
    public void shareVerse(final Activity prevActivity) {
        shareVerse(prevActivity, prevActivity);
    }

    /**
     * With a plain context no activity is passed, so downloadImage builds the ImageSaver from the
     * context instead.
     */
    public void shareVerse(final Context context) {
        shareVerse(null, context);
    }

    private void shareVerse(final Activity activity, final Context context) {
        // With no image the text intent goes out immediately. With an image the chooser opens
        // later, from the saver's callback.
        if (image == null) {
            showShareActivity(context, getShareTextIntent(context));
        } else {
            downloadImage(activity, context);
        }
    }

    private void downloadImage(final Activity prevActivity, final Context context) {

        // Runs once the saver reports the stored file, and shares that file together with the same
        // text message.
        ImageSaver.ImageSaved callback = file -> {
            Intent shareIntentWithImage = getShareWithImageIntent(context, file);
            showShareActivity(context, shareIntentWithImage);
        };

        if (prevActivity == null) {
            imageSaver = new ImageSaver(context, callback);
        } else {
            imageSaver = new ImageSaver(prevActivity, callback);
        }
        imageSaver.save(image);
    }

    private void showShareActivity(Context context, Intent sharingIntent) {
        Intent chooser = Intent.createChooser(sharingIntent, context.getString(R.string.verse_share_chooser_title));
        // Needed because the context may not be an Activity, and Android refuses to start an
        // activity from a non-Activity context without a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private Intent getShareTextIntent(Context context) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, createShareMessage(context));
        return sharingIntent;
    }

    private Intent getShareWithImageIntent(final Context context, final File image) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, createShareMessage(context));
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        final Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The read grant on the URI, which also sits in the ClipData, lets the app picked in the
        // chooser open the file.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setClipData(ClipData.newRawUri(context.getString(R.string.app_name), imageUri));
        return sharingIntent;
    }

    private String createShareMessage(final Context context) {
        // The HTML lines are content, reference, app name, download hint and store link. toString
        // on the parsed result drops the markup, so a plain-text message is sent.
        Spanned shareMessage = Html.fromHtml(getContent() + DOUBLE_LINE_BREAK +
                getReference() + DOUBLE_LINE_BREAK +
                context.getString(R.string.app_name) + LINE_BREAK +
                context.getString(R.string.verse_share_download_app_here) + LINE_BREAK +
                context.getString(R.string.link_to_playstore_app_site));
        return shareMessage.toString();
    }

    public Reference splitReference() {
        // Parsed anew on each call. A null reference gives three empty parts.
        return new Reference(reference);
    }

    @Override
    public String toString() {
        // Translation and author are added only when non-empty, and the image only as a server
        // URL. Date, state, favorite and the admin flag are never written. The image source is
        // added whenever an image is set, even if it is still null.
        JsonObject verseJsonObject = new JsonObject();

        verseJsonObject.addProperty(CONTENT, content);
        verseJsonObject.addProperty(REFERENCE, reference);

        if (translation != null && !translation.isEmpty()) {
            verseJsonObject.addProperty(TRANSLATION, translation);
        }

        verseJsonObject.addProperty(AUTHOR_ID, authorId);

        if (author != null && !author.isEmpty()) {
            verseJsonObject.addProperty(AUTHOR, author);
        }

        if (image != null) {
            verseJsonObject.addProperty(IMAGE, createImageUrl());
        }

        if (image != null) {
            verseJsonObject.addProperty(IMAGE_SOURCE, imageSource);
        }

        return verseJsonObject.toString();
    }

    private String createImageUrl() {
        if (image == null) {
            return null;
        }

        if (isImageUploadedOnServer()) {
            return image;
        }

        String[] imageParts = Uri.parse(image).getPath().split("/");

        String fileName = imageParts[imageParts.length - 1];

        return submitAsAdmin ? ADMIN_DIRECTORY + fileName : SUBMIT_DIRECTORY + fileName;
    }

    private boolean isImageUploadedOnServer() {
        return image.contains(ADMIN_DIRECTORY) || image.contains(SUBMIT_DIRECTORY);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public String getReference() {
        return reference;
    }

    public String getImage() {
        return image;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public int getState() {
        return state;
    }

    public String getTranslation() {
        return translation;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSubmitAsAdmin() {
        return submitAsAdmin;
    }

    /**
     * True when there is no image or it is already a server URL. False means the image is a local
     * URI.
     */
    public boolean isImageNoUri() {
        return image == null || image.contains(ADMIN_DIRECTORY) ||image.contains(SUBMIT_DIRECTORY);
    }

    /**
     * Any field not set keeps its default of null, 0 or false, and there is no setter for the
     * image source.
     */
    public static class VerseBuilder {
        private String date;
        private String content;
        private String reference;
        private String image;
        private int state;
        private String translation;
        private String author;
        private String authorId;
        private boolean favorite;
        private boolean submitAsAdmin;

        public VerseBuilder date(final String date) {
            this.date = date;
            return this;
        }

        public VerseBuilder content(final String content) {
            this.content = content;
            return this;
        }

        public VerseBuilder reference(final String reference) {
            this.reference = reference;
            return this;
        }

        public VerseBuilder image(final String image) {
            this.image = image;
            return this;
        }

        public VerseBuilder state(final int state) {
            this.state = state;
            return this;
        }

        public VerseBuilder translation(final String translation) {
            this.translation = translation;
            return this;
        }

        public VerseBuilder author(final String author) {
            this.author = author;
            return this;
        }

        public VerseBuilder authorId(final String authorId) {
            this.authorId = authorId;
            return this;
        }

        public VerseBuilder favorite(final boolean favorite) {
            this.favorite = favorite;
            return this;
        }

        public VerseBuilder submitAsAdmin(final boolean submitAsAdmin) {
            this.submitAsAdmin = submitAsAdmin;
            return this;
        }

        public Verse build() {
            return new Verse(this);
        }
    }
}
