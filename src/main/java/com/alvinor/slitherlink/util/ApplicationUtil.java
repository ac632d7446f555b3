/*
 * Keeps the device's own state in one private SharedPreferences file, each object stored as a JSON
 * string through the shared Gson. Every write uses commit, so the value is on disk when the method
 * returns. getTodayId turns the clock into the day number used for daily levels.
 */
package com.alvinor.slitherlink.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvinor.slitherlink.model.LevelGameRecord;
import com.alvinor.slitherlink.model.User;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The user, the queue of wins not yet sent and the rate-us flag, kept as JSON in the app's
 * preferences.
 */
public class ApplicationUtil {
    private static final String PREFERENCES = "com.alvinor.slitherlink";
    private static final String USER = "user";
    private static final String PENDING_SUBMISSION = "pending_submission";
    private static final String RATE_US_SHOWN = "rate_us_shown";
    // 2021-03-07 00:00 UTC, the day of daily level 1
    private static final long FIRST_DAY = 1615075200000L;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static User getUser(Context context) {
        // With nothing stored, getString gives null and Gson returns null, so callers get null
        // until a user is saved.
        return GsonUtil.getGson().fromJson(preferences(context).getString(USER, null), User.class);
    }

    public static void saveUser(Context context, User user) {
        preferences(context).edit().putString(USER, GsonUtil.getGson().toJson(user)).commit();
    }

    public static void clearUser(Context context) {
        preferences(context).edit().remove(USER).commit();
    }

    public static List<LevelGameRecord> getPendingSubmission(Context context) {
        // Gives null rather than an empty list when nothing has been queued; the TypeToken keeps
        // the element type, so the entries come back as LevelGameRecord.
        return GsonUtil.getGson().fromJson(preferences(context).getString(PENDING_SUBMISSION, null),
                new TypeToken<List<LevelGameRecord>>() {}.getType());
    }

    public static void savePendingSubmission(Context context, List<LevelGameRecord> pendingSubmission) {
        preferences(context).edit().putString(PENDING_SUBMISSION, GsonUtil.getGson().toJson(pendingSubmission)).commit();
    }

    public static boolean haveEverShowRateUs(Context context) {
        return preferences(context).getBoolean(RATE_US_SHOWN, false);
    }

    public static void markShownRateUs(Context context) {
        preferences(context).edit().putBoolean(RATE_US_SHOWN, true).commit();
    }

    /**
     * Whole UTC days since 2021-03-07, plus one: that day is daily level 1.
     */
    public static int getTodayId() {
        // Whole days are counted from epoch milliseconds, so they are UTC days. Example: 36 hours
        // after FIRST_DAY, 129600000 / 86400000 is 1, so the id is 2. The division truncates
        // toward zero, so a clock less than one day before FIRST_DAY also gives 1.
        return (int) ((System.currentTimeMillis() - FIRST_DAY) / 86400000L) + 1;
    }
}
