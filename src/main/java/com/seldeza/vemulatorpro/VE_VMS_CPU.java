/*
 * Emulates an 8-bit CPU. processInstruction fetches one opcode from ROM or flash, chosen by EXT
 * bit 0. It decodes the operands from the opcode and the bytes after it, then updates PC and the
 * accumulator, other registers and PSW flags, all held in VE_VMS_RAM. processInterrupts is called
 * separately: it pushes the return address on the VE_VMS_RAM stack and jumps to a fixed vector for
 * the first eligible source reported by VE_VMS_INTERRUPTS, and RETI reverses this. When EXT bit 0
 * changes between instructions, PC is reloaded from the other memory, or performHLE emulates a few
 * fixed entry points when no BIOS exists. All state is static and shared, and the synchronized
 * static methods share the class lock, so an instruction and an interrupt dispatch never overlap.
 * init must run, and state must be set to 1, before any instruction executes.
 */
package com.seldeza.vemulatorpro;

import java.util.Stack;

/**
 * All working state is static, so every caller shares one CPU. An instance made with the public
 * constructor carries only the Debug field.
 */
class VE_VMS_CPU{

    //CPU Variables
    static int state;
    /**
     * Program counter into whichever memory EXT bit 0 selects. Each handler either advances it by
     * the instruction's length (1, 2 or 3 bytes) or replaces it with a branch, call or return
     * target. processInterrupts and performHLE also overwrite it.
     */
    static int PC;
    static double frequency = 5461.3;
    /**
     * Nesting depth of interrupts. It goes up by one for each interrupt that processInterrupts
     * takes and down by one on each RETI, but never below zero.
     */
    static int interruptLevel;
    /**
     * Zero when no handler is recorded; otherwise the number of the last source taken (INT0 = 1
     * through P3 = 10; RESET also records 0). processInterrupts compares it against each source's
     * number to decide eligibility, and every RETI sets it back to 0.
     */
    static int currentInterrupt;
    /**
     * Last-in-first-out record of source numbers: one entry is pushed per interrupt taken and one
     * popped per RETI. RETI reads the popped number to tell when the P3 handler (10) returns.
     */
    static Stack<Integer> interruptQueue = new Stack<Integer>();
    /**
     * Set to true whenever an interrupt is taken. Within this class, only init sets it back to
     * false.
     */
    static boolean interruptsMasked;
    /**
     * EXTNew is EXT bit 0 as read at the start of the current instruction. EXTOld is the value
     * from the previous check. A difference between the two triggers the memory-switch handling in
     * processInstruction.
     */
    static int EXTOld,EXTNew;
    private Boolean Debug = false;
    static int clock;
    /**
     * Counts processInstruction calls that get past the state check, one per call whichever opcode
     * runs. init does not reset it, and neither is clock reset.
     */
    private static int instructionCount;

    public VE_VMS_CPU(){}

    /**
     * Initializes the CPU.
     */
    static void init(){
        // Resets only the fields of this class; RAM, flash and ROM contents are left alone. PC 0
        // is the same address the RESET interrupt jumps to. Because state becomes 0,
        // processInstruction stays idle until a caller sets state to 1.
        state = 0;
        PC = 0x0000;
        frequency = 5461.3;
        interruptLevel = 0;
        currentInterrupt = 0;
        // A fresh stack drops any source numbers still recorded, so a later RETI cannot pop an
        // entry left over from before the reset.
        interruptQueue = new Stack<Integer>();
        interruptsMasked = false;
        EXTOld = EXTNew = 0;
    }



