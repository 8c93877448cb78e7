/*
 * Checks the hearing-test tab. A microphone meter shows the room level in tv_db, and the next step
 * is enabled only for quiet readings. Next opens TestAdjustVolumeActivity, and the help link opens
 * the Testing help page. The second test covers the RECORD_AUDIO request: a denial shows a tip,
 * and leaving and reopening the tab requests it again. answer plays the system's part of that
 * request.
 */
package com.mivalia.jinghao.w3.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.mic.ShadowMediaRecorderMic;

public class TestFragmentTest extends AppTest {
    private MainActivity main;

    private void openTestTab() {
        agree();
        main = start(MainActivity.class);
        click(main, R.id.navigation_test);
    }

    /** Sets the room and waits (real time: the meter samples on its own thread) until the meter shows it. */
    private void room(double db, String shown) throws InterruptedException {
        ShadowMediaRecorderMic.setRoomDb(db);
        // Polls at most 100 times, about 5 s of sleeps, before the final assertion reports the
        // last shown value.
        for (int i = 0; i < 100 && !text(main, R.id.tv_db).equals(shown); i++) {
            Thread.sleep(50);
            run(20);
        }
        assertEquals(shown, text(main, R.id.tv_db));
    }

    /** Answers a permission request as the system does, which also ends that request. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // The extras match those of the platform's permission result intent. One result is given,
        // which fits the single permission these tests request.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // dispatchRequestPermissionsResult is not part of the public API, so it is called by
        // reflection. It is passed the request's own code so the activity matches the answer to
        // its request.
        ReflectionHelpers.callInstanceMethod(main, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    private boolean nextEnabled() {
        return main.findViewById(R.id.btn_next_step).isEnabled();
    }

    @Test
    public void nextOnlyWhenQuietThenVolumeStepAndHelp() throws Exception {
        openTestTab();
        // Setting 50 shows 49dB and enables next, while 51 shows 51dB and disables it, so the
        // quiet limit lies between those readings.
        room(50, "49dB");
        assertTrue(nextEnabled());
        assertEquals(main.getString(R.string.env_notice_quiet), text(main, R.id.tv_env_notice));
        room(51, "51dB");
        assertFalse(nextEnabled());
        assertEquals(main.getString(R.string.env_notice_noisy), text(main, R.id.tv_env_notice));
        room(40, "40dB");
        assertTrue(nextEnabled());
        click(main, R.id.btn_next_step);
        assertEquals(TestAdjustVolumeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.tv_need_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpIntroActivity.class.getName(), help.getComponent().getClassName());
        // The help link passes "/Testing.html" as jumpFlag, the same page HelpTest expects in the
        // help asset folders.
        assertEquals("/Testing.html", help.getStringExtra("jumpFlag"));
    }

    @Test
    public void deniedMicShowsATipAndGrantingStartsTheMeter() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openTestTab();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Denying must show the microphone tip toast once the answer is handled.
        answer(request, PackageManager.PERMISSION_DENIED);
        run(100);
        assertEquals(main.getString(R.string.tips_mic_permission), ShadowToast.getTextOfLatestToast());
        // Switching to home and back to the test tab makes the tab ask again. This time the
        // permission is granted before answering, so the meter can start.
        click(main, R.id.navigation_home);
        click(main, R.id.navigation_test);
        request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(request, PackageManager.PERMISSION_GRANTED);
        room(80, "80dB");
        // At 80dB the room counts as noisy, and next stays disabled.
        assertFalse(nextEnabled());
    }
}
