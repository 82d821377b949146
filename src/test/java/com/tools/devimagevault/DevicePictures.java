/*
 * Acts as the device's image MediaStore in tests by registering itself under the "media"
 * authority. Real JPEG files are written under external storage, each with a row in an in-memory
 * SQLite table. The app's queries and deletes run against that table, with selection, arguments
 * and sort order passed straight through, and a numeric last URI segment narrows to one row.
 * Static fields tie the provider to the current test's Application. add() installs a provider on
 * first use in each test, and queried() exposes every cursor handed out so tests can check they
 * were closed.
 */
package com.tools.devimagevault;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's MediaStore for tests: a provider for the "media" authority answering the app's image queries
 * (projection, selection, sort order as given) and deletes from an in-memory table of the pictures a test adds.
 */
public final class DevicePictures extends ContentProvider {
    /**
     * The provider instance tests talk to; replaced on each install.
     */
    private static DevicePictures current;
    /**
     * Robolectric builds a new Application per test, so comparing against it tells whether current
     * belongs to this test or a previous one.
     */
    private static Object installedFor;
    /**
     * Picture time in seconds, shared across tests and only ever increased, so every added picture
     * is strictly newer than the last.
     */
    private static long clock = 1_600_000_000L;
    private SQLiteDatabase table;
    /**
     * Grows with every query, including openFile's own lookup, and is never cleared for the life
     * of this provider.
     */
    private final List<Cursor> queried = new ArrayList<>();

    /** Registers an empty MediaStore for this test's application (add() does so itself when needed). */
    public static void install() {
        current = Robolectric.setupContentProvider(DevicePictures.class, MediaStore.AUTHORITY);
        installedFor = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a real JPEG (solid colour) as external storage/folder/name and registers it; each picture added is
     * one second newer than the one before (date_modified and the file's time).
     */
    public static File add(String folder, String name, int color) {
        // Folders are created on demand, so a nested path such as "Pictures/Alpha" needs no setup.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        // Only the low 24 bits count, so any alpha in the argument is ignored.
        g.setColor(new Color(color & 0xffffff));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        try {
            // ImageIO.write returns false when no writer exists for the format, which is turned
            // into the same failure as an I/O error.
            if (!ImageIO.write(image, "jpg", file)) {
                throw new IOException("no JPEG writer");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        register(file);
        return file;
    }

    private static void register(File file) {
        // Lets a test add pictures without calling install first, and replaces a provider left
        // from an earlier test.
        if (installedFor != RuntimeEnvironment.getApplication()) {
            install();
        }
        long date = ++clock;
        // The file's own modification time matches the row's date_modified (seconds times 1000 for
        // milliseconds).
        file.setLastModified(date * 1000);
        String name = file.getName();
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        // Title drops only the last extension: "a.b.jpg" gives "a.b", and a name without a dot is
        // kept whole.
        row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("mime_type", "image/jpeg");
        row.put("_size", file.length());
        row.put("date_modified", date);
        // The bucket is the direct parent folder, so "DCIM/Camera/Old/x.jpg" belongs to bucket
        // "Old", not "Camera".
        row.put("bucket_display_name", file.getParentFile().getName());
        // Same folder path in any letter case gives the same bucket id, and different folders with
        // the same name get different ids.
        row.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        current.table.insert("images", null, row);
    }

    /** The picture's content URI (content://media/external/images/media/ID), or null when not listed. */
    public static Uri uri(File file) {
        // COALESCE turns no match into -1. With duplicate rows for one path, the newest id wins.
        long id = DatabaseUtils.longForQuery(current.table, "SELECT COALESCE(MAX(_id), -1) FROM images WHERE _data=?",
                new String[]{file.getAbsolutePath()});
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Every cursor the app's queries got from this test's MediaStore, so a test can see that each was closed. */
    public static List<Cursor> queried() {
        return current.queried;
    }

    /** Whether MediaStore still lists the file. */
    public static boolean listed(File file) {
        // A file is never reported as listed through a provider left over from another test.
        return installedFor == RuntimeEnvironment.getApplication() && uri(file) != null;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that disappears with the provider, so each
        // install starts empty.
        table = SQLiteDatabase.create(null);
        table.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER, bucket_display_name TEXT,"
                + " bucket_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The app's projection, selection arguments and sort order go straight to SQLite, so a
        // column the app names must exist in the table above.
        Cursor cursor = table.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        queried.add(cursor);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes run through the same where() narrowing as queries.
        return table.delete("images", where(uri, selection), selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            throw new FileNotFoundException(uri.toString()); // a file opens by its own row's id only
        }
        // Reuses query so the by-id narrowing applies. The try block closes the cursor even though
        // it is also recorded in queried.
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // Opens the real file on disk with the caller's mode string converted to descriptor
            // flags.
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every row is a JPEG written by add(), so one type fits all.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app does not insert pictures");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app does not update pictures");
    }

    /** A URI naming one picture (…/media/ID) narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment counts as an id: ".../images/media" passes the selection
        // through unchanged.
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id=" + last;
        // Parentheses keep an OR in the app's selection from escaping the id filter: "_data=? OR
        // x" with id 7 becomes "(_data=? OR x) AND _id=7".
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }
}
