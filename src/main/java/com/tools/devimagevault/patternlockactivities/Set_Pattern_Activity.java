/*
 * Saves a newly drawn pattern as its SHA-1 hash string, the form Confirm_Pattern_Activity compares
 * against, and records pattern as the unlock type.
 */
package com.tools.devimagevault.patternlockactivities;

import android.content.Intent;
import android.os.Bundle;

import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.utils.AppUtils;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

public class Set_Pattern_Activity extends SetPatternActivity {
    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        AppUtils.putStringPref(Set_Pattern_Activity.this, "pref_pattern", PatternUtils.patternToSha1String(pattern));
        AppUtils.putStringPref(Set_Pattern_Activity.this, "pref_unlock_type", "pattern");

        // The main screen opens only when the extra FROM_FORGET equals "true"; without extras no
        // navigation happens here.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fromForget = extras.getString("FROM_FORGET");
            if (fromForget != null && fromForget.equals("true")) {
                startActivity(new Intent(Set_Pattern_Activity.this, MainActivity.class));
            }
        }
    }
}
