/*
 * Saves and restores an emulator snapshot as a binary file named after the current ROM with a
 * .state suffix. saveState writes a 7-byte tag, then the CPU registers and interrupt queue, the
 * two external line bytes, eleven interrupt flag bytes, the five RAM arrays, the timer 0 and timer
 * 1 values and the base timer. loadState reads the same fields back, in the same order, straight
 * into the static fields of the emulator classes. Each method opens and closes the file itself.
 * The file has no field names or offsets, so adding, removing or reordering a field in one method
 * without the other shifts every later value.
 */
package com.seldeza.vemulatorpro;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class gameState {

    /**
     * Shared by both methods but held open only inside a single call: each method assigns a new
     * handle and closes it in its finally block.
     */
    private static RandomAccessFile stateFile;

    /**
     * Mode "rw" creates the file when it is absent, and writing starts at offset 0. An IOException
     * from opening leaves before the try, while one thrown during writing still reaches the
     * finally and closes the file.
     */
    static void saveState()throws IOException{

        stateFile = new RandomAccessFile(VE_VMS_FLASH.romName + ".state", "rw");
        try {
            // Magic number
            stateFile.writeBytes("VMUSTAT");

            // CPU values save
            stateFile.writeInt(VE_VMS_CPU.PC);
            // Single-byte fields keep only their low 8 bits and load reads them back as 0 to 255,
            // so these values must stay in that range to come back unchanged.
            stateFile.write(VE_VMS_CPU.state & 0xff);
            stateFile.write(VE_VMS_CPU.interruptLevel & 0xff);
            stateFile.write(VE_VMS_CPU.currentInterrupt & 0xff);
            // The queue length goes out as a 4-byte count ahead of its entries so load knows how
            // many single bytes follow; an empty queue writes a count of 0 and no entries.
            stateFile.writeInt(VE_VMS_CPU.interruptQueue.size());

            for(int i = 0;i < VE_VMS_CPU.interruptQueue.size(); i++){
                stateFile.write(VE_VMS_CPU.interruptQueue.get(i) & 0xff);
            }

            // Written as 1 or 0; load treats only 1 as masked.
            stateFile.write(VE_VMS_CPU.interruptsMasked ? 1 : 0);

            // External line (wakeup) save
            stateFile.write(VE_VMS_CPU.EXTOld & 0xff);
            stateFile.write(VE_VMS_CPU.EXTNew & 0xff);

            // Interrupts save
            stateFile.write(VE_VMS_INTERRUPTS.getReset());
            // The flag order from Reset to P3 is part of the file layout, and loadState reads
            // these eleven bytes in the same sequence.
            stateFile.write(VE_VMS_INTERRUPTS.getINT0());
            stateFile.write(VE_VMS_INTERRUPTS.getINT1());
            stateFile.write(VE_VMS_INTERRUPTS.getINT2());
            stateFile.write(VE_VMS_INTERRUPTS.getINT3());
            stateFile.write(VE_VMS_INTERRUPTS.getT0HOV());
            stateFile.write(VE_VMS_INTERRUPTS.getT1HLOV());
            stateFile.write(VE_VMS_INTERRUPTS.getSIO0());
            stateFile.write(VE_VMS_INTERRUPTS.getSIO1());
            stateFile.write(VE_VMS_INTERRUPTS.getRFB());
            stateFile.write(VE_VMS_INTERRUPTS.getP3());

            // RAM save
            for(int i = 0; i < VE_VMS_RAM.data.length; i++){
                // Each RAM array is written at its full current length and load reads back exactly
                // that many bytes per array, so the layout lines up only when the arrays have the
                // same sizes at save and load time.
                stateFile.write(VE_VMS_RAM.data[i] & 0xff);
            }
            for(int i = 0; i < VE_VMS_RAM.wram.length; i++){
                stateFile.write(VE_VMS_RAM.wram[i] & 0xff);
            }
            for(int i = 0; i < VE_VMS_RAM.xram0.length; i++){
                stateFile.write(VE_VMS_RAM.xram0[i] & 0xff);
            }
            for(int i = 0; i < VE_VMS_RAM.xram1.length; i++){
                stateFile.write(VE_VMS_RAM.xram1[i] & 0xff);
            }
            for(int i = 0; i < VE_VMS_RAM.xram2.length; i++){
                stateFile.write(VE_VMS_RAM.xram2[i] & 0xff);
            }

            // Timers save (timer 0 and base timer values stored in thousandths)
            stateFile.write(VE_VMS_TIMER0.TRLStarted & 0xff);
            stateFile.write(VE_VMS_TIMER0.TRHStarted & 0xff);
            // Multiplying by 1000 and casting to int keeps three decimals and truncates toward
            // zero: a TRL of 12.3456 is stored as 12345 and loaded as 12.345.
            stateFile.writeInt((int)(VE_VMS_TIMER0.TRL *1000));
            stateFile.writeInt((int)(VE_VMS_TIMER0.TRH *1000));

            stateFile.write(VE_VMS_TIMER1.TRLStarted & 0xff);
            stateFile.write(VE_VMS_TIMER1.TRHStarted & 0xff);
            // Unlike timer 0, the timer 1 counters are stored as plain bytes, keeping only their
            // low 8 bits.
            stateFile.write(VE_VMS_TIMER1.TRL & 0xff);
            stateFile.write(VE_VMS_TIMER1.TRH & 0xff);

            // BTR uses the same thousandths encoding as timer 0, stored as a 4-byte int.
            stateFile.writeInt((int)(VE_VMS_BASETIMER.BTR *1000));
        } finally {
            stateFile.close();
        }
    }

    /**
     * Returns false without changing any emulator state when the .state file for the current
     * romName cannot be opened. Otherwise it assigns the fields in the order saveState wrote them
     * and returns true. An IOException while reading, such as the EOFException that readInt throws
     * at the end of a short file, propagates after the file is closed, and any fields assigned
     * before it keep their new values.
     */
    static boolean loadState() throws IOException{

        try{
            stateFile = new RandomAccessFile(VE_VMS_FLASH.romName + ".state", "r");
        } catch(FileNotFoundException e){
            return false;
        }

        // Reading starts at offset 7, just past the seven ASCII tag bytes that saveState writes
        // first.
        try {
            // Skip magic number

            stateFile.seek(7);

            // CPU values load
            VE_VMS_CPU.PC = stateFile.readInt();
            VE_VMS_CPU.state = stateFile.read();
            VE_VMS_CPU.interruptLevel = stateFile.read();
            VE_VMS_CPU.currentInterrupt = stateFile.read();

            int interruptsLength = stateFile.readInt();
            // Clearing first makes the loaded entries replace the queue held at load time instead
            // of being appended to it.
            VE_VMS_CPU.interruptQueue.clear();
            for(int i = 0; i < interruptsLength; i++){
                VE_VMS_CPU.interruptQueue.add(stateFile.read());
            }

            VE_VMS_CPU.interruptsMasked = stateFile.read() == 1;

            // External line (wakeup) load
            VE_VMS_CPU.EXTOld = stateFile.read();
            VE_VMS_CPU.EXTNew = stateFile.read();

            // Interrupts load
            if(stateFile.read() == 1){
                // Taken only when the Reset byte is exactly 1; any other value clears the flag.
                // The ten flags below follow the same rule, so each one ends up forced to its
                // saved value.
                VE_VMS_INTERRUPTS.setReset();
            } else
                VE_VMS_INTERRUPTS.clearReset();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setINT0();
            } else
                VE_VMS_INTERRUPTS.clearINT0();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setINT1();
            } else
                VE_VMS_INTERRUPTS.clearINT1();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setINT2();
            } else
                VE_VMS_INTERRUPTS.clearINT2();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setINT3();
            } else
                VE_VMS_INTERRUPTS.clearINT3();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setT0HOV();
            } else
                VE_VMS_INTERRUPTS.clearT0HOV();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setT1HLOV();
            } else
                VE_VMS_INTERRUPTS.clearT1HLOV();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setSIO0();
            } else
                VE_VMS_INTERRUPTS.clearSIO0();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setSIO1();
            } else
                VE_VMS_INTERRUPTS.clearSIO1();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setRFB();
            } else
                VE_VMS_INTERRUPTS.clearRFB();

            if(stateFile.read() == 1){
                VE_VMS_INTERRUPTS.setP3();
            } else
                VE_VMS_INTERRUPTS.clearP3();

            // RAM load
            for(int i = 0; i < VE_VMS_RAM.data.length; i++){
                // read() returns each byte as 0 to 255, the same range saveState wrote after
                // masking.
                VE_VMS_RAM.data[i] = stateFile.read();
            }

            for(int i = 0; i < VE_VMS_RAM.wram.length; i++){
                VE_VMS_RAM.wram[i] = stateFile.read();
            }

            for(int i= 0; i < VE_VMS_RAM.xram0.length; i++){
                VE_VMS_RAM.xram0[i] = stateFile.read();
            }

            for(int i = 0; i < VE_VMS_RAM.xram1.length; i++){
                VE_VMS_RAM.xram1[i] = stateFile.read();
            }

            for(int i = 0; i < VE_VMS_RAM.xram2.length; i++){
                VE_VMS_RAM.xram2[i] = stateFile.read();
            }

            // Timers load
            VE_VMS_TIMER0.TRLStarted = stateFile.read();
            VE_VMS_TIMER0.TRHStarted = stateFile.read();
            // Dividing by 1000f reverses the thousandths encoding, so TRL comes back with at most
            // three decimals.
            VE_VMS_TIMER0.TRL = stateFile.readInt() /1000f;
            VE_VMS_TIMER0.TRH = stateFile.readInt() /1000f;

            VE_VMS_TIMER1.TRLStarted = stateFile.read();
            VE_VMS_TIMER1.TRHStarted = stateFile.read();
            VE_VMS_TIMER1.TRL = stateFile.read();
            VE_VMS_TIMER1.TRH = stateFile.read();

            // Divided by 1000.0 as a double, unlike timer 0's float division.
            VE_VMS_BASETIMER.BTR = (stateFile.readInt()) /1000.0;
        } finally {
            stateFile.close();
        }
        return true;
    }

}
