package unnamed;

/**
 * BCH error detection on 83-bit words held in
 * <code>BitBuffer</code> objects.
 */
public class BchCodec {

	/**
	 * Constant set at construction; not used otherwise.
	 */
	private final int primary;
	/**
	 * Constant set at construction; not used otherwise.
	 */
	private final int secondary;

	/**
	 * Singleton instance of the object.
	 */
	private static BchCodec instance = null;

	/**
	 * Hidden constructor to prevent outside instantiation of this class.
	 */
	private BchCodec() {
		primary = 1;
		secondary = 0;
	}

	/**
	 * Public static singleton creation method.
	 */
	public static BchCodec getInstance() {
		if (instance == null) {
			instance = new BchCodec();
		}
		return instance;
	}

	/**
	 * Create a <code>BitBuffer</code> with the given bit length.
	 *
	 * @param src  ignored
	 * @param bits total number of bits that this <code>BitBuffer</code>
	 *             must support.
	 * @return the new <code>BitBuffer</code>, without data if bits is not positive.
	 */
	public BitBuffer createBits(BitBuffer src, int bits) {
		BitBuffer dest = new BitBuffer();
		if (bits <= 0) {
			dest.length = 0;
			dest.data = null;
			return dest;
		}
		dest.length = bits;
		// 83 bits need (83 + 7) >> 3 = 11 elements, one byte in each.
		dest.data = new short[(dest.length + 7) >> 3];
		return dest;
	}

	/**
	 * Set the <code>a</code>-th bit of <code>src</code> to true.
	 *
	 * @param src bitbuffer to update
	 * @param a   offset of the bit to set
	 */
	public void setBit(BitBuffer src, int a) {
		// Bit a sits in element a >> 3 at position a % 8; a = 70 is element 8, bit 6.
		int mask = 1 << (a % 8);
		src.data[a >> 3] =
				(short) (src.data[a >> 3] | mask);
	}

	/**
	 * Write the bits of <code>src</code> as hexadecimal digits into
	 * <code>b</code>, most significant digit first, followed by a zero.
	 *
	 * @param src     Input bitbuffer
	 * @param b       Destination array of digit codes
	 * @param length  Maximum number of digits
	 */
	public void toHex(BitBuffer src, short[] b, int length) {
		// Iterate on input bytes
		int i = 0;
		int w = (src.length + 7) >> 3;
		// Two digits per byte, capped at length; b needs n + 1 entries for the closing zero at
		// b[n].
		int n = (w << 1 < length) ? (w << 1) : length;
		int k = n - 1;
		b[n] = 0;
		// Filling runs backwards from b[n - 1], so byte 0 becomes the last two digits.
		while ((i < w) && (k >= 0)) {
			b[k--] = toHexDigit(src.data[i] & 0xF);
			if (k >= 0) {
				b[k--] = toHexDigit((src.data[i] >> 4) & 0xF);
			}
			i++;
		}
	}

	/**
	 * Convert a string of hexadecimal digits to bytes,
	 * storing the result in the given bitbuffer.
	 *
	 * @param dest Output bitbuffer, created by the caller.
	 * @param hex  Hexadecimal string to be converted.
	 */
	private void fromHex(BitBuffer dest, String hex) {
		int w = (dest.length + 7) >> 3;
		int k = w;    // Number of bytes to retrieve

		char[] buf = hex.toCharArray();
		// Pairs are read from the end of the string, so the last two digits form byte 0. A lone
		// leading digit forms a byte alone, and bytes not reached keep their values.
		int i = buf.length - 1;    // Index into the buffer
		int x;
		while ((k > 0) && (i >= 0)) {
			x = hexValue(buf[i--]);
			if (i >= 0) {
				x |= (hexValue(buf[i--]) << 4);
			}
			dest.data[w - k] = (short) x;
			k--;
		}
	}

	/**
	 * Copy the content of <code>src</code> into <code>dest</code>.
	 *
	 * @param dest bitbuffer filled in
	 * @param src  bitbuffer to read
	 * @return dest
	 */
	private BitBuffer copyFrom(BitBuffer dest, BitBuffer src) {
		int i = 0;
		short[] av = src.data;
		int c = (dest.length + 7) >> 3;
		int d = (src.length + 7) >> 3;
		int n = (c < d) ? c : d;
		while (i < n) {
			dest.data[i] = av[i];
			i++;
		}
		return dest;
	}

	/**
	 * XOR <code>src</code> with the given <code>BitBuffer</code>
	 *
	 * @param src bitbuffer updated
	 * @param a   bitbuffer to XOR
	 */
	private void xorWith(BitBuffer src, BitBuffer a) {
		int c = (src.length + 7) >> 3;
		int d = (a.length + 7) >> 3;
		int n = (c < d) ? c : d;
		int i = 0;
		short[] av = a.data;
		while (i < n) {
			src.data[i] ^= av[i];
			i++;
		}

	}

