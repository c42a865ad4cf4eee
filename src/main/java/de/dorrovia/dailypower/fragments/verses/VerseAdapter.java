/*
 * Binds Verse items to verse cards for a LoadingAdapter. Each bind fills the optional header
 * image, the date, content and reference texts, and the favorite, copy and share buttons. The
 * header image loads asynchronously through Picasso, and one external callback can observe the
 * result. While a search is active, the stored query is highlighted with HTML in the content and
 * reference, and the item list is swapped for the filtered list.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerseAdapter extends LoadingAdapter<Verse> implements VerseSearchListener {

    private final Activity activity;
    private final DateManager dateManager;
    private String searchQuery;

    /**
     * When false, cards keep whatever visibility their layout gives the header image and progress
     * bar.
     */
    private final boolean showImages;
    /**
     * Holds one external observer only; each call to addImageLoadedCallback replaces the previous
     * one.
     */
    private Callback imageLoadedCallback;
    /**
     * Read from preferences once, when the adapter is built; it applies to the date, content and
     * reference of every card.
     */
    private final int fontSize;
    /**
     * The most recently bound card's header views. Each Picasso callback updates the views of the
     * card whose load it belongs to.
     */
    private ImageView headerImage;
    private ProgressBar loadingBar;

    /**
     * The views are passed in and captured here, so a load that finishes late still updates the
     * card it was started for, not whichever card was bound last.
     */
    private Callback picassoImageLoaderCallback(ImageView headerImage, ProgressBar loadingBar) {
        return new Callback() {
            @Override
            public void onSuccess() {
                showHeaderImage(headerImage, loadingBar);
                if (imageLoadedCallback != null) {
                    imageLoadedCallback.onSuccess();
                }
            }

            @Override
            public void onError(Exception e) {
                hideHeaderImageAndLoadingBar(headerImage, loadingBar);
                if (imageLoadedCallback != null) {
                    imageLoadedCallback.onError(e);
                }
            }
        };
    }

    VerseAdapter(RecyclerView recyclerView, List<Verse> verseList, Activity activity, boolean showImages) {
        super(recyclerView, verseList, activity);
        this.activity = activity;
        dateManager = new DateManager();
        this.showImages = showImages;

        fontSize = new SharedPreferencesManager(activity).getFontSize();
    }

    void addImageLoadedCallback(Callback callback) {
        this.imageLoadedCallback = callback;
    }

    @Override
    public View initializeViews(@NonNull ItemViewHolder holder) {
        View itemView = holder.getRootView();
        setUpViews(itemView, holder.getItem());
        // Binds the card's views, then returns the card's root view from the inflated layout.
        return itemView.findViewById(R.id.mcv_verse_card_root);
    }

    private void setUpViews(View itemView, Verse verse) {
        setUpHeaderImageView(itemView, verse.getImage());
        setUpTexts(itemView, verse);
        setUpButtons(itemView, verse);
    }

    private void setUpHeaderImageView(View itemView, String imageUrl) {
        if (!showImages) return;

        headerImage = itemView.findViewById(R.id.verse_card_iv_header_image);
        loadingBar = itemView.findViewById(R.id.verse_card_pb_loading);
        handleHeaderImageDisplaying(imageUrl);
    }

    private void handleHeaderImageDisplaying(String imageUrl) {
        // A verse without an image URL hides both the image and the progress bar, so no empty
        // header space remains.
        if (imageUrl == null) {
            hideHeaderImageAndLoadingBar(headerImage, loadingBar);
        } else {
            loadHeaderImage(imageUrl);
        }
    }

    private void loadHeaderImage(String imageUrl) {
        // The progress bar stays visible until the Picasso callback hides it, on success or on
        // error.
        loadingBar.setVisibility(View.VISIBLE);
        Picasso.get()
                .load(imageUrl)
                .into(headerImage, picassoImageLoaderCallback(headerImage, loadingBar));
    }

    private void showHeaderImage(ImageView headerImage, ProgressBar loadingBar) {
        loadingBar.setVisibility(View.GONE);
        headerImage.setVisibility(View.VISIBLE);
    }

    private void hideHeaderImageAndLoadingBar(ImageView headerImage, ProgressBar loadingBar) {
        loadingBar.setVisibility(View.GONE);
        headerImage.setVisibility(View.GONE);
    }

    private void setUpTexts(View itemView, Verse verse) {
        setUpDateText(itemView.findViewById(R.id.verse_card_tv_date), verse.getDate());
        setUpContentText(itemView.findViewById(R.id.verse_card_tv_content), verse.getContent());
        setUpReferenceText(itemView.findViewById(R.id.verse_card_tv_reference), verse.getReference());
    }

    private void setUpDateText(TextView tvDate, String rawDate) {
        tvDate.setText(dateManager.convertExtendedToDisplayableDateString(activity, rawDate));
        tvDate.setTextSize(fontSize);
    }

    private void setUpContentText(TextView tvContent, String rawContent) {
        // Removes exactly one trailing "\r\n", so for example "Text\r\n" becomes "Text".
        if (rawContent.endsWith("\r\n")) rawContent = rawContent.substring(0, rawContent.length() - 2);

        // With no query the text is set as plain text; with a query the highlighted string is HTML
        // and is rendered through Html.fromHtml.
        String content = searchQuery == null ? rawContent : getHighlightedString(searchQuery, rawContent);
        if (searchQuery == null) {
            tvContent.setText(content);
        } else {
            tvContent.setText(Html.fromHtml(content));
        }
        tvContent.setTextSize(fontSize);
    }

    private void setUpReferenceText(TextView tvReference, String rawReference) {
        String reference = searchQuery == null ? rawReference : getHighlightedString(searchQuery, rawReference);
        if (searchQuery == null) {
            tvReference.setText(reference);
        } else {
            tvReference.setText(Html.fromHtml(reference));
        }
        tvReference.setTextSize(fontSize);
    }

    private String getHighlightedString(String searchQuery, String content) {
        // Pattern.quote makes the query match literally, so characters such as "." or "(" are not
        // regex syntax, and the match ignores case.
        Pattern pattern = Pattern.compile("(" + Pattern.quote(searchQuery) + ")", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        // The string resource is a format pattern filled with the color, and each match of the
        // query is replaced with the result.
        return matcher.replaceAll(String.format(activity.getString(R.string.search_highlight_string), getColorAsString()));
    }

    private String getColorAsString() {
        int colorTertiary = MainActivity.getThemeColor(activity, R.attr.colorTertiary); // For highlighting the search query
        // For example 0xFF7D5260 becomes 0x7D5260 and then "#7d5260".
        return "#" + Integer.toHexString(colorTertiary & 0x00ffffff); // Mask out the alpha and convert to hex string
    }

    private void setUpButtons(View itemView, Verse verse) {
        setUpFavoriteButton(itemView, verse);
        setUpShareButtons(itemView, verse);
    }

    private void setUpFavoriteButton(View itemView, Verse verse) {
        MaterialButton ivFavorite = itemView.findViewById(R.id.verse_card_iv_favorite);
        updateFavoriteImage(ivFavorite, verse);
        // The listener is set on each bind, so a recycled card toggles the verse it currently
        // shows.
        ivFavorite.setOnClickListener(v -> toggleFavorite((MaterialButton) v, verse));
    }

    private void toggleFavorite(MaterialButton ivFavorite, Verse verse) {
        verse.toggleFavorite(activity);
        updateFavoriteImage(ivFavorite, verse);
    }

    private void updateFavoriteImage(MaterialButton ivFavorite, Verse verse) {
        ivFavorite.setIconResource(verse.isFavorite() ? R.drawable.verse_ic_favorite : R.drawable.verse_ic_favorite_outline);
    }

    private void setUpShareButtons(View itemView, Verse verse) {
        itemView.findViewById(R.id.verse_card_btn_copy)
                .setOnClickListener(v -> verse.copyToClipboard(activity));
        itemView.findViewById(R.id.verse_card_btn_share)
                .setOnClickListener(v -> verse.shareVerse(activity));
    }

    @Override
    public View inflateLayout(ViewGroup parent) {
        return LayoutInflater.from(activity)
                .inflate(R.layout.verse_card, parent, false);
    }

    /**
     * Storing the query before setItemList means the cards bound for the filtered list already
     * highlight it; the filtered list is returned unchanged.
     */
    @Override
    public List<Verse> onVerseSearchStart(List<Verse> filteredVerses, String searchQuery) {
        this.searchQuery = searchQuery;
        setItemList(filteredVerses);
        return filteredVerses;
    }

    @Override
    public void onVerseSearchStop(List<Verse> allVerses) {
        // Clearing the query before restoring the full list makes those cards render as plain text
        // again.
        searchQuery = null;
        setItemList(allVerses);
    }
}
