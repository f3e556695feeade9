/*
 * Tests drive the radio MIDlet through the harness by launching it, sending canvas keys and
 * pressing commands by their labels. After each step they check which screen is current and read
 * the list items, selected index, volume field and editor text fields. Each test begins with start
 * or launch, and the extra lines passed to start add or rename stations for that run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Запуск, список станций, редактор, помощь, выход. */
public class StationListTest extends MidletHarness {

    @Test
    public void startShowsSplashThenJadStations() throws Exception {
        // The splash text is checked before the main screen is awaited, so the order of these
        // screen calls matters.
        launch();
        assertEquals("Загрузка...", field(screen(SplashCanvas.class), "text"));
        PlaybackCanvas main = screen(PlaybackCanvas.class);
        assertEquals(Arrays.asList("Тон 440 Гц", station("tone-660.mp3")), Arrays.asList(main.getItems()));
        assertEquals(0, main.getIndex());
        assertEquals(50, field(main, "volume"));
        assertEquals(new HashSet<>(Arrays.asList("Пуск", "Изменить", "Удалить", "Добавить", "Помощь", "Выход")),
            new HashSet<>(commands()));
    }

    @Test
    public void upAndDownWrapAtBothEnds() throws Exception {
        // The extra line gives a third station, so indices run 0 to 2.
        PlaybackCanvas main = start("RadioURL-3: http://127.0.0.1:8731/tone-880.mp3");
        // UP from index 0 wraps to 2, and the second UP gives 1; the two DOWN presses then go to 2
        // and wrap back to 0.
        key(Canvas.UP);
        assertEquals(2, main.getIndex());
        key(Canvas.UP);
        assertEquals(1, main.getIndex());
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(0, main.getIndex());
    }

    @Test
    public void leftAndRightStepVolumeWithinBounds() throws Exception {
        PlaybackCanvas main = start();
        // The volume starts at 50 and one LEFT gives 40, so each step is 10. Seven RIGHT steps
        // would reach 110 but stop at 100, and eleven LEFT steps would reach -10 but stop at 0.
        key(Canvas.LEFT);
        assertEquals(40, field(main, "volume"));
        for (int i = 0; i < 7; i++) {
            key(Canvas.RIGHT);
        }
        assertEquals(100, field(main, "volume"));
        for (int i = 0; i < 11; i++) {
            key(Canvas.LEFT);
        }
        assertEquals(0, field(main, "volume"));
    }

    @Test
    public void editStoresChangeRefusesEmptyFieldsAndBackKeepsList() throws Exception {
        start();
        press("Изменить");
        StationEditor editor = screen(StationEditor.class);
        TextField title = (TextField) editor.get(0);
        TextField url = (TextField) editor.get(1);
        assertEquals("Тон 440 Гц", title.getString());
        assertEquals(station("tone-440.mp3"), url.getString());
        // The URL is emptied first, so the URL warning is expected. The title is emptied only
        // after a valid URL is set, which isolates the title warning.
        url.setString("");
        press("ОК");
        dismiss("Заполните, пожалуйста, поле ссылки (URL).");
        screen(StationEditor.class);
        url.setString(station("tone-660.mp3") + "?edited");
        title.setString("");
        press("ОК");
        dismiss("Заполните, пожалуйста, поле заголовка.");
        screen(StationEditor.class);
        title.setString("Своя");
        press("ОК");
        assertEquals("Своя", screen(PlaybackCanvas.class).getItems()[0]);
        press("Изменить");
        screen(StationEditor.class);
        assertEquals(station("tone-660.mp3") + "?edited", url.getString());
        title.setString("Чужая");
        // Back leaves the editor without storing the title "Чужая", so the list keeps "Своя".
        press("Назад");
        assertEquals(Arrays.asList("Своя", station("tone-660.mp3")), Arrays.asList(screen(PlaybackCanvas.class).getItems()));
    }

