/*
 * Shows a five-tab level picker in which each tab is a grid of level buttons for one difficulty or
 * for daily puzzles, and launches GameActivity for the chosen level. The activity wires a
 * ViewPager to SectionsPagerAdapter, which creates one PlaceholderFragment per 1-based section
 * number. Each fragment reads the user's highest unlocked level and solve records through
 * ApplicationUtil.getUser. It builds a MyAdapter from them in onCreateView and refreshes the
 * adapter's fields in onResume. The adapter turns each grid position into a level number, marks
 * solved levels with their best time, and either opens the game or shows a dialog for levels above
 * the unlock limit.
 */
package com.alvinor.slitherlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvinor.slitherlink.model.LevelData;
import com.alvinor.slitherlink.model.LevelSolveRecord;
import com.alvinor.slitherlink.model.User;
import com.alvinor.slitherlink.util.ApplicationUtil;
import com.alvinor.slitherlink.view.SlidingTabLayout;
import com.alvinor.slitherlink.view.SquareButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hosts the tabbed pager and the action bar menu; all level logic lives in the nested fragment and
 * adapter.
 */
public class LevelSelectionActivity extends FragmentActivity {


    /**
     * Formats seconds as zero-padded minutes and seconds, for example 125 gives "02:05"; minutes
     * are not capped at 59, so 3700 gives "61:40".
     */
    private static String timerString(Integer timer) {
        return String.format("%02d:%02d", timer / 60, timer % 60);
    }

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * Draws the tab strip; it takes its titles and page count from the adapter set on mViewPager.
     */
    private SlidingTabLayout mSlidingTabLayout;
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The pager must have its adapter before setViewPager is called, because the tab layout reads
     * the adapter's pages and titles from the pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_selection);
        ActionBar actionBar = this.getActionBar();
        // Removes the action bar shadow on API 21 and later so it joins the tab strip;
        // setElevation does not exist on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        // Create the adapter that will return a fragment for each of the five
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mSlidingTabLayout=findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setViewPager(mViewPager);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }


    /**
     * Handles the three menu cases and returns true for the two it consumes, leaving every other
     * item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_scroll_bottom:
                // The tag has to match the name FragmentPagerAdapter gives the page at the current
                // position, from the pager's id. findFragmentByTag only returns it once that page
                // has been added; before that there is nothing to scroll.
                String tag="android:switcher:"+mViewPager.getId()+":"+mViewPager.getCurrentItem();
                PlaceholderFragment page = (PlaceholderFragment)getFragmentManager().findFragmentByTag(tag);
                Log.i("com.alvinor.slitherlink",""+"page"+page);
                if (page != null) {
                    // Scrolls by a very large offset; the RecyclerView clamps it to its content,
                    // so this lands on the last row of the current tab.
                    page.mRecyclerView.scrollBy(0,999999999);
                }
                result = true;
                break;
            // The Up button closes this screen instead of building a new parent activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Inflates the menu that holds the scroll-to-bottom action handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_level_select_menu, menu);
        return true;
    }

    /**
     * One tab's page, showing a grid of levels for the difficulty picked by its section number (1
     * to 4 are the difficulties, 5 is daily).
     */
    public static class PlaceholderFragment extends Fragment {
        public RecyclerView mRecyclerView;
        private MyAdapter mAdapter;
        private RecyclerView.LayoutManager mLayoutManager;
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_DIFFICULTY = "difficulty";
        private static final String ARG_LEVEL = "level";
        /**
         * Set both directly by newInstance and again from the arguments in onCreateView, so a
         * fragment recreated by the system without newInstance still knows its section.
         */
        int sectionNumber;

        /**
         * Stores the section number in the argument bundle, because the framework keeps that
         * bundle when it recreates the fragment.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            fragment.sectionNumber = sectionNumber;
            return fragment;
        }

        /**
         * Binds level buttons for one section; mSolveRecord and maxLevel are public so onResume
         * can replace them before calling notifyDataSetChanged.
         */
        public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
            private Context context;
            private String difficulty;
            private boolean isDaily;
            /**
             * May be null, in which case no level is shown as finished.
             */
            public List<LevelSolveRecord> mSolveRecord;
            /**
             * Highest unlocked level; non-daily grids show maxLevel + 1 cells, the extra one being
             * the "get more" cell.
             */
            public Integer maxLevel;

            public MyAdapter(List<LevelData> myDataset, List<LevelSolveRecord> records, Integer max, String difficulty, boolean isDaily, Context context) {
                this.mSolveRecord = records;
                this.maxLevel = max;
                this.isDaily = isDaily;
                this.difficulty = difficulty;
                this.context = context;
            }

            @Override
            public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
                // create a new view
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.level_cardview, parent, false);
                return new MyAdapter.ViewHolder(view);
            }

            /**
             * Caches the button, done icon and best-time label of one grid cell so binding does
             * not search the view tree again.
             */
            public class ViewHolder extends RecyclerView.ViewHolder {
                SquareButton levelButton;
                ImageView doneIcon;
                TextView finishTime;

                public ViewHolder(View v) {
                    super(v);
                    levelButton = v.findViewById(R.id.leaderButton);
                    doneIcon = v.findViewById(R.id.imageView);
                    finishTime = v.findViewById(R.id.finishTimeView);
                }

            }

            /**
             * Levels above maxLevel only show a dialog; with maxLevel 3, tapping level 4 formats
             * the message with 3, the count of levels already available.
             */
            private void openGame(String difficulty, Integer level) {
                boolean openable = true;
                if (level <= maxLevel) {
                    openable = true;
                } else openable = false;

                if (!openable) {
                    Log.d("com.alvinor.slitherlink", "cannot open game");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(String.format(getResources().getString(R.string.get_more_message), level - 1));
                    builder.create().show();
                } else {
                    // GameActivity receives the difficulty string and the 1-based level number
                    // under the keys "difficulty" and "level".
                    Intent intent = new Intent(context, GameActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("difficulty", difficulty);
                    bundle.putInt("level", level);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    Log.d("com.alvinor.slitherlink", "open game");

                }
            }

            /**
             * Works out the level number for the cell first, then attaches the click handler, then
             * shows the solved state and best time for that level.
             */
            @Override
            public void onBindViewHolder(final MyAdapter.ViewHolder holder, final int position) {
                Integer level = 0;
                if (isDaily) {
                    // Formats in UTC so the date on the button matches the UTC day arithmetic used
                    // for the level number below.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM/dd");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Position 0 is today and each later position goes back one day, so the newest
                    // daily puzzle sits at the top of the grid.
                    Date d = new Date(System.currentTimeMillis() - position * 86400000L);
                    String buttonText = sdf.format(d);
                    holder.levelButton.setText(buttonText);
                    holder.levelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddZ");
                    Date startDate = null;
                    try {
                        startDate = sdf1.parse("20210307" + "+0000");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Daily level is the count of whole UTC days since a fixed start day plus one;
                    // position 0 gives today's number N, position 1 gives N - 1, and the last
                    // position gives level 1.
                    level = (int)((d.getTime() - startDate.getTime()) / 86400000L) + 1;
                } else {
                    // Non-daily cells are numbered from 1; with maxLevel 3, positions 0 to 2 read
                    // "1" to "3" and position 3 reads the "get more" text while still mapping to
                    // level 4.
                    level = position + 1;
                    if(position == maxLevel.intValue()){                            holder.levelButton.setText(R.string.get_more);
                    } else {
                        holder.levelButton.setText("" + level);
                    }
                    holder.levelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }

                // Copied into a final local because the anonymous listener can only capture
                // effectively final variables.
                final Integer levelId = level;
                holder.levelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openGame(difficulty, levelId);
                    }
                });
                boolean finished = false;
                int finishedTime = 0;

                // Scans every record and keeps the last one whose level matches, so with duplicate
                // records the later time is shown.
                if (mSolveRecord != null) {
                    for (LevelSolveRecord d : mSolveRecord) {
                        if (d.getLevel().equals(level)
                        ) {
                            finished = true;
                            finishedTime = d.finishedTime;
                        }
                    }
                }
                if (finished) {
                    holder.finishTime.setText(
                            String.format(getResources().getString(R.string.best_time_x_short), LevelSelectionActivity.timerString(finishedTime)));
                    holder.doneIcon.setVisibility(View.VISIBLE);
                } else {
                    // Views are recycled, so the unsolved branch must clear the time and hide the
                    // icon, or a reused cell would keep another level's state.
                    holder.finishTime.setText(
                            "");
                    // INVISIBLE rather than GONE keeps the cell's layout the same size whether or
                    // not the level is solved.
                    holder.doneIcon.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Daily grids have one cell per day from the start day through today; other grids have
             * maxLevel + 1 cells, including the "get more" cell.
             */
            @Override
            public int getItemCount() {
                if (isDaily) {
                    Integer today;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddZ");
                    try {
                        Date startDate = sdf.parse("20210307" + "+0000");
                        // Uses the same day count as onBindViewHolder, so the last position binds
                        // to daily level 1.
                        today = (int) ((System.currentTimeMillis() - startDate.getTime()) / 86400000L) + 1;
                        Log.d("com.alvinor.slitherlink", "" + today);
                        return today;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A start date that cannot be parsed yields an empty grid.
                        return 0;
                    }
                }
                return maxLevel + 1;
            }
        }

        /**
         * Runs after onCreateView has created mAdapter, and reloads the user's records and unlock
         * level so a level solved in GameActivity shows up on return.
         */
        @Override
        public void onResume() {
            super.onResume();
            User user = ApplicationUtil.getUser(getActivity());

            switch (sectionNumber) {
                case 1:
                    mAdapter.mSolveRecord = user.getEasyRecord();
                    mAdapter.maxLevel = user.getEasyLevel();
                    break;
                case 2:
                    mAdapter.mSolveRecord = user.getNormalRecord();
                    mAdapter.maxLevel = user.getNormalLevel();
                    break;
                case 3:
                    mAdapter.mSolveRecord = user.getHardRecord();
                    mAdapter.maxLevel = user.getHardLevel();
                    break;
                case 4:
                    mAdapter.mSolveRecord = user.getExtremeRecord();
                    mAdapter.maxLevel = user.getExtremeLevel();
                    break;
                case 5:
                    mAdapter.mSolveRecord = user.getDailyRecord();
                    // Daily puzzles are not locked, so a large limit keeps every daily level
                    // openable through openGame.
                    mAdapter.maxLevel = 50000;
                    break;
            }

            // A missing unlock level for the section closes the whole activity instead of showing
            // a grid.
            if (mAdapter.maxLevel == null) {
                getActivity().finish();
            }


            // Needed because the fields were replaced directly; without it the visible cells would
            // keep their old solve state.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Builds the grid for this section and creates its adapter from the user's current data.
         */
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_level_selection, container, false);
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

            // The grid's size does not depend on its items, so item changes do not trigger a fresh
            // layout of the RecyclerView itself.
            mRecyclerView.setHasFixedSize(true);

            // use a grid layout manager
            int spanCount = getResources().getInteger(R.integer.level_span_count);
            // The column count comes from a resource, so it can differ by screen configuration.
            mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
            mRecyclerView.setLayoutManager(mLayoutManager);

            Integer maxLevel = 0;
            User user = ApplicationUtil.getUser(getActivity());
            Log.d("com.alvinor.slitherlink", user.toString());
            String difficulty = null;

            // Maps the section to the difficulty key sent to GameActivity and to its unlock limit;
            // an unknown section keeps maxLevel 0 and a null difficulty.
            switch (sectionNumber) {
                case 1:
                    maxLevel = user.getEasyLevel();
                    difficulty = "EASY";
                    break;
                case 2:
                    maxLevel = user.getNormalLevel();
                    difficulty = "NORMAL";
                    break;
                case 3:
                    maxLevel = user.getHardLevel();
                    difficulty = "HARD";
                    break;
                case 4:
                    maxLevel = user.getExtremeLevel();
                    difficulty = "EXTREME";
                    break;
                case 5:
                    maxLevel = 50000;
                    difficulty = "DAILY";
                    break;
            }

            // Only section 5 uses daily mode; an unknown section falls back to the easy records.
            if (sectionNumber == 5) {
                mAdapter = new MyAdapter(null, user.getDailyRecord(),
                        maxLevel, difficulty, true, getActivity());
            } else if (sectionNumber == 4) {
                mAdapter = new MyAdapter(null, user.getExtremeRecord(),
                        maxLevel, difficulty, false, getActivity());
            } else if (sectionNumber == 3) {
                mAdapter = new MyAdapter(null, user.getHardRecord(),
                        maxLevel, difficulty, false, getActivity());
            } else if (sectionNumber == 2) {
                mAdapter = new MyAdapter(null, user.getNormalRecord(),
                        maxLevel, difficulty, false, getActivity());
            } else if (sectionNumber == 1) {
                mAdapter = new MyAdapter(null, user.getEasyRecord(),
                        maxLevel, difficulty, false, getActivity());
            } else {
                mAdapter = new MyAdapter(null, user.getEasyRecord(),
                        maxLevel, difficulty, false, getActivity());
            }
            mRecyclerView.setAdapter(mAdapter);

            return rootView;
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when a page's fragment is not yet in the
         * FragmentManager, so positions 0 to 4 become sections 1 to 5.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment for the 1-based section number.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        /**
         * Titles are upper-cased with the default locale so case rules follow the user's language.
         */
        @Override
        public CharSequence getPageTitle(int position) {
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
            }
            // Reached only for positions outside 0 to 4, which getCount never produces.
            return null;
        }
    }
}
