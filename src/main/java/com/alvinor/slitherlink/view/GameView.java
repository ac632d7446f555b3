/*
 * Renders a Slitherlink puzzle on a canvas, turns touch gestures into edits of the player's link
 * grid, and judges whether that grid solves the puzzle. Taps and long presses are mapped back
 * through pan and zoom into board coordinates, resolved to the nearest cell edge and passed to the
 * touch or hint listener; the caller then applies a value with fillAnwser. Edits write into
 * gameProgress, which onDraw reads, and append undo steps whose haveMore flags group one move's
 * changes. After a line is placed, forced crosses are added and checkedWin tests counts, node
 * degrees and connectivity before notifying the game-over listener.
 */
package com.alvinor.slitherlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.alvinor.slitherlink.R;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkConstraint;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkGameProgress;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkLinkPlay;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkLinkPosition;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkPlayStep;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkPosition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The board is laid out in a square of 100 units centred on the origin (-50..50 on both axes),
 * shown inside a viewport 110 units wide, so each cell is c = 100/size units. With size 5, c is 20
 * and node (i,j) sits at (-50+20i, -50+20j). The drawing, the tap mapping and the hit test all
 * share this space.
 */
public class GameView extends ViewGroup implements GestureDetector.OnGestureListener {
    /**
     * Receives the link resolved from a single tap. onSingleTapUp calls it without a null check,
     * so it has to be set before the view gets its first tap.
     */
    GameTouchListener gameTouchListener;
    /**
     * Called after fillAnwser or createAutoNote when checkedWin passes; a null listener is
     * skipped.
     */
    GameOverListener gameOverListener;

    public interface GameTouchListener{
        void onGameTouch(SlitherLinkLinkPosition slitherLinkLinkPosition);
    }

    public interface GameOverListener{
        void onGameOver();
    }


