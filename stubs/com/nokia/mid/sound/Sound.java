// Stand-in for the Nokia UI API's Sound, which no registry serves. It plays nothing; it keeps its
// playing state from play until stop.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 1;

    private int state = 0;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = 0;
    }

    public int getState()
    {
        return state;
    }
}
