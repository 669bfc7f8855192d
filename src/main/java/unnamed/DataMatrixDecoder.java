/*
 * Decodes a Data Matrix ECC 200 symbol whose module values are held in an ImageData, and writes
 * the decoded characters into a DecodeOutput. decode strips the finder and timing borders of every
 * data region into one contiguous ModuleGrid. placeModules then walks the diagonal codeword
 * placement and packs eight modules into each codeword, consuming every module it reads by
 * overwriting it with -2. The data and error-correction lengths come from a lookup by module
 * count, and each interleaved block goes through Reed-Solomon correction in correctErrors
 * (syndromes, Berlekamp-Massey, Chien search, Forney). decodeCodewords then interprets the
 * encodation modes, and getInstance hands out one shared decoder.
 */
package unnamed;

public class DataMatrixDecoder {
  private final int zeroValue;
  private final int oneValue;
  private final int thirtyValue;
  private final int sixtyEightValue;
  private final int threeHundredOneValue;
  private final int oneTwentyNineValue;
  private final int twoThirtyValue;
  private final int twoThirtyOneValue;
  private final int twoThirtyTwoValue;
  private final int twoThirtyThreeValue;
  private final int twoThirtyFiveValue;
  private final int twoThirtySixValue;
  private final int twoThirtySevenValue;
  private final int twoThirtyEightValue;
  private final int twoThirtyNineValue;
  private final int twoFortyValue;
  private final int twoFortyOneValue;
  private final int twoFiftyFourValue;
  private final int thirtyOneValue;
  private final int threeThousandOneHundredSixtySevenValue;
  private final int twentyNineValue;
  private final int thirtyAltValue;
  private final int fourValue;
  private final int ninetyTwoValue;
  private final int fifteenHundredValue;
  private final int oneAltValue;
  private final int twoValue;
  private final int threeValue;
  private final int fourAltValue;
  private final int fiveValue;
  private final int sixValue;
  private final int oneThirtyValue;
  private final int minusOneValue;
  private final int minusTwoValue;
  private final int minusThreeValue;
  private final int minusFourValue;
  private final int minusNineValue;

  private static DataMatrixDecoder instance;