    /**
     * Shared game state: the puzzle (size, constraints, solution values), the player's link grid
     * read as link[row][column][z], the undo step list and the finished flag. z 0 is the
     * horizontal edge from node (column,row) to (column+1,row); z 1 is the vertical edge from
     * (column,row) down to (column,row+1). Only onDraw checks it for null; every other method
     * expects it set.
     */
    SlitherLinkGameProgress gameProgress;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Inverts the transforms of onDraw: pixels become viewport units, the viewport centre is
     * subtracted, then zoom is divided out and pan removed. Example: a 1100x1100 view tapped at
     * pixel (1050,550) at zoom 1 and no pan gives ratio 0.1, so x = 105 - 55 = 50 (the board's
     * right edge) and y = 55 - 55 = 0.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float height = this.getHeight();
        float width = this.getWidth();
        // ratio turns pixels into viewport units; 110/2 is integer 55, the horizontal centre, and
        // height/width*110/2 is the vertical centre in the same units, matching the translate in
        // onDraw.
        float ratio = 110 / width;
        touchX = (e.getX()*ratio - 110/2)/ (mScaleFactor) - translateFactorX;
        touchY = (e.getY()*ratio - height / width *110/2)/ (mScaleFactor) - translateFactorY;
        // A null result means the tap fell outside every valid edge of the board.
        SlitherLinkLinkPosition linkPosition = xyToBlockIndex(touchX,touchY);
        // On a miss the print fields hold (0, 0, 999); 999 is a z no link uses, so it cannot be
        // taken for a real edge.
        if(linkPosition == null){
            printX = 0;
            printY = 0;
            printZ = 999;
        }else{
            printX = linkPosition.getX();
            printY = linkPosition.getY();
            printZ = linkPosition.getZ();
            // The listener decides which value to apply, typically by calling fillAnwser with this
            // position.
            gameTouchListener.onGameTouch(linkPosition);
        }
        // Redraw so the print fields reflect the latest tap.
        invalidate();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.i("com.alvinor.slitherlink","panning");
        // Same pixel-to-unit ratio as the tap mapping, with 110.f forcing float division
        // regardless of width.
        float ratio = 110.f / this.getWidth();
        // GestureDetector reports distance as the previous position minus the current one, so
        // subtracting it moves the board with the finger. Dividing by the zoom keeps drag speed
        // matched to the finger. Example: a 1100 px wide view dragged 100 px moves 10 units at
        // zoom 1 and 5 units at zoom 2. The pan is clamped to ±50, which lets the board center
        // move at most to the board edge.
        translateFactorX = Math.min(50,Math.max(-50,translateFactorX - distanceX * ratio / mScaleFactor));
        translateFactorY = Math.min(50,Math.max(-50,translateFactorY - distanceY * ratio / mScaleFactor));
        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e){
        // Maps the press exactly like onSingleTapUp but stores it in longTouchX/longTouchY. The
        // hint listener is called only when it is set and the press resolves to a valid link;
        // nothing is redrawn here.
        float height = this.getHeight();
        float width = this.getWidth();
        float ratio = 110 / width;
        longTouchX = (e.getX()*ratio - 110/2) / (mScaleFactor) - translateFactorX;
        longTouchY = (e.getY()*ratio - height / width *110/2) / (mScaleFactor) - translateFactorY;
        SlitherLinkLinkPosition linkPosition = xyToBlockIndex(longTouchX,longTouchY);
        if(getRequestHintsListener() != null && linkPosition != null){
            getRequestHintsListener().onRequestHints(linkPosition);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Both constructors wire the same detectors: this view handles taps, long presses and scrolls,
     * and ScaleListener handles pinch zoom.
     */
    public GameView(Context context) {
        super(context);
        mDetector = new GestureDetectorCompat(context,this);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Inflation from layout XML goes through this constructor; it sets up the detectors
     * identically to the one above.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetectorCompat(context,this);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public GameTouchListener getGameTouchListener() {
        return gameTouchListener;
    }

    public void setGameTouchListener(GameTouchListener gameTouchListener) {
        this.gameTouchListener = gameTouchListener;
    }

    public GameOverListener getGameOverListener() {
        return gameOverListener;
    }

    public void setGameOverListener(GameOverListener gameOverListener) {
        this.gameOverListener = gameOverListener;
    }

    /**
     * Only stores the reference; no redraw is requested, so the caller must invalidate if the view
     * is already on screen.
     */
    public void setGameProgress(SlitherLinkGameProgress gameProgress) {
        this.gameProgress = gameProgress;
    }

    public RequestHintsListener getRequestHintsListener() {
        return requestHintsListener;
    }

    public void setRequestHintsListener(RequestHintsListener requestHintsListener) {
        this.requestHintsListener = requestHintsListener;
    }

    /**
     * Receives the link under a long press; unlike the touch listener it may stay null.
     */
    RequestHintsListener requestHintsListener;
    public interface RequestHintsListener{
        void onRequestHints(SlitherLinkLinkPosition slitherLinkLinkPosition);
    }

    /**
     * The view has no child views to position, so layout does nothing.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    /**
     * Zoom factor, clamped to 1..10 by ScaleListener. onDraw applies it before the pan, so a board
     * point p appears at (p + translate) * zoom viewport units from the centre.
     */
    private float mScaleFactor = 1.f;
    /**
     * Pan offsets are in board units and clamped to ±50 by both onScroll and onScale, so the view
     * centre can move at most to the board edge.
     */
    private float translateFactorX = 0;
    private float translateFactorY = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        float width = this.getWidth();
        float height = this.getHeight();
        getResources().getInteger(R.integer.game_button_area_size);
        getResources().getDisplayMetrics();
        Paint primaryPaint = new Paint();
        primaryPaint.setColor(getContext().getResources().getColor(R.color.transparent));
        Paint dotPaint = new Paint();
        dotPaint.setColor(getContext().getResources().getColor(R.color.dot));
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(getContext().getResources().getColor(R.color.background));
        super.onDraw(canvas);
        // Nothing is drawn until setGameProgress supplies a board.
        if(gameProgress != null) {
            canvas.save();
            canvas.drawRect(0,0,getWidth(),getHeight(),primaryPaint);
            // Clipping to the view bounds keeps a zoomed or panned board from painting outside the
            // view.
            canvas.clipRect(0,0,getWidth(),getHeight());
            // Scaling by width/110 fits 110 units across the width. Example: a 1100 px wide view
            // gives 10 px per unit, so the 100-unit board spans 1000 px with a 50 px margin on
            // each side at zoom 1.
            canvas.scale(width / 110, width / 110);
            // Moves the origin to the view centre: 55 units across and height/width*55 units down,
            // which is height/2 in pixels.
            canvas.translate(110/2, height/width*110/2);
            // board is drawn in a -50..50 coordinate space
            canvas.save();
            // The inner save and restore confine zoom and pan to the board, leaving the outer
            // viewport transform intact for the outer restore.
            canvas.scale(mScaleFactor,mScaleFactor);
            canvas.translate(translateFactorX,translateFactorY);
            drawSlitherLinkBoard(canvas);
            canvas.restore();
            canvas.restore();
        }
    }

    /**
     * Sets one link to value and records a single undo step, then, for a placed line, propagates
     * forced crosses and checks for a win. position is read as (x = column, y = row, z =
     * orientation) into link[y][x][z]. haveMore is stored on the step as given; clearInvalidLink's
     * steps follow it with haveMore true, so one undo reverts the move and all crosses it caused,
     * stopping at this step if it has haveMore false.
     */
    public void fillAnwser(int value,SlitherLinkLinkPosition position,boolean haveMore){
        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
        // The previous value is captured first so the step can restore it on undo.
        beforeplay.setValue(gameProgress.slitherLinkBoardPlay.getLink().get(position.getY()).get(position.getX()).get(position.getZ()).getValue());
        step.setBefore(beforeplay);

        // Re-applying the current value returns at once: no step is recorded, no crosses are
        // propagated, no win check runs and nothing is redrawn.
        if(gameProgress.slitherLinkBoardPlay.getLink().get(position.getY()).get(position.getX()).get(position.getZ()).getValue() == value){
            return;
        }else{
            gameProgress.slitherLinkBoardPlay.getLink().get(position.getY()).get(position.getX()).get(position.getZ()).setValue(value);
            afterplay.setValue(gameProgress.slitherLinkBoardPlay.getLink().get(position.getY()).get(position.getX()).get(position.getZ()).getValue());
            step.setAfter(afterplay);
            // A fresh position object is stored so the step does not depend on the caller's
            // instance.
            step.setPosition(new SlitherLinkLinkPosition(position.getX(),position.getY(),position.getZ()));
            step.setHaveMore(haveMore);
            gameProgress.steps.add(step);
        }
        // Only a new line can make other edges impossible, so crosses are propagated only for
        // value 1; erasing or crossing a link triggers no deduction.
        if(value == 1) {
            clearInvalidLink(true);
        }
        // Checked after propagation so the state tested is the one drawn next.
        if (checkedWin()){
            gameProgress.finished = true;
            if(gameOverListener != null){
                gameOverListener.onGameOver();
            }
        }
        invalidate();
    }

    /**
     * Draws, in order, edges, clue numbers, nodes and then warning overlays, so overlays in the
     * warning colour paint over the normal strokes. All sizes derive from the cell width c =
     * 100/size so the drawing scales with the board: with size 5, c is 20 units.
     */
    private void drawSlitherLinkBoard(Canvas canvas){
        Paint dotPaint = new Paint();
        dotPaint.setColor(getContext().getResources().getColor(R.color.dot));
        Paint dottedLinePanint = new Paint();
        dottedLinePanint.setColor(getContext().getResources().getColor(R.color.dotted_line));
        // Dotted stroke is c/20 units wide (1 unit at size 5), half the solid line width of c/10.
        dottedLinePanint.setStrokeWidth(100.f/ gameProgress.getSlitherLinkBoard().getSize() /20.f);
        dottedLinePanint.setStyle(Paint.Style.STROKE);
        // Dash and gap are each c/10 units, 2 units on and 2 off at size 5.
        PathEffect dashPathEffect = new DashPathEffect(new float[]{100.f/ gameProgress.getSlitherLinkBoard().getSize()/10.f,100.f/ gameProgress.getSlitherLinkBoard().getSize()/10.f}, 0);
        dottedLinePanint.setPathEffect(dashPathEffect);
        int linePrimaryColor = getContext().getResources().getColor(R.color.line);
        Paint linePrimaryPaint = new Paint();
        linePrimaryPaint.setColor(linePrimaryColor);
        linePrimaryPaint.setStrokeWidth(100.f/ gameProgress.getSlitherLinkBoard().getSize()/10.f);
        linePrimaryPaint.setStyle(Paint.Style.STROKE);
        //warn
        Paint dottedLineWarnPanint = new Paint();
        dottedLineWarnPanint.setColor(getContext().getResources().getColor(R.color.wrong_line));
        dottedLineWarnPanint.setStrokeWidth(100.f/ gameProgress.getSlitherLinkBoard().getSize() /20.f);
        dottedLineWarnPanint.setStyle(Paint.Style.STROKE);
        PathEffect dashWarnPathEffect = new DashPathEffect(new float[]{100.f/ gameProgress.getSlitherLinkBoard().getSize()/10.f,100.f/ gameProgress.getSlitherLinkBoard().getSize()/10.f}, 0);
        dottedLineWarnPanint.setPathEffect(dashWarnPathEffect);
        int lineWarnColor = getContext().getResources().getColor(R.color.wrong_line);
        Paint lineWarnPaint = new Paint();
        lineWarnPaint.setColor(lineWarnColor);
        lineWarnPaint.setStrokeWidth(100.f/ gameProgress.getSlitherLinkBoard().getSize()/10.f);
        lineWarnPaint.setStyle(Paint.Style.STROKE);

        TextPaint constraintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int textColor = getContext().getResources().getColor(R.color.constraintText);
        // Clue text is two thirds of a cell tall, about 13.3 units at size 5, centred horizontally
        // on the x passed to drawText.
        constraintPaint.setTextSize(100.f/ gameProgress.getSlitherLinkBoard().getSize() / 3.f * 2);
        constraintPaint.setColor(textColor);
        constraintPaint.setTextAlign(Paint.Align.CENTER);

        TextPaint constraintWarnPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int textWarnColor = getContext().getResources().getColor(R.color.wrong_line);
        constraintWarnPaint.setTextSize(100.f/ gameProgress.getSlitherLinkBoard().getSize() / 3.f * 2);
        constraintWarnPaint.setColor(textWarnColor);
        constraintWarnPaint.setTextAlign(Paint.Align.CENTER);

        // draw horizontal line
        for (int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++){
                canvas.save();
                canvas.translate(-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                if(gameProgress.slitherLinkBoardPlay.getLink().get(j).get(i).get(0).getValue() == 0){
                    //dotted line
                    canvas.drawLine(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),0,dottedLinePanint);
                }else if(gameProgress.slitherLinkBoardPlay.getLink().get(j).get(i).get(0).getValue() == 1){
                    //primary line
                    canvas.drawLine(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),0,linePrimaryPaint);
                }
                canvas.restore();
            }
        }
        //draw vertical line
        for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++){
                canvas.save();
                canvas.translate(-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                if(gameProgress.slitherLinkBoardPlay.getLink().get(j).get(i).get(1).getValue() == 0){
                    //dotted line
                    canvas.drawLine(0,0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),dottedLinePanint);
                }else if(gameProgress.slitherLinkBoardPlay.getLink().get(j).get(i).get(1).getValue() == 1){
                    //primary line
                    canvas.drawLine(0,0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),linePrimaryPaint);
                }
                canvas.restore();
            }
        }

        // draw constraint number
        for (SlitherLinkConstraint slitherLinkConstraint : gameProgress.getSlitherLinkBoard().getSlitherLinkConstraints()){
            canvas.save();
            canvas.translate(-50+slitherLinkConstraint.getContraintPosition().getX()*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+slitherLinkConstraint.getContraintPosition().getY()*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
            canvas.drawText(String.valueOf(slitherLinkConstraint.getTotal()),100.f/gameProgress.getSlitherLinkBoard().getSize()/10.f*5,100.f/gameProgress.getSlitherLinkBoard().getSize()/4.f*3,constraintPaint);
            canvas.restore();
        }

        // draw points
        for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++){
                canvas.save();
                canvas.translate(-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                canvas.drawCircle(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize()/15.f,dotPaint);
                canvas.restore();
            }
        }

        //draw error number
        for(int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++){
                int left = getLeftLinkByNumber(j,i);
                int right = getRightLinkByNumber(j,i);
                int top = getTopLinkByNumber(j,i);
                int bottom = getBottomLinkByNumber(j,i);
                int draw =             (left == 1?1:0)+
                        (right == 1?1:0)+
                        (top == 1?1:0)+
                        (bottom == 1?1:0);
                int dotted =             (left == -1?1:0)+
                        (right == -1?1:0)+
                        (top == -1?1:0)+
                        (bottom == -1?1:0);
                // draw line
                for(SlitherLinkConstraint slitherLinkConstraint: gameProgress.getSlitherLinkBoard().getSlitherLinkConstraints()){
                    if(slitherLinkConstraint.getContraintPosition().getX() == j && slitherLinkConstraint.getContraintPosition().getY() == i){
                        // More lines than the clue allows: every line around that cell is redrawn
                        // in the warning colour. Left and top edges start at the cell's own
                        // corner; right and bottom start one cell further along.
                        if( draw > slitherLinkConstraint.getTotal()){
                            if(left == 1){
                                canvas.save();
                                canvas.translate(-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                                canvas.drawLine(0,0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),lineWarnPaint);
                                canvas.restore();
                            }
                            if(top == 1){
                                canvas.save();
                                canvas.translate(-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                                canvas.drawLine(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),0,lineWarnPaint);
                                canvas.restore();
                            }
                            if(right == 1){
                                canvas.save();
                                canvas.translate(-50+(j + 1) *(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                                canvas.drawLine(0,0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),lineWarnPaint);
                                canvas.restore();
                            }
                            if(bottom == 1){
                                canvas.save();
                                canvas.translate(-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+(i + 1)*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                                canvas.drawLine(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),0,lineWarnPaint);
                                canvas.restore();
                            }
                        }
                        // The clue turns red when lines exceed it or crosses exceed 4 - total.
                        // Example: a 3 with two crosses has 2 > 1, so it cannot reach three lines;
                        // a 1 with two lines has 2 > 1 on the line side.
                        if( dotted > 4 - slitherLinkConstraint.getTotal() ||  draw > slitherLinkConstraint.getTotal() ){
                            canvas.save();
                            canvas.translate(-50+slitherLinkConstraint.getContraintPosition().getX()*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+slitherLinkConstraint.getContraintPosition().getY()*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                            canvas.drawText(String.valueOf(slitherLinkConstraint.getTotal()),100.f/gameProgress.getSlitherLinkBoard().getSize()/10.f*5,100.f/gameProgress.getSlitherLinkBoard().getSize()/4.f*3,constraintWarnPaint);
                            canvas.restore();
                        }
                    }
                }
            }
        }

        //draw dot number error
        for(int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++){
                int left = getLeftLinkByNode(i,j);
                int right = getRightLinkByNode(i,j);
                int top = getTopLinkByNode(i,j);
                int bottom = getBottomLinkByNode(i,j);
                int draw =             (left == 1?1:0)+
                        (right == 1?1:0)+
                        (top == 1?1:0)+
                        (bottom == 1?1:0);
                int dotted =             (left == -1?1:0)+
                        (right == -1?1:0)+
                        (top == -1?1:0)+
                        (bottom == -1?1:0);
                // A node with three or more lines is a branch; one line with the other three
                // crossed (border sides count as crossed) is a dead end. Either way every line at
                // that node is drawn in the warning colour.
                if(draw > 2 || (draw == 1 && dotted == 3)){
                    if(left == 1){
                        canvas.save();
                        // The left edge of node i starts at node i-1; the top edge starts one row
                        // up, while right and bottom edges start at the node itself.
                        canvas.translate(-50+(i -1)*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),0,lineWarnPaint);
                        canvas.restore();
                    }
                    if(top == 1){
                        canvas.save();
                        canvas.translate(-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+(j - 1)*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0,0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),lineWarnPaint);
                        canvas.restore();
                    }
                    if(right == 1){
                        canvas.save();
                        canvas.translate(-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),0,lineWarnPaint);
                        canvas.restore();
                    }
                    if(bottom == 1){
                        canvas.save();
                        canvas.translate(-50+i*(100.f/gameProgress.getSlitherLinkBoard().getSize()),-50+j*(100.f/gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0,0,0,100.f/gameProgress.getSlitherLinkBoard().getSize(),lineWarnPaint);
                        canvas.restore();
                    }

                }
            }
        }

        // While the game is unfinished, every closed loop is drawn in the warning colour: a
        // finished state is only set once a single loop satisfies every clue, so any closed loop
        // shown here is not yet a solution.
        if(!gameProgress.finished) {
            List<Set<SlitherLinkPosition>> groups = getClosedGroup(createGroup());
            for (Set<SlitherLinkPosition> slitherLinkPositionSet : groups) {
                for (SlitherLinkPosition slitherLinkPosition : slitherLinkPositionSet) {
                    int left = getLeftLinkByNode(slitherLinkPosition.getX(), slitherLinkPosition.getY());
                    int right = getRightLinkByNode(slitherLinkPosition.getX(), slitherLinkPosition.getY());
                    int top = getTopLinkByNode(slitherLinkPosition.getX(), slitherLinkPosition.getY());
                    int bottom = getBottomLinkByNode(slitherLinkPosition.getX(), slitherLinkPosition.getY());
                    if (left == 1) {
                        canvas.save();
                        canvas.translate(-50 + (slitherLinkPosition.getX() - 1) * (100.f / gameProgress.getSlitherLinkBoard().getSize()), -50 + slitherLinkPosition.getY() * (100.f / gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0, 0, 100.f / gameProgress.getSlitherLinkBoard().getSize(), 0, lineWarnPaint);
                        canvas.restore();
                    }
                    if (top == 1) {
                        canvas.save();
                        canvas.translate(-50 + (slitherLinkPosition.getX()) * (100.f / gameProgress.getSlitherLinkBoard().getSize()), -50 + (slitherLinkPosition.getY() - 1) * (100.f / gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0, 0, 0, 100.f / gameProgress.getSlitherLinkBoard().getSize(), lineWarnPaint);
                        canvas.restore();
                    }
                    if (right == 1) {
                        canvas.save();
                        canvas.translate(-50 + (slitherLinkPosition.getX()) * (100.f / gameProgress.getSlitherLinkBoard().getSize()), -50 + (slitherLinkPosition.getY()) * (100.f / gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0, 0, 100.f / gameProgress.getSlitherLinkBoard().getSize(), 0, lineWarnPaint);
                        canvas.restore();
                    }
                    if (bottom == 1) {
                        canvas.save();
                        canvas.translate(-50 + (slitherLinkPosition.getX()) * (100.f / gameProgress.getSlitherLinkBoard().getSize()), -50 + (slitherLinkPosition.getY()) * (100.f / gameProgress.getSlitherLinkBoard().getSize()));
                        canvas.drawLine(0, 0, 0, 100.f / gameProgress.getSlitherLinkBoard().getSize(), lineWarnPaint);
                        canvas.restore();
                    }
                }
            }
        }

    }

    /**
     * Keeps only the groups in which every node has exactly two lines, meaning the group is a
     * closed cycle. Groups come from createGroup; an empty input gives an empty list, and the
     * input sets are returned as-is, not copied.
     */
    public List<Set<SlitherLinkPosition>> getClosedGroup(List<Set<SlitherLinkPosition>> groups){
        List<Set<SlitherLinkPosition>> closedGroups = new ArrayList<>();
        for (Set<SlitherLinkPosition> slitherLinkPositionSet : groups){
            // check if any unclosed point
            boolean haveOpenPoint = false;
            for (SlitherLinkPosition slitherLinkPosition: slitherLinkPositionSet){
                int left = getLeftLinkByNode(slitherLinkPosition.getX(),slitherLinkPosition.getY());
                int right = getRightLinkByNode(slitherLinkPosition.getX(),slitherLinkPosition.getY());
                int top = getTopLinkByNode(slitherLinkPosition.getX(),slitherLinkPosition.getY());
                int bottom = getBottomLinkByNode(slitherLinkPosition.getX(),slitherLinkPosition.getY());
                int  trueCount = (left == 1?1:0)+
                        (right == 1?1:0)+
                        (top == 1?1:0)+
                        (bottom == 1?1:0);
                // One line marks an open path end and three or four mark a branch; either leaves
                // the group out.
                if(trueCount != 2){
                    haveOpenPoint = true;
                }
            }
            if (!haveOpenPoint){
                closedGroups.add(slitherLinkPositionSet);
            }
        }
        return closedGroups;
    }

    /**
     * Draws the last long-press coordinates rounded to whole units and the print fields to two
     * decimals, in a row from x = -50 to 30 at text size 5, in whatever transform the canvas holds
     * when called.
     */
    private void drawTouch(Canvas canvas){
        int color = getContext().getResources().getColor(R.color.black);
        TextPaint touchTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        touchTextPaint.setTextSize(5f);
        touchTextPaint.setColor(color);
        String touchtext = String.format("%.0f",longTouchX);
        Rect bounds = new Rect();
        touchTextPaint.getTextBounds(touchtext,0,touchtext.length(),bounds);
        canvas.drawText(touchtext,-50,0 + bounds.height(),touchTextPaint);
        canvas.drawText(String.format("%.0f",longTouchY),-30,0 + bounds.height(),touchTextPaint);
        canvas.drawText(String.format("%.2f",printX),-10,0 + bounds.height(),touchTextPaint);
        canvas.drawText(String.format("%.2f",printY),10,0 + bounds.height(),touchTextPaint);
        canvas.drawText(String.format("%.2f",printZ),30,0 + bounds.height(),touchTextPaint);
    }

    /**
     * Feeds single taps, long presses and scrolls back into this view's OnGestureListener methods.
     */
    private GestureDetectorCompat mDetector;

    /**
     * Feeds pinch gestures to ScaleListener.
     */
    private ScaleGestureDetector mScaleDetector;

    User user;

    long lastupdate = 0L;

    double framerate = 0.f;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Last tap position in board coordinates, as computed in onSingleTapUp.
     */
    float touchX = 0;

    float touchY = 0;

    /**
     * Last long-press position in board coordinates, shown by drawTouch.
     */
    float longTouchX = 0;

    float longTouchY = 0;

    /**
     * printX, printY and printZ hold the last tapped link's column, row and orientation, or (0, 0,
     * 999) after a miss.
     */
    float printX = 0;

    float printY = 0;

    float printZ = 0;

    /**
     * Pinch zoom around the gesture focus: the zoom is updated, then the pan is recomputed so the
     * board point under the fingers stays put.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float width = getWidth();
            Log.i("com.alvinor.slitherlink","scaling");
            // The old zoom is needed to find which board point sat under the focus before this
            // step.
            float beforeScale = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();
            // The clamp keeps the board at least its fitted size and at most ten times larger.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 10.0f));
            float scaleRatio = 110 / width;
            // Focus is converted to viewport units relative to the centre, the same way taps are.
            float focusX = (detector.getFocusX() * scaleRatio - 110/2);
            float focusY = (detector.getFocusY() * scaleRatio - getHeight() / width *110/2);
            // keep the focus point fixed while zooming
            translateFactorX = Math.min(50,Math.max(-50,(focusX /
                    mScaleFactor - (focusX /beforeScale - translateFactorX))));
            translateFactorY = Math.min(50,Math.max(-50,(focusY /
                    mScaleFactor - (focusY /beforeScale  - translateFactorY))));
            invalidate();
            return true;
        }
    }

    /**
     * Every event goes to both detectors; the result is true when either reports it handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean retVal = mScaleDetector.onTouchEvent(motionEvent);
        // The gesture detector is called before the OR, so it sees every event even when the scale
        // detector already returned true.
        retVal = mDetector.onTouchEvent(motionEvent) || retVal;
        return retVal;
    }

    /**
     * Converts a board point to the cell edge nearest to it, or null when that edge lies outside
     * the board. The point is scaled into fractional cell indices, split into a whole cell and an
     * offset inside it, and the offset chooses one of the cell's four edges.
     */
    private SlitherLinkLinkPosition xyToBlockIndex(float x,float y){
        SlitherLinkLinkPosition result = null;
        // Example: size 5 and x = -20 give (30/100)*5 = 1.5, i.e. halfway across column 1.
        double blockIndexX = (x + 50) / 100 * gameProgress.getSlitherLinkBoard().getSize();
        double blockIndexY = (y + 50) / 100 * gameProgress.getSlitherLinkBoard().getSize();
        // floor rather than a cast keeps negative values correct: -0.5 becomes -1, not 0, so
        // points left of or above the board land on an out-of-range index and are rejected below.
        int blockIndexIntX = (int) Math.round(Math.floor((float)blockIndexX));
        int blockIndexIntY = (int) Math.round(Math.floor((float)blockIndexY));
        // Offsets lie in [0,1) within the chosen cell.
        double xModulo = (float) blockIndexX - blockIndexIntX;
        double yModulo = (float) blockIndexY - blockIndexIntY;
        // pick the cell edge nearest to the touch by splitting the cell along its diagonals
        if(xModulo > yModulo && 1- xModulo > yModulo){
            // The two diagonals cut the cell into four triangles; the four conditions cover every
            // offset exactly once, so result is always set before the bounds checks. Offset (0.5,
            // 0.1) lies in the top triangle and selects the cell's top edge; (0.9, 0.5) selects
            // the right edge, which is the vertical edge of column x + 1.
            result = new SlitherLinkLinkPosition(blockIndexIntX,blockIndexIntY,0);
        }
        if(xModulo > yModulo&& 1- xModulo <= yModulo){
            result = new SlitherLinkLinkPosition(blockIndexIntX + 1,blockIndexIntY,1);
        }
        if(xModulo <= yModulo && 1- xModulo <= yModulo){
            result = new SlitherLinkLinkPosition(blockIndexIntX,blockIndexIntY + 1,0);
        }
        if(xModulo <= yModulo && 1- xModulo > yModulo){
            result = new SlitherLinkLinkPosition(blockIndexIntX,blockIndexIntY,1);
        }
        // Horizontal edges exist for columns 0..size-1 and rows 0..size. Example: on the board's
        // right border x = size with offset 0, which resolves to the vertical edge of column size
        // and passes the check below rather than this one.
        if(result.getZ() == 0 && (result.getX() < 0 ||
                result.getX() >= gameProgress.getSlitherLinkBoard().getSize() ||
                result.getY() < 0 ||
                result.getY() > gameProgress.getSlitherLinkBoard().getSize())){
            result = null;
        }
        // Vertical edges exist for columns 0..size and rows 0..size-1; the null guard is needed
        // because the horizontal check may already have cleared result.
        if(result != null && result.getZ() == 1 && (result.getX() < 0 ||
                result.getX() > gameProgress.getSlitherLinkBoard().getSize() ||
                result.getY() < 0 ||
                result.getY() >= gameProgress.getSlitherLinkBoard().getSize())){
            result = null;
        }
        return result;
    }

    /**
     * Resets to undecided every decided link whose value differs from the puzzle's stored solution
     * value, recording one step per reset. Returns whether anything changed; the view is redrawn
     * either way.
     */
    public boolean clearWrongSolution(){
        boolean haveSolutionCleaned = false;
        int fillLine = 0;
        for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++){
                // Links still at 0 are skipped, so only the player's decisions are compared with
                // the solution.
                if(gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(0).getValue() != 0
                    && gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(0).getValue() != gameProgress.getSlitherLinkBoard().getValues().get(i).get(j).get(0)){
                    int rawvalue = gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(0).getValue();
                    gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(0).setValue(0);
                    fillLine = fillLine + 1;
                    SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                    SlitherLinkLinkPlay linkPlay = new SlitherLinkLinkPlay();
                    linkPlay.setValue(rawvalue);
                    step.setBefore(linkPlay);
                    SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                    afterplay.setValue(0);
                    step.setAfter(afterplay);
                    // The grid is read as [i][j] with i the row, so the step position is stored as
                    // (j, i), column first.
                    step.setPosition(new SlitherLinkLinkPosition(j,i,0));
                    // The first reset gets haveMore false and the rest true, so a single undo pops
                    // from the last reset back to the first and restores them all.
                    if(fillLine == 1) {
                        step.setHaveMore(false);
                    }else{
                        step.setHaveMore(true);
                    }
                    gameProgress.steps.add(step);
                    haveSolutionCleaned = true;
                }
            }
        }
        // Vertical links: rows 0..size-1 and columns 0..size, the mirror of the horizontal bounds
        // above.
        for (int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++){
                if(gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(1).getValue() != 0
                        && gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(1).getValue() != gameProgress.getSlitherLinkBoard().getValues().get(i).get(j).get(1)){
                    int rawvalue = gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(1).getValue();
                    gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(1).setValue(0);
                    fillLine = fillLine + 1;
                    SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                    SlitherLinkLinkPlay linkPlay = new SlitherLinkLinkPlay();
                    linkPlay.setValue(rawvalue);
                    step.setBefore(linkPlay);
                    SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                    afterplay.setValue(0);
                    step.setAfter(afterplay);
                    step.setPosition(new SlitherLinkLinkPosition(j,i,1));
                    if(fillLine == 1) {
                        step.setHaveMore(false);
                    }else{
                        step.setHaveMore(true);
                    }
                    gameProgress.steps.add(step);
                    haveSolutionCleaned = true;
                }
            }
        }
        invalidate();
        return haveSolutionCleaned;
    }

    /**
     * Marks links that can no longer be lines as -1, repeating until nothing changes.
     */
    public void clearInvalidLink(boolean withRecord){
        // Applies two rules until a full pass changes nothing: around a clue cell whose lines
        // already reach its total, and at a node that already has two lines or three crosses,
        // every undecided edge becomes a cross. Each change turns a 0 into -1 and nothing here
        // turns it back, so the loop ends after at most one pass per undecided link plus a final
        // pass. With withRecord true each cross is stored as a step with haveMore true, so undo
        // reverts it together with the move that preceded it.
        boolean findInvalidLink = false;
        do {
            findInvalidLink = false;
            // Cell rule: j is the column and i the row, matching the cell getters' (x, y) order.
            for (int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++) {
                for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++) {
                    int left = getLeftLinkByNumber(j, i);
                    int right = getRightLinkByNumber(j, i);
                    int top = getTopLinkByNumber(j, i);
                    int bottom = getBottomLinkByNumber(j, i);
                    int draw = (left == 1 ? 1 : 0) +
                            (right == 1 ? 1 : 0) +
                            (top == 1 ? 1 : 0) +
                            (bottom == 1 ? 1 : 0);
                    for (SlitherLinkConstraint slitherLinkConstraint : gameProgress.getSlitherLinkBoard().getSlitherLinkConstraints()) {
                        if (slitherLinkConstraint.getContraintPosition().getX() == j && slitherLinkConstraint.getContraintPosition().getY() == i) {
                            // Example: a 2 with lines on its top and left has draw 2 >= 2, so its
                            // right and bottom edges, if still undecided, are crossed. Values are
                            // read once per cell, so an edge crossed by an earlier cell is seen as
                            // -1 here and not recorded again.
                            if (draw >= slitherLinkConstraint.getTotal()) {
                                if (left == 0) {
                                    // The cell's left edge is the vertical link at its own
                                    // top-left node; the right edge is the one at column j + 1,
                                    // and the bottom edge the horizontal link at row i + 1.
                                    gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(1).setValue(-1);
                                    if (withRecord) {
                                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                        beforeplay.setValue(0);
                                        step.setBefore(beforeplay);
                                        afterplay.setValue(-1);
                                        step.setAfter(afterplay);
                                        step.setPosition(new SlitherLinkLinkPosition(j,i,1));
                                        // haveMore true keeps the cross in the same undo group as
                                        // whatever step was recorded before it.
                                        step.setHaveMore(true);
                                        gameProgress.steps.add(step);}
                                    findInvalidLink = true;
                                }
                                if (top == 0) {
                                    gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(0).setValue(-1);
                                    if (withRecord) {
                                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                        beforeplay.setValue(0);
                                        step.setBefore(beforeplay);
                                        afterplay.setValue(-1);
                                        step.setAfter(afterplay);
                                        step.setPosition(new SlitherLinkLinkPosition(j,i,0));
                                        step.setHaveMore(true);
                                        gameProgress.steps.add(step);}
                                    findInvalidLink = true;
                                }
                                if (right == 0) {
                                    gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j + 1).get(1).setValue(-1);
                                    if (withRecord) {
                                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                        beforeplay.setValue(0);
                                        step.setBefore(beforeplay);
                                        afterplay.setValue(-1);
                                        step.setAfter(afterplay);
                                        step.setPosition(new SlitherLinkLinkPosition(j+1,i,1));
                                        step.setHaveMore(true);
                                        gameProgress.steps.add(step);}
                                    findInvalidLink = true;
                                }
                                if (bottom == 0) {
                                    gameProgress.slitherLinkBoardPlay.getLink().get(i + 1).get(j).get(0).setValue(-1);
                                    if (withRecord) {
                                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                        beforeplay.setValue(0);
                                        step.setBefore(beforeplay);
                                        afterplay.setValue(-1);
                                        step.setAfter(afterplay);
                                        step.setPosition(new SlitherLinkLinkPosition(j,i+1,0));
                                        step.setHaveMore(true);
                                        gameProgress.steps.add(step);}
                                    findInvalidLink = true;
                                }
                            }
                        }
                    }
                }
            }
            // Node rule: j is the node column and i its row. Border sides return -1 from the node
            // getters, so the j - 1 and i - 1 accesses below are reached only for interior sides.
            for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++) {
                for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++) {
                    int left = getLeftLinkByNode(j, i);
                    int right = getRightLinkByNode(j, i);
                    int top = getTopLinkByNode(j, i);
                    int bottom = getBottomLinkByNode(j, i);
                    int draw = (left == 1 ? 1 : 0) +
                            (right == 1 ? 1 : 0) +
                            (top == 1 ? 1 : 0) +
                            (bottom == 1 ? 1 : 0);
                    int dotted = (left == -1 ? 1 : 0) +
                            (right == -1 ? 1 : 0) +
                            (top == -1 ? 1 : 0) +
                            (bottom == -1 ? 1 : 0);
                    // Example: a node with lines on its left and top has draw 2, so its remaining
                    // undecided sides are crossed; a node with three crossed sides cannot be part
                    // of a loop, so its last side is crossed too.
                    if (dotted == 3 || draw == 2) {
                        if (left == 0) {
                            gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j - 1).get(0).setValue(-1);
                            if (withRecord) {
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(-1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j-1,i,0));
                                step.setHaveMore(true);
                                gameProgress.steps.add(step);}
                            findInvalidLink = true;
                        }
                        if (top == 0) {
                            gameProgress.slitherLinkBoardPlay.getLink().get(i - 1).get(j).get(1).setValue(-1);
                            if (withRecord) {
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(-1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j,i-1,1));
                                step.setHaveMore(true);
                                gameProgress.steps.add(step);}
                            findInvalidLink = true;
                        }
                        if (right == 0) {
                            gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(0).setValue(-1);
                            if (withRecord) {
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(-1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j,i,0));
                                step.setHaveMore(true);
                                gameProgress.steps.add(step);}
                            findInvalidLink = true;
                        }
                        if (bottom == 0) {
                            gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(1).setValue(-1);
                            if (withRecord) {
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(-1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j,i,1));
                                step.setHaveMore(true);
                                gameProgress.steps.add(step);}
                            findInvalidLink = true;
                        }
                    }
                }
            }
        } while (findInvalidLink);
        invalidate();
    }

    /**
     * Fills in lines that are forced, records them, then crosses out edges the new lines rule out
     * and checks for a win. Unlike clearInvalidLink this runs each rule once rather than repeating
     * until no change. The first line placed gets haveMore false and every later step, including
     * those from clearInvalidLink, gets true, so one undo reverts the whole batch.
     */
    public void createAutoNote(){
        int fillLine = 0;
        for (int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++) {
            for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++) {
                int left = getLeftLinkByNumber(j, i);
                int right = getRightLinkByNumber(j, i);
                int top = getTopLinkByNumber(j, i);
                int bottom = getBottomLinkByNumber(j, i);
                int dotted = (left == -1 ? 1 : 0) +
                        (right == -1 ? 1 : 0) +
                        (top == -1 ? 1 : 0) +
                        (bottom == -1 ? 1 : 0);
                for (SlitherLinkConstraint slitherLinkConstraint : gameProgress.getSlitherLinkBoard().getSlitherLinkConstraints()) {
                    if (slitherLinkConstraint.getContraintPosition().getX() == j && slitherLinkConstraint.getContraintPosition().getY() == i) {
                        // A cell needs total lines among four sides, so once 4 - total sides are
                        // crossed every undecided side must be a line. Example: a 3 with one cross
                        // has 1 >= 1, so its other undecided sides become lines. A 0 would need
                        // four crosses first, which leaves no undecided side to fill.
                        if (dotted >= 4 - slitherLinkConstraint.getTotal()) {
                            if (left == 0) {
                                gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(1).setValue(1);
                                fillLine = fillLine + 1;
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j,i,1));
                                // Only the first line placed in this call opens a new undo group;
                                // fillLine counts across both loops, so this holds for the node
                                // loop too.
                                if(fillLine == 1) {
                                    step.setHaveMore(false);
                                }else{
                                    step.setHaveMore(true);
                                }
                                gameProgress.steps.add(step);
                            }
                            if (top == 0) {
                                gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(0).setValue(1);
                                fillLine = fillLine + 1;
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j,i,0));
                                if(fillLine == 1) {
                                    step.setHaveMore(false);
                                }else{
                                    step.setHaveMore(true);
                                }
                                gameProgress.steps.add(step);
                            }
                            if (right == 0) {
                                gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j + 1).get(1).setValue(1);
                                fillLine = fillLine + 1;
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j+1,i,1));
                                if(fillLine == 1) {
                                    step.setHaveMore(false);
                                }else{
                                    step.setHaveMore(true);
                                }
                                gameProgress.steps.add(step);
                            }
                            if (bottom == 0) {
                                gameProgress.slitherLinkBoardPlay.getLink().get(i + 1).get(j).get(0).setValue(1);
                                fillLine = fillLine + 1;
                                SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                                SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                                SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                                beforeplay.setValue(0);
                                step.setBefore(beforeplay);
                                afterplay.setValue(1);
                                step.setAfter(afterplay);
                                step.setPosition(new SlitherLinkLinkPosition(j,i+1,0));
                                if(fillLine == 1) {
                                    step.setHaveMore(false);
                                }else{
                                    step.setHaveMore(true);
                                }
                                gameProgress.steps.add(step);
                            }
                        }
                    }
                }
            }
        }
        // Node rule: a path that enters a node must leave it, so a node with one line and two
        // crossed sides gets its single undecided side turned into a line.
        for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++) {
            for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++) {
                int left = getLeftLinkByNode(j, i);
                int right = getRightLinkByNode(j, i);
                int top = getTopLinkByNode(j, i);
                int bottom = getBottomLinkByNode(j, i);
                int draw = (left == 1 ? 1 : 0) +
                        (right == 1 ? 1 : 0) +
                        (top == 1 ? 1 : 0) +
                        (bottom == 1 ? 1 : 0);
                int dotted = (left == -1 ? 1 : 0) +
                        (right == -1 ? 1 : 0) +
                        (top == -1 ? 1 : 0) +
                        (bottom == -1 ? 1 : 0);
                // Example: corner node (0,0) has its left and top sides reported as -1 by the
                // border rule; with a line to its right it has draw 1 and dotted 2, so its bottom
                // edge is filled.
                if (dotted == 2 && draw == 1) {
                    if (left == 0) {
                        gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j - 1).get(0).setValue(1);
                        fillLine = fillLine + 1;
                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                        beforeplay.setValue(0);
                        step.setBefore(beforeplay);
                        afterplay.setValue(1);
                        step.setAfter(afterplay);
                        step.setPosition(new SlitherLinkLinkPosition(j-1,i,0));
                        if(fillLine == 1) {
                            step.setHaveMore(false);
                        }else{
                            step.setHaveMore(true);
                        }
                        gameProgress.steps.add(step);
                    }
                    if (top == 0) {
                        gameProgress.slitherLinkBoardPlay.getLink().get(i - 1).get(j).get(1).setValue(1);
                        fillLine = fillLine + 1;
                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                        beforeplay.setValue(0);
                        step.setBefore(beforeplay);
                        afterplay.setValue(1);
                        step.setAfter(afterplay);
                        step.setPosition(new SlitherLinkLinkPosition(j,i-1,1));
                        if(fillLine == 1) {
                            step.setHaveMore(false);
                        }else{
                            step.setHaveMore(true);
                        }
                        gameProgress.steps.add(step);
                    }
                    if (right == 0) {
                        gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(0).setValue(1);
                        fillLine = fillLine + 1;
                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                        beforeplay.setValue(0);
                        step.setBefore(beforeplay);
                        afterplay.setValue(1);
                        step.setAfter(afterplay);
                        step.setPosition(new SlitherLinkLinkPosition(j,i,0));
                        if(fillLine == 1) {
                            step.setHaveMore(false);
                        }else{
                            step.setHaveMore(true);
                        }
                        gameProgress.steps.add(step);
                    }
                    if (bottom == 0) {
                        gameProgress.slitherLinkBoardPlay.getLink().get(i).get(j).get(1).setValue(1);
                        fillLine = fillLine + 1;
                        SlitherLinkPlayStep step = new SlitherLinkPlayStep();
                        SlitherLinkLinkPlay beforeplay = new SlitherLinkLinkPlay();
                        SlitherLinkLinkPlay afterplay = new SlitherLinkLinkPlay();
                        beforeplay.setValue(0);
                        step.setBefore(beforeplay);
                        afterplay.setValue(1);
                        step.setAfter(afterplay);
                        step.setPosition(new SlitherLinkLinkPosition(j,i,1));
                        if(fillLine == 1) {
                            step.setHaveMore(false);
                        }else{
                            step.setHaveMore(true);
                        }
                        gameProgress.steps.add(step);
                    }

                }
            }
        }
        // New lines can make further edges impossible, so crosses are propagated and recorded
        // before the win check.
        clearInvalidLink(true);
        if (checkedWin()){
            gameProgress.finished = true;
            if(gameOverListener != null){
                gameOverListener.onGameOver();
            }
        }
        invalidate();
    }

    /**
     * A board is solved when every clue cell has exactly its total of lines, every node has 0 or 2
     * lines, and all lines form one connected group. Degree 2 at every used node makes each group
     * a cycle, so one group means one closed loop. Cells without a clue are not counted.
     */
    private boolean checkedWin(){
        //check number
        boolean validNumber = true;
        for (int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++) {
                int left = getLeftLinkByNumber(j,i);
                int right = getRightLinkByNumber(j,i);
                int top = getTopLinkByNumber(j,i);
                int bottom = getBottomLinkByNumber(j,i);
                int  draw =             (left == 1?1:0)+
                        (right == 1?1:0)+
                        (top == 1?1:0)+
                        (bottom == 1?1:0);
                // check error
                for (SlitherLinkConstraint slitherLinkConstraint : gameProgress.getSlitherLinkBoard().getSlitherLinkConstraints()){
                    if(slitherLinkConstraint.getContraintPosition().getX() == j && slitherLinkConstraint.getContraintPosition().getY() == i) {
                        // Both too few and too many lines fail; all cells are still scanned,
                        // though the outcome is fixed after the first failure.
                        if(draw != slitherLinkConstraint.getTotal()){
                            validNumber = false;
                        }
                    }
                }
            }
        }

        boolean validDot = true;
        //check dot draw is 2 or not draw at all
        for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++){
            for(int j = 0 ; j <= gameProgress.getSlitherLinkBoard().getSize(); j++) {
                int left = getLeftLinkByNode(j,i);
                int right = getRightLinkByNode(j,i);
                int top = getTopLinkByNode(j,i);
                int bottom = getBottomLinkByNode(j,i);
                int draw =             (left == 1?1:0)+
                        (right == 1?1:0)+
                        (top == 1?1:0)+
                        (bottom == 1?1:0);
                // 0 means the loop does not pass through this node; 1 is an open end and 3 or 4 a
                // branch.
                if(draw!= 0 && draw!= 2){
                    validDot = false;
                }
            }
        }

        // With no lines at all createGroup is empty, so size 0 fails; two separate loops give size
        // 2 and also fail.
        if(!validDot || !validNumber || createGroup().size() != 1) return false;
        else return true;
    }

    /**
     * Returns the two end nodes of a link: a horizontal link (z 0) joins (x,y) and (x+1,y), a
     * vertical link (z 1) joins (x,y) and (x,y+1). Any other z gives null.
     */
    public static List<SlitherLinkPosition> adjacentNodes(SlitherLinkLinkPosition position){
        if(position.getZ() == 0){
            List<SlitherLinkPosition> result = new ArrayList<>();
            result.add(new SlitherLinkPosition(position.getX(),position.getY()));
            result.add(new SlitherLinkPosition(position.getX() + 1,position.getY()));
            return result;
        }else if(position.getZ() == 1){
            List<SlitherLinkPosition> result = new ArrayList<>();
            result.add(new SlitherLinkPosition(position.getX(),position.getY()));
            result.add(new SlitherLinkPosition(position.getX(),position.getY() + 1));
            return result;
        }else {
            return null;
        }
    }

    /**
     * Groups the nodes touched by lines into connected sets, visiting horizontal lines and then
     * vertical ones. Each line's end nodes join every existing set holding either node; a line
     * that touches no set starts a new one, and a line that touches two or more sets triggers a
     * merge. Finding sets relies on SlitherLinkPosition equality and hashing by value.
     */
    public List<Set<SlitherLinkPosition>> createGroup(){
        List<Set<SlitherLinkPosition>> group = new ArrayList<>();
        //horizontal
        for (int i = 0; i <= gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j < gameProgress.getSlitherLinkBoard().getSize(); j++){
                if(gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(0).getValue() == 1){
                    SlitherLinkLinkPosition slitherLinkLinkPosition = new SlitherLinkLinkPosition(j,i,0);
                    List<SlitherLinkPosition> temp = adjacentNodes(slitherLinkLinkPosition);
                    int oldCount = 0;
                    for (Set<SlitherLinkPosition> slitherLinkPositionSet: group){
                        for (SlitherLinkPosition node: temp){
                        if(slitherLinkPositionSet.contains(node)){
                            oldCount = oldCount + 1;
                            // Both end nodes are added to each matching set before any merge, so
                            // afterwards every set the line touched contains both nodes, which is
                            // exactly what mergeGroup looks for.
                            slitherLinkPositionSet.addAll(temp);
                            break;
                            }
                        }
                    }
                    // No set shares a node with this line, so it starts its own two-node set.
                    if(oldCount == 0){
                        Set<SlitherLinkPosition> newElement = new HashSet<>();
                        newElement.addAll(temp);
                        group.add(newElement);
                    }
                    // Example: sets {A,B} and {C,D} with a line B-C; both sets receive B and C,
                    // count 2, and mergeGroup unites them into {A,B,C,D}.
                    if(oldCount > 1){
                        group = mergeGroup(group,slitherLinkLinkPosition);
                    }
                }
            }
        }
        //vertical
        for (int i = 0; i < gameProgress.getSlitherLinkBoard().getSize(); i++){
            for (int j = 0; j <= gameProgress.getSlitherLinkBoard().getSize(); j++){
                if(gameProgress.getSlitherLinkBoardPlay().getLink().get(i).get(j).get(1).getValue() == 1){
                    SlitherLinkLinkPosition slitherLinkLinkPosition = new SlitherLinkLinkPosition(j,i,1);
                    List<SlitherLinkPosition> temp = adjacentNodes(slitherLinkLinkPosition);
                    int oldCount = 0;
                    for (Set<SlitherLinkPosition> slitherLinkPositionSet: group){
                        for (SlitherLinkPosition node: temp){
                            if(slitherLinkPositionSet.contains(node)){
                                oldCount = oldCount + 1;
                                slitherLinkPositionSet.addAll(temp);
                                break;
                            }
                        }
                    }
                    if(oldCount == 0){
                        Set<SlitherLinkPosition> newElement = new HashSet<>();
                        newElement.addAll(temp);
                        group.add(newElement);
                    }
                    if(oldCount > 1){
                        group = mergeGroup(group,slitherLinkLinkPosition);
                    }
                }
            }
        }
        return group;
    }

    /**
     * Unites every set that contains both end nodes of the given link and keeps the rest
     * unchanged, returning a new list with the united set last. The first matching set is reused
     * and absorbs the others, so it is changed in place. Callers should pass a link whose nodes
     * some set holds; with no match the appended entry is null.
     */
    public static List<Set<SlitherLinkPosition>> mergeGroup(List<Set<SlitherLinkPosition>> ori,SlitherLinkLinkPosition position){
        List<Set<SlitherLinkPosition>> retval = new ArrayList<>();
        List<SlitherLinkPosition> mergenodes = adjacentNodes(position);
        Set<SlitherLinkPosition> temp = null;
        for (Set<SlitherLinkPosition> slitherLinkPositionSet: ori){
            // After createGroup's addAll, containing both nodes is the sign that a set touched the
            // link; the else branch keeps every set that did not.
            if(slitherLinkPositionSet.containsAll(mergenodes)){
                if( temp == null){
                    temp = slitherLinkPositionSet;
                }else{
                    temp.addAll(slitherLinkPositionSet);
                }
            }else if(!slitherLinkPositionSet.containsAll(mergenodes)){
                retval.add(slitherLinkPositionSet);
            }
        }
        retval.add(temp);
        return retval;
    }

    /**
     * Pops steps from the end of the list and restores each one's before value, stopping after
     * popping a step with haveMore false or when the list runs out. Example: a move recorded with
     * haveMore false followed by two crosses with haveMore true is undone in one call, crosses
     * first. The finished flag is left as it is.
     */
    public void undo(){
        if(gameProgress.steps.size() > 0){
            SlitherLinkPlayStep verify;
            do{
                // The loop condition is tested after each pop, so at least one step is undone
                // whenever the list is not empty.
                verify = gameProgress.steps.pollLast();
                gameProgress.getSlitherLinkBoardPlay().getLink().get(verify.getPosition().getY()).get(verify.getPosition().getX()).get(verify.getPosition().getZ()).setValue(verify.getBefore().getValue());
            }while (verify.getHaveMore() && gameProgress.steps.size() != 0);

            invalidate();
        }
    }

    // link values: 1 = line, 0 = undecided, -1 = no line (also returned for nodes on the border side)
    public int getLeftLinkByNumber(int x,int y){
        // Cell (x,y)'s left side is the vertical link stored at its top-left node (x,y); its right
        // side is the vertical link at node (x+1,y). These cell getters do no bounds checks, so x
        // and y must be in 0..size-1.
        return gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x).get(1).getValue();
    }

    public int getRightLinkByNumber(int x,int y){
        return gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x + 1).get(1).getValue();
    }

    public int getTopLinkByNumber(int x,int y){
        // The top side is the horizontal link at node (x,y); the bottom side is the one at node
        // (x,y+1).
        return gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x).get(0).getValue();
    }

    public int getBottomLinkByNumber(int x,int y){
        return gameProgress.getSlitherLinkBoardPlay().getLink().get(y + 1).get(x).get(0).getValue();
    }

    /**
     * Node getters take a node (x,y) with x and y in 0..size. The left side is the horizontal link
     * that starts at node x-1 and ends here.
     */
    public int getLeftLinkByNode(int x,int y){
        // Treating the board edge as crossed lets the node rules count border sides as dotted, as
        // in the corner example of createAutoNote.
        if(x == 0){
            return -1;
        }else{
            return gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x - 1).get(0).getValue();
        }
    }

    public int getRightLinkByNode(int x,int y){
        // The horizontal link to the right starts at this node; at column size no such link
        // exists.
        if(x>= gameProgress.getSlitherLinkBoard().getSize()){
            return -1;
        }else{
            return gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x).get(0).getValue();
        }
    }

    public int getTopLinkByNode(int x,int y){
        // The vertical link above starts at node (x, y-1); at row 0 there is none.
        if(y == 0){
            return -1;
        }else{
            return gameProgress.getSlitherLinkBoardPlay().getLink().get(y - 1).get(x).get(1).getValue();
        }
    }

    public int getBottomLinkByNode(int x,int y){
        // The vertical link below starts at this node; at row size there is none.
        if(y>= gameProgress.getSlitherLinkBoard().getSize()){
            return -1;
        }else{
            return gameProgress.getSlitherLinkBoardPlay().getLink().get(y).get(x).get(1).getValue();
        }
    }

}
