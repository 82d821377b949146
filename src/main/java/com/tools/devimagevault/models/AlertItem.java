/*
 * Holds one intruder alert as four strings fixed in the constructor and never changed afterwards.
 * The getters return exactly what was passed in, null included.
 */
package com.tools.devimagevault.models;

/** One intruder-selfie alert: row id, image file, date-time text and the PIN that was tried. */
public class AlertItem {

    private final String id;
    private final String filePath;
    private final String dateTime;
    /**
     * Kept as text, matching the Alerts_PIN TEXT column, so a PIN with leading zeros reads back
     * unchanged.
     */
    private final String pin;

    public AlertItem(String id, String filePath, String dateTime, String pin) {
        this.id = id;
        this.filePath = filePath;
        this.dateTime = dateTime;
        this.pin = pin;
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getPin() {
        return pin;
    }
}
