/*
 * Drives the home screen end to end against stub earbuds: each test accepts the agreement, starts
 * MainActivity, connects stubs and lets time pass with run before it reads views or the stubs'
 * state. The home helper bundles that start-up sequence, page reaches a bound page inside the mode
 * pager, and selected reads a tab icon's selected flag. The assertions tie the UI to device state.
 * Pager position is one below the earbud mode: mode 2 is on page 1, and mode 3 is on page 2 with
 * the denoise tab. A mode set from a tab, a swipe or an earbud button is expected to reach both
 * sides.
 */
package com.mivalia.jinghao.w3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.FileUtil;
import stubs.earbud.Earbud;

public class HomeFragmentTest extends AppTest {

    /**
     * The order is agree, start, connect, then run(2000), so the screen is already up when the
     * earbuds appear and connection updates reach the views before the caller reads them.
     */
    private MainActivity home(Earbud... earbuds) {
        agree();
        MainActivity main = start(MainActivity.class);
        connect(earbuds);
        run(2000);
        return main;
    }

    private static boolean selected(MainActivity main, int id) {
        return main.findViewById(id).isSelected();
    }

    @Test
    public void showsStateBatteryAndVolumeOfEachSide() {
        agree();
        MainActivity main = start(MainActivity.class);
        // Before any earbud connects, the left label shows the to-connect text. After connecting,
        // the stubs are expected to report 80% on the left, 25% on the right and a right volume of
        // 8.
        assertEquals(app.getString(R.string.to_connect_L), text(main, R.id.tv_connect_left));
        connect(Earbud.left(), Earbud.right());
        run(2000);
        assertEquals(app.getString(R.string.connected_L), text(main, R.id.tv_connect_left));
        assertEquals(app.getString(R.string.connected_R), text(main, R.id.tv_connect_right));
        assertEquals("80%", text(main, R.id.tv_left_bat));
        assertEquals("25%", text(main, R.id.tv_right_bat));
        assertEquals(8, ((SeekBar) main.findViewById(R.id.sb_right_volume)).getProgress());
        assertTrue(selected(main, R.id.tab_icon_standard));

        // Taking only the right stub out of range must reset only that side: its label goes back
        // to the to-connect text, its battery to 0% and its volume bar is disabled, while the left
        // keeps 80%.
        Earbud.right().setInRange(false);
        run(1500);
        assertEquals(app.getString(R.string.to_connect_R), text(main, R.id.tv_connect_right));
        assertEquals("0%", text(main, R.id.tv_right_bat));
        assertFalse(main.findViewById(R.id.sb_right_volume).isEnabled());
        assertEquals("80%", text(main, R.id.tv_left_bat));
    }

