package com.pribedex.shreG.Activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;

import com.pribedex.shreG.R;
import com.pribedex.shreG.model.ThreadItem;

/**
 * Two pages, the phone's conversations and the backup. A conversation or the settings are shown
 * in place of the pages, and back returns to them.
 */
public class MainActivity extends ActionBarActivity implements FragmentManager.OnBackStackChangedListener {

    private ViewPager mPager;
    private ThreadFragment mThreadFragment;
    private RestoreFragment mRestoreFragment;
    // Kept for the life of the activity: it remembers the last thread shown.
    private ThreadDetailFragment mDetailFragment;
    private Drawable mUnknownDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mThreadFragment = new ThreadFragment(getString(R.string.title_phone));
        mRestoreFragment = new RestoreFragment(getString(R.string.title_backup));

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            showInPlaceOfPages(new PrefsFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void gotoDetail(ThreadItem item, boolean savedMessage) {
        if (mDetailFragment == null) {
            mDetailFragment = new ThreadDetailFragment();
        }
        showInPlaceOfPages(mDetailFragment);
        mDetailFragment.request(item, savedMessage);
    }

    public void updateRestore() {
        mRestoreFragment.update();
    }

    /**
     * Builds the default contact image once and reuses it for every row without an avatar.
     */
    public Drawable getUnknownDrawable() {
        if (mUnknownDrawable == null) {
            QuickContactBadge image = new QuickContactBadge(getApplicationContext());
            image.setImageToDefault();
            mUnknownDrawable = image.getDrawable();
        }
        return mUnknownDrawable;
    }

    private void showInPlaceOfPages(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail, fragment)
                .addToBackStack(null)
                .commit();
        // Runs the transaction now, so the fragment's view exists for the caller.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackStackChanged() {
        boolean pagesShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
        mPager.setVisibility(pagesShown ? View.VISIBLE : View.GONE);
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? mThreadFragment : mRestoreFragment;
        }

        // After a re-creation the pager shows the restored pages, not the ones made in onCreate:
        // the fields follow it, so updateRestore and the titles reach the pages on screen.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mThreadFragment = (ThreadFragment) page;
            } else {
                mRestoreFragment = (RestoreFragment) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? mThreadFragment.getTitle() : mRestoreFragment.getTitle();
        }
    }
}
