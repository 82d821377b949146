/*
 * Shows a preview picture with a checkbox and a label for one theme option. Tapping any of the
 * three runs selectTheme, which ticks the box and writes pref_theme = 2 and "pin" as
 * pref_unlock_type. onResume reads pref_theme again each time, so a value written elsewhere clears
 * this box. An example is the 1 that ThemeCircleFragment stores under the same key. When the key
 * is unset, the default of 1 leaves this box unchecked.
 */
package com.tools.devimagevault.activities.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.tools.devimagevault.R;
import com.tools.devimagevault.utils.AppUtils;

public class ThemeAppFragment extends Fragment {

    private CheckBox checkBox;

    /**
     * Setting the box to true undoes the toggle that a tap on an already checked box makes, so the
     * box can't be cleared by tapping it. The box is ticked even when the fragment is detached,
     * but preferences are written and the toast shown only while it is attached.
     */
    private void selectTheme(){
        checkBox.setChecked(true);
        if (getActivity()!=null) {
            AppUtils.putIntPref(getActivity(), "pref_theme", 2);
            AppUtils.putStringPref(getActivity(), "pref_unlock_type", "pin");
            AppUtils.showToast(getActivity(), getString(R.string.app_theme_selected));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (container == null) return null;
        View view = inflater.inflate(R.layout.activity_settings_change_login_theme_circle, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
        Picasso.get().load(R.drawable.theme_app).into(imageView);
        checkBox = (CheckBox) view.findViewById(R.id.radioButton1);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTheme();
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.textView1);
        textView.setText(getResources().getString(R.string.app_theme));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTheme();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTheme();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity()!=null) {
            int theme = AppUtils.getIntPref(getActivity(), "pref_theme", 1);
            if (theme == 2) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }
}
