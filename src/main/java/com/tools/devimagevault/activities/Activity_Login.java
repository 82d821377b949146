/*
 * Runs the PIN lock screen that gates entry to MainActivity. onCreate reads pref_theme to pick one
 * of two layouts, loads the real and fake PINs from preferences, binds the keypad, optionally
 * shuffles the digits and prepares fingerprint unlock. Each keypad handler appends its view's
 * label to enteredPin and calls verifyPin. verifyPin opens MainActivity when either PIN matches.
 * On a full-length mismatch it shakes the dots, clears the entry after 500 ms and may capture a
 * front-camera photo. The camera is opened when the preview surface is created and released when
 * it is destroyed, and the picture callback hands the decoded image to a background task that
 * writes it under Image Vault/.Alerts and records it in VaultDatabase with the tried PIN.
 */
package com.tools.devimagevault.activities;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Forget;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own SurfaceHolder callback, so the camera's lifetime follows the preview surface. It
 * is also the FahListener that receives the fingerprint results from the helper built in
 * setupFingerprint.
 */
public class Activity_Login extends ScreenLockActivity implements SurfaceHolder.Callback, FahListener {
    /**
     * These request codes tell the two permission prompts apart in onRequestPermissionsResult.
     * Storage is asked first, and camera is asked only after storage is granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 111;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 222;
    /**
     * The ten keypad digit views, in layout order, with digitView10 read by BZERO. Their displayed
     * text, not their position, is what gets appended to enteredPin, so shuffling the labels
     * changes which digit each tap enters.
     */
    private TextView digitView1;
    private TextView digitView2;
    private TextView digitView3;
    private TextView digitView4;
    private TextView digitView5;
    private TextView digitView6;
    private TextView digitView7;
    private TextView digitView8;
    private TextView digitView9;
    private TextView digitView10;
    /**
     * Tapping this view opens the forgot-password popup, which is also anchored to it.
     */
    private ImageView menuAnchor;
    private Typeface lightTypeface;
    /**
     * The four indicator dots. updateDotIndicators enables the first N of them when N digits have
     * been typed.
     */
    private Button circleButton1;
    private Button circleButton2;
    private Button circleButton3;
    private Button circleButton4;
    /**
     * adjustKeypadSize gives this container a fixed size on low-density screens.
     */
    private LinearLayout keypadContainer;
    private TextView statusText;
    private LinearLayout dotLayout;
    /**
     * Both PINs are read from preferences in onCreate and default to the empty string. Only
     * savedPassword's length decides when a wrong entry counts as a failed attempt.
     */
    private String savedPassword = "";
    private String fakePin = "";
    private Camera camera;
    /**
     * In onCreate this is overwritten from pref_theme before any view work. Value 1 selects the
     * circle layout and 2 the app-color layout.
     */
    private int theme = 3;
    /**
     * Set by surfaceCreated, where -1 means no front camera was found. surfaceChanged checks it
     * before configuring the preview.
     */
    private int cameraId = -1;
    private Camera.PictureCallback pictureCallback;
    /**
     * Holds the digits typed so far. The digit handlers append to it, BACK trims it, and the
     * delayed reset in verifyPin clears it.
     */
    private String enteredPin = "";
    /**
     * Keeps a copy of a failed entry so saveCapturedPhoto can still record it after enteredPin has
     * been cleared.
     */
    private String triedPin = "";

    private FingerprintAuthHelper fingerprintHelper;
    /**
     * Only read by surfaceCreated, to decide whether a camera-open failure shows a toast.
     */
    private boolean cameraPermissionGranted = false;
    private Typeface regularTypeface;
    /**
     * The picture callback sets this and SaveCapturedPhotoTask reads it, and may replace it with a
     * rotated copy, on a background thread.
     */
    Bitmap capturedBitmap;

