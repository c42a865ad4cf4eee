package de.dorrovia.dailypower.fragments.submit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.ToastMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the image given as Uri in "IMAGE_TO_CROP" to a centered landscape frame of 16:9 and shows
 * the result. On confirm the cropped image is written as JPEG into the cache directory and its
 * path is returned in "CROPPED_IMAGE_TO_UPLOAD" with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final float ASPECT_RATIO = 16f / 9f;
    /**
     * Larger images are decoded with a smaller sample size, so the bitmap stays small in memory.
     */
    private static final int MAX_IMAGE_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;

    private Bitmap croppedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Bitmap image = loadImage(IntentCompat.getParcelableExtra(getIntent(), "IMAGE_TO_CROP", Uri.class));
        if (image == null) {
            showToastMessage(getString(R.string.crop_image_failed));
            cancel();
            return;
        }
        croppedImage = cropToAspectRatio(image);

        setUpLayout();
    }

    private void setUpLayout() {
        ImageView ivImage = findViewById(R.id.crop_iv_image);
        ivImage.setImageBitmap(croppedImage);
        findViewById(R.id.crop_btn_cancel).setOnClickListener(v -> cancel());
        findViewById(R.id.crop_btn_confirm).setOnClickListener(v -> confirm());
    }

    /**
     * Decodes the image in two passes: the first reads only the size to pick the sample size.
     *
     * @param imageUri the image to decode, may be null
     * @return the decoded image, or null if it can not be read
     */
    private Bitmap loadImage(Uri imageUri) {
        if (imageUri == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeImage(imageUri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inSampleSize = calculateSampleSize(Math.max(options.outWidth, options.outHeight));
        options.inJustDecodeBounds = false;
        return decodeImage(imageUri, options);
    }

    private Bitmap decodeImage(Uri imageUri, BitmapFactory.Options options) {
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException | SecurityException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Powers of two only, as BitmapFactory rounds other values down. For example, a long side of
     * 5000 gives 4, which decodes it to 1250.
     */
    private int calculateSampleSize(int longestSide) {
        int sampleSize = 1;
        while (longestSide / sampleSize > MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Cuts the largest centered area with the aspect ratio out of the image. A wider image loses
     * its left and right edges, a higher one its top and bottom.
     */
    private Bitmap cropToAspectRatio(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int cropWidth = width;
        int cropHeight = Math.max(1, Math.round(width / ASPECT_RATIO));
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.max(1, Math.min(width, Math.round(height * ASPECT_RATIO)));
        }

        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        Bitmap cropped = Bitmap.createBitmap(image, left, top, cropWidth, cropHeight);
        // createBitmap returns the source itself when the area covers the whole image.
        if (cropped != image) {
            image.recycle();
        }
        return cropped;
    }

    private void confirm() {
        try {
            File croppedFile = saveCroppedImage();
            Intent result = new Intent();
            result.putExtra("CROPPED_IMAGE_TO_UPLOAD", croppedFile.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException exception) {
            exception.printStackTrace();
            showToastMessage(getString(R.string.crop_image_failed));
        }
    }

    /**
     * Every crop gets its own file name, so an image view never shows a cached earlier crop and
     * the uploaded file name differs for every image.
     */
    private File saveCroppedImage() throws IOException {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            if (!croppedImage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream)) {
                throw new IOException("Could not write " + file.getName());
            }
        }
        return file;
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showToastMessage(String message) {
        new ToastMessage(this).show(message);
    }
}
