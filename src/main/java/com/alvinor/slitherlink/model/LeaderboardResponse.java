/*
 * Body of the leaderboard reply; Gson fills leaderboard from the JSON key of that name.
 */
package com.alvinor.slitherlink.model;

public class LeaderboardResponse {
    private Leaderboard leaderboard;

    public Leaderboard getLeaderboard() {
        return leaderboard;
    }
}
