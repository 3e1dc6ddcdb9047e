/*
 * Keeps a 131072-byte flash image as ints in data, together with separate copies of its user
 * blocks, directory, FAT and root block. loadROM turns the input into that image and builds a
 * one-file directory, FAT and root block for load types 1 and 2. It fills the separate copies only
 * for type 0, then opens the backing file; init must run first because it allocates the arrays.
 * Byte reads and writes go to data, and bit 0 of RAM address 0x154 selects the upper 64 KiB. The
 * word accessors, getFileAt and the FAT walk use the separate copies.
 */
package com.seldeza.vemulatorpro;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

class VE_VMS_FLASH {
    /**
     * Opened in "rws" mode, so each write reaches the device synchronously; it stays null until
     * loadROM opens it.
     */
    static RandomAccessFile flashWriter;
    static String romName;

    private static boolean IsRealFlash; //tells if is real EEPROM or a File loaded in memory only to emulate contents of a vms/vmu
    private static boolean IsSaveEnabled;
    
    private static int[] userData; //blocks 0-199, 200 * 512
    private static int[] directory; //blocks 253 down to 241, 13 * 512
    private static int[] FAT; //block 254
    private static int[] rootBlock; //block 255
    private static int[] data; //full ROM

    static void init() {
        // Each size is a block count times 512: 200, 13, 1, 1 and 256 blocks.
        userData = new int[102400]; //user space
        directory = new int[6656]; //directory size
        FAT = new int[512]; //FAT size
        rootBlock = new int[512]; //root block size
        data = new int[131072]; //full ROM
        IsRealFlash = true; IsSaveEnabled = true;
    }

