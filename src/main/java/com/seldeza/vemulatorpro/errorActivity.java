package com.seldeza.vemulatorpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the message set by throwError. Leaving it returns to the start screen, or closes the app
 * when the error is fatal.
 */
public class errorActivity extends AppCompatActivity {
    static String errorText;
    static boolean IsFatal;
    private TextView label_errortext_ref;

    /**
     * The message is handed over through static fields, so this must run before the activity
     * starts.
     */
    static void throwError(String errorString, boolean fatalError) {
        errorText = errorString;
        IsFatal = fatalError;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        label_errortext_ref = (TextView)findViewById(R.id.label_errortext);
        label_errortext_ref.setText(errorText);
    }

    @Override
    public void onBackPressed() {
        if(IsFatal) {
            finishAffinity();
            return;
        }
        if(MainActivity.IsDestroyed) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
        finish();
    }
}
