/*
 * Shows the vault images recorded for one folder as a grid, adds camera captures to the vault and
 * restores selected images to their original paths. LoadImagesTask reads the database rows for the
 * current login and folder into the unfiltered "all" lists, and filterImages copies the entries
 * that match the search into the five public static lists that the adapter and the position-based
 * click handler index. PrepareFolderTask resolves targetFolder and baseFolder from the stored
 * document-tree URI. The capture and restore tasks use them to choose between document-tree writes
 * and plain file writes. The multi-choice callback builds index-aligned selected lists, which
 * UnhideImagesTask consumes and then clears.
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * An activity, since it extends ScreenLockActivity; the tasks are plain AsyncTask.execute calls,
 * which run one after another on one background thread, so PrepareFolderTask from onCreate
 * finishes before the LoadImagesTask queued by onResume starts.
 */
public class Fragment_Vault_Images extends ScreenLockActivity {

	/**
	 * Rows are read by LoadImagesTask, inserted after a capture and deleted after a successful
	 * restore.
	 */
	private VaultDatabase database;
	
	private GridView gridView;
	
	private ProgressBar progressBar;
	/**
	 * Kept from the unhide click so UnhideImagesTask.onPostExecute can finish selection mode once
	 * the work is done.
	 */
	private ActionMode actionMode;
	
	/**
	 * Hidden at the column-count bounds: reduce at 1, increase at 20.
	 */
	private MenuItem reduceColumnItem;
	private MenuItem increaseColumnItem;
	
	/**
	 * Set inside openCamera when the output URI is built; onActivityResult and
	 * SaveCapturedImageTask read the photo the camera wrote there.
	 */
	private File capturedFile;

    /**
     * Five parallel lists holding the visible, filtered entries: index i in every list describes
     * the same image, and grid positions index them directly. filterImages and onDestroy replace
     * them with new objects instead of clearing them.
     */
    public static ArrayList<String> sourcePaths = new ArrayList<>();
	public static ArrayList<String> imagePaths = new ArrayList<>();
	public static ArrayList<String> imageKeys = new ArrayList<>();
	public static ArrayList<String> extraInfo = new ArrayList<>();
	public static ArrayList<String> rotations = new ArrayList<>();
	
	private AdView adView;
	
	private String searchQuery = "";
	
	/**
	 * Unfiltered copies of the five lists for the current folder; a search rebuilds the visible
	 * lists from these.
	 */
	private ArrayList<String> allSourcePaths = new ArrayList<>();
	private ArrayList<String> allImagePaths = new ArrayList<>();
	private ArrayList<String> allImageKeys = new ArrayList<>();
	private ArrayList<String> allExtraInfo = new ArrayList<>();
	private ArrayList<String> allRotations = new ArrayList<>();
	
	/**
	 * Parallel lists for the checked items, appended in the order the items were checked.
	 */
	private ArrayList<String> selectedSourcePaths = new ArrayList<>();
    private ArrayList<String> selectedImagePaths = new ArrayList<>();
    private ArrayList<String> selectedImageKeys = new ArrayList<>();
    private ArrayList<String> selectedExtraInfo = new ArrayList<>();
    private ArrayList<String> selectedRotations = new ArrayList<>();
    
	/**
	 * encryptedDir is the primary vault path and vaultDir the secondary one; the restore task
	 * picks which to read from by where the source path lives.
	 */
	private String encryptedDir = "";
	private String vaultDir = "";
	private String folderPath = "";
	/**
	 * Only rows whose password column equals this value are listed, and new rows store it.
	 */
	private String loginPassword = "";
	
	/**
	 * Used both as the grid's column width and as each cell's width and height, so the cells are
	 * square.
	 */
	private int columnWidth = 100;
	/**
	 * Identifies the camera result in onActivityResult; the permission request uses 112 instead.
	 */
	private int captureRequestCode = 114;
	
	/**
	 * Static and set by PrepareFolderTask; a null targetFolder makes capture and restore fall back
	 * to plain File I/O.
	 */
	static DocumentFile targetFolder = null;
    static  DocumentFile baseFolder = null;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView, or the inflated layout would not use it.
		applyAppTheme();
		setContentView(R.layout.fragment_home_images);
		
		if(getSupportActionBar() != null)getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		database = new VaultDatabase(this);
		encryptedDir = AppUtils.getPrimaryVaultPath();
		vaultDir = AppUtils.getSecondaryVaultPath(this);
		
