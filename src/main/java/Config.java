/*
 * The music player. The constructor builds one MIDI player for each of the four tracks in
 * /snd.res (resource 1, entries 0 to 3); GameUtil reads those entries just before it calls the
 * constructor. play starts a track, stop stops it, and applySoundLevel applies the volume level
 * soundLevel (0 to 5, where 0 means sound off). GameUtil stores that level in byte 0 of the
 * save record. Every media call is guarded: a track whose player cannot be built or started
 * stays silent, and nothing here throws.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Config
{
	/** Track last passed to play; -1 = none. Callers set it to -1 after stop when leaving a game. */
	static int currentTrack = -1;
	/** Loop count last passed to play; -1 (endless) lets callers restart the track after a pop. */
	static int currentLoops;
	/** Track to restart when some dialogs close; -1 = none. Nothing in the program sets it. */
	static int trackAfterDialog = -1;
	/** Volume level 0..5; 0 = sound off. */
	static int soundLevel;

	/** The raw MIDI files are kept so that a player MicroEmulator closed at end of media can be rebuilt. */
	private static byte[][] tracks = new byte[4][];
	private static Player[] players = new Player[4];
	private static Player current;

	public Config()
	{
		for (int i = 0; i < 4; i++)
		{
			try
			{
				tracks[i] = GameUtil.getResourceEntry((byte) 1, i);
			}
			catch (Throwable t)
			{
			}
			players[i] = create(tracks[i]);
		}
	}

	private static Player create(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			p.realize();
			p.prefetch();
			return p;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/** Starts track id, playing it loops times (-1 = endless), unless the sound is off. */
	static void play(int id, int loops)
	{
		stop();
		currentTrack = id;
		currentLoops = loops;
		if (soundLevel == 0 || id < 0 || id >= 4)
			return;
		try
		{
			// MicroEmulator closes a player once its last loop ends, so a one-shot track is rebuilt.
			if (players[id] == null || players[id].getState() == Player.CLOSED)
				players[id] = create(tracks[id]);
			current = players[id];
			if (current == null)
				return;
			current.setLoopCount(loops);
			current.setMediaTime(0);
			applySoundLevel();
			current.start();
		}
		catch (Throwable t)
		{
		}
	}

	/** Stops whatever is playing; currentTrack is left for the caller. */
	static void stop()
	{
		try
		{
			if (current != null && current.getState() == Player.STARTED)
				current.stop();
		}
		catch (Throwable t)
		{
		}
	}

	/** Applies soundLevel to the playing track: level 0 stops it, 1..5 set volume 20..100. */
	static void applySoundLevel()
	{
		if (soundLevel == 0)
		{
			stop();
			return;
		}
		try
		{
			if (current != null)
				((VolumeControl) current.getControl("VolumeControl")).setLevel(soundLevel * 20);
		}
		catch (Throwable t)
		{
		}
	}
}
