package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.PlayerListener;

import ralrovik.sap.one.MFRadioMidlet;

/**
 * Central controller that owns the station list, the player and all screens. currentScreen tracks
 * the last non-Alert screen shown through this class. currentTask is the progress or splash view
 * whose indicator checkCancelled advances, or null.
 */
public final class RadioController {

    /** Ссылка на главный класс программы. */
    private MFRadioMidlet midlet;
    /** Список станций. */
    private StationStore stations;
    /** Контроллер проигрывателя. */
    private PlaybackController playback;
    /** Загрузчики плейлистов и потоков. */
    private PlaylistSource[] sourceHandlers = new PlaylistSource[] {new StationLoader(this), new StreamHandler(this)};
    /** Для отображения экранов. */
    private Display display;
    /** Текущий экран. */
    private Displayable currentScreen;
    /** Текущее задание с индикатором прогресса. */
    private DisplayView currentTask;
    /** Экран загрузки/сохранения/воспроизведения. */
    private ProgressScreen progressScreen;
    /** Главный экран. */
    private PlaybackCanvas mainMenu;
    /** Экран редактирования станции. */
    private StationEditor stationEditor;
    /** Экран репозитария. */
    private RepositoryScreen repositoryScreen;
    /** Экран помощи. */
    private HelpScreen helpScreen;
    /** Индекс воспроизводимой станции, -1 если не задан. */
    public int playingIndex;
    /** Ссылка на репозитарий. */
    private String repositoryUrl;
    /** Объект для синхронизации. */
    private Object lock;
    /** Флаг выполнения остановки. */
    private boolean busy;

    public RadioController(MFRadioMidlet midlet, StationStore stations) {
        this.midlet = midlet;
        this.stations = stations;

        // -1 means no station is playing.
        playingIndex = -1;

        lock = new Object();
        busy = false;

        display = Display.getDisplay(midlet);
        playback = new PlaybackController(this);
        progressScreen = new ProgressScreen();
        currentTask = null;
        helpScreen = null;
    }

    /** Запуск воспроизведения текущей станции. */
    public final void connect() {
        // An active indicator because connect time is unknown. On interruption or error the thread
        // returns to the main menu.
        startWithProgress(new ActionThread(this, 3, getMainMenu()), "Соединение...", true);
    }

    /**
     * Stops playback while a progress screen shows "Stopping". If a stop is already running, the
     * call returns at once and d is not shown. onPlaybackStopped reads busy so it does not move to
     * another screen while this method decides which screen comes next.
     */
    public final void stopAndShow(Displayable d) {
        synchronized (lock) {
            if (busy) {
                return;
            } else {
                busy = true;
            }
        }

        // The progress indicator's state before it was paused, restored at the end if the progress
        // screen stays up.
        boolean wasActive = false;
        // запоминаем текущий экран
        Displayable restore = currentScreen;
        // The progress screen is shown before playback.stop so the user sees the message while
        // stop blocks.
        if (restore != progressScreen) {
            // показываем экран прогресса с сообщением об остановке
            showProgress("Остановка...", false);
        } else {
            // если уже показан экран прогресса,
            // то останавливаем текущее задание
            wasActive = stopCurrentTask(false);
            // выводим сообщение об остановке
            setTaskMessage("Остановка...");
        }

        // останавливаем проигрыватель
        playback.stop();

        // An explicit screen wins. Otherwise the screen from before the stop comes back. If that
        // was the progress screen, it stays and its indicator resumes.
        if (d != null) {
            // показываем новый экран
            showScreenIfNew(d);
        } else if (restore != progressScreen) {
            // показываем восстановленный экран
            showScreenIfNew(restore);
        } else {
            stopCurrentTask(wasActive);
        }

        if (currentScreen == getMainMenu()) {
            // перерисовываем главное меню
            getMainMenu().refresh();
        }

        synchronized (lock) {
            busy = false;
        }
    }

    /** Загрузка списка станций в фоновом потоке с показом заставки. */
    public final void loadStations() {
        // Uses a splash screen as the task, not the progress screen, so the main menu refresh in
        // the thread replaces it.
        startWithMessage(new ActionThread(this, 1, getMainMenu()), "Загрузка...");
    }

    /** Сохранение списка. */
    public final void save() throws InterruptedException {
        // Same steps as job 2 of ActionThread, but on the caller's thread and without progress
        // text or cancel checks.
        stopAndShow(null);
        stations.save();
        Thread.sleep(1000);
    }

    /** Выход из программы. */
    public final void exit() {
        // Clearing the task first means a running worker's checkCancelled no longer advances or
        // cancels anything.
        currentTask = null;

        setCurrentScreen(null);
        midlet.exitMIDlet();
    }

