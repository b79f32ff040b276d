/*
 * Stand-in for the device-side TouchTest driver: a placeholder for the service class that the
 * instrumented manifests declare. It does nothing; the real driver runs on the device.
 */
package com.dalnonex.android.touchtest;

public class TouchTestService {
}
