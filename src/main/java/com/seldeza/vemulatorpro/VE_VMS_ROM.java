/*
 * Emulated 1,048,576-entry ROM; init must run first because data starts null. loadData
 * sign-extends each byte, so 0xF0 is stored as -16, and readByte masks it back to 240.
 */
package com.seldeza.vemulatorpro;

class VE_VMS_ROM {

	private static int[] data;

	static void init() {
		data = new int[1048576];
	}

	static synchronized int readByte(int address) {
		return data[address] & 0xff;
	}

	static synchronized void writeByte(int address, int byteValue) {
		data[address] = byteValue & 0xff;
	}

	static synchronized void loadData(byte[] romData, int romLength) {
		for(int i = 0; i < romLength; i++) {
			data[i] = romData[i];
		}
	}

	static synchronized void loadData(byte[] romData) {
		for(int i = 0; i < 1048576; i++) {
			data[i] = romData[i];
		}
	}

	// Get the byte data.
	static synchronized int[] getData() {
		return data;
	}

}
