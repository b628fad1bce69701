/*
 * Base activity that checks once, during construction, whether the support library's menu builder
 * class can be loaded. Toolbar setup and menu inflation only run when that check passed. When it
 * failed, onCreate shows a toast telling the user to update.
 */
package com.melnorix.animatic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Toast;

public class CompatActivity extends AppCompatActivity {

    private boolean isCompatible;



    public CompatActivity() {
        isCompatible = checkCompatibility();
    }

    private boolean checkCompatibility() {
        try {
            Class.forName("android.support.v7.view.menu.MenuBuilder");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown here: in the constructor the activity has no context yet
        if (!isCompatible) {
            Toast.makeText(this, "Your device has an operating system issue. Try updating it.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void setToolbarBar(Toolbar toolbar) {
        if (isCompatible) {
            setSupportActionBar(toolbar);
        }
    }

    protected boolean inflateMenu(int resMenu, Menu menu) {
        if (isCompatible) {
            getMenuInflater().inflate(resMenu, menu);
        }
        // Returning the flag lets a menu or action-mode creation callback hand it straight back,
        // so false tells the framework no menu was built.
        return isCompatible;
    }

    protected boolean inflateMenu(ActionMode mode, int resMenu, Menu menu) {
        if (isCompatible) {
            mode.getMenuInflater().inflate(resMenu, menu);
        }
        return isCompatible;
    }
}