    @Test
    public void addAppendsStationOnlyOnce() throws Exception {
        start();
        // Both passes use the same URL with the "?3" suffix. The expected list holds only
        // "Третья", so the second title with that URL is not appended.
        for (String title : new String[] {"Третья", "Дубль"}) {
            press("Добавить");
            StationEditor editor = screen(StationEditor.class);
            assertEquals("", ((TextField) editor.get(0)).getString());
            ((TextField) editor.get(0)).setString(title);
            ((TextField) editor.get(1)).setString(station("tone-440.mp3") + "?3");
            press("ОК");
            // The test waits for the main screen to return before the next Add press.
            await("main screen", () -> current() instanceof PlaybackCanvas);
        }
        assertEquals(Arrays.asList("Тон 440 Гц", station("tone-660.mp3"), "Третья"), Arrays.asList(main().getItems()));
    }

    @Test
    public void deleteSelectsNeighbourAndEmptyListKeepsAddHelpExit() throws Exception {
        PlaybackCanvas main = start("RadioTitle-3: Тон 880 Гц", "RadioURL-3: http://127.0.0.1:8731/tone-880.mp3");
        // UP from 0 selects the third station at index 2. After it is deleted, the selection moves
        // to its neighbour at index 1.
        key(Canvas.UP);
        press("Удалить");
        assertEquals(Arrays.asList("Тон 440 Гц", station("tone-660.mp3")), Arrays.asList(main.getItems()));
        assertEquals(1, main.getIndex());
        key(Canvas.UP);
        press("Удалить");
        assertEquals(Arrays.asList(station("tone-660.mp3")), Arrays.asList(main.getItems()));
        assertEquals(0, main.getIndex());
        // Deleting the last station empties the list, which leaves only the Add, Help and Exit
        // commands.
        press("Удалить");
        assertEquals(0, main.getItems().length);
        assertEquals(new HashSet<>(Arrays.asList("Добавить", "Помощь", "Выход")), new HashSet<>(commands()));
        // On the empty list, FIRE opens the editor, and the editor shows three items.
        key(Canvas.FIRE);
        assertEquals(3, screen(StationEditor.class).size());
    }

    /**
     * Reads the text of the first item on the help screen, which holds the topic.
     */
    String help() throws InterruptedException {
        return ((StringItem) screen(HelpScreen.class).get(0)).getText();
    }

    @Test
    public void helpShowsTopicOfEachScreenAndBackReturnsThere() throws Exception {
        start();
        press("Помощь");
        assertTrue(help().startsWith("Вверх/вниз - выбор станции"));
        press("Назад");
        screen(PlaybackCanvas.class);
        press("Изменить");
        screen(StationEditor.class);
        press("Помощь");
        assertTrue(help().startsWith("Измените"));
        press("Назад");
        screen(StationEditor.class);
        press("Назад");
        screen(PlaybackCanvas.class);
        press("Добавить");
        screen(StationEditor.class);
        press("Помощь");
        assertTrue(help().startsWith("Введите"));
        press("Назад");
        screen(StationEditor.class);
    }

    @Test
    public void exitSavesListThatNextStartShows() throws Exception {
        // The second start supplies its own title for station 2. Yet the list saved on exit is
        // what appears, so the stored list takes precedence over that property.
        rms = "file";
        start();
        press("Удалить");
        press("Выход");
        // After Exit, the bridge no longer holds a context for the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        PlaybackCanvas main = start("RadioTitle-2: Из JAD");
        assertEquals(Arrays.asList(station("tone-660.mp3")), Arrays.asList(main.getItems()));
    }

    @Test
    public void startAppAfterPauseAppShowsMainScreen() throws Exception {
        start();
        press("Помощь");
        screen(HelpScreen.class);
        // The app is paused and resumed while the help screen is showing. Resuming returns to the
        // main screen, not to help.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        screen(PlaybackCanvas.class);
    }
}
