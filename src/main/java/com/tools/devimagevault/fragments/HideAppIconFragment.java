/*
 * Offers a switch that hides the app from the launcher and a button that opens the system app
 * details screen. Turning the switch on disables all eight launcher activity components and stores
 * "true" in "pref_hide_app". Turning it off enables only the default Navigation_Activity and
 * stores "false". In both cases "pref_fake_icon" is reset to the app name, matching the default
 * icon. The button background and the heading text are tinted with the stored app colour.
 */
package com.tools.devimagevault.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tools.devimagevault.R;
import com.tools.devimagevault.utils.AppUtils;

public class HideAppIconFragment extends Fragment implements View.OnClickListener {

    /**
     * Takes a suffix and builds the class name as package name plus that suffix, the same format
     * as in FakeIconFragment.
     */
    private void disableActivity(String str) {
        PackageManager packageManager = requireActivity().getPackageManager();
        ComponentName componentName = new ComponentName(requireActivity().getPackageName(), requireActivity().getPackageName() + str);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Unlike disableActivity, this takes the full class name, so callers must prefix the package
     * name themselves.
     */
    private void enableActivity(String str) {
        requireActivity().getPackageManager().setComponentEnabledSetting(new ComponentName(requireActivity(), str), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onClick(View view) {
        // Both text views share this listener, but only the manage-space id acts; a click on any
        // other view does nothing here.
        if (view.getId() == R.id.textViewTryManageSpace) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI with this app's package name selects the details page for this app.
            intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
            startActivity(intent);
            // The current activity is closed right after the settings screen is started.
            requireActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_hide_app_icon, container, false);
        setHasOptionsMenu(true);

        TextView textViewDialer = view.findViewById(R.id.textViewTryDialer);
        TextView textViewTryManageSpace = view.findViewById(R.id.textViewTryManageSpace);
        // Uses colorPrimary when no colour has been stored.
        textViewTryManageSpace.getBackground().setColorFilter(AppUtils.getIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);

        textViewDialer.setOnClickListener(this);
        textViewTryManageSpace.setOnClickListener(this);

        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.SwitchHideApp);
        // Only the exact string "true" counts as hidden; a missing or other value shows the switch
        // off.
        if (AppUtils.getStringPref(requireActivity(), "pref_hide_app", "false").equals("true")) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }

        // The listener is attached after the initial setChecked call, so restoring the saved state
        // does not change any component.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Hiding the app disables every launcher alias
                    disableActivity(".activities.Navigation_Activity");
                    disableActivity(".activities.Navigation_Activity_Clock");
                    disableActivity(".activities.Navigation_Activity_Calculator");
                    disableActivity(".activities.Navigation_Activity_Notes");
                    disableActivity(".activities.Navigation_Activity_Weather");
                    disableActivity(".activities.Navigation_Activity_Calendar");
                    disableActivity(".activities.Navigation_Activity_Browser");
                    disableActivity(".activities.Navigation_Activity_Radio");
                    AppUtils.putStringPref(requireActivity(), "pref_hide_app", "true");

                } else {
                    // Restores only the default launcher component, whatever fake icon was active
                    // before hiding, which is why the fake icon pref is reset below.
                    enableActivity(requireActivity().getPackageName() + ".activities.Navigation_Activity");
                    AppUtils.putStringPref(requireActivity(), "pref_hide_app", "false");
                }
                AppUtils.putStringPref(requireActivity(), "pref_fake_icon", getResources().getString(R.string.app_name));
            }
        });
        TextView textViewHideApp = view.findViewById(R.id.textViewHideApp);
        // The same stored colour (or colorPrimary) as the button tint, so both follow the user's
        // chosen colour.
        textViewHideApp.setTextColor(AppUtils.getIntPref(requireActivity(), "pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary)));
        return view;
    }
}
