/*
 * Shows six tabs of leaderboard rankings for the game and lets the player rename themselves from
 * their own row. onCreate wires a ViewPager to SectionsPagerAdapter and a SlidingTabLayout, shows
 * a blocking progress dialog and fetches one Leaderboard. On success the leaderboard is stored in
 * the adapter, which is the shared state every PlaceholderFragment reads. notifyDataSetChanged
 * makes the pager call getItemPosition on each page it holds, which passes the leaderboard to
 * PlaceholderFragment.refresh; refresh picks the list and display flags for its section and
 * installs a new MyAdapter. A long click on the player's own row opens changeName, which sends the
 * new name, saves the returned user, edits the cached records in place and notifies the adapter
 * the same way.
 */
package com.alvinor.slitherlink;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvinor.slitherlink.model.Leaderboard;
import com.alvinor.slitherlink.model.LeaderboardResponse;
import com.alvinor.slitherlink.model.LevelSolveRecordDetails;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.model.UserResponse;
import com.alvinor.slitherlink.service.GameApiService;
import com.alvinor.slitherlink.service.GameApiServiceUtil;
import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.view.SlidingTabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A class representing the leaderboard of the game.
 */
public class LeaderboardActivity extends FragmentActivity {

    /**
     * The {@link FragmentPagerAdapter} that will provide
     * fragments for each of the sections.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;


    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;


    /**
     * Tab strip above the pager; setViewPager links it to mViewPager so tab titles come from
     * getPageTitle.
     */
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Kept as a field so onDestroy can cancel the request that onCreate started.
     */
    private Call<LeaderboardResponse> call;
    /**
     * The loading dialog shown while the leaderboard request runs; it is dismissed on success, on
     * failure and in onDestroy.
     */
    private ProgressDialog pd;


    /**
     * setElevation on the framework ActionBar exists only from Lollipop on, so the call is guarded
     * by the SDK check below.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the views with ids pager and sliding_tabs, which are looked up
        // below.
        setContentView(R.layout.activity_level_selection);

        ActionBar actionBar = this.getActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0f);
        }

        // Create the adapter that will return a fragment for each of the six
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(), null);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        // The adapter starts with a null leaderboard, so every page first shows its empty view
        // until the request succeeds.
        mViewPager.setAdapter(mSectionsPagerAdapter);


        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        // The Up button this enables is handled in onOptionsItemSelected, which finishes the
        // activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Captured so the callback can build its alert dialog on this activity and check whether
        // it is finishing.
        final LeaderboardActivity activity = this;
        // Blocks the screen until the request finishes. Success, failure and onDestroy dismiss it.
        pd = ProgressDialog.show(LeaderboardActivity.this, getResources().getString(R.string.load_title), getResources().getString(R.string.load_message));

        GameApiService gameApiService = GameApiServiceUtil.getGameApiService();
        // One request fetches all six lists at once; the pages never make their own requests.
        call = gameApiService.getLeaderboard("slitherlink", ApplicationUtil.getTodayId());

        call.enqueue(new Callback<LeaderboardResponse>() {
            @Override
            public void onResponse(Call<LeaderboardResponse> call, Response<LeaderboardResponse> response) {
                // A response outside the 2xx range is treated the same as a network failure.
                if (!response.isSuccessful()) {
                    failure();
                } else {
                    Leaderboard leaderboard = response.body().getLeaderboard();
                    success(leaderboard);
                }
            }

            @Override
            public void onFailure(Call<LeaderboardResponse> call, Throwable t) {
                // A request that onDestroy cancelled belongs to a screen that is gone.
                if (!call.isCanceled()) {
                    failure();
                }
            }

            // Runs on the main thread, as Retrofit on Android delivers callbacks there, so the
            // adapter and views can be touched directly.
            public void success(Leaderboard leaderboard) {
                pd.dismiss();
                // The adapter holds the one shared leaderboard. Pages take it when they build
                // their view, and existing pages get it through getItemPosition.
                mSectionsPagerAdapter.leaderboard = leaderboard;
                mSectionsPagerAdapter.notifyDataSetChanged();
            }

            public void failure() {
                pd.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.network_error_message).setTitle(R.string.network_error);
                AlertDialog dialog = builder.create();
                // A finishing activity's window is going away, so the error dialog is shown only
                // while the activity is still active.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // A turn rebuilds this screen, and the new one asks again, so this request and its
        // progress dialog end here.
        call.cancel();
        pd.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing returns to the previous screen instead of starting a new parent
                // activity.
                finish();
                return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Public so that the request callback, changeName and each fragment's onCreateView can
         * read and replace it; it is null until the first successful response.
         */
        public Leaderboard leaderboard;

