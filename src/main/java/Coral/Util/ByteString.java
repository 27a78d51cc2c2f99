package Coral.Util;

/**
 * This class allows Stringbased operations on byte[]. Its not really the
 * fastest implementation, but it has to do.
 */
public class ByteString {

  protected byte [] m_data;

  public ByteString()
  {
    
  }  

  /**
   *
   * @param a byte[]
   * @param o offset
   * @param l len
   */
  public ByteString(byte[] a, int o, int l)
  {
    // The array holds one extra trailing byte left at zero, so length() reports l + 1; append
    // relies on this spare byte.
    m_data = new byte[l + 1];

    System.arraycopy(a, o, m_data, 0, l);
  }
  
  /**
   *
   * Constructor
   */
  public ByteString(String fromString)
  {
    byte[] bytes = fromString.getBytes();
    int len = bytes.length;

    m_data = new byte[len + 1];

    System.arraycopy(bytes, 0, m_data, 0, len);
  }

  /**
   *
   * Summary of getData
   * @return returns data
   */
  public byte[] getData()
  {
    return m_data;
  }

  public void replace(byte[] b, byte[] what)
  {
    int spos = indexOf(what, 0);

    if (spos != -1)
    {
      // Only the first occurrence of what is replaced; nothing changes if it is absent.
      byte[] n = new byte[m_data.length - what.length + b.length];

      System.arraycopy(m_data, 0, n, 0, spos);

      System.arraycopy(b, 0, n, spos, b.length);

      System.arraycopy(m_data, spos + what.length, n, spos + b.length,
        n.length - (spos + b.length));

      m_data = n;
    }
  }

  /**
   *
   * Summary of append
   * @param a
   */
  public void append(ByteString a)
  {
    // Drops this string's trailing spare byte and copies all of a, including its spare byte, so
    // the spare is kept.
    byte[] n = new byte[m_data.length - 1 + a.length()];

    System.arraycopy(m_data, 0, n, 0, m_data.length - 1);

    System.arraycopy(a.getData(), 0, n, m_data.length - 1, a.length());

    m_data = n;
  }

  /**
   * 
   * @param array byte[]
   * @param from From (int)
   * @return returns (int)
   */
  public int indexOf(byte[] array, int from)
  {
    int c = 0;
    int i = from;

    for (; i < m_data.length; ++i)
    {
      // A mismatch goes back to the byte after the failed start and matches again from there.
      if (m_data[i] == array[c])
      {
        if (++c >= array.length)
          break;
      }
      else
      {
        i -= c;
        c = 0;
      }
    }

    // After a full match i points at the last matched byte; for "ab" found ending at index 5 this
    // gives 4.
    return (i >= m_data.length) ? -1 : i - (array.length - 1);
  }

  /**
   * Copies bytes a up to but not including b; the result gets its own spare trailing byte.
   */
  public ByteString substring(int a, int b)
  {
    // Expensive way of doing things here.. but whatever.

    byte[] n = new byte[b - a];

    System.arraycopy(m_data, a, n, 0, b - a);

    return new ByteString(n, 0, b - a);
  }

  /**
   * Removes bytes a up to but not including b, shrinking the array in place.
   */
  public void remove(int a, int b)
  {
    byte[] n = new byte[m_data.length - (b - a)];

    System.arraycopy(m_data, 0, n, 0, a);
    System.arraycopy(m_data, b, n, a, m_data.length - b);

    m_data = n;
  }

  public int length()
  {
    return m_data.length;
  }

  public String toString()
  {
    // The spare trailing byte is not part of the text.
    return new String(m_data, 0, m_data.length - 1);
  }
}