		gridView = findViewById(R.id.gridView1);
		progressBar = findViewById(R.id.progressBar1);
		
		// Depends on gridView having been found on the line above.
		updateColumnWidth();
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(new SelectionModeCallback());
		
		Bundle extras = getIntent().getExtras();
        if(extras != null){
            folderPath = extras.getString("PATH");
            // The title is the last path segment, e.g. "/storage/emulated/0/Pictures" gives
            // "Pictures"; without a PATH extra it falls back to the vault string.
            setTitle(folderPath != null ? folderPath.subSequence((folderPath.lastIndexOf("/")+1), folderPath.length()) : getString(R.string.vault));
        }
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position travels in the intent, and it indexes the filtered static
                // lists, which stay populated while this activity lives.
                Intent intent = new Intent(Fragment_Vault_Images.this, Fragment_Vault_Images_Single.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }

        });
		
		loginPassword = AppUtils.getStringPref(this, "pref_login_pass", "");

		// Folder resolution runs only after a tree URI has been stored; otherwise targetFolder and
		// baseFolder keep their current values.
		if(! AppUtils.getStringPref(this, "pref_uri", "").equals("")){
			new PrepareFolderTask().execute();
		}
		
		adView = findViewById(R.id.adView);
        if(AppUtils.canShowAds(this)){
			// Ads load only when AppUtils allows them and the purchase preference is still empty.
			if(AppUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("")){
				loadAd();
		    }
	    }
	}
	
	/**
	 * The match is a case-insensitive substring test on the last segment of the source path: query
	 * "cat" keeps "/x/MyCat.jpg". An empty query keeps every entry, because contains("") is always
	 * true.
	 */
	private void filterImages(String query){
    	// New list objects are built and the old ones are not cleared, so a list still referenced
    	// elsewhere is not changed underneath.
    	sourcePaths = new ArrayList<>();
    	imagePaths = new ArrayList<>();
    	imageKeys = new ArrayList<>();
    	extraInfo = new ArrayList<>();
    	rotations = new ArrayList<>();
    	
    	for(int i = 0; i < allSourcePaths.size(); i++){
    		String path = allSourcePaths.get(i);
			String displayName = path.substring(path.lastIndexOf("/")+1);
			
    		if(displayName.toLowerCase().contains(query.toLowerCase())){
    			sourcePaths.add(allSourcePaths.get(i));
    			imagePaths.add(allImagePaths.get(i));
    			imageKeys.add(allImageKeys.get(i));
    			extraInfo.add(allExtraInfo.get(i));
    			rotations.add(allRotations.get(i));
    		}    		
    	}
    	
		imageAdapter.notifyDataSetChanged();
    }
	
	private void updateColumnWidth() {
		int columnCount = AppUtils.getIntPref(this, "pref_files_column_count", 3);
		// There are columnCount + 1 one-dp gaps. For example, a 1080 px display, 3 columns and 1
		// dp = 3 px give (1080 - 4*3) / 3 = 356 px per column.
		columnWidth = (ApplicationOwnGallery.displaySize.x - ((columnCount + 1) * ApplicationOwnGallery.dpToPx(1))) / columnCount;
		gridView.setColumnWidth(columnWidth);
	}
	
	private void applyAppTheme(){
        // Values 0 to 23 each select one style; any other value makes no setTheme call and leaves
        // the manifest theme.
        int currentColor = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
		
		if(currentColor == 0)setTheme(R.style.AppThemeForAll);
		if(currentColor == 1)setTheme(R.style.AppThemeForAll1);
		if(currentColor == 2)setTheme(R.style.AppThemeForAll2);
		if(currentColor == 3)setTheme(R.style.AppThemeForAll3);
		if(currentColor == 4)setTheme(R.style.AppThemeForAll4);
		if(currentColor == 5)setTheme(R.style.AppThemeForAll5);
		if(currentColor == 6)setTheme(R.style.AppThemeForAll6);
		if(currentColor == 7)setTheme(R.style.AppThemeForAll7);
		if(currentColor == 8)setTheme(R.style.AppThemeForAll8);
		if(currentColor == 9)setTheme(R.style.AppThemeForAll9);
		if(currentColor == 10)setTheme(R.style.AppThemeForAll10);
		if(currentColor == 11)setTheme(R.style.AppThemeForAll11);
		if(currentColor == 12)setTheme(R.style.AppThemeForAll12);
		if(currentColor == 13)setTheme(R.style.AppThemeForAll13);
		if(currentColor == 14)setTheme(R.style.AppThemeForAll14);
		if(currentColor == 15)setTheme(R.style.AppThemeForAll15);
		if(currentColor == 16)setTheme(R.style.AppThemeForAll16);
		if(currentColor == 17)setTheme(R.style.AppThemeForAll17);
		if(currentColor == 18)setTheme(R.style.AppThemeForAll18);
		if(currentColor == 19)setTheme(R.style.AppThemeForAll19);
		if(currentColor == 20)setTheme(R.style.AppThemeForAll20);
		if(currentColor == 21)setTheme(R.style.AppThemeForAll21);
		if(currentColor == 22)setTheme(R.style.AppThemeForAll22);
		if(currentColor == 23)setTheme(R.style.AppThemeForAll23);
		
	}
	
	/**
	 * Posts the toast to the UI thread so that background doInBackground code can report results.
	 */
	private void showMessage(final String message){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AppUtils.showToast(Fragment_Vault_Images.this, message);
			}
		});
	}
	
	private void openCamera(){
        // The name is "IMG_" plus a millisecond timestamp, under the external-storage folder named
        // after the app.
        String ts = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.ENGLISH).format(new Date());
        String title = "IMG_"+ts;
        
        // The FileProvider URI is handed to the camera as EXTRA_OUTPUT, so the full-size photo is
        // written to capturedFile instead of being returned in the result intent.
        Uri photoUri = FileProvider.getUriForFile(this, "com.tools.devimagevault.provider", capturedFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + title +".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, captureRequestCode);
	}
	
	private void checkCameraPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			// The request code 112 is matched in onRequestPermissionsResult, which opens the
			// camera once permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 112);
		} else {
			openCamera();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
			case 112:
				// An empty grantResults array, as when the request is interrupted, takes the toast
				// branch.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				} else {
					AppUtils.showToast(this, getResources().getString(R.string.need_camera_permission));	
				}
				break;
		}
	}
    
    private void loadAd(){
		AdRequest adRequest = new AdRequest.Builder().build();
		// The view becomes visible only once an ad has loaded.
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(adRequest);
	}
    
    private DocumentFile getVaultFolder(){
    	// Wraps the tree URI stored in "pref_uri"; PrepareFolderTask only calls this after
    	// checking that the preference is non-empty.
    	return DocumentFile.fromTreeUri(this, Uri.parse(AppUtils.getStringPref(this, "pref_uri", "")));
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK){
			// Results are acted on only for an OK camera capture; cancellations and other request
			// codes are ignored.
			if(requestCode == captureRequestCode){
				try{
					getContentResolver().notifyChange(FileProvider.getUriForFile(this, "com.tools.devimagevault.provider", capturedFile), null);
					
					// The existence check skips the save when the camera reported success without
					// writing the file. Any exception here shows the load-failure toast instead.
					if(capturedFile.exists()){
						// Queued before onResume queues its reload, so on the serial executor the
						// new row is already saved when the list is rebuilt.
						new SaveCapturedImageTask().execute();
					}
				}catch(Exception e){
					AppUtils.showToast(this, getString(R.string.strFailedToLoadImage));
				}
			}
		}
	}
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_column_count_vault, menu);
		reduceColumnItem = menu.findItem(R.id.actionReduceColumnCountV);
		increaseColumnItem = menu.findItem(R.id.actionIncreaseColumnCountV);
		
		int columnCount = AppUtils.getIntPref(this, "pref_files_column_count", 3);
		
    	// Hides the control that would push the count past 1 or 20, keeping both menu handlers
    	// inside that range.
    	if(columnCount == 1)reduceColumnItem.setVisible(false);
    	if(columnCount == 20)increaseColumnItem.setVisible(false);
		
		
        final SearchView searchView = (SearchView)menu.findItem(R.id.actionSearch).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView. Filtering happens on submit, and
				// a cleared or closed search shows every image again.
				if(newText.equals("")){
					searchQuery = newText;
					filterImages(searchQuery);
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				
				// Filtering is not live: it happens only here on submit and when the text is
				// cleared.
				searchQuery = query;
				filterImages(searchQuery);
				
				return true;
			}	
        });
        
		return true;
	}

	@Override
	public void onDestroy() {
		// Fresh empty lists and null folders keep the next instance of this screen from seeing
		// this folder's entries or document folders.
		sourcePaths = new ArrayList<>();
		imagePaths = new ArrayList<>();
		imageKeys = new ArrayList<>();
		extraInfo = new ArrayList<>();
		rotations = new ArrayList<>();
		targetFolder = null;
        baseFolder = null;
		
	    if(adView != null)adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.actionIncreaseColumnCountV:
				// Reading the stored count, adjusting it and saving it keeps the preference as the
				// single source of the count. For example, 19 becomes 20, which hides increase,
				// and 1 becomes 2, which shows reduce again.
				int columnCount1 = AppUtils.getIntPref(this, "pref_files_column_count", 3) + 1;
				AppUtils.putIntPref(this, "pref_files_column_count", columnCount1);
				updateColumnWidth();
				
				if(columnCount1 == 20)increaseColumnItem.setVisible(false);
				if(columnCount1 == 2)reduceColumnItem.setVisible(true);
				
				break;
				
			case R.id.actionReduceColumnCountV:
				// Going from 2 to 1 hides reduce, and going from 20 to 19 shows increase again.
				int columnCount = AppUtils.getIntPref(this, "pref_files_column_count", 3) - 1;
				AppUtils.putIntPref(this, "pref_files_column_count", columnCount);
				updateColumnWidth();
				
				if(columnCount == 1)reduceColumnItem.setVisible(false);
				if(columnCount == 19)increaseColumnItem.setVisible(true);

				break;
				
			case R.id.actionCamera:
				checkCameraPermission();
				break;
				
            case android.R.id.home:
                onBackPressed();
                break;
		}
		
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	@Override
	public void onPause() {
		if(adView != null)adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Reloading on every resume picks up changes made elsewhere, such as a capture just saved.
		new LoadImagesTask().execute();
		super.onResume();
		if(adView != null)adView.resume();
	}
	
	/**
	 * Rebuilds the lists from the database for the current folder and login. onPreExecute empties
	 * the unfiltered copies first, so a reload never duplicates entries, and onPostExecute fills the
	 * visible lists from them.
	 */
	private class LoadImagesTask extends AsyncTask<String, String, String>{
        /**
         * Read from preferences in onPreExecute: 1 is date ascending, 2 is name ascending, 3 is
         * name descending, and 0 keeps date descending.
         */
        int sortMode = 0;
		@Override
		protected String doInBackground(String... params) {
            // The default query always runs first, and a nonzero sortMode closes and replaces its
            // cursor.
            Cursor cursor = database.getImagesByDateDesc();
            if(sortMode != 0) cursor.close();
            if(sortMode == 1) cursor = database.getImagesByDateAsc();
            if(sortMode == 2) cursor = database.getImagesByNameAsc();
            if(sortMode == 3) cursor = database.getImagesByNameDesc();

			if(cursor != null){
				if(cursor.moveToFirst()){
					do{
						// Column 3 holds the login password, so rows saved under another login are
						// skipped. Columns 1, 2, 4, 5 and 6 are the source path, vault path, key,
						// extra info and rotation.
						if(cursor.getString(3).equals(loginPassword)){
							String sourcePath = cursor.getString(1);
							String imagePath = cursor.getString(2);
							// The folder is the source path's parent, e.g. "/sdcard/DCIM/a.jpg"
							// gives "/sdcard/DCIM", and only rows whose parent equals folderPath
							// belong to this screen.
							String imageDir = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
							
							if(folderPath.equals(imageDir)){
                                // Vault files are stored without the extension: "/vault/a.jpg"
                                // maps to "/vault/a" and "/vault/a_thumb". A row is listed only if
                                // both files exist, and its database row is left in place
                                // otherwise.
                                String path = imagePath.substring(0, imagePath.lastIndexOf("."));
                                String thumbPath = path + "_thumb";
                                File file = new File(path);
                                File thumbFile = new File(thumbPath);

                                if (file.exists() && thumbFile.exists()) {
                                    allSourcePaths.add(sourcePath);
                                    allImagePaths.add(imagePath);
                                    allImageKeys.add(cursor.getString(4));
                                    allExtraInfo.add(cursor.getString(5));
                                    allRotations.add(cursor.getString(6));
                                }
							}
						}
					}while(cursor.moveToNext());
				}
				
				cursor.close();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The adapter is attached on the first load and only notified on later loads.
			if(gridView.getAdapter() == null){
				gridView.setAdapter(imageAdapter);
			}else{
				imageAdapter.notifyDataSetChanged();
			}
			
			// Fills the visible lists from the freshly loaded ones here on the UI thread, applying
			// an active search.
			filterImages(searchQuery);
			
			progressBar.setVisibility(View.GONE);
			
			// Zero visible entries, which includes an active search that matches nothing, shows
			// the toast and leaves the activity.
			if (imagePaths.size()==0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = getString(R.string.no_images_found_in) + " "
								+ folderPath.subSequence((folderPath.lastIndexOf("/") + 1), folderPath.length());
						AppUtils.showToast(Fragment_Vault_Images.this, message);
						onBackPressed();
					}
				});
			}
		}
		

		@Override
		protected void onPreExecute() {
			allSourcePaths = new ArrayList<>();
			allImagePaths = new ArrayList<>();
			allImageKeys = new ArrayList<>();
			allExtraInfo = new ArrayList<>();
			allRotations = new ArrayList<>();

            // Read here on the UI thread before doInBackground uses it.
            sortMode = AppUtils.getIntPref(Fragment_Vault_Images.this, "pref_folder_sort_by_vault", 0);

			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private class SaveCapturedImageTask extends AsyncTask<Void, String, String>{
		ProgressDialog progressDialog;
		
		@Override
		protected String doInBackground(Void... params) {
			// The primary vault path is the default; when a document folder was resolved, the
			// secondary path is used.
			String destination = AppUtils.getPrimaryVaultPath();
			if(targetFolder != null){
				destination = AppUtils.getSecondaryVaultPath(Fragment_Vault_Images.this);
			}
			String fileName = capturedFile.getName();
			// Keeps the extension, so the database records "<dest>/IMG_x.jpg", while the files
			// written below drop it, which matches how LoadImagesTask strips the extension.
			File destinationFile = new File(destination + "/" + fileName);
			
			boolean isSuccess = false;
			
			// The app's one key. Its Base64 form is stored in the database row, and the
			// list entries read back as imageKeys are decoded and used to decrypt both files.
			byte[] sha256 = AppUtils.getSecretKey();
			String keyBase64 = Base64.encodeToString(sha256, Base64.DEFAULT);
			byte[] thumb = AppUtils.createThumbnail(capturedFile.getPath());
			String rotation = "";
			
			try {
				// The rotation string is stored in the row and later parsed as degrees in getView.
				rotation = AppUtils.getRotation(capturedFile.getPath());
				
				byte[] encData = AppUtils.encrypt(sha256, FileUtils.readFileToByteArray(capturedFile));
				byte[] encThumb = AppUtils.encrypt(sha256, thumb);
				
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
				
				// On the tree path the thumbnail is saved first and the full image only if that
				// succeeded. On the file path both are written, and an exception from either write
				// jumps to the catch with isSuccess still false.
				if(targetFolder != null){
					isSuccess = AppUtils.saveToVault(Fragment_Vault_Images.this, getContentResolver(), encThumb, fileName + "_thumb");
					if(isSuccess)isSuccess = AppUtils.saveToVault(Fragment_Vault_Images.this, getContentResolver(), encData, fileName);
				}else{
					AppUtils.writeFile(new File(destination + "/" + fileName  + "_thumb"), encThumb);
					AppUtils.writeFile(new File(destination + "/" + fileName), encData);
					isSuccess = true;
				}
				
				// The temporary camera file is removed only after the encrypted copies are saved,
				// and the result of the delete is only logged.
				boolean deleted = isSuccess && capturedFile.delete();
				Log.d("TEMP IMAGE DELETED: ", String.valueOf(deleted));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(isSuccess){
				// The source path is folderPath plus the file name, so the new row passes
				// LoadImagesTask's folder match and a restore writes the image back into this
				// folder.
				database.insertImage(folderPath.concat("/").concat(capturedFile.getName()), destinationFile.toString(), loginPassword, keyBase64, "", rotation);
				AppUtils.updateMediaStore(getContentResolver(), Fragment_Vault_Images.this, capturedFile.toString(), false);
				showMessage(getString(R.string.strImageSaved));
			}else{
				showMessage(getString(R.string.something_happened));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute("");
			if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Fragment_Vault_Images.this);
			progressDialog.setMessage(getString(R.string.please_wait));
			// A non-cancelable dialog blocks input while the photo is encrypted and written.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	
	}

	private class PrepareFolderTask extends AsyncTask<String, String, String>{
		ProgressDialog dialog;
		@Override
		protected String doInBackground(String... strings) {

			// This local name shadows the String field, which is why the next line qualifies the
			// field with Fragment_Vault_Images.this.
			DocumentFile vaultDir = getVaultFolder();
			Log.d("FOLDER PATH", folderPath);

			// Three cases decide where files go. If folderPath equals the secondary vault path
			// with its vault-folder segment removed, the tree root itself is the target. If
			// folderPath lies under the primary base, plain File I/O is used. Otherwise the tree
			// is searched for the matching folder.
			if(Fragment_Vault_Images.this.vaultDir.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME, "").equals(folderPath)){
				targetFolder = vaultDir;
			}else if(folderPath.contains(encryptedDir.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME, ""))){
				targetFolder = null;
			}else {
				targetFolder = AppUtils.findDocumentFolder(Fragment_Vault_Images.this, folderPath, vaultDir);
			}

			// The vault folder inside the tree; the restore task deletes the encrypted document
			// and its thumbnail from it.
			baseFolder = vaultDir.findFile(AppUtils.VAULT_FOLDER_NAME);

			return "";
		}

		@Override
		protected void onPostExecute(String o) {
			dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Fragment_Vault_Images.this, "", getString(R.string.please_wait));
			// Both are cleared on the UI thread before the background lookup assigns them.
			targetFolder = null;
			baseFolder = null;
		}
	}
	
	private class UnhideImagesTask extends AsyncTask<Void, Integer, Void>{
		private ProgressDialog progressDialog = null;
		@Override
		protected Void doInBackground(Void... params) {

			for(int i = 0; i < selectedSourcePaths.size(); i++){
				// Progress is one-based, so the dialog reads "1 of N" while the first item is
				// being processed.
				publishProgress(i+1);

				String imagePathStr = selectedSourcePaths.get(i);
				// The name comes from the original path, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg",
				// and the encrypted file is "a" in the vault directory.
				String fileName = imagePathStr.substring((imagePathStr.lastIndexOf("/")+1));

				File unhideFile = new File(selectedImagePaths.get(i));
				File restoreImageFile = new File(selectedSourcePaths.get(i));

				boolean destinationCreated = false;
				boolean sourceDeleted = false;

				File parentImageDirectoryFile = restoreImageFile.getParentFile();
				
				// Recreates the original parent directory if it has gone; the mkdirs result is
				// only logged.
				if(parentImageDirectoryFile != null && ! parentImageDirectoryFile.exists())Log.d("PARENT", String.valueOf(parentImageDirectoryFile.mkdirs()));
				
				// Source paths under external storage are decrypted from encryptedDir and written
				// with plain File I/O. Other paths read from vaultDir and write through
				// targetFolder when it is set.
				if(selectedSourcePaths.get(i).contains(Environment.getExternalStorageDirectory() + "")){
					// An existing file at the original path is never overwritten; the user gets a
					// message and the vault files and row are kept.
					if(! restoreImageFile.exists()){
						
						// This value is the decryption key for the item.
						byte[] key = Base64.decode(selectedImageKeys.get(i), Base64.DEFAULT);

						try{
							String s = encryptedDir + "/" + fileName.substring(0, fileName.lastIndexOf("."));
							byte[] data = FileUtils.readFileToByteArray(new File(s));
							data = AppUtils.decrypt(key, data);
							AppUtils.writeFile(restoreImageFile, data);
							destinationCreated = true;

							// The delete results are only logged; sourceDeleted is set true once
							// the plain write has succeeded.
							boolean itemDeleted = new File(encryptedDir  + "/" + fileName.substring(0, fileName.lastIndexOf(".")))
											.delete();

							Log.d("ENC FILE DELETE: ", String.valueOf(itemDeleted));

							boolean itemTdeleted = new File(encryptedDir  + "/" + fileName.substring(0, fileName.lastIndexOf("."))  + "_thumb")
																	.delete();
									
							Log.d("ENC THUMB DELETE: ", String.valueOf(itemTdeleted));

							sourceDeleted = true;
						}catch(Exception e){
							e.printStackTrace();
							showMessage(getString(R.string.something_happened_while_decrypt));
							continue;
						}

						Log.d("FINAL DELETE RESULT: ", String.valueOf(sourceDeleted));
					}else{
						showMessage(getString(R.string.file_name_already_exists));
					}
				}else{
					if(restoreImageFile.exists()){
						showMessage(getString(R.string.file_name_already_exists));
					}else{
						// This buffer is replaced by the file's contents read in the try below.
						byte[] unhideData = new byte[(int) unhideFile.length()];
						byte[] decoded = Base64.decode(selectedImageKeys.get(i), Base64.DEFAULT);

						try{
							String path = vaultDir + "/" + fileName.substring(0, fileName.lastIndexOf("."));
							unhideData = FileUtils.readFileToByteArray(new File(path));
							unhideData = AppUtils.decrypt(decoded, unhideData);
						}catch(Exception e){
							e.printStackTrace();
							// Nothing is written or deleted: the vault files and the row stay.
							showMessage(getString(R.string.something_happened_while_decrypt));
							continue;
						}

						if(targetFolder != null){
							destinationCreated = AppUtils.saveToFolder(getContentResolver(), targetFolder, unhideData, fileName);
							if(destinationCreated){
								String f = fileName.substring(0, fileName.lastIndexOf("."));
								// The encrypted files are looked up by name without extension
								// inside baseFolder. sourceDeleted ends as the result of the last
								// delete that ran, which is the thumbnail's whenever it was found.
								DocumentFile encFile = baseFolder.findFile(f);
								if(encFile !=  null) sourceDeleted = encFile.delete();
								Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));
								encFile = baseFolder.findFile(f + "_thumb");
								if(encFile != null) sourceDeleted = encFile.delete();
								Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));
							}
						}else{
							try{
								AppUtils.writeFile(restoreImageFile, unhideData);
								destinationCreated = true;

								boolean itemDeleted = new File(vaultDir  + "/" + fileName.substring(0, fileName.lastIndexOf(".")))
												.delete();

								Log.d("ENC FILE DELETE: ", String.valueOf(itemDeleted));

								boolean itemTdeleted = new File(vaultDir  + "/" + fileName.substring(0, fileName.lastIndexOf("."))  + "_thumb")
																		.delete();

								Log.d("ENC THUMB DELETE: ", String.valueOf(itemTdeleted));

								sourceDeleted = true;
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}

				Log.d("SOURCE DELETED", sourceDeleted + "");
				Log.d("DESTINATION CREATED", destinationCreated + "");

				// The media store entry and the database row are updated only when the image was
				// both written back and removed from the vault; the row is deleted by its vault
				// path.
				if (destinationCreated && sourceDeleted) {
					AppUtils.updateMediaStore(getContentResolver(), Fragment_Vault_Images.this, restoreImageFile.toString(), false);
					database.deleteImage(unhideFile.toString());
					
					// Removal is by the restored entry's index, found by its vault path, so all five
					// lists, and the unfiltered copies a search rebuilds them from, lose the same
					// entry. It runs on the UI thread, where the grid reads them.
					final String restoredPath = selectedImagePaths.get(i);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int index = imagePaths.indexOf(restoredPath);
							imagePaths.remove(index);
							sourcePaths.remove(index);
							imageKeys.remove(index);
							extraInfo.remove(index);
							rotations.remove(index);
							index = allImagePaths.indexOf(restoredPath);
							allImagePaths.remove(index);
							allSourcePaths.remove(index);
							allImageKeys.remove(index);
							allExtraInfo.remove(index);
							allRotations.remove(index);
						}
					});
				} else {
					showMessage(getString(R.string.something_happened));
				}
			}
			
			// The batch is finished, so the selection is emptied here; onDestroyActionMode clears
			// it again when the mode ends.
			selectedImagePaths.clear();
			selectedSourcePaths.clear();
			selectedImageKeys.clear();
			selectedExtraInfo.clear();
			selectedRotations.clear();
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Finishing the mode triggers onDestroyActionMode, which clears the selection and
			// refreshes the grid.
			actionMode.finish();
			
			// If every image was restored, the activity closes and the toast names the emptied
			// folder.
			if(imagePaths.size()==0) {
				onBackPressed();
				String message = getString(R.string.no_images_found_in_hidden_folder)+ " " + folderPath.substring(folderPath.lastIndexOf("/")+1);
				AppUtils.showToast(Fragment_Vault_Images.this, message);
			}
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Fragment_Vault_Images.this);
			String message = getString(R.string.decrypting) + " 0 "
					+ getString(R.string.of) + " " + selectedSourcePaths.size() + " images";
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();

			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			String message = getString(R.string.decrypting) + " " + values[0] + " "
					+ getString(R.string.of) + " " + selectedSourcePaths.size() + " images";
			progressDialog.setMessage(message);
		}
	}
	
	private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.unhide) {
				// The mode is kept so the task can finish it; any other item returns false and is
				// not handled here.
				actionMode = mode;
				new UnhideImagesTask().execute();
				return true;
			}
			
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.unhide, menu);
			// The unhide menu and the title are set once, when selection mode starts.
			mode.setTitle(getString(R.string.select_items));
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Emptying the selection on exit and notifying the adapter hides every overlay and
			// checkbox.
			selectedImagePaths.clear();
			selectedSourcePaths.clear();
			selectedImageKeys.clear();
			selectedExtraInfo.clear();
			selectedRotations.clear();
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			if (checked) {
				// Each list gets the checked entry appended at its end, so the selected lists stay
				// index-aligned and the unhide task processes items in check order.
				selectedImagePaths.add(imagePaths.get(position));
				selectedSourcePaths.add(sourcePaths.get(position));
				selectedImageKeys.add(imageKeys.get(position));
				selectedExtraInfo.add(extraInfo.get(position));
				selectedRotations.add(rotations.get(position));
			} else {
				// Removed at the unchecked item's index, since keys, details and rotations repeat.
				int index = selectedImagePaths.indexOf(imagePaths.get(position));
				selectedImagePaths.remove(index);
				selectedSourcePaths.remove(index);
				selectedImageKeys.remove(index);
				selectedExtraInfo.remove(index);
				selectedRotations.remove(index);
			}
			
			imageAdapter.notifyDataSetChanged();
			
			// The subtitle uses the grid's own checked count; a null subtitle clears it when
			// nothing is checked.
			int checkedCount = gridView.getCheckedItemCount();
			String itemsSelected = null;

			if(checkedCount == 0){
				itemsSelected = null;
			}else if(checkedCount == 1){
				itemsSelected = "1 " + getString(R.string.item_selected);
			}else{
				itemsSelected = checkedCount + " " + getString(R.string.items_selected);
			}

			mode.setSubtitle(itemsSelected);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the action menu did not change.
			return false;
		}
	}
	
	private BaseAdapter imageAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			// The count follows the filtered list, so a search changes the number of cells.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled view reuses the ViewHolder stored in its tag instead of repeating the
			// findViewById lookups.
			if(convertView == null){
				holder= new ViewHolder();
				convertView = LayoutInflater.from(Fragment_Vault_Images.this).inflate(R.layout.fragment_home_images_list_items_images, parent, false);
				holder.selectedOverlay = convertView.findViewById(R.id.imageView2);
				holder.checkBox = convertView.findViewById(R.id.checkBox1);
				holder.thumbnail = convertView.findViewById(R.id.imageView1);
				holder.pathText = convertView.findViewById(R.id.textViewPaths);
				holder.nameText = convertView.findViewById(R.id.textView1);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// Applied on every bind so that recycled cells take the current column width as a
			// square.
			params.width = columnWidth;
			params.height = columnWidth;
			convertView.setLayoutParams(params);
			
			try{
				// A cell is marked as selected when its vault path is in the selection list.
				if (selectedImagePaths.contains(imagePaths.get(position))){
					
					holder.selectedOverlay.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
				}else{
					
					holder.selectedOverlay.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.GONE);
				}
				
				String modPath = imagePaths.get(position);
				String displayName = modPath.substring(modPath.lastIndexOf("/") + 1);


				holder.nameText.setText(displayName);
				
				holder.pathText.setText(imagePaths.get(position));

				String filePath = imagePaths.get(position);
				// The thumbnail file is the vault path without its extension plus "_thumb", e.g.
				// "/vault/a.jpg" gives "/vault/a_thumb".
				String thumbPathStr = filePath.substring(0, filePath.lastIndexOf(".")) + "_thumb";

				// Each row's own stored key is decoded to decrypt that row's thumbnail.
				byte[] decoded = Base64.decode(imageKeys.get(position), Base64.DEFAULT);
				try{
					byte[] rawData;
					rawData = FileUtils.readFileToByteArray(new File(thumbPathStr));
					rawData = AppUtils.decrypt(decoded, rawData);
					Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
					
					// The rotation is stored as a degree string, and a non-zero value rotates the
					// bitmap before display. A failure while reading, decrypting or parsing is
					// only logged, and the ImageView keeps whatever it showed before.
					if(Integer.parseInt(rotations.get(position)) != 0){
    			    	Matrix matrix = new Matrix();
    			    	matrix.postRotate(Integer.parseInt(rotations.get(position)));
    			    	
    			    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 
    			    			matrix, true);
    			    }
					
					holder.thumbnail.setImageBitmap(bitmap);
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		// Holds the child views of one cell so that recycled views skip the lookups.
		class ViewHolder{
			ImageView thumbnail;
			TextView nameText;
			TextView pathText;
			ImageView selectedOverlay;
			ImageView checkBox;
		}
	};
    
}
