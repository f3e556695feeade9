/*
 * Emulator tests of playing a station. They cover the connecting and buffering progress, pieces
 * played one after another, stopping from each command and key, and the alerts for a missing file,
 * an unplayable type and a refused connection, plus a direct check of splitUrl and joinUrl. State
 * is read through reflection on private fields and by counting live PlaybackThread and
 * MediaLoaderThread instances, which is how a test shows that the previous station's threads have
 * ended.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Collections;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.Test;

/** Воспроизведение станции: соединение, буфер, игра, остановка, ошибки. */
public class PlaybackTest extends MidletHarness {

    /** Число живых потоков этого класса. */
    static long threads(Class<?> type) {
        // Counts every live thread in the JVM, so threads left from earlier steps of the same test
        // are included.
        return Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).count();
    }

    static String label(ProgressScreen progress) {
        // The gauge is item 0 of the progress form, and its label carries the message.
        return ((Gauge) progress.get(0)).getLabel();
    }

    /** Главный экран, на котором ничего не играет. */
    void awaitIdle(PlaybackCanvas main) throws InterruptedException {
        // Idle means the main screen with no active index, no player or loader thread alive, and
        // Пуск offered instead of Стоп.
        await("nothing plays", () -> current() == main && main.getActiveIndex() == -1
            && threads(PlaybackThread.class) + threads(MediaLoaderThread.class) == 0
            && commands().contains("Пуск") && !commands().contains("Стоп"));
    }

    /** Главный экран, на котором играет станция index. */
    void awaitPlaying(PlaybackCanvas main, int index) throws InterruptedException {
        await("station " + index + " plays", () -> current() == main && main.getActiveIndex() == index
            && commands().contains("Стоп") && !commands().contains("Пуск"));
    }

    @Test
    public void playConnectsBuffersAndPlaysPiecesInOrder() throws Exception {
        PlaybackCanvas main = start();
        // Holding replies keeps the midlet in the connecting stage long enough to read its label.
        hold = true;
        press("Пуск");
        ProgressScreen progress = screen(ProgressScreen.class);
        await("connecting", () -> requests.contains("/tone-440.mp3") && "Соединение...".equals(label(progress)));
        hold = false;
        awaitPlaying(main, 0);
        await("a piece played to its end", () -> "endOfMedia".equals(field(main, "statusText")));
        // по концу куска проигрыватель запускает следующий
        Thread player = Thread.getAllStackTraces().keySet().stream().filter(PlaybackThread.class::isInstance)
            .findFirst().get();
        Object piece = field(player, "currentPlayer");
        await("the next piece", () -> field(player, "currentPlayer") != piece);
        // громкость доходит до проигрывателя; у MicroEmulator нет VolumeControl
        key(Canvas.RIGHT);
        assertEquals(60, field(main, "volume"));
        assertEquals(1, threads(PlaybackThread.class));
    }

    @Test
    public void stopCommandFireAndAnotherStationStopThePlayingOne() throws Exception {
        PlaybackCanvas main = start();
        press("Пуск");
        awaitPlaying(main, 0);
        press("Стоп");
        awaitIdle(main);
        key(Canvas.FIRE);
        awaitPlaying(main, 0);
        key(Canvas.FIRE);
        awaitIdle(main);
        key(Canvas.FIRE);
        awaitPlaying(main, 0);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        awaitPlaying(main, 1);
        // Request count so far; if an ending thread of station 0 reconnected during the next two
        // seconds, the count would grow.
        int fetched = Collections.frequency(requests, "/tone-440.mp3");
        // концы потоков прежней станции не трогают новую
        Thread.sleep(2000);
        assertEquals(fetched, Collections.frequency(requests, "/tone-440.mp3"));
        assertEquals(1, main.getActiveIndex());
        assertEquals(1, threads(PlaybackThread.class));
        assertEquals(1, threads(MediaLoaderThread.class));
    }

    @Test
    public void stopOnProgressScreenWhileConnectingOrBufferingPlaysNothing() throws Exception {
        // Station 1 becomes the slow stream, so buffering lasts long enough to press Stop during
        // it.
        PlaybackCanvas main = start("RadioURL-1: http://127.0.0.1:8731/slow.mp3");
        hold = true;
        press("Пуск");
        ProgressScreen progress = screen(ProgressScreen.class);
        // запрос дошёл до сервера, ответ задержан: соединение идёт, "Стоп" на экране
        await("connecting", () -> requests.contains("/slow.mp3") && "Соединение...".equals(label(progress))
            && commands().contains("Стоп"));
        press("Стоп");
        hold = false;
        awaitIdle(main);
        press("Пуск");
        screen(ProgressScreen.class);
        await("buffering", () -> label(progress).startsWith("Буф. 1: ") && commands().contains("Стоп"));
        press("Стоп");
        awaitIdle(main);
        // "Стоп" ещё до соединения: загрузчик передаёт отмену, а не свою ошибку
        RadioController owner = (RadioController) field(midlet, "controller");
        // The Stop press below only sets the progress screen's cancel flag, with nothing playing;
        // open must then throw InterruptedException instead of reporting a connection result.
        owner.showProgress("Соединение...", true);
        screen(ProgressScreen.class);
        press("Стоп");
        assertThrows(InterruptedException.class,
            () -> new MediaLoaderThread(owner).open(station("tone-440.mp3"), null, null));
    }

    /** Кусок без звука: проигрывателю из него нужны только equals и getState. */
    static Player piece() {
        // A dynamic proxy that answers equals by identity and getState with 0; every other Player
        // method returns null.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (p, m, args) -> m.getName().equals("equals") ? p == args[0] : m.getName().equals("getState") ? 0 : null);
    }

    @Test
    public void pieceEndingBeforeThePlayerWaitsLetsItGoOnToTheNext() throws Exception {
        start();
        RadioController owner = (RadioController) field(midlet, "controller");
        PlayerQueue queue = new PlayerQueue(owner);
        PlaybackThread t = new PlaybackThread(queue, owner);
        Player first = piece(), second = piece(), third = piece();
        queue.enqueue(first);
        t.start();
        await("the first piece plays", () -> field(t, "currentPlayer") == first);
        // Holding the player thread's signal lock keeps it BLOCKED right after it takes the second
        // piece, so END_OF_MEDIA for the first piece arrives before the thread can wait, and the
        // thread must still move on to the third.
        synchronized (field(t, "signal")) {
            queue.enqueue(second);
            queue.enqueue(third);
            // первый кусок кончается, когда поток уже взял второй, но ещё не ждёт
            await("the second piece taken", () -> field(t, "nextPlayer") == second && t.getState() == Thread.State.BLOCKED);
            t.playerUpdate(first, PlayerListener.END_OF_MEDIA, null);
        }
        await("the third piece taken", () -> field(t, "nextPlayer") == third);
        // wakeUp lets the thread leave, and the test passes only if it then exits.
        t.wakeUp();
        await("the player stopped", () -> !t.isAlive());
    }

    @Test
    public void unplayableStationShowsErrorThenMainScreen() throws Exception {
        // Stations 1 to 3 become a path the stub answers with 404, an HTML page, and port 1, where
        // nothing listens.
        PlaybackCanvas main = start("RadioURL-1: http://127.0.0.1:8731/missing.mp3",
            "RadioURL-2: http://127.0.0.1:8731/index.html", "RadioURL-3: http://127.0.0.1:1/");
        press("Пуск");
        dismiss("Ошибка воспроизведения для \"Тон 440 Гц\": Результат HTTP-запроса: 404 Not");
        awaitIdle(main);
        // тип, который телефон не играет: загрузчик бросает поток после нескольких неудач
        key(Canvas.DOWN);
        press("Пуск");
        await("a reconnect", () -> Collections.frequency(requests, "/index.html") >= 2);
        awaitIdle(main);
        // порт, где никто не слушает: HttpLoader ждёт соединения 120 секунд
        key(Canvas.DOWN);
        press("Пуск");
        // 150 seconds leaves room above the loader's connect wait.
        await("refused connection", 150, () -> current() instanceof Alert);
        assertEquals("Ошибка воспроизведения для \"http://127.0.0.1:1/\": Не могу соединиться.",
            ((Alert) current()).getString());
    }

    @Test
    public void splitUrlDefaultsPortAndPathAndJoinUrlPutsThePartsBack() {
        // The port defaults to 80 and the query is kept apart from the path; with scheme, host and
        // port emptied, joinUrl returns only the default path /.
        String[] parts = HttpUtil.splitUrl("http://radio.example/live?id=7");
        assertArrayEquals(new String[] {"http", "radio.example", "80", "/live", "?id=7"}, parts);
        parts = HttpUtil.splitUrl("http://127.0.0.1:8731");
        assertEquals("8731", parts[2]);
        parts[0] = parts[1] = parts[2] = "";
        assertEquals("/", HttpUtil.joinUrl(parts));
        assertEquals("http://127.0.0.1:8731/live?id=7", HttpUtil.joinUrl(HttpUtil.splitUrl("http://127.0.0.1:8731/live?id=7")));
    }
}
