/*
 * Shows the images listed in Fragment_Home_Images.imagePaths as full-screen pages in a ViewPager,
 * opening at the index passed as the "POSITION" extra, and lets the user share, delete, rename or
 * hide the current one. Each action reads the pager's current item, changes the file, edits the
 * shared static path list in place and then calls notifyDataSetChanged, because the adapter reads
 * its count and paths straight from that list. Delete and rename run on the UI thread behind a
 * dialog, while hiding runs EncryptImageTask, which encrypts the image into a vault and records it
 * in VaultDatabase. The field operationSucceeded carries each action's outcome from the file step
 * to the list update. An interstitial ad is requested at set points, and only when the network is
 * up and the purchase preference is empty.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.GalleryImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The public methods that take a View (Delete_Image, Hide_Image, Rename_Image) have the signature
 * Android needs for click handlers named in a layout, so each acts on viewPager's current item and
 * has no other input.
 */
public class Fragment_Home_Images_Single extends ScreenLockActivity {

    /**
     * Stays 0 when the intent has no extras, so the pager then opens on the first image.
     */
    private int startPosition = 0;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Primary vault folder, used for images under external storage and as the fallback target when
     * writing to externalVaultPath fails.
     */
    private String vaultPath = "";
    /**
     * Secondary vault folder, tried first for images outside external storage when vaultFolder is
     * null.
     */
    private String externalVaultPath = "";
    private VaultDatabase imageDatabase;
    /**
     * Set by deleteImageAt and showRenameDialog and read later from their dialog listeners, so
     * opening one of them replaces the path the other was working on.
     */
    private String selectedPath = "";
    /**
     * Read once in onCreate and stored in every database row the hide task inserts.
     */
    private String loginPassword = "";
    private InterstitialAd interstitialAd;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private RelativeLayout menuLayout;
    private RelativeLayout menuLayoutTop;

    private TextView titleText;
    /**
     * Counts page selections since onCreate. The ad check fires only when it reaches exactly 4, so
     * swiping gives at most one ad request per screen instance.
     */
    private int pageSelectCount = 0;
    /**
     * Together with deleteAdShown, limits ad requests to the first hide and the first confirmed
     * delete after onCreate.
     */
    private boolean hideAdShown = false;
    private boolean deleteAdShown = false;

