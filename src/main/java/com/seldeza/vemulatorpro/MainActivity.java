/*
 * Serves as the launcher screen: once storage permission is granted, initApp builds default
 * settings, loads the saved configuration, extracts bundled games and lists every .vms, .bin or
 * .dci file in the ROM folder and, when enabled, the Reicast and Downloads folders. The list is
 * kept as two parallel structures, romList of names for the ListView and romList_Files of File
 * objects, sized by countRomFiles and filled by syncRomPath, so a tapped position indexes the
 * matching file. loadROM reads that file, hands it to VE_VMS_FLASH and starts the game screen, and
 * every navigation helper finishes this activity after starting the next one.
 */
package com.seldeza.vemulatorpro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Button button_settings_ref;
    private Button button_reportbug_ref;
    private RelativeLayout mainWidget_ref;
    private ListView ui_romList_ref;
    private TextView note_noroms_ref;
    private ImageButton button_refreshroms_ref;
    /**
     * Holds the application context rather than the activity; GameExtractor, VMU_Debug, the Toasts
     * and the adapter built on refresh all receive it.
     */
    public volatile Context mainContext;
    private boolean IsFirstTime = false;
    /**
     * Set false in onCreate and true in onDestroy; being static, it reports the state of the most
     * recent instance to any code that reads it.
     */
    static boolean IsDestroyed;

    boolean exitThread = false;
    private boolean enableBackButton = false;
    private boolean IsROMLoaded = false;
    /**
     * Static, and set here only when Rate or Never is pressed in the rating dialog; while true,
     * initApp skips the random rating prompt.
     */
    static boolean hasRated;

    // For BIOS flag
    static int BIOSFlag;

    // Read/write status
    private static short RWStatus;

    /**
     * ROM folder path relative to external storage, copied from UserSettings.setting_romPath in
     * initApp and again on each refresh.
     */
    String romPath_string;
    private List<String> romList;
    File reicastPath;
    File romPath;
    private String currentlyLoadedROM;
    /**
     * Set on item click together with romToLoad; loadROM receives the same values as arguments.
     */
    private int romIndexToLoad;
    private String romToLoad;
    private ArrayAdapter<String> romListAdapter;
    private GameExtractor gameExtractor;
    /**
     * Parallel to romList: entry k is the file whose name is romList item k. It is allocated at
     * the summed count of matching files and filled through fileCounter, so its length must be set
     * before any syncRomPath call of a scan.
     */
    File[] romList_Files;

    /**
     * Public Download folder on external storage, searched only while setting_searchDownloads is
     * true.
     */
    File downloadsPath = new File(Environment.getExternalStorageDirectory() + "/Download/");
    /**
     * Next free slot in romList_Files; it must be 0 before the first syncRomPath of a scan, which
     * the refresh handler resets explicitly.
     */
    private int fileCounter = 0;

    // Threads
    private Thread waiterThread;

    /**
     * Builder reused by requestRating, which sets its text and buttons each time before showing
     * it.
     */
    AlertDialog.Builder ratePopup;

    /**
     * Runs initApp at once when external-storage write permission is already granted; otherwise it
     * requests it with code 1, and no listeners, settings or ROM list exist until
     * onRequestPermissionsResult calls initApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IsDestroyed = false;

        ratePopup = new AlertDialog.Builder(this);

        // Obtain the application context and create a new GameExtractor object
        mainContext = getApplicationContext();
        gameExtractor = new GameExtractor(mainContext);

        // Init UI
        mainWidget_ref = (RelativeLayout)findViewById(R.id.mainWidget);
        note_noroms_ref = (TextView)findViewById(R.id.note_noroms);
        button_settings_ref = (Button)findViewById(R.id.button_settings);
        button_reportbug_ref = (Button)findViewById(R.id.button_reportbug);
        button_refreshroms_ref = (ImageButton)findViewById(R.id.button_refreshroms);
        ui_romList_ref = (ListView)findViewById(R.id.ui_romList);

        // Check for allowed permissions
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission yet, request it
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }
        else {
            // We already have permission, go ahead
            initApp();
        }

    }

    /**
     * The regular onCreate() function. If required permissions are not available, then all this is skipped.
     */
    void initApp() {
        // "Refresh" button is pressed.
        button_refreshroms_ref.setOnClickListener(new View.OnClickListener() {
            // Rescans all enabled folders from scratch: clears the names, rebuilds romList_Files
            // at the new total size and resets fileCounter, so no entries from an earlier scan
            // remain. Folder paths are re-read from the UserSettings statics, but the settings
            // file is not reloaded.
            @Override
            public void onClick(View v) {
                // Clear the ROM list.
                romList.clear();

                // Get the ROM path and File object
                romPath_string = UserSettings.setting_romPath;
                romPath = new File(Environment.getExternalStorageDirectory() + "/" + romPath_string);
                // Other variables
                reicastPath = new File(UserSettings.setting_reicastPath);

                // Folders are counted only if they exist and, for Reicast and Downloads, only
                // while their setting is on, the same conditions the filling step below uses.
                int romFileCount = 0;
                int reicastFileCount = 0;
                int downloadsFileCount = 0;
                int totalFileCount = 0;

                if (romPath.exists())
                    romFileCount += countRomFiles(romPath);

                if (UserSettings.setting_reicastSearch) {
                    if (reicastPath.exists()) {
                        reicastFileCount += countRomFiles(reicastPath);
                    }
                }

                if (UserSettings.setting_searchDownloads) {
                    if (downloadsPath.exists()) {
                        downloadsFileCount += countRomFiles(downloadsPath);
                    }
                }

                // Example: 3 matching files in the ROM folder, 2 in the Reicast folder and
                // Downloads disabled give an array of 5, filled in that folder order by the calls
                // below.
                totalFileCount += romFileCount + reicastFileCount + downloadsFileCount;
                romList_Files = new File[totalFileCount];
                fileCounter = 0;

                if (romPath.exists())
                    syncRomPath(romPath);

                if (UserSettings.setting_reicastSearch) {
                    if (reicastPath.exists()) {
                        syncRomPath(reicastPath);
                    }
                }

                if (UserSettings.setting_searchDownloads) {
                    if (downloadsPath.exists()) {
                        syncRomPath(downloadsPath);
                    }
                }

                // A new adapter is attached over the same romList, so the ListView shows the names
                // just added.
                romListAdapter = new ArrayAdapter<String>(mainContext, android.R.layout.simple_list_item_1, romList);
                ui_romList_ref.setAdapter(romListAdapter);

                // With no names the empty-list note replaces the list; initApp ends with the same
                // toggle.
                if (romList.size() == 0) {
                    note_noroms_ref.setVisibility(View.VISIBLE);
                    ui_romList_ref.setVisibility(View.GONE);
                }
                else {
                    note_noroms_ref.setVisibility(View.GONE);
                    ui_romList_ref.setVisibility(View.VISIBLE);
                }
            }
        });

        // "Settings" button is pressed.
        button_settings_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity();
            }
        });

        // "Report Bug" button has been pressed.
        button_reportbug_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBugReportActivity();
            }
        });

        // A ROM was selected. Begin to load it.
        ui_romList_ref.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The display name picks the loading format by extension while position picks the
                // File, so both depend on romList and romList_Files sharing one order.
                String itemValue = parent.getItemAtPosition(position).toString();
                romToLoad = itemValue;
                romIndexToLoad = position;

                mainWidget_ref.setVisibility(View.GONE);

                // Begin reading and executing the ROM.
                loadROM(itemValue, position);

            }
        });

        // Initialize the ROM list.
        romList = new ArrayList<String>();
        // The refresh handler clears this list, so it must exist before any click; clicks are
        // handled on the UI thread only after initApp has returned.
        romListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, romList);
        ui_romList_ref.setAdapter(romListAdapter);

        // Check if it's our first time running the app
        File tempSettings = new File(Environment.getExternalStorageDirectory() + "/VeMUlator/settings.cfg");
        // First run means the settings file does not exist yet; this is checked before settings
        // are loaded, and it later keeps the rating prompt from showing on that run.
        if (!tempSettings.exists())
            IsFirstTime = true;

        // Create and assign default setting items
        settingsActivity.defaultSettings.add(new UserSettings("has_rated", "0"));

        // Each default entry takes the current static value, written as "1" or "0" for booleans,
        // and the whole list is filled before the config file is parsed; has_rated is always added
        // as "0".
        if (UserSettings.setting_flashSave)
            settingsActivity.defaultSettings.add(new UserSettings("flashsave", "1"));
        else
            settingsActivity.defaultSettings.add(new UserSettings("flashsave", "0"));

        if (UserSettings.setting_wideScreen)
            settingsActivity.defaultSettings.add(new UserSettings("widescreen", "1"));
        else
            settingsActivity.defaultSettings.add(new UserSettings("widescreen", "0"));

        settingsActivity.defaultSettings.add(new UserSettings("screen_color", Integer.toString(UserSettings.setting_screenColor)));

        settingsActivity.defaultSettings.add(new UserSettings("rom_path", UserSettings.setting_romPath));

        if (UserSettings.setting_reicastSearch)
            settingsActivity.defaultSettings.add(new UserSettings("reicast_search", "1"));
        else
            settingsActivity.defaultSettings.add(new UserSettings("reicast_search", "0"));

        if (UserSettings.setting_searchDownloads)
            settingsActivity.defaultSettings.add(new UserSettings("downloads_search", "1"));
        else
            settingsActivity.defaultSettings.add(new UserSettings("downloads_search", "0"));

        if (UserSettings.setting_enableHLE)
            settingsActivity.defaultSettings.add(new UserSettings("enable_hle", "1"));
        else
            settingsActivity.defaultSettings.add(new UserSettings("enable_hle", "0"));

        if (UserSettings.setting_enableAudio)
            settingsActivity.defaultSettings.add(new UserSettings("enable_sound", "1"));
        else
            settingsActivity.defaultSettings.add(new UserSettings("enable_sound", "0"));

        settingsActivity.defaultSettings.add(new UserSettings("reicast_path", UserSettings.setting_reicastPath));

        // Parse and save settings, or create a default settings file if not available
        try {
            // Loads saved values over the statics; an IOException, such as a missing file, leaves
            // them as they were. This must run before romPath_string and the File objects below
            // are derived, so those reflect the saved paths.
            settingsActivity.loadSettings(settingsActivity.parseConfigFile(Environment.getExternalStorageDirectory() + "/VeMUlator/settings.cfg"));
        } catch (IOException e) {
            // We didn't find the file
        }


        // Init VE_VMS_INTERRUPTS for future use
        gameActivity.interrupts = new VE_VMS_INTERRUPTS();

        // Prepare the VMU_Debug class
        VMU_Debug.initContext(mainContext);

        // Prepare the appropriate path
        romPath_string = UserSettings.setting_romPath;

        // Prepare File objects
        romPath = new File(Environment.getExternalStorageDirectory() + "/" + romPath_string);
        // The Reicast path is used as an absolute path, unlike the ROM path, which is joined to
        // the external storage directory.
        reicastPath = new File(UserSettings.setting_reicastPath);

        // A missing ROM folder is created; if mkdirs fails only a Toast reports it, extraction
        // then fails with an IOException that is printed, and the ROM folder is skipped in the
        // scan.
        boolean pathExists = romPath.exists();

        // Check path status, make dir if it doesn't already exist
        if (!pathExists)
        {
            // Create the path
            Toast.makeText(mainContext, "Creating necessary directories...", Toast.LENGTH_SHORT).show();
            boolean dirResult = romPath.mkdirs();
            if (!dirResult) {
                Toast.makeText(mainContext, "Failed to create directories!", Toast.LENGTH_SHORT).show();
            }

        }

        // Now extract games
        try {
            // Copies any bundled game whose file is missing into the ROM folder, so those games
            // are counted and listed below.
            gameExtractor.extractGames(Environment.getExternalStorageDirectory() + "/" + romPath_string);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Get how many ROM files are in the ROM directory.

        int romFileCount = 0;
        int reicastFileCount = 0;
        int downloadsFileCount = 0;
        int totalFileCount = 0;

        if (romPath.exists())
            romFileCount += countRomFiles(romPath);

        if (UserSettings.setting_reicastSearch) {
            if (reicastPath.exists()) {
                reicastFileCount += countRomFiles(reicastPath);
            }
        }

        if (UserSettings.setting_searchDownloads) {
            if (downloadsPath.exists()) {
                downloadsFileCount += countRomFiles(downloadsPath);
            }
        }

        // Same count-then-fill sequence as the refresh handler; on this first scan fileCounter
        // still holds its initial 0, so no reset is made.
        totalFileCount += romFileCount + reicastFileCount + downloadsFileCount;
        romList_Files = new File[totalFileCount];

        // Count and add all valid ROM files.

        if (romPath.exists()) {
            syncRomPath(romPath);
        }

        if (UserSettings.setting_reicastSearch) {
            if (reicastPath.exists()) {
                syncRomPath(reicastPath);
            }
        }

        if (UserSettings.setting_searchDownloads) {
            if (downloadsPath.exists()) {
                syncRomPath(downloadsPath);
            }
        }

        if (romList.size() == 0) {
            note_noroms_ref.setVisibility(View.VISIBLE);
            ui_romList_ref.setVisibility(View.GONE);
        }
        else {
            note_noroms_ref.setVisibility(View.GONE);
            ui_romList_ref.setVisibility(View.VISIBLE);
        }

        // We are good,  enable the back button
        enableBackButton = true;

        // If not first time running the app, then it's okay to show rating request
        if ((!hasRated) && (!IsFirstTime)) {

            // Math.random() is in [0, 1), so rand is 0 to 4 and the prompt appears on about one
            // start in five; for example 0.15 * 5 = 0.75 truncates to 0 and shows it.
            int rand = (int) (Math.random() * 5);
            if (rand == 0)
                requestRating();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IsDestroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request made in onCreate; an empty grantResults array counts as a
            // denial and leads to the error screen.
            case 1: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initApp();
                }
                // We do not have permission
                else {
                    // Passes true as the fatality, unlike every loadROM failure, which passes
                    // false.
                    throwError("VeMUlator requires \"Storage\" permissions in order to work properly, please enable them from \"Settings->Apps->VeMUlator->Permissions\", and then restart this application.", true);
                }
            }
        }
    }

    // Counts the ROMs at the given path.
    public int countRomFiles(File path) {
        // A null path yields 0; callers check exists() first because File.list returns null for a
        // folder that is missing.
        int count = 0;

        if (path != null) {
            // Uses the same filter as syncRomPath, so for an unchanged folder this count equals
            // the number of entries syncRomPath adds.
            count = path.list(getVMUFilenameFilter()).length;
        }

        return count;
    }

    // Takes a path as reference and fills the ROM list with valid files found in that path.
    public void syncRomPath(File path) {
        FilenameFilter filter = getVMUFilenameFilter();
        // Names and File objects come from two separate listings with one filter; loadROM relies
        // on them returning in the same order, so romList_Files[k] and romList item k name the
        // same file.
        String[] romFileNames = path.list(filter);

        File[] files = path.listFiles(filter);
        for (int i = 0; i < files.length; i++) {
            // Writes after the entries of earlier folders; the array must have room for every file
            // accepted here.
            romList_Files[fileCounter] = files[i];
            fileCounter++;
        }
        romList.addAll(Arrays.asList(romFileNames));
    }

    // Returns a FilenameFilter that filters by "*.vms",  "*.bin",  or "*.dci".
    private FilenameFilter getVMUFilenameFilter()
    {
        return new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix test is case-insensitive, so "GAME.VMS" and "demo.Dci" both pass.
                if ((name.toLowerCase().endsWith(".vms")) || (name.toLowerCase().endsWith(".bin")) || (name.toLowerCase().endsWith(".dci")))
                    return true;

                else
                    return false;
            }
        };
    }

    // Load the selected ROM file and pass it to VE_VMS_FLASH to handle it.
    private void loadROM(String item, int index) {
        // The notes screen is started and this activity finished before the file is read; a
        // failure below shows the non-fatal error screen.
        startNotesActivity("Loading...");

        // The file length, cast to int, sizes the buffer that readFully below must fill
        // completely.
        int fileLength = (int)romList_Files[index].length();
        FileInputStream input;

        try {
            input = new FileInputStream(romList_Files[index].getAbsolutePath());
        } catch (IOException e) {
            throwError("Could not read the ROM file!", false);
            return;
        }

        VE_VMS_FLASH.init();

        // Check for file extension.  This will determine the way the program will load the ROM.

        byte[] dataArray = new byte[fileLength];

        try {
            // readFully throws EOFException, an IOException, if the file yields fewer bytes than
            // that length; the stream is closed in every case.
            new DataInputStream(input).readFully(dataArray);
        } catch (IOException e) {
            throwError("Could not read the ROM file!", false);
            return;
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }

        // The absolute path is passed to VE_VMS_FLASH.loadROM along with the data.
        currentlyLoadedROM = romList_Files[index].getAbsolutePath();
        IsROMLoaded = true;

        // The second loadROM argument is chosen by extension: 1 for .vms, 0 for .bin, 2 for .dci.
        // Only .bin passes the user's flash-save setting; the other two pass false.
        if (item.toLowerCase().endsWith(".vms")) {
            // Single-block VMS ROM.
            VE_VMS_FLASH.loadROM(dataArray, 1, currentlyLoadedROM, false);

            // Execute ROM
            gameActivity.startEmulation();
            // Emulation is started before the game activity is launched, and startGameActivity
            // then finishes this one.
            startGameActivity();
        }

        else if (item.toLowerCase().endsWith(".bin")) {
            // Full-flash BIN ROM.
            VE_VMS_FLASH.loadROM(dataArray, 0, currentlyLoadedROM, UserSettings.setting_flashSave);

            // A .bin image with no game in it goes to the non-fatal error screen instead of the
            // game screen.
            if (VE_VMS_FLASH.countGames() == 0) {
                throwError("No game found in flash memory!", false);
                return;
            }

            // Execute ROM
            gameActivity.startEmulation();
            startGameActivity();
        }

        else if (item.toLowerCase().endsWith(".dci")) {
            // DCI ROM.
            VE_VMS_FLASH.loadROM(dataArray, 2, currentlyLoadedROM, false);

            // Execute ROM
            gameActivity.startEmulation();
            startGameActivity();
        }
    }


    // Show Error Screen with passed string and fatality.
    void throwError(String errorString, boolean fatalError) {
        // The message and fatality are stored in errorActivity before it is started, so they are
        // in place when the error screen opens.
        errorActivity.throwError(errorString, fatalError);
        startErrorActivity();
    }

    void requestRating() {
        this.exitThread = true;
        // The dialog is built and shown through runOnUiThread, so requestRating can be called from
        // any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // TODO: Replace text with string resources.
                ratePopup.setTitle("Rate us :)");
                ratePopup.setMessage("Are you enjoying your old VMU minigames? Would you mind giving the app a review?");
                ratePopup.setCancelable(true);

                ratePopup.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send user to Google Play on Rate
                        MainActivity.hasRated = true;
                        // Rate and Never both set hasRated, which stops initApp from prompting in
                        // this process; saving the settings is what carries that to later runs,
                        // and a save failure is ignored.
                        try {
                            settingsActivity.saveSettingsToFile();
                        } catch (IOException e) {
                        }
                        // The market: URI opens the store listing for this package; if no app can
                        // handle it, ActivityNotFoundException is caught and nothing else happens.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                });

                // Do nothing for Later
                ratePopup.setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    // Later leaves hasRated false, so every later start again has a one-in-five
                    // chance of prompting.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

                ratePopup.setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set hasRated to true and do not show dialog in the future
                        MainActivity.hasRated = true;
                        try {
                            settingsActivity.saveSettingsToFile();
                        } catch (IOException e) {
                        }
                    }
                });


                ratePopup.create().show();
            }
        });
    }

    // Start settingsActivity
    private void startSettingsActivity() {
        // Each start helper calls finish() after startActivity, so this instance is not kept
        // behind the new screen.
        Intent intent = new Intent(getApplicationContext(), settingsActivity.class);
        startActivity(intent);
        this.finish();
    }

    // Start gameActivity
    private void startGameActivity() {
        Intent intent = new Intent(getApplicationContext(), gameActivity.class);
        startActivity(intent);
        this.finish();
    }

    // Start notesActivity
    private void startNotesActivity(String string) {
        // noteText is a static field set before the intent is sent, so the text is in place when
        // the notes screen is created.
        notesActivity.noteText = string;
        Intent intent = new Intent(getApplicationContext(), notesActivity.class);
        startActivity(intent);
        this.finish();
    }

    // Start errorActivity
    private void startErrorActivity() {
        Intent intent = new Intent(getApplicationContext(), errorActivity.class);
        startActivity(intent);
        this.finish();
    }

    // Start bugReportActivity
    private void startBugReportActivity() {
        Intent intent = new Intent(getApplicationContext(), reportBugActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * System.exit(0) ends the whole process rather than only finishing this activity.
     */
    @Override
    public void onBackPressed() {
        // Exit application completely
        System.exit(0);
    }

}
