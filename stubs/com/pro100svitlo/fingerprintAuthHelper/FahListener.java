// Stand-in for the fingerprint helper com.pro100svitlo.fingerprintAuthHelper, which the package registries do
// not serve. Not the real library: only the members this app calls, written from its callers.
package com.pro100svitlo.fingerprintAuthHelper;

/** Receives what FingerprintAuthHelper reports. */
public interface FahListener {

    /**
     * An authentication outcome: success, or a failure with its error type (see FingerprintAuthHelper)
     * and a message.
     */
    void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMess);

    /**
     * Whether the sensor listens now; when it does not because of too many tries, milliseconds is
     * the time left before it can listen again, else 0.
     */
    void onFingerprintListening(boolean listening, long milliseconds);
}
