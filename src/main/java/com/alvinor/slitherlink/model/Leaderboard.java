/*
 * Holds the leaderboard reply, with one list of rows per board: the four difficulties, today's
 * daily challenge and the daily history. It has only getters, so Gson fills the fields by name
 * from the JSON, and a list missing from the reply stays null.
 */
package com.alvinor.slitherlink.model;

import java.util.List;

public class Leaderboard {
    private List<LevelSolveRecordDetails> easy;
    private List<LevelSolveRecordDetails> normal;
    private List<LevelSolveRecordDetails> hard;
    private List<LevelSolveRecordDetails> extreme;
    private List<LevelSolveRecordDetails> dailyChallenge;
    private List<LevelSolveRecordDetails> dailyChallengeHistory;

    public List<LevelSolveRecordDetails> getEasy() {
        return easy;
    }

    public List<LevelSolveRecordDetails> getNormal() {
        return normal;
    }

    public List<LevelSolveRecordDetails> getHard() {
        return hard;
    }

    public List<LevelSolveRecordDetails> getExtreme() {
        return extreme;
    }

    public List<LevelSolveRecordDetails> getDailyChallenge() {
        return dailyChallenge;
    }

    public List<LevelSolveRecordDetails> getDailyChallengeHistory() {
        return dailyChallengeHistory;
    }
}
