/*
 * Decides at startup whether the app may keep running, based on the store build chosen in
 * KKDebug.MARKET_LICENSE. One path calls a license SDK through reflection, so that SDK need not be
 * on the compile classpath. Another hands off to a separate activity and finishes the caller. Any
 * other setting passes.
 */
package com.tortenia.hifree.android.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tortenia.hifree.android.share.KKDebug;

import java.lang.reflect.Method;

public class LicenseUtils {
    
    private static final int MARKET_LICENSE_FET = 1;
    private static final int MARKET_LICENSE_HAMI = 2;
    
    /**
     * Returns false if the SDK class, field or method is missing or the call throws; otherwise
     * returns the SDK's own Boolean result, with its BLOCK_MODE flag passed through.
     */
    private static boolean checkFetMarketLicense(android.app.Activity activity) {
        boolean retval = false;
        try {
            Class<?> licenseToolkit = Class.forName("net.fet.android.license.sdk.LicenseToolkit");
            boolean blockMode = licenseToolkit.getField("BLOCK_MODE").getBoolean(null);
            Class<?>[] params = {android.app.Activity.class, boolean.class};
            Method acquireClientAndLicense = licenseToolkit.getMethod("acquireClientAndLicense", params);
            Object returnVal;
            returnVal = acquireClientAndLicense.invoke(null, activity, blockMode);
            retval = (Boolean)returnVal;
        } catch (Exception e) {
            KKDebug.e(Log.getStackTraceString(e));
        }
        
        return retval;
    }
    
    /**
     * Returns true once it has launched the other activity and finished the current one, so the
     * caller should stop its own startup; returns false only if that launch fails.
     */
    private static boolean checkHamiMarketLicense(android.app.Activity activity) {
        boolean retval = true;
        try {
            Class<?> licenseToolkit = Class.forName("com.tortenia.hifree.android.Hami_Apps_SDK");
            KKDebug.i("licenseToolkit==null? "+(licenseToolkit==null));
            Intent intent = new Intent();
            intent.setClass(activity, licenseToolkit);
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e) {
            KKDebug.e(Log.getStackTraceString(e));
            retval = false;
        }
        
        return retval;
    }
    public static boolean checkMarketLicense(android.app.Activity activity) {
        boolean retval = true;
        if(KKDebug.MARKET_LICENSE == MARKET_LICENSE_FET) {
            retval = checkFetMarketLicense(activity);
        }else if(KKDebug.MARKET_LICENSE == MARKET_LICENSE_HAMI && activity.isTaskRoot()) {
            retval = checkHamiMarketLicense(activity);
        }
        
        return retval;
    }
}
