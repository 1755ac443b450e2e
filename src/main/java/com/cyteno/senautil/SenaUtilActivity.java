/*
 * Acts as the app's launch screen. On each resume it checks runtime permissions on API 23 and
 * above, asks for missing ones one at a time, and then either moves to MainActivity after one
 * second or shows a terms-of-use screen. Permission answers come back through
 * onRequestPermissionsResult or onActivityResult, which set permissionResultReceived so the
 * onResume that follows the closed dialog does not start the check again. Acceptance is saved in
 * SharedPreferences and copied into MainActivity's static fields, and doPostCreate compares them
 * with version 1. The terms and privacy PDFs are copied from assets into external app storage when
 * absent and shown in two PDFViews.
 */
package com.cyteno.senautil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 인트로액티비티
 */
public class SenaUtilActivity extends Activity {
    // 퍼미션 요청 결과를 식별하기 위한 값(임의의 값이면 되는데 다른 곳과 중복되지 않도록 하자.)
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
	// 퍼미션 확인을 마치고 다음 화면으로 넘어갔는지 여부
	private static boolean checkPermissionCalled = false;

    /**
     * Must differ from REQUEST_CODE_ASK_PERMISSIONS, because onActivityResult reacts only to this
     * value and onRequestPermissionsResult only to the other.
     */
    private static final int SUBACTIVITY_WRITE_SETTINGS = 2; // WRITE_SETTINGS 퍼미션 요청용
    
    // 아직 부여받지 못한 퍼미션 목록 (한개씩 요청)
	private List<String> missingPermissions = new ArrayList<String>();
	// 퍼미션 요청 결과를 받았는지 여부 (결과 뒤에 오는 onResume 은 확인을 다시 하지 않음)
	private boolean permissionResultReceived = false;

    /**
     * redrawIntro makes both visible; redrawTermsOfUse hides the image but leaves the bar showing
     * until the terms PDF has loaded.
     */
    ImageView ivIntro;
    ProgressBar progressBar;

    /**
     * Hidden by redrawIntro and made visible as the last step of redrawTermsOfUse.
     */
    LinearLayout llTermsOfUse;
    WebView wvTermsOfUse;
    WebView wvPrivacyPolicy;
    /**
     * Its checked state decides whether btAccept is enabled, and redrawTermsOfUse applies that
     * state again on every call.
     */
    CheckBox cbTermsOfUse;

    /**
     * Each is loaded from a file in external app storage, only on the first redrawTermsOfUse call
     * after doPostCreate.
     */
    PDFView pvTermsOfUse;
    PDFView pvPrivacyPolicy;
    /**
     * Reset to false by every doPostCreate, so a resume reloads both PDFs, while checkbox clicks
     * in between only refresh the button.
     */
    boolean redrawTermsOfUseCalled;

    /**
     * Accept saves the consent and goes on to MainActivity; decline closes the activity without
     * saving anything.
     */
    Button btAccept;
    Button btDecline;

