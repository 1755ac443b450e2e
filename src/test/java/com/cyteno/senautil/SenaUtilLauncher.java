/*
 * Runs the app's launcher activity under Robolectric from the command line and prints what happens
 * at each step; the tests also use its launch and answerPermission helpers. main passes its two
 * arguments to walk through system properties and runs this class with JUnitCore. walk answers
 * every permission request with the same choice, then reports the terms screen, the PDF copies,
 * the progress bar and the Accept button. It then taps Accept or Decline and, after Accept,
 * launches again to show whether the terms are skipped.
 */
package com.cyteno.senautil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 시작 명령: Robolectric 안에서 안드로이드 런처처럼 앱을 실행 (README 참고)
 * Usage: SenaUtilLauncher grant|deny accept|decline
 */
@RunWith(RobolectricTestRunner.class)
public class SenaUtilLauncher {

    /**
     * Both arguments are required, or an ArrayIndexOutOfBoundsException is thrown. They go through
     * system properties because JUnit builds the test instance itself and walk takes no
     * parameters, while JUnitCore runs in this same JVM.
     */
    public static void main(String[] args) {
        System.setProperty("launcher.permissions", args[0]);
        System.setProperty("launcher.terms", args[1]);
        Result result = new JUnitCore().run(SenaUtilLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 1 if any failure was reported, after printing each trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * 런처 액티비티를 시작 (매니페스트의 MAIN/LAUNCHER)
     */
    static SenaUtilActivity launch() throws Exception {
        // Resolves whichever activity the manifest marks as MAIN/LAUNCHER in this package.
        // asSubclass throws if that activity is not a SenaUtilActivity. setup() takes the activity
        // through creation to a resumed, visible state.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(SenaUtilActivity.class), intent).setup().get();
    }

    /**
     * 대기 중인 퍼미션 요청에 플랫폼처럼 응답하고 요청된 퍼미션을 돌려줌 (요청이 없으면 null)
     * 플랫폼처럼 대화상자가 떠 있는 동안 pause, 결과를 전한 뒤 resume
     */
    static String[] answerPermission(Activity aActivity, boolean aGrant) {
        // Any other started intent also counts as no request and is consumed all the same, so the
        // caller can no longer see it.
        Intent request = shadowOf(aActivity).getNextStartedActivity();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) return null;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Entries left at 0 equal PERMISSION_GRANTED. A grant is also recorded in the
        // application's shadow, so later permission checks see it, while a denial only sets its
        // result entry.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (aGrant) {
                shadowOf(aActivity.getApplication()).grantPermissions(names[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // Pausing, delivering the result and then resuming mirrors a system dialog covering the
        // screen, so whatever the activity does on resume runs as it would on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(aActivity);
        shadowOf(aActivity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(aActivity);
        return names;
    }

    private static void printWhatOpens(SenaUtilActivity aActivity) {
        // Idles 1000 ms from now, which reaches the 1000 ms delayed start if it was posted no
        // earlier than now.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(aActivity).getNextStartedActivity();
        if (started != null) System.out.println("opens: " + started.getComponent().getShortClassName());
        if (aActivity.isFinishing()) System.out.println("screen closed");
    }

    @Test
    public void walk() throws Exception {
        // Any other value, or a missing one, means deny or decline.
        boolean grant = "grant".equals(System.getProperty("launcher.permissions"));
        boolean accept = "accept".equals(System.getProperty("launcher.terms"));
        SenaUtilActivity activity = launch();
        String[] asked;
        // The loop stops at the first call that finds no pending permission request.
        while ((asked = answerPermission(activity, grant)) != null) {
            System.out.println("permission asked: " + String.join(", ", asked) + (grant ? " -> granted" : " -> denied"));
        }
        System.out.println("terms screen shows: " + (activity.llTermsOfUse.getVisibility() == View.VISIBLE));
        File dir = activity.getExternalFilesDir(null);
        System.out.println("both PDFs copied out: " + (new File(dir, activity.getString(R.string.terms_of_use_pdf_file_name)).exists()
                && new File(dir, activity.getString(R.string.privacy_policy_pdf_file_name)).exists()));
        // Matches the 1500 ms progress-bar delay and is counted from now, so it ends at least that
        // long after onResume posted it.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        System.out.println("progress bar hidden: " + (activity.progressBar.getVisibility() != View.VISIBLE));
        System.out.println("Accept enabled: " + activity.btAccept.isEnabled());
        // The checkbox is tapped even when declining, so the printout shows Accept becoming
        // enabled in both runs.
        activity.cbTermsOfUse.performClick();
        System.out.println("checkbox tapped, Accept enabled: " + activity.btAccept.isEnabled());
        System.out.println("tap " + (accept ? "Accept" : "Decline"));
        (accept ? activity.btAccept : activity.btDecline).performClick();
        printWhatOpens(activity);
        if (accept) {
            System.out.println("app opened again");
            // A fresh launch after Accept shows whether the saved acceptance skips the terms
            // screen.
            activity = launch();
            System.out.println("terms screen shows: " + (activity.llTermsOfUse.getVisibility() == View.VISIBLE));
            printWhatOpens(activity);
        }
    }
}
