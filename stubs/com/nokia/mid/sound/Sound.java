package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player (the Nokia UI API, which no registry serves). A device is
 * not rebuilt here: no sound is produced; each call prints one line so a run shows it happened.
 */
public class Sound {

    private final int length;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void play(int loop) {
        System.out.println("Sound: play " + length + " bytes, " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("Sound: stop");
    }
}