  private DataMatrixDecoder() {
    zeroValue = 0;
    oneValue = 1;
    thirtyValue = 30;
    sixtyEightValue = 68;
    threeHundredOneValue = 301;
    oneTwentyNineValue = 129;
    twoThirtyValue = 230;
    twoThirtyOneValue = 231;
    twoThirtyTwoValue = 232;
    twoThirtyThreeValue = 233;
    twoThirtyFiveValue = 235;
    twoThirtySixValue = 236;
    twoThirtySevenValue = 237;
    twoThirtyEightValue = 238;
    twoThirtyNineValue = 239;
    twoFortyValue = 240;
    twoFortyOneValue = 241;
    twoFiftyFourValue = 254;
    thirtyOneValue = 31;
    threeThousandOneHundredSixtySevenValue = 3167;
    twentyNineValue = 29;
    thirtyAltValue = 30;
    fourValue = 4;
    ninetyTwoValue = 92;
    fifteenHundredValue = 1500;
    oneAltValue = 1;
    twoValue = 2;
    threeValue = 3;
    fourAltValue = 4;
    fiveValue = 5;
    sixValue = 6;
    oneThirtyValue = 130;
    minusOneValue = -1;
    minusTwoValue = -2;
    minusThreeValue = -3;
    minusFourValue = -4;
    minusNineValue = -9;
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static DataMatrixDecoder getInstance() {
    if (instance == null) {
      instance = new DataMatrixDecoder();
    }

    return instance;
  }

  /**
   * Multiplies in GF(256) by adding logarithms. For nonzero operands the index is at most 508,
   * inside the doubled exp table. A zero operand has log 511, which puts the index in the
   * zero-filled range from 511 up, so the product is 0 without a branch.
   */
  private short gfMultiply(GaloisField gf, int x, int y) {
    return gf.exp[(gf.log[x] + gf.log[y])];
  }

  /**
   * Divides by subtracting logarithms, with 255 added so the index stays nonnegative for nonzero
   * operands. A zero dividend gives an index of at least 512, which reads 0.
   */
  private short gfDivide(GaloisField gf, int x, int y) {
    return gf.exp[(gf.log[x] + 255 - gf.log[y])];
  }

  /**
   * Returns 1 after a successful decode, 0 when the module layout is rejected, and the negative
   * code from correctErrors when a block cannot be corrected.
   */
  public short decode(ImageData matrix, DecodeOutput decoded) {
    short dataLength = 0;
    short eccLength = 0;
    short totalLength;
    short k;
    short x;
    short b;
    short blockCount;
    short c;

    short[] sizeTable = ArrayUtil.sizeTable;
    ModuleGrid grid = new ModuleGrid();

    // Defaults for a symbol outside a structured sequence: one symbol in total, index 0, file id
    // 0. decodeCodewords overwrites them only when it meets codeword 233.
    decoded.totalCount = 1;
    decoded.index = 0;
    decoded.fileId = 0;

    // An odd height is rejected before any buffer is touched.
    if ((matrix.height & 1) == 1) {
      return 0;
    }

    // Holds one block at a time: its data codewords followed by its error-correction codewords.
    short[] cw = new short[255];
    // Module and codeword storage comes from ArrayUtil's static arrays instead of per-call
    // allocations.
    grid.modules = ArrayUtil.shortBuffer;
    grid.codewords = ArrayUtil.shortScratch;

    int regionsAcross;
    short regionWidth;
    int regionsDown;
    short regionHeight;
    // A square symbol gets 1, 2, 4 or 6 regions per side depending on its width, and each region's
    // inner width drops the two border modules it owns. For example, a 64-module square gives 4
    // regions of (64 - 8) / 4 = 14, which makes a 56 by 56 grid.
    if (matrix.width == matrix.height) {
      regionsAcross = 1;
      if (matrix.width > 104) {
        regionsAcross = 6;
      } else if (matrix.width > 52) {
        regionsAcross = 4;
      } else if (matrix.width > 26) {
        regionsAcross = 2;
      }

      regionWidth = (short) ((matrix.width - regionsAcross * 2) / regionsAcross);
      regionsDown = regionsAcross;
      regionHeight = regionWidth;
    } else {
      // A rectangular symbol has a single row of regions, split in two once the width exceeds 26.
      // Its region height drops only the top and bottom border modules.
      regionsAcross = 1;
      if (matrix.width > 26) {
        regionsAcross = 2;
      }

      regionWidth = (short) ((matrix.width - regionsAcross * 2) / regionsAcross);
      regionsDown = 1;
      regionHeight = (short) (matrix.height - 2);
    }

    // Copies the data regions, without their finder and timing borders, into one grid.
    x = 0;
    // Starting at row 1 and column 1 skips the outer border. x counts the modules written to the
    // grid, row by row across all regions.
    short row = 1;
    for (short i = 0; i < regionsDown; i++) {
      for (short j = 0; j < regionHeight; j++) {
        short col = 1;
        for (short y = 0; y < regionsAcross; y++) {
          for (short n = 0; n < regionWidth; n++) {
            short srcIndex = (short) (row * matrix.width + col);
            // The copy is capped at 17424 modules; a larger layout is rejected with 0.
            if (x >= 17424) {
              return 0;
            }

            grid.modules[x] = matrix.data[srcIndex];
            x++;
            col++;
          }

          // Skips the right border of this region and the left border of the next one.
          col += 2;
        }

        row++;
      }

      // Skips the bottom border of this band of regions and the top border of the next band.
      row += 2;
    }

    grid.height = (short) (regionsDown * regionHeight);
    grid.width = (short) (regionsAcross * regionWidth);
    // Fills grid.codewords in placement order. A negative result means the walk passed the
    // codeword cap in placeModules.
    if (placeModules(grid) < 0) {
      return 0;
    }

    short matrixSize = (short) (grid.height * grid.width);

    // sizeTable is read as triples of module count, data codeword count and error-correction
    // codeword count. The first triple whose count equals this grid's area supplies both lengths.
    for (x = 0; x < 88; x = (short) (x + 3)) {
      if (matrixSize == sizeTable[x]) {
        dataLength = sizeTable[x + 1];
        eccLength = sizeTable[x + 2];
        break;
      }
    }

    if (x == 90) {
      return 0;
    }

    // Larger symbols split their codewords over interleaved blocks, chosen by total length. For
    // example, 400 codewords fall in the 510 band and give 2 blocks.
    totalLength = (short) (dataLength + eccLength);
    if (totalLength <= 255) {
      blockCount = 1;
    } else if (totalLength <= 510) {
      blockCount = 2;
    } else if (totalLength <= 1020) {
      blockCount = 4;
    } else if (totalLength <= 1530) {
      blockCount = 6;
    } else if (totalLength <= 2040) {
      blockCount = 8;
    } else {
      blockCount = 10;
    }

    // Each interleaved block is de-interleaved, corrected and written back.
    for (k = 0; k < blockCount; k = (short) (k + 1)) {
      // Block k owns every blockCount-th codeword starting at k. With dataLength 7 and 2 blocks,
      // block 0 takes indices 0, 2, 4, 6 and block 1 takes 1, 3, 5. x ends as that block's data
      // count.
      for (x = 0; (x * blockCount + k) < dataLength; x = (short) (x + 1)) {
        cw[x] = grid.codewords[(x * blockCount + k)];
      }

      // The error-correction codewords follow all data codewords in the grid and interleave the
      // same way, so they are appended to cw right after the block's x data codewords.
      for (b = 0; (b * blockCount + k) < eccLength; b = (short) (b + 1)) {
        cw[(b + x)] = grid.codewords[(b * blockCount + k + dataLength)];
      }

      // Each block gets an equal share of the error-correction codewords, eccLength / blockCount.
      c = correctErrors(cw, (short) (x + b), (short) (eccLength / blockCount));
      // correctErrors returns 1 on success and only negative codes on failure, so the first
      // failing block ends the decode with its code.
      if (c <= 0) {
        return c;
      }

      // Corrected values go back to the same interleaved positions, so decodeCodewords reads the
      // data codewords in their original order.
      for (x = 0; (x * blockCount + k) < dataLength; x = (short) (x + 1)) {
        grid.codewords[(x * blockCount + k)] = cw[x];
      }

      for (b = 0; (b * blockCount + k) < eccLength; b = (short) (b + 1)) {
        grid.codewords[(b * blockCount + k + dataLength)] = cw[(b + x)];
      }
    }

    // Only the first dataLength codewords are interpreted; the error-correction codewords after
    // them are not read.
    decodeCodewords(dataLength, grid.codewords, decoded);
    return 1;
  }

  /**
   * Runs one pass over the data codewords as a state machine. encMode 1 is ASCII, and codewords
   * 230, 239, 238, 240 and 231 latch into C40, Text, X12, EDIFACT and Base256 (modes 2 to 6).
   * Codeword 254 or the EDIFACT end value returns to ASCII. Characters go to output.chars, and
   * output.length is read as the capacity and replaced with the count written. Most writes stop
   * the loop once outIdx reaches maxLength.
   */
  private void decodeCodewords(short length, short[] codewords, DecodeOutput output) {
    short j;
    short encMode = 1;
    short byteCount = 0;
    int macroTrailer = 0;
    int escapeMode = 0;
    long dataValue = 0L;
    int tupleValue = 0;
    int tupleCount = 0;
    short character = 0;
    short outIdx = 0;
    ModeState state = new ModeState();
    // Leaves one slot of the output array unused and never allows more than 3167 characters.
    int maxLength = output.length - 1;
    if (maxLength >= 3167) {
      maxLength = 3167;
    }

    // Tables for the 40 values of one C40, Text or X12 digit: upperTable is the basic set,
    // punctTable the second shift set and x12Table the X12 set.
    state.upperTable = new short[40];
    state.punctTable = new short[40];
    state.x12Table = new short[40];
    // In punctTable the entry -4 marks the upper shift and -9 marks a value with no character. The
    // lookups return these negatives, and the caller drops them.
    state.punctTable[0] = 33;
    state.punctTable[1] = 34;
    state.punctTable[2] = 35;
    state.punctTable[3] = 36;
    state.punctTable[4] = 37;
    state.punctTable[5] = 38;
    state.punctTable[6] = 39;
    state.punctTable[7] = 40;
    state.punctTable[8] = 41;
    state.punctTable[9] = 42;
    state.punctTable[10] = 43;
    state.punctTable[11] = 44;
    state.punctTable[12] = 45;
    state.punctTable[13] = 46;
    state.punctTable[14] = 47;
    state.punctTable[15] = 58;
    state.punctTable[16] = 59;
    state.punctTable[17] = 60;
    state.punctTable[18] = 61;
    state.punctTable[19] = 62;
    state.punctTable[20] = 63;
    state.punctTable[21] = 64;
    state.punctTable[22] = 91;
    state.punctTable[23] = 92;
    state.punctTable[24] = 93;
    state.punctTable[25] = 94;
    state.punctTable[26] = 95;
    state.punctTable[27] = 29;
    state.punctTable[28] = -9;
    state.punctTable[29] = -9;
    state.punctTable[30] = -4;
    state.punctTable[31] = -9;
    state.punctTable[32] = -9;
    state.punctTable[33] = -9;
    state.punctTable[34] = -9;
    state.punctTable[35] = -9;
    state.punctTable[36] = -9;
    state.punctTable[37] = -9;
    state.punctTable[38] = -9;
    state.punctTable[39] = -9;
    // The first three basic-set entries are the selectors -1, -2 and -3, which lookupCharacter
    // turns into shift modes 1, 2 and 3.
    state.upperTable[0] = -1;
    state.upperTable[1] = -2;
    state.upperTable[2] = -3;
    state.upperTable[3] = 32;
    state.upperTable[4] = 48;
    state.upperTable[5] = 49;
    state.upperTable[6] = 50;
    state.upperTable[7] = 51;
    state.upperTable[8] = 52;
    state.upperTable[9] = 53;
    state.upperTable[10] = 54;
    state.upperTable[11] = 55;
    state.upperTable[12] = 56;
    state.upperTable[13] = 57;
    state.upperTable[14] = 65;
    state.upperTable[15] = 66;
    state.upperTable[16] = 67;
    state.upperTable[17] = 68;
    state.upperTable[18] = 69;
    state.upperTable[19] = 70;
    state.upperTable[20] = 71;
    state.upperTable[21] = 72;
    state.upperTable[22] = 73;
    state.upperTable[23] = 74;
    state.upperTable[24] = 75;
    state.upperTable[25] = 76;
    state.upperTable[26] = 77;
    state.upperTable[27] = 78;
    state.upperTable[28] = 79;
    state.upperTable[29] = 80;
    state.upperTable[30] = 81;
    state.upperTable[31] = 82;
    state.upperTable[32] = 83;
    state.upperTable[33] = 84;
    state.upperTable[34] = 85;
    state.upperTable[35] = 86;
    state.upperTable[36] = 87;
    state.upperTable[37] = 88;
    state.upperTable[38] = 89;
    state.upperTable[39] = 90;
    // X12 has no shift entries, so every one of its 40 entries is a character value.
    state.x12Table[0] = 13;
    state.x12Table[1] = 42;
    state.x12Table[2] = 62;
    state.x12Table[3] = 32;
    state.x12Table[4] = 48;
    state.x12Table[5] = 49;
    state.x12Table[6] = 50;
    state.x12Table[7] = 51;
    state.x12Table[8] = 52;
    state.x12Table[9] = 53;
    state.x12Table[10] = 54;
    state.x12Table[11] = 55;
    state.x12Table[12] = 56;
    state.x12Table[13] = 57;
    state.x12Table[14] = 65;
    state.x12Table[15] = 66;
    state.x12Table[16] = 67;
    state.x12Table[17] = 68;
    state.x12Table[18] = 69;
    state.x12Table[19] = 70;
    state.x12Table[20] = 71;
    state.x12Table[21] = 72;
    state.x12Table[22] = 73;
    state.x12Table[23] = 74;
    state.x12Table[24] = 75;
    state.x12Table[25] = 76;
    state.x12Table[26] = 77;
    state.x12Table[27] = 78;
    state.x12Table[28] = 79;
    state.x12Table[29] = 80;
    state.x12Table[30] = 81;
    state.x12Table[31] = 82;
    state.x12Table[32] = 83;
    state.x12Table[33] = 84;
    state.x12Table[34] = 85;
    state.x12Table[35] = 86;
    state.x12Table[36] = 87;
    state.x12Table[37] = 88;
    state.x12Table[38] = 89;
    state.x12Table[39] = 90;
    // This flag is set by codeword 235 in ASCII or by an upper-shift entry in C40 and Text. The
    // next character emitted gets 128 added, and the flag clears.
    state.upperShift = 0;

    for (j = 0; j < length; ++j) {
      character = codewords[j];
      // When only the last codeword remains and no C40, Text, X12 or EDIFACT group is half read,
      // that codeword is taken as ASCII. Those modes need at least two codewords per group.
      if (j == length - 1
          && (encMode == 2 || encMode == 3 || encMode == 4 || encMode == 5)
          && tupleCount == 0) {
        encMode = 1;
      }

      // EDIFACT with two codewords left and no partial group also falls back to ASCII.
      if (j == length - 2 && encMode == 5 && tupleCount == 0) {
        encMode = 1;
      }

      if (encMode == 1) {
        // Each latch resets tupleCount so the next codeword starts a new group; C40 and Text also
        // reset the shift mode.
        if (character == 230) {
          encMode = 2;
          state.mode = 0;
          tupleCount = 0;
        } else if (character == 239) {
          encMode = 3;
          state.mode = 0;
          tupleCount = 0;
        } else if (character == 238) {
          encMode = 4;
          tupleCount = 0;
        } else if (character == 240) {
          encMode = 5;
          tupleCount = 0;
        } else if (character == 231) {
          // tupleCount 1 tells the Base256 branch that the next codeword is the length field, not
          // data.
          encMode = 6;
          tupleCount = 1;
        } else if (character >= 130 && character <= 229) {
          int v1 = character - 130;
          output.chars[outIdx++] = (short) (48 + v1 / 10);
          if (outIdx == maxLength) {
            break;
          }

          if (outIdx > maxLength) {
            return;
          }

          output.chars[outIdx++] = (short) (48 + v1 % 10);
          if (outIdx == maxLength) {
            break;
          }
        } else if (character == 233) {
          if (j + 3 >= length) {
            break;
          }

          output.fileId = (short) (codewords[(j + 1)] << 8 | codewords[(j + 2)]);
          character = codewords[(j + 3)];
          output.index = (short) (character >> 4);
          // Index is the high nibble of the third codeword, and the total is the inverted low
          // nibble plus 2. For example, 0x2E gives index 2 and total (14 XOR 15) + 2 = 3.
          output.totalCount = (character & 15 ^ 15) + 2;
          j = (short) (j + 3);
        } else if (character == 232) {
          output.chars[outIdx++] = 29;
          if (outIdx == maxLength) {
            break;
          }
        } else if (character == 241) {
          if (escapeMode == 0) {
            escapeMode = 1;
            short count = 0;

            // Counts the backslashes already written, since each one becomes two during the shift
            // below.
            for (short a = 0; a < outIdx; ++a) {
              if (output.chars[a] == 92) {
                ++count;
              }
            }

            // Stops when the prefix plus the doubled backslashes would not fit.
            if (outIdx + 3 + count >= maxLength) {
              break;
            }

            // Shifts the output right to make room for the "]d4" prefix, doubling each backslash.
            short dest = (short) (count + outIdx - 1 + 3);
            // For example, with a, backslash, b written (outIdx 3, one backslash), dest starts at
            // 6. The copy fills slots 3 to 6 with a, backslash, backslash, b, and outIdx becomes
            // 7.
            short last = dest;

            for (short a = (short) (outIdx - 1); a >= 0; --a) {
              output.chars[dest--] = output.chars[a];
              if (output.chars[a] == 92) {
                output.chars[dest--] = output.chars[a];
              }
            }

            // The shift freed the first three slots, which now take the prefix.
            output.chars[0] = 93;
            output.chars[1] = 100;
            output.chars[2] = 52;
            outIdx = (short) (last + 1);
          }

          // An escape sequence is a backslash and six digits, so it needs seven slots.
          if (outIdx + 7 >= maxLength) {
            break;
          }

          if (j + 1 >= length) {
            break;
          }

          ++j;
          character = codewords[j];
          // The ECI number uses one, two or three codewords, selected by the first codeword's
          // range. A first codeword up to 127 gives its value minus 1.
          if (character <= 127) {
            dataValue = character - 1;
          } else if (character <= 191) {
            if (j + 1 >= length) {
              break;
            }

            ++j;
            // The two-codeword form starts at 127. For example, codewords 130 and 5 give 2 * 254 +
            // 4 + 127 = 639.
            dataValue = (character - 128) * 254L + (codewords[j] - 1L) + 127L;
          } else {
            if (j + 2 >= length) {
              break;
            }

            // The three-codeword form starts at 16383, with the first codeword weighted by 254
            // squared.
            dataValue =
                (character - 192) * 64516L
                    + (codewords[(j + 1)] - 1L) * 254L
                    + (codewords[(j + 2)] - 1L)
                    + 16383L;
            j = (short) (j + 2);
          }

          int start = outIdx;
          output.chars[outIdx++] = 92;

          // Writes the six lowest decimal digits from right to left, zero-padded, so 639 becomes
          // 000639 after the backslash.
          for (short y = 5; y >= 0; --y) {
            output.chars[start + 1 + y] = (short) (dataValue % 10L + 48L);
            dataValue /= 10L;
          }

          outIdx = (short) (start + 1 + 6);
        } else if (character != 236 && character != 237) {
          // 129 is the pad codeword and ends decoding; nothing after it is read.
          if (character == 129) {
            break;
          }

          // 235 is the upper shift and outputs nothing itself.
          if (character == 235) {
            state.upperShift = 1;
          } else if (character != 0 && character <= 241) {
            if (state.upperShift > 0) {
              character += 128;
              state.upperShift = 0;
            }

            // An ASCII codeword carries the character value plus one, so 66 writes 65. Codeword 0
            // and codewords above 241 write nothing.
            output.chars[outIdx++] = (short) (character - 1);
            if (outIdx == maxLength) {
              break;
            }

            // In escape mode a literal backslash is doubled.
            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }
        } else {
          // Codewords 236 and 237 write a seven-value macro header that ends in 29; its sixth
          // value is 53 for 236 and 54 for 237. macroTrailer is set so the values 30 and 4 are
          // appended after the last codeword.
          macroTrailer = 1;
          output.chars[outIdx++] = 91;
          if (outIdx == maxLength) {
            break;
          }

          output.chars[outIdx++] = 41;
          if (outIdx == maxLength) {
            break;
          }

          output.chars[outIdx++] = 62;
          if (outIdx == maxLength) {
            break;
          }

          output.chars[outIdx++] = 30;
          if (outIdx == maxLength) {
            break;
          }

          output.chars[outIdx++] = 48;
          if (outIdx == maxLength) {
            break;
          }

          output.chars[outIdx++] = (short) (53 + (character - 236));
          if (outIdx == maxLength) {
            break;
          }

          output.chars[outIdx++] = 29;
          if (outIdx == maxLength) {
            break;
          }
        }
      } else if (encMode == 2) {
        // The first codeword of a pair is stored; a 254 in that slot unlatches back to ASCII
        // instead.
        if (tupleCount == 0) {
          if (character == 254) {
            encMode = 1;
          } else {
            tupleValue = character;
            ++tupleCount;
          }
        } else {
          // The value is first * 256 + second - 1. For example, codewords 20 and 100 give 5219,
          // which splits into 5219 / 1600 = 3, 419 / 40 = 10 and 419 % 40 = 19. In the basic set
          // these map to 32, 54 and 70.
          tupleValue = (tupleValue << 8) + character - 1;
          character = (short) (tupleValue / 1600);
          character = lookupCharacter(character, state);
          // A negative lookup is a shift selector or an unassigned entry and writes nothing.
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }

          tupleValue %= 1600;
          character = (short) (tupleValue / 40);
          character = lookupCharacter(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }

          character = (short) (tupleValue % 40);
          character = lookupCharacter(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }

          tupleCount = 0;
        }
      } else if (encMode == 3) {
        if (tupleCount == 0) {
          if (character == 254) {
            encMode = 1;
          } else {
            tupleValue = character;
            ++tupleCount;
          }
        } else {
          tupleValue = (tupleValue << 8) + character - 1;
          character = (short) (tupleValue / 1600);
          character = lookupCharacterCased(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }

          tupleValue %= 1600;
          character = (short) (tupleValue / 40);
          character = lookupCharacterCased(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }

          character = (short) (tupleValue % 40);
          character = lookupCharacterCased(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }
          }

          tupleCount = 0;
        }
      } else if (encMode == 4) {
        if (tupleCount == 0) {
          if (character == 254) {
            encMode = 1;
          } else {
            tupleValue = character;
            ++tupleCount;
          }
        } else {
          tupleValue = (tupleValue << 8) + character - 1;
          character = (short) (tupleValue / 1600);
          character = lookupX12Character(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }
          }

          tupleValue %= 1600;
          character = (short) (tupleValue / 40);
          character = lookupX12Character(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }
          }

          character = (short) (tupleValue % 40);
          character = lookupX12Character(character, state);
          if (character >= 0) {
            output.chars[outIdx++] = character;
            if (outIdx == maxLength) {
              break;
            }
          }

          tupleCount = 0;
        }
      } else if (encMode == 5) {
        short upperBits;
        if (tupleCount == 0) {
          if (character < 0) {
            character = (short) -character;
          }

          tupleValue = character;
          character = (short) -character;
          // 124 carries the 6-bit value 31 followed by zero bits: the end marker in first
          // position.
          if (tupleValue == 124) {
            encMode = 1;
          } else {
            // The high six bits form a value; if bit 5 is clear, bit 6 is set, so 0 to 31 become
            // 64 to 95 and 32 to 63 stay. For example, codeword 88 gives 22, which is written as
            // 86.
            upperBits = (short) (tupleValue >> 2);
            if ((upperBits & 32) == 0) {
              upperBits = (short) (upperBits | 1 << 6);
            }

            output.chars[outIdx++] = upperBits;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }

            // Keeps the 2 leftover bits for the next value.
            tupleValue &= 3;
            ++tupleCount;
          }
        } else if (tupleCount == 1) {
          tupleValue = tupleValue << 8 | character;
          // 496 is the value 31 over four zero bits: the end marker in second position.
          if (tupleValue == 496) {
            encMode = 1;
          } else {
            // The two leftover bits and the top four bits of this codeword make the second value;
            // the low four bits carry over.
            upperBits = (short) (tupleValue >> 4);
            if ((upperBits & 32) == 0) {
              upperBits = (short) (upperBits | 1 << 6);
            }

            output.chars[outIdx++] = upperBits;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }

            tupleValue &= 15;
            ++tupleCount;
          }
        } else {
          tupleValue = tupleValue << 8 | character;
          // 1984 is the end marker in third position: the value 31 over six zero bits.
          if (tupleValue == 1984) {
            encMode = 1;
          } else {
            // The four leftover bits and the top two bits form the third value; the low six bits
            // are the fourth value.
            upperBits = (short) (tupleValue >> 6);
            if ((upperBits & 32) == 0) {
              upperBits = (short) (upperBits | 1 << 6);
            }

            output.chars[outIdx++] = upperBits;
            if (outIdx == maxLength) {
              break;
            }

            if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
              output.chars[outIdx++] = 92;
              if (outIdx == maxLength) {
                break;
              }
            }

            tupleValue &= 63;
            // A fourth value of 31 ends EDIFACT. Otherwise the group finishes and the next
            // codeword starts a new one.
            if (tupleValue == 31) {
              encMode = 1;
            } else {
              character = (short) tupleValue;
              if ((character & 32) == 0) {
                character = (short) (character | 1 << 6);
              }

              output.chars[outIdx++] = character;
              if (outIdx == maxLength) {
                break;
              }

              if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
                output.chars[outIdx++] = 92;
                if (outIdx == maxLength) {
                  break;
                }
              }

              tupleCount = 0;
            }
          }
        }
      } else if (encMode == 6) {
        // Undoes the position-dependent randomizing of the byte mode.
        character = (short) (character - (j + 1) * 149 % 255 - 1);
        // For example, for the fifth codeword (j 4), 745 % 255 = 235 plus 1 is subtracted, so
        // codeword 10 becomes -226 and wraps to 30.
        if (character < 0) {
          character = (short) (character + 256);
        }

        // The first unrandomized value is the length. 0 means 1500 bytes, 1 to 249 is the count
        // itself, and 250 or more takes a second codeword; 251 followed by 10 gives 2 * 250 + 10 =
        // 510.
        if (tupleCount == 1) {
          if (character == 0) {
            byteCount = 1500;
            tupleCount = 0;
          } else if (character <= 249) {
            byteCount = character;
            tupleCount = 0;
          } else {
            byteCount = (short) ((character - 249) * 250);
            tupleCount = 2;
          }
        } else if (tupleCount == 2) {
          byteCount = (short) (byteCount + character);
          tupleCount = 0;
        } else if (tupleCount == 0) {
          // Each data byte is written as is, and Base256 returns to ASCII once the counted bytes
          // are used up.
          output.chars[outIdx++] = character;
          if (outIdx == maxLength) {
            break;
          }

          if (output.chars[(outIdx - 1)] == 92 && escapeMode > 0) {
            output.chars[outIdx++] = 92;
            if (outIdx == maxLength) {
              break;
            }
          }

          --byteCount;
          if (byteCount == 0) {
            encMode = 1;
          }
        }
      }
    }

    // Closes a macro header with the values 30 and 4; the second is written only while room
    // remains.
    if (macroTrailer > 0) {
      output.chars[outIdx++] = 30;
      if (outIdx < maxLength) {
        output.chars[outIdx++] = 4;
      }
    }

    // output.length now holds the number of characters written, not the capacity.
    output.length = outIdx;
  }

  /**
   * Maps one base-40 value through the current shift mode: mode 0 is the basic set, mode 1 passes
   * the value through, mode 2 uses punctTable and mode 3 adds 96. The mode lasts for one value and
   * is reset to 0 afterwards. A result of -1, -2 or -3 selects mode 1, 2 or 3 for the next value,
   * and -4 sets the upper shift. Any nonnegative result takes a pending upper shift as +128, and
   * values outside a table give -9.
   */
  private short lookupCharacter(short value, ModeState state) {
    if (state.mode == 0) {
      value = (value >= 0 && value < state.upperTable.length) ? state.upperTable[value] : -9;
    } else if (state.mode == 1) {
      value = value;
    } else if (state.mode == 2) {
      value = (value >= 0 && value < state.punctTable.length) ? state.punctTable[value] : -9;
    } else {
      value = (short) (value + 96);
    }

    state.mode = 0;
    if (value == -4) {
      state.upperShift = 1;
    } else if (value <= -1 && value >= -3) {
      // -1 - value + 1 equals -value, so -2 selects mode 2.
      state.mode = (short) (-1 - value + 1);
    } else if (state.upperShift > 0 && value >= 0) {
      value += 128;
      state.upperShift = 0;
    }

    return value;
  }

  /**
   * Works like lookupCharacter but swaps case for Text. Basic-set letters 65 to 90 become 97 to
   * 122, and mode 3 results in 97 to 122 become 65 to 90; for example, mode 3 value 1 gives 97 and
   * then 65.
   */
  private short lookupCharacterCased(short value, ModeState state) {
    if (state.mode == 0) {
      value = (value >= 0 && value < state.upperTable.length) ? state.upperTable[value] : -9;
      if (value >= 65 && value <= 90) {
        value = (short) (value + 32);
      }
    } else if (state.mode == 1) {
      value = value;
    } else if (state.mode == 2) {
      value = (value >= 0 && value < state.punctTable.length) ? state.punctTable[value] : -9;
      if (value >= 97 && value <= 122) {
        value = (short) (value - 32);
      }
    } else {
      value = (short) (value + 96);
      if (value >= 97 && value <= 122) {
        value = (short) (value - 32);
      }
    }

    state.mode = 0;
    if (value == -4) {
      state.upperShift = 1;
    } else if (value <= -1 && value >= -3) {
      state.mode = (short) (-1 - value + 1);
    } else if (state.upperShift > 0 && value >= 0) {
      value += 128;
      state.upperShift = 0;
    }

    return value;
  }

  /**
   * X12 lookup uses one table and no shift modes; values past 39 give -9 and are dropped. A
   * pending upper shift still adds 128 to the next character.
   */
  private short lookupX12Character(short value, ModeState state) {
    value = (value >= 0 && value < state.x12Table.length) ? state.x12Table[value] : -9;
    if (state.upperShift > 0 && value >= 0) {
      value += 128;
      state.upperShift = 0;
    }

    return value;
  }

  /**
   * Reverses the diagonal codeword placement, starting at row 4, column 0. Each round sweeps
   * up-right and then down-left across the grid, and at four size-dependent positions it reads a
   * corner pattern first. Each unconsumed anchor yields one codeword, numbered from 1, in
   * grid.codewords. Returns -1 if a corner would be read past codeword 2178, otherwise 1.
   */
  private int placeModules(ModuleGrid grid) {
    short row = 4;
    short col = 0;
    short codewordNum = 1;

    do {
      // The corner checks run before each pair of sweeps; the width conditions modulo 4 and 8
      // choose which corner shapes this grid size uses.
      if (row == grid.height && col == 0) {
        if (codewordNum > 2178) {
          return -1;
        }

        placeCornerOne(codewordNum++, grid);
      }

      if (row == grid.height - 2 && col == 0 && grid.width % 4 != 0) {
        if (codewordNum > 2178) {
          return -1;
        }

        placeCornerTwo(codewordNum++, grid);
      }

      if (row == grid.height - 2 && col == 0 && grid.width % 8 == 4) {
        if (codewordNum > 2178) {
          return -1;
        }

        placeCornerThree(codewordNum++, grid);
      }

      if (row == grid.height + 4 && col == 2 && grid.width % 8 == 0) {
        if (codewordNum > 2178) {
          return -1;
        }

        placeCornerFour(codewordNum++, grid);
      }

      // The up-right sweep moves two rows up and two columns right per step, reading a codeword at
      // each in-range anchor that is not yet consumed.
      do {
        // The -2 check skips anchors already taken by a corner pattern or an earlier codeword.
        if (row < grid.height
            && col >= 0
            && grid.modules[(row * grid.width + col)] != -2) {
          placeRegularModule(row, col, codewordNum++, grid);
        }

        row = (short) (row - 2);
        col = (short) (col + 2);
      } while (row >= 0 && col < grid.width);

      // Moves the start one row down and three columns right for the down-left sweep.
      short rowHigh = (short) (row + 1);
      short colLow = (short) (col + 3);

      do {
        if (rowHigh >= 0
            && colLow < grid.width
            && grid.modules[(rowHigh * grid.width + colLow)] != -2) {
          placeRegularModule(rowHigh, colLow, codewordNum++, grid);
        }

        rowHigh = (short) (rowHigh + 2);
        colLow = (short) (colLow - 2);
      } while (rowHigh < grid.height && colLow >= 0);

      // Sets the start of the next up-right sweep. The loop ends once both row and column have run
      // off the grid.
      row = (short) (rowHigh + 3);
      col = (short) (colLow + 1);
    } while (row < grid.height || col < grid.width);

    return 1;
  }

  /**
   * First corner: three modules from the left end of the bottom row and five from the top-right
   * corner, most significant bit first. A negative result means a module was already consumed or
   * out of range, and it is stored as -2.
   */
  private void placeCornerOne(short codewordNum, ModuleGrid grid) {
    grid.codewords[(codewordNum - 1)] =
            (short)
                (readModule(grid, (short) (grid.height - 1), (short) 0) << 7
                    | readModule(grid, (short) (grid.height - 1), (short) 1) << 6
                    | readModule(grid, (short) (grid.height - 1), (short) 2) << 5
                    | readModule(grid, (short) 0, (short) (grid.width - 2)) << 4
                    | readModule(grid, (short) 0, (short) (grid.width - 1)) << 3
                    | readModule(grid, (short) 1, (short) (grid.width - 1)) << 2
                    | readModule(grid, (short) 2, (short) (grid.width - 1)) << 1
                    | readModule(grid, (short) 3, (short) (grid.width - 1)));
    if (grid.codewords[(codewordNum - 1)] < 0) {
      grid.codewords[(codewordNum - 1)] = -2;
    }
  }

  /**
   * Second corner: three modules from the bottom of the left column, four from the right end of
   * the top row and one below them. The failure marker is -3.
   */
  private void placeCornerTwo(short codewordNum, ModuleGrid grid) {
    grid.codewords[(codewordNum - 1)] =
            (short)
                (readModule(grid, (short) (grid.height - 3), (short) 0) << 7
                    | readModule(grid, (short) (grid.height - 2), (short) 0) << 6
                    | readModule(grid, (short) (grid.height - 1), (short) 0) << 5
                    | readModule(grid, (short) 0, (short) (grid.width - 4)) << 4
                    | readModule(grid, (short) 0, (short) (grid.width - 3)) << 3
                    | readModule(grid, (short) 0, (short) (grid.width - 2)) << 2
                    | readModule(grid, (short) 0, (short) (grid.width - 1)) << 1
                    | readModule(grid, (short) 1, (short) (grid.width - 1)));
    if (grid.codewords[(codewordNum - 1)] < 0) {
      grid.codewords[(codewordNum - 1)] = -3;
    }
  }

  /**
   * Third corner: shaped like the first but anchored higher on the left column. The failure marker
   * is -4.
   */
  private void placeCornerThree(short codewordNum, ModuleGrid grid) {
    grid.codewords[(codewordNum - 1)] =
            (short)
                (readModule(grid, (short) (grid.height - 3), (short) 0) << 7
                    | readModule(grid, (short) (grid.height - 2), (short) 0) << 6
                    | readModule(grid, (short) (grid.height - 1), (short) 0) << 5
                    | readModule(grid, (short) 0, (short) (grid.width - 2)) << 4
                    | readModule(grid, (short) 0, (short) (grid.width - 1)) << 3
                    | readModule(grid, (short) 1, (short) (grid.width - 1)) << 2
                    | readModule(grid, (short) 2, (short) (grid.width - 1)) << 1
                    | readModule(grid, (short) 3, (short) (grid.width - 1)));
    if (grid.codewords[(codewordNum - 1)] < 0) {
      grid.codewords[(codewordNum - 1)] = -4;
    }
  }

  /**
   * Fourth corner: both ends of the bottom row and six modules from the top two rows at the right.
   * The failure marker is -5.
   */
  private void placeCornerFour(short codewordNum, ModuleGrid grid) {
    grid.codewords[(codewordNum - 1)] =
            (short)
                (readModule(grid, (short) (grid.height - 1), (short) 0) << 7
                    | readModule(grid, (short) (grid.height - 1), (short) (grid.width - 1)) << 6
                    | readModule(grid, (short) 0, (short) (grid.width - 3)) << 5
                    | readModule(grid, (short) 0, (short) (grid.width - 2)) << 4
                    | readModule(grid, (short) 0, (short) (grid.width - 1)) << 3
                    | readModule(grid, (short) 1, (short) (grid.width - 3)) << 2
                    | readModule(grid, (short) 1, (short) (grid.width - 2)) << 1
                    | readModule(grid, (short) 1, (short) (grid.width - 1)));
    if (grid.codewords[(codewordNum - 1)] < 0) {
      grid.codewords[(codewordNum - 1)] = -5;
    }
  }

  /**
   * Reads one module and consumes it, wrapping positions that fall off the top or left edge. A
   * position outside the buffer returns -3.
   */
  private short readModule(ModuleGrid grid, short row, short col) {
    // Wrap example: with height 12, (12 + 4) % 8 is 0, so row -1 becomes 11 and the column moves 4
    // to the right.
    if (row < 0) {
      row = (short) (row + grid.height);
      col = (short) (col + 4 - (grid.height + 4) % 8);
    }

    if (col < 0) {
      col = (short) (col + grid.width);
      row = (short) (row + 4 - (grid.width + 4) % 8);
    }

    // The bound is the module buffer length, not the grid area.
    if (row * grid.width + col >= grid.modules.length
        || row * grid.width + col < 0) {
      return -3;
    } else {
      // A module is consumed once read.
      short ret = grid.modules[(row * grid.width + col)];
      grid.modules[(row * grid.width + col)] = -2;
      return ret;
    }
  }

  /**
   * Reads the eight-module shape anchored at (row, col): two modules from row - 2, three from row
   * - 1 and three from row, most significant first, each wrapped through readModule.
   */
  private void placeRegularModule(short row, short col, short codewordNum, ModuleGrid grid) {
    grid.codewords[(codewordNum - 1)] =
            (short)
                (readModule(grid, (short) (row - 2), (short) (col - 2)) << 7
                    | readModule(grid, (short) (row - 2), (short) (col - 1)) << 6
                    | readModule(grid, (short) (row - 1), (short) (col - 2)) << 5
                    | readModule(grid, (short) (row - 1), (short) (col - 1)) << 4
                    | readModule(grid, (short) (row - 1), (short) col) << 3
                    | readModule(grid, (short) row, (short) (col - 2)) << 2
                    | readModule(grid, (short) row, (short) (col - 1)) << 1
                    | readModule(grid, (short) row, (short) col));
    // -1 is the only marker that correctErrors treats as an erasure.
    if (grid.codewords[(codewordNum - 1)] < 0) {
      grid.codewords[(codewordNum - 1)] = -1;
    }
  }

  /**
   * Corrects one block in place, where cw holds data followed by eccCount check codewords. Returns
   * 1 on success and -2 for too many erasures or failed syndromes. Returns -1 when the locator
   * fails and -4 when fewer roots are found than its degree.
   */
  private short correctErrors(short[] cw, short codewords, short eccCount) {
    // The tables are rebuilt on every call, once per block.
    GaloisField gf = new GaloisField();
    gf.exp = new short[1024];
    gf.log = new short[256];
    gf.syndromes = new short[69];
    gf.locations = new short[69];
    gf.locator = new short[69];
    gf.errorValues = new short[69];
    gf.erasures = new short[69];
    initTables(gf);
    gf.erasureCount = 0;

    // Unreadable codewords (-1) are treated as erasures at known positions.
    for (short g = 0; g < codewords; ++g) {
      if (cw[g] == -1) {
        cw[g] = 0;
        // Positions count from the end of the block to match the syndrome weights. For example,
        // with 20 codewords, index 3 gets position 17.
        gf.erasures[gf.erasureCount] = (short) (codewords - g);
        ++gf.erasureCount;
        if (gf.erasureCount >= 68) {
          return -2;
        }
      }
    }

    // Each erasure costs one error-correction codeword, so more than eccCount - 1 erasures are
    // rejected.
    if (gf.erasureCount > eccCount - 1) {
      return -2;
    }

    if (computeSyndromes(gf, cw, codewords, eccCount) < 0) {
      return -2;
    }

    // The returned count includes the erasures as well as the errors found.
    short err = findErrorLocator(gf, eccCount);
    if (err > eccCount) {
      return -1;
    }

    if (err < 0) {
      return err;
    }

    // A count of 0 leaves the block unchanged.
    if (err > 0) {
      if (findErrorPositions(gf, err, codewords) == 0) {
        return -4;
      }

      computeErrorValues(gf, err, eccCount);

      for (short errorIdx = 0; errorIdx < err; ++errorIdx) {
        // The search stores position 255 as 0, and both name the same field element. Such a root
        // can only come from a 255-codeword block, where it gives index 0.
        short position = (gf.locations[errorIdx] == 0) ? 255 : gf.locations[errorIdx];
        cw[(codewords - position)] = (short) (cw[(codewords - position)]
                ^ gf.errorValues[errorIdx]);
      }
    }

    return 1;
  }

  /**
   * Evaluates the block by Horner's rule for each of the eccCount syndromes: each step XORs in the
   * next codeword and multiplies by alpha^(s+1). Codeword t therefore ends up weighted by
   * alpha^((s+1)(codewords - t)).
   */
  private int computeSyndromes(GaloisField gf, short[] cw, short codewords, short eccCount) {
    for (short s = 0; s < eccCount; ++s) {
      short syndrome = 0;

      for (short t = 0; t < codewords; ++t) {
        int data = syndrome ^ cw[t];
        if (data > 255) {
          return -1;
        }

        // A zero partial sum has log 511, which lands in the zero part of exp and keeps the
        // syndrome at 0.
        int exponent = gf.log[data] + (s + 1);
        if (exponent > 1023) {
          return -1;
        }

        syndrome = gf.exp[exponent];
      }

      if (s > 68) {
        return -1;
      }

      gf.syndromes[s] = syndrome;
    }

    return 1;
  }

  // Berlekamp-Massey with erasures; returns the number of errors found, or -1 / eccCount + 2 on failure.
  private short findErrorLocator(GaloisField gf, short eccCount) {
    short[] r = new short[69];
    short[] b = new short[69];
    short b_idx = 0;
    short L_idx = 0;
    short l_idx = 0;
    short i = 0;
    // Works on gf.locator directly. l_idx is the number of errors plus erasures found so far,
    // L_idx is the highest coefficient index in use, and b is an earlier locator multiplied by
    // powers of x.
    short[] L = gf.locator;
    b[0] = 1;
    L[0] = 1;
    short erasureCountIdx = gf.erasureCount;

    while (i < eccCount) {
      ++i;
      // The first erasureCount iterations build the erasure locator. Each one multiplies in (1 +
      // alpha^position x) and keeps b equal to the result.
      if (i <= erasureCountIdx) {
        ++b_idx;
        if (b_idx > 68) {
          return (short) (eccCount + 2);
        }

        for (short m = b_idx; m > 0; --m) {
          b[m] = b[m - 1];
        }

        b[0] = 0;
        gf.locator[b_idx] = 0;

        for (short m = 0; m <= b_idx; ++m) {
          gf.locator[m] = b[m] = (short) (gf.locator[m]
                  ^ gf.exp[gf.erasures[i - 1] + gf.log[b[m]]]);
        }

        L_idx = b_idx;
        ++l_idx;
        continue;
      }

      if (i - 1 > 68) {
        return (short) (eccCount + 2);
      }

      // The discrepancy is this step's syndrome plus the locator's prediction from the earlier
      // syndromes.
      short d = gf.syndromes[i - 1];
      if (l_idx > 68) {
        return (short) (eccCount + 2);
      }

      for (short k = 1; k <= l_idx; ++k) {
        d ^= gfMultiply(gf, gf.locator[k], gf.syndromes[i - k - 1]);
      }

      // b is multiplied by x on every step, whether or not the locator changes.
      ++b_idx;
      if (b_idx > 68) {
        return (short) (eccCount + 2);
      }

      for (short k = b_idx; k > 0; --k) {
        b[k] = b[k - 1];
      }

      b[0] = 0;
      if (d != 0) {
        short r_idx = L_idx;
        if (b_idx > L_idx) {
          r_idx = b_idx;

          for (short k = (short) (L_idx + 1); k <= r_idx; ++k) {
            gf.locator[k] = 0;
          }
        }

        for (short k = 0; k <= r_idx; ++k) {
          // r is the candidate locator: the current locator minus d times b.
          r[k] = (short) (gf.locator[k] ^ gfMultiply(gf, d, b[k]));
        }

        // This length test, which counts the erasures, decides whether the register grows. If it
        // does, the old locator divided by d becomes the new b, and the count becomes i - l_idx +
        // erasures.
        if (2 * l_idx <= i + erasureCountIdx - 1) {
          if (l_idx > 68) {
            return (short) (eccCount + 2);
          }

          short k;
          for (k = 0; k <= L_idx; ++k) {
            b[k] = gfDivide(gf, gf.locator[k], d);
          }

          for (; k <= b_idx; ++k) {
            b[k] = 0;
          }

          b_idx = L_idx;
          L_idx = r_idx;

          for (short m = 0; m <= L_idx; ++m) {
            gf.locator[m] = r[m];
          }

          l_idx = (short) (i - l_idx + erasureCountIdx);
          continue;
        }

        if (r_idx > 68) {
          return (short) (eccCount + 2);
        }

        L_idx = r_idx;

        for (short k = 0; k <= L_idx; ++k) {
          gf.locator[k] = r[k];
        }
      }
    }

    // The result is accepted only when the highest coefficient index in use equals the error
    // count.
    if (L_idx == l_idx) {
      return l_idx;
    }

    return -1;
  }

  /**
   * Chien search: tests each position from 1 to codewords as a root of the locator at
   * alpha^-position. It stores up to errorCount roots in gf.locations and returns 1 only if that
   * many were found.
   */
  private short findErrorPositions(GaloisField gf, short errorCount, short codewords) {
    short count = 0;

    for (short stateVector = 1; stateVector <= codewords; ++stateVector) {
      short shifter = 0;
      if (errorCount > 68) {
        return 0;
      }

      // Horner's rule over the coefficients from the highest down, multiplying by alpha^-position
      // each step, yields the sum of locator[k] alpha^(-k position) for k from 1 to errorCount.
      for (short i = 0; i < errorCount; ++i) {
        shifter = (short) (shifter ^ gf.locator[(errorCount - i)]);
        if (shifter > 255) {
          return 0;
        }

        shifter = gf.exp[gf.log[shifter] + (255 - stateVector)];
      }

      // locator[0] is 1, so the locator is zero exactly when that sum equals 1.
      if ((shifter ^ 1) == 0) {
        if (count > 68) {
          return 0;
        }

        // Position 255 is stored as 0, which exp maps to the same element.
        gf.locations[count++] = (stateVector < 255) ? stateVector : 0;
        if (count >= errorCount) {
          break;
        }
      }
    }

    if (count >= errorCount) {
      return 1;
    } else {
      return 0;
    }
  }

  // Forney: error value = evaluator(X^-1) / (X^-1 * locator'(X^-1)).
  private void computeErrorValues(GaloisField gf, short errorCount, short eccCount) {
    short[] z = new short[69];
    z[0] = 0;

    for (short s = 0; s < eccCount; ++s) {
      z[s] = 0;
    }

    // z is the syndrome polynomial times the locator, truncated to eccCount terms; this is the
    // error evaluator.
    for (short j = 0; j <= errorCount; ++j) {
      for (short s = 0; (s + j) < eccCount; ++s) {
        z[j + s] = (short) (z[j + s] ^ gfMultiply(gf, gf.syndromes[s], gf.locator[j]));
      }
    }

    for (short j = 0; j < errorCount; ++j) {
      // exp of a location is the error's field element, and dividing 1 by it gives the inverse.
      // Location 0 reads exp[0], which is 1.
      short xi_inverse = gfDivide(gf, 1, gf.exp[gf.locations[j]]);
      short v = xi_inverse;
      // The numerator is the sum of z[s] times xi_inverse^(s+1), starting from z[0] times
      // xi_inverse.
      short err = gfMultiply(gf, z[0], xi_inverse);

      for (short s = 1; s < eccCount; ++s) {
        v = gfMultiply(gf, v, xi_inverse);
        err = (short) (err ^ gfMultiply(gf, z[s], v));
      }

      // In GF(256) the derivative keeps only odd-degree terms: locator[1] + locator[3]
      // xi_inverse^2 + locator[5] xi_inverse^4, and so on.
      short derivative = gf.locator[1];
      short xiSquared = gfMultiply(gf, xi_inverse, xi_inverse);
      short term = xiSquared;

      for (short s = 3; s <= errorCount; s = (short) (s + 2)) {
        derivative = (short) (derivative ^ gfMultiply(gf, gf.locator[s], term));
        term = gfMultiply(gf, term, xiSquared);
      }

      short denominator = gfMultiply(gf, derivative, xi_inverse);
      gf.errorValues[j] = gfDivide(gf, err, denominator);
    }
  }

  /**
   * Builds the GF(256) exp and log tables from the powers of 2, reduced by XOR with 301 whenever a
   * power exceeds 255.
   */
  private void initTables(GaloisField gf) {
    int i = 0;
    int x = 1;

    for (i = 0; i < 255; ++i) {
      gf.exp[i] = (short)x;
      // The powers are stored twice, so exp of a sum of two logs up to 508 needs no modulo.
      gf.exp[i + 255] = (short)x;
      gf.log[x] = (short)i;
      x <<= 1;
      if (x > 255) {
        x ^= 301;
      }
    }

    // log 0 is set to 511 and exp from 511 up is zeroed, so any sum that includes a zero's log
    // reads 0. exp[510] keeps the array default of 0.
    gf.log[0] = 511;

    for (i = 511; i < 1024; ++i) {
      gf.exp[i] = 0;
    }
  }
}
