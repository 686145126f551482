/*
 * Copies a bit stream while it is read. Each overridden read takes bits from the source through
 * the parent and writes the same value at the same width into buffer, most significant bit first.
 * The output therefore mirrors the input, except where transferBit writes a different bit or
 * skipBitsRaw passes over source bits without copying. The write position is byteIndex plus
 * bitIndex. reserveSize leaves a one-byte length open, and writeSize fills it in later;
 * reserveSize must run first.
 */
package app.camera;

import android.util.Log;

public class BitStreamWriter extends BitStreamErrors {

  byte[] buffer;
  int byteIndex = 0;
  int bitIndex = 0;
  int bufferLength;
  /**
   * Byte offset of the reserved length byte; -1 until reserveSize runs.
   */
  int sizePos = -1;

  BitStreamWriter(byte[] data, byte[] out) {
    super(data, data == null ? 0 : data.length);
    buffer = out;
    bufferLength = out.length;
  }

  @Override
  int readBit() throws BitStreamErrors.BitWriteException {
    int bit = super.readBit();
    writeBit(bit);
    return bit;
  }

  @Override
  int readBits(int numBits) throws BitStreamErrors.BitWriteException {
    int bits = super.readBits(numBits);
    writeBits(numBits, bits);
    return bits;
  }

  @Override
  int readByte() throws BitStreamErrors.BitWriteException {
    int value = super.readByte();
    writeByte(value);
    return value;
  }

  @Override
  void skipBitsChecked(int count) throws BitStreamErrors.BitWriteException {
    // Both sides are checked before anything moves, so an oversize skip throws with nothing read
    // or written; 13 bits are copied as 8 then 5.
    if (!super.canRead(count) || !canWrite(count)) {
      throw new BitStreamErrors.BitWriteException();
    }
    for (int rem = count; rem > 0; rem -= 8) {
      int n = rem >= 8 ? 8 : rem;
      if (n == 8) readByte();
      else readBits(n);
    }
  }

  /**
   * High-order bits go first in whole bytes; a final chunk of under 8 bits is masked from value
   * through LEFT_MASKS with no shift.
   */
  void writeLongBits(long value, int bitCount) throws BitStreamErrors.BitWriteException {
    for (int i = bitCount; i > 0; i -= 8) {
      int nextBits, shift;
      if (i >= 8) {
        nextBits = 8;
        shift = i - 8;
      } else {
        nextBits = i;
        shift = 0;
      }
      if (nextBits == 8) {
        writeByte((int) (value >> shift) & 0xFF);
      } else {
        long mask = (long) BitStreamErrors.LEFT_MASKS[8 - nextBits];
        writeBits(nextBits, (int) (value & mask));
      }
    }
  }

  public int getBitCount() {
    return byteIndex * 8 + bitIndex;
  }

  /**
   * Writes a 1 bit, then zeros up to the byte boundary; an already aligned stream gets nothing.
   */
  void alignToByte() throws BitStreamErrors.BitWriteException {
    if (bitIndex == 0) return;
    writeBit(1);
    if (bitIndex != 0) {
      writeLongBits(0L, 8 - bitIndex);
    }
  }

  void reserveSize() throws BitStreamErrors.BitWriteException {
    sizePos = byteIndex;
    writeLongBits(0, 8);
  }

  /**
   * Carries overflow into byteIndex, e.g. bitIndex 5 plus 6 bits gives one more byte and bitIndex
   * 3.
   */
  void advance(int bits) {
    byteIndex += bits / 8;
    bitIndex += bits % 8;
    byteIndex += bitIndex / 8;
    bitIndex %= 8;
  }

  void writeSize() throws BitStreamErrors.BitWriteException {
    if (sizePos < 0) {
      Log.e("BitStreamWriter", "Don't know where to put size; reserveSize was not called");
      throw new BitStreamErrors.BitWriteException();
    }
    // Counts the bytes after the length byte, a partial byte counting as whole: sizePos 2,
    // byteIndex 6 and bitIndex 3 give 4.
    int size = byteIndex - (sizePos + 1);
    if (bitIndex != 0) size += 1;
    if (size >= 255) {
      Log.e("BitStreamWriter", String.format("Bitset is too large (%d bytes), should implement multi-byte size support", size));
      throw new BitStreamErrors.BitWriteException();
    }
    buffer[sizePos] = (byte) size;
  }

