package com.tools.devimagevault.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Fragment_Home_Images extends ScreenLockActivity {

    private String searchQuery = "";

    /**
     * What the grid shows, possibly narrowed by the search query. folderImagePaths holds the full
     * folder listing that filterImages starts from. This list is static, so onDestroy replaces it
     * to keep a later instance from seeing stale paths.
     */
    public static ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<String> folderImagePaths = new ArrayList<>();
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private String folderPath = "";
    private String internalVaultPath = "", externalVaultPath = "";
    private String vaultPassword = "";
    /**
     * Set only by OpenVaultTask. While null, HideImagesTask writes SD card images through plain
     * files; otherwise it goes through saveToVault. It is static, so onDestroy and
     * OpenVaultTask reset it.
     */
    public static DocumentFile vaultFolder = null;
    private VaultDatabase vaultDatabase;
    private RelativeLayout tutorialLayout;
    private GridView gridView;
    private ProgressBar progressBar;
    private ActionMode actionMode;
    private MenuItem increaseColumnItem, reduceColumnItem;
    private AdView adView;

    //Overriding the base method on Back Pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //Overriding the base method onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // setTheme must run before setContentView for the theme to apply to the inflated views.
        applyTheme();

        setContentView(R.layout.fragment_home_images);

        //Get the path passed from Activity
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            folderPath = bundle.getString("PATH");
        }

        //Set the title and enable the show back arrow
        if (getSupportActionBar() != null) {
            // The title is the last path segment; if no PATH extra was passed, folderPath stays
            // empty and so does the title.
            setTitle(folderPath.subSequence(folderPath.lastIndexOf("/") + 1, folderPath.length()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Initialize the instances
        vaultDatabase = new VaultDatabase(this);
        tutorialLayout = findViewById(R.id.LongPressTutorial);
        gridView = findViewById(R.id.gridView1);
        progressBar = findViewById(R.id.progressBar1);
        internalVaultPath = AppUtils.getPrimaryVaultPath();
        externalVaultPath = AppUtils.getSecondaryVaultPath(this);

        updateColumnWidth();

        //Get the created choice in multiple choice mode
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new MultiChoiceListener());

        // Stored with each vault entry that HideImagesTask records.
        vaultPassword = AppUtils.getStringPref(this, "pref_login_pass", "");

        //If the key is not empty
        if (!AppUtils.getStringPref(this, "pref_uri", "").equals("")) {
            //Open the vault document
            new OpenVaultTask().execute();
        }

        //Bind the button got it
        Button buttonGotIt = findViewById(R.id.buttonGotIt);
        buttonGotIt.getBackground().setColorFilter(AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        buttonGotIt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //Mark the tutorial as seen and hide the tutorial view
                AppUtils.putStringPref(Fragment_Home_Images.this, "pref_tutorial_seen", "YES");
                tutorialLayout.setVisibility(View.GONE);
            }
        });

        //Set the tap gesture to open the single image view
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intentShowSingle = new Intent(Fragment_Home_Images.this, Fragment_Home_Images_Single.class);
                // The position indexes the current, possibly filtered, imagePaths list.
                intentShowSingle.putExtra("POSITION", position);
                startActivity(intentShowSingle);
            }
        });

        adView = findViewById(R.id.adView);

        // Ads load only when allowed and no pro purchase has been stored.
        if (AppUtils.canShowAds(this)) {
            if (AppUtils.getStoredString(this, "pref_pro_app_purchased", "").equals(""))
                loadAd();
        }
    }

    //Overriding base method on Options item selected
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            // Sort values 0 to 3 match the query orders in LoadImagesTask. onResume is called to
            // rerun that task with the new order.
            case R.id.sortActionDateNF:
                AppUtils.putIntPref(this, "pref_folder_sort_by", 0);
                onResume();
                return true;

            case R.id.sortActionDateOF:
                AppUtils.putIntPref(this, "pref_folder_sort_by", 1);
                onResume();
                return true;

            case R.id.sortActionNameNF:
                AppUtils.putIntPref(this, "pref_folder_sort_by", 2);
                onResume();
                return true;

            case R.id.sortActionNameOF:
                AppUtils.putIntPref(this, "pref_folder_sort_by", 3);
                onResume();
                return true;

            case android.R.id.home:
                //Close the activity if back is pressed
                onBackPressed();
                return true;

            // The column count stays within 1 to 20, default 3. The reduce item hides at 1, and
            // going from 20 down to 19 shows the increase item again.
            case R.id.actionReduceColumnCount:

                //Get the current count, reduce 1 and set it
                int currentFileColumnCountDown = AppUtils.getIntPref(Fragment_Home_Images.this, "pref_files_column_count", 3);
                currentFileColumnCountDown -= 1;
                AppUtils.putIntPref(Fragment_Home_Images.this, "pref_files_column_count", currentFileColumnCountDown);
                updateColumnWidth();

                //Enable or disable the increase or decrease item
                if (currentFileColumnCountDown == 1) {
                    reduceColumnItem.setVisible(false);
                }
                if (currentFileColumnCountDown == 19) {
                    increaseColumnItem.setVisible(true);
                }

                return true;

            // Mirrors the reduce case: the increase item hides at 20, and leaving 1 shows the
            // reduce item again.
            case R.id.actionIncreaseColumnCount:

                //Get the current count, increase 1 and set it
                int currentFileColumnCountUp = AppUtils.getIntPref(Fragment_Home_Images.this, "pref_files_column_count", 3);
                currentFileColumnCountUp += 1;
                AppUtils.putIntPref(Fragment_Home_Images.this, "pref_files_column_count", currentFileColumnCountUp);
                updateColumnWidth();

                //Enable or disable the increase or decrease item
                if (currentFileColumnCountUp == 20) {
                    increaseColumnItem.setVisible(false);
                }
                if (currentFileColumnCountUp == 2) {
                    reduceColumnItem.setVisible(true);
                }

                return true;

            default:
                return false;
        }
    }

    //Overriding base method onCreateOptions menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the column count menu, get the reduce and increase items
        getMenuInflater().inflate(R.menu.menu_column_count, menu);
        reduceColumnItem = menu.findItem(R.id.actionReduceColumnCount);
        increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCount);

        //Get the current column count
        int currentColumnCount = AppUtils.getIntPref(Fragment_Home_Images.this, "pref_files_column_count", 3);

        //Show and hide the menu item based on current column count
        if (currentColumnCount == 1) {
            reduceColumnItem.setVisible(false);
        }
        if (currentColumnCount == 20) {
            increaseColumnItem.setVisible(false);
        }

        MenuItem searchItem = menu.findItem(R.id.actionSearch);

        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Kept so LoadImagesTask can reapply the filter after each reload.
                searchQuery = query;

                filterImages(searchQuery);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

        return true;
    }

    //Handle the destroy method of this activity
    @Override
    public void onDestroy() {
        // Resets the static state so a later instance starts with no paths and no vault folder.
        imagePaths = new ArrayList<>();
        vaultFolder = null;

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    //Resume the activity on return
    @Override
    public void onResume() {
        // Reloads on every resume, so returning from the single view or picking a sort order
        // refreshes the grid.
        new LoadImagesTask().execute();

        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    //Method to filter the images inside the vault with search key
    private void filterImages(String searchQuery) {
        // Matches on the file name only, ignoring case, so the folder part of the path never
        // matches. An empty query keeps every image. Example: "img" matches ".../IMG_01.jpg".
        imagePaths = new ArrayList<>();
        for (int i = 0; i < folderImagePaths.size(); i++) {
            String fileName = folderImagePaths.get(i).substring(folderImagePaths.get(i).lastIndexOf("/") + 1);
            if (fileName.toLowerCase().contains(searchQuery.toLowerCase())) {
                imagePaths.add(folderImagePaths.get(i));
            }
        }
        // The adapter reads the static imagePaths field on every call, so replacing the list and
        // notifying is enough.
        imageAdapter.notifyDataSetChanged();
    }

    //Pause the activity on temporary close
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    private int thumbnailSize = 100;

    //Method to update the width of column based on current device width
    private void updateColumnWidth() {

        //Get the column count from the shared preference
        int currentFileColumnCount = AppUtils.getIntPref(Fragment_Home_Images.this, "pref_files_column_count", 3);

        //Get the current screen width, reduce the spacing and divide it by the column count
        int screenWidth = ApplicationOwnGallery.displaySize.x - (currentFileColumnCount + 1) * ApplicationOwnGallery.dpToPx(1);
        thumbnailSize = screenWidth / currentFileColumnCount;

        //Set the column width
        gridView.setColumnWidth(thumbnailSize);
    }

    //Multi choice listener class
    private class MultiChoiceListener implements GridView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            //Check the clicked items
            if (checked) {
                // Selection is kept as paths, not positions, so the adapter can mark cells by
                // path.
                selectedPaths.add(imagePaths.get(position));
            } else {
                selectedPaths.remove(imagePaths.get(position));
            }

            //Update the images selected
            imageAdapter.notifyDataSetChanged();

            //Set the title accordingly
            int checkedCount = gridView.getCheckedItemCount();
            String title = null;
            // A null subtitle clears it when nothing is checked.
            switch (checkedCount) {
                case 0:
                    title = null;
                    break;
                case 1:
                    title = "1 " + getResources().getString(R.string.item_selected);
                    break;
                default:
                    title = "" + checkedCount + " " + getResources().getString(R.string.items_selected);
                    break;
            }
            mode.setSubtitle(title);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            //Inflate the menu for the contextual view
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.hide, menu);
            mode.setTitle(getResources().getString(R.string.select_items));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the action menu unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.hide) {

                // Kept so HideImagesTask can end the mode once the work is done.
                actionMode = mode;

                //Run a AsyncTask to hide the selected files
                new HideImagesTask().execute();

                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            //Clear the selection
            selectedPaths.clear();
            imageAdapter.notifyDataSetChanged();
        }
    }

    //A custom base adapter class for the grid view object
    private BaseAdapter imageAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class ViewHolder {
            ImageView selectedOverlay;
            ImageView checkBox;
            ImageView thumbnail;
            TextView pathText;
            TextView nameText;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;

            if (convertView == null) {

                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(Fragment_Home_Images.this).inflate(R.layout.fragment_home_images_list_items_images, parent, false);

                viewHolder.selectedOverlay = convertView.findViewById(R.id.imageView2);
                viewHolder.checkBox = convertView.findViewById(R.id.checkBox1);
                viewHolder.thumbnail = convertView.findViewById(R.id.imageView1);
                viewHolder.pathText = convertView.findViewById(R.id.textViewPaths);
                viewHolder.nameText = convertView.findViewById(R.id.textView1);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //Adjust the grid view width and height based on column count and column width. Square conversion is done here
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            convertView.setLayoutParams(layoutParams);

            //Display the grid view element - a custom grid item with a thumbnail, name, path and selected tick
            try {

                //If the selected path list contains the image, then show the selected view
                if (selectedPaths.contains(imagePaths.get(position))) {
                    viewHolder.selectedOverlay.setVisibility(View.VISIBLE);
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selectedOverlay.setVisibility(View.GONE);
                    viewHolder.checkBox.setVisibility(View.GONE);
                }

                //Get the file name from the whole path
                String fullPath = imagePaths.get(position);
                String displayName = fullPath.substring(fullPath.lastIndexOf("/") + 1);

                //Set the file name
                viewHolder.nameText.setText(displayName);

                //Set the file path to the text view (full path)
                viewHolder.pathText.setText(imagePaths.get(position));

                RequestCreator requestCreator = Picasso.get()
                        .load(new File(imagePaths.get(position)));

                requestCreator.placeholder(R.drawable.grey2);
                requestCreator.resize(256, 256);
                requestCreator.centerCrop();

                // Picasso loads off the main thread, and into() replaces any earlier request on
                // this recycled ImageView.
                requestCreator.into(viewHolder.thumbnail);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

    };

    //AsyncTask to get list of images for particular folder
    private class LoadImagesTask extends AsyncTask<String, String, String> {

        int sortOrder = 0;
        int firstVisiblePosition = 0;
        // Fresh lists for each reload, filled in the background and swapped in by onPostExecute,
        // so the grid never reads a list that is being filled.
        ArrayList<String> loadedPaths = new ArrayList<>();
        ArrayList<String> loadedFolderPaths = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            firstVisiblePosition = gridView.getFirstVisiblePosition();
            sortOrder = AppUtils.getIntPref(Fragment_Home_Images.this, "pref_folder_sort_by", 0);
        }

        @Override
        protected String doInBackground(String... arg0) {

            //Get the content resolver
            ContentResolver cr = getContentResolver();

            //Select the required fields of images from media store
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED
            };

            //Create the cursor to read images from media store with filtering
            Cursor cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Media.DATA + " LIKE ?",
                    new String[]{"%" + folderPath + "%"},
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            //Sort by date modified, oldest first
            if (sortOrder == 1) {
                if (cursor != null) cursor.close();
                cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA + " LIKE ?",
                        new String[]{"%" + folderPath + "%"},
                        MediaStore.Images.Media.DATE_MODIFIED + " ASC");
            }

            if (sortOrder == 2) {
                if (cursor != null) cursor.close();
                cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA + " LIKE ?",
                        new String[]{"%" + folderPath + "%"},
                        MediaStore.Images.Media.TITLE + " COLLATE NOCASE ASC");
            }

            if (sortOrder == 3) {
                if (cursor != null) cursor.close();
                cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA + " LIKE ?",
                        new String[]{"%" + folderPath + "%"},
                        MediaStore.Images.Media.TITLE + " COLLATE NOCASE DESC");
            }

            //If the cursor reading is not null
            if (cursor != null) {
                //If rows are returned
                if (cursor.moveToFirst()) {

                    //Loop through the result set
                    do {
                        //Get the image path and add it to the list
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                        //Get the path relative to the folder
                        String subPath = path.replace(folderPath + "/", "");

                        //If the file path does not contains the sub string again for the second time
                        //Then only add to the list - This is for filtering and avoiding sub folders
                        if (path.contains(folderPath) && !subPath.contains("/")) {
                            //Add the image to list
                            loadedPaths.add(path);
                            loadedFolderPaths.add(path);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String unused) {

            imagePaths = loadedPaths;
            folderImagePaths = loadedFolderPaths;

            // An empty folder closes the screen; this also happens after every image in it has
            // been hidden.
            if (imagePaths.size() == 0) {
                onBackPressed();
            }

            //Load the images from the array list
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(imageAdapter);
            } else {
                imageAdapter.notifyDataSetChanged();
            }

            // The saved query is reapplied after each reload, so a sort change or return from the
            // single view keeps the filtered view.
            if (!searchQuery.equals("")) {
                filterImages(searchQuery);
            }

            //Set the first visible position
            gridView.setSelection(firstVisiblePosition);

            progressBar.setVisibility(View.GONE);

            // The tutorial keeps showing until the Got it button stores pref_tutorial_seen.
            if (AppUtils.getStringPref(Fragment_Home_Images.this, "pref_tutorial_seen", "").equals("")) {
                tutorialLayout.setVisibility(View.VISIBLE);
            } else {
                tutorialLayout.setVisibility(View.GONE);
            }
        }

    }

    //Async task to hide the selected images
    private class HideImagesTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(Fragment_Home_Images.this);

            //Set the message
            String message = getString(R.string.encrypting) + " " + 0 + " " + getString(R.string.of) + " " +
                    selectedPaths.size() + " images";

            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        boolean needsManualDelete = false;
        // Paths hidden in the background; onPostExecute takes them out of the lists on the UI
        // thread.
        ArrayList<String> hiddenPaths = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... arg0) {

            //Set the progress
            int totalProgressCount = selectedPaths.size();
            for (int i = 0; i < totalProgressCount; i++) {
                // Progress is 1-based, so the first file reads "1 of N" while it is being
                // processed.
                publishProgress(i + 1);

                //Copy the file to the vault path
                File sourceLocation = null;
                File targetLocation = null;

                boolean copied = false;
                boolean deleted = false;

                byte[] imageBytes = null;
                byte[] thumbnailBytes = null;

                //Get the file name from the whole path
                String fullPath = selectedPaths.get(i);
                String displayName = fullPath.substring(fullPath.lastIndexOf("/") + 1);

                //If the image is on the primary external storage
                if (selectedPaths.get(i).contains(Environment.getExternalStorageDirectory() + "")) {

                    sourceLocation = new File(selectedPaths.get(i));
                    // targetLocation keeps the extension and is what the database records. The two
                    // files written below are named without it: "a.jpg" becomes "a" plus
                    // "a_thumb".
                    targetLocation = new File(internalVaultPath + "/" + displayName);

                    if (new File(internalVaultPath + "/" + displayName.replaceAll("\\.[^.]*$", "")).exists()) {
                        showToast(getString(R.string.file_name_already_exists));
                        continue;
                    }

                    String encodedKey = "";
                    boolean success = true;

                    String rotation = "";
                    byte[] encryptionKey = AppUtils.getSecretKey();
                    encodedKey = Base64.encodeToString(encryptionKey, Base64.DEFAULT);

                    byte[] thumbnail = compressImage(selectedPaths.get(i));

                    try {
                        //Add to vault and remove from filesystem
                        rotation = AppUtils.getRotation(selectedPaths.get(i));

                        byte[] encryptedImage = AppUtils.encrypt(encryptionKey, FileUtils.readFileToByteArray(sourceLocation));
                        byte[] dataThumb = AppUtils.encrypt(encryptionKey, thumbnail);

                        // A display name without a dot makes lastIndexOf return -1, so substring
                        // throws. The catch below then turns that into a failed entry and nothing
                        // is recorded.
                        AppUtils.writeFile(
                                new File(
                                        internalVaultPath
                                                + "/"
                                                + displayName.substring(0, displayName.lastIndexOf("."))
                                                + "_thumb"),
                                dataThumb);

                        AppUtils.writeFile(
                                new File(
                                        internalVaultPath
                                                + "/"
                                                + displayName.substring(0, displayName.lastIndexOf("."))),
                                encryptedImage);

                        //Delete the original file
                        deleted = sourceLocation.delete();

                        Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                    }

                    // The database entry and media store removal happen only when the block above
                    // finished without an exception.
                    if (success) {
                        //Import to the database for future reference
                        vaultDatabase.insertImage(sourceLocation.toString(), targetLocation.toString(), vaultPassword, encodedKey, "", rotation);

                        //Delete the entry from the Content Resolver
                        AppUtils.updateMediaStore(getContentResolver(), Fragment_Home_Images.this, sourceLocation.toString(), true);
                        hiddenPaths.add(selectedPaths.get(i));
                    } else {
                        showToast(getString(R.string.something_happened));
                    }

                    // Any file stored in the vault whose original could not be deleted makes
                    // onPostExecute ask the user to remove originals by hand.
                    if (success && !deleted) {
                        needsManualDelete = true;
                    }

                } else {

                    //If the image resides on the SD card
                    sourceLocation = new File(selectedPaths.get(i));
                    targetLocation = new File(externalVaultPath + "/" + displayName);

                    if (new File(externalVaultPath + "/" + displayName.replaceAll("\\.[^.]*$", "")).exists()) {
                        showToast(getString(R.string.file_name_already_exists));
                        continue;
                    }

                    String encodedKey = "";
                    boolean success = true;

                    String rotation = "";
                    byte[] encryptionKey = AppUtils.getSecretKey();
                    encodedKey = Base64.encodeToString(encryptionKey, Base64.DEFAULT);

                    imageBytes = new byte[(int) sourceLocation.length()];
                    thumbnailBytes = compressImage(selectedPaths.get(i));

                    try {
                        //Read and encrypt the image and its thumbnail
                        rotation = AppUtils.getRotation(selectedPaths.get(i));
                        imageBytes = FileUtils.readFileToByteArray(sourceLocation);
                        imageBytes = AppUtils.encrypt(encryptionKey, imageBytes);
                        thumbnailBytes = AppUtils.encrypt(encryptionKey, thumbnailBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.something_happened));
                        continue;
                    }

                    // With no vault document folder open, the SD card copy goes through plain file
                    // writes to externalVaultPath. If that throws, the internal vault path below
                    // is used instead, unless a file of that name is already there.
                    if (vaultFolder == null) {
                        try {
                            //Add to vault and remove from filesystem
                            sourceLocation = new File(selectedPaths.get(i));
                            targetLocation = new File(externalVaultPath + "/" + displayName);

                            AppUtils.writeFile(new File(externalVaultPath + "/" + displayName.substring(0, displayName.lastIndexOf(".")) + "_thumb"), thumbnailBytes);
                            AppUtils.writeFile(new File(externalVaultPath + "/" + displayName.substring(0, displayName.lastIndexOf("."))), imageBytes);

                            deleted = sourceLocation.delete();

                            Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));

                            success = true;
                        } catch (Exception e) {
                            success = false;
                            deleted = false;
                            e.printStackTrace();
                        }

                        if (success && !deleted) {
                            needsManualDelete = true;
                        }

                        if (success) {
                            //Import to the database for future reference
                            vaultDatabase.insertImage(sourceLocation.toString(), targetLocation.toString(), vaultPassword, encodedKey, "", rotation);

                            //Delete the entry from the Content Resolver
                            AppUtils.updateMediaStore(getContentResolver(), Fragment_Home_Images.this, sourceLocation.toString(), true);
                            hiddenPaths.add(selectedPaths.get(i));
                        } else if (new File(internalVaultPath + "/" + displayName.replaceAll("\\.[^.]*$", "")).exists()) {
                            showToast(getString(R.string.file_name_already_exists));
                        } else {
                            //Fall back to the internal vault path
                            try {
                                sourceLocation = new File(selectedPaths.get(i));
                                targetLocation = new File(internalVaultPath + "/" + displayName);

                                AppUtils.writeFile(new File(internalVaultPath + "/" + displayName.substring(0, displayName.lastIndexOf(".")) + "_thumb"), thumbnailBytes);
                                AppUtils.writeFile(new File(internalVaultPath + "/" + displayName.substring(0, displayName.lastIndexOf("."))), imageBytes);

                                deleted = sourceLocation.delete();
                                copied = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Log.d("DESTINATION FILE COPY: ", String.valueOf(copied));
                            Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));

                            if (copied) {
                                // In this fallback the recorded source is a fixed name under
                                // primary external storage plus "/Image Vault/", not the original
                                // SD card path.
                                vaultDatabase.insertImage(
                                        Environment.getExternalStorageDirectory() + "/Image Vault/" + displayName,
                                        targetLocation.toString(),
                                        vaultPassword,
                                        encodedKey,
                                        "",
                                        rotation);

                                //Delete the entry from the Content Resolver
                                AppUtils.updateMediaStore(getContentResolver(), Fragment_Home_Images.this, sourceLocation.toString(), true);
                                hiddenPaths.add(selectedPaths.get(i));
                            }

                            if (copied && !deleted) {
                                needsManualDelete = true;
                            }
                        }
                    } else {

                        sourceLocation = new File(selectedPaths.get(i));
                        targetLocation = new File(externalVaultPath + "/" + displayName);

                        //Write the encrypted thumbnail and image into the vault document folder; a
                        //name without a dot fails here as it does in the file writes above
                        DocumentFile documentFile = vaultFolder.findFile(displayName);
                        copied = displayName.contains(".") && AppUtils.saveToVault(Fragment_Home_Images.this, getContentResolver(), thumbnailBytes, displayName.substring(0, displayName.lastIndexOf(".")) + "_thumb");

                        if (copied) {
                            copied = AppUtils.saveToVault(Fragment_Home_Images.this, getContentResolver(), imageBytes, displayName.substring(0, displayName.lastIndexOf(".")));
                        }

                        if (copied && documentFile != null) {
                            deleted = documentFile.delete();
                        } else {
                            deleted = false;
                        }

                        Log.d("DESTINATION FILE COPY: ", String.valueOf(copied));
                        Log.d("SOURCE FILE DELETE: ", String.valueOf(deleted));

                        // Once the writes succeed, the database, media store and list entries
                        // are updated even when documentFile is null; the database entry then
                        // stores an empty document Uri.
                        if (copied) {
                            vaultDatabase.insertImage(
                                    sourceLocation.toString(),
                                    targetLocation.toString(),
                                    vaultPassword,
                                    encodedKey,
                                    documentFile != null ? documentFile.getUri().toString() : "",
                                    rotation);

                            //Delete the entry from the Content Resolver
                            AppUtils.updateMediaStore(getContentResolver(), Fragment_Home_Images.this, sourceLocation.toString(), true);
                            hiddenPaths.add(selectedPaths.get(i));
                        } else {
                            showToast(getString(R.string.something_happened));
                        }

                        if (copied && !deleted) {
                            needsManualDelete = true;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            //Set the message
            String message = getString(R.string.encrypting) + " " + values[0] + " " + getString(R.string.of) + " " + selectedPaths.size() + " images";
            progressDialog.setMessage(message);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The lists the grid reads change here, on the UI thread, after the last progress
            // update has read the selection.
            imagePaths.removeAll(hiddenPaths);
            folderImagePaths.removeAll(hiddenPaths);
            //Clear the list
            selectedPaths.clear();

            // Finishing the mode runs onDestroyActionMode, which refreshes the grid.
            progressDialog.dismiss();
            actionMode.finish();

            // When every image was hidden, the user is told the folder is empty and the screen
            // closes.
            if (imagePaths.size() == 0) {
                //Show the message
                AppUtils.showToast(Fragment_Home_Images.this, getString(R.string.no_images_found_in)
                        + " "
                        + folderPath.substring(folderPath.lastIndexOf("/") + 1));
                onBackPressed();
            }

            if (needsManualDelete) {
                try {
                    new AlertDialog.Builder(Fragment_Home_Images.this)
                            .setTitle(getString(R.string.delete_files_manually))
                            .setMessage(getString(R.string.delete_files_manually_description))
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(unused);
        }

    }

    /**
     * Scales the image to AppUtils.THUMBNAIL_SIZE while keeping the aspect ratio, then encodes it
     * as JPEG at quality 100. Example: a 4000 x 3000 image and a height of 300 give a width of
     * 400. Returns null if any step throws, including when the file cannot be decoded and bitmap
     * is null.
     */
    private byte[] compressImage(String path) {
        byte[] image = null;

        try {
            File file = new File(path);
            FileInputStream fileInputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();

            //New scaled dimension
            float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
            int height = AppUtils.THUMBNAIL_SIZE;
            int width = (int) (height * aspectRatio);

            //Resize the original image
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            image = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    //Open the vault and preserve it for further access
    private class OpenVaultTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Fragment_Home_Images.this, "", getResources().getString(R.string.please_wait));
            // Cleared first so a folder opened for an earlier path is never reused for this one.
            vaultFolder = null;
        }

        @Override
        protected String doInBackground(String... arg0) {

            if (folderPath.equals(externalVaultPath.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME, ""))) {
                DocumentFile file = openVaultDocument();
                vaultFolder = file;
            } else if (folderPath.contains(internalVaultPath.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME, ""))) {
                //Do nothing in this case
            } else {
                DocumentFile file = AppUtils.findDocumentFolder(Fragment_Home_Images.this, folderPath, openVaultDocument());
                vaultFolder = file;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String unused) {
            progressDialog.dismiss();
        }
    }

    //Method to open the vault folder in the sdcard from the file container or document tree
    private DocumentFile openVaultDocument() {
        //Get the file based on the selected path
        DocumentFile file = DocumentFile.fromTreeUri(Fragment_Home_Images.this, Uri.parse(AppUtils.getStringPref(Fragment_Home_Images.this, "pref_uri", "")));
        return file;
    }

    //Method to apply the theme to this activity - everything
    private void applyTheme() {
        // Values 0 to 23 pick a theme; any other value keeps the theme the activity already has.
        int selectedColor = AppUtils.getIntPref(Fragment_Home_Images.this, "pref_selected_app_color_number", 0);

        if (selectedColor == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedColor == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedColor == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedColor == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedColor == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedColor == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedColor == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedColor == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedColor == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedColor == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedColor == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedColor == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedColor == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedColor == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedColor == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedColor == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedColor == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedColor == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedColor == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedColor == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedColor == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedColor == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedColor == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (selectedColor == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }

    //Show toast in UI thread
    private void showToast(final String message) {
        // Called from HideImagesTask.doInBackground, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(Fragment_Home_Images.this, message);
            }
        });
    }

    //Load a banner ad and show it once it is loaded
    private void loadAd() {

        AdRequest adTargeting = new AdRequest.Builder().build();

        // The banner becomes visible only once a load succeeds.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adTargeting);
    }

}
