/*
 * Shows the stored player's profile and changes it through the game API. displayData reads the
 * user saved by ApplicationUtil and fills five rows, in the order easy, normal, hard, extreme and
 * daily. Each row shows the size of that record list and the mean solve time as mm:ss. The
 * passcode, load and rename actions each show a progress dialog and send one request, then dismiss
 * the progress dialog in both their success and failure paths. A load or rename saves the user
 * returned by the server and redraws through displayData. Network errors show a dialog and do not
 * retry.
 */
package com.alvinor.slitherlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvinor.slitherlink.model.LevelSolveRecord;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.model.UserResponse;
import com.alvinor.slitherlink.service.GameApiService;
import com.alvinor.slitherlink.service.GameApiServiceUtil;
import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.util.GsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Suffixes 1 to 5 match the record lists easy, normal, hard, extreme and daily, in the order
 * displayData fills them.
 */
public class ProfileActivity extends Activity {
	TextView usernameView;
	TextView completedLevelsView1;
	TextView completedLevelsView2;
	TextView completedLevelsView3;
	TextView completedLevelsView4;
	TextView completedLevelsView5;
	TextView bestTimeView1;
	TextView bestTimeView2;
	TextView bestTimeView3;
	TextView bestTimeView4;
	TextView bestTimeView5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		usernameView = this.findViewById(R.id.username_textview);
		completedLevelsView1 = this.findViewById(R.id.completeLevelstext1);
		completedLevelsView2 = this.findViewById(R.id.completeLevelstext2);
		completedLevelsView3 = this.findViewById(R.id.completeLevelstext3);
		completedLevelsView4 = this.findViewById(R.id.completeLevelstext4);
		completedLevelsView5 = this.findViewById(R.id.completeLevelstext5);
		bestTimeView1 = this.findViewById(R.id.besttimetext1);
		bestTimeView2 = this.findViewById(R.id.besttimetext2);
		bestTimeView3 = this.findViewById(R.id.besttimetext3);
		bestTimeView4 = this.findViewById(R.id.besttimetext4);
		bestTimeView5 = this.findViewById(R.id.besttimetext5);
		// Runs only after every view is looked up, because it writes into all eleven fields.
		displayData();
	}
	private void displayData() {
		User userData = ApplicationUtil.getUser(this);
		// With no stored user the activity closes, and the else branch keeps the field writes from
		// running on null.
		if (userData == null)
			this.finish();
		else {
			usernameView.setText(userData.getUserName());
			completedLevelsView1.setText(String.format(getResources().getString(R.string.complete_x_levels),
					userData.getEasyRecord().size()));
			completedLevelsView2.setText(String.format(getResources().getString(R.string.complete_x_levels),
					userData.getNormalRecord().size()));
			completedLevelsView3.setText(String.format(getResources().getString(R.string.complete_x_levels),
					userData.getHardRecord().size()));
			completedLevelsView4.setText(String.format(getResources().getString(R.string.complete_x_levels),
					userData.getExtremeRecord().size()));
			completedLevelsView5.setText(String.format(getResources().getString(R.string.complete_x_levels),
					userData.getDailyRecord().size()));
			// Each time row shows the integer mean from averageTime as mm:ss; for example, solves
			// of 90 and 150 seconds give 120, shown as "02:00".
			bestTimeView1.setText(String.format(getResources().getString(R.string.best_time_x),
					timerString(averageTime(userData.getEasyRecord()))));
			bestTimeView2.setText(String.format(getResources().getString(R.string.best_time_x),
					timerString(averageTime(userData.getNormalRecord()))));
			bestTimeView3.setText(String.format(getResources().getString(R.string.best_time_x),
					timerString(averageTime(userData.getHardRecord()))));
			bestTimeView4.setText(String.format(getResources().getString(R.string.best_time_x),
					timerString(averageTime(userData.getExtremeRecord()))));
			bestTimeView5.setText(String.format(getResources().getString(R.string.best_time_x),
					timerString(averageTime(userData.getDailyRecord()))));
		}
		
	}
	/**
	 * Asks the server for a passcode for the stored user id and only displays it. The returned
	 * user is not saved, so the profile is not redrawn.
	 */
	public void createPasscode(View view) {
		User userData = ApplicationUtil.getUser(this);
		GameApiService api = GameApiServiceUtil.getGameApiService();
		final ProgressDialog pd = ProgressDialog.show(this, getResources().getString(R.string.load_title),
				getResources().getString(R.string.load_message));
    	final Activity activity = this;
		api.createPasscode(userData.getUserId(), "slitherlink").enqueue(new Callback<UserResponse>() {
		
			@Override
			public void onResponse(final Call<UserResponse> call, Response<UserResponse> response) {
				if (!response.isSuccessful()) {
					// Error. 
					failure();
				} else {
					// A 2xx reply is assumed to carry a body; a body with no user is reported as a
					// network error.
					User user = response.body().getUser();
					if (user == null) {
						failure();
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
			public void success(User user) {
				pd.dismiss();
				final LayoutInflater inflater = getLayoutInflater();
		    	// The passcode goes into an EditText inside the dialog layout; the OK button only
		    	// closes the dialog and reads nothing back.
		    	View v = inflater.inflate(R.layout.generate_passcode_dialog, null);
				final EditText passcodeView = v.findViewById(R.id.edit_passcodeview);
				passcodeView.setText(user.getPasscode());
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(v)
				// Add action buttons
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				});
				builder.setMessage(R.string.passcode_message).setTitle(R.string.passcode_title);
				AlertDialog dialog = builder.create();
	    		if (!activity.isFinishing()) {
	    			dialog.show();
	    		}
			}	
			public void failure(){
				pd.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
				final AlertDialog dialog = builder.create();
	    		if (!activity.isFinishing()) {
	    			dialog.show();
	    		}
			} 
		});		
	}
	public void inputPasscode(View view) {
		ApplicationUtil.getUser(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = getLayoutInflater();
    	View v = inflater.inflate(R.layout.input_passcode_dialog, null);
		final EditText passcodeView = v.findViewById(R.id.edit_passcodeview);
    	final Activity activity = this;
		builder.setView(v)
		// Add action buttons
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The progress dialog appears only after OK is pressed, and each result path of
				// the request dismisses it.
				final ProgressDialog pd = ProgressDialog.show(activity, getResources().getString(R.string.load_title),
						getResources().getString(R.string.load_message));
				GameApiService api = GameApiServiceUtil.getGameApiService();
				// The text is sent exactly as typed, including an empty string; there is no local
				// check.
				String passcode = passcodeView.getText().toString();
				api.loadUserByPassword(passcode, "slitherlink").enqueue(new Callback<UserResponse>() {
				
					@Override
					public void onResponse(final Call<UserResponse> call, Response<UserResponse> response) {
						if (!response.isSuccessful()) {
							// Error. 
							Gson gson = GsonUtil.getGson();
							UserResponse userResponse = null;
							try {
								userResponse = gson.fromJson(response.errorBody().string(), UserResponse.class);
							} catch (IOException | JsonSyntaxException e) {
								failure();
								return;
							}
							// A non-2xx reply whose body has status "-1" means the passcode
							// matched nothing. That case shows the invalid-passcode dialog rather
							// than the network error. An empty or unreadable body is a network error.
							if (userResponse != null && "-1".equals(userResponse.getStatus())) {
								success(null);
							} else {
								failure();
							}
						} else {
							// A 2xx reply with no user is treated like status "-1" and shows the
							// invalid-passcode dialog.
							User user = response.body().getUser();
							if (user == null) {
								success(null);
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
					// A null user here stands for "no account matched", not for a network error.
					public void success(User user) {
						pd.dismiss();
						if (user == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.invalid_passcode_message).setTitle(R.string.invalid_passcode);
							AlertDialog dialog = builder.create();
				    		if (!activity.isFinishing()) {
				    			dialog.show();
				    		}
						} else {
							// The loaded account replaces the stored one, so the profile now shows
							// that account's data and its user id is used in later requests.
							ApplicationUtil.saveUser(activity, user);
							ProfileActivity.this.displayData();
						}
					}	
					public void failure(){
						pd.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
						AlertDialog dialog = builder.create();
			    		if (!activity.isFinishing()) {
			    			dialog.show();
			    		}
					} 
				});		
			}
		})				
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//do nothing
			}
		});		
		builder.setMessage(R.string.load_passcode_message).setTitle(R.string.passcode_title);
		AlertDialog dialog = builder.create();
		if (!this.isFinishing()) {
			dialog.show();
		}		
	}
	/**
	 * Requires a stored user, since the name field is filled from it before the dialog opens.
	 */
	public void changeName(View view) {
		final User userData = ApplicationUtil.getUser(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = getLayoutInflater();
    	View v = inflater.inflate(R.layout.change_name_dialog, null);
		final EditText editText = v.findViewById(R.id.edit_usernameview);
		editText.setText(userData.getUserName());
    	final Activity activity = this;
		builder.setView(v)
		// Add action buttons
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final GameApiService api = GameApiServiceUtil.getGameApiService();
	    		// Names longer than 16 chars, counted by String.length in UTF-16 units, are
	    		// rejected before any request; for example, 17 letters show the too-long dialog,
	    		// and exactly 16 are sent.
	    		if (editText.getText().toString().length() > 16) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.name_too_long_message).setTitle(R.string.name_too_long);
					AlertDialog dialog1 = builder.create();
		    		if (!activity.isFinishing()) {
		    			dialog1.show();
		    		}
	    		} else {
					final ProgressDialog pd = ProgressDialog.show(activity, getResources().getString(R.string.load_title),
							getResources().getString(R.string.load_message));
	    			// The new name is set on this in-memory copy before the request. It is only
	    			// persisted through saveUser, on success, from the server's reply.
	    			userData.setUserName(editText.getText().toString());
	    			api.updateUsername(userData.getUserId(), userData.getUserName(), "slitherlink").enqueue(new Callback<UserResponse>() {
						@Override
						public void onResponse(final Call<UserResponse> call, Response<UserResponse> response) {
							if (!response.isSuccessful()) {
								// Error. 
								failure();
							} else {
								User user = response.body().getUser();
								if (user == null) {
									failure();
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
						public void success(User user) {
							pd.dismiss();
							// The user returned by the server, not the local copy, is saved;
							// displayData then reads it back from storage.
							ApplicationUtil.saveUser(activity, user);
							ProfileActivity.this.displayData();
						}	
						public void failure(){
							pd.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
							AlertDialog dialog = builder.create();
				    		if (!activity.isFinishing()) {
				    			dialog.show();
				    		}
						} 
					});		
				}
			}
		})				
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//do nothing
			}
		});		
		builder.setMessage(R.string.change_name_message).setTitle(R.string.change_name);
		AlertDialog dialog = builder.create();
		if (!this.isFinishing()) {
			dialog.show();
		}		
	}
	/**
	 * Uses whole-minute division and the remainder; for example, 125 gives "02:05". Past 99
	 * minutes the minute field grows, so 6000 gives "100:00".
	 */
	private String timerString(Integer seconds) {
		return String.format("%02d:%02d", seconds/60, seconds%60);
	}
	/**
	 * Returns the truncated integer mean of finishedTime; for example, 10, 11 and 12 give 11. An
	 * empty list returns 0, which avoids dividing by zero.
	 */
	private int averageTime(List<LevelSolveRecord> records) {
		int size = records.size();
		if (size == 0)
			return 0;
		int answer = 0;
		for (LevelSolveRecord record: records) {
			answer+=record.getFinishedTime();
		}
		return answer/records.size();
	}
}
