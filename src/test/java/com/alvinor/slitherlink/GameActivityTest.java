/*
 * Drives GameActivity through the game's main actions against the test server. The tests cover
 * tapping in the fill, cross and clear modes, auto-cross and undo, auto-note, reset, hint and
 * check, restoring a paused game, sending a win, downloading a missing level and the daily
 * challenge. Most tests find a cell numbered 3 and work on its four sides. They compare each side
 * with the level's solution through Boards, so they do not depend on the level's layout.
 */
package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvinor.slitherlink.db.LevelGameDbHelper;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkConstraint;
import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.view.Boards;
import com.alvinor.slitherlink.view.GameView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class GameActivityTest extends AppTest {
    private static GameView view(GameActivity activity) {
        return activity.findViewById(R.id.game_view);
    }

    /** The four sides of the first numbered cell with a total of 3, as x, y, z. */
    private static int[][] sidesOfThree(GameView view) {
        for (SlitherLinkConstraint c : Boards.progress(view).getSlitherLinkBoard().getSlitherLinkConstraints()) {
            int x = c.getContraintPosition().getX(), y = c.getContraintPosition().getY();
            // Cell (x, y) lies between nodes (x, y) and (x+1, y+1). Its sides are top (x,y,0),
            // bottom (x,y+1,0), left (x,y,1) and right (x+1,y,1). Example: a 3 at (2,1) gives
            // {2,1,0}, {2,2,0}, {2,1,1} and {3,1,1}.
            if (c.getTotal() == 3) return new int[][]{{x, y, 0}, {x, y + 1, 0}, {x, y, 1}, {x + 1, y, 1}};
        }
        throw new AssertionError("no 3 on the board");
    }

    private static void tapAll(GameView view, int[][] links, int solutionValue) {
        // Taps only the links whose solution equals solutionValue: 1 picks the three line sides of
        // a 3, and -1 picks its one side without a line. Each tap uses the mode the radio buttons
        // are set to.
        for (int[] l : links) if (Boards.solution(view, l[0], l[1], l[2]) == solutionValue) Boards.tap(view, l[0], l[1], l[2]);
    }

    private static void solve(GameView view) {
        int size = Boards.progress(view).getSlitherLinkBoard().getSize();
        for (int y = 0; y <= size; y++) {
            for (int x = 0; x <= size; x++) {
                // Horizontal links are tapped only left of the last column and vertical links only
                // above the last row, which skips the links that lead off the board; the default
                // mode draws each one as a line.
                if (x < size && Boards.solution(view, x, y, 0) == 1) Boards.tap(view, x, y, 0);
                if (y < size && Boards.solution(view, x, y, 1) == 1) Boards.tap(view, x, y, 1);
            }
        }
    }

    private static void clickPositive() {
        // Confirms the dialog shown last, then runs whatever the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsFillCrossClearAutoCrossUndoAndTime() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        GameView view = view(activity);
        int[][] sides = sidesOfThree(view);
        // Only the three line sides are tapped, yet the loop below expects the fourth side to
        // equal its solution, -1, so the game must cross it by itself.
        tapAll(view, sides, 1);
        for (int[] l : sides) assertEquals(Boards.solution(view, l[0], l[1], l[2]), Boards.link(view, l[0], l[1], l[2]));
        activity.findViewById(R.id.undo_button).performClick();
        // One undo takes back the last line together with the automatic cross: two lines remain
        // and no side is crossed.
        assertEquals(2, lines(view, sides));
        for (int[] l : sides) assertTrue(Boards.link(view, l[0], l[1], l[2]) >= 0);
        ((RadioButton) activity.findViewById(R.id.cross_button)).setChecked(true);
        // In cross mode a tap on the link right of node (0,0) crosses it; in clear mode a tap sets
        // it back to 0.
        Boards.tap(view, 0, 0, 0);
        assertEquals(-1, Boards.link(view, 0, 0, 0));
        ((RadioButton) activity.findViewById(R.id.clear_button)).setChecked(true);
        Boards.tap(view, 0, 0, 0);
        assertEquals(0, Boards.link(view, 0, 0, 0));
        // Idling the main looper for two seconds moves the timer on by two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.timer_textview)).getText().toString());
    }

    private static int lines(GameView view, int[][] links) {
        int count = 0;
        // Counts the sides drawn as lines; crosses and blanks count as none.
        for (int[] l : links) if (Boards.link(view, l[0], l[1], l[2]) == 1) count++;
        return count;
    }

    @Test
    public void autoNoteFillsForcedLinesAndOneUndoRevertsIt() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        GameView view = view(activity);
        int[][] sides = sidesOfThree(view);
        ((RadioButton) activity.findViewById(R.id.cross_button)).setChecked(true);
        // Crosses the one side with no line in the solution, so the 3's other three sides are
        // forced.
        tapAll(view, sides, -1);
        String before = Boards.board(view);
        activity.findViewById(R.id.autoNoteButton).performClick();
        assertEquals(3, lines(view, sides));
        // Splitting on -1 gives more pieces when the text holds more crosses, so auto-note must
        // also have crossed other links.
        assertTrue(Boards.board(view).split("-1").length > before.split("-1").length);
        activity.findViewById(R.id.undo_button).performClick();
        // A single undo restores the exact snapshot, so all of auto-note's changes undo as one
        // action.
        assertEquals(before, Boards.board(view));
    }

    @Test
    public void resetRebuildsTheLevelEmpty() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        Boards.tap(view(activity), 0, 0, 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A second screen opened on the same level supplies the board that the reset is compared
        // with.
        String empty = Boards.board(view(openGame("EASY", 1).get()));
        activity.findViewById(R.id.reset_button).performClick();
        // Reset asks first; confirming clears the marks and sets the time back to 0.
        clickPositive();
        assertEquals(0, Boards.link(view(activity), 0, 0, 0));
        assertEquals(0, (int) Boards.progress(view(activity)).getmTimeUsed());
        assertEquals(empty, Boards.board(view(activity)));
    }

    @Test
    public void hintSetsAWrongLinkToTheSolutionAndConfirmsACorrectOne() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        GameView view = view(activity);
        int[] line = sidesOfThree(view)[0];
        // A 3 has exactly one side without a line, so if the first side is not a line the second
        // one is.
        if (Boards.solution(view, line[0], line[1], line[2]) != 1) line = sidesOfThree(view)[1];
        ((RadioButton) activity.findViewById(R.id.cross_button)).setChecked(true);
        Boards.tap(view, line[0], line[1], line[2]);
        // A long press asks for a hint on the crossed, wrong link; confirming sets it to the
        // solution's line.
        Boards.longPress(view, line[0], line[1], line[2]);
        clickPositive();
        assertEquals(1, Boards.link(view, line[0], line[1], line[2]));
        // Asked again on the now correct link, the hint only shows the correct toast.
        Boards.longPress(view, line[0], line[1], line[2]);
        clickPositive();
        assertEquals(activity.getString(R.string.correct), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkClearsWrongLinksUndoableOrSaysAllCorrect() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        GameView view = view(activity);
        int[][] sides = sidesOfThree(view);
        ((RadioButton) activity.findViewById(R.id.cross_button)).setChecked(true);
        // Crosses the three solution lines, so three links are wrong and the fourth side stays
        // blank.
        tapAll(view, sides, 1);
        activity.findViewById(R.id.hint_button).performClick();
        clickPositive();
        // The confirmed check clears every wrong link, so all four sides end at 0.
        assertEquals(0, lines(view, sides));
        for (int[] l : sides) assertEquals(0, Boards.link(view, l[0], l[1], l[2]));
        activity.findViewById(R.id.undo_button).performClick();
        // Undo restores the crosses on the line sides, while the fourth side stays blank.
        for (int[] l : sides) assertEquals(Boards.solution(view, l[0], l[1], l[2]) == 1 ? -1 : 0, Boards.link(view, l[0], l[1], l[2]));
        activity.findViewById(R.id.hint_button).performClick();
        // The second check clears the crosses again, leaving nothing wrong for the third check.
        clickPositive();
        // Each ad shows once, so the third check needs the ad loaded after the second.
        ShadowToast.reset();
        activity.findViewById(R.id.hint_button).performClick();
        clickPositive();
        // Because the toasts were reset just before, the toast read here comes from the third
        // check alone.
        assertEquals(activity.getString(R.string.all_correct), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedProgressIsRestoredAndAWonLevelShowsItsWin() throws Exception {
        startApp();
        ActivityController<GameActivity> game = openGame("EASY", 1);
        // One line and three seconds of play; the reopened screen must show both, so they were
        // saved when the first screen went away.
        Boards.tap(view(game.get()), 0, 0, 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        game.pause().stop().destroy();
        GameActivity reopened = openGame("EASY", 1).get();
        assertEquals(1, Boards.link(view(reopened), 0, 0, 0));
        assertEquals(3, (int) Boards.progress(view(reopened)).getmTimeUsed());

        game = openGame("NORMAL", 1);
        solve(view(game.get()));
        game.pause().stop().destroy();
        // Forgets earlier dialogs, so the dialog checked next comes from the reopened screen.
        ShadowAlertDialog.reset();
        reopened = openGame("NORMAL", 1).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A won game reopens with the win dialog rather than a fresh board.
        assertEquals(reopened.getString(R.string.you_win), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void winQueuesAndSendsTheRecordThenRestartsOrCloses() throws Exception {
        startApp();
        GameActivity activity = openGame("EASY", 1).get();
        // Four seconds of play, which is the time the server must record.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        solve(view(activity));
        String userId = ApplicationUtil.getUser(activity).getUserId();
        // The device's copy of the user moves to level 2 right after the win, before the server
        // has answered.
        assertEquals(2, (int) ApplicationUtil.getUser(activity).getEasyLevel());
        // The server's copy follows once the queued record is sent, and after that the queue
        // empties.
        waitFor(() -> server.users.get(userId).easyLevel == 2);
        assertEquals(4, (int) server.users.get(userId).easyRecord.get(0).finishedTime);
        waitFor(() -> ApplicationUtil.getPendingSubmission(activity).isEmpty());
        // Confirming the win dialog restarts the level: the game is no longer finished and the 3's
        // sides have no lines.
        clickPositive();
        assertFalse(Boards.progress(view(activity)).isFinished());
        assertEquals(0, lines(view(activity), sidesOfThree(view(activity))));

        // A win that comes while an earlier one is still being sent reaches the server too.
        synchronized (server) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            solve(view(activity));
            // While this thread holds the server's lock, a half-second pause lets the first win's
            // upload get under way before the restart.
            Thread.sleep(500);
            clickPositive();
            // Solved straight after the restart without idling, so this win's time is 0.
            solve(view(activity));
        }
        waitFor(() -> ApplicationUtil.getPendingSubmission(activity).isEmpty());
        // The best EASY 1 time is now that zero-second win, so the later win reached the server
        // too.
        assertEquals(0, (int) server.users.get(userId).easyRecord.get(0).finishedTime);
        // The win dialog's negative button closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void levelNotStoredIsDownloadedOrItsFailureClosesTheScreen() throws Exception {
        MainActivity main = startApp();
        GameActivity activity = openGame("HARD", 4).get();
        // HARD 4 is not stored, so the screen has no game until its download arrives.
        waitFor(() -> Boards.progress(view(activity)) != null);
        assertEquals(7, Boards.progress(view(activity)).getSlitherLinkBoard().getSize());
        // The downloaded level has been written to the database.
        assertNotNull(new LevelGameDbHelper(main).readLevelData(4, "HARD"));

        server.stop();
        // With the server stopped, the download of a level that is not stored fails.
        GameActivity failed = openGame("HARD", 5).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(failed.getString(R.string.network_error_message_download),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the download error dialog closes the game screen.
        assertTrue(failed.isFinishing());
    }

    @Test
    public void dailyChallengeOpensTodaysStoredLevel() throws Exception {
        MainActivity main = startApp();
        clickButton(main, R.string.daily_challenge);
        // Builds the game screen from the intent that the menu's button started.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("DAILY", Boards.progress(view(activity)).getDifficulty());
        // Daily levels are numbered by the day number from getTodayId.
        assertEquals(ApplicationUtil.getTodayId(), (int) Boards.progress(view(activity)).getLevel());
        assertEquals(6, Boards.progress(view(activity)).getSlitherLinkBoard().getSize());
    }
}
