package Coral.Util;

/**
 * This class allows a reference to a specific slice to be passed around
 * without having to copy the bytes into a new instance of the class.
 */
public class ByteSlice
{
  private byte[]  data;
  private int     offset;
  private int     length;

  /**
   * Keeps a reference to data without copying, so later changes to the array show through this
   * slice.
   */
  public void set(byte[] data, int offset, int length)
  {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  public byte[] getData()
  {
    return data;
  }

  public int getOffset()
  {
    return offset;
  }

  public int getLength()
  {
    return length;
  }
}
