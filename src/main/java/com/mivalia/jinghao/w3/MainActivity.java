/*
 * Hosts the four tabs in one fragment container, with resources in the chosen language. Each tab
 * selection builds a new fragment and replaces the container's content, so a tab's state is not
 * kept when the user moves away from it. The starting tab is chosen only on a fresh creation.
 * After a recreate, the fragment manager restores the fragment that was shown, so no transaction
 * is made.
 */
package com.mivalia.jinghao.w3;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivalia.jinghao.w3.ui.enhance.EnhanceFragment;
import com.mivalia.jinghao.w3.ui.home.HomeFragment;
import com.mivalia.jinghao.w3.ui.me.MeFragment;
import com.mivalia.jinghao.w3.ui.test.TestFragment;

import me.forrest.commonlib.util.MultiLanguageUtil;

/**
 * The four tabs. The int extra "flag" picks the first tab (0 Home, 1 Test, 2 Enhance, 3 Me);
 * without it, Home.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Indexed by the "flag" value, so this order must match that numbering and the flag must be
     * 0..3.
     */
    private static final int[] TABS = {R.id.navigation_home, R.id.navigation_test,
            R.id.navigation_enhance, R.id.navigation_me};

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // A restored state already holds the shown fragment; replacing it here would rebuild the
        // tab a second time.
        if (savedInstanceState == null) {
            // For example, flag 2 gives TABS[2] = navigation_enhance, which showTab turns into an
            // EnhanceFragment.
            int tab = TABS[getIntent().getIntExtra("flag", 0)];
            // Selected before the listener is set, so the tab is shown once.
            navView.setSelectedItemId(tab);
            showTab(tab);
        }
        navView.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // Tapping the open tab keeps its fragment.
        navView.setOnItemReselectedListener(item -> { });
    }

    /**
     * Maps a menu id to a new fragment. Any id other than Test, Enhance or Me falls through to
     * Home.
     */
    private void showTab(int itemId) {
        Fragment fragment;
        if (itemId == R.id.navigation_test) {
            fragment = new TestFragment();
        } else if (itemId == R.id.navigation_enhance) {
            fragment = new EnhanceFragment();
        } else if (itemId == R.id.navigation_me) {
            fragment = new MeFragment();
        } else {
            fragment = new HomeFragment();
        }
        // replace removes whatever the container holds. commit runs later, so the new fragment is
        // not attached yet when this method returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, fragment)
                .commit();
    }
}
