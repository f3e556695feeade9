package unnamed;

/**
 * Checked exception carrying only its message.
 */
public final class QueueException extends Exception {

    /**
     * Конструктор
     * @param s - ошибка
     */
    public QueueException(String s) {
        super(s);
    }

}