    static synchronized void loadROM(byte romIn[], int loadType, String newRomName, boolean saveEnabled) {
        int tmp1 = 0, tmp2 = 0;
        int[] temp = new int[131072];
        int len = romIn.length;
        // Type 2 skips a 0x20-byte header; for every type, input longer than the 131072-entry temp
        // array throws.
        if (loadType == 2) len -= 0x20;
        if (loadType == 2) { //DCI file, words stored byte-swapped after a 0x20 byte header
            // Each group of four bytes is reversed: A B C D after the header become D C B A, and a
            // trailing group of one to three bytes is dropped.
            while (tmp1 + 3 < len) {
                for (int i = 3; i >= 0; i--) {
                    temp[tmp1+tmp2] = romIn[tmp1+0x20+i] & 0xff;
                    tmp2++;
                }
                tmp2 = 0; tmp1+=4;
            }
        }
        else //VMI or BIN
        {
            for (int i = 0; i < len; i++)
                temp[i] = romIn[i] & 0xff;
        }

        if (loadType == 1 || loadType == 2) //VMI or DCI
        {
            IsRealFlash = false;
            //generate VMI data
            int blocksUsed = ((len + 511) >> 9);

            //Init FAT
            for (int j = 0; j < 0x200; j+=2) {
                // All 256 FAT entries start as little-endian 0xFFFC, the value getFileData skips.
                temp[0x1FC00 + j] = 0xFC;
                temp[0x1FC00 + j + 1] = 0xFF;
            }

            //Chain the game blocks, the last one ends the chain
            for (int k = 0; k < blocksUsed; k++) {
                // Entry k points to block k + 1; the last game block is then rewritten to 0xFFFA,
                // which getFileData treats as the end.
                temp[0x1FC00 + k*2] = k + 1;
                temp[0x1FC00 + k*2 + 1] = 0;
            }
            if (blocksUsed > 0) {
                temp[0x1FC00 + (blocksUsed-1)*2] = 0xfa;
                temp[0x1FC00 + (blocksUsed-1)*2 + 1] = 0xFF;
            }

            //FAT and root block are single-block chains
            temp[0x1FC00+0x1fc] = 0xfa;
            temp[0x1FC00+0x1fc+1] = 0xFF;
            temp[0x1FC00+0x1fe] = 0xfa;
            temp[0x1FC00+0x1fe+1] = 0xFF;

            //Directory chain from block 253 down to 241
            for (int i = 0xFD; i > 0xF1; i--) {
                // Entries 253 down to 242 each point to the next lower block; offset 0x1e2 is
                // entry 241, the end of the chain.
                temp[0x1FC00+2*i] = i - 1;
                temp[0x1FC00+2*i+1] = 0;
            }

            //End of directory chain
            temp[0x1FC00+0x1e2] = 0xfa;
            temp[0x1FC00+0x1e2+1] = 0xFF;

            //File 1
            temp[0x1fa00] = 0xCC; //file 1 in directory
            for (int i = 4; i < 12; i++) {
                temp[0x1fa00 + i] = 0x20;
            }

            // Size in blocks, low byte then high byte, at the 0x18 and 0x19 offsets that getFileAt
            // reads; 0x1a holds the header block.
            temp[0x1fa18] = ((len + 511) >> 9) & 0xFF;
            temp[0x1fa19] = ((len + 511) >> 9) >> 8;
            temp[0x1fa1a] = 0x01;

            //Root block
            for (int i = 0; i < 0x10; i++) {
                // IsCorrupt checks the first 15 of these bytes for 0x55.
                temp[0x1fe00+i] = 0x55;
            }
            temp[0x1fe00+0x10] = 0x01;
            for (int i = 0; i < 0x08; i++) {
                temp[0x1fe00+0x10+0x20+i] = temp[0x1fa00+0x10+i];
            }
            // 0xFE, 0xFD, 0x0D and 0xC8 equal 254, 253, 13 and 200: the FAT block, the top
            // directory block, the directory length and the user block count that this class uses.
            temp[0x1fe00+0x44] = 0xFF;
            temp[0x1fe00+0x46] = 0xFE;
            temp[0x1fe00+0x48] = 0x01;
            temp[0x1fe00+0x4a] = 0xFD;
            temp[0x1fe00+0x4c] = 0x0D;

            temp[0x1fe00+0x50] = 0xC8;
        }

        //Do directory and fat in file
        if (loadType == 0) { //VMS file
            for (int s = 0; s < 200; s++)
                for (int j = 0; j < 512; j++, tmp2++)
                    userData[tmp2] = (temp[tmp1 + s * 512 + j]);
            // directory starts with block 253 and runs downward to block 241.
            for (tmp2 = 0, tmp1 = 0; tmp1 < 13; tmp1++) {
                for (int j = 0; j < 512; j++, tmp2++)
                    directory[tmp2] = temp[(253 - tmp1) * 512 + j];
            }
            for(int t = 0; t < 512; t++)
                FAT[t] = temp[0x1fc00 + t]; //FAT
            for(int t = 0; t < 512; t++)
                rootBlock[t] = temp[0x1fe00 + t]; //Root block
        }

        // data receives the whole image on every load, synthesised parts included.
        for (tmp1 = 0; tmp1 < temp.length; tmp1++)
            data[tmp1] = temp[tmp1];

        IsSaveEnabled = saveEnabled;
        romName = newRomName;
        // The previous image's file is closed. If the new one can't be opened, writes stay in
        // memory only.
        if (flashWriter != null)
            try {
                flashWriter.close();
            } catch (IOException ignored) {}
        flashWriter = null;
        if (IsSaveEnabled)
            try {
                flashWriter = new RandomAccessFile(newRomName, "rws");
            } catch (FileNotFoundException e) {
                IsSaveEnabled = false;
            }
    }

    /**
     * Writes the separate copies back into image positions; buffer needs at least 131072 entries,
     * and blocks 200 to 240 keep what buffer held.
     */
    synchronized static void getROM(int[] buffer) {
        int tmp2 = 0;
        //blocks 0-199 user data, 253-241 directory, 254 FAT, 255 root block
        for (int s = 0; s < 200; s++)
            for (int j = 0; j < 512; j++, tmp2++)
                buffer[s*512 + j] = userData[tmp2];
        tmp2 = 0;
        for (int s = 253; s >= 241; s--) {
            for (int j = 0; j < 512; j++, tmp2++)
                buffer[s * 512 + j] = directory[tmp2];
        }
        for(int t = 0; t < 512; t++) {
            buffer[0x1fc00 + t] = FAT[t]; //FAT, block 254
            buffer[0x1fe00 + t] = rootBlock[t]; //root block, block 255
        }
    }

    synchronized static int[] getData() { return data; }

    /**
     * Ignores the bank bit, so the address indexes all 131072 bytes directly.
     */
    synchronized static int getByte(int aAddress) {
        return data[aAddress] & 0xff;  /*Always from "Flash EEPROM"*/
    }
    
