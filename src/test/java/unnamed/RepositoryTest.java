/*
 * Emulator tests of adding stations from the repository page. They cover following the link on the
 * Add form, adding a station through an m3u playlist and through a direct mp3 link, browsing to
 * further pages, refusing a broken playlist and an already known station, and a repository URL
 * that is absent or unreachable. Each test starts at the main screen and checks the resulting
 * list, alert or form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** Добавление станции из репозитария радиостанций. */
public class RepositoryTest extends MidletHarness {

    /**
     * Suffix of the alert shown after a station is added, following the station's title.
     */
    static final String SAVED = " - станция сохранена в списке воспроизведения.";

    /** "Добавить", затем ссылка "Список радиостанций" ("Перейти"); возвращает форму. */
    StationEditor followListLink() throws InterruptedException {
        press("Добавить");
        StationEditor editor = screen(StationEditor.class);
        // Item 2 of the editor is the repository link, and its label and text together must read
        // Список радиостанций; its default command then goes to its own listener, read by
        // reflection, just as a press on the link would.
        Item link = editor.get(2);
        assertEquals("Список радиостанций", link.getLabel() + ((StringItem) link).getText());
        ((ItemCommandListener) field(link, "commandListener")).commandAction((Command) field(link, "defaultCommand"), link);
        return editor;
    }

    static List<String> links(RepositoryScreen repository) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < repository.size(); i++) {
            texts.add(repository.getString(i));
        }
        return texts;
    }

    /** Выбор ссылки списка, как при нажатии на пункт. */
    static void choose(RepositoryScreen repository, String text) {
        int i = links(repository).indexOf(text);
        if (i == -1) {
            fail("no link " + text + " in " + links(repository));
        }
        // Selecting the item and then sending SELECT_COMMAND reproduces a choice in an implicit
        // list.
        repository.setSelectedIndex(i, true);
        repository.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, repository);
    }

    /** Выбор ссылки на другую страницу; ждёт, пока страница загрузится целиком (её заголовок ставится последним). */
    static void follow(RepositoryScreen repository, String text) throws InterruptedException {
        choose(repository, text);
        // The title is set only after the list is rebuilt, so a matching title means the new page
        // is fully listed.
        await(text, () -> text.equals(repository.getTitle()));
    }

    @Test
    public void m3uLinkAddsStationFromPlaylistThatPlays() throws Exception {
        start();
        followListLink();
        RepositoryScreen repository = screen(RepositoryScreen.class);
        assertEquals(Arrays.asList("Тон 880 Гц", "Tone 880 Hz (mp3)", "More stations"), links(repository));
        choose(repository, "Тон 880 Гц");
        dismiss("Тон 880 Гц" + SAVED);
        screen(RepositoryScreen.class);
        press("Назад");
        PlaybackCanvas main = screen(PlaybackCanvas.class);
        // The added station comes third, after the two from the JAD; the test relies on UP from
        // the first entry selecting it.
        assertEquals("Тон 880 Гц", main.getItems()[2]);
        key(Canvas.UP);
        press("Пуск");
        await("the new station plays", () -> current() == main && main.getActiveIndex() == 2);
        // дальше загрузчик может снова запросить поток, дочитав его
        assertEquals(Arrays.asList("/index.html", "/tone-880.m3u", "/tone-880.mp3"), new ArrayList<>(requests).subList(0, 3));
    }

    @Test
    public void mp3LinkAddsItsOwnUrl() throws Exception {
        start();
        followListLink();
        choose(screen(RepositoryScreen.class), "Tone 880 Hz (mp3)");
        dismiss("Tone 880 Hz (mp3) " + SAVED);
        screen(RepositoryScreen.class);
        press("Назад");
        assertEquals("Tone 880 Hz (mp3)", screen(PlaybackCanvas.class).getItems()[2]);
        key(Canvas.UP);
        press("Изменить");
        assertEquals(station("tone-880.mp3"), ((TextField) screen(StationEditor.class).get(1)).getString());
    }

    @Test
    public void linkToAnotherPageListsThatPage() throws Exception {
        start();
        followListLink();
        RepositoryScreen repository = screen(RepositoryScreen.class);
        follow(repository, "More stations");
        assertEquals(Arrays.asList("Broken playlist", "Stations"), links(repository));
        follow(repository, "Stations");
        assertEquals("More stations", links(repository).get(2));
    }

    @Test
    public void invalidPlaylistAndKnownStationAreNotAdded() throws Exception {
        // Station 2 is already the mp3 link, so adding it from the page must leave the list
        // unchanged, with the URL as its title.
        start("RadioURL-2: http://127.0.0.1:8731/tone-880.mp3");
        followListLink();
        RepositoryScreen repository = screen(RepositoryScreen.class);
        follow(repository, "More stations");
        choose(repository, "Broken playlist");
        dismiss("Невалидная ссылка.");
        screen(RepositoryScreen.class);
        follow(repository, "Stations");
        choose(repository, "Tone 880 Hz (mp3)");
        screen(Alert.class);
        press(Alert.DISMISS_COMMAND.getLabel());
        screen(RepositoryScreen.class);
        press("Назад");
        assertEquals(Arrays.asList("Тон 440 Гц", station("tone-880.mp3")),
            Arrays.asList(screen(PlaybackCanvas.class).getItems()));
    }

    @Test
    public void missingOrUnreachableRepositoryLeavesTheForm() throws Exception {
        // An empty value removes the repository key from the JAD, so following the link must
        // neither request the page nor leave the form.
        start("RepositoryURL-1:");
        StationEditor editor = followListLink();
        Thread.sleep(1000);
        assertSame(editor, current());
        assertFalse(requests.contains("/index.html"));
        // Closes the first midlet so that a second one can start within the same test.
        exit();
        start("RepositoryURL-1: http://127.0.0.1:8731/missing.html");
        followListLink();
        assertEquals(0, screen(Alert.class).getString().indexOf("Ошибка получения страницы: "));
        press(Alert.DISMISS_COMMAND.getLabel());
        screen(StationEditor.class);
    }
}
