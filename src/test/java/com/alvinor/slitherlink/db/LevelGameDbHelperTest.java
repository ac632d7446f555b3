/*
 * Exercises the local level database on a Robolectric application. It covers stored level data per
 * difficulty, where inserting the same difficulty and level again replaces the row. It also covers
 * saved game progress, which is restored as a whole from its latest save.
 */
package com.alvinor.slitherlink.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvinor.slitherlink.model.LevelData;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkBoardPlay;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkGameProgress;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkPlayStep;
import com.alvinor.slitherlink.util.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class LevelGameDbHelperTest {
    private final LevelGameDbHelper db = new LevelGameDbHelper(RuntimeEnvironment.getApplication());

    /**
     * Builds LevelData from a JSON string through the app's Gson. board is spliced in unescaped,
     * so it must hold no quote or backslash.
     */
    private void insert(String difficulty, int level, String board) {
        db.insertLevelData(GsonUtil.getGson().fromJson("{\"difficulty\":\"" + difficulty + "\",\"level\":" + level
                + ",\"levelData\":\"" + board + "\"}", LevelData.class));
    }

    @Test
    public void countsStoredLevelsOneToLevelOfOneDifficulty() {
        for (int level : new int[]{1, 2, 3, 5}) insert("EASY", level, "e" + level);
        // A second insert for easy level 2 replaces the first rather than adding a row.
        insert("EASY", 2, "replaced");
        insert("NORMAL", 1, "n1");
        // The count covers levels 1 up to the given level for one difficulty: easy levels 1, 2 and
        // 3 give 3.
        assertEquals(3, (int) db.readLevelDataCount(3, "EASY"));
        // Level 4 was never stored, so raising the limit to 4 still counts 3. A limit of 5 adds
        // level 5 for a count of 4.
        assertEquals(3, (int) db.readLevelDataCount(4, "EASY"));
        assertEquals(4, (int) db.readLevelDataCount(5, "EASY"));
        assertEquals(1, (int) db.readLevelDataCount(5, "NORMAL"));
        // Other difficulties are counted apart, and one with no rows counts 0.
        assertEquals(0, (int) db.readLevelDataCount(5, "HARD"));
        assertEquals("replaced", db.readLevelData(2, "EASY").getLevelData());
        assertNull(db.readLevelData(4, "EASY"));
    }

    @Test
    public void savesAndRestoresTheWholeProgress() {
        // Nothing saved yet returns null, not an empty progress.
        assertNull(db.readLevelSaveData(1, "HARD"));
        SlitherLinkGameProgress progress = new SlitherLinkGameProgress();
        progress.setDifficulty("HARD");
        progress.setLevel(1);
        progress.setmTimeUsed(42);
        progress.finished = true;
        progress.setSlitherLinkBoardPlay(new SlitherLinkBoardPlay(2));
        // Marks one link in a board built with size 2, so the restore can show that the board's
        // values were kept.
        progress.getSlitherLinkBoardPlay().getLink().get(2).get(1).get(1).setValue(-1);
        progress.steps = new LinkedList<>();
        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
        step.setHaveMore(true);
        progress.steps.add(step);
        db.insertLevelSaveData(progress);
        progress.setmTimeUsed(43);
        // Saving again for the same difficulty and level replaces the first save, so the restore
        // shows 43.
        db.insertLevelSaveData(progress);

        SlitherLinkGameProgress restored = db.readLevelSaveData(1, "HARD");
        assertEquals(43, (int) restored.getmTimeUsed());
        assertTrue(restored.isFinished());
        assertEquals(-1, restored.getSlitherLinkBoardPlay().getLink().get(2).get(1).get(1).getValue());
        // The step list comes back with its flags, not just the board and time.
        assertTrue(restored.steps.getLast().getHaveMore());
        // A save is keyed by difficulty as well as level, so easy level 1 has none.
        assertNull(db.readLevelSaveData(1, "EASY"));
    }
}
