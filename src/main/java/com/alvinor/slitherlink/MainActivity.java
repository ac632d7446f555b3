/*
 * Runs the startup sequence behind the splash screen and then serves as the main menu. prepareInit
 * first sends any locally queued solve records on a background task. tryInit then creates or
 * downloads the player's account, fetches level data into the local database, and swaps the splash
 * layout for the menu with a fade-in. Each network stage ends in one of two ways: its success step
 * starts the next stage, or an error dialog whose dismissal repeats that stage. The menu buttons
 * and the profile item each start another activity or open a store or browser page.
 */
package com.alvinor.slitherlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentActivity;

import com.alvinor.slitherlink.db.LevelGameDbHelper;
import com.alvinor.slitherlink.model.LevelData;
import com.alvinor.slitherlink.model.LevelDataResponse;
import com.alvinor.slitherlink.model.LevelGameRecord;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.model.UserResponse;
import com.alvinor.slitherlink.service.GameApiService;
import com.alvinor.slitherlink.service.GameApiServiceUtil;
import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.util.GsonUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends FragmentActivity, and its onCreate holds no view references, because the menu layout
 * only replaces the splash layout later, inside the level-data callback.
 */
public class MainActivity extends FragmentActivity {
	private final int SPLASH_DISPLAY_LENGTH = 200;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		prepareInit();
		// Mobile Ads initialization runs alongside the submission task, and its completion is
		// ignored, so startup does not wait for it.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
		    @Override
		    public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});
	}
	/**
	 * Sends the queued solve records on a background task before any other startup step. On any
	 * exception this task shows the network error, whose dismissal starts a fresh attempt, and
	 * skips tryInit. The menu therefore loads only after the queue has been sent and then saved
	 * empty.
	 */
	public void prepareInit() {
		final Activity activity = this;
		// The flag below is written in doInBackground on a worker thread and read in onPostExecute
		// on the main thread; AsyncTask orders those two calls.
		class SubmissionOperation extends AsyncTask<Void, Void, Void> {
			boolean haveError = false;
		     @Override
			 protected Void doInBackground(Void... nothing) {
		    	 try {
		    		 List<LevelGameRecord> pendingSubmission = ApplicationUtil.getPendingSubmission(activity);
		    		 // A null queue counts as success, so tryInit still runs.
		    		 if (pendingSubmission == null)
		    			 return null;
		    		 GameApiService api = GameApiServiceUtil.getGameApiService();
		    		 for (LevelGameRecord submission : pendingSubmission) {
		    			 // Each call is sent one after another on this worker thread. Only an
		    			 // exception ends the loop, because the reply's status is not read; a
		    			 // record counts as sent once execute() returns.
		    			 api.saveSolveRecord(submission.userId, submission.difficulty, 
		    					 submission.level, submission.finishedTime, "slitherlink").execute();
		    		 }
		    		 // If an exception hits partway through, the saved queue stays as it was, and
		    		 // the retry sends the whole list again from the start.
		    		 pendingSubmission.clear();
		    		 ApplicationUtil.savePendingSubmission(activity, pendingSubmission);
		    	 } catch (Exception e) {
		    		 haveError = true;
		    		 return null;
		    	 }
		         return null;
		     }
		     @Override
		     protected void onPostExecute(Void res) {
		    	 // After a failed attempt the network error is shown, and dismissing it starts a new
		    	 // attempt in place of tryInit.
		    	 if (!haveError) {
			    	 MainActivity.this.tryInit();
		    	 } else {
		    		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		 builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
		    		 AlertDialog dialog = builder.create();
		    		 // The dismiss listener is attached after show(); if the activity is
		    		 // finishing, the dialog never appears, so no retry follows.
		    		 if (!activity.isFinishing()) {
		    			 dialog.show();
		    		 }
		    		 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    			 @Override
		    			 public void onDismiss(DialogInterface dialog) {
		    				 MainActivity.this.prepareInit();
		    			 }
		    		 });
		    	 }
		     }
		 }		
		// execute() returns at once; onPostExecute later runs on the main thread.
		new SubmissionOperation().execute();
	}
	/**
	 * Declares both callbacks first, then issues the user request at the bottom, so a run goes
	 * user request, then userCallback.success, then a level request, then
	 * levelDataListCallback.success. Both failure paths call this method again, which restarts
	 * from the user request.
	 */
	public void tryInit() {
		final GameApiService api = GameApiServiceUtil.getGameApiService();
		final Activity activity = this;
		// Stage two, shared by the daily and list level requests in userCallback.success; it must
		// be declared first so that callback can capture it.
		Callback<LevelDataResponse> levelDataListCallback = new Callback<LevelDataResponse>() {
			@Override
			public void onResponse(final Call<LevelDataResponse> call, Response<LevelDataResponse> response) {
				if (!response.isSuccessful()) {
					// Error. 
					failure();
				} else {
					// A successful reply is assumed to have a body and a level list.
					success(response.body().getLevelData());
				}
			}
			@Override
			public void onFailure(final Call<LevelDataResponse> call, Throwable x){
				// Failure. 
				failure();
			}			
			// Every downloaded level is written to the local database before the menu is inflated.
			public void success(List<LevelData> levelData) {
				LevelGameDbHelper mDbHelper = new LevelGameDbHelper(activity);
				for (LevelData ld: levelData) {
					mDbHelper.insertLevelData(ld);
				}
		    	LayoutInflater inflater = MainActivity.this.getLayoutInflater();
	    		// When the activity is finishing, the levels are still stored, but no menu or
	    		// prompt is shown.
	    		if (!activity.isFinishing()) {
		    		try {
			    		View view = inflater.inflate(
			    				R.layout.activity_main_menu, null, false);						
			    		view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
			    		MainActivity.this.setContentView(view);		    		
		    		} catch (Exception e) {
						// Failure. 
						failure();
						return;		    			
		    		}
	    			User user = ApplicationUtil.getUser(activity);
	    			boolean showRateUs = ApplicationUtil.haveEverShowRateUs(activity);
	    			// The four counters are summed and daily play is not counted. For example,
	    			// 20+15+10+6 = 51 shows the prompt and 50 does not; it also needs the shown
	    			// flag to be unset.
	    			if ((user.getEasyLevel()+user.getHardLevel() +
	    					user.getExtremeLevel()+user.getNormalLevel() > 50) && !showRateUs) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.rate_us_message).setTitle(R.string.rate_us_title);
						AlertDialog dialog = builder.create();
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, MainActivity.this.getResources().getString(R.string.rate_us),
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	try {
						    		// The store app is tried first. When no activity handles the
						    		// market scheme, ActivityNotFoundException falls back to the
						    		// web page.
						    		MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, 
						    				Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
						    	} catch (ActivityNotFoundException e) {
						    		MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, 
						    				Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
						    	} 
						    }
						});						
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MainActivity.this.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// do nothing
								}
						});	
			    		if (!activity.isFinishing()) {
			    			dialog.show();
			    		}
			    		// The prompt is marked as shown right after show(), before the user picks
			    		// a button, and even when a finishing activity skipped the dialog.
			    		ApplicationUtil.markShownRateUs(activity);
	    			}
	    		}
			}         
			// Retrying calls tryInit, not prepareInit, so queued submissions are not resent here.
			public void failure(){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
				final AlertDialog dialog = builder.create();
	    		if (!activity.isFinishing()) {
	    			dialog.show();
	    		}
	    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    			@Override
	    			public void onDismiss(DialogInterface dialog) {
	    				//frustrated! start over. 
	    				MainActivity.this.tryInit();
	    			}
	    		});
			} 
		};		
		// Stage one takes the reply from either createUser or downloadUser.
		Callback<UserResponse> userCallback = new Callback<UserResponse>() {
			@Override
			public void onResponse(final Call<UserResponse> call, Response<UserResponse> response) {
				if (!response.isSuccessful()) {
					// Error. 
					Gson gson = GsonUtil.getGson();
					// A non-2xx reply still carries a JSON body, and status "-1" there means the
					// stored user is unknown. An empty, unreadable or malformed body is treated as
					// a network failure.
					try {
						UserResponse userResponse = gson.fromJson(response.errorBody().string(), UserResponse.class);
						if (userResponse != null && "-1".equals(userResponse.getStatus())) {
							userNotFound();
						} else {
							failure();
						}
					} catch (IOException | JsonSyntaxException e) {
						failure();
					}
				} else {
					// A 2xx reply with no body is treated as a network error; a body with no user
					// is treated as an unknown user.
					if (response.body() == null) {
						failure();
						return;
					}
					User user = response.body().getUser();
					if (user == null) {
						userNotFound();
					} else {
						success(user);
					}
				}
			}
			@Override
			public void onFailure(final Call<UserResponse> call, Throwable x){
				// Failure. 
				failure();
			}
			// After the stored user is cleared, tryInit reads it again and, if no user or id
			// remains, asks the server to create a new one.
			public void userNotFound() {
				ApplicationUtil.clearUser(activity);
				MainActivity.this.tryInit();
			}
			public void success(User user) {
				// The server copy is saved first, so the menu step later reads these counters
				// through getUser.
				ApplicationUtil.saveUser(activity, user);
				//check whether all levels downloaded
				LevelGameDbHelper mDbHelper = new LevelGameDbHelper(activity);
				Integer countEasy = mDbHelper.readLevelDataCount(user.getEasyLevel(), "EASY");
				Integer countNormal = mDbHelper.readLevelDataCount(user.getNormalLevel(), "NORMAL");
				Integer countHard = mDbHelper.readLevelDataCount(user.getHardLevel(), "HARD");
				Integer countExtreme = mDbHelper.readLevelDataCount(user.getExtremeLevel(), "EXTREME");
				Log.d("com.alvinor.slitherlink", countEasy+"");
				Log.d("com.alvinor.slitherlink", countNormal+"");
				Log.d("com.alvinor.slitherlink", countHard+"");
				Log.d("com.alvinor.slitherlink", countExtreme+"");
				// If any difficulty's level exceeds the count returned for it, the level list is
				// requested. For example, an easy level of 12 against a count of 11 takes the else
				// branch; if every level is within its count, only today's daily level is fetched.
				if (user.getEasyLevel()
						<= countEasy
						&& user.getNormalLevel()
						<= countNormal
						&& user.getHardLevel()
						<= countHard
						&& user.getExtremeLevel()
						<= countExtreme) {
					//check daily challenge
					api.getDailyLevelData("slitherlink", ApplicationUtil.getTodayId()).enqueue(levelDataListCallback);
				} else {
					api.getListLevelData(user.getUserId(), "slitherlink", ApplicationUtil.getTodayId()).enqueue(levelDataListCallback);
				}
			}
			public void failure(){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
				final AlertDialog dialog = builder.create();
	    		if (!activity.isFinishing()) {
	    			dialog.show();
	    		}
	    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    			@Override
	    			public void onDismiss(DialogInterface dialog) {
	    				//frustrated! start over. 
	    				MainActivity.this.tryInit();
	    			}
	    		});
			} 
		};
    	// This is the point where the chain actually starts: no stored user or no id means
    	// createUser, otherwise the stored id is downloaded.
    	User userData = ApplicationUtil.getUser(this);
		if (userData == null || userData.getUserId() == null)
			api.createUser("slitherlink").enqueue(userCallback);
		else 
			api.downloadUser(userData.getUserId(), "slitherlink").enqueue(userCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the profile item is handled here; any other item goes to the default handling.
		if (item.getItemId() == R.id.action_profile) {
			Log.d("com.alvinor.slitherlink", "profile");
			startActivity(new Intent(this, ProfileActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	/**
	 * Takes a View parameter, the form required of a handler named in a layout onClick attribute,
	 * as do the handlers below.
	 */
	public void leaderboard(View view) {
		Log.d("com.alvinor.slitherlink", "leaderboard");
		startActivity(new Intent(this, LeaderboardActivity.class));
	}
	public void newGame(View view) {
		Log.d("com.alvinor.slitherlink", "newGame");
		startActivity(new Intent(this, LevelSelectionActivity.class));
	}

	/**
	 * Same fallback as the rating button: the store scheme is tried first, then the web address.
	 */
	public void moreGame(View view) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://dev?id=YOUR_DEVELOPER_ID")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
		}
	}		

	public void tutorial(View view) {
		// Opens a public encyclopedia article on the puzzle in whatever browser handles the
		// intent.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org/wiki/Slitherlink")));
	}
	/**
	 * The daily game is identified by difficulty "DAILY" and today's id. That is the same id
	 * tryInit passes when it downloads the daily level, so GameActivity can look up the stored
	 * level.
	 */
	public void dailyChallenge(View view) {
    	int todayId = ApplicationUtil.getTodayId();
		Log.d("com.alvinor.slitherlink", "dailyChallenge");
        Intent intent = new Intent(this, GameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("difficulty", "DAILY");
        bundle.putInt("level", todayId);
        intent.putExtras(bundle);
        this.startActivity(intent);
		Log.d("com.alvinor.slitherlink", "open game");
	}	

}
