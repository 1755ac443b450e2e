/*
 * Robolectric tests that drive the launcher activity through its permission requests, the terms
 * screen, Accept and Decline, and the delayed start of MainActivity. Each test starts the app with
 * SenaUtilLauncher.launch and answers permission requests with SenaUtilLauncher.answerPermission.
 * idleUntil moves the paused main looper to an exact uptime, so the 1000 ms and 1500 ms delays are
 * checked at their millisecond bounds.
 */
package com.cyteno.senautil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SenaUtilActivityTest {
    /**
     * The one-at-a-time test expects exactly this order, one permission per request, so this array
     * must follow the activity's request order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static fields outlive any single activity instance, so each test clears
     * checkPermissionCalled here before it launches anything.
     */
    @Before
    public void freshProcess() throws Exception {
        Field called = SenaUtilActivity.class.getDeclaredField("checkPermissionCalled");
        called.setAccessible(true);
        // The receiver is null because the field is static.
        called.setBoolean(null, false);
    }

    // Launching advances the clock past the moment onResume posts its delayed tasks.
    private static void idleUntil(long aUptimeMillis) {
        // idleMainLooper takes a duration, not a time, so the current uptime is subtracted. For
        // example, a target of 5999 at uptime 5200 idles 799 ms and runs every task due by then.
        ShadowLooper.idleMainLooper(aUptimeMillis - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Pins the delay to exactly 1000 ms: nothing has started at +999, and at +1000 MainActivity
     * has started and the screen is finishing.
     */
    private static void assertOpensMainActivityOneSecondAfter(long aPostedAt, Activity aActivity) {
        idleUntil(aPostedAt + 999);
        // getNextStartedActivity removes the intent it returns, so null here means nothing has
        // been started yet.
        assertNull(shadowOf(aActivity).getNextStartedActivity());
        idleUntil(aPostedAt + 1000);
        Intent started = shadowOf(aActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(aActivity.isFinishing());
    }

    @Test
    public void startShowsIntroAndAsksFirstMissingPermission() throws Exception {
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        assertEquals(View.GONE, activity.llTermsOfUse.getVisibility());
        assertEquals(View.VISIBLE, activity.ivIntro.getVisibility());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Without any grants, only INTERNET is asked for, in a request of its own.
        assertArrayEquals(new String[]{Manifest.permission.INTERNET}, SenaUtilLauncher.answerPermission(activity, true));
    }

    @Test
    public void permissionsAreAskedOneAtATimeDeniedOnesMoveOnThenTermsShow() throws Exception {
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            assertEquals(View.GONE, activity.llTermsOfUse.getVisibility());
            // Even indices are granted and odd ones denied. Each answer must return the next
            // permission alone, which shows that a denial does not stop the sequence.
            assertArrayEquals(new String[]{PERMISSIONS[i]}, SenaUtilLauncher.answerPermission(activity, i % 2 == 0));
        }
        // answerPermission consumed every request intent, so null means there was no eighth
        // request and no MainActivity start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.llTermsOfUse.getVisibility());
        assertEquals(View.INVISIBLE, activity.ivIntro.getVisibility());
    }

    @Test
    public void withAllGrantedNoneIsAskedAndTheTermsScreenCopiesBothPdfsTogglesAcceptAndHidesProgress() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Read before launch, because the 1500 ms progress-bar delay counts from when onResume
        // posted it.
        long loaded = SystemClock.uptimeMillis();
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.llTermsOfUse.getVisibility());
        // Each copy in the external files dir must match its asset byte for byte.
        // try-with-resources closes the asset stream.
        for (int name : new int[]{R.string.terms_of_use_pdf_file_name, R.string.privacy_policy_pdf_file_name}) {
            try (InputStream asset = app.getAssets().open(app.getString(name))) {
                File copy = new File(app.getExternalFilesDir(null), app.getString(name));
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
        // Still visible at +1499 and hidden at +1500, which pins the delay.
        idleUntil(loaded + 1499);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        idleUntil(loaded + 1500);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        // Accept stays disabled until the box is checked, and a second click on the checkbox
        // disables it again without closing the screen.
        assertFalse(activity.btAccept.isEnabled());
        activity.cbTermsOfUse.performClick();
        assertTrue(activity.btAccept.isEnabled());
        activity.cbTermsOfUse.performClick();
        assertFalse(activity.btAccept.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNotAPdfLeavesTheScreen() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        File terms = new File(app.getExternalFilesDir(null), app.getString(R.string.terms_of_use_pdf_file_name));
        // A non-PDF file is written where the terms copy goes before launch. The test then expects
        // the screen to hide the progress bar and finish without any looper idling.
        Files.write(terms.toPath(), "not a pdf".getBytes());
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptOpensMainActivityAndTheNextStartSkipsTheTerms() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        activity.cbTermsOfUse.performClick();
        activity.btAccept.performClick();
        assertEquals(View.GONE, activity.llTermsOfUse.getVisibility());
        // The clicks do not advance the clock, so the current uptime is when the delayed start was
        // posted.
        assertOpensMainActivityOneSecondAfter(SystemClock.uptimeMillis(), activity);

        long started = SystemClock.uptimeMillis();
        // A second launch in the same test must see the saved acceptance, skip the terms and open
        // MainActivity after the same 1000 ms.
        SenaUtilActivity next = SenaUtilLauncher.launch();
        assertEquals(View.GONE, next.llTermsOfUse.getVisibility());
        assertOpensMainActivityOneSecondAfter(started, next);
    }

    @Test
    public void returningUserGoesStraightToMainActivity() throws Exception {
        // Acceptance is pre-stored in the preferences file named after app_name. The key names
        // must match the ones the activity reads.
        app.getSharedPreferences(app.getString(R.string.app_name), Activity.MODE_PRIVATE).edit()
                .putInt("KeyTermsAndConditionsVersion", 1).putBoolean("KeyTermsAndConditionsAccepted", true).apply();
        shadowOf(app).grantPermissions(PERMISSIONS);
        long started = SystemClock.uptimeMillis();
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.llTermsOfUse.getVisibility());
        assertOpensMainActivityOneSecondAfter(started, activity);
    }

    @Test
    public void declineClosesTheScreen() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        activity.btDecline.performClick();
        assertTrue(activity.isFinishing());
        // Idling a full second after Decline confirms that no delayed MainActivity start is still
        // pending.
        idleUntil(SystemClock.uptimeMillis() + 1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void existInAssetsWith() throws Exception {
        SenaUtilActivity activity = SenaUtilLauncher.launch();
        assertTrue(activity.existInAssetsWith(activity.getString(R.string.terms_of_use_pdf_file_name)));
        assertTrue(activity.existInAssetsWith(activity.getString(R.string.privacy_policy_pdf_file_name)));
        // Names that are not in the assets give false.
        assertFalse(activity.existInAssetsWith("missing.pdf"));
    }

    @Test
    public void getFileNameFromURLTakesWhatFollowsTheLastSlash() {
        // lastIndexOf returns 0 for the leading slash, so the substring starts at 1. In the URL,
        // only the text after the last slash is kept.
        assertEquals("terms_of_use.pdf", MainActivity.getFileNameFromURL("/terms_of_use.pdf"));
        assertEquals("a.pdf", MainActivity.getFileNameFromURL("http://localhost/docs/a.pdf"));
    }
}
