/*
 * Shows a grid of eight launcher icons with their labels and lets the user pick which one the app
 * appears under in the launcher. A tap disables all eight launcher activity components of the
 * package, then enables the one at the tapped position. It also saves that label in
 * "pref_fake_icon" and sets "pref_hide_app" to "false". The grid position is the shared key:
 * loadIcons fills two parallel lists in that order, and selectIcon maps the same index to the
 * matching component and label. The adapter marks the cell whose label equals selectedName, which
 * onCreateView first reads from the stored pref.
 */
package com.tools.devimagevault.fragments;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tools.devimagevault.R;
import com.tools.devimagevault.utils.AppUtils;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class FakeIconFragment extends Fragment {

    /**
     * Label text of the active icon, compared with iconNames to decide which cell shows the check
     * mark.
     */
    private String selectedName;
    /**
     * Parallel to iconNames: index i holds the icon and label of the same grid cell. Both lists
     * start empty, so the grid has no cells until loadIcons runs.
     */
    private ArrayList<Integer> iconResIds = new ArrayList<>();
    private ArrayList<String> iconNames = new ArrayList<>();
    /**
     * Reads the outer fields on every call, so it sees the lists that loadIcons assigns later.
     * getItem and getItemId carry nothing, so the click listener works from the position alone.
     */
    private BaseAdapter iconAdapter = new BaseAdapter() {

        public int getCount() {
            return iconResIds.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("ViewHolder")
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and convertView is not reused.
            LayoutInflater layoutInflater = LayoutInflater.from(requireActivity());
            View rowView = layoutInflater.inflate(R.layout.fragment_fake_cover_list_items, null);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIcon);
            ImageView imageViewSelected = (ImageView) rowView.findViewById(R.id.imageViewIconSelected);
            TextView textViewName = (TextView) rowView.findViewById(R.id.TextViewIconName);

            imageView.setImageResource(iconResIds.get(i));
            textViewName.setText(iconNames.get(i));

            int visibility;
            // The match is on label text, not index, so every cell whose label equals the stored
            // text gets the mark.
            if (iconNames.get(i).equals(selectedName)) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            imageViewSelected.setVisibility(visibility);
            return rowView;
        }
    };

    /**
     * Stores the label text rather than an index. The hide flag is reset because choosing an icon
     * enables a launcher component again.
     */
    private void saveIconPrefs(String str) {
        AppUtils.putStringPref(requireActivity(), "pref_fake_icon", str);
        AppUtils.putStringPref(requireActivity(), "pref_hide_app", "false");
    }

    /**
     * The class name is the package name plus the suffix, so package "p" with
     * ".activities.Navigation_Activity_Clock" gives "p.activities.Navigation_Activity_Clock".
     * DONT_KILL_APP keeps the running process alive while the change is applied.
     */
    private void disableActivity(String str) {
        PackageManager packageManager = requireActivity().getPackageManager();
        ComponentName componentName = new ComponentName(requireActivity().getPackageName(), requireActivity().getPackageName() + str);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The index order must match loadIcons, for example 3 gives the weather component and label.
     * Any index outside 0 to 7 only redraws the grid and returns, without enabling a component or
     * saving anything.
     */
    private void selectIcon(int index) {
        Resources resources;
        int label;
        if (index == 0) {
            enableActivity(".activities.Navigation_Activity");
            resources = getResources();
            label = R.string.app_name;
        } else if (index == 1) {
            enableActivity(".activities.Navigation_Activity_Clock");
            resources = getResources();
            label = R.string.label_fake_clock;
        } else if (index == 2) {
            enableActivity(".activities.Navigation_Activity_Calculator");
            resources = getResources();
            label = R.string.label_fake_calculator;
        } else if (index == 3) {
            enableActivity(".activities.Navigation_Activity_Weather");
            resources = getResources();
            label = R.string.label_fake_weather;
        } else if (index == 4) {
            enableActivity(".activities.Navigation_Activity_Calendar");
            resources = getResources();
            label = R.string.label_fake_calendar;
        } else if (index == 5) {
            enableActivity(".activities.Navigation_Activity_Notes");
            resources = getResources();
            label = R.string.label_fake_notes;
        } else if (index == 6) {
            enableActivity(".activities.Navigation_Activity_Browser");
            resources = getResources();
            label = R.string.label_fake_browser;
        } else if (index != 7) {
            iconAdapter.notifyDataSetChanged();
            return;
        } else {
            enableActivity(".activities.Navigation_Activity_Radio");
            resources = getResources();
            label = R.string.label_fake_radio;
        }
        // The pref and selectedName get the same string, so the next onCreateView marks the same
        // cell.
        saveIconPrefs(resources.getString(label));
        selectedName = getResources().getString(label);
        // Redraws the grid so the check mark moves to the new cell.
        iconAdapter.notifyDataSetChanged();
    }

    private void enableActivity(String str) {
        PackageManager packageManager = requireActivity().getPackageManager();
        // Uses the Context overload of ComponentName, which takes the package from the activity;
        // the full class name is still built from package name plus suffix.
        ComponentName componentName = new ComponentName(requireActivity(), requireActivity().getPackageName() + str);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Entry i of each list must describe the same icon as branch i in selectIcon; changing the
     * order of one without the others mismatches icon, label and component.
     */
    private void loadIcons() {
        iconResIds = new ArrayList<>();
        iconNames = new ArrayList<>();

        iconResIds.add(R.mipmap.ic_launcher);
        iconResIds.add(R.mipmap.ic_fake_clock);
        iconResIds.add(R.mipmap.ic_fake_calculator);
        iconResIds.add(R.mipmap.ic_fake_weather);
        iconResIds.add(R.mipmap.ic_fake_calendar);
        iconResIds.add(R.mipmap.ic_fake_notes);
        iconResIds.add(R.mipmap.ic_fake_browser);
        iconResIds.add(R.mipmap.ic_fake_radio);

        iconNames.add(getResources().getString(R.string.app_name));
        iconNames.add(getResources().getString(R.string.label_fake_clock));
        iconNames.add(getResources().getString(R.string.label_fake_calculator));
        iconNames.add(getResources().getString(R.string.label_fake_weather));
        iconNames.add(getResources().getString(R.string.label_fake_calendar));
        iconNames.add(getResources().getString(R.string.label_fake_notes));
        iconNames.add(getResources().getString(R.string.label_fake_browser));
        iconNames.add(getResources().getString(R.string.label_fake_radio));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears the menu after super, so no activity menu items show on this screen.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no view to attach to, so none is built.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_fake_cover, container, false);
        setHasOptionsMenu(true);

        // Falls back to the app name, so the default icon is marked when nothing has been stored.
        selectedName = AppUtils.getStringPref(requireActivity(), "pref_fake_icon", getString(R.string.app_name));
        GridView gridView = view.findViewById(R.id.gridView1);
        // Lists are filled before the adapter is attached, so the first layout pass already sees
        // eight cells.
        loadIcons();
        gridView.setAdapter(iconAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Disable every launcher alias, then enable only the chosen one
                disableActivity(".activities.Navigation_Activity");
                disableActivity(".activities.Navigation_Activity_Clock");
                disableActivity(".activities.Navigation_Activity_Calculator");
                disableActivity(".activities.Navigation_Activity_Notes");
                disableActivity(".activities.Navigation_Activity_Weather");
                disableActivity(".activities.Navigation_Activity_Calendar");
                disableActivity(".activities.Navigation_Activity_Browser");
                disableActivity(".activities.Navigation_Activity_Radio");
                // Enabling only after every disable call matters: if the chosen component were
                // enabled first, the disable loop would switch it off again.
                selectIcon(i);
            }
        });
        return view;
    }
}
