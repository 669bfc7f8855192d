package unnamed;

public class QrSymbolDecoder {
    /**
     * Holds one shared instance from getInstance. The decode path keeps its working data in the
     * DecodeState it is given and in a workspace it creates for each call, not in instance fields.
     */
    private static final int BASE_ONE = 1;
    private static final int BASE_ZERO = 0;
    private static final int MAX_VERSION = 40;
    private static final int MIN_VERSION = 1;
    private static final int MAX_MODULES = 177;
    private static final int MIN_MODULES = 21;
    private static final int ALIGNMENT_STEP = 30;
    /**
     * Reduction polynomial for the byte field. initGaloisTables xors it in whenever doubling a
     * value carries past 255, which keeps every element in 0..255.
     */
    private static final int GF_PRIMITIVE = 285;
    /**
     * Xored onto both fifteen-bit format reads in readFormatInfo before the upper five data bits
     * are taken.
     */
    private static final int FORMAT_MASK = 21522;
    private static QrSymbolDecoder _instance = null;
    
    public QrSymbolDecoder() {
    }
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static QrSymbolDecoder getInstance() {
        if (_instance == null) {
            _instance = new QrSymbolDecoder();
        }
        return _instance;
    }
    
    /**
     * Runs the stages in a fixed order: format word, raw codewords, Reed-Solomon correction for
     * each block, then parsing of segments into state.data. Each stage needs the output of the one
     * before it. False is returned at the first stage that fails, and state may then be partly
     * filled. Expects state.dimension, state.version and state.modules to be set beforehand.
     * modules must hold one bit per module, row by row, most significant bit first.
     */
    public boolean decode(DecodeState state) {
        // readFormatInfo indexes this table with five-bit chunks of a difference word. Summing
        // three lookups gives the number of differing bits across all fifteen.
        byte[] bitCounts = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4, 1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5};
        
        state.stage = 2;
        
        short formatInfo = readFormatInfo(state.dimension, state.modules, bitCounts);
        
        // A negative result means neither format copy came close enough to a valid word, or both
        // copies were equally close to different words.
        if (formatInfo < 0) {
            return false;
        }
        
        // Error correction level: upper two format bits, xor 1
        int levelVal = (formatInfo >> 3) ^ 1;
        // levelVal indexes blockTable in its L, M, Q, H order. Format bits 01 give 0, 00 give 1,
        // 11 give 2 and 10 give 3.
        state.ecLevel = (short)levelVal;
        
        // Data mask calculation
        short dataMask = (short)(formatInfo & 7);
        
        // Store original version in workVersion
        state.workVersion = state.version;
        
        // Read codewords from the matrix
        short[] codewords = new short[3706];
        short[] output = new short[2956];
        // Returns the number of whole bytes read. correctBlocks rejects the symbol unless this
        // equals the total for the version, so a wrong version or dimension shows up there.
        short checkCode = readCodewords(
            state.dimension,
            state.version,
            dataMask,
            state.modules,
            codewords
        );
        
        // Correct errors using Reed-Solomon data blocks
        short correctedCount = correctBlocks(
            state,
            checkCode,
            (short)levelVal,
            codewords,
            output
        );
        
        // -1 means either the codeword count did not match or a block had more errors than its
        // correction budget allows.
        if (correctedCount == -1) {
            return false;
        }
        
        // Decode data segments from corrected codewords
        char decodeStatus = decodeDataSegments(state, correctedCount, output);
        
