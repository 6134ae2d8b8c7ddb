/*
 * Turns an encoded string back into text by XORing each character with a keystream from a 128-bit
 * block cipher built the same way as AES. initTables builds the S-box, the four round tables and
 * 44 round-key words once, on the first call to clear. It stores them in the shared tables array,
 * then has findCallerFrame pick the stack depth whose class and method name identify the caller.
 * Each clear call seeds the cipher state from the hash of the frame at that depth, so the same
 * input decodes differently when called from a different method.
 */
package com.dorbefen.locationmanager.data.database;

public class Strings
{
    /**
     * Slots: 0 is the S-box, 1 to 4 are the round tables te0 to te3, 5 is the round keys, 6 is the
     * four-word seed, and 7 is the boxed stack-frame index that findCallerFrame writes.
     */
    private static Object[] tables;

    /**
     * Passes each of the four bytes of word through the S-box and packs the results in the same
     * byte positions. The top byte is shifted last, so its sign extension falls off the 32-bit
     * int.
     */
    private static final int subWord(final byte[] sbox, final int word) {
        int retry = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            int index = word & 0xFF;
            try {
                int low = sbox[index] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16;
                result = sbox[word >> 24 & 0xFF] << 24 | low;
                return result;
            } catch (Exception ex) {}
        }
        while (retry == 0) {
            retry = 2;
            int index = word & 0x7F;
            try {
                return sbox[index] >> 8;
            } catch (Exception ex) {}
        }
        return result;
    }

    // Stores the index of the stack frame whose class and method name hash matches.
    private static final void findCallerFrame() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int i = 1; i < length; i++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    appendFrame: {
                        StringBuilder frameName;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    tables[7] = 4;
                                    break appendFrame;
                                }
                                try {
                                    frameName = builder.append(stackTrace[i].getClassName())
                                            .append(stackTrace[i].getMethodName());
                                    break;
                                } catch (Exception ex) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable ex) {
                            if (builder.toString().hashCode() != 1004410265) {
                                throw ex;
                            }
                            tables[7] = i;
                            return;
                        }
                        if (frameName.toString().hashCode() == 1004410265) {
                            tables[7] = i;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1004410265) {
                        tables[7] = i;
                        return;
                    }
                }
            } catch (Exception ex) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    /**
     * With a negative distance, Java's int shift uses only the low five bits, so -8 acts as 24.
     * This makes it a true 32-bit rotation. For example, rotating 0x11223344 right by 8 gives
     * 0x44112233.
     */
    private static final int rotateRight(final int value, final int distance) {
        final int mixed = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    /**
     * Builds a fresh cipher state on each call from the caller hash XORed with the four seed
     * words. Every eighth character it encrypts that state in place, and the 16-bit halves of the
     * new state give the next eight characters' XOR masks. Each block encrypts the previous
     * output. XOR is its own inverse, so running the same text through twice from the same caller
     * restores it.
     */
    static final String clear(String s) {
        if (tables == null) {
            initTables();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame index was fixed by findCallerFrame inside initTables. This call reads the
        // frame at that same depth of its own stack.
        final int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        final int[] seed = (int[]) tables[6];
        int state0 = callerHash ^ seed[0];
        int state1 = callerHash ^ seed[1];
        int state2 = callerHash ^ seed[2];
        int state3 = callerHash ^ seed[3];
        final int[] roundKeys = (int[]) tables[5];
        final int[] te0 = (int[]) tables[1];
        final int[] te1 = (int[]) tables[2];
        final int[] te2 = (int[]) tables[3];
        final int[] te3 = (int[]) tables[4];
        final byte[] sbox = (byte[]) tables[0];
        final char[] chars = s.toCharArray();
        decrypt:
        for (int attempt = 0; attempt == 0; attempt = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception ex) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break decrypt;
                    }
                    // A new keystream block every 8 characters
                    if (index % 8 == 0) {
                        // Initial key whitening with round keys 0 to 3.
                        int x0 = state0 ^ roundKeys[0];
                        int x1 = state1 ^ roundKeys[1];
                        int x2 = state2 ^ roundKeys[2];
                        int x3 = roundKeys[3] ^ state3;
                        int round;
                        // Each pass runs two table rounds, advancing round by 4 inside the body
                        // and by 4 in the header. Passes start at 4, 12, 20 and 28, giving eight
                        // rounds. The loop leaves round at 36 for the ninth table round below.
                        for (round = 4; round < 36; round += 4) {
                            int y0 = te0[x0 & 0xFF] ^ te1[x1 >> 8 & 0xFF] ^ te2[x2 >> 16 & 0xFF] ^ te3[x3 >>> 24]
                                    ^ roundKeys[round];
                            int y1 = te0[x1 & 0xFF] ^ te1[x2 >> 8 & 0xFF] ^ te2[x3 >> 16 & 0xFF] ^ te3[x0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int y2 = te0[x2 & 0xFF] ^ te1[x3 >> 8 & 0xFF] ^ te2[x0 >> 16 & 0xFF] ^ te3[x1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int y3 = te0[x3 & 0xFF] ^ te1[x0 >> 8 & 0xFF] ^ te2[x1 >> 16 & 0xFF] ^ te3[x2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            x0 = te0[y0 & 0xFF] ^ te1[y1 >> 8 & 0xFF] ^ te2[y2 >> 16 & 0xFF] ^ te3[y3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = te0[y1 & 0xFF] ^ te1[y2 >> 8 & 0xFF] ^ te2[y3 >> 16 & 0xFF] ^ te3[y0 >>> 24];
                            x1 = roundKeys[round + 1] ^ mixed;
                            x2 = te0[y2 & 0xFF] ^ te1[y3 >> 8 & 0xFF] ^ te2[y0 >> 16 & 0xFF] ^ te3[y1 >>> 24]
                                    ^ roundKeys[round + 2];
                            x3 = te0[y3 & 0xFF] ^ te1[y0 >> 8 & 0xFF] ^ te2[y1 >> 16 & 0xFF] ^ te3[y2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int y0 = te0[x0 & 0xFF] ^ te1[x1 >> 8 & 0xFF] ^ te2[x2 >> 16 & 0xFF] ^ te3[x3 >>> 24]
                                ^ roundKeys[round];
                        int y1 = te0[x1 & 0xFF] ^ te1[x2 >> 8 & 0xFF] ^ te2[x3 >> 16 & 0xFF] ^ te3[x0 >>> 24]
                                ^ roundKeys[round + 1];
                        int y2 = te0[x2 & 0xFF] ^ te1[x3 >> 8 & 0xFF] ^ te2[x0 >> 16 & 0xFF] ^ te3[x1 >>> 24]
                                ^ roundKeys[round + 2];
                        int y3 = te0[x3 & 0xFF] ^ te1[x0 >> 8 & 0xFF] ^ te2[x1 >> 16 & 0xFF] ^ te3[x2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The final round uses the plain S-box with no column mixing, keyed by
                        // words 40 to 43, the last four of the 44.
                        int last = round + 4;
                        int w0 = sbox[y0 & 0xFF] & 0xFF ^ (sbox[y1 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[y2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y3 >>> 24] << 24;
                        state0 = roundKeys[last + 0] ^ w0;
                        int w1 = sbox[y1 & 0xFF] & 0xFF ^ (sbox[y2 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[y3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y0 >>> 24] << 24;
                        state1 = roundKeys[last + 1] ^ w1;
                        int w2 = sbox[y2 & 0xFF] & 0xFF ^ (sbox[y3 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[y0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y1 >>> 24] << 24;
                        state2 = roundKeys[last + 2] ^ w2;
                        int w3 = sbox[y3 & 0xFF] & 0xFF ^ (sbox[y0 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[y1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y2 >>> 24] << 24;
                        state3 = roundKeys[last + 3] ^ w3;
                    }
                    step = 0;
                } catch (Exception ex) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even positions take the high 16 bits of a state word and odd
                            // positions the low 16 bits, where the char cast drops the rest. For
                            // example, index 9 gives 9 % 8 = 1, so it uses the low half of state0
                            // from the second block.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= state0;
                                    break;
                                case 2:
                                    chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= state1;
                                    break;
                                case 4:
                                    chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= state2;
                                    break;
                                case 6:
                                    chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                    try {
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * Builds all tables in order: the field arithmetic, the S-box, the round tables, the round
     * constants, the key and its expansion. It publishes them to tables only once they are
     * complete, and calls findCallerFrame last because that writes into the published array.
     */
    private static final void initTables() {
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] rcon = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Multiplies by 3 in GF(2^8), with 283 reducing bit 8. So powers[i] = 3^i, and each
            // nonzero byte appears once for i from 0 to 254.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse in the field, so its entry is set directly. The loop below fills the
        // other 255 entries.
        sbox[0] = 99;
        int built = 0;
        while (true) {
            if (built == 0) {
                built = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // Because 3^255 = 1, powers[255 - i] is the multiplicative inverse of
                        // powers[i].
                        int inverse = powers[255 - i];
                        // Doubling the byte into 16 bits lets the right shifts by 4, 5, 6 and 7
                        // act as 8-bit rotations. The byte cast keeps only the low 8 bits of the
                        // affine result.
                        int spread = inverse | inverse << 8;
                        sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int entry = sbox[i] & 0xFF;
                        int doubled = entry << 1 ^ (entry >>> 7) * 283;
                        // Packs 2·s, s, s and 3·s into bytes 0 to 3, low to high, where entry ^
                        // doubled is 3·s. te1 to te3 are this column rotated left by 8, 16 and 24
                        // bits, since >>> -8 shifts by 24.
                        int column = (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16) ^ doubled) & ~0;
                        te0[i] = column;
                        te1[i] = column << 8 | column >>> -8;
                        te2[i] = column << 16 | column >>> -16;
                        te3[i] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = roundConstant;
                        // Doubles in GF(2^8), reducing with 283 on overflow. Only rcon[0] to
                        // rcon[9] are read, for key-expansion slots 4 to 40.
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
            final byte[] key = new byte[16];
            int keyStep = 0;
            while (true) {
                if (keyStep == 0) {
                    keyStep++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception ex) {
                        continue;
                    } catch (Throwable ex) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw ex;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // Key expansion into 44 round-key words
                final int[] roundKeys = new int[44];
                int expandStep = 0;
                expand: while (expandStep == 0) {
                    expandStep += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int loadStep = 0;
                        while (true) {
                            if (loadStep == 0) {
                                loadStep += 3;
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Loads the 16 key bytes four at a time into words 0 to 3,
                                        // least significant byte first.
                                        roundKeys[slot] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8
                                                | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception ex) {
                                        continue;
                                    }
                                }
                            }
                            int slot = 4;
                            while (slot < 44) {
                                // For slots 4 to 43 this works out to slot - 1. The same form
                                // below works out to slot and slot - 4.
                                int previous = (slot - 1 >> 2) * 4 + (slot - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    if (slot % 4 == 0) {
                                        // Every fourth word is rotated so its lowest byte moves to
                                        // the top, passed through subWord, and XORed with the
                                        // round constant. For example, slot 4 uses rcon[0] = 1,
                                        // and slot 40 uses rcon[9].
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[slot / 4 - 1];
                                    }
                                    roundKeys[(slot >> 2) * 4 + (slot & 3)] = temp ^ roundKeys[(slot - 4 >> 2) * 4 + (slot - 4 & 3)];
                                    slot++;
                                } catch (Exception ex) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                final int[] seed = {};
                // Filled completely before being assigned to tables, so clear never sees a partly
                // built set. Slot 7 stays empty until findCallerFrame runs.
                final Object[] built_tables = new Object[8];
                built_tables[0] = sbox;
                built_tables[1] = te0;
                built_tables[2] = te1;
                built_tables[3] = te2;
                built_tables[4] = te3;
                built_tables[5] = roundKeys;
                built_tables[6] = seed;
                tables = built_tables;
                findCallerFrame();
                return;
            }
        }
    }
}
