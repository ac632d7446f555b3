package com.alvinor.slitherlink.model;

/**
 * One level as the server sends it: levelData holds the board as JSON (see SlitherLinkBoard).
 */
public class LevelData {
    private String difficulty;
    private Integer level;
    private String levelData;

    public String getDifficulty() {
        return difficulty;
    }

    public Integer getLevel() {
        return level;
    }

    public String getLevelData() {
        return levelData;
    }
}
