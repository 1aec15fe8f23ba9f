/*
 * Supplies the report pager's pages: position 0 is a new ReportFragment and position 1 is a new
 * FarmReportFragment. Each page gets the type under the argument key "type". getCount returns the
 * page count passed in, so a count above 2 makes getItem return null for the extra positions.
 */
package com.pelmera.ybmengloo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ReportViewAdapter extends FragmentStatePagerAdapter {

    private int mPageCount;
    private int mType = 0;
    public ReportViewAdapter(FragmentManager fm, int pageCount, int type) {
        super(fm);

        mType = type;
        this.mPageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The int type is stored as a string, for example 3 becomes "3".
        args.putString("type", String.valueOf(mType));
        switch (position){
            case 0:
                Fragment fragment = new ReportFragment();
                fragment.setArguments(args);
                return fragment;
            case 1:
                Fragment fragmentfarm = new FarmReportFragment();
                fragmentfarm.setArguments(args);
                return fragmentfarm;
        }
        return null;

    }

    @Override
    public int getCount() {
        return mPageCount;
    }
}