	synchronized static int readByte(int aAddress) {
        int tmp = aAddress;
        // Bit 0 of RAM 0x154 adds 0x10000: address 0x10 then reads data[0x10010].
        if((VE_VMS_RAM.readByte(0x154) & 0x01) == 0x01) 
            tmp += 0x10000; //use bank 1
        return data[tmp] & 0xff;
    }

	synchronized static int getWord(int aAddress) {
        if (aAddress<0x19000) {
            // Packs two bytes, with the byte at aAddress in bits 0-7 and the next one in the upper
            // half; 0x19000 is 200 * 512, so only user blocks land here.
            return ((userData[aAddress + 1] << 16) | (userData[aAddress] & 0xff)); /*0x19000 = user space*/
		}
        // Addresses 0x19000 to 0x1e1ff, which are blocks 200 to 240, read as 0, as does anything
        // from 0x20000 up.
        if ((aAddress >= 0x19000) && aAddress < 0x1e200) {
            return 0;
        }
        else if ((aAddress >= 0x1e200) && aAddress < 0x1fc00) {
            return ((directory[(aAddress - 0x1e200) + 1] << 16) | (directory[aAddress - 0x1e200] & 0xff));
        }
        else if ((aAddress >= 0x1fc00) && aAddress < 0x1fe00) {
            return ((FAT[(aAddress - 0x1fc00) + 1] << 16) | (FAT[(aAddress - 0x1fc00)] & 0xff));
        }
        else if ((aAddress >= 0x1fe00) && aAddress < 0x20000) {
            return ((rootBlock[(aAddress - 0x1fe00) + 1] << 16) | (rootBlock[(aAddress - 0x1fe00)] & 0xff));
        }	
		return 0;
	}	
	
