/*
 * Menu whose list rows act on the running emulation and then close the menu. Row 0 only closes it,
 * row 1 sets gameActivity.endFlag, row 2 saves a snapshot through gameState and row 3 loads one.
 * Both snapshot rows pause the emulation around the file access and resume it before finishing.
 */
package com.seldeza.vemulatorpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

public class quickMenuActivity extends AppCompatActivity {

    ListView quickMenuList_ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_menu);
        quickMenuList_ref = (ListView) findViewById(R.id.quickMenuList);
        quickMenuList_ref.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        // Positions other than 0 to 3 match no case, so the menu stays open.
                        switch(position){
                            case 0:
                                finish();
                                break;
                            case 1:
                                // Sets the shared flag and closes the menu; nothing here stops the
                                // emulation directly.
                                gameActivity.endFlag = true;
                                finish();
                                break;
                            case 2:
                                // Emulation is paused so CPU, RAM and timer fields don't change
                                // while they are written. IOException is caught and shown, so resume
                                // always runs.
                                VMU.pause();
                                try {
                                    gameState.saveState();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), "Could not save the state!", Toast.LENGTH_LONG).show();
                                }
                                VMU.resume();
                                finish();
                                break;
                            case 3:
                                VMU.pause();
                                try {
                                    // The boolean result is not checked. When no snapshot can be
                                    // opened, the state is left untouched and the menu closes
                                    // without a message. An IOException is only printed.
                                    gameState.loadState();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                VMU.resume();
                                finish();
                                break;
                        }
                    }
                }
        );
    }
}
