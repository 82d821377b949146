/*
 * Drives the gallery side of the app end to end under Robolectric. Each test starts unlocked,
 * seeds pictures through DevicePictures, and works MainActivity's folder grid, a folder's picture
 * grid and the single-picture pager with real touches, menu clicks and dialogs. It then checks the
 * grid, the files on disk, MediaStore rows, vault table rows and decrypted vault bytes. Every
 * interaction ends in settle() so posted main-thread work and animations have run before the next
 * read. AsyncTask background work runs inline unless a test swaps the executor to hold it.
 */
package com.tools.devimagevault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;
import com.tools.devimagevault.fragments.Fragment_Home_Images_Single;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home gallery, from MainActivity's folder list to hiding the device's pictures in the vault. */
@RunWith(RobolectricTestRunner.class)
public class HomeGalleryTest {
    /**
     * The Application of the running test; preferences, permissions and the vault database are all
     * read through it.
     */
    private Application app;

    /** The state after the first run (PIN, question, e-mail set) and unlock, storage permission granted. */
    @Before
    public void unlocked() {
        app = RuntimeEnvironment.getApplication();
        // Background halves of AsyncTask loads run at once on the calling thread, so only their
        // main-thread completion is left for settle() to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android creates the manifest's providers when the app starts; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Both storage permissions are granted up front, so MainActivity loads pictures without
        // prompting. The refused-permission test revokes them itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The PIN set here, "1234", is the value every vault row assertion below expects in the
        // PIN column.
        AppUtils.putStringPref(app, "pref_password", "1234");
        AppUtils.putStringPref(app, "pref_login_pass", "1234");
        AppUtils.putStringPref(app, "question", "Pet?");
        AppUtils.putStringPref(app, "answer", "Rex");
        AppUtils.putStringPref(app, "pref_email_address", "ann@example.com");
        // A fresh, empty MediaStore for each test, so pictures from earlier tests never appear.
        DevicePictures.install();
    }

    @Test
    public void folderListShowsEachFolderSortsResizesAndSearches() {
        // Picture names sort unlike their folders' names: the folders are sorted by their own names.
        DevicePictures.add("Zoo", "m.jpg", 0xff0000);
        DevicePictures.add("Pictures/Alpha", "z.jpg", 0x00ff00);
        DevicePictures.add("Pictures/Alpha", "y.jpg", 0x0000ff);
        DevicePictures.add("Moss", "b.jpg", 0xffff00);
        MainActivity main = openApp();

        // Default order is newest first: Moss was added last and Zoo first.
        assertEquals(Arrays.asList("Moss", "Alpha", "Zoo"), names(main));
        View alpha = cell(main, "Alpha");
        // Alpha holds the two pictures z.jpg and y.jpg.
        assertEquals("2", text(alpha, R.id.textViewcount));
        // The vault's parent is the storage root, so this is the folder's absolute path on the
        // device.
        assertEquals(new File(AppUtils.getPrimaryVaultPath()).getParent() + "/Pictures/Alpha", text(alpha, R.id.textViewPaths));
        // Folder cells show their cover at the app's thumbnail size, 300 px square.
        waitForThumbnail(main, (ImageView) alpha.findViewById(R.id.imageView1), AppUtils.THUMBNAIL_SIZE);

        // Oldest first reverses the default: Zoo, Alpha, Moss.
        menu(main, R.id.sortActionDateOF);
        assertEquals(Arrays.asList("Zoo", "Alpha", "Moss"), names(main));
        menu(main, R.id.sortActionNameNF);
        assertEquals(Arrays.asList("Alpha", "Moss", "Zoo"), names(main));
        menu(main, R.id.sortActionNameOF);
        assertEquals(Arrays.asList("Zoo", "Moss", "Alpha"), names(main));
        // The last chosen sort, name Z-A, is persisted as 3 and would be restored on the next
        // start.
        assertEquals(3, AppUtils.getIntPref(app, "pref_folder_sort_by", 0));

        GridView grid = main.findViewById(R.id.gridView1);
        // Taken before any column change, with the default of two columns.
        int twoColumns = grid.getColumnWidth();
        assertTrue(menuItem(main, R.id.actionReduceColumnCount).isVisible());
        menu(main, R.id.actionReduceColumnCount);
        // Reduce goes from 2 to 1, and at 1 the reduce item hides so the count cannot reach 0.
        assertEquals(1, AppUtils.getIntPref(app, "pref_folder_column_count", 2));
        assertFalse(menuItem(main, R.id.actionReduceColumnCount).isVisible());
        // One column is about twice as wide as two, allowing up to 10 px for spacing and rounding.
        assertTrue(grid.getColumnWidth() > 2 * twoColumns - 10);
        menu(main, R.id.actionIncreaseColumnCount);
        assertTrue(menuItem(main, R.id.actionReduceColumnCount).isVisible());
        // Going back to two columns must restore the exact original width.
        assertEquals(twoColumns, grid.getColumnWidth());
        // Sets the count directly so the upper limit can be reached in one step.
        AppUtils.putIntPref(app, "pref_folder_column_count", 19);
        menu(main, R.id.actionIncreaseColumnCount);
        // One increase from 19 hides the increase item, so that step reaches the top column count.
        assertFalse(menuItem(main, R.id.actionIncreaseColumnCount).isVisible());

        search(main, "mO");
        // The search ignores case: "mO" matches Moss, and neither Alpha nor Zoo contains "mo".
        assertEquals(Arrays.asList("Moss"), names(main));
    }

