package com.dalsavio.pro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Setting extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // user name and password that login() posts, kept in the default SharedPreferences
        addPreferencesFromResource(R.xml.setting);
    }
}
