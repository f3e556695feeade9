package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import ralrovik.sap.one.MFRadioMidlet;

/**
 * Запускает MFRadio в безголовом телефоне MicroEmulator с сервером станций: stubs/radio на
 * свободном порту (127.0.0.1:8731 из JAD и страниц указывает на него; /slow.mp3 отдаёт
 * tone-440.mp3 медленно) и действует через обработчики самих экранов. Как сервер HTTP/1.1, он отвечает
 * 400 на запрос без своего заголовка Host.
 */
public abstract class MidletHarness {
    /**
     * Port 0 lets the system pick a free port; every other method reads the real port from here.
     */
    static ServerSocket server;
    /**
     * Synchronized because each connection is answered on its own thread; launch clears it for
     * every run.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Пока true, сервер не отвечает на принятые запросы: мидлет остаётся на стадии соединения. */
    static volatile boolean hold;
    MFRadioMidlet midlet;
    String rms = "memory";

    @BeforeClass
    public static void serve() throws IOException {
        // свои записи MicroEmulator (--rms file) в чистой папке
        System.setProperty("user.home", Files.createTempDirectory("mfradio").toString());
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop ends when unserve closes the socket and accept throws; as a daemon
        // thread it never keeps the JVM alive.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket)).start();
                }
            } catch (IOException e) {
                // сервер закрыт
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Отвечает на один запрос GET по HTTP/1.0 файлом из stubs/radio. */
    static void answer(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The query string is dropped, so /live?id=7 is logged and served as /live.
            String path = in.readLine().split(" ")[1].replaceAll("\\?.*", "");
            boolean host = false;
            // Reads headers up to the blank line; only a Host header naming this server's own port
            // counts, and without one the reply is 400, though the path is still logged.
            for (String line; !(line = in.readLine()).isEmpty(); ) {
                host |= line.toLowerCase().startsWith("host: 127.0.0.1:" + server.getLocalPort());
            }
            requests.add(path);
            if (!host) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Waiting comes after logging, so a test can see the request arrive while the midlet
            // still waits for a reply.
            while (hold) {
                Thread.sleep(50);
            }
            boolean slow = path.equals("/slow.mp3");
            // /slow.mp3 serves the tone-440 file in 512-byte writes, each flushed and followed by
            // a 100 ms pause, so buffering lasts long enough to be interrupted.
            File file = new File("stubs/radio", slow ? "tone-440.mp3" : path);
            if (!file.isFile()) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            // Text files get their 8731 links rewritten; mp3 data is sent unchanged.
            if (!path.endsWith(".mp3")) {
                data = local(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            // Content-Length is the length after rewriting, which can differ from the file size.
            out.write(("HTTP/1.0 200 OK\r\nContent-type: " + (path.endsWith(".mp3") ? "audio/mpeg" : "text/html")
                + "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int i = 0; i < data.length; i += 512) {
                out.write(data, i, Math.min(512, data.length - i));
                if (slow) {
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // проигрыватель ушёл
        }
    }

    static String local(String text) {
        return text.replace("127.0.0.1:8731", "127.0.0.1:" + server.getLocalPort());
    }

    /** Ссылка на файл stubs/radio, как её видит мидлет. */
    static String station(String file) {
        return local("http://127.0.0.1:8731/" + file);
    }

    @AfterClass
    public static void unserve() throws IOException {
        server.close();
    }

    @After
    public void exit() {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            midlet.exitMIDlet();
        }
    }

    /** Запуск мидлета с MFRadio.jad; строки "Ключ: значение" заменяют его строки, без значения - убирают. */
    void launch(String... jad) throws Exception {
        requests.clear();
        hold = false;
        // Later lines win: each key is removed and then put again, so an override moves to the
        // end, and an override with an empty value such as "RepositoryURL-1:" deletes the key.
        Map<String, String> props = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("MFRadio.jad")));
        Collections.addAll(lines, jad);
        for (String line : lines) {
            int i = line.indexOf(':');
            String value = line.substring(i + 1).trim();
            props.remove(line.substring(0, i));
            if (!value.isEmpty()) {
                props.put(line.substring(0, i), value);
            }
        }
        StringBuilder text = new StringBuilder();
        props.forEach((k, v) -> text.append(k).append(": ").append(v).append('\n'));
        Path file = Files.createTempFile("mfradio", ".jad");
        Files.write(file, local(text.toString()).getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {MFRadioMidlet.class.getName(), "--usesystemclassloader",
            "--rms", rms, "--propertiesjad", file.toString()});
        midlet = (MFRadioMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Запуск мидлета до главного экрана. */
    PlaybackCanvas start(String... jad) throws Exception {
        launch(jad);
        return screen(PlaybackCanvas.class);
    }

    /** Ждёт экран этого типа и возвращает его. */
    <T> T screen(Class<T> type) throws InterruptedException {
        await(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    PlaybackCanvas main() {
        return (PlaybackCanvas) current();
    }

    static Object call(Object target, String method) {
        try {
            // Looks up the no-argument method on Displayable itself, so it works for any screen
            // subclass; the callers use it for the non-public getCommands and getCommandListener.
            Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Значение поля объекта, в том числе унаследованного. */
    static Object field(Object target, String name) {
        // Walks from the runtime class up to Object, so when a name is shadowed the most derived
        // field wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // ищем выше
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Копия команд экрана: экран меняет их из других потоков. */
    static List<?> commandsOf(Displayable d) {
        return new ArrayList<>((Vector<?>) call(d, "getCommands"));
    }

    List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object c : commandsOf(current())) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Выбор команды показанного экрана; её получает слушатель самого экрана. */
    void press(String label) {
        Displayable d = current();
        for (Object c : commandsOf(d)) {
            // The listener is called directly on the test thread, in place of a soft-key press.
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Подтверждает оповещение с этим текстом. */
    void dismiss(String text) throws InterruptedException {
        assertEquals(text, screen(Alert.class).getString());
        press(Alert.DISMISS_COMMAND.getLabel());
    }

    /** Нажатие и отпускание клавиши игрового действия на главном экране. */
    void key(int action) {
        PlaybackCanvas canvas = main();
        // keyPressed takes device key codes, so the game action is first mapped to this canvas's
        // code.
        int code = canvas.getKeyCode(action);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 20, condition);
    }

    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 50 ms and the test fails once the deadline passes; the
        // short overload allows 20 seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(50);
        }
    }
}