    @Test
    public void homeAsksForPermissionsAndToTurnBluetoothOn() {
        agree();
        // Location is denied and the adapter switched off before start, so start-up must both
        // request the permission and ask to enable Bluetooth.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        MainActivity main = start(MainActivity.class);
        assertTrue(Set.of(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Intent intent;
        // Other activities may be started before the enable request, so started intents are
        // drained until one carries ACTION_REQUEST_ENABLE or the queue runs out; null then fails
        // the assertion.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()));
        assertTrue(intent != null);
    }

    @Test
    public void volumeBarSendsTheVolumeOfItsSide() {
        MainActivity main = home(Earbud.left(), Earbud.right());
        SeekBar bar = main.findViewById(R.id.sb_right_volume);
        // The listener is called by hand around setProgress to mimic a user drag. The new value 12
        // is expected on the right stub only, while the left keeps 8.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(12);
        listener.onStopTrackingTouch(bar);
        run(500);
        assertEquals(12, Earbud.right().volume(2));
        assertEquals(8, Earbud.left().volume(2));
    }

    @Test
    public void volumeShowsOnlyOnThePageOfTheCurrentMode() {
        MainActivity main = home(Earbud.left(), Earbud.right());
        SeekBar bar = main.findViewById(R.id.sb_left_volume);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Tracking is left open (no onStopTrackingTouch), and the volume readout must then show on
        // page 1, the current mode's page.
        bar.setProgress(12);
        run(100);
        assertEquals(View.VISIBLE, page(main, 1).findViewById(R.id.tv_volume).getVisibility());
        // Pressing the left button moves the mode to page 2. The next drag must show 13 there,
        // hide page 1's volume readout and leave page 1's mode label visible.
        Earbud.left().pressButton();
        run(1500);
        bar.setProgress(13);
        run(100);
        assertEquals("13", text(page(main, 2), R.id.tv_volume));
        assertEquals(View.INVISIBLE, page(main, 1).findViewById(R.id.tv_volume).getVisibility());
        assertEquals(View.VISIBLE, page(main, 1).findViewById(R.id.tv_mode).getVisibility());
    }

    private static View page(MainActivity main, int position) {
        // ViewPager2 keeps its pages in a RecyclerView as child 0.
        // findViewHolderForAdapterPosition returns null for a page that is not bound, and the next
        // line would then throw a NullPointerException.
        RecyclerView pages = (RecyclerView) ((ViewPager2) main.findViewById(R.id.vp2_mode)).getChildAt(0);
        return pages.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tabAndSwipeSwitchTheModeOfEverySide() {
        MainActivity main = home(Earbud.left(), Earbud.right());
        // A tab click sends mode 3 to both stubs, not only to one side.
        click(main, R.id.ll_tab_denoise);
        run(1500);
        assertEquals(3, Earbud.left().mode());
        assertEquals(3, Earbud.right().mode());
        assertTrue(selected(main, R.id.tab_icon_denoise));

        ViewPager2 pager = main.findViewById(R.id.vp2_mode);
        // Dragging left by half the pager width moves one page forward. That is expected to send
        // mode 4 to both sides and move the selection from the denoise tab to the outdoor tab.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        pager.endFakeDrag();
        run(1500);
        assertEquals(4, Earbud.left().mode());
        assertEquals(4, Earbud.right().mode());
        assertTrue(selected(main, R.id.tab_icon_outdoor));
        assertFalse(selected(main, R.id.tab_icon_denoise));
    }

    @Test
    public void closingHomeBeforeAModeSwitchIsAnsweredIsSafe() {
        MainActivity main = home(Earbud.left(), Earbud.right());
        List<Throwable> errors = new ArrayList<>();
        // Errors RxJava could not deliver to a subscriber go to this list instead of the default
        // handler, so a reply arriving after destroy would show up as an entry. The reset in
        // finally restores the global handler for later tests even when a step throws.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            main.findViewById(R.id.ll_tab_denoise).performClick();
            destroy(main);
            run(1000);
        } finally {
            RxJavaPlugins.reset();
        }
        // The switch still reaches the earbud although the screen is gone, and no undeliverable
        // error may have been collected.
        assertEquals(3, Earbud.left().mode());
        assertEquals(List.of(), errors);
    }

    @Test
    public void modeChangedOnAnEarbudIsFollowedByTheOtherSide() {
        MainActivity main = home(Earbud.left(), Earbud.right());
        pauseAndResume(main);
        // Only the left button is pressed. The right stub must follow to mode 3, and the pager
        // must move to page 2.
        Earbud.left().pressButton();
        run(1500);
        assertEquals(3, Earbud.right().mode());
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.vp2_mode)).getCurrentItem());
        assertTrue(selected(main, R.id.tab_icon_denoise));
    }

    @Test
    public void modeChangedOnTheOnlyConnectedEarbudIsShown() {
        // With only the right side connected there is no other side to follow, but the screen must
        // still move to page 2.
        MainActivity main = home(Earbud.right());
        Earbud.right().pressButton();
        run(1500);
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.vp2_mode)).getCurrentItem());
        assertTrue(selected(main, R.id.tab_icon_denoise));
    }

    @Test
    public void earbudsInDifferentModesAreToldSoAndLeftAsTheyAre() {
        // The left button is pressed before the app connects, so the stubs start in modes 3 and 2.
        // After the toast the app must leave both as they are, which is checked again after a
        // further 3000.
        Earbud.left().pressButton();
        home(Earbud.left(), Earbud.right());
        assertEquals("The two earbuds are in different modes", ShadowToast.getTextOfLatestToast());
        run(3000);
        assertEquals(3, Earbud.left().mode());
        assertEquals(2, Earbud.right().mode());
    }

    @Test
    public void rememberedEarbudIsConnectedOnTheFirstStart() {
        Earbud left = Earbud.left();
        // The left stub is stored as a paired device before the first start. The app must then
        // connect to it unasked and leave the right stub unconnected.
        FileUtil.writePairedDevices(app, "Left", Set.of(new BLEUtil.BLEDevice(left.name, left.mac, 0)));
        agree();
        MainActivity main = start(MainActivity.class);
        // the app waits 9 s of real time before it connects
        long end = System.currentTimeMillis() + 30000;
        while (!left.isConnected() && System.currentTimeMillis() < end) run(200);
        // A connection alone is not checked: the extra run(3000) lets the connected label and the
        // 80% battery reading reach the screen.
        run(3000);
        assertTrue(left.isConnected());
        assertFalse(Earbud.right().isConnected());
        assertEquals(app.getString(R.string.connected_L), text(main, R.id.tv_connect_left));
        assertEquals("80%", text(main, R.id.tv_left_bat));
    }
}
