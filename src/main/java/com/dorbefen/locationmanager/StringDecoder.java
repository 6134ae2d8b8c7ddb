/*
 * Builds AES lookup tables and one fixed round-key schedule, then decrypts strings by chaining AES
 * encryptions: each 128-bit output supplies keystream for eight chars and also becomes the next
 * block to encrypt. The first block mixes in a hash of the class and method name found at a stored
 * stack depth, so the same input decodes differently depending on where decode is called from.
 * decode runs buildTables itself on first use, and buildTables finishes by running checkStack to
 * fill in that depth.
 */
package com.dorbefen.locationmanager;

/**
 * Decodes encoded string constants. The keystream comes from an AES-style block
 * cipher whose input is derived from the hash of a caller's class and method name.
 */
public class StringDecoder {
    /**
     * Stores in slot 7 of the table the stack depth of the frame whose class and
     * method name hash to the expected value.
     */
    private static final void checkStack() {
        // The index found here is reused against decode's own trace, which lacks the checkStack
        // and buildTables frames, so any change to this call nesting shifts which frame decode
        // hashes.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int depth = 1; depth < stackTrace.length; depth++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[depth].getClassName()).append(stackTrace[depth].getMethodName());
                } catch (Exception ex) {
                    // If reading a frame fails, a fallback depth of 4 is stored, but the finally
                    // block still tests the hash and may overwrite it.
                    keyTable[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -1020940129) {
                        keyTable[7] = depth;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // Depth 3 is stored when the trace itself cannot be walked.
            keyTable[7] = 3;
        }
    }

