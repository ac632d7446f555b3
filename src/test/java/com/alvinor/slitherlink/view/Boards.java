/*
 * Test helpers that read a GameView's gameProgress field directly and press the view with
 * synthetic touches at a chosen link. Link and solution values are both indexed [y][x][z]. A press
 * maps a link to board units and then to pixels, so the view must be laid out first.
 */
package com.alvinor.slitherlink.view;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.alvinor.slitherlink.model.slitherlink.SlitherLinkGameProgress;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkLinkPlay;

import org.robolectric.shadows.ShadowLooper;

/**
 * Touches a GameView where a player would, and reads the game it shows.
 */
public class Boards {
    public static SlitherLinkGameProgress progress(GameView view) {
        return view.gameProgress;
    }

    /**
     * z 0 is the link along the top of cell (x, y) and z 1 the one down its left side, matching
     * the points press aims at.
     */
    public static int link(GameView view, int x, int y, int z) {
        return view.gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x).get(z).getValue();
    }

    public static int solution(GameView view, int x, int y, int z) {
        return view.gameProgress.getSlitherLinkBoard().getValues().get(y).get(x).get(z);
    }

    /** Every link's value, row by row. */
    public static String board(GameView view) {
        // Each node prints as "top,left " and each row ends in a newline; clues are left out.
        StringBuilder board = new StringBuilder();
        for (java.util.List<java.util.List<SlitherLinkLinkPlay>> row : view.gameProgress.getSlitherLinkBoardPlay().getLink()) {
            for (java.util.List<SlitherLinkLinkPlay> node : row) {
                board.append(node.get(0).getValue()).append(',').append(node.get(1).getValue()).append(' ');
            }
            board.append('\n');
        }
        return board.toString();
    }

    /** A tap on link (x, y, z), at zoom 1 with no pan. */
    public static void tap(GameView view, int x, int y, int z) {
        press(view, x, y, z, 0);
    }

    public static void longPress(GameView view, int x, int y, int z) {
        press(view, x, y, z, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void press(GameView view, int x, int y, int z, long holdMillis) {
        float cell = 100.f / view.gameProgress.getSlitherLinkBoard().getSize();
        // a point just inside the cell below or to the right of the link, in board units
        float boardX = -50 + x * cell + (z == 0 ? cell / 2 : cell / 10);
        float boardY = -50 + y * cell + (z == 0 ? cell / 10 : cell / 2);
        float width = view.getWidth();
        // The width spans 110 units, a 5-unit margin on each side: at width 1100, link (0, 0, 0)
        // of a size-3 board lands at x = (-33.3 + 55) * 10 = 217.
        float pixelX = (boardX + 55) * width / 110;
        float pixelY = (boardY + view.getHeight() / width * 55) * width / 110;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pixelX, pixelY, 0));
        if (holdMillis > 0) {
            // Running the main looper for the hold time lets callbacks delayed from the down event
            // run before the up.
            ShadowLooper.idleMainLooper(holdMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pixelX, pixelY, 0));
    }
}
