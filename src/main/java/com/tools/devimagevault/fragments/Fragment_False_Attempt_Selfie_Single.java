/*
 * Full-screen viewer for stored alert photos, opened at the list index passed as the "POSITION"
 * extra. onCreate applies the saved theme before inflating, colours the top bar and wires back,
 * share and delete. loadAlerts then reads the alert rows into items and hands that same list to a
 * new PhotoPagerAdapter. currentPosition is the shared cursor: page changes update it, and the
 * caption, share and delete all read it. A delete removes the row, the image file and the list
 * entry.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.adapters.PhotoPagerAdapter;
import com.tools.devimagevault.models.AlertItem;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;
import java.util.ArrayList;

public class Fragment_False_Attempt_Selfie_Single extends ScreenLockActivity {

    /**
     * The same list object is passed to the adapter, so removals here are what the pager sees
     * after notifyDataSetChanged.
     */
    private ArrayList<AlertItem> items=new ArrayList<>();

    private VaultDatabase database;
    private TextView statusText;
    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;

    /**
     * Index of the shown page in items; starts at the "POSITION" extra or 0 and follows
     * onPageSelected.
     */
    private int currentPosition=0;

    /**
     * The index is taken when the delete button is pressed. The row and its file go first, then the
     * list entry. When none remain, the screen closes because the pager would have nothing to
     * show.
     */
    private void confirmDelete(final int position){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_the_alert))
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row goes before the file and the list entry, and both the
                        // id and the path are read before items.remove shifts later entries down
                        // one place.
                        database.deleteAlert(items.get(position).getId());
                        new File(items.get(position).getFilePath()).delete();
                        items.remove(position);
                        if(items.size()>0) {
                            pagerAdapter.notifyDataSetChanged();
                            statusText.setText(getString(R.string.this_person_snopped_on_your)
                                    + " " + getResources().getString(R.string.app_name) + " "
                                    + items.get(currentPosition).getDateTime().replace("_",":"));
                        }
                        else{
                            finish();
                        }
                    }
                }).setNegativeButton("NO",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    private void loadAlerts(){
        // A fresh list on each call, handed to a new adapter below, so no old entries carry over.
        items=new ArrayList<>();
        Cursor cursor = database.getAlerts();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("Alerts_ID"));
                String pin = cursor.getString(cursor.getColumnIndex("Alerts_PIN"));
                // Hyphens in the stored time become slashes here; the caption later turns
                // underscores into colons.
                String time = cursor.getString(cursor.getColumnIndex("Alerts_Time")).replace("-","/");
                String imagePath = cursor.getString(cursor.getColumnIndex("Alerts_Image"));
                // A row is kept only when its path contains the alerts folder segment and the file
                // is still on disk. A row whose image was removed elsewhere is skipped, so indices
                // count kept rows only.
                File file = new File(imagePath);
                // The same rows as FalseAttemptSelfieFragment lists, so its "POSITION" is this index.
                if(imagePath.contains("Image Vault/.Alerts") && file.exists()) {
                    items.add(new AlertItem(id, imagePath, time, pin));
                }
            } while (cursor.moveToNext());
        }
        // Closed after the loop whether or not any row was read.
        if (cursor != null) {
            cursor.close();
        }
        pagerAdapter = new PhotoPagerAdapter(this,items);
        viewPager.setAdapter(pagerAdapter);
        // The page listener is attached only after loadAlerts returns, so no onPageSelected fires
        // for this jump and the caption is set directly below.
        viewPager.setCurrentItem(currentPosition);
        String text = getString(R.string.this_person_snopped_on_your)
                + " " + getResources().getString(R.string.app_name) + " "
                + items.get(currentPosition).getDateTime().replace("_",":");
        statusText.setText(text);
    }

    /**
     * Maps the stored number 0 to 23 onto the matching AppThemeForAll style, with 0 being the
     * style without a suffix; for example 5 picks AppThemeForAll5. Any other number matches no
     * branch, so no setTheme call is made.
     */
    private void applyThemeFromPrefs(){
        int appThemeNumber = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        if (appThemeNumber == 0){
            setTheme(R.style.AppThemeForAll);
        }
        if (appThemeNumber == 1){
            setTheme(R.style.AppThemeForAll1);
        }
        if (appThemeNumber == 2){
            setTheme(R.style.AppThemeForAll2);
        }
        if (appThemeNumber == 3){
            setTheme(R.style.AppThemeForAll3);
        }
        if (appThemeNumber == 4){
            setTheme(R.style.AppThemeForAll4);
        }
        if (appThemeNumber == 5){
            setTheme(R.style.AppThemeForAll5);
        }
        if (appThemeNumber == 6){
            setTheme(R.style.AppThemeForAll6);
        }
        if (appThemeNumber == 7){
            setTheme(R.style.AppThemeForAll7);
        }
        if (appThemeNumber == 8){
            setTheme(R.style.AppThemeForAll8);
        }
        if (appThemeNumber == 9){
            setTheme(R.style.AppThemeForAll9);
        }
        if (appThemeNumber == 10){
            setTheme(R.style.AppThemeForAll10);
        }
        if (appThemeNumber == 11){
            setTheme(R.style.AppThemeForAll11);
        }
        if (appThemeNumber == 12){
            setTheme(R.style.AppThemeForAll12);
        }
        if (appThemeNumber == 13){
            setTheme(R.style.AppThemeForAll13);
        }
        if (appThemeNumber == 14){
            setTheme(R.style.AppThemeForAll14);
        }
        if (appThemeNumber == 15){
            setTheme(R.style.AppThemeForAll15);
        }
        if (appThemeNumber == 16){
            setTheme(R.style.AppThemeForAll16);
        }
        if (appThemeNumber == 17){
            setTheme(R.style.AppThemeForAll17);
        }
        if (appThemeNumber == 18){
            setTheme(R.style.AppThemeForAll18);
        }
        if (appThemeNumber == 19){
            setTheme(R.style.AppThemeForAll19);
        }
        if (appThemeNumber == 20){
            setTheme(R.style.AppThemeForAll20);
        }
        if (appThemeNumber == 21){
            setTheme(R.style.AppThemeForAll21);
        }
        if (appThemeNumber == 22){
            setTheme(R.style.AppThemeForAll22);
        }
        if (appThemeNumber == 23){
            setTheme(R.style.AppThemeForAll23);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved colour falls back to colorPrimary and is used only for the top bar background
        // below.
        int defaultColor = ContextCompat.getColor(this, R.color.colorPrimary);
        final int themeColor = AppUtils.getIntPref(this, "pref_selected_app_color", defaultColor);
        // setTheme only affects views inflated afterwards, so this call must stay before
        // setContentView.
        applyThemeFromPrefs();
        setContentView(R.layout.fragment_false_attempt_selfie_single);
        // The layout draws its own top bar with back, share and delete, so the action bar is
        // hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        database = new VaultDatabase(this);
        viewPager=(ViewPager)findViewById(R.id.viewpager);
        statusText = (TextView) findViewById(R.id.textViewText);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.layTopBar);
        topLayout.setBackgroundColor(themeColor);

        LinearLayout deleteLayout=(LinearLayout)findViewById(R.id.layDeleteImage);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(currentPosition);
            }
        });

        LinearLayout backTopBar=(LinearLayout)findViewById(R.id.layBack);
        backTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout shareLayout=(LinearLayout)findViewById(R.id.layShareImage);
        ImageView shareIcon = (ImageView) findViewById(R.id.imageViewShare);
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares by decoding the shown image to a bitmap and inserting it into the device
                // MediaStore, which returns a content URI string for the send intent. A null
                // result ends the share without any message.
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(items.get(currentPosition).getFilePath(),bmOptions);
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null);
                if (path == null) {
                    return;
                }
                Uri screenshotUri = Uri.parse(path);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, "Share using?"));
            }
        });

        // Without extras the viewer opens at index 0; a missing key in the bundle also reads as 0.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            currentPosition=extras.getInt("POSITION");
        }

        // loadAlerts needs viewPager, statusText and currentPosition already set, so it must
        // follow the view lookups and the extra read.
        loadAlerts();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPosition in step is what makes share and delete act on the page
                // the user sees.
                currentPosition=position;
                String text = getString(R.string.this_person_snopped_on_your)
                        + " " + getResources().getString(R.string.app_name) + " "
                        + items.get(position).getDateTime().replace("_",":");
                statusText.setText(text);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
