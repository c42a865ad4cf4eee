package de.dorrovia.dailypower.users;

import android.content.Context;
import android.os.Build;

import de.dorrovia.dailypower.appinfo.AppInfo;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import java.util.Date;
import java.util.TimeZone;

/**
 * Possible fields of a User:
 * - username: Username
 * - androidVersion: Android Version of the mobile device
 * - appVersion: App Version Code (not name)
 * - beta: True if the App is a Beta version and false if it is a release version
 * - timezone: Valide time zone id (e.g. "Europe/Berlin")
 * - token: Firebase token
 * - translation: The translation code of the user
 */

public class User {

    /**
     * lastChange is never assigned in this class, so a User built locally has it null.
     */
    private String username;
    private String token;
    private int appVersion;
    private Date lastChange;
    private String timezone;
    private boolean admin;
    private boolean beta;
    private String translation;
    private String androidVersion;

    /**
     * UserClient calls this with a freshly fetched Firebase token instead of the stored one.
     */
    User(Context context, String token) {
        this.token = token;
        setUpFields(context);
    }

    /**
     * Uses the token already saved in shared preferences.
     */
    public User(Context context) {
        SharedPreferencesManager spManager = new SharedPreferencesManager(context);
        this.token = spManager.getToken();
        setUpFields(context);
    }

    /**
     * Records the device state at construction time. For example, timezone is the current default
     * zone id such as "Europe/Berlin", and androidVersion is the release string.
     */
    private void setUpFields(Context context) {
        AppInfo appInfo = new AppInfo(context);
        SharedPreferencesManager spManager = new SharedPreferencesManager(context);

        this.username = spManager.getUsername();
        this.appVersion = appInfo.getAppVersion();
        this.timezone = TimeZone.getDefault().getID();
        this.beta = appInfo.isAppBeta();
        this.translation = spManager.getTranslationCode();
        this.androidVersion = Build.VERSION.RELEASE;
        // The admin flag comes from local preferences, not from the server.
        this.admin = spManager.isAdmin();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isBeta() {
        return beta;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }
}
