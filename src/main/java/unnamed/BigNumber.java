package unnamed;

import java.math.BigInteger;

public final class BigNumber
{
	public static final BigNumber zero = new BigNumber(BigInteger.ZERO);

	private BigInteger value;

	private BigNumber(BigInteger value)
	{
		this.value = value;
	}

	public BigNumber(String text, int radix)
	{
		this.value = new BigInteger(text, radix);
	}

	public BigNumber(byte[] bytes)
	{
		this.value = new BigInteger(bytes);
	}

	public BigNumber(int signum, byte[] magnitude)
	{
		this.value = new BigInteger(signum, magnitude);
	}

	public int compareTo(BigNumber other)
	{
		return value.compareTo(other.value);
	}

	public String toRadixString(int radix)
	{
		return value.toString(radix);
	}

	public byte[] toByteArray()
	{
		return value.toByteArray();
	}

	public int bitLength()
	{
		return value.bitLength();
	}

	public BigNumber remainder(BigNumber other)
	{
		return new BigNumber(value.remainder(other.value));
	}

	public BigNumber modPow(BigNumber exponent, BigNumber modulus)
	{
		return new BigNumber(value.modPow(exponent.value, modulus.value));
	}

	public BigNumber subtract(BigNumber other)
	{
		return new BigNumber(value.subtract(other.value));
	}

	public BigNumber multiply(BigNumber other)
	{
		return new BigNumber(value.multiply(other.value));
	}

	public BigNumber mod(BigNumber other)
	{
		return new BigNumber(value.mod(other.value));
	}

	public BigNumber add(BigNumber other)
	{
		return new BigNumber(value.add(other.value));
	}
}
