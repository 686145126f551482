/*
 * Reads a bit stream from a byte array, most significant bit first. A cursor made of a byte index
 * and a bit offset (0 is the top bit) moves through the first length bytes. Single bits,
 * fixed-width reads and Exp-Golomb codes all advance that same cursor. Each checked read calls
 * canRead first and throws EndOfDataException instead of reading past the length; skipBits alone
 * moves the cursor without a check.
 */
package app.camera;

class BitReader {
    /**
     * LEFT_MASKS[k] keeps the low 8-k bits of a byte, which are the bits from offset k onward.
     * RIGHT_MASKS[k] keeps the top k bits. Both tables are indexed 0..8.
     */
    static final int[] LEFT_MASKS = {255, 127, 63, 31, 15, 7, 3, 1, 0};
    static final int[] RIGHT_MASKS = {0, 128, 192, 224, 240, 248, 252, 254, 255};

    private byte[] data;
    private int dataLength;
    private int bytePos = 0;
    private int bitPos = 0;

    BitReader(byte[] data, int length) {
        this.data = data;
        this.dataLength = length;
    }

    int readBit() throws EndOfDataException
    {
        if (!canRead(1)) {
            throw new EndOfDataException();
        }
        // Offset 0 is the most significant bit, so at offset 2 the byte is shifted right by 5.
        final int shift = 7 - bitPos;
        int result = 1 & (data[bytePos] >> shift);
        skipBits(1);
        return result;
    }

    /**
     * Whole bytes and leftover bits are added separately, then any bit overflow carries into the
     * byte index. At bitPos 6, skipping 11 bits adds 1 byte and gives 6+3=9 bits, so bytePos rises
     * by 2 and bitPos ends at 1.
     */
    void skipBits(int bitCount) {
        int bytes = bytePos + bitCount / 8;
        int bits = bitPos + bitCount % 8;
        bytePos = bytes + bits / 8;
        bitPos = bits % 8;
    }

    /**
     * Maps code number n to 0, 1, -1, 2, -2 and so on. Odd n gives n/2+1 and even n gives -(n/2),
     * so 3 becomes 2 and 4 becomes -2.
     */
    int readSignedExpGolomb() throws EndOfDataException {
        int num = readUnsignedExpGolomb();
        if (num == 0) {
            return 0;
        }
        int result = (num / 2);
        return ((num & 1) == 0) ? -result : ++result;
    }

    /**
     * The value is built from at most two adjacent bytes. bitCount must therefore stay within 8
     * when aligned and within (8 - bitPos) + 8 otherwise, so the mask lookups stay inside 0..8.
     * Example at bitPos 5 reading 6 bits: the low 3 bits of this byte are shifted left by 3, and
     * the top 3 bits of the next byte are shifted right by 5.
     */
    int readBits(int bitCount) throws EndOfDataException {
        if (!canRead(bitCount)) {
            throw new EndOfDataException();
        }
        int data1 = data[bytePos];
        int result = 0;
        if (bitPos != 0) {
            int t1 = 8 - bitPos;
            if (bitCount > t1) {
                int t2 = bitCount - t1;
                int t3 = data1 & LEFT_MASKS[bitPos];
                result = t3 << t2;

                int data2 = data[bytePos + 1];
                int t4 = 8 - t2;
                result += (data2 & RIGHT_MASKS[t2]) >> t4;

                skipBits(bitCount);
            }
            else {
                int data3 = LEFT_MASKS[bitPos];
                int data4 = RIGHT_MASKS[bitPos + bitCount];
                // Keeps only the bits from bitPos up to bitPos+bitCount, then shifts them down to
                // the low end.
                int data5 = data1 & data3 & data4;
                int data6 = t1 - bitCount;
                result = data5 >> data6;
                skipBits(bitCount);
            }
        } else {
            int data7 = RIGHT_MASKS[bitCount] & data1;
            int data8 = 8 - bitCount;
            result = data7 >> data8;
            skipBits(bitCount);
        }
        return result;
    }

    /**
     * Returns 0..255 with no sign extension. When unaligned, for example at bitPos 3, the low 5
     * bits of the current byte form the high part and the top 3 bits of the next byte form the low
     * part.
     */
    int readByte() throws EndOfDataException {
        if (!canRead(8)) {
            throw new EndOfDataException();
        }
        int data1 = data[bytePos];
        int result = 0;
        if (bitPos != 0) {
            int data2 = data1 & LEFT_MASKS[bitPos];
            result = data2 << bitPos;
            int data3 = data[bytePos + 1] & RIGHT_MASKS[bitPos];
            int data4 = 8 - bitPos;
            result |= data3 >> data4;
            skipBits(8);
        } else {
            result = data1 & 0xFF;
            skipBits(8);
        }
        return result;
    }
    void skipBitsChecked(int bitCount) throws EndOfDataException {
        if (!canRead(bitCount)) {
            throw new EndOfDataException();
        }
        skipBits(bitCount);
    }

    /**
     * Counts the zeros n before the first 1, reads n more bits, and returns 2^n plus those bits
     * minus 1. The code 00101 gives n = 2 and suffix 1, so the result is 4. Suffixes of 8 bits or
     * more are read a byte at a time, higher bytes first. A run of 32 or more zeros throws.
     */
    int readUnsignedExpGolomb() throws EndOfDataException {
        final int maxTries = 31;
        int value = readBit();
        int n = 0;
        while (value == 0 && n <= maxTries) {
            ++n;
            value = readBit();
        }
        if (value == 0 || n > maxTries) {
            throw new EndOfDataException();
        }
        int result = 1 << n;
        int leftBits = n;
        while (leftBits >= Byte.SIZE) {
            int shift = leftBits - Byte.SIZE;
            result += readByte() << shift;
            leftBits -= Byte.SIZE;
        }
        return (leftBits > 0 ? result + readBits(leftBits) : result) - 1;
    }

    /**
     * Computes the byte index just after the requested bits. That index may be below dataLength,
     * or equal to it only when the read ends on a byte boundary. With length 2 at byte 1, bit 4, a
     * read of 4 bits fits but a read of 5 does not. Null data and non-positive counts give false.
     */
    boolean canRead(int numBits) {
        if (data == null || numBits <= 0) {
            return false;
        }

        final int leftNewByte = numBits / 8;
        final int leftNewBit = numBits % 8;

        boolean canRead = false;
        int newPos = bytePos + leftNewByte + (bitPos + leftNewBit) / 8;
        if (newPos > dataLength) {
            // do nothing
        }
        else if (newPos < dataLength) {
            canRead = true;
        }
        else if ((bitPos + leftNewBit) % 8 == 0) {
            // ends exactly at the end of the data
            canRead = true;
        }
        return canRead;
    }

    static class EndOfDataException extends Exception
    {
    }
}
