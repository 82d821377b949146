/*
 * Guards the vault with a pattern screen, plus optional fingerprint unlock and break-in selfies. A
 * drawn pattern is hashed and compared with the stored hash. On a match the saved password is
 * copied into the login preference, and the user goes to security-question setup or to the main
 * screen. Setup (permissions, database, fingerprint helper, fullscreen, ads) runs inside the
 * isStealthModeEnabled override. onResume registers this activity on the layout's surface view;
 * the surface callbacks open the front camera and build the picture callback. Each wrong pattern
 * starts a background task that photographs, saves a JPEG and records an alert.
 */
package com.tools.devimagevault.patternlockactivities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Forget;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

public class Confirm_Pattern_Activity extends ConfirmPatternActivity implements SurfaceHolder.Callback, FahListener {


    /**
     * Front camera, opened in surfaceCreated and released in surfaceDestroyed; it stays null when
     * no front camera exists, and takePicture then does nothing.
     */
    private Camera camera;
    /**
     * Last decoded selfie; each new picture replaces it.
     */
    private Bitmap capturedPicture;
    /**
     * Built in surfaceChanged, so it is null until the surface has been sized.
     */
    private Camera.PictureCallback pictureCallback;
    /**
     * Created in isStealthModeEnabled; the picture callback writes alert rows through it.
     */
    private VaultDatabase database;
    /**
     * Built in initFingerprint; it stays null if building throws, which is why the lifecycle
     * callbacks check it.
     */
    private FingerprintAuthHelper fingerprintHelper;

    /**
     * Hashes the drawn cells to a SHA-1 string and compares it with the stored hash. With no
     * stored pattern the saved value is null, and no hash string equals null, so every attempt
     * fails. On a match it starts the next screen and finishes before returning; the return
     * re-hashes the same cells, so it gives the same answer as the check.
     */
    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {

        String savedPatternHash = AppUtils.getStringPref(this, "pref_pattern", null);
        if (TextUtils.equals(PatternUtils.patternToSha1String(pattern), savedPatternHash)) {
            // Copies the stored password into the login preference so the next screen sees a
            // logged-in state.
            AppUtils.putStringPref(this, "pref_login_pass", AppUtils.getStringPref(this, "pref_password", ""));
            Intent intent;
            String securityQuestion = AppUtils.getStringPref(Confirm_Pattern_Activity.this, "question", "");
            // An empty stored question means none was set up yet, so setup comes before the main
            // screen.
            if (securityQuestion.equals("")) {
                intent = new Intent(Confirm_Pattern_Activity.this, Activity_Settings_Security_Question_Setup.class);
            } else {
                intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
            }
            startActivity(intent);
            finish();
        }
        return TextUtils.equals(PatternUtils.patternToSha1String(pattern), savedPatternHash);
    }

    /**
     * Used for its timing as well as its answer: all screen setup happens here. The result is true
     * (stealth, pattern hidden) for any stored visibility value other than "visible"; a missing
     * preference defaults to "visible", so the pattern shows.
     */
    @Override
    protected boolean isStealthModeEnabled() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        checkCameraPermission();

        // Must exist before any wrong attempt, since the picture callback writes to it.
        database = new VaultDatabase(this);

        initFingerprint();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /*Display Ads*/
        if (AppUtils.shouldShowAds(this)) {
            // Ads load only when ads are allowed and no pro purchase is recorded, i.e. the
            // purchase preference is empty.
            String proAppPurchased = AppUtils.getPurchasePreference(Confirm_Pattern_Activity.this, "pref_pro_app_purchased", "");
            if (proAppPurchased.equals("")) {
                loadAd();
            }
        }

