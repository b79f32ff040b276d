/*
 * Collects written bytes in a list of byte arrays instead of one array, so growing the storage
 * never copies earlier data. The contents are joined only when toByteArray, writeTo or
 * createInputStream walk the list in order. count is the total number of bytes written and
 * filledBufferCount is the combined length of the buffers before currentBuffer, so count -
 * filledBufferCount is the write position inside currentBuffer. needNewBuffer either steps to a
 * buffer kept from before a reset or appends a new, larger one. Most methods synchronize on the
 * instance.
 */
package com.dalnonex.io.buffer;

import com.dalnonex.io.empty.EmptyInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Output stream that keeps the written bytes in a list of growing buffers
 * instead of copying them into a single array on each resize.
 */
public class ExposedByteArrayOutputStream
  extends OutputStream
{
  private static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Buffers stay in the list after reset, so later writes reuse them before new ones are
   * allocated.
   */
  private final List<byte[]> buffers = new ArrayList<byte[]>();
  
  private byte[] currentBuffer;
  
  private int count;
  
  private int currentBufferIndex;
  
  /**
   * Bytes held by all buffers before currentBuffer; the walks in writeTo and toByteArray depend on
   * each of those buffers being full.
   */
  private int filledBufferCount;
  
  public ExposedByteArrayOutputStream()
  {
    this(1024);
  }
  
  /**
   * A size of 0 is accepted and gives a zero-length first buffer, so the first write asks
   * needNewBuffer for a buffer sized to that write.
   */
  public ExposedByteArrayOutputStream(final int initialSize)
  {
    if (initialSize < 0) {
      throw new IllegalArgumentException("Negative initial size: " + initialSize);
    }
    synchronized (this)
    {
      needNewBuffer(initialSize);
    }
  }
  
  /**
   * newCount is the total size the stream must reach. For a full 1024-byte first buffer and a
   * 3000-byte write, newCount is 4024 and the new buffer is max(2048, 4024 - 0) = 4024 bytes.
   */
  private void needNewBuffer(final int newCount)
  {
    int newBufferSize;
    // Only true after reset, when later buffers already exist. The reused buffer may be smaller
    // than needed, so the write loop calls this again until all bytes fit.
    if (currentBufferIndex < buffers.size() - 1)
    {
      filledBufferCount += currentBuffer.length;
      currentBufferIndex++;
      currentBuffer = buffers.get(currentBufferIndex);
    }
    else
    {
      // Only the constructor's call sees a null buffer, so the first buffer is exactly the
      // requested size.
      if (currentBuffer == null)
      {
        newBufferSize = newCount;
        filledBufferCount = 0;
      }
      else
      {
        // The size at least doubles. filledBufferCount is read before it is raised, so the
        // requested part is measured from the start of currentBuffer.
        newBufferSize = Math.max(currentBuffer.length << 1, newCount - filledBufferCount);
        
        filledBufferCount += currentBuffer.length;
      }
      currentBufferIndex++;
      currentBuffer = new byte[newBufferSize];
      buffers.add(currentBuffer);
    }
  }
  
  @Override
  public void write(final byte[] b, final int off, final int len)
  {
    // The last test catches int overflow of off + len, which would otherwise pass the length
    // check.
    if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length) || (off + len < 0)) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return;
    }
    synchronized (this)
    {
      int newCount = count + len;
      int remaining = len;
      // Position where the next byte goes inside currentBuffer.
      int inBufferPos = count - filledBufferCount;
      while (remaining > 0)
      {
        // part is 0 when currentBuffer is already full; the loop then only moves on to a new
        // buffer.
        int part = Math.min(remaining, currentBuffer.length - inBufferPos);
        // off + len - remaining is the offset of the first source byte not yet copied.
        System.arraycopy(b, off + len - remaining, currentBuffer, inBufferPos, part);
        remaining -= part;
        if (remaining > 0)
        {
          needNewBuffer(newCount);
          inBufferPos = 0;
        }
      }
      // count is raised only after every part is copied, because needNewBuffer works from
      // filledBufferCount and newCount rather than count.
      count = newCount;
    }
  }
  
  @Override
  public synchronized void write(final int b)
  {
    int inBufferPos = count - filledBufferCount;
    // A full buffer is replaced by one holding at least count + 1 bytes in total.
    if (inBufferPos == currentBuffer.length)
    {
      needNewBuffer(count + 1);
      inBufferPos = 0;
    }
    currentBuffer[inBufferPos] = ((byte)b);
    count += 1;
  }
  
  /**
   * Reads until the input reports end of stream and returns how many bytes were added; an input
   * that never ends keeps this call and the lock held.
   */
  public synchronized int readFrom(final InputStream in)
    throws IOException
  {
    int readCount = 0;
    int inBufferPos = count - filledBufferCount;
    // If currentBuffer is already full, the read asks for zero bytes, returns 0, and the loop
    // below moves to a new buffer.
    int cnt = in.read(currentBuffer, inBufferPos, currentBuffer.length - inBufferPos);
    while (cnt != -1)
    {
      readCount += cnt;
      inBufferPos += cnt;
      count += cnt;
      if (inBufferPos == currentBuffer.length)
      {
        // The total length is unknown here, so one more byte is asked for: the new buffer doubles
        // the current one, or holds one byte after a zero-length one.
        needNewBuffer(count + 1);
        inBufferPos = 0;
      }
      cnt = in.read(currentBuffer, inBufferPos, currentBuffer.length - inBufferPos);
    }
    return readCount;
  }
  
  public synchronized int size()
  {
    return count;
  }
  
  @Override
  public void close()
    throws IOException
  {}
  
  /**
   * Keeps every buffer and points back at the first; old bytes remain but are overwritten by later
   * writes and ignored because count is 0.
   */
  public synchronized void reset()
  {
    count = 0;
    filledBufferCount = 0;
    currentBufferIndex = 0;
    currentBuffer = buffers.get(currentBufferIndex);
  }
  
  /**
   * Writes exactly count bytes, buffer by buffer, with each chunk capped at the bytes still owed.
   */
  public synchronized void writeTo(final OutputStream out)
    throws IOException
  {
    int remaining = count;
    for (final byte[] buf : buffers)
    {
      final int c = Math.min(buf.length, remaining);
      out.write(buf, 0, c);
      remaining -= c;
      // Stopping here also skips buffers kept from before a reset, whose contents are stale.
      if (remaining == 0) {
        break;
      }
    }
  }
  
  /**
   * Reads the whole input into a new buffer and returns a stream over those bytes; the input is
   * not closed here.
   */
  public static InputStream copyToInputStream(final InputStream input)
    throws IOException
  {
    final ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream();
    buffer.readFrom(input);
    return buffer.createInputStream();
  }
  
  /**
   * The returned streams read straight from the backing buffers without copying them, so the
   * caller of this method must not write to this object afterwards.
   */
  private InputStream createInputStream()
  {
    int remaining = count;
    if (remaining == 0) {
      return new EmptyInputStream();
    }
    final List<ByteArrayInputStream> list = new ArrayList<ByteArrayInputStream>(buffers.size());
    for (final byte[] buf : buffers)
    {
      final int c = Math.min(buf.length, remaining);
      list.add(new ByteArrayInputStream(buf, 0, c));
      remaining -= c;
      if (remaining == 0) {
        break;
      }
    }
    return new SequenceInputStream(Collections.enumeration(list));
  }
  
  /**
   * Copies the used bytes into one new array; an empty stream returns the shared EMPTY_BYTES
   * array.
   */
  public synchronized byte[] toByteArray()
  {
    int remaining = count;
    if (remaining == 0) {
      return ExposedByteArrayOutputStream.EMPTY_BYTES;
    }
    final byte[] newbuf = new byte[remaining];
    int pos = 0;
    for (final byte[] buf : buffers)
    {
      final int c = Math.min(buf.length, remaining);
      System.arraycopy(buf, 0, newbuf, pos, c);
      pos += c;
      remaining -= c;
      if (remaining == 0) {
        break;
      }
    }
    return newbuf;
  }
  
  @Override
  public String toString()
  {
    // Decodes with the platform default charset.
    return new String(toByteArray());
  }
  
  public String toStringWithCharset(final String charsetName)
    throws UnsupportedEncodingException
  {
    return new String(toByteArray(), charsetName);
  }
}
