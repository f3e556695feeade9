/*
 * Shows a task's message as the label of one gauge and lets the user ask to stop a running task.
 * show starts a task by clearing the cancel flag, then sets the label and the mode. In active mode
 * the gauge runs by itself and Stop is offered; otherwise the gauge idles and the caller steps it
 * with advance. Stop only sets a flag, which the task code has to poll through isCancelled.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Экран прогресса: соединение, заполнение буфера, остановка, сохранение.
 */
public final class ProgressScreen extends Form implements DisplayView, CommandListener {

    /** Индикатор, его метка - сообщение задания. */
    private Gauge gauge;
    private Command stopCommand;
    /** Индикатор движется сам, задание можно прервать. */
    private boolean active;
    /** Пользователь прервал задание. */
    private boolean cancelled;

    public ProgressScreen() {
        super("MFRadio");
        // An indefinite gauge, so its value selects an animation state rather than a count.
        gauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
        append(gauge);
        // Not added here: setActive adds and removes it, so it is on screen only while the task
        // can be stopped.
        stopCommand = new Command("Стоп", Command.STOP, 1);
        setCommandListener(this);
    }

    /** Начинает новое задание. */
    public final void show(String text, boolean active) {
        cancelled = false;
        setText(text);
        setActive(active);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (active) {
            gauge.setValue(Gauge.CONTINUOUS_RUNNING);
            addCommand(stopCommand);
        } else {
            gauge.setValue(Gauge.INCREMENTAL_IDLE);
            removeCommand(stopCommand);
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void advance() {
        if (!active) {
            gauge.setValue(Gauge.INCREMENTAL_UPDATING);
        }
    }

    public final void setText(String text) {
        gauge.setLabel(text);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command counts as Stop, the only one the form can hold; the flag stays set until the
        // next show.
        cancelled = true;
    }
}
