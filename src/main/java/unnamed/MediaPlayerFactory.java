/*
 * Creates a player from a stream and content type, attaches the listener, and returns it already
 * realized and prefetched; if either step fails, the player is closed and the error rethrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerFactory {

	public static Player create(InputStream in, String type,
			PlayerListener listener) throws IOException, MediaException {
		Player player = Manager.createPlayer(in, type);		
		player.addPlayerListener(listener);
		try {
			player.realize();
			player.prefetch();
		} catch (MediaException e) {
			// The caller never receives this half-prepared player, so it is released here before
			// the exception propagates.
			player.close();
			throw e;
		}
		return player;
	}

}
