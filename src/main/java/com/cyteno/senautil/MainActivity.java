package com.cyteno.senautil;

import android.app.Activity;

/**
 * 메인액티비티 (its own screen is the rest of the app, beyond this part)
 */
public class MainActivity extends Activity {
    // 이용약관 버전과 동의 여부 (SenaUtilActivity 가 설정)
    public static int termsAndConditionsVersion = 0;
    public static boolean termsAndConditionsAccepted = false;

    /**
     * URL 또는 경로에서 마지막 '/' 뒤의 파일 이름
     */
    public static String getFileNameFromURL(String aURL) {
        return aURL.substring(aURL.lastIndexOf('/') + 1);
    }
}
