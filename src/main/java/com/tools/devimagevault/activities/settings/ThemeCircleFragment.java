/*
 * Works like ThemeAppFragment on the same layout, but with the circle drawable and label. Its
 * three tap targets run selectTheme, which ticks the box and stores pref_theme = 1 with "pin" as
 * pref_unlock_type. onResume reads pref_theme with a default of 1, so this theme shows as chosen
 * when nothing has been saved yet. A stored 2 from ThemeAppFragment unchecks it on the next
 * resume.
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

public class ThemeCircleFragment extends Fragment {

    private CheckBox checkBox;

    /**
     * Forcing the box on cancels the uncheck that a tap on an already ticked box would cause. A
     * detached fragment still ticks the box but writes no preferences and shows no toast.
     */
    private void selectTheme(){
        checkBox.setChecked(true);
        if (getActivity()!=null) {
            AppUtils.putIntPref(getActivity(), "pref_theme", 1);
            AppUtils.putStringPref(getActivity(), "pref_unlock_type", "pin");
            AppUtils.showToast(getActivity(), getString(R.string.circle_theme_selected));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (container == null) return null;
        View view = inflater.inflate(R.layout.activity_settings_change_login_theme_circle, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
        Picasso.get().load(R.drawable.theme_circle).into(imageView);
        checkBox = (CheckBox) view.findViewById(R.id.radioButton1);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTheme();
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.textView1);
        textView.setText(getResources().getString(R.string.circle));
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
            if (theme == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }
}
