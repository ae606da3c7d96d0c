package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibra (the Nokia UI API, which no registry serves). A device is not
 * rebuilt here: nothing vibrates; each call prints one line so a run shows it happened.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibra " + frequency + " for " + duration + " ms");
    }
}
