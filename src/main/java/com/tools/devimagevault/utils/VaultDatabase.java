/*
 * Stores the vault in one SQLite file with two tables. The images table maps each hidden picture's
 * original path to its vault path, PIN, Base64 key, extra text and EXIF rotation. The alerts table
 * holds intruder alerts. Callers write through the insert, update and delete methods and read
 * through cursors they must close. Column order in onCreate is relied on by index, so new columns
 * belong at the end.
 */
package com.tools.devimagevault.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The vault's hidden-image rows and the intruder-selfie alerts. */
public class VaultDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "image_vault.db";
    private static final String IMAGES = "images";
    private static final String ALERTS = "alerts";
    private static final String ORIGINAL_PATH = "original_path";
    private static final String VAULT_PATH = "vault_path";
    private static final String PIN = "pin";

    public VaultDatabase(Context context) {
        // Version 1. Raising it runs onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, 1);
    }

    /** Images columns in fixed order: id, original path, vault path, PIN, key (Base64), extra, rotation. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so id order is insertion order, and the date sorts below
        // depend on that.
        db.execSQL("CREATE TABLE " + IMAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + ORIGINAL_PATH + " TEXT, "
                + VAULT_PATH + " TEXT, " + PIN + " TEXT, image_key TEXT, extra TEXT, rotation TEXT)");
        db.execSQL("CREATE TABLE " + ALERTS + " (Alerts_ID INTEGER PRIMARY KEY AUTOINCREMENT, Alerts_Time TEXT, "
                + "Alerts_Image TEXT, Alerts_PIN TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both tables and recreates them empty, so every stored row is lost on any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + ALERTS);
        onCreate(db);
    }

    /** Adds a hidden image. */
    public void insertImage(String originalPath, String vaultPath, String pin, String key, String extra, String rotation) {
        ContentValues values = new ContentValues();
        values.put(ORIGINAL_PATH, originalPath);
        values.put(VAULT_PATH, vaultPath);
        values.put(PIN, pin);
        values.put("image_key", key);
        values.put("extra", extra);
        values.put("rotation", rotation);
        // The insert's row id and a -1 failure result are both discarded; callers get no signal.
        getWritableDatabase().insert(IMAGES, null, values);
    }

    /** All image rows, unsorted or sorted: newest first, oldest first, name A-Z, name Z-A. */
    public Cursor getAllFiles() {
        return getImages(null);
    }
    /**
     * "Date" order is id order: DESC lists the most recently hidden first.
     */
    public Cursor getImagesByDateDesc() { return getImages("id DESC"); }
    public Cursor getImagesByDateAsc() { return getImages("id ASC"); }
    /**
     * Sorts on the whole original path case-insensitively, so the folder part decides before the
     * file name; "/b/a.jpg" comes after "/a/z.jpg".
     */
    public Cursor getImagesByNameAsc() { return getImages(ORIGINAL_PATH + " COLLATE NOCASE ASC"); }
    public Cursor getImagesByNameDesc() { return getImages(ORIGINAL_PATH + " COLLATE NOCASE DESC"); }

    private Cursor getImages(String orderBy) {
        // A null projection returns all columns in creation order, so getString(1) is the original
        // path and getString(4) the key.
        return getReadableDatabase().query(IMAGES, null, null, null, null, null, orderBy);
    }

    /** Deletes the row of a vault path (column 2). */
    public void deleteImage(String vaultPath) {
        // Deletes every row with this exact vault path string, so duplicate rows for one path all
        // go.
        getWritableDatabase().delete(IMAGES, VAULT_PATH + "=?", new String[]{vaultPath});
    }

    /** Re-points a renamed image. */
    public void updateImagePaths(String newOriginalPath, String newVaultPath, String oldVaultPath) {
        ContentValues values = new ContentValues();
        values.put(ORIGINAL_PATH, newOriginalPath);
        values.put(VAULT_PATH, newVaultPath);
        // Matches on the old vault path only, so the caller must pass it exactly as stored.
        getWritableDatabase().update(IMAGES, values, VAULT_PATH + "=?", new String[]{oldVaultPath});
    }

    /** Moves the rows hidden under oldPin to newPin. */
    public void replacePin(String oldPin, String newPin) {
        ContentValues values = new ContentValues();
        values.put(PIN, newPin);
        // Changes every row hidden under oldPin in one UPDATE; rows with other PINs stay
        // untouched.
        getWritableDatabase().update(IMAGES, values, PIN + "=?", new String[]{oldPin});
    }

    /** Alerts: Alerts_ID, Alerts_Time, Alerts_Image, Alerts_PIN. */
    public void addAlert(String time, String imagePath, String pin) {
        ContentValues values = new ContentValues();
        values.put("Alerts_Time", time);
        values.put("Alerts_Image", imagePath);
        values.put("Alerts_PIN", pin);
        getWritableDatabase().insert(ALERTS, null, values);
    }

    public Cursor getAlerts() {
        // Insertion order is not guaranteed without ORDER BY.
        return getReadableDatabase().query(ALERTS, null, null, null, null, null, null);
    }

    public void deleteAlert(String id) {
        // The id is bound as text; SQLite compares it to the integer column by affinity.
        getWritableDatabase().delete(ALERTS, "Alerts_ID=?", new String[]{id});
    }

    public void deleteAllAlerts() {
        // Null where clause deletes every alert row.
        getWritableDatabase().delete(ALERTS, null, null);
    }
}