  /**
   * Advances only the source side; nothing is written.
   */
  void skipBitsRaw(int count) throws BitStreamErrors.BitWriteException {
    super.skipBitsChecked(count);
  }

  /**
   * Consumes one source bit but writes the given bit, returning the source bit.
   */
  int transferBit(int bit) throws BitStreamErrors.BitWriteException {
    int value = super.readBit();
    writeBit(bit);
    return value;
  }

  /**
   * Unlike alignToByte, the 1 bit is written even when aligned, and 7 zeros then follow.
   */
  void writeStopBit() throws BitStreamErrors.BitWriteException {
    writeBit(1);
    if (bitIndex > 0) {
      writeLongBits(0L, 8 - bitIndex);
    }
  }

  boolean canWrite(int numBits) {
    // Zero or negative counts are refused, so writing 0 bits throws.
    if (numBits <= 0) return false;
    int targetByte = byteIndex + numBits / 8;
    int totalBits = bitIndex + numBits % 8;
    targetByte += totalBits / 8;
    // With bufferLength 4, byteIndex 3 and bitIndex 0, 8 bits pass but 9 fail.
    if (targetByte > bufferLength) return false;
    // Ending exactly at the buffer end is accepted.
    if (targetByte < bufferLength) return true;
    if (totalBits % 8 == 0) return true;
    return false;
  }

  void writeBit(int bit) throws BitStreamErrors.BitWriteException {
    if (!canWrite(1)) throw new BitStreamErrors.BitWriteException();
    if (bit != 0) {
      buffer[byteIndex] |= 1 << (7 - bitIndex);
    } else {
      buffer[byteIndex] &= ~(1 << (7 - bitIndex));
    }
    advance(1);
  }

  protected void writeByte(int value) throws BitStreamErrors.BitWriteException {
    if (!canWrite(8)) throw new BitStreamErrors.BitWriteException();
    byte current = buffer[byteIndex];
    // Unaligned, the byte straddles two buffer bytes; canWrite has already ensured that byteIndex
    // + 1 is in range, and the mask tables combine the new bits with the neighbouring ones.
    if (bitIndex != 0) {
      int mask = BitStreamErrors.RIGHT_MASKS[bitIndex];
      byte nextByte = buffer[byteIndex + 1];
      int shiftedVal = (value << (8 - bitIndex)) & mask;
      int nextMasked = value >> bitIndex;
      int joint = (int) ((nextByte & BitStreamErrors.LEFT_MASKS[bitIndex]) | shiftedVal);
      byteIndex += 1;
      buffer[byteIndex - 1] = (byte) ((current & mask) | nextMasked);
      buffer[byteIndex] = (byte) joint;
    } else {
      byteIndex += 1;
      buffer[byteIndex - 1] = (byte) value;
    }
  }

  protected void writeBits(int numBits, int value) throws BitStreamErrors.BitWriteException {
    if (!canWrite(numBits)) throw new BitStreamErrors.BitWriteException();
    byte current = (byte) (buffer[byteIndex] & 0xFF);
    if (bitIndex != 0) {
      int totalLen = numBits + bitIndex;
      int oldVal = value;
      if (totalLen > 8) {
        // The bits span the current byte and the next one.
        int extraBits = numBits - (8 - bitIndex);
        int maskL = BitStreamErrors.RIGHT_MASKS[extraBits];
        int part1 = current & BitStreamErrors.RIGHT_MASKS[bitIndex];
        current = (byte) (part1 | oldVal >> extraBits);
        int next = buffer[byteIndex + 1] & BitStreamErrors.LEFT_MASKS[extraBits];
        int shifted = (oldVal << (8 - extraBits)) & maskL;
        next |= shifted;
        buffer[byteIndex] = current;
        buffer[byteIndex + 1] = (byte) next;
      } else {
        int maskR = BitStreamErrors.RIGHT_MASKS[bitIndex];
        int maskL = BitStreamErrors.LEFT_MASKS[totalLen];
        current = (byte) (current & (maskR | maskL));
        current = (byte) (current | oldVal << (8 - bitIndex - numBits));
        buffer[byteIndex] = current;
      }
    } else {
      // Aligned, value lands in the top numBits of the byte.
      buffer[byteIndex] = (byte) (value << (8 - numBits) | current & BitStreamErrors.LEFT_MASKS[numBits]);
    }
    advance(numBits);
  }
}