    /**
     * Returns JPEG bytes of the image scaled to AppUtils.THUMBNAIL_SIZE high, keeping the aspect
     * ratio. If THUMBNAIL_SIZE were 200, a 4000x3000 image would give 266x200, since 200 × 1.333 is
     * truncated. Any failure, including an undecodable file where decodeStream returns null,
     * yields null.
     */
    private byte[] createThumbnailBytes(String imagePath) {
        byte[] thumbnailBytes = null;
        // try-with-resources closes the input stream even when decoding or scaling throws.
        try (FileInputStream fis = new FileInputStream(imagePath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(fis);

            // Width over height as a float, so a 3000x4000 portrait photo gives 0.75 and a
            // thumbnail narrower than it is high.
            float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
            int width = (int) (AppUtils.THUMBNAIL_SIZE * aspectRatio);
            int height = AppUtils.THUMBNAIL_SIZE;

            // The last argument turns filtering off, so scaling picks nearest pixels instead of
            // blending them.
            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps the thumbnail at the highest JPEG setting. The bytes are encrypted
            // by the caller before being written.
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            thumbnailBytes = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnailBytes;
    }

    /**
     * Maps the stored colour number 0 to 23 onto AppTheme and AppTheme1 to AppTheme23. Any other
     * value matches no branch and leaves the manifest theme in place.
     */
    private void applyAppTheme() {

        // Defaults to 0, so a user who never picked a colour gets AppTheme.
        int single = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);

        if (single == 0) {
            this.setTheme(R.style.AppTheme);
        }
        if (single == 1) {

            this.setTheme(R.style.AppTheme1);
        }
        if (single == 2) {

            this.setTheme(R.style.AppTheme2);
        }
        if (single == 3) {

            this.setTheme(R.style.AppTheme3);
        }
        if (single == 4) {

            this.setTheme(R.style.AppTheme4);
        }
        if (single == 5) {

            this.setTheme(R.style.AppTheme5);
        }
        if (single == 6) {

            this.setTheme(R.style.AppTheme6);
        }
        if (single == 7) {

            this.setTheme(R.style.AppTheme7);
        }
        if (single == 8) {

            this.setTheme(R.style.AppTheme8);
        }
        if (single == 9) {

            this.setTheme(R.style.AppTheme9);
        }
        if (single == 10) {

            this.setTheme(R.style.AppTheme10);
        }
        if (single == 11) {

            this.setTheme(R.style.AppTheme11);
        }
        if (single == 12) {

            this.setTheme(R.style.AppTheme12);
        }
        if (single == 13) {

            this.setTheme(R.style.AppTheme13);
        }
        if (single == 14) {

            this.setTheme(R.style.AppTheme14);
        }
        if (single == 15) {

            this.setTheme(R.style.AppTheme15);
        }
        if (single == 16) {

            this.setTheme(R.style.AppTheme16);
        }
        if (single == 17) {

            this.setTheme(R.style.AppTheme17);
        }
        if (single == 18) {

            this.setTheme(R.style.AppTheme18);
        }
        if (single == 19) {

            this.setTheme(R.style.AppTheme19);
        }
        if (single == 20) {

            this.setTheme(R.style.AppTheme20);
        }
        if (single == 21) {

            this.setTheme(R.style.AppTheme21);
        }
        if (single == 22) {

            this.setTheme(R.style.AppTheme22);
        }

        if (single == 23) {

            this.setTheme(R.style.AppTheme23);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, because views inflated earlier would keep the
        // old theme's attributes.
        applyAppTheme();
        setContentView(R.layout.fragment_home_images_single);
        // Hides the status bar so the image uses the whole screen.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageDatabase = new VaultDatabase(this);

        new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)
                .showImageForEmptyUri(R.drawable.nophotos)
                .showImageOnFail(R.drawable.nophotos)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        // Initialises the shared ImageLoader with the default configuration for this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // getInt returns 0 when the key is absent, matching the field's default.
            startPosition = bundle.getInt("POSITION");
        }

        // Both vault paths are read here, before any action can start EncryptImageTask, which
        // builds its target paths from them.
        vaultPath = AppUtils.getPrimaryVaultPath();
        externalVaultPath = AppUtils.getSecondaryVaultPath(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter, because the pager needs the adapter's count to accept a current
        // item.
        viewPager.setCurrentItem(startPosition);

        ImageView back = findViewById(R.id.imageView1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView share = findViewById(R.id.ImageView03);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path comes from the shared list at the current index, so after a delete or
                // rename it reflects the updated list.
                String path = Fragment_Home_Images.imagePaths.get(viewPager.getCurrentItem());
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // getUriForFile wraps the file in a content Uri under the given authority, and the
                // read-permission flag below lets the receiving app open it. The MIME type is
                // fixed to image/jpeg whatever the file's extension.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Fragment_Home_Images_Single.this, "com.tools.devimagevault.provider", new File(path)));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, ""));
            }
        });

        menuLayout = findViewById(R.id.menu_layout);
        menuLayoutTop = findViewById(R.id.menu_layoutTop);
        titleText = findViewById(R.id.textView2);
        ImageView imageView2 = findViewById(R.id.imageView2);