    /** Открыть редактор для текущей станции. */
    public final void editCurrentStation() {
        getStationEditor().showStation(stations.getStation(stations.selectedIndex));
        currentTask = null;
        setCurrentScreen(getStationEditor());
    }

    /** Вернуться к главному меню. */
    public final void backToMenu() {
        this.showMainMenu();
    }

    public final void editNewStation() {
        // открываем редактор без станции
        getStationEditor().showStation(null);
        currentTask = null;
        setCurrentScreen(getStationEditor());
    }

    /** Показать главное меню. */
    public final void showMainMenu() {
        PlaybackCanvas m = getMainMenu();
        m.refresh();
        currentTask = null;
        setCurrentScreen(m);
    }

    /** Загрузить репозиторий. */
    public final void loadRepository() {
        if (!hasRepositoryUrl()) {
            return;
        }

        repositoryUrl = midlet.getAppProperty("RepositoryURL-1");
        // getRepositoryScreen creates the screen here. The worker reads it through
        // getRepositoryScreenOf, which does not create it.
        new ActionThread(this, 5, getRepositoryScreen()).start();
    }

    /** Отображение экрана помощи. */
    public final void showHelp(int topic) {
        if (helpScreen == null) {
            helpScreen = new HelpScreen(this);
        }
        helpScreen.setTopic(topic, currentScreen);
        currentTask = null;
        setCurrentScreen(helpScreen);
    }

    /** Безусловное переключение на экран. */
    public final void showScreen(Displayable d) {
        setCurrentScreen(d);
    }

    /** Показать главное меню. */
    public final void showMain() {
        currentTask = null;
        setCurrentScreen(getMainMenu());
    }

    /**
     * Обновление главного экрана.
     */
    public final void refreshInBackground() {
        // Runs on its own thread so the caller, often a UI callback, is not blocked by the
        // refresh.
        new Thread(new Runnable() {

            public final void run() {
                getMainMenu().refresh();
                showScreenIfNew(getMainMenu());
            }
        }).start();
    }

    /** Показать прогресс заполнения буфера. */
    public final void showBufferingProgress() {
        showProgress("Заполнение буфера...", true);
    }

    /** Остановить и показать главное меню. */
    public final void stopAndShowMainMenu() {
        stopAndShow(getMainMenu());
    }

    public final void onPlaybackStopped() {
        playingIndex = -1;
        if (!busy) {
            // если находимся не в главном меню, то переходим в него,
            // иначе перерисовываем главное меню
            if (currentScreen != getMainMenu()) {
                showMainMenu();
            } else {
                refreshMainMenu();
            }
        } else {
            // если идет остановка, то только перерисовываем
            // главное меню, если мы в нем
            if (currentScreen == getMainMenu()) {
                refreshMainMenu();
            }
        }
    }

    /** Получить текущую станцию плейлиста. */
    public final Station getCurrentStation() {
        return stations.getStation(stations.selectedIndex);
    }

    /** Получить индекс текущей станции плейлиста. */
    public final int getCurrentIndex() {
        return stations.selectedIndex;
    }

    /** Сохранение станции. */
    public final void setCurrentStation(Station sr) {
        if (sr != null) {
            stations.setStation(stations.selectedIndex, sr);
        }
    }

    /** Добавить станцию. */
    public final void addStation(Station sr) {
        if (sr != null) {
            if (!stations.containsUrl(sr.url)) {
                stations.addStation(sr);
            } else {
                // если такая станция уже есть,
                // то предупреждаем пользователя об этом
                Station old = stations.findStation(sr.url);
                String warning =
                    "Такая станция уже имеется в Вашем списке.\n"
                        + "Её заголовок: " + old.title;
                showWarning(warning, currentScreen);
            }
        }
    }

    /** Удалить текущую станцию, выбрав соседнюю. */
    public final void deleteCurrentStation() {
        // Picks the neighbour before removal. For example, selected 3 becomes 2. Selected 0 with 3
        // stations stays 0, which after removal is the former second station. A sole station gives
        // -1.
        int oldIndex = stations.selectedIndex;

        int index = oldIndex;
        if (oldIndex > 0) {
            index = oldIndex - 1;
        } else if (stations.size() > 1) {
            index = oldIndex;
        } else {
            index = -1;
        }

        // изменяем текущую станцию
        stations.setSelectedIndex(index);
        // удаляем старую станцию
        stations.removeStation(oldIndex);
        // перерисовываем главное меню
        refreshMainMenu();
    }

