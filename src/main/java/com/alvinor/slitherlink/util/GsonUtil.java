/*
 * One Gson instance is shared by the database, the preferences and Retrofit, so all three read and
 * write JSON the same way.
 */
package com.alvinor.slitherlink.util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
