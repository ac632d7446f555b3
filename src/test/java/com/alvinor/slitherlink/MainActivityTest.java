package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvinor.slitherlink.db.LevelGameDbHelper;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.util.ApplicationUtil;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startUpRegistersStoresLevelsAndShowsMenu() throws Exception {
        MainActivity activity = startApp();
        User user = ApplicationUtil.getUser(activity);
        assertEquals(server.users.keySet().iterator().next(), user.getUserId());
        LevelGameDbHelper db = new LevelGameDbHelper(activity);
        assertNotNull(db.readLevelData(1, "EASY"));
        assertNotNull(db.readLevelData(1, "EXTREME"));
        assertNotNull(db.readLevelData(ApplicationUtil.getTodayId(), "DAILY"));
    }
}
