/*
 * Hosts two tournament lists in a pager whose swiping is turned off, so pages change only through
 * the bottom navigation bar. A tab tap moves the pager, and every page selection is reported back
 * to the bar, keeping the two in step. Either fragment can slide the bar off-screen or back
 * through showHideBottomNavigation.
 */
package in.bririria.gold.activities.tournaments;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.fragments.MyMiniTournamentsFragment;
import in.bririria.gold.fragments.MyOnTournamentsFragment;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.customviews.BottomNavigationView;
import in.bririria.gold.util.customviews.CustomViewPager;
import in.bririria.gold.util.customviews.BriririaToolbar;

/**
 * Implementing both listener interfaces lets instantiateItem pass the activity itself to restored
 * fragments.
 */
public class MyTournamentsActivity extends AppCompatActivity implements MyMiniTournamentsFragment.BottomNavigationListener,
        MyOnTournamentsFragment.BottomNavigationListener {

    BriririaToolbar briririaToolbar;

    BottomNavigationView bottomNavigationView;

    CustomViewPager pager;

    BriririaApplication application;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tournaments);
        application = (BriririaApplication) getApplicationContext();

        if (application.userDetails == null)
            Functions.restartApp(this);

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.my_tournaments_title));
        briririaToolbar.setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                closeActivity();
            }
        });

        MyTournamentPagerAdapter myTournamentPagerAdapter = new MyTournamentPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.myTournamentPager);
        pager.setAdapter(myTournamentPagerAdapter);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setCallback(new BottomNavigationView.BottomNavCallback() {
            @Override
            public void selectedTabIndex(int index) {
                // Index 0 selects the first page and any other index the second, so an unexpected
                // index still lands on page 1.
                if(index == 0)
                    pager.setCurrentItem(0, true);
                else
                    pager.setCurrentItem(1, true);
            }
        });
        // With swiping off, the bottom bar is the only way the user can change pages.
        pager.setSwipeEnabled(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bar's highlighted tab matched to the visible page, including page
                // changes not started by the bar.
                bottomNavigationView.updateSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class MyTournamentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must stay in step with getItem, which returns the first fragment for position 0 and the
         * second for every other position.
         */
        int pageCount = 2;

        public MyTournamentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // getItem is called only when the FragmentManager does not already hold the page, so
            // the listener is wired on freshly created fragments; pages that the FragmentManager
            // restored are wired in instantiateItem. Both fragments can ask the activity to slide
            // the bottom bar away or back.
            if (position == 0) {
                MyMiniTournamentsFragment f = new MyMiniTournamentsFragment();
                f.setBottomNavigationListener(new MyMiniTournamentsFragment.BottomNavigationListener() {
                    @Override
                    public void showHideBottomNavigation(boolean toShow) {
                        MyTournamentsActivity.this.showHideBottomNavigation(toShow);
                    }
                });
                return  f;
            } else {
                MyOnTournamentsFragment f = new MyOnTournamentsFragment();

                f.setBottomNavigationListener(new MyOnTournamentsFragment.BottomNavigationListener() {
                    @Override
                    public void showHideBottomNavigation(boolean toShow) {
                        MyTournamentsActivity.this.showHideBottomNavigation(toShow);
                    }
                });

                return f;
            }
        }

        /**
         * Pages restored after rotation or process recreation skip getItem and come back without
         * a listener: the activity itself is theirs.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For a newly created fragment this replaces the anonymous listener set in getItem
            // with the activity; both forward to the same showHideBottomNavigation, so behaviour
            // is unchanged.
            Object f = super.instantiateItem(container, position);
            if (f instanceof MyMiniTournamentsFragment)
                ((MyMiniTournamentsFragment) f).setBottomNavigationListener(MyTournamentsActivity.this);
            else if (f instanceof MyOnTournamentsFragment)
                ((MyOnTournamentsFragment) f).setBottomNavigationListener(MyTournamentsActivity.this);
            return f;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public void closeActivity() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Translating by the bar's own height moves it fully below its laid-out position, and 0 brings
     * it back; before layout getHeight returns 0, so hiding then has no visible effect.
     */
    public void showHideBottomNavigation(boolean mCanShowBottomNavigation) {

        if (!mCanShowBottomNavigation)
            bottomNavigationView.animate()
                    .translationY(bottomNavigationView.getHeight());
        else
            bottomNavigationView.animate()
                    .translationY(0);
    }
}
