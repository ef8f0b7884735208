package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's sound device, which no registry here serves. It keeps the state
 * that play and stop set; it plays nothing.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	private static final int STOPPED = 1;

	private int state = STOPPED;

	public Sound(byte[] data, int format)
	{
	}

	public int getState()
	{
		return state;
	}

	public void play(int loops)
	{
		// Stays playing until stop, unlike the real class, which stops itself when the sound ends.
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = STOPPED;
	}
}
