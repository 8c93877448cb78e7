package com.mivalia.jinghao.w3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.SPUtil;
import stubs.earbud.Earbud;
import stubs.mic.ShadowMediaRecorderMic;

/**
 * Base of the app's tests: a fresh MyApplication with its permissions granted, the earbud stand-in at its
 * defaults and a quiet room; helpers to start screens, let time pass and connect earbuds as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECORD_AUDIO);
        ShadowMediaRecorderMic.setRoomDb(ShadowMediaRecorderMic.QUIET_ROOM_DB);
    }

    @After
    public void finishActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        run(100);
    }

    /** Marks the user agreement as accepted, so the Home tab doesn't show it. */
    protected void agree() {
        SPUtil.getInstance(app).putBoolean("user_agreement", true);
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        run(100);
        return c.get();
    }

    /** Starts the screen that the given one asked for last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen was started");
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pauses and resumes a started screen without stopping it, as a window over part of it does. */
    protected void pauseAndResume(Activity activity) {
        for (ActivityController<?> c : started) if (c.get() == activity) c.pause().resume();
        run(100);
    }

    /** Closes a started screen: pause, stop, destroy. */
    protected void destroy(Activity activity) {
        for (ActivityController<?> c : started) if (c.get() == activity) c.pause().stop().destroy();
    }

    /** Lets ms of app time pass, in small steps, so the main looper and the screens' worker threads both run. */
    protected void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans and connects the given earbuds through BLEUtil, as the Connect screen does. */
    protected void connect(Earbud... earbuds) {
        BLEUtil.getInstance().scanLeDevice(true);
        run(400);
        for (Earbud earbud : earbuds) BLEUtil.getInstance().connectBLE(earbud.mac);
        run(600);
        BLEUtil.getInstance().scanLeDevice(false);
        run(100);
    }

    /** Writes a mode file to a connected earbud, as the screens do. */
    protected void put(Earbud earbud, SceneMode mode, ModeFileContent file) {
        BLEUtil.getInstance().writeCharacteristic(earbud.mac, BTProtocol.share.buildCMD_WriteModeFile(file, mode));
        run(200);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        run(200);
    }

    /** Taps Exit in the toolbar and checks that it brings back the MainActivity below, closing the screens above. */
    protected void exitsToMain(Activity screen) {
        click(screen, R.id.tv_toolbar_right_action);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, intent.getFlags() & flags);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page the help screen loaded, after checking that its file is in the assets. */
    protected String page(Activity helpIntro) throws IOException {
        String url = shadowOf((WebView) helpIntro.findViewById(R.id.wv_intro)).getLastLoadedUrl();
        assertNotNull("no page loaded", url);
        String path = url.replace("file:///android_asset/", "").replaceAll("#.*", "");
        try (InputStream in = app.getAssets().open(path)) {
            assertNotNull(in);
        }
        return url;
    }
}