    /**
     * 이 프로그램의 전체적인 권한 장치 다 부여하였는가?
     */
	protected boolean checkPermission() {
		// Below API 23 the block is skipped, so the method returns true and missingPermissions
		// stays as it was.
		boolean allPermissionGranted = true; // 디폴트 true, missingPermissions 판단하여 결과 적용
		// Denied permissions are added in a fixed order, which is also the order they are
		// requested in: INTERNET, fine and coarse location, network state, BLUETOOTH,
		// BLUETOOTH_ADMIN, CAMERA. The list is not cleared first. Example: if only CAMERA is
		// denied, the list ends with CAMERA and the method returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 퍼미션 확인
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
			{
				missingPermissions.add(Manifest.permission.INTERNET);
				allPermissionGranted = false;
			}
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                allPermissionGranted = false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                allPermissionGranted = false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                allPermissionGranted = false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(Manifest.permission.BLUETOOTH);
                allPermissionGranted = false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                allPermissionGranted = false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                missingPermissions.add(Manifest.permission.CAMERA);
                allPermissionGranted = false;
            }
		}
		return allPermissionGranted;
	}

    /**
     * 누락된 퍼미션 중 첫번째 것을 요청
     */
    public void getPermission() {
        // Needs a non-empty list, since get(0) on an empty list throws; every caller checks size()
        // > 0 first.
        String[] permissionList = {missingPermissions.get(0)};
        missingPermissions.remove(0); // 요청한 것은 목록에서 삭제
        // 퍼미션 부여 받을 수 있는 것은 한개씩 넘기자.
        // WRITE_SETTINGS 는 설정 화면을 통해 부여 받음
        if (permissionList[0].equals(Manifest.permission.WRITE_SETTINGS)) {
            // Opens the system page for this package; the answer arrives in onActivityResult with
            // SUBACTIVITY_WRITE_SETTINGS instead of a permission callback.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, SUBACTIVITY_WRITE_SETTINGS);
        } else {
            // Shows the system dialog for the single permission; the answer arrives in
            // onRequestPermissionsResult with REQUEST_CODE_ASK_PERMISSIONS.
            ActivityCompat.requestPermissions(SenaUtilActivity.this, permissionList, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    /**
     * Ends the intro: MainActivity starts after a delay, and finish() removes this screen so Back
     * does not return to it.
     */
    private void doPostCreateReally() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SenaUtilActivity.this, MainActivity.class);
                startActivity(intent);
                SenaUtilActivity.this.finish();
            }
        }, 1000);

        // Set at once, before the delayed Runnable runs, so any onResume in that second skips the
        // permission check and goes straight to doPostCreate.
        checkPermissionCalled = true;
    }

    private void doPostCreate() {

        // Uses the same file and keys as the accept button. The defaults of 0 and false mean a
        // first launch always shows the terms.
        SharedPreferences pref = getSharedPreferences(getText(R.string.app_name).toString(), Activity.MODE_PRIVATE);
        MainActivity.termsAndConditionsVersion = pref.getInt("KeyTermsAndConditionsVersion", 0);
        MainActivity.termsAndConditionsAccepted = pref.getBoolean("KeyTermsAndConditionsAccepted", false);
        redrawTermsOfUseCalled = false;

        // Example: accepted true with version 0, or version 1 with accepted false, both show the
        // terms; only true together with 1 goes on.
        if (MainActivity.termsAndConditionsAccepted && MainActivity.termsAndConditionsVersion == 1) { // 일단 1로 하드 코딩
            doPostCreateReally();
        } else {
            redrawTermsOfUse();
        }
    }

    /**
     * Treats a successful open as proof that the asset exists; any exception gives false. The
     * stream is closed in finally, and errors there are ignored.
     */
    public boolean existInAssetsWith(String aName) {
        boolean bResult = false;
        InputStream is = null;
        AssetManager am = getResources().getAssets();

        try {
            is = am.open(aName);
            bResult = true;
        } catch (Exception e)
        {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return bResult;
    }

    /**
     * Shows the progress bar with the image while doPostCreateReally's delay runs.
     */
    public void redrawIntro() {
        llTermsOfUse.setVisibility(View.GONE);
        ivIntro.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * True only when the Wi-Fi or the mobile NetworkInfo reports a connection; no other network
     * type is checked.
     */
    private boolean networkConnected() {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            return (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) || (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
        } catch (Exception ignore) // NetworkInfo 가 없으면 NPE 가 발생할 수 있음
        {
            return false;
        }
    }

    /**
     * A storage value of 1 means the internal files directory through getFileStreamPath, and any
     * other value means the external app files directory. A null or empty name gives false without
     * touching the disk.
     */
    private boolean existFileWithName(String aFileName, int aFileStorage) {
        File file = null;
        if (aFileName == null || aFileName.length() < 1) return false;
        if (aFileStorage == 1) {
            file = getFileStreamPath(aFileName);
        } else {
            file = new File(getExternalFilesDir(null), aFileName);
        }

        return file != null && file.exists();
    }

    /**
     * The source kind is 1 for assets and 2 for a URL; any other value gives false. The target
     * name comes from MainActivity.getFileNameFromURL, and a file that already exists gives true
     * without copying.
     */
    private boolean createFileFrom(int aAssetsOrNetwork, String aFileNameFrom, int aFileStorage) {
        boolean result = false;
        if (!(aAssetsOrNetwork == 1 || aAssetsOrNetwork == 2)) return false;
        if (aFileNameFrom == null || aFileNameFrom.length() < 1) return result;
        String fileName = MainActivity.getFileNameFromURL(aFileNameFrom);
        if (fileName == null || fileName.length() < 1) return result;

        File file = null;
        if (aFileStorage == 1) {
            file = getFileStreamPath(fileName);
        } else {
            file = new File(getExternalFilesDir(null), fileName);
        }
        if (file != null && !file.exists()) {
            InputStream input = null;
            OutputStream output = null;
            try {
                if (aAssetsOrNetwork == 1) // assets
                {
                    AssetManager am = getResources().getAssets();
                    // The asset is opened by the derived fileName, not by the aFileNameFrom
                    // string.
                    input = new BufferedInputStream(am.open(fileName));
                } else // network
                {
                    // Without Wi-Fi or mobile data it returns false before any file is created;
                    // the finally block still runs, with both streams null.
                    if (!networkConnected())
                    {
                        return result;
                    }
                    URL url = new URL(aFileNameFrom);
                    input = new BufferedInputStream(url.openStream());
                }
                file.createNewFile();
                if (aFileStorage == 1) {
                    // getFilesDir() is the directory getFileStreamPath resolves under, so both
                    // branches write to the same path as file. Passing append=false truncates.
                    output = new BufferedOutputStream(new FileOutputStream(getFilesDir() + "/" + fileName, false));
                } else {
                    output = new BufferedOutputStream(new FileOutputStream(getExternalFilesDir(null) + "/" + fileName, false));
                }
                // Copies in 1024-byte blocks until read returns -1, so a zero-length source yields
                // an empty file and true.
                byte data[] = new byte[1024];
                int length;
                while ((length = input.read(data, 0, 1024)) != -1) {
                    output.write(data, 0, length);
                }
                // Set only after the last block is written; a later error while closing is ignored
                // and does not change it.
                result = true;
            } catch (Exception e) {
                file.delete(); // 복사 도중 실패하면 일부만 쓰인 파일을 남기지 않음
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception ignore) {
                }
            }
        } else // 이미 그 파일이 있다면
        {
            result = true;
        }
        return result;
    }

    /**
     * Called by doPostCreate when the terms must be shown, and again on every checkbox click.
     */
    public void redrawTermsOfUse() {
        ivIntro.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (!redrawTermsOfUseCalled) {

            String sFileName = getResources().getString(R.string.privacy_policy_pdf_file_name);
            // The copy's return value is ignored; the view is then given whatever is at that path
            // in external app storage.
            if (!existFileWithName(sFileName, 2)) {
                createFileFrom(1, "/" + sFileName, 2);
            }
            File file = new File(getExternalFilesDir(null), sFileName);
            // Vertical scrolling, starting at page 0, with the page width fitted to the view.
            pvPrivacyPolicy.fromFile(file)
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAntialiasing(false)
                    .scrollHandle(null)
                    .pageSnap(false) // snap pages to screen boundaries
                    .pageFitPolicy(FitPolicy.WIDTH)
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable aThrowable) {
                            // onBackPressed on a plain Activity finishes it by default, so a PDF
                            // that cannot be read closes the intro.
                            SenaUtilActivity.this.onBackPressed();
                        }
                    })
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int aNbPages) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, 1500);
                        }
                    })
                    .load();

            sFileName = getResources().getString(R.string.terms_of_use_pdf_file_name);
            if (!existFileWithName(sFileName, 2)) {
                createFileFrom(1, "/" + sFileName, 2);
            }
            file = new File(getExternalFilesDir(null), sFileName);
            // Same settings as the privacy view, but this load also controls the progress bar,
            // which is hidden on error or 1500 ms after loading completes.
            pvTermsOfUse.fromFile(file)
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAntialiasing(false)
                    .scrollHandle(null)
                    .pageSnap(false) // snap pages to screen boundaries
                    .pageFitPolicy(FitPolicy.WIDTH)
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable aThrowable) {
                            SenaUtilActivity.this.progressBar.setVisibility(View.INVISIBLE);
                            SenaUtilActivity.this.onBackPressed();
                        }
                    })
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int aNbPages) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SenaUtilActivity.this.progressBar.setVisibility(View.INVISIBLE);
                                }
                            }, 1500);
                        }
                    })
                    .load();

            // Set once both loads have been started; the loads finish later through the listeners.
            redrawTermsOfUseCalled = true;
        }

        // On the first call the checkbox is normally unchecked, so Accept starts out disabled.
        if (cbTermsOfUse.isChecked()) {
            btAccept.setEnabled(true);
        } else {
            btAccept.setEnabled(false);
        }

        llTermsOfUse.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 타이틀 안보이게 함
        setContentView(R.layout.activity_sena_util);

        ivIntro = findViewById(R.id.iv_intro);
        progressBar = findViewById(R.id.progress_bar_intro);

        llTermsOfUse = findViewById(R.id.ll_intro_terms_of_use);

        wvTermsOfUse = findViewById(R.id.wv_intro_terms_of_use);
        wvPrivacyPolicy = findViewById(R.id.wv_intro_privacy_policy);

        pvTermsOfUse = findViewById(R.id.pv_intro_terms_of_use);
        pvPrivacyPolicy = findViewById(R.id.pv_intro_privacy_policy);

        cbTermsOfUse = findViewById(R.id.cb_intro_terms_of_use);
        // By the time this runs, redrawTermsOfUseCalled is already true, so a click only
        // re-enables or disables Accept and keeps the panel visible.
        cbTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redrawTermsOfUse();
            }
        });

        btAccept = findViewById(R.id.bt_intro_terms_of_use_accept);
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static fields and saves them under the keys doPostCreate reads, so the
                // next start skips the terms.
                MainActivity.termsAndConditionsAccepted = true;
                MainActivity.termsAndConditionsVersion = 1; // 일단 1로 하드 코딩
                // apply() writes in the background; the static fields are set first, so
                // MainActivity sees the consent at once.
                getSharedPreferences(getText(R.string.app_name).toString(), Activity.MODE_PRIVATE).edit()
                        .putInt("KeyTermsAndConditionsVersion", MainActivity.termsAndConditionsVersion)
                        .putBoolean("KeyTermsAndConditionsAccepted", MainActivity.termsAndConditionsAccepted)
                        .apply();
                // Hides the terms panel and starts the one-second delay to MainActivity.
                redrawIntro();
                doPostCreateReally();
            }
        });

        btDecline = findViewById(R.id.bt_intro_terms_of_use_decline);
        btDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved, so the next launch shows the terms again.
                SenaUtilActivity.this.finish();
            }
        });
    }

    /**
     * Three paths: skip once after a permission answer, check and request on the first pass, or go
     * straight to doPostCreate once checkPermissionCalled is set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A closed permission dialog delivers its result before this onResume, and the result
        // has already asked for the next permission or gone on to doPostCreate.
        if (permissionResultReceived) {
            permissionResultReceived = false;
            return;
        }
        if (!checkPermissionCalled) {
            if (!checkPermission()) {
                // checkPermission returns false only after adding at least one entry, so this
                // check mainly protects getPermission's get(0).
                if (missingPermissions.size() > 0) {
                    getPermission();
                }
            }  else { // 그리고 Permission 부여 받음
                doPostCreate();
            }
        } else {
            doPostCreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
        // The grant results are not read: a denied permission is not asked again, and the flow
        // goes on as if it had been granted.
        if (aRequestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            permissionResultReceived = true;
            // Runs once for each permission in the answer, and getPermission asks for one at a
            // time. An empty array, which Android delivers when the request is interrupted, runs
            // the loop zero times, so nothing further happens.
            for (int i = aPermissions.length - 1; i >= 0; --i) {
                if (missingPermissions.size() > 0) {
                    // 남은 퍼미션을 이어서 요청
                    getPermission();
                } else { // 그리고 Permission 부여 받음
                    doPostCreate();
                }
            }
        } // ActivityCompat.requestPermissions()의 호출 결과가 아니다.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WRITE_SETTINGS 는 onRequestPermissionsResult() 호출 없이 이쪽으로 결과가 옴
        if (requestCode == SUBACTIVITY_WRITE_SETTINGS) {
            // resultCode is not checked; returning from the settings page in any way moves on to
            // the next permission or to doPostCreate.
            permissionResultReceived = true;
            if (missingPermissions.size() > 0) {
                getPermission();
            } else { // 그리고 Permission 부여 받음
                doPostCreate();
            }
        }
    }
}
