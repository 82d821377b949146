/*
 * Runs the app's main screen: a navigation drawer that swaps content fragments into the mainframe
 * container, a profile header, and dialogs for theme color, user name, profile picture, rating and
 * upgrading. onCreate applies the saved theme before inflating the layout, wires the drawer, finds
 * the nav rows and shows the folder list as home. It then decides whether to load an interstitial
 * ad and whether to prompt for a rating. Choices persist through AppUtils preferences: the picked
 * color index drives applyTheme after recreate(), the Base64 profile picture is re-read on every
 * onResume, and a purchase flag hides the upgrade row and suppresses ads. Upgrading connects a
 * fresh BillingClient, queries one product, launches the purchase flow and routes results back
 * through handlePurchase.
 */
package com.tools.devimagevault;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.fragments.FakeIconFragment;
import com.tools.devimagevault.fragments.FolderListFragment;
import com.tools.devimagevault.fragments.HideAppIconFragment;
import com.tools.devimagevault.fragments.FalseAttemptSelfieFragment;
import com.tools.devimagevault.fragments.SettingsFragment;
import com.tools.devimagevault.fragments.VaultFolderFragment;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.CircularImageView;
import com.tools.devimagevault.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ScreenLockActivity and serves as the single click listener for every drawer row and
 * profile header view; onClick dispatches on the view id.
 */
public class MainActivity extends ScreenLockActivity implements View.OnClickListener {

    /**
     * Drawer rows are found once in initNavigationViews. updateNavIcons resets their backgrounds,
     * and the caller then paints the selected row with selectedBackgroundColor.
     */
    private LinearLayout homeLayout;
    private LinearLayout vaultLayout;
    private LinearLayout selfiesLayout;
    private LinearLayout hideIconLayout;
    private LinearLayout fakeIconLayout;
    private LinearLayout themeColorLayout;
    private LinearLayout settingsLayout;
    /**
     * The upgrade row and this divider are always hidden together by hideUpgradeViews once the pro
     * flag is set.
     */
    private LinearLayout upgradeLayout;
    private View upgradeDivider;
    private LinearLayout rateAppLayout;
    private LinearLayout shareAppLayout;
    private LinearLayout moreAppsLayout;
    private LinearLayout exitLayout;
    /**
     * Profile header views are looked up again on every loadProfile. The name and photo handlers
     * update them directly after saving, and check for null first.
     */
    private TextView nameTextView;
    private CircularImageView profileImageView;
    /**
     * Holds a loaded interstitial only between onAdLoaded and the moment it is shown;
     * showInterstitialAd does nothing while it is null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Request codes 1 and 2 tell camera and gallery results apart in onActivityResult. The camera
     * permission request uses its own code, 111.
     */
    private int cameraRequestCode = 1;
    private int galleryRequestCode = 2;

    /**
     * Chosen theme color, read in onCreate with colorPrimary as the default. It tints dialog
     * buttons and the selected nav row, and it marks the current swatch in the color picker.
     */
    private int accentColor;
    private int selectedBackgroundColor;
    /**
     * True while the folder list is shown. onBackPressed uses it to return to home first instead
     * of leaving the activity.
     */
    private boolean isHomeScreen = true;

    //Navigation View Items
    private NavigationView navigationView;
    /**
     * These icon and label fields are reassigned on every updateNavIcons call and stay null before
     * the first one, so updateNavIcons must run before any code that highlights a row.
     */
    private ImageView homeIcon, vaultIcon, selfiesIcon, hideIconIcon, fakeIconIcon, settingsIcon;
    private TextView homeLabel, vaultLabel, selfiesLabel, hideIconLabel, fakeIconLabel, settingsLabel;

