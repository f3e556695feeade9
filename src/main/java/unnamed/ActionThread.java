package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Background worker for the controller's long operations. The type selects the job: 1 loads
 * stations, 2 saves them, 3 connects to the current station, 5 loads the repository. Any other
 * value does nothing.
 */
public final class ActionThread extends Thread {

    private int type;
    private Displayable screen;
    private final RadioController owner;

    public ActionThread(RadioController controller, int type, Displayable screen) {
        this.owner = controller;
        this.type = type;
        this.screen = screen;
    }

    /**
     * checkCancelled throws InterruptedException once the user cancels the current task. Except in
     * case 3, that exception and any other failure reach the outer catch, which shows an alert and
     * then returns to the given screen.
     */
    public final void run() {
        try {
            switch (type) {
                // загрузка списка станций
                case 1:
                    String message;
                    // Checking before the load lets a cancel made while the splash was opening
                    // stop the job before any work is done.
                    owner.checkCancelled();
                    // загружаем станции
                    RadioController.getStationListOf(owner).load();
                    // проверяем что не поступил запрос на отмену
                    // и возвращаем главный экран
                    owner.checkCancelled();
                    try {
                        // Keeps the splash up for at least two more seconds after loading. An
                        // interrupt only shortens the wait and does not cancel the job.
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException ignore) {
                    }
                    // The menu is redrawn before it is shown, so it appears with the freshly
                    // loaded list.
                    RadioController.getMainMenuOf(owner).refresh();
                    owner.showScreenIfNew(RadioController.getMainMenuOf(owner));
                    break;

                case 2:
                    // заранее останавливаем проигрыватель
                    owner.stopAndShow(null);
                    message = "Сохранение...";
                    owner.setTaskMessage(message);

                    // теперь когда проигрывание завершено проверяем на отмену
                    owner.checkCancelled();
                    RadioController.getStationListOf(owner).save();
                    // Unlike the sleep in case 1, an interrupt here reaches the outer catch and
                    // shows an error.
                    Thread.sleep(1000);
                    // проверяем что не поступил запрос на отмену
                    owner.checkCancelled();

                    // возвращаем текущий экран
                    owner.showScreenIfNew(screen);
                    break;

                // подключение
                case 3:
                    try {
                        // Holding the playback object's monitor keeps two connect threads from
                        // interleaving their stop, play and start steps on the same player.
                        synchronized (RadioController.getPlaybackOf(owner)) {
                            owner.stopAndShow(null);

                            owner.checkCancelled();
                            // запускаем воспроизведение
                            RadioController.getPlaybackOf(owner).play(owner.getCurrentStation());
                            RadioController.getPlaybackOf(owner).start();
                            // запоминаем индекс воспроизводимой станции
                            RadioController.setPlayingIndex(owner, RadioController.getStationListOf(owner).selectedIndex);

                            // проверяем на отмену
                            owner.checkCancelled();
                        }
                    } catch (InterruptedException ire) {
                        // если было прерывание воспроизведения
                        // то возвращаемся на заданный экран
                        owner.stopAndShow(screen);
                    } catch (PlaylistException pe) {
                        // уже обработанная ошибка
                    } catch (Throwable th) {
                        // стандартная ошибка проигрывателя
                        message = "Ошибка воспроизведения для \"" + owner.getCurrentStation().title + "\": " + th.getMessage();
                        // getMessage may be null, in which case the text ends in "null".
                        owner.showError(message, screen);
                    }
                    break;

                case 5:
                    // Reads the screen field directly. loadRepository creates the screen before
                    // starting this thread, so it is not null on that path.
                    RadioController.getRepositoryScreenOf(owner).load(null, RadioController.getRepositoryUrlOf(owner));
                    break;
            }
        } catch (Exception e) {
            // вывод ошибки и переход на заданный экран
            owner.showError(e.getMessage(), screen);
        }
    }
}