	/**
	 * Bit 1 of RAM 0x154 blocks writes, and bit 0 picks the bank. The masked byte goes to data,
	 * and for a real flash with saving on, to the same offset of the backing file, where
	 * write(int) stores the low 8 bits; a failing file write still leaves data changed.
	 */
	synchronized static void writeByte(int aAddress, int aData) { 
		if ((VE_VMS_RAM.readByte(0x154) & 0x02) != 0)
            return; //no writes while bit 1 of 0x154 is set
        int tmp = aAddress;
        if ((VE_VMS_RAM.readByte(0x154) & 0x01) == 0x01) //use bank 1
            tmp += 0x10000;

        data[tmp] = aData & 0xff;

        if (IsRealFlash && IsSaveEnabled) {
            try {
                flashWriter.seek(tmp);
                flashWriter.write(aData);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Writes without consulting the bank or write-lock bits of 0x154.
     */
    synchronized static void writeByte_RAW(int aAddress, int aData) {
        data[aAddress] = aData & 0xff;

        if (IsRealFlash && IsSaveEnabled) {
            try {
                flashWriter.seek(aAddress);
                flashWriter.write(aData);
            } catch (IOException ignored) {}
        }
    }

    synchronized static void writeWord(int aAddress, int aData) {
        // Mirrors getWord: bits 0-7 go to aAddress and bits 16-23 to aAddress + 1, in the separate
        // copies only, not in data.
        if (aAddress<0x19000) {
            userData[aAddress] = aData & 0xff;
			userData[aAddress+1] = (aData >> 16) & 0xff;	
		} 
        else if ((aAddress >= 0x19000) && aAddress < 0x1e200) {
            return; /*Unused space*/
        }
        else if ((aAddress >= 0x1e200) && aAddress < 0x1fc00) {
            directory[(aAddress - 0x1e200)] = aData & 0xff;
            directory[(aAddress - 0x1e200)+1] = (aData >> 16) & 0xff;
        }
        else if ((aAddress >= 0x1fc00) && aAddress < 0x1fe00) {
            FAT[(aAddress - 0x1fc00)] = aData & 0xff;
            FAT[(aAddress - 0x1fc00)+1] = (aData >> 16) & 0xff;
        }
        else if ((aAddress >= 0x1fe00) && aAddress < 0x20000) {
            rootBlock[(aAddress - 0x1fe00)] = aData & 0xff;
            rootBlock[(aAddress - 0x1fe00)+1] = (aData >> 16) & 0xff;
        }
	}

    private synchronized static void readBlock(int offset, int[] buffer){
        // Reads block number offset from data through getByte, so the bank bit does not apply.
        for (int i = 0; i < 512; i++) buffer[i] = getByte(offset*512 + i);
    }
    
    synchronized static void writeBlock(int aNumber, int[] aBuffer) {
        // Goes through writeByte, so the lock and bank bits of 0x154 apply, and a locked flash
        // drops the whole block.
        for (int j = 0; j < 512; j++) writeByte(512*aNumber + j, aBuffer[j]);
    }  

    Boolean IsCorrupt() {
        // Reads the separate root-block copy, which a type 0 load fills, and checks bytes 0 to 14.
        for (int i = 0; i < 0xF; i++) {
            if (rootBlock[i] != 0x55)
                return true; //Corrupt or damaged files, new EEPROM, or unused
        }
        return false;
    }

    private synchronized static int countFiles() {
        int files = 0;

        // Steps over the directory region of data in 32-byte entries, 6656 / 32 = 208 of them, and
        // counts every entry whose type byte is nonzero, wherever it sits.
        for (int i = 0x1E200; i < 0x1fc00; i += 32) {
            if(getByte(i)!=0x00){
                files++;
            }
        }
        return files;
    }

    private synchronized static VE_VMS_FLASH_FILE getFileAt(int index) {
        // Turns the entry index into a byte offset in the separate directory copy; each 2-byte
        // field pairs a low byte with the next byte shifted by 16.
        index*=32;

        VE_VMS_FLASH_FILE.VMS_FILE_TYPE type = VE_VMS_FLASH_FILE.getType(directory[index+0x00]); //type
        int stStart = directory[index+0x01] | (directory[index+2] << 16); //starting block
        byte[] stnBytes = new byte[12]; //filename
        // Copies name bytes until a space, or up to and including a zero byte; the rest stay zero,
        // so ABC becomes a 12-char string ending in nine NUL chars, and getFile must be given it
        // that way.
        for (int i = 0; i < 12; i++){
            if((char)directory[index+0x04+i] != ' '){
                stnBytes[i] = (byte) directory[index+0x04+i];
                if(directory[index+0x04+i] == 0)break;
            }else {
                break;
            }
        }
        String stnFileName = null;
        try {
            stnFileName = new String(stnBytes, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        int stSize = directory[index+0x18] | (directory[index+0x19] << 16); //size in blocks
        int stHeader = directory[index+0x1A] | (directory[index+0x1B] << 16); //header block
        return (new VE_VMS_FLASH_FILE(index/32, type, stStart, stnFileName, stSize, stHeader));
    }

    synchronized static VE_VMS_FLASH_FILE getFile(String fileName){
        // With a count of zero the empty object comes back; with no match, the last entry tested
        // comes back.
        VE_VMS_FLASH_FILE tmp = new VE_VMS_FLASH_FILE();
        int cnt = countFiles();
        for(int i = 0; i < cnt; i++){
            tmp = getFileAt(i);
            if(tmp.getFileName().equals(fileName))break;
        }
        return tmp;
    }

    synchronized static int countGames() {
        int cnt = countFiles();
        int games = 0;
        // Checks the same first cnt entries that getFile scans.
        for(int i = 0; i < cnt; i++){
            if(getFileAt(i).getType()==VE_VMS_FLASH_FILE.VMS_FILE_TYPE.GAME)games++;
        }
        return games;
    }

    synchronized static int[] getFileData(VE_VMS_FLASH_FILE file){
        int[] buffer = new int[file.getFileSize()*512];
        int b2s = file.getStartBlock();
        int bcount = 0;
        // Takes blocks in ascending order from the start block rather than following the block
        // numbers stored in FAT. Entries equal to 0xFFFC are skipped, every other block is copied,
        // and the block marked 0xFFFA is copied last. With the synthesised FAT and start 0, a
        // two-block game copies blocks 0 and 1.
        for(int i = b2s*2; i < 512; i += 2){

            int tmp = FAT[i] | FAT[i+1] << 8;
            if(tmp != 0xfffc) {
                // This local array shadows the data field.
                int[] data = new int[512];
                readBlock(b2s, data);

                for (int k = 0; k < 512; k++) {
                    buffer[k + 512*bcount] = data[k];
                }
                bcount++;

                if(tmp == 0xfffa) break;
            }

            b2s++;
        }
        return buffer;
    }
}
