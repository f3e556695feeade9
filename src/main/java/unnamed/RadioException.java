package unnamed;

/**
 * Класс обработки ошибок.
 */

public final class RadioException extends Exception {

  /**
   * Конструктор класса.
   */
  public RadioException( String message ){
    // The message is kept for getMessage; the no-argument form leaves it null.
    super( message );
  }


  /**
   * Конструктор класса.
   */
  public RadioException(){}

}
