/*
 * Decodes a pixel buffer of up to 320 by 320 into a DataRecord. decode zeroes the shared static
 * ArrayUtil work arrays, may invert the pixels, prepares a DecoderResult through reset and setup,
 * then runs decodeMatrix. decodeMatrix tries the decoders in a fixed order chosen by flag bits:
 * EzcodeDecoder under mask 12, QrDetector under bit 1, then GridDecoder under bit 2.
 * ImageProcessor binarisation, filtering and region labelling feed each decoder, and a success
 * stops the search.
 */
package unnamed;

public class MatrixDecoder {

	/**
	 * Format of the last successful decode with data; it persists across calls and controls the
	 * leading-zero trim.
	 */
	private int detectedFormat;

	/**
	 * Changes each value v to 255 - v in place, so 30 becomes 225.
	 */
	private void invert(short[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			buffer[i] = (short) (255 - buffer[i]);
		}
	}

	public int decode(DecodeRequest request, DataRecord record) {

		if (request == null) {
			return -11;
		}

		if (record == null) {
			return -12;
		}

		if (request.pixels == null) {
			return -13;
		}

		String decodedValue = null;
		int status = -1;

		char decodedChars[];
		int cap, wid, hi, major, minor;

		hi = request.height;
		wid = request.width;

		// The longer and shorter sides size the line and pool arrays below.
		major = (wid > hi) ? wid : hi;
		minor = (wid < hi) ? wid : hi;

		// Every decode call shares these static arrays, and each is replaced by the zero helper's
		// result for its needed length. A 100x80 image gives shortBuffer 16000 entries and
		// byteBuffer 102*82 = 8364.
		ArrayUtil.shortBuffer = ArrayUtil.zeroShorts(ArrayUtil.shortBuffer, wid * hi * 2);
		ArrayUtil.intBuffer = ArrayUtil.zeroInts(ArrayUtil.intBuffer, major);
		ArrayUtil.shortTable = ArrayUtil.zeroShorts(ArrayUtil.shortTable, wid * hi);
		ArrayUtil.byteBuffer = ArrayUtil.zeroBytes(ArrayUtil.byteBuffer, (wid + 2) * (hi + 2));
		ArrayUtil.byteTable = ArrayUtil.zeroBytes(ArrayUtil.byteTable, wid * hi);
		ArrayUtil.byteBuffer2 = ArrayUtil.zeroBytes(ArrayUtil.byteBuffer2, wid * hi);
		ArrayUtil.shortScratch = ArrayUtil.zeroShorts(ArrayUtil.shortScratch, wid * hi);
		ArrayUtil.intScratch = ArrayUtil.zeroInts(ArrayUtil.intScratch, minor * 2 + 10);
		ArrayUtil.floatBuffer = ArrayUtil.zeroFloats(ArrayUtil.floatBuffer, minor * 2 + 10);
		ArrayUtil.intPool = ArrayUtil.zeroInts(ArrayUtil.intPool, minor + 10);
		ArrayUtil.indexPool = ArrayUtil.zeroInts(ArrayUtil.indexPool, minor / 2 + 10);
		ArrayUtil.shortPool = ArrayUtil.zeroShorts(ArrayUtil.shortPool, major * 4);
		// The shift applies after the additions. For minor 80, 80/13*2 = 12, (1 + 12) * 12 = 156,
		// plus 1 gives 157, and one left shift gives 314.
		ArrayUtil.indexBuffer = ArrayUtil.zeroInts(ArrayUtil.indexBuffer,  1 + ( 1 + minor/13*2 ) * ( minor/13*2 ) << 1);
		ArrayUtil.valueBuffer =  ArrayUtil.zeroInts(ArrayUtil.valueBuffer, 1 + ( 1 + minor/13*2 ) * ( minor/13*2 ) << 1);
		
		cap = (wid * hi);

		DecoderResult res = new DecoderResult();
		short[] buffer = request.pixels;

		// The caller's pixel array is inverted in place, so the request holds inverted pixels
		// afterwards.
		if (request.retryAllowed) {
			this.invert(buffer, cap);
		}

		this.reset(res);
		// Pixel type 2 is always passed, so decodeMatrix uses the pixels without conversion.
		this.setup( res, buffer, 
				 2, hi, wid, request.supportFlags);

		status = this.decodeMatrix(res);
		// values is copied even on failure; reset filled it with -1 before decoding.
		record.values = res.values;

		try {
			if (status == 0 && res.bufferLength > 0) {

				// record.data takes the whole buffer array, not just bufferLength entries, with
				// each short cut to its low byte. The text keeps only the first bufferLength
				// chars.
				byte[] buf = new byte[res.buffer.length];
				decodedChars = new char[res.buffer.length];

				for (int i = 0; i < decodedChars.length; i++) {
					decodedChars[i] = (char) res.buffer[i];
					buf[i] = (byte) res.buffer[i];
				}

				decodedValue = String.valueOf(decodedChars, 0,
						res.bufferLength);

				this.detectedFormat = res.format;
				record.count = res.format;
				record.data = buf;
			}

			// Format 4 text loses its leading '0' characters, so "000123" becomes "123".
			// record.data is trimmed separately by BarcodeDecoder.
			if (status == 0 && this.detectedFormat == 4) {
				int i = 0;
				for (; i < decodedValue.length(); i++) {
					if (decodedValue.charAt(i) != '0') {
						break;
					}
				}
				decodedValue = decodedValue.substring(i);
			}

			record.text = decodedValue;
			decodedValue = null;
			decodedChars = null;

			return status;

		} catch (Exception ignore) {
		}
		// Any exception in the copy or trim returns -100, leaving the record partly filled.
		return -100;
	}

