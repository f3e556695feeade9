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
    private volatile MediaLoaderThread loader;
    private volatile PlaybackThread player;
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
        // Everything is built anew for each station. The fields are set only after open succeeds,
        // so a failed open leaves the previous fields untouched.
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
        // Needs a successful play since the last stop; otherwise loader is null.
        loader.start();
        player.start();
    }

    /**
     * Остановка. Ждёт конца загрузчика и проигрывателя станции (кроме вызывающего потока),
     * чтобы их концы не тронули следующую станцию; загрузчик, ждущий молчащий сервер,
     * ждём не дольше 5 секунд.
     */
    public final void stop() {
        Thread self = Thread.currentThread();
        // The current station's own threads get past this check and stop it.
        if ((self instanceof MediaLoaderThread || self instanceof PlaybackThread)
                && self != loader && self != player) {
            // поток уже остановленной станции не трогает новую
            return;
        }
        // Taken and cleared before cancelling, so a second stop or setVolume finds nothing.
        MediaLoaderThread l = loader;
        PlaybackThread t = player;
        loader = null;
        player = null;
        if (l != null) {
            l.cancel();
        }
        if (t != null) {
            t.wakeUp();
        }
        if (queue != null) {
            queue.clear();
            queue = null;
        }
        try {
            // At most 50 x 100 ms = 5 s. The calling thread is not waited for, since it cannot end
            // while it is here. An interrupt ends the wait early.
            for (int i = 0; i < 50 && (isRunning(l, self) || isRunning(t, self)); i++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }
    }

    private static boolean isRunning(Thread thread, Thread self) {
        return thread != null && thread != self && thread.isAlive();
    }

    public final void setVolume(int volume) {
        // Ignored while nothing plays.
        if (player != null) {
            player.setVolume(volume);
        }
    }
}