    /** Выполнить переключение на предыдущую станцию. */
    public final void selectPreviousStation() {
        // переключаемся на предыдущую станцию
        if (stations.size() > 0) {
            // Wraps around. With 5 stations, index 0 becomes 4.
            int index = stations.selectedIndex;
            if (index > 0) {
                stations.setSelectedIndex(index - 1);
            } else {
                stations.setSelectedIndex(stations.size() - 1);
            }
        }

        // перерисовываем главное меню
        refreshMainMenu();
    }

    /** Выполнить переключение на следующую станцию. */
    public final void selectNextStation() {
        // переключаемся на следующую станцию
        if (stations.size() > 0) {
            // Wraps around. With 5 stations, index 4 becomes 0.
            int index = stations.selectedIndex;
            if (index < stations.size() - 1) {
                stations.setSelectedIndex(index + 1);
            } else {
                stations.setSelectedIndex(0);
            }
        }

        // перерисовываем главное меню
        refreshMainMenu();
    }

    /** Проверить, что обработчик подходит для заданной ссылки. */
    public final boolean canHandle(String url) {
        // Handlers are tried in array order, StationLoader first. dispatchToHandler uses the first
        // match and silently ignores a URL that no handler accepts.
        for (int i = 0; i < sourceHandlers.length; i++) {
            if (sourceHandlers[i].canHandle(url)) {
                return true;
            }
        }
        return false;
    }

    /** Выполнить передачу обработки потока. */
    public final void dispatchToHandler(String url, String title) {
        for (int i = 0; i < sourceHandlers.length; i++) {
            if (sourceHandlers[i].canHandle(url)) {
                sourceHandlers[i].load(title, url);
                break;
            }
        }
    }

    public final int getVolume() {
        return stations.volume;
    }

    /** Увеличить уровень громкости. */
    public final void increaseVolume() {
        // Steps of 10. The 0..100 bounds hold only while the stored value is a multiple of 10, for
        // example 90 becomes 100 and then stays.
        int volume = stations.volume;
        if (volume < 100) {
            stations.volume = volume + 10;
            playback.setVolume(volume + 10);
        }
        refreshMainMenu();
    }


    /** Уменьшить уровень громкости. */
    public final void decreaseVolume() {
        int volume = stations.volume;
        if (volume > 0) {
            stations.volume = volume - 10;
            playback.setVolume(volume - 10);
        }
        refreshMainMenu();
    }

    /** Проверить, не прервано ли задание; иначе продвинуть его прогресс. */
    public final void checkCancelled() throws InterruptedException {
        // Without a current task this never throws. Each call moves the indicator one step, so
        // workers call it between their stages.
        if (currentTask != null) {
            if (!currentTask.isCancelled()) {
                currentTask.advance();
            } else {
                throw new InterruptedException("Операция прервана.");
            }
        }
    }

    /** Останавливает текущее задание. */
    private boolean stopCurrentTask(boolean active) {
        // Acts only while the task's own screen is showing. It returns whether the indicator was
        // active before it was set to the given state.
        boolean wasActive = false;
        if (currentTask != null) {
            if (currentScreen == currentTask) {
                wasActive = currentTask.isActive();
                // останавливаем текущее задание
                currentTask.setActive(active);
            }
        }
        return wasActive;
    }

    /** Устанавливает текст для задания. */
    public final void setTaskMessage(String message) {
        if (currentTask != null) {
            currentTask.setText(message);
        }
    }

    /** Отображает заставку с индикатором прогресса. */
    private void startWithProgress(Thread task, String message, boolean active) {
        showProgress(message, active);
        task.start();
    }

    /** Отображает экран с заставкой без индикатора прогресса. */
    private void startWithMessage(Thread task, String s) {
        SplashCanvas splashScreen = new SplashCanvas();
        splashScreen.showText(s);
        currentTask = splashScreen;
        setCurrentScreen(splashScreen);
        task.start();
    }

    /**
     * Отображает экран прогресса, если он еще не показан.
     * @param text текст сообщения.
     * @param active если <code>true</code>, то индикатор выполняет прогресс автоматически.
     */
    public final void showProgress(String text, boolean active) {
        // Does nothing if the progress screen is already up. The text and the active flag are then
        // not updated; setTaskMessage changes the text.
        if (currentScreen != progressScreen) {
            // отображаем экран прогресса
            progressScreen.show(text, active);
            currentTask = progressScreen;
            setCurrentScreen(progressScreen);
        }
    }

    /**
     * Показывает экран, если он не является текущим
     * и не является экраном прогресса.
     */
    public final void showScreenIfNew(Displayable screen) {
        // Never switches to the progress screen. Clearing the task makes later checkCancelled
        // calls no-ops for the old worker.
        if (currentScreen != screen && screen != progressScreen) {
            // сбрасываем текущее задание
            currentTask = null;
            setCurrentScreen(screen);
        }
    }