	/**
	 * Gives a 2062-entry buffer, sets every values slot to -1, creates new zeroed ScanState and
	 * counters, and always returns 1.
	 */
	public short reset(DecoderResult result) {
		result.bufferLength = 0;
		result.buffer = new short[2062];
		result.capacity = 2062;

		int[] ray = result.values;
		for (int i = 0; i < ray.length; i++) {
			ray[i] = -1;
		}

		result.format = 0;
		result.state = new ScanState();
		result.counter = new IntBox();
		result.holder = new IntHolder();

		ScanState st = result.state;
		st.structuredIndex = 0;
		st.charsetFlags = 0;
		st.mode = 0;
		st.structuredTotal = 0;
		st.ecLevel = 0;
		result.counter.value = 0;
		result.holder.value = 0;
		return 1;
	}

	/**
	 * Height goes into state.width and width into state.height, so decodeMatrix's hi and wid are
	 * the request's width and height. It returns 4 when a side is outside 1..320, and 6 when none
	 * of the low four flag bits is set, such as flags 16.
	 */
	private int setup(DecoderResult state, short[] buffer,
			int pixelType, int height, int width, int flags) {

		if (buffer == null || state == null) {
			return 1;
		}

		state.pixels = buffer;
		state.mode = pixelType;
		state.width = height;
		state.height = width;

		if (height <= 0 || width <= 0 || height > 320 || width > 320) {
			return 4;
		}

		if ((flags & 15) == 0) {
			return 6;
		}

		state.flags = flags;
		state.format = 0;
		state.bufferLength = 0;
		return 0;
	}

	/**
	 * Locals are cleared before each return, but the shared ArrayUtil arrays keep their contents
	 * for the next call.
	 */
	private int decodeMatrix(DecoderResult state) {

		short[] buf;
		byte[] binary;

		binary = ArrayUtil.byteTable;
		FinderInfo qrRegions = new FinderInfo();
		int[] labelCount = new int[1];
		FinderInfo dmRegions = new FinderInfo();
		int[] qrRegionCount = new int[1];
		short labels[] = ArrayUtil.shortScratch;
		int[] dmRegionCount = new int[1];
		int filterStatus[] = new int[1];
		int statusCode[] = new int[1];

		short[] origPixels = state.pixels;
		int mode = state.mode;
		int hi = state.height;
		int wid = state.width;
		int size = hi * wid;

		// Mode 2 uses the pixel array directly; other modes convert into a new array first.
		if (mode == 2) {

			buf = state.pixels;

		} else {

			buf = new short[size];

			statusCode[0] = ImageProcessor.getInstance().convertPixels(buf,
					origPixels, hi, wid, mode);
		}

		if ((state.flags & 12) != 0) {

			binary = ArrayUtil.byteTable;
			statusCode[0] = ImageProcessor.getInstance()
					.binarizeAdaptive(buf,
							binary, hi, wid, 5, 5);
			if (statusCode[0] != 0) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				return statusCode[0];
			}

			// mark the image border
			int offset;
			// Sets the border to 1: the top row, the first and last column of each inner row, then
			// the bottom row. For wid 4 and hi 3 that is indices 0-3, 4, 7 and 8-11.
			for (offset = 0; offset < wid; offset++) {
				binary[offset] = 1;
			}

			for (int i = 1; i < hi - 1; i++) {
				binary[offset] = 1;
				offset += wid - 1;
				binary[offset] = 1;
				offset++;
			}

			for (int i = 0; i < wid; i++) {
				binary[offset] = 1;
				offset++;
			}

			labels = ArrayUtil.shortScratch;
			labelCount[0] = 0;

			// The first labelling passes flags 0, and finding no labels fails with status 1.
			ImageProcessor.getInstance().filterRegions(binary, labels, hi,
					wid, 0, labelCount, qrRegionCount, qrRegions,
					dmRegionCount, dmRegions, filterStatus);

			if (labelCount[0] < 1) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				labels = null;
				return 1;
			}

