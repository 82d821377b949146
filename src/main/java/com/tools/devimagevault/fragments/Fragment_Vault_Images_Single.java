/*
 * Shows the vault's images one per page in a swipeable pager, decrypting each page in the
 * background, and lets the user share, unhide (decrypt back to the original location), delete or
 * rename the image on screen. Every action takes the pager's current item as an index into the
 * parallel static lists of Fragment_Vault_Images, changes the files, updates the VaultDatabase
 * record, and then removes or replaces that index in the lists before notifying the adapter. A
 * list path minus its extension is the encrypted file, and that name plus "_thumb" is its
 * thumbnail. Files are reached through java.io.File when the path contains the external storage
 * directory path, and otherwise through a granted document tree. onCreate must run first, because
 * it sets the directories, the database, the pager and the adapter that every handler uses.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.GestureImageView;

/**
 * Full-screen pager over the static lists in Fragment_Vault_Images. imagePaths, sourcePaths,
 * imageKeys, extraInfo and rotations are parallel: index i in each describes the same image,
 * so every removal here hits all five at the same index.
 */
public class Fragment_Vault_Images_Single extends ScreenLockActivity {

    
    /**
     * Set during scrolling to the last path segment, extension included, of the page being
     * scrolled.
     */
    private TextView fileNameLabel;
    /**
     * Holds a loaded ad until it is shown. It is cleared once the ad appears on screen or when
     * loading fails.
     */
    private InterstitialAd interstitialAd;
    
