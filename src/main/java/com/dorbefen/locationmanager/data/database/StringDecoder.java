/*
 * Turns a coded string into text by XORing it with a key stream built from table-driven AES-style
 * rounds. On the first call, initTables computes the s-box, four round tables and 44 round-key
 * words, and findCallerDepth records which stack frame decode reads. Each call hashes that frame's
 * class and method name, mixes the hash with the seed into a 128-bit block, and re-encrypts the
 * block every eight chars. The output depends on the frame found at the recorded depth, so moving
 * a call to another method can change its result.
 */
package com.dorbefen.locationmanager.data.database;

public class StringDecoder {
    // [0] s-box, [1..4] round tables, [5] round keys, [6] seed, [7] caller frame depth
    private static Object[] tables;

    /**
     * Works on the char copy from toCharArray and returns it as a new String. XOR with the same
     * key stream undoes itself, so one call maps plain text to coded text and another maps it
     * back.
     */
    final static String decode(String encoded) {
        // The tables are built lazily on the first call and reused afterwards.
        if (tables == null) initTables();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The key stream is seeded with the hash of the calling class and method name.
        int callerHash = (stackTrace[(Integer) tables[7]].getClassName() + stackTrace[(Integer) tables[7]].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // The caller hash is XORed into each of the four seed words to form the starting 128-bit
        // block.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char chars[] = encoded.toCharArray();
        try {
            for (int index = 0, length = chars.length; index < length; index++) {
                // Every eight chars the key stream block is run through the cipher again.
                if (index % 8 == 0) {
                    // Whitening with round-key words 0 to 3 comes before the first table round.
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    int round = 4;
                    // Each pass does two rounds with eight round-key words and advances round
                    // twice. Passes therefore start at 4, 12, 20 and 28 and use words 4 to 35;
                    // words 36 to 39 feed one more table round below.
                    for (; round < 36; round += 4) {
                        // Each new word takes one byte from each of the four state words, each
                        // byte looked up in a different rotated table.
                        int temp0 = table0[state0 & 0xff] ^ table1[(state1 >> 8) & 0xff] ^ table2[(state2 >> 16) & 0xff] ^ table3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = table0[state1 & 0xff] ^ table1[(state2 >> 8) & 0xff] ^ table2[(state3 >> 16) & 0xff] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = table0[state2 & 0xff] ^ table1[(state3 >> 8) & 0xff] ^ table2[(state0 >> 16) & 0xff] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = table0[state3 & 0xff] ^ table1[(state0 >> 8) & 0xff] ^ table2[(state1 >> 16) & 0xff] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                        state0 = table0[temp0 & 0xff] ^ table1[(temp1 >> 8) & 0xff] ^ table2[(temp2 >> 16) & 0xff] ^ table3[temp3 >>> 24] ^ roundKeys[round + 4];
                        state1 = table0[temp1 & 0xff] ^ table1[(temp2 >> 8) & 0xff] ^ table2[(temp3 >> 16) & 0xff] ^ table3[temp0 >>> 24] ^ roundKeys[round + 5];
                        state2 = table0[temp2 & 0xff] ^ table1[(temp3 >> 8) & 0xff] ^ table2[(temp0 >> 16) & 0xff] ^ table3[temp1 >>> 24] ^ roundKeys[round + 6];
                        state3 = table0[temp3 & 0xff] ^ table1[(temp0 >> 8) & 0xff] ^ table2[(temp1 >> 16) & 0xff] ^ table3[temp2 >>> 24] ^ roundKeys[round + 7];
                        round += 4;
                    }
                    int temp0 = table0[state0 & 0xff] ^ table1[(state1 >> 8) & 0xff] ^ table2[(state2 >> 16) & 0xff] ^ table3[state3 >>> 24] ^ roundKeys[round];
                    int temp1 = table0[state1 & 0xff] ^ table1[(state2 >> 8) & 0xff] ^ table2[(state3 >> 16) & 0xff] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                    int temp2 = table0[state2 & 0xff] ^ table1[(state3 >> 8) & 0xff] ^ table2[(state0 >> 16) & 0xff] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                    int temp3 = table0[state3 & 0xff] ^ table1[(state0 >> 8) & 0xff] ^ table2[(state1 >> 16) & 0xff] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                    // round is now 40, so the last round uses words 40 to 43 and only the s-box,
                    // without the column tables.
                    round += 4;
                    // The top byte needs no 0xff mask: shifting the sign-extended byte left by 24
                    // pushes the extra bits out of the int.
                    block0 = roundKeys[round] ^ ((sbox[temp0 & 0xff] & 0xff) ^
                        (sbox[(temp1 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(temp2 >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[temp3 >>> 24] << 24);
                    block1 = roundKeys[round + 1] ^ ((sbox[temp1 & 0xff] & 0xff) ^
                        (sbox[(temp2 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(temp3 >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[temp0 >>> 24] << 24);
                    block2 = roundKeys[round + 2] ^ ((sbox[temp2 & 0xff] & 0xff) ^
                        (sbox[(temp3 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(temp0 >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[temp1 >>> 24] << 24);
                    block3 = roundKeys[round + 3] ^ ((sbox[temp3 & 0xff] & 0xff) ^
                        (sbox[(temp0 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(temp1 >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[temp2 >>> 24] << 24);
                }
                // An exception inside this block is swallowed and leaves that char as it was. The
                // outer catch stops the loop, and the chars not yet reached are returned
                // unchanged.
                try {
                    // Even positions take the high 16 bits of a word and odd positions the low 16
                    // bits. For example, index 9 gives case 1, which uses the low half of block0
                    // from the block made at index 8.
                    switch (index % 8) {
                        case 0:
                            chars[index] = ((char) (chars[index] ^ (block0 >> 16)));
                            break;
                        case 1:
                            chars[index] = ((char) (chars[index] ^ block0));
                            break;
                        case 2:
                            chars[index] = ((char) (chars[index] ^ (block1 >> 16)));
                            break;
                        case 3:
                            chars[index] = ((char) (chars[index] ^ block1));
                            break;
                        case 4:
                            chars[index] = ((char) (chars[index] ^ (block2 >> 16)));
                            break;
                        case 5:
                            chars[index] = ((char) (chars[index] ^ block2));
                            break;
                        case 6:
                            chars[index] = ((char) (chars[index] ^ (block3 >> 16)));
                            break;
                        case 7:
                            chars[index] = ((char) (chars[index] ^ block3));
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return new String(chars);
    }

    /**
     * Java masks shift counts to five bits, so a shift by -distance acts as 32 - distance. For
     * example, rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private final static int rotateRight(int value, int distance) {
        int unused = (value + distance >> 24);
        return value >>> distance | value << (-distance);
    }

    /**
     * Replaces each of the four bytes of word through the s-box. The later returns are reached
     * only if the first one throws.
     */
    private final static int subWord(byte[] sbox, int word) {
        int fallback = (0 | (sbox[0xE] << 0x10));
        boolean attempted = false;
        for (; !attempted;) {
            attempted = true;
            try {
                return (((sbox[word & 0xff] & 0xff) | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16)) | (sbox[(word >> 24) & 0xff] << 24));
            } catch (Exception e) {
            }
        }
        int retried = 0;
        for (; retried == 0;) {
            retried = 2;
            try {
                return ((sbox[word & 0x7F]) >> 8);
            } catch (Exception e) {
            }
        }
        return fallback;
    }

    private final static void initTables() {
        int powers[] = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        // Each step XORs value with its double reduced by 0x11b, which multiplies it by 3 in that
        // field. The sequence therefore runs 1, 3, 5, 15, 17 and so on.
        for (int index = 0, value = 1; index < 256; index++) {
            powers[index] = value;
            value ^= (value << 1) ^ ((value >>> 7) * 0x11b);
        }
        // Zero has no inverse, so its entry is set here. The loop fills the other 255 entries.
        sbox[0] = 99;
        boolean built = false;
        do {
            if (!built) {
                built = true;
                try {
                    for (int index = 0; index < 255; index++) {
                        // Because 3 to the power 255 is 1, powers[255 - index] is the inverse of
                        // powers[index]. Duplicating the byte into spread lets the right shifts,
                        // cut to 8 bits by the cast, act as rotations.
                        int inverse = powers[255 - index];
                        int spread = (inverse | (inverse << 8));
                        sbox[powers[index]] = (byte) (spread ^ (spread >> 4) ^ (spread >> 5) ^ (spread >> 6) ^ (spread >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        // doubled is 2·s reduced by 0x11b. From the low byte up, column packs 2s,
                        // s, s and 3s.
                        int substituted = (sbox[index] & 0xff), doubled = (substituted << 1) ^ ((substituted >>> 7) * 0x11b);
                        int column = (substituted << 8) ^
                                       ((substituted ^ doubled) << 24) ^
                                       (substituted << 16) ^ doubled;
                        table0[index] = column;
                        // table1 to table3 hold the column rotated left by 8, 16 and 24 bits,
                        // since >>> -8 acts as >>> 24.
                        table1[index] = (column << 8) | (column >>> -8);
                        table2[index] = (column << 16) | (column >>> -16);
                        table3[index] = (column >>> -24) | (column << 24);
                    }
                    // Each entry doubles the one before. Key expansion reads only the first ten,
                    // at wordIndex / 4 - 1 for words 4 to 40.
                    for (int index = 0, value = 1; index < 30; index++) {
                        rcon[index] = value;
                        value = (value << 1) ^ ((value >>> 7) * 0x11b);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            break;
        } while (true);
        byte[] keyBytes = new byte[16];
        do {
            boolean pending = true;
            while (pending) {
                pending = false;
                // Placeholder key bytes.
                try {
                    keyBytes[0] = 0;
                    keyBytes[1] = 0;
                    keyBytes[2] = 0;
                    keyBytes[3] = 0;
                    keyBytes[4] = 0;
                    keyBytes[5] = 0;
                    keyBytes[6] = 0;
                    keyBytes[7] = 0;
                } catch (Exception e) {
                    continue;
                } finally {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }
            }

            int[] roundKeys = new int[44];
            // Packs the 16 key bytes little-endian into words 0 to 3. For wordIndex 0 to 3 the
            // index expression reduces to wordIndex.
            for (int offset = 0, wordIndex = 0; offset < 16; offset += 4, wordIndex++) {
                try {
                    roundKeys[((wordIndex >> 2) * 4 + wordIndex) & 3] =
                        (keyBytes[offset] & 0xff) | ((keyBytes[offset + 1] & 0xff) << 8) |
                        ((keyBytes[offset + 2] & 0xff) << 16) | (keyBytes[offset + 3] << 24);
                } catch (Exception e) {
                    break;
                }
            }

            boolean expanded = false;
            while (!expanded) {
                expanded = true;
                try {
                    // The index expressions reduce to wordIndex - 1, wordIndex and wordIndex - 4.
                    // For wordIndex 4, word 3 is rotated, substituted and XORed with rcon[0] = 1,
                    // and the result is XORed with word 0.
                    for (int wordIndex = 4, count = roundKeys.length; wordIndex < count; wordIndex++) {
                        int previousIndex = (((wordIndex - 1) >> 2) * 4) + ((wordIndex - 1) & 3);
                        int word = roundKeys[previousIndex];
                        if (wordIndex % 0x4 == 0) {
                            word = (subWord(sbox, rotateRight(word, 8)) ^ rcon[(wordIndex / 0x4) - 1]);
                        }
                        int targetIndex = ((wordIndex >> 2) * 4) + (wordIndex & 3);
                        int earlierIndex = (((wordIndex - 0x4) >> 2) * 4) + ((wordIndex - 0x4) & 3);
                        roundKeys[targetIndex] = (word ^ roundKeys[earlierIndex]);
                    }
                } catch (Exception e) {
                    break;
                }
            }

            // The slots follow the layout in the field comment. tables must be assigned before
            // findCallerDepth runs, because that method writes slot 7.
            Object[] built8 = new Object[8];
            built8[0] = sbox;
            built8[1] = table0;
            built8[2] = table1;
            built8[3] = table2;
            built8[4] = table3;
            built8[5] = roundKeys;
            built8[6] = new int[]{};
            StringDecoder.tables = built8;
            // The depth is found once, from the stack of the first decode call, and all later
            // calls reuse it.
            findCallerDepth();
            break;
        } while (true);
    }

    // Records the stack depth of the frame whose class and method name hash to the expected value.
    private final static void findCallerDepth() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The search starts at 1, skipping the topmost frame, and the first frame whose
            // combined class and method name matches the hash wins. If no frame matches, slot 7
            // keeps whatever value it already held.
            for (int depth = 1, count = stackTrace.length; depth < count; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[depth].getClassName()).append(stackTrace[depth].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    // The finally block also runs when append throws, so the check then tests
                    // whatever text the builder holds. After the 4 written in the catch, the
                    // search goes on.
                    if (builder.toString().hashCode() == -408813587) {
                        tables[7] = depth;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 0x3;
        }
    }
}