        /*whether the pattern is to be visible or not depends on user's selection*/
        return !AppUtils.getStringPref(Confirm_Pattern_Activity.this, "pref_pattern_visibility", "visible").equals("visible");
    }

    @Override
    protected void onForgotPassword() {
        // The string extra "true" tells the question screen it was reached from the pattern lock;
        // super then runs the base class's own handling.
        Intent intent = new Intent(Confirm_Pattern_Activity.this, Activity_Settings_Security_Question_Forget.class);
        intent.putExtra("FROM_PATTERN", "true");
        startActivity(intent);
        super.onForgotPassword();
    }

    @Override
    protected void onWrongPattern() {
        /*On a wrong pattern attempt, capture a selfie if break-in alerts are enabled*/
        String alertsEnable = AppUtils.getStringPref(this, "pref_false_attempt_selfie", "enable");
        // The default "enable" means break-in selfies are on unless the user turned them off;
        // every wrong attempt starts its own task.
        if (alertsEnable.equals("enable"))
            new SelfieCaptureTask().execute();
    }

    /**
     * Calls takePicture off the UI thread; the returned string is never acted on.
     */
    private class SelfieCaptureTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            takePicture();
            return "Done";
        }

        protected void onPostExecute(String result) {

        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen before the normal back handling, so backing out does
        // not reveal the screen underneath.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        super.onBackPressed();
    }

    /**
     * First link of a chain: camera permission (request 100), then storage permission (101), then
     * directory creation. A grant in onRequestPermissionsResult resumes the chain at the next
     * link. Below API 23 the chain does nothing.
     */
    private void checkCameraPermission() {
        /*Ask for CAMERA permission on Android versions with runtime permissions*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            else
                checkStoragePermission();
        }
    }

    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            else
                createAlertsDirectory();
        }
    }

    /**
     * Empty grantResults, as when the request is cancelled, counts as a denial; a denial shows a
     * toast and ends the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    checkStoragePermission();
                else
                    Toast.makeText(this, "CAMERA permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAlertsDirectory();
                } else {
                    Toast.makeText(this, "WRITE_EXTERNAL_STORAGE permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /*Create new .Alerts directory*/
    private void createAlertsDirectory() {
        // The leading dot makes ".Alerts" a hidden folder under "Image Vault" on external storage;
        // mkdirs also creates the parent.
        File imageDirectory = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
        if (!imageDirectory.exists())
            new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").mkdirs();
    }

    /*Find the ID of Front Camera*/
    private int findFrontCameraId() {
        // Returns the index of the first front-facing camera, or -1 when there is none.
        int id = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Rotates by angle degrees about the origin; createBitmap re-fits the result, so a 640x480
     * source at 270 becomes 480x640, with filtering on.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Same login step as a pattern match, but it always goes to the main screen and skips the
     * security-question check.
     */
    private void goToMainActivity() {
        AppUtils.putStringPref(this, "pref_login_pass", AppUtils.getStringPref(this, "pref_password", ""));
        Intent intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the front camera and binds its preview to the surface. Without a front camera the
     * field stays null and selfies are skipped.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            int frontCameraId = findFrontCameraId();
            if (frontCameraId != -1) {
                camera = Camera.open(frontCameraId);
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (IOException exception) {
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth, int surfaceHeight) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Fallback preview size when no supported size falls in the range below.
            int height = 240;
            int width = 320;

            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

            // Keeps the last supported size with a width strictly between 1200 and 1400. For sizes
            // 1920x1080, 1280x720 and 640x480 it picks 1280x720; with no match it stays 320x240.
            for (int sizeCounter = 0; sizeCounter < sizes.size(); sizeCounter++) {
                if (sizes.get(sizeCounter).width > 1200 && sizes.get(sizeCounter).width < 1400) {
                    height = sizes.get(sizeCounter).height;
                    width = sizes.get(sizeCounter).width;
                }
            }

            if (width != 0 && height != 0)
                parameters.setPreviewSize(width, height);

            // Any failure here, including a null camera, is caught below, and the picture callback
            // is then never built.
            camera.setParameters(parameters);
            camera.startPreview();

            // The callback exists only once the preview has started, so pictures cannot be
            // requested before the camera is ready.
            pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    capturedPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Landscape frames are turned 270 degrees into portrait.
                    if (capturedPicture.getHeight() < capturedPicture.getWidth())
                        capturedPicture = rotateBitmap(capturedPicture, 270);
                    // The fixed English locale keeps the digits stable; the same time string names
                    // the file and keys the alert row.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                    Date date = new Date();
                    String alertTime = dateFormat.format(date);
                    // The leading dot hides the saved file; a ':' in the time is part of the name.
                    String selfiePath = saveBitmap(capturedPicture, "." + alertTime);
                    // An alert row is added only when saving succeeded and a path came back.
                    if (selfiePath != null)
                        database.addAlert(alertTime, selfiePath, "12345");
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 60 into the alerts folder, replacing any file of the
     * same name. Returns the absolute path, or null when writing fails, such as when the folder
     * was never created.
     */
    private String saveBitmap(Bitmap bitmap, String filename) {
        File directory = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
        File fileToSave = new File(directory, filename);
        if (fileToSave.exists())
            fileToSave.delete();

        try (FileOutputStream outputStream = new FileOutputStream(fileToSave)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fileToSave.getAbsolutePath();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            // Preview is stopped before release, and the field is nulled so later takePicture
            // calls do nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void takePicture() {
        try {
            if (camera != null) {
                // takePicture stops the preview, so it is restarted before each shot; otherwise a
                // second wrong attempt could fail.
                camera.startPreview();
                camera.takePicture(null, null, pictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is registered again on every resume, so the surface callbacks drive camera
        // setup.
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Listening starts only when both preferences are "true"; support defaults to "false", so
        // devices never marked as supported never listen.
        String isFingerprintSupported = AppUtils.getStringPref(Confirm_Pattern_Activity.this, "pref_fingerprint_supported", "false");
        String isFingerprintUnlockEnabled = AppUtils.getStringPref(Confirm_Pattern_Activity.this, "pref_fingerprint_unlock", "true");

        if (isFingerprintSupported.equals("true") && isFingerprintUnlockEnabled.equals("true"))
            fingerprintHelper.startListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fingerprintHelper != null)
            fingerprintHelper.onDestroy();
    }

    private void initFingerprint() {
        try {
            FingerprintAuthHelper.Builder builder = new FingerprintAuthHelper.Builder(this, this);
            // 90000 ms try timeout; the key name comes from MainActivity's simple class name.
            builder.setTryTimeOut(90000);
            builder.setKeyName(MainActivity.class.getSimpleName());
            builder.setLoggingEnable(true);
            fingerprintHelper = builder.build();

            // The fingerprint hint shows only with hardware and at least one enrolled finger.
            if (fingerprintHelper.isHardwareEnable() && fingerprintHelper.isFingerprintEnrolled())
                showFingerprintHint();
            else
                Log.d("TAG", "Fingerprint not supported");

            String isFingerprintSupported = AppUtils.getStringPref(Confirm_Pattern_Activity.this, "pref_fingerprint_supported", "false");
            String isFingerprintUnlockEnabled = AppUtils.getStringPref(Confirm_Pattern_Activity.this, "pref_fingerprint_unlock", "true");

            // When either preference disables fingerprint unlock, listening stops and the prompt
            // reverts to the plain draw-pattern text. Any exception is printed and ignored.
            if (isFingerprintSupported.equals("false") || isFingerprintUnlockEnabled.equals("false")) {
                fingerprintHelper.stopListening();
                String unlockPattern = getString(R.string.pl_draw_pattern_to_unlock);
                mMessageText.setText(unlockPattern);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFingerprintStatus(boolean success, int errorCode, CharSequence errorString) {
        if (success)
            goToMainActivity();
        else if (fingerprintHelper != null)
            switch (errorCode) {
                case -104:
                case -102:
                    String unlockPattern = getString(R.string.pl_draw_pattern_to_unlock);
                    mMessageText.setText(unlockPattern);
                    break;
                case 208:
                    mMessageText.setText(errorString);
                    break;
            }
    }

    @Override
    public void onFingerprintListening(boolean canRetry, long lockoutDuration) {
        if (canRetry)
            showFingerprintHint();
        else
            showNoMatchMessage();
        if (lockoutDuration > 0) {
            String noMatch = getString(R.string.no_match);
            mMessageText.setText(noMatch);
        }
    }

    private void showNoMatchMessage() {
        String noMatch = getString(R.string.no_match);
        mMessageText.setText(noMatch);
    }

    private void showFingerprintHint() {
        String hint = getString(R.string.use_fingerprint_or_enter_pattern);
        mMessageText.setText(hint);
    }

    private void loadAd() {
        // The ad view is made visible before loading; the listener only defers to the default
        // behavior.
        AdView adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fingerprintHelper != null)
            fingerprintHelper.stopListening();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fingerprintHelper != null)
            fingerprintHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (fingerprintHelper != null)
            fingerprintHelper.onRestoreInstanceState(savedInstanceState);
    }
}
