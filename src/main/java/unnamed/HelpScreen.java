/*
 * Shows one of three fixed help texts in a single string item and returns to whichever screen
 * asked for it. The caller picks the text and the return screen with setTopic before showing the
 * form, and any command hands the stored screen to the owner's showScreen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Экран помощи.
 */
public final class HelpScreen extends Form implements CommandListener {

    /**
     * Indexed by topic minus one: index 0 is the main screen help, 1 the edit help, 2 the add
     * help.
     */
    private final static String[] texts = {
        "Вверх/вниз - выбор станции, влево/вправо - громкость. "
            + "Центральная клавиша запускает или останавливает выбранную станцию, "
            + "при пустом списке - добавляет новую. "
            + "Изменить, Добавить, Удалить - работа со списком. "
            + "Выход сохраняет список и закрывает программу.",
        "Измените заголовок и ссылку (URL) станции. "
            + "ОК - сохранить в списке, Назад - вернуться без изменений.",
        "Введите заголовок и ссылку (http://...) новой станции, ОК - добавить её в список. "
            + "Список радиостанций - выбрать станцию из репозитария. "
            + "Назад - вернуться без добавления."
    };
    private RadioController owner;
    private Displayable back;
    private StringItem text;
    private Command backCommand;

    public HelpScreen(RadioController owner) {
        super("Помощь");
        this.owner = owner;
        text = new StringItem(null, "");
        append(text);
        backCommand = new Command("Назад", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Показывает помощь.
     * @param topic 1 - главный экран, 2 - изменение станции, 3 - добавление
     * @param back экран для возврата
     */
    public final void setTopic(int topic, Displayable back) {
        this.back = back;
        // topic must be 1, 2 or 3; for example topic 2 reads texts[1], the edit help, and any
        // other value throws ArrayIndexOutOfBoundsException.
        text.setText(texts[topic - 1]);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The command is not checked because Back is the only one added; back is whatever the last
        // setTopic stored.
        owner.showScreen(back);
    }
}
