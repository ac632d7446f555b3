/*
 * Holds one finished game as it waits for upload: who won, which difficulty and level, and the
 * time taken. ApplicationUtil keeps a list of these in preferences as JSON. The four fields line
 * up with the parameters of saveSolveRecord, apart from game.
 */
package com.alvinor.slitherlink.model;

/**
 * A won game waiting in the queue to be sent to the server.
 */
public class LevelGameRecord {
    public String userId;
    public String difficulty;
    public Integer level;
    public Integer finishedTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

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
