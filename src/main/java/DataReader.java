import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data files and replies: big-endian numbers, colours as three bytes (RGB) and
 * strings as length-prefixed UTF-8. Reading past the end gives -1 bytes and zero values.
 */
public final class DataReader
{
  private final DataInputStream in;
  private int peeked = -2;

  public DataReader(InputStream in)
  {
    this.in = new DataInputStream(in);
  }

  private int next()
  {
    if (peeked != -2)
    {
      int b = peeked;
      peeked = -2;
      return b;
    }

    try
    {
      return in.read();
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  /** The next byte, or -1 at the end. */
  public byte readByte()
  {
    return (byte) next();
  }

  public short readShort()
  {
    return (short) ((next() & 0xFF) << 8 | (next() & 0xFF));
  }

  public int readInt()
  {
    return (readShort() & 0xFFFF) << 16 | (readShort() & 0xFFFF);
  }

  /** A colour as 0xRRGGBB. */
  public int readColor()
  {
    return (next() & 0xFF) << 16 | (next() & 0xFF) << 8 | (next() & 0xFF);
  }

  public String readString()
  {
    byte[] bytes = new byte[readShort() & 0xFFFF];
    readFully(bytes);
    try
    {
      return new String(bytes, "UTF-8");
    }
    catch (IOException e)
    {
      return new String(bytes);
    }
  }

  public void readFully(byte[] bytes)
  {
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte) next();
    }
  }

  public boolean isEof()
  {
    if (peeked == -2)
    {
      peeked = next();
    }

    return peeked == -1;
  }

  public void close()
  {
    try
    {
      in.close();
    }
    catch (IOException e)
    {
    }
  }
}
