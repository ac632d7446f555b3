/*
 * Checks the main activity's start-up against the in-process game server. The tests cover
 * registration and level download into the local database, the rate-us prompt, and the network
 * error dialog whose dismissal retries. They also cover re-registration when the server does not
 * know the stored user, sending queued solve records, and the intents started by the tutorial and
 * more-games buttons. State set in one startApp call, such as server-side levels or shown dialogs,
 * carries into later calls within the same test.
 */
package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.alvinor.slitherlink.db.LevelGameDbHelper;
import com.alvinor.slitherlink.model.LevelGameRecord;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.util.ApplicationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import gameserver.GameServer;

public class MainActivityTest extends AppTest {
    @Test
    public void startUpRegistersStoresLevelsAndShowsMenu() throws Exception {
        MainActivity activity = startApp();
        User user = ApplicationUtil.getUser(activity);
        // Only one user exists on the server at this point, so the first key is the one just
        // registered.
        assertEquals(server.users.keySet().iterator().next(), user.getUserId());
        LevelGameDbHelper db = new LevelGameDbHelper(activity);
        assertNotNull(db.readLevelData(1, "EASY"));
        assertNotNull(db.readLevelData(1, "EXTREME"));
        // Levels are stored for both ends of the difficulty range and for today's daily puzzle.
        assertNotNull(db.readLevelData(ApplicationUtil.getTodayId(), "DAILY"));
    }

    @Test
    public void rateUsIsShownOnceAfterMoreThanFiftyLevels() throws Exception {
        // The first startApp registers the user. The levels set next total 20+15+10+5 = 50, and
        // that total reaches the app at the next startApp.
        GameServer.User user = server.users.get(ApplicationUtil.getUser(startApp()).getUserId());
        user.easyLevel = 20;
        user.normalLevel = 15;
        user.hardLevel = 10;
        user.extremeLevel = 5;
        startApp();
        // A total of exactly 50 does not trigger the prompt.
        assertEquals(0, rateUsShown());
        user.extremeLevel = 6;
        startApp();
        // Raising extreme to 6 makes the total 51, which triggers the prompt once.
        assertEquals(1, rateUsShown());
        startApp();
        // A further start adds no prompt, so it is shown only once overall.
        assertEquals(1, rateUsShown());
    }

    /**
     * Counts, across all dialogs shown so far in the test, the ones titled with the rate-us
     * string. Every shown dialog is cast to AlertDialog.
     */
    private static int rateUsShown() {
        int shown = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            if (RuntimeEnvironment.getApplication().getString(R.string.rate_us_title).equals(String.valueOf(title))) shown++;
        }
        return shown;
    }

    @Test
    public void unreachableServerShowsErrorAndDismissRetries() throws Exception {
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_error), String.valueOf(shadowOf(dialog).getTitle()));
        // A server error without a body is a network error too.
        serverError("");
        dialog.dismiss();
        // Waits for a new dialog object, because the title alone would still match the old dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_error), String.valueOf(shadowOf(again).getTitle()));
        // The server is restarted before the second dismissal, so that retry succeeds and the menu
        // appears.
        startServer();
        again.dismiss();
        waitFor(() -> menuShown(activity));
    }

    @Test
    public void unknownStoredUserIsRegisteredAnew() throws Exception {
        String oldId = ApplicationUtil.getUser(startApp()).getUserId();
        server.stop();
        // The test expects the restarted server not to know oldId, so the app registers again and
        // receives a different id that the new server holds.
        startServer();
        String newId = ApplicationUtil.getUser(startApp()).getUserId();
        assertNotEquals(oldId, newId);
        assertTrue(server.users.containsKey(newId));
    }

    @Test
    public void queuedSolveRecordsAreSentBeforeTheMenu() throws Exception {
        MainActivity activity = startApp();
        LevelGameRecord record = new LevelGameRecord();
        record.setUserId(ApplicationUtil.getUser(activity).getUserId());
        record.setDifficulty("EASY");
        record.setLevel(1);
        record.setFinishedTime(30);
        // Queues one solve of easy level 1 locally, as if it had not yet been sent.
        ApplicationUtil.savePendingSubmission(activity, List.of(record));
        // With the server down the queue waits behind the network error, and dismissing it tries
        // again.
        server.stop();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.network_error), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The restarted server's start() result is placed in the "slitherlink.server" system
        // property before the dismissal triggers the retry.
        System.setProperty("slitherlink.server", server.start());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitFor(() -> menuShown(restarted));
        // The queued solve of level 1 raised the user's easy level on the server to 2 before the
        // menu was shown.
        assertEquals(2, (int) server.users.get(record.getUserId()).easyLevel);
        // A successful send empties the local queue.
        assertTrue(ApplicationUtil.getPendingSubmission(activity).isEmpty());
    }

    @Test
    public void tutorialAndMoreGamesOpenTheirPages() throws Exception {
        MainActivity activity = startApp();
        clickButton(activity, R.string.tutorial);
        Intent rules = shadowOf(activity).getNextStartedActivity();
        // The tutorial opens a view intent, and only its host is checked.
        assertEquals(Intent.ACTION_VIEW, rules.getAction());
        assertEquals("en.wikipedia.org", rules.getData().getHost());
        // no store app: the web page opens instead
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
        // Only the web intent gets a resolver, and checkActivities(true) makes a start fail for
        // intents that no activity resolves. The store-app intent therefore fails, and the web
        // page is started instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        clickButton(activity, R.string.more_game);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

}