        // Zero comes back for a truncated segment, an out-of-range alphanumeric value, an unlisted
        // mode or a bad Hanzi subset indicator.
        if (decodeStatus == 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Bits are packed most significant first. Position 10 is byte 1 shifted right by 5, which is
     * the bit of value 32 in the second byte. The final mask also discards sign bits from a
     * negative byte.
     */
    private byte readBit(byte[] data, int pos) {
        int tmp = data[pos >> 3];
        tmp = tmp >> (7 - (pos & 7));
        tmp = tmp & 1;
        return (byte)(tmp & 1);
    }
    
    /**
     * Reads both fifteen-bit copies of the format word around the finder patterns and returns
     * their five data bits, or -1. If the two unmasked copies agree on their upper five bits, that
     * value is taken without correction. Otherwise each copy is matched against the 32 valid
     * words, trying its own data bits first, and the first word within three differing bits wins.
     * The copy with the smaller distance is chosen.
     */
    private short readFormatInfo(short dimension, byte[] modules, byte[] bitCounts) {
        int bestDistance = 0;
        int bestDistance2 = 0;
        // Valid format words, indexed by their five data bits
        short[] formatCodes = {0, 1335, 2670, 3929, 4587, 5340, 7045, 7858,
                9174, 9953, 10680, 11407, 12861, 14090, 14419, 15716,
                17051, 18348, 18677, 19906, 21360, 22087, 22814, 23593,
                24909, 25722, 27427, 28180, 28838, 30097, 31432, 32767};
        
        int formatBits = 0;
        
        // First copy: row 8, columns 0-8, skipping the timing column
        for (int i = 0; i <= 8; i++) {
            // Eight modules come from this row and seven from the column below, giving fifteen
            // bits in all. Each read shifts earlier bits up, so the first module read ends up as
            // the most significant bit.
            if (i != 6) {
                formatBits = (formatBits << 1) + readBit(modules, 8 * dimension + i);
            }
        }
        
        // First copy continued: column 8, rows 7-0, skipping the timing row
        for (int j = 7; j >= 0; j--) {
            if (j != 6) {
                formatBits = (formatBits << 1) + readBit(modules, j * dimension + 8);
            }
        }
        
        // XOR with format mask
        int formatDecoded = formatBits ^ FORMAT_MASK;
        // Shifting out the ten check bits keeps the upper five data bits. The two copies are
        // compared on these alone.
        int formatData = formatDecoded >> 10;
        int formatBits2 = 0;
        
        // Second copy: column 8 near the bottom edge
        for (int k = -1; k >= -7; k--) {
            // Seven modules going up from the bottom row, where k = -1 is the last row. Then eight
            // across the last columns of row 8, again fifteen bits.
            formatBits2 = (formatBits2 << 1) + readBit(modules, (dimension + k) * dimension + 8);
        }
        
        // Second copy continued: row 8 near the right edge
        for (int l = -8; l <= -1; l++) {
            formatBits2 = (formatBits2 << 1) + readBit(modules, 8 * dimension + dimension + l);
        }
        
        int formatDecoded2 = formatBits2 ^ FORMAT_MASK;
        int formatData2 = formatDecoded2 >> 10;
        
        // Validate format info
        if (formatData == formatData2) {
            // When both copies agree they are accepted as they stand, even if some of their check
            // bits were damaged.
            return (short)formatData;
        }
        
        // Copies disagree: re-read the first copy for BCH error correction
        int extractedValue = 0;
        for (int m = 0; m <= 8; m++) {
            if (m != 6) {
                extractedValue = (extractedValue << 1) + readBit(modules, 8 * dimension + m);
            }
        }
        
        for (int n = 7; n >= 0; n--) {
            if (n != 6) {
                extractedValue = (extractedValue << 1) + readBit(modules, n * dimension + 8);
            }
        }
        
        int extractedValue2 = extractedValue ^ FORMAT_MASK;
        
        // Find closest format pattern using Hamming distance, trying the read value first
        for (int p = -1; p < 32; p++) {
            // Index -1 first tries the word named by the copy's own data bits, so an intact or
            // lightly damaged copy resolves without a scan. If no word is within three bits, the
            // loop ends with formatData 31 and a distance above 3.
            formatData = p == -1 ? extractedValue2 >> 10 : p;
            int diff = extractedValue2 ^ formatCodes[formatData];
            // Example: a read that differs from a valid word in bits 0 and 12 gives chunks
            // contributing 1, 0 and 1. That is a distance of 2, which is accepted.
            bestDistance = bitCounts[diff >> 10] + bitCounts[diff >> 5 & 0x1f] + bitCounts[diff & 0x1f];
            if (bestDistance <= 3) {
                break;
            }
        }
        
        // Re-read the second copy
        int mirrorValue = 0;
        for (int q = -1; q >= -7; q--) {
            mirrorValue = (mirrorValue << 1) + readBit(modules, (dimension + q) * dimension + 8);
        }
        
        for (int r = -8; r <= -1; r++) {
            mirrorValue = (mirrorValue << 1) + readBit(modules, 8 * dimension + dimension + r);
        }
        
        int mirrorValue2 = mirrorValue ^ FORMAT_MASK;
        
        for (int t = -1; t < 32; t++) {
            formatData2 = t == -1 ? mirrorValue2 >> 10 : t;
            int diff = mirrorValue2 ^ formatCodes[formatData2];
            bestDistance2 = bitCounts[diff >> 10] + bitCounts[diff >> 5 & 0x1f] + bitCounts[diff & 0x1f];
            if (bestDistance2 <= 3) {
                break;
            }
        }
        
        // Equal distances to different words are ambiguous; otherwise take the nearer copy
        if (bestDistance == bestDistance2 && formatData != formatData2) {
            // -1 marks the result as ambiguous, and decode treats it as failure.
            formatData = -1;
        } else if (bestDistance2 < bestDistance) {
            formatData = formatData2;
            bestDistance = bestDistance2;
        }
        
        // Also rejects the case where both scans ran out, because even the nearer copy is then too
        // far.
        if (bestDistance > 3) {
            formatData = -1;
        }
        
        return (short)formatData;
    }

    /**
     * Reads data modules in the two-column zigzag from the bottom-right corner, skipping function
     * patterns. It unmasks each bit and packs the bits into bytes in output. Returns the number of
     * complete bytes. Trailing bits that do not fill a byte are dropped. version must be 1 to 40
     * because it indexes the alignment table directly.
     */
    private short readCodewords(short dimension, short version, short mask, byte[] matrix, short[] output) {
        int maskBit = 0;
        // Alignment pattern table: per version, a count followed by up to seven centres
        char[] alignmentTable = {   // per version: count, up to 7 centres
                0, 0, 0, 0, 0, 0, 0, 0,          2, 6, 18, 0, 0, 0, 0, 0,       2, 6, 22, 0, 0, 0, 0, 0,
                2, 6, 26, 0, 0, 0, 0, 0,         2, 6, 30, 0, 0, 0, 0, 0,       2, 6, 34, 0, 0, 0, 0, 0,
                3, 6, 22, 38, 0, 0, 0, 0,        3, 6, 24, 42, 0, 0, 0, 0,      3, 6, 26, 46, 0, 0, 0, 0,
                3, 6, 28, 50, 0, 0, 0, 0,        3, 6, 30, 54, 0, 0, 0, 0,      3, 6, 32, 58, 0, 0, 0, 0,
                3, 6, 34, 62, 0, 0, 0, 0,        4, 6, 26, 46, 66, 0, 0, 0,     4, 6, 26, 48, 70, 0, 0, 0,
                4, 6, 26, 50, 74, 0, 0, 0,       4, 6, 30, 54, 78, 0, 0, 0,     4, 6, 30, 56, 82, 0, 0, 0,
                4, 6, 30, 58, 86, 0, 0, 0,       4, 6, 34, 62, 90, 0, 0, 0,     5, 6, 28, 50, 72, 94, 0, 0,
                5, 6, 26, 50, 74, 98, 0, 0,      5, 6, 30, 54, 78, 102, 0, 0,   5, 6, 28, 54, 80, 106, 0, 0,
                5, 6, 32, 58, 84, 110, 0, 0,     5, 6, 30, 58, 86, 114, 0, 0,   5, 6, 34, 62, 90, 118, 0, 0,
                6, 6, 26, 50, 74, 98, 122, 0,    6, 6, 30, 54, 78, 102, 126, 0, 6, 6, 26, 52, 78, 104, 130, 0,
                6, 6, 30, 56, 82, 108, 134, 0,   6, 6, 34, 60, 86, 112, 138, 0, 6, 6, 30, 58, 86, 114, 142, 0,
                6, 6, 34, 62, 90, 118, 146, 0,   7, 6, 30, 54, 78, 102, 126, 150, 7, 6, 24, 50, 76, 102, 128, 154,
                7, 6, 28, 54, 80, 106, 132, 158, 7, 6, 32, 58, 84, 110, 136, 162, 7, 6, 26, 54, 82, 110, 138, 166,
                7, 6, 30, 58, 86, 114, 142, 170};
        int count = 0;
        // Starts at 1 so that the data bits sit behind a marker bit. After eight shifts the value
        // first exceeds 255, and its low byte is complete.
        int accumulator = 1;
        
        // Walk column pairs from right to left in a zigzag
        for (int pair = dimension - 3; pair >= 0; pair -= 2) {
            // Column 6 holds the vertical timing pattern, so pairs at or right of it shift one
            // column to the right. For dimension 21 the pairs cover columns 20-19, 18-17 and so on
            // down to 8-7, then 5-4, 3-2 and 1-0.
            int column = pair >= 6 ? pair + 1 : pair;
            for (int step = dimension - 1; step >= 0; step--) {
                // Direction alternates from pair to pair because only multiples of four read top
                // to bottom. In a 21-module symbol, pair 18 runs upward from row 20 and pair 16
                // runs downward from row 0.
                int row = pair % 4 == 0 ? dimension - 1 - step : step;
                // Within each row the right column is read before the left one.
                for (int x = column + 1; x >= column; x--) {
                    // A module counts as data unless a check below claims it. The corner tests
                    // take a 9x9 square at top-left and 9-by-8 areas at the other two finders,
                    // which also cover the format modules.
                    int isData = 1;
                    // Finder patterns, timing row and version information hold no data
                    if (x <= 8 && row <= 8 || x <= 8 && row >= dimension - 8 || x >= dimension - 8 && row <= 8 || row == 6
                            || version >= 7 && x <= 5 && row >= dimension - 11 || version >= 7 && x >= dimension - 11 && row <= 5) {
                        isData = 0;
                    }
                    // Number of alignment centres per axis. Every pairing of two centres is a 5x5
                    // pattern, except the three pairings that would overlap finder patterns.
                    char alignCount = alignmentTable[(version - 1) * 8];
                    for (int ay = 0; ay < alignCount; ay++) {
                        for (int ax = 0; ax < alignCount; ax++) {
                            // ay picks the column centre and ax the row centre. A module within
                            // two of both belongs to that alignment pattern.
                            if ((ay != 0 || ax != 0) && (ay != 0 || ax != alignCount - 1) && (ay != alignCount - 1 || ax != 0)
                                    && x >= alignmentTable[(version - 1) * 8 + 1 + ay] - 2 && x <= alignmentTable[(version - 1) * 8 + 1 + ay] + 2
                                    && row >= alignmentTable[(version - 1) * 8 + 1 + ax] - 2 && row <= alignmentTable[(version - 1) * 8 + 1 + ax] + 2) {
                                isData = 0;
                            }
                        }
                    }
                    if (isData != 0) {
                        // A module whose mask condition holds had its bit flipped during encoding,
                        // and the xor below flips it back.
                        switch (mask) {
                            case 0:
                                maskBit = (row + x) % 2 == 0 ? 1 : 0;
                                break;
                            case 1:
                                maskBit = row % 2 == 0 ? 1 : 0;
                                break;
                            case 2:
                                maskBit = x % 3 == 0 ? 1 : 0;
                                break;
                            case 3:
                                maskBit = (row + x) % 3 == 0 ? 1 : 0;
                                break;
                            case 4:
                                maskBit = (row / 2 + x / 3) % 2 == 0 ? 1 : 0;
                                break;
                            case 5:
                                // The sum of the two remainders is zero only when row * x is a
                                // multiple of 6.
                                maskBit = row * x % 2 + row * x % 3 == 0 ? 1 : 0;
                                break;
                            case 6:
                                maskBit = (row * x % 2 + row * x % 3) % 2 == 0 ? 1 : 0;
                                break;
                            case 7:
                                maskBit = (row * x % 3 + (row + x) % 2) % 2 == 0 ? 1 : 0;
                                break;
                            default:
                                break;
                        }
                        // Collect bits behind a leading 1 until a full byte is present
                        accumulator = (accumulator << 1) + (maskBit ^ readBit(matrix, row * dimension + x));
                        // Example: after reading the bits 1,0,1,1,0,0,1,0 the accumulator holds
                        // 434, which is the marker followed by those bits. The stored byte is 434
                        // & 0xff = 178.
                        if (accumulator > 255) {
                            output[count] = (short) (accumulator & 0xff);
                            count++;
                            accumulator = 1;
                        }
                    }
                }
            }
        }
        return (short) count;
    }

    /**
     * Checks that codewordCount matches the total for the version, then splits the interleaved
     * codewords into blocks. It corrects each block and appends the block's data bytes to output
     * in block order. Returns the number of data bytes, or -1 on a count mismatch or an
     * uncorrectable block. Also sets state.ecMargin to the smallest number of unused check
     * codewords left in any block.
     */
    private short correctBlocks(DecodeState state, short codewordCount, short ecLevel, short[] codewords, short[] output) {
        char[] block = new char[153];
        // Total codewords per version
        short[] totalCodewords = {26, 44, 70, 100, 134, 172, 196, 242, 292, 346,
                404, 466, 532, 581, 655, 733, 815, 901, 991, 1085,
                1156, 1258, 1364, 1474, 1588, 1706, 1828, 1921, 2051, 2185,
                2323, 2465, 2611, 2761, 2876, 3034, 3196, 3362, 3532, 3706};
        // Per version and level: block count and error correction codewords per block
        char[][][] blockTable = {   // [version-1][L,M,Q,H] = {blocks, ec codewords per block}
                {{1, 7}, {1, 10}, {1, 13}, {1, 17}},   {{1, 10}, {1, 16}, {1, 22}, {1, 28}},
                {{1, 15}, {1, 26}, {2, 18}, {2, 22}},  {{1, 20}, {2, 18}, {2, 26}, {4, 16}},
                {{1, 26}, {2, 24}, {4, 18}, {4, 22}},  {{2, 18}, {4, 16}, {4, 24}, {4, 28}},
                {{2, 20}, {4, 18}, {6, 18}, {5, 26}},  {{2, 24}, {4, 22}, {6, 22}, {6, 26}},
                {{2, 30}, {5, 22}, {8, 20}, {8, 24}},  {{4, 18}, {5, 26}, {8, 24}, {8, 28}},
                {{4, 20}, {5, 30}, {8, 28}, {11, 24}}, {{4, 24}, {8, 22}, {10, 26}, {11, 28}},
                {{4, 26}, {9, 22}, {12, 24}, {16, 22}},{{4, 30}, {9, 24}, {16, 20}, {16, 24}},
                {{6, 22}, {10, 24}, {12, 30}, {18, 24}},{{6, 24}, {10, 28}, {17, 24}, {16, 30}},
                {{6, 28}, {11, 28}, {16, 28}, {19, 28}},{{6, 30}, {13, 26}, {18, 28}, {21, 28}},
                {{7, 28}, {14, 26}, {21, 26}, {25, 26}},{{8, 28}, {16, 26}, {20, 30}, {25, 28}},
                {{8, 28}, {17, 26}, {23, 28}, {25, 30}},{{9, 28}, {17, 28}, {23, 30}, {34, 24}},
                {{9, 30}, {18, 28}, {25, 30}, {30, 30}},{{10, 30}, {20, 28}, {27, 30}, {32, 30}},
                {{12, 26}, {21, 28}, {29, 30}, {35, 30}},{{12, 28}, {23, 28}, {34, 28}, {37, 30}},
                {{12, 30}, {25, 28}, {34, 30}, {40, 30}},{{13, 30}, {26, 28}, {35, 30}, {42, 30}},
                {{14, 30}, {28, 28}, {38, 30}, {45, 30}},{{15, 30}, {29, 28}, {40, 30}, {48, 30}},
                {{16, 30}, {31, 28}, {43, 30}, {51, 30}},{{17, 30}, {33, 28}, {45, 30}, {54, 30}},
                {{18, 30}, {35, 28}, {48, 30}, {57, 30}},{{19, 30}, {37, 28}, {51, 30}, {60, 30}},
                {{19, 30}, {38, 28}, {53, 30}, {63, 30}},{{20, 30}, {40, 28}, {56, 30}, {66, 30}},
                {{21, 30}, {43, 28}, {59, 30}, {70, 30}},{{22, 30}, {45, 28}, {62, 30}, {74, 30}},
                {{24, 30}, {47, 28}, {65, 30}, {77, 30}},{{25, 30}, {49, 28}, {68, 30}, {81, 30}}};
        // A fresh workspace with new field tables is built on each call, and every return path
        // releases it.
        RsWorkspace workspace = createWorkspace();
        initGaloisTables(workspace);
        short versionIndex = (short) (state.version - 1);
        short remaining = totalCodewords[versionIndex];
        char total = (char) totalCodewords[versionIndex];
        if (codewordCount != remaining) {
            releaseWorkspace(workspace);
            return -1;
        }
        short blockCount = (short) blockTable[versionIndex][ecLevel][0];
        char ecPerBlock = blockTable[versionIndex][ecLevel][1];
        state.ecMargin = (short) ecPerBlock;
        short outCount = 0;
        // The reserve is held back from the correction budget: one codeword when the check count
        // is odd, plus two more for blocks with ten or fewer. For 7 check codewords the reserve is
        // 3, so correctBlock accepts at most 2 errors. For 26 it is 0, which allows 13.
        char reserve = (char) (ecPerBlock & 1);
        if (ecPerBlock <= 10) {
            reserve += 2;
        }
        // Block lengths differ by at most one. Example, version 5 level Q: 134 codewords in 4
        // blocks with 18 check codewords each. The short data length is 33 - 18 = 15, the extra
        // bytes start at index 60, and the check codewords start at index 134 - 72 = 62.
        short shortDataLength = (short) (remaining / blockCount - ecPerBlock);
        short extraIndex = (short) (shortDataLength * blockCount);
        char ecStart = (char) (total - ecPerBlock * blockCount);
        for (short blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            // Dividing what remains by the number of blocks left puts the short blocks first. In
            // the version 5 Q case the lengths come out as 33, 33, 34, 34.
            char blockLength = (char) (remaining / (blockCount - blockIndex));
            remaining -= blockLength;
            // De-interleave data codewords; longer blocks take their last byte from the tail
            for (short s = 0; s < blockLength - ecPerBlock; s++) {
                if (s < shortDataLength) {
                    block[s] = (char) codewords[s * blockCount + blockIndex];
                } else {
                    block[s] = (char) codewords[extraIndex];
                    extraIndex++;
                }
            }
            // Check codewords are interleaved the same way, starting at ecStart. They go after the
            // data in the block, and correctBlock counts error positions from that end.
            for (short s = 0; s < ecPerBlock; s++) {
                block[s + blockLength - ecPerBlock] = (char) codewords[s * blockCount + blockIndex + ecStart];
            }
            if (!correctBlock(ecPerBlock, reserve, block, blockLength, workspace)) {
                releaseWorkspace(workspace);
                return -1;
            }
            // Each corrected error uses two check codewords. The smallest margin over all blocks
            // is the one kept.
            short used = (short) (2 * workspace.errorCount);
            if (state.ecMargin > ecPerBlock - used) {
                state.ecMargin = (short) (ecPerBlock - used);
            }
            // Only data bytes are copied. When every block succeeds their total equals ecStart.
            for (short s = 0; s < blockLength - ecPerBlock; s++) {
                output[outCount] = (short) block[s];
                outCount++;
            }
        }
        releaseWorkspace(workspace);
        return outCount;
    }

    /**
     * Parses mode segments from the corrected data bits into state.data, storing one value per
     * character or byte, and records structured append fields and charset flags. Reading stops at
     * a terminator or when four or fewer bits remain, and both count as success. Any segment whose
     * declared length runs past the data returns 0 before its payload is read.
     */
    private char decodeDataSegments(DecodeState state, short length, short[] codewords) {
        // Character count bit widths for versions 1-9, 10-26 and 27-40
        int[] numericCountBits = {10, 12, 14};
        int[] alnumCountBits = {9, 11, 13};
        int[] byteCountBits = {8, 16, 16};
        int[] kanjiCountBits = {8, 10, 12};
        int[] hanziCountBits = {8, 10, 12};
        char[] alphanumeric = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
                'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '$', '%', '*', '+',
                '-', '.', '/', ':'};
        // Bit value 4 starts set. A byte segment that fails the UTF-8 check clears it, while Kanji
        // segments add 2 and Hanzi segments add 1.
        state.charsetFlags = 4;
        // A symbol without a structured append header keeps a total of 1.
        state.structuredTotal = 1;
        char pos = 0;
        state.length = 0;
        int sizeClass;
        if (state.version <= 9) {
            sizeClass = 0;
        } else if (state.version <= 26) {
            sizeClass = 1;
        } else {
            sizeClass = 2;
        }
        // A mode indicator needs four bits, so when four or fewer remain they are treated as
        // padding.
        while (pos + 4 < length * 8) {
            char mode = readBits(codewords, (short) pos, (short) 4);
            pos += 4;
            switch (mode) {
                case 0:
                    // Terminator: any remaining bits are padding and are not read.
                    return 1;
                case 1:
                    {
                        // Numeric: three digits per 10 bits
                        char countBits = (char) numericCountBits[sizeClass];
                        char count = readBits(codewords, (short) pos, (short) countBits);
                        pos += countBits;
                        // One trailing digit takes 4 bits and two digits take 7, so the factor of
                        // 4, which gives 8 for two digits, is replaced by 7. Example: count 5
                        // needs 10 + 7 = 17 bits.
                        char tailBits = (char) (count % 3 * 4);
                        if (pos + count / 3 * 10 + (tailBits == 8 ? 7 : tailBits) > length * 8) {
                            return 0;
                        }
                        while (count >= 3) {
                            char value = readBits(codewords, (short) pos, (short) 10);
                            pos += 10;
                            count -= 3;
                            // Each ten-bit group holds up to 999, and adding 48 turns each digit
                            // into its ASCII code. So 123 becomes '1', '2', '3'.
                            state.data[state.length] = (short) (value / 100 + 48);
                            state.data[state.length + 1] = (short) (value / 10 % 10 + 48);
                            state.data[state.length + 2] = (short) (value % 10 + 48);
                            state.length += 3;
                        }
                        if (count == 2) {
                            char value = readBits(codewords, (short) pos, (short) 7);
                            pos += 7;
                            state.data[state.length] = (short) (value / 10 + 48);
                            state.data[state.length + 1] = (short) (value % 10 + 48);
                            state.length += 2;
                            // A count of 2 leaves no single digit, so parsing moves to the next
                            // mode.
                            continue;
                        }
                        if (count == 1) {
                            char value = readBits(codewords, (short) pos, (short) 4);
                            pos += 4;
                            state.data[state.length] = (short) (value + 48);
                            state.length++;
                        }
                        continue;
                    }
                case 2:
                    {
                        // Alphanumeric: two characters per 11 bits
                        char countBits = (char) alnumCountBits[sizeClass];
                        char count = readBits(codewords, (short) pos, (short) countBits);
                        pos += countBits;
                        // Pairs take 11 bits and a lone character takes 6, so a count of 3 needs
                        // 17 bits.
                        if (pos + count / 2 * 11 + (count & 1) * 6 > length * 8) {
                            return 0;
                        }
                        while (count >= 2) {
                            char value = readBits(codewords, (short) pos, (short) 11);
                            pos += 11;
                            count -= 2;
                            // Eleven bits can reach 2047, but only 45 * 45 = 2025 pairs exist, so
                            // larger values are rejected.
                            if (value >= 45 * 45) {
                                return 0;
                            }
                            // The first character is value / 45 and the second is value % 45. For
                            // example 779 gives index 17, 'H', and index 14, 'E'.
                            state.data[state.length] = (short) alphanumeric[value / 45];
                            state.data[state.length + 1] = (short) alphanumeric[value % 45];
                            state.length += 2;
                        }
                        if (count == 1) {
                            char value = readBits(codewords, (short) pos, (short) 6);
                            pos += 6;
                            if (value >= 45) {
                                return 0;
                            }
                            state.data[state.length] = (short) alphanumeric[value];
                            state.length++;
                        }
                        continue;
                    }
                case 3:
                    // Structured append header
                    if (pos + 16 > length * 8) {
                        return 0;
                    }
                    state.structuredIndex = (short) (readBits(codewords, (short) pos, (short) 4) + 1);
                    state.structuredTotal = (short) (readBits(codewords, (short) (pos + 4), (short) 4) + 1);
                    state.structuredParity = (short) readBits(codewords, (short) (pos + 8), (short) 8);
                    pos += 16;
                    continue;
                case 4:
                    {
                        // Byte mode
                        char countBits = (char) byteCountBits[sizeClass];
                        char count = readBits(codewords, (short) pos, (short) countBits);
                        pos += countBits;
                        if (pos + count * 8 > length * 8) {
                            return 0;
                        }
                        // Keeps this segment's length so the check below looks only at its own
                        // bytes.
                        char byteCount = count;
                        while (count >= 1) {
                            char value = readBits(codewords, (short) pos, (short) 8);
                            pos += 8;
                            count--;
                            state.data[state.length] = (short) value;
                            state.length++;
                        }
                        // Clear the UTF-8 flag if the bytes are not valid two- or three-byte sequences
                        if ((state.charsetFlags & 4) == 4) {
                            for (char idx = (char) (state.length - byteCount); idx < state.length; idx++) {
                                if (state.data[idx] > 127) {
                                    if (state.data[idx] >> 5 == 6) {
                                        if (idx + 1 == state.length) {
                                            state.charsetFlags &= 3;
                                            break;
                                        }
                                        idx++;
                                        if (state.data[idx] >> 6 != 2) {
                                            state.charsetFlags &= 3;
                                            break;
                                        }
                                    } else {
                                        if (state.data[idx] >> 4 != 14) {
                                            state.charsetFlags &= 3;
                                            break;
                                        }
                                        if (idx + 2 >= state.length) {
                                            state.charsetFlags &= 3;
                                            break;
                                        }
                                        char next = (char) (idx + 1);
                                        if (state.data[next] >> 6 != 2) {
                                            state.charsetFlags &= 3;
                                            break;
                                        }
                                        idx = (char) (next + 1);
                                        if (state.data[idx] >> 6 != 2) {
                                            state.charsetFlags &= 3;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    }
                case 5:
                    // This mode carries no payload here, and parsing moves straight to the next
                    // indicator.
                    continue;
                case 8:
                    {
                        // Kanji: 13 bits per character, converted to Shift JIS
                        state.charsetFlags |= 2;
                        char countBits = (char) kanjiCountBits[sizeClass];
                        char count = readBits(codewords, (short) pos, (short) countBits);
                        pos += countBits;
                        if (pos + count * 13 > length * 8) {
                            return 0;
                        }
                        while (count >= 1) {
                            char value = readBits(codewords, (short) pos, (short) 13);
                            pos += 13;
                            count--;
                            // The 13-bit value splits into a high part, value / 192, and a low
                            // part, value % 192, which are packed as two bytes. Example: 193 gives
                            // 0x0101, which is below 0x1f00, so 33088 is added to give 0x8241.
                            char packed = (char) ((value / 192 << 8) + value - value / 192 * 192);
                            char code;
                            if (packed >= 0x1f00) {
                                code = (char) (packed + 49472);
                            } else {
                                code = (char) (packed + 33088);
                            }
                            // Each character is stored as two output values, high byte first.
                            state.data[state.length] = (short) (code >> 8);
                            state.data[state.length + 1] = (short) (code & 0xff);
                            state.length += 2;
                        }
                        continue;
                    }
                case 9:
                    // Skips this mode's eight-bit field without storing it.
                    pos += 8;
                    continue;
                case 13:
                    {
                        // Hanzi: 13 bits per character, converted to GB 2312
                        state.charsetFlags |= 1;
                        // The four bits after the mode must equal 1, or the segment is rejected.
                        // The count follows them.
                        if (readBits(codewords, (short) pos, (short) 4) != 1) {
                            return 0;
                        }
                        char countPos = (char) (pos + 4);
                        char countBits = (char) hanziCountBits[sizeClass];
                        char count = readBits(codewords, (short) countPos, (short) countBits);
                        pos = (char) (countPos + countBits);
                        if (pos + count * 13 > length * 8) {
                            return 0;
                        }
                        while (count >= 1) {
                            char value = readBits(codewords, (short) pos, (short) 13);
                            pos += 13;
                            count--;
                            // Same packing as Kanji, using 96 instead of 192. For example 97 gives
                            // 0x0101, which is below 0xa00, so 41377 is added to give 0xA2A2.
                            char packed = (char) ((value / 96 << 8) + value - value / 96 * 96);
                            char code;
                            if (packed >= 0xa00) {
                                code = (char) (packed + 42657);
                            } else {
                                code = (char) (packed + 41377);
                            }
                            state.data[state.length] = (short) (code >> 8);
                            state.data[state.length + 1] = (short) (code & 0xff);
                            state.length += 2;
                        }
                        continue;
                    }
                default:
                    // Any indicator not listed above fails the decode.
                    return 0;
            }
        }
        return 1;
    }

    /**
     * Reads count bits starting at bit offset, most significant first, crossing codeword
     * boundaries as needed. count can be at most 16 because the result is a char. Example: offset
     * 6 with count 4 reads the last two bits of codeword 0 and the first two of codeword 1.
     */
    private char readBits(short[] codewords, short offset, short count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 1;
            if ((codewords[(offset + i) / 8] & 128 >> ((offset + i) % 8)) != 0) {
                value++;
            }
        }
        return (char) value;
    }

    /**
     * The arrays of 31 hold syndromes and locator terms for blocks of up to 30 check codewords.
     * expTable is 1024 long so that a sum of two logs, including the 511 used for zero, stays in
     * range.
     */
    private RsWorkspace createWorkspace() {
        RsWorkspace workspace = new RsWorkspace();
        workspace.errorCount = 0;
        workspace.errorPositions = null;
        workspace.logTable = null;
        workspace.expTable = null;
        workspace.locator = null;
        workspace.syndromes = null;
        workspace.errorValues = null;
        workspace.syndromes = new short[31];
        workspace.errorPositions = new short[31];
        workspace.locator = new short[31];
        workspace.errorValues = new short[31];
        workspace.expTable = new short[1024];
        workspace.logTable = new short[256];
        return workspace;
    }

    /**
     * Drops the arrays, so the workspace holds nothing once correctBlocks returns and must not be
     * used afterwards.
     */
    private void releaseWorkspace(RsWorkspace workspace) {
        workspace.logTable = null;
        workspace.expTable = null;
        workspace.errorValues = null;
        workspace.locator = null;
        workspace.errorPositions = null;
        workspace.syndromes = null;
    }

    /**
     * Fills the power and log tables for the 256-element field. Each step doubles the value and
     * reduces it by GF_PRIMITIVE on carry. Each power is written twice, at power and at power +
     * 255, so a multiply can add two logs up to 254 + 254 without reducing mod 255.
     */
    private void initGaloisTables(RsWorkspace workspace) {
        short value = 1;
        for (short power = 0; power < 255; power++) {
            workspace.expTable[power] = value;
            workspace.expTable[power + 255] = value;
            workspace.logTable[value] = power;
            value <<= 1;
            if (value > 255) {
                value ^= GF_PRIMITIVE;
            }
        }
        // log(0) points into the zeroed upper half so products with zero give zero
        workspace.logTable[0] = 511;
        // Any lookup whose log sum includes 511 lands in this region and returns zero. This is how
        // gfMultiply and computeSyndromes handle a zero operand without testing for it.
        for (short s = 511; s < 1024; s++) {
            workspace.expTable[s] = 0;
        }
    }

    /**
     * Corrects one block in place in this order: syndromes, locator, root positions, then
     * magnitudes. It fails when the locator's degree disagrees with its error count, when the
     * errors exceed the budget left after the reserve, when fewer roots are found than errors, or
     * when a magnitude is zero. All-zero syndromes give an error count of 0, and the block is
     * returned unchanged.
     */
    private boolean correctBlock(char ecCount, char reserve, char[] block, char blockLength, RsWorkspace workspace) {
        computeSyndromes(block, blockLength, ecCount, workspace);
        workspace.errorCount = findErrorLocator((short) ecCount, workspace);
        if (workspace.errorCount >= 0 && workspace.errorCount * 2 + reserve <= ecCount) {
            if (workspace.errorCount > 0) {
                if (findErrorPositions(workspace.errorCount, (short) blockLength, workspace) == 0) {
                    return false;
                }
                computeErrorValues(workspace.errorCount, (short) ecCount, workspace);
                for (short s = 0; s < workspace.errorCount; s++) {
                    if (workspace.errorValues[s] == 0) {
                        return false;
                    }
                    // Position p counts from the end of the block, so p = 1 is the last byte. A
                    // stored 0 stands for 255 and is mapped back here.
                    block[blockLength - (workspace.errorPositions[s] == 0 ? 255 : workspace.errorPositions[s])] ^= workspace.errorValues[s];
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each syndrome evaluates the block by Horner's rule at the s-th power of the generator,
     * adding a byte and then multiplying. For s = 0 every multiply is by 1, so syndrome 0 is the
     * xor of all bytes.
     */
    private void computeSyndromes(char[] block, char blockLength, char ecCount, RsWorkspace workspace) {
        for (short s = 0; s < ecCount; s++) {
            short syndrome = 0;
            for (short i = 0; i < blockLength; i++) {
                syndrome = workspace.expTable[workspace.logTable[syndrome ^ block[i]] + s];
            }
            workspace.syndromes[s] = syndrome;
        }
    }

    // Berlekamp-Massey: builds the error locator polynomial from the syndromes
    private short findErrorLocator(short ecCount, RsWorkspace workspace) {
        // Returns the number of errors, or -1 when the final locator's degree differs from that
        // count. The locator is left in workspace.locator with locator[0] = 1.
        short[] candidate = new short[31];
        short[] previous = new short[31];
        short step = 0;
        short errors = 0;
        short degree = 0;
        short previousDegree = 0;
        previous[0] = 1;
        workspace.locator[0] = 1;
        while (step < ecCount) {
            step++;
            // The discrepancy compares syndrome step - 1 with what the current locator predicts
            // from the earlier syndromes.
            short discrepancy = workspace.syndromes[step - 1];
            for (short i = 1; i <= errors; i++) {
                discrepancy ^= gfMultiply(workspace.locator[i], workspace.syndromes[step - i - 1], workspace);
            }
            // previous is multiplied by x at each step by shifting its coefficients up one place.
            previousDegree++;
            for (short i = previousDegree; i > 0; i--) {
                previous[i] = previous[i - 1];
            }
            previous[0] = 0;
            if (discrepancy != 0) {
                short newDegree = degree;
                if (previousDegree > degree) {
                    newDegree = previousDegree;
                    for (short i = (short) (degree + 1); i <= newDegree; i++) {
                        workspace.locator[i] = 0;
                    }
                }
                for (short i = 0; i <= newDegree; i++) {
                    candidate[i] = (short) (workspace.locator[i] ^ gfMultiply(discrepancy, previous[i], workspace));
                }
                // When the current length is at most half the steps so far, the length becomes
                // step - errors. The old locator, divided by the discrepancy, then becomes the new
                // previous polynomial.
                if (2 * errors <= step - 1) {
                    short i;
                    for (i = 0; i <= degree; i++) {
                        previous[i] = gfDivide(workspace.locator[i], discrepancy, workspace);
                    }
                    for (; i <= previousDegree; i++) {
                        previous[i] = 0;
                    }
                    previousDegree = degree;
                    degree = newDegree;
                    for (short j = 0; j <= degree; j++) {
                        workspace.locator[j] = candidate[j];
                    }
                    errors = (short) (step - errors);
                    continue;
                }
                degree = newDegree;
                for (short i = 0; i <= degree; i++) {
                    workspace.locator[i] = candidate[i];
                }
            }
        }
        if (degree == errors) {
            return errors;
        }
        return -1;
    }

    /**
     * Relies on logTable[0] being 511, so a zero operand on either side lands in the zeroed part
     * of expTable.
     */
    private short gfMultiply(short left, short right, RsWorkspace workspace) {
        return workspace.expTable[workspace.logTable[left] + workspace.logTable[right]];
    }

    /**
     * A zero divisor and a zero dividend both return 0. Otherwise the log difference is brought
     * into the range 0..254 before the lookup.
     */
    private short gfDivide(short dividend, short divisor, RsWorkspace workspace) {
        if (divisor == 0) {
            return 0;
        }
        if (dividend == 0) {
            return 0;
        }
        short power = (short) (workspace.logTable[dividend] - workspace.logTable[divisor]);
        if (power < 0) {
            power += 255;
        }
        return workspace.expTable[power];
    }

    // Chien search: returns 1 when as many roots as errors were found
    private short findErrorPositions(short errorCount, short blockLength, RsWorkspace workspace) {
        // Tries positions 1 to blockLength. For each one, Horner's rule evaluates the locator
        // terms above the constant at the inverse of the generator's position-th power. A sum of 1
        // matches locator[0], which makes that position a root. Positions go into errorPositions
        // in the order found, with 255 stored as 0.
        short found = 0;
        short[] locatorLogs = new short[31];
        for (short i = 0; i < errorCount; i++) {
            locatorLogs[i] = workspace.logTable[workspace.locator[i + 1]];
        }
        for (short position = 1; position <= blockLength; position++) {
            short value = 0;
            for (short i = 0; i < errorCount; i++) {
                short sum = (short) (value ^ workspace.locator[errorCount - i]);
                value = workspace.expTable[workspace.logTable[sum] + (255 - position)];
            }
            if ((short) (value ^ 1) == 0) {
                workspace.errorPositions[found] = position < 255 ? position : 0;
                found++;
                if (found >= errorCount) {
                    break;
                }
            }
        }
        return (short) (found >= errorCount ? 1 : 0);
    }

    // Forney algorithm: computes the error magnitude at each found position
    private void computeErrorValues(short errorCount, short ecCount, RsWorkspace workspace) {
        // The evaluator is the product of the syndromes and the locator, keeping only terms below
        // ecCount.
        short[] evaluator = new short[31];
        for (short i = 0; i < ecCount; i++) {
            evaluator[i] = 0;
        }
        for (short i = 0; i <= errorCount; i++) {
            for (short j = 0; j + i < ecCount; j++) {
                evaluator[i + j] ^= gfMultiply(workspace.syndromes[j], workspace.locator[i], workspace);
            }
        }
        for (short i = 0; i < errorCount; i++) {
            // inverse is the inverse of the generator's power for this error's position. A stored
            // position of 0 reads expTable[0] = 1, the same value as the 255th power.
            short inverse = gfDivide((short) 1, workspace.expTable[workspace.errorPositions[i]], workspace);
            short numerator = evaluator[0];
            short power = inverse;
            for (short j = 1; j < ecCount; j++) {
                numerator ^= gfMultiply(evaluator[j], power, workspace);
                power = gfMultiply(power, inverse, workspace);
            }
            // In this field the formal derivative keeps only the odd locator terms. The sum
            // therefore takes locator[1], locator[3] and so on, each times an even power of
            // inverse.
            short derivative = workspace.locator[1];
            short inverseSquared = gfMultiply(inverse, inverse, workspace);
            short evenPower = inverseSquared;
            for (short j = 3; j <= errorCount; j += 2) {
                derivative ^= gfMultiply(workspace.locator[j], evenPower, workspace);
                evenPower = gfMultiply(evenPower, inverseSquared, workspace);
            }
            // The magnitude is the evaluator at inverse, divided by inverse times the derivative.
            // A zero result makes correctBlock fail.
            short denominator = gfMultiply(derivative, inverse, workspace);
            workspace.errorValues[i] = gfDivide(numerator, denominator, workspace);
        }
    }
}
