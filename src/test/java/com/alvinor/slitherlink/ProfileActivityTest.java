/*
 * Tests the profile screen, which is opened from the main activity's profile menu item. It covers
 * the name, per-difficulty counts and times, closing when no user is stored, showing the passcode
 * and loading another account by passcode, and renaming. The enter helper clicks a button, types
 * into the dialog it opens, confirms and idles the main looper. Server-side results are awaited
 * with waitFor.
 */
package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alvinor.slitherlink.util.ApplicationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

public class ProfileActivityTest extends AppTest {
    private ProfileActivity open() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the dialog that was filled in so a caller can inspect it. Any dialog the
     * confirmation opens becomes the latest dialog instead.
     */
    private static AlertDialog enter(ProfileActivity activity, int button, int field, String value) {
        clickButton(activity, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void showsNameCountsAndMeanTimesOrClosesWithoutUser() throws Exception {
        GameServer.User user = server.users.get(ApplicationUtil.getUser(startApp()).getUserId());
        // Adds three hard records with times 30, 45 and 50, and each time is also used as the
        // record's level so the levels differ.
        for (int time : new int[]{30, 45, 50}) {
            GameServer.Record record = new GameServer.Record();
            record.level = time;
            record.finishedTime = time;
            user.hardRecord.add(record);
        }
        ProfileActivity activity = open();
        assertEquals(user.userName, text(activity, R.id.username_textview));
        assertEquals(activity.getString(R.string.complete_x_levels, 3), text(activity, R.id.completeLevelstext3));
        // The shown time is (30+45+50)/3 = 41.67 seconds, cut to 41, giving "00:41".
        assertEquals(activity.getString(R.string.best_time_x, "00:41"), text(activity, R.id.besttimetext3));
        // A difficulty with no records shows "00:00".
        assertEquals(activity.getString(R.string.best_time_x, "00:00"), text(activity, R.id.besttimetext5));

        ApplicationUtil.clearUser(activity);
        // With no stored user, a freshly built profile activity finishes itself.
        assertTrue(Robolectric.buildActivity(ProfileActivity.class).setup().get().isFinishing());
    }

    @Test
    public void passcodeIsShownAndLoadsTheAccountElsewhere() throws Exception {
        ProfileActivity activity = open();
        String firstId = ApplicationUtil.getUser(activity).getUserId();
        clickButton(activity, R.string.get_passcode);
        // Polls for the dialog holding the passcode field, since the passcode is fetched from the
        // server.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_passcodeview) != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(server.users.get(firstId).passcode, ((EditText) shown.findViewById(R.id.edit_passcodeview)).getText().toString());

        GameServer.User other = new GameServer.User();
        other.userId = "other";
        other.userName = "Other";
        // Gives a second server account a known passcode so it can be loaded by entering that
        // code.
        other.passcode = "424242";
        server.users.put(other.userId, other);
        enter(activity, R.string.load_account, R.id.edit_passcodeview, "424242");
        // Loading switches the stored user to the other account, and the name label follows.
        waitFor(() -> "other".equals(ApplicationUtil.getUser(activity).getUserId()));
        assertEquals("Other", text(activity, R.id.username_textview));

        enter(activity, R.string.load_account, R.id.edit_passcodeview, "000000");
        // A passcode that no account has gives the invalid passcode dialog, not the network one.
        waitFor(() -> activity.getString(R.string.invalid_passcode).equals(title(ShadowAlertDialog.getLatestAlertDialog())));

        // A server error page, or a server error without a body, shows the network error.
        for (String body : new String[]{"<html>Server Error</html>", ""}) {
            serverError(body);
            enter(activity, R.string.load_account, R.id.edit_passcodeview, "424242");
            waitFor(() -> activity.getString(R.string.network_error).equals(title(ShadowAlertDialog.getLatestAlertDialog())));
            // The error dialog is dismissed so the next body starts from a fresh dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void renameRefusesLongNamesThenRefreshes() throws Exception {
        ProfileActivity activity = open();
        // A 17-letter name is refused before anything is sent, so the refusal can be checked right
        // away.
        enter(activity, R.string.change_name, R.id.edit_usernameview, "abcdefghijklmnopq");
        assertEquals(activity.getString(R.string.name_too_long), title(ShadowAlertDialog.getLatestAlertDialog()));
        enter(activity, R.string.change_name, R.id.edit_usernameview, "Bob");
        waitFor(() -> "Bob".equals(text(activity, R.id.username_textview)));
        // The accepted name is stored on the server as well as shown.
        assertEquals("Bob", server.users.get(ApplicationUtil.getUser(activity).getUserId()).userName);
    }
}
