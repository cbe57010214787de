/*
 * Base for the app's activities: it applies the saved locale before any subclass builds its views,
 * then reloads the manifest label so the title uses that locale.
 */
package com.pelrenor.iptv;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.setLocale(this);
        resetTitle();
    }



    /**
     * labelRes is 0 when the activity declares no label of its own, and the current title is kept
     * in that case.
     */
    private void resetTitle() {
        try {
            int labelRes = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).labelRes;
            if (labelRes != 0) setTitle(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
