package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.RadioButton;

import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.view.Boards;
import com.alvinor.slitherlink.view.GameView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameActivityTest extends AppTest {
    @Test
    public void tapsFillCrossAndClearLinks() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        GameView view = activity.findViewById(R.id.game_view);
        Boards.tap(view, 1, 1, 0);
        assertEquals(1, Boards.link(view, 1, 1, 0));
        ((RadioButton) activity.findViewById(R.id.cross_button)).setChecked(true);
        Boards.tap(view, 2, 2, 1);
        assertEquals(-1, Boards.link(view, 2, 2, 1));
        ((RadioButton) activity.findViewById(R.id.clear_button)).setChecked(true);
        Boards.tap(view, 1, 1, 0);
        assertEquals(0, Boards.link(view, 1, 1, 0));
    }

    @Test
    public void solvingByTapsShowsWinAndUnlocksNextLevel() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        GameView view = activity.findViewById(R.id.game_view);
        int size = Boards.progress(view).getSlitherLinkBoard().getSize();
        for (int y = 0; y <= size; y++) {
            for (int x = 0; x <= size; x++) {
                if (x < size && Boards.solution(view, x, y, 0) == 1) Boards.tap(view, x, y, 0);
                if (y < size && Boards.solution(view, x, y, 1) == 1) Boards.tap(view, x, y, 1);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, (int) ApplicationUtil.getUser(activity).getEasyLevel());
    }
}
