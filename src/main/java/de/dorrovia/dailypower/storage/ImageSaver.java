/*
 * Downloads an image from a URL with Picasso, writes it as a JPEG into the app's cache directory
 * and passes the file to an optional callback. save keeps the saver in a static field and starts
 * the load. Picasso then calls onPrepareLoad, which shows a loading dialog, and later either
 * onBitmapLoaded or onBitmapFailed, each of which clears the static field and cancels the dialog.
 * Errors in loading or writing are only printed, so the callback runs only after a successful
 * write.
 */
package de.dorrovia.dailypower.storage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver implements Target {

    /**
     * Picasso holds its targets weakly, so the saver whose image is loading is kept here until it
     * is called, also when its caller, such as a receiver's verse, is gone.
     */
    private static ImageSaver loading;

    private final Context context;
    private final LoadingDialog loadingDialog;
    private final ImageSaved imageSaved;

    public ImageSaver(Context context, ImageSaved imageSaved) {
        this.context = context;
        this.loadingDialog = new LoadingDialog(context);
        this.imageSaved = imageSaved;
    }

    /**
     * When the argument is typed as an Activity, this overload is chosen, so LoadingDialog
     * receives the Activity type. Otherwise it sets the same three fields as the Context
     * constructor.
     */
    public ImageSaver(Activity context, ImageSaved imageSaved) {
        this.context = context;
        this.loadingDialog = new LoadingDialog(context);
        this.imageSaved = imageSaved;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Clearing the static reference here releases the saver once its load has ended, whichever
        // way it ended.
        loading = null;
        loadingDialog.cancel();
        try {
            File file = saveImage(bitmap);

            if (imageSaved != null) {
                imageSaved.onImageSaved(file);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        loading = null;
        loadingDialog.cancel();
        e.printStackTrace();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        loadingDialog.show(context.getString(R.string.submit_loading_image_title));
    }

    private File saveImage(Bitmap bitmap) throws IOException {
        // The name comes from the bitmap's hash code: a hash of 12345 gives cache/12345.jpg.
        final String fileName = bitmap.hashCode() + ".jpg";
        final File file = new File(context.getCacheDir().getAbsolutePath() + "/" + fileName);

        // An existing file of that name, e.g. from an earlier run, is written over.
        final FileOutputStream fileOutputStream = new FileOutputStream(file);
        // Quality 100 is the highest JPEG quality, so the file keeps as much detail as the format
        // allows.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        fileOutputStream.close();
        return file;
    }

    public ImageSaver save(String url) {
        // Only one saver is held at a time. A second save that starts before the first finishes
        // replaces this reference.
        loading = this;
        Picasso.get().load(url).into(this);
        return this;
    }

    public interface ImageSaved {
        void onImageSaved(File image);
    }
}
