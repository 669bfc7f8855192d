/*
 * Wraps a MatrixDecoder with activation and flag checks. decode narrows the request's support
 * flags to those the ActivationManager enables, then decodes into a fresh DataRecord and strips
 * its NUL bytes. On success the payload is classified and handed to the Transformer, either
 * directly or with a URL built from the configuration. Each failure goes to
 * ResultSink.onEngineError with a numeric code, and getResult keeps the last record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class BarcodeDecoder {

	private final int statusOk = 0;
	private final int statusError = 1;
	private final int statusBusy = 2;
	private final int statusPending = 3;
	private final int statusCancelled = 4;

	private DataRecord result = null;

	private MatrixDecoder matrixDecoder;
	private Transformer sink;
	private ActivationManager config;
	private ResultSink reporter;

	/**
	 * Returns null if any collaborator is null or initialisation reports a nonzero status.
	 */
	public static BarcodeDecoder create(ActivationManager activationManager,
			Transformer barcodeProcessor, ResultSink statusHandler) {
		if (activationManager == null || barcodeProcessor == null
				|| statusHandler == null) {
			return null;
		}
		BarcodeDecoder decoder;
		decoder = new BarcodeDecoder(activationManager, barcodeProcessor,
				statusHandler);
		int initStatus = decoder.initDecoder();
		if (initStatus != 0) {
			return null;
		}
		return decoder;
	}

	public int decode(DecodeRequest request) {

		// A missing request or pixel array is reported as engine error 12 but returns 1.
		if (request == null || request.pixels == null) {
			reporter.onEngineError(12);
			return 1;
		}

		if (!isConfigReady()) {
			return 6;
		}
		int flags = config.getFlags();
		// Only formats both requested and enabled survive: request 3 with config 1 leaves 1, while
		// request 2 with config 1 leaves 0 and fails with 9.
		int supported = request.supportFlags & flags;
		if (supported == 0) {
			reporter.onEngineError(9);
			return 9;
		}
		// The narrowed mask is written back into the caller's request before MatrixDecoder reads
		// it.
		request.supportFlags = supported;
		return decodeBuffer(request);
	}

	public DataRecord getResult() {
		return result;
	}

	private BarcodeDecoder(ActivationManager activationManager,
			Transformer barcodeProcessor, ResultSink statusHandler) {
		this.config = activationManager;
		this.sink = barcodeProcessor;
		this.reporter = statusHandler;
	}

	private int initDecoder() {
		matrixDecoder = new MatrixDecoder();
		return 0;
	}

	private boolean isConfigReady() {
		if (!config.isActivated()) {
			reporter.onEngineError(6);
			return false;
		}
		return true;
	}

	private int decodeBuffer(DecodeRequest request) {
		int status = 0;
		DataRecord record = new DataRecord();
		status = matrixDecoder.decode(request, record);
		// result is set before the status check, so getResult also returns a failed, partly filled
		// record.
		result = record;
		removeNulBytes(record);
		if (status == 0) {
			publishResult();
		} else {
			reporter.onEngineError(status);
		}
		return status;
	}

	/**
	 * Copies each nonzero byte into a new array, so {0x41, 0, 0x42} becomes {0x41, 0x42}. If data
	 * is null, the exception is swallowed and the record stays unchanged.
	 */
	public void removeNulBytes(DataRecord r) {

		InputStream is;
		OutputStream os;

		try {
			is = new ByteArrayInputStream(r.data);
			os = new ByteArrayOutputStream();

			int available = is.available();
			for (int i = 0; i < available; i++) {

				int b = is.read();
				if (b != 0) {
					os.write(b);
				}
			}
			r.data = ((ByteArrayOutputStream) os).toByteArray();
		} catch (Exception e) {
		}
	}

	private void publishResult() {
		int type;
		// Format 4 drops leading ASCII '0' bytes; a 19-byte remainder is type 1 and any other
		// length is type 2.
		if (result.count == 4) {

			// strip leading '0' characters
			int zeroCount = 0;
			int length = result.data.length;
			for (int i = 0; i < length && (result.data[i] == '0'); i++)
				zeroCount++;

			byte[] new_buffer = new byte[ result.data.length - zeroCount ];

			for (int i = zeroCount; i < result.data.length; i++)
				new_buffer[i-zeroCount] = result.data[i];

			result.data = new_buffer;

			if( result.data.length == 19 ){
				type = 1;
			}
			else{
				type = 2;
			}

		} else {
			type = classify(result.data);
		}

		// Type 4 in trial mode, or type 1 with a valid configuration, sends the raw bytes with no
		// URL.
		if ((type == 4 && config.isTrial())
				|| (type == 1 && config.isValid())) {
			sink.transform(result.data, null);
			return;
		}

		if (type == 1 && !config.isValid()) {
			reporter.onEngineError(1);
			return;
		}

		byte[] payload = null;
		String url = null;
		// Type 3 sends only the plain URL. Types 0, 2 and 4 outside trial send the bytes with the
		// URL plus "?" and the query string.
		if (type == 3) {
			url = config.getUrl(false);
		} else {
			payload = result.data;
			url = config.getUrl(true);
			String text = config.buildQueryString();
			url = url + "?" + text;
		}

		sink.transform(payload, url);
	}

	/**
	 * Returns 4 when the text starts with a listed prefix (case-sensitive), 2 for a numeric code,
	 * 3 for 8 bytes or fewer, and 1 otherwise. It returns 0 if UTF-8 is unsupported, and a leading
	 * byte 1 is dropped first.
	 */
	private int classify(byte[] data) {

		System.out.println(data);

		byte[] payload = null;
		String text = null;

		if (data[0] == 1) {
			payload = new byte[data.length - 1];
			for (int i = 0; i < payload.length; i++) {
				payload[i] = data[i + 1];
			}
			try {
				text = new String(payload, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return 0;
			}
		} else {
			payload = data;
			try {
				text = new String(data, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return 0;
			}
		}

		boolean gotDirect = false;
		String labels[] = { "MEBKM:", "04", "http:", "https:", "www.",
				"BOOKMARK:", "BM:", "BLOG", "AD:", "rtsp:" };

		for (int i = 0; i < labels.length; i++) {
			System.out.println("look for: " + labels[i] + "\n");
			if (text.startsWith(labels[i])) {
				System.out.println("FOUND DIRECT tag= " + labels[i] + "\n");
				gotDirect = true;
				break;
			}
		}

		if (gotDirect) {
			return 4;
		}

		if (isNumericCode(payload)) {
			return 2;
		}

		if (isShort(payload)) {
			return 3;
		}

		return 1;
	}

	private boolean isNumericCode(byte[] value) {

		// Only lengths 6 to 19 qualify, and every byte must be a hex digit.
		if (value.length > 5 && value.length <= 19) {

			boolean gotStartString = false;
			boolean allDigits = true;

			for (int i = 0; i < value.length; i++) {

				// accept only hex digits: 0-9, A-F, a-f
				if (!((value[i] >= '0' && value[i] <= '9')
						|| (value[i] >= 'A' && value[i] <= 'F') || (value[i] >= 'a' && value[i] <= 'f'))) {
					return false;
				}
			}

			// if any of the first 5 characters is not a digit
			for (int i = 0; i < 5; i++) {
				// For example, "A1234F" has a non-digit among its first five bytes and is
				// accepted, "5123456789012345" passes as 16 digits starting with '5', and "123456"
				// is rejected.
				if (!(value[i] >= '0' && value[i] <= '9')) {
					gotStartString = true;
					break;
				}
			}

			for (int i = 0; i < value.length; i++) {
				if (!(value[i] >= '0' && value[i] <= '9')) {
					allDigits = false;
					break;
				}
			}

			// accept codes with a non-digit among the first five characters
			if (gotStartString == true) {
				return true;
			}

			if (allDigits && value.length == 16 && value[0] == '5') {
				return true;
			}

			return false;
		}
		return false;
	}

	/**
	 * Any array of 8 bytes or fewer, including an empty one, counts as short.
	 */
	private boolean isShort(byte[] value) {
		if (value.length > 8) {
			return false;
		}
		return true;
	}

}