			statusCode[0] = EzcodeDecoder.getInstance().decode(
					state, buf, binary, labels,
					labelCount[0], hi, wid, state.flags);

			if (statusCode[0] == 0) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				labels = null;
				return statusCode[0];
			}

			// A copy of the binary image goes into byteBuffer, and both copies are passed to
			// filterLocalMaxima along with the pixels.
			byte[] ptr = ArrayUtil.byteBuffer;
			binary = ArrayUtil.byteTable;
			for (offset = 0; offset < size; offset++) {
				ptr[offset] = binary[offset];
			}

			statusCode[0] = ImageProcessor.getInstance()
					.filterLocalMaxima(buf,
							ptr, binary, hi, wid, 2,
							4);

			ptr = null;
			if (statusCode[0] != 0) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				labels = null;
				return statusCode[0];
			}

			statusCode[0] = ImageProcessor.getInstance()
					.smoothBinaryMask(binary, hi,
							wid);

			// The second labelling resets the count and passes the real flags with the QR and grid
			// region outputs used later.
			labelCount[0] = 0;
			ImageProcessor.getInstance().filterRegions(binary, labels, hi,
					wid, state.flags, labelCount, qrRegionCount,
					qrRegions, dmRegionCount, dmRegions, filterStatus);

			if (labelCount[0] < 1) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				labels = null;
				ptr = null;
				return 1;
			}

			statusCode[0] = EzcodeDecoder.getInstance().decode(
					state, buf, binary, labels,
					labelCount[0], hi, wid, state.flags);

			// Stops on a second Ezcode success, when neither the QR bit (1) nor the grid bit (2)
			// is set, or when labelling reported a filter status.
			if (statusCode[0] == 0 || (state.flags & 3) == 0 || filterStatus[0] != 0) {

				origPixels = null;

				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				labels = null;
				return statusCode[0];
			}

		}

		// With bit 4 set, the block above has already run and its image and regions are reused.
		// Otherwise, as with flags 1 or 9, the image is binarised, filtered and labelled again
		// here.
		if ((state.flags & 4) == 0) {

			byte[] ptr = ArrayUtil.byteBuffer;
			statusCode[0] = ImageProcessor.getInstance()
					.binarizeAdaptive(buf,
							ptr, hi, wid, 5, 5);
			if (statusCode[0] != 0) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}
				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				return statusCode[0];
			}

			binary = ArrayUtil.byteTable;
			statusCode[0] = ImageProcessor.getInstance()
					.filterLocalMaxima(buf,
							ptr, binary, hi, wid, 2,
							4);

			ptr = null;
			if (statusCode[0] != 0) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				return statusCode[0];
			}

			binary = ArrayUtil.byteTable;
			statusCode[0] = ImageProcessor.getInstance()
					.smoothBinaryMask(binary, hi,
							wid);
			labels = ArrayUtil.shortScratch;

			ImageProcessor.getInstance().filterRegions(binary, labels, hi,
					wid, state.flags, labelCount, qrRegionCount,
					qrRegions, dmRegionCount, dmRegions, filterStatus);

			// Here a nonzero filter status becomes the return value.
			if (filterStatus[0] != 0) {

				origPixels = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;
				labels = null;
				return filterStatus[0];
			}

		}

		if ((state.flags & 1) > 0) {

			statusCode[0] = QrDetector.getInstance().detect(
					state, buf, hi, wid, qrRegionCount[0],
					qrRegions, binary, labels);

			// QR status 0 or 7 ends the search, as does an unset grid bit; other QR failures fall
			// through to the grid decoder.
			if (statusCode[0] == 0 || statusCode[0] == 7
					|| (state.flags & 2) == 0) {

				origPixels = null;
				binary = null;
				qrRegions = null;
				if (mode != 2) {
					buf = null;
				}

				buf = null;
				return statusCode[0];

			}

		}

		if ((state.flags & 2) > 0) {

			statusCode[0] = GridDecoder.getInstance()
					.decodeFrame(state, buf, hi,
							wid, dmRegionCount[0], dmRegions,
							binary, labels);

			if (statusCode[0] == 0) {

				origPixels = null;
				binary = null;
				qrRegions = null;
				dmRegions = null;

				if (mode != 2) {
					buf = null;
				}

				buf = null;
				labels = null;
				return statusCode[0];
			}
		}

		// Reaching here returns the last status set by a detector or filter.
		origPixels = null;
		binary = null;
		qrRegions = null;
		dmRegions = null;

		if (mode != 2) {
			buf = null;
		}

		buf = null;
		labels = null;
		return statusCode[0];
	}
}
