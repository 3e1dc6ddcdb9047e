/*
 * Shows the static noteText in a single label. Back presses do nothing, so the screen closes only
 * by finishing itself in onPause.
 */
package com.seldeza.vemulatorpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class notesActivity extends AppCompatActivity {
    /**
     * Read once in onCreate; a later change appears only when the activity is created again.
     */
    static String noteText = "Loading...";
    private TextView label_notetext_ref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        label_notetext_ref = (TextView)findViewById(R.id.label_notetext);
        label_notetext_ref.setText(noteText);
    }
    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first
        finish();
    }

    @Override
    public void onBackPressed() {
        //Do nothing.
    }
}
