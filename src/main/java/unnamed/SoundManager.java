package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes from the archive through javax.microedition.media. Where no audio
 * device or MIDI synthesizer can be had, the game goes on silent.
 */
public final class SoundManager {

    private static final String[] files = { "tune.mid" };
    private final Player[] players = new Player[files.length];
    private final ResourceArchive resources;
    public int currentSound;

    public SoundManager(ResourceArchive resources) {
        this.resources = resources;
    }

    /** Starts sound id, looping, unless it is already playing. */
    public void play(int id) {
        currentSound = id;
        try {
            if (players[id] == null) {
                players[id] = Manager.createPlayer(new ByteArrayInputStream(resources.readBytes(files[id])), "audio/midi");
                players[id].setLoopCount(-1);
            }
            if (!isPlaying(id)) players[id].start();
        } catch (Exception e) {
            players[id] = null;
        }
    }

    public boolean isPlaying(int id) {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    public void stop(int id) {
        try {
            if (isPlaying(id)) players[id].stop();
        } catch (Exception e) { }
    }
}