	/**
	 * Perform a binary AND between src and a.
	 * Bytes of src beyond the length of a are cleared.
	 *
	 * @param src bitbuffer
	 * @param a   bitbuffer
	 */
	private void andWith(BitBuffer src, BitBuffer a) {
		int c = (src.length + 7) >> 3;
		int d = (a.length + 7) >> 3;
		int n = (c < d) ? c : d;
		int i = 0;
		short[] av = a.data;
		while (i < n) {
			src.data[i] = (short) (src.data[i] & av[i]);
			i++;
		}
		if (c > d) {
			while (i < c) {
				src.data[i++] = 0;
			}
		}
	}

	/**
	 * Shift a <code>BitBuffer</code> right by the given number of bits.
	 *
	 * @param a      bitbuffer
	 * @param offset number of bits to shift
	 */
	private void shiftRight(BitBuffer a, int offset) {
		if (offset <= 0) return;

		int i;
		int c;
		int lobound, hibound;

		c = offset >> 3;
		i = offset % 8;
		int m = (a.length + 7) >> 3;

		int d;
		// Ascending d lets the shift run in place, because reads are at d + c or above and never
		// hit a byte already written. Reads past the end give zero.
		for (d = 0; d < m; d++) {
			lobound = (((d + c) >= m) ? 0 : (a.data[d + c] & 0xFF) >> i);
			hibound = (((d + c + 1) >= m) ? 0 : (a.data[d + c + 1] & 0xFF) << (8 - i));
			a.data[d] = (short) (lobound | hibound);
		}
	}

	/**
	 * Perform a binary OR between a and b, over the shorter of both lengths.
	 *
	 * @param a Bitbuffer updated
	 * @param b Bitbuffer which is added bit by bit
	 */
	private void orWith(BitBuffer a, BitBuffer b) {
		int c = (a.length + 7) >> 3;
		int d = (b.length + 7) >> 3;
		int n = (c < d) ? c : d;
		int i = 0;
		short[] bv = b.data;
		while (i < n) {
			a.data[i] |= bv[i];
			i++;
		}

	}

	/**
	 * Translate one hexadecimal digit.
	 *
	 * @param digit Hex code 0x30-0x39, 0x41-0x46, 0x61-0x66
	 * @return Equivalent value, 0 if not a valid hexadecimal input
	 */
	private int hexValue(int digit) {
		// Characters outside '0'..'f', and those between the digit and letter ranges, read as 0.
		if ((digit < 0x30) || (digit > 0x66)) {
			return 0;
		}
		if (digit <= 0x39) {
			return digit - 0x30;
		}
		if (digit >= 0x61) {
			return digit - 0x61 + 10;
		}
		if (digit >= 0x41 && digit <= 0x46) {
			return digit - 0x41 + 10;
		}
		return 0; // Not a valid hexadecimal digit.
	}

	/**
	 * Translate one value into a hexadecimal digit.
	 *
	 * @param value Value between 0 and 15
	 * @return Hex digit code, such as '3' (0x33), or 0 if out of range
	 */
	private short toHexDigit(int value) {
		if (value < 0 || value > 16) {
			return 0;
		}
		if (value <= 9) {
			return (short) (value + 0x30);
		}
		return (short) ((value - 10) + 0x41);
	}

	/**
	 * Create the context required before decoding a BCH code word.
	 *
	 * @param in   ignored
	 * @param bits ignored
	 * @return The new context, or null if a buffer cannot be created.
	 */
	public BchContext createContext(BchContext in, int bits) {
		BchContext out = new BchContext();

		// All buffers must be 83 bits long, since syndrome returns 0 for any other length.
		out.upperDataMask = createBits(out.upperDataMask, 83);
		out.lowerDataMask = createBits(out.lowerDataMask, 83);
		out.firstMask = createBits(out.firstMask, 83);
		out.secondMask = createBits(out.secondMask, 83);
		out.upperData = createBits(out.upperData, 83);
		out.word = createBits(out.word, 83);

		if ((out.upperDataMask == null) || (out.lowerDataMask == null) || (out.firstMask == null)
				|| (out.secondMask == null) || (out.upperData == null) || (out.word == null)) {
			return null;
		}

		// A 21-digit string fills all 11 bytes; the 20-digit masks leave byte 10 at zero.
		fromHex(out.upperDataMask, "7ff800000000000000000");
		fromHex(out.lowerDataMask, "00000ffffffffffffffff");
		fromHex(out.firstMask, "7fa7ea7fa7ea7fa7ea7f");
		fromHex(out.secondMask, "5ab5ab5ab5ab5ab5ab5a");

		return out;
	}

