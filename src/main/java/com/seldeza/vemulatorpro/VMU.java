package com.seldeza.vemulatorpro;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Drives the emulation in real time: one thread runs the CPU, the timers and the interrupts, and
 * hands timer 1 on to the sound; another draws the LCD. Both do one frame each 1/FPS s, holding
 * frameLock, so once pause() returns no frame is running.
 */
class VMU {
    static final int FPS = 60;

    static volatile boolean inSleepState;
    static boolean BIOSExists;
    static boolean useT1ELD;

    private static final Object frameLock = new Object();
    private static volatile boolean running, paused;
    private static boolean audioEnabled;
    private static Thread cpuThread, gpuThread;

    /**
     * Ends any emulation still running and resets everything but the flash, which holds the game
     * just loaded.
     */
    VMU(boolean enableAudio) {
        halt();
        VE_VMS_CPU.init();
        VE_VMS_RAM.init();
        VE_VMS_ROM.init();
        VE_VMS_INTERRUPTS.init();
        VE_VMS_TIMER0.init();
        VE_VMS_TIMER1.init();
        VE_VMS_BASETIMER.init();
        audioEnabled = enableAudio;
        if(audioEnabled)
            VE_VMS_AUDIO.init();

        BIOSExists = true;
        gameActivity.IsHLE = false;
        gameActivity.surfaceReady = false;
        inSleepState = false;
        running = true;
        paused = false;
    }

    /**
     * Loads a BIOS image into ROM. A missing file throws; an empty one, or one larger than ROM,
     * returns -1.
     */
    int loadBIOS(String path) throws IOException {
        FileInputStream input = new FileInputStream(path);
        try {
            long length = input.getChannel().size();
            if(length == 0 || length > VE_VMS_ROM.getData().length)
                return -1;
            byte[] bios = new byte[(int)length];
            new DataInputStream(input).readFully(bios);
            VE_VMS_ROM.loadData(bios, bios.length);
            return bios.length;
        } finally {
            input.close();
        }
    }

    /**
     * Draws a frame each 1/FPS s once the game screen's surface exists.
     */
    void startGPU(int screenColor, boolean wideScreen) {
        final VE_VMS_GPU gpu = new VE_VMS_GPU();
        gpu.setScreenColor(screenColor);
        if(wideScreen)
            gpu.enableWideScreen();

        gpuThread = startFrames(new Runnable() {
            @Override
            public void run() {
                if(gameActivity.surfaceReady && gameActivity.getEV() != null)
                    gpu.run();
            }
        });
    }

    /**
     * Without a BIOS, the game starts in flash with the registers a BIOS leaves behind; with one,
     * the CPU starts in ROM at 0.
     */
    void startCPU() {
        if(!BIOSExists) {
            VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.EXT, 0x01);
            VE_VMS_CPU.EXTOld = 1;
            VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.P3, 0xFF);
            VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.MCR, VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.MCR) | 0x08);
            VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.SP, 0x7F);
        }
        VE_VMS_CPU.state = 1;

        cpuThread = startFrames(new Runnable() {
            @Override
            public void run() {
                runFrame();
            }
        });
    }

    /**
     * One frame's cycles: an instruction (none in HALT mode, PCON bit 0), the timers and the
     * interrupts each cycle, then the sound.
     */
    private static void runFrame() {
        int cycles = (int)(VE_VMS_CPU.frequency / FPS);
        for(int i = 0; i < cycles && running; i++) {
            if((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PCON) & 0x01) == 0)
                VE_VMS_CPU.processInstruction(false);
            VE_VMS_TIMER0.runTimer();
            VE_VMS_TIMER1.runTimer();
            VE_VMS_BASETIMER.runTimer();
            VE_VMS_CPU.processInterrupts();
        }
        VE_VMS_AUDIO.setT1C(VE_VMS_RAM.T1LC_Temp);
        useT1ELD = (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1CNT) & 0x10) != 0;
        if(audioEnabled && running)
            VE_VMS_AUDIO.generateSignal();
    }

    /**
     * Runs the frame each 1/FPS s on a thread of its own until halt.
     */
    private static Thread startFrames(final Runnable frame) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(running) {
                    long frameStart = System.nanoTime();
                    synchronized(frameLock) {
                        if(!paused)
                            frame.run();
                    }
                    long wait = (frameStart + 1000000000L / FPS - System.nanoTime()) / 1000000L;
                    if(wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch(InterruptedException ignored) {}
                    }
                }
            }
        });
        thread.start();
        return thread;
    }

    static void pause() {
        paused = true;
        // Taking the lock waits for the frame in progress to end.
        synchronized(frameLock) {}
    }

    static void resume() {
        paused = false;
    }

    /**
     * Ends both threads and stops the sound. Called from the CPU thread itself (a game's BIOS
     * halt), it does not wait for the threads: their loops end after the frame.
     */
    static void halt() {
        running = false;
        if(Thread.currentThread() != cpuThread) {
            try {
                if(cpuThread != null)
                    cpuThread.join();
                if(gpuThread != null)
                    gpuThread.join();
            } catch(InterruptedException ignored) {}
        }
        if(audioEnabled) {
            VE_VMS_AUDIO.setEnabled(false);
            VE_VMS_AUDIO.generateSignal();
        }
    }
}
