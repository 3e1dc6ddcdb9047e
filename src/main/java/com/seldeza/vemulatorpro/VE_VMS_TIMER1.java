package com.seldeza.vemulatorpro;

/**
 * Counts one per call with no prescaler. VE_VMS_RAM.readByte returns TRL and TRH for reads of T1LR
 * and T1HR.
 */
class VE_VMS_TIMER1 {

	// 8-bit Timers.
	static int TRL, TRH, TRLStarted, TRHStarted;

	static void init() {
		TRLStarted = 0; TRHStarted = 0;
	}

	static void runTimer() {
		int TMOD_RAW = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1CNT);
		boolean TRLEnabled = (TMOD_RAW & 0x40) != 0;
		boolean TRHEnabled = (TMOD_RAW & 0x80) != 0;
		boolean TRHSynced = ((TMOD_RAW & 0x20) != 0);

		if(TRLEnabled) {
			// The first call after enabling loads the count from the reload register and hands it
			// to the audio side.
			if(TRLStarted == 0) {
				// Update count register from the reload register at start up.
				TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1LR);
				VE_VMS_AUDIO.setT1(TRL);
				TRLStarted++;
			}
			TRL++;
		} else {
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1LR);
			if(TRLStarted > 0) { TRLStarted = 0; }
		}

		// Audio runs only while the low counter is enabled and not chained to the high one.
		VE_VMS_AUDIO.setEnabled((TRLEnabled & !TRHSynced));

		if(TRHEnabled) {
			if(TRHStarted == 0) { TRHStarted++; }
			// Synchronisation to Timer HL.
			if(!TRHSynced) { TRH++; }
		} else {
			TRH = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1HR);
			if(TRHStarted > 0) { TRHStarted = 0; }
		}

		// Check for Timer Overrun/Rollover.
		if(TRL > 255 && !TRHSynced) {
			// TRL rolled over from 0xff to 0x00.
			TMOD_RAW |= 0x02;
			if((TMOD_RAW & 0x01) != 0) { VE_VMS_INTERRUPTS.setT1HLOV(); }
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1LR);
		} else if(TRL > 255 && TRHSynced) {
			TRH +=1;
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1LR);
		}
		// Bit 3 is the high overflow flag and bit 2 enables it. Both overflows raise the same
		// T1HLOV flag.
		if(TRH > 255 && !TRHSynced) {
			// TRH rolled over from 0xff to 0x00.
			TMOD_RAW |= 0x08;
			if((TMOD_RAW & 0x04) != 0) { VE_VMS_INTERRUPTS.setT1HLOV(); }
			TRH = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1HR);
		} else if(TRH > 255 && TRHSynced) {
			TMOD_RAW |= 0x02; TMOD_RAW |= 0x08;
			if((TMOD_RAW & 0x04) != 0) { VE_VMS_INTERRUPTS.setT1HLOV(); }
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1LR);
			TRH = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T1HR);
		}

		// Registers Refresh.
		VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.T1CNT, TMOD_RAW);
	}

}
