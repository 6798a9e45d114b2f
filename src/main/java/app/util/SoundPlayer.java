package app.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI files from /res, one at a time. Music sounds only while musicEnabled is
 * set and the volume is above 0. Any failure of the sound device is printed and ignored.
 */
public final class SoundPlayer {

    public static boolean musicEnabled = false;
    private static Player player = null;
    private static int loopCount = 0;
    private static int volume = 100;
    private static boolean paused = false;

    private SoundPlayer() {
    }

    /**
     * Replaces the music with the named file; loops -1 repeats it forever, 1 plays it once.
     */
    public static void play(String name, int loops) {
        // The old music stops even when the new file is missing.
        close();
        try {
            InputStream is = GameUtils.openResource("/res/" + name);
            if (is == null) return;
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            // Only -1 keeps the player through update once it stops.
            loopCount = loops;
            applyVolume();
        } catch (Throwable e) {
            System.out.println("sound: " + e);
            player = null;
        }
    }

    public static void setVolume(int level) {
        volume = level;
        applyVolume();
    }

    // Sets the level on the player and starts it when music may sound.
    private static void applyVolume() {
        if (player == null) return;
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) vc.setLevel(volume);
            // Music enabled later starts nothing until setVolume, resume after a pause, or a new
            // play.
            if (musicEnabled && volume > 0 && !paused && player.getState() != Player.STARTED) player.start();
        } catch (Throwable e) {
            System.out.println("sound: " + e);
        }
    }

    public static void pause() {
        if (player != null && player.getState() == Player.STARTED) {
            stop();
            // Set after stop, which clears it.
            paused = true;
        }
    }

    public static void resume() {
        // Only music stopped by pause restarts here.
        if (paused) {
            paused = false;
            applyVolume();
        }
    }

    public static void stop() {
        // Cleared so a resume after stop leaves the music off.
        paused = false;
        if (player == null) return;
        try {
            player.stop();
        } catch (Throwable e) {
            System.out.println("sound: " + e);
        }
    }

    public static void stopAll() {
        stop();
        close();
    }

    /**
     * Frees the player.
     */
    public static void close() {
        if (player != null) {
            player.close();
            player = null;
        }
        paused = false;
    }

    /**
     * Called every frame: frees a player that played its file once to the end.
     */
    public static void update() {
        // A non-repeating player halted by stop also counts as done and is freed.
        if (player != null && loopCount != -1 && !paused && player.getState() != Player.STARTED) close();
    }
}
