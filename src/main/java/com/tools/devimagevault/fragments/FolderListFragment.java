/*
 * Shows a grid of the folders that hold device images, built from the media store and limited to
 * paths under the primary or external-card vault roots. Each resume runs the storage permission
 * checks, which start LoadImagesTask. That task reads image paths on a background thread and then,
 * on the main thread, groups them by parent folder into five parallel lists (name, path,
 * thumbnail, date, count). The adapter reads those lists by index, and a copy is kept in the
 * cached lists for search. Search filters the cached lists back into the live ones, the sort menu
 * stores a mode and reloads, and the column menu stores a count and resizes cells. Folder setup
 * and a document-tree picker get write access on an external card, saving the granted URIs in
 * preferences.
 */
package com.tools.devimagevault.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tools.devimagevault.R;
import com.tools.devimagevault.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class FolderListFragment extends Fragment {
    /**
     * Primary vault path, read in onCreateView; the load task strips the vault folder name from it
     * to get the root it scans.
     */
    private String basePath = "";
    /**
     * Empty when there is no external card vault; ensureFolders, showExternalSdDialog and getView
     * skip their card handling in that case.
     */
    private String externalSdPath = "";
    private GridView gridView;
    /**
     * Cell width and height in pixels; 100 holds only until updateColumnWidth runs in
     * onCreateView.
     */
    private int columnWidth = 100;
    private ProgressBar progressBar;
    /**
     * Every kept image path from the latest load; only its size is read, to choose between the
     * grid and the empty view.
     */
    private ArrayList<String> allImagePaths = new ArrayList<>();
    /**
     * Index i of these five lists describes one folder, so every add, remove or reorder must touch
     * all five together, as addImagePath, sortFolders and filterFolders do.
     */
    private List<String> folderNames = new ArrayList<>();
    private List<String> folderPaths = new ArrayList<>();
    private List<String> thumbnailPaths = new ArrayList<>();
    private List<Long> modifiedDates = new ArrayList<>();
    private List<Integer> imageCounts = new ArrayList<>();
    /**
     * Full, unfiltered copy of the five lists, taken after each load; filterFolders always reads
     * from these, so a new query never narrows an earlier filtered result.
     */
    private List<String> cachedFolderNames = new ArrayList<>();
    private List<String> cachedFolderPaths = new ArrayList<>();
    private List<String> cachedThumbnailPaths = new ArrayList<>();
    private List<Long> cachedModifiedDates = new ArrayList<>();
    private List<Integer> cachedImageCounts = new ArrayList<>();
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ImageView emptyImage;
    private MenuItem reduceColumnItem, increaseColumnItem;
    private SearchView searchView;
    private AdView adView;
    /**
     * Reads the live lists by position; getCount follows folderPaths, so the other four lists must
     * be at least as long.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        // Builds one square folder cell. Views are inflated once and their children kept in a
        // FolderViewHolder tag, so recycled cells skip the lookups. Exceptions while binding are
        // printed, and the cell is returned as far as it was filled.
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            if (convertView == null) {
                holder = new FolderViewHolder();
                convertView = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_home_list_items_folders, parent, false);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox1);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.pathView = (TextView) convertView.findViewById(R.id.textViewPaths);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
                holder.countView = (TextView) convertView.findViewById(R.id.textViewcount);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.ImageView01);
                holder.checkIcon.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorWhite));
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView.getTag();
            }
            // Width and height both take columnWidth, so the cell stays square at the current
            // column count.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = columnWidth;
            layoutParams.height = columnWidth;
            convertView.setLayoutParams(layoutParams);
            try {
                // The checkbox view is always hidden in this folder list.
                holder.checkBox.setVisibility(View.GONE);
                holder.pathView.setText(folderPaths.get(i));
                holder.nameView.setText(folderNames.get(i));
                holder.countView.setText(String.valueOf(imageCounts.get(i)));
                try {
                    // Picasso loads the first image recorded for the folder, shrunk to a
                    // THUMBNAIL_SIZE square and center-cropped, and shows grey2 until it arrives.
                    RequestCreator requestCreator = Picasso.get().load(new File(thumbnailPaths.get(i)));
                    requestCreator.placeholder(R.drawable.grey2);
                    requestCreator.resize(AppUtils.THUMBNAIL_SIZE, AppUtils.THUMBNAIL_SIZE);
                    requestCreator.centerCrop();
                    requestCreator.into(holder.thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Mark folders that live on the external SD card
                if (!externalSdPath.equals("")) {
                    // The card root is externalSdPath cut at its last slash: for /storage/sd/vault
                    // it is /storage/sd, so every folder on that card shows the icon. A path with
                    // no slash makes substring throw, and the outer catch absorbs it.
                    if (folderPaths.get(i).contains(externalSdPath.substring(0, externalSdPath.lastIndexOf("/")))) {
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

        // Ids and items go unused; the click listener reads folderPaths by position directly.
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return folderPaths.size();
        }

        // Holds the child views of one cell so binding needs no view lookup.
        class FolderViewHolder {
            ImageView checkBox;
            ImageView thumbnail;
            TextView pathView;
            TextView nameView;
            TextView countView;
            ImageView checkIcon;
        }
    };

    /**
     * Runs on every resume, so the folder list reloads each time the fragment returns. With the
     * read permission granted it moves on to the write check; otherwise the request's answer
     * arrives in onRequestPermissionsResult under code 333.
     */
    private void checkReadPermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            checkWritePermission();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 333);
        }
    }

    /**
     * Starts a load only when write access is already granted; otherwise the answer to request
     * code 222 starts it.
     */
    private void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new LoadImagesTask().execute();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
        }
    }

    /**
     * Collapses the search field only when it is expanded, so the action bar goes back to its icon
     * after a load or when a folder is opened.
     */
    private void dismissSearch() {
        try {
            if (searchView != null) {
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                    searchView.onActionViewCollapsed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to set up card write access: Setup opens the tutorial, whose picker result comes back
     * in onActivityResult, and Later just closes the dialog.
     */
    private void showExternalSdDialog() {
        if (!externalSdPath.equals("")) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.strAlert))
                    .setMessage(getString(R.string.strExternalSDCardDetected))
                    .setPositiveButton(getString(R.string.strSetup), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showWriteAccessTutorial();
                        }
                    })
                    .setNegativeButton(getString(R.string.strLater), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * The listener makes the banner visible only after an ad has loaded.
     */
    private void loadAd() {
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
     * Rebuilds the live lists from the cached ones, keeping each folder whose name contains the
     * query (case ignored), in cached order. An empty query keeps every folder. Example: the query
     * "cam" keeps Camera and WebCam but drops DCIM. New list objects are created, so the cached
     * lists are never changed.
     */
    private void filterFolders(String query) {
        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        thumbnailPaths = new ArrayList<>();
        modifiedDates = new ArrayList<>();
        imageCounts = new ArrayList<>();
        for (int i = 0; i < cachedFolderNames.size(); i++) {
            if (cachedFolderNames.get(i).toLowerCase().contains(query.toLowerCase())) {
                folderNames.add(cachedFolderNames.get(i));
                folderPaths.add(cachedFolderPaths.get(i));
                thumbnailPaths.add(cachedThumbnailPaths.get(i));
                modifiedDates.add(cachedModifiedDates.get(i));
                imageCounts.add(cachedImageCounts.get(i));
            }
        }
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the screen width among the columns after one dp of spacing per gap, counting a gap at
     * each edge. If screenSize.x is 1080, the count is 2 and dpToPx(1.0F) returns 3, the width is
     * (1080 - 3*3) / 2 = 535 pixels. The field is stored so that getView sizes cells to match.
     */
    private void updateColumnWidth() {
        int columnCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
        int columnWidth = (ApplicationOwnGallery.screenSize.x - ((columnCount + 1) * ApplicationOwnGallery.dpToPx(1.0F))) / columnCount;
        gridView.setColumnWidth(columnWidth);
        // Defers a data-changed notification to the grid's next layout, so existing cells are
        // bound again at the new width.
        gridView.deferNotifyDataSetChanged();
        this.columnWidth = columnWidth;
    }

    /**
     * Reorders all five lists by folder name, ascending for mode 2 and descending for mode 3,
     * using String natural order, which is case-sensitive. For each sorted name, the first
     * matching index supplies the other four values. It does not touch the cached lists;
     * onPostExecute copies them after this runs.
     */
    private void sortFolders(int sortBy) {
        List<String> tempFolderNames = new ArrayList<>(folderNames);
        List<String> tempFolderPaths = new ArrayList<>();
        List<String> tempThumbnailPaths = new ArrayList<>();
        List<Long> tempModifiedDates = new ArrayList<>();
        List<Integer> tempImageCounts = new ArrayList<>();
        Collections.sort(tempFolderNames);
        if (sortBy == 3) {
            Collections.reverse(tempFolderNames);
        }
        for (int i = 0; i < tempFolderNames.size(); i++) {
            String folderName = tempFolderNames.get(i);
            int folderIndex = folderNames.indexOf(folderName);
            tempFolderPaths.add(folderPaths.get(folderIndex));
            tempThumbnailPaths.add(thumbnailPaths.get(folderIndex));
            tempModifiedDates.add(modifiedDates.get(folderIndex));
            tempImageCounts.add(imageCounts.get(folderIndex));
            // Removing the used row means a later duplicate name finds the next folder of that
            // name, so two folders with the same name each keep their own path, thumbnail, date
            // and count.
            folderNames.remove(folderIndex);
            folderPaths.remove(folderIndex);
            thumbnailPaths.remove(folderIndex);
            modifiedDates.remove(folderIndex);
            imageCounts.remove(folderIndex);
        }
        // Swaps in the reordered lists; the caller refreshes the adapter afterwards.
        folderNames = new ArrayList<>(tempFolderNames);
        folderPaths = new ArrayList<>(tempFolderPaths);
        thumbnailPaths = new ArrayList<>(tempThumbnailPaths);
        modifiedDates = new ArrayList<>(tempModifiedDates);
        imageCounts = new ArrayList<>(tempImageCounts);
    }

    /**
     * Records one image. Its folder path is everything before the last slash, and the folder name
     * is what follows the folder path's own last slash: /sdcard/DCIM/Camera/a.jpg gives path
     * /sdcard/DCIM/Camera and name Camera. Folders are keyed by path, not name. The first image
     * seen for a new folder becomes its thumbnail and supplies its date, so cursor order decides
     * both; later images only raise the count.
     */
    private void addImagePath(String imagePath) {
        allImagePaths.add(imagePath);
        String folderPath = imagePath.substring(0, imagePath.lastIndexOf("/"));
        String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
        if (folderPaths.contains(folderPath)) {
            int folderIndex = folderPaths.indexOf(folderPath);
            int imageCount = imageCounts.get(folderIndex);
            imageCounts.set(folderIndex, imageCount + 1);
        } else {
            folderNames.add(folderName);
            folderPaths.add(folderPath);
            thumbnailPaths.add(imagePath);
            modifiedDates.add(new File(imagePath).lastModified());
            imageCounts.add(1);
        }
    }

    /**
     * Creates the app root folder and then the primary vault with mkdir, which makes one level
     * only, so the root must come first. For the card vault, a successful mkdir records that plain
     * file writes work there. A failed mkdir returns quietly on KitKat and older and shows the
     * setup dialog on newer releases. An existing folder needs nothing when that flag or a saved
     * tree URI is set. Otherwise it is deleted and the method runs again to test creation; if the
     * delete fails and no tree URI is saved, the dialog is shown.
     */
    private void ensureFolders() {
        File fullBasePath = new File(basePath);
        File fullExternalSdPath = new File(externalSdPath);
        File rootPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + AppUtils.PATH_SEPARATOR + getString(R.string.app_name));
        if (!rootPath.exists()) {
            Log.d("FOLDER CREATED", String.valueOf(rootPath.mkdir()));
        }
        if (!fullBasePath.exists()) {
            Log.d("FOLDER CREATED", String.valueOf(fullBasePath.mkdir()));
        }
        // On the external SD card, ask for tree access when plain file writes do not work
        if (!externalSdPath.equals("")) {
            if (!fullExternalSdPath.exists()) {
                // The mkdir result is the probe for whether plain File writes work on the card.
                boolean result = fullExternalSdPath.mkdir();
                Log.d("EXT", "" + result);
                if (result) {
                    AppUtils.putBooleanPref(requireActivity(), "pref_is_normal_copy_working_in_ext_sd_card", true);
                    return;
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    return;
                }
            } else if (AppUtils.getBooleanPref(requireActivity(), "pref_is_normal_copy_working_in_ext_sd_card", false) || !AppUtils.getStringPref(requireActivity(), "pref_uri", "").equals("")) {
                return;
            } else {
                // File.delete fails on a non-empty directory, so a vault that already holds files
                // stays in place and leads to the dialog.
                boolean result = fullExternalSdPath.delete();
                if (result) {
                    ensureFolders();
                    return;
                } else if (!AppUtils.getStringPref(requireActivity(), "pref_uri", "").equals("")) {
                    return;
                }
            }
            showExternalSdDialog();
        }
    }

    /**
     * Full-screen dialog whose button opens the system folder picker on Lollipop and newer, asking
     * for read, write, persistable and prefix grants under request code 42. On older releases the
     * button only closes the dialog.
     */
    private void showWriteAccessTutorial() {
        Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
        }
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (dialog.getWindow() != null) {
            dialog.getWindow().setAttributes(lp);
        }
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.button1);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    flag |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                    intent.addFlags(flag);
                    startActivityForResult(intent, 42);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handles only a successful picker result with code 42. The read and write bits are masked
     * from the returned flags and taken as persistable, so access lasts across restarts. The vault
     * folder is then created in the picked tree when the plain path is missing, looked up by name,
     * and both the tree URI and the vault folder URI are saved. A null URI, a tree that cannot be
     * opened, or a vault folder that cannot be found shows the invalid-directory toast and saves
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {
            Uri treeUri = resultIntent.getData();
            if (treeUri != null) {
                int takeFlags = resultIntent.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    requireActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
                DocumentFile pickedDir = DocumentFile.fromTreeUri(requireActivity(), treeUri);
                if (pickedDir != null) {
                    File extDir = new File(externalSdPath);
                    File folderPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + AppUtils.PATH_SEPARATOR + getString(R.string.app_name));
                    if (!extDir.exists()) {
                        pickedDir.createDirectory(AppUtils.VAULT_FOLDER_NAME);
                    }
                    if (!extDir.exists()) {
                        pickedDir.createDirectory(AppUtils.VAULT_FOLDER_NAME);
                    }
                    // findFile also finds a vault folder that already exists, so picking the same
                    // tree again still saves both URIs.
                    pickedDir = pickedDir.findFile(AppUtils.VAULT_FOLDER_NAME);
                    if (pickedDir != null) {
                        AppUtils.putStringPref(requireActivity(), "pref_uri", treeUri.toString());
                        AppUtils.putStringPref(requireActivity(), "pref_uri_hidden_ext", pickedDir.getUri().toString());
                    } else {
                        AppUtils.showToast(requireActivity(), getString(R.string.invalid_directory_choosen));
                    }
                } else {
                    AppUtils.showToast(requireActivity(), getString(R.string.invalid_directory_choosen));
                }
            } else {
                AppUtils.showToast(requireActivity(), getString(R.string.invalid_directory_choosen));
            }
        }
    }

    /**
     * Rebuilds the column and search menu. Hiding the items at 1 and 20 is the only thing that
     * keeps the stored count in that range. The query listener filters on submit only; returning
     * false from onQueryTextChange leaves typing to the default handling, with no filtering.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_column_count, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        reduceColumnItem = menu.findItem(R.id.actionReduceColumnCount);
        increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCount);
        int columnCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
        if (columnCount == 1) {
            reduceColumnItem.setVisible(false);
        }
        if (columnCount == 20) {
            increaseColumnItem.setVisible(false);
        }
        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        searchView = (androidx.appcompat.widget.SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterFolders(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    /**
     * Returns no view when there is no container. Otherwise it binds the views, reads both vault
     * paths and sizes the columns before the first load, which happens in onResume. Folder setup
     * runs here only when write access is already granted; otherwise the permission callback runs
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup == null) {
            return null;
        }
        View view = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
        setHasOptionsMenu(true);
        gridView = (GridView) view.findViewById(R.id.gridView1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        emptyLayout = (LinearLayout) view.findViewById(R.id.layNoImagesFound);
        emptyImage = (ImageView) view.findViewById(R.id.imageViewNoImagesFound);
        emptyText = (TextView) view.findViewById(R.id.textViewNoImagesFound);
        basePath = AppUtils.getPrimaryVaultPath();
        externalSdPath = AppUtils.getSecondaryVaultPath(requireActivity());
        updateColumnWidth();
        // Opens the image screen for the tapped folder, passing its path as PATH. Position indexes
        // the live, possibly filtered lists, which match what the grid shows.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(requireActivity(), Fragment_Home_Images.class);
                intent.putExtra("PATH", folderPaths.get(position));
                startActivity(intent);
                dismissSearch();
            }
        });
        adView = (AdView) view.findViewById(R.id.adView);
        // Ads load only when isProVersion is true and nothing is stored under
        // pref_pro_app_purchased.
        if (AppUtils.isProVersion(requireActivity())) {
            if (AppUtils.getPurchasePref(requireActivity(), "pref_pro_app_purchased", "").equals("")) {
                loadAd();
            }
        }
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ensureFolders();
        }
        return view;
    }

    /**
     * Releases the banner along with the fragment.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Column items change the stored count by one and resize the cells; the item at the far end is
     * shown again on leaving a bound, so going from 20 to 19 brings back increase. Sort items
     * store mode 0 to 3 (date newest, date oldest, title ascending, title descending) and call
     * onResume directly, which runs the permission chain and so a fresh load in that order.
     * Unknown items still return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        if (menuId == R.id.actionIncreaseColumnCount) {
            int columnCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
            columnCount++;
            AppUtils.putIntPref(requireActivity(), "pref_folder_column_count", columnCount);
            updateColumnWidth();
            if (columnCount == 20) {
                increaseColumnItem.setVisible(false);
            }
            if (columnCount == 2) {
                reduceColumnItem.setVisible(true);
            }
            return true;
        } else if (menuId == R.id.actionReduceColumnCount) {
            int columnCount = AppUtils.getIntPref(requireActivity(), "pref_folder_column_count", 2);
            columnCount--;
            AppUtils.putIntPref(requireActivity(), "pref_folder_column_count", columnCount);
            updateColumnWidth();
            if (columnCount == 1) {
                reduceColumnItem.setVisible(false);
            }
            if (columnCount == 19) {
                increaseColumnItem.setVisible(true);
            }
            return true;
        }

        switch (menuId) {
            case R.id.sortActionDateNF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by", 0);
                onResume();
                break;
            case R.id.sortActionDateOF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by", 1);
                onResume();
                break;
            case R.id.sortActionNameNF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by", 2);
                onResume();
                break;
            case R.id.sortActionNameOF:
                AppUtils.putIntPref(requireActivity(), "pref_folder_sort_by", 3);
                onResume();
                break;
        }

        return true;
    }

    /**
     * Pauses the banner while the fragment is not in front.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Code 222 follows a write request, and a grant starts the load. Code 333 follows the request
     * made from checkReadPermission: a grant creates the folders and then checks write access,
     * which loads. Any denial, including an empty result from an interrupted request, shows a
     * toast and closes the hosting activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 222:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new LoadImagesTask().execute();
                } else {
                    AppUtils.showToast(requireActivity(), getString(R.string.app_name) + " " + getString(R.string.needs_write_external_storage_permssion));
                    requireActivity().finish();
                }
                break;
            case 333:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureFolders();
                    checkWritePermission();
                } else {
                    AppUtils.showToast(requireActivity(), getString(R.string.app_name) + " " + getString(R.string.needs_read_external_storage_permssion));
                    requireActivity().finish();
                }
                break;
        }
    }

    /**
     * Reloads through the permission chain on every resume, then resumes the banner.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkReadPermission();
        if (adView != null) {
            adView.resume();
        }
    }

    // Queries the media store and groups the images by folder
    private class LoadImagesTask extends AsyncTask<String, String, String> {
        /**
         * Read in onPreExecute on the main thread, before doInBackground uses them, so a load that
         * the user leaves still runs.
         */
        int sortMode = 0;
        /**
         * Taken from the activity in onPreExecute, so doInBackground itself needs no activity.
         */
        ContentResolver contentResolver;
        /**
         * The kept image paths, found by doInBackground. The lists the grid reads are rebuilt from
         * them in onPostExecute, on the main thread, so the grid never reads them half built.
         */
        List<String> foundPaths = new ArrayList<>();

        /**
         * Reads the file path of every image in the external media store in the chosen order. It
         * keeps those whose path contains either vault root with the vault folder name removed, so
         * images beside the vaults are listed too. Example: if basePath is R/V, where V is
         * VAULT_FOLDER_NAME, any image whose path contains R is kept.
         */
        @Override
        protected String doInBackground(String... paths) {
            String[] projection = {"_id", "title", "_data", "mime_type", "_size",
                    "date_modified"};
            // Mode 0 uses this newest-first cursor. The other modes close it and replace it with
            // their own ordering.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "date_modified DESC");
            // The default cursor is closed before another mode replaces it, so only one cursor
            // stays open.
            if (cursor != null && sortMode != 0) {
                cursor.close();
            }
            if (sortMode == 1) {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "date_modified ASC");

            }
            if (sortMode == 2) {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "title COLLATE NOCASE ASC");

            }
            if (sortMode == 3) {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "title COLLATE NOCASE DESC");

            }
            // A null cursor leaves foundPaths empty, and onPostExecute then shows the no-images
            // view.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String imagePath = cursor.getString(cursor.getColumnIndex("_data"));
                        String basePathWithoutVault = basePath.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME, "");
                        String externalSdPathWithoutVault = externalSdPath.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME, "");
                        if (imagePath.contains(basePathWithoutVault) || imagePath.contains(externalSdPathWithoutVault)) {
                            foundPaths.add(imagePath);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        /**
         * Runs on the main thread. It clears every list and regroups foundPaths through
         * addImagePath, so folders follow the query order: each folder's first image decides its
         * position, thumbnail and date. It re-sorts by folder name for modes 2 and 3, then copies
         * the result into the cached lists for search. The adapter is attached on the first
         * non-empty load and notified after that; an empty load detaches it and shows the
         * no-images view. Any open search is closed, since the rebuilt lists are unfiltered.
         */
        @Override
        protected void onPostExecute(String result) {
            allImagePaths = new ArrayList<>();
            folderNames = new ArrayList<>();
            folderPaths = new ArrayList<>();
            thumbnailPaths = new ArrayList<>();
            modifiedDates = new ArrayList<>();
            imageCounts = new ArrayList<>();
            cachedFolderNames = new ArrayList<>();
            cachedFolderPaths = new ArrayList<>();
            cachedThumbnailPaths = new ArrayList<>();
            cachedModifiedDates = new ArrayList<>();
            cachedImageCounts = new ArrayList<>();
            for (String imagePath : foundPaths) {
                addImagePath(imagePath);
            }
            // Title order in the query only picks each folder's thumbnail; the order of the
            // folders themselves needs this name sort.
            if (sortMode == 2 || sortMode == 3) {
                sortFolders(sortMode);
            }
            cachedFolderNames = new ArrayList<>(folderNames);
            cachedFolderPaths = new ArrayList<>(folderPaths);
            cachedThumbnailPaths = new ArrayList<>(thumbnailPaths);
            cachedModifiedDates = new ArrayList<>(modifiedDates);
            cachedImageCounts = new ArrayList<>(imageCounts);
            if (allImagePaths.size() != 0) {
                emptyLayout.setVisibility(View.GONE);
                if (gridView.getAdapter() == null) {
                    gridView.setAdapter(folderAdapter);
                } else {
                    folderAdapter.notifyDataSetChanged();
                }
            } else {
                gridView.setAdapter(null);
                emptyText.setText(R.string.no_images_found_in_gallery);
                emptyImage.setImageResource(R.drawable.icn_gallery);
                emptyLayout.setVisibility(View.VISIBLE);
            }
            dismissSearch();
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Shows the spinner and reads the stored sort mode before the background query starts.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            allImagePaths = new ArrayList<>();
            sortMode = AppUtils.getIntPref(requireActivity(), "pref_folder_sort_by", 0);
            contentResolver = requireActivity().getContentResolver();
        }
    }
}
