/*
 * Holds everything a game needs to resume. LevelGameDbHelper stores the whole object as one JSON
 * row keyed by its difficulty and level, so both must be set before saving, and a later save
 * replaces the earlier one. Gson writes every field, so the undo steps and the finished flag come
 * back together with the board and the marks.
 */
package com.alvinor.slitherlink.model.slitherlink;

import java.util.LinkedList;

/**
 * A game in play: the level, its board, the player's marks, the time in seconds and the undo
 * steps. It is saved whole to the database.
 */
public class SlitherLinkGameProgress {
    private String difficulty;
    private Integer level;
    public Integer mTimeUsed;
    /**
     * Saved with the game, so a level that was won reopens as won.
     */
    public boolean finished;
    private SlitherLinkBoard slitherLinkBoard;
    public SlitherLinkBoardPlay slitherLinkBoardPlay;
    public LinkedList<SlitherLinkPlayStep> steps;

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

    public Integer getmTimeUsed() {
        return mTimeUsed;
    }

    public void setmTimeUsed(Integer mTimeUsed) {
        this.mTimeUsed = mTimeUsed;
    }

    public boolean isFinished() {
        return finished;
    }

    public SlitherLinkBoard getSlitherLinkBoard() {
        return slitherLinkBoard;
    }

    public void setSlitherLinkBoard(SlitherLinkBoard slitherLinkBoard) {
        this.slitherLinkBoard = slitherLinkBoard;
    }

    public SlitherLinkBoardPlay getSlitherLinkBoardPlay() {
        return slitherLinkBoardPlay;
    }

    public void setSlitherLinkBoardPlay(SlitherLinkBoardPlay slitherLinkBoardPlay) {
        this.slitherLinkBoardPlay = slitherLinkBoardPlay;
    }
}
