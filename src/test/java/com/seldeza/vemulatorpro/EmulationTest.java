/*
 * Runs hand-assembled programs through the real app. loadGame writes a ROM, starts the start
 * screen and taps the file, and the emulator then runs on VMU's frame threads. Each check
 * therefore polls RAM, LCD memory, flash, the drawn bitmap or the audio buffers with waitFor.
 * image and at build sparse byte images from pieces that each begin with their address. The timer
 * and work-RAM tests instead call the emulator classes straight from the test thread, with no
 * frame threads. The screen tests build gameActivity and quickMenuActivity by hand, since
 * Robolectric only records the intents the app starts.
 */
package com.seldeza.vemulatorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Games are a few hand-assembled instructions. Under HLE a game calls the BIOS the usual way:
 * a stub in flash clears EXT bit 0 (B8 0D) and jumps to the routine's address (21 hi lo).
 */
public class EmulationTest extends AppTest {
    /**
     * P3 reads 0xFF with nothing pressed; in the input test A clears one bit (0xEF) and up clears
     * another (0xFE).
     */
    private static final int P3 = 0x14C, ACC = 0x100, T0L = 0x112;

    private static byte[] image(int size, int[]... pieces) {
        // Unset bytes stay 0, and a later piece overwrites an earlier one where they overlap. For
        // example, at(0x105, 0x01, 0xFE) puts 0x01 at 0x105 and 0xFE at 0x106.
        byte[] rom = new byte[size];
        for (int[] piece : pieces)
            for (int i = 1; i < piece.length; i++) rom[piece[0] + i - 1] = (byte) piece[i];
        return rom;
    }

    private static int[] at(int address, int... code) {
        int[] piece = new int[code.length + 1];
        piece[0] = address;
        System.arraycopy(code, 0, piece, 1, code.length);
        return piece;
    }

    /** Puts the ROM in the ROM folder, starts the app and taps it. */
    private MainActivity loadGame(String name, byte[] rom) throws Exception {
        // The folder matches the setting_romPath that freshApp sets, so the start screen lists the
        // file for tapRom.
        write("VeMUlator/roms/" + name, rom);
        MainActivity app = startApp();
        tapRom(app, name);
        return app;
    }

    private static gameActivity gameScreen() {
        // A new game screen of its own, since under Robolectric the intent the tap produced is
        // only recorded, not started.
        return Robolectric.buildActivity(gameActivity.class).setup().get();
    }

