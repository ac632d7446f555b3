/*
 * Holds the player as Gson reads it from the server's user replies. ApplicationUtil saves the same
 * object to preferences as JSON, so every field here is also kept on the device. Each difficulty
 * pairs a level counter with a record list of the same name, while dailyRecord has no counter.
 * Only the name and the four counters can be changed after parsing; the id, passcode and record
 * lists keep what the JSON gave.
 */
package com.alvinor.slitherlink.model;

import java.util.List;

/**
 * The player as the server keeps it: the next level to play in each difficulty (1 for a new
 * user) and the best times of the solved levels.
 */
public class User {
    private String userId;
    private String userName;
    private String passcode;
    private Integer easyLevel;
    private Integer normalLevel;
    private Integer hardLevel;
    private Integer extremeLevel;
    /**
     * A list missing from the JSON stays null, so a reader has to check before iterating.
     */
    private List<LevelSolveRecord> easyRecord;
    private List<LevelSolveRecord> normalRecord;
    private List<LevelSolveRecord> hardRecord;
    private List<LevelSolveRecord> extremeRecord;
    private List<LevelSolveRecord> dailyRecord;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPasscode() {
        return passcode;
    }

    public Integer getEasyLevel() {
        return easyLevel;
    }

    public void setEasyLevel(Integer easyLevel) {
        this.easyLevel = easyLevel;
    }

    public Integer getNormalLevel() {
        return normalLevel;
    }

    public void setNormalLevel(Integer normalLevel) {
        this.normalLevel = normalLevel;
    }

    public Integer getHardLevel() {
        return hardLevel;
    }

    public void setHardLevel(Integer hardLevel) {
        this.hardLevel = hardLevel;
    }

    public Integer getExtremeLevel() {
        return extremeLevel;
    }

    public void setExtremeLevel(Integer extremeLevel) {
        this.extremeLevel = extremeLevel;
    }

    public List<LevelSolveRecord> getEasyRecord() {
        return easyRecord;
    }

    public List<LevelSolveRecord> getNormalRecord() {
        return normalRecord;
    }

    public List<LevelSolveRecord> getHardRecord() {
        return hardRecord;
    }

    public List<LevelSolveRecord> getExtremeRecord() {
        return extremeRecord;
    }

    public List<LevelSolveRecord> getDailyRecord() {
        return dailyRecord;
    }
}
