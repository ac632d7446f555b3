package com.alvinor.slitherlink.service;

import android.os.Handler;
import android.os.Looper;

import com.alvinor.slitherlink.util.GsonUtil;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GameApiServiceUtil {
    /**
     * The server's address comes from the system property slitherlink.server, by default this
     * machine. Callbacks are delivered on the main thread, where they show dialogs.
     */
    public static GameApiService getGameApiService() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("slitherlink.server", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getGson()))
                .callbackExecutor(mainHandler::post)
                .build()
                .create(GameApiService.class);
    }
}
