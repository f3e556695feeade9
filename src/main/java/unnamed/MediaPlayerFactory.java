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
		Player proxy = Manager.createPlayer(in, type);		
		proxy.addPlayerListener(listener);
		try {
			proxy.realize();
			proxy.prefetch();
		} catch (MediaException e) {
			proxy.close();
			throw e;
		}
		return proxy;
	}

}
