package de.dorrovia.dailypower.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dorrovia.dailypower.R;

import java.util.List;

/**
 * Implements a Class which adds an additional ViewHolder at the bottom (type 1)
 * in order to be able to show a loading icon when more items are about to be loaded.
 * <p>
 * To use this adapter listen to the OnLoadMoreLister which triggers when more items shall be loaded.
 * If loading was not successful an error view can be shown. The error view allows the user to trigger
 * the loading process again.
 *
 * @param <T> Generic type of items which are used in the adapter.
 */
public abstract class LoadingAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The loading/error footer is stored as a null entry at the end of the list, so real items
     * must never be null.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;

    /**
     * Loading starts once the last visible position is within THRESHOLD of the list size. For
     * example, with 20 items and last visible position 15, 20 - 15 = 5 triggers loading.
     */
    protected final int THRESHOLD = 5;
    private int lastAnimatedPosition = -1;

    protected OnLoadMoreListener onLoadMoreListener;
    private RetryLoadingListener retryLoading;

    private List<T> itemList;
    private OnItemClickListener<T> onItemClickListener;

    private final Activity activity;

    private int lastVisibleItem;
    private boolean isLoading;
    private boolean isError;
    private String errorMessage;

    /**
     * The list must be mutable because the footer is added to it and removed from it in place.
     */
    public LoadingAdapter(RecyclerView recyclerView, @NonNull List<T> itemList, Activity activity) {
        this.itemList = itemList;
        this.activity = activity;
        configureScrollListener(recyclerView);
    }

    protected void setItemList(List<T> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    /**
     * Check if the user has scrolled to the bottom of the list in order to trigger the onLoadMoreListener.
     *
     * @param recyclerView to get the underground LinearLayoutManager
     */
    protected void configureScrollListener(RecyclerView recyclerView) {
        // The layout manager must be a LinearLayoutManager or the cast throws. A null manager
        // means loading is never triggered by scrolling.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (linearLayoutManager != null) {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Loading is triggered only by downward scrolling of a non-empty list. A
                    // pending load or a shown error suppresses it until setIsLoading runs again.
                    if (!isLoading &&
                            !isError &&
                            !itemList.isEmpty() &&
                            itemList.size() - lastVisibleItem <= THRESHOLD &&
                            dy > 0 &&
                            onLoadMoreListener != null) {
                        shouldLoadMore();
                    }
                }
            }
        });
    }

    /**
     * Called in order to load further items
     */
    protected void shouldLoadMore() {
        // The loading flag is set before the listener is called, so later scroll events in the
        // meantime do not start a second load.
        setIsLoading();
        onLoadMoreListener.onLoadMore();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to the footer view type. Any other entry maps to a regular item.
        return itemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View rootView = inflateLayout(parent);
            return new ItemViewHolder(rootView);
        } else {
            final View loadingView =
                    LayoutInflater.from(activity).inflate(R.layout.item_loading_with_error, parent, false);
            return new LoadingViewHolder(loadingView);
        }
    }

    /**
     * Inflates the layout for the RecyclerView items
     *
     * @param parent container for the view
     * @return inflated layout
     */
    public abstract View inflateLayout(ViewGroup parent);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingAdapter.ItemViewHolder) {
            handleItem((ItemViewHolder) holder, position);
        } else if (holder instanceof LoadingAdapter.LoadingViewHolder) {
            handleLoadingItem((LoadingViewHolder) holder);
        }
    }

    /**
     * Initializes the Views of the underground layout file, e.g. TextViews or ImageViews.
     *
     * @param itemViewHolder which contains the root view only
     * @return root view
     */
    public abstract View initializeViews(ItemViewHolder itemViewHolder);

    private void handleItem(ItemViewHolder holder, int position) {
        holder.setItem(itemList.get(position));
        // initializeViews must return the view that receives the fade-in.
        startAnimation(initializeViews(holder), position);
    }

    private void startAnimation(View view, int position) {
        // Each position fades in only the first time it is passed going down. Scrolling back up
        // shows items without animation, and the marker is not reset when the list is replaced.
        if (position > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            lastAnimatedPosition = position;
        }
    }

    private void handleLoadingItem(LoadingViewHolder holder) {
        holder.setDisplayViews(isLoading);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return itemList == null ? 0 : itemList.size();
    }

    /**
     * Changes the state into the loading state.
     * When called a loading item is added to the bottom.
     */
    public void setIsLoading() {
        // Any existing footer is removed first, so the list never ends with two nulls.
        removeLoadingItemIfPresent();
        this.isLoading = true;
        this.isError = false;
        addLoadingItem();
    }

    private void addLoadingItem() {
        itemList.add(null);
        notifyItemInserted(itemList.size() - 1);
    }

    /**
     * Remove loading item at the bottom, if present.
     */
    public void removeLoadingItemIfPresent() {
        if (!itemList.isEmpty() && itemList.get(itemList.size() - 1) == null) {
            removeLoadingItem();
        }
    }

    private void removeLoadingItem() {
        itemList.remove(itemList.size() - 1);
        // After removal, the old last index equals the new size.
        notifyItemRemoved(itemList.size());
    }

    /**
     * Changes the state into the success state when the items are loaded.
     */
    public void loadingSuccessful() {
        // The footer is left in place. It goes away only through removeLoadingItemIfPresent or by
        // replacing the list.
        this.isError = false;
        this.isLoading = false;
    }

    /**
     * Removes the loading item when loading has failed.
     */
    public void loadingFailed() {
        this.isLoading = false;
        removeLoadingItemIfPresent();
    }

    /**
     * Shows an error view at the bottom (if list not empty) instead of the loading view
     * with the given error message and a retry button.
     *
     * @param message which is shown to the user
     */
    public void loadingFailedShowError(String message) {
        // With an empty list no footer is added, so the message is not shown. The error flag still
        // stops scroll loading until setIsLoading clears it.
        this.isError = true;
        this.isLoading = false;
        this.errorMessage = message;
        removeLoadingItemIfPresent();
        if (!itemList.isEmpty()) {
            addLoadingItem();
        }
    }

    /**
     * Register listener which is called when the user wants to load more data by scrolling to the bottom.
     *
     * @param listener to be notified
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    /**
     * Register listener which is called when a item is clicked.
     *
     * @param itemClickListener to be notified
     */
    public void setOnItemClickListener(OnItemClickListener<T> itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    /**
     * Is invoked when the retry button of the error view is pressed.
     *
     * @param retryLoading listener
     */
    public void setRetryLoadingListener(RetryLoadingListener retryLoading) {
        this.retryLoading = retryLoading;
    }

    protected int getLastVisibleItem() {
        return lastVisibleItem;
    }

    protected void setLastVisibleItem(int lastVisibleItem) {
        this.lastVisibleItem = lastVisibleItem;
    }

    protected boolean isLoading() {
        return isLoading;
    }

    protected boolean isError() {
        return isError;
    }

    protected List<T> getItemList() {
        return itemList;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private T item;

        private ItemViewHolder(@NonNull View rootView) {
            super(rootView);
            this.rootView = rootView;
            // The listener is looked up at click time and receives the item from the most recent
            // bind.
            this.rootView.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, item);
                }
            });
        }

        private void setItem(T item) {
            this.item = item;
        }

        public T getItem() {
            return item;
        }

        public View getRootView() {
            return rootView;
        }

    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ProgressBar progressBar;
        private final LinearLayout llError;
        private final TextView tvErrorMessage;

        private LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pb_item_loading);
            llError = view.findViewById(R.id.ll_error_load_more);
            final ImageButton ibRetry = view.findViewById(R.id.ib_error_retry_load_more);
            tvErrorMessage = itemView.findViewById(R.id.tv_error_message_load_more);

            llError.setOnClickListener(this);
            ibRetry.setOnClickListener(this);
        }

        /**
         * The footer shows the progress bar while loading and otherwise shows the error row with
         * the last error message.
         */
        void setDisplayViews(boolean isLoading) {
            if (isLoading) {
                progressBar.setVisibility(View.VISIBLE);
                llError.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                llError.setVisibility(View.VISIBLE);
                tvErrorMessage.setText(errorMessage);
            }
        }

        @Override
        public void onClick(View v) {
            // Requires a RetryLoadingListener to be registered before the error footer can be
            // clicked.
            retryLoading.onRetryClicked();
        }
    }

    /**
     * Called when the user scrolls near the bottom and additional content should be loaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Called when a item was clicked.
     *
     * @param <T> type of the item
     */
    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item);
    }

}
