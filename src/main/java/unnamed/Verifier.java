/*
 * Loads a license from the device's bundled XML or from storage, saves license bytes, and checks
 * the signature, SDK id and date; a 32-bit mask lets each flag be tested once until reset.
 */
package unnamed;

public class Verifier
{
	private long mask;
	private ResultForwarder handler;

	private void setHandler(ResultForwarder handler)
	{
		this.handler = handler;
	}

	private Verifier()
	{
		mask = 0xFFFFFFFFL;
	}

	public static Verifier create(ResultForwarder handler)
	{
		Verifier instance = new Verifier();
		instance.setHandler(handler);
		return instance;
	}

	public boolean loadDefault(License license)
	{
		if (license == null)
			return false;

		// The parse result is ignored, so true only means a license object was given.
		byte[] buffer = DeviceInfo.getLicenseXml().getBytes();
		license.loadFromBytes(buffer);
		
		return true;
	}

	public boolean fillFromStore(License license, StorageAccess store)
	{
		if (license == null)
			return false;

		if (store == null)
			return false;

		String basename = store.getStorePrefix();
		String suffix = DeviceInfo.getLicenseFileName();
		// The store key is the store prefix followed by the device license file name.
		String name = basename + suffix;

		byte[] storedData = null;
		boolean exists = store.hasEntry(name);
		if (exists)
		{
			storedData = store.loadBytes(name);
			
			license.loadFromBytes(storedData);
			
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean storeBytes(byte[] bytes, StorageAccess store)
	{
		if (store == null)
		{
			// A missing store is reported to the handler with code 7 before returning false.
			handler.forward(7);
			return false;
		}
		String basename = store.getStorePrefix();
		String suffix = DeviceInfo.getLicenseFileName();
		String name = basename + suffix;
		store.saveBytes(bytes, name);
		return true;
	}

	public boolean verifySignature(License license)
	{
		byte[] buffer = license.serialize();
		KeyPair key;
		// Verification uses this fixed key, not the keys carried in the license.
		key = new KeyPair("bb3c85c9dfcad773", "3");
		boolean signed = CipherUtil.verifySignature(buffer, license.signature, key);

		return signed;
	}

	public boolean matchesKey(License license)
	{

		// Compares sdkId, ignoring case, with the one in the device's bundled license XML; false
		// when the license or its sdkId is null.
		if (license != null && license.sdkId != null)
		{
			String infoSdkId;
			byte[] buffer = DeviceInfo.getLicenseXml().getBytes();
			License deviceLicense = new License();
			deviceLicense.loadFromBytes(buffer);
			infoSdkId = deviceLicense.sdkId;
			boolean valid = license.sdkId.equalsIgnoreCase(infoSdkId);
			return valid;
		}
		else
		{
			return false;
		}
	}

	public boolean checkRemote(License license)
	{
		Triple lastValid;
		lastValid = new Triple();
		// Triple holds day, month and year in first, second, third; true only when
		// DateUtil.compareToNow reports a positive result.
		lastValid.third = license.year;
		lastValid.second = license.month;
		lastValid.first = license.day;
		if (DateUtil.compareToNow(lastValid) > 0)
		{
			return true;
		}
		return false;
	}

	public void reset()
	{
		mask = 0xFFFFFFFFL;
	}

	public boolean testAndClearFlag(int flag)
	{
		// Reports whether any bit of flag is still in the mask, then removes it: from a full mask,
		// flag 4 returns true and leaves 0xFFFFFFFB, so a second call with 4 returns false.
		boolean set = (flag & mask) > 0;
		mask = mask & (0xFFFFFFFFL - flag);
		return set;
	}
}
