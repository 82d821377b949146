/*
 * Shows the login themes as swipeable pages, one fragment per page, under a tabbed title strip.
 * Before the layout is inflated it applies the app colour theme the user saved, so the views take
 * that style. The tab strip is painted with the saved primary colour, or the resource colour if
 * none is saved. The up arrow simply closes the screen.
 */
package com.tools.devimagevault.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

import java.util.List;
import java.util.Vector;

public class Activity_Settings_Change_Login_Theme extends ScreenLockActivity {

    /**
     * Serves a fixed list of fragments to the ViewPager, indexed by page position.
     */
    class ThemePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        ThemePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            // With this behaviour only the visible page reaches RESUMED; off-screen pages stay
            // STARTED.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager only asks for positions from 0 to getCount() - 1, so the index stays
            // within the list.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based: position 0 shows the theme string followed by " 1".
            return getString(R.string.theme) + " " + String.valueOf(position + 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // Always recreate pages on data change
            return POSITION_NONE;
        }
    }

    private void setupViewPager() {

        List<Fragment> fragments = new Vector<>();
        // Order in the list sets page order: the circle theme page is first and the app theme page
        // second.
        fragments.add(Fragment.instantiate(this, ThemeCircleFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ThemeAppFragment.class.getName()));

        // Uses the activity's support fragment manager, so the pages live with this activity.
        ThemePagerAdapter mPageAdapter = new ThemePagerAdapter(super.getSupportFragmentManager(), fragments);
        ViewPager viewPager = super.findViewById(R.id.viewpager);
        viewPager.setAdapter(mPageAdapter);
    }

    /**
     * Maps the saved colour number 0 to 23 onto its style, so 5 selects AppThemeForAll5. Any other
     * number leaves the activity's default theme.
     */
    private void applyTheme() {
        int selectColorNumber = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        if (selectColorNumber == 0) setTheme(R.style.AppThemeForAll);
        if (selectColorNumber == 1) setTheme(R.style.AppThemeForAll1);
        if (selectColorNumber == 2) setTheme(R.style.AppThemeForAll2);
        if (selectColorNumber == 3) setTheme(R.style.AppThemeForAll3);
        if (selectColorNumber == 4) setTheme(R.style.AppThemeForAll4);
        if (selectColorNumber == 5) setTheme(R.style.AppThemeForAll5);
        if (selectColorNumber == 6) setTheme(R.style.AppThemeForAll6);
        if (selectColorNumber == 7) setTheme(R.style.AppThemeForAll7);
        if (selectColorNumber == 8) setTheme(R.style.AppThemeForAll8);
        if (selectColorNumber == 9) setTheme(R.style.AppThemeForAll9);
        if (selectColorNumber == 10) setTheme(R.style.AppThemeForAll10);
        if (selectColorNumber == 11) setTheme(R.style.AppThemeForAll11);
        if (selectColorNumber == 12) setTheme(R.style.AppThemeForAll12);
        if (selectColorNumber == 13) setTheme(R.style.AppThemeForAll13);
        if (selectColorNumber == 14) setTheme(R.style.AppThemeForAll14);
        if (selectColorNumber == 15) setTheme(R.style.AppThemeForAll15);
        if (selectColorNumber == 16) setTheme(R.style.AppThemeForAll16);
        if (selectColorNumber == 17) setTheme(R.style.AppThemeForAll17);
        if (selectColorNumber == 18) setTheme(R.style.AppThemeForAll18);
        if (selectColorNumber == 19) setTheme(R.style.AppThemeForAll19);
        if (selectColorNumber == 20) setTheme(R.style.AppThemeForAll20);
        if (selectColorNumber == 21) setTheme(R.style.AppThemeForAll21);
        if (selectColorNumber == 22) setTheme(R.style.AppThemeForAll22);
        if (selectColorNumber == 23) setTheme(R.style.AppThemeForAll23);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the inflated views would use the default theme.
        applyTheme();
        setContentView(R.layout.activity_settings_change_login_theme);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.select_login_theme));
        }

        // Falls back to the colorPrimary resource when no colour has been saved.
        int colorPrimary = AppUtils.getIntPref(this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);

        pagerTabStrip.setBackgroundColor(colorPrimary);

        setupViewPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
