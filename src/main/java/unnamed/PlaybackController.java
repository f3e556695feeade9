package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Контроллер проигрывателя: загрузчик потока, очередь и проигрыватель одной станции.
 */
public final class PlaybackController {

    /** Слушатель событий проигрывателя (главный экран). */
    public PlayerListener listener;
    private RadioController owner;
    private MediaLoaderThread loader;
    private PlaybackThread player;
    private PlayerQueue queue;

    public PlaybackController(RadioController owner) {
        this.owner = owner;
    }

    /**
     * Подключение к станции.
     * @param station - станция
     * @throws Exception если поток не открыт
     */
    public final void play(Station station) throws Exception {
        PlayerQueue q = new PlayerQueue(owner);
        final PlaybackThread t = new PlaybackThread(q, owner);
        MediaLoaderThread l = new MediaLoaderThread(owner);
        // события каждого куска получают проигрыватель и главный экран
        l.open(station.url, q, new PlayerListener() {

            public void playerUpdate(Player p, String event, Object data) {
                t.playerUpdate(p, event, data);
                if (listener != null) {
                    listener.playerUpdate(p, event, data);
                }
            }
        });
        queue = q;
        player = t;
        loader = l;
    }

    /** Запуск загрузки и воспроизведения. */
    public final void start() {
        loader.start();
        player.start();
    }

    /** Остановка без ожидания потоков. */
    public final void stop() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        if (player != null) {
            player.wakeUp();
            player = null;
        }
        if (queue != null) {
            queue.clear();
            queue = null;
        }
    }

    public final void setVolume(int volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }
}
