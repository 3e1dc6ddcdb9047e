/*
 * Keeps one pending flag per interrupt source as a static byte that is 0 or 1, which other classes
 * set and read. The timers raise INT2, T0HOV and T1HLOV through the setters. Each setter, clearer
 * and getter is static synchronized, so each single access holds the class lock. A caller that
 * reads a flag and then clears it makes two separate calls, each taking the lock on its own. init
 * sets P3_Taken to true and clears all eleven flags.
 */
package com.seldeza.vemulatorpro;

class VE_VMS_INTERRUPTS {

	/**
	 * Each flag is 0 when not pending and 1 when pending; only the private set and clear methods
	 * below change them.
	 */
	private static byte Reset = 0;
	private static byte INT0 = 0;
	private static byte INT1 = 0;
	private static byte INT2 = 0;
	private static byte INT3 = 0;
	private static byte T0HOV = 0;
	private static byte T1HLOV = 0;
	private static byte SIO0 = 0;
	private static byte SIO1 = 0;
	private static byte RFB = 0;
	private static byte P3 = 0;

	/**
	 * Volatile rather than guarded by the class lock, so a write is seen by other threads without
	 * going through a synchronized method.
	 */
	static volatile boolean P3_Taken;

	static void init() {
		P3_Taken = true;
		clearINT0();
		clearINT1();
		clearINT2();
		clearINT3();
		clearP3();
		clearReset();
		clearRFB();
		clearSIO0();
		clearSIO1();
		clearT0HOV();
		clearT1HLOV();
	}

	static synchronized void setReset() {
		Reset = 1;
	}

	static synchronized void clearReset() {
		Reset = 0;
	}

	static synchronized void setINT0() {
		INT0 = 1;
	}

	static synchronized void clearINT0() {
		INT0 = 0;
	}

	static synchronized void setINT1() {
		INT1 = 1;
	}

	static synchronized void clearINT1() {
		INT1 = 0;
	}

	static synchronized void setINT2() {
		INT2 = 1;
	}

	static synchronized void clearINT2() {
		INT2 = 0;
	}

	static synchronized void setINT3() {
		INT3 = 1;
	}

	static synchronized void clearINT3() {
		INT3 = 0;
	}

	static synchronized void setT0HOV() {
		T0HOV = 1;
	}

	static synchronized void clearT0HOV() {
		T0HOV = 0;
	}

	static synchronized void setT1HLOV() {
		T1HLOV = 1;
	}

	static synchronized void clearT1HLOV() {
		T1HLOV = 0;
	}

	static synchronized void setSIO0() {
		SIO0 = 1;
	}

	static synchronized void clearSIO0() {
		SIO0 = 0;
	}

	static synchronized void setSIO1() {
		SIO1 = 1;
	}

	static synchronized void clearSIO1() {
		SIO1 = 0;
	}

	static synchronized void setRFB() {
		RFB = 1;
	}

	static synchronized void clearRFB() {
		RFB = 0;
	}

	static synchronized void setP3() {
		P3 = 1;
	}

	static synchronized void clearP3() {
		P3 = 0;
	}

	static synchronized byte getReset() {
		return Reset;
	}

	static synchronized byte getINT0() {
		return INT0;
	}

	static synchronized byte getINT1() {
		return INT1;
	}

	static synchronized byte getINT2() {
		return INT2;
	}

	static synchronized byte getINT3() {
		return INT3;
	}

	static synchronized byte getT0HOV() {
		return T0HOV;
	}

	static synchronized byte getT1HLOV() {
		return T1HLOV;
	}

	static synchronized byte getSIO0() {
		return SIO0;
	}

	static synchronized byte getSIO1() {
		return SIO1;
	}

	static synchronized byte getRFB() {
		return RFB;
	}

	static synchronized byte getP3() {
		return P3;
	}

}
