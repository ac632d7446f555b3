/*
 * Robolectric tests that build a GameView on a board made from JSON clues, draw lines with
 * fillAnwser, and check the win rule, the red drawing of a closed loop that has not won, automatic
 * crosses, undo and pinch zoom. Links are (x, y, z) as in Boards; 1 is a line, -1 a cross and 0
 * empty.
 */
package com.alvinor.slitherlink.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.alvinor.slitherlink.R;

import com.alvinor.slitherlink.model.slitherlink.SlitherLinkBoard;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkBoardPlay;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkGameProgress;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkLinkPosition;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    /** A board of size x size cells with the numbers given as x, y, total. */
    private static GameView view(int size, int... clues) {
        StringBuilder constraints = new StringBuilder();
        for (int i = 0; i < clues.length; i += 3) {
            // For view(3, 1, 1, 1) this gives
            // {"size":3,"slitherLinkConstraints":[{"contraintPosition":{"x":1,"y":1},"total":1}]},
            // with the key names SlitherLinkBoard reads.
            constraints.append(i == 0 ? "" : ",").append("{\"contraintPosition\":{\"x\":").append(clues[i])
                    .append(",\"y\":").append(clues[i + 1]).append("},\"total\":").append(clues[i + 2]).append("}");
        }
        SlitherLinkGameProgress progress = new SlitherLinkGameProgress();
        progress.setSlitherLinkBoard(new Gson().fromJson("{\"size\":" + size + ",\"slitherLinkConstraints\":["
                + constraints + "]}", SlitherLinkBoard.class));
        progress.setSlitherLinkBoardPlay(new SlitherLinkBoardPlay(size));
        progress.steps = new LinkedList<>();
        GameView view = new GameView(RuntimeEnvironment.getApplication());
        view.setGameProgress(progress);
        return view;
    }

    /**
     * Each x, y, z triple puts a line on that link, one fillAnwser call per triple, in the order
     * given.
     */
    private static void draw(GameView view, int... links) {
        for (int i = 0; i < links.length; i += 3) {
            view.fillAnwser(1, new SlitherLinkLinkPosition(links[i], links[i + 1], links[i + 2]), false);
        }
    }

    /**
     * Top (0, 0, 0), left (0, 0, 1), right (1, 0, 1) and bottom (0, 1, 0) of cell (0, 0).
     */
    private static final int[] LOOP_AROUND_CELL_0_0 = {0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1, 0};

    @Test
    public void winNeedsEveryNumberNodesOfZeroOrTwoLinesAndOneLoop() {
        // A loop round the whole 2x2 board gives cell (0, 0) only its top and left, two lines
        // against its 3.
        GameView wrongNumber = view(2, 0, 0, 3);
        draw(wrongNumber, 0, 0, 0, 1, 0, 0, 0, 0, 1, 2, 0, 1, 0, 1, 1, 2, 1, 1, 0, 2, 0, 1, 2, 0);
        assertFalse(wrongNumber.gameProgress.finished);

        GameView branch = view(3, 0, 0, 4);
        // This top of cell (1, 0) meets the loop at node (1, 0), giving that node three lines, and
        // ends alone at node (2, 0).
        draw(branch, 1, 0, 0);
        draw(branch, LOOP_AROUND_CELL_0_0);
        assertFalse(branch.gameProgress.finished);

        GameView twoLoops = view(3, 0, 0, 4, 2, 2, 4);
        draw(twoLoops, LOOP_AROUND_CELL_0_0);
        assertFalse(twoLoops.gameProgress.finished);
        // After the first loop the 4 at (2, 2) is unmet; after this second loop both 4s are met,
        // but there are two loops.
        draw(twoLoops, 2, 2, 0, 2, 2, 1, 3, 2, 1, 2, 3, 0);
        assertFalse(twoLoops.gameProgress.finished);

        GameView won = view(3, 0, 0, 4);
        draw(won, LOOP_AROUND_CELL_0_0);
        assertTrue(won.gameProgress.finished);
    }

    /**
     * NATIVE mode makes Robolectric really raster the Canvas, so getPixel reads the drawn colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closedLoopBeforeTheWinIsDrawnRed() {
        GameView view = view(3, 2, 2, 4);
        view.setBackgroundColor(Color.WHITE);
        // Layout fixes the 1100 px size that drawing and the 10 px per unit scale rely on.
        view.layout(0, 0, 1100, 1100);
        draw(view, 0, 0, 0, 2, 2, 0);
        int line = view.getResources().getColor(R.color.line);
        int wrong = view.getResources().getColor(R.color.wrong_line);
        // pixels at the middle of links (0, 0, 0) and (2, 2, 0): 10 px per board unit, centre at 550
        assertEquals(line, pixel(view, 217, 50));
        draw(view, LOOP_AROUND_CELL_0_0);
        // The loop round cell (0, 0) closes while the 4 at (2, 2) is still unmet, so its links
        // turn wrong_line; (2, 2, 0), which lies outside the loop, stays line.
        assertEquals(wrong, pixel(view, 217, 50));
        assertEquals(line, pixel(view, 883, 717));
    }

    private static int pixel(GameView view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(1100, 1100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void drawingCrossesLinksThatCanNoLongerBeLines() {
        GameView view = view(3, 1, 1, 1);
        draw(view, 1, 1, 0);
        // the 1 has its line: its other sides are crossed
        assertEquals(-1, Boards.link(view, 1, 2, 0));
        assertEquals(-1, Boards.link(view, 1, 1, 1));
        assertEquals(-1, Boards.link(view, 2, 1, 1));
        draw(view, 0, 1, 0);
        // node (1, 1) has two lines: its last side is crossed
        assertEquals(-1, Boards.link(view, 1, 0, 1));
        // node (0, 2) with the border and two crossed sides would be a dead end
        view.fillAnwser(-1, new SlitherLinkLinkPosition(0, 1, 1), false);
        view.fillAnwser(-1, new SlitherLinkLinkPosition(0, 2, 0), false);
        // Crossing links by hand does not set this off: the link stays empty until
        // clearInvalidLink runs.
        assertEquals(0, Boards.link(view, 0, 2, 1));
        view.clearInvalidLink(false);
        assertEquals(-1, Boards.link(view, 0, 2, 1));
    }

    @Test
    public void undoRevertsOneMoveWithItsCrosses() {
        GameView view = view(3, 1, 1, 1);
        draw(view, 0, 0, 0);
        String afterFirst = Boards.board(view);
        // This move also crosses the 1's other three sides; the undo must take them back too,
        // because board compares every link.
        draw(view, 1, 1, 0);
        view.undo();
        assertEquals(afterFirst, Boards.board(view));
        view.undo();
        // view(3), with no clues, serves as the blank board, since board prints only link values.
        assertEquals(Boards.board(view(3)), Boards.board(view));
        view.undo();
        assertEquals(Boards.board(view(3)), Boards.board(view));
    }

    @Test
    public void pinchZoomKeepsTheBoardPointUnderTheFingers() {
        GameView view = view(5);
        // Width 1000 gives 1000 / 110 = 9.09 px per unit, and y 750 is the middle of the 1500 px
        // height.
        view.layout(0, 0, 1000, 1500);
        final SlitherLinkLinkPosition[] touched = new SlitherLinkLinkPosition[1];
        view.setGameTouchListener(position -> touched[0] = position);
        // board point (4, 0): the right side of cell (2, 2)
        float x = 59 / 0.11f, y = 750;
        // The pixel x maps to 59 * 110 / 1000 - 55 = 4 units, inside column 2, which spans -10 to
        // 10 on a size-5 board.
        tap(view, x, y);
        assertEquals(3, touched[0].getX());
        assertEquals(1, touched[0].getZ());
        long t = 0;
        view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, x - 100, y));
        // The pointer index in the action's upper bits marks pointer 1 as the finger going down.
        view.onTouchEvent(event(t += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y));
        // The fingers spread about the fixed midpoint x, 10 px a side per move, until they are 400
        // px apart, twice their starting gap.
        for (int d = 110; d <= 200; d += 10) {
            view.onTouchEvent(event(t += 10, MotionEvent.ACTION_MOVE, x - d, y, x + d, y));
        }
        view.onTouchEvent(event(t += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 200, y, x + 200, y));
        view.onTouchEvent(event(t + 10, MotionEvent.ACTION_UP, x - 200, y));
        touched[0] = null;
        // Tapped at the same pixel after the pinch, the view must still report link (3, 2, 1).
        tap(view, x, y);
        assertEquals(3, touched[0].getX());
        assertEquals(2, touched[0].getY());
        assertEquals(1, touched[0].getZ());
    }

    private static void tap(GameView view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static MotionEvent event(long time, int action, float... xy) {
        // Each x, y pair is one pointer whose id is its index, so four floats give a two-finger
        // event.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
