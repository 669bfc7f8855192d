/*
 * Performs one RSA-style modular exponentiation per block with a ChannelSet key whose primary
 * value is the modulus. init sets the direction and key and must come first, since the size
 * methods and processBlock all read the modulus from that key. When the key is flagged,
 * processBlock uses its CRT components; otherwise it uses a single modPow with the secondary
 * exponent.
 */
package unnamed;

public class CipherEngine {

    private boolean encrypting;
    
    
    private ChannelSet key;
    
    public void init(boolean _encrypting, ChannelSet _key)
    {
        key = _key;
        this.encrypting = _encrypting;
    }

    /**
     * Sizes follow the modulus byte length. A 1024-bit modulus gives (1024+7)/8 = 128, so
     * encryption takes 127 bytes in and gives 128 out, and decryption does the reverse.
     */
    public int getInputSize() {
        int len = key.getPrimary().bitLength();
            
        if (encrypting == true)
            return ((len+7)/8)-1;
        else
            return (len+7)/8;
    }

    public int getOutputSize() {
        int len = key.getPrimary().bitLength();
            
        if (encrypting == true)
            return (len+7)/8;
        else
            return ((len+7)/8)-1;
    }

    public byte[] processBlock(byte[] paramArrayOfByte, int paramInt1, int inLen) {
        // Both modes end up accepting at most a full modulus length, 128 bytes for 1024 bits.
        // Values not below the modulus are rejected after conversion.
        if (inLen > getInputSize() + 1)
            throw new TextComponent("input too large for RSA cipher.");
        else if ((inLen == getInputSize() + 1) && (!encrypting))
            throw new TextComponent("input too large for RSA cipher.");
        byte[] arrayOfByte;
        // A copy is made only when a sub-range is asked for; otherwise the caller's array is used
        // directly.
        if ((paramInt1 != 0) || (inLen != paramArrayOfByte.length)) {
            arrayOfByte = new byte[inLen];
            System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte, 0, inLen);
        } else {
            arrayOfByte = paramArrayOfByte;
        }
        BigNumber localBigInteger1 = new BigNumber(1, arrayOfByte);
        if (localBigInteger1.compareTo(key.getPrimary()) >= 0)
            throw new TextComponent("input too large for RSA cipher.");
        BigNumber localBigInteger2 ;
        
        // use the CRT parts of the key when present
        if (key.isFlagged()) {
            BigNumber p =  key.getTertiary();
            BigNumber q =  key.getQuaternary();
            BigNumber dP = key.getQuinary();
            BigNumber dQ = key.getSenary();
            BigNumber qInv = key.getSeptenary();
            BigNumber mP,mQ,h,m;
            
            // mP = ((input Pow dP) mod p)
            mP = localBigInteger1.remainder(p).modPow(dP, p);
            
            // mQ = ((input Pow dQ) mod q)
            mQ = localBigInteger1.remainder(q).modPow(dQ, q);
            
            // h = qInv * (mP - mQ) mod p
            h = mP.subtract(mQ);
            h = h.multiply(qInv);
            h = h.mod(p);
            
            // m = h * q + mQ
            m = h.multiply(q);
            localBigInteger2 = m.add(mQ);
        }
        else
        localBigInteger2 =localBigInteger1.modPow(key.getSecondary(),key.getPrimary());
        // toByteArray is signed, so a leading zero byte appears when the top bit is set, and small
        // results can be shorter than the modulus.
        arrayOfByte = localBigInteger2.toByteArray();
        // Encrypted output is normalized to getOutputSize bytes by dropping that sign byte or by
        // left-padding with zeros.
        if (encrypting == true) {
            if ((arrayOfByte[0] == 0) && (arrayOfByte.length > getOutputSize())) { // check if sign bit is present and remove it
                byte[] arrayOfByte2 = new byte[arrayOfByte.length - 1];
                System.arraycopy(arrayOfByte, 1, arrayOfByte2, 0, arrayOfByte2.length);
                return arrayOfByte2;
            } else if (arrayOfByte.length < getOutputSize()) {

                byte[] arrayOfByte2 = new byte[getOutputSize()];
                System.arraycopy(arrayOfByte, 0, arrayOfByte2, arrayOfByte2.length - arrayOfByte.length,arrayOfByte.length);
                return arrayOfByte2;
            } else {
                return arrayOfByte;
            }
        } else {
            // Decrypted output only loses a leading zero byte and is never padded, so leading zero
            // bytes of the plaintext do not come back, and a zero result yields an empty array.
            if (arrayOfByte[0] == 0) {

                byte[] arrayOfByte2 = new byte[arrayOfByte.length - 1];
                System.arraycopy(arrayOfByte, 1, arrayOfByte2, 0, arrayOfByte2.length);
                return arrayOfByte2;
            } else {
                return arrayOfByte;
            }
        }
    }
}
