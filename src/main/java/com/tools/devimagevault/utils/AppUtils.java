/*
 * Gathers the static helpers the screens share, each working on a passed Context, path or byte
 * array. Preferences all live in one private SharedPreferences file. Vault locations come from the
 * primary storage root and from the removable card root, which is found through the app's external
 * files dirs. Picture bytes pass through createThumbnail, getRotation and the encrypt/decrypt pair
 * before writeFile or the DocumentFile savers put them on disk. encrypt and decrypt share one byte
 * layout, so bytes from encrypt can only be read back by decrypt with the same key.
 */
package com.tools.devimagevault.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Static helpers: preferences, toasts, vault paths, thumbnails, crypto, files. */
public final class AppUtils {

    /**
     * Only static members, so instances are never needed.
     */
    private AppUtils() {
    }

    /** Path separator. */
    public static final String PATH_SEPARATOR = "/";

    /** The vault folder: one segment directly under the primary storage root and under the SD card root. */
    public static final String VAULT_FOLDER_NAME = ".ImageVault";

    /** Thumbnail height in pixels. */
    public static final int THUMBNAIL_SIZE = 300;

    /**
     * Every get/put helper below reads or writes this one file, so a key written through any alias
     * is visible through every other.
     */
    private static final String PREFS_NAME = "image_vault_prefs";
    /**
     * PKCS5 padding makes the cipher text a whole number of 16-byte blocks, with a full extra
     * block when the input is already block-aligned.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size; encrypt writes exactly this many IV bytes in front and decrypt reads
     * exactly this many back.
     */
    private static final int IV_LENGTH = 16;
    /** The one app-wide AES-256 key, derived from the package name so it survives cleared app data. */
    private static final byte[] APP_KEY = sha256("com.tools.devimagevault");

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Int preferences. */
    public static int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putIntPref(Context context, String key, int value) {
        // apply() changes the in-memory value at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    /** String preferences; the purchase-state lines keep their own accessor names. */
    public static String getStringPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
    /**
     * Each of these aliases passes its arguments unchanged to getStringPref, so they all read the
     * same store with the same default behaviour.
     */
    public static String getPurchasePref(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String getPurchasePreference(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String getPurchaseStatus(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String getStringPreference(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String getStoredString(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String getSavedValue(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String readStringPref(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }
    public static String readStringPreference(Context context, String key, String defValue) { return getStringPref(context, key, defValue); }

    public static void putStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
    /**
     * Same write as putStringPref under another name.
     */
    public static void setStringPreference(Context context, String key, String value) { putStringPref(context, key, value); }

    /** Boolean preferences. */
    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** A short toast. */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Ad gate: true when a network connection is up, so an ad may load. */
    public static boolean isNetworkAvailable(Context context) {
        // A null manager or no active network both fall through to false, so the method never
        // throws for a missing service.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
    /**
     * Both return exactly isNetworkAvailable's answer.
     */
    public static boolean canShowAds(Context context) { return isNetworkAvailable(context); }
    public static boolean shouldShowAds(Context context) { return isNetworkAvailable(context); }
    public static boolean isProVersion(Context context) { return isNetworkAvailable(context); }

    /** The primary vault: external storage root + "/" + the vault folder name. */
    public static String getPrimaryVaultPath() {
        // Built from the legacy external storage root, so the path is absolute, for example root +
        // "/.ImageVault", with no trailing separator.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + PATH_SEPARATOR + VAULT_FOLDER_NAME;
    }

    /** The SD card vault: removable card root + "/" + the vault folder name, or "" without a card. */
    public static String getSecondaryVaultPath(Context context) {
        String cardRoot = getRemovableRoot(context);
        // Without a removable card the empty string is passed through as is, and callers compare
        // against "" rather than null.
        return cardRoot.equals("") ? "" : cardRoot + PATH_SEPARATOR + VAULT_FOLDER_NAME;
    }

    /** Root of the removable card (the part of an app files dir before "/Android/"), or "". */
    private static String getRemovableRoot(Context context) {
        // Entries of getExternalFilesDirs can be null when a volume is unavailable, so they are
        // skipped. The first removable one wins.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getAbsolutePath();
                // Cuts the app-specific tail, for example
                // "/storage/1234-5678/Android/data/pkg/files" becomes "/storage/1234-5678".
                return path.substring(0, path.indexOf("/Android/"));
            }
        }
        return "";
    }

    /** The document tree granted for the SD card (pref_uri); its string is "" when none is stored. */
    public static Uri getTreeUri(Context context) {
        return Uri.parse(getStringPref(context, "pref_uri", ""));
    }

    /** JPEG bytes of the image scaled to THUMBNAIL_SIZE high, not rotated; null if it cannot be decoded. */
    public static byte[] createThumbnail(String path) {
        // Decodes the full image into memory. An unreadable or non-image file gives null, which is
        // returned to the caller unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // Width keeps the aspect ratio at a fixed 300 px height: a 4000x3000 picture gives
        // 300*4000/3000 = 400, and a 64x48 one also gives 400. The max keeps a very tall, thin
        // image from rounding to width 0.
        int width = Math.max(1, Math.round(THUMBNAIL_SIZE * bitmap.getWidth() / (float) bitmap.getHeight()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Filtered scaling, then JPEG at quality 90 into memory, so the caller decides where the
        // bytes go.
        Bitmap.createScaledBitmap(bitmap, width, THUMBNAIL_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** EXIF rotation of the image as "0", "90", "180" or "270" (stored in the rotation column). */
    public static String getRotation(String path) throws IOException {
        // Only the three pure rotations map to degrees. Normal, flipped and transposed
        // orientations, and a missing tag, all give "0".
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "90";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "180";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "270";
            default:
                return "0";
        }
    }

    /** The app-wide key; every vault file is encrypted with it so lost images can be recovered. */
    public static byte[] getSecretKey() {
        // Returns a copy so a caller that overwrites or clears its array cannot change the key
        // every other file uses.
        return APP_KEY.clone();
    }

    private static byte[] sha256(String text) {
        try {
            // SHA-256 is a required algorithm on Java platforms, so the catch only satisfies the
            // checked exception.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC with a random IV written in front of the cipher text. */
    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // A fresh random IV for every call, so the same data encrypted twice gives different
        // output.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        // Output layout is IV (16 bytes) then cipher text. For example, 100 bytes of data pad to
        // 112, and the result is 128 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    /** Reverses encrypt: reads the IV from the front, then decrypts the rest. */
    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Takes the first 16 bytes as the IV, so the input must be at least IV_LENGTH long and
        // laid out exactly as encrypt writes it. A wrong key or damaged bytes usually fail in
        // doFinal with a padding error.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /** Creates or overwrites the file with the bytes. */
    public static void writeFile(File file, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file, so a shorter write leaves no old bytes
        // behind. The stream closes even when write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Writes `name` into the vault folder of the pref_uri tree; false on failure. */
    public static boolean saveToVault(Context context, ContentResolver resolver, byte[] data, String name) {
        // Resolves the granted tree stored in pref_uri. A missing tree or a tree without the vault
        // folder both end in false rather than an exception.
        DocumentFile tree = DocumentFile.fromTreeUri(context, getTreeUri(context));
        return tree != null && saveToFolder(resolver, tree.findFile(VAULT_FOLDER_NAME), data, name);
    }

    /** Creates or overwrites `name` (exactly, no extension added) in the document folder; false on failure. */
    public static boolean saveToFolder(ContentResolver resolver, DocumentFile folder, byte[] data, String name) {
        if (folder == null) {
            return false;
        }
        // Reuses a document of the same name, so a second save with the same name overwrites
        // rather than duplicating.
        DocumentFile file = folder.findFile(name);
        if (file == null) {
            // A generic binary type is used because the bytes are not a viewable image.
            file = folder.createFile("application/octet-stream", name);
        }
        if (file == null) {
            return false;
        }
        // Mode "wt" truncates the existing document, so writing fewer bytes than before leaves no
        // stale tail. A null stream from the provider counts as failure.
        try (OutputStream out = resolver.openOutputStream(file.getUri(), "wt")) {
            if (out == null) {
                return false;
            }
            out.write(data);
            return true;
        } catch (IOException e) {
            // Failures are logged and turned into false, so callers only ever see a boolean.
            e.printStackTrace();
            return false;
        }
    }

    /** The document of an absolute folder on the SD card, walked from the card's tree root; null if missing. */
    public static DocumentFile findDocumentFolder(Context context, String folderPath, DocumentFile root) {
        String cardRoot = getRemovableRoot(context);
        // The folder must lie strictly under the card root. A path that equals the root, lies on
        // primary storage, or a missing card or tree gives null.
        if (root == null || cardRoot.equals("") || !folderPath.startsWith(cardRoot + PATH_SEPARATOR)) {
            return null;
        }
        DocumentFile folder = root;
        // Walks one segment at a time from the tree root. For card "/storage/1234-5678" and
        // "/storage/1234-5678/DCIM/Camera" it looks up "DCIM" then "Camera". Once a lookup misses,
        // folder stays null for the remaining segments.
        for (String segment : folderPath.substring(cardRoot.length() + 1).split(PATH_SEPARATOR)) {
            if (folder != null) {
                folder = folder.findFile(segment);
            }
        }
        return folder;
    }

    /** Keeps MediaStore in step: deleted = true drops the file's row, false scans the (new) file. */
    public static void updateMediaStore(ContentResolver resolver, Context context, String path, boolean deleted) {
        if (deleted) {
            // Removes every MediaStore image row whose _data equals the exact path string, so the
            // path must be spelled as it was indexed.
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } else {
            // The scan runs asynchronously with no callback, so the new row may appear after this
            // method returns.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }
}
