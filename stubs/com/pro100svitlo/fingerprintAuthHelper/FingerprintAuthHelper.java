// Stand-in for the fingerprint helper com.pro100svitlo.fingerprintAuthHelper, which the package registries do
// not serve. Not the real library: a small replacement with only the members this app calls, written from its
// callers, handing on to Android's FingerprintManager.
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

/**
 * Listens for a fingerprint with FingerprintManager and reports to a FahListener.
 * The error types are those the app's lock screens compare against: ERROR_NOT_LISTENING and
 * ERROR_LOCKED_OUT send the user back to the PIN or pattern, ERROR_MESSAGE shows the message.
 */
@SuppressWarnings("deprecation")
public class FingerprintAuthHelper {

    private static final String TAG = "FingerprintAuthHelper";

    private static final int NO_ERROR = 0;
    /** Listening ended: a sensor or system error. */
    private static final int ERROR_NOT_LISTENING = -102;
    /** Too many tries: the sensor is locked for the try time-out. */
    private static final int ERROR_LOCKED_OUT = -104;
    /** A finger that did not match, or a hint from the sensor, to show the user. */
    private static final int ERROR_MESSAGE = 208;

    private final FingerprintManager fingerprintManager;
    private final FahListener listener;
    private final long tryTimeOut;
    private final String keyName;
    private final boolean loggingEnable;

    private CancellationSignal cancellationSignal;
    /** SystemClock.elapsedRealtime() until which the sensor is locked after too many tries. */
    private long lockedUntil;

    private FingerprintAuthHelper(Builder builder) {
        fingerprintManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? builder.context.getSystemService(FingerprintManager.class) : null;
        listener = builder.listener;
        tryTimeOut = builder.tryTimeOut;
        keyName = builder.keyName;
        loggingEnable = builder.loggingEnable;
    }

    public boolean isHardwareEnable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening() {
        if (!isHardwareEnable() || !isFingerprintEnrolled()) {
            log("no sensor or no enrolled fingerprint");
            return;
        }

        long lockLeft = lockedUntil - SystemClock.elapsedRealtime();
        if (lockLeft > 0) {
            log("locked out for " + lockLeft + " ms");
            listener.onFingerprintListening(false, lockLeft);
            return;
        }

        stopListening();
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new Callback(cancellationSignal), null);
        log("listening");
        listener.onFingerprintListening(true, 0);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            log("stopped listening");
        }
    }

    /** Releases the sensor; the helper holds nothing else. */
    public void onDestroy() {
        stopListening();
    }

    /** Keeps a lock-out across a recreated activity. */
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(keyName + ".lockedUntil", lockedUntil);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lockedUntil = savedInstanceState.getLong(keyName + ".lockedUntil", 0);
        }
    }

    private void log(String message) {
        if (loggingEnable) {
            Log.d(TAG, message);
        }
    }

    /** Reports one authenticate call's events, unless that call was cancelled. */
    private class Callback extends FingerprintManager.AuthenticationCallback {

        private final CancellationSignal signal;

        Callback(CancellationSignal signal) {
            this.signal = signal;
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (signal.isCanceled()) {
                return;
            }
            cancellationSignal = null;
            log("recognised");
            listener.onFingerprintStatus(true, NO_ERROR, "");
        }

        @Override
        public void onAuthenticationFailed() {
            if (signal.isCanceled()) {
                return;
            }
            log("not recognised");
            listener.onFingerprintStatus(false, ERROR_MESSAGE, "Fingerprint not recognised");
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            if (signal.isCanceled()) {
                return;
            }
            log("help " + helpCode + ": " + helpString);
            listener.onFingerprintStatus(false, ERROR_MESSAGE, helpString);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            if (signal.isCanceled()) {
                return;
            }
            cancellationSignal = null;
            log("error " + errorCode + ": " + errString);

            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                    || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                lockedUntil = SystemClock.elapsedRealtime() + tryTimeOut;
                listener.onFingerprintListening(false, tryTimeOut);
                listener.onFingerprintStatus(false, ERROR_LOCKED_OUT, errString);
            } else {
                listener.onFingerprintStatus(false, ERROR_NOT_LISTENING, errString);
            }
        }
    }

    public static class Builder {

        private final Context context;
        private final FahListener listener;
        private long tryTimeOut = 30000;
        private String keyName = TAG;
        private boolean loggingEnable;

        public Builder(Context context, FahListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** How long the sensor stays locked after too many tries, in milliseconds. */
        public Builder setTryTimeOut(long milliseconds) {
            tryTimeOut = milliseconds;
            return this;
        }

        /** The name the helper saves its state under. */
        public Builder setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder setLoggingEnable(boolean loggingEnable) {
            this.loggingEnable = loggingEnable;
            return this;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(this);
        }
    }
}
