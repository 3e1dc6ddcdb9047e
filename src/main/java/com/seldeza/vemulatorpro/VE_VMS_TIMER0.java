/*
 * Steps timer 0 once per call. Each enabled counter advances by 1/(256 − T0PRR); for example a
 * prescaler of 0xFE gives 0.5 per call. When a count reaches 256 it reloads from T0LR or T0HR,
 * sets an overflow flag in T0CNT and, if enabled, raises INT2 or T0HOV. The whole counts are then
 * written to T0L, T0H and T0CNT.
 */
package com.seldeza.vemulatorpro;

class VE_VMS_TIMER0 {

	static double TRL = 0, TRH = 0;
	static int TRLStarted, TRHStarted;

	static void init() {
		TRLStarted = 0; TRHStarted = 0;
		TRL = 0; TRH = 0;
	}

	static void runTimer() {
		int TMOD = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0CNT);
		boolean TRLEnabled = (TMOD & 0x40) != 0;
		boolean TRHEnabled = (TMOD & 0x80) != 0;
		// With bit 0x20 set the two counters act as one 16-bit timer: the high counter advances
		// only when the low one rolls over, and a high overflow sets both flags 0x02 and 0x08.
		boolean TRHSynced = ((TMOD & 0x20) != 0);
		int T0PRR = 256 - VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0PRR);

		// Timer Functionality
		if(TRLEnabled) {
			if(TRLStarted == 0) { TRLStarted++; }
			TRL += 1.0 / T0PRR;
		} else {
			// While the timer is disabled, the counter is held at its reload value.
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0LR);
			TRLStarted = 0;
		}
		if(TRHEnabled) {
			// Synchronization to Timer LL.
			if(!TRHSynced) {
				if(TRHStarted == 0) { TRHStarted++; }
				TRH += 1.0 / T0PRR;
			}
		} else {
			TRH = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0HR);
			TRHStarted = 0;
		}
		// Check for Timer Overrun/Rollover.
		if(TRL >= 256 && !TRHSynced) {
			// TRL rolled over from 0xff to 0x00.
			TMOD |= 0x02;
			if((TMOD & 0x01) != 0) { VE_VMS_INTERRUPTS.setINT2(); }
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0LR);
		} else if(TRL >= 256 && TRHSynced) {
			TRH +=1;
			TRL = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0LR);
		}
		if(TRH >= 256 && !TRHSynced) {
			// TRH rolled over from 0xff to 0x00.
			TMOD |= 0x08;
			if((TMOD & 0x04) != 0) { VE_VMS_INTERRUPTS.setT0HOV(); }
			TRH = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0HR);
		} else if(TRH >= 256 && TRHSynced) {
			TMOD |= 0x02; TMOD |= 0x08;
			if((TMOD & 0x04) != 0) { VE_VMS_INTERRUPTS.setT0HOV(); }
			TRH = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.T0HR);
		}
		// Registers Refresh
		VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.T0L, (int)Math.floor(TRL));
		VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.T0H, (int)Math.floor(TRH));
		VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.T0CNT, TMOD);
	}

}
