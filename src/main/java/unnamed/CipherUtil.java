/*
 * Checks a hex signature against data. The signature becomes bytes, and these run block by block
 * through CipherEngine, set up for decryption with the key pair's two numbers and six zeros. The
 * output, read as a number, is compared with the Crc32 checksum of the data. decrypt returns null
 * for empty input, a zero block size or a block that throws, and verifySignature then answers
 * false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class CipherUtil
{
    private static byte[] decryptBlocks(byte[] data, KeyPair keyPair)
    {
        if (data.length < 1) {
            return null;
        }

        // Two hex digits make one byte, so a 256-digit first value gives 128-byte blocks, and an
        // empty one gives 0, which returns null.
        int blockSize = keyPair.getFirstHex().length() / 2;
        if (blockSize == 0) {
            return null;
        }

        BigNumber first = keyPair.getFirst();
        BigNumber second = keyPair.getSecond();

        BigNumber zero3 = new BigNumber("0", 16);
        BigNumber zero4 = new BigNumber("0", 16);
        BigNumber zero5 = new BigNumber("0", 16);
        BigNumber zero6 = new BigNumber("0", 16);
        BigNumber zero7 = new BigNumber("0", 16);
        BigNumber zero8 = new BigNumber("0", 16);

        ChannelSet params = new ChannelSet(first, second, zero3, zero4, zero5, zero6, zero7, zero8);

        CipherEngine engine = new CipherEngine();
        engine.init(false, params);

        int ok = 1;
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] block = new byte[blockSize];

        // Only whole blocks are processed. For 300 bytes in 128-byte blocks, two blocks run, the
        // third read returns 44, and the loop stops with those bytes dropped.
        while (input.read(block, 0, blockSize) == blockSize) {
            try {
                byte[] processed = engine.processBlock(block, 0, block.length);
                output.write(processed, 0, processed.length);
            } catch (Exception e) {
                // One failing block discards all output so far; the method returns null rather
                // than a partial result.
                ok = 0;
                break;
            }
        }
        if (ok != 0) {
            return output.toByteArray();
        }
        return null;
    }

    public static boolean verifySignature(byte[] data, String signatureHex, KeyPair keyPair) {
        byte[] signature = new BigNumber(signatureHex, 16).toByteArray();
        byte[] decrypted = decrypt(signature, keyPair);

        byte[] hash = digest(data);
        boolean valid = false;
        if (decrypted == null) {
            return false;
        }

        // Equality is judged by BigNumber.compareTo on both byte arrays taken as numbers, not by
        // comparing bytes one by one.
        BigNumber hashNumber = new BigNumber(hash);
        BigNumber decryptedNumber = new BigNumber(decrypted);
        if (hashNumber.compareTo(decryptedNumber) == 0) {
            valid = true;
        }
        return valid;
    }

    public static byte[] decrypt(byte[] data, KeyPair keyPair) {
        return decryptBlocks(data, keyPair);
    }

    public static byte[] digest(byte[] data) {
        Crc32 crc = new Crc32();

        byte[] checksum = crc.computeChecksum(data);

        return checksum;
    }
}
