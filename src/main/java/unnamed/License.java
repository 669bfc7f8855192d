/*
 * Holds a license's decode flags, validity date, two public keys, resolution URLs and patterns,
 * identifiers, signature and allowed-value criteria, filled through the LicenseHandler callbacks
 * while XmlLoader parses the bytes given to loadFromBytes. onSection opens key or criteria
 * contexts that later onAttribute and onElement calls write into, so the order of entries in the
 * document matters. Every attribute and element value except the signature is also appended to
 * rawBuffer in arrival order, and serialize returns those bytes as the data Verifier checks the
 * signature against.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class License implements LicenseHandler
{
	/**
	 * Parsed values joined in arrival order, without the signature; while non-null, serialize
	 * returns it instead of building the field-by-field form.
	 */
	private String rawBuffer;

	public boolean decodeDirect;
	public boolean decodeDm;
	public boolean decodeQr;
	public boolean localDirectWeb;

	public int typeCode;

	public int year;
	public int month;
	public int day;

	public KeyPair defaultKey; // default public key
	public KeyPair currentKey; // current public key
	public String sbResolutionUrl;
	public String extResolutionUrl;
	public String sbIndirectRegexp;
	public String extIndirectRegexp;
	public String licenseId;
	public String sdkId;
	public String userId;
	private boolean activated;
	/**
	 * Character count of the parsed signature string, set together with signature.
	 */
	public int signatureLength;
	public String signature;
	public ItemBuffer allowedValues;
	/**
	 * Name of the last key section opened, default_pk or current_pk; picks which KeyPair later
	 * public_exponent and modulus attributes update, and other sections leave it unchanged.
	 */
	private String currentSection;

	/**
	 * Skips values whose key is signature in any case, so the signed bytes never contain the
	 * signature itself.
	 */
	private void appendRaw(String key, String value)
	{
		String validKey = "signature";
		if (validKey.equalsIgnoreCase(key))
			return;
		if (rawBuffer == null)
		{
			rawBuffer = "";
		}
		rawBuffer += value;
	}

	public License()
	{
		sbResolutionUrl = "";
		extResolutionUrl = "";
		sbIndirectRegexp = "";
		extIndirectRegexp = "";
		licenseId = "";
		sdkId = "";
		userId = "";
		signature = "";

		// Starts empty rather than null, so after a parse serialize takes the raw path.
		rawBuffer = "";

		defaultKey = new KeyPair();
		currentKey = new KeyPair();
		allowedValues = null;
		currentSection = "";
	}

	public boolean isActivated()
	{
		return this.activated;
	}

	/**
	 * Nulls keys, strings, criteria and rawBuffer so that any key or criteria buffer absent in the
	 * source stays null in the copy.
	 */
	private void clearFields()
	{
		defaultKey = null;
		currentKey = null;
		allowedValues = null;
		sbResolutionUrl = null;
		extResolutionUrl = null;
		sbIndirectRegexp = null;
		extIndirectRegexp = null;
		licenseId = null;
		sdkId = null;
		userId = null;
		signature = null;
		rawBuffer = null;
		currentSection = "";
	}

	/**
	 * Replaces this license's state with another's, and a null argument leaves it untouched; new
	 * KeyPair and ItemBuffer objects are built from the source's values rather than shared.
	 */
	public void copyFrom(License another)
	{
		if (another == null)
			return;

		clearFields();

		this.decodeDirect = another.decodeDirect;
		this.decodeDm = another.decodeDm;
		this.decodeQr = another.decodeQr;

		this.localDirectWeb = another.localDirectWeb;

		this.typeCode = another.typeCode;
		this.year = another.year;
		this.month = another.month;
		this.day = another.day;

		this.activated = another.activated;
		this.signatureLength = another.signatureLength;

		if (another.defaultKey != null)
		{
			this.defaultKey = new KeyPair(another.defaultKey.getFirst(), another.defaultKey.getSecond());
		}

		if (another.currentKey != null)
		{
			this.currentKey = new KeyPair(another.currentKey.getFirst(), another.currentKey.getSecond());
		}

		this.sbResolutionUrl = another.sbResolutionUrl;
		this.extResolutionUrl = another.extResolutionUrl;
		this.sbIndirectRegexp = another.sbIndirectRegexp;
		this.extIndirectRegexp = another.extIndirectRegexp;
		this.licenseId = another.licenseId;
		this.sdkId = another.sdkId;
		this.userId = another.userId;
		this.signature = another.signature;

		if (another.allowedValues != null)
		{
			this.allowedValues = new ItemBuffer();
			this.allowedValues.addAll(another.allowedValues);
		}
		rawBuffer = another.rawBuffer;
	}

	/**
	 * The raw path encodes with the platform default charset; the field-by-field path encodes as
	 * UTF-8 and returns null if that encoding is unsupported.
	 */
	public byte[] serialize()
	{
		if (rawBuffer != null)
		{
			return rawBuffer.getBytes();
		}

		String l[] = new String[21];

		l[0] = new String(decodeDirect ? "true" : "false");
		l[1] = new String(decodeDm ? "true" : "false");
		l[2] = new String(decodeQr ? "true" : "false");
		l[3] = new String(localDirectWeb ? "true" : "false");

		l[4] = Integer.toString(typeCode);
		l[5] = Integer.toString(year);
		l[6] = Integer.toString(month);
		l[7] = Integer.toString(day);

		l[8] = new String(defaultKey != null ? defaultKey.getSecondHex() : "");
		l[9] = new String(defaultKey != null ? defaultKey.getFirstHex() : "");

		l[10] = new String(currentKey != null ? currentKey.getSecondHex() : "");
		l[11] = new String(currentKey != null ? currentKey.getFirstHex() : "");

		l[12] = new String(sbResolutionUrl != null ? sbResolutionUrl : "");
		l[13] = new String(extResolutionUrl != null ? extResolutionUrl : "");
		l[14] = new String(sbIndirectRegexp != null ? sbIndirectRegexp : "");
		l[15] = new String(extIndirectRegexp != null ? extIndirectRegexp : "");
		l[16] = new String(licenseId != null ? licenseId : "");
		l[17] = new String(sdkId != null ? sdkId : "");
		l[18] = new String(userId != null ? userId : "");

		l[19] = new String(activated ? "true" : "false");
		l[20] = Integer.toString(signatureLength);
		// signature is not included

		String composite;
		// Entries 0 to 19 are joined with no separators, e.g. decodeDirect true, the other flags
		// false and typeCode 3 start the string as truefalsefalsefalse3.
		composite = l[0] + l[1] + l[2] + l[3] + l[4] + l[5] + l[6] + l[7];
		composite += l[8] + l[9] + l[10] + l[11] + l[12] + l[13] + l[14] + l[15] + l[16] + l[17] + l[18] + l[19];

		if (allowedValues != null)
		{
			composite += allowedValues.getText();
		}

		byte[] output = null;

		try
		{
			output = composite.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			System.out.println(e.toString());
		}

		return output;
	}

	// pending manipulator (allowedValues)
	public void setAllowedValueAttribute(String attributeName, String value)
	{
		// Attributes arriving before any allowedvalues or criteria section are ignored.
		if (allowedValues == null)
			return;

		// Opens a pending criterion when none is in progress, so the attribute has an entry to
		// land on.
		if (allowedValues.pending == null)
			allowedValues.startPending();

		if (attributeName.equalsIgnoreCase("type"))
		{
			allowedValues.pending.type = new String(value);
		}
		else if (attributeName.equalsIgnoreCase("check"))
		{
			allowedValues.pending.value = new String(value);
		}
		else if (attributeName.equalsIgnoreCase("size"))
		{
			// size and format go through Integer.parseInt, so non-numeric text throws
			// NumberFormatException to the caller.
			allowedValues.pending.flags = Integer.parseInt(value);
		}
		else if (attributeName.equalsIgnoreCase("format"))
		{
			allowedValues.pending.precision = Integer.parseInt(value);
		}
	}

	/**
	 * Completes the pending criterion with its rule text and commits it; without a pending
	 * criterion the call does nothing.
	 */
	public void setCriteriaValue(String value)
	{
		if (allowedValues == null || allowedValues.pending == null)
			return;

		// pending.type must be non-null here, so a type attribute has to arrive before the
		// criteria value.
		if (allowedValues.pending.type.equalsIgnoreCase("regex"))
		{
			allowedValues.pending.rule = new RegexCriteria();
			// A regex value is split at the first asterisk: abc*xyz gives prefix abc and suffix
			// xyz, abc* gives only prefix abc, and abc with no asterisk becomes the whole prefix.
			int pos = value.indexOf("*");
			if (pos < 0)
			{
				((RegexCriteria) allowedValues.pending.rule).prefix = new String(value);
			}
			else
			{
				((RegexCriteria) allowedValues.pending.rule).prefix = new String(value.substring(0, pos));
				if (pos < value.length() - 1)
					((RegexCriteria) allowedValues.pending.rule).suffix = new String(value.substring(pos + 1, value.length()));
			}
		}
		else if (allowedValues.pending.type.equalsIgnoreCase("range"))
		{
			allowedValues.pending.rule = new RangeRule();
			((RangeRule) allowedValues.pending.rule).value = new String(value);
		}
		// Commits for any type, including ones other than regex or range, with whatever rule the
		// pending entry already holds.
		allowedValues.commitPending();
	}

	/**
	 * Returns 0 when the parser reports a positive result and 7 otherwise.
	 */
	public int loadFromBytes(byte[] fileBuffer)
	{
		XmlLoader parser = new XmlLoader(this);
		int result = parser.parse(fileBuffer);
		if (result > 0)
		{
			return 0;
		}
		return 7;
	}

	/**
	 * Key sections replace their KeyPair and become currentSection; allowedvalues and criteria
	 * create the criteria buffer on first use, and criteria also opens a new pending entry.
	 * Unknown sections are ignored.
	 */
	public void onSection(String sectionName)
	{
		String defaultKeyName = "default_pk";
		String currentKeyName = "current_pk";
		String allowedValuesKey = "allowedvalues";
		String criteriaKey = "criteria";
		if (defaultKeyName.equalsIgnoreCase(sectionName))
		{
			currentSection = "";
			currentSection = sectionName;
			defaultKey = new KeyPair();
		}
		else if (currentKeyName.equalsIgnoreCase(sectionName))
		{
			currentSection = "";
			currentSection = sectionName;
			currentKey = new KeyPair();
		}
		else if (allowedValuesKey.equalsIgnoreCase(sectionName))
		{
			if (allowedValues == null)
				allowedValues = new ItemBuffer();
		}
		else if (criteriaKey.equalsIgnoreCase(sectionName))
		{
			if (allowedValues == null)
				allowedValues = new ItemBuffer();
			allowedValues.startPending();
		}
	}

	/**
	 * Matches the name case-insensitively against each branch; the value is recorded in rawBuffer
	 * first, so even names that change no field are part of the serialized bytes.
	 */
	public void onAttribute(String attributeName, String value)
	{
		appendRaw(attributeName, value);
		String attributeKey1 = "sdk_id";
		String attributeKey2 = "user_id";
		String attributeKey3 = "default_pk";
		String attributeKey4 = "current_pk";
		String attributeKey5 = "public_exponent";
		String attributeKey6 = "modulus";
		String attributeKey7 = "activated";
		String attributeKey8 = "sb_indirect_regexp";
		String attributeKey9 = "ext_indirect_regexp";
		String attributeKey10 = "year";
		String attributeKey11 = "month";
		String attributeKey12 = "day";
		String attributeKey13 = "decode_direct";
		String attributeKey14 = "decode_dm";
		String attributeKey15 = "decode_qr";
		String attributeKey16 = "local_direct_web";
		String attributeKey17 = "sb_resolution_url";
		String attributeKey18 = "ext_resolution_url";
		String attributeKey19 = "signature";
		String attributeKey20 = "criteria";
		int parsedValue = 0;

		if (attributeKey1.equalsIgnoreCase(attributeName))
		{
			sdkId = value;
		}
		else if (attributeKey2.equalsIgnoreCase(attributeName))
		{
			userId = value;
		}
		else if (attributeKey3.equalsIgnoreCase(attributeName))
		{
		}
		else if (attributeKey4.equalsIgnoreCase(attributeName))
		{
		}
		else if (attributeKey5.equalsIgnoreCase(attributeName))
		{
			// Exponent and modulus go to whichever key section was opened last; before any key
			// section they are dropped.
			if (attributeKey3.equalsIgnoreCase(currentSection))
			{
				defaultKey.setSecond(value);
			}
			else if (attributeKey4.equalsIgnoreCase(currentSection))
			{
				currentKey.setSecond(value);
			}
		}
		else if (attributeKey6.equalsIgnoreCase(attributeName))
		{
			if (attributeKey3.equalsIgnoreCase(currentSection))
			{
				defaultKey.setFirst(value);
			}
			else if (attributeKey4.equalsIgnoreCase(currentSection))
			{
				currentKey.setFirst(value);
			}
		}
		else if (attributeKey7.equalsIgnoreCase(attributeName))
		{
			// Only true, in any letter case, sets the flag; every other value clears it.
			activated = (value.equalsIgnoreCase("true")) ? true : false;
		}
		else if (attributeKey8.equalsIgnoreCase(attributeName))
		{
			sbIndirectRegexp = value;
		}
		else if (attributeKey9.equalsIgnoreCase(attributeName))
		{
			extIndirectRegexp = value;
		}
		else if (attributeKey10.equalsIgnoreCase(attributeName))
		{
			// year, month and day go through Integer.parseInt, so non-numeric text throws to the
			// parser.
			parsedValue = Integer.parseInt(value);
			year = parsedValue;
		}
		else if (attributeKey11.equalsIgnoreCase(attributeName))
		{
			parsedValue = Integer.parseInt(value);
			month = parsedValue;
		}
		else if (attributeKey12.equalsIgnoreCase(attributeName))
		{
			parsedValue = Integer.parseInt(value);
			day = parsedValue;
		}
		else if (attributeKey13.equalsIgnoreCase(attributeName))
		{
			decodeDirect = (value.equalsIgnoreCase("true")) ? true : false;
		}
		else if (attributeKey14.equalsIgnoreCase(attributeName))
		{
			decodeDm = (value.equalsIgnoreCase("true")) ? true : false;
		}
		else if (attributeKey15.equalsIgnoreCase(attributeName))
		{
			decodeQr = (value.equalsIgnoreCase("true")) ? true : false;
		}
		else if (attributeKey16.equalsIgnoreCase(attributeName))
		{
			localDirectWeb = (value.equalsIgnoreCase("true")) ? true : false;
		}
		else if (attributeKey17.equalsIgnoreCase(attributeName))
		{
			sbResolutionUrl = value;
		}
		else if (attributeKey18.equalsIgnoreCase(attributeName))
		{
			extResolutionUrl = value;
		}
		else if (attributeKey19.equalsIgnoreCase(attributeName))
		{
			signature = value;
			signatureLength = value.length();
		}
		else if (attributeKey20.equalsIgnoreCase(attributeName))
		{
			setCriteriaValue(value);
		}
	}

	/**
	 * Handles an attribute of a named element: id under license sets licenseId, and attributes
	 * under criteria feed the pending criterion; the value is recorded in rawBuffer keyed by the
	 * parent name.
	 */
	public void onElement(String parentElementName, String attributeName, String value)
	{
		appendRaw(parentElementName, value);
		String parentElementKey1 = "license";
		String elementAttributeKey1 = "id";
		String parentElementKey2 = "criteria";
		if (parentElementKey1.equalsIgnoreCase(parentElementName))
		{
			if (elementAttributeKey1.equalsIgnoreCase(attributeName))
			{
				licenseId = value;
			}
		}
		else if (parentElementKey2.equalsIgnoreCase(parentElementName))
		{
			setAllowedValueAttribute(attributeName, value);
		}
	}
}
