/*
 * Shows one text tab per page of a ViewPager inside a horizontal scroll view and keeps the tab
 * marks in step with the pager. setViewPager builds the tabs from the adapter and wires each tap
 * to setCurrentItem. It also registers a page listener that calls markTab. markTab selects and
 * bolds only the current tab and scrolls the strip so that tab's left edge comes to the view's
 * left, as far as the scroll range allows.
 */
package com.alvinor.slitherlink.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs, one per page title of a ViewPager's adapter. A tap shows that page, and the
 * tab of the current page is marked bold and selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        addView(tabStrip);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Removes tabs from an earlier call, so a second call does not add a second set of tabs.
        tabStrip.removeAllViews();
        // 16 dp in pixels; on a display density of 2 this is 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            // The listener needs an unchanging copy, because the loop variable i keeps changing.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        // Marks the starting page now, because onPageSelected fires only on later page changes.
        markTab(viewPager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        smoothScrollTo(tabStrip.getChildAt(position).getLeft(), 0);
    }
}
