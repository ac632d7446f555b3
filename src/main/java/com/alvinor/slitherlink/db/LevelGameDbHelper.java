/*
 * Keeps levels and saved games in two SQLite tables of the same shape, with one insert path and
 * one read path that differ only in table and class. A write turns the object into JSON with the
 * shared Gson and replaces any row with the same key, so the last save of a level or game is the
 * one kept. A read parses the stored JSON back into the class asked for, or gives null when
 * nothing matches. The count method tells callers how many of a difficulty's first levels are
 * already stored.
 */
package com.alvinor.slitherlink.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvinor.slitherlink.model.LevelData;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkGameProgress;
import com.alvinor.slitherlink.util.GsonUtil;

/**
 * Downloaded levels and saved games, one row per difficulty and level, each kept as JSON.
 */
public class LevelGameDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LevelGame.db";
    private static final int DATABASE_VERSION = 1;
    private static final String LEVEL_TABLE = "level_data";
    private static final String SAVE_TABLE = "level_save_data";

    public LevelGameDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{LEVEL_TABLE, SAVE_TABLE}) {
            // The composite primary key is what makes CONFLICT_REPLACE in insert overwrite an
            // earlier row instead of adding a second one.
            db.execSQL("CREATE TABLE " + table + " (difficulty TEXT NOT NULL, level INTEGER NOT NULL,"
                    + " data TEXT NOT NULL, PRIMARY KEY (difficulty, level))");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void insert(String table, String difficulty, int level, Object data) {
        ContentValues values = new ContentValues();
        values.put("difficulty", difficulty);
        values.put("level", level);
        values.put("data", GsonUtil.getGson().toJson(data));
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Takes level before difficulty, the reverse of insert's order.
     */
    private <T> T read(String table, int level, String difficulty, Class<T> type) {
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"data"},
                "difficulty = ? AND level = ?", new String[]{difficulty, String.valueOf(level)},
                null, null, null)) {
            // moveToFirst is false on an empty cursor, so a missing row gives null rather than an
            // exception; the key allows at most one row, and try-with-resources closes the cursor
            // on both paths.
            return cursor.moveToFirst() ? GsonUtil.getGson().fromJson(cursor.getString(0), type) : null;
        }
    }

    public void insertLevelData(LevelData levelData) {
        insert(LEVEL_TABLE, levelData.getDifficulty(), levelData.getLevel(), levelData);
    }

    public LevelData readLevelData(int level, String difficulty) {
        return read(LEVEL_TABLE, level, difficulty, LevelData.class);
    }

    /**
     * How many of the levels 1 to level of this difficulty are stored.
     */
    public Integer readLevelDataCount(int level, String difficulty) {
        // Counts rows, which the key makes the same as distinct levels. Example: levels 1, 2 and 5
        // stored and level 3 asked gives 2; a level of 0 or less gives 0.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), LEVEL_TABLE,
                "difficulty = ? AND level BETWEEN 1 AND ?", new String[]{difficulty, String.valueOf(level)});
    }

    public void insertLevelSaveData(SlitherLinkGameProgress gameProgress) {
        // The key is taken from the progress itself, so its difficulty and level must be set
        // before it is saved.
        insert(SAVE_TABLE, gameProgress.getDifficulty(), gameProgress.getLevel(), gameProgress);
    }

    public SlitherLinkGameProgress readLevelSaveData(int level, String difficulty) {
        return read(SAVE_TABLE, level, difficulty, SlitherLinkGameProgress.class);
    }
}
