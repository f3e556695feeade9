package unnamed;

/**
 * Обработчик ссылки из репозитария: плейлист или поток.
 */
public interface PlaylistSource {

    /** Подходит ли обработчик для ссылки. */
    public boolean canHandle(String url);

    /** Добавить станцию по ссылке. */
    public void load(String title, String url);
}