    /** Показать всплывающую панель ошибки. */
    public final void showError(String message, Displayable callbackScreen) {
        showAlert("Ошибка", message, AlertType.ERROR, callbackScreen);
    }

    /** Показать всплывающую панель предупреждения. */
    public final void showWarning(String message, Displayable callbackScreen) {
        showAlert("Предупреждение", message, AlertType.WARNING, callbackScreen);
    }

    /** Показать всплывающую панель с информацией. */
    public final void showInfo(String message, Displayable callbackScreen) {
        showAlert("Информация", message, AlertType.INFO, callbackScreen);
    }

    /** Показать всплывающую панель. */
    private void showAlert(String title,
                           String message,
                           AlertType type,
                           final Displayable callbackScreen) {
        Alert alert = new Alert(title, message, null, type);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        // после всплывающей панели отображаем заданный экран или текущий
        showAlertOn(alert, callbackScreen != null ? callbackScreen : currentScreen);
    }

    /** Установка слушателя проигрывателя. */
    public final void setPlayerListener(PlayerListener listener) {
        if (playback != null) {
            playback.listener = listener;
        }
    }

    /** Установка слушателя списка станций. */
    public final void setMenuListener(PlaybackCanvas mainMenu) {
        stations.listener = mainMenu;
    }

    public final boolean isColorDisplay() {
        return display.isColor();
    }

    /** Перерисовывает главное меню. */
    private void refreshMainMenu() {
        getMainMenu().refresh();
    }

    /** Задано ли свойство MIDlet`а со ссылкой на репозитарий. */
    private boolean hasRepositoryUrl() {
        String value = midlet.getAppProperty("RepositoryURL-1");
        // A null or empty property both count as absent.
        if (value != null && !"".equals(value)) {
            return true;
        }
        return false;
    }

    /** Отобразить экран. */
    public final Displayable setCurrentScreen(Displayable newScreen) {
        return displayScreen(newScreen);
    }

    /** Отобразить всплывающую панель. */
    private Displayable showAlertOn(Alert alert, Displayable callbackScreen) {
        return displayAlert(alert, callbackScreen);
    }

    /** Вывод экрана. */
    private Displayable displayScreen(Displayable d) {
        // отображаем заданный экран
        display.setCurrent(d);
        // текущему экрану присваиваем заданный всегда, когда
        // переходим не на всплывающую панель
        if (!(d instanceof Alert)) {
            // currentScreen never holds an Alert, so code that later restores it returns to a real
            // screen.
            currentScreen = d;
        }
        return d;
    }

    /** Вывод всплывающей панели. */
    private Displayable displayAlert(Alert alert, Displayable nextD) {
        // отображаем всплывающую панель и следующий за ней экран
        display.setCurrent(alert, nextD);
        // текущему экрану присваиваем следующий всегда, когда
        // он не является всплывающей панелью
        if (!(nextD instanceof Alert)) {
            // The screen after the alert becomes current at once, even while the alert is still
            // shown.
            currentScreen = nextD;
        }
        return nextD;
    }

    /** Ленивое выделение {@link #stationEditor}. */
    private StationEditor getStationEditor() {
        if (stationEditor == null) {
            stationEditor = new StationEditor(this);
        }
        return stationEditor;
    }

    /** Ленивое выделение {@link #mainMenu}. */
    private PlaybackCanvas getMainMenu() {
        if (mainMenu == null) {
            mainMenu = new PlaybackCanvas(this);
        }
        return mainMenu;
    }

    /** Ленивое выделение {@link #repositoryScreen}. */
    private Displayable getRepositoryScreen() {
        if (repositoryScreen == null) {
            repositoryScreen = new RepositoryScreen("Репозитарий", this);
        }
        return repositoryScreen;
    }

    /**
     * Static accessors that give ActionThread access to private state.
     */
    public static PlaybackCanvas getMainMenuOf(RadioController owner) {
        return owner.getMainMenu();
    }

    public static PlaybackController getPlaybackOf(RadioController owner) {
        return owner.playback;
    }

    public static int setPlayingIndex(RadioController owner, int index) {
        owner.playingIndex = index;
        return index;
    }

    public static StationStore getStationListOf(RadioController owner) {
        return owner.stations;
    }

    public static String getRepositoryUrlOf(RadioController owner) {
        return owner.repositoryUrl;
    }

    /**
     * Returns the field as is. It is null until getRepositoryScreen has run.
     */
    public static RepositoryScreen getRepositoryScreenOf(RadioController owner) {
        return owner.repositoryScreen;
    }
}
