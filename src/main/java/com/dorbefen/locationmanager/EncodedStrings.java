/*
 * Decodes a string by XORing its characters with an AES-128 keystream whose starting block depends
 * on a class and method found on the call stack. The first lookup call runs initTables. initTables
 * builds the S-box, four rotated lookup tables and the 44-word key schedule, and publishes them
 * with an initial block in the shared tables array. It then calls findCallerIndex, which picks a
 * stack depth by matching a hash of class name plus method name. Each lookup hashes the frame at
 * that depth, encrypts the resulting block, and re-encrypts each output so that every 128 bits
 * covers eight characters. Because XOR undoes itself, the same call both encodes and decodes for a
 * given frame.
 */
package com.dorbefen.locationmanager;

/**
 * Decrypts string constants with an AES keystream whose counter is derived from the
 * calling class and method name.
 */
public class EncodedStrings {
    /**
     * Created lazily on the first lookup. Slot 0 holds the S-box, slots 1 to 4 the lookup tables,
     * slot 5 the 44 round-key words, slot 6 the four initial block words, and slot 7 the boxed
     * stack depth written by findCallerIndex.
     */
    private static Object[] tables;

    /**
     * Finds the stack depth of the frame whose class and method name hash to the expected
     * value and stores it in slot 7 of the tables.
     */
    private static final void findCallerIndex() {
        // Starts at 0 for the scan; any Exception from taking or walking the stack sets it to 2,
        // and the next pass stores the fallback depth 3 instead.
        int state = 0;
        while (true) {
            if (state != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frame 0 is skipped. The loop returns at the first frame whose class and method
                // name hash matches, so that frame's index, not the last match, is what gets
                // stored.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int attempt = 0;
                    appendFrame: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                // After an append throws an Exception, attempt becomes 2 and this
                                // branch stores 4 in slot 7. It then leaves the block so the
                                // partial builder is still tested, and the scan goes on, so a
                                // later match overwrites the 4.
                                if (attempt != 0) {
                                    tables[7] = 4;
                                    break appendFrame;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    attempt = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // Reached only for a non-Exception Throwable. The frame is still
                            // accepted if what was appended so far matches; otherwise the
                            // throwable propagates out of the scan.
                            if (builder.toString().hashCode() != 1253171385) {
                                throw e;
                            }
                            tables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == 1253171385) {
                            tables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1253171385) {
                        tables[7] = frame;
                        return;
                    }
                }
            } catch (Exception e) {
                state = 2;
                continue;
            }
            // When no frame matches, the method returns here without writing slot 7, so the slot
            // keeps whatever it held before.
            return;
        }
    }

    /**
     * Builds the AES S-box, the four encryption lookup tables and the expanded round keys.
     */
    private static final void initTables() {
        // Each entry holds 3 raised to the power n in GF(2^8). The update XORs the value with its
        // doubling, and multiplying the carry bit by 283 (0x11B) clears bit 8, so every entry
        // stays below 256.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is just the affine constant 0x63,
        // which is 99.
        sbox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState == 0) {
                tableState = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        // The inverse of 3^n is 3^(255-n), because 3^255 equals 1.
                        int inverse = powers[255 - n];
                        // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act
                        // as 8-bit left rotations by 4 down to 1, which gives the standard AES
                        // affine transform after the XOR with 0x63.
                        int doubled = inverse | inverse << 8;
                        sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int n = 0; n < 256; n++) {
                        int substituted = sbox[n] & 0xff;
                        // Doubles the byte in GF(2^8), reducing by 0x11B when bit 7 was set.
                        int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                        // Packs the MixColumns column for one byte in little-endian order: 2s in
                        // byte 0, s in bytes 1 and 2, and 3s (s XOR 2s) in byte 3.
                        int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
                        table0[n] = column;
                        // Java reduces shift distances mod 32, so >>> -8 is >>> 24 and this is a
                        // left rotation by 8. The next two lines rotate by 16 and 24, so each
                        // round needs only one base table per byte position.
                        table1[n] = column << 8 | column >>> -8;
                        table2[n] = column << 16 | column >>> -16;
                        table3[n] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    // Produces 1, 2, 4 and so on, doubling in GF(2^8). Only indices 0 to 9 are
                    // read, by the key expansion at n / 4 - 1 for n = 4, 8, ... 40.
                    for (int n = 0; n < 30; n++) {
                        roundConstants[n] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // cipher key bytes
            byte[] key = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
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
                // Holds 44 words, which is 11 round keys of four words each, for the ten rounds of
                // AES-128.
                int[] roundKeys = new int[44];
                int expandState = 0;
                expand: while (expandState == 0) {
                    expandState += 3;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    // Each pass loads one key word and breaks back here. Once byteIndex reaches
                    // 16, the if is skipped, the expansion below runs, and the loop ends.
                    loadKey: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    // For wordIndex 0 to 3 this expression reduces to wordIndex
                                    // itself.
                                    int target = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // Words are little-endian: the byte at byteIndex becomes
                                        // the low byte. The top byte needs no mask because
                                        // shifting by 24 drops its sign-extension bits.
                                        roundKeys[target] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                                | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                        byteIndex += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int n = 4;
                            while (n < 44) {
                                // The index expressions here and below reduce to n - 1, n and n -
                                // 4, giving the usual rule w[n] = w[n-4] XOR temp.
                                int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
                                try {
                                    int word = roundKeys[previous];
                                    if (n % 4 == 0) {
                                        // On a little-endian word, rotating right by 8 moves byte
                                        // 1 into byte 0, which matches AES RotWord on the
                                        // big-endian byte order.
                                        word = subWord(sbox, rotateRight(word, 8)) ^ roundConstants[n / 4 - 1];
                                    }
                                    roundKeys[(n >> 2) * 4 + (n & 3)] = word ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
                                    n++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break loadKey;
                        }
                    }
                    break;
                }
                // initial counter words
                int[] nonce = {0, 0, 0, 0};
                Object[] built = new Object[8];
                built[0] = sbox;
                built[1] = table0;
                built[2] = table1;
                built[3] = table2;
                built[4] = table3;
                built[5] = roundKeys;
                built[6] = nonce;
                // tables must be assigned before findCallerIndex runs, because that method writes
                // slot 7 straight into this array.
                tables = built;
                findCallerIndex();
                return;
            }
        }
    }

    static final String lookup(String s) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame index recorded by findCallerIndex is reused unchanged against this method's
        // own stack trace, so the counter depends on whichever class and method sit at that depth.
        // Calling lookup through an extra helper, or from a different method, changes that frame
        // and yields different characters.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // All four words start from the same hash and differ only by the initial words in slot 6.
        // Callers whose class plus method strings hash equally get the same keystream.
        int word0 = callerHash ^ nonce[0];
        int word1 = callerHash ^ nonce[1];
        int word2 = callerHash ^ nonce[2];
        int word3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // A null s throws NullPointerException here. An empty string skips the loop, encrypts no
        // block, and is returned as an empty string.
        char[] chars = s.toCharArray();
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // every 8 characters the counter block is encrypted again to produce fresh keystream
                    if (index % 8 == 0) {
                        int s0 = word0 ^ roundKeys[0];
                        int s1 = word1 ^ roundKeys[1];
                        int s2 = word2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ word3;
                        int round;
                        // Each pass does two rounds, because round grows by 4 both in the body and
                        // in the update. Passes at 4, 12, 20 and 28 use key words 4 to 35, leaving
                        // round at 36.
                        for (round = 4; round < 36; round += 4) {
                            // The unsigned shift keeps the top-byte index within 0 to 255 without
                            // a mask, while the signed shifts are masked with 0xff.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // This ninth round uses key words 36 to 39. The final round below uses
                        // only the S-box, with no MixColumns, plus key words 40 to 43, for ten
                        // rounds in total.
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        int out0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
                        // The encrypted block replaces the working words, so the next group of
                        // eight characters uses the encryption of this output rather than an
                        // incremented counter.
                        word0 = roundKeys[last + 0] ^ out0;
                        int out1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
                        word1 = roundKeys[last + 1] ^ out1;
                        int out2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
                        word2 = roundKeys[last + 2] ^ out2;
                        int out3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
                        word3 = roundKeys[last + 3] ^ out3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even positions take the high 16 bits of their word and odd positions
                            // take the low 16 bits, since the char cast keeps the low 16 bits. For
                            // example, index 5 uses the low half of word2, and index 9 uses the
                            // low half of word0 from the second block.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (word0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= word0;
                                    break;
                                case 2:
                                    chars[index] = (char) (word1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= word1;
                                    break;
                                case 4:
                                    chars[index] = (char) (word2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= word2;
                                    break;
                                case 6:
                                    chars[index] = (char) (word3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= word3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Setting step to a nonzero value does not matter, because the loop breaks
                        // at once and step is reset to 0 before the next character.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }

    private static final int rotateRight(int value, int distance) {
        int high = distance + value >> 24;
        // Shifting left by -distance is a shift by 32 - distance, so for distances 1 to 31 this is
        // a 32-bit right rotation.
        return value >>> distance | value << -distance;
    }

    /**
     * Applies the S-box to each byte of the word.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackState = 0;
        int result = sbox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int low = word & 0xff;
            try {
                // Byte positions are kept, so byte k of the result is the S-box of byte k of the
                // input. The top byte is not masked because the shift by 24 removes its
                // sign-extension bits.
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int masked = word & 0x7f;
            try {
                return sbox[masked] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }
}
