package de.dorrovia.dailypower.layout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Picasso;

/**
 * Zooms a thumbnail up to an expanded image view that covers the container, and back down when
 * the expanded image is tapped. The expanded view is expected to be a hidden child of the
 * container that fills it.
 */
public class ZoomImage {

    private final ConstraintLayout container;
    private final long animationDuration;

    public ZoomImage(Context context, ConstraintLayout container) {
        this.container = container;
        this.animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Loads the image into the expanded view and grows it from the thumbnail's place to the size
     * of the container. The thumbnail is hidden meanwhile. Without an image uri, e.g. while the
     * thumbnail only shows a placeholder, nothing happens.
     *
     * @param thumbView the small image that was tapped
     * @param expandedImageView the view that shows the image in full size
     * @param imageUri uri or url of the image, as Picasso loads it
     */
    public void zoomImageToFullSize(ImageView thumbView, ImageView expandedImageView, String imageUri) {
        if (imageUri == null) {
            return;
        }

        Picasso.get().load(imageUri).into(expandedImageView);

        RectF startBounds = new RectF();
        float startScale = calculateStartBounds(thumbView, startBounds);

        // Scaling from the top left corner lets the bounds' left and top values serve as x and y.
        expandedImageView.animate().cancel();
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);
        expandedImageView.setX(startBounds.left);
        expandedImageView.setY(startBounds.top);
        expandedImageView.setScaleX(startScale);
        expandedImageView.setScaleY(startScale);
        expandedImageView.setVisibility(View.VISIBLE);
        thumbView.setAlpha(0f);

        expandedImageView.animate()
                .x(0f)
                .y(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(animationDuration)
                .setInterpolator(new DecelerateInterpolator());

        expandedImageView.setOnClickListener(view -> zoomOut(thumbView, expandedImageView, startBounds, startScale));
    }

    private void zoomOut(ImageView thumbView, ImageView expandedImageView, RectF startBounds, float startScale) {
        expandedImageView.setOnClickListener(null);
        expandedImageView.animate().cancel();
        expandedImageView.animate()
                .x(startBounds.left)
                .y(startBounds.top)
                .scaleX(startScale)
                .scaleY(startScale)
                .setDuration(animationDuration)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    expandedImageView.setVisibility(View.GONE);
                    thumbView.setAlpha(1f);
                });
    }

    /**
     * Fills startBounds with the thumbnail's place relative to the container, widened to the
     * container's aspect ratio so the image does not stretch while it grows. Returns the scale of
     * the expanded view at that place. Without a laid out thumbnail or container, the expanded
     * view starts at full size.
     */
    private float calculateStartBounds(ImageView thumbView, RectF startBounds) {
        Rect thumbRect = new Rect();
        Rect containerRect = new Rect();
        Point containerOffset = new Point();

        if (!thumbView.getGlobalVisibleRect(thumbRect)
                || !container.getGlobalVisibleRect(containerRect, containerOffset)
                || thumbRect.isEmpty() || containerRect.isEmpty()) {
            startBounds.set(0f, 0f, container.getWidth(), container.getHeight());
            return 1f;
        }

        thumbRect.offset(-containerOffset.x, -containerOffset.y);
        containerRect.offset(-containerOffset.x, -containerOffset.y);
        startBounds.set(thumbRect);

        float startScale;
        if ((float) containerRect.width() / containerRect.height()
                > (float) thumbRect.width() / thumbRect.height()) {
            startScale = (float) thumbRect.height() / containerRect.height();
            float deltaWidth = (startScale * containerRect.width() - thumbRect.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) thumbRect.width() / containerRect.width();
            float deltaHeight = (startScale * containerRect.height() - thumbRect.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        return startScale;
    }
}
