/*
 * Body of the level calls' replies; Gson fills the list from the levelData key.
 */
package com.alvinor.slitherlink.model;

import java.util.List;

public class LevelDataResponse {
    private List<LevelData> levelData;

    public List<LevelData> getLevelData() {
        return levelData;
    }
}