        public SectionsPagerAdapter(FragmentManager fm, Leaderboard leaderboard) {
            super(fm);
            this.leaderboard = leaderboard;
        }

        /**
         * Pages are numbered from zero and sections from one, so page 0 becomes section 1 (EASY)
         * and page 5 becomes section 6 (daily challenge history).
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1, leaderboard);
        }


        /**
         * Called by the pager for each page it holds after notifyDataSetChanged. Returning the
         * default keeps every fragment in place, so the refresh call here is what brings new data
         * onto an existing page.
         */
        @Override
        public int getItemPosition(Object object)
        {
            Log.i("com.alvinor.slitherlink", "getItemPosition");
            PlaceholderFragment placeholderFragment = (PlaceholderFragment) object;
            if (placeholderFragment != null) {
                placeholderFragment.refresh(leaderboard);
            }
            return super.getItemPosition(object);
        }


        /**
         * Must stay in step with the six titles in getPageTitle and the six sections handled by
         * PlaceholderFragment.refresh.
         */
        @Override
        public int getCount() {
            // Show 6 total pages.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-casing uses the device locale so letters with locale rules are converted as
            // the user expects.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
                case 3:
                    return getString(R.string.title_section4).toUpperCase(l);
                case 4:
                    return getString(R.string.title_section5).toUpperCase(l);
                case 5:
                    return getString(R.string.daily_challenge_history).toUpperCase(l);
            }
            // Only positions 0 to 5 exist, so no title is given for any other value.
            return null;
        }
    }


    /**
     * One leaderboard page; its section number decides which list it shows, its headline and how
     * each row is formatted.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Selects the case in refresh; values 1 to 6 match the six pages.
         */
        int sectionNumber;

        private RecyclerView mRecyclerView;
        private MyAdapter mAdapter;
        private RecyclerView.LayoutManager mLayoutManager;

        private TextView headlineTextView;
        private View emptyView;

        /**
         * These five fields are recomputed by refresh and handed to each new MyAdapter.
         */
        private String difficulty;
        private boolean dailyChallengeToday;
        private boolean dailyChallengeHistory;
        private boolean numberOfCompleted;
        /**
         * Overwritten from the activity's adapter in onCreateView and by refresh(Leaderboard), so
         * the value set by newInstance is replaced once the view is built.
         */
        Leaderboard leaderboard;
        private List<LevelSolveRecordDetails> listDetail;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, Leaderboard leaderboard) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            // refresh() switches on this field. onCreateView reads it back from the arguments
            // bundle, so a fragment that the system restores keeps its section.
            fragment.sectionNumber = sectionNumber;
            fragment.leaderboard = leaderboard;

            return fragment;
        }


        /**
         * Entry point used by the pager adapter: stores the newly loaded leaderboard, then
         * rebuilds the page with it.
         */
        public void refresh(Leaderboard leaderboard){
            this.leaderboard = leaderboard;
            refresh();
        }

        /**
         * Reads headlineTextView, mRecyclerView and emptyView, so it works only after onCreateView
         * has set them. Each call builds a new MyAdapter instead of changing the old one.
         */
        public void refresh() {
            // The stored user's id is passed to MyAdapter so the player's own row can be
            // highlighted and made renamable.
            User user = ApplicationUtil.getUser(getActivity());
            Log.d("com.alvinor.slitherlink", user.toString());

            // Sections 1 to 4 differ only in difficulty and list, and all show the level column;
            // section 5 shows today's daily challenge times and section 6 the per-day history.
            switch (sectionNumber){
                case 1:
                    headlineTextView.setText(getResources().getString(R.string.leaderboard_message_highest_level));
                    difficulty = "EASY";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = leaderboard == null ? null : leaderboard.getEasy();
                    break;
                case 2:
                    headlineTextView.setText(getResources().getString(R.string.leaderboard_message_highest_level));
                    difficulty = "NORMAL";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = leaderboard == null ? null : leaderboard.getNormal();
                    break;
                case 3:
                    headlineTextView.setText(getResources().getString(R.string.leaderboard_message_highest_level));
                    difficulty = "HARD";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = leaderboard == null ? null : leaderboard.getHard();
                    break;
                case 4:
                    headlineTextView.setText(getResources().getString(R.string.leaderboard_message_highest_level));
                    difficulty = "EXTREME";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = leaderboard == null ? null : leaderboard.getExtreme();
                    break;
                case 5:
                    //here use today's time
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    // Today's date is formatted in UTC so the headline shows the same day as the
                    // date labels in the history tab.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String date = sdf.format(new Date(System.currentTimeMillis()));

                    // The alternate headline is used only when a leaderboard has loaded and
                    // today's list is empty; while nothing has loaded, the normal headline is
                    // shown.
                    if (leaderboard != null && leaderboard.getDailyChallenge().size() == 0){
                        headlineTextView.setText(String.format(getResources().getString(R.string.leaderboard_message_today_dc_b), date));
                    }else {
                        headlineTextView.setText(String.format(getResources().getString(R.string.leaderboard_message_today_dc), date));
                    }

                    difficulty = "DAILY";
                    dailyChallengeToday = true;
                    dailyChallengeHistory = false;
                    numberOfCompleted = false;
                    listDetail = leaderboard == null ? null : leaderboard.getDailyChallenge();
                    break;
                case 6:
                    headlineTextView.setText(getResources().getString(R.string.leaderboard_message_history_dc));
                    difficulty = "DAILY";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = true;
                    numberOfCompleted = false;
                    listDetail = leaderboard == null ? null : leaderboard.getDailyChallengeHistory();
                    break;
                // Any section number outside 1 to 6 gets an empty headline.
                default:
                    headlineTextView.setText("");
                    break;
            }

            mAdapter = new MyAdapter(user.getUserId(), difficulty, dailyChallengeToday, dailyChallengeHistory, numberOfCompleted, listDetail, getActivity());
            mRecyclerView.setAdapter(mAdapter);


            // Covers both the time before the request succeeds (null list) and a loaded but empty
            // list.
            if (listDetail == null || listDetail.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the page view, then fills it through refresh so the page is consistent even
         * before any data arrives.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
            // Read from the arguments rather than trusting the field, because a fragment the
            // system recreates has lost the value newInstance set.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            // Taken from the activity's adapter so a page created after the request succeeded
            // shows the loaded data straight away.
            leaderboard = ((LeaderboardActivity) getActivity()).mSectionsPagerAdapter.leaderboard;

            // initializes UI components
            mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

            headlineTextView = rootView.findViewById(R.id.headline_text);
            emptyView = rootView.findViewById(R.id.empty_view);

            // enable optimization if you know that the changes is not affect the content of the recyclerview as the size is constant
            mRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            // Rows are laid out in a single vertical list.
            mRecyclerView.setLayoutManager(mLayoutManager);

            // initializes list detail for prevent the null pointer
            this.refresh();

            // refresh has already set the adapter and the visibility of the list and the empty
            // view.
            return rootView;
        }


        /**
         * Binds one row per record. The flags choose the format in order: numberOfCompleted first,
         * then dailyChallengeToday, then dailyChallengeHistory.
         */
        public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
            String userId;
            String difficulty;
            boolean dailyChallengeToday;
            boolean dailyChallengeHistory;
            boolean numberOfCompleted;
            List<LevelSolveRecordDetails> listDetail;
            Context context;


            // Provide a suitable constructor (depends on the kind of dataset)
            public MyAdapter(String userId, String difficulty, boolean dailyChallengeToday, boolean dailyChallengeHistory, boolean numberOfCompleted, List<LevelSolveRecordDetails> listDetail, Context context) {
                this.userId = userId;
                this.difficulty = difficulty;
                this.dailyChallengeToday = dailyChallengeToday;
                this.dailyChallengeHistory = dailyChallengeHistory;
                this.numberOfCompleted = numberOfCompleted;
                this.listDetail = listDetail;
                this.context = context;
            }

            // Create new views (invoked by the layout manager)
            @Override
            public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // create a new view
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.leaderboard_cardview, parent, false);
                return new ViewHolder(v);
            }

            /**
             * Both branches below set colours and the long-click listener, because holders are
             * reused across rows and would otherwise keep another row's styling.
             */
            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                String userName = listDetail.get(position).getUsername();
                // Compared against the stored user id, so only the player's own records are
                // highlighted.
                if (userId.equals(listDetail.get(position).getUserId())) {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.difficulty_color_1));
                    holder.nameTextView.setTextColor(context.getResources().getColor(R.color.white));
                    holder.resultTextView.setTextColor(context.getResources().getColor(R.color.white));

                    // Only the player's own row offers renaming; the context is the hosting
                    // LeaderboardActivity, which owns changeName.
                    holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ((LeaderboardActivity)context).changeName();
                            // Returning false reports the long click as not consumed.
                            return false;
                        }
                    });

                    // The localized marker is appended after a space, so the player sees their
                    // name followed by that marker.
                    userName = userName + " "+context.getResources().getString(R.string.you);
                } else {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.card));
                    holder.nameTextView.setTextColor(context.getResources().getColor(R.color.cardtext));
                    holder.resultTextView.setTextColor(context.getResources().getColor(R.color.cardtext));

                    // Clears any listener left by an earlier own-row binding of this reused
                    // holder.
                    holder.cardView.setOnLongClickListener(null);
                }

                if (numberOfCompleted) {
                    // The rank is the list position plus one, so the first record shows as "1.
                    // name".
                    holder.nameTextView.setText((position + 1) + ". " + userName);
                    // The value shown is the record's level minus one, so a record at level 5
                    // displays 4.
                    holder.resultTextView.setText(String.valueOf(listDetail.get(position).getLevel() - 1));
                    holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    holder.resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }else if(dailyChallengeToday){
                    holder.nameTextView.setText((position + 1) + ". " + userName);
                    // Finished time is in seconds and shown as minutes and seconds by timerString.
                    holder.resultTextView.setText(timerString(listDetail.get(position).getFinishedTime()));
                    holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    holder.resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else if (dailyChallengeHistory){

                    // daily challenge level 1 is the one of 2021/03/07 UTC
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddZ");
                    Date startDate = null;
                    try {
                        // The explicit +0000 offset makes the start instant the start of that day
                        // in UTC whatever the device time zone is.
                        startDate = sdf.parse("20210307+0000");
                        // Formatting in UTC as well keeps the label on the intended day; a device
                        // time zone behind UTC would otherwise show the previous day.
                        SimpleDateFormat sdfd = new SimpleDateFormat("yyyy/MM/dd");
                        sdfd.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Each level is one day after the start, so level 3 adds 2 × 86400000 ms.
                        // The long literal keeps the product in long arithmetic; in int it would
                        // overflow from level 26, where 25 × 86400000 is 2160000000.
                        Date date = new Date(startDate.getTime()+(listDetail.get(position).getLevel() - 1)*86400000L);
                        holder.nameTextView.setText(sdfd.format(date)+": "+userName);
                        holder.resultTextView.setText(timerString(listDetail.get(position).getFinishedTime()));

                    } catch (ParseException e) {
                        // ParseException is checked, so parse needs this handler; if it ran, only
                        // the text sizes below would change.
                        e.printStackTrace();
                    }
                    holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    holder.resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }

            @Override
            public int getItemCount() {
                // A null list counts as zero rows, so onBindViewHolder is never called with a null
                // list.
                return listDetail == null ? 0 : listDetail.size();
            }


            // Provide a reference to the views for each data item
            public class ViewHolder extends RecyclerView.ViewHolder {
                CardView cardView;
                TextView nameTextView;
                TextView resultTextView;

                /**
                 * Looks up the three views once per holder so binding does not search the layout
                 * again.
                 */
                public ViewHolder(View v) {
                    super(v);
                    cardView = v.findViewById(R.id.record_cardview);
                    nameTextView = v.findViewById(R.id.name_textview);
                    resultTextView = v.findViewById(R.id.result_textview);
                }
            }
        }
    }

    /**
     * Opens a dialog prefilled with the stored name. On OK a name longer than 16 characters is
     * refused locally; otherwise it is sent to the server and, on success, saved and patched into
     * the cached leaderboard.
     */
    public void changeName() {
        final User user = ApplicationUtil.getUser(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(LeaderboardActivity.this);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        // No parent is given because the dialog supplies the container when it shows the view.
        View view = layoutInflater.inflate(R.layout.change_name_dialog, null);

        final EditText editText = view.findViewById(R.id.edit_usernameview);
        editText.setText(user.getUserName());

        // Captured so the nested listeners can show dialogs on this activity and check whether it
        // is finishing.
        final LeaderboardActivity activity = this;

        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // check username
                        final GameApiService gameApiService = GameApiServiceUtil.getGameApiService();
                        // The check counts characters: 16 are accepted, 17 show the too-long
                        // dialog and no request is sent.
                        if (editText.getText().toString().length() > 16) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.name_too_long_message).setTitle(R.string.name_too_long);
                            AlertDialog tooLongDialog = builder.create();
                            if (!activity.isFinishing()) {
                                tooLongDialog.show();
                            }
                        } else {
                            // A separate local progress dialog, independent of the field used for
                            // the leaderboard request.
                            final ProgressDialog pd = ProgressDialog.show(activity, getResources().getString(R.string.load_title), getResources().getString(R.string.load_message));

                            Call<UserResponse> call = gameApiService.updateUsername(user.getUserId(), editText.getText().toString(), "slitherlink");
                            call.enqueue(new Callback<UserResponse>() {
                                @Override
                                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                    if (!response.isSuccessful()) {
                                        failure();
                                    } else {
                                        User user = response.body().getUser();
                                        // A successful response without a user is treated as a
                                        // failure, so nothing is saved.
                                        if (user == null) {
                                            failure();
                                        } else {
                                            success(user);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<UserResponse> call, Throwable t) {
                                    failure();
                                }

                                public void success(final User user) {
                                    pd.dismiss();

                                    // Saving first means the next refresh reads the new name
                                    // through ApplicationUtil.getUser.
                                    ApplicationUtil.saveUser(activity, user);
                                    // The rows came from this leaderboard, so it is set when a
                                    // rename starts from a row. Records are edited in place in all
                                    // six lists, which avoids fetching the leaderboard again.
                                    Leaderboard leaderboard = mSectionsPagerAdapter.leaderboard;
                                    for (LevelSolveRecordDetails record : leaderboard.getDailyChallenge()){
                                        if (record.getUserId().equals(user.getUserId())){
                                            record.setUsername(user.getUserName());
                                        }
                                    }

                                    for (LevelSolveRecordDetails record : leaderboard.getDailyChallengeHistory()){
                                        if (record.getUserId().equals(user.getUserId())){
                                            record.setUsername(user.getUserName());
                                        }
                                    }

                                    for (LevelSolveRecordDetails record : leaderboard.getEasy()){
                                        if (record.getUserId().equals(user.getUserId())){
                                            record.setUsername(user.getUserName());
                                        }
                                    }

                                    for (LevelSolveRecordDetails record : leaderboard.getHard()){
                                        if (record.getUserId().equals(user.getUserId())){
                                            record.setUsername(user.getUserName());
                                        }
                                    }

                                    for (LevelSolveRecordDetails record : leaderboard.getNormal()){
                                        if (record.getUserId().equals(user.getUserId())){
                                            record.setUsername(user.getUserName());
                                        }
                                    }

                                    for (LevelSolveRecordDetails record : leaderboard.getExtreme()){
                                        if (record.getUserId().equals(user.getUserId())){
                                            record.setUsername(user.getUserName());
                                        }
                                    }

                                    // Triggers getItemPosition for each held page, which calls
                                    // refresh and rebinds the rows with the new name.
                                    mSectionsPagerAdapter.notifyDataSetChanged();
                                }

                                public void failure() {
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
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; nothing is sent or changed.
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Message and title are set on the same builder as the custom view, so the dialog shows
        // all three.
        builder.setMessage(R.string.change_name_message).setTitle(R.string.change_name);
        AlertDialog dialog = builder.create();
        // Same guard as the error dialogs: nothing is shown once the activity is finishing.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Minutes are not wrapped into hours, so 125 gives "02:05" and 3725 gives "62:05".
     */
    private static String timerString(Integer seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
