package com.seldeza.vemulatorpro;

class VE_VMS_RAM {

	/**
	 * Register addresses are direct indexes into data.
	 */
	static final int PSW = 0x101, ACC = 0x100, B = 0x102, C = 0x103;

	static final int TRL = 0x104, TRH = 0x105, SP = 0x106, PCON = 0x107, IE = 0x108, IP = 0x109;
	static final int EXT = 0x10D, OCR = 0x10E;
	static final int T0PRR = 0x111, T0CNT = 0x110, T0LR = 0x113, T0L = 0x112, T0HR = 0x115, T0H = 0x114;
	static final int T1CNT = 0x118, T1LR = 0x11B, T1LC = 0x11A, T1HR = 0x11D, T1HC = 0x11C;
	static final int SCON0 = 0x130, SBUF0 = 0x131, SBR = 0x132;
	static final int SCON1 = 0x134, SBUF1 = 0x135;
	static final int MCR = 0x120, BTCR = 0x17F, ISL = 0x15F, TDR = 0x124;
	static final int CNR = 0x123, STAD = 0x122;
	static final int I01CR = 0x15D, I23CR = 0x15E;
	static final int XBNK = 0x125, VCCR = 0x127;
	static final int P1 = 0x144, P1DDR = 0x145, P1FCR = 0x146, P3 = 0x14C;
	static final int P3DDR = 0x14D, P3INT = 0x14E, P7 = 0x15C;
	static final int VSEL = 0x163, VRMAD1 = 0x164, VRMAD2 = 0x165, VTRBF = 0x166;

	static final int XRAM = 0x180;

	static int[] data, wram;
	static int[] xram0, xram1, xram2;

	static int T1LC_Temp, T1HC_Temp;
	static int OCR_backup = -1;

	static void init() {
		data = new int[1024];
		wram = new int[512];
		// The XRAM window 0x180..0x1FB covers 124 addresses, indexes 0..123 of each bank.
		xram0 = new int[127];
		xram1 = new int[127];
		xram2 = new int[127];

		T1LC_Temp = 0; T1HC_Temp = 0;
	}

	static int readByte(int address) {
		// STAD shifts the XRAM window by STAD*2; for 64..127 the shift is reduced by 128. For
		// example, STAD 70 gives 140 - 128 = 12, so 0x18C maps to index 0 of bank 1.
		int stad = data[STAD] & 0xff, baseSTAD = stad * 2;
		if(stad >= 64 && stad < 128) { baseSTAD = baseSTAD - 128; }

		if(address < 0x100) { // Lower 256 bytes of internal RAM.
			// Check if bank 0 or bank 1 is being accessed.
			if(((data[PSW] & 2) >>> 1 & 1) == 1) { // Bank 1 ($200 - $2FF).
				address = address + 0x200;
			} // Else bank 0 ($100 - $1FF).
		} else if(address >= (XRAM + baseSTAD) && address <= (0x1fb + baseSTAD)) { // XRAM ($180-$1fb + (STAD * 2)).
			int xbnk = data[XBNK] & 0xff;
			if(stad >= 64 && stad < 128) { xbnk = 1; } // STAD values from 64 to 127 fix the bank to 1.
			switch(xbnk & 0xff) {
			case 0:
				return xram0[(address - baseSTAD) - XRAM] & 0xff;
			case 1:
				return xram1[(address - baseSTAD) - XRAM] & 0xff;
			case 2:
				return xram2[(address - baseSTAD) - XRAM] & 0xff;
			default:
				return xram0[(address - baseSTAD) - XRAM] & 0xff;
			}
		}
		// With VSEL bit 4 set, the address is incremented before the access and wraps modulo 512, so
		// 511 + 1 becomes 0.
		if(address == VTRBF) { // WRAM ($166).
			int vsel = data[VSEL] & 0xff, vrm = (data[VRMAD1] | (data[VRMAD2] << 8)) & 0x1ff;
			if((vsel & 0x10) != 0) {
				vrm = (vrm + 1) % 512;
				// VRMAD2 keeps only bit 8 of the address.
				data[VRMAD1] = (vrm & 0xff); data[VRMAD2] = (((vrm >>> 8) & 1) & 0xff); // Lower 8 bits, and the higher 8 bits.
			}
			return wram[vrm] & 0xff;
		}

		// Reads of the timer 1 reload registers return the current timer 1 counts.
		if(address == T1LR || address == T1HR) {
			// Because of this, reload values can only be read back through readByte_RAW.
			if(address == T1LR) { return (VE_VMS_TIMER1.TRL & 0xff); }
			else { return (VE_VMS_TIMER1.TRH & 0xff); }
		}

		return data[address] & 0xff;
	}

