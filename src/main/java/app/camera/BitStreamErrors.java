package app.camera;

/**
 * A BitReader whose reads fail with BitWriteException, so that a reader that also writes can
 * report both kinds of failure as one.
 */
class BitStreamErrors extends BitReader {

    BitStreamErrors(byte[] data, int length) {
        super(data, length);
    }

    @Override
    int readBit() throws BitWriteException {
        try {
            return super.readBit();
        } catch (EndOfDataException e) {
            throw new BitWriteException();
        }
    }

    @Override
    int readBits(int bitCount) throws BitWriteException {
        try {
            return super.readBits(bitCount);
        } catch (EndOfDataException e) {
            throw new BitWriteException();
        }
    }

    @Override
    int readByte() throws BitWriteException {
        try {
            return super.readByte();
        } catch (EndOfDataException e) {
            throw new BitWriteException();
        }
    }

    @Override
    void skipBitsChecked(int bitCount) throws BitWriteException {
        try {
            super.skipBitsChecked(bitCount);
        } catch (EndOfDataException e) {
            throw new BitWriteException();
        }
    }

    static class BitWriteException extends EndOfDataException {
    }
}
