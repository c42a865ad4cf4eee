package de.dorrovia.dailypower.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import de.dorrovia.dailypower.BuildConfig;

import java.util.Locale;

/**
 * Version data of the installed app, read from the package manager. BuildConfig carries the same
 * values and is used when the package info cannot be read.
 */
public class AppInfo {

    /**
     * A beta build carries this marker in its version name, e.g. "1.9.11-beta".
     */
    private static final String BETA_MARKER = "beta";

    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * The version code, e.g. 1991. This is the number compared with the server's latest version.
     */
    public int getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return BuildConfig.VERSION_CODE;
        }
        return (int) PackageInfoCompat.getLongVersionCode(packageInfo);
    }

    /**
     * The version name shown to the user, e.g. "1.9.10".
     */
    public String getAppVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null || packageInfo.versionName == null) {
            return BuildConfig.VERSION_NAME;
        }
        return packageInfo.versionName;
    }

    public boolean isAppBeta() {
        return getAppVersionName().toLowerCase(Locale.ROOT).contains(BETA_MARKER);
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