    // Enable/disable keypad during animation
    private void setKeypadClickable(boolean clickable) {
        // In theme 1 the RelativeLayout wrapping each key is toggled; in every other theme the
        // digit views themselves are toggled.
        if (theme == 1) {
            RelativeLayout key1 = findViewById(R.id.layOne);
            RelativeLayout key2 = findViewById(R.id.layTwo);
            RelativeLayout key3 = findViewById(R.id.layThree);
            RelativeLayout key4 = findViewById(R.id.layFour);
            RelativeLayout key5 = findViewById(R.id.layFive);
            RelativeLayout key6 = findViewById(R.id.laySix);
            RelativeLayout key7 = findViewById(R.id.laySeven);
            RelativeLayout key8 = findViewById(R.id.layEight);
            RelativeLayout key9 = findViewById(R.id.layNine);
            RelativeLayout key0 = findViewById(R.id.layZero);

            key1.setClickable(clickable);
            key2.setClickable(clickable);
            key3.setClickable(clickable);
            key4.setClickable(clickable);
            key5.setClickable(clickable);
            key6.setClickable(clickable);
            key7.setClickable(clickable);
            key8.setClickable(clickable);
            key9.setClickable(clickable);
            key0.setClickable(clickable);
        } else {
            digitView1.setClickable(clickable);
            digitView2.setClickable(clickable);
            digitView3.setClickable(clickable);
            digitView4.setClickable(clickable);
            digitView5.setClickable(clickable);
            digitView6.setClickable(clickable);
            digitView7.setClickable(clickable);
            digitView8.setClickable(clickable);
            digitView9.setClickable(clickable);
            digitView10.setClickable(clickable);
            digitView1.setClickable(clickable);
        }
    }

