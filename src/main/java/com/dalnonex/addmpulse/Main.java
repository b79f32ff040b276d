/*
 * Entry point that builds an AddMPulseApp from the arguments and hands it to initialize.
 */
package com.dalnonex.addmpulse;

import com.dalnonex.android.manifest.LoggingSetup;

public class Main extends LoggingSetup {
    public static void main(String[] args) throws Exception {
        initialize(new AddMPulseApp(args));
    }
}
