/*
 * Edits the settings held in UserSettings' static fields and stores them, together with
 * MainActivity.hasRated, as name=value lines in VeMUlator/settings.cfg under external storage. On
 * creation the file is parsed into UserSettings entries, loadSettings copies the recognised names
 * into the statics, and loadSettings_Ui puts the statics onto the widgets. Save copies the widgets
 * back into the statics with saveUserSettings and rewrites the whole file with saveSettingsToFile.
 * Restore applies defaultSettings to the statics and widgets without writing the file. Exit, back
 * and a successful save all leave through startMainActivity.
 */
package com.seldeza.vemulatorpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class settingsActivity extends AppCompatActivity {
    private ImageButton button_exitsettings_ref;
    private Button button_savesettings_ref,button_restoresettings_ref;
    EditText setting_rompath_ref,setting_reicastpath_ref;
    CheckBox setting_reicastsearch_ref,setting_searchdownloads_ref,setting_flashsave_ref,setting_widescreen_ref,setting_enableHLE_ref,setting_enableSound_ref;
    Spinner setting_screencolor_ref;
    /**
     * Applied by Restore through loadSettings: an empty list resets nothing, and any setting whose
     * name is not in it keeps its current value.
     */
    static public List<UserSettings> defaultSettings = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        button_exitsettings_ref = (ImageButton)findViewById(R.id.button_exitsettings);
        setting_rompath_ref = (EditText)findViewById(R.id.setting_rompath);
        setting_reicastsearch_ref = (CheckBox)findViewById(R.id.setting_reicastsearch);
        setting_searchdownloads_ref = (CheckBox)findViewById(R.id.setting_searchdownloads);
        setting_flashsave_ref = (CheckBox)findViewById(R.id.setting_flashsave);
        setting_widescreen_ref = (CheckBox)findViewById(R.id.setting_widescreen);
        setting_reicastpath_ref = (EditText)findViewById(R.id.setting_reicastpath);
        setting_screencolor_ref = (Spinner)findViewById(R.id.setting_screencolor);
        setting_enableHLE_ref = (CheckBox)findViewById(R.id.setting_enableHLE);
        setting_enableSound_ref = (CheckBox)findViewById(R.id.setting_enableSound);
        button_savesettings_ref = (Button)findViewById(R.id.button_savesettings);
        button_restoresettings_ref = (Button)findViewById(R.id.button_restoresettings);
        // A missing file gives an empty list, so the statics keep their current values. Any other
        // read error is swallowed with the same effect, and the widgets are filled from the
        // statics in either case.
        try {
            loadSettings(parseConfigFile(Environment.getExternalStorageDirectory() + "/VeMUlator/settings.cfg"));
        } catch (IOException e) {
        }
        loadSettings_Ui();
        button_exitsettings_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainActivity();
            }
        });
        setting_reicastsearch_ref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the enabled state changes; the path text is kept while disabled and is
                // still saved by saveUserSettings.
                if(isChecked) {
                    setting_reicastpath_ref.setEnabled(true);
                } else {
                    setting_reicastpath_ref.setEnabled(false);
                }
            }
        });
        button_restoresettings_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Changes only the statics and widgets; settings.cfg keeps its old contents
                    // until Save is pressed.
                    loadSettings(defaultSettings);
                    loadSettings_Ui();
                } catch (IOException e) {
                    // Can never happen
                }
            }
        });
        // Widget values are copied into the statics before writing so the file matches the screen.
        // If writing fails, the statics still hold the new values, a message says so and the
        // screen stays open.
        button_savesettings_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    saveUserSettings();
                    saveSettingsToFile();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Could not save the settings!", Toast.LENGTH_LONG).show();
                    return;
                }
                startMainActivity();
            }
        });
    }

    /**
     * Truncates settings.cfg and rewrites it in US-ASCII with ten entries, each written as
     * name=value and ended by '\n', the format parseConfigFile reads. Values come from the statics
     * and MainActivity.hasRated, not from the widgets, so on-screen changes need saveUserSettings
     * first. Booleans are written as 1 or 0.
     */
    static public void saveSettingsToFile() throws IOException{
        OutputStreamWriter savewriter;
        try{
            // On FileNotFoundException the file is created and opening is tried once more. A
            // failure there, for example when the VeMUlator directory does not exist, propagates
            // as an IOException from createNewFile or from the second open.
            savewriter = new OutputStreamWriter(new FileOutputStream(Environment.getExternalStorageDirectory() + "/VeMUlator/settings.cfg",false), "US-ASCII");
        } catch (FileNotFoundException e){
            new File(Environment.getExternalStorageDirectory() + "/VeMUlator/settings.cfg").createNewFile();
            savewriter = new OutputStreamWriter(new FileOutputStream(Environment.getExternalStorageDirectory() + "/VeMUlator/settings.cfg",false), "US-ASCII");
        }
        // List order sets the line order in the file; loadSettings matches entries by name, so the
        // order does not matter when reading.
        List<UserSettings> tempsettings = new ArrayList<>();
        //Save has_rated.
        if(MainActivity.hasRated){
            tempsettings.add(new UserSettings("has_rated","1"));
        } else {
            tempsettings.add(new UserSettings("has_rated","0"));
        }
        if(UserSettings.setting_flashSave) {
            tempsettings.add(new UserSettings("flashsave", "1"));
        } else {
            tempsettings.add(new UserSettings("flashsave", "0"));
        }
        if(UserSettings.setting_wideScreen){
            tempsettings.add(new UserSettings("widescreen","1"));
        } else{
            tempsettings.add(new UserSettings("widescreen","0"));
        }
        // The spinner position is stored as decimal text, so position 2 becomes screen_color=2.
        tempsettings.add(new UserSettings("screen_color", Integer.toString(UserSettings.setting_screenColor)));
        tempsettings.add(new UserSettings("rom_path", UserSettings.setting_romPath));
        if(UserSettings.setting_reicastSearch){
            tempsettings.add(new UserSettings("reicast_search","1"));
        } else{
            tempsettings.add(new UserSettings("reicast_search","0"));
        }
        if(UserSettings.setting_searchDownloads){
            tempsettings.add(new UserSettings("downloads_search","1"));
        } else{
            tempsettings.add(new UserSettings("downloads_search","0"));
        }
        if(UserSettings.setting_enableHLE){
            tempsettings.add(new UserSettings("enable_hle","1"));
        } else{
            tempsettings.add(new UserSettings("enable_hle","0"));
        }
        if(UserSettings.setting_enableAudio){
            tempsettings.add(new UserSettings("enable_sound","1"));
        } else{
            tempsettings.add(new UserSettings("enable_sound","0"));
        }
        tempsettings.add(new UserSettings("reicast_path",UserSettings.setting_reicastPath));
        // Each entry becomes one line: rom_path with the value roms is written as rom_path=roms
        // followed by '\n'.
        for(int i = 0; i < tempsettings.size(); i++){
            String savedata = tempsettings.get(i).getItemName(),savedata2 = tempsettings.get(i).getValue();
            for(int j = 0; j < savedata.length(); j++){
                savewriter.write(savedata.charAt(j));
            }
            savewriter.write('=');
            for(int j = 0; j < savedata2.length(); j++){
                savewriter.write(savedata2.charAt(j));
            }
            savewriter.write('\n');
        }
        // Closing flushes the characters still buffered in the writer to the file.
        savewriter.close();
    }

    /**
     * Copies every widget into its UserSettings static, including the spinner position as the
     * screen colour; it touches neither hasRated nor the file.
     */
    private void saveUserSettings(){
        UserSettings.setting_romPath = setting_rompath_ref.getText().toString();
        UserSettings.setting_reicastSearch = setting_reicastsearch_ref.isChecked();
        UserSettings.setting_searchDownloads = setting_searchdownloads_ref.isChecked();
        UserSettings.setting_flashSave = setting_flashsave_ref.isChecked();
        UserSettings.setting_wideScreen = setting_widescreen_ref.isChecked();
        UserSettings.setting_reicastPath = setting_reicastpath_ref.getText().toString();
        UserSettings.setting_screenColor = setting_screencolor_ref.getSelectedItemPosition();
        UserSettings.setting_enableHLE = setting_enableHLE_ref.isChecked();
        UserSettings.setting_enableAudio = setting_enableSound_ref.isChecked();
    }

    /**
     * Reads one char per byte of file length, which matches because ASCII is one byte per char. A
     * missing file returns an empty list. Only lines ended by '\n' produce an entry, and a '\r'
     * is skipped, so CRLF lines read the same.
     */
    static public List<UserSettings> parseConfigFile(String configPath) throws IOException{
        List<UserSettings> tempsettings = new ArrayList<>();
        File configFile = new File(configPath);
        InputStreamReader configReader;
        try {
            configReader = new InputStreamReader(new FileInputStream(configPath), "US-ASCII");
        } catch (FileNotFoundException e) {
            return tempsettings;
        }
        // stage is false while name characters are collected, becomes true at an '=', and resets
        // at each newline.
        boolean stage = false;
        StringBuilder name = new StringBuilder(),value = new StringBuilder();
        for(int i = 0; i < configFile.length(); i++) {
            char character = (char) configReader.read();
            if (character == '=') {
                stage = true;
            } else if (character == '\r') {
                continue;
            } else if (character == '\n') {
                // Adds an entry even when the name is empty. A blank line, for example, gives an
                // entry with an empty name and value that no case in loadSettings matches.
                tempsettings.add(new UserSettings(name.toString(), value.toString()));
                name = new StringBuilder();
                value = new StringBuilder();
                stage = false;
            } else if (!stage) {
                name.append(character);
            } else {
                value.append(character);
            }
        }
        configReader.close();
        return tempsettings;
    }

    /**
     * Applies each entry to its static by name; unknown names are skipped, and a name seen twice
     * ends with its last value. has_rated, flashsave and widescreen are true only for exactly "1",
     * while enable_hle, enable_sound, reicast_search and downloads_search are false only for
     * exactly "0". A value such as "yes" therefore turns the first group off and the second group
     * on.
     */
    static public void loadSettings(List<UserSettings> settings) throws IOException {
        for(int i = 0; i < settings.size(); i++){
            switch (settings.get(i).getItemName()){
                case "has_rated":
                    MainActivity.hasRated = settings.get(i).getValue().equals("1");
                    break;
                case "flashsave":
                    if(settings.get(i).getValue().equals("1")) {
                        UserSettings.setting_flashSave = true;
                    } else {UserSettings.setting_flashSave = false;}
                    break;
                case "enable_hle":
                    if(settings.get(i).getValue().equals("0")) {
                        UserSettings.setting_enableHLE = false;
                    } else {UserSettings.setting_enableHLE = true;}
                    break;
                case "enable_sound":
                    if(settings.get(i).getValue().equals("0")){
                        UserSettings.setting_enableAudio = false;
                    } else{UserSettings.setting_enableAudio = true;}
                    break;
                case "widescreen":
                    if(settings.get(i).getValue().equals("1")) {
                        UserSettings.setting_wideScreen = true;
                    } else {UserSettings.setting_wideScreen = false;}
                    break;
                case "screen_color":
                    // A non-numeric value keeps the current colour.
                    try {
                        UserSettings.setting_screenColor = Integer.parseInt(settings.get(i).getValue());
                    } catch (NumberFormatException ignored) {
                    }
                    break;
                case "rom_path":
                    // Taken as it stands, including an empty value.
                    UserSettings.setting_romPath = settings.get(i).getValue();
                    break;
                case "reicast_search":
                    if(settings.get(i).getValue().equals("0")) {
                        UserSettings.setting_reicastSearch = false;
                    } else {UserSettings.setting_reicastSearch = true;}
                    break;
                case "downloads_search":
                    if(settings.get(i).getValue().equals("0")){
                        UserSettings.setting_searchDownloads = false;
                    } else {UserSettings.setting_searchDownloads = true;}
                    break;
                case "reicast_path":
                    UserSettings.setting_reicastPath = settings.get(i).getValue();
                    break;
            }
        }
    }

    /**
     * Puts the statics onto the widgets. It must run after loadSettings so the screen shows the
     * values just loaded.
     */
    private void loadSettings_Ui() {
        if(UserSettings.setting_flashSave){
            setting_flashsave_ref.setChecked(true);
        } else {setting_flashsave_ref.setChecked(false);}
        if(!UserSettings.setting_enableHLE){
            setting_enableHLE_ref.setChecked(false);
        } else {setting_enableHLE_ref.setChecked(true);}
        if(!UserSettings.setting_enableAudio){
            setting_enableSound_ref.setChecked(false);
        } else {setting_enableSound_ref.setChecked(true);}
        if(UserSettings.setting_wideScreen){
            setting_widescreen_ref.setChecked(true);
        } else {setting_widescreen_ref.setChecked(false);}
        // A colour index at or beyond the spinner's item count falls back to item 0; with five
        // colours, a saved 7 selects the first.
        if(UserSettings.setting_screenColor < setting_screencolor_ref.getCount()) {
            setting_screencolor_ref.setSelection(UserSettings.setting_screenColor);
        } else {setting_screencolor_ref.setSelection(0);}
        setting_rompath_ref.setText(UserSettings.setting_romPath);
        if(!UserSettings.setting_reicastSearch){
            setting_reicastsearch_ref.setChecked(false);
            // The path field's enabled state is also set here because the first call, from
            // onCreate, runs before the checkbox listener is attached.
            setting_reicastpath_ref.setEnabled(false);
        } else {
            setting_reicastsearch_ref.setChecked(true);
            setting_reicastpath_ref.setEnabled(true);
        }
        if(!UserSettings.setting_searchDownloads) {
            setting_searchdownloads_ref.setChecked(false);
        } else{
            setting_searchdownloads_ref.setChecked(true);
        }
        setting_reicastpath_ref.setText(UserSettings.setting_reicastPath);
    }


    /**
     * Same exit path as the bug report screen: a new MainActivity is started only when IsDestroyed
     * is set, and this screen then finishes.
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