    //App color dialog
    private Dialog colorDialog;
    /**
     * colorList and darkColorList are parallel. Index i in both lists, and a stored color number
     * i, must correspond to AppTheme i in applyTheme. Both start empty, so the adapter reports
     * zero items until loadColors fills them.
     */
    private ArrayList<Integer> colorList = new ArrayList<>();
    private ArrayList<Integer> darkColorList = new ArrayList<>();
    /**
     * Swatch adapter for the color picker grid. It inflates a fresh row for every position and
     * never reuses convertView.
     */
    private BaseAdapter colorAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return colorList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.dialog_app_color_list_items, null);
            CircularImageView viewColor = (CircularImageView) convertView.findViewById(R.id.viewColor1);
            ImageView imageViewColor = (ImageView) convertView.findViewById(R.id.ImageViewColor1);
            // The position is stored as the view tag so the shared click handler knows which
            // swatch was tapped.
            convertView.setTag(position);
            viewColor.setImageDrawable(new ColorDrawable(colorList.get(position)));
            // A check mark shows on every swatch whose int equals the current accentColor. For
            // example, after picking index 3 and recreating, accentColor holds colorList[3], so
            // only that swatch is marked unless another entry has the same value.
            imageViewColor.setVisibility(colorList.get(position) == accentColor ? View.VISIBLE : View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes the color, its dark pair from the same index, and the index itself.
                    // applyTheme reads only the index, while onCreate reads the color as
                    // accentColor.
                    AppUtils.putIntPref(MainActivity.this, "pref_selected_app_color", colorList.get((Integer) view.getTag()));
                    AppUtils.putIntPref(MainActivity.this, "pref_selected_app_color_dark", darkColorList.get((Integer) view.getTag()));
                    AppUtils.putIntPref(MainActivity.this, "pref_selected_app_color_number", (Integer) view.getTag());
                    // The dialog is dismissed before recreate() so its window is not left attached
                    // to the activity being torn down.
                    if (colorDialog.isShowing()) {
                        colorDialog.dismiss();
                    }
                    // recreate() reruns onCreate, which reads the new color and theme number. That
                    // rerun also counts as a launch for the ad and rating counters.
                    recreate();
                }
            });

            return convertView;
        }
    };


    private BillingClient billingClient;
    /**
     * Receives every purchase update from the billing flow. A successful result with a list grants
     * each purchase through handlePurchase. ITEM_ALREADY_OWNED restores the pro state through
     * handlePurchaseResult. An OK result with a null list falls through to the final branch and
     * shows the failure toast.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                //Handle an error caused by a user cancelling the purchase flow.
                AppUtils.showToast(MainActivity.this, getString(R.string.strPurchaseCancelled));

            } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                handlePurchaseResult(billingResult.getResponseCode());

            } else {
                //Handle any other error codes.
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
            }
        }
    };
    /**
     * The acknowledgement outcome is only logged; handlePurchase has already stored the pro flag
     * before this runs.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Log.d("IN_APP", "Purchase acknowledged!");
        }
    };

    /**
     * Shows the held ad, then registers a callback that drops the reference once the ad is on
     * screen, so the same ad object is not shown a second time.
     */
    private void showInterstitialAd(){
        if(interstitialAd!=null){
            interstitialAd.show(this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {}

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {}
            });
        }
    }

    /**
     * Upgrade dialog tinted with accentColor. The upgrade button starts billing only when AppUtils
     * reports a network; otherwise the dialog stays open and an offline toast appears.
     */
    private void showUpgradeDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upgrade_to_pro);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout roundBorderLayout = (LinearLayout) dialog.findViewById(R.id.layRoundBorder);
        TextView buttonUpgrade = (TextView) dialog.findViewById(R.id.buttonUpgrade);
        ImageView imageViewHalfCircle = (ImageView) dialog.findViewById(R.id.imageViewHalfCircle);
        // SRC_ATOP color filters tint the background drawables to the accent while keeping their
        // shapes and transparency.
        imageViewHalfCircle.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        TextView textViewUpgradeToProTag = (TextView) dialog.findViewById(R.id.textViewUpgradeToProTag);
        textViewUpgradeToProTag.setTextColor(accentColor);


        roundBorderLayout.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        buttonUpgrade.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        textViewUpgradeToProTag.setTextColor(accentColor);

        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.isNetworkAvailable(MainActivity.this)) {
                    // A new BillingClient is built on each tap. The purchase screen appears later,
                    // asynchronously, and only after setup and the product query both succeed.
                    startBillingConnection();
                    dialog.dismiss();
                }else{
                    AppUtils.showToast(MainActivity.this, getString(R.string.InterconnOffline));
                }
            }
        });
        dialog.show();
    }

    /**
     * onBackPressed closes the drawer if it is open; if it is not, that call instead returns home
     * or leaves the activity. The new address shows once onResume reloads the profile.
     */
    private void openEmailSettings() {
        onBackPressed();
        Intent intent = new Intent(MainActivity.this, Activity_Settings_Email_Address_Change.class);
        startActivity(intent);
    }

    /**
     * Edits the user name. The field is prefilled from pref_user_name with an empty default,
     * whereas the header falls back to the app name.
     */
    private void showNameDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_name);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final EditText nameField = (EditText) dialog.findViewById(R.id.editText1);
        TextView saveButton = (TextView) dialog.findViewById(R.id.Button01);
        TextView closeButton = (TextView) dialog.findViewById(R.id.button1);
        saveButton.setTextColor(accentColor);
        closeButton.setTextColor(accentColor);

        nameField.setText(AppUtils.getStringPref(this, "pref_user_name", ""));
        // The keyboard request waits until the dialog is shown, so that the field belongs to a
        // visible window when input is requested.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exact empty string is rejected; a name made only of spaces is saved as
                // typed.
                if (nameField.getText().toString().equals("")) {
                    AppUtils.showToast(MainActivity.this, getString(R.string.name_can_not_be_blank));
                } else {
                    AppUtils.putStringPref(MainActivity.this, "pref_user_name", nameField.getText().toString());
                    dialog.dismiss();
                    // The header is updated at once, because loadProfile will not run again until
                    // the next onResume.
                    if(nameTextView!=null) {
                        nameTextView.setText(nameField.getText().toString());
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Runs once per onCreate. The counter climbs over three calls; on the fourth call it resets to
     * 0 and the dialog shows, but only while pref_rate_app is still LATER. Trace from a fresh
     * install: calls 1 to 3 store 1, 2 and 3; call 4 stores 0 and prompts; calls 5 to 7 climb
     * again. After RATED or NEVER the count stays at 3 and the prompt never returns.
     */
    private void checkRateAppPrompt() {
        // LATER is both the default and the only value that allows the prompt; the dialog's later
        // button never writes it, so the default stands.
        String optionSelected = AppUtils.getStringPref(MainActivity.this, "pref_rate_app", "LATER");
        int promptAppearCount = AppUtils.getIntPref(MainActivity.this, "pref_rate_app_count", 0);
        if(promptAppearCount < 3) {
            promptAppearCount++;
            AppUtils.putIntPref(MainActivity.this, "pref_rate_app_count", promptAppearCount);
        } else {
            //then reset prompt appear count
            if(optionSelected.equals("LATER")) {
                AppUtils.putIntPref(MainActivity.this, "pref_rate_app_count", 0);
                showRateDialog();
            }
        }
    }

    /**
     * Three outcomes. Yes stores RATED and opens the store page. Later resets the count, so three
     * more launches pass before the next prompt. No stores NEVER.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView yesButton = (TextView) dialog.findViewById(R.id.TextView02);
        TextView laterButton = (TextView) dialog.findViewById(R.id.textView2);
        TextView noButton = (TextView) dialog.findViewById(R.id.TextView03);
        yesButton.setTextColor(accentColor);
        laterButton.setTextColor(accentColor);
        noButton.setTextColor(accentColor);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.putStringPref(MainActivity.this, "pref_rate_app", "RATED");
                dialog.dismiss();

                // The market scheme needs a store app. When no activity handles it,
                // ActivityNotFoundException leads to the web page of the same listing instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.putIntPref(MainActivity.this, "pref_rate_app_count", 0);
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.putStringPref(MainActivity.this, "pref_rate_app", "NEVER");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The tapped item is identified by comparing its label with the same string resources, so the
     * branches do not depend on item order.
     */
    private void showImageSourceDialog() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {


                if (items[item].equals(getString(R.string.take_photo))) {
                    openCamera();
                } else if (items[item].equals(getString(R.string.choose_from_library))) {
                    // The gallery pick returns a content URI, which onActivityResult handles under
                    // galleryRequestCode.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, galleryRequestCode);
                } else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT output includes
     * line breaks and is decoded with the same flag in loadProfile. The string is stored in
     * pref_user_pic, which is why images are scaled to 150 px first.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Without the CAMERA permission it requests it under code 111 and returns;
     * onRequestPermissionsResult then sends the same capture intent if the permission is granted.
     * A capture intent without an output URI returns a small bitmap in the data extra, which
     * onActivityResult reads.
     */
    private void openCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            //fire request permission
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 111);
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, cameraRequestCode);
        }
    }

    /**
     * colorDialog is kept in a field so the adapter's click handler can dismiss it. Colors are
     * reloaded each time, before the adapter is attached.
     */
    private void showColorPicker() {
        colorDialog = new Dialog(this);
        colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorDialog.setContentView(R.layout.dialog_app_color);

        GridView colorCollectionView = (GridView) colorDialog.findViewById(R.id.gridViewAppColor);
        loadColors();
        colorCollectionView.setAdapter(colorAdapter);
        colorDialog.show();
    }

    /**
     * Fills 24 pairs, indices 0 to 23, in the same order as AppTheme through AppTheme23. Adding a
     * color here needs a matching theme branch in applyTheme, or the stored number will select no
     * theme.
     */
    private void loadColors() {
        colorList = new ArrayList<>();
        darkColorList = new ArrayList<>();
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary1));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark1));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary2));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark2));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary3));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark3));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary4));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark4));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary5));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark5));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary6));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark6));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary7));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark7));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary8));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark8));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary9));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark9));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary10));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark10));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary11));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark11));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary12));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark12));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary13));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark13));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary14));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark14));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary15));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark15));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary16));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark16));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary17));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark17));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary18));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark18));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary19));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark19));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary20));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark20));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary21));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark21));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary22));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark22));
        colorList.add(ContextCompat.getColor(this, R.color.colorPrimary23));
        darkColorList.add(ContextCompat.getColor(this, R.color.colorPrimaryDark23));
    }

    /**
     * Returns null when the content resolver throws IOException; the gallery branch checks for
     * null and stores nothing in that case.
     */
    private Bitmap loadBitmap(Uri contentURI){
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Looks up the file path for a media URI through its DATA column. It falls back to
     * uri.getPath() if the query returns no cursor, if the column is absent, if there are no rows
     * or if the value is null. On the cursor path the cursor is closed before returning.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            String path = uri.getPath();
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataColumn >= 0 && cursor.moveToFirst() && !cursor.isNull(dataColumn)) {
                path = cursor.getString(dataColumn);
            }
            cursor.close();
            return path;
        }
    }

    /**
     * Fits the image inside a maxSize square while keeping its aspect ratio, so the longer side
     * becomes maxSize. With 150: a 300x200 image has ratio 1.5 and becomes 150x100; a 200x400
     * image has ratio 0.5 and becomes 75x150; a square takes the else branch and becomes 150x150.
     * Images smaller than maxSize are scaled up.
     */
    private Bitmap scaleBitmap(Bitmap bitmapImage, int maxSize) {
        int width = maxSize, height = maxSize;
        float bitmapRatio = (float)bitmapImage.getWidth() / (float) bitmapImage.getHeight();
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(bitmapImage, width, height, true);
    }

    /**
     * Only the PURCHASED state grants pro; other states, such as PENDING, pass through here
     * without effect.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //grant entitlement to the user
            AppUtils.setStringPreference(this, "pref_pro_app_purchased", "true");
            hideUpgradeViews();

            // Play Billing refunds purchases that stay unacknowledged, so each newly granted
            // purchase is acknowledged with its token.
            if (!purchase.isAcknowledged()) {
                //Acknowledge the purchase if it hasn't already been acknowledged.
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams1 = acknowledgePurchaseParams.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams1, acknowledgeListener);
            }
        }
    }

    /**
     * Replaces the content with a new folder list, marks the home state, resets every nav row and
     * highlights home. Both the home row and back navigation from other sections use it.
     */
    private void showHomeFragment() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainframe, new FolderListFragment());
        fragmentTransaction.commit();
        isHomeScreen = true;
        updateNavIcons();

        //Update the nav item background
        homeLayout.setBackgroundColor(selectedBackgroundColor);
        homeIcon.setColorFilter(accentColor);
        homeLabel.setTextColor(accentColor);
    }

    /**
     * Must run before updateNavIcons and hideUpgradeViews, which use these layout fields. The
     * upgrade row and its divider are found through the activity rather than through the
     * navigation view.
     */
    private void initNavigationViews() {
        //Menu items
        homeLayout = (LinearLayout) navigationView.findViewById(R.id.layHome);
        vaultLayout = (LinearLayout) navigationView.findViewById(R.id.layVault);
        selfiesLayout = (LinearLayout) navigationView.findViewById(R.id.laySelfies);
        hideIconLayout = (LinearLayout) navigationView.findViewById(R.id.layHideAppIcon);
        fakeIconLayout = (LinearLayout) navigationView.findViewById(R.id.layFakeIcon);
        themeColorLayout = (LinearLayout) navigationView.findViewById(R.id.layAppThemeColor);
        settingsLayout = (LinearLayout) navigationView.findViewById(R.id.laySettings);
        upgradeLayout = (LinearLayout) findViewById(R.id.layUpgradeToPro);
        upgradeDivider = (View) findViewById(R.id.viewUpgradeToPro);
        rateAppLayout = (LinearLayout) navigationView.findViewById(R.id.layRateApp);
        shareAppLayout = (LinearLayout) navigationView.findViewById(R.id.layShareApp);
        moreAppsLayout = (LinearLayout) navigationView.findViewById(R.id.layMoreApps);
        exitLayout = (LinearLayout) navigationView.findViewById(R.id.layExit);

        //set click listener to views
        homeLayout.setOnClickListener(this);
        vaultLayout.setOnClickListener(this);
        selfiesLayout.setOnClickListener(this);
        hideIconLayout.setOnClickListener(this);
        fakeIconLayout.setOnClickListener(this);
        themeColorLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        rateAppLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        moreAppsLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
    }

    /**
     * Called from every onResume, so the name, email and picture reflect changes made in dialogs
     * or on other screens. The name defaults to the app name and the email to empty; an empty
     * picture string leaves the view's current image in place.
     */
    private void loadProfile() {
        //Views in activity
        nameTextView = (TextView) findViewById(R.id.textViewName);
        TextView  emailTextView = (TextView) findViewById(R.id.textViewEmail);
        profileImageView = (CircularImageView) findViewById(R.id.imageViewProfile);

        //Read data from sharedpref
        nameTextView.setText(AppUtils.getStringPref(MainActivity.this, "pref_user_name", getString(R.string.app_name)));
        emailTextView.setText(AppUtils.getStringPref(MainActivity.this, "pref_email_address", ""));
        String profileData = AppUtils.getStringPref(MainActivity.this, "pref_user_pic", "");
        if(!profileData.equals("")) {
            //Get base64 pic data and decode it to bitmap
            byte[] pictureBytes = Base64.decode(profileData, Base64.DEFAULT);
            Bitmap pictureBitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
            //set pic to image view
            profileImageView.setImageBitmap(pictureBitmap);
        }

        //set click listener to views
        profileImageView.setOnClickListener(this);
        nameTextView.setOnClickListener(this);
        emailTextView.setOnClickListener(this);
    }

    /**
     * Builds a client with the shared purchases listener and pending purchases enabled, then
     * connects. Only a successful setup continues to queryPurchases. A lost service connection
     * shows the generic failure toast and is not retried here.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        //Start the connection after initializing the billing client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    //Starts the query.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
            }
        });
    }

    /**
     * Requests product details for the single in-app SKU and launches the purchase flow for it; it
     * does not look up existing purchases.
     */
    private void queryPurchases() {
        List<String> skuList = new ArrayList<> ();
        skuList.add("image_vault_pro_upgrade");

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                        // The billing result is not inspected. A null list means nothing happens,
                        // and only the matching SKU starts a flow.
                        if(list != null){
                            for (SkuDetails skuDetails : list) {
                                if (skuDetails.getSku().equals("image_vault_pro_upgrade")) {
                                    BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                                    billingFlowParamsBuilder.setSkuDetails(skuDetails);
                                    BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
                                    // launchBillingFlow returns at once, reporting only whether
                                    // the purchase screen could open; the purchase outcome itself
                                    // arrives later in purchasesUpdatedListener.
                                    int responseCode = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams).getResponseCode();
                                    handlePurchaseResult(responseCode);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Maps launch and update codes to user feedback. Every listed error shares the same failure
     * toast, and ITEM_ALREADY_OWNED restores pro locally. Codes without a case, such as OK and
     * USER_CANCELED, are ignored.
     */
    private void handlePurchaseResult(int responseCode){
        switch (responseCode){
            case BillingResponseCode.SERVICE_TIMEOUT:
                // The request has reached the maximum timeout before Google Play responds.
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                // Requested feature is not supported by Play Store on the current device.
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                // Play Store service is not connected now - potentially transient state.
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                //Billing API version is not supported for the type requested
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                //Requested product is not available for purchase
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                //Invalid arguments provided to the API.
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                //Failure to purchase since item is already owned
                AppUtils.setStringPreference(MainActivity.this, "pref_pro_app_purchased", "true");
                hideUpgradeViews();
                AppUtils.showToast(MainActivity.this, getString(R.string.strPurchaseRestored));
                break;
        }
    }

    /**
     * Needs initNavigationViews to have run, because it uses the two fields found there.
     */
    private void hideUpgradeViews(){
        upgradeLayout.setVisibility(View.GONE);
        upgradeDivider.setVisibility(View.GONE);
    }

    /**
     * Calls setTheme for the stored color index, 0 to 23. It runs before setContentView in
     * onCreate because a theme set later would not style views that are already inflated. A stored
     * number outside that range matches no branch, and the activity keeps its declared theme.
     * Example: picking swatch 5 stores 5, recreate() reruns onCreate, and AppTheme5 is applied.
     */
    private void applyTheme(){
        int themeColorNumber = AppUtils.getIntPref(MainActivity.this, "pref_selected_app_color_number", 0);

        if(themeColorNumber == 0){
            setTheme(R.style.AppTheme);
        }

        if(themeColorNumber == 1){
            setTheme(R.style.AppTheme1);
        }

        if(themeColorNumber == 2){
            setTheme(R.style.AppTheme2);
        }

        if(themeColorNumber == 3){
            setTheme(R.style.AppTheme3);
        }

        if(themeColorNumber == 4){
            setTheme(R.style.AppTheme4);
        }

        if(themeColorNumber == 5){
            setTheme(R.style.AppTheme5);
        }

        if(themeColorNumber == 6){
            setTheme(R.style.AppTheme6);
        }

        if(themeColorNumber == 7){
            setTheme(R.style.AppTheme7);
        }

        if(themeColorNumber == 8){
            setTheme(R.style.AppTheme8);
        }

        if(themeColorNumber == 9){
            setTheme(R.style.AppTheme9);
        }

        if(themeColorNumber == 10){
            setTheme(R.style.AppTheme10);
        }

        if(themeColorNumber == 11){
            setTheme(R.style.AppTheme11);
        }

        if(themeColorNumber == 12){
            setTheme(R.style.AppTheme12);
        }

        if(themeColorNumber == 13){
            setTheme(R.style.AppTheme13);
        }

        if(themeColorNumber == 14){
            setTheme(R.style.AppTheme14);
        }

        if(themeColorNumber == 15){
            setTheme(R.style.AppTheme15);
        }

        if(themeColorNumber == 16){
            setTheme(R.style.AppTheme16);
        }

        if(themeColorNumber == 17){
            setTheme(R.style.AppTheme17);
        }

        if(themeColorNumber == 18){
            setTheme(R.style.AppTheme18);
        }

        if(themeColorNumber == 19){
            setTheme(R.style.AppTheme19);
        }

        if(themeColorNumber == 20){
            setTheme(R.style.AppTheme20);
        }

        if(themeColorNumber == 21){
            setTheme(R.style.AppTheme21);
        }

        if(themeColorNumber == 22){
            setTheme(R.style.AppTheme22);
        }

        if(themeColorNumber == 23){
            setTheme(R.style.AppTheme23);
        }
    }

    /**
     * Resets the drawer to its unselected look: each icon gets its fixed tint, every label gets
     * the semi-dark text color, every row gets the white button background and the panel gets a
     * white background. Callers then repaint the chosen row with accentColor and
     * selectedBackgroundColor, using the icon and label fields assigned here.
     */
    private void updateNavIcons() {
        //Find the nav icons
        homeIcon = (ImageView) navigationView.findViewById(R.id.imageViewHome);
        vaultIcon = (ImageView) navigationView.findViewById(R.id.imageViewVault);
        selfiesIcon = (ImageView) navigationView.findViewById(R.id.imageViewSelfies);
        hideIconIcon = (ImageView) navigationView.findViewById(R.id.imageViewHideAppIcon);
        fakeIconIcon = (ImageView) navigationView.findViewById(R.id.imageViewFakeIcon);
        ImageView appThemeColorIcon = (ImageView) navigationView.findViewById(R.id.imageViewAppThemeColor);
        settingsIcon = (ImageView) navigationView.findViewById(R.id.imageViewSettings);
        ImageView upgradeToProIcon = (ImageView) navigationView.findViewById(R.id.imageViewUpgradeToPro);
        ImageView rateAppIcon = (ImageView) navigationView.findViewById(R.id.imageViewRateApp);
        ImageView shareAppIcon = (ImageView) navigationView.findViewById(R.id.imageViewShareApp);
        ImageView exitIcon = (ImageView) navigationView.findViewById(R.id.imageViewExit);

        //Find the nav labels
        homeLabel = (TextView) navigationView.findViewById(R.id.textViewHome);
        vaultLabel = (TextView) navigationView.findViewById(R.id.textViewVault);
        selfiesLabel = (TextView) navigationView.findViewById(R.id.textViewSelfies);
        hideIconLabel = (TextView) navigationView.findViewById(R.id.textViewHideAppIcon);
        fakeIconLabel = (TextView) navigationView.findViewById(R.id.textViewFakeIcon);
        TextView appThemeColorLabel = (TextView) navigationView.findViewById(R.id.textViewAppThemeColor);
        settingsLabel = (TextView) navigationView.findViewById(R.id.textViewSettings);
        TextView upgradeToProLabel = (TextView) navigationView.findViewById(R.id.textViewUpgradeToPro);
        TextView rateAppLabel = (TextView) navigationView.findViewById(R.id.textViewRateApp);
        TextView shareAppLabel = (TextView) navigationView.findViewById(R.id.textViewShareApp);
        TextView moreAppsLabel = (TextView) navigationView.findViewById(R.id.textViewMoreApps);
        TextView exitLabel = (TextView) navigationView.findViewById(R.id.textViewExit);


        //Color variables
        int navPrimaryTextColor = ContextCompat.getColor(this, R.color.textColorSemiDark);
        int navButtonColor = ContextCompat.getColor(this, R.color.colorWhite);

        //Set icon color
        homeIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon11));
        vaultIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon5));
        selfiesIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon2));
        hideIconIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon3));
        fakeIconIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon4));
        appThemeColorIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon8));
        settingsIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon6));
        upgradeToProIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon7));
        rateAppIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon9));
        shareAppIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon12));
        exitIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon10));

        //Set the nav label text color
        homeLabel.setTextColor(navPrimaryTextColor);
        vaultLabel.setTextColor(navPrimaryTextColor);
        selfiesLabel.setTextColor(navPrimaryTextColor);
        hideIconLabel.setTextColor(navPrimaryTextColor);
        fakeIconLabel.setTextColor(navPrimaryTextColor);
        appThemeColorLabel.setTextColor(navPrimaryTextColor);
        upgradeToProLabel.setTextColor(navPrimaryTextColor);
        settingsLabel.setTextColor(navPrimaryTextColor);
        rateAppLabel.setTextColor(navPrimaryTextColor);
        shareAppLabel.setTextColor(navPrimaryTextColor);
        moreAppsLabel.setTextColor(navPrimaryTextColor);
        exitLabel.setTextColor(navPrimaryTextColor);

        //Change nav item background color
        homeLayout.setBackgroundResource(R.drawable.button_nav_white);
        vaultLayout.setBackgroundResource(R.drawable.button_nav_white);
        selfiesLayout.setBackgroundResource(R.drawable.button_nav_white);
        hideIconLayout.setBackgroundResource(R.drawable.button_nav_white);
        fakeIconLayout.setBackgroundResource(R.drawable.button_nav_white);
        themeColorLayout.setBackgroundResource(R.drawable.button_nav_white);
        upgradeLayout.setBackgroundResource(R.drawable.button_nav_white);
        settingsLayout.setBackgroundResource(R.drawable.button_nav_white);
        rateAppLayout.setBackgroundResource(R.drawable.button_nav_white);
        shareAppLayout.setBackgroundResource(R.drawable.button_nav_white);
        moreAppsLayout.setBackgroundResource(R.drawable.button_nav_white);
        exitLayout.setBackgroundResource(R.drawable.button_nav_white);

        //Change Nav background color
        LinearLayout mainLayout = (LinearLayout) navigationView.findViewById(R.id.layMain);
        mainLayout.setBackgroundColor(navButtonColor);
    }

    /**
     * Loads an ad using the ad unit id from resources and shows it as soon as it loads; on failure
     * the message is only logged.
     */
    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // MainActivity.this is needed because the callback parameter has the same name as
                // the field.
                MainActivity.this.interstitialAd = interstitialAd;
                showInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }
        });

    }

    /**
     * Only RESULT_OK results are handled. Both branches scale the image to 150 px, encode it to
     * Base64, store it in pref_user_pic and show it right away.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                // The capture intent was sent without an output URI, so the picture comes back as
                // a small bitmap in the data extra.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                Bitmap resizedBitmap = scaleBitmap(imageBitmap, 150);
                AppUtils.putStringPref(MainActivity.this, "pref_user_pic", bitmapToBase64(resizedBitmap));
                if(profileImageView != null) {
                    profileImageView.setImageBitmap(resizedBitmap);
                }
            } else if (requestCode == galleryRequestCode) {
                Uri selectedImageUri = data.getData();
                Bitmap pickedBitmap = loadBitmap(selectedImageUri);
                if (pickedBitmap == null) {
                    return;
                }
                Bitmap resizedBitmap = scaleBitmap(pickedBitmap, 150);

                // The path of the picked image goes to ImageUtils.rotateImageIfRequired together
                // with the scaled bitmap; whatever bitmap that returns is stored and shown.
                String picturePath = getPathFromUri(selectedImageUri);
                Bitmap rotatedBitmap = ImageUtils.rotateImageIfRequired(picturePath, resizedBitmap);

                AppUtils.putStringPref(MainActivity.this, "pref_user_pic", bitmapToBase64(rotatedBitmap));
                if(profileImageView != null) {
                    profileImageView.setImageBitmap(rotatedBitmap);
                }
            }
        }
    }

    /**
     * Back closes an open drawer first. Otherwise a non-home section returns to the folder list,
     * and only on the home screen does the activity handle back normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (!isHomeScreen) {
                showHomeFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Each drawer action first calls onBackPressed to close the open drawer; if the drawer were
     * already closed, that call would instead go home or finish the activity. Section cases then
     * swap the content fragment, set the toolbar title, clear isHomeScreen and highlight their row
     * after updateNavIcons resets the rest. Header views open the name, email or picture flows.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.layHome:
                onBackPressed();
                showHomeFragment();

                break;
            case R.id.layVault:
                onBackPressed();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.vault));
                }
                FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction1.replace(R.id.mainframe, new VaultFolderFragment());
                fragmentTransaction1.commit();
                isHomeScreen = false;
                updateNavIcons();

                //Update the nav item background
                vaultLayout.setBackgroundColor(selectedBackgroundColor);
                vaultIcon.setColorFilter(accentColor);
                vaultLabel.setTextColor(accentColor);
                break;
            case R.id.laySelfies:
                onBackPressed();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.false_attempt_selfies));
                }

                FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction2.replace(R.id.mainframe, new FalseAttemptSelfieFragment());
                fragmentTransaction2.commit();
                isHomeScreen = false;
                updateNavIcons();

                //Update the nav item background
                selfiesLayout.setBackgroundColor(selectedBackgroundColor);
                selfiesIcon.setColorFilter(accentColor);
                selfiesLabel.setTextColor(accentColor);
                break;
            case R.id.layHideAppIcon:
                onBackPressed();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.hide_app_icon));
                }

                FragmentTransaction fragmentTransaction3 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction3.replace(R.id.mainframe, new HideAppIconFragment());
                fragmentTransaction3.commit();
                isHomeScreen = false;
                updateNavIcons();

                //Update the nav item background
                hideIconLayout.setBackgroundColor(selectedBackgroundColor);
                hideIconIcon.setColorFilter(accentColor);
                hideIconLabel.setTextColor(accentColor);
                break;
            case R.id.layFakeIcon:
                onBackPressed();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.fake_icon));
                }

                FragmentTransaction fragmentTransaction4 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction4.replace(R.id.mainframe, new FakeIconFragment());
                fragmentTransaction4.commit();
                isHomeScreen = false;
                updateNavIcons();

                //Update the nav item background
                fakeIconLayout.setBackgroundColor(selectedBackgroundColor);
                fakeIconIcon.setColorFilter(accentColor);
                fakeIconLabel.setTextColor(accentColor);
                break;
            // Theme, upgrade, rate, share and more-apps actions open dialogs or other apps without
            // changing the section or its highlight.
            case R.id.layAppThemeColor:
                onBackPressed();
                showColorPicker();
                break;
            case R.id.laySettings:
                onBackPressed();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.settings));
                }

                FragmentTransaction fragmentTransaction5 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction5.replace(R.id.mainframe, new SettingsFragment());
                fragmentTransaction5.commit();
                isHomeScreen = false;
                updateNavIcons();

                //Update the nav item background
                settingsLayout.setBackgroundColor(selectedBackgroundColor);
                settingsIcon.setColorFilter(accentColor);
                settingsLabel.setTextColor(accentColor);
                break;
            case R.id.layUpgradeToPro:
                onBackPressed();
                showUpgradeDialog();
                break;
            case R.id.layRateApp:
                onBackPressed();
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.layShareApp:
                onBackPressed();
                // The share text embeds the public store address built from the package name, and
                // the chooser lets the user pick the target app.
                String shareText = "Securely hide your images with "+getString(R.string.app_name)+"!\n" +
                        "Download URL: https://play.google.com/store/apps/details?id="+getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent = Intent.createChooser(sendIntent, "Share Via");
                startActivity(intent);
                break;
            case R.id.layMoreApps:
                onBackPressed();
                try {
                    // Opens a store search for the publisher named in dev_pub_account, falling
                    // back to the web developer page when no app handles market URIs.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account)));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + getString(R.string.dev_pub_account))));
                }
                break;
            case R.id.layExit:
                // finish() closes the activity directly, skipping the drawer and home checks in
                // onBackPressed.
                finish();
                break;
            case R.id.textViewName:
                showNameDialog();
                break;
            case R.id.textViewEmail:
                openEmailSettings();
                break;
            case R.id.imageViewProfile:
                showImageSourceDialog();
                break;
            default:
        }
    }

    /**
     * Order matters here: accentColor and the theme must be set before setContentView, the nav
     * rows must be found before updateNavIcons, and updateNavIcons must run before home is
     * highlighted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // accentColor defaults to colorPrimary, the color at index 0, which matches applyTheme's
        // default theme number 0.
        accentColor = AppUtils.getIntPref(MainActivity.this, "pref_selected_app_color", ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
        selectedBackgroundColor = ContextCompat.getColor(MainActivity.this, R.color.backgroundColorSelectedLight);
        applyTheme();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //------Toolbar setting
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer button to the drawer; syncState sets the button
        // icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the keyboard when the drawer opens so it does not cover the drawer. Any
                // exception is printed and ignored.
                try {
                    View focusedView = MainActivity.this.getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm!=null)imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        //------Toolbar setting

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        initNavigationViews();

        updateNavIcons();

        setTitle(getString(R.string.app_name));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // add is used for the first fragment; later switches use replace on the same mainframe
        // container.
        fragmentTransaction.add(R.id.mainframe, new FolderListFragment());
        fragmentTransaction.commit();

        //Change the nav selected icon and label color
        homeLayout.setBackgroundColor(selectedBackgroundColor);
        homeIcon.setColorFilter(accentColor);
        homeLabel.setTextColor(accentColor);

        // Ads load only when a network is reported and pref_pro_app_purchased is empty; any
        // non-empty value counts as pro here. The counter gives an ad on the third qualifying
        // launch and then on every second one: from 0 it stores 1, then 2, then at 2 it resets to
        // 1 and loads, then stores 2, then loads again.
        if(AppUtils.isNetworkAvailable(this) && AppUtils.readStringPreference(MainActivity.this, "pref_pro_app_purchased", "").equals("")) {
            int mainActivityAdCount = AppUtils.getIntPref(MainActivity.this, "pref_ads_main_activity", 0);
            if(mainActivityAdCount >= 2) {
                AppUtils.putIntPref(MainActivity.this, "pref_ads_main_activity", 1);
                loadInterstitialAd();
            } else {
                // Rereads the preference and adds one, which gives the same value as
                // mainActivityAdCount + 1.
                AppUtils.putIntPref(MainActivity.this, "pref_ads_main_activity", AppUtils.getIntPref(MainActivity.this, "pref_ads_main_activity", 0)+1);
            }
        }


        //Check if the app purchased from in-app billing
        if(AppUtils.readStringPreference(MainActivity.this, "pref_pro_app_purchased", "").equals("true")) {
            hideUpgradeViews();
        }


        // Runs on every onCreate, including recreations after a theme change.
        checkRateAppPrompt();
    }

    /**
     * Handles only code 111 from openCamera. On grant it sends the same capture intent, so the
     * result reaches onActivityResult under cameraRequestCode. An empty grant array counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 111) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, cameraRequestCode);

            } else {
                AppUtils.showToast(MainActivity.this, (getResources().getString(R.string.need_camera_permission)));
            }
        }
    }

    /**
     * Reloading on every resume picks up edits made on the email settings screen and anywhere else
     * that writes the profile preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadProfile();
    }
}
