/*
 * Static bug-report screen. Its exit button and the back key both end it, first relaunching
 * MainActivity when MainActivity.IsDestroyed is set.
 */
package com.seldeza.vemulatorpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

public class reportBugActivity extends AppCompatActivity {
    private ImageButton button_exitbugreport_ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bug);
        button_exitbugreport_ref = (ImageButton)findViewById(R.id.button_exitbugreport);
        button_exitbugreport_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainActivity();
            }
        });
    }
    /**
     * A new MainActivity is started only when the flag says the previous one is gone; otherwise
     * finishing this screen uncovers the existing one.
     */
    private void startMainActivity(){
        if(MainActivity.IsDestroyed) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        startMainActivity();
    }

}
