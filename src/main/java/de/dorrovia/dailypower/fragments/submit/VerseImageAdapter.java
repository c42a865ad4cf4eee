/*
 * Shows verse images in a staggered grid. Each preview is loaded with Picasso and scaled to just
 * under half the display width while keeping its aspect ratio. The base loading adapter holds the
 * item list and the loading state. This class supplies the item layout and binds the image. It
 * also adds a scroll listener that asks for more items when the user scrolls down near the end.
 * The recycler view has to use a StaggeredGridLayoutManager, because the scroll listener casts its
 * layout manager to that type.
 */
package de.dorrovia.dailypower.fragments.submit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.verses.submit.VerseImage;

import java.util.List;

public class VerseImageAdapter
        extends LoadingAdapter<VerseImage> {

    /**
     * Used both to inflate item layouts and to read the display size.
     */
    private final Activity activity;


    VerseImageAdapter(
            RecyclerView recyclerView,
            List<VerseImage> verseImages,
            Activity activity) {
        super(recyclerView, verseImages, activity);
        this.activity = activity;
    }

    @Override
    public View initializeViews(ItemViewHolder itemViewHolder) {
        // Binds the preview image, then returns that same image view to the base class.
        View rootView = itemViewHolder.getRootView();
        setUpViews(rootView, itemViewHolder.getItem());
        return rootView.findViewById(R.id.iv_verse_image);
    }

    private void setUpViews(View rootView, VerseImage item) {
        ImageView imageView = rootView.findViewById(R.id.iv_verse_image);
        Picasso
                .get()
                .load(item.getPreviewUrl())
                .placeholder(R.drawable.placeholder_image)
                .transform(new Transformation() {
                    int newWidth;
                    int newHeight;

                    @Override
                    public Bitmap transform(Bitmap source) {
                        int displayWidth = getDisplayWidth();
                        // The target width is half the display minus a twentieth: for a 1080 px
                        // display, 540 - 54 = 486 px.
                        newWidth = displayWidth / 2 - displayWidth / 20;
                        // Height follows the same ratio: a 972 x 600 source gives factor 0.5 and a
                        // 486 x 300 result.
                        float scaleFactor = (float) newWidth / source.getWidth();
                        newHeight = (int) (source.getHeight() * scaleFactor);
                        Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
                        // Picasso expects the source to be recycled when a different bitmap is
                        // returned. createScaledBitmap can hand back the source itself when the
                        // size is unchanged, and that bitmap must not be recycled.
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }

                    @Override
                    public String key() {
                        // Picasso caches transformed images by this key, so it carries the last
                        // computed size; before the first transform both fields are 0.
                        return "scaleRespectRatio" + newWidth + newHeight;
                    }
                })
                .into(imageView);
    }

    private int getDisplayWidth() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Returns 0 when the window service is unavailable.
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
            return size.x;
        }
        return 0;
    }

    @Override
    protected void configureScrollListener(RecyclerView recyclerView) {
        final StaggeredGridLayoutManager layoutManager =
                (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // Reads the last visible position of the first span only.
                    setLastVisibleItem(layoutManager.findLastVisibleItemPositions(null)[0]);
                    if (!isLoading() && !isError() && !getItemList().isEmpty()) {
                        // Counts the items left after the last visible one: with 20 items and
                        // position 17 visible, 3 remain, and that count is compared with
                        // THRESHOLD.
                        if (getItemList().size() - getLastVisibleItem() <= THRESHOLD) {
                            // Only downward scrolls trigger a load.
                            if (dy > 0 && onLoadMoreListener != null) {
                                shouldLoadMore();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public View inflateLayout(ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(R.layout.verse_image, parent, false);
    }
}