    @Test
    public void folderListEmptyGalleryAndRefusedPermission() {
        MainActivity main = openApp();
        // With no pictures at all the empty-gallery text shows and the grid has no cells.
        assertTrue(AppDriver.texts(main).contains(app.getString(R.string.no_images_found_in_gallery)));
        assertTrue(names(main).isEmpty());

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new MainActivity, started without the permissions, asks for them; the request is
        // answered below as a refusal.
        MainActivity refused = openApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle(refused);
        // The toast joins the app name and the permission message with one space.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.needs_read_external_storage_permssion),
                ShadowToast.getTextOfLatestToast());
        // Refusing leaves nothing to show, so the screen closes.
        assertTrue(refused.isFinishing());
    }

    @Test
    public void folderShowsItsOwnPicturesSortsResizesSearchesAndTeachesLongPress() {
        DevicePictures.add("DCIM/Camera", "b.jpg", 0xff0000);
        DevicePictures.add("DCIM/Camera", "c.jpg", 0x00ff00);
        DevicePictures.add("DCIM/Camera", "a.jpg", 0x0000ff);
        DevicePictures.add("DCIM/Camera/Old", "x.jpg", 0xffffff);
        DevicePictures.add("DCIM/Camera2", "y.jpg", 0x000000);
        // openApp's folder grid shows Camera, and tapping it opens that folder's picture grid.
        Activity images = openFolder(openApp(), "Camera");

        assertEquals("Camera", images.getTitle().toString());
        // Only direct members of DCIM/Camera show, newest first; the "Old" subfolder and the
        // look-alike "Camera2" stay out.
        assertEquals(Arrays.asList("a.jpg", "c.jpg", "b.jpg"), names(images));
        // Picture cells load their thumbnail at 256 px square, unlike the folder list's 300.
        waitForThumbnail(images, (ImageView) cell(images, "a.jpg").findViewById(R.id.imageView1), 256);
        View tutorial = images.findViewById(R.id.LongPressTutorial);
        // The long-press hint shows on first open, and "Got it" hides it.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        images.findViewById(R.id.buttonGotIt).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        menu(images, R.id.sortActionNameOF);
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "a.jpg"), names(images));
        // A reload after sorting must not bring the dismissed hint back.
        assertEquals(View.GONE, tutorial.getVisibility());

        GridView grid = images.findViewById(R.id.gridView1);
        int threeColumns = grid.getColumnWidth();
        menu(images, R.id.actionReduceColumnCount);
        // The picture grid keeps its own column count, default 3, under a key separate from the
        // folder list's.
        assertEquals(2, AppUtils.getIntPref(app, "pref_files_column_count", 3));
        assertTrue(grid.getColumnWidth() > threeColumns);

        search(images, "C");
        // The search ignores case, so "C" finds only c.jpg.
        assertEquals(Arrays.asList("c.jpg"), names(images));
    }

    @Test
    public void hidingSeveralPicturesMovesThemIntoTheVault() throws Exception {
        File a = DevicePictures.add("DCIM/Camera", "a.jpg", 0xff0000);
        File b = DevicePictures.add("DCIM/Camera", "b.jpg", 0x00ff00);
        File c = DevicePictures.add("DCIM/Camera", "c.jpg", 0x0000ff);
        ExifInterface exif = new ExifInterface(b.getPath());
        // b.jpg gets a 90-degree EXIF tag so the rotation column can be checked. Its bytes are
        // read after the tag is saved, so the decrypted copy must include it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] aBytes = FileUtils.readFileToByteArray(a);
        byte[] bBytes = FileUtils.readFileToByteArray(b);
        MainActivity main = openApp();
        Activity images = openFolder(main, "Camera");

        // The long press starts selection mode with a.jpg selected, and the following tap adds
        // b.jpg.
        longPress(images, "a.jpg");
        tap(images, "b.jpg");
        images.findViewById(R.id.hide).performClick();
        settle(images);

        String vault = AppUtils.getPrimaryVaultPath();
        // Each hidden picture becomes an encrypted file named without its extension, plus a
        // "_thumb" file.
        assertEquals(Arrays.asList("a", "a_thumb", "b", "b_thumb"), sorted(new File(vault).list()));
        // Hidden originals leave both the disk and MediaStore, while the unselected c.jpg stays in
        // both and in the grid.
        assertFalse(a.exists() || b.exists() || DevicePictures.listed(a) || DevicePictures.listed(b));
        assertTrue(c.exists() && DevicePictures.listed(c));
        assertEquals(Arrays.asList("c.jpg"), names(images));

        List<String[]> rows = vaultRows();
        assertEquals(2, rows.size());
        // Rows come oldest first: original path, vault path with extension, PIN, key, empty extra,
        // rotation. The key is random, so it is compared with itself and proven by decryption.
        assertArrayEquals(new String[]{a.getPath(), vault + "/a.jpg", "1234", rows.get(0)[3], "", "0"}, rows.get(0));
        assertArrayEquals(new String[]{b.getPath(), vault + "/b.jpg", "1234", rows.get(1)[3], "", "90"}, rows.get(1));
        // Decrypting with the row's own Base64 key must give back exactly the original file bytes.
        assertArrayEquals(aBytes, decrypt(rows.get(0)[3], new File(vault, "a")));
        assertArrayEquals(bBytes, decrypt(rows.get(1)[3], new File(vault, "b")));

        images.onBackPressed();
        // The vault grid groups hidden pictures by their original folder, so Camera shows count 2.
        main.findViewById(R.id.layVault).performClick();
        settle(main);
        View camera = cell(main, "Camera");
        assertEquals("2", text(camera, R.id.textViewcount));
    }

    @Test
    public void singleViewPagesTogglesBarsAndShares() throws Exception {
        DevicePictures.add("DCIM/Camera", "a.jpg", 0xff0000);
        File b = DevicePictures.add("DCIM/Camera", "b.jpg", 0x00ff00);
        DevicePictures.add("DCIM/Camera", "c.jpg", 0x0000ff);
        // The single view opens on c.jpg, the first cell in newest-first order.
        Activity single = openPicture(openFolder(openApp(), "Camera"), "c.jpg");
        TextView title = single.findViewById(R.id.textView2);
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals("c.jpg", title.getText().toString());

        swipeLeft(single, pager);
        // The pager follows the grid's order c, b, a, so one swipe left reaches index 1, b.jpg.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.jpg", title.getText().toString());

        View bars = single.findViewById(R.id.menu_layout);
        View topBar = single.findViewById(R.id.menu_layoutTop);
        // One tap on the page hides both bars and a second tap shows them again.
        currentPage(pager).performClick();
        settle(single);
        assertEquals(View.INVISIBLE, bars.getVisibility());
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        currentPage(pager).performClick();
        settle(single);
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.VISIBLE, topBar.getVisibility());

        // Share must send a content URI with read permission granted, wrapped in a chooser.
        single.findViewById(R.id.ImageView03).performClick();
        Intent chooser = shadowOf(single).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.tools.devimagevault.provider", stream.getAuthority());
        // Querying the shared URI through the app's own FileProvider authority must describe b.jpg
        // with its real size.
        try (Cursor shared = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals("b.jpg", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(b.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void singleViewDeletesRenamesAndHides() throws Exception {
        File a = DevicePictures.add("DCIM/Camera", "a.jpg", 0xff0000);
        File b = DevicePictures.add("DCIM/Camera", "b.jpg", 0x00ff00);
        File c = DevicePictures.add("DCIM/Camera", "c.jpg", 0x0000ff);
        byte[] bBytes = FileUtils.readFileToByteArray(b);
        Activity single = openPicture(openFolder(openApp(), "Camera"), "c.jpg");
        TextView title = single.findViewById(R.id.textView2);

        button(single, "Delete").performClick();
        // The delete asks first; only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(single);
        assertFalse(c.exists() || DevicePictures.listed(c));
        assertEquals(app.getString(R.string.image_deleted), ShadowToast.getTextOfLatestToast());
        // After deleting c.jpg the pager moves to the next picture, b.jpg.
        assertEquals("b.jpg", title.getText().toString());

        // A blank name is refused with its own toast.
        rename(single, "");
        assertEquals(app.getString(R.string.name_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        rename(single, "a.jpg");
        assertEquals(app.getString(R.string.name_already_exists_in_the_folder_please_rename_file),
                ShadowToast.getTextOfLatestToast());
        // A name already taken in the folder is refused and b.jpg keeps its bytes.
        assertArrayEquals(bBytes, FileUtils.readFileToByteArray(b));
        rename(single, "sea.jpg");
        File sea = new File(b.getParent(), "sea.jpg");
        // A rename moves the file and drops the old MediaStore row.
        assertTrue(sea.exists() && !b.exists() && !DevicePictures.listed(b));
        // The new path is scanned so MediaStore lists it again.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(sea.getPath()));
        assertEquals("sea.jpg", title.getText().toString());

        button(single, "Hide").performClick();
        settle(single);
        String vault = AppUtils.getPrimaryVaultPath();
        assertFalse(sea.exists());
        // A hide from the single view writes the same vault pair as the grid; the encrypted file
        // is named "sea".
        assertTrue(new File(vault, "sea_thumb").exists());
        List<String[]> rows = vaultRows();
        assertArrayEquals(new String[]{sea.getPath(), vault + "/sea.jpg", "1234", rows.get(0)[3], "", "0"}, rows.get(0));
        assertArrayEquals(bBytes, decrypt(rows.get(0)[3], new File(vault, "sea")));
        // After hiding, the pager moves on to the remaining a.jpg, which stays in place.
        assertEquals("a.jpg", title.getText().toString());
        assertTrue(a.exists() && DevicePictures.listed(a));
    }

    @Test
    public void noSdCardMeansNoSdCardSetupDialog() {
        DevicePictures.add("DCIM/Camera", "a.jpg", 0xff0000);
        openApp();
        // No removable volume in the test device gives "" for the card vault.
        assertEquals("", AppUtils.getSecondaryVaultPath(app));
        // No card means no prompt to grant a card folder, and pref_uri stays unset.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", AppUtils.getStringPref(app, "pref_uri", ""));
    }

    /** The rules hiding rests on: vault names never collide, a name without extension fails safely, rename stays in the folder. */
    @Test
    public void hidingAndRenamingKeepEveryPictureSafe() throws Exception {
        // The folder name itself contains ".png", so extensions must be taken from the file name,
        // not the whole path.
        File jpg = DevicePictures.add("Pictures/a.png album", "a.jpg", 0xff0000);
        File png = DevicePictures.add("Pictures/a.png album", "a.png", 0x00ff00);
        File bare = DevicePictures.add("Pictures/a.png album", "bare", 0x0000ff);
        byte[] jpgBytes = FileUtils.readFileToByteArray(jpg);
        byte[] pngBytes = FileUtils.readFileToByteArray(png);
        Activity images = openFolder(openApp(), "a.png album");

        // All three pictures are selected: a.jpg, a.png and the extension-less bare.
        longPress(images, "a.jpg");
        tap(images, "a.png");
        tap(images, "bare");
        images.findViewById(R.id.hide).performClick();
        settle(images);
        String vault = AppUtils.getPrimaryVaultPath();
        // a.jpg and a.png would both become vault name "a". Only the first gets it, a.png is
        // skipped and bare has no extension to strip.
        assertEquals(Arrays.asList("a", "a_thumb"), sorted(new File(vault).list()));
        assertEquals(1, vaultRows().size());
        assertArrayEquals(jpgBytes, decrypt(vaultRows().get(0)[3], new File(vault, "a")));
        // Skipped pictures remain untouched on disk and in MediaStore.
        assertTrue(png.exists() && DevicePictures.listed(png) && bare.exists() && DevicePictures.listed(bare));

        Activity single = openPicture(images, "a.png");
        button(single, "Hide").performClick();
        settle(single);
        // Hiding a.png from the single view reports the clash and changes neither a.png nor the
        // existing vault entry.
        assertEquals(app.getString(R.string.file_name_already_exists), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pngBytes, FileUtils.readFileToByteArray(png));
        assertEquals(1, vaultRows().size());
        assertArrayEquals(jpgBytes, decrypt(vaultRows().get(0)[3], new File(vault, "a")));

        rename(single, "b.png");
        // The renamed file stays in its original folder.
        assertTrue(new File(png.getParent(), "b.png").exists());
        assertFalse(png.exists());
    }

    // ---- driving the screens ----

    private MainActivity openApp() {
        // Builds the intent directly rather than through the launcher, then settles so the folder
        // load has reached the grid.
        MainActivity main = (MainActivity) AppDriver.start(new Intent(app, MainActivity.class));
        settle(main);
        return main;
    }

    /** Taps a grid cell by its name and returns the screen the tap opened. */
    private static Activity openFolder(Activity grid, String name) {
        GridView view = grid.findViewById(R.id.gridView1);
        View cell = cell(grid, name);
        // Clicks by adapter position as the grid would on a tap, which starts the next screen;
        // AppDriver.next then starts it for real.
        view.performItemClick(cell, view.getPositionForView(cell), 0);
        Activity opened = AppDriver.next(grid);
        settle(opened);
        return opened;
    }

    private static Activity openPicture(Activity images, String name) {
        // Picture cells also start an activity on click, so the folder-opening path serves here
        // too.
        Activity single = openFolder(images, name);
        assertEquals(Fragment_Home_Images_Single.class, single.getClass());
        return single;
    }

    /** Runs queued main-thread work, animations and the drawing that advances them. */
    private static void settle(Activity activity) {
        // A tiny bitmap is enough because only the drawing pass matters, not its pixels.
        Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Forty rounds of 25 ms is one second of main-looper time. Each round also draws a frame,
        // since some animations advance only when drawn.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    /** Waits (Picasso loads on its own threads) until the cell shows a loaded size x size picture. */
    private static void waitForThumbnail(Activity activity, ImageView view, int size) {
        // Picasso decodes on its own threads in real time, so this sleeps 10 ms up to 1000 times,
        // about 10 s, idling the main looper so its posted results arrive.
        for (int i = 0; i < 1000 && !(view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == size); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Drawable shown = view.getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        assertEquals(size, ((BitmapDrawable) shown).getBitmap().getWidth());
        // The loaded bitmap must be square at the expected size; a placeholder or partial load
        // fails here.
        assertEquals(size, ((BitmapDrawable) shown).getBitmap().getHeight());
    }

    private static void menu(Activity activity, int id) {
        // clickMenuItem returns false when the item is missing or not handled, which fails the
        // test at once.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        settle(activity);
    }

    private static android.view.MenuItem menuItem(Activity activity, int id) {
        // The menu lives on the Toolbar in the window, so its items' visibility is read there.
        return AppDriver.find(activity.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(id);
    }

    private static void search(Activity activity, String query) {
        SearchView searchView = (SearchView) menuItem(activity, R.id.actionSearch).getActionView();
        // The search view is expanded first so it accepts the query; submit true triggers the
        // filter as pressing enter would.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        settle(activity);
    }

    /** Presses and holds a grid cell as a finger does, until the long press starts the selection. */
    private static void longPress(Activity activity, String name) {
        GridView grid = activity.findViewById(R.id.gridView1);
        View cell = cell(activity, name);
        // The cell's centre in grid coordinates, since getLeft and getTop are relative to the grid
        // that receives the events.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down for the tap timeout plus the long-press timeout plus 100 ms of
        // looper time, so the long-press callback fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The lift reuses the down time so both events belong to one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle(activity);
    }

    private static void tap(Activity activity, String name) {
        GridView grid = activity.findViewById(R.id.gridView1);
        View cell = cell(activity, name);
        // In selection mode a plain item click toggles the cell's selection.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        settle(activity);
    }

    /** Drags the pager from right to left as a finger swipes to the next picture. */
    private static void swipeLeft(Activity activity, ViewPager pager) {
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The finger starts at 90% of the width and moves 10% per step over 8 steps, ending at
        // 10%. That 80% drag, with 10 ms between moves, carries the pager to the next page.
        float from = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 8; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from - step * pager.getWidth() * 0.1f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                from - 8 * pager.getWidth() * 0.1f, y, 0));
        settle(activity);
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one on screen: page
            // 1 sits at left = width when scrolled by one width.
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        // Reached only if the pager is mid-scroll or empty.
        throw new AssertionError("no page in view");
    }

    /** Opens Rename, types the name and saves. */
    private static void rename(Activity single, String name) {
        button(single, "Rename").performClick();
        // The rename dialog is the latest dialog shown; its text field and save button are found
        // by id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(name);
        dialog.findViewById(R.id.button2).performClick();
        settle(single);
    }

    /** The bottom bar button (an onClick layout) whose label is the text. */
    private static View button(Activity single, String label) {
        View bar = single.findViewById(R.id.menu_layout);
        ArrayList<View> found = new ArrayList<>();
        // Matches the label's TextView, and its parent is the clickable layout. Exactly one match
        // is required so a similar label cannot be clicked by mistake.
        bar.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return (View) found.get(0).getParent();
    }

    // ---- reading the screens and the vault ----

    /** The names shown in the grid's cells, in order. */
    private static List<String> names(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridView1);
        List<String> out = new ArrayList<>();
        // Without an adapter nothing has loaded yet, so the list is empty rather than failing.
        if (grid.getAdapter() != null) {
            // Only cells laid out on screen count, in grid order, so pictures scrolled off view
            // are not listed.
            for (int i = 0; i < grid.getChildCount(); i++) {
                out.add(text(grid.getChildAt(i), R.id.textView1));
            }
        }
        return out;
    }

    private static View cell(Activity activity, String name) {
        GridView grid = activity.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.textView1).equals(name)) {
                return grid.getChildAt(i);
            }
        }
        // The failure message lists what was shown, to make a missing cell easy to diagnose.
        throw new AssertionError(name + " not shown in " + names(activity));
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static List<String> sorted(String[] names) {
        // File.list order is unspecified, so the names are sorted naturally before comparing.
        List<String> out = new ArrayList<>(Arrays.asList(names));
        out.sort(null);
        return out;
    }

    /** The vault's image rows, oldest first, as their seven columns without the id. */
    private List<String[]> vaultRows() {
        List<String[]> rows = new ArrayList<>();
        // Oldest first by id, so rows line up with the order pictures were hidden.
        try (Cursor cursor = new VaultDatabase(app).getImagesByDateAsc()) {
            while (cursor.moveToNext()) {
                String[] row = new String[6];
                for (int i = 0; i < 6; i++) {
                    // Skips column 0, the id, and reads original path, vault path, PIN, key, extra
                    // and rotation by position.
                    row[i] = cursor.getString(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static byte[] decrypt(String key, File vaultFile) throws Exception {
        // The key column holds Base64 text and the vault file holds AppUtils.encrypt's
        // IV-plus-cipher layout, so both go straight into AppUtils.decrypt.
        return AppUtils.decrypt(Base64.decode(key, Base64.DEFAULT), FileUtils.readFileToByteArray(vaultFile));
    }

    /** A picture the vault cannot take stays put: nothing overwritten, no crash, no prompt to delete it by hand. */
    @Test
    public void aPictureTheVaultCannotTakeStaysWhereItWas() throws Exception {
        File phoneA = DevicePictures.add("DCIM/Camera", "a.jpg", 0xff0000);
        File phoneBare = DevicePictures.add("DCIM/Camera", "bare", 0x00ff00);
        byte[] phoneABytes = FileUtils.readFileToByteArray(phoneA);
        // A removable SD card with DCIM/a.jpg and a name without extension at its root; its tree is granted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDir(null), true);
        File card = new File(AppUtils.getSecondaryVaultPath(app)).getParentFile();
        File phone = android.os.Environment.getExternalStorageDirectory();
        // Points external storage at the card's parent for a moment so DevicePictures.add writes
        // under the card root. It is switched back to the phone root right after.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(card.getParentFile().toPath());
        File cardA = DevicePictures.add(card.getName() + "/DCIM", "a.jpg", 0x0000ff);
        File cardBare = DevicePictures.add(card.getName(), "bare", 0xffff00);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
        AppUtils.putStringPref(app, "pref_uri", "content://com.android.externalstorage.documents/tree/1234-5678%3A");
        MainActivity main = openApp();
        // Plain file writes to the card fail, as on most devices, so its pictures go to the phone's vault.
        FileUtils.deleteDirectory(new File(AppUtils.getSecondaryVaultPath(app)));

        Activity camera = openFolder(main, "Camera");
        longPress(camera, "a.jpg");
        tap(camera, "bare");
        camera.findViewById(R.id.hide).performClick();
        settle(camera);
        // Of a.jpg and bare, bare cannot be hidden, which is reported as a general failure. The
        // selection dialog is then closed, not left waiting.
        assertEquals(app.getString(R.string.something_happened), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(phoneBare.exists() && DevicePictures.listed(phoneBare));

        Activity cardDcim = openFolder(main, "DCIM");
        longPress(cardDcim, "a.jpg");
        cardDcim.findViewById(R.id.hide).performClick();
        settle(cardDcim);
        // The card's a.jpg would take vault name "a", already used by the phone's a.jpg, so it is
        // refused and stays listed.
        assertEquals(app.getString(R.string.file_name_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(cardA.exists() && DevicePictures.listed(cardA));
        assertEquals(1, vaultRows().size());
        // The phone's a.jpg reached the phone vault, and its bytes are untouched by the later
        // refused attempts.
        assertArrayEquals(phoneABytes, decrypt(vaultRows().get(0)[3], new File(AppUtils.getPrimaryVaultPath(), "a")));
        Activity single = openPicture(cardDcim, "a.jpg");
        button(single, "Hide").performClick();
        settle(single);
        // The single-view hide refuses the same clash the grid did.
        assertEquals(app.getString(R.string.file_name_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(cardA.exists() && vaultRows().size() == 1);
        assertArrayEquals(phoneABytes, decrypt(vaultRows().get(0)[3], new File(AppUtils.getPrimaryVaultPath(), "a")));

        Activity cardRoot = openFolder(main, card.getName());
        longPress(cardRoot, "bare");
        cardRoot.findViewById(R.id.hide).performClick();
        settle(cardRoot);
        // A card picture without an extension fails like the phone's one, leaving the file and its
        // MediaStore row.
        assertEquals(app.getString(R.string.something_happened), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(cardBare.exists() && DevicePictures.listed(cardBare));
    }

    /** While a sort order reloads the folder, the grid still shows and selects the pictures it had. */
    @Test
    public void aPictureCanBeSelectedWhileTheFolderReloads() {
        DevicePictures.add("DCIM/Camera", "a.jpg", 0xff0000);
        File b = DevicePictures.add("DCIM/Camera", "b.jpg", 0x00ff00);
        Activity images = openFolder(openApp(), "Camera");
        List<Runnable> loading = new ArrayList<>();
        // Holds background loads in a list, so the sort below starts a reload that has not run
        // yet.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        menu(images, R.id.sortActionNameNF);

        longPress(images, "b.jpg");
        // The long press still selects b.jpg in the grid's old contents while the reload is
        // pending.
        assertEquals(View.VISIBLE, cell(images, "b.jpg").findViewById(R.id.checkBox1).getVisibility());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Lets the held load run, then settle delivers its result to the grid.
        loading.forEach(Runnable::run);
        settle(images);
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), names(images));
        images.findViewById(R.id.hide).performClick();
        settle(images);
        // The selection made before the reload still hides b.jpg afterwards.
        assertFalse(b.exists());
        assertEquals(Arrays.asList("a.jpg"), names(images));
    }

    /** A reload of the folder list keeps the shown folders until it has them all, and closes every cursor it opens. */
    @Test
    public void folderListReloadKeepsShownFoldersUntilLoadedAndClosesItsCursors() {
        DevicePictures.add("Zoo", "m.jpg", 0xff0000);
        DevicePictures.add("Pictures/Alpha", "z.jpg", 0x00ff00);
        DevicePictures.add("Moss", "b.jpg", 0xffff00);
        // The live list of the current provider, so cursors opened by later queries appear in it
        // too.
        List<Cursor> opened = DevicePictures.queried();
        MainActivity main = openApp();
        assertEquals(Arrays.asList("Moss", "Alpha", "Zoo"), names(main));

        // The name sort's load has run in the background but not yet finished on the main thread
        // when the user taps Alpha: Alpha opens.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        assertTrue(shadowOf(main).clickMenuItem(R.id.sortActionNameNF));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The background half finishes, but its main-thread completion has not been delivered
        // because the looper is not idled before the tap.
        background.forEach(Runnable::run);
        GridView grid = main.findViewById(R.id.gridView1);
        View alpha = cell(main, "Alpha");
        grid.performItemClick(alpha, grid.getPositionForView(alpha), 0);
        assertEquals(new File(AppUtils.getPrimaryVaultPath()).getParent() + "/Pictures/Alpha",
                shadowOf(main).getNextStartedActivity().getStringExtra("PATH"));
        settle(main);
        // Once settled, the name A-Z order is shown.
        assertEquals(Arrays.asList("Alpha", "Moss", "Zoo"), names(main));

        menu(main, R.id.sortActionDateOF);
        menu(main, R.id.sortActionNameOF);
        assertEquals(Arrays.asList("Zoo", "Moss", "Alpha"), names(main));
        assertFalse(opened.isEmpty());
        // Every cursor the folder loads opened, across four loads, must have been closed.
        for (Cursor cursor : opened) {
            assertTrue(cursor.isClosed());
        }
    }
}
