package com.seldeza.vemulatorpro;

class BitwiseMath {

    public BitwiseMath() {
    }

    /**
     * Ripple-carry add of two bytes. The incoming carry should be 0 or 1. Returns {result, flags}:
     * bit 0 is the carry out of bit 7, bit 1 the carry out of bit 3, and bit 2 overflow. Example:
     * 0x7F + 0x01 with carry 0 gives {0x80, 0x6}.
     */
    static int[] add8(int operand1, int operand2, int carry) {
        operand1 &= 0xff;
        operand2 &= 0xff;

        int result = 0;
        int flags = 0;
        int carry6 = 0;
        int carry7 = 0;

        for (int i = 0; i < 8; ++i) {
            int mask = 1 << i & 0xff;

            int a = (operand1 & mask) >>> i & 0xff;

            int b = (mask & operand2) >>> i & 0xff;

            int aXorB = (a ^ b) & 0xff;

            // The sum bit is a XOR b XOR the carry coming into this bit. It is taken before the
            // carry is updated for the next bit.
            result |= ((carry ^ aXorB) << i & 0xff);

            // Set new carry
            carry = ((carry & aXorB & 0xff) | (b & a & 0xff)) & 0xff;

            if (carry != 0x0 && i == 3)
                flags |= 0x2;

            // Track carry for bits 6 and 7 to determine overflow
            if (i == 6)
                carry6 = carry & 1;
            else if (i == 7)
                carry7 = carry & 1;
        }
        if ((carry & 1) == 1)
            flags |= 0x1;

        // Overflow is set when the carry into bit 7 differs from the carry out of it, which is the
        // signed-overflow rule.
        if (carry6 != carry7)
            flags |= 0x4;

        result &= 0xff;
        flags &= 0xff;

        return new int[]{result, flags};
    }

    /**
     * Subtracts operand2 and a borrow bit by adding the one's complement of operand2 with the
     * inverted borrow as the carry. Example: 0x00 - 0x01 with borrow 0 gives 0xFF and flags 0x3
     * (borrow and half-borrow, no overflow).
     */
    static int[] sub8(int operand1, int operand2, int carry) {
        operand1 &= 0xff;
        operand2 = ((operand2 & 0xff) ^ 0xff) & 0xff;
        // Borrow 0 becomes carry 1. Only bit 0 is kept, so any odd value counts as a borrow.
        carry = (carry ^ 0xff) & 0x1;

        int result = 0;
        int flags = 0;
        int carry6 = 0;
        int carry7 = 0;

        for (int i = 0; i < 8; ++i) {
            int mask = 1 << i & 0xff;

            int a = (operand1 & mask) >>> i & 0xff;

            int b = (mask & operand2) >>> i & 0xff;

            int aXorB = (a ^ b) & 0xff;

            result |= ((carry ^ aXorB) << i & 0xff);

            // Set new carry
            carry = ((carry & aXorB & 0xff) | (b & a & 0xff)) & 0xff;

            // No carry out of bit 3 means a borrow from bit 4, so the half flag has the opposite
            // sense to add8.
            if (carry == 0x0 && i == 3)
                flags |= 0x2;

            // Track carry for bits 6 and 7 to determine overflow
            if (i == 6)
                carry6 = carry & 1;
            else if (i == 7)
                carry7 = carry & 1;
        }
        // A carry out of bit 7 means no borrow, so it is inverted before setting bit 0.
        if (((carry ^ 0xff) & 0x1) == 1)
            flags |= 0x1;

        if (carry6 != carry7)
            flags |= 0x4;

        result &= 0xff;
        flags &= 0xff;

        return new int[]{result, flags};
    }

    static int[] sub8_old(int operand1, int operand2) {
        operand1 &= 0xff;
        operand2 &= 0xff;

        int operand1MSBSet = operand1 & 0x80 & 0xff;
        int operand2MSBSet = operand2 & 0x80 & 0xff;

        int result = 0;
        int flags = 0;
        int borrow = 0;

        for (int i = 0; i < 8; ++i) {

            int mask = 1 << i & 0xff;

            int a = ((operand1 & mask) >> i) & 0xff;

            int b = ((mask & operand2) >> i) & 0xff;

            int aXorB = (a ^ b) & 0xff;

            result |= ((borrow ^ aXorB) << i & 0xff);

            // Set new borrow
            borrow = ((borrow & (~aXorB & 0xf) & 0xff) | (b & (~a & 0xf) & 0xff)) & 0xff;

            if (borrow != 0x0 && i == 1)
                flags |= 0x2;
        }
        if (borrow == 0x1)
            flags |= 0x1;

        // Set Overflow
        // If both operand MSBs are equal and the result MSB is not equal to either of the operands, overflow.
        if (operand1MSBSet == operand2MSBSet && operand1MSBSet != (result & 0x80 & 0xff))
            flags |= 0x4;

        result &= 0xff;
        flags &= 0xff;

        return new int[]{result, flags};
    }

    /**
     * Only values below -127 are passed to comp8. Everything else is returned unchanged.
     */
    static int toSigned8(int operand1) {
        if (operand1 < -127)
            return comp8(operand1);
        else
            return operand1;
    }

    /**
     * Puts each decimal digit of the input in its own nibble, lowest digit lowest. Example: 42
     * becomes 0x42. A negative input puts '-' through Integer.valueOf, which throws
     * NumberFormatException.
     */
    static int int2BCD(int toConvert) {
        int bcdLength = Integer.toString(toConvert).length();

        int result = 0;
        for (int i = 0; i < bcdLength; ++i) {
            result |= ((Integer.valueOf(String.valueOf(Integer.toString(toConvert).charAt(bcdLength - 1 - i))) & 0xf) << (i * 4));
        }

        return result;
    }

    /**
     * Reads only the low byte as two BCD digits, so 0x42 gives 42. Nibbles above 9 are not
     * checked: 0x1A gives 20.
     */
    static int BCD2int(int toConvert) {
        return ((toConvert & 0xf0) >> 4) * 10 + (toConvert & 0xf);
    }

    /**
     * Two's-complement negation kept within one byte. Example: 0x01 gives 0xFF, and 0x00 stays
     * 0x00.
     */
    private static int comp8(int toComplement) {
        return ((~toComplement & 0xff) + 1) & 0xff;
    }

}
