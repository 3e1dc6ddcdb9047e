/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 is served only as an AAR with
 * resources, which a Maven class path can't take): just the members this app calls, handed on to
 * the framework Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
