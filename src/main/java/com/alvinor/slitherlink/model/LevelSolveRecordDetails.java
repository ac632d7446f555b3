package com.alvinor.slitherlink.model;

/**
 * One leaderboard row: a user with a level (the highest unlocked, or a daily level) and a time.
 */
public class LevelSolveRecordDetails {
    private String userId;
    private String username;
    private Integer level;
    private Integer finishedTime;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getFinishedTime() {
        return finishedTime;
    }
}
