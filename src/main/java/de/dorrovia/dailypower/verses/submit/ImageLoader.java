package de.dorrovia.dailypower.verses.submit;

import android.content.Context;
import android.net.Uri;

/**
 * A source of pictures for the image chooser. loadImages only starts a request and returns.
 * Results go to the loader's ImageLoaderListener. The other methods supply the chooser's search
 * hint and its footer text, link and logo.
 */
public interface ImageLoader {

    /**
     * Load images from webserver.
     * @param searchQuery Query to search images after.
     * @param page Page to load images from.
     */
    void loadImages(String searchQuery, int page);


    /**
     * Get Hint for the search View in the image chooser.
     * @param context Context to get internationalized ressources.
     * @return Hint for search View.
     */
    String getSearchHint(Context context);

    /**
     * Get Description for footer in image chooser.
     * @param context Context to get internationalized ressources.
     * @return Description for footer.
     */
    String getProviderDescription(Context context);

    /**
     * Get URI for Link in footer and ImageView.
     * @param context Context to get ressources.
     * @return Uri with webLink to website.
     */
    Uri getProviderLink(Context context);

    /**
     * Get image resource for ImageView in the footer.
     * @return drawable resoure for ImageView in the footer.
     */
    int getProviderLogo();
}
