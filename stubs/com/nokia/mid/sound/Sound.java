/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound. The phone speaker is a device this build does
 * not have, so nothing is heard: a Sound only keeps its state, playing (0) after play and
 * stopped (1) after stop or when new.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
