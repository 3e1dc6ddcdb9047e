/*
 * Checks the screens around the emulator. The settings screen reads VeMUlator/settings.cfg into
 * its fields, writes every setting on save and leaves the file alone on exit or back. The bug
 * report, error and notes screens are checked for how they close. Each screen is built directly
 * with setup(). Where leaving should return to the start screen, MainActivity.IsDestroyed is set
 * first so the screen has to start it again, and nextStarted shows that intent.
 */
package com.seldeza.vemulatorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class ScreensTest extends AppTest {

    @Test
    public void settingsShowTheSavedValuesSaveWritesThemRestoreAndLeavingDoNot() throws Exception {
        startApp();
        // Written after the start screen has run and before the settings screen opens, with only
        // four keys, so the values checked below come from the settings screen's own reading.
        write("VeMUlator/settings.cfg", "rom_path=Games\nscreen_color=2\nreicast_search=0\nenable_sound=0\n".getBytes());
        File file = new File(storage, "VeMUlator/settings.cfg");
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        EditText romPath = settings.findViewById(R.id.setting_rompath);
        Spinner color = settings.findViewById(R.id.setting_screencolor);
        CheckBox reicastSearch = settings.findViewById(R.id.setting_reicastsearch);
        EditText reicastPath = settings.findViewById(R.id.setting_reicastpath);
        CheckBox sound = settings.findViewById(R.id.setting_enableSound);
        assertEquals("Games", romPath.getText().toString());
        assertEquals(2, color.getSelectedItemPosition());
        assertFalse(reicastSearch.isChecked());
        assertFalse(reicastPath.isEnabled());
        assertFalse(sound.isChecked());

        // Ticking the search box enables the path field, which stays disabled while the box is
        // unticked.
        reicastSearch.performClick();
        assertTrue(reicastPath.isEnabled());
        romPath.setText("NewRoms");
        settings.findViewById(R.id.button_savesettings).performClick();
        // Save writes every setting in a fixed order, one key=value per line, with booleans as 1
        // or 0. It writes the edited fields, the screen_color and enable_sound read from the file,
        // and freshApp's values for the rest, such as has_rated=0 from hasRated = false.
        assertEquals("has_rated=0\nflashsave=1\nwidescreen=1\nscreen_color=2\nrom_path=NewRoms\nreicast_search=1\n"
                + "downloads_search=1\nenable_hle=1\nenable_sound=0\nreicast_path=/storage/emulated/0/dc\n",
                new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
        assertTrue(settings.isFinishing());

        settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        romPath = settings.findViewById(R.id.setting_rompath);
        // Restore puts the fields back to their defaults: the ROM folder freshApp also uses,
        // colour 0 and sound on.
        settings.findViewById(R.id.button_restoresettings).performClick();
        assertEquals("VeMUlator/roms", romPath.getText().toString());
        assertEquals(0, ((Spinner) settings.findViewById(R.id.setting_screencolor)).getSelectedItemPosition());
        assertTrue(((CheckBox) settings.findViewById(R.id.setting_enableSound)).isChecked());

        // Time and text are taken after restore, so the checks at the end only cover exit and
        // back. An equal lastModified also shows the same text was not written again.
        long saved = file.lastModified();
        String text = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
        settings.findViewById(R.id.button_exitsettings).performClick();
        assertTrue(settings.isFinishing());
        settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.setting_rompath)).setText("Unsaved");
        pressBack(settings);
        assertTrue(settings.isFinishing());
        assertEquals(text, new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
        assertEquals(saved, file.lastModified());
    }

    @Test
    public void settingsReadCrlfLinesAndKeepTheColourForANonNumericValue() throws Exception {
        startApp();
        write("VeMUlator/settings.cfg", "screen_color=2\r\n".getBytes());
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        // A CRLF line still gives colour 2, so the trailing carriage return does not spoil the
        // number.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.setting_screencolor)).getSelectedItemPosition());

        write("VeMUlator/settings.cfg", "screen_color=blue\n".getBytes());
        settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        // For "blue" the spinner still shows 2, the colour read before, instead of falling back to
        // 0.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.setting_screencolor)).getSelectedItemPosition());
    }

    @Test
    public void reportBugExitButtonAndBackReturnToTheStartScreen() {
        // With IsDestroyed set, both the exit button and back start MainActivity before the screen
        // finishes.
        MainActivity.IsDestroyed = true;
        reportBugActivity bug = Robolectric.buildActivity(reportBugActivity.class).setup().get();
        bug.findViewById(R.id.button_exitbugreport).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(bug));
        assertTrue(bug.isFinishing());

        bug = Robolectric.buildActivity(reportBugActivity.class).setup().get();
        pressBack(bug);
        assertEquals(MainActivity.class.getName(), nextStarted(bug));
        assertTrue(bug.isFinishing());
    }

    @Test
    public void errorScreenShowsItsMessageAndOnlyANonFatalOneReturnsToTheStartScreen() {
        MainActivity.IsDestroyed = true;
        // throwError runs before the screen is built, since onCreate reads the message from
        // errorActivity's static field.
        errorActivity.throwError("Something broke", false);
        errorActivity error = Robolectric.buildActivity(errorActivity.class).setup().get();
        assertEquals("Something broke", ((TextView) error.findViewById(R.id.label_errortext)).getText().toString());
        pressBack(error);
        assertEquals(MainActivity.class.getName(), nextStarted(error));
        assertTrue(error.isFinishing());

        // A fatal error goes through finishAffinity: nothing is started, yet the screen still
        // finishes.
        errorActivity.throwError("Fatal", true);
        error = Robolectric.buildActivity(errorActivity.class).setup().get();
        pressBack(error);
        assertNull(nextStarted(error));
        assertTrue(error.isFinishing());
    }

    @Test
    public void notesScreenShowsItsText() {
        notesActivity notes = Robolectric.buildActivity(notesActivity.class).setup().get();
        // The notes screen shows its loading text and does not close on its own.
        assertEquals("Loading...", ((TextView) notes.findViewById(R.id.label_notetext)).getText().toString());
        assertFalse(notes.isFinishing());
    }
}
