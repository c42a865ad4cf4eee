/*
 * Holds the admin statistics returned by the info endpoint, split into verse counts and user
 * counts, and exposes them only through getters with no setters.
 */
package de.dorrovia.dailypower.admin;

/**
 * Gson, from the converter in AdminApiClient, fills these fields by their own names, so JSON keys
 * must match the camelCase field names; the snake_case constructor parameter names do not affect
 * parsing.
 */
public class AdminInfo {

    // verses
    private final int remainingVerses;
    /**
     * nextDate and mostUsedAndroidVersion stay as the strings received; no parsing happens here.
     */
    private final String nextDate;
    private final int versesTotalAmount;
    private final int amountUserSubmittedVerses;
    private final int amountVersesWithImage;
    private final int amountCurrentlySubmittedVerses;

    // users
    private final int amountCurrentInstalls;
    private final int amountBetaUsers;
    private final int amountLatestVersion;
    private final int amountAllTimeInstalls;
    private final String mostUsedAndroidVersion;


    /**
     * Assigns each argument to its field in the same order, mapping snake_case names onto
     * camelCase fields, with no validation.
     */
    public AdminInfo(
            int remainingVerses,
            String nextDate,
            int verses_total_amount,
            int amount_user_submitted_verses,
            int amount_verses_with_image,
            int amount_currently_submitted_verses,
            int amount_current_installs,
            int amount_beta_users,
            int amount_latest_version,
            int amount_all_time_installs,
            String most_used_android_version
    ) {
        this.remainingVerses = remainingVerses;
        this.nextDate = nextDate;
        this.versesTotalAmount = verses_total_amount;
        this.amountUserSubmittedVerses = amount_user_submitted_verses;
        this.amountVersesWithImage = amount_verses_with_image;
        this.amountCurrentlySubmittedVerses = amount_currently_submitted_verses;
        this.amountCurrentInstalls = amount_current_installs;
        this.amountBetaUsers = amount_beta_users;
        this.amountLatestVersion = amount_latest_version;
        this.amountAllTimeInstalls = amount_all_time_installs;
        this.mostUsedAndroidVersion = most_used_android_version;
    }

    /**
     * Like every int getter here, yields 0 if the response lacked the key, since Gson leaves
     * missing fields at their defaults.
     */
    public int getRemainingVerses() {
        return remainingVerses;
    }

    /**
     * May return null when the key is absent from the response.
     */
    public String getNextDate() {
        return nextDate;
    }

    public int getVersesTotalAmount() {
        return versesTotalAmount;
    }

    public int getAmountUserSubmittedVerses() {
        return amountUserSubmittedVerses;
    }

    public int getAmountVersesWithImage() {
        return amountVersesWithImage;
    }

    public int getAmountCurrentlySubmittedVerses() {
        return amountCurrentlySubmittedVerses;
    }

    public int getAmountCurrentInstalls() {
        return amountCurrentInstalls;
    }

    public int getAmountBetaUsers() {
        return amountBetaUsers;
    }

    public int getAmountLatestVersion() {
        return amountLatestVersion;
    }

    public int getAmountAllTimeInstalls() {
        return amountAllTimeInstalls;
    }

    public String getMostUsedAndroidVersion() {
        return mostUsedAndroidVersion;
    }

}
