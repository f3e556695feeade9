package unnamed;

/**
 * A checked exception. The no-argument constructor leaves the message null.
 */
public final class PlaylistException extends Exception {

	/**
	 * Конструктор
	 */
    public PlaylistException() {

    }

    /**
     * Конструктор
     * @param s - ошибка
     */
    public PlaylistException(String s) {
        super(s);
    }

}
