/*
 * Input stream that is at end from the start: read always returns -1.
 */
package com.dalnonex.io.empty;

import java.io.InputStream;

public class EmptyInputStream extends InputStream
{
  public static final EmptyInputStream INSTANCE = new EmptyInputStream();
  
  @Override
  public int read()
  {
    return -1;
  }
}