        // Tints this icon white on top of whatever its drawable colours are.
        imageView2.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));

        // Reset on each onCreate, so a recreated screen can request the page-count ad and the
        // first hide and delete ads again.
        hideAdShown = false;
        deleteAdShown = false;
        pageSelectCount = 0;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Shows the file name after the last "/", so "/storage/emulated/0/DCIM/a.jpg"
                // gives "a.jpg". Any exception, such as an index past the end while the list is
                // changing, is swallowed and the old title stays.
                try {
                    titleText.setText(Fragment_Home_Images.imagePaths.get(position).substring(Fragment_Home_Images.imagePaths.get(position).lastIndexOf("/") + 1));
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageSelected(int i) {
                pageSelectCount++;
                // Exactly the fourth selection, not every fourth, so later swipes request nothing.
                if (pageSelectCount == 4) {
                    if (AppUtils.isNetworkAvailable(Fragment_Home_Images_Single.this)) {
                        String purchaseKey = AppUtils.getStringPreference(Fragment_Home_Images_Single.this, "pref_pro_app_purchased", "");
                        if (purchaseKey.equals("")) {
                            loadInterstitialAd();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        loginPassword = AppUtils.getStringPref(this, "pref_login_pass", "");
    }

    /**
     * Each page is a fresh GalleryImageView for one path in the shared list, and taps on it slide
     * the two menu bars in or out. Nothing is cached, and getItemPosition makes the pager rebuild
     * every page after each notifyDataSetChanged.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private Context context;

        ImagePagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Starts the view at height 0, makes it visible and grows it linearly to its measured
         * height, switching to WRAP_CONTENT on the last frame. The duration in milliseconds equals
         * the height in dp, so 96 px at density 2 animates for 48 ms.
         */
        private void expandView(View v) {
            v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int targetHeight = v.getMeasuredHeight();
            v.getLayoutParams().height = 0;
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // At interpolatedTime 1 the height becomes WRAP_CONTENT again instead of a
                    // fixed pixel value, so the bar can still resize with its content later.
                    v.getLayoutParams().height = interpolatedTime == 1? LinearLayout.LayoutParams.WRAP_CONTENT: (int)(targetHeight * interpolatedTime);
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }

        /**
         * Shrinks the view from its current measured height toward 0 and sets it INVISIBLE on the
         * final frame, which is the state the tap handler checks. The duration uses the same
         * height-in-dp rule as expandView.
         */
        private void collapseView(View v) {
            final int initialHeight = v.getMeasuredHeight();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if(interpolatedTime == 1){
                        v.setVisibility(View.INVISIBLE);
                    }else{
                        // With initialHeight 100 and interpolatedTime 0.25 the height becomes 75.
                        // The final frame skips this step and only hides the view.
                        v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }

        @Override
        public GalleryImageView instantiateItem(ViewGroup container, int position) {

            // A new view is built for every page the pager asks for. Pages it drops are removed in
            // destroyItem.
            GalleryImageView imageView = new GalleryImageView(context);

            container.addView(imageView);

            // Reads the path at this position from the shared list, so the list must not shrink
            // below the pager's count before the pager is notified.
            imageView.loadImage(Fragment_Home_Images.imagePaths.get(position));

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the bottom bar's visibility decides the direction, and both bars are
                    // moved together so they stay in step.
                    if (menuLayout.getVisibility() == View.VISIBLE) {
                        collapseView(menuLayout);
                        collapseView(menuLayoutTop);
                    } else {
                        expandView(menuLayout);
                        expandView(menuLayoutTop);
                    }
                }
            });

            return imageView;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public int getCount() {
            return Fragment_Home_Images.imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page view from the pager's container when it scrolls out of range or
            // the adapter is cleared.
            container.removeView((GalleryImageView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as gone on notifyDataSetChanged, so after a delete, rename or hide
            // the pager rebuilds its pages from the new list instead of keeping stale images.
            return POSITION_NONE;
        }

    }

    @Override
    public void onBackPressed() {
        // Clearing the adapter first lets the pager drop its page views before the default back
        // handling finishes the screen.
        viewPager.setAdapter(null);
        super.onBackPressed();
    }


    /**
     * Shared outcome flag. deleteImageAt and showRenameDialog reset it on the UI thread, and
     * EncryptImageTask sets it in doInBackground and reads it in onPostExecute.
     */
    private boolean operationSucceeded = false;

    public void Delete_Image(View v) {
        // Uses the page shown at tap time. The dialog keeps that index even if the user swipes
        // before confirming.
        deleteImageAt(viewPager.getCurrentItem());
    }

    public void Hide_Image(View v) {

        // The ad request is made before the task starts and does not wait for the ad, so hiding
        // goes ahead whether or not an ad loads.
        if (AppUtils.isNetworkAvailable(Fragment_Home_Images_Single.this)) {
            String purchaseKey = AppUtils.getStringPreference(Fragment_Home_Images_Single.this, "pref_pro_app_purchased", "");
            if (purchaseKey.equals("")) {
                if (!hideAdShown) {
                    hideAdShown = true;
                    loadInterstitialAd();
                }
            }
        }

        // The current index is captured when the task is built and is used for both the file work
        // and the list removal afterwards.
        new EncryptImageTask(viewPager.getCurrentItem()).execute();
    }

    /**
     * Asks for confirmation, then deletes the file at position by one of three routes and, on
     * success, drops the path from the shared list and refreshes the pager. Everything after
     * confirmation runs on the UI thread, so the progress dialog is shown and dismissed within the
     * same click.
     */
    public void deleteImageAt(final int position) {

        operationSucceeded = false;
        selectedPath = Fragment_Home_Images.imagePaths.get(position);

        // The name after the last "/" is used both in the dialog text and to look the file up in
        // vaultFolder.
        String imageName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_image))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete) + " " + imageName + " ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (AppUtils.isNetworkAvailable(Fragment_Home_Images_Single.this)) {
                            String purchaseKey = AppUtils.getStringPreference(Fragment_Home_Images_Single.this, "pref_pro_app_purchased", "");
                            if (purchaseKey.equals("")) {
                                if (!deleteAdShown) {
                                    deleteAdShown = true;
                                    loadInterstitialAd();
                                }
                            }
                        }

                        final ProgressDialog progress = new ProgressDialog(Fragment_Home_Images_Single.this);

                        progress.setTitle(getString(R.string.deleting_image));
                        progress.setCancelable(false);
                        progress.show();
                        // Concatenating with "" turns the external storage File into its path
                        // string for the contains check below.
                        String storagePrefix = "" + Environment.getExternalStorageDirectory();

                        // A contains test, not a prefix test, so any path that includes the
                        // external storage path anywhere takes the plain File route.
                        if (selectedPath.contains(storagePrefix)) {
                            File file = new File(selectedPath);
                            operationSucceeded = file.delete();
                        } else {
                            if (Fragment_Home_Images.vaultFolder != null) {
                                // The lookup is by name only. If no document has that name,
                                // operationSucceeded stays false and the failure toast is shown.
                                DocumentFile vaultFile = Fragment_Home_Images.vaultFolder.findFile(imageName);
                                if (vaultFile != null) {
                                    operationSucceeded = vaultFile.delete();
                                }
                            } else {
                                File file = new File(selectedPath);
                                operationSucceeded = file.delete();
                            }
                        }

                        if (operationSucceeded) {
                            // Removed before notifying, so the rebuilt pages shift down by one and
                            // the pager shows the image that followed the deleted one.
                            Fragment_Home_Images.imagePaths.remove(position);
                            pagerAdapter.notifyDataSetChanged();
                            AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.image_deleted));
                            AppUtils.updateMediaStore(
                                    getContentResolver(),
                                    Fragment_Home_Images_Single.this,
                                    selectedPath,
                                    operationSucceeded);

                            // An empty list leaves nothing to page through, so the screen is
                            // closed.
                            if (Fragment_Home_Images.imagePaths.size() == 0) {
                                onBackPressed();
                            }
                        } else {
                            AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.unable_to_delete_image));
                        }

                        progress.dismiss();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    public void Rename_Image(View v) {
        showRenameDialog(viewPager.getCurrentItem());
    }

    /**
     * Shows a rename dialog filled with the current name. On save it checks for a blank or
     * existing name, renames by the same three routes as deleteImageAt and swaps the new path into
     * the list at the same index. For "/a/b/c.jpg", oldName is "c.jpg" and filePath is "/a/b/".
     */
    public void showRenameDialog(final int position) {
        operationSucceeded = false;

        selectedPath = Fragment_Home_Images.imagePaths.get(position);
        String oldName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
        // getParent drops the file name, and the "/" is added back so a new name can be appended
        // directly.
        final String filePath = new File(selectedPath).getParent() + "/";

        final Dialog rnDialog = new Dialog(this);
        rnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rnDialog.setContentView(R.layout.dialog_rename_image);

        rnDialog.setTitle(getString(R.string.rename_image));

        // Falls back to the theme's primary colour when no custom colour was saved.
        int primaryColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        TextView textView1 = rnDialog.findViewById(R.id.textView1);
        textView1.setBackgroundColor(primaryColor);

        Window window = rnDialog.getWindow();
        if (window != null) {
            // Widens the dialog to the screen width, which a plain Dialog does not do by default.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        final EditText Etnot = (EditText) rnDialog.findViewById(R.id.editText1);
        TextView cancel = (TextView) rnDialog.findViewById(R.id.button1);
        TextView saveButton = (TextView) rnDialog.findViewById(R.id.button2);

        cancel.setTextColor(primaryColor);
        saveButton.setTextColor(primaryColor);

        Etnot.setText(oldName);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rnDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String newName = Etnot.getText().toString();
                // Built before the blank check from the parent folder and the typed name. Its
                // existence check uses the file system path even when the rename would go through
                // vaultFolder.
                File f = new File(filePath + newName);

                if (Etnot.getText().toString().equals("")) {
                    AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.name_can_not_be_blank));
                } else {
                    if (f.exists()) {
                        AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.name_already_exists_in_the_folder_please_rename_file));
                    } else {

                        String storagePrefix = "" + Environment.getExternalStorageDirectory();

                        if (selectedPath.contains(storagePrefix)) {
                            File from = new File(selectedPath);
                            File to = new File(filePath + Etnot.getText().toString());
                            operationSucceeded = from.renameTo(to);
                        } else {
                            if (Fragment_Home_Images.vaultFolder != null) {
                                // The document is found by its old name, and DocumentFile.renameTo
                                // takes only the new display name, not a path.
                                DocumentFile vaultFile = Fragment_Home_Images.vaultFolder.findFile(oldName);
                                if (vaultFile != null) {
                                    operationSucceeded = vaultFile.renameTo(Etnot.getText().toString());
                                }
                            } else {
                                File from = new File(selectedPath);
                                File to = new File(filePath + Etnot.getText().toString());
                                operationSucceeded = from.renameTo(to);
                            }
                        }

                        if (operationSucceeded) {
                            // Removing and then inserting at the same index keeps the list order,
                            // so the renamed image stays on the same page.
                            Fragment_Home_Images.imagePaths.remove(position);

                            // The old path is passed with true and the new path with false,
                            // matching how delete and hide pass true for a path that no longer
                            // exists.
                            AppUtils.updateMediaStore(
                                    getContentResolver(),
                                    Fragment_Home_Images_Single.this,
                                    selectedPath,
                                    true);

                            Fragment_Home_Images.imagePaths.add(position, filePath + newName);
                            AppUtils.updateMediaStore(
                                    getContentResolver(),
                                    Fragment_Home_Images_Single.this,
                                    filePath + newName,
                                    false);

                            pagerAdapter.notifyDataSetChanged();
                            AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.success_please_reload_page));
                        } else {
                            AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.unable_to_rename_image));
                        }
                    }
                }

                // Runs after every outcome, including the blank-name and existing-name toasts, so
                // the user must reopen the dialog to try again.
                rnDialog.dismiss();

            }
        });

        rnDialog.show();
    }

    /**
     * Moves the image at position into a vault, encrypted with the vault key. It writes two files
     * named after the image without its extension, "<name>_thumb" and "<name>", adds a database
     * row, and removes the path from the shared list. Paths under external storage go to
     * vaultPath. Other paths go through vaultFolder when it is set. Otherwise they go to
     * externalVaultPath, falling back to vaultPath if that write fails.
     */
    private class EncryptImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Index captured on the UI thread when the task is created. doInBackground reads the path
         * at this index, and onPostExecute removes it.
         */
        int position;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        boolean hasErrors = false;

        EncryptImageTask(int imagePosition) {
            this.position = imagePosition;
        }

        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute, so it covers the
         * whole background run.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread. The hidden image's path is removed here, just before the
            // pager is told, which shifts the later paths down by one. An emptied list closes the
            // screen instead of refreshing the pager.
            if (operationSucceeded) {
                Fragment_Home_Images.imagePaths.remove(position);
            }
            if (Fragment_Home_Images.imagePaths.size() == 0) {
                onBackPressed();
                AppUtils.showToast(Fragment_Home_Images_Single.this, getString(R.string.no_images_found));
            } else {
                pagerAdapter.notifyDataSetChanged();
                // Reselects the same index, which now holds the image that followed the hidden
                // one. ViewPager clamps an index past the end to the last page.
                viewPager.setCurrentItem(position);
                // Releases any fixed orientation so the screen can rotate again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // Set whenever a vault write was tried and the source file was not deleted, including
            // after a failed write. The dialog asks the user to remove the file manually.
            if (hasErrors) {
                try {
                    new AlertDialog.Builder(Fragment_Home_Images_Single.this)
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

            // Dismissed after the error dialog is shown, so both can be on screen briefly.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the progress dialog is up for
            // the whole encryption.
            progressDialog = ProgressDialog.show(Fragment_Home_Images_Single.this, null, getString(R.string.encrypting_image));
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {

            File fileToBeEncrpted;
            File destinationFile;
            // Reset here because the flag may still hold the result of an earlier delete, rename
            // or hide.
            operationSucceeded = false;

            String selectedImagePath = Fragment_Home_Images.imagePaths.get(position);
            // File name after the last "/", such as "cat.jpg", used to build both the vault file
            // names and the existence check.
            String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
            String storagePrefix = "" + Environment.getExternalStorageDirectory();

            // Paths containing the external storage path go to vaultPath. All others go to
            // externalVaultPath, vaultFolder or the fallback below.
            if (Fragment_Home_Images.imagePaths.get(position).contains(storagePrefix)) {
                fileToBeEncrpted = new File(Fragment_Home_Images.imagePaths.get(position));
                destinationFile = new File(vaultPath + "/" + selectedImageName);
                // The regex strips the last dot and everything after it, so "cat.jpg" checks for
                // "cat", the name the full encrypted file is written under. A clash only shows a
                // toast and leaves the source untouched.
                if (new File(vaultPath + "/" + selectedImageName.replaceAll("\\.[^.]*$", "")).exists()) {
                    // showToast posts to the UI thread, which this background method needs before
                    // touching a Toast.
                    showToast(getString(R.string.file_name_already_exists));
                } else {

                    // getSecretKey returns the one vault key. The same key encrypts both the thumbnail
                    // and the full file, and it is stored Base64-encoded in the database row so
                    // the image can be decrypted later.
                    byte[] newKey = AppUtils.getSecretKey();
                    String keyStr = Base64.encodeToString(newKey, Base64.DEFAULT);
                    byte[] encryptedThumbnail = createThumbnailBytes(Fragment_Home_Images.imagePaths.get(position));
                    String rotation = "";
                    boolean deleteSuccessful = false;

                    try {
                        // Read before the source is deleted, since the rotation comes from the
                        // original file.
                        rotation = AppUtils.getRotation(Fragment_Home_Images.imagePaths.get(position));
                        byte[] originalBytes = FileUtils.readFileToByteArray(fileToBeEncrpted);
                        byte[] encryptedOriginal = AppUtils.encrypt(newKey, originalBytes);
                        encryptedThumbnail = AppUtils.encrypt(newKey, encryptedThumbnail);
                        // lastIndexOf returns -1 for a name without a dot, and substring then
                        // throws, so such an image falls into the catch and is reported as failed.
                        String nameWithoutExt = selectedImageName.substring(0, selectedImageName.lastIndexOf("."));

                        AppUtils.writeFile(new File(vaultPath + "/" + nameWithoutExt + "_thumb"), encryptedThumbnail);
                        AppUtils.writeFile(new File(vaultPath + "/" + nameWithoutExt), encryptedOriginal);
                        // The source is deleted only after both encrypted files are written, so a
                        // failed write leaves the original in place.
                        deleteSuccessful = fileToBeEncrpted.delete();
                        Log.d("SOURCE FILE DELETE: ", String.valueOf(deleteSuccessful));
                        operationSucceeded = true;
                    } catch (Exception e) {
                        operationSucceeded = false;
                        e.printStackTrace();
                    }

                    if (operationSucceeded) {
                        // The row records the original path, a destination path that keeps the
                        // extension, the login password, the Base64 key, an empty Uri and the
                        // rotation.
                        imageDatabase.insertImage(fileToBeEncrpted.toString(),
                                destinationFile.toString(),
                                loginPassword,
                                keyStr,
                                "",
                                rotation
                        );
                        // true marks the original path as gone, as in the delete action.
                        AppUtils.updateMediaStore(
                                getContentResolver(),
                                Fragment_Home_Images_Single.this,
                                fileToBeEncrpted.toString(),
                                true
                        );
                    } else {
                        showToast(getString(R.string.something_happened));
                    }

                    if (!deleteSuccessful) {
                        hasErrors = true;
                    }

                }
            } else {
                fileToBeEncrpted = new File(Fragment_Home_Images.imagePaths.get(position));
                // Only used for the database row. The files themselves are written without the
                // extension.
                destinationFile = new File(externalVaultPath + "/" + selectedImageName);
                // The same extension-stripped clash check as in the first branch, here against the
                // secondary vault.
                if (new File(externalVaultPath + "/" + selectedImageName.replaceAll("\\.[^.]*$", "")).exists()) {
                    showToast(getString(R.string.file_name_already_exists));
                } else {

                    String rotation = "";
                    byte[] newKey = AppUtils.getSecretKey();
                    String keyStr = Base64.encodeToString(newKey, Base64.DEFAULT);
                    byte[] encryptedFileData = new byte[(int) fileToBeEncrpted.length()];
                    byte[] encryptedThumbnail = createThumbnailBytes(Fragment_Home_Images.imagePaths.get(position));

                    try {
                        rotation = AppUtils.getRotation(Fragment_Home_Images.imagePaths.get(position));
                        encryptedFileData = FileUtils.readFileToByteArray(fileToBeEncrpted);
                        encryptedFileData = AppUtils.encrypt(newKey, encryptedFileData);
                        encryptedThumbnail = AppUtils.encrypt(newKey, encryptedThumbnail);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing is written and the source stays where it is.
                        showToast(getString(R.string.something_happened));
                        // Returning early skips all writes. onPostExecute then sees
                        // operationSucceeded false, keeps the path in the list and refreshes the
                        // pager.
                        return null;
                    }

                    if (Fragment_Home_Images.vaultFolder != null) {
                        fileToBeEncrpted = new File(Fragment_Home_Images.imagePaths.get(position));
                        destinationFile = new File(externalVaultPath + "/" + selectedImageName);
                        // Looks up the source document by its full name, with extension, in
                        // vaultFolder, since that is the folder holding the original.
                        DocumentFile vaultFile = Fragment_Home_Images.vaultFolder.findFile(selectedImageName);
                        String nameWithoutExt = selectedImageName.replaceAll("\\.[^.]*$", "");
                        boolean deleteSourceSuccess = false;

                        // The full file is saved only if the thumbnail save succeeded. The source
                        // document is deleted only when both saves succeeded and a file of that
                        // name was found in vaultFolder.
                        // A name without a dot fails here, as it does in the file writes.
                        if (selectedImageName.contains(".") && AppUtils.saveToVault(Fragment_Home_Images_Single.this,getContentResolver(), encryptedThumbnail, nameWithoutExt + "_thumb")) {
                            operationSucceeded = AppUtils.saveToVault(Fragment_Home_Images_Single.this,getContentResolver(), encryptedFileData, nameWithoutExt);
                        }

                        if (operationSucceeded && vaultFile != null) {
                            deleteSourceSuccess = vaultFile.delete();
                        }
                        // Both outcomes are logged even on failure, which helps tell a failed save
                        // from a failed source delete.
                        Log.d("DESTINATION FILE COPY: ", String.valueOf(operationSucceeded));
                        Log.d("SOURCE FILE DELETE: ", String.valueOf(deleteSourceSuccess));

                        if (operationSucceeded) {
                            // The database row holds the document Uri when vaultFile was found and
                            // an empty one otherwise, so the key is stored in either case.
                            imageDatabase.insertImage(fileToBeEncrpted.toString(),
                                    destinationFile.toString(),
                                    loginPassword,
                                    keyStr,
                                    vaultFile != null ? vaultFile.getUri().toString() : "",
                                    rotation
                            );
                            AppUtils.updateMediaStore(
                                    getContentResolver(),
                                    Fragment_Home_Images_Single.this,
                                    fileToBeEncrpted.toString(),
                                    true
                            );
                        } else {
                            showToast(getString(R.string.something_happened));
                        }

                        // A failed save is reported by a toast instead, so the manual-delete
                        // dialog appears only when the vault copy exists but the source survived.
                        if (operationSucceeded && !deleteSourceSuccess) {
                            hasErrors = true;
                        }
                    } else {
                        boolean deleteSourceSuccess = false;
                        boolean fallbackDeleteSuccess = false;

                        try {
                            // Re-created from the list so this branch does not depend on values
                            // set in the vaultFolder branch.
                            fileToBeEncrpted = new File(Fragment_Home_Images.imagePaths.get(position));
                            destinationFile = new File(externalVaultPath + "/" + selectedImageName);
                            String nameWithoutExt = selectedImageName.substring(0, selectedImageName.lastIndexOf("."));
                            // The thumbnail is written first. If it throws, the full file is never
                            // attempted and the fallback below runs.
                            AppUtils.writeFile(new File(externalVaultPath + "/" + nameWithoutExt + "_thumb"), encryptedThumbnail);
                            AppUtils.writeFile(new File(externalVaultPath + "/" + nameWithoutExt), encryptedFileData);
                            deleteSourceSuccess = fileToBeEncrpted.delete();
                            Log.d("SOURCE FILE DELETE: ", String.valueOf(deleteSourceSuccess));
                            operationSucceeded = true;
                        } catch (Exception e) {
                            operationSucceeded = false;
                            e.printStackTrace();
                        }

                        // A failed write is reported by the fallback below instead.
                        if (operationSucceeded && !deleteSourceSuccess) {
                            hasErrors = true;
                        }

                        // Success here means the secondary vault write went through, and the
                        // fallback is skipped.
                        if (operationSucceeded) {
                            imageDatabase.insertImage(
                                    fileToBeEncrpted.toString(),
                                    destinationFile.toString(),
                                    loginPassword,
                                    keyStr,
                                    "",
                                    rotation
                            );
                            AppUtils.updateMediaStore(
                                    getContentResolver(),
                                    Fragment_Home_Images_Single.this,
                                    fileToBeEncrpted.toString(),
                                    true
                            );
                        } else if (new File(vaultPath + "/" + selectedImageName.replaceAll("\\.[^.]*$", "")).exists()) {
                            showToast(getString(R.string.file_name_already_exists));
                        } else {
                            // Writing to the secondary vault failed, fall back to the primary vault
                            try {
                                fileToBeEncrpted = new File(Fragment_Home_Images.imagePaths.get(position));
                                destinationFile = new File(vaultPath + "/" + selectedImageName);
                                // The encrypted bytes computed earlier are reused, so the fallback
                                // writes the same data under the primary vault.
                                String nameWithoutExt = selectedImageName.substring(0, selectedImageName.lastIndexOf("."));
                                AppUtils.writeFile(new File(vaultPath + "/" + nameWithoutExt + "_thumb"), encryptedThumbnail);
                                AppUtils.writeFile(new File(vaultPath + "/" + nameWithoutExt), encryptedFileData);
                                fallbackDeleteSuccess = fileToBeEncrpted.delete();
                                operationSucceeded = true;
                            } catch (Exception e) {
                                operationSucceeded = false;
                                e.printStackTrace();
                            }

                            Log.d("DESTINATION FILE COPY: ", String.valueOf(operationSucceeded));
                            Log.d("SOURCE FILE DELETE: ", String.valueOf(fallbackDeleteSuccess));

                            if (operationSucceeded) {
                                // The source path recorded here is built from the external storage
                                // directory, the folder name "Image Vault" and the file name, not
                                // taken from fileToBeEncrpted.
                                imageDatabase.insertImage(Environment.getExternalStorageDirectory() + "/Image Vault/" + selectedImageName,
                                        destinationFile.toString(),
                                        loginPassword,
                                        keyStr,
                                        "",
                                        rotation
                                );
                                AppUtils.updateMediaStore(
                                        getContentResolver(),
                                        Fragment_Home_Images_Single.this,
                                        fileToBeEncrpted.toString(),
                                        true
                                );
                            } else {
                                showToast(getString(R.string.something_happened));
                            }

                            // As in the other branches, the manual-delete dialog is raised only
                            // when the vault write succeeded but the source file survived.
                            if (operationSucceeded && !fallbackDeleteSuccess) {
                                hasErrors = true;
                            }

                        }

                    }

                }

            }
            // Every path through this method, including the clash toasts, ends here or at the
            // early return, and onPostExecute decides what to do from operationSucceeded and
            // hasErrors.
            return null;
        }
    }

    /**
     * Requests a fresh interstitial each time and shows it as soon as it loads. A failed load logs
     * the message and clears the field, so showInterstitialAd does nothing.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                this,
                getString(R.string.adsInterstitialID),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd iAd) {
                        // The loaded ad is kept in the field so showInterstitialAd can reach it
                        // outside this callback.
                        interstitialAd = iAd;
                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            // The callback is attached right after show. onAdShowedFullScreenContent clears the
            // field, so each loaded ad is shown at most once.
            interstitialAd.show(Fragment_Home_Images_Single.this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {

                }
            });
        }
    }

    /**
     * Wraps the toast in runOnUiThread so EncryptImageTask can report results from its background
     * thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(Fragment_Home_Images_Single.this, message);
            }
        });
    }
}
