/*
 * Robolectric tests that launch MainActivity and check its start screen: creating the rom folder
 * and extracting the bundled games, listing roms from the rom path, the reicast folder and
 * Download, refreshing, the storage-permission request, the rating dialog and the buttons that
 * open other screens. listed runs the queued main-looper work and then reads the file names shown
 * in the rom ListView, and settingsFile reads settings.cfg back as text. Tests set static state
 * directly (UserSettings.setting_romPath, MainActivity.hasRated) and read static fields of
 * errorActivity.
 */
package com.seldeza.vemulatorpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartScreenTest extends AppTest {
    /**
     * The one permission the app is expected to request. The request test compares whole arrays
     * against it, so its length and order matter.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static List<String> listed(MainActivity app) {
        // Runs the tasks queued on the main looper first, so work the activity posted there has
        // finished before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = app.findViewById(R.id.ui_romList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    private String settingsFile() throws Exception {
        // Read as US-ASCII because the tests compare the exact text the app writes.
        return new String(Files.readAllBytes(new File(storage, "VeMUlator/settings.cfg").toPath()), "US-ASCII");
    }

    @Test
    public void launcherStartCreatesRomFolderExtractsGamesAndListsRomFolderReicastThenDownloads() throws Exception {
        // rom_path is relative and is found under storage (see the read of MyRoms below), while
        // reicast_path is given as an absolute path.
        write("VeMUlator/settings.cfg", ("rom_path=MyRoms\nreicast_path=" + storage + "/dc\n").getBytes());
        write("dc/r.VMS", bytes(1));
        write("Download/GAME.BIN", bytes(1));
        // notes.txt is expected to be left out of the list, while r.VMS and GAME.BIN are listed.
        write("Download/notes.txt", bytes(1));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.seldeza.vemulatorpro");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        List<String> names = listed(app);
        // 8 = the six extracted games plus r.VMS from the reicast folder and GAME.BIN from
        // Download.
        assertEquals(8, names.size());
        for (String[] game : GameExtractor.gameList) {
            assertArrayEquals(bytes(0x01, 0xFE), Files.readAllBytes(new File(storage, "MyRoms/" + game[0]).toPath()));
            // Game order among the first six is not fixed by this test, so only membership is
            // checked.
            assertTrue(names.subList(0, 6).contains(game[0]));
        }
        // The order is fixed here: reicast entries come before Download entries.
        assertEquals(Arrays.asList("r.VMS", "GAME.BIN"), names.subList(6, 8));
        assertEquals(View.GONE, app.findViewById(R.id.note_noroms).getVisibility());
    }

    @Test
    public void anExistingGameFileIsNotOverwritten() throws Exception {
        // A game already in the default rom folder, with other bytes, must keep its content after
        // start-up.
        File tetris = write("VeMUlator/roms/tetris.vms", bytes(7));
        startApp();
        assertArrayEquals(bytes(7), Files.readAllBytes(tetris.toPath()));
    }

    @Test
    public void refreshScansTheCurrentRomPathAndShowsTheNoteWhenNothingIsFound() throws Exception {
        MainActivity app = startApp();
        write("Other/new.dci", bytes(1));
        // Refresh is expected to read the static field at click time, not settings.cfg.
        UserSettings.setting_romPath = "Other";
        app.findViewById(R.id.button_refreshroms).performClick();
        assertEquals(Arrays.asList("new.dci"), listed(app));

        // A missing folder gives an empty list rather than an error, with the note shown and the
        // list hidden.
        UserSettings.setting_romPath = "Missing";
        app.findViewById(R.id.button_refreshroms).performClick();
        assertEquals(0, listed(app).size());
        assertEquals(View.VISIBLE, app.findViewById(R.id.note_noroms).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.ui_romList).getVisibility());
    }

    @Test
    public void withoutStoragePermissionItIsRequestedAndADenialIsAFatalError() {
        // Denied before start so the activity's check fails and it asks instead, with no rom
        // folder yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        MainActivity app = startApp();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertFalse(new File(storage, "VeMUlator/roms").exists());

        // The permission answer is passed to the activity by calling its callback directly.
        app.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(errorActivity.class.getName(), nextStarted(app));
        assertTrue(errorActivity.IsFatal);
        assertTrue(errorActivity.errorText.contains("\"Storage\" permissions"));

        MainActivity granted = startApp();
        // A grant continues start-up, which then extracts and lists the six games.
        granted.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(6, listed(granted).size());
    }

    @Test
    public void ratingPromptOnlyAfterTheFirstStartAndItsThreeAnswers() throws Exception {
        // Without a has_rated entry in settings.cfg, twenty starts must show no dialog.
        for (int i = 0; i < 20; i++) startApp();
        assertNull("first start", ShadowAlertDialog.getLatestAlertDialog());

        write("VeMUlator/settings.cfg", "has_rated=0\n".getBytes());
        AlertDialog dialog = null;
        // Up to 100 starts allow for a prompt that does not show on every start.
        for (int i = 0; i < 100 && dialog == null; i++) {
            startApp();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.hasRated);
        // The neutral answer leaves both the flag and the file unchanged.
        assertEquals("has_rated=0\n", settingsFile());

        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.hasRated);
        // startsWith because the negative answer writes has_rated=1 as the first line and may
        // write more after it.
        assertTrue(settingsFile().startsWith("has_rated=1\n"));

        MainActivity app = startApp();
        // Cleared because the negative answer above set it. requestRating is then called directly
        // instead of waiting for a chance prompt.
        MainActivity.hasRated = false;
        app.requestRating();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settingsFile().startsWith("has_rated=1\n"));
        Intent store = shadowOf(app).getNextStartedActivity();
        // The positive answer also saves has_rated=1 and opens the store page through a market
        // URI.
        assertEquals("market://details?id=com.seldeza.vemulatorpro", store.getDataString());
    }

    @Test
    public void settingsAndReportBugButtonsOpenThoseScreens() {
        MainActivity app = startApp();
        app.findViewById(R.id.button_settings).performClick();
        assertEquals(settingsActivity.class.getName(), nextStarted(app));
        // Opening settings also finishes the start screen. For the bug report screen only the
        // started activity is checked.
        assertTrue(app.isFinishing());

        app = startApp();
        app.findViewById(R.id.button_reportbug).performClick();
        assertEquals(reportBugActivity.class.getName(), nextStarted(app));
    }
}