	/**
	 * Skips bank remapping, XRAM, VTRBF and timer redirection.
	 */
	static int readByte_RAW(int address) {
		return data[address] & 0xff;
	}

	// XRAM 0-2 access for the GPU (screen) handler.
	static int readByteXRAM(int address, int pageNum) {
		switch(pageNum) {
			// LCD screen data bytes; screen half #0 (top half).
			case 0:
				return xram0[address] & 0xff;
			// LCD screen data bytes; screen half #1 (bottom half).
			case 1:
				return xram1[address] & 0xff;
			// System I/O bits (such as icon displays).
			case 2:
				return xram2[address] & 0xff;
			default:
				return xram0[address] & 0xff;
		}
	}

	static void writeByte(int address, int byteValue) {
		int stad = data[STAD] & 0xff, baseSTAD = stad * 2;
		if(stad >= 64 && stad < 128) { baseSTAD = baseSTAD - 128; }

		if(address < 0x100) { // Lower 256 bytes of internal RAM.
			// Check if bank 0 or bank 1 is being accessed.
			if(((data[PSW] & 2) >>> 1 & 1) == 1) { // Bank 1 ($200 - $2FF).
				address = address + 0x200;
			} // Else bank 0 ($100 - $1FF).
		} else if(address >= (XRAM + baseSTAD) && address <= (0x1fb + baseSTAD)) { // XRAM ($180-$1fb + (STAD * 2)).
			// VCCR bit 6 drops XRAM writes; reads are unaffected.
			if((data[VCCR] & 0x40) != 0) { return; } // LCD data writes ignored.
			int xbnk = data[XBNK] & 0xff;
			if(stad >= 64 && stad < 128) { xbnk = 1; } // STAD values from 64 to 127 fix the bank to 1.
			switch(xbnk & 0xff) {
			case 0:
				xram0[(address - baseSTAD) - XRAM] = byteValue & 0xff;
				return;
			case 1:
				xram1[(address - baseSTAD) - XRAM] = byteValue & 0xff;
				return;
			case 2:
				xram2[(address - baseSTAD) - XRAM] = byteValue & 0xff;
				return;
			default:
				xram0[(address - baseSTAD) - XRAM] = byteValue & 0xff;
				return;
			}
		}

		if(address == VTRBF) { // WRAM ($166).
			int vsel = data[VSEL] & 0xff, vrm = (data[VRMAD1] | (data[VRMAD2] << 8)) & 0x1ff;
			if((vsel & 0x10) != 0) {
				vrm = (vrm + 1) % 512;
				data[VRMAD1] = (vrm & 0xff); data[VRMAD2] = (((vrm >>> 8) & 1) & 0xff); // Lower 8 bits, and the higher 8 bits.
			}
			wram[vrm] = byteValue & 0xff;
			return;
		}

		// Writes to the timer 1 count registers are kept in temporary values.
		if(address == T1LC || address == T1HC) {
			// These values are held here and not copied into data by this method.
			if(address == T1LC) { T1LC_Temp = byteValue & 0xff; }
			else { T1HC_Temp = byteValue & 0xff; }
			return;
		}

		data[address] = byteValue & 0xff;
	}

	/**
	 * Skips all remapping and the VCCR write check.
	 */
	static void writeByte_RAW(int address, int byteValue) {
		data[address] = byteValue & 0xff;
	}

	// Handy dandy stack routines as well.
	static void stackPush(int value) {
		data[SP] += 1;
		data[data[SP]] = value & 0xff;
	}

	static int stackPop() {
		data[SP] -= 1;
		return data[data[SP] + 1] & 0xff;
	}

	/**
	 * Returns the live array, so writes through it change RAM.
	 */
	static int[] getData() {
		return data;
	}

}
