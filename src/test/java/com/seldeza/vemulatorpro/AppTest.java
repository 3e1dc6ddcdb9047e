/*
 * Base class for the Robolectric tests. Before each test it grants storage permission and resets
 * every user setting and the screens' static flags to fixed values. After each test it halts the
 * emulation, so its CPU and GPU threads are joined before the next test starts. The helpers build
 * files under the emulated external storage, start the app, tap a ROM and read which activities
 * were started. They poll with waitFor because emulation runs on threads of its own.
 */
package com.seldeza.vemulatorpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Storage permission granted, the app's static state as in a fresh process, and any emulation
 * ended after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set in freshApp to Robolectric's external storage directory; write and the tests' File
     * objects resolve their paths against it.
     */
    File storage;

    @Before
    public void freshApp() {
        storage = Environment.getExternalStorageDirectory();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These statics are set explicitly so each test starts from the same values, whatever an
        // earlier test changed; ScreensTest's expected settings file repeats them.
        UserSettings.setting_flashSave = true;
        UserSettings.setting_wideScreen = true;
        UserSettings.setting_screenColor = 0;
        UserSettings.setting_romPath = "VeMUlator/roms";
        UserSettings.setting_reicastPath = "/storage/emulated/0/dc";
        UserSettings.setting_reicastSearch = true;
        UserSettings.setting_searchDownloads = true;
        UserSettings.setting_enableHLE = true;
        UserSettings.setting_enableAudio = true;
        settingsActivity.defaultSettings.clear();
        MainActivity.hasRated = false;
        MainActivity.IsDestroyed = false;
        // Left null so a test can tell that no game was started.
        gameActivity.vmu = null;
        gameActivity.endFlag = false;
    }

    @After
    public void endEmulation() {
        // Called from the test thread rather than the CPU thread, so halt waits for both frame
        // threads to end instead of returning at once.
        VMU.halt();
    }

    File write(String path, byte[] data) throws IOException {
        File file = new File(storage, path);
        // Missing folders are created and an existing file is overwritten; the File is returned so
        // a test can read it back.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static byte[] bytes(int... values) {
        // The cast keeps the low 8 bits, so opcodes can be given as unsigned hex: 0xFE is stored
        // as -2.
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the start screen's list entry with that name, as a user picks a ROM. */
    static void tapRom(MainActivity app, String name) {
        // The first entry equal to name is clicked, with a null view and its position as id; a
        // missing entry fails with the name in the message.
        ListView list = app.findViewById(R.id.ui_romList);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The most recently started activity not yet taken, whoever started it. */
    static String nextStarted(Activity activity) {
        // Each call removes one intent from the shadow's list, so successive calls step through
        // every start; it returns null once none is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static void pressBack(Activity activity) {
        // Activity calls onBackPressed on the key-up that follows a tracked key-down, so both
        // events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, then fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
