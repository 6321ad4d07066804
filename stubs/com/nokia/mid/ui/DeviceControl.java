// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibration motor is
// a device, so this only keeps whether it runs and until when.
package com.nokia.mid.ui;

public class DeviceControl
{
    private static long vibraUntil = 0;

    public static void startVibra(int frequency, long duration)
    {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra()
    {
        vibraUntil = 0;
    }
}
