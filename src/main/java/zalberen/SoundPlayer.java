/*
 * Plays bundled MIDI files through a single Mobile Media API Player, chosen by slot index. The
 * constructor only creates a player for slot 0 and neither prefetches nor starts it. playTrack
 * replaces the current player with a fresh one for the requested slot and starts it. stop halts
 * the current player without releasing it.
 */
package zalberen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer {
    /**
     * Slots 8 and 11 to 19 stay null, so playTrack should only receive 0 to 7, 9 or 10.
     */
    private String[] soundFiles = null;
    private InputStream midiStream;
    private Player player;

    public SoundPlayer(GameCanvas g) {
        this.soundFiles = new String[20];
        this.soundFiles[0] = "/sounds/engine_low.mid";
        this.soundFiles[1] = "/sounds/ready.mid";
        this.soundFiles[2] = "/sounds/shoot2.mid";
        this.soundFiles[3] = "/sounds/screamhi.mid";
        this.soundFiles[4] = "/sounds/screamlow.mid";
        this.soundFiles[5] = "/sounds/shoot3.mid";
        this.soundFiles[6] = "/sounds/song.mid";
        this.soundFiles[7] = "/sounds/explode.mid";
        this.soundFiles[9] = "/sounds/menumove.mid";
        this.soundFiles[10] = "/sounds/menuselect.mid";
        try {
            this.midiStream = this.getClass().getResourceAsStream(this.soundFiles[0]);
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
        }
        catch (MediaException me) {
            System.out.println("trying to play " + me);
        }
        catch (IOException ioe) {
            System.out.println("trying to play " + ioe);
        }
    }

    public final void stop() {
        try {
            if (this.player != null) {
                // A stopped player leaves the STARTED state, so the next playTrack is allowed to
                // replace it.
                this.player.stop();
            }
        }
        catch (MediaException me) {
            // empty catch block
        }
    }

    public final void playTrack(int index) {
        try {
            // Don't interrupt a sound that is still playing
            if (GameCanvas.musicEnabled != 1 || this.player != null && this.player.getState() == Player.STARTED) {
                return;
            }
            this.midiStream = null;
            if (this.player != null) {
                // The old player is closed to free its resources before a new one is created.
                this.player.close();
            }
            // Cleared first, so a failure while creating the next player leaves null, which stop
            // checks for.
            this.player = null;
            this.midiStream = this.getClass().getResourceAsStream(this.soundFiles[index]);
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            this.player.prefetch();
            this.player.start();
            try {
                // Waits 40 ms after starting, so each successful call blocks the caller briefly.
                Thread.sleep(40);
            }
            catch (InterruptedException ie) {
                return;
            }
        }
        catch (MediaException me) {
            System.out.println("trying to play " + me);
            return;
        }
        catch (IOException ioe) {
            System.out.println("trying to play " + ioe);
            return;
        }
    }
}
