/**
 * A cursor over a byte array, for the saved state.
 */
public final class ByteStream
{
  private byte[] buffer;
  private int position;
  private int end;

  /**
   * Reads stop at end = offset + length, so offset 4 and length 10 let reads run from index 4 up
   * to index 13.
   */
  public void setBuffer(byte[] buffer, int offset, int length)
  {
    this.buffer = buffer;
    position = offset;
    end = offset + length;
  }

  public int getPosition()
  {
    return position;
  }

  /** Reads up to length bytes; past the end nothing more is read. */
  public void read(byte[] bytes, int offset, int length)
  {
    for (int i = 0; i < length && position < end; i++)
    {
      bytes[offset + i] = buffer[position++];
    }
  }

  public byte readByte()
  {
    // Past the end this gives 0 without moving, so readInt then yields 0 and readBoolean yields
    // false.
    return position < end ? buffer[position++] : 0;
  }

  public int readInt()
  {
    // Big-endian: operands run left to right, so bytes 01 02 03 04 give 0x01020304; & 0xFF keeps a
    // negative byte from filling the high bits.
    return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
  }

  public boolean readBoolean()
  {
    return readByte() != 0;
  }

  public void writeBytes(byte[] bytes, int offset, int length)
  {
    for (int i = 0; i < length; i++)
    {
      writeByte(bytes[offset + i]);
    }
  }

  public void writeByte(int value)
  {
    // The cast keeps only the low eight bits of value.
    buffer[position++] = (byte) value;
  }

  public void writeInt(int value)
  {
    // Most significant byte first, the order readInt expects.
    writeByte(value >> 24);
    writeByte(value >> 16);
    writeByte(value >> 8);
    writeByte(value);
  }

  public void writeBoolean(boolean value)
  {
    writeByte(value ? 1 : 0);
  }
}