    /** Gives the game screen a surface that draws on a bitmap. */
    private static Bitmap surface() {
        Bitmap screen = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        // lockCanvas returns a new Canvas on the same bitmap each time, so every frame lands in
        // screen. surfaceCreated is called by hand, and VMU's drawing thread draws nothing until
        // gameActivity.surfaceReady is set and getEV() is non-null.
        gameActivity.screenHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };
        gameActivity.emulationView_ref.surfaceCreated(gameActivity.screenHolder);
        return screen;
    }

    private static int ram(int address) {
        return VE_VMS_RAM.readByte_RAW(address);
    }

    private static int fileByte(File file, int offset) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            return in.read();
        }
    }

    private static void key(gameActivity game, int action, int keyCode) {
        game.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    // Writes 0x5A to the LCD's first byte, then branches to itself.
    private static final byte[] LCD_GAME = bytes(0x23, 0x80, 0x5A, 0x01, 0xFE);

    @Test
    public void aVmsFileShowsLoadingGoesIntoFlashAndRunsOnTheGameScreen() throws Exception {
        MainActivity app = loadGame("game.vms", LCD_GAME);
        // The game screen's intent comes before the notes screen's. Flash byte 0 holding the first
        // opcode shows the file went into flash at 0, and IsHLE follows from freshApp's
        // setting_enableHLE.
        assertEquals(gameActivity.class.getName(), nextStarted(app));
        assertEquals(notesActivity.class.getName(), nextStarted(app));
        assertEquals(0x23, VE_VMS_FLASH.getByte(0));
        waitFor(() -> VE_VMS_RAM.xram0[0] == 0x5A);
        assertTrue(gameActivity.IsHLE);
    }

    @Test
    public void aBinImageRunsAsRealFlashAndItsBlockWritesReachTheFileOnlyWithFlashSave() throws Exception {
        // Block write of RAM 0x80-0xFF to flash 0x1000, resuming at 0x105.
        byte[] card = image(0x20000,
                at(0, 0x22, 0x7E, 0x10, 0x22, 0x80, 0xAB, 0x22, 0xFF, 0xCD, 0xB8, 0x0D, 0x21, 0x01, 0x00),
                at(0x105, 0x01, 0xFE), at(0x1FA00, 0xCC));
        loadGame("card.bin", card);
        // RAM 0x80 lands at flash 0x1000 and RAM 0xFF at 0x1000 + (0xFF - 0x80) = 0x107F, so
        // waiting for 0xCD there waits for the block's last byte.
        waitFor(() -> VE_VMS_FLASH.getByte(0x107F) == 0xCD);
        File saved = new File(storage, "VeMUlator/roms/card.bin");
        assertEquals(0xAB, fileByte(saved, 0x1000));
        assertEquals(0xCD, fileByte(saved, 0x107F));

        // With flash save off, the write still reaches flash in memory, but copy.bin keeps the 0
        // its image had at 0x1000.
        UserSettings.setting_flashSave = false;
        loadGame("copy.bin", card);
        waitFor(() -> VE_VMS_FLASH.getByte(0x107F) == 0xCD);
        assertEquals(0, fileByte(new File(storage, "VeMUlator/roms/copy.bin"), 0x1000));
    }

    @Test
    public void aFlashFileIsReadAlongItsFatAndAnImageFileThatCantBeOpenedTakesNoWrites() throws Exception {
        // One file of two blocks, 0 then 1, and block 1 ends the chain.
        byte[] card = image(0x20000, at(0x200, 0x42), at(0x1FA00, 0xCC), at(0x1FA18, 0x02),
                at(0x1FC00, 0x01, 0x00, 0xFA, 0xFF));
        File first = write("first.bin", card);
        // Loaded straight into VE_VMS_FLASH, with no app or emulation running.
        VE_VMS_FLASH.init();
        VE_VMS_FLASH.loadROM(card, 0, first.getPath(), true);
        int[] data = VE_VMS_FLASH.getFileData(VE_VMS_FLASH.getFile(""));
        // Two blocks give 1024 bytes. With the chain 0 then 1, flash 0x200, which is block 1's
        // first byte, sits at offset 0x200 of the file data.
        assertEquals(1024, data.length);
        assertEquals(0x42, data[0x200]);

        // The storage directory cannot be opened as a file, so the byte written at 0x1000 changes
        // flash in memory only, and first.bin still reads 0 there.
        VE_VMS_FLASH.loadROM(card, 0, storage.getPath(), true);
        VE_VMS_FLASH.writeByte_RAW(0x1000, 0xAB);
        assertEquals(0xAB, VE_VMS_FLASH.getByte(0x1000));
        assertEquals(0, fileByte(first, 0x1000));
    }

    @Test
    public void aBinImageWithNoGameIsANonFatalErrorAndStartsNothing() throws Exception {
        MainActivity app = loadGame("empty.bin", image(0x20000, at(0x1FA00, 0x33)));
        assertEquals(errorActivity.class.getName(), nextStarted(app));
        assertEquals(notesActivity.class.getName(), nextStarted(app));
        assertEquals("No game found in flash memory!", errorActivity.errorText);
        assertFalse(errorActivity.IsFatal);
        // freshApp left vmu null, and its staying null shows that no emulation was created.
        assertNull(gameActivity.vmu);
    }

    @Test
    public void aDciFileLosesItsHeaderAndHasEachWordByteSwapped() throws Exception {
        // The 32-byte header is dropped and each 4-byte word is reversed. So 01 5A 80 23 becomes
        // 23 80 5A 01, the LCD write, and 00 00 00 FE becomes FE 00 00 00, which puts 0xFE at
        // flash 4.
        loadGame("game.dci", image(40, at(32, 0x01, 0x5A, 0x80, 0x23, 0x00, 0x00, 0x00, 0xFE)));
        waitFor(() -> VE_VMS_RAM.xram0[0] == 0x5A);
        assertEquals(0xFE, VE_VMS_FLASH.getByte(4));
    }

    @Test
    public void withHleOffTheFirstBiosThatLoadsRunsFromRom() throws Exception {
        UserSettings.setting_enableHLE = false;
        // This BIOS writes 0x77 where the game writes 0x5A, so seeing 0x77 shows the CPU ran from
        // ROM rather than the game.
        write("VeMUlator/DC - VMS BIOS (Full).bin", bytes(0x23, 0x80, 0x77, 0x01, 0xFE));
        loadGame("game.vms", LCD_GAME);
        waitFor(() -> VE_VMS_RAM.xram0[0] == 0x77);
        assertFalse(gameActivity.IsHLE);
        assertTrue(VMU.BIOSExists);
    }

    @Test
    public void withNoBiosOrAnEmptyOneTheGameRunsUnderHle() throws Exception {
        UserSettings.setting_enableHLE = false;
        loadGame("game.vms", LCD_GAME);
        waitFor(() -> VE_VMS_RAM.xram0[0] == 0x5A);
        assertTrue(gameActivity.IsHLE);
        assertFalse(VMU.BIOSExists);

        // An empty BIOS file, which VMU.loadBIOS rejects with -1, leaves the game under HLE as if
        // no BIOS existed.
        write("VeMUlator/VMU_BIOS.bin", new byte[0]);
        loadGame("again.vms", LCD_GAME);
        waitFor(() -> VE_VMS_RAM.xram0[0] == 0x5A);
        assertTrue(gameActivity.IsHLE);
    }

    @Test
    public void hleDoesTheClockUpdateBlockReadVerifyAndHalt() throws Exception {
        byte[] game = image(0x200,
                at(0, 0x23, 0x10, 0x40,   // timer 0 runs
                        0x22, 0x1D, 59, 0x22, 0x1C, 59, 0x22, 0x1B, 23,   // clock at 23:59:59
                        0x22, 0x1A, 31, 0x22, 0x19, 12, 0x22, 0x1E, 0x01, 0x20, 0x01, 0x30,   // on 31/12
                        0xF9, 0x01, 0x20, 0x01, 0x20,   // RAM bank 1, read block 0
                        0x62, 0x80, 0x20, 0x01, 0x10,   // change its first byte, verify
                        0x20, 0x01, 0xF0),              // halt
                at(0x110, 0xB8, 0x0D, 0x21, 0x01, 0x10), at(0x115, 0xA0),
                at(0x120, 0xB8, 0x0D, 0x21, 0x01, 0x20), at(0x125, 0xA0),
                at(0x130, 0xB8, 0x0D, 0x21, 0x01, 0x30), at(0x139, 0xA0),
                at(0x1F0, 0xB8, 0x0D, 0x21, 0x01, 0xF0));
        loadGame("hle.vms", game);
        waitFor(() -> ram(ACC) == 0xFF);
        // From 23:59:59 each of the three clock bytes rolls to 0, so their sum is 0, and the date
        // 31/12 rolls to day 1 of month 1.
        assertEquals(0, ram(0x1D) + ram(0x1C) + ram(0x1B));
        assertEquals(1, ram(0x1A));
        assertEquals(1, ram(0x19));
        assertEquals(1, ram(0x18));
        assertEquals(0x24, ram(0x280));
        assertEquals(0x10, ram(0x281));
        Thread.sleep(100);
        // T0L is sampled and then sampled again 300 ms later; equal values show that timer 0 no
        // longer counts after the BIOS halt.
        int count = ram(T0L);
        Thread.sleep(300);
        assertEquals("timer 0 stopped", count, ram(T0L));
    }

    @Test
    public void timersAndBaseTimerRaiseInterruptsThatRunTheGamesHandlers() throws Exception {
        byte[] game = image(0x40,
                at(0, 0x23, 0x11, 0xFF, 0x23, 0x10, 0x41,   // timer 0 low, interrupt on overflow
                        0x23, 0x7F, 0x41,                   // base timer, interrupt each half second
                        0x23, 0x18, 0x41,                   // timer 1 low, interrupt on overflow
                        0x23, 0x08, 0x80, 0x01, 0xFE),      // interrupts on, wait
                at(0x13, 0x62, 0x30, 0xB0), at(0x1B, 0x62, 0x31, 0xB0), at(0x2B, 0x62, 0x32, 0xB0));
        // Each handler, at 0x13, 0x1B and 0x2B, changes its own byte at 0x30, 0x31 or 0x32 and
        // returns. The wait therefore ends only once every interrupt source has run its handler,
        // two of them at least twice.
        loadGame("timers.vms", game);
        waitFor(() -> ram(0x30) >= 2 && ram(0x31) >= 1 && ram(0x32) >= 2);
    }

    @Test
    public void theFastBaseTimerKeepsFiringAfterAHalfSecondAndChainedTimer1CountsOnePerCycle() {
        VE_VMS_CPU.init();
        VE_VMS_RAM.init();
        VE_VMS_BASETIMER.runTimer();   // stopped: starts counting afresh
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.BTCR, 0xC0);
        // Twenty runs give 120 ticks, which is 6 per run, so 3000 runs make 18000 ticks, past
        // 16384.
        for (int i = 0; i < 3000; i++) VE_VMS_BASETIMER.runTimer();   // past 16384 ticks
        // Rewriting 0xC0 clears bit 1, so the bit checked below can only come from the 20 runs
        // after the half second.
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.BTCR, 0xC0);
        for (int i = 0; i < 20; i++) VE_VMS_BASETIMER.runTimer();   // 120 ticks
        assertEquals(0x02, ram(VE_VMS_RAM.BTCR) & 0x02);

        VE_VMS_TIMER1.init();
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.T1CNT, 0x60);   // low on, chained, high off
        for (int i = 0; i < 10; i++) VE_VMS_TIMER1.runTimer();
        // Ten runs make TRL 10, one count per run.
        assertEquals(10, VE_VMS_TIMER1.TRL);
    }

    @Test
    public void workRamThroughVtrbfStepsFrom510To511() {
        VE_VMS_RAM.init();
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.VSEL, 0x10);
        VE_VMS_RAM.wram[511] = 0x77;
        // VRMAD1 0xFE with VRMAD2 0x01 addresses 0x1FE, that is 510, yet the read returns
        // wram[511].
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.VRMAD1, 0xFE);
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.VRMAD2, 0x01);
        assertEquals(0x77, VE_VMS_RAM.readByte(VE_VMS_RAM.VTRBF));
        // Set back to 0xFE so the write starts from 510 as the read did. It lands at 511, and
        // wram[0] staying 0 shows the step did not wrap to 0.
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.VRMAD1, 0xFE);
        VE_VMS_RAM.writeByte(VE_VMS_RAM.VTRBF, 0x55);
        assertEquals(0x55, VE_VMS_RAM.wram[511]);
        assertEquals(0, VE_VMS_RAM.wram[0]);
    }

    @Test
    public void aRetiWithNoInterruptRecordedReturnsLikeRet() throws Exception {
        // Calls 0x10, which returns with RETI, then writes the LCD.
        loadGame("reti.vms", image(0x20, at(0, 0x20, 0x00, 0x10, 0x23, 0x80, 0x5A, 0x01, 0xFE), at(0x10, 0xB0)));
        // 0x5A can only appear if the RETI returned to the instruction after the call.
        waitFor(() -> VE_VMS_RAM.xram0[0] == 0x5A);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLcdIsDrawnInTheChosenColoursAndBlanksWhenTheGameTurnsTheDisplayOff() throws Exception {
        UserSettings.setting_screenColor = 1;
        // Lights the top-left pixel, waits for A, then clears MCR bit 3.
        loadGame("lcd.vms", bytes(0x23, 0x80, 0x80, 0x7C, 0x4C, 0xFD, 0xDB, 0x20, 0x01, 0xFE));
        gameActivity game = gameScreen();
        Bitmap screen = surface();
        // Portrait, 320 wide: 6-pixel dots from x = 16.
        waitFor(() -> screen.getPixel(23, 1) == 0xFF9DE2C3 && screen.getPixel(17, 1) == Color.BLACK);
        assertFalse(VMU.inSleepState);

        // Key code 96 is the key the game waits for. After it, the game clears MCR bit 3, and the
        // wait needs both inSleepState and the dot at x = 23 turned black.
        key(game, KeyEvent.ACTION_DOWN, 96);
        waitFor(() -> VMU.inSleepState && screen.getPixel(23, 1) == Color.BLACK);
    }

    @Test
    @Config(qualifiers = "land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inLandscapeOnlyWidescreenStartsTheLcdAtTheLeftEdge() throws Exception {
        loadGame("wide.vms", LCD_GAME);
        gameScreen();
        Bitmap screen = surface();
        // Widescreen is on from freshApp, so the LCD reaches the left edge and (1, 1) shows a
        // white LCD pixel.
        waitFor(() -> screen.getPixel(1, 1) == Color.WHITE);

        UserSettings.setting_wideScreen = false;
        loadGame("narrow.vms", LCD_GAME);
        gameScreen();
        Bitmap narrow = surface();
        // Without widescreen the left edge stays black at two heights. Waiting for 0x5A as well
        // makes sure the game had run when the edge was found black.
        waitFor(() -> narrow.getPixel(1, 1) == Color.BLACK && narrow.getPixel(1, 100) == Color.BLACK
                && VE_VMS_RAM.xram0[0] == 0x5A);
    }

    @Test
    public void timer1sSquareWavePlaysOnlyWithSoundOn() throws Exception {
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        // Every buffer written to any AudioTrack is copied as it arrives, on whatever thread
        // writes it, so the list is synchronized.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.clone()));
        byte[] tone = bytes(0x23, 0x1B, 0x80, 0x23, 0x18, 0x40, 0x01, 0xFE);
        loadGame("tone.vms", tone);
        waitFor(() -> {
            // Iterating a synchronized list still needs its lock, since the listener may add to
            // the list meanwhile.
            synchronized (written) {
                for (byte[] data : written) {
                    boolean low = false, high = false;
                    for (byte sample : data) {
                        low |= sample == 0;
                        high |= sample == -1;
                    }
                    // A buffer that holds both 0 and -1 (0xFF) samples shows the wave swinging
                    // between the two levels.
                    if (low && high) return true;
                }
                return false;
            }
        });

        UserSettings.setting_enableAudio = false;
        loadGame("quiet.vms", tone);
        // TRLStarted above 0 shows timer 1 running under the second game. The list is cleared only
        // then, so buffers from the first game, including the one written when VMU's constructor
        // halts it, don't count.
        waitFor(() -> VE_VMS_TIMER1.TRLStarted > 0);
        written.clear();
        Thread.sleep(300);
        assertTrue(written.isEmpty());
    }

    @Test
    public void buttonsAndKeysPressAndReleaseP3AndSleepTogglesTheCpu() throws Exception {
        // P3 interrupt on, a handler that only returns.
        loadGame("input.vms", image(0x50, at(0, 0x23, 0x4E, 0x01, 0x23, 0x08, 0x80, 0x01, 0xFE), at(0x4B, 0xB0)));
        gameActivity game = gameScreen();
        assertEquals(View.GONE, game.findViewById(R.id.button_MODE).getVisibility());

        View a = game.findViewById(R.id.button_A);
        touch(a, MotionEvent.ACTION_DOWN);
        // Pressing A clears bit 4 of P3 at once, before any frame runs, and the wait then sees the
        // game's P3 interrupt taken.
        assertEquals(0xEF, ram(P3));
        waitFor(() -> VE_VMS_INTERRUPTS.P3_Taken);
        touch(a, MotionEvent.ACTION_UP);
        assertEquals(0xFF, ram(P3));

        View inputArea = game.findViewById(R.id.inputArea);
        // A key press clears bit 0 of P3 and hides the on-screen buttons; a touch on the screen
        // brings them back.
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0xFE, ram(P3));
        assertEquals(View.INVISIBLE, inputArea.getVisibility());
        waitFor(() -> VE_VMS_INTERRUPTS.P3_Taken);
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0xFF, ram(P3));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, inputArea.getVisibility());

        // Key code 109 toggles the CPU state that startCPU set to 1: one press gives 0 and the
        // next gives 1 again.
        key(game, KeyEvent.ACTION_DOWN, 109);
        assertEquals(0, VE_VMS_CPU.state);
        key(game, KeyEvent.ACTION_DOWN, 109);
        assertEquals(1, VE_VMS_CPU.state);
    }

    @Test
    public void backOpensTheQuickMenuWhoseRowsResumeSaveLoadAndExit() throws Exception {
        loadGame("menu.vms", bytes(0x62, 0x30, 0x01, 0xFC));
        // Set so that leaving by the exit row has to start the start screen again, which is
        // checked at the end.
        MainActivity.IsDestroyed = true;
        ActivityController<gameActivity> controller = Robolectric.buildActivity(gameActivity.class).setup();
        key(controller.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertEquals(quickMenuActivity.class.getName(), nextStarted(controller.get()));

        File state = new File(storage, "VeMUlator/roms/menu.vms.state");
        // Row 2 saves a state. The marker 0x99 put in after the save is undone by row 3's load,
        // which restores the saved 0. With the file deleted, row 3 finds nothing and 0x99 stays.
        pickRow(2);
        assertTrue(state.exists());
        setMarker(0x99);
        pickRow(3);
        assertEquals(0, ram(0x40));
        state.delete();
        setMarker(0x99);
        pickRow(3);
        assertEquals(0x99, ram(0x40));

        // Row 0 resumes: the menu finishes and the game's endFlag stays false.
        assertTrue(pickRow(0).isFinishing());
        assertFalse(gameActivity.endFlag);
        // Row 1 exits. The game screen acts on this when it is paused and resumed, as on returning
        // from the menu; it then starts the start screen and finishes.
        pickRow(1);
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), nextStarted(controller.get()));
        assertTrue(controller.get().isFinishing());
        // resume clears any pause, so the counter at 0x30 staying unchanged 200 ms later means the
        // frame threads have ended, not merely paused.
        VMU.resume();
        int count = ram(0x30);
        Thread.sleep(200);
        assertEquals("emulation ended", count, ram(0x30));
    }

    @Test
    public void aStateThatCantBeWrittenLeavesTheGameRunning() throws Exception {
        loadGame("menu.vms", bytes(0x62, 0x30, 0x01, 0xFC));
        // A directory at the state file's path makes the save fail. The counter at 0x30 changing
        // afterwards shows the emulation was resumed rather than left paused.
        new File(storage, "VeMUlator/roms/menu.vms.state").mkdir();
        pickRow(2);
        int count = ram(0x30);
        waitFor(() -> ram(0x30) != count);
    }

    private static void setMarker(int value) {
        // pause returns only once no frame is running, so the write to RAM cannot land in the
        // middle of a frame.
        VMU.pause();
        VE_VMS_RAM.data[0x40] = value;
        VMU.resume();
    }

    private static quickMenuActivity pickRow(int row) {
        // A new menu is built for each pick, and the row is clicked with a null view and its
        // position as id.
        quickMenuActivity menu = Robolectric.buildActivity(quickMenuActivity.class).setup().get();
        ListView rows = menu.findViewById(R.id.quickMenuList);
        rows.performItemClick(null, row, row);
        return menu;
    }
}
