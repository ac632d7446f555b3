/*
 * Entry of the user's record lists; Gson fills both fields by name when a user is read from a
 * server reply or from preferences.
 */
package com.alvinor.slitherlink.model;

/**
 * The best time in seconds of one solved level.
 */
public class LevelSolveRecord {
    private Integer level;
    public Integer finishedTime;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Integer finishedTime) {
        this.finishedTime = finishedTime;
    }
}
