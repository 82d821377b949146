/*
 * Lists recorded failed unlock attempts, each a stored image with its date/time and PIN text, read
 * from VaultDatabase. onResume starts LoadAlertsTask, which reads and filters the database rows in
 * the background and then swaps the list on the main thread. The delete menu item checks the
 * alerts folder, asks for confirmation, and runs DeleteAlertsTask, which removes every file in
 * that folder and all alert rows, then reloads the list. Tapping a row starts
 * Fragment_False_Attempt_Selfie_Single with the row position as "POSITION". A banner ad is
 * requested only when ads are allowed and no pro purchase is stored, and the ad follows the
 * fragment's pause, resume and destroy calls.
 */
package com.tools.devimagevault.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tools.devimagevault.R;
import com.tools.devimagevault.models.AlertItem;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import java.io.File;
import java.util.ArrayList;

public class FalseAttemptSelfieFragment extends Fragment {

    /**
     * Created in onCreateView. Both tasks use it, and onResume (which starts loading) runs after
     * onCreateView.
     */
    private VaultDatabase alertDatabase;
    private LinearLayout noImagesLayout;
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Replaced as a whole by the tasks, never changed in place, and read by the adapter on the
     * main thread.
     */
    private ArrayList<AlertItem> alerts = new ArrayList<>();
    private AdView adView;
    private BaseAdapter alertAdapter = new BaseAdapter() {
        public int getCount() {
            return alerts.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A fresh row is inflated for every position; convertView is not reused.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_false_attempt_selfie_list_items, null);
            ImageView imageView = view.findViewById(R.id.imageViewImage);
            TextView txtVwDnT = view.findViewById(R.id.textViewDnT);
            TextView txtVwPin = view.findViewById(R.id.textViewPin);
            // Underscores in the stored date/time become colons, so "10_15" displays as "10:15".
            txtVwDnT.setText(alerts.get(i).getDateTime().replace("_", ":"));
            txtVwPin.setText(alerts.get(i).getPin());
            // Picasso loads the file off the main thread, scaled to 200 by 500 and centre-cropped,
            // with the animated placeholder shown until it arrives.
            RequestCreator creator = Picasso.get().load(new File(alerts.get(i).getFilePath()));
            creator.resize(200, 500);
            creator.centerCrop();
            creator.placeholder(R.drawable.progress_animation);
            creator.into(imageView);
            return view;
        }
    };

    /**
     * Expects the cursor columns in the order id, date/time, file path, PIN. Note that the
     * AlertItem constructor takes id, path, date/time, PIN. An empty cursor yields an empty list.
     * Skipped rows make the list shorter than the table, so list positions count only the kept
     * rows.
     */
    private ArrayList<AlertItem> loadAlerts() {
        ArrayList<AlertItem> alertItems = new ArrayList<>();
        Cursor selectAlerts = alertDatabase.getAlerts();
        if (selectAlerts.moveToFirst()) {
            do {
                String alertId = selectAlerts.getString(0);
                String alertDateTime = selectAlerts.getString(1);
                String alertFilePath = selectAlerts.getString(2);
                String alertPin = selectAlerts.getString(3);
                // Only list entries whose image still exists in the alerts folder
                if (alertFilePath.contains("Image Vault/.Alerts") && new File(alertFilePath).exists()) {
                    alertItems.add(new AlertItem(alertId, alertFilePath, alertDateTime, alertPin));
                }
            } while (selectAlerts.moveToNext());
        }
        // Closed after the loop and also on the empty path, since moveToFirst false skips straight
        // here.
        selectAlerts.close();
        return alertItems;
    }

    /**
     * Only the positive button starts deletion; the negative button just lets the dialog close.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getResources().getString(R.string.are_you_sure));
        builder.setMessage(getResources().getString(R.string.clear_data_description));
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                new DeleteAlertsTask().execute();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    private void loadBannerAd() {
        AdRequest build = new AdRequest.Builder().build();
        // The ad view is made visible only after an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(build);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears first so only the items from menu_alert appear on this screen.
        menu.clear();
        menuInflater.inflate(R.menu.menu_alert, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_false_attempt_selfie, container, false);
        setHasOptionsMenu(true);
        alertDatabase = new VaultDatabase(requireActivity());
        noImagesLayout = rootView.findViewById(R.id.layNoImagesFound);
        listView = rootView.findViewById(R.id.listView1);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Intent intent = new Intent(requireActivity(), Fragment_False_Attempt_Selfie_Single.class);
                intent.putExtra("POSITION", i);
                startActivity(intent);
            }
        });
        adView = rootView.findViewById(R.id.adView);
        // Both conditions must hold: ads allowed, and an empty value stored under the pro purchase
        // key.
        if (AppUtils.canShowAds(requireActivity())) {
            if (AppUtils.getSavedValue(requireActivity(), "pref_pro_app_purchased", "").equals("")) {
                loadBannerAd();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // adView stays null when onCreateView returned early with no container, hence the check
        // here and in onPause and onResume.
        AdView adView2 = adView;
        if (adView2 != null) {
            adView2.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any other item is passed on to the default handling.
        if (menuItem.getItemId() != R.id.deleteAll) {
            return super.onOptionsItemSelected(menuItem);
        }

        File directory = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
        // Asks for confirmation only when the alerts folder exists and holds at least one file;
        // otherwise a toast says none were found.
        if (directory.exists() && directory.listFiles().length > 0) {
            showDeleteConfirm();
        } else {
            AppUtils.showToast(requireActivity(), getString(R.string.no_false_attempts_found));
        }
        // Returns true so the delete item counts as handled.
        return true;
    }

    @Override
    public void onPause() {
        AdView adView2 = adView;
        if (adView2 != null) {
            adView2.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from the database and disk each time the fragment resumes.
        new LoadAlertsTask().execute();
        AdView adView2 = adView;
        if (adView2 != null) {
            adView2.resume();
        }
    }

    /**
     * The String result is only a marker; the data travels in the loaded field, written in
     * doInBackground and read in onPostExecute.
     */
    private class LoadAlertsTask extends AsyncTask<String, Void, String> {
        private ArrayList<AlertItem> loaded;

        private LoadAlertsTask() {
        }

        @Override
        protected String doInBackground(String... values) {
            // Database and file checks run off the main thread. The result replaces the alerts
            // field on the main thread in onPostExecute.
            loaded = loadAlerts();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            alerts = loaded;
            // Attaching the adapter again makes the ListView re-read the new list; when it is
            // empty the no-images layout is shown.
            listView.setAdapter(alertAdapter);
            progressBar.setVisibility(View.GONE);
            noImagesLayout.setVisibility(alerts.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the spinner shows while the query
            // runs.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Files are deleted before the database rows, on the background thread. The progress dialog is
     * created in onPreExecute and dismissed in onPostExecute.
     */
    private class DeleteAlertsTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;

        private DeleteAlertsTask() {
        }

        @Override
        protected String doInBackground(String... values) {
            File[] listFiles = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").listFiles();
            for (File delete : listFiles) {
                delete.delete();
            }
            alertDatabase.deleteAllAlerts();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            // This reload runs on the main thread. With the folder emptied and the rows gone, it
            // yields an empty list.
            alerts = loadAlerts();
            listView.setAdapter(alertAdapter);
            // Shown without checking the reloaded list, since everything was just removed.
            noImagesLayout.setVisibility(View.VISIBLE);
            progress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(requireActivity());
            progress.setMessage(getResources().getString(R.string.please_wait));
            progress.show();
        }
    }
}
