package de.dorrovia.dailypower.fragments.submit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.verses.submit.ImageLoader;

import java.util.List;

/**
 * Pages of the image provider pager. Each page shows the logo and the description of one image
 * provider, in the order of the given list.
 */
public class ImageViewPagerAdapter extends
        RecyclerView.Adapter<ImageViewPagerAdapter.ImageProviderViewHolder> {

    private final List<ImageLoader> imageLoaders;
    private OnItemClickListener onItemClickListener;

    /**
     * The list is stored as given, so the page positions match the list indexes.
     */
    ImageViewPagerAdapter(List<ImageLoader> imageLoaders) {
        this.imageLoaders = imageLoaders;
    }

    /**
     * @param onItemClickListener called with the provider of a tapped page
     */
    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ImageProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View root = inflater.inflate(R.layout.item_image_provider, parent, false);

        return new ImageProviderViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageProviderViewHolder holder, int position) {
        ImageLoader imageLoader = imageLoaders.get(position);
        holder.setImageLoader(imageLoader);
        holder.itemView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, imageLoader);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imageLoaders.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ImageLoader item);
    }

    /**
     * Holds the logo and the description of one provider.
     */
    static class ImageProviderViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivLogo;
        private final TextView tvDescription;

        ImageProviderViewHolder(View itemView) {
            super(itemView);

            ivLogo = itemView.findViewById(R.id.image_provider_iv_logo);
            tvDescription = itemView.findViewById(R.id.image_provider_tv_description);
        }

        void setImageLoader(ImageLoader imageLoader) {
            Context context = itemView.getContext();
            String description = imageLoader.getProviderDescription(context);

            ivLogo.setImageResource(imageLoader.getProviderLogo());
            ivLogo.setContentDescription(description);
            tvDescription.setText(description);
        }
    }
}
