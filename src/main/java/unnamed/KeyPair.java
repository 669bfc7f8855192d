/*
 * Holds two BigNumber values that can be set from base-16 strings and read back as hex, with a
 * missing value shown as an empty string.
 */
package unnamed;

public final class KeyPair {
    private BigNumber first;
    private BigNumber second;

    public KeyPair() {
        this.first = null;
        this.second = null;
    }

    public KeyPair(String key1, String key2) {
        this.first = new BigNumber(key1, 16);
        this.second = new BigNumber(key2, 16);
    }

    public KeyPair(BigNumber num1, BigNumber num2) {
        this.first = num1;
        this.second = num2;
    }

    public BigNumber getFirst() {
        return this.first;
    }

    public BigNumber getSecond() {
        return this.second;
    }

    public String getFirstHex() {
        if (this.first == null) {
            return "";
        }
        return this.first.toRadixString(16);
    }

    public String getSecondHex() {
        if (this.second == null) {
            return "";
        }
        return this.second.toRadixString(16);
    }

    public void setFirst(String key1) {
        this.first = null;
        // The key is parsed as base 16, so "ff" gives 255.
        this.first = new BigNumber(key1, 16);
    }

    public void setSecond(String key2) {
        this.second = null;
        // Parsed as base 16, like setFirst.
        this.second = new BigNumber(key2, 16);
    }
}
