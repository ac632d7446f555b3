/*
 * Drives the leaderboard screen through Robolectric against the in-process game server that the
 * test base class provides. A fixed rival with an easy level and one daily record from yesterday
 * is put on the server before the leaderboard is opened from the main menu. Each test selects a
 * pager page, idles the main looper so the page fragment is attached, and reads cells from that
 * page's recycler view. The tests cover rankings, the user's own row, empty lists, recreation, a
 * stopped server and renaming from the own row.
 */
package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvinor.slitherlink.util.ApplicationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

public class LeaderboardActivityTest extends AppTest {
    /**
     * Stores the rival straight into the server's user map, so the leaderboard fetched afterwards
     * ranks it against the registered user. The daily record's level is one below today's id, so
     * it counts for the history page but not for today's.
     */
    private GameServer.User rival() {
        GameServer.User rival = new GameServer.User();
        rival.userId = "rival";
        rival.userName = "Rival";
        rival.easyLevel = 3;
        GameServer.Record yesterday = new GameServer.Record();
        yesterday.level = ApplicationUtil.getTodayId() - 1;
        yesterday.finishedTime = 75;
        rival.dailyRecord.add(yesterday);
        server.users.put(rival.userId, rival);
        return rival;
    }

    /**
     * The rival is added only after startApp, so the main activity comes up first and the rival is
     * in place by the time the leaderboard is loaded. The leaderboard is then built from the
     * intent that the menu click started.
     */
    private ActivityController<LeaderboardActivity> open() throws Exception {
        MainActivity main = startApp();
        rival();
        clickButton(main, R.string.leaderboard);
        return Robolectric.buildActivity(LeaderboardActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Idling the main looper lets the pager attach the fragment for the new position. The fragment
     * is then found by the "android:switcher:<pager id>:<position>" tag that a fragment pager
     * adapter gives its pages.
     */
    private static View page(LeaderboardActivity activity, int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static RecyclerView.ViewHolder row(View page, int position) {
        // Returns null for a cell that is not laid out, which is why callers poll with waitFor
        // before reading a row.
        return ((RecyclerView) page.findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Fails with a NullPointerException if the cell at position has no view holder yet.
     */
    private static String text(View page, int position, int id) {
        return ((TextView) row(page, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsShowRankingsOwnRowAndEmptyLists() throws Exception {
        ActivityController<LeaderboardActivity> controller = open();
        LeaderboardActivity activity = controller.get();
        View easy = page(activity, 0);
        // Row 1 appears only once the rankings have loaded, with the rival in row 0 and the user's
        // own row after it.
        waitFor(() -> row(easy, 1) != null);
        assertEquals("1. Rival", text(easy, 0, R.id.name_textview));
        // The rival has an easyLevel of 3 and is shown with a result of 2, one below the stored
        // level.
        assertEquals("2", text(easy, 0, R.id.result_textview));
        assertTrue(text(easy, 1, R.id.name_textview).endsWith(activity.getString(R.string.you)));
        // The own row is marked by the card's background color as well as by the "you" suffix.
        assertEquals(activity.getColor(R.color.difficulty_color_1),
                ((CardView) row(easy, 1).itemView).getCardBackgroundColor().getDefaultColor());
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        View today = page(activity, 4);
        // Today's page has no entries because the rival's only daily record is from yesterday, so
        // the empty view is shown.
        assertEquals(View.VISIBLE, today.findViewById(R.id.empty_view).getVisibility());
        View history = page(activity, 5);
        assertTrue(text(history, 0, R.id.name_textview).endsWith(": Rival"));
        // A finishedTime of 75 seconds is formatted as minutes and seconds, 75 = 1*60 + 15, giving
        // "01:15".
        assertEquals("01:15", text(history, 0, R.id.result_textview));

        // Turning the phone on the Easy page recreates the activity, and the restored pages,
        // including those seen before the turn, show their own rankings again.
        page(activity, 0);
        // Recreating the controller gives a new activity instance, and every page read after this
        // comes from that instance.
        LeaderboardActivity turned = controller.recreate().get();
        View restored = page(turned, 0);
        waitFor(() -> row(restored, 1) != null);
        assertEquals(turned.getString(R.string.leaderboard_message_highest_level),
                ((TextView) restored.findViewById(R.id.headline_text)).getText().toString());
        assertEquals("1. Rival", text(restored, 0, R.id.name_textview));
        View restoredHistory = page(turned, 5);
        assertTrue(text(restoredHistory, 0, R.id.name_textview).endsWith(": Rival"));
        assertEquals("01:15", text(restoredHistory, 0, R.id.result_textview));

        // Turning while the rankings are still on their way drops that request, and the new
        // screen loads its own.
        ActivityController<LeaderboardActivity> loading;
        // The new activity is built and recreated while this thread holds the server's monitor.
        // Per the comment above, this leaves the first ranking request unanswered when recreate
        // runs.
        synchronized (server) {
            loading = Robolectric.buildActivity(LeaderboardActivity.class, turned.getIntent()).setup();
            loading.recreate();
        }
        // The page is read only after the synchronized block ends, so the server can answer the
        // reloaded screen's request.
        View reloaded = page(loading.get(), 0);
        waitFor(() -> row(reloaded, 1) != null);
        assertEquals("1. Rival", text(reloaded, 0, R.id.name_textview));
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        MainActivity main = startApp();
        // The server is stopped before the leaderboard is opened, so its first request fails.
        server.stop();
        clickButton(main, R.string.leaderboard);
        LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls until a dialog exists, checking for null before reading its title, and the title
        // matches the network error string.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.network_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void ownRowRenamesAfterRefusingLongNames() throws Exception {
        LeaderboardActivity activity = open().get();
        View easy = page(activity, 0);
        waitFor(() -> row(easy, 1) != null);
        String userId = ApplicationUtil.getUser(activity).getUserId();
        // A 17-letter name is refused in the app, and the refusal dialog is checked before any
        // change reaches the server.
        rename(row(easy, 1).itemView, "abcdefghijklmnopq");
        assertEquals(activity.getString(R.string.name_too_long), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        rename(row(easy, 1).itemView, "Alice");
        // The rename is accepted once it has been stored locally, so the test waits for that
        // before checking the server's copy.
        waitFor(() -> "Alice".equals(ApplicationUtil.getUser(activity).getUserName()));
        assertEquals("Alice", server.users.get(userId).userName);
        // Idling lets the list rebind its rows with the new name.
        shadowOf(Looper.getMainLooper()).idle();
        // The own row stays in second place behind the rival and now starts with the new name.
        assertTrue(text(easy, 1, R.id.name_textview).startsWith("2. Alice "));
    }

    /**
     * Long-clicking the row opens the name dialog. The name is typed into its field and confirmed,
     * then the main looper is idled so the result is handled before the caller checks it.
     */
    static void rename(View longClicked, String name) {
        longClicked.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_usernameview)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