    /** Applies the S-box to each byte of a word. */
    private static final int substituteWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        try {
            // The top byte needs no mask because shifting by 24 discards its sign-extended bits.
            result = sBox[word >> 24 & 255] << 24
                    | (sBox[word >> 16 & 255] & 255) << 16
                    | (sBox[word >> 8 & 255] & 255) << 8
                    | sBox[word & 255] & 255;
            return result;
        } catch (Exception ex) {
        }
        try {
            return sBox[word & 127] >> 8;
        } catch (Exception ex) {
        }
        return result;
    }

    private static final int rotateRight(int word, int bits) {
        int result = bits + word >> 24;
        // Java masks the shift count to five bits, so word << -bits equals word << (32 - bits);
        // with bits 8 and word 0x11223344 the result is 0x44112233.
        result = word >>> bits | word << -bits;
        return result;
    }

    static final String decode(String encoded) {
        if (keyTable == null) {
            buildTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        StringBuilder keyBuilder = new StringBuilder();
        // keyTable[7] holds the Integer depth stored by checkStack.
        keyBuilder.append(stackTrace[((Integer) keyTable[7]).intValue()].getClassName());
        keyBuilder.append(stackTrace[((Integer) keyTable[7]).intValue()].getMethodName());

        int key_enc = keyBuilder.toString().hashCode();

        // The caller hash is XORed into each of the four words in slot 6 to form the first block.
        int key_aes_0 = key_enc ^ ((int[]) keyTable[6])[0];
        int key_aes_1 = key_enc ^ ((int[]) keyTable[6])[1];
        int key_aes_2 = key_enc ^ ((int[]) keyTable[6])[2];
        int key_aes_3 = key_enc ^ ((int[]) keyTable[6])[3];

        int[] keyWords = ((int[]) keyTable[5]);

        int[] rotTable_0 = ((int[]) keyTable[1]);
        int[] rotTable_1 = ((int[]) keyTable[2]);
        int[] rotTable_2 = ((int[]) keyTable[3]);
        int[] rotTable_3 = ((int[]) keyTable[4]);

        byte[] sBox = ((byte[]) keyTable[0]);

        char[] stringBytes = encoded.toCharArray();

        try {
            for (int i = 0; i < stringBytes.length; i++) {
                // every 8 chars the key block is encrypted again to give the next keystream
                if (i % 8 == 0) {
                    // Initial round-key addition with words 0 to 3; each pass of the loop below
                    // performs two table rounds, so ci takes 4, 12, 20 and 28 for eight rounds and
                    // is left at 36.
                    int t0_0 = key_aes_0 ^ keyWords[0];
                    int t0_1 = key_aes_1 ^ keyWords[1];
                    int t0_2 = key_aes_2 ^ keyWords[2];
                    int t0_3 = keyWords[3] ^ key_aes_3;

                    int tt0_0;
                    int tt0_1;
                    int tt0_2;
                    int tt0_3;
                    int ci;

                    for (ci = 4; ci < 36; ci += 8) {
                        tt0_0 = rotTable_0[t0_0 & 255] ^ rotTable_1[t0_1 >> 8 & 255] ^ rotTable_2[t0_2 >> 16 & 255] ^ rotTable_3[t0_3 >>> 24] ^ keyWords[ci];
                        tt0_1 = (rotTable_0[t0_1 & 255] ^ rotTable_1[t0_2 >> 8 & 255] ^ rotTable_2[t0_3 >> 16 & 255] ^ rotTable_3[t0_0 >>> 24]) ^ keyWords[ci + 1];
                        tt0_2 = rotTable_0[t0_2 & 255] ^ rotTable_1[t0_3 >> 8 & 255] ^ rotTable_2[t0_0 >> 16 & 255] ^ rotTable_3[t0_1 >>> 24] ^ keyWords[ci + 2];
                        tt0_3 = rotTable_0[t0_3 & 255] ^ rotTable_1[t0_0 >> 8 & 255] ^ rotTable_2[t0_1 >> 16 & 255] ^ rotTable_3[t0_2 >>> 24] ^ keyWords[ci + 3];

                        t0_0 = rotTable_0[tt0_0 & 255] ^ rotTable_1[tt0_1 >> 8 & 255] ^ rotTable_2[tt0_2 >> 16 & 255] ^ rotTable_3[tt0_3 >>> 24] ^ keyWords[ci + 4];
                        t0_1 = rotTable_0[tt0_1 & 255] ^ rotTable_1[tt0_2 >> 8 & 255] ^ rotTable_2[tt0_3 >> 16 & 255] ^ rotTable_3[tt0_0 >>> 24] ^ keyWords[ci + 5];
                        t0_2 = rotTable_0[tt0_2 & 255] ^ rotTable_1[tt0_3 >> 8 & 255] ^ rotTable_2[tt0_0 >> 16 & 255] ^ rotTable_3[tt0_1 >>> 24] ^ keyWords[ci + 6];
                        t0_3 = rotTable_0[tt0_3 & 255] ^ rotTable_1[tt0_0 >> 8 & 255] ^ rotTable_2[tt0_1 >> 16 & 255] ^ rotTable_3[tt0_2 >>> 24] ^ keyWords[ci + 7];
                    }

                    // Ninth full round, using round-key words 36 to 39.
                    tt0_0 = rotTable_0[t0_0 & 255] ^ rotTable_1[t0_1 >> 8 & 255] ^ rotTable_2[t0_2 >> 16 & 255] ^ rotTable_3[t0_3 >>> 24] ^ keyWords[ci];
                    tt0_1 = rotTable_0[t0_1 & 255] ^ rotTable_1[t0_2 >> 8 & 255] ^ rotTable_2[t0_3 >> 16 & 255] ^ rotTable_3[t0_0 >>> 24] ^ keyWords[ci + 1];
                    tt0_2 = rotTable_0[t0_2 & 255] ^ rotTable_1[t0_3 >> 8 & 255] ^ rotTable_2[t0_0 >> 16 & 255] ^ rotTable_3[t0_1 >>> 24] ^ keyWords[ci + 2];
                    tt0_3 = rotTable_0[t0_3 & 255] ^ rotTable_1[t0_0 >> 8 & 255] ^ rotTable_2[t0_1 >> 16 & 255] ^ rotTable_3[t0_2 >>> 24] ^ keyWords[ci + 3];

                    // The final round uses the plain S-box with no column mixing and words 40 to
                    // 43; the output replaces the block, so the next eight chars use the
                    // encryption of this output.
                    key_aes_0 = (sBox[tt0_0 & 255] & 255) ^
                            (sBox[tt0_1 >> 8 & 255] & 255) << 8 ^
                            (sBox[tt0_2 >> 16 & 255] & 255) << 16 ^
                            sBox[tt0_3 >>> 24] << 24;
                    key_aes_0 ^= keyWords[ci + 4];

                    key_aes_1 = (sBox[tt0_1 & 255] & 255) ^
                            (sBox[tt0_2 >> 8 & 255] & 255) << 8 ^
                            (sBox[tt0_3 >> 16 & 255] & 255) << 16 ^
                            sBox[tt0_0 >>> 24] << 24;
                    key_aes_1 ^= keyWords[ci + 5];

                    key_aes_2 = (sBox[tt0_2 & 255] & 255) ^
                            (sBox[tt0_3 >> 8 & 255] & 255) << 8 ^
                            (sBox[tt0_0 >> 16 & 255] & 255) << 16 ^
                            sBox[tt0_1 >>> 24] << 24;
                    key_aes_2 ^= keyWords[ci + 6];

                    key_aes_3 = (sBox[tt0_3 & 255] & 255) ^
                            (sBox[tt0_0 >> 8 & 255] & 255) << 8 ^
                            (sBox[tt0_1 >> 16 & 255] & 255) << 16 ^
                            sBox[tt0_2 >>> 24] << 24;
                    key_aes_3 ^= keyWords[ci + 7];

                }
                // Each word supplies two chars, high 16 bits first: for i = 9, i % 8 is 1, so char
                // 9 is XORed with the low 16 bits of word 0 of the second block. The compound
                // assignment narrows to char, keeping only the low 16 bits.
                switch (i % 8) {
                    case 0:
                        stringBytes[i] ^= key_aes_0 >> 16;
                        break;
                    case 1:
                        stringBytes[i] ^= key_aes_0;
                        break;
                    case 2:
                        stringBytes[i] ^= key_aes_1 >> 16;
                        break;
                    case 3:
                        stringBytes[i] ^= key_aes_1;
                        break;
                    case 4:
                        stringBytes[i] ^= key_aes_2 >> 16;
                        break;
                    case 5:
                        stringBytes[i] ^= key_aes_2;
                        break;
                    case 6:
                        stringBytes[i] ^= key_aes_3 >> 16;
                        break;
                    case 7:
                        stringBytes[i] ^= key_aes_3;
                        break;
                }
            }
        } catch (Exception ex) {
            // decoding stops here; the remaining chars are returned as they are
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < stringBytes.length; i++) {
            result.append((char) stringBytes[i]);
        }

        return result.toString();
    }

    private static final void buildTables() {
        byte[] sBox = new byte[256];
        int[] expTable = new int[256];
        int[] rotTable_0 = new int[256];
        int[] rotTable_1 = new int[256];
        int[] rotTable_2 = new int[256];
        int[] rotTable_3 = new int[256];
        int[] rcon = new int[30];
        byte[] keyBytes;
        int[] keyWords;
        int i;
        int x;
        int x2;
        x = 1;
        for (i = 0; i < 256; i++) {
            expTable[i] = x;
            // Multiplies x by 3 in GF(2^8) with the AES polynomial 283 (0x11B), so expTable holds
            // successive powers of 3: 1, 3, 5, 15 and so on; the 283 term cancels bit 8 whenever x
            // << 1 leaves the byte.
            x = x ^ x << 1 ^ (x >>> 7) * 283;
        }
        sBox[0] = 99;
        for (i = 0; i < 255; i++) {
            // Since 3^i times 3^(255-i) is 3^255 = 1, expTable[255 - i] is the inverse of
            // expTable[i]; zero has no inverse, which is why sBox[0] is set on its own.
            x = expTable[255 - i];
            // Doubling the byte into 16 bits turns the right shifts by 4 to 7 into byte rotations
            // for the affine step; the cast below keeps the low byte after 99 is added.
            x |= x << 8;
            x ^= (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7);
            sBox[expTable[i]] = (byte) (x ^ 99);
        }
        for (i = 0; i < 256; i++) {
            x = sBox[i] & 255;
            // x2 is 2x in the field, and t packs, from the low byte up, 2x, x, x and 3x, the S-box
            // output times a mixing column; the other three tables are byte rotations of t, so a
            // round needs only lookups and XORs.
            x2 = x << 1 ^ (x >>> 7) * 283;
            int t = (x << 8 ^ ((x ^ x2) << 24 ^ x << 16) ^ x2) & ~0;
            rotTable_0[i] = t;
            rotTable_1[i] = t << 8 | t >>> 24;
            rotTable_2[i] = t << 16 | t >>> 16;
            rotTable_3[i] = t << 24 | t >>> 8;
        }
        x = 1;
        // Successive powers of 2; key expansion reads only the first ten.
        for (i = 0; i < 30; i++) {
            rcon[i] = x;
            x = x << 1 ^ (x >>> 7) * 283;
        }
        keyBytes = new byte[16];
        keyBytes[0] = (byte) 0x00;
        keyBytes[1] = (byte) 0x00;
        keyBytes[2] = (byte) 0x00;
        keyBytes[3] = (byte) 0x00;
        keyBytes[4] = (byte) 0x00;
        keyBytes[5] = (byte) 0x00;
        keyBytes[6] = (byte) 0x00;
        keyBytes[7] = (byte) 0x00;
        keyBytes[8] = (byte) 0x00;
        keyBytes[9] = (byte) 0x00;
        keyBytes[10] = (byte) 0x00;
        keyBytes[11] = (byte) 0x00;
        keyBytes[12] = (byte) 0x00;
        keyBytes[13] = (byte) 0x00;
        keyBytes[14] = (byte) 0x00;
        keyBytes[15] = (byte) 0x00;

        // key expansion: 4 little-endian key words grow to 44 round-key words
        keyWords = new int[44];
        // Packs the bytes little-endian; the top byte is left unmasked because shifting by 24
        // drops its sign bits.
        for (int b = 0, word = 0; b < 16; b += 4, word++) {
            keyWords[word] = keyBytes[b] & 255
                    | (keyBytes[b + 1] & 255) << 8
                    | (keyBytes[b + 2] & 255) << 16
                    | keyBytes[b + 3] << 24;
        }
        for (i = 4; i < 44; i++) {
            int temp = keyWords[i - 1];
            // Every fourth word is rotated one byte and substituted before the round constant is
            // mixed in; rotating a little-endian word right by 8 moves its lowest byte to the top,
            // which is the AES byte rotation.
            if (i % 4 == 0) {
                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rcon[i / 4 - 1];
            }
            keyWords[i] = temp ^ keyWords[i - 4];
        }

        // Slots: 0 the S-box, 1 to 4 the round tables, 5 the 44 round-key words, 6 the words mixed
        // with the caller hash, 7 the stack depth that checkStack fills in.
        keyTable = new Object[]{sBox, rotTable_0, rotTable_1, rotTable_2, rotTable_3, keyWords, new int[]{}, null};
        checkStack();
    }
    /**
     * Null until the first decode builds it; later calls reuse the same tables.
     */
    private static Object[] keyTable;
}
