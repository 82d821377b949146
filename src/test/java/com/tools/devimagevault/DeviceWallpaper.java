/*
 * Replaces WallpaperManager.getDrawable for tests that register this class as a shadow. Screens
 * reading the wallpaper then get a solid colour and never reach the platform's wallpaper code.
 */
package com.tools.devimagevault;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper for the login screen's circle theme: Robolectric 4.18.1's own WallpaperManager shadow
 * refers to an SDK 36 class and fails on SDK 35, so this one hands back a plain colour.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper {
    @Implementation
    protected Drawable getDrawable() {
        // A new drawable each call, so one caller changing its bounds or alpha does not affect
        // another.
        return new ColorDrawable(0xff336699);
    }
}
