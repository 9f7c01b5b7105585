/*
 * Stand-in for the Android support library's AppCompatActivity (appcompat-v7 is served by no
 * registry here): the framework Activity with the support action bar calls mapped onto the
 * framework's own action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * This stub returns the framework ActionBar, unlike appcompat.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