    private ViewPager viewPager;
    private ImagePagerAdapter adapter;
    /**
     * Starting page index, read from the intent's POSITION extra.
     */
    private int position = 0;
    private VaultDatabase imageStore;
    /**
     * Shared by delete and rename. Each resets it to false first, and only a successful file
     * operation sets it true.
     */
    private boolean lastOpSucceeded = false;
    /**
     * Primary vault directory. DecryptImageTask reads encrypted files from it when the list path
     * lies under external storage.
     */
    private String secureDir = "";
    /**
     * Secondary vault directory. DecryptImageTask uses it for paths outside external storage.
     */
    private String vaultDir = "";
    /**
     * deleteImage stores the full list path here, and renameImage stores it without the extension.
     * The rename button's listener reads this field later, when it is clicked.
     */
    private String currentPath = "";
    /**
     * Set by deleteImage to the bare name without folder or extension. renameImage declares a
     * local of the same name instead of using this field.
     */
    String fileName;
    /**
     * Counts page changes since onCreate. An ad is requested when it reaches 4.
     */
    private int pageSelectCount = 0;
    /**
     * Limits Hide_Image and deleteImage to one ad request each per creation of the screen.
     * onCreate resets both flags.
     */
    private boolean hideAdShown = false;
    private boolean deleteAdShown = false;

    
    /**
     * Maps the stored color number 0 to 23 onto the matching AppTheme style; for example, 5
     * selects AppTheme5. At most one branch can match, and any other value leaves the theme
     * unchanged. The method is called before setContentView so that the inflated views use the
     * theme.
     */
    private void applyThemeFromPrefs() {
        int colorNumber = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0)
        {
            setTheme(R.style.AppTheme);
        }
        if (colorNumber == 1)
        {
            setTheme(R.style.AppTheme1);
        }
        if (colorNumber == 2)
        {
            setTheme(R.style.AppTheme2);
        }
        if (colorNumber == 3)
        {
            setTheme(R.style.AppTheme3);
        }
        if (colorNumber == 4)
        {
            setTheme(R.style.AppTheme4);
        }
        if (colorNumber == 5)
        {
            setTheme(R.style.AppTheme5);
        }
        if (colorNumber == 6)
        {
            setTheme(R.style.AppTheme6);
        }
        if (colorNumber == 7)
        {
            setTheme(R.style.AppTheme7);
        }
        if (colorNumber == 8)
        {
            setTheme(R.style.AppTheme8);
        }
        if (colorNumber == 9)
        {
            setTheme(R.style.AppTheme9);
        }
        if (colorNumber == 10)
        {
            setTheme(R.style.AppTheme10);
        }
        if (colorNumber == 11)
        {
            setTheme(R.style.AppTheme11);
        }
        if (colorNumber == 12)
        {
            setTheme(R.style.AppTheme12);
        }
        if (colorNumber == 13)
        {
            setTheme(R.style.AppTheme13);
        }
        if (colorNumber == 14)
        {
            setTheme(R.style.AppTheme14);
        }
        if (colorNumber == 15)
        {
            setTheme(R.style.AppTheme15);
        }
        if (colorNumber == 16)
        {
            setTheme(R.style.AppTheme16);
        }
        if (colorNumber == 17)
        {
            setTheme(R.style.AppTheme17);
        }
        if (colorNumber == 18)
        {
            setTheme(R.style.AppTheme18);
        }
        if (colorNumber == 19)
        {
            setTheme(R.style.AppTheme19);
        }
        if (colorNumber == 20)
        {
            setTheme(R.style.AppTheme20);
        }
        if (colorNumber == 21)
        {
            setTheme(R.style.AppTheme21);
        }
        if (colorNumber == 22)
        {
            setTheme(R.style.AppTheme22);
        }
        if (colorNumber == 23)
        {
            setTheme(R.style.AppTheme23);
        }
    }

    /**
     * Starts an asynchronous ad request with the unit ID from resources. Nothing is preloaded:
     * every call makes a new request, and the ad is shown as soon as it arrives.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The callback runs later on the main thread. By then the user may already be looking at
        // the result of the action that requested the ad.
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                showInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }
        });
    }
    /**
     * Does nothing when no ad is held. Once the ad reaches the screen, the reference is dropped so
     * the same ad cannot be shown again. Failure to show and dismissal take no action.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdDismissedFullScreenContent() {

                }
            });
        }
    }
    /**
     * Posts the toast to the main thread, so DecryptImageTask can call it from doInBackground.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(Fragment_Vault_Images_Single.this, message);
            }
        });
    }

    // Decrypts the image back to its original location and removes it from the vault.
    private class DecryptImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * The index captured when the task is created. The lists must not change at this index
         * before the removal posted at the end of doInBackground runs.
         */
        int position;
        private ProgressDialog progressDialog = null;
        DecryptImageTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {

            // Shown on the main thread before the background work starts, and dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(Fragment_Vault_Images_Single.this, null, getResources().getString(R.string.decrypting_image));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Last path segment, extension included. For example, "/x/vault/abc.jpg" gives
            // "abc.jpg", and the encrypted file is then "abc" in the vault directory.
            String fileNameCurrent = Fragment_Vault_Images.imagePaths.get(position).substring(Fragment_Vault_Images.imagePaths.get(position).lastIndexOf("/") + 1);
            boolean sourceDeleted = false;
            boolean destinationCreated = false;
            // The vault path with its extension. Later it only serves as the key for deleting the
            // database row.
            File sourceFile = new File(Fragment_Vault_Images.imagePaths.get(position));
            // The original location recorded when the image was hidden. The decrypted bytes are
            // written back there.
            File destinationFile = new File(Fragment_Vault_Images.sourcePaths.get(position));
            File parentDirectory = destinationFile.getParentFile();
            // Creates missing parent folders so that writing the destination file can succeed. The
            // result of mkdirs is only logged.
            if (parentDirectory != null && !parentDirectory.exists()){

                Log.d("PARENT", String.valueOf(parentDirectory.mkdirs()));
            }
            // Picks the File-based branch that reads from secureDir, using a plain substring test
            // of the path against the external storage directory.
            if (Fragment_Vault_Images.imagePaths.get(position).contains("" + Environment.getExternalStorageDirectory())) {

                // If a file already sits at the original location, nothing is decrypted. Both
                // flags stay false, so the generic decrypt-failure toast follows the name toast.
                if (! destinationFile.exists()) {

                    // The image's key (the app's one key) is stored as Base64 text at the same index
                    // as its vault path.
                    byte[] key = Base64.decode(Fragment_Vault_Images.imageKeys.get(position), Base64.DEFAULT);
                    byte[] decryptedImage;
                    try {

                        // Reads and decrypts secureDir/<name without extension> and writes the
                        // plain bytes to the destination. Any exception here leaves both flags
                        // false, so the vault files and the database row are kept.
                        decryptedImage = AppUtils.decrypt(key, FileUtils.readFileToByteArray((new File(secureDir + "/" + fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf("."))))));
                        AppUtils.writeFile(destinationFile, decryptedImage);
                        // The encrypted file and thumbnail deletions are only logged. Both flags
                        // become true once the write returns, whatever these delete calls
                        // returned.
                        boolean thisSourceDelete = new File(secureDir + "/" + fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf("."))).delete();
                        Log.d("ENC FILE DELETE: ", String.valueOf(thisSourceDelete));
                        boolean thisThumbDelete = new File(secureDir + "/" + fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf(".")) + "_thumb").delete();
                        Log.d("ENC THUMB DELETE: ", String.valueOf(thisThumbDelete));
                        destinationCreated = true;
                        sourceDeleted = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("FINAL DELETE RESULT: ", String.valueOf(sourceDeleted));
                } else {

                    showToast(getString(R.string.file_name_already_exists));
                }
            } else {

                // Branch for vault paths outside external storage. The encrypted data is read from
                // vaultDir and then saved through the document tree or through File.
                if (! destinationFile.exists()) {

                    byte[] decryptedData = new byte[(int) sourceFile.length()];
                    byte[] key = Base64.decode(Fragment_Vault_Images.imageKeys.get(position), Base64.DEFAULT);
                    try {

                        // Read from vaultDir/<name without extension>. A read or decryption
                        // failure returns early through the catch below.
                        decryptedData = FileUtils.readFileToByteArray((new File(vaultDir + "/" + fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf(".")))));
                        decryptedData = AppUtils.decrypt(key, decryptedData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing is written or deleted: the vault files and the row stay.
                        showToast(getString(R.string.something_happened_while_decrypt));
                        return null;
                    }
                    // A non-null targetFolder sends the output through the content resolver into
                    // that document folder under the name with its extension. Otherwise the bytes
                    // go to destinationFile directly.
                    if (Fragment_Vault_Images.targetFolder != null) {

                        destinationCreated = AppUtils.saveToFolder(getContentResolver(), Fragment_Vault_Images.targetFolder, decryptedData, fileNameCurrent);
                        if (destinationCreated) {

                            // The encrypted file is looked up by bare name in baseFolder. If it is
                            // not found, the image deletion counts as failed.
                            DocumentFile DocFile = Fragment_Vault_Images.baseFolder.findFile(fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf(".")));
                            boolean thisSourceDelete;
                            if (DocFile != null) {

                                thisSourceDelete = DocFile.delete();
                            } else {

                                thisSourceDelete = false;
                            }
                            Log.d("ENC FILE DELETE: ", String.valueOf(thisSourceDelete));
                            boolean thisThumbDelete;
                            DocFile = Fragment_Vault_Images.baseFolder.findFile(fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf(".")) + "_thumb");
                            if ( DocFile != null)
                            {
                                thisThumbDelete = DocFile.delete();
                            }
                            else
                            {
                                // Without a thumbnail the result of the image deletion counts.
                                thisThumbDelete = thisSourceDelete;
                            }
                            Log.d("ENC THUMB DELETE: ", String.valueOf(thisThumbDelete));
                            // The outcome follows the thumbnail result. For example, image deleted
                            // and no thumbnail found gives true, but image deleted and thumbnail
                            // delete returning false gives false, so the row stays and the error
                            // toast shows.
                            sourceDeleted = thisThumbDelete;
                        }
                    } else {

                        try {

                            // File path with no document folder: write the output, then delete the
                            // encrypted file and thumbnail from vaultDir.
                            AppUtils.writeFile(destinationFile, decryptedData);
                            boolean thisSourceDelete = new File(vaultDir + "/" + fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf("."))).delete();
                            Log.d("ENC FILE DELETE: ", String.valueOf(thisSourceDelete));
                            boolean thisThumbDelete = new File(vaultDir + "/" + fileNameCurrent.substring(0, fileNameCurrent.lastIndexOf(".")) + "_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(thisThumbDelete));
                            destinationCreated = true;
                            sourceDeleted = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    showToast(getString(R.string.file_name_already_exists));
                }
            }
            Log.d("SOURCE DELETED", ""+sourceDeleted);
            Log.d("DESTINATION CREATED", ""+destinationCreated);
            // Only when the output exists and the source counts as removed: the media store is
            // told about the restored file, the row keyed by the vault path is deleted, and the
            // index is dropped from all five lists.
            if (destinationCreated && sourceDeleted) {

                AppUtils.updateMediaStore(getContentResolver(), Fragment_Vault_Images_Single.this, destinationFile.toString(), false);
                // The row key is the same string as the imagePaths entry, because sourceFile was
                // built from it.
                imageStore.deleteImage(sourceFile.toString());
                // The lists shrink on the main thread, where the pager reads them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment_Vault_Images.imagePaths.remove(position);
                        Fragment_Vault_Images.sourcePaths.remove(position);
                        Fragment_Vault_Images.imageKeys.remove(position);
                        Fragment_Vault_Images.extraInfo.remove(position);
                        Fragment_Vault_Images.rotations.remove(position);
                    }
                });
            } else {

                showToast(getString(R.string.something_happened_while_decrypt));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // getItemPosition returns POSITION_NONE, so this rebuilds every page against the lists
            // as they stand now.
            adapter.notifyDataSetChanged();
            // When the last image has been restored there is nothing left to page through, so the
            // screen closes.
            if (Fragment_Vault_Images.imagePaths.size() == 0) {

                onBackPressed();
            }
            // Dismissed even after onBackPressed, so the dialog does not outlive the closing
            // screen.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }
    }

    /**
     * Public and takes a View, the shape of a layout click handler. Deletes whatever page is
     * showing.
     */
    public void Delete_Image(View v)
    {
        deleteImage(viewPager.getCurrentItem());
    }

    /**
     * For users with ads enabled and an empty purchase preference, one ad is requested per screen
     * session. The decryption starts straight away, in parallel with the ad load.
     */
    public void Hide_Image(View v)
    {
        if (AppUtils.canShowAds(this)
                && AppUtils.getStringPref(this, "pref_pro_app_purchased", "").equals("")) {
            if (! hideAdShown) {
                hideAdShown = true;
                loadInterstitialAd();
            }
        }

        new DecryptImageTask(viewPager.getCurrentItem()).execute();
    }

    /**
     * Asks for confirmation and then deletes the encrypted file, thumbnail, database row and list
     * entries at _position. The fields currentPath and fileName are set before the dialog opens
     * and are read by the Yes handler.
     */
    public void deleteImage(final int _position) {

        lastOpSucceeded = false;
        currentPath = Fragment_Vault_Images.imagePaths.get(_position);
        // Example: "/x/vault/abc.jpg" gives fileName "abc". The path must contain a ".", because
        // substring(0, -1) would throw.
        fileName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
        fileName = fileName.substring(0, fileName.lastIndexOf("."));

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.delete_image))
                .setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete) + " " + fileName + " ?")
                .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (AppUtils.canShowAds(Fragment_Vault_Images_Single.this)
                                && AppUtils.getStringPref(Fragment_Vault_Images_Single.this, "pref_pro_app_purchased", "").equals("")) {
                            if (! deleteAdShown) {
                                deleteAdShown = true;
                                loadInterstitialAd();
                            }
                        }
                        // The progress dialog is shown and dismissed within this same click
                        // handler, because the deletion runs synchronously on the main thread.
                        ProgressDialog pd = new ProgressDialog(Fragment_Vault_Images_Single.this);
                        pd.setTitle(getResources().getString(R.string.deleting_image));
                        pd.show();

                        // Same external storage substring test as in DecryptImageTask. Here the
                        // encrypted file is the list path without its extension.
                        if (currentPath.contains("" + Environment.getExternalStorageDirectory())) {

                            // lastOpSucceeded reports the image deletion. The record is removed
                            // only when that returns true; the thumbnail goes with it.
                            lastOpSucceeded = new File(currentPath.substring(0, currentPath.lastIndexOf("."))).delete();
                            new File(currentPath.substring(0, currentPath.lastIndexOf(".")) + "_thumb").delete();
                        } else {

                            // An empty tree URI string means no folder has been granted, and the
                            // File API fallback below is used instead.
                            Uri uri = AppUtils.getTreeUri(Fragment_Vault_Images_Single.this);
                            if (!uri.toString().equals("")) {

                                DocumentFile DocFile = null;
                                DocFile = DocumentFile.fromTreeUri(Fragment_Vault_Images_Single.this, uri);
                                if (DocFile != null) {

                                    // The image and its thumbnail are looked up by bare name
                                    // inside the AppUtils.VAULT_FOLDER_NAME directory of the granted
                                    // tree. If the image does not exist, lastOpSucceeded keeps the
                                    // false set at the start.
                                    DocumentFile innerDocFile = DocFile.findFile(AppUtils.VAULT_FOLDER_NAME);
                                    if (innerDocFile != null) {

                                        DocumentFile fileDocFile = null;
                                        fileDocFile = innerDocFile.findFile(fileName);
                                        DocumentFile thumbDocFile = null;
                                        thumbDocFile = innerDocFile.findFile(fileName + "_thumb");
                                        if (fileDocFile != null) {

                                            lastOpSucceeded = fileDocFile.delete();
                                        }
                                        if (thumbDocFile != null) {

                                            thumbDocFile.delete();
                                        }
                                    }
                                }
                            } else {

                                lastOpSucceeded = new File(currentPath.substring(0, currentPath.lastIndexOf("."))).delete();
                                new File(currentPath.substring(0, currentPath.lastIndexOf(".")) + "_thumb").delete();
                            }
                        }
                        // On success the row is deleted using the list value before that entry is
                        // removed. Then the same index is removed from all five lists so they stay
                        // aligned.
                        if (lastOpSucceeded) {

                            imageStore.deleteImage(Fragment_Vault_Images.imagePaths.get(_position));
                            Fragment_Vault_Images.imagePaths.remove(_position);
                            Fragment_Vault_Images.sourcePaths.remove(_position);
                            Fragment_Vault_Images.imageKeys.remove(_position);
                            Fragment_Vault_Images.extraInfo.remove(_position);
                            Fragment_Vault_Images.rotations.remove(_position);
                            adapter.notifyDataSetChanged();
                            AppUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.image_deleted));
                            // Notifies the media store of the removed path, with the extension
                            // included.
                            AppUtils.updateMediaStore(getContentResolver(), Fragment_Vault_Images_Single.this, currentPath, false);
                            // Leaves the screen when the last image was deleted, as in
                            // DecryptImageTask.
                            if (Fragment_Vault_Images.imagePaths.size() == 0) {

                                onBackPressed();
                            }
                        } else {

                            AppUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.unable_to_delete_image));
                        }
                        pd.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new android.content.DialogInterface.OnClickListener() {

                    // Does nothing. The dialog closes on its own and the file is kept.
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).show();
    }

    /**
     * Example: list path "/x/vault/abc.jpg" gives currentPath "/x/vault/abc", fileName "abc",
     * fileExtension ".jpg" and filePath "/x/vault/". The dialog is prefilled with "abc". button1
     * only closes it, and button2 renames the file.
     */
    public void renameImage(final int _position) {

        lastOpSucceeded = false;
        currentPath = Fragment_Vault_Images.imagePaths.get(_position).substring(0, Fragment_Vault_Images.imagePaths.get(_position).lastIndexOf("."));
        final String fileName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
        final String fileExtension = Fragment_Vault_Images.imagePaths.get(_position).substring(Fragment_Vault_Images.imagePaths.get(_position).lastIndexOf("."));
        final String filePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename_image);
        dialog.setTitle(getResources().getString(R.string.rename_image));
        Window window = dialog.getWindow();
        if (window != null) {

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The header and both buttons are tinted with the stored app color, with colorPrimary as
        // the fallback.
        int pickedColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        TextView headerTextView = (TextView) dialog.findViewById(R.id.textView1);
        headerTextView.setBackgroundColor(pickedColor);
        final EditText etxt = (EditText) dialog.findViewById(R.id.editText1);
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button1.setTextColor(pickedColor);
        button2.setTextColor(pickedColor);
        etxt.setText(fileName);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the empty string counts as blank, so a name made of spaces is accepted.
                final String newName = etxt.getText().toString();
                if (!etxt.getText().toString().equals("")) {

                    // Reads the currentPath field, which must still hold this image's path when
                    // the button is clicked.
                    if (Fragment_Vault_Images_Single.this.currentPath.contains("" + Environment.getExternalStorageDirectory())) {

                        // Tests whether the new bare name already exists in the same folder. If it
                        // does, lastOpSucceeded stays false, so the rename-failure toast follows
                        // the name toast.
                        if (new File(filePath + etxt.getText().toString()).exists()) {

                            runOnUiThread(new Runnable() {

                                                      @Override
                                                      public void run() {

                                                          AppUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.file_name_already_exists));
                                                      }
                                                  }
                            );

                        } else {
                            // Renames the encrypted file within its folder. The thumbnail is
                            // renamed only if this succeeded.
                            lastOpSucceeded = new File(currentPath).renameTo(new File(filePath + etxt.getText().toString()));
                            if (lastOpSucceeded) {

                                new File(currentPath + "_thumb").renameTo(new File(filePath + etxt.getText().toString() + "_thumb"));
                            }
                        }
                    } else {

                        // The document-tree path looks up the image and thumbnail by bare name in
                        // the vault folder, as deleteImage does.
                        Uri uri = AppUtils.getTreeUri(Fragment_Vault_Images_Single.this);
                        if (!uri.toString().equals("")) {

                            DocumentFile DocFile = null;
                            DocFile = DocumentFile.fromTreeUri(Fragment_Vault_Images_Single.this, uri);
                            if (DocFile != null) {

                                DocumentFile innerDocFile = DocFile.findFile(AppUtils.VAULT_FOLDER_NAME);
                                if (innerDocFile != null) {

                                    DocumentFile fileDocFile = null;
                                    fileDocFile = innerDocFile.findFile(fileName);
                                    DocumentFile thumbDocFile = null;
                                    thumbDocFile = innerDocFile.findFile(fileName + "_thumb");
                                    if (fileDocFile != null) {

                                        // DocumentFile.renameTo returns false on failure, and then
                                        // the thumbnail is left alone.
                                        lastOpSucceeded = fileDocFile.renameTo(etxt.getText().toString());
                                    }
                                    if (thumbDocFile != null && lastOpSucceeded) {

                                        thumbDocFile.renameTo(etxt.getText().toString() + "_thumb");
                                    }
                                }
                            }
                        } else {

                            lastOpSucceeded = new File(currentPath).renameTo(new File(filePath + etxt.getText().toString()));
                            if (lastOpSucceeded) {

                                new File(currentPath + "_thumb").renameTo(new File(filePath + etxt.getText().toString() + "_thumb"));
                            }
                        }
                    }
                    // lastOpSucceeded reports the image file's rename, which the record follows;
                    // the thumbnail is moved only after it. The original-location directory comes
                    // from sourcePaths. The original path keeps its folder and gets the new name
                    // plus the old extension.
                    if (lastOpSucceeded) {


                        // Folder of the original location, with its trailing slash. Example:
                        // "/sdcard/Pictures/abc.jpg" and new name "def" give original
                        // "/sdcard/Pictures/def.jpg" and vault path "/x/vault/def.jpg".
                        String filePathLocal = Fragment_Vault_Images.sourcePaths.get(_position).substring(0, Fragment_Vault_Images.sourcePaths.get(_position).lastIndexOf("/") + 1);
                        // A fresh local database object that shadows the imageStore field.
                        VaultDatabase imageStore = new VaultDatabase(Fragment_Vault_Images_Single.this);
                        // The arguments are the new original path, the new vault path and the old
                        // vault path. The old path is read here, before the lists are changed.
                        imageStore.updateImagePaths(filePathLocal + newName + fileExtension, filePath + newName + fileExtension, Fragment_Vault_Images.imagePaths.get(_position));
                        // Removing then adding at the same index keeps the list order. imageKeys,
                        // extraInfo and rotations stay as they are because only the names
                        // change.
                        Fragment_Vault_Images.imagePaths.remove(_position);
                        Fragment_Vault_Images.sourcePaths.remove(_position);
                        Fragment_Vault_Images.imagePaths.add(_position, filePath + newName + fileExtension);
                        Fragment_Vault_Images.sourcePaths.add(_position, filePathLocal + newName + fileExtension);
                        adapter.notifyDataSetChanged();
                        AppUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.success));
                    } else {

                        AppUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.unable_to_rename_image));
                    }
                } else {

                    AppUtils.showToast(Fragment_Vault_Images_Single.this, getResources().getString(R.string.name_can_not_be_blank));
                }
                // Closes the dialog in every case: blank name, success or failure.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Renames whatever page is showing.
     */
    public void Rename_Image(View v)
    {
        renameImage(viewPager.getCurrentItem());
    }

    /**
     * Setting a null adapter makes the pager destroy its current pages through destroyItem before
     * the activity finishes.
     */
    @Override
    public void onBackPressed() {

        viewPager.setAdapter(null);
        super.onBackPressed();
    }

    /**
     * Bottom and top menu bars. Tapping an image expands or collapses both.
     */
    private RelativeLayout menuLayout;
    private RelativeLayout menuTopLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Applied before setContentView so that the layout inflates with the chosen theme.
        applyThemeFromPrefs();
        setContentView(R.layout.fragment_home_images_single);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageStore = new VaultDatabase(this);
        Bundle extras = getIntent().getExtras();
        // Without extras, position stays 0.
        if (extras != null) {

            // A missing POSITION extra leaves 0. The value is used as an index into imagePaths and
            // must be within range.
            position = extras.getInt("POSITION");
        }
        // Both directories are fixed here. DecryptImageTask reads them later.
        secureDir = AppUtils.getPrimaryVaultPath();
        vaultDir = AppUtils.getSecondaryVaultPath(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps one page on each side alive, so neighbouring images start decoding before they are
        // swiped in.
        viewPager.setOffscreenPageLimit(1);

        adapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Called after setAdapter so that the pager has a count to place the item against.
        viewPager.setCurrentItem(position);

        ImageView backBtn = (ImageView) findViewById(R.id.imageView1);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView shareBtn = (ImageView) findViewById(R.id.ImageView03);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item indexes both imagePaths and imageKeys, so the path and the key
                // belong to the same image.
                String filePath = Fragment_Vault_Images.imagePaths.get(viewPager.getCurrentItem());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The decrypted picture is written to the app's cache and shared through the
                // FileProvider with read permission.
                File shareFile = new File(getCacheDir(), filePath.substring(filePath.lastIndexOf("/") + 1));
                try {
                    byte[] key = Base64.decode(Fragment_Vault_Images.imageKeys.get(viewPager.getCurrentItem()), Base64.DEFAULT);
                    // Decrypts the encrypted file, which is the path without its extension, into
                    // the cache copy. Any failure, including a FileProvider configuration that
                    // does not cover the cache path, shows the error toast and returns before the
                    // chooser opens.
                    AppUtils.writeFile(shareFile, AppUtils.decrypt(key, FileUtils.readFileToByteArray(new File(filePath.substring(0, filePath.lastIndexOf("."))))));
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Fragment_Vault_Images_Single.this, "com.tools.devimagevault.provider", shareFile));
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(Fragment_Vault_Images_Single.this, getString(R.string.something_happened_while_decrypt));
                    return;
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The type is image/jpeg whatever the file's extension is.
                intent.setType("image/jpeg");
                startActivity(Intent.createChooser(intent, ""));
            }
        });

        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        menuTopLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        fileNameLabel = (TextView) findViewById(R.id.textView2);

        // The bottom bar's first action is labelled and drawn as unhide. The button wired to it is
        // presumably Hide_Image.
        ImageView unhideIcon = (ImageView) findViewById(R.id.imageView2);
        unhideIcon.setImageResource(R.drawable.ic_white_unlock);
        unhideIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
        TextView unhideLabel = (TextView) findViewById(R.id.textView1);
        unhideLabel.setText(getResources().getString(R.string.unhide));

        // Resets the once-per-session ad flags and the page counter for each creation of the
        // activity.
        hideAdShown = false;
        deleteAdShown = false;
        pageSelectCount = 0;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left-most page visible during the scroll. Any exception, such as
                // an index past the end of imagePaths, leaves the label unchanged.
                try {
                    fileNameLabel.setText(Fragment_Vault_Images.imagePaths.get(position).substring(Fragment_Vault_Images.imagePaths.get(position).lastIndexOf("/") + 1));
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The count passes 4 only once, so later swipes never request another ad.
                pageSelectCount++;
                // Show an interstitial once, after the fourth page change.
                if (pageSelectCount == 4) {
                    if (AppUtils.canShowAds(Fragment_Vault_Images_Single.this)
                            && AppUtils.getStringPref(Fragment_Vault_Images_Single.this, "pref_pro_app_purchased", "").equals("")) {
                        loadInterstitialAd();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /**
     * Builds each page from the static lists by index and decrypts its image on a background task.
     * Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged recreates
     * all live pages.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private Context context;

        ImagePagerAdapter(Context context) {

            this.context = context;
        }

        /**
         * Grows the view's height from 0 to its measured height, ending at WRAP_CONTENT. The
         * duration is one millisecond per dp; for example, 144 px at density 3 takes 48 ms.
         */
        private void expandView(final View v) {

            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int targetHeight = v.getMeasuredHeight();
            v.getLayoutParams().height = 0;
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    v.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targetHeight * interpolatedTime);
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }

        /**
         * Shrinks the view from its current measured height toward 0 and marks it INVISIBLE on the
         * last frame. The duration follows the same one millisecond per dp rule.
         */
        private void collapseView(final View v) {

            final int initialHeight = v.getMeasuredHeight();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.INVISIBLE);
                    } else {
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }

        @Override
        public int getCount() {

            // Reads the shared list directly, so it must already reflect any removal when
            // notifyDataSetChanged is called.
            return Fragment_Vault_Images.imagePaths.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return "";
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        /**
         * Passes the encrypted path, the key and the rotation to ImageLoadTask through view tags.
         * The task starts only if the encrypted file exists; otherwise the page keeps an empty
         * image view.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = mInflater.inflate(R.layout.fragment_home_images_single_pager_adapter, container, false);
            GestureImageView imageView = (GestureImageView) itemView.findViewById(R.id.imageView1);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decides using only the bottom bar's visibility and applies the same change
                    // to both bars.
                    if (menuLayout.getVisibility() == View.VISIBLE) {
                        collapseView(outerFragment().menuLayout);
                        collapseView(outerFragment().menuTopLayout);
                    } else {
                        expandView(outerFragment().menuLayout);
                        expandView(outerFragment().menuTopLayout);
                    }
                }
            });
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            final TextView imageViewOrientation = (TextView) itemView.findViewById(R.id.textViewOrientation);
            // ImageLoadTask parses this rotation with Integer.parseInt, so the entry's string form
            // must be an integer such as "90".
            imageViewOrientation.setTag(Fragment_Vault_Images.rotations.get(position));
            // The encrypted file for this page is the list path without its extension.
            String imgPath = Fragment_Vault_Images.imagePaths.get(position).substring(0, Fragment_Vault_Images.imagePaths.get(position).lastIndexOf("."));
            if (new File(imgPath).exists()) {
                progressBar.setTag(Fragment_Vault_Images.imageKeys.get(position));
                imageView.setTag(imgPath);
                Log.d("TAG", "Loading image for position: " + position);
                new ImageLoadTask(imageView, progressBar, imageViewOrientation).execute();
            }
            // The view added here is also the key object that isViewFromObject compares by
            // identity.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The cast requires the inflated page root to be a RelativeLayout; any other root
            // throws ClassCastException.
            container.removeView((RelativeLayout)object);
        }

        /**
         * Reads its inputs from the tags on the main thread in the constructor. It then reads,
         * decrypts, decodes and rotates in the background and posts the bitmap to the page.
         */
        private class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {

            private String imagePath;
            private String keyBase64;
            private ImageView imageView;
            private ProgressBar progressBar;
            int rotationDegrees;

            ImageLoadTask(ImageView imageView, ProgressBar progressBar, TextView textView) {

                this.imageView = imageView;
                this.progressBar = progressBar;
                progressBar.setVisibility(View.VISIBLE);
                imagePath = imageView.getTag().toString();
                keyBase64 = progressBar.getTag().toString();
                // Rotation in degrees, applied after decoding. A value of 0 skips the extra bitmap
                // copy.
                rotationDegrees = Integer.parseInt(textView.getTag().toString());
            }

            @Override
            protected Bitmap doInBackground(Object... params) {

                Bitmap viewBitmap = null;
                // The file is checked again, because it may have been removed between page
                // creation and this background run.
                if (new File(imagePath).exists()) {

                    byte[] decryptedData = null;
                    try {

                        byte[] key = Base64.decode(keyBase64, Base64.DEFAULT);
                        decryptedData = FileUtils.readFileToByteArray(new File(imagePath));
                        decryptedData = AppUtils.decrypt(key, decryptedData);
                    } catch (Exception e) {

                        // A read or decryption failure leaves decryptedData null. The loop below
                        // then stops on its first pass and the task returns null.
                        e.printStackTrace();
                    }
                    boolean out = false;
                    // Downscale factor for each side, trying 2, 4, 6 and so on. It is raised
                    // before each attempt, so an attempt that runs out of memory is followed by a
                    // smaller one.
                    int scale = 2;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    // Retry with a larger sample size until the bitmap fits in memory.
                    while (!out) {
                        options.inSampleSize = scale;
                        scale += 2;
                        try {


                            if (decryptedData != null) {

                                viewBitmap = BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length, options);
                            }
                            // No data, or data that is not a picture: stop instead of retrying.
                            if (viewBitmap == null) {
                                break;
                            }

                            if (rotationDegrees != 0) {

                                Matrix rotationMatrix = new Matrix();
                                rotationMatrix.postRotate(rotationDegrees);
                                // Creates a rotated, filtered copy. Running out of memory here
                                // also leads to a retry at the next sample size.
                                viewBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, viewBitmap.getWidth(), viewBitmap.getHeight(), rotationMatrix, true);
                            }
                            // The loop ends once viewBitmap is decoded and turned.
                            if (viewBitmap != null) {

                                out = true;
                            }
                        } catch (OutOfMemoryError e) {

                        }
                    }
                }
                // Null when the file is missing, the key or decryption failed, or the bytes did
                // not decode as a picture.
                return viewBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Skip if the view has been recycled for another image.
                if (!imageView.getTag().toString().equals(imagePath)) {

                    return;
                }

                // A null result still shows the image view, just without a bitmap.
                if (result != null && imageView != null) {

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(result);
                } else if (imageView != null) {

                    imageView.setVisibility(View.VISIBLE);
                }
                // The spinner is hidden whether or not decoding succeeded, unless the result was
                // skipped as stale above.
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so the pager destroys and recreates them after each
            // list change.
            return POSITION_NONE;
        }

        /**
         * The enclosing activity, used by the page click handler to reach the menu bars.
         */
        final Fragment_Vault_Images_Single outerFragment() {
            return Fragment_Vault_Images_Single.this;
        }
    }
}
