package unnamed;

/**
 * Радиостанция.
 */

public final class Station {

  /**
   * Ссылка на поток.
   */
  public String url;

  /**
   * Заголовок.
   */
  public String title;


  /**
   * Конструктор класса.
   * @param url - ссылка
   * @param title - заголовок для сохранения в списке воспроизведения
   */
  public Station( String url, String title ){
    // The fields are public and mutable, and null or empty values are not checked here.
    this.url = url;
    this.title = title;
  }

}