    // Validate entered PIN against stored and fake passwords
    private void verifyPin() {
        // A match with either PIN unlocks. Before MainActivity opens, the entry that matched, real
        // or fake, is stored under pref_login_pass. For example, with real PIN 1234 and fake PIN
        // 99, typing 9 then 9 unlocks here.
        if (enteredPin.equals(savedPassword) || enteredPin.equals(fakePin)) {
            setKeypadClickable(true);
            statusText.setText(getResources().getString(R.string.loading));
            AppUtils.putStringPref(this, "pref_login_pass", enteredPin);
            openMainActivity();
        } else if (enteredPin.length() == savedPassword.length()) {
            shakeDots();
            setKeypadClickable(false);
            triedPin = enteredPin;
            // First the keypad is blocked and the dots shake. After 500 ms the entry is cleared,
            // the retry message shows and the keypad is re-enabled.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        enteredPin = "";
                        statusText.setText(getString(R.string.wrong_passcode_try_again));
                        setKeypadClickable(true);
                        updateDotIndicators();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 500L);

            // The intruder photo is taken unless pref_false_attempt_selfie holds something other
            // than enable. takePicture runs on the task's background thread.
            String pictureSetting = AppUtils.getStringPref(this, "pref_false_attempt_selfie", "enable");
            if (pictureSetting.equals("enable")) {
                new TakePictureTask().execute();
            }
        }
        // Runs on every path, so the dots show the new entry length right after each digit.
        updateDotIndicators();
    }

    // Show forgot menu with security question option
    private void showForgotMenu() {
        // The popup is aligned to the end of menuAnchor. Every item click returns true, but only
        // the forgot-password item starts the security-question screen.
        PopupMenu popupMenu = new PopupMenu(this, menuAnchor, Gravity.END);
        popupMenu.getMenuInflater().inflate(R.menu.menu_forgot_password, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_forgot_password) {
                    Intent intent = new Intent(Activity_Login.this, Activity_Settings_Security_Question_Forget.class);
                    startActivity(intent);
                }
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Rotates with filtering. createBitmap returns a new bitmap sized to the rotated bounds, so a
     * 640x480 image turned 270 degrees comes back as 480x640.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // Save front camera captured photo to vault
    private void saveCapturedPhoto() {
        // Frames wider than they are tall are turned 270 degrees to portrait; portrait frames are
        // kept as captured.
        if (capturedBitmap.getHeight() < capturedBitmap.getWidth()) {
            capturedBitmap = rotateBitmap(capturedBitmap, 270.0f);
        }

        // The same timestamp is both the file name, with a leading dot, and the alert's first
        // field in the database. A name looks like .dd-MM-yyyy HH_mm_ss.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss", Locale.ENGLISH);
        String timestamp = dateFormat.format(new Date());
        String savedFilePath = saveBitmapToFile(capturedBitmap, "." + timestamp);
        // When the write fails, no alert row is added for it.
        if (savedFilePath == null) {
            return;
        }

        // The alert row links the timestamp, the absolute file path and the PIN that failed.
        VaultDatabase database = new VaultDatabase(this);
        database.addAlert(timestamp, savedFilePath, triedPin);
    }

    /**
     * Runs takePicture on a background thread. The returned text is ignored, and the work
     * continues in pictureCallback once the camera delivers the image.
     */
    private class TakePictureTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            takePicture();
            return "Done";
        }

        protected void onPostExecute(String result) {

        }
    }

    /**
     * Started from the picture callback. It moves rotation, JPEG encoding and the database insert
     * into the background.
     */
    private class SaveCapturedPhotoTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            saveCapturedPhoto();
            return "";
        }

        protected void onPostExecute(String result) {

        }
    }

    // Save bitmap to Image Vault/.Alerts directory
    private String saveBitmapToFile(Bitmap bitmap, String name) {
        // mkdirs creates both folder levels when they are missing. An older file with the same
        // name is deleted first, which happens when two failures share a timestamp down to the
        // second.
        File dir = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, name);
        if (file.exists()) file.delete();

        // Writes a JPEG at quality 60, and try-with-resources closes the stream on both paths. Any
        // exception returns null, so the caller skips the database row.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }

    // Request camera permission if needed
    private void requestCameraPermission() {
        // This method only records the current state and raises the prompt. The user's answer
        // arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            cameraPermissionGranted = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            cameraPermissionGranted = true;
        }
    }

    // Request storage write permission if needed
    private void requestStoragePermission() {
        // The camera prompt is raised here only when storage is already granted. Otherwise it
        // waits for the storage grant in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            requestCameraPermission();
        }
    }


    // Resize keypad for smaller screen density
    private void adjustKeypadSize() {
        // density converts dp to pixels. Screens at 240 dpi or lower get a fixed 245 by 290 dp
        // keypad, which at density 1.5 is 367 by 435 pixels after truncation.
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (metrics.densityDpi <= 240) {
            ViewGroup.LayoutParams params = keypadContainer.getLayoutParams();
            params.width = (int) (density * 245.0f);
            params.height = (int) (density * 290.0f);
            keypadContainer.setLayoutParams(params);
        }
    }

    // Set letter labels (ABC, DEF, etc.) for keypad keys
    private void setDigitLabel(TextView textView, String digit) {
        // Sets the small letter label under a key from that key's digit. Digit 1 gets blank spaces
        // and 0 gets a plus sign.
        if (digit.equals("1")) textView.setText("    ");
        if (digit.equals("2")) textView.setText(this.getString(R.string.abc));
        if (digit.equals("3")) textView.setText(this.getString(R.string.def));
        if (digit.equals("4")) textView.setText(this.getString(R.string.ghi));
        if (digit.equals("5")) textView.setText(this.getString(R.string.jkl));
        if (digit.equals("6")) textView.setText(this.getString(R.string.mno));
        if (digit.equals("7")) textView.setText(this.getString(R.string.pqrs));
        if (digit.equals("8")) textView.setText(this.getString(R.string.tuv));
        if (digit.equals("9")) textView.setText(this.getString(R.string.wxyz));
        if (digit.equals("0")) textView.setText("+");
    }

    // Unlock app and navigate to MainActivity
    private void unlockApp() {
        // Fingerprint unlock stores the real PIN under pref_login_pass, the same key verifyPin
        // fills with whichever PIN matched.
        AppUtils.putStringPref(this, "pref_login_pass", savedPassword);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadAd() {
        // The banner stays in its initial state until an ad loads, and then the listener makes it
        // visible.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    // Bind all views
    private void bindViews() {
        // bindViews runs for both themes, so every id looked up here has to resolve in whichever
        // layout onCreate set.
        this.menuAnchor = findViewById(R.id.TextView01);
        this.menuAnchor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showForgotMenu();
            }
        });

        this.digitView1 = findViewById(R.id.Button01);
        this.digitView2 = findViewById(R.id.Button02);
        this.digitView3 = findViewById(R.id.Button03);
        this.digitView4 = findViewById(R.id.Button04);
        this.digitView5 = findViewById(R.id.Button05);
        this.digitView6 = findViewById(R.id.Button06);
        this.digitView7 = findViewById(R.id.Button07);
        this.digitView8 = findViewById(R.id.Button08);
        this.digitView9 = findViewById(R.id.Button09);
        this.digitView10 = findViewById(R.id.Button10);
        this.keypadContainer = findViewById(R.id.linearLayout1);
        this.statusText = findViewById(R.id.textView2);
        this.dotLayout = findViewById(R.id.layCircleDot);
        circleButton1 = findViewById(R.id.buttonCircle1);
        circleButton2 = findViewById(R.id.buttonCircle2);
        circleButton3 = findViewById(R.id.buttonCircle3);
        circleButton4 = findViewById(R.id.buttonCircle4);
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none. One CameraInfo
     * object is reused for each query.
     */
    public int findFrontCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    // Take a picture with the front camera
    private void takePicture() {
        // Does nothing while no camera is open, for example when no front camera exists. The
        // preview is restarted before each capture. Exceptions are only logged, so a failed
        // capture leaves the wrong-PIN flow unaffected.
        try {
            if (this.camera != null) {
                this.camera.setDisplayOrientation(90);
                this.camera.startPreview();
                this.camera.takePicture(null, null, pictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupCameraPreview() {
        // Recreated on every resume. The callback decodes the JPEG bytes and pushes the saving
        // work to a background task.
        this.pictureCallback = new Camera.PictureCallback() {

            public void onPictureTaken(byte[] data, Camera camera) {
                capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                new SaveCapturedPhotoTask().execute();
            }
        };

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        // Registering this activity as the holder callback makes surfaceCreated open the front
        // camera and surfaceDestroyed release it.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }

    // Shuffle the digits on the keypad
    private void randomizeKeypad() {
        // Draws digits without replacement. Each pick takes a random index among the remaining
        // strings and removes that string, so the ten views end up with a permutation of 0 to 9.
        // For example, if the first pick is index 3, d1 is "3" and nine entries remain.
        ArrayList<String> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            digits.add("" + i);
        }

        String d1 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d1);
        digitView1.setText(d1);

        String d2 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d2);
        digitView2.setText(d2);

        String d3 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d3);
        digitView3.setText(d3);

        String d4 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d4);
        digitView4.setText(d4);

        String d5 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d5);
        digitView5.setText(d5);

        String d6 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d6);
        digitView6.setText(d6);

        String d7 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d7);
        digitView7.setText(d7);

        String d8 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d8);
        digitView8.setText(d8);

        String d9 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d9);
        digitView9.setText(d9);

        String d10 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(d10);
        digitView10.setText(d10);

        // Only the circle theme has letter labels, and they are rewritten to follow each key's new
        // digit.
        if (theme == 1) {
            TextView l1 = findViewById(R.id.Button01A);
            TextView l2 = findViewById(R.id.Button02A);
            TextView l3 = findViewById(R.id.Button03A);
            TextView l4 = findViewById(R.id.Button04A);
            TextView l5 = findViewById(R.id.Button05A);
            TextView l6 = findViewById(R.id.Button06A);
            TextView l7 = findViewById(R.id.Button07A);
            TextView l8 = findViewById(R.id.Button08A);
            TextView l9 = findViewById(R.id.Button09A);
            TextView l10 = findViewById(R.id.Button10A);

            setDigitLabel(l1, d1);
            setDigitLabel(l2, d2);
            setDigitLabel(l3, d3);
            setDigitLabel(l4, d4);
            setDigitLabel(l5, d5);
            setDigitLabel(l6, d6);
            setDigitLabel(l7, d7);
            setDigitLabel(l8, d8);
            setDigitLabel(l9, d9);
            setDigitLabel(l10, d10);
        }
    }

    private void updateDotIndicators() {
        // All dots are cleared first, then the first N are enabled for N typed digits. With 0
        // digits, or more than 4, every dot stays off.
        circleButton1.setEnabled(false);
        circleButton2.setEnabled(false);
        circleButton3.setEnabled(false);
        circleButton4.setEnabled(false);

        if (enteredPin.length() == 1) {
            circleButton1.setEnabled(true);
        } else if (enteredPin.length() == 2) {
            circleButton1.setEnabled(true);
            circleButton2.setEnabled(true);
        } else if (enteredPin.length() == 3) {
            circleButton1.setEnabled(true);
            circleButton2.setEnabled(true);
            circleButton3.setEnabled(true);
        } else if (enteredPin.length() == 4) {
            circleButton1.setEnabled(true);
            circleButton2.setEnabled(true);
            circleButton3.setEnabled(true);
            circleButton4.setEnabled(true);
        }
    }

    // Show fingerprint touch ID prompt
    private void showFingerprintHint() {
        statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
    }

    // Show no match message
    private void showNoMatch() {
        statusText.setText(getString(R.string.no_match));
    }

    private void applyTypeface() {
        // Theme 2 uses the regular typeface and every other theme the light one.
        Typeface typeface = lightTypeface;
        if (theme == 2) {
            typeface = regularTypeface;
        }

        digitView1.setTypeface(typeface);
        digitView2.setTypeface(typeface);
        digitView3.setTypeface(typeface);
        digitView4.setTypeface(typeface);
        digitView5.setTypeface(typeface);
        digitView6.setTypeface(typeface);
        digitView7.setTypeface(typeface);
        digitView8.setTypeface(typeface);
        digitView9.setTypeface(typeface);
        digitView10.setTypeface(typeface);
    }

    // Initialize fingerprint helper for Touch ID unlock
    private void setupFingerprint() {
        try {
            // The builder takes this activity as both context and listener, so results arrive in
            // onFingerprintStatus and onFingerprintListening. The try timeout is set to 90000 ms.
            FingerprintAuthHelper.Builder builder = new FingerprintAuthHelper.Builder(this, this);
            builder.setTryTimeOut(90000L);
            builder.setKeyName(MainActivity.class.getSimpleName());
            builder.setLoggingEnable(true);
            fingerprintHelper = builder.build();

            // This only changes the status text. Listening itself is started in onResume.
            if (fingerprintHelper.isHardwareEnable() && fingerprintHelper.isFingerprintEnrolled()) {
                statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
            } else {
                Log.d("TAG", "Fingerprint not supported");
            }

            String fpSupported = AppUtils.getStringPref(this, "pref_fingerprint_supported", "false");
            String fpUnlock = AppUtils.getStringPref(this, "pref_fingerprint_unlock", "true");

            // If either preference disables fingerprint unlock, the hint is overridden, the helper
            // stops and the PIN prompt shows. pref_fingerprint_supported defaults to false, so
            // fingerprint stays off until that preference reads true.
            if (fpSupported.equals("false") || fpUnlock.equals("false")) {
                fingerprintHelper.stopListening();
                statusText.setText(getString(R.string.enter_pin_to_unlock));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shake the PIN dots on wrong PIN
    private void shakeDots() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        dotLayout.startAnimation(shake);
    }

    public void BACK(View paramView) {
        // Removes the last digit. On an empty entry only the dots are refreshed.
        if (this.enteredPin.length() > 0) {
            String currentPin = this.enteredPin;
            this.enteredPin = currentPin.substring(0, currentPin.length() - 1);
        }
        updateDotIndicators();
    }

    /**
     * Each digit handler appends whatever text its view currently shows, so with a shuffled keypad
     * BEIGHT may add any digit. verifyPin then decides after every single digit.
     */
    public void BEIGHT(View paramView) {
        this.enteredPin += this.digitView8.getText().toString();
        verifyPin();
    }

    public void BFIVE(View paramView) {
        this.enteredPin += this.digitView5.getText().toString();
        verifyPin();
    }

    public void BFOUR(View paramView) {
        this.enteredPin += this.digitView4.getText().toString();
        verifyPin();
    }

    public void BNINE(View paramView) {
        this.enteredPin += this.digitView9.getText().toString();
        verifyPin();
    }

    public void BONE(View paramView) {
        this.enteredPin += this.digitView1.getText().toString();
        verifyPin();
    }

    public void BSEVEN(View paramView) {
        this.enteredPin += this.digitView7.getText().toString();
        verifyPin();
    }


    public void BSIX(View paramView) {
        this.enteredPin += this.digitView6.getText().toString();
        verifyPin();
    }

    public void BTHREE(View paramView) {
        this.enteredPin += this.digitView3.getText().toString();
        verifyPin();
    }

    public void BTWO(View paramView) {
        this.enteredPin += this.digitView2.getText().toString();
        verifyPin();
    }

    public void BZERO(View paramView) {
        // Reads digitView10, whose label is 0 unless the keypad was shuffled.
        this.enteredPin += this.digitView10.getText().toString();
        verifyPin();
    }


    // Open main activity after successful login
    public void openMainActivity() {
        // finish takes the lock screen off the back stack, so Back from MainActivity does not
        // return here.
        Intent localIntent = new Intent(this, MainActivity.class);
        startActivity(localIntent);
        finish();
    }

    // Handle fingerprint auth results
    @Override
    public void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMess) {
        // Success goes through unlockApp, which records the real PIN. On failure, errorType -104
        // or -102 restores the PIN prompt, 208 shows the helper's message, and any other code
        // leaves the text as it is.
        if (authSuccessful) {
            unlockApp();
        } else if (this.fingerprintHelper != null) {
            if (errorType != -104 && errorType != -102) {
                if (errorType == 208) {
                    this.statusText.setText(errorMess);
                }
            } else {
                this.statusText.setText(getString(R.string.enter_pin_to_unlock));
            }
        }
    }

    // Handle fingerprint attempt result
    @Override
    public void onFingerprintListening(boolean matched, long timeWithBlock) {
        // A read that does not match shows no match. A positive timeWithBlock also shows no match,
        // overriding the hint even after a match.
        if (matched) {
            showFingerprintHint();
        } else {
            showNoMatch();
        }
        if (timeWithBlock > 0) {
            statusText.setText(getString(R.string.no_match));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme is read first because the layout, the typeface, the wallpaper and the
        // background color below all depend on it.
        int theme = AppUtils.getIntPref(this, "pref_theme", 1);
        this.theme = theme;

        if (theme == 1) {
            setContentView(R.layout.activity_login_circle2);
        } else if (theme == 2) {
            setContentView(R.layout.activity_login_app_color);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        lightTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/roboto_light.ttf");
        regularTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/roboto_regular.ttf");

        bindViews();
        applyTypeface();

        // Every theme except the app-color one shows the system wallpaper behind the keypad. A
        // failure to fetch or show it is only logged.
        if (theme != 2) {
            try {
                ImageView wallpaperView = findViewById(R.id.ImageViewBackground);
                wallpaperView.setVisibility(View.VISIBLE);
                wallpaperView.setImageDrawable(WallpaperManager.getInstance(this).getDrawable());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The app-color layout takes its background from pref_selected_app_color, falling back to
        // colorPrimary.
        if (theme == 2) {
            RelativeLayout mainLayout = findViewById(R.id.Main_Layout);
            mainLayout.setBackgroundColor(AppUtils.getIntPref(
                    this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)));
        }

        // These are loaded before any digit can be entered, because verifyPin compares against
        // them.
        fakePin = AppUtils.getStringPref(this, "pref_fake_pin", "");
        savedPassword = AppUtils.getStringPref(this, "pref_password", "");

        // Starts the permission chain of storage first and then camera; the results come back in
        // onRequestPermissionsResult.
        requestStoragePermission();

        // The shuffle runs after bindViews, since it writes into the bound digit views and their
        // letter labels.
        if (AppUtils.getStringPref(this, "pref_random_keyboard", "false").equals("true")) {
            randomizeKeypad();
        }

        adjustKeypadSize();
        setupFingerprint();

        // Ads load only when AppUtils allows them and the pro purchase preference is still empty.
        if (AppUtils.shouldShowAds(this)
                && AppUtils.getPurchaseStatus(this, "pref_pro_app_purchased", "").equals("")) {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the fingerprint helper release its own resources when the activity goes away.
        if (fingerprintHelper != null) {
            fingerprintHelper.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant continues the chain by asking for the camera. A camera grant only sets
        // cameraPermissionGranted. Either denial shows a long toast.
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    Log.d("WRITE ACCESS PERMISSION", "GRANTED");
                } else {
                    Toast.makeText(this, getResources().getString(R.string.need_write_access_permission), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.cameraPermissionGranted = true;
                Log.d("CAMERA PERMISSION", "GRANTED");
            } else {
                Toast.makeText(this, getResources().getString(R.string.need_camera_permission), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Passes saved state to the fingerprint helper so it can restore its own state.
        if (fingerprintHelper != null) {
            fingerprintHelper.onRestoreInstanceState(bundle);
        }
    }

    // Set up camera preview and resume fingerprint listener
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a new picture callback and surface listener are installed each
        // time the screen returns.
        setupCameraPreview();
        String supported = AppUtils.getStringPref(this, "pref_fingerprint_supported", "false");
        String unlock = AppUtils.getStringPref(this, "pref_fingerprint_unlock", "true");
        // Listening starts only when both preferences read true, the reverse of the check in
        // setupFingerprint; onStop stops it again.
        if (supported.equals("true") && unlock.equals("true")) {
            fingerprintHelper.startListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (fingerprintHelper != null) {
            // Lets the fingerprint helper save its own state alongside the activity's.
            fingerprintHelper.onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Picks the last supported preview size, in list order, whose width is strictly between
        // 400 and 750. With sizes 320x240, 640x480 and 720x480 the result is 720x480. If none
        // fits, the camera keeps its current preview size.
        if (this.camera != null) {
            int cameraId = this.cameraId;

            if (cameraId != -1) {
                Camera.Parameters cameraParams = this.camera.getParameters();

                List<Camera.Size> sizes = this.camera.getParameters().getSupportedPreviewSizes();

                int selectedWidth = 0;
                int selectedHeight = 0;
                for (int idx = 0; idx < sizes.size(); idx++) {
                    int sizeWidth = sizes.get(idx).width;

                    if (sizeWidth > 400 && sizeWidth < 750) {
                        selectedHeight = sizes.get(idx).height;
                        selectedWidth = sizes.get(idx).width;
                    }
                }
                if (selectedWidth != 0 && selectedHeight != 0) {
                    cameraParams.setPreviewSize(selectedWidth, selectedHeight);
                }
                // The parameters are applied and the preview restarted after every surface change.
                this.camera.setParameters(cameraParams);
                this.camera.startPreview();
            }
        } else {
            Log.d("CAMERA PERMISSION", "DENIED");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // cameraId is stored even when it is -1, so surfaceChanged skips configuration when there
        // is no front camera.
        int frontCameraId = findFrontCameraId();
        cameraId = frontCameraId;

        if (frontCameraId != -1) {
            try {
                // An IOException from attaching the preview releases the opened camera. Any other
                // exception only clears the field, and its toast shows only when permission was
                // recorded as granted, so a denied permission fails without a message.
                this.camera = Camera.open(cameraId);
                this.camera.setPreviewDisplay(holder);
            } catch (IOException ioe) {
                this.camera.release();
                this.camera = null;
            } catch (Exception e) {
                this.camera = null;
                if (this.cameraPermissionGranted) {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.unable_to_open_camera),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.front_camera_not_found),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping and releasing frees the camera. Nulling the field makes takePicture and
        // surfaceChanged skip work until surfaceCreated opens a camera again.
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        } else {
            Log.d("CAMERA PERMISSION", "DENIED");
        }
    }
}
