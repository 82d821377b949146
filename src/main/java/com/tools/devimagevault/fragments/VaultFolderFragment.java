/*
 * Shows the images stored in an encrypted vault grouped by their original folders, as a grid of
 * folder cells, and lets the user photograph a new image straight into the vault. Each time the
 * fragment resumes, LoadFoldersTask reads the image records from VaultDatabase, keeps those tied
 * to the current login password whose encrypted files still exist, and folds them into one entry
 * per folder for the grid adapter. Search, sort and column-count menu actions rebuild or reorder
 * that folder data, or resize its cells. The camera path runs through a permission check, the
 * camera intent and onActivityResult, then hands the shared imageFile to EncryptImageTask, which
 * writes the encrypted image and thumbnail and records them in the database.
 */
package com.tools.devimagevault.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tools.devimagevault.R;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Fragment holding three groups of index-aligned lists: per-image data loaded from the database,
 * the folder entries the grid shows, and a full copy of those folder entries that search filters
 * from.
 */
public class VaultFolderFragment extends Fragment {
    private MenuItem reduceColumnItem;
    private MenuItem increaseColumnItem;
    private VaultDatabase database;
    private GridView gridView;
    private ProgressBar progressBar;
    private LinearLayout noImagesLayout;
    private ImageView noImagesImage;
    private TextView noImagesText;
    private SearchView searchView;
    /**
     * Per-image lists filled by LoadFoldersTask; entry i of originalPaths, vaultPaths,
     * encryptionKeys and rotationValues all describe the same image.
     */
    private ArrayList<String> originalPaths = new ArrayList<>();
    private ArrayList<String> vaultPaths = new ArrayList<>();
    private ArrayList<String> encryptionKeys = new ArrayList<>();
    private ArrayList<String> rotationValues = new ArrayList<>();
    /**
     * Folder entries the adapter and the click listener read; entry i of each of these five lists
     * belongs to the same folder and they must stay the same length.
     */
    private ArrayList<String> folderPaths = new ArrayList<>();
    private ArrayList<String> folderNames = new ArrayList<>();
    private ArrayList<String> filePaths = new ArrayList<>();
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> rotations = new ArrayList<>();
    /**
     * Full set of folder entries in display order, kept so that filterFolders can rebuild the
     * shown lists after a search.
     */
    private ArrayList<String> folderPathsAll = new ArrayList<>();
    private ArrayList<String> folderNamesAll = new ArrayList<>();
    private ArrayList<String> filePathsAll = new ArrayList<>();
    private ArrayList<String> keysAll = new ArrayList<>();
    private ArrayList<String> rotationsAll = new ArrayList<>();
    /**
     * Folder path used to mark matching cells with a check icon; set from AppUtils when the view
     * is created.
     */
    private String vaultPath = "";
    /**
     * Only database rows whose password column equals this value are loaded, and new images are
     * stored with it.
     */
    private String loginPass = "";
    /**
     * Request code the camera intent is started with and that onActivityResult matches.
     */
    private int cameraRequestCode = 114;
    /**
     * Target file for the current camera shot, shared by launchCamera, onActivityResult and
     * EncryptImageTask.
     */
    private File imageFile;
    /**
     * Width and height in pixels of each square grid cell, computed by updateColumnWidth.
     */
    private int thumbnailSize;
    private AdView adView;
    /**
     * Grid adapter whose row count is the size of folderNames; items are addressed by position
     * only, which is why getItem and getItemId return placeholders.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New cells inflate the layout once and cache their child views in a ViewHolder tag;
            // recycled cells reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_home_list_items_folders, parent, false);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);
                holder.thumbnail = convertView.findViewById(R.id.imageView1);
                holder.pathText = convertView.findViewById(R.id.textViewPaths);
                holder.nameText = convertView.findViewById(R.id.textView1);
                holder.countText = convertView.findViewById(R.id.textViewcount);
                holder.checkIcon = convertView.findViewById(R.id.ImageView01);
                holder.checkIcon.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorWhite));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every cell is forced to a square of thumbnailSize so column changes take effect when
            // the grid redraws.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            convertView.setLayoutParams(layoutParams);

            holder.checkBox.setVisibility(View.GONE);

            try {
                holder.pathText.setText(folderPaths.get(position));
                holder.nameText.setText(folderNames.get(position));
                // The count is recomputed by scanning all loaded images each time the cell is
                // bound.
                holder.countText.setText(countFilesInFolder(folderPaths.get(position)));
                String filePath = filePaths.get(position);
                // Thumbnails sit next to the encrypted image with the extension replaced by
                // "_thumb"; for example "/vault/IMG_1.jpg" gives "/vault/IMG_1_thumb".
                String thumbPath = filePath.substring(0, filePath.lastIndexOf(".")) + "_thumb";
                // The stored key is Base64 text; it decrypts this folder's thumbnail file.
                byte[] key = Base64.decode(keys.get(position), Base64.DEFAULT);
                try {
                    byte[] bytes = AppUtils.decrypt(key, FileUtils.readFileToByteArray(new File(thumbPath)));
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // A rotation value other than 0 degrees rotates the decoded thumbnail by that
                    // amount before it is shown.
                    if (Integer.parseInt(rotations.get(position)) != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(Integer.parseInt(rotations.get(position)));
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
                    }
                    holder.thumbnail.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When a vault path is set, cells whose folder path contains that path's parent
                // directory show the check icon; with no vault path the icon's visibility is left
                // as it was.
                if (!vaultPath.equals("")) {
                    if (folderPaths.get(position).contains(vaultPath.subSequence(0, vaultPath.lastIndexOf("/")))) {
                        holder.checkIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkIcon.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView checkBox;
            ImageView thumbnail;
            TextView pathText;
            TextView nameText;
            TextView countText;
            ImageView checkIcon;
        }
    };

    /**
     * Builds a file name from "IMG_" and the current time down to milliseconds, for example
     * IMG_20240101093015123.jpg, under the app-named folder in external storage, and asks the
     * camera app to write the photo there through a FileProvider URI.
     */
    private void launchCamera() {
        String imageFileName = "IMG_";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.ENGLISH);
        imageFileName = imageFileName + sdf.format(new Date());
        imageFile = new File(Environment.getExternalStorageDirectory() + "/" +
                getString(R.string.app_name) + "/" + imageFileName + ".jpg");
        Uri imageUri = FileProvider.getUriForFile(requireActivity(),
                "com.tools.devimagevault.provider", imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The result comes back in onActivityResult with cameraRequestCode.
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Launches the camera at once when the permission is already held; otherwise the request
     * result decides in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        // Code 112 is matched in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 112);
        } else {
            launchCamera();
        }
    }

    /**
     * Closes an open search view so the query box does not stay expanded after navigation or a
     * reload; errors from the view are only logged.
     */
    private void collapseSearch() {
        try {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts loaded images whose parent directory equals the given path exactly, so images in
     * subfolders are not included; for example "/a/b/c.jpg" counts toward "/a/b" but not "/a".
     * Returns the count as text for a TextView.
     */
    private String countFilesInFolder(String path) {
        int count = 0;
        for (int i = 0; i < originalPaths.size(); i++) {
            String imagePath = originalPaths.get(i);
            String folderPath = imagePath.substring(0, imagePath.lastIndexOf("/"));
            if (folderPath.equals(path)) {
                count++;
            }
        }
        return count + "";
    }

    /**
     * The banner stays hidden until an ad has loaded, when the listener makes it visible.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Rebuilds the five shown folder lists from the full copies, keeping entries whose name
     * contains the query ignoring case; an empty query keeps every folder. The lists are replaced,
     * not cleared, so order follows the full copy.
     */
    private void filterFolders(String query) {
        folderPaths = new ArrayList<>();
        folderNames = new ArrayList<>();
        filePaths = new ArrayList<>();
        keys = new ArrayList<>();
        rotations = new ArrayList<>();
        for (int i = 0; i < folderNamesAll.size(); i++) {
            String name = folderNamesAll.get(i);
            if (name.toLowerCase().contains(query.toLowerCase())) {
                folderNames.add(folderNamesAll.get(i));
                folderPaths.add(folderPathsAll.get(i));
                filePaths.add(filePathsAll.get(i));
                keys.add(keysAll.get(i));
                rotations.add(rotationsAll.get(i));
            }
        }
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the screen width among the columns after leaving one spacing gap on each side of
     * every column; for example 1080 pixels wide, 3 columns and a 3-pixel gap give (1080 - 4 * 3)
     * / 3 = 356 pixels per cell.
     */
    private void updateColumnWidth() {
        // Column count comes from preferences with 2 as the default; the menu keeps it between 1
        // and 20.
        int columnCount = AppUtils.getIntPref(requireActivity(),
                "pref_folder_column_count", 2);
        int totalSpace = ApplicationOwnGallery.displaySize.x; // Screen width
        int columnSpacing = ApplicationOwnGallery.dpToPx(1.0f);
        thumbnailSize = (totalSpace - ((columnCount + 1) * columnSpacing)) / columnCount;
        gridView.setColumnWidth(thumbnailSize);
    }

    /**
     * Sorts folders by name, ascending, or descending when sortOrder is 3, and reorders the other
     * four lists to match so the index alignment holds.
     */
    private void sortFolders(int sortOrder) {
        List<String> sortedNames = new ArrayList<>(folderNames);
        List<String> sortedPaths = new ArrayList<>();
        List<String> sortedFilePaths = new ArrayList<>();
        List<String> sortedKeys = new ArrayList<>();
        List<String> sortedRotations = new ArrayList<>();
        Collections.sort(sortedNames);
        if (sortOrder == 3) {
            Collections.reverse(sortedNames);
        }
        // Each matched entry is removed after it is copied, so a repeated folder name finds the
        // next remaining entry with that name instead of the same one again.
        for (int i = 0; i < sortedNames.size(); i++) {
            String name = sortedNames.get(i);
            int index = folderNames.indexOf(name);
            sortedPaths.add(folderPaths.get(index));
            sortedFilePaths.add(filePaths.get(index));
            sortedKeys.add(keys.get(index));
            sortedRotations.add(rotations.get(index));
            folderNames.remove(index);
            folderPaths.remove(index);
            filePaths.remove(index);
            keys.remove(index);
            rotations.remove(index);
        }
        // Replacing the fields with the sorted lists leaves the old, now emptied lists unused.
        folderNames = new ArrayList<>(sortedNames);
        folderPaths = new ArrayList<>(sortedPaths);
        filePaths = new ArrayList<>(sortedFilePaths);
        keys = new ArrayList<>(sortedKeys);
        rotations = new ArrayList<>(sortedRotations);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == cameraRequestCode) {
            try {
                Uri imageUri = FileProvider.getUriForFile(requireActivity(),
                        "com.tools.devimagevault.provider", imageFile);
                // Tells content observers that the photo URI has new data.
                requireActivity().getContentResolver().notifyChange(imageUri, null);
                if (imageFile.exists()) {
                    // Encryption only starts if the camera actually wrote the file.
                    new EncryptImageTask().execute();
                }
            } catch (Exception e) {
                AppUtils.showToast(requireActivity(), getString(R.string.strFailedToLoadImage));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so items from another screen do not remain.
        menu.clear();
        inflater.inflate(R.menu.menu_column_count_vault, menu);
        super.onCreateOptionsMenu(menu, inflater);
        reduceColumnItem = menu.findItem(R.id.actionReduceColumnCountV);
        increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCountV);
        menu.findItem(R.id.actionCamera).setVisible(true);
        int columnCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
        // At the limits of 1 and 20 columns the button that would pass the limit is hidden.
        if (columnCount == 1) {
            reduceColumnItem.setVisible(false);
        }
        if (columnCount == 20) {
            increaseColumnItem.setVisible(false);
        }
        MenuItem searchViewItem = menu.findItem(R.id.actionSearch);
        searchView = (SearchView) searchViewItem.getActionView();
        // A submitted query filters the folder grid; typing alone does not filter until the text
        // is submitted.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterFolders(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A cleared or closed search shows every folder again.
                if (newText.equals("")) {
                    filterFolders(newText);
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Needed so this fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
        database = new VaultDatabase(requireActivity());
        vaultPath = AppUtils.getSecondaryVaultPath(requireActivity());
        loginPass = AppUtils.getStringPref(requireActivity(), "pref_login_pass", "");
        gridView = rootView.findViewById(R.id.gridView1);
        progressBar = rootView.findViewById(R.id.progressBar1);
        noImagesLayout = rootView.findViewById(R.id.layNoImagesFound);
        noImagesImage = rootView.findViewById(R.id.imageViewNoImagesFound);
        noImagesText = rootView.findViewById(R.id.textViewNoImagesFound);
        // Sets the column width before the grid first lays out its cells.
        updateColumnWidth();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the images of the tapped folder, passing its original folder path; the
                // position indexes folderPaths, so it must match the shown, possibly filtered,
                // list.
                Intent intent = new Intent(requireActivity(), Fragment_Vault_Images.class);
                intent.putExtra("PATH", folderPaths.get(position));
                startActivity(intent);
                collapseSearch();
            }
        });
        adView = rootView.findViewById(R.id.adView);
        // The banner is requested only when a network is available and the pro-purchase preference
        // is stored as empty.
        if (AppUtils.isNetworkAvailable(requireActivity())) {
            String purchasedApp = AppUtils.getStoredString(requireActivity(), "pref_pro_app_purchased", "");
            if (purchasedApp.equals("")) {
                loadBanner();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Ad view lifecycle calls mirror the fragment's pause, resume and destroy.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionCamera) {
            checkCameraPermission();
            return true;
        }
        // Raising the count to 2 brings back the reduce button that is hidden at 1; reaching 20
        // hides the increase button.
        if (id == R.id.actionIncreaseColumnCountV) {
            int colCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
            colCount++;
            AppUtils.putIntPref(requireActivity(), "pref_folder_column_count", colCount);
            updateColumnWidth();
            if (colCount == 20) {
                increaseColumnItem.setVisible(false);
            }
            if (colCount == 2) {
                reduceColumnItem.setVisible(true);
            }
            return true;
        }
        // Lowering the count to 19 brings back the increase button hidden at 20; reaching 1 hides
        // the reduce button.
        if (id == R.id.actionReduceColumnCountV) {
            int colCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
            colCount--;
            AppUtils.putIntPref(requireActivity(), "pref_folder_column_count", colCount);
            updateColumnWidth();
            if (colCount == 1) {
                reduceColumnItem.setVisible(false);
            }
            if (colCount == 19) {
                increaseColumnItem.setVisible(true);
            }
            return true;
        }
        // Sort choices store 0 to 3 and reload through onResume: 0 newest date first, 1 oldest
        // date first, 2 name ascending, 3 name descending.
        switch (id) {
            case R.id.sortActionDateNF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by_vault", 0);
                onResume();
                return true;
            case R.id.sortActionDateOF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by_vault", 1);
                onResume();
                return true;
            case R.id.sortActionNameNF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by_vault", 2);
                onResume();
                return true;
            case R.id.sortActionNameOF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by_vault", 3);
                onResume();
                return true;
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code used in checkCameraPermission; a denial or an empty result
        // shows a message instead of opening the camera.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                AppUtils.showToast(requireActivity(), getResources().getString(R.string.need_camera_permission));
            }
        }
    }

    @Override
    public void onResume() {
        // Folders are reloaded on every resume, so returning from another screen or changing the
        // sort shows fresh data.
        new LoadFoldersTask().execute();
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Loads image rows on a background thread and builds the folder lists on the UI thread;
     * onPreExecute resets the per-image lists and reads the sort order before any work starts.
     */
    private class LoadFoldersTask extends AsyncTask<String, String, String> {
        int sortOrder = 0;

        @Override
        protected String doInBackground(String... strings) {
            // The date-descending cursor is fetched first; for any other order it is closed and
            // replaced by the matching query.
            Cursor cursor = database.getImagesByDateDesc();
            if (sortOrder != 0) {
                cursor.close();
            }
            if (sortOrder == 1) {
                cursor = database.getImagesByDateAsc();
            }
            if (sortOrder == 2) {
                cursor = database.getImagesByNameAsc();
            }
            if (sortOrder == 3) {
                cursor = database.getImagesByNameDesc();
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 3 holds the password the row was saved with; column 1 the
                        // original path, column 2 the vault path, column 4 the key and column 6
                        // the rotation.
                        if (cursor.getString(3).equals(loginPass)) {
                            String path = cursor.getString(1);
                            String filePath = cursor.getString(2);
                            // The encrypted image is stored under the vault path without its
                            // extension, for example "/vault/IMG_1.jpg" names the file
                            // "/vault/IMG_1".
                            String encryptedPath = filePath.substring(0, filePath.lastIndexOf("."));
                            String thumbPath = encryptedPath + "_thumb";
                            // Rows whose encrypted image or thumbnail is missing on disk are
                            // skipped.
                            if (new File(encryptedPath).exists() && new File(thumbPath).exists()) {
                                originalPaths.add(path);
                                vaultPaths.add(filePath);
                                encryptionKeys.add(cursor.getString(4));
                                rotationValues.add(cursor.getString(6));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The folder lists that the grid and its clicks read are rebuilt here on the UI thread.
            folderNames = new ArrayList<>();
            folderPaths = new ArrayList<>();
            filePaths = new ArrayList<>();
            keys = new ArrayList<>();
            rotations = new ArrayList<>();
            folderPathsAll = new ArrayList<>();
            folderNamesAll = new ArrayList<>();
            filePathsAll = new ArrayList<>();
            keysAll = new ArrayList<>();
            rotationsAll = new ArrayList<>();
            // Groups images by parent folder; the first image of each folder in cursor order
            // supplies its thumbnail, key and rotation, so date sorts decide which image
            // represents a folder and the folder order.
            for (int i = 0; i < originalPaths.size(); i++) {
                String imagePath = originalPaths.get(i);
                String folderPath = imagePath.substring(0, imagePath.lastIndexOf("/"));
                // For "/sdcard/DCIM/Camera/a.jpg" the folder path is "/sdcard/DCIM/Camera" and the
                // name is "Camera".
                String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                if (!folderPaths.contains(folderPath)) {
                    String vaultDir = vaultPaths.get(i).substring(0, vaultPaths.get(i).lastIndexOf("/"));
                    String fileName = imagePath.substring(imagePath.lastIndexOf("/")+1);
                    folderNames.add(folderName);
                    folderPaths.add(folderPath);
                    // The thumbnail path is rebuilt from the vault directory and the original file
                    // name, which getView then turns into the "_thumb" file.
                    filePaths.add(vaultDir + "/" + fileName);
                    keys.add(encryptionKeys.get(i));
                    rotations.add(rotationValues.get(i));
                }
            }
            // Name orders need an explicit sort; date orders keep the cursor order.
            if (sortOrder == 2 || sortOrder == 3) {
                sortFolders(sortOrder);
            }
            // The full copies are taken after sorting so clearing a search restores the sorted
            // order.
            folderNamesAll = new ArrayList<>(folderNames);
            folderPathsAll = new ArrayList<>(folderPaths);
            filePathsAll = new ArrayList<>(filePaths);
            keysAll = new ArrayList<>(keys);
            rotationsAll = new ArrayList<>(rotations);
            // With no images the adapter is removed and the empty-vault message is shown.
            if (vaultPaths.size() == 0) {
                gridView.setAdapter(null);
                noImagesText.setText(R.string.no_images_found_in_vault);
                noImagesImage.setImageResource(R.drawable.icn_vault);
                noImagesLayout.setVisibility(View.VISIBLE);
            } else {
                noImagesLayout.setVisibility(View.GONE);
                // The adapter is attached only the first time; later loads just notify it of
                // changed data.
                if (gridView.getAdapter() == null) {
                    gridView.setAdapter(folderAdapter);
                } else {
                    folderAdapter.notifyDataSetChanged();
                }
            }
            collapseSearch();
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            originalPaths = new ArrayList<>();
            vaultPaths = new ArrayList<>();
            encryptionKeys = new ArrayList<>();
            rotationValues = new ArrayList<>();
            sortOrder = AppUtils.getIntPref(requireActivity(), "pref_folder_sort_by_vault", 0);
        }
    }

    /**
     * Encrypts the photo in imageFile into the primary vault, writes its thumbnail, deletes the
     * plain file and records the image in the database, with a blocking dialog shown meanwhile.
     */
    private class EncryptImageTask extends AsyncTask<Void, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... voids) {
            boolean result = true;
            String path = AppUtils.getPrimaryVaultPath();
            String fileName = imageFile.getName();
            // The database records the destination with the original extension; the files actually
            // written below drop it, matching how LoadFoldersTask strips the extension.
            File destFile = new File(path + "/" + fileName);
            // The app's one key encrypts both the image and its thumbnail.
            byte[] key = AppUtils.getSecretKey();
            // The key is stored in the database as Base64 text, which the grid decodes to decrypt
            // thumbnails.
            String keyString = Base64.encodeToString(key, 0);
            byte[] thumbnail = AppUtils.createThumbnail(imageFile.getPath());
            String userRotation = "";
            try {
                userRotation = AppUtils.getRotation(imageFile.getPath());
                byte[] encryptedImage = AppUtils.encrypt(key, FileUtils.readFileToByteArray(imageFile));
                byte[] encryptedThumb = AppUtils.encrypt(key, thumbnail);
                // Files are named by the base name without extension: "IMG_1.jpg" gives "IMG_1"
                // for the image and "IMG_1_thumb" for the thumbnail.
                String baseName = fileName.substring(0, fileName.lastIndexOf("."));
                AppUtils.writeFile(new File(path + "/" + baseName + "_thumb"),
                        encryptedThumb);
                AppUtils.writeFile(new File(path + "/" + baseName),
                        encryptedImage);
                // The unencrypted camera file is deleted only after both encrypted files are
                // written; its result is only logged.
                boolean deleted = imageFile.delete();
                Log.d("DELETED", String.valueOf(deleted));

            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            // The database row and the media store update happen only when every step above
            // succeeded.
            if (result) {
                database.insertImage(imageFile.toString(), destFile.toString(), loginPass,
                        keyString, "", userRotation);
                AppUtils.updateMediaStore(requireActivity().getContentResolver(),
                        requireActivity(), imageFile.toString(), false);
                // Toasts must run on the UI thread, as doInBackground runs on a worker thread.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(requireActivity(), getString(R.string.strImageSaved));
                    }
                });
            } else {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(requireActivity(), getString(R.string.something_happened));
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute("");
            // The dialog is dismissed only if it was created and is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            // Not cancelable, so the user cannot dismiss the dialog while encryption is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
