package unnamed;

public class Crc32 
{
	private long[] table;
	private long crcValue;
	private long index;

	public Crc32() 
	{
		//build the lookup table
		table = new long[256];
		for( index = 0; index <= 0xff; index++) 
		{
			crcValue = index;
			for (int j = 7; j >= 0; j--) 
				crcValue = (crcValue &1) != 0 ? (0xedb88320L ^ (crcValue >> 1)) : (crcValue >> 1);
			table[(int)index] = crcValue;
		}		
	}

	public byte[] computeChecksum(byte[] message) 
	{
		//compute crc
		crcValue = 0xffffffffL;
		for( int i =0; i < message.length; ++i)
		{
			index=(byte)message[i];
			//table driven update of the running value
			crcValue = table[(int)((crcValue ^ index) & 0xffL)] ^ (crcValue >> 8);
		}
		
		//invert all bits
		crcValue^=0xffffffffffffffffL;
			
		byte[] crc = new byte[4];	
		int v = (int)crcValue;
		crc[0] = (byte)(v >>> 24);
		crc[1] = (byte)((v >> 16) & 0xFF);
		crc[2] = (byte)((v >> 8) & 0xFF);
		crc[3] = (byte)((v >> 0) & 0xFF);
		
		return crc;
	}

}
