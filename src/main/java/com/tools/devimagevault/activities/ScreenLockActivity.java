package com.tools.devimagevault.activities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Base for protected screens: when paused while the device is locked, or paused or stopped while
 * another app is on top, the whole task is closed.
 */
public class ScreenLockActivity extends AppCompatActivity {
    public static boolean isOtherAppInForeground(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx
                .getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Only the top task is examined; since API 21 this list may contain only the caller's
            // own tasks.
            List<ActivityManager.RunningTaskInfo> procInfos = activityManager
                    .getRunningTasks(1);
            if (!procInfos.isEmpty()) {
                // From API 32 the app's own task tells whether it is still visible, so an app that
                // covers it is seen even though other apps' tasks are not listed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && !procInfos.get(0).isVisible())
                    return true;
                ComponentName componentInfo = procInfos.get(0).topActivity;
                if (null != componentInfo) {
                    String topActivityName = componentInfo.getPackageName();
                    // Permission dialogs do not count as leaving the app
                    if (topActivityName.equals("com.google.android.permissioncontroller") ||
                            topActivityName.equals("com.google.android.packageinstaller"))
                        return false;
                    // True only when the top package differs from this app's package.
                    return !topActivityName.equals(ctx.getPackageName());
                }
            }
        }
        // When the top activity cannot be determined, the app is assumed to still be in front.
        return false;
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            if(keyguardManager.inKeyguardRestrictedInputMode()) {
                return true;
            } else {
                PowerManager powerManager = (PowerManager)
                        context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // && binds tighter than ||, so this is (API 20+ and interactive) or (below API
                    // 20 and screen on).
                    boolean screenInteractive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                            powerManager.isInteractive() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH &&
                            powerManager.isScreenOn();

                    // A screen that is off or not interactive counts as locked.
                    return !screenInteractive;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {

        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so returning starts from the app's entry point.
        if(isDeviceLocked(this) || isOtherAppInForeground(this)){
            finishAffinity();
            super.onPause();
        }else {
            super.onPause();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The task is hidden only once another app covers it, which is after onPause
        if(isOtherAppInForeground(this)){
            finishAffinity();
        }
    }
}
