/*
 * Runs one Slitherlink puzzle screen for the level and difficulty passed in the intent extras. On
 * creation it restores a saved game from the database, or builds a fresh game from locally stored
 * level data, or downloads that data from the game API, stores it and then builds the game. Taps
 * and buttons act on the shared gameProgress object, which the GameView holds as well, and a
 * handler ticks the play timer between onResume and onPause, when the progress is saved. When the
 * view reports a solved board, the user's unlocked level and best time are updated, the result is
 * queued and sent to the backend in the background, and a win dialog offers a replay or leaving;
 * rewarded ads gate the check and hint help.
 */
package com.alvinor.slitherlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.slitherlink.db.LevelGameDbHelper;
import com.alvinor.slitherlink.model.LevelData;
import com.alvinor.slitherlink.model.LevelDataResponse;
import com.alvinor.slitherlink.model.LevelGameRecord;
import com.alvinor.slitherlink.model.LevelSolveRecord;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkBoard;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkBoardPlay;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkGameProgress;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkLinkPlay;
import com.alvinor.slitherlink.model.slitherlink.SlitherLinkLinkPosition;
import com.alvinor.slitherlink.service.GameApiService;
import com.alvinor.slitherlink.service.GameApiServiceUtil;
import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.view.GameView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GameActivity extends Activity {

    /**
     * The same instance as this, kept so the anonymous listeners below, where this means the
     * listener, can reach the activity.
     */
    private Activity activity;
    private GameView gameView;
    private RadioGroup radioGroup;
    private RadioButton fillButton;
    /**
     * Set only when the interstitial load succeeds and null otherwise, so every show call first
     * checks it.
     */
    InterstitialAd interstitial;
    private RadioButton crossButton;
    private RadioButton clearButton;
    private Button resetButton;
    private Button autoNoteButton;
    private Button hintButton;
    private TextView timerTextview;
    private Button undoButton;
    /**
     * Built with no Looper argument while the activity is constructed, so it uses the main
     * thread's Looper and the timer ticks may update timerTextview directly.
     */
    private Handler mHandlerTime = new Handler();
    /**
     * Rebuilt on each onResume and removed in onPause, so exactly one ticking runnable exists
     * while the screen is in the foreground.
     */
    private Runnable mTimerRunnable;
    /**
     * Null until a save is read or a level is built, so every user action checks it first. Reset
     * and restart replace it with a new object, and each time the view must be given the new
     * reference through setGameProgress.
     */
    private SlitherLinkGameProgress gameProgress;
    /**
     * Null while no rewarded ad is loaded, after a load fails and after an ad is dismissed, which
     * the help dialogs report as the video not being ready.
     */
    private RewardedAd mRewardedAd;
    private AdRequest adRequest;
    /**
     * Set only when the level must be downloaded, so onDestroy has something to cancel only in
     * that case.
     */
    private Call<LevelDataResponse> call;

    /**
     * Built once on the first win and reused afterwards, with its message refreshed each time it
     * is shown.
     */
    AlertDialog finishedDialog;

    /**
     * Offers a whole-board check in exchange for a rewarded ad. Nothing happens before a game is
     * loaded or after it is finished. Without a loaded ad, only a toast appears and no check runs.
     */
    private void showCheckDialog() {
        if (gameProgress == null) return;
        if (gameProgress.finished) return;
        final AlertDialog helpDialog = new AlertDialog.Builder(activity).create();

        helpDialog.setTitle(R.string.need_help);
        helpDialog.setMessage(getResources().getString(R.string.need_help_message2));
        helpDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mRewardedAd != null) {
                    mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            Log.d("com.example.slitherlink", "Help is clicked");
                            // The reward arrives asynchronously, after the dialog has closed, so
                            // the game is checked again at that point.
                            if (gameProgress == null) return;
                            // A false return is read as nothing wrong being found on the board,
                            // which leads to the all-correct toast.
                            boolean invalidCheckPerformed = gameView.clearWrongSolution();
                            if (!invalidCheckPerformed) {
                                Toast.makeText(activity, getResources().getString(R.string.all_correct), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.video_not_ready), Toast.LENGTH_SHORT).show();
                }
            }
        });
        helpDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                helpDialog.dismiss();
            }
        });

        helpDialog.show();
    }

    /**
     * Gives the answer for the single link the GameView asked about, in exchange for a rewarded
     * ad. On reward, wrong links are cleared first. If the player's value at that link matches the
     * solution, the player only sees a toast; otherwise the solution value is written through
     * fillAnwser.
     */
    private void showHintDialog(final SlitherLinkLinkPosition slitherLinkLinkPosition) {
        if (gameProgress == null) return;
        if (gameProgress.finished) return;
        final AlertDialog helpDialog = new AlertDialog.Builder(activity).create();

        helpDialog.setTitle(R.string.need_help);
        helpDialog.setMessage(getResources().getString(R.string.need_help_message));
        helpDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mRewardedAd != null) {
                    mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            Log.d("com.example.slitherlink", "Help is clicked");
                            if (gameProgress == null) return;
                            // The play board and the solution board are both indexed y, then x,
                            // then z, so this lookup and the one on the next line describe the
                            // same edge.
                            SlitherLinkLinkPlay linkPlay = gameProgress.getSlitherLinkBoardPlay().getLink().get(slitherLinkLinkPosition.getY()).get(slitherLinkLinkPosition.getX()).get(slitherLinkLinkPosition.getZ());
                            boolean invalidCheckPerformed = gameView.clearWrongSolution();
                            if (linkPlay.getValue() == gameProgress.getSlitherLinkBoard().getValues().get(slitherLinkLinkPosition.getY()).get(slitherLinkLinkPosition.getX()).get(slitherLinkLinkPosition.getZ())) {
                                Toast.makeText(activity, getResources().getString(R.string.correct), Toast.LENGTH_SHORT).show();
                            } else {
                                // The clearWrongSolution result is passed on here. Ordinary taps
                                // pass false in the same position.
                                gameView.fillAnwser(gameProgress.getSlitherLinkBoard().getValues().get(slitherLinkLinkPosition.getY()).get(slitherLinkLinkPosition.getX()).get(slitherLinkLinkPosition.getZ()), slitherLinkLinkPosition, invalidCheckPerformed);
                            }
                        }
                    });
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.video_not_ready), Toast.LENGTH_SHORT).show();
                }
            }
        });
        helpDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                helpDialog.dismiss();
            }
        });

        helpDialog.show();
    }


    /**
     * Must run after setContentView. In onCreate it runs before any game is loaded, so the view
     * first receives a null progress, and each later load path calls setGameProgress again.
     */
    private void initGameView() {
        gameView = findViewById(R.id.game_view);
        gameView.setGameProgress(gameProgress);
        gameView.setGameOverListener(new GameView.GameOverListener() {
            @Override
            public void onGameOver() {
                // GameView raises this when the board is solved, and that is the only place the
                // result is recorded and submitted.
                showWin();
            }
        });

        gameView.setRequestHintsListener(new GameView.RequestHintsListener() {
            @Override
            public void onRequestHints(SlitherLinkLinkPosition slitherLinkLinkPosition) {
                showHintDialog(slitherLinkLinkPosition);
            }
        });

        gameView.setGameTouchListener(new GameView.GameTouchListener() {

            @Override
            public void onGameTouch(SlitherLinkLinkPosition slitherLinkLinkPosition) {
                // Taps before a load or after a finish are ignored. If no mode button is checked,
                // none of the branches below runs and the tap changes nothing.
                if (gameProgress == null) return;
                if (gameProgress.finished) return;
                // 1 = filled link, -1 = crossed link, 0 = cleared
                if (fillButton.isChecked()) {
                    gameView.fillAnwser(1, slitherLinkLinkPosition, false);
                } else if (crossButton.isChecked()) {
                    gameView.fillAnwser(-1, slitherLinkLinkPosition, false);
                } else if (clearButton.isChecked()) {
                    gameView.fillAnwser(0, slitherLinkLinkPosition, false);
                }


            }
        });

    }


    /**
     * Each tick adds one second unless the game is finished, redraws the timer and reschedules
     * itself. Only removeCallbacks in onPause stops it, so time spent away from the screen is not
     * counted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (gameProgress == null) {
                    // Shown while the level is still downloading or could not be loaded; the ticks
                    // keep polling until a game exists.
                    timerTextview.setText("0:0");
                    mHandlerTime.postDelayed(this, 1000);
                    return;
                }
                if (!gameProgress.isFinished()) {
                    gameProgress.mTimeUsed++;
                }
                timerTextview.setText(timerString(gameProgress.mTimeUsed));
                mHandlerTime.postDelayed(this, 1000);
            }
        };
        mHandlerTime.postDelayed(mTimerRunnable, 1000);
    }


    /**
     * Splits whole seconds into minutes and seconds with two-digit padding, so 125 gives "02:05".
     * Minutes are not capped, so 6000 gives "100:00".
     */
    private String timerString(Integer time) {
        return String.format("%02d:%02d", time / 60, time % 60);
    }


    @Override
    public void onDestroy() {
        // A turn rebuilds this screen, and the new one downloads the level again, so a download
        // still on its way ends here.
        if (call != null) {
            // Cancelling makes Retrofit call onFailure, where the isCanceled check stops the error
            // dialog from opening on a screen that is gone.
            call.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume builds a new runnable each time, so without this removal the old one would keep
        // running beside it and time would be counted twice.
        mHandlerTime.removeCallbacks(mTimerRunnable);
        // Nothing is saved while the level is still downloading. Once a game exists, every pause
        // stores it, so returning to the level resumes from this state and keeps its time.
        if (gameProgress == null) return;
        LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(GameActivity.this);
        levelGameDbHelper.insertLevelSaveData(gameProgress);

    }

    /**
     * The order matters: the layout is set before any findViewById, the view is wired before the
     * buttons are sized, and the game is loaded last, trying the saved progress, then the stored
     * level data, then a download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_game);
        LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(GameActivity.this);
        AdView adView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // A failed load leaves interstitial null, and the win dialog then closes without an ad.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                    }
                });


        // Only this first ad is loaded here; later rewarded ads are loaded from the dismiss
        // callback below.
        RewardedAd.load(this, "ca-app-pub-0000000000000000/1111111111",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        // The callback is attached to each newly loaded ad, so every dismissed ad
                        // triggers the next load.
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // a rewarded ad can be shown only once, so drop it and load the
                                // next one, which gets this callback too
                                final FullScreenContentCallback dismissCallback = this;
                                mRewardedAd = null;
                                RewardedAd.load(activity, "ca-app-pub-0000000000000000/1111111111",
                                        adRequest, new RewardedAdLoadCallback() {
                                            @Override
                                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                                mRewardedAd = null;
                                            }

                                            @Override
                                            public void onAdLoaded(RewardedAd rewardedAd) {
                                                mRewardedAd = rewardedAd;
                                                mRewardedAd.setFullScreenContentCallback(dismissCallback);
                                            }
                                        });
                            }
                        });
                    }
                });

        // The touch listener reads fillButton and the other mode buttons only when a tap arrives,
        // so looking them up after this call works.
        initGameView();
        radioGroup = findViewById(R.id.radio_group);
        fillButton = findViewById(R.id.fill_button);
        crossButton = findViewById(R.id.cross_button);
        clearButton = findViewById(R.id.clear_button);
        resetButton = findViewById(R.id.reset_button);
        autoNoteButton = findViewById(R.id.autoNoteButton);
        hintButton = findViewById(R.id.hint_button);
        timerTextview = findViewById(R.id.timer_textview);
        undoButton = findViewById(R.id.undo_button);

        Resources r = getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        float gameTopMargin = 32 * dm.density;
        // The integer resource is read in dp and scaled to pixels. For example, a value of 150 at
        // density 2 gives 300 px, so each plain button row below is 100 px tall.
        float buttonRegionHeight = r.getInteger(R.integer.game_button_area_size) * dm.density;
        float gameRegionHeight = screenHeight - gameTopMargin - buttonRegionHeight - 80 * dm.density;
        float gameRegionWidth = screenWidth - gameTopMargin;
        if (gameRegionHeight > gameRegionWidth) {

        } else {

        }
        // Takes 32 dp of side margin off the screen width. On a 1080 px screen at density 2 this
        // leaves 1016 px, so a fifth is 203 px, the timer's two fifths are 406 px and the radio
        // group's three fifths are 609 px, since each int cast truncates.
        float buttonRegionWidth = screenWidth - 32 * dm.density;


        // These fields are changed before the first layout pass, so the new sizes take effect when
        // the views are first measured.
        resetButton.getLayoutParams().height = (int) (buttonRegionHeight / 3);
        resetButton.getLayoutParams().width = (int) (buttonRegionWidth / 5);

        hintButton.getLayoutParams().height = (int) (buttonRegionHeight / 3);
        hintButton.getLayoutParams().width = (int) (buttonRegionWidth / 5);
        autoNoteButton.getLayoutParams().height = (int) (buttonRegionHeight / 3);
        autoNoteButton.getLayoutParams().width = (int) (buttonRegionWidth / 5);
        timerTextview.getLayoutParams().height = (int) (buttonRegionHeight / 3);
        timerTextview.getLayoutParams().width = (int) (buttonRegionWidth / 5 * 2);
        undoButton.getLayoutParams().height = (int) (buttonRegionHeight / 3);
        undoButton.getLayoutParams().width = (int) (buttonRegionWidth / 5);
        // The radio group takes two of the three rows. Each radio button gets two ninths of the
        // height, so three of them together fill that two-thirds share; with 300 px, each is 66
        // px.
        radioGroup.getLayoutParams().height = (int) (buttonRegionHeight / 3 * 2);
        radioGroup.getLayoutParams().width = (int) (buttonRegionWidth / 5 * 3);
        fillButton.getLayoutParams().height = (int) (buttonRegionHeight / 9 * 2);
        fillButton.getLayoutParams().width = (int) (buttonRegionWidth / 5 * 3);
        // Fill is the starting mode, so a first tap draws a link.
        fillButton.setChecked(true);
        clearButton.getLayoutParams().height = (int) (buttonRegionHeight / 9 * 2);
        clearButton.getLayoutParams().width = (int) (buttonRegionWidth / 5 * 3);
        crossButton.getLayoutParams().height = (int) (buttonRegionHeight / 9 * 2);
        crossButton.getLayoutParams().width = (int) (buttonRegionWidth / 5 * 3);
        // Auto-note and undo are handed to the view only while an unfinished game exists.
        autoNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameProgress == null) return;
                if (gameProgress.finished) return;
                gameView.createAutoNote();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameProgress == null) return;
                if (gameProgress.finished) return;
                gameView.undo();
            }
        });
        // This button opens the whole-board check. Per-link hints come from the view's
        // onRequestHints callback instead. showCheckDialog itself refuses finished games.
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameProgress == null) return;
                showCheckDialog();
            }
        });

        // Built once here and reused for every press of the reset button.
        final AlertDialog resetDialog = new AlertDialog.Builder(GameActivity.this).create();
        resetDialog.setTitle(R.string.reset);
        resetDialog.setMessage(getResources().getString(R.string.reset_message));
        resetDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.start_new), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (gameProgress == null) return;
                // A new progress object replaces the old one rather than clearing it.
                // createGameFromData resets the time and the steps, and the view must be rebound
                // because it still holds the old object.
                gameProgress = new SlitherLinkGameProgress();
                gameProgress.setDifficulty(getIntent().getExtras().getString("difficulty"));
                gameProgress.setLevel(getIntent().getExtras().getInt("level"));

                // This uses the helper created at the start of onCreate, which the listener
                // captures.
                LevelData levelData = levelGameDbHelper.readLevelData(gameProgress.getLevel(), gameProgress.getDifficulty());
                createGameFromData(levelData);
                gameView.setGameProgress(gameProgress);
                gameView.clearInvalidLink(false);
                gameView.invalidate();
            }
        });
        resetDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resetDialog.dismiss();

            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameProgress == null) return;
                resetDialog.show();

            }
        });
        Log.d("com.example.slitherlink", "play game difficulty " + getIntent().getExtras().getString("difficulty") + " level " + getIntent().getExtras().getInt("level"));
        // A save that cannot be read is treated like having no save, so the level starts fresh
        // instead of closing the screen.
        try {
            gameProgress = levelGameDbHelper.readLevelSaveData(getIntent().getExtras().getInt("level"), getIntent().getExtras().getString("difficulty"));
        } catch (Exception e) {
            gameProgress = null;
        }
        // There is no saved game, so the level is built from stored data, or downloaded when none
        // is stored.
        if (gameProgress == null) {

            LevelData levelData = levelGameDbHelper.readLevelData(getIntent().getExtras().getInt("level"), getIntent().getExtras().getString("difficulty"));

            if (levelData == null) {
                Callback<LevelDataResponse> callback = new Callback<LevelDataResponse>() {
                    @Override
                    public void onResponse(Call<LevelDataResponse> call, Response<LevelDataResponse> response) {
                        // An unsuccessful HTTP status and an empty level list both end in the same
                        // error dialog, which closes the screen.
                        if (!response.isSuccessful()) {
                            failure();

                        } else {
                            List<LevelData> levelDatas = response.body().getLevelData();
                            if (levelDatas.size() == 0) {
                                failure();
                            } else {
                                success(levelDatas.get(0));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LevelDataResponse> call, Throwable t) {
                        // A download that onDestroy cancelled belongs to a screen that is gone.
                        if (!call.isCanceled()) {
                            failure();
                        }
                    }

                    // Records without a difficulty or level are dropped silently, which leaves the
                    // screen waiting with the timer at "0:0". Otherwise the level is stored and
                    // then read back from the database, so the game is built the same way as on
                    // the local path; level and difficulty come from the intent extras, not from
                    // the response.
                    public void success(LevelData levelData) {
                        if (levelData == null || levelData.getDifficulty() == null || levelData.getLevel() == null)
                            return;

                        LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(activity);
                        levelGameDbHelper.insertLevelData(levelData);
                        gameProgress = new SlitherLinkGameProgress();
                        gameProgress.setDifficulty(getIntent().getExtras().getString("difficulty"));
                        gameProgress.setLevel(getIntent().getExtras().getInt("level"));

                        LevelData levelDataRead = levelGameDbHelper.readLevelData(getIntent().getExtras().getInt("level"), getIntent().getExtras().getString("difficulty"));
                        createGameFromData(levelDataRead);
                        gameView.setGameProgress(gameProgress);
                        gameView.clearInvalidLink(false);
                        gameView.invalidate();


                    }

                    // No dialog is opened for an activity that is already finishing. Any way of
                    // dismissing the dialog, including back, closes the screen.
                    public void failure() {
                        if (!activity.isFinishing()) {
                            // tell the user the level could not be downloaded, then leave the screen
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.network_error_message_download)
                                    .setTitle(R.string.network_error);

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.finish();

                                }
                            });


                        }
                    }
                };


                GameApiService service = GameApiServiceUtil.getGameApiService();
                // The call is kept in the field so onDestroy can cancel it. The type argument
                // selects this game's levels from the shared API.
                call = service.getLevelData(getIntent().getExtras().getString("difficulty"), getIntent().getExtras().getInt("level"), "slitherlink");
                // Retrofit delivers enqueue callbacks on the Android main thread, so the callback
                // may touch views and gameProgress directly.
                call.enqueue(callback);
            } else {
                // Stored level data exists, so a fresh game is built without any network access.
                gameProgress = new SlitherLinkGameProgress();
                gameProgress.setDifficulty(getIntent().getExtras().getString("difficulty"));
                gameProgress.setLevel(getIntent().getExtras().getInt("level"));
                createGameFromData(levelData);
                gameView.setGameProgress(gameProgress);
                gameView.clearInvalidLink(false);
                gameView.invalidate();
            }
        } else {
            // A restored game keeps its saved mTimeUsed, so the timer continues from there. A game
            // that was already finished reopens the win dialog without calling showWin, so nothing
            // is recorded or submitted a second time.
            gameView.setGameProgress(gameProgress);
            if (gameProgress.isFinished()) {

                showWinDialog();
            }
            gameView.invalidate();

        }
        gameView.invalidate();


    }


    /**
     * Records a win in the locally saved user. For the four ranked difficulties, the unlocked
     * level is raised to level + 1 when it is lower: winning EASY level 4 with easyLevel 3 gives
     * 5, while easyLevel 7 stays 7. DAILY only keeps times. Any other difficulty changes nothing,
     * but the win is still queued and the dialog still shown.
     */
    private void showWin() {
        User user = ApplicationUtil.getUser(this);
        boolean recordExisted = false;
        if ("EASY".equals(gameProgress.getDifficulty())) {
            if (user.getEasyLevel() < gameProgress.getLevel() + 1) {
                user.setEasyLevel(gameProgress.getLevel() + 1);
            }
            // The loop does not break, so every record for this level keeps the lower time. With a
            // stored 300 s, a 240 s win stores 240 and a 360 s win leaves 300.
            for (LevelSolveRecord rec : user.getEasyRecord()) {
                if (Objects.equals(rec.getLevel(), gameProgress.getLevel())) {
                    recordExisted = true;
                    if (rec.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        rec.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                }
            }
            if (!recordExisted) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getEasyRecord().add(levelSolveRecord);
            }


        } else if ("NORMAL".equals(gameProgress.getDifficulty())) {
            if (user.getNormalLevel() < gameProgress.getLevel() + 1) {
                user.setNormalLevel(gameProgress.getLevel() + 1);
            }
            for (LevelSolveRecord rec : user.getNormalRecord()) {
                if (Objects.equals(rec.getLevel(), gameProgress.getLevel())) {
                    recordExisted = true;
                    if (rec.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        rec.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                }
            }
            if (!recordExisted) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getNormalRecord().add(levelSolveRecord);
            }
        } else if ("HARD".equals(gameProgress.getDifficulty())) {
            if (user.getHardLevel() < gameProgress.getLevel() + 1) {
                user.setHardLevel(gameProgress.getLevel() + 1);
            }

            for (LevelSolveRecord rec : user.getHardRecord()) {
                if (Objects.equals(rec.getLevel(), gameProgress.getLevel())) {
                    recordExisted = true;
                    if (rec.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        rec.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                }
            }
            if (!recordExisted) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getHardRecord().add(levelSolveRecord);
            }
        } else if ("EXTREME".equals(gameProgress.getDifficulty())) {
            if (user.getExtremeLevel() < gameProgress.getLevel() + 1) {
                user.setExtremeLevel(gameProgress.getLevel() + 1);
            }
            for (LevelSolveRecord rec : user.getExtremeRecord()) {
                if (Objects.equals(rec.getLevel(), gameProgress.getLevel())) {
                    recordExisted = true;
                    if (rec.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        rec.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                }

            }
            if (!recordExisted) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getExtremeRecord().add(levelSolveRecord);
            }
        } else if ("DAILY".equals(gameProgress.getDifficulty())) {
            for (LevelSolveRecord rec : user.getDailyRecord()) {
                if (Objects.equals(rec.getLevel(), gameProgress.getLevel())) {
                    recordExisted = true;
                    if (rec.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        rec.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                }

            }
            if (!recordExisted) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getDailyRecord().add(levelSolveRecord);
            }
        }
        // The user is saved locally before any network work, so progress does not depend on the
        // submission succeeding.
        ApplicationUtil.saveUser(this, user);
        final GameActivity activity = this;


        //save submission to backend
        List<LevelGameRecord> pendingSubmissionList = ApplicationUtil.getPendingSubmission(this);
        if (pendingSubmissionList == null) {
            pendingSubmissionList = new ArrayList<LevelGameRecord>();
        }
        LevelGameRecord levelGameRecord = new LevelGameRecord();
        levelGameRecord.setLevel(gameProgress.getLevel());
        levelGameRecord.setFinishedTime(gameProgress.getmTimeUsed());
        levelGameRecord.setDifficulty(gameProgress.getDifficulty());
        levelGameRecord.setUserId(user.getUserId());
        pendingSubmissionList.add(levelGameRecord);
        ApplicationUtil.savePendingSubmission(this, pendingSubmissionList);

        // Sends every queued record in order on a background thread, using the blocking execute()
        // because it is already off the main thread.
        class SubmissionOperation extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    List<LevelGameRecord> pendingSubmissionList = ApplicationUtil.getPendingSubmission(activity);
                    if (pendingSubmissionList == null) {
                        return null;
                    }
                    GameApiService service = GameApiServiceUtil.getGameApiService();
                    for (LevelGameRecord levelGameRecord : pendingSubmissionList) {
                        service.saveSolveRecord(
                                levelGameRecord.getUserId(),
                                levelGameRecord.getDifficulty(),
                                levelGameRecord.getLevel(),
                                levelGameRecord.getFinishedTime(),
                                "slitherlink").execute();
                    }
                    // The records sent here leave the queue only after every call has returned,
                    // and a win queued meanwhile stays for the next pass. If any call throws, the
                    // saved list stays as it is, including entries that were already sent, and
                    // the whole list is tried again after the next win. A non-2xx reply does not
                    // throw from execute(), so it still counts as sent.
                    List<LevelGameRecord> queued = ApplicationUtil.getPendingSubmission(activity);
                    // Removes entries by count from the front of the list read again just now. For
                    // example, if 3 were sent and a new win added a fourth meanwhile, the first 3
                    // are cleared and the fourth stays queued.
                    queued.subList(0, pendingSubmissionList.size()).clear();
                    ApplicationUtil.savePendingSubmission(activity, queued);
                } catch (Exception e) {
                    // do nothing
                }
                return null;
            }
        }
        new SubmissionOperation().execute();

        showWinDialog();
    }

    /**
     * Shows the win dialog at most once at a time. It is built lazily, its message is refreshed
     * with the current time on every call, and the call returns early when the dialog is already
     * showing.
     */
    private void showWinDialog() {

        if (finishedDialog == null) {
            finishedDialog = new AlertDialog.Builder(GameActivity.this).create();
            finishedDialog.setTitle(R.string.you_win);
            finishedDialog.setMessage(String.format(getResources().getString(R.string.win_message), timerString(gameProgress.mTimeUsed)));
            // Restart rebuilds the same level from stored data with a new progress object, zero
            // time and empty steps, and rebinds the view.
            finishedDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.restart), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (interstitial != null) {
                        interstitial.show(activity);
                    }
                    LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(activity);
                    gameProgress = new SlitherLinkGameProgress();
                    gameProgress.setDifficulty(getIntent().getExtras().getString("difficulty"));
                    gameProgress.setLevel(getIntent().getExtras().getInt("level"));

                    LevelData levelData = levelGameDbHelper.readLevelData(gameProgress.getLevel(), gameProgress.getDifficulty());
                    createGameFromData(levelData);
                    gameView.setGameProgress(gameProgress);
                    gameView.clearInvalidLink(false);
                    gameView.invalidate();

                }
            });

            finishedDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.play_other), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (interstitial != null) {
                        interstitial.show(activity);
                    }
                    activity.finish();

                }
            });

            // Also runs when the dialog closes through back or a tap outside it, so those exits
            // show the interstitial as well.
            finishedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (interstitial != null) {
                        interstitial.show(activity);
                    }
                }
            });
        }
        if (finishedDialog.isShowing()) {
            return;
        }
        // Set again here because a reused dialog would otherwise keep the time from when it was
        // first built.
        finishedDialog.setMessage(String.format(getResources().getString(R.string.win_message), timerString(gameProgress.mTimeUsed)));
        finishedDialog.show();
    }

    /**
     * Needs a non-null gameProgress and levelData. The board must be parsed before the play board
     * is made, because the empty play board takes its size from it.
     */
    private void createGameFromData(LevelData levelData) {
        gameProgress.setmTimeUsed(0);
        Gson gson = new Gson();
        // The level's stored JSON text is turned into the solution board with its constraints.
        gameProgress.setSlitherLinkBoard(gson.fromJson(levelData.getLevelData(), SlitherLinkBoard.class));
        gameProgress.setSlitherLinkBoardPlay(new SlitherLinkBoardPlay(gameProgress.getSlitherLinkBoard().getSize()));
        // Empties the recorded steps, so nothing from a previous game carries over into the new
        // one.
        gameProgress.steps = new LinkedList<>();

        Log.i("com.example.slitherlink", "kakuro constraint count" + gameProgress.getSlitherLinkBoard().getSlitherLinkConstraints().size());
    }


}
