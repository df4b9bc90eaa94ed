/*
 * Plays one media resource at a time, loaded from the application's resources.
 */
package demo;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayer {
    public Player player = null;
    private InputStream stream = null;

    public MusicPlayer() {
    }

    /**
     * Any previous stream and player are closed first, so only one player is held. The new player
     * is realized, prefetched and given the loop count; failures are printed, not thrown.
     */
    public final void play(String resource, String type, int loopCount) {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            stream = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(stream, type);
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