    /**
     * Reads a byte of memory from the current ROM bank.
     * @param pos - The requested address
     * @return The value at that address
     */
    private static int readByteRF(int pos){
        // EXT bit 0 picks the program memory for every instruction fetch and operand read: 1 reads
        // flash through getByte, 0 reads ROM. Since EXT is read on each call, an instruction that
        // changes EXT affects the very next fetch.
        if((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.EXT) & 0x01)==1)
            return VE_VMS_FLASH.getByte(pos);
        else
            return VE_VMS_ROM.readByte(pos);
    }



    /**
     * Writes a byte to the current ROM bank.
     * @param pos - The address to write to
     * @param data - The value to write
     */
    private synchronized static void writeByteRF(int pos,int data){
        // Uses the same EXT bit 0 choice as readByteRF, so a write goes to the memory that
        // instructions are currently fetched from.
        if((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.EXT) & 0x01)==1)
            VE_VMS_FLASH.writeByte(pos, data);
        else
            VE_VMS_ROM.writeByte(pos, data);
    }

    //readFrom ROM
    private synchronized static int[] readFromROM(int pos, int count){
        // Reads count consecutive bytes from pos through readByteRF. A count of 0 returns an empty
        // array, and a negative count throws NegativeArraySizeException when the array is created.
        int[] retVal = new int[count];
        for(int i=0;i<retVal.length;i++){
            retVal[i] = readByteRF(pos+i);
        }
        return retVal;
    }

    //readFromRAM
    private synchronized static int[] readFromRAM(int pos, int count){
        int[] retVal = new int[count];
        // PSW bit 1 moves the whole range up by 256 bytes. For example, pos 0x10 with the bit set
        // reads from 0x110 onward.
        if((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x02) != 0){
            pos+=256;
        }
        for(int i=0;i<retVal.length;i++){
            retVal[i] = VE_VMS_RAM.readByte(pos+i);
        }
        return retVal;
    }

    //writeToRom
    private synchronized static void writeToROM(int[] bytes,int pos){
        // Writes bytes[i] to pos + i in ascending order through writeByteRF. An empty array writes
        // nothing.
        for(int i=0;i<bytes.length;i++){
            writeByteRF(pos+i,bytes[i]);
        }
    }

    //writeToRAM
    private synchronized static void writeToRAM(int[] bytes,int pos){
        // Applies the same PSW bit 1 offset of 256 as readFromRAM, so a write and a read with
        // equal pos and PSW reach the same bytes.
        if((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x02) != 0){
            pos+=256;
        }
        for(int i=0;i<bytes.length;i++){
            VE_VMS_RAM.writeByte(pos+i,bytes[i]);
        }
    }

    /**
     * Get address as an 8-bit immediate value
     * @return The address as an integer.
     */
    private synchronized static int getAddress_i8(){
        // The second instruction byte, masked to 0–255. It serves both as an immediate operand and
        // as the offset part of other encodings.
        return readByteRF(PC+1) & 0xFF;
    }

    /**
     * Get address as an 8-bit relative address
     * @return The address as a byte.
     */
    private synchronized static byte getAddress_r8(){
        // Casting to byte makes the second instruction byte signed, from -128 to 127. Added to PC
        // it can branch backward; for example, 0xFE gives -2.
        return (byte)(readByteRF(PC+1));
    }



    /**
     * Get address as an 8-bit relative address taken from the third instruction byte.
     * @return The address as a byte.
     */
    private synchronized static byte getAddress_r8_b3(){
        // The same signed reading, but of the third byte. Three-byte branches use it because their
        // second byte holds an immediate value or a direct address.
        return (byte)(readByteRF(PC+2));
    }

    /**
     * Get address as a 16-bit relative address
     * @return the address (an integer)
     */
    private synchronized static int getAddress_r16(){
        // Little-endian: PC+1 supplies the low byte and PC+2 the high byte. For example, bytes
        // 0x34 then 0x12 give 0x1234, which BRF and CALLR add to PC modulo 65536.
        return (readByteRF(PC+1) | (readByteRF(PC+2) << 8)) & 0xFFFF;
    }

    /**
     * Get address as a 9-bit direct address.
     * @return The address (an integer)
     */
    private synchronized static int getAddress_d9(){
        // Opcode bit 0 becomes address bit 8 and the second byte supplies bits 0–7, which is why
        // direct-mode instructions come in opcode pairs. For example, opcode 0x03 followed by 0x45
        // addresses 0x145, while 0x02 followed by 0x45 addresses 0x045.
        return (((((readByteRF(PC) & 0x01) << 8) | (readByteRF(PC + 1) & 0x0FF)) & 0x1ff));
    }

    /**
     * Get address as a 9-bit direct address (bit instruction encoding).
     * @return The address (an integer)
     */
    private synchronized static int getAddress_d9_b3(){

        // Bit instructions use opcode bit 4 as address bit 8, because bits 0–2 hold the bit
        // number. For example, opcode 0xFB followed by 0x20 gives 0x120, and 0xEB followed by 0x20
        // gives 0x020.
        return (((((readByteRF(PC) & 0x10) >>> 4) << 8) | (readByteRF(PC + 1) & 0x0FF)) & 0x1ff);

    }

    /**
     * Get address as a 3-bit address.
     * @return the address (an integer)
     */
    private synchronized static int getAddress_b3(){
        // The low three opcode bits name the bit (0–7) that the bit-test and bit-change
        // instructions act on.
        return (readByteRF(PC) & 0x7);
    }



    /**
     * Get address as in indirect register. (4 indirect registers total)
     * @return The address (An integer)
     */
    private synchronized static int getAddress_R(){
        int b,k,p,r;
        b = readByteRF(PC);
        // Opcode bit 1 chooses the register pair and also becomes bit 8 of the final address.
        // Registers 0 and 1 therefore point into the lower 256 bytes, and registers 2 and 3 into
        // the upper 256.
        k = (b & 0x02) >>> 1;
        // PSW bits 3 and 4 together form a bank number p from 0 to 3: bit 3 is moved to value 1
        // and bit 4 to value 2.
        p = (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x08) >>> 3;
        p |= ((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x10) >>> 3);
        // Opcode bits 0–1 give the register number 0–3.
        r = (b & 0x01) | (k << 1);
        r&=0xff;
        // Each bank holds four pointer registers, so bank p adds 4*p: bank 1 adds 0x04, bank 2
        // adds 0x08 and bank 3 adds 0x0C.
        if(p==1) {
            r += 0x04;
        }
        else if(p==2){
            r += 0x08;
        }
        else if(p>2){
            r += 0x0C;
        }
        // The register itself holds the low eight bits of the target address. For example, opcode
        // 0x87 (register 3) in bank 1 reads the pointer from RAM 0x07. If that pointer is 0x20,
        // then since k = 1 the address returned is 0x120.
        r = VE_VMS_RAM.readByte(r) & 0xFF;
        r |= k << 8;
        return r & 0x1FF;
    }



    /**
     * Get address as a 12-bit absolute address.
     * @return The address (An integer)
     */
    private synchronized static int getAddress_a12(){
        int b,r;
        b = readByteRF(PC);
        // Opcode bits 0–2 become address bits 8–10, and opcode bit 4 is shifted down to become bit
        // 11. For example, opcode 0x3A gives 0xA00, and with a second byte of 0x45 the address is
        // 0xA45.
        r = ((b & 0x07) | ((b & 0x10) >>> 1)) << 8;
        r |= readByteRF(PC+1);
        return r & 0xFFF;
    }



    /**
     * Get address as a 16-bit absolute address.
     * @return The address (an integer)
     */
    private synchronized static int getAddress_a16(){
        // Big-endian, unlike getAddress_r16: PC+1 is the high byte. For example, bytes 0x12 then
        // 0x34 give 0x1234.
        return((readByteRF(PC+1) << 8) | readByteRF(PC+2)) & 0xFFFF;
    }

    /**
     * Get address as a 16-bit absolute address.
     * @param p - 1 to read from flash, otherwise from ROM
     * @return The address (an integer)
     */
    private synchronized static int getAddress_a16(int p){
        // Ignores EXT and reads directly from flash (p == 1) or ROM. processInstruction uses it
        // right after EXT changes, to take a big-endian target from the memory that was active
        // before the switch.
        int a,b;
        if(p==1) {
            a = VE_VMS_FLASH.getByte(PC + 1);
            b = VE_VMS_FLASH.getByte(PC+2);
        }
        else{
            a = VE_VMS_ROM.readByte(PC+1);
            b = VE_VMS_ROM.readByte(PC+2);
        }
        int r = ((a << 8) | b) & 0xffff;
        return r;

    }


    //Flag/Register Manipulation Functions
    private synchronized static void FLAG_setP(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) | 0x01);}
    /**
     * PSW bit layout used by these helpers: P is bit 0 (0x01), OV bit 2 (0x04), AC bit 6 (0x40)
     * and CY bit 7 (0x80). Each clear masks out one bit, and each get returns 0 or 1. Elsewhere in
     * this file, PSW bit 1 selects the RAM bank and bits 3–4 the register bank.
     */
    private synchronized static void FLAG_clearP(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0xfe);}
    private synchronized static int FLAG_getP(){
        int r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x01;
        return r & 0xff;
    }

    private synchronized static void FLAG_setOV(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) | 0x04);}
    private synchronized static void FLAG_clearOV(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0xfb);}
    private synchronized static int FLAG_getOV(){
        int r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x04;
        r = r >>> 2;
        return r & 0xff;
    }

    private synchronized static void FLAG_setAC(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) | 0x40);}
    private synchronized static void FLAG_clearAC(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0xbf);}
    private synchronized static int FLAG_getAC(){
        int r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x40;
        r = r >>> 6;
        return r & 0xff;
    }

    private synchronized static void FLAG_setCY(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) | 0x80);}
    private synchronized static void FLAG_clearCY(){VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PSW,VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x7f);}
    private synchronized static int FLAG_getCY(){
        int r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x80;
        r = r >>> 7;
        return r & 0xff;
    }



    //Dispatch pending interrupts based on register 0x108
    public synchronized static void processInterrupts(){
        // With IE bit 7 set, sources are tested in a fixed order: RESET, INT0, INT1, INT2, INT3,
        // T0HOV, T1HLOV, SIO0, SIO1, RFB, P3. At most one is taken per call, thanks to the return
        // in each block; any others stay pending in VE_VMS_INTERRUPTS until later calls.
        if((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.IE) & (0x1 << 7)) != 0){
            //Interrupt RESET
            if(VE_VMS_INTERRUPTS.getReset() == 1){
                // The low byte of PC is pushed before the high byte, because RET and RETI pop the
                // high byte first. For example, PC 0x1234 pushes 0x34 and then 0x12.
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                // RESET goes to address 0 whatever the value of currentInterrupt, since its test
                // has no eligibility check.
                PC = 0x0000;
                interruptLevel++;
                currentInterrupt = 0;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearReset();
                // Every interrupt taken, in either branch, ends by writing 0 to PCON and clearing
                // its own source flag, so the same request is not taken twice.
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt INT0
            if((VE_VMS_INTERRUPTS.getINT0() == 1) && ((currentInterrupt ==0) || (currentInterrupt>= 1))){
                // From here on, source n (INT0 = 1 up to P3 = 10) is taken only when
                // currentInterrupt is 0 or at least n. This lets a lower-numbered source enter
                // while a higher-numbered handler is recorded, but not the other way round. For
                // example, with T0HOV (5) recorded, INT1 (2) is taken but SIO1 (8) waits.
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                // Vectors lie 8 bytes apart starting at 0x03: 0x03, 0x0B, 0x13, 0x1B, 0x23, 0x2B,
                // 0x33, 0x3B, 0x43 and 0x4B for sources 1 to 10.
                PC = 0x0003;
                interruptLevel++;
                currentInterrupt = 1;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearINT0();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt INT1
            if((VE_VMS_INTERRUPTS.getINT1() == 1) && ((currentInterrupt ==0) || (currentInterrupt>= 2))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x000B;
                interruptLevel++;
                currentInterrupt = 2;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearINT1();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt INT2
            if ((VE_VMS_INTERRUPTS.getINT2() == 1) && ((currentInterrupt ==0) || (currentInterrupt>= 3))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x0013;
                interruptLevel++;
                currentInterrupt = 3;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearINT2();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt INT3
            if(VE_VMS_INTERRUPTS.getINT3()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 4))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x001B;
                interruptLevel++;
                currentInterrupt = 4;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearINT3();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt T0HOV
            if(VE_VMS_INTERRUPTS.getT0HOV()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 5))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x0023;
                interruptLevel++;
                currentInterrupt = 5;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearT0HOV();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt T1HLOV
            if(VE_VMS_INTERRUPTS.getT1HLOV()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 6))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x002B;
                interruptLevel++;
                currentInterrupt = 6;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearT1HLOV();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt SIO0
            if(VE_VMS_INTERRUPTS.getSIO0()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 7))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x0033;
                interruptLevel++;
                currentInterrupt = 7;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearSIO0();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt SIO1
            if(VE_VMS_INTERRUPTS.getSIO1()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 8))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x003B;
                interruptLevel++;
                currentInterrupt = 8;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearSIO1();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt RFB
            if(VE_VMS_INTERRUPTS.getRFB()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 9))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x0043;
                interruptLevel++;
                currentInterrupt = 9;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearRFB();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
            //Interrupt P3
            if(VE_VMS_INTERRUPTS.getP3()==1 && ((currentInterrupt ==0) || (currentInterrupt>= 10))){
                VE_VMS_RAM.stackPush(PC & 0xFF);
                VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                PC = 0x004B;
                interruptLevel++;
                currentInterrupt = 10;
                interruptQueue.push(currentInterrupt);
                interruptsMasked = true;
                VE_VMS_INTERRUPTS.clearP3();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON,0x00);
                return;
            }
        }

        else {
            //Interrupt INT0
            if (((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.IE) & (0x1 << 0)) == 0)) {
                // With IE bit 7 clear, only INT0 and INT1 can be taken, and only while IE bit 0 is
                // clear. INT1 also needs IE bit 1 clear and is reached only if INT0 was not taken.
                // The steps for each are the same as in the branch above.
                if ((VE_VMS_INTERRUPTS.getINT0() == 1) && ((currentInterrupt == 0) || (currentInterrupt >= 1))) {
                    VE_VMS_RAM.stackPush(PC & 0xFF);
                    VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                    PC = 0x0003;
                    interruptLevel++;
                    currentInterrupt = 1;
                    interruptQueue.push(currentInterrupt);
                    interruptsMasked = true;
                    VE_VMS_INTERRUPTS.clearINT0();
                    VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON, 0x00);
                    return;
                }
                //Interrupt INT1
                if (((VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.IE) & (0x1 << 1)) == 0)) {
                    if ((VE_VMS_INTERRUPTS.getINT1() == 1) && ((currentInterrupt == 0) || (currentInterrupt >= 2))) {
                        VE_VMS_RAM.stackPush(PC & 0xFF);
                        VE_VMS_RAM.stackPush((PC >>> 8) & 0xFF);
                        PC = 0x000B;
                        interruptLevel++;
                        currentInterrupt = 2;
                        interruptQueue.push(currentInterrupt);
                        interruptsMasked = true;
                        VE_VMS_INTERRUPTS.clearINT1();
                        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.PCON, 0x00);
                        return;
                    }
                }
            }
        }
    }


    // HLE
    private static synchronized void performHLE(int address)
    {
        // EXT bit 0 is set to 1 first, so fetching continues from flash at whatever PC is set
        // below. Addresses other than the five handled here get only this write, and PC is left as
        // it was.
        VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.EXT,0x01);
        if( address==0x100 )             // WRITE BLOCK
        {
            // Before each block operation, address 0 and other working registers (B, C, TRL, TRH,
            // XBNK here) are cleared.
            VE_VMS_RAM.writeByte(0x000,0x00);  // CPU registers
            VE_VMS_RAM.writeByte(VE_VMS_RAM.B,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.C,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.TRL,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.TRH,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.XBNK,0x00);

            // The flash offset is big-endian, with RAM 0x7E as the high byte and 0x7F as the low
            // byte, and RAM 0x7D equal to 1 adds 0x10000. For example, 0x7D = 1, 0x7E = 0x12 and
            // 0x7F = 0x80 write flash 0x11280 to 0x112FF.
            int offset=((VE_VMS_RAM.readByte(0x7E) << 8) | VE_VMS_RAM.readByte(0x7F)) & 0xFFFF;
            int blockNumber= VE_VMS_RAM.readByte(0x7D);

            if(blockNumber==1)
                offset+=0x10000;

            // Copies the 128 bytes at RAM 0x80–0xFF into flash through writeByte_RAW, one byte per
            // offset in ascending order.
            for(int i=0;i<128;i++)
            {
                VE_VMS_FLASH.writeByte_RAW(offset,VE_VMS_RAM.readByte(0x080+i));
                offset++;
            }
            VE_VMS_RAM.writeByte(VE_VMS_RAM.ACC,0x00);
            // Resumes 5 bytes past the entry address: 0x100 returns to 0x105. The verify and read
            // blocks follow the same pattern, returning to 0x115 and 0x125.
            PC=  0x105;
        }
        else if( address==0x110 )             // VERIFY BLOCK
        {
            VE_VMS_RAM.writeByte(0x000,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.TRL,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.TRH,0x00);

            // Uses the same offset layout as WRITE BLOCK: RAM 0x7E is the high byte, 0x7F the low
            // byte, and 0x7D selects the 0x10000 half.
            int offset=((VE_VMS_RAM.readByte(0x7E) << 8) | VE_VMS_RAM.readByte(0x7F)) & 0xFFFF;
            int blockNumber= VE_VMS_RAM.readByte(0x7D);

            if(blockNumber==1)
                offset+=0x10000;

            int data;

            // Compares flash with RAM 0x80–0xFF. ACC is rewritten to 0x00 after each matching
            // byte; on the first mismatch it becomes 0xFF and the loop stops. So ACC ends as 0x00
            // only if all 128 bytes match, and a mismatch at byte 5 leaves 0xFF without checking
            // the rest.
            for(int i=0;i<128;i++)
            {
                data=VE_VMS_FLASH.getByte(offset);
                if(data!=VE_VMS_RAM.readByte(0x080+i)) { // Verify
                    VE_VMS_RAM.writeByte(VE_VMS_RAM.ACC, 0xFF);
                    break;
                }
                else
                {
                    VE_VMS_RAM.writeByte(VE_VMS_RAM.ACC, 0x00);
                }
                offset++;
            }
            PC=  0x115;
        }
        else if( address==0x120 )             // READ BLOCK
        {
            VE_VMS_RAM.writeByte(0x000,0x00);  // CPU registers
            VE_VMS_RAM.writeByte(VE_VMS_RAM.ACC,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.TRL,0x00);
            VE_VMS_RAM.writeByte(VE_VMS_RAM.TRH,0x00);

            int offset=((VE_VMS_RAM.readByte(0x07E) << 8) | VE_VMS_RAM.readByte(0x07F)) & 0xFFFF;
            int blockNumber= VE_VMS_RAM.readByte(0x07D);

            if(blockNumber==1)
                offset+=0x10000;

            // The reverse of WRITE BLOCK: 128 flash bytes starting at the computed offset
            // overwrite RAM 0x80–0xFF.
            for(int i=0;i<128;i++)
            {
                VE_VMS_RAM.writeByte(0x080+i,VE_VMS_FLASH.getByte(offset));
                offset++;
            }

            PC=  0x125;
        }
        else if( address==0x130 )             // CLOCK UPDATE
        {
            // The date and time fields sit at fixed RAM addresses: year high byte 0x17, year 0x18,
            // month 0x19, day 0x1A, hour 0x1B, minute 0x1C, second 0x1D, and the control flag in
            // bit 0 of 0x1E.
            int day=VE_VMS_RAM.readByte_RAW(0x01A);
            int month=VE_VMS_RAM.readByte_RAW(0x019);
            int yearHigh=VE_VMS_RAM.readByte_RAW(0x017);
            int year=VE_VMS_RAM.readByte_RAW(0x018);
            int hour=VE_VMS_RAM.readByte_RAW(0x01B);
            int minute=VE_VMS_RAM.readByte_RAW(0x01C);
            int second=VE_VMS_RAM.readByte_RAW(0x01D);
            // halt is bit 0 of 0x1E, inverted. The time advances only when that bit was 1. Because
            // the inverted value is written back, the bit toggles on every call, so the time moves
            // on every second call. For example, 0x1E = 1 advances the time and stores 0; the next
            // call sees 0, does not advance, and stores 1.
            int halt=VE_VMS_RAM.readByte_RAW(0x01E) & 0x01;
            halt=~halt;
            halt&=0x01;

            if(halt==0)
            {
                // Each field wraps and carries to the next only when it has just wrapped. For
                // example, 23:59:59 on 31/12 becomes 00:00:00 on 1/1 of the next year. Day is 1-31
                // and month 1-12; the months with 31 days are the odd ones up to 7 and the even
                // ones from 8.
                second++;
                second%=60;
                if(second==0)
                {
                    minute++;
                    minute%=60;
                    if(minute==0)
                    {
                        hour++;
                        hour%=24;
                        if(hour==0)
                        {
                            day++;
                            // The leap test uses only the low year byte from 0x18: a value of 24
                            // gives February 29 days, 25 gives 28.
                            if(day > (month==2 ? (year%4==0 ? 29 : 28) : 30 + ((month + month/8) & 1)))
                            {
                                day=1;
                                month++;
                                if(month>12)
                                {
                                    month=1;
                                    // The carry stops at year; yearHigh is written back with the
                                    // value that was read.
                                    year++;
                                }
                            }
                        }

                    }
                }

            }

            VE_VMS_RAM.writeByte_RAW(0x017,yearHigh);
            VE_VMS_RAM.writeByte_RAW(0x018,year);
            VE_VMS_RAM.writeByte_RAW(0x019,month);
            VE_VMS_RAM.writeByte_RAW(0x01A,day);
            VE_VMS_RAM.writeByte_RAW(0x01B,hour);
            VE_VMS_RAM.writeByte_RAW(0x01C,minute);
            VE_VMS_RAM.writeByte_RAW(0x01D,second);
            // Only 0 or 1 is stored to 0x1E, so any other bits it held are cleared.
            VE_VMS_RAM.writeByte_RAW(0x01E,halt);

            // 0x50 and 0x51 receive the two year bytes divided by 4 using integer division; for
            // example, a year byte of 25 stores 6.
            VE_VMS_RAM.writeByte_RAW(0x050,yearHigh/4);
            VE_VMS_RAM.writeByte_RAW(0x051,year/4);

            // PC becomes 0x139, nine bytes past this routine's entry point.
            PC=  0x139;
        }
        else if( address==0x1F0 )             // HALT
        {
            // Only VMU.halt is called here. PC is not changed, and EXT was already set above.
            VMU.halt();
        }
    }


    // Process instruction
    /**
     * Process One Instruction, updates the PC accordingly.
     */
    static synchronized void processInstruction(boolean traceSetting){
        // Any state other than 1 returns at once: no instruction runs, no EXT check is made, and
        // instructionCount does not change.
        if(state != 1)
            return;

        //BIOS/HLE
        EXTNew = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.EXT) & 0x01;

        if(EXTOld != EXTNew)
        {
            // EXT has just become 0, switching to ROM. With a BIOS, the new PC is the big-endian
            // pair at PC+1 and PC+2 in flash. Without a BIOS, that pair is treated as an entry
            // address and passed to performHLE, which sets PC itself or leaves it unchanged.
            if(EXTNew==0)
            {
                if(VMU.BIOSExists)
                    PC = getAddress_a16(1);
                else
                    performHLE(getAddress_a16(1));
            }
            else
            {
                // EXT has just become 1, switching to flash. With a BIOS, PC is read from the ROM
                // bytes at PC+1 and PC+2; without one, nothing happens here.
                if(VMU.BIOSExists)
                    PC = getAddress_a16(0);
            }
        }

        // EXTOld is refreshed only when a BIOS exists. Otherwise it keeps the value it last held,
        // which is 0 after init.
        if(VMU.BIOSExists)
            EXTOld = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.EXT) & 0x01;

        int r = 0;
        int b, t, m;
        int[] rin;
        // The opcode is read after any redirect above, so it comes from the updated PC and the
        // memory EXT now selects.
        int opcode = readByteRF(PC);

        switch(opcode){
            case 0x00:	//NOP
                PC++;
                break;
            case 0x81:	//ADD A, #immed
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // add8 returns the 8-bit result in rin[0] and flag bits in rin[1]: bit 0 is CY,
                // bit 1 AC, bit 2 OV. All arithmetic cases below, including sub8, read rin the
                // same way, and none of them touches P.
                rin = BitwiseMath.add8(r,getAddress_i8(),0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                // Immediate forms are two bytes long: the opcode followed by the value.
                PC+=2;
                break;
            case 0x82:
            case 0x83:	//ADD A, direct
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // Opcodes 0x82 and 0x83 differ only in bit 0, which getAddress_d9 uses as address
                // bit 8. The same holds for every direct-mode opcode pair below.
                rin = BitwiseMath.add8(r,VE_VMS_RAM.readByte(getAddress_d9()),0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:	//ADD A, @R?
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.add8(r,VE_VMS_RAM.readByte(getAddress_R()),0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                // The @R forms are one byte long, because the register number is part of the
                // opcode.
                PC++;
                break;
            case 0x91:	//ADDC A, #immed
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // ADDC passes CY as add8's third argument; ADD passes 0 there.
                rin = BitwiseMath.add8(r,getAddress_i8(),(FLAG_getCY() == 1)?1:0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0x92:
            case 0x93:	//ADDC A, direct
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.add8(r,VE_VMS_RAM.readByte(getAddress_d9()),(FLAG_getCY() == 1)?1:0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97:	//ADDC A, @R?
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.add8(r,VE_VMS_RAM.readByte(getAddress_R()),(FLAG_getCY() == 1)?1:0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);
                PC++;
                break;
            case 0xA1:	//SUB A, #immed
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // SUB and SUBC call sub8 in the same way: 0, or CY for SUBC, as the third
                // argument.
                rin = BitwiseMath.sub8(r,getAddress_i8(),0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0xA2:
            case 0xA3:	//SUB A, direct
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.sub8(r,VE_VMS_RAM.readByte(getAddress_d9()),0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0xA4:
            case 0xA5:
            case 0xA6:
            case 0xA7:	//SUB A, @R?
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.sub8(r,VE_VMS_RAM.readByte(getAddress_R()),0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);
                PC++;
                break;
            case 0xB1:	//SUBC A, #immed
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.sub8(r,getAddress_i8(),(FLAG_getCY() == 1)?1:0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0xB2:
            case 0xB3:	//SUBC A, direct
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.sub8(r,VE_VMS_RAM.readByte(getAddress_d9()),(FLAG_getCY() == 1)?1:0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC+=2;
                break;
            case 0xB4:
            case 0xB5:
            case 0xB6:
            case 0xB7:	//SUBC A, @R?
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin = BitwiseMath.sub8(r,VE_VMS_RAM.readByte(getAddress_R()),(FLAG_getCY() == 1)?1:0);
                if((rin[1] & 0x01) == 0x00)
                    FLAG_clearCY();
                else
                    FLAG_setCY();
                if((rin[1] & 0x02) == 0x00)
                    FLAG_clearAC();
                else
                    FLAG_setAC();
                if((rin[1] & 0x04) == 0x00)
                    FLAG_clearOV();
                else
                    FLAG_setOV();
                r = rin[0];
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);

                PC++;
                break;
            case 0x62:
            case 0x63: //INC direct
                r = getAddress_d9();
                // INC and DEC change no flags. The value passed to writeByte is the unmasked sum,
                // for example 0x100 after incrementing 0xFF, or -1 after decrementing 0 in DEC.
                VE_VMS_RAM.writeByte(r,VE_VMS_RAM.readByte(r) + 1);
                PC+=2;
                break;
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x67: //INC R0-R3
                r = getAddress_R();
                VE_VMS_RAM.writeByte(r,VE_VMS_RAM.readByte(r) + 1);
                PC++;
                break;
            case 0x72:
            case 0x73: //DEC direct
                r = getAddress_d9();
                VE_VMS_RAM.writeByte(r,VE_VMS_RAM.readByte(r) - 1);
                PC+=2;
                break;
            case 0x74:
            case 0x75:
            case 0x76:
            case 0x77: //DEC R0-R3
                r = getAddress_R();
                VE_VMS_RAM.writeByte(r,VE_VMS_RAM.readByte(r) - 1);
                PC++;
                break;
            case 0x30: //MUL
                // Multiplies the 16-bit value ACC:C by B and spreads the 24-bit product over
                // B:ACC:C. For example, ACC 0x12, C 0x34 and B 0x10 give 0x12340, so B = 0x01, ACC
                // = 0x23 and C = 0x40. OV is set because B is nonzero, and CY is always cleared.
                r = (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.C) | (VE_VMS_RAM.readByte(VE_VMS_RAM.ACC) << 8)) * VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.B);
                int e = (r & 0xFF0000) >>> 16;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.B, e);
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, (r & 0x00FF00) >>> 8);
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.C, r & 0x0000FF);
                FLAG_clearCY();
                if(e != 0x00)
                    FLAG_setOV();
                else
                    FLAG_clearOV();
                PC++;
                break;
            case 0x40: //DIV
                // Divides ACC:C by B, putting the 16-bit quotient in ACC:C and the remainder in B.
                // For example, 0x1234 / 0x10 gives ACC 0x01, C 0x23 and B 0x04, with OV clear.
                // When B is 0, only ACC changes, to 0xFF, and OV is set; C and B keep their
                // values.
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.C) | (VE_VMS_RAM.readByte(VE_VMS_RAM.ACC) << 8);
                int p = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.B);
                int l,q;
                if(p!=0) {
                    q = r / p;
                    l = r % p;

                    VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, (q & 0x00FF00) >>> 8);
                    VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.C, q & 0x0000FF);
                    VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.B, l & 0x0000FF);
                    FLAG_clearOV();
                }
                else{
                    VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, 0xFF);
                    FLAG_setOV();
                }
                FLAG_clearCY();
                PC++;
                break;
            case 0xE1:	//AND A, #immed
                r = getAddress_i8();
                // e, p, l and q are declared inside earlier cases, and Java scopes them to the
                // whole switch block. Later cases may use them, but must assign a value before
                // reading it.
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r & e;
                // AND, OR and XOR write only ACC and leave every PSW flag unchanged.
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC+=2;
                break;
            case 0xE2:
            case 0xE3:	//AND A, direct
                r = VE_VMS_RAM.readByte(getAddress_d9());
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r & e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC+=2;
                break;
            case 0xE4:
            case 0xE5:
            case 0xE6:
            case 0xE7:	//AND A, @R?
                r = VE_VMS_RAM.readByte(getAddress_R());
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r & e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC++;
                break;
            case 0xD1:	//OR A, #immed
                r = getAddress_i8();
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r | e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC+=2;
                break;
            case 0xD2:
            case 0xD3:	//OR A, direct
                r = VE_VMS_RAM.readByte(getAddress_d9());
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r | e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC+=2;
                break;
            case 0xD4:
            case 0xD5:
            case 0xD6:
            case 0xD7:	//OR A, @R?
                r = VE_VMS_RAM.readByte(getAddress_R());
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r | e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC++;
                break;
            case 0xF1:	//XOR A, #immed
                r = getAddress_i8();
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r ^ e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC+=2;
                break;
            case 0xF2:
            case 0xF3:	//XOR A, direct
                r = VE_VMS_RAM.readByte(getAddress_d9());
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r ^ e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC+=2;
                break;
            case 0xF4:
            case 0xF5:
            case 0xF6:
            case 0xF7:	//XOR A, @R?
                r = VE_VMS_RAM.readByte(getAddress_R());
                e = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                e =  r ^ e;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, e);

                PC++;
                break;
            case 0xE0: //ROL A
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // Rotates left without involving CY: bit 7 moves to bit 0. For example, 0x81
                // becomes 0x03.
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, (((r<<1) & 0xFE) | ((r & 0x80) >>> 7) & 0xFF));
                PC++;
                break;
            case 0xF0: //ROLC A
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // p holds the old CY. The new CY is ACC's old bit 7, and the old CY enters at bit
                // 0. For example, ACC 0x80 with CY 0 gives ACC 0x00 and CY 1. PSW is written here
                // through writeByte rather than writeByte_RAW.
                p = (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x80) >>> 7;
                e = (r & 0x80) | (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x7F);
                VE_VMS_RAM.writeByte(VE_VMS_RAM.PSW,e);
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,((r<<1) & 0xFE)| p);
                PC++;
                break;
            case 0xC0: //ROR A
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // Rotates right without involving CY: bit 0 moves to bit 7. For example, 0x01
                // becomes 0x80.
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, (((r>>>1) & 0x7F) | ((r & 0x01) << 7) & 0xFF));
                PC++;
                break;
            case 0xD0: //RORC A
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // The whole PSW is saved in p before CY is overwritten, because the old CY becomes
                // the new bit 7. For example, ACC 0x02 with CY 1 gives ACC 0x81 and CY 0.
                p = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW);
                e = (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.PSW) & 0x7F) | ((r & 0x01) << 7);
                VE_VMS_RAM.writeByte(VE_VMS_RAM.PSW,e);
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,((r>>>1) & 0x7f) | (p & 0x80));
                PC++;
                break;
            case 0x02:
            case 0x03:	//MOV A, direct
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, VE_VMS_RAM.readByte(getAddress_d9()));
                PC+=2;
                break;
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:	//MOV A, @R?
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, VE_VMS_RAM.readByte(getAddress_R()));
                PC++;
                break;
            case 0x12:
            case 0x13:	//MOV direct, A
                VE_VMS_RAM.writeByte(getAddress_d9(),VE_VMS_RAM.readByte(VE_VMS_RAM.ACC));
                PC+=2;
                break;
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:	//MOV @R?, A
                VE_VMS_RAM.writeByte(getAddress_R(),VE_VMS_RAM.readByte(VE_VMS_RAM.ACC));
                PC++;
                break;
            case 0x22:
            case 0x23:	//MOV direct, #immed
                // Three bytes long: the direct address comes from the opcode and second byte, and
                // the immediate value from the third byte.
                VE_VMS_RAM.writeByte(getAddress_d9(),readByteRF(PC+2));
                PC+=3;
                break;
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:	//MOV @R?, #immed
                // Two bytes long: the register comes from the opcode and the immediate value from
                // the second byte.
                VE_VMS_RAM.writeByte(getAddress_R(), getAddress_i8());
                PC+=2;
                break;
            case 0xC1:	//MOVC A, @A+DPRT
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // Reads program memory through readByteRF at TRH:TRL plus ACC. For example, TRH
                // 0x12, TRL 0x00 and ACC 0x05 read 0x1205 from ROM or flash, depending on EXT.
                r = readByteRF(((VE_VMS_RAM.readByte(VE_VMS_RAM.TRL) | (VE_VMS_RAM.readByte(VE_VMS_RAM.TRH) << 8))) + r);
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,r);
                PC++;
                break;
            case 0xC2:
            case 0xC3:	//XCH A, direct
                // The old ACC is kept in r before ACC is overwritten, so that value, not the new
                // one, is stored to memory.
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                p = getAddress_d9();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, VE_VMS_RAM.readByte(p));
                VE_VMS_RAM.writeByte(p,r);
                PC+=2;
                break;
            case 0xC4:
            case 0xC5:
            case 0xC6:
            case 0xC7:	//XCH A, @R?
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                p = getAddress_R();
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC, VE_VMS_RAM.readByte(p));
                VE_VMS_RAM.writeByte(p,r);
                PC++;
                break;
            case 0x60:
            case 0x61:	//PUSH direct
                r = VE_VMS_RAM.readByte(getAddress_d9());
                VE_VMS_RAM.stackPush(r);
                PC+=2;
                break;
            case 0x70:
            case 0x71:	//POP direct
                // The pop happens before the destination is decoded; the destination address does
                // not depend on the stack.
                r = VE_VMS_RAM.stackPop();
                VE_VMS_RAM.writeByte(getAddress_d9(),r);
                PC+=2;
                break;
            case 0x31:	//BE #immed, rel
                rin = new int[3];
                rin[0] = getAddress_i8();
                rin[1] = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // PC is advanced by 3 before the offset is added, so the offset counts from the
                // next instruction. For example, PC 0x200 with offset 0x10 branches to 0x213. CY
                // is set when ACC is less than the immediate value, whether or not the branch is
                // taken.
                rin[2] = getAddress_r8_b3();
                PC+=3;
                if(rin[0] == rin[1]){
                    PC+=rin[2];
                }
                if(rin[1] < rin[0])
                    FLAG_setCY();
                else
                    FLAG_clearCY();
                break;
            case 0x32:
            case 0x33:	//BE direct, rel
                rin = new int[3];
                rin[0] = VE_VMS_RAM.readByte(getAddress_d9());
                rin[1] = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin[2] = getAddress_r8_b3();
                PC+=3;
                if(rin[0] == rin[1])
                    PC+=rin[2];
                if(rin[1] < rin[0])
                    FLAG_setCY();
                else
                    FLAG_clearCY();
                break;
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:	//BE @R?, #immed, rel
                rin = new int[3];
                rin[0] = VE_VMS_RAM.readByte(getAddress_R());
                rin[1] = getAddress_i8();
                rin[2] = getAddress_r8_b3();
                PC+=3;
                if(rin[0] == rin[1])
                    PC+=rin[2];
                // In the @R form the comparison is reversed: CY is set when the memory value is
                // less than the immediate.
                if(rin[0] < rin[1])
                    FLAG_setCY();
                else
                    FLAG_clearCY();
                break;
            case 0x41:	//BNE #immed, rel
                rin = new int[3];
                rin[0] = getAddress_i8();
                rin[1] = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin[2] = getAddress_r8_b3();
                PC+=3;
                if(rin[1] != rin[0])
                    PC+=rin[2];
                if(rin[1] < rin[0])
                    FLAG_setCY();
                else
                    FLAG_clearCY();
                break;
            case 0x42:
            case 0x43:	//BNE direct, rel
                rin = new int[3];
                rin[0] = VE_VMS_RAM.readByte(getAddress_d9()) & 0xFF;
                rin[1] = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                rin[2] = getAddress_r8_b3();
                PC+=3;
                if(rin[0] != rin[1])
                    PC+=rin[2];
                if(rin[1] < rin[0])
                    FLAG_setCY();
                else
                    FLAG_clearCY();
                break;
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x47:	//BNE @R?, #immed, rel
                rin = new int[3];
                rin[0] = VE_VMS_RAM.readByte(getAddress_R()) & 0xFF;
                rin[1] = getAddress_i8();
                rin[2] = getAddress_r8_b3();
                PC+=3;
                if(rin[0] != rin[1])
                    PC+=rin[2];
                if(rin[0] < rin[1])
                    FLAG_setCY();
                else
                    FLAG_clearCY();
                break;
            case 0x54:
            case 0x55:
            case 0x56:
            case 0x57:	//DBNZ @R?, rel
                p = getAddress_R();
                r = getAddress_r8();
                // The decrement is masked to 8 bits, so 0x00 becomes 0xFF and branches, while 0x01
                // becomes 0x00 and falls through. The @R form is two bytes long, with the offset
                // in the second byte.
                e = (VE_VMS_RAM.readByte(p) - 1) & 0xFF;
                VE_VMS_RAM.writeByte(p,e);
                PC+=2;
                if(e != 0)
                    PC+=r;
                break;
            case 0x80:	//BZ
                // ACC is read through readByte here, where most other cases use readByte_RAW. The
                // branch offset counts from PC+2.
                p = VE_VMS_RAM.ACC;
                r = getAddress_r8();
                PC+=2;
                t = VE_VMS_RAM.readByte(p);
                if(t == 0)
                    PC+=r;
                break;
            case 0x90:	//BNZ
                p = VE_VMS_RAM.ACC;
                r = getAddress_r8();
                PC+=2;
                t = VE_VMS_RAM.readByte(p);
                if(t != 0)
                    PC+=r;
                break;
            case 0x68:
            case 0x69:
            case 0x6a:
            case 0x6b:
            case 0x6c:
            case 0x6d:
            case 0x6e:
            case 0x6f:	//BP direct.bit, rel (branch if bit set)
            case 0x78:
            case 0x79:
            case 0x7a:
            case 0x7b:
            case 0x7c:
            case 0x7d:
            case 0x7e:
            case 0x7f:
                // The bit number is taken from opcode bits 0–2 and address bit 8 from opcode bit
                // 4; that is why each bit instruction covers two runs of opcodes (here 0x68–0x6F
                // and 0x78–0x7F). For example, 0x7B followed by 0x20 tests bit 3 of address 0x120.
                // The branch counts from PC+3.
                b = getAddress_b3();
                p = getAddress_d9_b3();
                r = getAddress_r8_b3();
                t = VE_VMS_RAM.readByte(p);
                PC+=3;
                if(((t >>> b) & 0x01) != 0x00)
                    PC+=r;
                break;
            case 0x48:
            case 0x49:
            case 0x4a:
            case 0x4b:
            case 0x4c:
            case 0x4d:
            case 0x4e:
            case 0x4f:	//BPC direct.bit, rel (branch if bit set, then clear it)
            case 0x58:
            case 0x59:
            case 0x5a:
            case 0x5b:
            case 0x5c:
            case 0x5d:
            case 0x5e:
            case 0x5f:
                b = getAddress_b3();
                p = getAddress_d9_b3();
                r = getAddress_r8_b3();
                t = VE_VMS_RAM.readByte(p);
                PC+=3;
                // The bit is cleared only when it is set, and only then is the branch taken. For
                // example, t = 0x0C with b = 2 writes back 0x08 and branches.
                l = ((t >>> b) & 0x01);
                if( l != 0x00){
                    VE_VMS_RAM.writeByte(p,t & (~(l << b) & 0xFF));
                    PC+=r;
                }
                break;
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8b:
            case 0x8c:
            case 0x8d:
            case 0x8e:
            case 0x8f:	//BN direct.bit, rel (branch if bit clear)
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9b:
            case 0x9c:
            case 0x9d:
            case 0x9e:
            case 0x9f:
                b = getAddress_b3();
                p = getAddress_d9_b3();
                r = getAddress_r8_b3();
                t = VE_VMS_RAM.readByte(p);
                PC+=3;
                // The branch is taken only when the chosen bit is 0. Memory is never written.
                l = ((t >>> b) & 0x01);
                if(l==0x00)
                    PC+=r;
                break;
            case 0x52:
            case 0x53:	//DBNZ direct, rel
                // The direct form is three bytes long, with the offset in the third byte. It
                // decrements and branches by the same rule as the @R form above.
                p = getAddress_d9();
                r = getAddress_r8_b3();
                e = (VE_VMS_RAM.readByte(p) - 1) & 0xFF;
                VE_VMS_RAM.writeByte(p,e);
                PC+=3;
                if(e != 0)
                    PC+=r;
                break;
            case 0x11:	//BRF
                // The 16-bit little-endian offset is added to PC+2 modulo 65536. For example, PC
                // 0x100 with offset 0xFF00 gives (0x102 + 0xFF00) % 65536 = 0x0002.
                p = getAddress_r16();
                PC+=2;
                PC = (PC + p) % 65536;
                break;
            case 0x01:	//BR
                // The signed offset counts from PC+2; an offset of 0xFE (-2) branches back to this
                // same instruction.
                r = getAddress_r8();
                PC+=2;
                PC+=r;
                break;
            case 0x28:
            case 0x29:
            case 0x2a:
            case 0x2b:
            case 0x2c:
            case 0x2d:
            case 0x2e:
            case 0x2f:
            case 0x38:
            case 0x39:
            case 0x3a:
            case 0x3b:
            case 0x3c:
            case 0x3d:
            case 0x3e:
            case 0x3f: //JMP a12
                // Addition binds tighter than the bitwise AND, so the upper 4 bits come from PC+2,
                // not from PC. For example, PC 0x1FFE with a12 0x345 gives 0x2000 | 0x345 =
                // 0x2345.
                PC = getAddress_a12() | (PC+2 & 0xF000);
                break;
            case 0x21: //JMPF a16
                // Jumps to the absolute big-endian address in bytes 2 and 3; no return address is
                // stored.
                PC = getAddress_a16();
                break;
            case 0x20: //CALLF
                // The return address is PC+3. Its low byte is pushed first, then its high byte, in
                // the order RET pops them in reverse.
                p = getAddress_a16();
                PC+=3;
                l = PC & 0xFF;			//PCL
                m = (PC & 0xFF00) >>> 8;//PCH
                VE_VMS_RAM.stackPush(l);
                VE_VMS_RAM.stackPush(m);
                PC = p;
                break;
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x0f: //CALL a12
            case 0x18:
            case 0x19:
            case 0x1a:
            case 0x1b:
            case 0x1c:
            case 0x1d:
            case 0x1e:
            case 0x1f:
                // The return address is PC+2. The target keeps that address's upper 4 bits and
                // takes the 12-bit a12 value for the rest.
                p = getAddress_a12();
                PC+=2;
                r = p | PC & 0xF000;
                l = PC & 0xFF;			//PCL
                m = (PC & 0xFF00) >>> 8;//PCH
                VE_VMS_RAM.stackPush(l);
                VE_VMS_RAM.stackPush(m);
                PC = r;
                break;
            case 0x10:	//CALLR
                // The return address PC+3 is pushed first. After PC-- the target is the start
                // address plus 2 plus the offset, modulo 65536. For example, PC 0x100 with offset
                // 0x10 returns to 0x103 and jumps to 0x112.
                p = getAddress_r16();
                PC+=3;
                l = PC & 0xFF;			//PCL
                m = (PC & 0xFF00) >>> 8;//PCH
                VE_VMS_RAM.stackPush(l);
                VE_VMS_RAM.stackPush(m);
                PC--;
                PC = (PC + p) % 65536;
                break;
            case 0xa0:	//RET
                // Pops the high byte first, then the low byte, mirroring every push of a return
                // address in this file.
                PC = VE_VMS_RAM.stackPop() << 8;
                PC |= VE_VMS_RAM.stackPop();
                break;
            case 0xb0:	//RETI
                PC = VE_VMS_RAM.stackPop() << 8;
                PC |= VE_VMS_RAM.stackPop();
                if (interruptLevel>0)
                    interruptLevel--;

                // Every RETI pops one entry pushed by processInterrupts, none when no interrupt is
                // recorded. Only entry 10 sets P3_Taken.
                int vec = interruptQueue.isEmpty() ? 0 : interruptQueue.pop().intValue();
                if (vec == 10)
                    VE_VMS_INTERRUPTS.P3_Taken=true;
                // currentInterrupt is reset to 0 even when entries remain in interruptQueue from
                // nested interrupts, so after any RETI every source passes the eligibility test in
                // processInterrupts again.
                currentInterrupt = 0;
                break;
            case 0xc8:
            case 0xc9:
            case 0xca:
            case 0xcb:
            case 0xcc:
            case 0xcd:
            case 0xce:
            case 0xcf:	//CLR1 bit
            case 0xd8:
            case 0xd9:
            case 0xda:
            case 0xdb:
            case 0xdc:
            case 0xdd:
            case 0xde:
            case 0xdf:
                // Two bytes long. The address comes from getAddress_d9_b3 and the bit from
                // getAddress_b3; for example, opcode 0xD9 followed by 0x20 clears bit 1 of 0x120.
                p = getAddress_d9_b3();
                b = getAddress_b3();
                r = VE_VMS_RAM.readByte(p);
                r &= (~(1 << b) & 0xFF);
                VE_VMS_RAM.writeByte(p,r);
                PC+=2;
                break;
            case 0xe8:
            case 0xe9:
            case 0xea:
            case 0xeb:
            case 0xec:
            case 0xed:
            case 0xee:
            case 0xef:	//SET1 bit
            case 0xf8:
            case 0xf9:
            case 0xfa:
            case 0xfb:
            case 0xfc:
            case 0xfd:
            case 0xfe:
            case 0xff:
                p = getAddress_d9_b3();
                b = getAddress_b3();
                r = VE_VMS_RAM.readByte(p);
                // Sets the chosen bit, using the same two-byte encoding as CLR1.
                r |= (0x01  << b);
                VE_VMS_RAM.writeByte(p,r);
                PC+=2;
                break;
            case 0xa8:
            case 0xa9:
            case 0xaa:
            case 0xab:
            case 0xac:
            case 0xad:
            case 0xae:
            case 0xaf:	//NOT1 bit
            case 0xb8:
            case 0xb9:
            case 0xba:
            case 0xbb:
            case 0xbc:
            case 0xbd:
            case 0xbe:
            case 0xbf:
                p = getAddress_d9_b3();
                b = getAddress_b3();
                r = VE_VMS_RAM.readByte(p);
                // Toggles the chosen bit, with the same effect as XOR with m. For example, r =
                // 0x05 with b = 0 becomes 0x04.
                m = (1 << b);
                if (((r >>> b) & 1) == 0)
                    r |= m;
                else
                    r &= (~m & 0xFF);
                VE_VMS_RAM.writeByte(p,r);
                PC+=2;
                break;
            case 0x50:	//LDF (load from flash)
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // Reads flash through VE_VMS_FLASH.readByte at the 16-bit address TRH:TRL,
                // whatever EXT selects for instruction fetches.
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.ACC,VE_VMS_FLASH.readByte(VE_VMS_RAM.readByte(VE_VMS_RAM.TRL) | (VE_VMS_RAM.readByte(VE_VMS_RAM.TRH) << 8)));
                PC++;
                break;
            case 0x51:	//STF (store to flash)
                r = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.ACC);
                // Stores ACC into flash at TRH:TRL through VE_VMS_FLASH.writeByte, which is a
                // different path from the program-memory writes in writeByteRF.
                VE_VMS_FLASH.writeByte(VE_VMS_RAM.readByte(VE_VMS_RAM.TRL) | (VE_VMS_RAM.readByte(VE_VMS_RAM.TRH) << 8),r);
                PC++;
                break;
        }
        // Counted once per executed opcode, after the switch, including branches and returns.
        instructionCount++;
    }
}
