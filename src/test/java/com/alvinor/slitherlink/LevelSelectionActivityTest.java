/*
 * Covers the level selection screen, which has one pager tab per difficulty plus a daily tab. The
 * test edits the registered user on the server and restarts the app, so the screen shows the
 * unlocked levels, a solved time and a "get more" cell. It then checks that the section survives
 * recreation, that a cell click starts the game activity with a difficulty and level, and that the
 * daily list runs from today down to day 1. Cells are read from the current page's fragment
 * through its recycler view field.
 */
package com.alvinor.slitherlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvinor.slitherlink.util.ApplicationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import gameserver.GameServer;

public class LevelSelectionActivityTest extends AppTest {
    @Test
    public void listsUnlockedLevelsAndDailyDaysAndOpensThem() throws Exception {
        // The first startApp registers the user so it can be looked up on the server. The edits
        // made next take effect at the second startApp.
        GameServer.User user = server.users.get(ApplicationUtil.getUser(startApp()).getUserId());
        GameServer.Record record = new GameServer.Record();
        record.level = 1;
        record.finishedTime = 65;
        user.easyRecord.add(record);
        user.easyLevel = 3;
        MainActivity main = startApp();
        clickButton(main, R.string.new_game);
        ActivityController<LevelSelectionActivity> controller = Robolectric.buildActivity(
                LevelSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LevelSelectionActivity activity = controller.get();

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // The tab strip's first child holds one view per tab: five tabs, EASY first and DAILY
        // last.
        assertEquals(5, tabs.getChildCount());
        assertEquals("EASY", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("DAILY", ((TextView) tabs.getChildAt(4)).getText().toString());

        RecyclerView easy = page(activity);
        // With easyLevel 3 the list has four cells, levels 1 to 3 followed by a "get more" cell at
        // position 3.
        assertEquals(4, easy.getAdapter().getItemCount());
        // The 65-second record for level 1 shows as "01:05", 65 = 1*60 + 5.
        assertEquals("01:05", text(easy, 0, R.id.finishTimeView));
        assertEquals(View.VISIBLE, easy.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).getVisibility());
        // The image is shown only for a level that has a record, so level 2 has it hidden.
        assertEquals(View.INVISIBLE, easy.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).getVisibility());
        assertEquals(activity.getString(R.string.get_more), text(easy, 3, R.id.leaderButton));
        easy.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.leaderButton).performClick();
        // The "get more" dialog message is formatted with 3, the user's easy level.
        assertEquals(activity.getString(R.string.get_more_message, 3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Turning the phone recreates the activity, and the restored page keeps its section.
        activity = controller.recreate().get();
        // Idling after the recreate lets the restored pager attach its fragment before page()
        // looks it up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        easy = page(activity);
        assertEquals(4, easy.getAdapter().getItemCount());
        assertEquals("01:05", text(easy, 0, R.id.finishTimeView));
        // Position 1 is level 2, because cells are numbered from level 1.
        easy.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.leaderButton).performClick();
        assertOpened(activity, "EASY", 2);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView daily = page(activity);
        // The daily list has one cell per day id up to today, so its item count equals today's id.
        assertEquals(ApplicationUtil.getTodayId(), daily.getAdapter().getItemCount());
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM/dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first cell is today's date, formatted in UTC, so the list runs from newest to oldest
        // and opens today's id.
        assertEquals(format.format(new Date()), text(daily, 0, R.id.leaderButton));
        daily.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.leaderButton).performClick();
        assertOpened(activity, "DAILY", ApplicationUtil.getTodayId());

        // The scroll-to-bottom menu item makes the last cell laid out, so it has a view holder to
        // read.
        shadowOf(activity).clickMenuItem(R.id.action_scroll_bottom);
        int last = daily.getAdapter().getItemCount() - 1;
        assertEquals("2021 03/07", text(daily, last, R.id.leaderButton));
        daily.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.leaderButton).performClick();
        // The bottom cell is the oldest day and opens daily level 1.
        assertOpened(activity, "DAILY", 1);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item finishes the activity rather than starting another screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * Finds the fragment for the pager's current item by the adapter's switcher tag and returns
     * its recycler view field directly.
     */
    private static RecyclerView page(LevelSelectionActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        String tag = "android:switcher:" + R.id.pager + ":" + pager.getCurrentItem();
        return ((LevelSelectionActivity.PlaceholderFragment) activity.getFragmentManager().findFragmentByTag(tag)).mRecyclerView;
    }

    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Only laid-out cells have holders, so a missing cell fails with its position instead of a
        // NullPointerException.
        assertNotNull("cell " + position + " not shown", holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static void assertOpened(LevelSelectionActivity activity, String difficulty, int level) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(difficulty, intent.getStringExtra("difficulty"));
        // getIntExtra returns 0 when the "level" extra is absent, and no expected level here is 0.
        assertEquals(level, intent.getIntExtra("level", 0));
    }
}
