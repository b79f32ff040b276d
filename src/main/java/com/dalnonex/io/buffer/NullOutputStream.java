/*
 * Output stream that discards every byte; INSTANCE can be shared because the class holds no state.
 */
package com.dalnonex.io.buffer;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
  public static final NullOutputStream INSTANCE = new NullOutputStream();
  
  @Override
  public void write(byte[] b, int off, int len) {}
  
  @Override
  public void write(int b) {}
  
  @Override
  public void write(byte[] b)
    throws IOException
  {}
}
