import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{

	private static boolean enabled = true;
	private static SoundPlayer current = null;
	public static int bufferSize = 10000;
	private static long busyUntil = 0;
	private static long cooldownUntil = 0;
	private static int cooldownMillis = 300;
        
	private Sound    sound;
	private Player   player;
	private int      priority;
	private int      duration;

	// Store if sound must be played or not

	public final static boolean isEnabled() { return enabled; }
	/**
	 * The current sound is stopped before the flag changes, so disabling never leaves audio
	 * playing.
	 */
	public final static void    setEnabled(boolean enabled) { SoundPlayer.stopCurrent(); SoundPlayer.enabled = enabled; }
	public final static void    stopCurrent() { if (current != null) {current.stop(); current = null;} }

	// Stop playing

	public final void    stop()
	{
		// Stop the sound
		if (sound != null)
		{
			sound.stop();
		}

		// Stop the player
		if (player != null)
		{
			try { player.stop(); } catch (Exception e) { }
		}
	}

	// Play the sound, respecting the biggest priority sound
	private final void playSound()
	{
		long currentTime = System.currentTimeMillis();

		// Do not interrupt an already playing sound according to cool down and priority
		if (current != null)
		{
			// If the current sound is still playing, take account of cool down
			if (current.sound != null && current.sound.getState() == Sound.SOUND_PLAYING)
			{
				// Within the cooldown nothing interrupts. After it, until busyUntil, a sound with
				// a lower priority value than the current one is dropped.
				if (currentTime < cooldownUntil) return;
				else if (currentTime < busyUntil && current.priority > priority) return;
			}

			// If the current player is still playing, take account of cool down
			if (current.player != null && current.player.getState() == Player.STARTED)
			{
				if (currentTime < cooldownUntil) return;
				else if (currentTime < busyUntil && current.priority > priority) return;
			}
		}

		// Try to play
		try
		{
			sound.play(1);
			current = this;

			// The time is read again so busy and cooldown windows start after play returned.
			currentTime = System.currentTimeMillis();
			SoundPlayer.busyUntil = currentTime + duration;
			SoundPlayer.cooldownUntil = currentTime + cooldownMillis;
		}
		catch (Exception e)
		{
		}
	}

	// Start the player from the beginning
	private final void startPlayer()
	{
		// Stop the current audio if it uses a player
		if (current != null)
		{
			// Only a Player-based current sound is stopped here. A Sound-based one keeps playing
			// alongside.
			if (current.player != null) stopCurrent();
		}

		// Try to play
		try
		{
			// A failed rewind is ignored, so start is still tried.
			player.setMediaTime(0);
		}
		catch (Exception e)
		{
		}

		try
		{
			player.start();
			current = this;

			long currentTime = System.currentTimeMillis();
			SoundPlayer.cooldownUntil = currentTime + cooldownMillis;
			SoundPlayer.busyUntil = currentTime + duration;
		}
		catch (Exception e)
		{
		}
	}

	// Play
	public final void    play()
	{
		if (!enabled) return;
		if (sound != null) playSound();
		if (player != null) startPlayer();
	}

	// Reset the instance state
	private final void resetState()
	{
		sound = null;
		player = null;
		// 9999 is the priority used until the constructor sets one.
		priority = 9999;
		duration = 0;
	}
	// Constructor, with reset the sound player state
	public SoundPlayer()
	{
		resetState();
	}

	// Constructor, initialise through resetState, load the sound or player and register the priority
	public SoundPlayer(String filename, int fileSize, int duration, int priority)
	{
		resetState();
		// -1 for duration or size means unknown, which sends even .amr files to the media player.
		boolean isSound = (filename.endsWith(".amr") && duration != -1 && fileSize != -1);

		// Try to load the sound if it might be this type
		if (isSound)
		{
			try
			{
				InputStream ipstr = getClass().getResourceAsStream(filename);
				// The buffer holds at least bufferSize bytes and leaves 2000 bytes over the file
				// size; a fileSize of 9000 gives 11000.
				byte[] content = new byte[Math.max(bufferSize, fileSize + 2000)];
                                ipstr.read(content);
                                ipstr.close();
				sound = new Sound(content, 5);
				sound.play(1);
				sound.stop();
                                Thread.yield();
			} catch (Exception e) { }
                        this.duration = duration;
		}
                else
                {
                    // Otherwise load it through a media player
                    InputStream ipstr = this.getClass().getResourceAsStream(filename);
                    try
                    {
                        String type = "audio/midi";
                        if(filename.endsWith(".amr")) type = "audio/amr";
                        player = Manager.createPlayer(ipstr, type);
                        player.realize();
                        player.start();
                        player.stop();
                        Thread.yield();
                        // getDuration is in microseconds, so this gives milliseconds for busyUntil. An
                        // unknown duration of -1 becomes 0.
                        this.duration = (int)(player.getDuration() / 1000);
                    } catch (Exception e) { }
                }
                
		// Set the priority
		this.priority = priority;
		
	}
}