	/**
	 * Check an 83-bit block against both masks; it is not corrected.
	 *
	 * @param ctx Context created by createContext()
	 * @param dst Bits to check, replaced by their data bits on success
	 * @return 1 if the block is a codeword under one of the masks, 0 otherwise
	 */
	public int decodeBlock(BchContext ctx, BitBuffer dst) {
		int e;

		// 1: Syndrome against the first mask
		copyFrom(ctx.word, dst);
		// The mask is XORed onto a fresh copy of dst. The copy is redone before the second mask
		// because this XOR altered ctx.word.
		xorWith(ctx.word, ctx.firstMask);
		e = syndrome(ctx.word);
		// Only a zero syndrome (-1) is accepted; a nonzero error position is not used to correct
		// anything.
		if (e == -1) {
			extractData(ctx, ctx.word);
			copyFrom(dst, ctx.word);
			return 1;
		}

		// 2: Syndrome against the second mask
		copyFrom(ctx.word, dst);
		xorWith(ctx.word, ctx.secondMask);
		e = syndrome(ctx.word);
		if (e == -1) {
			extractData(ctx, ctx.word);
			copyFrom(dst, ctx.word);
			return 1;
		}
		return 0;
	}

	/**
	 * Pack an 83-bit word into three ints and compute its error position.
	 *
	 * @param a 83-bit input word
	 * @return Result of errorPosition(), or 0 if the input is not 83 bits long
	 */
	private int syndrome(BitBuffer a) {
		int[] aa = {0, 0, 0};

		if ((a != null) && (a.length == 83)) {
			// Little-endian packing puts bits 0-31 in aa[0], bits 32-63 in aa[1] and bits 64-82 in
			// aa[2]. The & 0xFF keeps one byte per element.
			aa[0] = (a.data[3] & 0xFF) << 24;
			aa[0] |= (a.data[2] & 0xFF) << 16;
			aa[0] |= (a.data[1] & 0xFF) << 8;
			aa[0] |= (a.data[0] & 0xFF);
			aa[1] = (a.data[7] & 0xFF) << 24;
			aa[1] |= (a.data[6] & 0xFF) << 16;
			aa[1] |= (a.data[5] & 0xFF) << 8;
			aa[1] |= (a.data[4] & 0xFF);
			aa[2] = (a.data[10] & 0xFF) << 16;
			aa[2] |= (a.data[9] & 0xFF) << 8;
			aa[2] |= (a.data[8] & 0xFF);
			return errorPosition(aa);
		}
		return 0;
	}

	/**
	 * Compute the 7-bit syndrome of the packed word from the parity of
	 * each masked matrix row, and determine the error it points to.
	 *
	 * @param aa Packed word
	 * @return -1 if the syndrome is zero, else the derived error position
	 */
	private int errorPosition(int[] aa) {
		int binMatrix[][] = {
				{0, 127, 67108800},
				{63, -128, -67108832},
				{2097088, 8388480, -67106928},
				{266354624, 2139127680, -66586616},
				{1910752199, -2021161073, 1014528004},
				{-1234383655, -1717986893, -845571710},
				{-625650326, -1431655723, 1454025345}
		};
		int rows = 7;
		int cols = 3;
		int sum = 0;

		for (int k = 0; k < rows; k++) {
			int bits = 0;
			for (int j = 0; j < cols; j++) {
				// The & 0x7FFFFFFF makes the shift logical; a plain >> would never bring a
				// negative word to zero.
				for (int l = aa[j] & binMatrix[k][j]; l != 0; l = (l >> 1) & 0x7FFFFFFF) {
					bits += l & 1;
				}
			}
			// Row k gives bit 6 - k, so row 0 ends as the top bit of the 7-bit syndrome.
			sum = (sum << 1) | (bits & 1);
		}

		if (sum == 0) {
			return -1;
		}

		// Count the significant bits (q) and the set bits (t) of the syndrome
		int q = 0;
		int t = 0;
		for (int y = sum; y != 0; y = (y >> 1) & 0x7FFFFFFF) {
			q++;
			t += (y & 0x1);
		}
		// One set bit: sum = 1 returns 82, and sum = 64 returns 76.
		if (t == 1) {
			return 83 - q;
		}

		// Otherwise, sum = 3 gives q = 2 and returns 0.
		return sum - q - 1;
	}

	/**
	 * Drop the parity bits 64-70, moving the data bits above them down.
	 *
	 * @param ctx The context for the current decoding
	 * @param a   Codeword, replaced in place by its data bits
	 */
	private void extractData(BchContext ctx, BitBuffer a) {

		// 1: Keep a copy of the bits
		copyFrom(ctx.upperData, a);

		// 2: Mask the copy and shift it
		andWith(ctx.upperData, ctx.upperDataMask);
		// The copy must precede masking a, which clears the upper bits. Shifting by 7 moves bits
		// 71-82 down to 64-75.
		shiftRight(ctx.upperData, 7);

		// 3: Mask the bits and merge the shifted copy
		andWith(a, ctx.lowerDataMask);
		// a keeps only bits 0-63, so the OR fills empty positions and bits 76-82 end up zero.
		orWith(a, ctx.upperData);
	}

}
