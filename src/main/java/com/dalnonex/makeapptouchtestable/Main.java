/*
 * Entry point: builds the command from the command-line arguments, then passes it to the inherited
 * initialize.
 */
package com.dalnonex.makeapptouchtestable;

import com.dalnonex.android.manifest.LoggingSetup;

public class Main extends LoggingSetup
{
  public static void main(String[] args)
    throws Exception
  {
    MakeAppTouchTestableCommand command = new MakeAppTouchTestableCommand(args);
    initialize(command);
  }
}
