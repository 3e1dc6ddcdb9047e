/*
 * Advances a base-timer count by 32768 / VE_VMS_CPU.frequency on each runTimer call. As the count
 * crosses thresholds, it sets flag bits in the BTCR register and raises INT3 when the matching
 * enable bit is set. The two multipliers remember the next threshold to cross, and they reset with
 * the count.
 */
package com.seldeza.vemulatorpro;

class VE_VMS_BASETIMER {
    static double BTR;
    private static int subcycle1_multiplier = 1; /* BT / 32 or BT/ 128 or BT / 512 or BT / 2048 */
    private static int subcycle2_multiplier = 1; /* times 64 */

    static void init() {
        BTR = 0;
    }

    public static void runTimer() {
        int BTCR = VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.BTCR);
        boolean BTCR_TME = ((BTCR & 0x40) != 0), BTCR_TMST0 = (BTCR & 1) != 0, BTCR_TMST1 = (BTCR & 4) != 0;
        // Bits 5 and 4 become a value from 0 to 3: BTCR 0x30 gives 3, which selects 2048.
        int BT1 = ((BTCR & 0x20) >>> 4) | ((BTCR & 0x10) >>> 4);
        double BTPS=2048; /* prescaler for the first interrupt */
        switch (BT1) {
            case 0:
                BTPS = 32;
                break;
            case 1:
                BTPS = 128;
                break;
            case 2:
                BTPS = 512;
                break;
            case 3:
                BTPS = 2048;
                break;
        }

        if (BTCR_TME) { /*TME is set*/
            BTR += 32768.0 / VE_VMS_CPU.frequency;

            // Fires at BTPS, 2 * BTPS, 3 * BTPS and so on: with BTPS 32, bit 0x08 is set as BTR
            // passes 32, 64 and 96.
            if ((BTR / (BTPS * subcycle1_multiplier)) >= 1.0) {
                BTCR = BTCR | 0x08;
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.BTCR, BTCR);
                if (BTCR_TMST1)
                    VE_VMS_INTERRUPTS.setINT3();
                subcycle1_multiplier++;
            }

            // Bit 1 is set when BTR reaches 16384, or, while BTCR bit 7 is set, at every multiple
            // of 64.
            if (((BTR / 16384) >= 1.0) || (((BTR / (64 * subcycle2_multiplier)) >= 1.0) && ((BTCR & 0x80) != 0))) {
                VE_VMS_RAM.writeByte_RAW(VE_VMS_RAM.BTCR, BTCR | 0x02);
                if (BTCR_TMST0)
                    VE_VMS_INTERRUPTS.setINT3();
                // Reaching 16384 restarts the whole cycle from zero, so the check below then finds
                // BTR 0.
                if ((BTR / 16384) >= 1.0) {
                    subcycle1_multiplier = 1;
                    subcycle2_multiplier = 1;
                    BTR = 0; //reset BT counter
                }
                if ((BTR / (64 * subcycle2_multiplier)) >= 1.0)
                    subcycle2_multiplier++;
            }
        }
        else //Timer stopped
        {
            BTR = 0; //reset BTR
            subcycle1_multiplier = 1;
            subcycle2_multiplier = 1;
        }
    }
}
