/*
 * Declares the game server's HTTP calls for Retrofit, and GameApiServiceUtil builds the
 * implementation. Every call sends a game parameter. All parameters travel in the query string,
 * POST calls included, with no request body. Creating, downloading, renaming, passcode creation
 * and lookup, and saving a record all reply with a UserResponse, so each returns the server's
 * current user. The level calls reply with a list of levels, even when only one level is asked
 * for.
 */
package com.alvinor.slitherlink.service;

import com.alvinor.slitherlink.model.LeaderboardResponse;
import com.alvinor.slitherlink.model.LevelDataResponse;
import com.alvinor.slitherlink.model.UserResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The game server's calls. An unknown user or passcode comes back non-2xx with status "-1".
 */
public interface GameApiService {
    @POST("user")
    Call<UserResponse> createUser(@Query("game") String game);

    @GET("user")
    Call<UserResponse> downloadUser(@Query("userId") String userId, @Query("game") String game);

    @GET("level/list")
    Call<LevelDataResponse> getListLevelData(@Query("userId") String userId, @Query("game") String game, @Query("todayId") int todayId);

    @GET("level/daily")
    Call<LevelDataResponse> getDailyLevelData(@Query("game") String game, @Query("todayId") int todayId);

    @GET("level")
    Call<LevelDataResponse> getLevelData(@Query("difficulty") String difficulty, @Query("level") int level, @Query("game") String game);

    /**
     * Retrofit leaves a null Integer parameter out of the query.
     */
    @POST("record")
    Call<UserResponse> saveSolveRecord(@Query("userId") String userId, @Query("difficulty") String difficulty,
                                       @Query("level") Integer level, @Query("finishedTime") Integer finishedTime,
                                       @Query("game") String game);

    @GET("leaderboard")
    Call<LeaderboardResponse> getLeaderboard(@Query("game") String game, @Query("todayId") int todayId);

    @POST("user/name")
    Call<UserResponse> updateUsername(@Query("userId") String userId, @Query("userName") String userName, @Query("game") String game);

    @POST("user/passcode")
    Call<UserResponse> createPasscode(@Query("userId") String userId, @Query("game") String game);

    @GET("user/passcode")
    Call<UserResponse> loadUserByPassword(@Query("passcode") String passcode, @Query("game") String game);
}
